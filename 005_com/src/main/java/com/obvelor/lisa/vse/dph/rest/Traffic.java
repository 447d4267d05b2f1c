package com.obvelor.lisa.vse.dph.rest;

import java.io.Serializable;

/**
 * One recorded request URI, listed as traffic that a REST rule matches or that no rule matches.
 */
public class Traffic implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
