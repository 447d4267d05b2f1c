package com.obvelor.lisa.dynexec;

import javax.swing.JTable;

/**
 * A {@link BrandedTableHandler} that does nothing; override the calls of interest.
 */
public class BrandedTableHandlerAdapter implements BrandedTableHandler {

	public void addRow(JTable table) {
	}

	public void delRow(JTable table) {
	}

	public void moveRowUp(JTable table) {
	}

	public void moveRowDown(JTable table) {
	}

	public void dblClick(JTable table, int row, int col) {
	}
}
