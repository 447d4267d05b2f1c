/*
 * Records the result of adding transactions to one Bundle. The id of each transaction the bundle
 * returns is stored as a BundleTransactionInfo, and error messages are kept in a separate list.
 * The getters hand out both internal lists as they are.
 */
package com.ca.sv.transbundle;

import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleTransaction;

import java.util.ArrayList;
import java.util.Collection;

public class BundleTransListener implements TransactionListener {
    private Bundle bundle;

    private Collection<TransactionInfo> added = new ArrayList<>();
    private Collection<String> errors = new ArrayList<>();

    public BundleTransListener( Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void addTransaction(final BundleTransaction transaction) {
        // Records the id of the transaction the bundle returns, which is not necessarily the
        // object passed in.
        BundleTransaction bundleTransaction = bundle.addTransaction(transaction);
        added.add(new BundleTransactionInfo(bundleTransaction.getId()));
    }

    @Override
    public void addTransactions(Collection<BundleTransaction> transactions) {
        if (transactions != null && !transactions.isEmpty()) {
            // Null or empty input skips the bundle call entirely, and a null or empty result from
            // the bundle records nothing.
            Collection<BundleTransaction> bundleTransactions = bundle.addTransactions(transactions);
            if (bundleTransactions != null && !bundleTransactions.isEmpty()) {
                bundleTransactions.forEach(lisaTrans -> added.add(new BundleTransactionInfo(lisaTrans.getId())));
            }
        }

    }

    @Override
    public void addError(final String message, final Exception e) {
        String msg = message;
        // With an exception, the stored text becomes message + " : " + e.toString(), e.g. "load
        // failed : java.io.IOException: closed".
        if (null != e) {
            msg = msg + " : " + e.toString();
        }
        errors.add(msg);
    }

    @Override
    public Collection<TransactionInfo> getAddedTransactions() {
        // Returns the internal list rather than a copy, so later additions show up to earlier
        // callers.
        return added;
    }

    @Override
    public Collection<String> getErrors() {
        return errors;
    }
}
