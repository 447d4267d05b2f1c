package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps com.wm.app.b2b.server.BaseService, a webMethods service
 */
public class BaseService extends Wrapper {
	public BaseService(Object src) {
		super(src);
	}

	public NSName getNSName() {
		return new NSName(invoke("getNSName"));
	}
}
