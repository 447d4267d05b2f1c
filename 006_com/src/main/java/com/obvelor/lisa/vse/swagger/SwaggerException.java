package com.obvelor.lisa.vse.swagger;

/**
 * Raised when a Swagger definition cannot be opened or parsed; the status tells which.
 */
public class SwaggerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum Status {
		UNKNOWN,
		RESOURCE_OPEN_FAIL,
		RESOURCE_PARSE_FAIL
	}

	private final Status status;

	public SwaggerException(String message) {
		this(message, Status.UNKNOWN);
	}

	public SwaggerException(String message, Status status) {
		super(message);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
