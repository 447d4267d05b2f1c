package com.obvelor.lisa.stats.tibco.hawk;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * AgentMethodTreeNode represents a leaf in the JTree for a
 * Method available in a Hawk agent
 */

public class AgentMethodTreeNode
        extends DefaultMutableTreeNode {
    /**
     * The default tree renderer shows userObject.toString() as this node's label.
     */
    public AgentMethodTreeNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }
}
