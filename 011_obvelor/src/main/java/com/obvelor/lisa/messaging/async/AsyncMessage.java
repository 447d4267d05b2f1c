/*
 * Carries one message through the async pipeline: an operation name, a receive time, and either a
 * raw message, a ready payload, or a LisaException marking an error. A payload built from the raw
 * message is created on first request and cached, and toTraceString relies on it for readable log
 * lines.
 */
package com.obvelor.lisa.messaging.async;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.messaging.asset.payload.MessagePayload;
import com.obvelor.lisa.test.LisaException;

public class AsyncMessage<M, D> {

    /**
     * Taken from the clock at construction, except in the payload constructor, which uses the
     * caller's capture start time.
     */
    private final long receivedTime;
    private final String operationName;
    private final M message;
    /**
     * Not final because getMessagePayload fills it on first use.
     */
    private Payload<? extends M> messagePayload;
    private final LisaException exception;
    private String replyToOperationName;

    public AsyncMessage(String operationName, M message) {
        this.receivedTime = System.currentTimeMillis();
        this.operationName = operationName;
        this.message = message;
        this.exception = null;
    }

    public AsyncMessage(String operationName, Payload<? extends M> messagePayload, long startCaptureTime) {
        this.receivedTime = startCaptureTime;
        this.operationName = operationName;
        this.messagePayload = messagePayload;
        this.message = null;
        this.exception = null;
    }

    /**
     * Error form: isError is true and both message and payload start out null.
     */
    public AsyncMessage(String operationName, LisaException exception) {
        this.receivedTime = System.currentTimeMillis();
        this.operationName = operationName;
        this.message = null;
        this.exception = exception;
    }

    public String getOperationName() {
        return this.operationName;
    }

    public String getReplyToOperationName() {
        return this.replyToOperationName;
    }

    public void setReplyToOperationName(String replyToOperationName) {
        this.replyToOperationName = replyToOperationName;
    }

    public M getMessage() {
        return this.message;
    }

    public long getReceivedTime() {
        return this.receivedTime;
    }

    public LisaException getException() {
        return this.exception;
    }

    public boolean isError() {
        return this.exception != null;
    }

    /**
     * Synchronized so concurrent callers convert only once. The context of the first call decides
     * the cached payload; later contexts are ignored.
     */
    public synchronized Payload<? extends M> getMessagePayload(AssetContext ctx) throws LisaException {
        if (this.messagePayload != null) return this.messagePayload;
        this.messagePayload = ctx.getPayloadClassRegistry().readPayloadFromObject(ctx, this.message);
        return this.messagePayload;
    }

    @Override
    public String toString() {
        // Prefers the raw message, then the payload, then the operation name, so an error message
        // prints only its operation name.
        return this.message != null ? this.message.toString() : this.messagePayload != null ? this.messagePayload.toString() : this.operationName;
    }

    public String toTraceString() {
        try {
            // Uses the root asset context and caches the payload as a side effect. Only a
            // MessagePayload gives the "operation:payload" form, with a null operation written as
            // empty. Other payloads, or a read failure, fall back to toString.
            Payload<? extends M> payload = getMessagePayload(DefaultAssetContextFactory.getInstance().getRootAssetContext());
            if (payload instanceof MessagePayload) {
                return (this.operationName == null ? "" : this.operationName) + ":" + payload.toString(); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (LisaException e) {
            // Ignore - Return straight toString value
        }
        return toString();
    }

}
