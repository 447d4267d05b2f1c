package com.obvelor.lisa.remote.transactions.wrappers.servlet;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Wraps javax version of HttpServletResponse
 */
public class HttpServletResponse extends Wrapper {
	/**
	 * @return true if src is a javax.servlet.http.HttpServletResponse
	 */
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.servlet.http.HttpServletResponse");
	}

	public HttpServletResponse(Object src) {
		super(src);
	}

	public void addHeader(String name, String value) {
		invoke("addHeader", new Class[] { String.class, String.class }, new Object[] { name, value });
	}

	public void flushBuffer() throws java.io.IOException {
		invoke("flushBuffer");
	}

	public String getCharacterEncoding() {
		return (String) invoke("getCharacterEncoding");
	}

	public String getContentType() {
		return (String) invoke("getContentType");
	}

	public OutputStream getOutputStream() {
		return (OutputStream) invoke("getOutputStream");
	}

	public PrintWriter getWriter() throws java.io.IOException {
		return (PrintWriter) invoke("getWriter");
	}

	public boolean isCommitted() {
		Object o = invoke("isCommitted");
		return o != null && ((Boolean) o).booleanValue();
	}

	public void setContentLength(int len) {
		invoke("setContentLength", new Class[] { int.class }, new Object[] { Integer.valueOf(len) });
	}

	public void setContentType(String type) {
		invoke("setContentType", new Class[] { String.class }, new Object[] { type });
	}

	public void setStatus(int sc) {
		invoke("setStatus", new Class[] { int.class }, new Object[] { Integer.valueOf(sc) });
	}
}
