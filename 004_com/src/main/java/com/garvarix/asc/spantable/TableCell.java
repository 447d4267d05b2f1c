/*
 * Holds one table cell's data, grid position, editable flag and optional span membership.
 * createSpan makes this cell the anchor of a new SpanInfo. setSpanInfo lets other cells share that
 * SpanInfo, and they then report the span's sizes and anchor. A cell without a span reports a 1x1
 * size and itself as its anchor.
 */
package com.garvarix.asc.spantable;

public final class TableCell {
	private SpanInfo spanInfo;
	private Object data;
	private int rowIndex;
	private int columnIndex;
	private boolean editable;

	public int getRowIndex() {
		return rowIndex;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Gives the full span width for every cell that shares the SpanInfo, not only the anchor.
	 */
	public int getColumnSpan() {
		return spanInfo == null ? 1 : spanInfo.getColumnSpan2();
	}

	public boolean isAnchorCell() {
		return spanInfo != null && spanInfo.getAnchor() == this;
	}

	public TableCell(int rowIndex, int columnIndex) {
		this(rowIndex, columnIndex, null);
	}

	public Object getData() {
		return data;
	}

	public boolean isInSpan() {
		return getSpanInfo() != null;
	}

	/**
	 * Replaces any existing span on this cell. Other cells still join it only through setSpanInfo.
	 */
	SpanInfo createSpan(int rowSpan, int columnSpan) {
		spanInfo = new SpanInfo(rowSpan, columnSpan);
		return spanInfo;
	}

	public boolean isEditable() {
		return editable;
	}

	public int getRowSpan() {
		return spanInfo == null ? 1 : spanInfo.getRowSpan2();
	}

	public void setData(Object data) {
		this.data = data;
	}

	SpanInfo getSpanInfo() {
		return spanInfo;
	}

	/**
	 * Cells start out editable.
	 */
	public TableCell(final int rowIndex, final int columnIndex, final Object data) {
		this.editable = true;
		this.data = data;
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
	}

	public TableCell getAnchorCell() {
		if (spanInfo == null) {
			return this;
		}
		return spanInfo.getAnchor();
	}

	void setSpanInfo(SpanInfo spanInfo) {
		this.spanInfo = spanInfo;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	/**
	 * An inner class, so each instance is bound to the cell that created it, and that cell is
	 * always its anchor.
	 */
	class SpanInfo {
		private int rowSpan;
		private final TableCell anchor;
		private int columnSpan;

		public TableCell getAnchor() {
			return anchor;
		}

		private SpanInfo(int rowSpan, int columnSpan) {
			anchor = TableCell.this;
			this.rowSpan = rowSpan;
			this.columnSpan = columnSpan;
		}

		public int getColumnSpan2() {
			return columnSpan;
		}

		public int getRowSpan2() {
			return rowSpan;
		}
	}

}
