package com.obvelor.lisa.dynexec;

/**
 * A method or constructor of a class as offered for use; {@link #makeExecutableCall()} gives a
 * call of it, with blank parameters, that can be filled in and made.
 */
public interface Callable {

	Callable makeExecutableCall() throws DynExecEx;

	Class getReturnClass();
}
