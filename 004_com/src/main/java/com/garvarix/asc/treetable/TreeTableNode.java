package com.garvarix.asc.treetable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a {@link DefaultTreeTableModel}: a tree node holding one value per column (the first is
 * the one shown in the tree).
 */
public class TreeTableNode
    extends DefaultMutableTreeNode
{
    private static final long serialVersionUID = 1L;

    protected final List<Object> columnValues;

    public TreeTableNode(List<?> values)
    {
        this.columnValues = new ArrayList<Object>(values == null ? new ArrayList<Object>() : values);
    }

    public TreeTableNode(Object[] values)
    {
        this(values == null ? null : Arrays.asList(values));
    }

    /** the number of values of the node */
    public int getColumnCount()
    {
        return columnValues.size();
    }

    /** the value in a column, null when the node has none there */
    public Object getValueAt(int column)
    {
        return column >= 0 && column < columnValues.size() ? columnValues.get(column) : null;
    }

    public void setValueAt(Object value, int column)
    {
        while (columnValues.size() <= column)
        {
            columnValues.add(null);
        }
        columnValues.set(column, value);
    }

    /** whether the value in a column may be edited */
    public boolean isEditable(int column)
    {
        return false;
    }

    public String toString()
    {
        Object v = getValueAt(0);
        return v == null ? "" : v.toString();
    }
}
