package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** A legacy event name past the extra "CYCLE ABORTED" entry maps to its own event id. */
class TestEventTest {

    @Test
    void legacyStepHistoryNameGivesTheStepHistoryId() {
        assertEquals(TestEvent.EVENT_NODE_HISTORY, TestEvent.getIDFromName("STEP HISTORY"));
    }

    @Test
    void aShortenedCopyKeepsTheStagingUid() {
        TestEvent event = new TestEvent("t", "r", "s", 1, 1, TestEvent.EVENT_LOGMSG, "short",
                "x".repeat(TestEvent.LITE_LONGMSG_LEN + 1), "step", "stepUid", new Date(), "stage-1");
        assertEquals("stage-1", event.lite().getStagingUid());
    }
}
