package com.obvelor.lisa.history;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.test.TestEvent;

import org.junit.jupiter.api.Test;

class AbstractHistoryWriteSupportTest {

    @Test
    void eachErrorIsCountedOnce() {
        AbstractHistoryWriteSupport support = new AbstractHistoryWriteSupport(null, 3, false) {
        };
        TestEvent error = new TestEvent("t", "r", "s", 0, 0, 3, "failed", null, "step", "uid");
        assertEquals(1, support.processErrorsAndWarnings(error, false));
        assertEquals(2, support.processErrorsAndWarnings(error, false));
        assertEquals(3, support.processErrorsAndWarnings(error, false));
    }
}
