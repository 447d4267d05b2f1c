/*
 * Guesses a content type for a recorded response from its body alone, returning null when the body
 * is null or empty. Binary bodies yield "application"; text bodies are tested for XML, then HTML
 * markers, then JSON.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.asset.payload.generic.JSONPayload;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.XMLUtils;

public class NullableContentTypeResolver {

	/**
	 * Tries to discern the content type from the response body.
	 * 
	 * Might return NULL
	 */
	public String resolveNullableContentType(TransientResponse response) {
		if (response.isBinary()) {
			return this.resolveNullableBinaryContentType(response);
		} else {
			return this.resolveNullableTextConentType(response);
		}
	}

	private String resolveNullableBinaryContentType(TransientResponse response) {
		byte[] bodyBytes = response.getBodyAsByteArray();
		if ((bodyBytes == null) || (bodyBytes.length == 0)) {
			return null;
		}

		// any non-empty binary body is reported with the generic "application" type
		return "application";
	}
	private String resolveNullableTextConentType(TransientResponse response) {
		String body = response.getBodyAsString();
		if ((body == null) || body.isEmpty()) {
			return null;
		}

		// XML is tested first, so a body judged more XML than HTML gets text/xml even if it holds
		// an HTML doctype.
		if (XMLUtils.looksMoreLikeXMLThanHTML(body)) {
			return "text/xml";
		} else if (body.startsWith("<html") || body.contains("<!DOCTYPE html")
				|| body.contains("<!DOCTYPE HTML")) {
			return "text/html";
		} else if (JSONPayload.looksLikeJSON(body)) {
			return "application/json";
		}

		// Non-empty text matching no test, such as "hello", falls back to "text".
		return "text";
	}


}
