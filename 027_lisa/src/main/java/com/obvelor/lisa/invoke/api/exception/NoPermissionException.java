/*
 * ApiException subtype with no added state; its constructor hands all four values to the parent.
 */
package com.obvelor.lisa.invoke.api.exception;

public class NoPermissionException extends ApiException {

	private static final long serialVersionUID = 1L;

	public NoPermissionException(int code, String msg, String request, String addInfo) {
		super(code, msg, request, addInfo);
	}

	

}
