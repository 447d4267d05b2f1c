package com.obvelor.lisa.remote.transactions.wrappers.oracle;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps oracle.jdbc.OracleStatement
 */
public class OracleStatement extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("oracle.jdbc.OracleStatement");
	}

	public OracleStatement(Object src) {
		super(src);
	}

	public String getOriginalSql() {
		return (String) invoke("getOriginalSql");
	}
}
