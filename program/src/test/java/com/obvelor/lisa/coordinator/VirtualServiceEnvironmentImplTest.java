package com.obvelor.lisa.coordinator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestRuns;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.vse.TransactionCountsDTO;
import com.obvelor.lisa.vse.metrics.VSEMetricsApi;
import com.obvelor.lisa.vse.stateful.ServiceImageManagerTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Virtual services built by ServiceImageManager from imported images (HTTP and TCP) and dropped into the
 * deploy folder of the VSE server are started by it and answer clients on this machine. With a reporting pool
 * set, the server stores the metrics of those calls in its database, where they read back. Its dumps and
 * collections, like its other server operations, take the right to monitor it.
 */
class VirtualServiceEnvironmentImplTest {

    private static void deploy(File vsm, File mar) {
        Project project = Project.loadProject(vsm.getParentFile().getParentFile());
        new ModelArchive(project, VSEMariBuilder.newBuilder().configFile(project.getDefaultConfigFile()).build(vsm.getPath()))
                .writeModelArchive(mar);
    }

    private static HttpURLConnection get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setReadTimeout(60000);
        return c;
    }

    @Test
    void answersWithTheRecordedResponseOrTheNoMatchResponse(@TempDir File dir) throws Exception {
        int http = TestRuns.freePort(), tcp = TestRuns.freePort(), vse = TestRuns.freePort();
        String config = "HTTP_PORT=" + http + "\nTCP_PORT=" + tcp + "\n";
        File deployDir = new File(dir, "data/vseDeploy/VSE_" + vse);
        deployDir.mkdirs();
        deploy(ServiceImageManagerTest.importImage(new File(dir, "h"), "hello", "http.vrs", "hello-raw.xml", config),
                new File(deployDir, "hello.mar"));
        deploy(ServiceImageManagerTest.importImage(new File(dir, "t"), "greet", "tcp.vrs", "greet-raw.xml", config),
                new File(deployDir, "greet.mar"));

        String[] pool = { "lisadb.reporting.poolName=rpt",
            "lisadb.pool.rpt.url=jdbc:derby:" + new File(dir, "db") + ";create=true", "lisadb.pool.rpt.user=app",
            "lisadb.pool.rpt.password=app", "lisadb.pool.rpt.driverClass=org.apache.derby.jdbc.EmbeddedDriver" };
        List<String> jvm = new ArrayList<>(Arrays.asList("-Dlisa.rmi.registry.port=" + TestRuns.freePort(),
                "-Dlisa.net.bindToAddress=127.0.0.1", "-Dlisa.pathfinder.broker.port=" + TestRuns.freePort()));
        for (String p : pool)
            jvm.add("-D" + p);
        Process server = ServiceImageManagerTest.start(dir, jvm, VirtualServiceEnvironmentImpl.class.getName(), "-P",
                String.valueOf(vse));
        try {
            for (int i = 0; i < 240 && server.isAlive(); i++) {
                try (Socket probe = new Socket("127.0.0.1", tcp); Socket probe2 = new Socket("127.0.0.1", http)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(500);
                }
            }
            HttpURLConnection hello = get(http, "/hello");
            assertEquals(200, hello.getResponseCode());
            assertEquals("Hello from VSE", new String(hello.getInputStream().readAllBytes()));
            assertEquals(404, get(http, "/hello?unknown=1").getResponseCode());

            try (Socket s = new Socket("127.0.0.1", tcp)) {
                s.setSoTimeout(10000);
                OutputStream out = s.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                out.write("HELLO world\n".getBytes());
                assertEquals("HI there", in.readLine());
                // no match: the image's empty unknown response, so the next line answers the next request
                out.write("BYE now\nHELLO again\n".getBytes());
                assertEquals("HI there", in.readLine());
            }
        } finally {
            server.destroy();
            server.waitFor();
        }
        // the server's shutdown writes the metrics it has queued; the two calls to hello read back from its database
        for (String p : pool)
            Environment.lisaProps.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        ConnectionPoolManager.refreshInstance();
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        List<TransactionCountsDTO> counts = VSEMetricsApi.getTransactionCounts("txnHitsMisses",
                "tcp://127.0.0.1:" + vse + "/VSE", "hello", new Date(now - day), new Date(now + day));
        assertEquals(1, counts.size());
        assertEquals(2L, counts.get(0).getTotal());
        assertEquals(1L, counts.get(0).getMisses());
    }

    /** With security on, a caller who may not monitor the server gets no thread dump, heap dump or collection. */
    @Test
    void dumpsAndCollectionNeedTheRightToMonitorTheServer(@TempDir File dir) throws Exception {
        ServiceName registryName = new ServiceName("127.0.0.1", 1, "secured");
        Environment.setTestRegistry((TestRegistry) Proxy.newProxyInstance(TestRegistry.class.getClassLoader(),
                new Class<?>[] { TestRegistry.class }, (p, m, a) -> switch (m.getName()) {
                    case "getServiceName" -> registryName;
                    case "isSecurityEnabled" -> true;
                    case "hashCode" -> System.identityHashCode(p);
                    case "equals" -> p == a[0];
                    default -> throw new UnsupportedOperationException(m.getName());
                }));
        System.setProperty("lisa.data.dir", dir.getPath());
        try {
            VirtualServiceEnvironmentImpl vse = new VirtualServiceEnvironmentImpl("lab",
                    new ServiceName("127.0.0.1", TestRuns.freePort(), "VSE"));
            assertThrows(SecurityException.class, vse::gc);
            assertThrows(SecurityException.class, () -> vse.dumpThreads("t"));
            assertThrows(SecurityException.class, () -> vse.dumpHeap("t"));
        } finally {
            System.clearProperty("lisa.data.dir");
            Environment.disconnectTestRegistry();
        }
    }

    @Test
    void keepsTheArchiveOfACatalogLineItCannotRead(@TempDir File dir) throws Exception {
        File mar = new File(dir, "hello.mar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mar))) {
            zip.putNextEntry(new ZipEntry(".maraudit"));
            zip.write("<MarAudit/>".getBytes());
        }
        // an unknown state name drops the line, but the service's archive stays on disk
        assertNull(new VSCatalogEntry(dir, "hello.mar=RUNNING,,,,false,hello").getName());
        assertTrue(mar.isFile());
    }
}
