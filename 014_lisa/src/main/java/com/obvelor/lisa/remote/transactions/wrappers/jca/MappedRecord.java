package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax.resource.cci.MappedRecord
 */
public class MappedRecord extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.resource.cci.MappedRecord");
	}

	public MappedRecord(Object src) {
		super(src);
	}
}
