package com.obvelor.lisa.utils;

import java.io.Serializable;

/**
 * Holds a state value that cannot be serialized (a connection, a session, a naming context), so
 * that the test state it is stored in can still be serialized: the value is not written, and a
 * copy read back holds null.
 */
public class NotSerializableStateWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private final transient Object object;

	public NotSerializableStateWrapper(Object object) {
		this.object = object;
	}

	/** @return the value held, or null in a copy that was serialized */
	public Object getObject() {
		return object;
	}

	@Override
	public String toString() {
		return String.valueOf(object);
	}
}
