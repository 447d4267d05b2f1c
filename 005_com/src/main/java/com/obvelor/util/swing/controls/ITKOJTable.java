package com.obvelor.util.swing.controls;

import com.garvarix.asc.quick.JQuickTable;
import com.garvarix.asc.table.FilteredTableModel;
import com.garvarix.asc.table.SortedTableModel;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * The common table of the product: a JTable with column sizing helpers and a shared cell renderer base.
 */
public class ITKOJTable extends JQuickTable {

	private static final long serialVersionUID = 1L;

	/** How a column is sized from its cells. */
	public enum TableColumnWidthType {
		/** as wide as the widest cell */
		MAX,
		/** as wide as the average cell */
		AVE
	}

	/** Base renderer for the product's tables. */
	public static class DefaultTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
	}

	public ITKOJTable() {
		super();
	}

	public ITKOJTable(TableModel model) {
		super(model);
	}

	public ITKOJTable(int rows, int columns) {
		super(rows, columns);
	}

	public ITKOJTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
	}

	public ITKOJTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
	}

	private long lastTimeShowing = 0;

	/**
	 * Key events that arrive while the quick-search field is showing are noted, so that a key
	 * (Enter, Escape) that closed the field is not taken for the dialog's.
	 */
	@Override
	protected void processKeyEvent(java.awt.event.KeyEvent e) {
		if (getQuickSearch().isShowing()) {
			lastTimeShowing = System.currentTimeMillis();
		}
		super.processKeyEvent(e);
	}

	/**
	 * True for 500 ms after a key event arrived while the quick-search field was showing.
	 */
	public boolean wasRecentlyShowing() {
		return lastTimeShowing + 500 > System.currentTimeMillis();
	}

	/**
	 * The model under any sorting or filtering wrapping; a plain model is its own.
	 */
	public static TableModel getUnwrappedModel(TableModel model) {
		while (true) {
			if (model instanceof SortedTableModel) {
				model = ((SortedTableModel) model).getModel();
			} else if (model instanceof FilteredTableModel) {
				model = ((FilteredTableModel) model).getModel();
			} else {
				return model;
			}
		}
	}

	/**
	 * Set a column's preferred width from its header and cells.
	 * @param table the table
	 * @param column the column (view)
	 * @param type MAX for the widest cell, AVE for the average cell width
	 */
	public static void resizeColumnWidth(JTable table, TableColumn column, TableColumnWidthType type) {
		if (table == null || column == null)
			return;
		int viewCol = table.getColumnModel().getColumnIndex(column.getIdentifier());
		int headerWidth = 0;
		TableCellRenderer hr = column.getHeaderRenderer();
		if (hr == null && table.getTableHeader() != null)
			hr = table.getTableHeader().getDefaultRenderer();
		if (hr != null) {
			Component c = hr.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, viewCol);
			headerWidth = c.getPreferredSize().width;
		}
		int rows = table.getRowCount();
		long sum = 0;
		int max = 0;
		for (int r = 0; r < rows; r++) {
			TableCellRenderer cr = table.getCellRenderer(r, viewCol);
			Component c = table.prepareRenderer(cr, r, viewCol);
			int w = c.getPreferredSize().width;
			sum += w;
			max = Math.max(max, w);
		}
		int cells = (type == TableColumnWidthType.AVE && rows > 0) ? (int)(sum / rows) : max;
		int width = Math.max(headerWidth, cells) + table.getIntercellSpacing().width + 4;
		column.setPreferredWidth(width);
	}
}
