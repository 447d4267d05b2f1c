package com.obvelor.lisa.dynexec;

import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A table model of one named, editable String column over a list (one element a row), which
 * also handles the add, delete and move buttons of a BrandedTable.
 */
public class OneColTableModel extends AbstractTableModel implements BrandedTableHandler {

	private String columnName;
	private List rowData;
	private boolean editable = true;

	public OneColTableModel(String columnName, List rowData) {
		this.columnName = columnName;
		this.rowData = rowData;
	}

	public List getRowData() {
		return rowData;
	}

	public void setRowData(List rowData) {
		this.rowData = rowData;
		fireTableDataChanged();
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getRowCount() {
		return rowData == null ? 0 : rowData.size();
	}

	public int getColumnCount() {
		return 1;
	}

	public String getColumnName(int col) {
		return columnName;
	}

	public Class getColumnClass(int col) {
		return String.class;
	}

	public Object getValueAt(int row, int col) {
		return rowData.get(row);
	}

	public boolean isCellEditable(int row, int col) {
		return editable;
	}

	public void setValueAt(Object value, int row, int col) {
		rowData.set(row, value == null ? "" : value.toString());
		fireTableCellUpdated(row, col);
	}

	/** Appends an empty row and starts editing it. */
	public void addRow(JTable table) {
		if (!editable) {
			return;
		}
		stopEditing(table);
		rowData.add("");
		int row = rowData.size() - 1;
		fireTableRowsInserted(row, row);
		table.getSelectionModel().setSelectionInterval(row, row);
		table.editCellAt(row, 0);
	}

	/** Deletes the selected rows. */
	public void delRow(JTable table) {
		if (!editable) {
			return;
		}
		stopEditing(table);
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			rows[i] = table.convertRowIndexToModel(rows[i]);
		}
		Arrays.sort(rows);
		for (int i = rows.length - 1; i >= 0; i--) {
			int row = rows[i];
			if (row >= 0 && row < rowData.size()) {
				rowData.remove(row);
			}
		}
		fireTableDataChanged();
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
		if (!editable) {
			return;
		}
		stopEditing(table);
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		row = table.convertRowIndexToModel(row);
		int to = row + by;
		if (to < 0 || to >= rowData.size()) {
			return;
		}
		Object o = rowData.remove(row);
		rowData.add(to, o);
		fireTableDataChanged();
		table.getSelectionModel().setSelectionInterval(to, to);
	}

	private static void stopEditing(JTable table) {
		if (table.isEditing() && table.getCellEditor() != null) {
			table.getCellEditor().stopCellEditing();
		}
	}
}
