package com.obvelor.lisa.remote.transactions;

/**
 * Callback interface for traversing TransactionFrame nodes.
 */
public interface ITransactionTraversal {
    /**
     * Traverse callback for the given frame
     * 
     * @param frame the frame to be evaluated
     * @return true to continue traversal
     */
    public boolean traverse(TransactionFrame frame);
}
