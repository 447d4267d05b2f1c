/*
 * Base for correlation schemes that tie a request to its reply through a single correlation id,
 * with two settings: reuse one id across steps, and an optional fixed value. Before evaluation and
 * at link time it caps the receive listener at step scope unless reuse is on. After evaluation it
 * chooses the id, trying in order a reused state value, the manual value, then an id read from or
 * generated for the outgoing message. It then filters the receiver on that id and writes the id
 * into the send operation's message. Subclasses supply setFilter, which applies the id on the
 * receive side.
 */
package com.obvelor.lisa.messaging.correlation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractCidCorrelationScheme<M,P extends Payload<? extends M>>
        extends AbstractCorrelationScheme<M,P>
{
    /**
     * Gets the chosen id as the selector argument. In this class it is called only from
     * postEvaluateOperations, and only when a receive operation exists.
     */
    protected abstract void setFilter(AssetContext context, RuntimeOperation<M> receiveOperation, String selector, ProgressCallback callback) throws LisaException;

    /**
     * Key under which the id is kept in the test execution state while reuse is on.
     */
    @NonNls public static final String PROP_CORRELATIONID = "lisa.hidden.correlation.id";
    
    /**
     * Shared prototype for the reuse setting: an enumerated boolean with two labelled choices,
     * mapped to false and true. Constructors use its cloned metadata, not the prototype itself.
     */
    @SuppressWarnings("boxing")
    private static final SpecPayload<Boolean> FIELD_SPEC_REUSE_CID =
            (SpecPayload) new SpecEnumPayload.BooleanSpec("ReuseCorrelationId"
                    , ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.0")
                    , ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.1"), Spec.CATEGORY_ADVANCED,
                    Arrays.asList(new FieldValueSpecImpl(
                            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.2"),
                            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.3"), false),
                            new FieldValueSpecImpl(
                            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.4"),
                            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.5"), true)));

    /**
     * Shared prototype for the fixed id field; while it is empty, the id is read from or generated
     * for the message instead.
     */
    private static final SpecPayload<String> FIELD_SPEC_MANUAL_VALUE =
            (SpecPayload) new SpecStringPayload("ManualValue"
                    , ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.6")
                    , ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.7")
                    , Spec.CATEGORY_ADVANCED);

    /**
     * Built with cloneMetaData from the specs passed to the constructor; their values decide the
     * id in postEvaluateOperations.
     */
    protected final SpecPayload<Boolean> reuseCid;
    protected final SpecPayload<String> manualValue;
    
    public AbstractCidCorrelationScheme(Class<? extends P> payloadClass)
    {
        this(payloadClass, FIELD_SPEC_REUSE_CID, FIELD_SPEC_MANUAL_VALUE);
    }

    /**
     * Lets subclasses pass their own spec prototypes in place of the shared defaults.
     */
    public AbstractCidCorrelationScheme(Class<? extends P> payloadClass,
            SpecPayload<Boolean> reuseCid, SpecPayload<String> manualValue)
    {
        super(payloadClass);
        this.reuseCid = reuseCid.cloneMetaData();
        this.manualValue = manualValue.cloneMetaData();
    }
    
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList()
    {
        return Arrays.<SpecParameter<?, ?>>asList(new SpecPayload[] {manualValue, reuseCid});
    }
    
    @SuppressWarnings("boxing")
    public boolean isReuseCorrelationId()
    {
        // Unboxes the stored Boolean, so a field holding no value makes this throw
        // NullPointerException.
        return reuseCid.getValueInstance();
    }

    @SuppressWarnings("boxing")
    public void setReuseCorrelationId(boolean reuseCorrelationId)
    {
        reuseCid.setValueInstance(reuseCorrelationId);
    }

    public void setManualValue(String manualValue)
    {
        this.manualValue.setValueInstance(manualValue);
    }

    public String getManualValue()
    {
        return manualValue.getValueInstance();
    }
    
    /**
     * Without reuse, a step may get a different id on each run, so the receive listener is capped
     * at step scope. With reuse, its scope is left as it is. The cast assumes any receive
     * operation passed is a MessagingReceiveOperation.
     */
    public void preEvaluateOperations(AssetContext context, TestExec testExec, RuntimeOperation<M> sendOperation,
            RuntimeOperation<M> receiveOperation, @Nullable ProgressCallback callback)
            throws LisaException
    {
        if (receiveOperation != null)
        {
            boolean reuseCid = this.reuseCid.getValueInstance().booleanValue();
            if (!reuseCid)
            {
                ((MessagingReceiveOperation) receiveOperation)
                        .setListenerMaxRuntimeScope(context, RuntimeScope.STEP);
            }
        }
    }

    /**
     * Applies the same scope rule as preEvaluateOperations, this time at link time.
     */
    public void linkEvaluateOperations(AssetContext context, TestExec testExec, RuntimeOperation<M> sendOperation,
            RuntimeOperation<M> receiveOperation, @Nullable ProgressCallback callback)
            throws LisaException
    {
        if (receiveOperation != null)
        {
            boolean reuseCid = this.reuseCid.getValueInstance().booleanValue();
            if (!reuseCid)
            {
                ((MessagingReceiveOperation) receiveOperation)
                        .setListenerMaxRuntimeScope(context, RuntimeScope.STEP);
            }
        }
    }

    @NonNls
    public boolean postEvaluateOperations(AssetContext context, TestExec testExec,
            RuntimeOperation<M> sendOperation, RuntimeOperation<M> receiveOperation, ProgressCallback callback)
            throws LisaException
    {
        // Example: with reuse on and state value abc, abc is used and nothing is stored. With
        // reuse on, no state value and no manual value, an id is taken from or generated for the
        // send message and saved under PROP_CORRELATIONID. With reuse off, the state is neither
        // read nor written.
        boolean reuseCid = this.reuseCid.getValueInstance().booleanValue();
        
        String cid = null;
        if (reuseCid)
        {
            cid = (String) testExec.getStateValue(PROP_CORRELATIONID);
        }

        if (StrUtil.isEmpty(cid))
        {
            // if a manual value is set, use it
            cid = manualValue.getValueInstance();
            if (StrUtil.isEmpty(cid))
            {
                // With no send operation the payload is null, so no id can be read from it and the
                // inherited generator supplies a fresh GUID.
                cid = generateRequestCorrelationId(context,
                        sendOperation != null ? ((MessagingOperation) sendOperation).getMessage() : null);
            }
            // Stores the id even when it came from the manual value, so later steps reuse that
            // same value.
            if (isReuseCorrelationId())
            {
                testExec.setStateValue(PROP_CORRELATIONID, cid, false);
            }
        }

        if (receiveOperation != null)
        {
            // The receiver is filtered on the same cid that is written to the request below.
            setFilter(context, receiveOperation, cid, callback);
        }

        if (sendOperation != null)
        {
            setRequestCorrelationId(context, sendOperation, cid);
        }

        // Returns true once both sides are set up; the payload returned by setRequestCorrelationId
        // is not inspected here.
        return true;
    }
    
    protected void setRequestCorrelationId(AssetContext context, RuntimeOperation<M> sendOperation, String cid)
            throws LisaException
    {
        setRequestCorrelationId(context,((MessagingOperation) sendOperation).getMessage(),cid);
    }

    /**
     * Prefers an id already present in the request payload. A LisaException while reading it is
     * swallowed and, like a null id, falls back to the parent's new GUID.
     */
    public String generateRequestCorrelationId(AssetContext context, Payload<? extends M> requestPayload)
    {
        try
        {
            String correlationId = getRequestCorrelationId(context, requestPayload);
            if (correlationId != null) return correlationId;
        }
        catch (LisaException e)
        {
        }
        
        return super.generateRequestCorrelationId(context, requestPayload);
    }
    
    /**
     * Assumes every operation passed here is a MessagingOperation; any other type fails the cast.
     */
    protected Payload<? extends M> getMessagePayload(RuntimeOperation<M> operation)
    {
        return ((MessagingOperation) operation).getMessage();
    }

}
