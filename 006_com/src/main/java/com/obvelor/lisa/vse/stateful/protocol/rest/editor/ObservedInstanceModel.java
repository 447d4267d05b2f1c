/*
 * Read-only Swing table model with one String column that shows a list of strings, one per row.
 * The column header comes from ModuleVSE resources.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest.editor;

import com.obvelor.lisa.vse.ModuleVSE;

import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class ObservedInstanceModel extends AbstractTableModel implements TableModel {

	private static final long serialVersionUID = 1L;
	private List<String> mData;

	public ObservedInstanceModel() {
		super();
	}

	/**
	 * Stores the list reference as given; null is allowed.
	 */
	public void setData(List<String> data) {
		mData = data;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return String.class;
		default:
			// Only column 0 exists, so any other index yields null.
			return null;
		}
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return ModuleVSE.resources.get("HTTPRestDPH.editor.ObservedInstanceModel.column.name");
	}

	@Override
	public int getRowCount() {
		// With no data set, the table shows zero rows.
		if (mData != null)
			return mData.size();
		return 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (mData != null) {
			// The column index is ignored, since each row holds a single string.
			return mData.get(rowIndex);
		}
		return null;

	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
}
