package com.obvelor.lisa.remote.transactions.wrappers.jms;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of MessageConsumer
 */
public class MessageConsumer extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.jms.MessageConsumer");
	}

	public MessageConsumer(Object src) {
		super(src);
	}
}
