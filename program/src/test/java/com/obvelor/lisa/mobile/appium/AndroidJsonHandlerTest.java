package com.obvelor.lisa.mobile.appium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

class AndroidJsonHandlerTest {

    @Test
    void deviceRectUsesFirstOfSeveralTopLevelNodes() {
        JSONObject json = JSONObject.fromObject("{\"hierarchy\":{\"@rotation\":\"0\",\"node\":["
                + "{\"@class\":\"android.widget.FrameLayout\",\"@bounds\":\"0,0,1080,1920\"},"
                + "{\"@class\":\"android.widget.FrameLayout\",\"@bounds\":\"100,500,980,1200\"}]}}");

        assertEquals(new Rectangle(0, 0, 1080, 1920), new AndroidJsonHandler(json).getDeviceRect());
    }
}
