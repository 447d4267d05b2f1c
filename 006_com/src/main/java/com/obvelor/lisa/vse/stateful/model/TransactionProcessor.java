/*
 * Receives transactions one at a time for processing.
 */
package com.obvelor.lisa.vse.stateful.model;

public interface TransactionProcessor {
  void processTransaction(Transaction transaction);
}
