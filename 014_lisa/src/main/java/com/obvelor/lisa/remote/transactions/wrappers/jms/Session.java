package com.obvelor.lisa.remote.transactions.wrappers.jms;

/**
 * The acknowledge modes of javax.jms.Session.
 */
public class Session {
	public static final int SESSION_TRANSACTED = 0;
	public static final int AUTO_ACKNOWLEDGE = 1;
	public static final int CLIENT_ACKNOWLEDGE = 2;
	public static final int DUPS_OK_ACKNOWLEDGE = 3;
}
