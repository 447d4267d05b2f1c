/*
 * ApiException subtype with no extra fields; its constructor forwards all four arguments
 * unchanged.
 */
package com.obvelor.lisa.invoke.api.exception;

public class UnAuthorizationException extends ApiException {

	private static final long serialVersionUID = 1L;

	public UnAuthorizationException(int code, String msg, String request, String addInfo) {
		super(code, msg, request, addInfo);
	}

}
