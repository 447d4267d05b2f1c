package com.obvelor.lisa.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * A fractional metric scale shown in the table can be set back under a locale whose
 * decimal separator is a comma.
 */
class MetricCollectorTest {

    @Test
    void theShownScaleCanBeSetBackUnderACommaLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            MetricCollector mc = new TestEventCollector(4, "*", true);
            mc.setScale(0.5);
            mc.setScale(mc.getTableVisibleScale());
            assertEquals(0.5, mc.getScale());
        } finally {
            Locale.setDefault(before);
        }
    }
}
