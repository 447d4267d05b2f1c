/*
 * ApiException subtype with no extra state; its constructor forwards all four arguments to the
 * parent.
 */
package com.obvelor.lisa.invoke.api.exception;

public class BadRequestException extends ApiException{

	private static final long serialVersionUID = 1L;

	public BadRequestException(int code, String msg, String request, String addInfo) {
		super(code, msg, request, addInfo);
	}

}
