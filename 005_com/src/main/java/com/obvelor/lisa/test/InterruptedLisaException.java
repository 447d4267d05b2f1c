package com.obvelor.lisa.test;

/**
 * Exception thrown when a test is interrupted.
 */
public class InterruptedLisaException extends LisaException {

	/**
	 * Constructor with node name and cause
	 */
	public InterruptedLisaException(String node, String detail, Throwable caught) {
		// Keeps the node name with the cause so the interrupt can be traced to a step.
		super(node, detail, caught);
	}
	
	/**
	 * Constructor with message and cause
	 */
	public InterruptedLisaException(String detail, Throwable caught) {
		super(detail, caught);
	}

}
