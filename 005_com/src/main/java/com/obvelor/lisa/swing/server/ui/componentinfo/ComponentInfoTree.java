/*
 * Shows a ComponentInfoTreeModel as a single-selection tree and lets callers read or set the
 * selected ComponentInfoTreeNode. Branch rows get an icon chosen from the node's ComponentInfo:
 * the root icon when there is none, the window icon when its id is a WindowId, and the container
 * icon otherwise. Every leaf row gets the component icon, whatever it holds.
 */
package com.obvelor.lisa.swing.server.ui.componentinfo;

import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.id.WindowId;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ComponentInfoTree extends ITKOTree {
    /**
     * Loaded once when the class is initialized and shared by all instances; each path comes from
     * Strings.get with "doc.gif" passed as the second argument.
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
     * Create a new ComponentInfoTree.
     *
     * @param infoTreeModel the ComponentInfoTreeModel.
     */
    public ComponentInfoTree(ComponentInfoTreeModel infoTreeModel) {
        super(infoTreeModel);

        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // The renderer is reused for every row and keeps the last icons set on it, so each branch
        // case sets both the open and the closed icon; skipping one would let a row inherit the
        // previous row's icon.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object	value, boolean sel, boolean expanded, boolean leaf, int row,
                    boolean hasFocus) {

                if (!leaf) {
                    // Assumes every branch node in the model is a ComponentInfoTreeNode; leaves
                    // are never cast here.
                    ComponentInfoTreeNode treeNode = (ComponentInfoTreeNode)value;
                    ComponentInfo componentInfo = treeNode.getComponentInfo();
                    if (componentInfo == null) {
                        setOpenIcon(ROOT_ICON);
                        setClosedIcon(ROOT_ICON);
                    } else if (componentInfo.getComponentId() instanceof WindowId) {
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
     * Get the selected ComponentInfoTreeNode.
     *
     * @return the selected ComponentInfoTreeNode, or null if no node is selected.
     */
    public ComponentInfoTreeNode getSelectedComponent() {
        TreePath selectionPath = getSelectionPath();
        if (selectionPath != null) {
            // With single selection there is at most one path; its last element is the selected
            // node.
            return (ComponentInfoTreeNode)selectionPath.getLastPathComponent();
        }
        return null;
    }

    /**
     * Set the node to select within this tree.
     *
     * @param treeNode the node to select within this tree. If this is <code>null</code>,
     *   leave the tree selection unchanged.
     */
    public void setSelectedComponent(ComponentInfoTreeNode treeNode) {
        if (treeNode == null) {
            return;
        }

        // The node's path from the root is what TreePath expects; selecting it replaces any
        // earlier selection, and scrolling expands collapsed ancestors and brings the row into
        // view.
        TreePath pathToRoot = new TreePath(treeNode.getPath());
        setSelectionPath(pathToRoot);
        scrollPathToVisible(pathToRoot);
        repaint();
    }
}
