package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * Customizes the values taken over when a frame is baselined.
 */
public interface BaselineExecutionListener {

    /**
     * @param source the recorded frame
     * @param target the frame being built from it
     * @param value the value taken from the source
     * @return the value to use
     */
    public Object onBaseline(TransactionFrame source, TransactionFrame target, Object value);
}
