package com.obvelor.lisa.stats.tibco.hawk;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * AgentTreeNode represents an Agent in a JTree structure.
 */

public class AgentTreeNode
        extends DefaultMutableTreeNode {
    /**
     * Adds no behaviour; only the type separates agent nodes from other nodes.
     */
    public AgentTreeNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }
}
