package com.obvelor.lisa.parsing.mq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A fixed-length field in ccsid 1200 holds the text alone, with no byte order mark.
 */
class MqHeaderUtilsTest {

    @Test
    void fixedLengthFieldInCcsid1200HasNoByteOrderMark() {
        ByteBuffer buffer = MqHeaderUtils.writeString(ByteBuffer.allocate(16), "MD", 4, 1200);

        assertArrayEquals(new byte[] { 0, 'M', 0, 'D' }, Arrays.copyOf(buffer.array(), buffer.position()));
    }
}
