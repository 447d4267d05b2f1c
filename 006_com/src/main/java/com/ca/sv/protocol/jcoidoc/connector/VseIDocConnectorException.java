/*
 * Unchecked exception thrown by the connector classes, with or without a cause, so callers need
 * not declare it.
 */
package com.ca.sv.protocol.jcoidoc.connector;

/**
 * IDoc connector custom exception
 */
public class VseIDocConnectorException extends RuntimeException {
	
	public VseIDocConnectorException(String message) {
		super(message);
	}

	public VseIDocConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

}
