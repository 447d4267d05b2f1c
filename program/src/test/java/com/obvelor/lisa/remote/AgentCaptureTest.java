package com.obvelor.lisa.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.persist.TransactionRetrieval;
import com.obvelor.lisa.remote.persist.TransactionSearch;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.TestRuns;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A program (HttpCalls, a test resource) runs with the agent, set up as Agent2.premain does after its
 * version check (AgentLauncher), and calls a local HTTP server; the calls reach the broker this test starts and come
 * back from its store through TransactionsClient as HTTP frames. The agent's classes go on the boot class path, as
 * premain's own hint says; the custom rule (rules.properties) makes each HttpCalls.call a transaction, and the HTTP
 * Client weight lets the calls be recorded with their payloads, and the socket weight with their endpoints (Java 17
 * needs java.net opened for the socket dispatcher to reach a stream's socket).
 */
class AgentCaptureTest {

    @TempDir
    File dir;

    @Test
    void httpCallsOfAnAgentProgramReachTheBroker() throws Exception {
        String broker = TestRuns.startAgentBroker(dir);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", TestRuns.freePort()), 0);
        http.createContext("/hello", x -> {
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("hello".getBytes());
            x.close();
        });
        http.start();

        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Premain-Class", AgentLauncher.class.getName());
        mf.getMainAttributes().putValue("Can-Redefine-Classes", "true");
        File jar = new File(dir, "agent.jar");
        new JarOutputStream(new FileOutputStream(jar), mf).close();
        // Instrumented java.base classes call the agent, so it goes on the boot class path (as premain appends
        // LisaAgent.jar); since Java 9 the boot loader no longer sees java.sql, which the agent's start loads.
        Path sql = dir.toPath().resolve("sql");
        for (String module : new String[] { "java.sql", "java.transaction.xa" }) {
            Path root = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("modules", module);
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path to = sql.resolve(root.relativize(f).toString());
                    if (!Files.exists(to)) {
                        Files.copy(f, to);
                    }
                }
            }
        }
        String src = Paths.get(getClass().getResource("HttpCalls.java").toURI()).toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src));
        Files.copy(Paths.get(getClass().getResource("rules.properties").toURI()), dir.toPath().resolve("rules.properties"));
        String cp = System.getProperty("java.class.path");
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xbootclasspath/a:" + cp + File.pathSeparator + sql,
                "--add-opens", "java.base/sun.net.www.protocol.http=ALL-UNNAMED", "-Dpathfinder.feature.HTTP Client.weight=8",
                "--add-opens", "java.base/java.net=ALL-UNNAMED", "-Dlisa.agent.socket.weight=4",
                "-javaagent:" + jar + "=name=capture,url=" + broker,
                "-cp", dir + File.pathSeparator + cp, "HttpCalls", "http://127.0.0.1:" + http.getAddress().getPort() + "/hello")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "app.log")).start();
        try {
            TransactionsClient tc = AgentClient.getInstance().getTransactionClient();
            List<TransactionFrame> calls = List.of();
            for (int i = 0; i < 300 && calls.size() < 3; i++) {
                Thread.sleep(100);
                tc.flushServerTransactions();
                calls = tc.getFrames(new TransactionSearch(), new TransactionRetrieval(TransactionRetrieval.Scope.FRAMES, true)).stream()
                        .filter(f -> f.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP).collect(Collectors.toList());
            }
            assertTrue(calls.size() >= 3, "HTTP frames: " + calls.size());
            for (TransactionFrame f : calls) {
                assertTrue(f.getResponse().startsWith("HTTP/1.1 200 OK") && f.getResponse().endsWith("\r\n\r\nhello"), f.getResponse());
                assertEquals(http.getAddress().getPort(), f.getRemotePort());
            }
            assertEquals("capture", AgentClient.getInstance().getPersistedAgentInfo("capture").getName());
        } finally {
            app.destroy();
            http.stop(0);
        }
    }
}
