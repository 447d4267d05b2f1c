package com.obvelor.lisa.remote.transactions.wrappers.servlet;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of HttpSession
 */
public class HttpSession extends Wrapper {
	/**
	 * @return true if src is a javax.servlet.http.HttpSession
	 */
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.servlet.http.HttpSession");
	}

	public HttpSession(Object src) {
		super(src);
	}

	public String getId() {
		return (String) invoke("getId");
	}
}
