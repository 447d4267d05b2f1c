/*
 * Configures, opens and closes a RabbitMQ consumer whose messages go to a RabbitMqAsyncListener,
 * published to the asset runtime under the AsyncMessageSource type. Eight per-instance spec
 * parameters hold the queue, the channel and the consumer options. createInstance opens the
 * channel and queue assets through the runtime, resolves every option against the context, builds
 * the listener, registers it as a consumer and keeps the tag that registration returns.
 * closeInstance undoes this using the tag stored on the listener, so only a listener made by
 * createInstance can be closed here.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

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
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.test.LisaException;
import com.rabbitmq.client.Channel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * {@link com.obvelor.lisa.messaging.asset.AsyncMessageSource} asset that
 * retrieves messages from RabbitMQ queue asynchronously.
 */
@AssetClass(
        tag = "RabbitMqAsyncListener",
        type = "com.obvelor.lisa.messaging.asset.AsyncMessageSource",
        subTypes = {"com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqAsyncListener"},
        usages = {AssetClassUsage.HIDDEN},
        categoryI18N =
                "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq",
		typeI18N =
				"com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.type.rabbitmq.aynclistener",
		classI18N =
				"com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.class.rabbitmq.aynclistener",
		descriptionI18N =
				"com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.desc.rabbitmq.aynclistener")
public class RabbitMqAsyncListenerAsset extends AbstractSpecRuntimeAsset<RabbitMqAsyncListener> {

    /**
     * Asset type.
     */
    @NonNls
    public static final String TYPE =
            "com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqAsyncListener";

    @NonNls
    private static final String TAG_OPERATIONNAME = "OperationName";

    // Static definition of the operation-name parameter: tag, localized label and description,
    // shown in the advanced category; each asset clones it at construction.
    private static final SpecStringPayload FIELD_SPEC_OPERATIONNAME =
            new SpecStringPayload(TAG_OPERATIONNAME, ModuleRabbitMq.resources.get(
                    "autogen.messaging.providers.rabbitmq.asset.RabbitMqAsyncListenerAsset.str.0"),
                    ModuleRabbitMq.resources.get(
                            "autogen.messaging.providers.rabbitmq.asset.RabbitMqAsyncListenerAsset.str.1"),
                    Spec.CATEGORY_ADVANCED);

    // Each parameter is cloned from a shared static spec, so every asset instance holds its own
    // copy; createSpecParameterList exposes all eight.
    private SpecPayload<? extends String> operationName = FIELD_SPEC_OPERATIONNAME.cloneMetaData();
    private SpecPayload<? extends Boolean> autoAcknowledge =
            RabbitMqAssetConstants.FIELD_SPEC_AUTOACK.cloneMetaData();
    private SpecPayload<? extends String> consumerTag =
            RabbitMqAssetConstants.FIELD_SPEC_CONSUMER_TAG.cloneMetaData();
    private SpecPayload<? extends Boolean> noLocal =
            RabbitMqAssetConstants.FIELD_SPEC_NOLOCAL.cloneMetaData();
    private SpecPayload<? extends Boolean> exclusive =
            RabbitMqAssetConstants.FIELD_SPEC_EXCLUSIVE.cloneMetaData();
    private SpecSimpleMap<Object> arguments =
            RabbitMqAssetConstants.FIELD_SPEC_ARGUMENTS.cloneMetaData();
    private SpecAsset<Channel> channel = RabbitMqAssetConstants.SPEC_CHANNEL.cloneMetaData();
    private SpecAsset<QueueInfo> queue = RabbitMqAssetConstants.SPEC_QUEUE.cloneMetaData();

    // Makes the queue parameter the autopopulate source of the channel parameter; deepClone builds
    // its copy through this constructor so the copy keeps the link.
    public RabbitMqAsyncListenerAsset() {
        channel.setAutopopulateSource(queue);
    }

    // Narrows super.copyTo to this asset type so deepClone can pass a freshly built listener
    // asset.
    protected AbstractAsset<RabbitMqAsyncListener> copyTo(RabbitMqAsyncListenerAsset copy) {
        return super.copyTo(copy);
    }

