package com.obvelor.lisa.asset.payload.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** A bytes payload saved to its XML form and read back, and copied. */
class BytesPayloadTest {

    @Test
    void emptyPayloadKeepsItsCharsetOnReloadAndCopyKeepsItsOwnBytes() throws Exception {
        BytesPayload saved = new BytesPayload();
        saved.setCharset(StandardCharsets.UTF_16);
        StringWriter xml = new StringWriter();
        PrintWriter out = new PrintWriter(xml);
        saved.writeToXml(null, out);
        out.flush();
        BytesPayload loaded = new BytesPayload();
        loaded.readFromXml(null, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<Bytes>" + xml + "</Bytes>"))).getDocumentElement());
        assertEquals(StandardCharsets.UTF_16, loaded.getCharset());

        BytesPayload original = new BytesPayload(new byte[] {1, 2});
        original.setCharset(StandardCharsets.UTF_16);
        BytesPayload copy = (BytesPayload) original.deepClone();
        original.getBytes()[0] = 9;
        assertEquals(1, copy.getBytes()[0]);
        assertEquals(StandardCharsets.UTF_16, copy.getCharset());
    }
}
