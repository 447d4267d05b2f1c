package com.obvelor.lisa.vse.companion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

/**
 * Issue 48: the batch companion keeps its send-all-at-once setting.
 */
class ThinkTimeCompanionTest {

    @Test
    void theBatchCompanionSavesSendAllAtOnce() {
        BatchResponseThinkTimeCompanion companion = new BatchResponseThinkTimeCompanion();
        companion.configureWallClockScheduler(true, true, true, "", new LinkedList<ScheduleEntry>());
        StringWriter out = new StringWriter();

        companion.writeSubXML(new PrintWriter(out, true));

        assertTrue(out.toString().contains("sendAllAtOnce=\"true\""), out.toString());
    }
}
