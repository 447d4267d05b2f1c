/*
 * Table over a DefaultTableModel that blocks cell editing.
 */
package com.obvelor.lisa.esb.webmethods.iserver;

import com.obvelor.util.swing.controls.ITKOJTable;

import javax.swing.table.DefaultTableModel;

public class ISFieldViewTable extends ITKOJTable {

	public ISFieldViewTable(DefaultTableModel dm) {
		super(dm);
	}
	
	/**
	 * Every cell, in any row or column, refuses edits.
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}
}
