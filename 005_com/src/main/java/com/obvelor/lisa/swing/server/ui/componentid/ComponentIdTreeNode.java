package com.obvelor.lisa.swing.server.ui.componentid;

import com.obvelor.lisa.swing.common.id.ComponentId;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node whose user object is either a ComponentId or, for the root, a fixed label String.
 */
public class ComponentIdTreeNode extends DefaultMutableTreeNode {
    private static final String ROOT_NODE_USER_OBJECT = "Component ID";


    /**
     * Create a default ComponentIdTreeNode.
     *
     * @param componentId the ComponentId to store in the default
     *   ComponentIdTreeNode.
     */
    public ComponentIdTreeNode(ComponentId componentId) {
        super(componentId);
    }

    /**
     * Create a ComponentIdTreeNode that is used as the root node in
     * a component tree model.
     */
    public ComponentIdTreeNode() {
        super(ROOT_NODE_USER_OBJECT);
    }

    /**
     * Get the ComponentId represented by this node.
     *
     * @return the ComponentId represented by this node, or <code>null</code>
     *   if there is no ComponentId represented by this node.
     */
    public ComponentId getComponentId() {
        // The instanceof test makes the root node return null. Renderers rely on this to tell the
        // root apart.
        if (getUserObject() instanceof ComponentId) {
            return (ComponentId)getUserObject();
        }
        return null;
    }
}
