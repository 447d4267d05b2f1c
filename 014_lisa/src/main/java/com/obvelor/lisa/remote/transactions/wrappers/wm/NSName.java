package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps webMethods com.wm.lang.ns.NSName; its parts are given as strings.
 */
public class NSName extends Wrapper {
	public NSName(Object src) {
		super(src);
	}

	public String getInterfaceName() {
		Object o = invoke("getInterfaceName");
		return o == null ? null : o.toString();
	}

	public String getNodeName() {
		Object o = invoke("getNodeName");
		return o == null ? null : o.toString();
	}
}
