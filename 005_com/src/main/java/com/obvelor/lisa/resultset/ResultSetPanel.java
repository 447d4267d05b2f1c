package com.obvelor.lisa.resultset;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Shows a {@link ResultSetCache} in a table, a column per result set column.
 */
public class ResultSetPanel extends JPanel {
	private final JTable table;

	public ResultSetPanel(final ResultSetCache rsc) {
		super(new BorderLayout());
		table = new JTable(new AbstractTableModel() {
			public int getRowCount() {
				return rsc.getRowCount();
			}

			public int getColumnCount() {
				return rsc.getColumnCount();
			}

			public String getColumnName(int col) {
				return rsc.getColumnNameFromIdx(col);
			}

			public Object getValueAt(int row, int col) {
				return rsc.getValue(row, col + 1);
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public JTable getTable() {
		return table;
	}
}
