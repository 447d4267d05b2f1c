package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * An event name chosen for the event subprocess companion that is not a known event, such
 * as a custom one, must not make the first event (id 0) run the subprocess.
 */
class EventSubprocessCompanionTest {

    @Test
    void anUnknownEventNameLetsNoEventThrough() {
        int[] filter = EventSubprocessCompanion.makeEventFilter(new String[] { "My custom event" });
        // the filter lists the ignored events: all of them, the first one included
        assertEquals(TestEvent.eventNames.length, filter.length);
        assertEquals(0, Arrays.stream(filter).min().getAsInt());
    }
}
