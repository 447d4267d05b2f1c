/*
 * Checked exception for a source that cannot deliver its elements, as declared by Source.query;
 * the constructors mirror Exception's.
 */
package com.obvelor.lisa.mobile.utils.model;

public class SourceException extends Exception {
	private static final long serialVersionUID = -3976850982561040944L;

	public SourceException() {
		super();
	}

	public SourceException(String message) {
		super(message);
	}

	public SourceException(String message, Throwable ex) {
		super(message, ex);
	}

	public SourceException(Throwable ex) {
		super(ex);
	}
}
