/*
 * Shows a ComponentIdTreeModel as a single-selection tree whose icons tell apart the root,
 * windows, other containers and leaf components, and lets callers read or set the one selected
 * ComponentIdTreeNode. After a non-null id is set, the model holds a single chain from the root
 * down to that component. In that chain every node but the last is a branch, and the last is a
 * leaf that always draws with the component icon, even when its id is a WindowId.
 */
package com.obvelor.lisa.swing.server.ui.componentid;

import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.id.WindowId;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ComponentIdTree extends ITKOTree {
    /**
     * Icons are loaded once per class and shared by every tree; each key is passed to Strings.get
     * with "doc.gif" as the second argument.
     */
    private static final Icon ROOT_ICON =
        ResourceLoader.loadIcon(Strings.get("icon.swingtest.componentbrowser.root", "doc.gif"));
    private static final Icon CONTAINER_ICON =
        ResourceLoader.loadIcon(Strings.get("icon.swingtest.componentbrowser.container", "doc.gif"));
    private static final Icon COMPONENT_ICON =
        ResourceLoader.loadIcon(Strings.get("icon.swingtest.componentbrowser.component", "doc.gif"));
    private static final Icon WINDOW_ICON =
        ResourceLoader.loadIcon(Strings.get("icon.swingtest.componentbrowser.window", "doc.gif"));


    /**
     * Create a new ComponentIdTree.
     *
     * @param treeModel the ComponentIdTreeModel.
     */
    public ComponentIdTree(ComponentIdTreeModel treeModel) {
        super(treeModel);

        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // One renderer instance draws every cell, so the open and closed icons it holds carry over
        // from the previous cell. Each non-leaf branch therefore sets both icons before
        // delegating, while leaves rely on the leaf icon set once below.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                    boolean hasFocus) {

                if (!leaf) {
                    // Assumes every non-leaf node is a ComponentIdTreeNode; the root stores a
                    // label string rather than an id, so its getComponentId returns null and it
                    // takes the root icon.
                    ComponentIdTreeNode treeNode = (ComponentIdTreeNode)value;
                    ComponentId componentId = treeNode.getComponentId();
                    if (componentId == null) {
                        setOpenIcon(ROOT_ICON);
                        setClosedIcon(ROOT_ICON);
                    } else if (componentId instanceof WindowId) {
                        setOpenIcon(WINDOW_ICON);
                        setClosedIcon(WINDOW_ICON);
                    } else {
                        setOpenIcon(CONTAINER_ICON);
                        setClosedIcon(CONTAINER_ICON);
                    }
                }

                return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            }
        };
        renderer.setLeafIcon(COMPONENT_ICON);
        setCellRenderer(renderer);
    }

    /**
     * Get the selected ComponentIdTreeNode.
     *
     * @return the selected ComponentIdTreeNode, or null if no node is selected.
     */
    public ComponentIdTreeNode getSelectedComponentId() {
        TreePath selectionPath = getSelectionPath();
        if (selectionPath != null) {
            // Selection mode is single, so the last element of the one selection path is the
            // selected node.
            return (ComponentIdTreeNode)selectionPath.getLastPathComponent();
        }
        return null;
    }

    /**
     * Set the node to select within this tree.
     *
     * @param treeNode the node to select within this tree. If this is <code>null</code>,
     *   leave the tree selection unchanged.
     */
    public void setSelectedComponentId(ComponentIdTreeNode treeNode) {
        if (treeNode == null) {
            return;
        }

        // getPath lists the nodes from the root down to treeNode, the form TreePath needs;
        // scrolling then expands the ancestors and brings the row into view.
        TreePath pathToRoot = new TreePath(treeNode.getPath());
        setSelectionPath(pathToRoot);
        scrollPathToVisible(pathToRoot);
        repaint();
    }
}
