package com.obvelor.lisa.vse.jdbc.driver;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A recorded SQL ROWID, kept as the text it was recorded or configured as. Two row ids are equal
 * when their text is.
 */
public final class RowId implements java.sql.RowId, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String value;

	public RowId(String value) {
		if (value == null) {
			throw new IllegalArgumentException("A row id needs a value");
		}
		this.value = value;
	}

	/**
	 * The row id's text as UTF-8 bytes.
	 */
	@Override
	public byte[] getBytes() {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof RowId) && value.equals(((RowId) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
