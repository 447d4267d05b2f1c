package com.obvelor.lisa.mobile.appium.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An Android element whose only child is text still converts to valid JSON.
 */
class AppiumTest {

    @Test
    void androidElementWithOnlyTextChildConverts() {
        String json = Appium.screenXMLtoJSON("<hierarchy rotation=\"0\"><node text=\"OK\"> </node></hierarchy>");
        assertEquals("OK", new JSONObject(json).getJSONObject("hierarchy").getJSONObject("node").getString("@text"));
    }
}
