package com.obvelor.lisa.remote.transactions.wrappers.oracle;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps oracle.jdbc.driver.PhysicalConnection
 */
public class PhysicalConnection extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("oracle.jdbc.driver.PhysicalConnection");
	}

	public PhysicalConnection(Object src) {
		super(src);
	}

	/** The connection handed to the application in place of this physical connection. */
	public Object getWrapper() {
		return invoke("getWrapper");
	}
}
