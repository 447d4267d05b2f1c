package com.obvelor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** A step's parameters read from their string form and written back. */
class ParameterListTest {

    @Test
    void readsKeyValuePairsAndWritesThemBack() {
        ParameterList params = new ParameterList("user=ann&city=New%20York&empty=");
        assertEquals(3, params.size());
        assertEquals("ann", params.getParameterValue("user"));
        assertEquals("", params.getParameterValue("empty"));
        assertNull(params.getParameterValue("none"));
        assertEquals("user=ann&city=New York&empty=", params.toString());
    }

    @Test
    void copyKeepsItsSeparator() {
        ParameterList pathParams = new ParameterList("jsessionid=A1;lang=en", null, ";");
        assertEquals("jsessionid=A1;lang=en", ((ParameterList) pathParams.clone()).toString());
    }
}
