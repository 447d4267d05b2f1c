package com.obvelor.lisa.remote.transactions.wrappers.jms;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of TopicConnectionFactory
 */
public class TopicConnectionFactory extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.jms.TopicConnectionFactory");
	}

	public TopicConnectionFactory(Object src) {
		super(src);
	}
}
