package com.obvelor.lisa.mobile.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A saved page that cannot be loaded is skipped instead of aborting the whole graph load.
 */
class UIPageGraphTest {

    @Test
    void unreadablePageIsSkipped() throws Exception {
        String xml = "<PageGraph appId=\"app\" appFile=\"app.apk\"><Pages>"
                + "<page id=\"0\"><pageSource>not a screen</pageSource><jsonPageSource/></page>"
                + "</Pages></PageGraph>";
        UIPageGraph graph = new UIPageGraph();

        graph.loadPageGraph(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(0, graph.getPageCount());
        assertEquals("app", graph.getAppId());
    }
}
