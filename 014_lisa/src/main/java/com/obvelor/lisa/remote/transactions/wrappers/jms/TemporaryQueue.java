package com.obvelor.lisa.remote.transactions.wrappers.jms;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of TemporaryQueue
 */
public class TemporaryQueue extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.jms.TemporaryQueue");
	}

	public TemporaryQueue(Object src) {
		super(src);
	}
}
