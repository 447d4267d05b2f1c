package com.obvelor.lisa.vse.stateful.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.vse.stateful.ServiceImageManager;
import com.obvelor.lisa.vse.stateful.ServiceImageManagerTest;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.obvelor.lisa.test.TestRuns;

/**
 * ServiceImageManager --record puts the HTTP recording proxy in front of a server on this machine; the
 * requests sent through it until the stop signal become transactions of the service image.
 */
class RecordingManagerTest {

    @Test
    void recordsTheRequestsSentThroughTheProxyUntilTheStopSignal(@TempDir File dir) throws Exception {
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/greet", x -> {
            byte[] body = "hi from target".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        target.start();
        int proxy = TestRuns.freePort(), signal = TestRuns.freePort();
        File project = new File(dir, "P");
        new File(project, "Configs").mkdirs();
        new File(project, "VirtualServices/Images").mkdirs();
        Files.write(new File(project, "lisa.project").toPath(), "<Project><Version>V2</Version></Project>".getBytes());
        Files.write(new File(project, "Configs/project.config").toPath(),
                ("HTTP_PORT=" + proxy + "\nTARGET_PORT=" + target.getAddress().getPort() + "\n").getBytes());
        File vrs = new File(dir, "http.vrs");
        Files.copy(ServiceImageManagerTest.class.getResourceAsStream("http.vrs"), vrs.toPath());
        File vsi = new File(project, "VirtualServices/Images/rec.vsi");
        Process recorder = ServiceImageManagerTest.start(dir, new ArrayList<>(), ServiceImageManager.class.getName(),
                "-d", "-G", "-v", vrs.getPath(), "-s", vsi.getPath(), "-P", String.valueOf(signal));
        try {
            TestRuns.awaitPort(recorder, proxy);
            URLConnection viaProxy = new URL("http://127.0.0.1:" + proxy + "/greet").openConnection();
            viaProxy.setReadTimeout(30000);
            assertEquals("hi from target", new String(viaProxy.getInputStream().readAllBytes()));
            RecordingManager.sendStopSignal(signal);
            assertTrue(recorder.waitFor(120, TimeUnit.SECONDS));
            assertEquals(0, recorder.exitValue());
        } finally {
            recorder.destroy();
            target.stop(0);
        }

        List<TransactionNode> recorded = ServiceImageContext.readServiceImage(vsi.getPath()).getStatelessTransactions();
        assertEquals(1, recorded.size());
        assertTrue(recorded.get(0).getRequest().getOperation().endsWith("/greet"));
        assertEquals("hi from target", recorded.get(0).getResponses().get(0).getBodyText());
    }
}
