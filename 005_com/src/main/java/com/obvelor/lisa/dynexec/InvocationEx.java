package com.obvelor.lisa.dynexec;

/**
 * The exception that a method or constructor threw when it was called; {@link #getCaught()} is
 * that exception.
 */
public class InvocationEx extends DynExecEx {
	private static final long serialVersionUID = 1L;

	public InvocationEx(String detail, Throwable caught) {
		super(detail, caught);
	}
}
