package com.obvelor.lisa.dynexec;

import javax.swing.JTable;

/**
 * What a {@link BrandedTable} asks of its owner when the user adds, deletes or moves a row, or
 * double-clicks a cell.
 */
public interface BrandedTableHandler {

	void addRow(JTable table);

	void delRow(JTable table);

	void moveRowUp(JTable table);

	void moveRowDown(JTable table);

	void dblClick(JTable table, int row, int col);
}
