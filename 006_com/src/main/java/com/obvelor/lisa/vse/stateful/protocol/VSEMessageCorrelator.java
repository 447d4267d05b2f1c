/*
 * Supplies transactions one at a time and may block until one is ready.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.stateful.model.Transaction;

public interface VSEMessageCorrelator {
  public Transaction getNextTransaction() throws InterruptedException;
}
