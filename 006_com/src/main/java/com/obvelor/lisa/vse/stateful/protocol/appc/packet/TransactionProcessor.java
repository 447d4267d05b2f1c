/*
 * Callback that takes one Transaction and processes it.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.lisa.vse.stateful.model.Transaction;

public interface TransactionProcessor {
	void processTransaction(Transaction txn);
}
