package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps webMethods com.wm.data.IDataCursor
 */
public class IDataCursor extends Wrapper {
	public IDataCursor(Object src) {
		super(src);
	}
}
