package com.obvelor.lisa.remote.devconsole.ui;

import javax.swing.tree.TreeModel;

/**
 * TreeModel extended with column access, so a single node object supplies a whole row.
 */
public interface TreeTableModel extends TreeModel {

    public int getColumnCount();

    public String getColumnName(int column);

    /**
     * A column reporting TreeTableModel.class is the one drawn as the tree.
     */
    public Class getColumnClass(int column);

    /**
     * Return the value of the column for Object node
     * 
     * @param node
     *            a node in the tree, obtained from this data source
     * @param column
     *            number of column
     */
    public Object getValueAt(Object node, int column);

    public boolean isCellEditable(Object node, int column);

    public void setValueAt(Object aValue, Object node, int column);
}
