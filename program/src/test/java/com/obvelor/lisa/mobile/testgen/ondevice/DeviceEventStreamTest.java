package com.obvelor.lisa.mobile.testgen.ondevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Typed text holding a brace does not merge or lose the events that follow it.
 */
class DeviceEventStreamTest {

    @Test
    void braceInTypedTextKeepsEventsApart() throws Exception {
        String events = "{\"event\":\"textChanged\",\"data\":\"a{b\"}\n{\"event\":\"segue\"}\n";
        try (DeviceEventStream stream = new DeviceEventStream(
                new ByteArrayInputStream(events.getBytes(StandardCharsets.UTF_8)))) {
            assertEquals("textChanged", stream.nextEvent().getName());
            assertEquals("segue", stream.nextEvent().getName());
            assertNull(stream.nextEvent());
        }
    }
}
