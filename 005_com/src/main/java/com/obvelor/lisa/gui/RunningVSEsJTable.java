package com.obvelor.lisa.gui;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Read-only table of a running-items panel; its rows are refreshed from the registry.
 */
class RunningVSEsJTable extends JTable {

	private static final long serialVersionUID = 1L;

	RunningVSEsJTable(TableModel model) {
		super(model);
	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
