/*
 * Base for schemes that match a reply by the id of the message that was actually sent, not by an
 * id chosen beforehand. It has no configurable parameters and always caps the receive listener at
 * step scope. Filtering happens only after the request is sent: postConfigureReceiveOperation
 * reads the sent message's request id and passes it to the subclass's setFilter.
 * postEvaluateOperations sets nothing and returns false.
 */
package com.obvelor.lisa.messaging.correlation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractMidCidCorrelationScheme<M,P extends Payload<M>> extends AbstractCorrelationScheme<M,P>
{
    /**
     * Receives the request id read from the sent message; called only when that id is non-null.
     */
    protected abstract void setFilter(AssetContext context, RuntimeOperation<M> receiveOperation, String mid) throws LisaException;
    
    public AbstractMidCidCorrelationScheme(Class<? extends P> payloadClass)
    {
        super(payloadClass);
    }

    protected List<? extends SpecParameter<?, ?>> createSpecParameterList()
    {
        return Collections.emptyList();
    }
    
    /**
     * The listener is capped at step scope in both phases, whatever the settings, since each
     * step's filter comes from that step's own sent message.
     */
    public void preEvaluateOperations(AssetContext context, TestExec testExec, RuntimeOperation<M> sendOperation,
            RuntimeOperation<M> receiveOperation, @Nullable ProgressCallback callback)
            throws LisaException
    {
        if (receiveOperation != null)
        {
            ((MessagingReceiveOperation) receiveOperation).setListenerMaxRuntimeScope(context, RuntimeScope.STEP);
        }
    }

    public void linkEvaluateOperations(AssetContext context, TestExec testExec, RuntimeOperation<M> sendOperation,
            RuntimeOperation<M> receiveOperation, @Nullable ProgressCallback callback)
            throws LisaException
    {
        if (receiveOperation != null)
        {
            ((MessagingReceiveOperation) receiveOperation).setListenerMaxRuntimeScope(context, RuntimeScope.STEP);
        }
    }

    public boolean postEvaluateOperations(AssetContext context, TestExec testExec,
            RuntimeOperation<M> sendOperation, RuntimeOperation<M> receiveOperation, ProgressCallback callback)
    {
        return false;
    }

    public void postConfigureReceiveOperation(AssetContext context, TestExec testExec, RuntimeOperation<M> receiveOperation,
            Payload<? extends M> sentMessage, ProgressCallback callback)
            throws LisaException
    {
        String messageId = getRequestCorrelationId(context, sentMessage);
        // A null id leaves the receiver unfiltered. This happens when the sent message is null, of
        // another payload class, or carries no id.
        if (messageId != null)
        {
            setFilter(context, receiveOperation, messageId);
        }
    }
}
