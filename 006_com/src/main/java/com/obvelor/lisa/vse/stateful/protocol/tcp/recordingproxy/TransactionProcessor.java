package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.vse.stateful.model.Transaction;

/**
 * A common interface to write out Transactions.
 *
 *
 */
public interface TransactionProcessor {
    /**
     * Process a Transaction.
     * @param t Transaction
     */
    public void processTransaction(Transaction t);
}
