/*
 * Renders JTree cells through a LabelProvider, which supplies the cell text and leaf icons. Nodes
 * built as DefaultMutableTreeNode are unwrapped to their user object before the provider sees
 * them, which lets trees from ModelTreeFactory render their Elements directly.
 */
package com.obvelor.lisa.mobile.ui.tree;

import com.obvelor.lisa.mobile.ui.labels.LabelProvider;
import com.obvelor.lisa.mobile.utils.model.Element;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class TreeCellRendererWithLabelProvider<T extends Element> implements TreeCellRenderer {

    private LabelProvider<T> labelProvider;

    public TreeCellRendererWithLabelProvider(LabelProvider<T> labelProvider) {
        this.labelProvider = labelProvider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        if (value instanceof DefaultMutableTreeNode) {
            value = ((DefaultMutableTreeNode) value).getUserObject();
        }
        // A fresh renderer per call keeps a leaf icon set for one cell from carrying over to the
        // next cell painted.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        if (leaf && value instanceof Element) {
            renderer.setLeafIcon(labelProvider.getIcon((T) value));
        }
        // Values that are not Elements reach the provider as null, so getText has to accept null.
        Element element = value instanceof Element ? (Element) value : null;
        return renderer.getTreeCellRendererComponent(tree, labelProvider.getText((T) element), selected, expanded,
                leaf, row, hasFocus);
    }
}
