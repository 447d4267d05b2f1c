package com.obvelor.lisa.remote.transactions.wrappers.servlet;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.net.URL;

/**
 * Wraps javax version of ServletContext
 */
public class ServletContext extends Wrapper {
	/**
	 * @return true if src is a javax.servlet.ServletContext
	 */
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.servlet.ServletContext");
	}

	public ServletContext(Object src) {
		super(src);
	}

	public URL getResource(String path) {
		return (URL) invoke("getResource", new Class[] { String.class }, new Object[] { path });
	}

	public String getServerInfo() {
		return (String) invoke("getServerInfo");
	}
}
