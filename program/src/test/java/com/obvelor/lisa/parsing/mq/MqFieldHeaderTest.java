package com.obvelor.lisa.parsing.mq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A header whose Ccsid field is 0 still writes its payload.
 */
class MqFieldHeaderTest {

    @Test
    void payloadIsWrittenWhenHeaderCcsidIsZero() {
        MqMdHeader md = new MqMdHeader();
        md.setStrucId("MD");
        md.setValue(MqFieldHeader.FIELD_CCSID, 0);
        byte[] payload = { 1, 2, 3 };
        md.setPayload(payload);

        byte[] out = md.writeToBytes();

        assertArrayEquals(payload, Arrays.copyOfRange(out, out.length - payload.length, out.length));
    }
}
