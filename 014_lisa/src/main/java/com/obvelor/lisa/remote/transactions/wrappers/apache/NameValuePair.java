package com.obvelor.lisa.remote.transactions.wrappers.apache;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps Apache HttpClient 3 NameValuePair (and Header)
 */
public class NameValuePair extends Wrapper {
	public NameValuePair(Object src) {
		super(src);
	}

	public String getName() {
		return (String) invoke("getName");
	}

	public String getValue() {
		return (String) invoke("getValue");
	}
}
