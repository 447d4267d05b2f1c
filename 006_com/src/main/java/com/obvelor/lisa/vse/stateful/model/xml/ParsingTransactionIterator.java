package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;

/**
 * This iterator is used by the streaming merge import parser.
 */
final class ParsingTransactionIterator extends ParsingIterator implements TrafficMerger.TransactionIterator {
    /**
     * Null for the stateless and raw iterators, which have no session token pattern.
     */
    private String tokenPattern;
    private Transaction nextTransaction;

    /**
     * Construct the iterator.
     * 
     * @param my_strTokenPattern the token pattern for this iterator.
     */
    ParsingTransactionIterator(final String my_strTokenPattern) {
        tokenPattern = my_strTokenPattern;
    }

    @Override
    public String getTokenPattern() {
        return tokenPattern;
    }

    /**
     * Sets up the next transaction.
     * 
     * @param my_next next one
     */
    void setNextTransaction(final Transaction my_next) {
        // Blocks until the consumer has taken the previous transaction.
        clearToPost();
        nextTransaction = my_next;
        dataPosted();
    }

    @Override
    public Transaction next() {
        try {
            // Reading the field before releasing keeps the producer from overwriting it first.
            return nextTransaction;
        } finally {
            dataConsumed();
        }
    }
}
