package com.obvelor.lisa.remote.transactions.wrappers.ejb;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax.ejb.EnterpriseBean
 */
public class EnterpriseBean extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.ejb.EnterpriseBean");
	}

	public EnterpriseBean(Object src) {
		super(src);
	}

	public static boolean is(Class clazz) {
		return is(clazz, "javax.ejb.EnterpriseBean");
	}
}
