package com.obvelor.lisa.coordinator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedded web server starts and serves the newest patch of a webapp when the patches folder holds an
 * unversioned patch beside a versioned one.
 */
class EmbeddedWebServerTest {

    private static void page(File dir, String text) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, "index.html").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void servesTheNewestPatchOfAWebapp(@TempDir File home) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("LISA_HOME", home.getPath());
        System.setProperty("lisa.tmpdir", new File(home, "tmp").getPath());
        System.setProperty("lisa.webserver.port", String.valueOf(port));
        page(new File(home, "webserver/webapps/app"), "shipped");
        page(new File(home, "webserver/patches/app"), "patch 1");
        page(new File(home, "webserver/patches/app-2"), "patch 2");

        EmbeddedWebServer.setLocal(true);
        EmbeddedWebServer.launch();

        URL url = new URL("http://localhost:" + port + "/app/index.html");
        String body = null;
        for (int i = 0; i < 100 && body == null; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                try (InputStream in = c.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        assertEquals("patch 2", body);
    }
}
