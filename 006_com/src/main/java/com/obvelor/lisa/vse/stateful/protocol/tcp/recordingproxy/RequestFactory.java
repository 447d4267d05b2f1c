/*
 * Builds Request objects from raw bytes, formats them as text or binary, and tags each with the
 * connection's endpoint as its session key.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.tcp.AsTextRequestFormatter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.DefaultRequestFormatter;

import java.nio.charset.Charset;

class RequestFactory {

	private final String endpoint;
	private final boolean treatAsText;
	private final Charset charset;

	public RequestFactory(String endpoint, boolean treatRequestAsText, Charset requestCharset) {
		this.endpoint = endpoint;
		this.treatAsText = treatRequestAsText;
		this.charset = requestCharset;
	}

	public Request buildRequest(byte[] asBytes) {
		// Null or empty input yields null instead of an empty request.
		if (asBytes == null || asBytes.length <= 0) {
			return null;
		}
		Request request = new Request();

		if (charset != null) {
			request.setCharset(charset.name());
		}

		request.setBinary(!treatAsText);
		// Without a charset, the request gets no charset set and the body is stored with an empty
		// charset name.
		request.setBody(asBytes, charset != null ? charset.name() : "");
		if (treatAsText) {
			AsTextRequestFormatter.updateRequest(request);
		} else {
			DefaultRequestFormatter.updateRequest(request);
		}
		request.getMetaData().setParameterValue("lisa.vse.session.key", endpoint);
		return request;
	}

	public Charset getCharset() {
		return charset;
	}
}
