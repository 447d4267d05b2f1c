package com.obvelor.lisa.perfmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * Timing accumulators merged into a summary, and a test that was never sampled.
 */
class PerfInfoTest {

    private static PerfInfo sampled(long... ts) {
        PerfInfo p = new PerfInfo();
        for (long t : ts)
            p.sample(t);
        return p;
    }

    @Test
    void mergingKeepsTheFirstSampleAndTheSpreadOfBothSets() {
        PerfInfo summary = new PerfInfo();
        summary.mergeIn(sampled(2, 4));
        summary.mergeIn(sampled(6, 8));

        assertEquals(5.0, summary.getAverage(), 1e-9);
        assertEquals(20.0 / 3, summary.getVariance(), 1e-9);
        StringWriter xml = new StringWriter();
        summary.writeXML(new PrintWriter(xml, true));
        assertTrue(xml.toString().replaceAll("\\s", "").contains("<first>2</first>"), xml.toString());
    }

    @Test
    void mergingTwoEmptyAccumulatorsAveragesZero() {
        PerfInfo summary = new PerfInfo();
        summary.mergeIn(new PerfInfo());
        assertEquals(0.0, summary.getAverage());
    }

    @Test
    void anUnsampledTestAveragesItsElapsedTime() {
        PerfInfo test = new PerfInfo(PerfInfo.TYPE_TEST);
        test.setTotalTime(1000);
        test.endTest(1500);
        assertEquals(500.0, test.getAverage());
    }
}
