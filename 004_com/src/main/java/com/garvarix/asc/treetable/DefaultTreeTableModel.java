package com.garvarix.asc.treetable;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A tree table model over a tree of {@link TreeTableNode}s: the values of a node are its cells.
 * Column 0 shows the tree.
 */
public class DefaultTreeTableModel
    extends DefaultTreeModel
    implements TreeTableModel
{
    private static final long serialVersionUID = 1L;

    public DefaultTreeTableModel(TreeNode root)
    {
        super(root);
    }

    /** as many columns as the root has values */
    public int getColumnCount()
    {
        return root instanceof TreeTableNode ? Math.max(1, ((TreeTableNode) root).getColumnCount()) : 1;
    }

    public String getColumnName(int column)
    {
        return "";
    }

    public Class<?> getColumnClass(int column)
    {
        return column == 0 ? TreeTableModel.class : Object.class;
    }

    public Object getValueAt(Object node, int column)
    {
        return node instanceof TreeTableNode ? ((TreeTableNode) node).getValueAt(column) : null;
    }

    public boolean isCellEditable(Object node, int column)
    {
        return node instanceof TreeTableNode && ((TreeTableNode) node).isEditable(column);
    }

    public void setValueAt(Object value, Object node, int column)
    {
        if (node instanceof TreeTableNode)
        {
            ((TreeTableNode) node).setValueAt(value, column);
            nodeChanged((TreeNode) node);
        }
    }
}
