package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps com.wm.data.IDataCursor
 */
public class IDataCursor extends Wrapper {
	public IDataCursor(Object src) {
		super(src);
	}

	/** Moves to the first entry with the key; false when there is none. */
	public boolean first(String key) {
		return Boolean.TRUE.equals(invoke("first", new Class[] { String.class }, new Object[] { key }));
	}

	public Object getValue() {
		return invoke("getValue");
	}

	public boolean delete() {
		return Boolean.TRUE.equals(invoke("delete"));
	}
}
