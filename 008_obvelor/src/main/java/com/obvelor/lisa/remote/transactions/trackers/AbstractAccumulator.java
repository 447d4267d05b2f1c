package com.obvelor.lisa.remote.transactions.trackers;

import java.io.Serializable;

/**
 * Base of the accumulators: data collected while a frame runs, turned into text on commit. By
 * default an accumulator counts as holding data and has nothing to do on send.
 */
public abstract class AbstractAccumulator implements IAccumulator, Serializable {
    private static final long serialVersionUID = 1L;

    public boolean isEmpty() {
        return false;
    }

    public String deferredCommit() {
        return null;
    }
}
