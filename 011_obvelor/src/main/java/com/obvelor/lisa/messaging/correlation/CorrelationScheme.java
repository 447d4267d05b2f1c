/*
 * Contract for reading, writing and generating correlation ids on request and response payloads,
 * and for deciding whether two ids match.
 */
package com.obvelor.lisa.messaging.correlation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

public interface CorrelationScheme<P> extends Operation<P> {
    String generateRequestCorrelationId(final AssetContext p0, final Payload<? extends P> requestMessage);

    /**
     * Receives both messages, so an implementation can derive the response id from the request.
     */
    String generateResponseCorrelationId(final AssetContext p0, final Payload<? extends P> requestMessage, final Payload<? extends P> responseMessage) throws LisaException;

    /**
     * Compares ids that have already been extracted as strings rather than whole payloads.
     */
    boolean correlates(final String requestCid, final String responseCid);

    String getRequestCorrelationId(final AssetContext p0, final Payload<? extends P> requestMessage) throws LisaException;

    /**
     * Returns the message with the id in place; the wrapper in this package returns null when the
     * id could not be placed.
     */
    Payload<? extends P> setRequestCorrelationId(final AssetContext p0, final Payload<? extends P> requestMessage, final String correlationId) throws LisaException;

    String getResponseCorrelationId(final AssetContext p0, final Payload<? extends P> responseMessage) throws LisaException;

    Payload<? extends P> setResponseCorrelationId(final AssetContext p0, final Payload<? extends P> responseMessage, final String correlationId) throws LisaException;
}
