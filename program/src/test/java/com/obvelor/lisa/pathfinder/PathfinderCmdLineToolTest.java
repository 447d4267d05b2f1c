package com.obvelor.lisa.pathfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.pathfinder.adapter.PFDataAdapter;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.persist.TransactionRetrieval;
import com.obvelor.lisa.remote.persist.TransactionSearch;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestRuns;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpListenStep;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpRespondStep;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The broker runs in this process on its Derby store, as its Main starts it. PFDataAdapter pushes an
 * HTTP data file to it as transactions; the command-line tool counts and exports them, imports the export into
 * the emptied store, builds a baseline test and a virtual service (.mar with its model and image) from them.
 */
class PathfinderCmdLineToolTest {

    @TempDir
    File dir;

    private static int roots(TransactionsClient tc) throws Exception {
        return tc.getFrames(new TransactionSearch(), new TransactionRetrieval(TransactionRetrieval.Scope.ROOT_FRAMES, false)).size();
    }

    @Test
    void adapterPushesTransactionsTheToolCountsExportsImportsBaselinesAndVirtualizes() throws Exception {
        TestRuns.startAgentBroker(dir);

        PFDataAdapter.main(new String[] { "--datafile=" + Paths.get(getClass().getResource("http-data.txt").toURI()) });
        TransactionsClient tc = AgentClient.getInstance().getTransactionClient();
        for (int i = 0; i < 100 && roots(tc) < 2; i++) {
            tc.flushServerTransactions();
            Thread.sleep(100);
        }
        assertEquals(2, roots(tc));

        File export = new File(dir, "out.zip");
        assertEquals(0, PathfinderCmdLineTool.main2(new String[] { "--count" }));
        assertEquals(0, PathfinderCmdLineTool.main2(new String[] { "--export=" + export }));
        tc.clearTransactions(null);
        assertEquals(0, roots(tc));
        assertEquals(0, PathfinderCmdLineTool.main2(new String[] { "--import=" + export }));
        assertEquals(2, roots(tc));
        assertEquals(0, PathfinderCmdLineTool.main2(new String[] { "--baseline=shop", "--to-dir=" + dir }));
        try (ZipFile pfi = new ZipFile(new File(dir, "shop.pfi"))) {
            ZipEntry tst = pfi.stream().filter(e -> e.getName().endsWith(".tst")).findFirst().get();
            File f = new File(dir, "shop.tst");
            Files.copy(pfi.getInputStream(tst), f.toPath());
            TestCase test = TestCase.loadTestCase(TestCase.openTestCaseDoc(f.getPath()), null);
            assertTrue(test.getNodes().keySet().stream().anyMatch(n -> n.matches("[78] HTTP")), test.getNodes().keySet().toString());
        }
        KeyStore ks = KeyStore.getInstance("pkcs12");
        ks.load(null, null);
        File keys = new File(dir, "keys.p12");
        try (FileOutputStream out = new FileOutputStream(keys)) {
            ks.store(out, "secret".toCharArray());
        }
        for (String side : new String[] { "client", "server" }) {
            System.setProperty("ssl." + side + ".cert.path", keys.getPath());
            System.setProperty("ssl." + side + ".cert.pass", "secret");
        }
        assertEquals(0, PathfinderCmdLineTool.main2(new String[] { "--virtualize=vs", "--to-dir=" + dir }));
        ModelArchive mar = new ModelArchive(new File(dir, "vs.mar"));
        assertEquals(ModelArchiveInfoType.VIRTUAL_SERVICE, mar.getMARInfo().getType());
        File vsm = new File(dir, "vs.vsm");
        Files.copy(mar.openEntry(mar.findEntry(".vsm")), vsm.toPath());
        TestCase model = TestCase.loadTestCase(TestCase.openTestCaseDoc(vsm.getPath()), null);
        ServiceImage image = ServiceImageContext.readServiceImage(mar.openEntry(mar.findEntry(".vsi")));
        assertTrue(model.getNodes().values().stream().anyMatch(n -> n instanceof HttpListenStep));
        assertTrue(model.getNodes().values().stream().anyMatch(n -> n instanceof HttpRespondStep));
        assertEquals(2, image.getStatelessTransactions().size());
    }
}
