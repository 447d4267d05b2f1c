/*
 * Receives transactions and errors while input is processed, then reports back the added
 * transactions' ids and the collected error messages.
 */
package com.ca.sv.transbundle;

import com.ca.sv.bundle.BundleTransaction;

import java.util.Collection;

public interface TransactionListener {

  void addTransaction( BundleTransaction transaction);

  void addTransactions( Collection<BundleTransaction> transactions);

  void addError(String message, Exception e);

  Collection<TransactionInfo> getAddedTransactions();

  Collection<String> getErrors();
}
