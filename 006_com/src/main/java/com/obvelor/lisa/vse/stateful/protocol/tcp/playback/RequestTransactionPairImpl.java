package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import com.obvelor.lisa.vse.stateful.model.Request;

/**
 * Immutable holder built by TCPServerImpl.handleRequest. The stored Transaction is returned as a
 * TCPTransaction, which it implements, so the responder can add and send responses on the same
 * connection.
 */
public class RequestTransactionPairImpl implements RequestTransactionPair
{
	/** The request */
	private Request request;

	/** The supporting transaction */
	private Transaction supportingTransaction;

	/**
	 * Constructs an instance of a RequestTransactionPair
	 * 
	 * @param request
	 *            The request
	 * @param transaction
	 *            The transaction
	 */
	public RequestTransactionPairImpl(Request request, Transaction transaction)
	{
		this.request = request;
		this.supportingTransaction = transaction;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.RequestTransactionPair#getRequest()
	 */
	public Request getRequest()
	{
		return request;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.RequestTransactionPair#getSupportingTransaction()
	 */
	public TCPTransaction getSupportingTransaction()
	{
		return supportingTransaction;
	}
}
