/*
 * Throwable that carries a value out of nested code by being thrown, the way a return statement
 * would. value and nothing always throw, so callers catch Return and read getValue. Because it
 * extends Throwable and not Exception, catch (Exception e) blocks along the way let it pass.
 */
package com.obvelor.lisa.mobile.utils;

public class Return extends Throwable {
	private static final long serialVersionUID = -4041626210352600480L;

	public static void value(Object value) throws Return {
		throw new Return(value);
	}

	/**
	 * Same as value(null): getValue on the caught Return gives null.
	 */
	public static void nothing() throws Return {
		throw new Return(null);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// FIELDS
	// -----------------------------------------------------------------------------------------------------------------

	private Object value;

	// -----------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	// -----------------------------------------------------------------------------------------------------------------

	public Return(Object value) {
		this.value = value;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// METHODS
	// -----------------------------------------------------------------------------------------------------------------

	public Object getValue() {
		return value;
	}
}
