package com.obvelor.lisa.vse.remote.engine;

import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

/**
 * The VSE side that handles the messages a remote message server receives.
 */
public interface VSEMessageHandlerCallback<T extends VSERemotePayload> {

    /**
     * Called for each message an agent sends, after the server has given it its message id.
     */
    void receiveMessage(T payload);

    /**
     * True when the payload is the marker that a request gets no response.
     */
    boolean isNoResponseFlag(T payload);
}
