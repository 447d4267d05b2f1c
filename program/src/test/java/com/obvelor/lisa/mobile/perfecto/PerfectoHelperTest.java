package com.obvelor.lisa.mobile.perfecto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A leading //window step is replaced by //view[1], not kept after it.
 */
class PerfectoHelperTest {

    @Test
    void fixXPathReplacesLeadingWindow() {
        assertEquals("xpath(//view[1]/button[1])", PerfectoHelper.fixXPath("xpath(//window/button[1])"));
    }
}
