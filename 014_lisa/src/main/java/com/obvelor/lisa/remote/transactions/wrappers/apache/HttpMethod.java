package com.obvelor.lisa.remote.transactions.wrappers.apache;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps Apache HttpClient 3 HttpMethod
 */
public class HttpMethod extends Wrapper {
	public HttpMethod(Object src) {
		super(src);
	}

	public String getName() {
		return (String) invoke("getName");
	}

	/** The org.apache.commons.httpclient.URI of the method. */
	public Object getURI() {
		return invoke("getURI");
	}

	public boolean isPost() {
		return "POST".equalsIgnoreCase(getName());
	}

	public int getStatusCode() {
		Object o = invoke("getStatusCode");
		return o instanceof Integer ? ((Integer) o).intValue() : 0;
	}

	public NameValuePair[] getRequestHeaders() {
		return wrap(invoke("getRequestHeaders"));
	}

	public NameValuePair[] getResponseHeaders() {
		return wrap(invoke("getResponseHeaders"));
	}

	public InputStream getResponseBodyAsStream() {
		return (InputStream) invoke("getResponseBodyAsStream");
	}

	/** The body of a string or byte-array request entity, or null. */
	public String getRequestEntityContent() {
		Object entity = invoke("getRequestEntity");
		if (entity == null) return null;
		Object content = new Wrapper(entity).invoke("getContent");
		if (content instanceof String) return (String) content;
		if (content instanceof byte[]) return new String((byte[]) content);
		return null;
	}

	private static NameValuePair[] wrap(Object headers) {
		Object[] hs = headers instanceof Object[] ? (Object[]) headers : new Object[0];
		NameValuePair[] ret = new NameValuePair[hs.length];
		for (int i = 0; i < hs.length; i++) ret[i] = new NameValuePair(hs[i]);
		return ret;
	}

	static String read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toString();
		} catch (IOException e) {
			return null;
		}
	}
}
