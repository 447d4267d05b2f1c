package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax.resource.spi.ManagedConnection
 */
public class ManagedConnection extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.resource.spi.ManagedConnection");
	}

	public ManagedConnection(Object src) {
		super(src);
	}
}
