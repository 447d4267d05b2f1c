/*
 * Unchecked base for failures to locate a component; every constructor hands its arguments
 * unchanged to ClientRuntimeException.
 */
package com.obvelor.lisa.swing.common.exceptions;

import com.obvelor.lisa.swing.common.id.ComponentId;

/**
 * There was a problem finding a component on the server.
 */
public class FindComponentException extends ClientRuntimeException
{
	public FindComponentException() {
		super();
	}

	public FindComponentException(Throwable cause) {
		super(cause);
	}

	public FindComponentException(String message) {
		super(message);
	}

	public FindComponentException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A non-null id is appended to the message by getMessage.
	 */
	public FindComponentException(ComponentId componentId) {
		super(componentId);
	}
}
