/*
 * Feeds a fixed queue of bundle transactions to a transport protocol one at a time. The
 * constructor copies the supplied list. Each getNextTransaction call pops the head, converts it
 * through VseBundleTransaction.toTransaction and returns it, so a null result means the queue is
 * used up.
 */
package com.ca.sv.transbundle;

import com.ca.sv.bundle.BundleTransaction;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;

import java.util.LinkedList;
import java.util.List;

public class AddBundleTransactionsToTransportProtocol implements TransactionProvider {

    /**
     * Used as a FIFO queue: pop removes the head, so transactions come out in the order of the
     * constructor's list.
     */
    LinkedList<BundleTransaction> bundleTransactions = new LinkedList<>();

    public AddBundleTransactionsToTransportProtocol() {

    }

    public AddBundleTransactionsToTransportProtocol(List<BundleTransaction>bundleTransactions) {
        if (bundleTransactions != null){
            this.bundleTransactions.addAll(bundleTransactions);
        }
    }

    @Override
    public Transaction getNextTransaction() throws InterruptedException {

        Transaction transaction = null;

        if (hasNext()){
            BundleTransaction bundleTransaction = bundleTransactions.pop();

            // A null element copied from the input list gives a null return, the same as an empty
            // queue.
            if (bundleTransaction != null){
                transaction = VseBundleTransaction.toTransaction(bundleTransaction);

                // A failed conversion is thrown rather than returned, because a null return here
                // would look the same as an empty queue.
                if (transaction == null){
                    throw new IllegalStateException("It got a null transaction For bundleId:[" + bundleTransaction.getId() + "]");
                }
            }
        }

        return transaction;
    }

    private boolean hasNext(){

       if (bundleTransactions == null)
           return false;

       return bundleTransactions.isEmpty() ? false : true;
    }
}
