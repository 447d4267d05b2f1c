package com.obvelor.lisa.remote.transactions.trackers;

/**
 * This interface defines the accumulator mechanism used by tracker to store
 * data connectors read
 */
public interface IAccumulator {
    /**
     * Checks if this accumulator has any data to commit.
     * 
     * @return true if empty
     */
    boolean isEmpty();

    /**
     * Commits the accumulated data.
     * 
     * @return the data to commit
     */
    String commit();

    /**
     * Defers commiting data to a later time.
     * 
     * @return a String representation of the data
     * @see #commit
     */
    String deferredCommit();
}
