package com.obvelor.lisa.mobile.appium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.helpers.MobileHelperImpl;
import com.obvelor.lisa.mobile.ui.recorder.TestNodeEditor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Run by the test runner, a WebElementNode opens a session through its mobile session asset (remote
 * playback, as a MobileWorkerNode leaves it) on a stand-in Appium server (JSON wire protocol, one screen with a
 * text field and a text), taps the field, types into it and checks the text's value
 * (AssertScreenElementValue); another value or a missing element sends the test to its fail step.
 */
class WebElementNodeTest {

    static {
        System.setProperty("lisa.mobile.external.appium", "true");
        new Environment("TestRunner", 5);
    }

    private static final String FIELD = "xpath(//UIAApplication[1]/UIAWindow[1]/UIATextField[1])";
    private static final String SCREEN = "<AppiumAUT><UIAApplication name='Demo' x='0' y='0' width='320' height='568'>"
            + "<UIAWindow x='0' y='0' width='320' height='568'>"
            + "<UIATextField name='user' label='user' value='%s' x='10' y='40' width='300' height='30'/>"
            + "<UIAStaticText name='greeting' label='greeting' value='%s' x='10' y='90' width='300' height='30'/>"
            + "</UIAWindow></UIAApplication></AppiumAUT>";

    @TempDir
    File dir;

    private HttpServer server;
    private final List<String> calls = new ArrayList<>();
    private final Map<String, String> values = new HashMap<>();

    @BeforeEach
    void start() throws IOException {
        values.put("1", "");
        values.put("2", "Hello");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wd/hub/", this::answer);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String p = x.getRequestURI().getPath().substring(7);
        calls.add(x.getRequestMethod() + " " + p);
        Matcher el = Pattern.compile("/session/s1/element/(\\d)/(\\w+)").matcher(p);
        int status = 0;
        String value = "null";
        if (p.equals("/status")) {
            value = "{\"build\":{\"version\":\"1.4.0\"}}";
        } else if (p.equals("/session")) {
            value = "{\"platformName\":\"iOS\"}";
        } else if (p.equals("/session/s1/source")) {
            value = "\"" + String.format(SCREEN, values.get("1"), values.get("2")) + "\"";
        } else if (p.equals("/session/s1/screenshot")) {
            value = "\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==\"";
        } else if (p.equals("/session/s1/element")) {
            String id = body.contains("TextField") ? "1" : body.contains("StaticText") ? "2" : null;
            status = id == null ? 7 : 0;
            value = id == null ? "{\"message\":\"no such element\"}" : "{\"ELEMENT\":\"" + id + "\"}";
        } else if (el.matches() && el.group(2).equals("value")) {
            Matcher keys = Pattern.compile("\"value\":\\[\"(.*)\"\\]").matcher(body);
            keys.find();
            values.put("1", values.get("1") + keys.group(1));
            values.put("2", "Hello " + values.get("1"));
        } else if (el.matches() && el.group(2).equals("text")) {
            value = "\"" + values.get(el.group(1)) + "\"";
        } else if (el.matches() && el.group(2).equals("displayed")) {
            value = "true";
        } else if (el.matches() && el.group(2).equals("location")) {
            value = "{\"x\":10,\"y\":" + (50 * Integer.parseInt(el.group(1)) - 10) + "}";
        } else if (el.matches() && el.group(2).equals("size")) {
            value = "{\"width\":300,\"height\":30}";
        }
        byte[] out = ("{\"sessionId\":\"s1\",\"status\":" + status + ",\"value\":" + value + "}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        x.sendResponseHeaders(200, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private List<String> run(String tap, String expected) throws Exception {
        return run(TestRuns.load(getClass(), "mobile-run.tst"), tap, expected);
    }

    private List<String> run(TestCase tc, String tap, String expected) throws Exception {
        tc.setProjectRoot(dir.getPath());
        List<String> steps = new ArrayList<>();
        TestExec ts = TestRuns.exec(tc, null, steps);
        ts.setStateValue("remote.play", true);
        ts.setStateValue("remote.app", "/apps/Demo.app");
        ts.setStateValue("remote.appium", "http://127.0.0.1:" + server.getAddress().getPort() + "/wd/hub");
        ts.setStateValue("tap", tap);
        ts.setStateValue("expected", expected);
        tc.executeTest(ts);
        return steps;
    }

    @Test
    void tapsTypesAndChecksAValueOnTheDevice() throws Exception {
        assertEquals(Arrays.asList("login", "end"), run(FIELD, "Hello world"));
        assertEquals("world", values.get("1"));
        assertTrue(calls.containsAll(Arrays.asList("POST /session", "POST /session/s1/element/1/click", "DELETE /session/s1")));
    }

    @Test
    void aSessionAssetSavedInTheProjectsConfigurationIsUsedByTheRun() throws Exception {
        TestCase tc = TestRuns.load(getClass(), "mobile-run.tst");
        WebElementNode step = (WebElementNode) tc.getNode("login");
        // saved as the workstation's asset dialogs save it; the step refers to it by its URL
        AssetContext config = AssetListPanel.getConfigAssetContext(Project.loadProject(dir));
        step.setAsset(new RefAsset<MobileSession>(config.getAssetDatabase().saveAsset(config, step.getAsset())));

        assertEquals(Arrays.asList("login", "end"), run(tc, FIELD, "Hello world"));
    }

    @Test
    void anotherValueFailsTheAssertion() throws Exception {
        assertEquals(Arrays.asList("login", "fail"), run(FIELD, "Hello mars"));
        assertEquals("world", values.get("1"));
    }

    @Test
    void aMissingElementFailsTheStep() throws Exception {
        assertEquals(Arrays.asList("login", "fail"), run("xpath(//*[@name='pass'])", "Hello world"));
        assertTrue(calls.contains("POST /session/s1/element"));
        assertFalse(calls.stream().anyMatch(c -> c.endsWith("/click") || c.endsWith("/value")));
    }

    @Test
    void theStepsControllerAndEditorAndTheMobileHelperAreFound() {
        Intersections nodes = new Intersections("nodes");
        assertInstanceOf(WebElementController.class, nodes.makeControllerForTcClass(WebElementNode.class.getName()));
        assertInstanceOf(TestNodeEditor.class, nodes.makeViewerForTcClass(WebElementNode.class.getName()));
        assertInstanceOf(MobileHelperImpl.class, ModuleUtils.getModuleHelper(MobileHelper.class));
    }
}
