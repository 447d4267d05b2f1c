package com.obvelor.lisa.remote.transactions.wrappers.servlet;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of Filter
 */
public class Filter extends Wrapper {
	/**
	 * @return true if src is a javax.servlet.Filter
	 */
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.servlet.Filter");
	}

	public Filter(Object src) {
		super(src);
	}
}
