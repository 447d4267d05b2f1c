/*
 * Static helpers that move messaging data between operations/payloads and VSE request and response
 * carriers, using fixed metadata keys. Writing goes through toRequest and toResponse, which let
 * portable operations and payloads write themselves and then record the channel name. Reading goes
 * through getPayload and getOperation, which ask the context registries. Name and reply-to lookups
 * also try older metadata keys, so carriers stored under earlier key names are still read.
 * desentitize strips the stored raw recordings when the protocol asks for it.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.PortableOperation;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.ParameterList;

public class MessagingVseUtils
{
    /**
     * Requests and responses use the same metadata key for the channel name.
     */
    @NonNls
    public static final String METADATA_REQUEST_OPERATION_NAME = "channel.name";
    @NonNls
    public static final String METADATA_RESPONSE_OPERATION_NAME = "channel.name";
    /**
     * Fallback keys, tried in the order OLD then OLD2 when reading a response's operation name.
     */
    @NonNls
    public static final String METADATA_RESPONSE_OPERATION_NAME_OLD = "operation.name";
    @NonNls
    public static final String METADATA_RESPONSE_OPERATION_NAME_OLD2 = "destination";
    @NonNls
    public static final String METADATA_RESPONSE_IGNORE_REPLYTO = "ignoreReplyTo";
    @NonNls
    public static final String METADATA_RESPONSE_IGNORE_REPLYTO_OLD = "disregardReplyTo";

    /**
     * Raw recorded bodies, which desentitize removes.
     */
    @NonNls
    public static final String METADATA_RAW_REQUEST = "recorded_raw_request";
    @NonNls
    public static final String METADATA_RAW_REQUEST_BYTES = "recorded_raw_request_bytes";
    @NonNls
    public static final String METADATA_RAW_RESPONSE = "recorded_raw_response";
    @NonNls
    public static final String METADATA_RAW_RESPONSE_BYTES = "recorded_raw_response_bytes";

    public static void toRequest(Request vseCarrier, AssetContext ctx, TestExec exec, String operationName, Payload<?> payload, Operation<?> operation) throws LisaException
    {
        // The name is set after the carrier writes, so it replaces whatever those writes left
        // under the same key.
        toVseCarrier(vseCarrier, exec, ctx, payload, operation);
        setRequestOperationName(vseCarrier, operationName);
    }

    public static void toResponse(IBodyCarrier vseCarrier, AssetContext ctx, TestExec exec, String operationName, Payload<?> payload, Operation<?> operation) throws LisaException
    {
        toVseCarrier(vseCarrier, exec, ctx, payload, operation);
        setResponseOperationName(vseCarrier, operationName);
    }

    @SuppressWarnings("unchecked")
    private static void toVseCarrier(IBodyCarrier vseCarrier, TestExec exec, AssetContext ctx, Payload<?> payload, Operation<?> operation) throws LisaException
    {
        // The operation is written before the payload. Either one is skipped if it is not
        // portable.
        if (operation instanceof PortableOperation)
        {
            ((PortableOperation) operation).writeToVseCarrier(ctx, vseCarrier, null);
        }
        if (payload instanceof PortablePayload)
        {
            ((PortablePayload) payload).writeToVseCarrier(ctx, vseCarrier, null);
        }
    }

    public static String getRequestOperationName(Request request)
    {
        // Metadata wins; the request's own operation field is only the fallback.
        String operation = request.getMetaData().getParameterValue(METADATA_REQUEST_OPERATION_NAME);
        if (operation == null)
        {
            operation = request.getOperation();
        }
        return operation;
    }

    public static String getResponseOperationName(IBodyCarrier response)
    {
        ParameterList pl = response.getMetaData();
        String operation = pl.getParameterValue(METADATA_RESPONSE_OPERATION_NAME);
        // Example: metadata holding only destination=Q1 yields "Q1" after both earlier keys miss.
        // Null comes back if no key is present.
        if (operation == null)
        {
            operation = pl.getParameterValue(METADATA_RESPONSE_OPERATION_NAME_OLD);
        }
        if (operation == null)
        {
            operation = pl.getParameterValue(METADATA_RESPONSE_OPERATION_NAME_OLD2);
        }
        return operation;
    }

    public static void setRequestOperationName(Request request, String operationName)
    {
        // Both the field and the metadata are set, so getRequestOperationName finds the name from
        // either source.
        request.setOperation(operationName);
        request.getMetaData().setParameterValue(METADATA_REQUEST_OPERATION_NAME, operationName);
    }

    public static void setResponseOperationName(IBodyCarrier response, String operationName)
    {
        response.getMetaData().setParameterValue(METADATA_RESPONSE_OPERATION_NAME, operationName);
    }

    @SuppressWarnings("unchecked")
    public static <M> Payload<? extends M> getPayload(AssetContext ctx, IBodyCarrier vseCarrier, String className)
    {
        // The cast is unchecked. The type actually returned depends on what the registry builds
        // for className.
        return (Payload<? extends M>) ctx.getPayloadClassRegistry().readPayloadFromVseCarrier(ctx, vseCarrier, null, className);
    }

    @SuppressWarnings("unchecked")
    public static <M> Operation<? extends M> getOperation(AssetContext ctx, IBodyCarrier vseCarrier, String className)
    {
        return (Operation<? extends M>) ctx.getOperationClassRegistry().readOperationFromVseCarrier(ctx, vseCarrier, null, className);
    }

    public static void desentitize(TransportProtocol protocol, Transaction transaction)
    {
        // Nothing is removed unless the protocol's desensitize reports true for this transaction.
        if (protocol.desensitize(transaction))
        {
            transaction.getRequest().getMetaData().removeParameter(METADATA_RAW_REQUEST);
            transaction.getRequest().getMetaData().removeParameter(METADATA_RAW_REQUEST_BYTES);
            // Raw bodies are dropped from every response, not only the first.
            for (Response response : transaction.getResponses())
            {
                response.getMetaData().removeParameter(METADATA_RAW_RESPONSE);
                response.getMetaData().removeParameter(METADATA_RAW_RESPONSE_BYTES);
            }
        }
    }

    public static void setIgnoreReplyTo(IBodyCarrier response, boolean ignore)
    {
        response.getMetaData().setParameterValue(METADATA_RESPONSE_IGNORE_REPLYTO, Boolean.toString(ignore));
    }

    public static boolean isIgnoreReplyTo(IBodyCarrier response)
    {
        ParameterList pl = response.getMetaData();
        // The current key is checked before the old one. Boolean.valueOf yields true only for
        // "true" in any case. Example: ignoreReplyTo=yes together with disregardReplyTo=true
        // returns false, because the current key is found first. With neither key present the
        // result is false.
        if (pl.containsKey(METADATA_RESPONSE_IGNORE_REPLYTO))
        {
            return Boolean.valueOf(pl.getParameterValue(METADATA_RESPONSE_IGNORE_REPLYTO));
        }
        if (pl.containsKey(METADATA_RESPONSE_IGNORE_REPLYTO_OLD))
        {
            return Boolean.valueOf(pl.getParameterValue(METADATA_RESPONSE_IGNORE_REPLYTO_OLD));
        }
        return false;
    }
}
