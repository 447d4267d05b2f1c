package com.obvelor.lisa.remote.transactions.wrappers.apache;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps Apache HttpCore 4 HttpResponse
 */
public class HttpResponse extends Wrapper {
	public HttpResponse(Object src) {
		super(src);
	}

	public Header[] getAllHeaders() {
		return Header.wrap(invoke("getAllHeaders"));
	}

	/** The body of a repeatable response entity, or null. */
	public String getResponseContent() {
		return Header.entityContent(invoke("getEntity"));
	}
}