    @Override
    public Asset<RabbitMqAsyncListener> deepClone() {
        // The new instance has run the constructor, so its channel-queue link exists before
        // super.copyTo fills in the values.
        return copyTo(new RabbitMqAsyncListenerAsset());
    }

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Queue is listed ahead of channel, the parameter that is autopopulated from it.
        return Arrays.asList(queue, channel, operationName, autoAcknowledge,
                consumerTag, noLocal, exclusive, arguments);
    }

    /**
     * Sets the operation name.
     *
     * @param operationName operation name
     */
    public void setOperationName(String operationName) {
        // Stores a fixed value; createInstance still resolves it against the context when the
        // listener is built.
        this.operationName.setValueInstance(operationName);
    }

    // Returns the configured queue asset itself, not an opened QueueInfo.
    public Asset<? extends QueueInfo> getQueueAsset() {
        return queue.getValue();
    }

    @Override
    public RabbitMqAsyncListener createInstance(AssetContext context, ProgressCallback progress)
            throws LisaException {
        // The channel open reports progress over 0.0 to 0.5 and the queue open over 0.5 to 0.75.
        Channel c = (Channel) context.getAssetRuntime()
                .openAsset(context, channel.getValue(), ProgressUtils.wrap(progress, 0.0d, 0.5d));
        QueueInfo queueInfo = (QueueInfo) context.getAssetRuntime()
                .openAsset(context, queue.getValue(), ProgressUtils.wrap(progress, 0.5d, 0.75d));
        // All options are resolved before the listener exists, so a resolution failure leaves no
        // consumer registered on the channel.
        Boolean ack = autoAcknowledge.getValueInstance(context);
        Boolean nolocal = noLocal.getValueInstance(context);
        Boolean excl = exclusive.getValueInstance(context);
        String ct = consumerTag.getValueInstance(context);
        Map<String, Object> args = arguments.getValueInstance(context);

        // The operation name, like the other settings, is resolved against the context.
        RabbitMqAsyncListener out = new RabbitMqAsyncListener(operationName.getValueInstance(context),
                c, queueInfo.getQueueName(), ack);
        // Progress may be null here, so the status message is set only when a callback was given.
        if (progress != null) {
            progress.setStatus(ModuleRabbitMq.resources.get(
                    "autogen.messaging.providers.rabbitmq.asset.RabbitMqAsyncListenerAsset.str.2"));
        }
        // Registration comes last because the finished listener is handed over as the consumer;
        // the tag returned, not the requested ct, is stored because closeInstance removes the
        // consumer by the stored tag.
        String consumerTagReturned =
                RabbitMqUtils.addConsumer(c, queueInfo, ack, nolocal, excl, ct, args, out);
        out.setConsumertag(consumerTagReturned);
        return out;
    }

    @Override
    public boolean isInstanceOpen(AssetContext context, RabbitMqAsyncListener c,
            ProgressCallback progress) throws LisaException {
        // Reports the listener's own shutdown flag; the channel's state is not checked.
        return !c.isShutdown();
    }

    @Override
    public void closeInstance(AssetContext context, RabbitMqAsyncListener c,
            ProgressCallback progress) throws LisaException {
        // The listener is flagged first, then its consumer is removed from its queue by tag, then
        // any messages it still holds are dropped.
        c.setShutdownCleanly();
        RabbitMqUtils.removeConsumer(c, c.getQueueName(), c.getConsumerTag());
        c.dropMessages();
    }


    @Override
    public String getType() {
        // Returns the general message-source type, not the TYPE constant used as the annotation
        // subtype.
        return "com.obvelor.lisa.messaging.asset.AsyncMessageSource";
    }

    @Override
    public String generateName(AssetContext context) {
        // Built from the queue asset's name, e.g. a queue asset named Orders gives "Listener:
        // Orders".
        return "Listener: " + AssetUtils.getAssetName(context, queue.getValue());
    }
}
