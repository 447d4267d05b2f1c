package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;

/**
 * This iterator is used by the streaming merge import parser.
 */
final class ParsingSessionIterator extends ParsingIterator implements TrafficMerger.ConversationIterator {
    private ParsingTransactionIterator nextIterator;

    /**
     * Sets up the next iterator.
     * 
     * @param my_next next one
     */
    void setNextIterator(final ParsingTransactionIterator my_next) {
        // Blocks while the previous session iterator is still unconsumed.
        clearToPost();
        nextIterator = my_next;
        dataPosted();
    }

    @Override
    public TrafficMerger.TransactionIterator next() {
        try {
            // The finally lets the producer post again only after the value has been read.
            return nextIterator;
        } finally {
            dataConsumed();
        }
    }
}
