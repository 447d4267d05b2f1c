package com.obvelor.lisa.http.html;

import com.ca.l2w.HttpRequestResponse;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/**
 * An HTTP response (or request) kept as its header block and its body, as a step result and as
 * the last HTML response of a test execution.
 */
public class HtmlResponseWrapper implements Serializable, HttpRequestResponse {
	private static final long serialVersionUID = 1L;

	private String headers = "";
	private String body = "";

	public HtmlResponseWrapper() {
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers == null ? "" : headers;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body == null ? "" : body;
	}

	public int length() {
		return getFullResponse().length();
	}

	/** The headers, an empty line and the body. */
	public String getFullResponse() {
		return headers.isEmpty() ? body : headers + "\r\n\r\n" + body;
	}

	/**
	 * Takes a whole response. When it starts with an HTTP status line, the part up to the first
	 * empty line becomes the headers and the rest the body; otherwise all of it is the body.
	 *
	 * @return whether the body is HTML
	 */
	public boolean setFullResponse(String response) {
		String s = response == null ? "" : response;
		if (s.startsWith("HTTP/")) {
			int crlf = s.indexOf("\r\n\r\n");
			int lf = s.indexOf("\n\n");
			if (crlf >= 0 && (lf < 0 || crlf < lf)) {
				setHeaders(s.substring(0, crlf));
				setBody(s.substring(crlf + 4));
			} else if (lf >= 0) {
				setHeaders(s.substring(0, lf));
				setBody(s.substring(lf + 2));
			} else {
				setHeaders(s);
				setBody("");
			}
		} else {
			setHeaders("");
			setBody(s);
		}
		String lower = body.toLowerCase(Locale.ROOT);
		return lower.contains("<html") || lower.contains("<!doctype html");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof HtmlResponseWrapper)) {
			return false;
		}
		HtmlResponseWrapper other = (HtmlResponseWrapper) o;
		return headers.equals(other.headers) && body.equals(other.body);
	}

	@Override
	public int hashCode() {
		return Objects.hash(headers, body);
	}

	/** The body, so the wrapper reads as the response text where a string is expected. */
	@Override
	public String toString() {
		return body;
	}
}
