package com.obvelor.lisa.vse.dph.rest;

import java.io.Serializable;

/**
 * One REST URI rule (a URI pattern such as "/users/{id}") and whether it passed validation.
 */
public class UriRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;
	private boolean valid = true;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public boolean getValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	@Override
	public String toString() {
		return uri + (valid ? "" : " (invalid)");
	}
}
