package com.obvelor.lisa.web.recorder3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestRuns;
import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The HTTP recorder proxy records what a client sends through it and turns it into HTTP steps. */
class ProxyTest {

    private final List<String> served = new ArrayList<>();

    private static void send(String url, String post, java.net.Proxy via) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(via);
        if (post != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(post.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
    }

    @Test
    void recordedRequestsBecomeStepsThatReplay() throws Exception {
        Proxy.textContentTypes = new String[] { "text/html" }; // lisa.webrecorder.textMIMEs of lisa.properties
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            served.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            String title = x.getRequestURI().getPath().substring(1);
            byte[] b = ("<html><head><title>" + title + "</title></head><body>hi</body></html>").getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        int port = TestRuns.freePort();
        List<ProxyTrans> recorded = new ArrayList<>();
        Proxy proxy = new Proxy(port, new ProxyListener() {
            public void newTrans(ProxyTrans trans) {
                recorded.add(trans);
            }

            public void warning(String msg, Throwable tw) {
            }

            public void error(String msg, Throwable tw) {
            }
        });
        try {
            proxy.startProxy();
            java.net.Proxy via = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
            String base = "http://localhost:" + server.getAddress().getPort();
            send(base + "/home?x=1", null, via);
            send(base + "/login", "user=ann&pw=secret", via);
        } finally {
            proxy.stopProxy();
        }
        assertEquals(2, recorded.size());

        TestCaseInfo tci = new TestCaseInfo("recorded");
        TestNodeInfo.migrate(recorded, tci, null);
        TestCase tc = tci.makeTestCase(tci.getTestCaseXML());
        List<String> steps = new ArrayList<>();
        served.clear();
        TestRuns.run(tc, null, steps);
        server.stop(0);

        assertEquals(Arrays.asList("home", "login", "end"), steps);
        assertEquals(Arrays.asList("GET /home?x=1 ", "POST /login user=ann&pw=secret"), served);
    }

    @Test
    void bodyStaysIntactWhenTheHeaderEndComesInTwoReads() throws Exception {
        String body = "a\r\n\r\nb";
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; ) {
                        last = (last << 8) | b;
                    }
                    OutputStream o = s.getOutputStream();
                    o.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 6\r\n\r").getBytes("US-ASCII"));
                    o.flush();
                    Thread.sleep(300);
                    o.write(("\n" + body).getBytes("US-ASCII"));
                    o.flush();
                } catch (Exception e) {
                }
            });
            t.start();
            int port = TestRuns.freePort();
            Proxy proxy = new Proxy(port, new ProxyListener() {
                public void newTrans(ProxyTrans trans) {
                }

                public void warning(String msg, Throwable tw) {
                }

                public void error(String msg, Throwable tw) {
                }
            });
            try {
                proxy.startProxy();
                java.net.Proxy via = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getLocalPort() + "/x").openConnection(via);
                try (InputStream in = c.getInputStream()) {
                    assertEquals(body, new String(in.readAllBytes(), "US-ASCII"));
                }
            } finally {
                proxy.stopProxy();
            }
        }
    }

    @Test
    void recordedNamesStayUnique() {
        List<ProxyTrans> recorded = new ArrayList<>();
        for (String title : new String[] { "Page3", "Page", "Page" }) {
            ProxyTrans pt = new ProxyTrans();
            pt.setName(title);
            ProxyTrans.ensureNewTransNameUnique(recorded, pt, new TestCaseInfo("names"));
            recorded.add(pt);
        }
        assertEquals("Page2", recorded.get(2).getName());
    }
}
