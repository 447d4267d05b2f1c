package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * A broker extension (a jar in the agent directory whose manifest names it as
 * <code>Broker-Extension</code>) that sees each transaction the broker receives.
 */
public interface IAssemblyExtension {

    /** @return true if the built-in assembly of the transaction should be skipped */
    boolean onTransactionReceived(TransactionFrame frame);
}
