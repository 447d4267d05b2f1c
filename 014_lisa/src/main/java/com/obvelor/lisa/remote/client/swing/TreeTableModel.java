/*
 * Tree model with column names, types and per-node cell values, so one model can drive both a tree
 * column and table columns.
 */
package com.obvelor.lisa.remote.client.swing;

import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {

  public int getColumnCount();

  public String getColumnName(int column);

  public Class getColumnClass(int column);

  public Object getValueAt(Object node, int column);

  public boolean isCellEditable(Object node, int column);

  public void setValueAt(Object aValue, Object node, int column);

}
