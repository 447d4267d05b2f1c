/*
 * Mouse listener for a tree of DefaultMutableTreeNode items that, on a click, finds the node under
 * the pointer and writes debug details about it and its parent, changing nothing. getTree accepts
 * only a JTree as event source, and getNode maps the click point to the last component of the tree
 * path there.
 */
package com.obvelor.lisa.ws;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ModelTreeMouseAdapter extends MouseAdapter
{
    private final static Log log   = LogFactory.getLog("com.obvelor.lisa.ws.ModelTreeMouseAdapter");

    /**
     * Read once when the class loads, so changing the log level later does not turn this logging
     * on or off.
     */
    private static boolean debug = log.isDebugEnabled();

    @Override
    public void mouseClicked (MouseEvent e)
    {
        DefaultMutableTreeNode node = getNode(e);

        if (node != null)
        {
            Object userObj = node.getUserObject();

            if (debug && userObj != null) log.debug("MouseClicked on node: " + userObj.toString());

            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();

            if (debug && parent != null)
            {
                log.debug("ParentObject=" + parent.getUserObject());

                // Logs the parent's position among its own siblings; skipped when the parent is
                // the root.
                if (parent.getParent() != null)log.debug("parent.index=" + parent.getParent().getIndex(parent));
            }
            if (debug)
            {
                log.debug("node.level=" + node.getLevel());
                log.debug("node.isleaf=" + node.isLeaf());
            }

        }

    }

    protected DefaultMutableTreeNode getNode (MouseEvent e)
    {
        JTree tree = getTree (e);
        if (tree != null)
        {
            int x = e.getX();
            int y = e.getY();
            // Null when the point is on no row, for example a click below the last node.
            TreePath path = tree.getPathForLocation(x, y);

            if (path != null)
            {
                if (debug) log.debug("path.getLastPathComponent=" + path.getLastPathComponent().getClass().getName());
                // The cast requires the tree model to use DefaultMutableTreeNode items.
                return (DefaultMutableTreeNode) path.getLastPathComponent ();
            }
        }
        return null;
    }

    protected JTree getTree(MouseEvent e)
    {
        if (e.getSource() instanceof JTree)
        {
            return (JTree) e.getSource();
        }
        if (debug)
        {
            log.debug("MouseEvent.source is a :" + e.getSource().getClass().getName());
        }
        return null;
    }

}
