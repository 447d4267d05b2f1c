package com.obvelor.lisa.mobile.appium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.w3c.dom.Element;

/**
 * Screens and paths of recorded mobile steps.
 */
class AppiumScreenTest {

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void aScreenSavedWithoutScreenshotLoads() throws Exception {
        Screen screen = Screen.initialize(parse("<screen><screenJson><![CDATA[{\"children\":[]}]]></screenJson></screen>"));
        assertNull(screen.getScreenshotPng());
        assertEquals("{\"children\":[]}", screen.getJsonDescriptor());
    }

    @Test
    void screensWhoseTextsShareAHashAreParsedEachOnItsOwn() {
        // "Aa" and "BB" have the same String hash code
        assertEquals("{\"Aa\":1}".hashCode(), "{\"BB\":1}".hashCode());
        assertEquals(1, ScreenJson.getJsonObject("{\"Aa\":1}").getInt("Aa"));
        assertEquals(1, ScreenJson.getJsonObject("{\"BB\":1}").getInt("BB"));
    }

    @Test
    void aTargetInNameFormIsFoundByThatName() {
        assertEquals("OK", XPathHelper.getName("name(OK)"));
        assertEquals(By.name("OK"), XPathHelper.decideHowToFind("name(OK)"));
    }
}
