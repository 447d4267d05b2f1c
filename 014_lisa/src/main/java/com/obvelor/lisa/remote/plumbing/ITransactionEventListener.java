package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * Listener for received transaction frames.
 */
public interface ITransactionEventListener {

    /**
     * Callback invoked when a transaction frame has been received
     *
     * @param frame the frame just received
     */
    public void onTransactionReceived(TransactionFrame frame);

    /**
     * Callback invoked when the set of stored transactions has changed
     */
    public void onTransactionsChanged();
}
