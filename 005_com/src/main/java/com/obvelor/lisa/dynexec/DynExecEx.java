package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.test.LisaException;

/**
 * An error of dynamic execution: building, reading or invoking an object, a constructor or a
 * method of a dynamic call.
 */
public class DynExecEx extends LisaException {
	private static final long serialVersionUID = 1L;

	public DynExecEx(String detail) {
		super(detail, null);
	}

	public DynExecEx(String detail, Throwable caught) {
		super(detail, caught);
	}

	public DynExecEx(String node, String detail, Throwable caught) {
		super(node, detail, caught);
	}
}
