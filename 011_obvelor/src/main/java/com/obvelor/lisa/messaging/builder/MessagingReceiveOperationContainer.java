package com.obvelor.lisa.messaging.builder;

/**
 * Interface used when processing objects holding MessagingOperations,
 * accessor for retrieving a receive operation.
 *
 * @param <M> Message type
 * @param <D> Destination type
 */
public interface MessagingReceiveOperationContainer<M, D> {
	/**
	 * Looks up the receive operation held under the given asset name.
	 */
	public MessagingReceiveOperation<M, D> getReceiveOperation(String assetName);

}
