/*
 * ApiException subtype that adds no fields and passes code, message, request and additional info
 * upward.
 */
package com.obvelor.lisa.invoke.api.exception;

public class InternalServerException extends ApiException {

	private static final long serialVersionUID = 5546215097938953860L;

	public InternalServerException(int code, String msg, String request, String addInfo) {
		super(code, msg, request, addInfo);
	}

}
