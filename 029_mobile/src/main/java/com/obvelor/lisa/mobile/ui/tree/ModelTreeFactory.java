/*
 * Builds a Swing tree node hierarchy that mirrors an element model. It recurses into each
 * Container and appends one child node per iterated child, in iteration order, so leaves are
 * elements that are not Containers.
 */
package com.obvelor.lisa.mobile.ui.tree;

import com.obvelor.lisa.mobile.utils.model.Container;
import com.obvelor.lisa.mobile.utils.model.Element;

import javax.swing.tree.DefaultMutableTreeNode;

public class ModelTreeFactory {

    /**
     * The class holds no state, so one shared object serves every caller.
     */
    public static final ModelTreeFactory INSTANCE = new ModelTreeFactory();

    public <T extends Element> DefaultMutableTreeNode createTree(T element) {
        DefaultMutableTreeNode result = new DefaultMutableTreeNode(element);
        if (element instanceof Container<?>) {
            @SuppressWarnings("unchecked")
            Container<T> container = (Container<T>) element;
            for (T child : container) {
                DefaultMutableTreeNode childNode = createTree(child);
                result.add(childNode);
            }
        }
        return result;
    }
}
