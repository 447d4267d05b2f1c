package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps the WBI adapter structured record; matched on its simple name as the adapter foundation
 * classes come in several packages.
 */
public class WBIStructuredRecord extends Wrapper {
	public static boolean is(Object src) {
		for (Class c = src == null ? null : src.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().endsWith(".WBIStructuredRecord")) return true;
		}
		return false;
	}

	public WBIStructuredRecord(Object src) {
		super(src);
	}

	public Object getDataExchangeFactory() {
		return invoke("getDataExchangeFactory");
	}

	public void setLogUtils(Object logUtils) {
		invokeAny("setLogUtils", new Object[] { logUtils });
	}
}
