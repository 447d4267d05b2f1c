package com.obvelor.lisa.remote.transactions.wrappers.servlet;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax version of Servlet
 * 
 * 
 */
public class Cookie extends Wrapper {
	/**
	 * Check to see if the argument is a javax Cookie
	 * 
	 * @param src
	 *            the item to check
	 * @return true if src is a javax.servlet.http.Cookie
	 */
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.servlet.http.Cookie");
	}

	/**
	 * Pass through constructor
	 * 
	 * @param src
	 *            the object to be wrapped
	 */
	public Cookie(Object src) {
		super(src);
	}

	/**
	 * @param expire
	 *            the maximum age in seconds
	 * @see javax.servlet.http.Cookie#setMaxAge(int)
	 */
	public void setMaxAge(int expire) {
		invoke("setMaxAge", new Class[] { int.class }, new Object[] { new Integer(expire) });
	}
}
