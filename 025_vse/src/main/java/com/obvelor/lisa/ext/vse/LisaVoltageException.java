/*
 * Unchecked exception built from a message, a cause, or both; each constructor passes its
 * arguments straight to RuntimeException.
 */
package com.obvelor.lisa.ext.vse;

public class LisaVoltageException extends RuntimeException {

	/**
	 * Default Serial Number
	 */
	private static final long serialVersionUID = 19234581234098L;
	
	public LisaVoltageException(Throwable cause) {
		super(cause);		
	}
	
	public LisaVoltageException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public LisaVoltageException(String message) {
		super(message);
	}

}
