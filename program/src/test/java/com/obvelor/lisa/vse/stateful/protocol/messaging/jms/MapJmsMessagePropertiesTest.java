package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.apache.activemq.command.ActiveMQMapMessage;
import org.junit.jupiter.api.Test;

import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.messaging.ResponseWrapper;

class MapJmsMessagePropertiesTest {

    @Test
    void bytesEntryReadByGetBodyIsReplayedBySetBody() throws Exception {
        ActiveMQMapMessage recorded = new ActiveMQMapMessage();
        recorded.setBytes("data", new byte[] { 1, 2, 3 });
        ResponseWrapper body = new ResponseWrapper(new Response());
        new MapJmsMessageProperties(recorded).getBody(body);

        ActiveMQMapMessage replayed = new ActiveMQMapMessage();
        new MapJmsMessageProperties(replayed).setBody(body);

        assertArrayEquals(new byte[] { 1, 2, 3 }, replayed.getBytes("data"));
    }
}
