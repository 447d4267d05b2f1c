package com.obvelor.lisa.remote.transactions.wrappers.ejb;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax.ejb.EJBObject
 */
public class EJBObject extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.ejb.EJBObject");
	}

	public EJBObject(Object src) {
		super(src);
	}

	public static boolean is(Class clazz) {
		return is(clazz, "javax.ejb.EJBObject");
	}
}
