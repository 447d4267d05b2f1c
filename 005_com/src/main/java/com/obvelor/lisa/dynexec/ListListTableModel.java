package com.obvelor.lisa.dynexec;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A table model over a list of column names and a list of rows. A row that is itself a List
 * gives one cell per element; any other row object is shown in the first column, and
 * subclasses map their row objects to cells by overriding getValueAt and setValueAt. It also
 * handles the buttons of a BrandedTable (add, delete, move, double click).
 */
public class ListListTableModel extends AbstractTableModel implements BrandedTableHandler {

	private List columnHeaders = new LinkedList();
	protected static final Log cat = LogFactory.getLog(ListListTableModel.class);

	protected List rows = new LinkedList();

	public ListListTableModel() {
	}

	public ListListTableModel(List columnHeaders, List rowData) {
		this.columnHeaders = columnHeaders;
		this.rows = rowData;
	}

	public List getColumnHeaders() {
		return columnHeaders;
	}

	public void setColumnHeaders(List columnHeaders) {
		this.columnHeaders = columnHeaders;
		fireTableStructureChanged();
	}

	public List getRowData() {
		return rows;
	}

	public void setRowData(List rowData) {
		this.rows = rowData;
	}

	/** Tells the table that the rows changed. */
	public void refresh() {
		fireTableDataChanged();
	}

	public int getRowCount() {
		return rows == null ? 0 : rows.size();
	}

	public int getColumnCount() {
		return columnHeaders == null ? 0 : columnHeaders.size();
	}

	public String getColumnName(int col) {
		Object o = columnHeaders.get(col);
		return o == null ? "" : o.toString();
	}

	public Object getValueAt(int row, int col) {
		Object r = rows.get(row);
		if (r instanceof List) {
			List l = (List) r;
			return col < l.size() ? l.get(col) : null;
		}
		return col == 0 ? r : null;
	}

	public boolean isCellEditable(int row, int col) {
		return true;
	}

	public void setValueAt(Object value, int row, int col) {
		Object r = rows.get(row);
		if (r instanceof List) {
			List l = (List) r;
			while (l.size() <= col) {
				l.add(null);
			}
			l.set(col, value);
		} else if (col == 0) {
			rows.set(row, value);
		}
		fireTableCellUpdated(row, col);
	}

	/** Appends a row of empty cells. */
	public void addRow(JTable table) {
		stopEditing(table);
		List r = new LinkedList();
		for (int i = 0; i < getColumnCount(); i++) {
			r.add("");
		}
		rows.add(r);
		refresh();
	}

	/** Deletes the selected rows. */
	public void delRow(JTable table) {
		stopEditing(table);
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			rows[i] = table.convertRowIndexToModel(rows[i]);
		}
		Arrays.sort(rows);
		for (int i = rows.length - 1; i >= 0; i--) {
			int row = rows[i];
			if (row >= 0 && row < this.rows.size()) {
				this.rows.remove(row);
			}
		}
		refresh();
	}

	public void moveRowUp(JTable table) {
		move(table, -1);
	}

	public void moveRowDown(JTable table) {
		move(table, 1);
	}

	/** Cells are edited in place, so a double click needs nothing more. */
	public void dblClick(JTable table, int row, int col) {
	}

	private void move(JTable table, int by) {
		stopEditing(table);
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		row = table.convertRowIndexToModel(row);
		int to = row + by;
		if (to < 0 || to >= rows.size()) {
			return;
		}
		Object o = rows.remove(row);
		rows.add(to, o);
		refresh();
		table.getSelectionModel().setSelectionInterval(to, to);
	}

	private static void stopEditing(JTable table) {
		if (table.isEditing() && table.getCellEditor() != null) {
			table.getCellEditor().stopCellEditing();
		}
	}
}
