package com.obvelor.util.license;

/**
 * A licence could not be granted, refreshed or returned.
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseException(String msg) {
		super(msg);
	}

	public LicenseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
