package com.obvelor.lisa.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Run infos merged into a summary.
 */
class TestRunInfoTest {

    private static TestRunInfo executed(int... times) {
        TestRunInfo tri = new TestRunInfo(null);
        for (int t : times)
            tri.nodeExecTime(t);
        return tri;
    }

    @Test
    void mergingKeepsTheSpreadBetweenTheTwoMeans() {
        TestRunInfo summary = executed(10, 20);
        summary.mergeIn(executed(30, 40));

        assertEquals(25, summary.getAvgTime());
        assertEquals(500.0 / 3, summary.getVarianceTime(), 1e-9);
    }

    @Test
    void mergingIntoAnUnstartedInfoKeepsTheOtherStart() {
        TestRunInfo started = new TestRunInfo(null);
        started.testStarted();
        started.testEnded(true);

        TestRunInfo summary = new TestRunInfo(null);
        summary.mergeIn(started);

        assertTrue(summary.getCyclesPerSecond() > 0.0);
    }
}
