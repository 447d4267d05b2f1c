package com.garvarix.asc.treetable;

import javax.swing.tree.TreeModel;

/**
 * The model of a {@link JTreeTable}: a tree whose nodes have a value in each column. The column
 * whose class is <code>TreeTableModel.class</code> shows the tree.
 */
public interface TreeTableModel
    extends TreeModel
{
    int getColumnCount();

    String getColumnName(int column);

    Class<?> getColumnClass(int column);

    Object getValueAt(Object node, int column);

    boolean isCellEditable(Object node, int column);

    void setValueAt(Object value, Object node, int column);
}
