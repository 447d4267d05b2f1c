package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.messaging.builder.MessagingOperation;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Provides interface for base messaging operation containers and a base for child interfaces.
 */
public interface JmsOperation
    extends MessagingOperation<Message, Destination> {

    /**
     * Returns the Payload for this message operation.
     *
     * @return the Payload for this operation.
     */
    Payload<? extends Message> getMessage();

    /**
     * Sets the payload for this message operation.
     *
     * @param message the new message payload for this operation.
     */
    void setMessage(Payload<? extends Message> message);

    /**
     * Returns the map containing extended message headers, if any.
     *
     * @return map containing the extended message headers.
     */
    Map<String, ?> getMessageHeaders();

    /**
     * Returns the {@link Session} asset used by the parent operation, or null if none.
     *
     * @return the {@link Session} asset used by the parent operation, or null if none.
     */
    Asset<? extends Session> getSessionAsset();

}
