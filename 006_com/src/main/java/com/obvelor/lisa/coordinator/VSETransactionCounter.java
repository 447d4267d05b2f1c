package com.obvelor.lisa.coordinator;

import java.rmi.RemoteException;

/**
 * Simple interface used to account for and manage transaction counting for licensing purposes.
 */
interface VSETransactionCounter {
    /**
     * Manual increment of transaction count.
     */
    void bumpTransactionCount();
    /**
     * Get the transaction count.
     * @return the number of transactions thus far
     */
    long getTransactionCount();
    /**
     * Reset all transaction counts.
     * @throws RemoteException if our RMI environment throws an error
     */
    void resetTransactionCounts() throws RemoteException;
}
