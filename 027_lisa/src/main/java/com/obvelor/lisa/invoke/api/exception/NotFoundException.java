/*
 * ApiException subtype adding nothing beyond the parent; the code, message, request and info are
 * forwarded.
 */
package com.obvelor.lisa.invoke.api.exception;

public class NotFoundException extends ApiException {

	private static final long serialVersionUID = 1L;

	public NotFoundException(int code, String msg, String request, String addInfo) {
		super(code, msg, request, addInfo);
	}

}
