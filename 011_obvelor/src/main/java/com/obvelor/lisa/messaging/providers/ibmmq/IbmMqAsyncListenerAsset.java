/*
 * Configures and starts an IBM MQ listener that receives messages in the background, as a hidden
 * asset. The listener's settings are the operation name, queue, get options, match and convert
 * header maps, and poll interval. Most of these are built from the field specs of
 * IbmMqGetOperation, so the listener takes the same queue and options as a get operation.
 * createInstance opens the queue through the context's asset runtime and builds the get options
 * and a filter message with IbmMqGetOperation's helpers. It then constructs the listener and
 * starts it. The runtime treats the instance as open while it is running, and closing it stops it
 * and drops its queued messages.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractAsset;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.HeaderFieldMap;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.List;

@AssetClass(tag = "IbmMqAsyncListener",
            type = "com.obvelor.lisa.messaging.asset.AsyncMessageSource",
            subTypes = { "com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAsyncListener" },
            categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq",
            typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.type.ibmmq.aynclistener", 
            classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.class.ibmmq.aynclistener",
            descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.desc.ibmmq.aynclistener",
            usages = { AssetClassUsage.HIDDEN })
public class IbmMqAsyncListenerAsset extends AbstractSpecRuntimeAsset<IbmMqAsyncListener> {

    // Tag name that matches the tag in the AssetClass annotation above.
    @NonNls
    public static final String TAG = "IbmMqAsyncListener";

    @NonNls
    private static final String TAG_OPERATIONNAME = "OperationName";

    //////////////////////////////////////////////////////////////////
    /// Parameters

    private static final SpecStringPayload FIELD_SPEC_OPERATIONNAME = new SpecStringPayload(TAG_OPERATIONNAME, 
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAsyncListenerAsset.str.0"), 
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAsyncListenerAsset.str.1"), 
        Spec.CATEGORY_ADVANCED);
    // Per-asset parameter for the operation name, built from the static spec above and handed to
    // the listener when it is created.
    private final SpecPayload<String> operationName = FIELD_SPEC_OPERATIONNAME.cloneMetaData();

    private final SpecAsset<MQQueue> queue = IbmMqGetOperation.FIELD_SPEC_QUEUE.cloneMetaData();

    private final SpecPayload<Integer> getOptions = IbmMqGetOperation.FIELD_SPEC_GETOPTIONS.cloneMetaData();
    private final HeaderFieldMap matchOptions = IbmMqGetOperation.FIELD_SPEC_MATCHOPTIONS.cloneMetaData();
    private final HeaderFieldMap convertOptions = IbmMqGetOperation.FIELD_SPEC_CONVERTOPTIONS.cloneMetaData();
    private final SpecPayload<Long> pollInterval = IbmMqGetOperation.FIELD_SPEC_POLLINTERVAL.cloneMetaData();

    /// Parameters
    //////////////////////////////////////////////////////////////////

    protected AbstractAsset<IbmMqAsyncListener> copyTo(IbmMqAsyncListenerAsset copy) {
        return super.copyTo(copy);
    }

    public Asset<IbmMqAsyncListener> deepClone() {
        return copyTo(new IbmMqAsyncListenerAsset());
    }

    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Lists all six parameter fields of this asset, in the order the base class receives them.
        return Arrays.<SpecParameter<?, ?>>asList(new AbstractSpecParameterImpl[] {operationName, queue, getOptions, matchOptions, convertOptions, pollInterval});
    }

    public void setQueue(Asset<? extends MQQueue> queue) {
        this.queue.setValue(queue);
    }

    public Asset<? extends MQQueue> getQueue() {
        return queue.getValue();
    }

    public IbmMqAsyncListener createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        progress = ProgressUtils.wrap(progress, 0.9, 1.0);

        // The queue parameter holds an asset, not a live queue, so it is opened through the
        // runtime here, and the listener gets the open MQQueue.
        MQQueue queue = (MQQueue) (context.getAssetRuntime().openAsset(context, (Asset) this.queue.getValue(), ProgressUtils.wrap(progress, 0.0, 0.5)));

        // The stored interval is multiplied by 1000, so a value of 3 becomes 3000. Zero or a
        // negative value falls back to 5000.
        long pollInterval = (this.pollInterval.getValueInstance(context)).longValue() * 1000;
        if (pollInterval <= 0) {
            pollInterval = 5000;//default to 5 seconds if not set
        }

        // The get options combine the match and convert maps, the integer option flags and the
        // poll interval, which is in milliseconds here.
        MQGetMessageOptions gmo = IbmMqGetOperation.buildGetOptions(context, matchOptions, convertOptions, this.getOptions.getValueInstance().intValue(), pollInterval);

        // A fresh message whose header fields are filled from the match and convert maps. The
        // listener receives it together with the get options.
        MQMessage filterMessage = new MQMessage();
        IbmMqGetOperation.fillGetMessage(context, filterMessage, matchOptions, convertOptions);

        IbmMqAsyncListener listener = new IbmMqAsyncListener(this.operationName.getValueInstance(context),
            queue, gmo, filterMessage);
        // The listener is started before it is returned, so isInstanceOpen reports true right
        // after creation.
        listener.start();
        return listener;
    }

    public boolean isInstanceOpen(AssetContext context, IbmMqAsyncListener instance, ProgressCallback progress) throws LisaException {
        return instance.isRunning();
    }

    public void closeInstance(AssetContext context, IbmMqAsyncListener instance, ProgressCallback progress)
            throws LisaException {
        // The finally block runs dropMessages even when stop throws, so buffered messages are
        // discarded in both cases.
        try {
            instance.stop();
        } finally {
            instance.dropMessages();
        }
    }

    /**
     * Get the operation name.
     *
     * @return the operation name.
     */
    public String getOperationName() {
        // Reads the value without an asset context, unlike createInstance, which passes one.
        return this.operationName.getValueInstance();
    }

    /**
     * Set the operation name.
     *
     * @param operationName the new operation name.
     */
    public void setOperationName(String operationName) {
        this.operationName.setValueInstance(operationName);
    }

    public String getType() {
        // Same type string as the type attribute of the AssetClass annotation.
        return "com.obvelor.lisa.messaging.asset.AsyncMessageSource";
    }

    public String generateName(AssetContext context) {
        // The display name is built from the queue asset's name. A queue asset named ORDERS.IN
        // gives "Listener: ORDERS.IN".
        return "Listener: " + AssetUtils.getAssetName(context, queue.getValue());
    }
}
