package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Buffers one transaction and hands the previously buffered transaction to the
 * delegate {@code TransactionProcessor}. Calling {@code flush()} hands out the
 * buffered transaction.
 */
class TransactionQueue implements BufferingTransactionProcessor {

	private final TransactionProcessor delegate;
	private final AtomicReference<Transaction> pendingTransaction;

	public TransactionQueue(TransactionProcessor delegate) {
		this.pendingTransaction = new AtomicReference<>();
		this.delegate = delegate;
	}

	/**
	 * Hand out the previous transaction now and store the incoming transaction
	 * for later retrieval.
	 *
	 * @throws RuntimeException
	 *             delegated from the delegated processor.
	 */
	@Override
	public void processTransaction(Transaction transaction) {
		swapTransactionAndProcessPrevious(transaction);
	}

	/**
	 * Hand out the buffered transaction now and clear the buffer.
	 *
	 * @throws RuntimeException
	 *             delegated from the delegated processor.
	 */
	@Override
	public void flush() {
		// Flushing an empty buffer does nothing.
		swapTransactionAndProcessPrevious(null); // process buffered and clear
	}

	/**
	 * @return the buffered transaction if present. {@code null} if not present.
	 */
	@Override
	public Transaction getBufferedTransaction() {
		return pendingTransaction.get();
	}

	private void swapTransactionAndProcessPrevious(Transaction transaction) {
		// getAndSet swaps atomically, so each transaction is handed to the delegate once even if
		// calls race.
		Transaction previousTransaction = pendingTransaction.getAndSet(transaction);
		if (previousTransaction != null) {
			// If the delegate throws, the swapped-out transaction is already gone from the buffer
			// and is not retried.
			delegate.processTransaction(previousTransaction);
		}
	}
}
