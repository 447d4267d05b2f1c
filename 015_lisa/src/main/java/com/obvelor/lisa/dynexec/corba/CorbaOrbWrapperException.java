package com.obvelor.lisa.dynexec.corba;

/**
 * Exception thrown when the corba orb cannot be started or used.
 * 
 */
public class CorbaOrbWrapperException extends Exception {
	/**
	 * @param message The message to include
	 */
	public CorbaOrbWrapperException(String message) {
		// For failures with no underlying exception, such as a lookup that returns null.
		super(message);
	}

	/**
	 * @param message The message to include
	 * @param cause The cause of this exception
	 */
	public CorbaOrbWrapperException(String message, Throwable cause) {
		// Keeps the original failure as the cause so its stack trace is not lost.
		super(message, cause);
	}

	/**
	 * @param cause The cause of this exception
	 */
	public CorbaOrbWrapperException(Throwable cause) {
		// The message is taken from the cause, so a null cause leaves the message null.
		super(cause);
	}
}
