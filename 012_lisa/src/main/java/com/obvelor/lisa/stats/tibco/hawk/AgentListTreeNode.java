package com.obvelor.lisa.stats.tibco.hawk;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * DESCRIPTION:
 *
 * AgentListTreeNode represents an Agent node under a
 * AgentGroup node in the JTree view of Agents under a domain
 */

public class AgentListTreeNode
        extends DefaultMutableTreeNode {
    /**
     * With allowsChildren false, DefaultMutableTreeNode refuses inserted children with
     * IllegalStateException.
     */
    public AgentListTreeNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }
}
