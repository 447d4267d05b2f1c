package com.obvelor.lisa.remote.transactions.wrappers.servlet;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.io.InputStream;
import java.util.Enumeration;

/**
 * Wraps javax version of HttpServletRequest
 */
public class HttpServletRequest extends Wrapper {
	/**
	 * @return true if src is a javax.servlet.http.HttpServletRequest
	 */
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.servlet.http.HttpServletRequest");
	}

	public HttpServletRequest(Object src) {
		super(src);
	}

	public String getCharacterEncoding() {
		return (String) invoke("getCharacterEncoding");
	}

	public int getContentLength() {
		Object o = invoke("getContentLength");
		return o == null ? -1 : ((Integer) o).intValue();
	}

	public String getContentType() {
		return (String) invoke("getContentType");
	}

	public String getContextPath() {
		return (String) invoke("getContextPath");
	}

	public String getHeader(String name) {
		return (String) invoke("getHeader", new Class[] { String.class }, new Object[] { name });
	}

	public Enumeration getHeaderNames() {
		return (Enumeration) invoke("getHeaderNames");
	}

	public InputStream getInputStream() {
		return (InputStream) invoke("getInputStream");
	}

	public String getMethod() {
		return (String) invoke("getMethod");
	}

	public Enumeration getParameterNames() {
		return (Enumeration) invoke("getParameterNames");
	}

	public String[] getParameterValues(String name) {
		return (String[]) invoke("getParameterValues", new Class[] { String.class }, new Object[] { name });
	}

	public String getQueryString() {
		return (String) invoke("getQueryString");
	}

	public String getRequestURI() {
		return (String) invoke("getRequestURI");
	}

	public StringBuffer getRequestURL() {
		return (StringBuffer) invoke("getRequestURL");
	}

	public HttpSession getSession() {
		Object o = invoke("getSession");
		return o == null ? null : new HttpSession(o);
	}

	public HttpSession getSession(boolean create) {
		Object o = invoke("getSession", new Class[] { boolean.class }, new Object[] { Boolean.valueOf(create) });
		return o == null ? null : new HttpSession(o);
	}
}
