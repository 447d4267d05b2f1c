package com.obvelor.lisa.test;

import java.io.Serializable;

/**
 * A cell read from a data sheet: its column number and its value. Two cells are equal when they
 * have the same column and the same value text.
 */
public class CellValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int colNo;
	private final Object colValue;

	public CellValue(int colNo, Object colValue) {
		this.colNo = colNo;
		this.colValue = colValue;
	}

	public int getColNo() {
		return colNo;
	}

	public Object getColValue() {
		return colValue;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CellValue)) {
			return false;
		}
		CellValue other = (CellValue) o;
		return colNo == other.colNo && String.valueOf(colValue).equals(String.valueOf(other.colValue));
	}

	@Override
	public int hashCode() {
		return 31 * colNo + String.valueOf(colValue).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(colValue);
	}
}
