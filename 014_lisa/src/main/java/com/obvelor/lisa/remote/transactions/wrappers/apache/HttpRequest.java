package com.obvelor.lisa.remote.transactions.wrappers.apache;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps Apache HttpCore 4 HttpRequest
 */
public class HttpRequest extends Wrapper {
	public HttpRequest(Object src) {
		super(src);
	}

	public String getMethod() {
		Object line = invoke("getRequestLine");
		return line != null ? (String) new Wrapper(line).invoke("getMethod") : (String) invoke("getMethod");
	}

	/** The request URI (a java.net.URI or the URI text of the request line). */
	public Object getURI() {
		Object uri = invoke("getURI");
		if (uri != null) return uri;
		Object line = invoke("getRequestLine");
		return line != null ? new Wrapper(line).invoke("getUri") : null;
	}

	public Header[] getAllHeaders() {
		return Header.wrap(invoke("getAllHeaders"));
	}

	/** The body of a repeatable request entity, or null. */
	public String getRequestContent() {
		return Header.entityContent(invoke("getEntity"));
	}
}
