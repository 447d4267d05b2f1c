package com.obvelor.lisa.vse.stateful.sieditor;

import java.io.Serializable;

/**
 * The saved position, model column and width of one table column; kept in the persistent
 * preferences, so it is serializable.
 */
class TableColumnProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	private int columnOrder;
	private int columnModelId;
	private int columnWidth;

	int getColumnOrder() {
		return columnOrder;
	}

	void setColumnOrder(int columnOrder) {
		this.columnOrder = columnOrder;
	}

	int getColumnModelId() {
		return columnModelId;
	}

	void setColumnModelId(int columnModelId) {
		this.columnModelId = columnModelId;
	}

	int getColumnWidth() {
		return columnWidth;
	}

	void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}
}
