package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import com.obvelor.lisa.vse.stateful.model.Request;

/**
 * Receives requests parsed by a Transaction and hands them out as pairs to a consumer that later
 * replies through the paired transaction.
 */
public interface RequestTransactionPublisher
{
	/**
	 * Handles a request that was received.
	 * 
	 * @param request
	 *            The request that was received.
	 * @param originatingTransaction
	 *            The originating transaction
	 */
	void handleRequest(Request request, Transaction originatingTransaction);

	/**
	 * Gets the next request transaction pair that has been fully processed
	 * 
	 * @return The next request transaction pair
	 * @throws InterruptedException if there was an interruption while waiting
	 * for a request transaction pair
	 */
	public RequestTransactionPair getNextRequestTransactionPair() throws InterruptedException;
	
	/**
	 * Closes the publisher
	 */
	void close();

	/**
	 * Determines if the publisher is shutting down
	 * @return <code>true</code> if the publisher is shutting down, otherwise <code>false</code>
	 */
	boolean isShuttingDown();
	
	/**
	 * When true, each Transaction starts encryption from the first byte of the connection.
	 */
	public boolean isSecure();
}
