package com.obvelor.lisa.remote.transactions.wrappers.apache;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps Apache HttpClient 3 HttpConnection; its text is "scheme://host:port".
 */
public class HttpConnection extends Wrapper {
	public HttpConnection(Object src) {
		super(src);
	}

	public String toString() {
		Object protocol = invoke("getProtocol");
		Object scheme = protocol != null ? new Wrapper(protocol).invoke("getScheme") : null;
		return (scheme != null ? scheme : "http") + "://" + invoke("getHost") + ":" + invoke("getPort");
	}
}
