package com.obvelor.lisa.resultset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A result set held in memory: column names and types, and the rows as text. Rows count from 0,
 * columns from 1 as in JDBC; {@link #getColumnNameFromIdx(int)} counts from 0.
 */
public class ResultSetCache implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<String> columnNames = new ArrayList<String>();
	protected List<String> classNames = new ArrayList<String>();
	protected List<String[]> rows = new ArrayList<String[]>();

	public void addColumn(String name, String className) {
		columnNames.add(name);
		classNames.add(className);
	}

	public void addRow(String[] values) {
		rows.add(values);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.size();
	}

	public String getColumnNameFromIdx(int idx) {
		return columnNames.get(idx);
	}

	public String getClassName(int col) {
		return classNames.get(col - 1);
	}

	/** The column by name (case ignored) or by number, from 1; -1 when there is none. */
	public int getColumnIndexFromString(String col) {
		for (int i = 0; i < columnNames.size(); i++) {
			if (columnNames.get(i).equalsIgnoreCase(col)) {
				return i + 1;
			}
		}
		try {
			return Integer.parseInt(col.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String getValue(int row, int col) {
		return rows.get(row)[col - 1];
	}
}
