package com.obvelor.lisa.swing.common.exceptions;

/**
 * The Swing application under test (its test program starter) could not do what was asked.
 */
public class ClientException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
