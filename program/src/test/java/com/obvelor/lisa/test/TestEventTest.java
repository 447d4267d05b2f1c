package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A legacy event name past the extra "CYCLE ABORTED" entry maps to its own event id. */
class TestEventTest {

    @Test
    void legacyStepHistoryNameGivesTheStepHistoryId() {
        assertEquals(TestEvent.EVENT_NODE_HISTORY, TestEvent.getIDFromName("STEP HISTORY"));
    }
}
