package com.obvelor.lisa.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer of a sortable table: it draws through a delegate, at first the table header's
 * own renderer, which shows the sort order of the column.
 */
public class ITKOSortedTableHeaderRenderer implements TableCellRenderer {

	private TableCellRenderer delegate;

	public ITKOSortedTableHeaderRenderer(JTable table) {
		this.delegate = table.getTableHeader().getDefaultRenderer();
	}

	public TableCellRenderer getDelegateRenderer() {
		return delegate;
	}

	public void setDelegateRenderer(TableCellRenderer delegate) {
		this.delegate = delegate;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
