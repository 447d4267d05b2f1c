package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps com.wm.lang.ns.NSName, the full name of a service: "interface:node".
 */
public class NSName extends Wrapper {
	public NSName(Object src) {
		super(src);
	}

	public String getInterfaceName() {
		Object o = invoke("getInterfaceName");
		return o != null ? o.toString() : null;
	}

	public String getNodeName() {
		Object o = invoke("getNodeName");
		return o != null ? o.toString() : null;
	}
}
