package com.obvelor.lisa.remote.transactions.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessRequestCommandTest {

    public static class Request {
        private final String uri;

        Request(String uri) {
            this.uri = uri;
        }

        public String getRequestURI() {
            return uri;
        }

        public String getContextPath() {
            return "";
        }
    }

    public static class Response {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public OutputStream getOutputStream() {
            return out;
        }
    }

    /** Under the agent path the agent's web files are served, other class-path resources are not. */
    @Test
    void onlyTheAgentsWebFilesAreServed(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("defectcapture"));
        Files.writeString(dir.resolve("defectcapture/capture-test.js"), "var capture;");
        Files.writeString(dir.resolve("capture-test.properties"), "password=secret");

        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.toUri().toURL() }, null)) {
            Thread.currentThread().setContextClassLoader(cl);
            assertEquals("var capture;", serve("/lisa_pathfinder_agent/defectcapture/capture-test.js"));
            assertEquals("", serve("/lisa_pathfinder_agent/capture-test.properties"));
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    private static String serve(String uri) {
        Response response = new Response();
        ProcessRequestCommand.execute(new Request(uri), response);
        return new String(response.out.toByteArray(), StandardCharsets.UTF_8);
    }
}
