/*
 * Base for correlation schemes that read and write a request id and a response id on payloads of
 * one payload class. The public get and set methods first check that the payload is non-null and
 * an instance of that class, then delegate to the abstract doGet and doSet hooks. As a result, a
 * payload of any other type reads as null and rejects writes. Response ids come from request ids
 * through toResponseCid, which returns the id unchanged by default; both
 * generateResponseCorrelationId and correlates use it. The evaluation hooks here do nothing,
 * except postEvaluateOperations, which reports success.
 */
package com.obvelor.lisa.messaging.correlation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GUID;

import javax.annotation.Nullable;

public abstract class AbstractCorrelationScheme<M,P extends Payload<? extends M>>
        extends AbstractSpecOperation<M>
        implements CorrelationScheme<M>, ClientServiceCorrelationScheme<M>
{
    /**
     * Payload type this scheme handles; checkPayloadClass tests it on every get and set of an id.
     */
    private final Class<? extends P> payloadClass;

    protected AbstractCorrelationScheme(Class<? extends P> payloadClass)
    {
        this.payloadClass = payloadClass;
    }

    public void preEvaluateOperations(AssetContext context, TestExec testExec, RuntimeOperation<M> sendOperation,
            RuntimeOperation<M> receiveOperation, @Nullable ProgressCallback callback)
            throws LisaException
    {
        // do nothing by default
    }

    public void linkEvaluateOperations(AssetContext context, TestExec testExec, RuntimeOperation<M> sendOperation,
            RuntimeOperation<M> receiveOperation, @Nullable ProgressCallback callback)
            throws LisaException
    {
        // do nothing by default
    }

    public boolean postEvaluateOperations(AssetContext context, TestExec exec, RuntimeOperation<M> sendOperation, RuntimeOperation<M> receiveOperation,
            @Nullable ProgressCallback progress)
            throws LisaException
    {
        return true;
    }

    public void postConfigureReceiveOperation(AssetContext context, @Nullable TestExec testExec, RuntimeOperation<M> receiveOperation,
            Payload<? extends M> sentMessage, @Nullable ProgressCallback callback)
            throws LisaException
    {
        // do nothing by default
    }

    protected AbstractCorrelationScheme<M,P> copyTo(AbstractCorrelationScheme<M,P> copy)
    {
        super.copyTo(copy);
        return copy;
    }

    /**
     * Builds the reply: takes the id from the received request, maps it through toResponseCid and
     * writes it to the outgoing message. It returns false if the request carried no id, was of the
     * wrong type, or the write was refused.
     */
    public boolean postEvaluateSendOperation(AssetContext context, TestExec testExec,
            Payload<? extends M> receivedMessage, RuntimeOperation<M> sendOperation,
            @Nullable ProgressCallback callback)
            throws LisaException
    {
        Payload<? extends M> sendMessage = getMessagePayload(sendOperation);

        String cid = generateResponseCorrelationId(context, receivedMessage, sendMessage);
        if (cid == null)
        {
            return false;
        }

        return setResponseCorrelationId(context, sendMessage, cid) != null;
    }

    /**
     * Default is a fresh GUID on each call; the request payload is not consulted here.
     */
    public String generateRequestCorrelationId(AssetContext context, Payload<? extends M> requestPayload)
    {
        return GUID.newGUID();
    }
    
    public String generateResponseCorrelationId(AssetContext context, Payload<? extends M> requestMessage, Payload<? extends M> responseMessage)
            throws LisaException
    {
        return toResponseCid(getRequestCorrelationId(context, requestMessage));
    }


    /**
     * With the default identity mapping, request abc and response abc correlate; a null on either
     * side never does.
     */
    public boolean correlates(String requestCid, String responseCid)
    {
        return requestCid != null 
                && responseCid != null 
                && responseCid.equals(toResponseCid(requestCid));
    }
    
    protected abstract Payload<? extends M> getMessagePayload(RuntimeOperation<M> sendOperation);

    protected abstract String doGetRequestID(AssetContext context, P payload) throws LisaException;

    protected abstract boolean doSetRequestID(AssetContext context, P payload, String id)
            throws LisaException;

    protected abstract String doGetResponseID(AssetContext context, P payload) throws LisaException;

    protected abstract boolean doSetResponseID(AssetContext context, P payload, String id)
            throws LisaException;

    /**
     * Overridable mapping from a request id to the id expected on its reply. Overriding it here
     * keeps generateResponseCorrelationId and correlates consistent with each other.
     */
    protected String toResponseCid(String requestCid)
    {
        return requestCid;
    }

    public String getRequestCorrelationId(AssetContext context, Payload<? extends M> requestMessage)
            throws LisaException
    {
        // The unchecked cast to P is reached only after checkPayloadClass has confirmed the
        // payload's type.
        return checkPayloadClass(requestMessage)
                ? doGetRequestID(context, (P) requestMessage)
                : null;
    }

    /**
     * Returns the same payload once the id is written. Returns null when the payload is null, of
     * another class, or doSetRequestID returned false.
     */
    public Payload<? extends M> setRequestCorrelationId(AssetContext context, Payload<? extends M> requestMessage, String cid)
            throws LisaException
    {
        return checkPayloadClass(requestMessage)
                ? (doSetRequestID(context, (P) requestMessage, cid)
                ? requestMessage
                : null)
                : null;
    }

    public String getResponseCorrelationId(AssetContext context, Payload<? extends M> responseMessage)
            throws LisaException
    {
        return checkPayloadClass(responseMessage)
                ? doGetResponseID(context, (P) responseMessage)
                : null;
    }

    public Payload<? extends M> setResponseCorrelationId(AssetContext context, Payload<? extends M> responseMessage, String cid)
            throws LisaException
    {
        return checkPayloadClass(responseMessage)
                ? (doSetResponseID(context, (P) responseMessage, cid)
                ? responseMessage
                : null)
                : null;
    }

    /**
     * Tests the runtime class, so instances of subclasses of payloadClass pass and null fails.
     */
    private boolean checkPayloadClass(Payload<? extends M> message)
    {
        return (message != null)
                ? (payloadClass.isAssignableFrom(message.getClass()))
                : false;
    }
}
