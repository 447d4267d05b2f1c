package com.obvelor.lisa.stats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * The all-time gauge range of a metric added after the first interval was built.
 */
class MetricDataTest {

    @Test
    void gaugeRangeOfAMetricAddedAfterTheFirstInterval() {
        MetricData md = new MetricData();
        md.setIntervalSize(2);
        Object first = md.addMetric("first");
        for (int i = 0; i < 5; i++) {
            md.addValue(first, Integer.valueOf(1));
        }
        Object late = md.addMetric("late");
        md.addValue(late, Integer.valueOf(7));
        md.finishDataCollection();

        assertArrayEquals(new double[] { 7.0, 7.0 }, md.getValueRangeGuage(late));
    }
}
