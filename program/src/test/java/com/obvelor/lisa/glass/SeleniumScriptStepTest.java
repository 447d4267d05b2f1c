package com.obvelor.lisa.glass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Selenium Builder scripts in the script step drive headless Chromium through a chromedriver
 * (selenium.remote.url) against a page served on this machine; the Chrome options come from selenium-config.json
 * in LISA_HOME.
 */
class SeleniumScriptStepTest {

    private static final String PAGE = "<html><head><title>Greeter</title></head><body><input id=\"name\">"
            + "<button id=\"go\" onclick=\"document.getElementById('out').textContent='Hello '+"
            + "document.getElementById('name').value\">Go</button><p id=\"out\"></p></body></html>";

    @TempDir
    static Path tmp;

    @Test
    void aScriptTypesClicksAndAssertsAndAMissingElementTakesTheErrorPath() throws Exception {
        assumeTrue(new File("/usr/bin/chromedriver").canExecute() && new File("/usr/bin/chromium").canExecute());
        if (System.getProperty("LISA_HOME") == null) {
            System.setProperty("LISA_HOME", tmp.toString());
        }
        File config = new File(Environment.getLisaHomeFile("selenium-config.json"));
        assumeFalse(config.exists());
        Files.writeString(config.toPath(), "{\"Web_Drivers\": {\"Chrome\": {\"Class_Name\": \"org.openqa.selenium.chrome.ChromeDriver\","
                + " \"Capabilities\": [{\"name\": \"chromeOptions\", \"type\": \"json object\", \"value\": {\"binary\": \"/usr/bin/chromium\","
                + " \"w3c\": false, \"args\": [\"--headless\", \"--no-sandbox\", \"--disable-gpu\", \"--disable-background-networking\","
                + " \"--disable-component-update\", \"--disable-sync\", \"--no-first-run\", \"--host-resolver-rules=MAP * ~NOTFOUND, EXCLUDE localhost, EXCLUDE 127.0.0.1\","
                + " \"--user-data-dir=" + tmp.resolve("profile") + "\"]}}],"
                + " \"Timeout_Options\": {\"pageLoadTimeout\": \"3\"}}}}");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", TestRuns.freePort()), 0);
        server.createContext("/", x -> {
            byte[] b = PAGE.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        int driverPort = TestRuns.freePort();
        Process chromedriver = new ProcessBuilder("/usr/bin/chromedriver", "--port=" + driverPort)
                .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        TestCase tc = TestRuns.load(getClass(), "selenium-page.tst");
        List<String> steps = new ArrayList<>();
        TestExec ts = TestRuns.exec(tc, null, steps);
        try {
            for (int i = 0;; i++) {
                try (Socket s = new Socket("127.0.0.1", driverPort)) {
                    break;
                } catch (IOException e) {
                    if (i == 100)
                        throw e;
                    Thread.sleep(100);
                }
            }
            ts.setStateValue("selenium.browser.type", "Chrome");
            ts.setStateValue("selenium.remote.url", "http://localhost:" + driverPort);
            ts.setStateValue("pageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            tc.executeTest(ts);

            assertEquals(Arrays.asList("page", "missing", "fail"), steps);
            assertTrue(String.valueOf(ts.getLastResponse()).contains("Hello Ann"));
        } finally {
            tc.destroy(ts);
            chromedriver.descendants().forEach(ProcessHandle::destroyForcibly);
            chromedriver.destroy();
            chromedriver.waitFor(10, TimeUnit.SECONDS);
            server.stop(0);
            config.delete();
        }
    }
}
