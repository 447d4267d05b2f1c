/*
 * Hands out transactions one by one; a call may be interrupted.
 */
package com.obvelor.lisa.vse.stateful.model;

public interface TransactionProvider {
  Transaction getNextTransaction() throws InterruptedException;
}
