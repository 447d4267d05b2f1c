package com.obvelor.lisa.remote.persist;

import java.io.Serializable;

/**
 * What a frame search returns: the matching frames, only the matching root frames, or the whole
 * transactions of the matching frames; filled frames carry their state, request and response.
 */
public class TransactionRetrieval implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Scope {
		FRAMES, ROOT_FRAMES, TRANSACTIONS
	}

	private final Scope m_scope;
	private final boolean m_filled;

	public TransactionRetrieval(Scope scope, boolean filled) {
		m_scope = scope;
		m_filled = filled;
	}

	public Scope getScope() {
		return m_scope;
	}

	public boolean isFilled() {
		return m_filled;
	}
}
