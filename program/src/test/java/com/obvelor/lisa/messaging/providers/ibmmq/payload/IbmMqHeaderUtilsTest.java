package com.obvelor.lisa.messaging.providers.ibmmq.payload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Strings in the thread's CCSID are read without trailing NULs, and the reuse-current
 * CCSID marker works on an empty stack.
 */
class IbmMqHeaderUtilsTest {

    @Test
    void readsMultiByteStringWithoutTrailingNuls() {
        byte[] bytes = "h\u00e9".getBytes(StandardCharsets.UTF_8);
        IbmMqHeaderUtils.pushThreadCcsid(1208);
        try {
            assertEquals("h\u00e9", IbmMqHeaderUtils.readString(ByteBuffer.wrap(bytes), bytes.length, false));
        } finally {
            IbmMqHeaderUtils.popThreadCcsid();
        }
    }

    @Test
    void reuseMarkerOnEmptyStackTakesDefaultCcsid() {
        IbmMqHeaderUtils.pushThreadCcsid(-2);
        try {
            assertEquals(IbmMqHeaderUtils.DEFAULT_CCSID, IbmMqHeaderUtils.getThreadCcsid());
        } finally {
            IbmMqHeaderUtils.popThreadCcsid();
        }
    }
}
