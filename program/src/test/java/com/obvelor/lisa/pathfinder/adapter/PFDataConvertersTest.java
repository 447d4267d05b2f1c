package com.obvelor.lisa.pathfinder.adapter;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

/**
 * Issue 42: data files read by the pathfinder adapter.
 */
class PFDataConvertersTest {

    @Test
    void httpRequestWithoutResponseGetsNoEarlierResponse() throws Exception {
        String data = "GET /a HTTP/1.1\nHost: h\n\nHTTP/1.1 200 OK\nX: y\n\nbody a\nGET /b HTTP/1.1\nHost: h\n\n";
        HTTPPFDataConverter c = new HTTPPFDataConverter(new InputStreamReader(new ByteArrayInputStream(data.getBytes("UTF-8")), "UTF-8"), "http");
        c.convert();
        c.getFirstTransaction();
        assertNull(c.getNextTransaction().getResponses());
    }
}
