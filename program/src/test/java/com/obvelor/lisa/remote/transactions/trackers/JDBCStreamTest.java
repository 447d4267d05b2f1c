package com.obvelor.lisa.remote.transactions.trackers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JDBCStreamTest {

    /** The -1 a single-value read returns at end of input is not captured as data. */
    @Test
    void endOfInputMarkerIsNotCaptured() {
        JDBCStream stream = new JDBCStream(null);
        stream.read('a');
        stream.read(-1);
        assertEquals("a", stream.commit());
    }
}
