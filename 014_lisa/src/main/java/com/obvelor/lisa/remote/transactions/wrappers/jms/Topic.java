package com.obvelor.lisa.remote.transactions.wrappers.jms;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of Topic
 */
public class Topic extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.jms.Topic");
	}

	public Topic(Object src) {
		super(src);
	}
}
