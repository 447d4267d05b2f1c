package com.obvelor.lisa.remote.transactions.wrappers.jms;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of TemporaryTopic
 */
public class TemporaryTopic extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.jms.TemporaryTopic");
	}

	public TemporaryTopic(Object src) {
		super(src);
	}
}
