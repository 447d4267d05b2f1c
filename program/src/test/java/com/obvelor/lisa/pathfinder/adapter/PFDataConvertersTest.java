package com.obvelor.lisa.pathfinder.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

/**
 * Data files read by the pathfinder adapter.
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

    @Test
    void mqPayloadIsTheRequestElementsContent() throws Exception {
        String xml = "<MQTransactions><MQTransaction><MQMessage><Request>&lt;order/&gt;</Request>"
                + "<QueueConnection><Queue>Q1</Queue></QueueConnection></MQMessage></MQTransaction></MQTransactions>";
        MQPFFrameBuilder b = new MQPFFrameBuilder(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        b.parseMQMessagesFromFile();
        assertEquals("<order/>", b.getFransactionList().get(0).m_pfMQMessageList.get(0).m_request);
    }
}
