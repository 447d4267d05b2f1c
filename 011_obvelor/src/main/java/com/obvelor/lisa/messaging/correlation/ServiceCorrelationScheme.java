package com.obvelor.lisa.messaging.correlation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

/**
 * A scheme applied on the service side, allowed to rewrite an outgoing message after all its
 * payloads and properties are evaluated. The returned flag tells the sender whether the payload
 * was changed. The progress callback may be null.
 */
public interface ServiceCorrelationScheme<P> extends Operation<P> {
    /**
     * Intercepts Send Message Operation after evaluation of all modified payloads
     * and properties. This method may change outgoing message payload based on
     * one or more properties such as a Correlation ID.
     * @param ac Asset Context
     * @param context Test Exec Context
     * @param messageToBeSent Payload of Outgoing Message
     * @param sendOperation
     * @param updateRunningTot
     * @return True if payload was changed, False otherwise
     * @throws LisaException
     */
    public boolean postEvaluateSendOperation(AssetContext ac, TestExec context, Payload<? extends P> messageToBeSent, RuntimeOperation<P> sendOperation, @Nullable ProgressCallback updateRunningTot) throws LisaException;
}
