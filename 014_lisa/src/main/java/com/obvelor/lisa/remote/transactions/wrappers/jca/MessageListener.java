package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax.resource.cci.MessageListener
 */
public class MessageListener extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.resource.cci.MessageListener");
	}

	public MessageListener(Object src) {
		super(src);
	}
}
