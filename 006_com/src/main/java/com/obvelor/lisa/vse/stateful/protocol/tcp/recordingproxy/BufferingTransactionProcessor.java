/*
 * Processor exposing its held transaction so callers can amend it, such as adding responses,
 * before flush passes it on.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;

public interface BufferingTransactionProcessor extends TransactionProcessor
{
  public Transaction getBufferedTransaction();
  public void flush();
}
