/*
 * Exception type for AVD failures; each constructor passes its arguments unchanged to the matching
 * SourceException constructor.
 */
package com.obvelor.lisa.mobile.android.avd;

import com.obvelor.lisa.mobile.utils.model.SourceException;

/** Exception for Android Virtual Devices (AVDs)
 */
@Deprecated
public class AvdException extends SourceException {

	/**
	 * Fixed serialization id; changing it makes previously serialized instances of this exception
	 * unreadable.
	 */
	private static final long serialVersionUID = -6001854094431532164L;

	/**
	 * {@inheritDoc}
	 */
	public AvdException() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public AvdException( String message ) {
		super( message );
	}

	/**
	 * {@inheritDoc}
	 */
	public AvdException( String message, Throwable cause ) {
		super( message, cause );
	}

	/**
	 * {@inheritDoc}
	 */
	public AvdException( Throwable cause ) {
		super( cause );
	}

}
