/*
 * Wraps response bytes in a Response marked binary unless text is configured, with the charset
 * name or an empty name; unlike RequestFactory, it has no empty-input check.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.vse.stateful.model.Response;

import java.nio.charset.Charset;

class ResponseFactory {

	private final boolean treatAsText;
	private final Charset charset;

	public ResponseFactory(boolean treatResponseAsText, Charset responseCharset) {
		this.treatAsText = treatResponseAsText;
		this.charset = responseCharset;
	}

	public Response buildResponse(byte[] bytes) {
		Response response = new Response();
		response.setBinary(!treatAsText);
		response.setBody(bytes, charset != null ? charset.name() : "");
		return response;
	}

	public Charset getCharset() {
		return charset;
	}
}
