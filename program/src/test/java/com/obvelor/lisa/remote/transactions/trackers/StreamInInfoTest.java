package com.obvelor.lisa.remote.transactions.trackers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StreamInInfoTest {

    /** The -1 that read() returns at the end of the stream is not recorded as a character. */
    @Test
    void endOfStreamAddsNothing() {
        StreamInInfo info = new StreamInInfo("UTF-8", false, true);
        info.addToBuffer(new Object[0], Integer.valueOf('a'));
        info.addToBuffer(new Object[0], Integer.valueOf(-1));
        assertEquals("a", info.toString());
    }

    /** Bytes read through the stream are decoded with the request's encoding. */
    @Test
    void bytesAreDecodedWithTheStreamCharset() {
        byte[] data = "xab".getBytes(StandardCharsets.UTF_16BE);
        StreamInInfo info = new StreamInInfo("UTF-16BE", true, false);
        info.addToBuffer(new Object[] { data, Integer.valueOf(2), Integer.valueOf(4) }, Integer.valueOf(4));
        assertEquals("ab", info.toString());
    }
}
