package com.obvelor.lisa.remote.transactions.wrappers.sap;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps com.sap.conn.jco.JCoFunctionTemplate, the metadata a function is built from.
 */
public class JCoFunctionTemplate extends Wrapper {
	public JCoFunctionTemplate(Object src) {
		super(src);
	}
}
