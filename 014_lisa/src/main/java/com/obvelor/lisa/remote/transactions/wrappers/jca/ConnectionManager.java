package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax.resource.spi.ConnectionManager
 */
public class ConnectionManager extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.resource.spi.ConnectionManager");
	}

	public ConnectionManager(Object src) {
		super(src);
	}
}
