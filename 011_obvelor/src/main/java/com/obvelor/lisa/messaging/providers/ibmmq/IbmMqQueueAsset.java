/*
 * Describes an IBM MQ queue as a selectable asset and moves its queue name between the asset, test
 * steps and virtual-service carriers. The parent class holds the queue manager asset, the override
 * queue manager name and the open options. The write and read methods pick subscribe, publish or
 * reply-to fields from the action type in the AssetContext. Values are resolved under the asset's
 * prefix from the context's prefix registry. createInstance first opens the queue manager asset
 * through the asset runtime, then opens the queue on it, adjusting the open options when needed.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.messaging.providers.ibmmq.exceptions.IbmMqLisaException;
import com.obvelor.lisa.messaging.providers.ibmmq.exceptions.IbmMqOptionsException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asset representing a queue
 */
@AssetClass(tag = IbmMqQueueAsset.TAG, type = IbmMqQueueAsset.TYPE, usages = {AssetClassUsage.SELECTABLE}, 
			categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq", 
			typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.type.ibmmq.queue", 
			classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.class.queue", 
			descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.desc.queue")
public class IbmMqQueueAsset
    extends AbstractIbmMqQueueAsset
{
  
    private static final Log logger = LogFactory.getLog(IbmMqQueueAsset.class);

    @NonNls
    public static final String TAG = "MQQueue";

    @NonNls
    public static final String TYPE = "com.ibm.mq.MQQueue";
  
    
    private static final String TAG_QUEUE = "Queue";
    /**
     * Queue name field
     */
    private static final SpecPayload<String> SPEC_QUEUE_NAME =
        new SpecStringPayload(TAG_QUEUE,
        			ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqQueueAsset.str.0"),
        			ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqQueueAsset.str.1"),
          Spec.CATEGORY_BASIC);
    // Runs at class load, before any instance's field initializer clones this spec's metadata.
    static
    {
        SPEC_QUEUE_NAME.setRequiresValue(true);
    }
    
    // Per-instance holder built from the shared spec's metadata; the static spec itself is never
    // given a value in this class.
    private SpecPayload<String> queueName = SPEC_QUEUE_NAME.cloneMetaData();
    
    @Override
	public Asset<MQQueue> deepClone()
	{
		// copyTo fills a fresh instance from this one; subclasses override this so the copy keeps
		// their own type.
		return copyTo(new IbmMqQueueAsset());
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList()
    {
        // Parameters are listed as queue manager asset, queue name, override queue manager name,
        // open options; only queueName is declared in this class.
        return Arrays.<SpecParameter<?, ?>>asList(new AbstractSpecParameterImpl[]{queueManagerAsset, queueName, overrideQueueManagerName, openOptions});
    }

    /**
     * Gets the queue name
     *
     * @return The queue name.
     */
    public String getQueueName()
    {
        // Reads the stored value without a context, unlike the writers and createInstance, which
        // resolve it with the AssetContext.
        return queueName.getValueInstance();
    }

    /**
     * Sets the queue name
     *
     * @param queueName The queue name
     */
    public void setQueueName(String queueName)
    {
        this.queueName.setValueInstance(queueName);
    }

    @Override
    public boolean isTemp()
    {
        // A named queue is never temporary; writeToVseCarrier likewise writes dest.isTemp as
        // false.
        return false;
    }
    
    @Override
    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset)
        throws LisaException
    {
        // The parent writes its shared settings first; an AsyncConsumerNode takes nothing more, so
        // the method returns before the IBMMQStep class check.
        super.writeToTestNode(context, testNode, config, dataset);
        
        if (testNode instanceof AsyncConsumerNode) {
        		return;
        }
        
        IBMMQStep node = AssetUtils.ensureClass(testNode, IBMMQStep.class);
        
        // The prefix plus a trailing dot is passed to getPropertyOrValue together with a key such
        // as dest.destination and the config list.
        String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + ".";
        // These are independent ifs, so a context that matches several action types sets every
        // matching field to the same resolved name.
        if (IbmMqAssetConstants.isConsumerActionType(context))
        {
            node.setSubscribeDestination(AssetUtils.getPropertyOrValue(queueName.getValueInstance(context), prefix, "dest.destination", config));
        }
        if (IbmMqAssetConstants.isProducerActionType(context))
        {
            node.setPublishDestination(AssetUtils.getPropertyOrValue(queueName.getValueInstance(context), prefix, "dest.destination", config));
        }
        if (IbmMqAssetConstants.isReplyToActionType(context))
        {
            node.setReplyToName(AssetUtils.getPropertyOrValue(queueName.getValueInstance(context), prefix, "dest.destination", config));
        }
    }
    
    @Override
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec)
    {
        // Unlike writeToTestNode, the branches below form an else-if chain, so only the first
        // matching action type is read.
        if (!super.readFromTestNode(context, testNode, testExec)) {
            return false;
        }
        
        IBMMQStep node = AssetUtils.checkClass(testNode, IBMMQStep.class);
        if (node == null) {
            return false;
        }
        if (IbmMqAssetConstants.isConsumerActionType(context))
        {
            // A consumer step with subscribe off or temp use on is rejected, and queueName is left
            // unchanged.
            if (!node.isSubscribeEnabled() || node.isUseTempEnabled()) {
                return false;
            }
            queueName.setValueInstance(AssetUtils.evaluateValue(testExec, node.getSubscribeDestination()));
        }
        else if (IbmMqAssetConstants.isProducerActionType(context))
        {
            if (!node.isPublishEnabled()) {
                return false;
            }
            queueName.setValueInstance(AssetUtils.evaluateValue(testExec, node.getPublishDestination()));
        }
        else if (IbmMqAssetConstants.isReplyToActionType(context))
        {
            if (!node.isReplyToEnabled()) {
                return false;
            }
            queueName.setValueInstance(AssetUtils.evaluateValue(testExec, node.getReplyToName()));
        }
        // Also reached when no action type matches; queueName then keeps its old value but true is
        // still returned.
        return true;
    }
       
    @Override
    public void writeToVseCarrier(AssetContext context, IBodyCarrier bc, ParameterList config)
        throws LisaException
    {
        super.writeToVseCarrier(context, bc, config);
        final ParameterList pl = bc.getMetaData();
        String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + ".";
        // Reply-to writes only msg.replyToQueueName, resolved under that same key, and none of the
        // destination fields.
        if (IbmMqAssetConstants.isReplyToActionType(context)) 
        {
            pl.setParameterValue("msg.replyToQueueName", AssetUtils.getPropertyOrValue(queueName.getValueInstance(context), prefix, "msg.replyToQueueName", config));
        } 
        else 
        {
            String destination = AssetUtils.getPropertyOrValue(queueName.getValueInstance(context), prefix, "dest.destination", config);
            pl.setParameterValue("dest.destination", destination);
            // A Request carrier's operation is set to the destination, and readFromVseCarrier
            // falls back to it when no name is found.
            if (bc instanceof Request) {
                ((Request)bc).setOperation(destination);
            }
            // The type is fixed to the queue constant and isTemp to the string false, which the
            // Boolean.valueOf check on read treats as not temporary.
            pl.setParameterValue("dest.destinationType", IBMMQStep.ASYNC_DESTINATION_TYPE_Q);
            pl.setParameterValue("dest.isTemp", "false");
        }
    }

    @Override
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec)
    {
        if (!super.readFromVseCarrier(context, carrier, testExec)) {
            return false;
        }
        
        final ParameterList pl = carrier.getMetaData();
        // Boolean.valueOf is true only for "true", ignoring case, so a missing flag counts as not
        // temporary.
        if (Boolean.valueOf(pl.getParameterValue("dest.isTemp"))) {
            return false;
        }
        if (IbmMqAssetConstants.isReplyToActionType(context))
        {
            queueName.setValueInstance(AssetUtils.evaluateValue(testExec, pl.getParameterValue("msg.replyToQueueName")));
        }
        else
        {
            queueName.setValueInstance(AssetUtils.evaluateValue(testExec, pl.getParameterValue("dest.destination")));
            // If the evaluated destination leaves no value, a Request carrier's operation name is
            // used instead.
            if ((queueName.getValue() == null) && (carrier instanceof Request)) {
                queueName.setValueInstance(((Request)carrier).getOperation());
            }
        }
        // Success means a queue name was found.
        return queueName.getValue() != null;
    }

    
    
    @Override
    public String generateName(AssetContext context)
    {
        // The asset's generated name is its queue name, read without the context.
        return this.queueName.getValueInstance();
    }
    
    @Override
    public MQQueue createInstance(AssetContext context, @Nullable ProgressCallback progress)
        throws LisaException
    {
        
        String queueName = this.queueName.getValueInstance(context);
        String overrideMqm = overrideQueueManagerName.getValueInstance(context);
      
        // Opening the queue manager takes the first 75% of the progress range, 0.0 to 0.75,
        // through ProgressUtils.wrap.
        MQQueueManager mqm = (MQQueueManager)context.getAssetRuntime().openAsset(context, queueManagerAsset.getValue(), ProgressUtils.wrap(progress, 0.0, 0.75));
        
        int options = openOptions.getValueInstance(context);
        
        // no browse, input or output option set: default to output
        if ((options & 0x1f) == 0)
        {
            // progress may be null, so the status text is set only when a callback was given.
            if (progress != null) {
              progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqQueueAsset.str.2",
              	AssetUtils.getAssetName(this)));
            }
            // Worked case: options 0 gives 0 & 0x1f == 0, so it becomes 0x10; options 0x11 already
            // has low bits set and is left as it is.
            options |= 0x10;
        }
        try {
            return IbmMqUtils.openQueue(mqm, queueName, options, overrideMqm);
        } catch (IbmMqOptionsException e) {
            // retry without the set-all-context and set-identity-context options
            if ((options & 0x800) == 0 && (options & 0x400) == 0) {
                // With neither context bit set there is nothing to drop, so the first failure
                // propagates.
                throw e;
            }
            // Example: 0xC10 becomes 0x410 and then 0x10 for the retry.
            options &= ~0x800;
            options &= ~0x400;
            try {
                MQQueue queue = IbmMqUtils.openQueue(mqm, queueName, options, overrideMqm);
                // The warning is logged only after the retry succeeds, and it reports the reason
                // code from the first failure.
                logger.warn("Not authorized or not allowed to set context or identity context data on queue " + queueName +
                        " (MQ " + e.getReasonCode() + "), opening without those options."); 
                return queue;
            } catch (IbmMqLisaException e1) {
                // If the retry fails too, the first exception e is rethrown, not e1, so callers
                // see the original reason.
                throw e;
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Comparing getClass means an IbmMqReplyToQueueAsset never equals a plain IbmMqQueueAsset,
        // even with equal fields.
        if ((o == null) || (getClass() != o.getClass())) return false;
        if (!super.equals(o)) return false;

        IbmMqQueueAsset that = (IbmMqQueueAsset)o;

        if (queueName != null ? !queueName.equals(that.queueName) : that.queueName != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Mixes queueName into the parent hash in the same way equals adds it to the parent check,
        // which keeps the two consistent.
        result = 31 * result + (queueName != null ? queueName.hashCode() : 0);
        return result;
    }
}
