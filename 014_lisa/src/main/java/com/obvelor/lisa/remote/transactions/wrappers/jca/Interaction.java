package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax.resource.cci.Interaction
 */
public class Interaction extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.resource.cci.Interaction");
	}

	public Interaction(Object src) {
		super(src);
	}

	/** The cci Connection this interaction was created from. */
	public Wrapper getConnection() {
		return new Wrapper(invoke("getConnection"));
	}
}
