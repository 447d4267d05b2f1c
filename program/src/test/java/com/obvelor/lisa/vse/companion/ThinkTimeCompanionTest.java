package com.obvelor.lisa.vse.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.vse.companion.BaseRecurringSchedule.StartTimeBoundary;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.junit.jupiter.api.Test;

/**
 * The batch companion keeps its send-all-at-once setting, and a recurring companion
 * delays responses again in a second run.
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

    @Test
    void aSecondRunDelaysResponsesAgain() throws Exception {
        DateTime now = new DateTime(2024, 1, 1, 10, 0, 0, 0);
        RecurringPeriodThinkTimeCompanion companion = new RecurringPeriodThinkTimeCompanion();
        companion.configure(true, false, true, StartTimeBoundary.IMMEDIATE, Hours.hours(12), 1, () -> now);
        companion.testStarting(null);
        while (companion.getThinkTime(null, null) != Long.MIN_VALUE) {
        }
        companion.testEnded(null);

        companion.testStarting(null);

        assertEquals(Hours.hours(12).toStandardDuration().getMillis(), companion.getThinkTime(null, null));
    }
}
