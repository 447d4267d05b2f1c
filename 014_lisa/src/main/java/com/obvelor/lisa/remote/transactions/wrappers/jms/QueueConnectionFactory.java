package com.obvelor.lisa.remote.transactions.wrappers.jms;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of QueueConnectionFactory
 */
public class QueueConnectionFactory extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.jms.QueueConnectionFactory");
	}

	public QueueConnectionFactory(Object src) {
		super(src);
	}
}
