/*
 * Checked exception that carries either the security context and operation involved or only a
 * message.
 */
package com.obvelor.lisa.dradis.security;

public class SecurityViolation extends Exception {
	
	private SecurityContext context;
	private SecurityOperation operation;
	
	/**
	 * No message is passed to Exception here, so getMessage returns null.
	 */
	public SecurityViolation(SecurityContext context, SecurityOperation operation) {
		this.context = context;
		this.operation = operation;
	}
	
	public SecurityViolation(String msg) {
		super(msg);
	}

}
