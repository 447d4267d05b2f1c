package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps com.wm.app.b2b.server.User
 */
public class User extends Wrapper {
	public User(Object src) {
		super(src);
	}

	public String getName() {
		return (String) invoke("getName");
	}

	public String getPassword() {
		return (String) invoke("getPassword");
	}
}
