package com.obvelor.lisa.test.byop.baselinetestgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.test.TestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A zip of request/response pairs becomes transaction frames and a baseline suite in a model
 * archive whose test case the engine loads.
 */
class CreateBaselineTestFromZipTest {

    @Test
    void buildsABaselineTestFromRequestResponsePairs(@TempDir File dir) throws Exception {
        File zip = new File(dir, "pairs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("getItem-req.txt"));
            out.write("GET /shop/item/7 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("getItem-rsp.txt"));
            out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nitem 7".getBytes("UTF-8"));
        }
        CreateBaselineTestFromZip gen = new CreateBaselineTestFromZip(zip.getPath(), "http://localhost:8080");
        gen.create("shop", "HTTP/S");

        assertEquals("getItem", gen.getRRTransactions().get(0).getName());
        ModelArchive mar = gen.getmArchive();
        assertEquals(ModelArchiveInfoType.SUITE, mar.getMARInfo().getType());
        mar.extractTo(dir);
        String tst = mar.findEntry(".tst");
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(new File(dir, tst).getPath()), null);
        assertTrue(tc.getNodes().keySet().stream().anyMatch(n -> n.equals("7 REST")), tc.getNodes().keySet().toString());
    }
}
