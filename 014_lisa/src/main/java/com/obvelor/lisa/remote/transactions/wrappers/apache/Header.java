package com.obvelor.lisa.remote.transactions.wrappers.apache;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps Apache HttpCore 4 Header
 */
public class Header extends Wrapper {
	public Header(Object src) {
		super(src);
	}

	public String getName() {
		return (String) invoke("getName");
	}

	public String getValue() {
		return (String) invoke("getValue");
	}

	/** Wraps each header of the array the call returned; none for null. */
	static Header[] wrap(Object headers) {
		Object[] hs = headers instanceof Object[] ? (Object[]) headers : new Object[0];
		Header[] ret = new Header[hs.length];
		for (int i = 0; i < hs.length; i++) ret[i] = new Header(hs[i]);
		return ret;
	}

	/** The text of a repeatable HttpCore 4 entity, or null. */
	static String entityContent(Object entity) {
		if (entity == null) return null;
		Wrapper e = new Wrapper(entity);
		if (!Boolean.TRUE.equals(e.invoke("isRepeatable"))) return null;
		Object in = e.invoke("getContent");
		if (!(in instanceof java.io.InputStream)) return null;
		try {
			return HttpMethod.read((java.io.InputStream) in);
		} finally {
			try {
				((java.io.InputStream) in).close();
			} catch (java.io.IOException ignored) {
			}
		}
	}
}
