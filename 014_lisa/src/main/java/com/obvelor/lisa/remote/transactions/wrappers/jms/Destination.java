package com.obvelor.lisa.remote.transactions.wrappers.jms;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of Destination
 */
public class Destination extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.jms.Destination");
	}

	public Destination(Object src) {
		super(src);
	}
}
