package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps the WebSphere adapter structured record.
 */
public class WBIStructuredRecord extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("com.ibm.j2ca.base.WBIStructuredRecord");
	}

	public WBIStructuredRecord(Object src) {
		super(src);
	}

	public Object getDataExchangeFactory() {
		return invoke("getDataExchangeFactory");
	}

	public void setLogUtils(Object logUtils) {
		ProgramCallRecord.invokeOne(this, "setLogUtils", logUtils);
	}
}
