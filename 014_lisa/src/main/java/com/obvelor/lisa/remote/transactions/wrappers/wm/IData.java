package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps com.wm.data.IData, the webMethods document
 */
public class IData extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("com.wm.data.IData");
	}

	public IData(Object src) {
		super(src);
	}

	public IDataCursor getCursor() {
		return new IDataCursor(invoke("getCursor"));
	}
}
