package com.voltage.toolkit;

/** Stand-in for the Voltage SecureData toolkit (commercial, native, served by no registry): a toolkit error with its code. */
public class ToolkitException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public ToolkitException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
