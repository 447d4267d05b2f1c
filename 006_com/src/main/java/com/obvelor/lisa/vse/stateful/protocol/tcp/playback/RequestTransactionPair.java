package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import com.obvelor.lisa.vse.stateful.model.Request;

/**
 * Pairs a request parsed from a TCP connection with the connection-level transaction that must
 * carry its response back.
 */
public interface RequestTransactionPair
{
	/**
	 * @return the request
	 */
	public Request getRequest();

	/**
	 * @return the supportingTransaction
	 */
	public TCPTransaction getSupportingTransaction();
}
