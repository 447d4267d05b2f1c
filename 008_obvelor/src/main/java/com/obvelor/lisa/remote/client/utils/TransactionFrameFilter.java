package com.obvelor.lisa.remote.client.utils;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * Reshapes a transaction tree for display: drops, merges or moves frames.
 */
public abstract class TransactionFrameFilter {

    /**
     * Filters the tree of the frame, changing it.
     * 
     * @param frame the frame
     */
    public abstract void filterInPlace(TransactionFrame frame);

    /**
     * Filters a deep copy of the tree of the frame; the frame is left as it is.
     * 
     * @param frame the frame
     * @return the filtered copy
     */
    public TransactionFrame filterOnCopy(TransactionFrame frame) {
        TransactionFrame copy;
        try {
            copy = (TransactionFrame) frame.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        filterInPlace(copy);
        return copy;
    }
}
