package com.obvelor.lisa.messaging.asset.payload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;

import java.util.Arrays;

import org.apache.activemq.command.ActiveMQStreamMessage;
import org.junit.jupiter.api.Test;

/**
 * Reading a stream message keeps a null element and the elements after it.
 */
class JmsStreamMessagePayloadTest {

    @Test
    void aNullElementKeepsItsPlaceAndTheElementsAfterIt() throws Exception {
        ActiveMQStreamMessage msg = new ActiveMQStreamMessage();
        msg.writeObject("a");
        msg.writeObject(null);
        msg.writeObject("b");
        msg.reset();
        AssetContext ctx = DefaultAssetContextFactory.getInstance().getRootAssetContext();

        JmsStreamMessagePayload payload = new JmsStreamMessagePayload();
        assertNull(payload.readFromObject(ctx, msg));

        assertEquals(Arrays.asList("a", null, "b"), payload.getInnerPayload().createInstance(ctx, null));
    }
}
