package com.obvelor.lisa.remote.transactions.wrappers.oracle;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps oracle.jdbc.OracleConnection
 */
public class OracleConnection extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("oracle.jdbc.OracleConnection");
	}

	public OracleConnection(Object src) {
		super(src);
	}
}
