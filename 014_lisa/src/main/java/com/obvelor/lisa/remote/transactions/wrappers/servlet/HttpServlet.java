package com.obvelor.lisa.remote.transactions.wrappers.servlet;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of HttpServlet
 */
public class HttpServlet extends Wrapper {
	/**
	 * @return true if src is a javax.servlet.http.HttpServlet
	 */
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.servlet.http.HttpServlet");
	}

	public HttpServlet(Object src) {
		super(src);
	}
}
