package com.obvelor.lisa.coordinator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.test.TestRuns;
import com.obvelor.lisa.vse.stateful.ServiceImageManagerTest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * L2Runner serves a virtual service model of a project (access control off) on its port until stopped.
 */
class L2RunnerTest {

    @Test
    void servesAVirtualServiceModel(@TempDir File dir) throws Exception {
        int http = TestRuns.freePort();
        File vsm = ServiceImageManagerTest.importImage(dir, "hello", "http.vrs", "hello-raw.xml", "HTTP_PORT=" + http + "\n");

        Process runner = ServiceImageManagerTest.start(dir, Arrays.asList("-Ddevtest.acl.auth.disabled=true",
                "-Dlisa.net.bindToAddress=127.0.0.1", "-Dlisa.rmi.registry.port=" + TestRuns.freePort()),
                L2Runner.class.getName(), vsm.getPath());
        try {
            TestRuns.awaitPort(runner, http);
            HttpURLConnection hello = (HttpURLConnection) new URL("http://127.0.0.1:" + http + "/hello").openConnection();
            hello.setReadTimeout(10000);
            assertEquals(200, hello.getResponseCode());
            assertEquals("Hello from VSE", new String(hello.getInputStream().readAllBytes()));
        } finally {
            runner.destroy();
            runner.waitFor();
        }
    }
}
