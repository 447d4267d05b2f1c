package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps javax.resource.cci.IndexedRecord
 */
public class IndexedRecord extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.resource.cci.IndexedRecord");
	}

	public IndexedRecord(Object src) {
		super(src);
	}
}
