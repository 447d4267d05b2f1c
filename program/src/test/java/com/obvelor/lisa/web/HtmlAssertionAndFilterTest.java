package com.obvelor.lisa.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An HTML filter and assertion judge a page that the HTTP step fetches from a server on this machine. */
class HtmlAssertionAndFilterTest {

    private static final Map<String, String> PAGES = Map.of(
            "/good", "<html><head><title>Welcome</title></head><body><a href=\"/other\">o</a><img src=\"/logo.gif\"></body></html>",
            "/bad", "<html><head><title>Broken</title></head><body><a href=\"/missing\">m</a></body></html>",
            "/other", "<html><body>other</body></html>", "/logo.gif", "GIF89a");
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String page = PAGES.get(x.getRequestURI().getPath());
            byte[] b = page == null ? new byte[0] : page.getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(page == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static List<String> run(String page, TestExec[] out) throws Exception {
        TestCase tc = TestRuns.load(HtmlAssertionAndFilterTest.class, "html-page.tst");
        List<String> steps = new ArrayList<>();
        TestExec ts = TestRuns.exec(tc, null, steps);
        ts.setStateValue("port", String.valueOf(server.getAddress().getPort()));
        ts.setStateValue("page", page);
        tc.executeTest(ts);
        out[0] = ts;
        return steps;
    }

    @Test
    void aPageWithWorkingLinksPassesAndItsTitleIsParsedOut() throws Exception {
        TestExec[] ts = new TestExec[1];
        assertEquals(Arrays.asList("page", "end"), run("good", ts));
        assertEquals("Welcome", ts[0].getStateValue("title"));
    }

    @Test
    void aBrokenLinkSendsTheTestToItsFailStep() throws Exception {
        TestExec[] ts = new TestExec[1];
        assertEquals(Arrays.asList("page", "fail"), run("bad", ts));
        assertEquals("Broken", ts[0].getStateValue("title"));
    }

    @Test
    void anAssertionControllerIsBuiltThroughTheLookup() {
        assertEquals("com.obvelor.lisa.web.WebHTMLComparisonController", new Intersections("asserts")
                .makeControllerForTcClass("com.obvelor.lisa.web.WebHTMLComparisonAssert").getClass().getName());
    }
}
