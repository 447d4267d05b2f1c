package com.ca.sv.bundle;

import com.obvelor.lisa.vse.stateful.model.Transaction;

/**
 * Receives the transactions a transport records for a bundle, one at a time as they complete.
 */
public interface TransactionSink {

	void addTransaction(Transaction txn);
}
