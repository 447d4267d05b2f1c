package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import java.util.List;

/**
 * Callback for the outcome of a queued protocol request once its response is processed.
 *
 * @param <T> Payload
 */
public interface ResponseEventHandler<T extends VSERemotePayload> {

    /**
     * A request timed out
     */
    void handleTimeout();

    /**
     * A request returned an empty response
     */
    void handleEmptyResponse();

    /**
     * A request returned 0..n payloads.
     * @param payloads the returned payloads
     */
    void handleRegularResponses(List<T> payloads);
}
