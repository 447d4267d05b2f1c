package com.obvelor.lisa.remote.transactions.wrappers.jms;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of Queue
 */
public class Queue extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.jms.Queue");
	}

	public Queue(Object src) {
		super(src);
	}
}
