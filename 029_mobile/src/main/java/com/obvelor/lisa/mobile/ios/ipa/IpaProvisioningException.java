/*
 * Checked exception that adds no state of its own, only the four usual constructors that pass
 * message and cause on to Exception.
 */
package com.obvelor.lisa.mobile.ios.ipa;

public class IpaProvisioningException extends Exception {

	private static final long serialVersionUID = -1033283731572659434L;

	public IpaProvisioningException() {
	}

	public IpaProvisioningException(String message) {
		super(message);
	}

	public IpaProvisioningException(String message, Throwable cause) {
		super(message, cause);
	}

	public IpaProvisioningException(Throwable cause) {
		super(cause);
	}

}
