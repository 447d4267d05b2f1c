/*
 * Receives one RabbitMQ message for a test step, either by polling a queue directly or by waiting
 * on an async message store that a listener asset fills. doExecute picks the path: if
 * doLinkEvaluate has created a listener asset, executeAsync waits on the receiver store; otherwise
 * executeSync opens the channel and queue, polls every two seconds until a message, the deadline
 * or a stop request, and then closes both. The transient fields carry state from a prepare-only
 * call, which opens the listener early, to the later real receive, and executeCleanUp closes what
 * is open and resets that state. Each received message goes through processReceivedMessage, which
 * records latency, extracts payload and properties, logs to VSE and stores the operation name.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.operation;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetRuntime;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.messaging.MessagingHelper;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.messaging.async.AsyncMessageControl;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiver;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiverAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiverStoreAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageSource;
import com.obvelor.lisa.messaging.async.AsyncMessageStore;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperationContainer;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqAsyncListener;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqAsyncListenerAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqUtils;
import com.obvelor.lisa.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;
import com.rabbitmq.client.Channel;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import com.obvelor.lisa.test.TestEvent;

/**
 * Acts both as a receive operation and as its own container, so getReceiveOperation hands back
 * this instance for any operation name, and toSendOperation has no counterpart to offer.
 */
@OperationClass(tag = RabbitMqReceiveOperation.TAG, type = "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo"
        , categoryI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq"
        , typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.type.rabbitmq"
        , classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.operation.receive.name"
        , descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.operation.receive.desc")
public class RabbitMqReceiveOperation extends AbstractRabbitMqOperation implements MessagingReceiveOperation<MessageInfo, QueueInfo>, MessagingReceiveOperationContainer<MessageInfo, QueueInfo> {
    /**
     * Destination spec passed to the superclass constructor; getDestinationAsset falls back to it
     * when no listener asset exists.
     */
    public static final SpecAsset<QueueInfo> SPEC_DESTINATION_QUEUE = new SpecAsset("Queue",

            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.0")
            , ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.1")
            , Spec.CATEGORY_BASIC, true, "com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo");

    /**
     * Async receiver asset spec; its tag "AsyncQueue" is what the grid rule in getEditorPlugin
     * matches to hide it from the editor.
     */
    public static final SpecAsset<AsyncMessageReceiver<MessageInfo, QueueInfo>> ASSET_SPEC_ASYNCQUEUE = new SpecAsset("AsyncQueue",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.2")
            , ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.3")
            , Spec.CATEGORY_ADVANCED, false, "com.obvelor.lisa.messaging.asset.AsyncMessageReceiver");
    /**
     * Async flag; getAsyncReceiverAsset reads it to decide whether to create a store asset when
     * none is set. It shares its name and description resource keys with ASSET_SPEC_ASYNCQUEUE.
     */
    public static final SpecPayload<Boolean> ASSET_SPEC_ASYNC = new SpecSimplePayload.BooleanSpec("Async",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.2")
            , ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.3")
            , Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17")
            , ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.4")
            , Boolean.TRUE));
    /**
     * When true, executeSync returns null right after opening the channel and queue, and
     * executeAsync only opens the listener and marks the operation prepared.
     */
    private static final SpecPayload<Boolean> FIELD_SPEC_PREPAREONLY = new SpecSimplePayload.BooleanSpec("PrepareOnly",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.5")
            , ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.6")
            , Spec.CATEGORY_ADVANCED);
    /**
     * Timeout in seconds; doExecute multiplies it by 1000, and a value of 0 means both wait loops
     * run without a deadline.
     */
    public static final SpecPayload<Long> FIELD_SPEC_TIMEOUT = new SpecSimplePayload.LongSpec("Timeout",
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.7")
            , ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.8")
            , Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17")
            , ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.9")
            , Long.valueOf(30)));

    /**
     * Prefix handed to AssetUtils.extractPayloadAndProps when a received message's payload and
     * properties are pulled into the test.
     */
    @NonNls
    public static final String PROP_EXTRACT_PROPS_PREFIX = "lisa.rmq.Recv";

    @NonNls
    public static final String TAG = "RabbitMqReceiveOperation";
    /**
     * Per-instance parameters built from the shared static specs; createSpecParameterList exposes
     * them, together with the inherited destinationQueue, channel and runtimeScope, in the order
     * listed there.
     */
    private final SpecPayload<? extends Boolean> autoAcknowledge = RabbitMqAssetConstants.FIELD_SPEC_AUTOACK.cloneMetaData();
    private final SpecPayload<? extends String> consumerTag = RabbitMqAssetConstants.FIELD_SPEC_CONSUMER_TAG.cloneMetaData();
    private final SpecPayload<? extends Boolean> noLocal = RabbitMqAssetConstants.FIELD_SPEC_NOLOCAL.cloneMetaData();
    private final SpecPayload<? extends Boolean> exclusive = RabbitMqAssetConstants.FIELD_SPEC_EXCLUSIVE.cloneMetaData();
    private final SpecSimpleMap<Object> arguments = (SpecSimpleMap) RabbitMqAssetConstants.FIELD_SPEC_ARGUMENTS.cloneMetaData();
    private final SpecPayload<Boolean> async = ASSET_SPEC_ASYNC.cloneMetaData();
    private final SpecAsset<AsyncMessageReceiver<MessageInfo, QueueInfo>> asyncReceiverAsset = ASSET_SPEC_ASYNCQUEUE.cloneMetaData();
    private final SpecPayload<Boolean> prepareOnly = FIELD_SPEC_PREPAREONLY.cloneMetaData();
    private final SpecPayload<Long> timeout = FIELD_SPEC_TIMEOUT.cloneMetaData();
    /**
     * Created once by doLinkEvaluate and only when the receiver asset is an
     * AsyncMessageReceiverAsset; whether it is null is what sends doExecute down the async path.
     */
    private transient RabbitMqAsyncListenerAsset asyncListenerAsset;
    /**
     * Opened during a prepare-only async run and kept open until executeCleanUp closes it and sets
     * it back to null.
     */
    private transient RabbitMqAsyncListener asyncListener;
    /**
     * Set once the listener is opened or the target event is sent, so a prepare-only run followed
     * by a real run raises the target event only once; executeCleanUp clears it.
     */
    private transient boolean hasPrepared = false;

    /**
     * Opened at the start of each non-prepare async run and closed by executeCleanUp in that run's
     * finally block.
     */
    private transient AsyncMessageReceiver<MessageInfo, QueueInfo> asyncReceiver;

    @SuppressWarnings("unused")
    public RabbitMqReceiveOperation() {
        super(SPEC_DESTINATION_QUEUE);
    }

    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Fixes which parameters the operation exposes and their order.
        return Arrays.asList(destinationQueue, channel, timeout, autoAcknowledge, noLocal, exclusive, arguments, consumerTag, async, prepareOnly, asyncReceiverAsset, runtimeScope);
    }

    @Override
    public Operation<MessageInfo> deepClone() {
        // copyTo is given a fresh instance made by the no-argument constructor, so the clone
        // starts with its own parameter objects.
        return this.copyTo(new RabbitMqReceiveOperation());
    }

    @Override
    public void setTimeout(long timeout) {
        // The value is taken as seconds, because doExecute converts it to milliseconds.
        this.timeout.setValueInstance(timeout);
    }

    @Override
    public boolean isPrepareOnly() {
        return prepareOnly.getValueInstance();
    }

    public void setPrepareOnly(boolean prepareOnly) {
        this.prepareOnly.setValueInstance(prepareOnly);
    }

    public boolean isAsync() {
        return async.getValueInstance();
    }

    public void setAsync(boolean async) {
        this.async.setValueInstance(async);
    }

    public boolean isAutoAcknowledge() {
        return autoAcknowledge.getValueInstance();
    }

    public void setAutoAcknowledge(boolean autoAcknowledge) {
        this.autoAcknowledge.setValueInstance(Boolean.valueOf(autoAcknowledge));
    }

    @Override
    public Asset<? extends AsyncMessageReceiver<MessageInfo, QueueInfo>> getAsyncReceiverAsset() {
        // Has a side effect: with no asset set and the async flag true, it creates an
        // AsyncMessageReceiverStoreAsset and stores it, so later calls return that same asset.
        // With the flag false and no asset set it returns null.
        Asset<? extends AsyncMessageReceiver<MessageInfo, QueueInfo>> ret = asyncReceiverAsset.getValue();
        if (ret == null && async.getValueInstance().booleanValue()) {
            ret = new AsyncMessageReceiverStoreAsset();
            asyncReceiverAsset.setValue(ret);
        }
        return ret;
    }

    @Override
    public void setAsyncReceiverAsset(Asset<? extends AsyncMessageReceiver<MessageInfo, QueueInfo>> asyncReceiverAsset) {
        this.asyncReceiverAsset.setValue(asyncReceiverAsset);
    }

    @Override
    public Asset<? extends AsyncMessageSource<MessageInfo, QueueInfo>> getAsyncListenerAsset() {
        // Null until doLinkEvaluate has created the listener asset.
        return this.asyncListenerAsset;
    }

    @Override
    public boolean isSend() {
        return false;
    }

    @Override
    public boolean isReceive() {
        return true;
    }

    @Override
    public Asset<? extends QueueInfo> getDestinationAsset() {
        // Once a listener exists, its queue asset is the destination; doLinkEvaluate copied this
        // operation's parameters onto it, so both normally name the same queue.
        if (this.asyncListenerAsset != null) {
            return this.asyncListenerAsset.getQueueAsset();
        }
        return super.getDestinationAsset();
    }

    @Override
    public MessagingReceiveOperation<MessageInfo, QueueInfo> getReceiveOperation(String operationName) {
        return this;
    }

    @Override
    public MessagingOperation<MessageInfo, QueueInfo> toSendOperation() {
        return null;
    }

    @Override
    public MessagingOperation<MessageInfo, QueueInfo> toReceiveOperation() {
        return this;  // already a receive
    }

    @Override
    protected PayloadEditorPlugin getEditorPlugin(AssetContext assetContext, boolean readOnly) {
        // Assumes the superclass returns a SpecPayloadEditorPluginImpl. The appended rule hides
        // only the AsyncQueue parameter and passes every other parameter's earlier display mode
        // through unchanged.
        PayloadEditorPlugin editorPlugin = super.getEditorPlugin(assetContext, readOnly);
        ((SpecPayloadEditorPluginImpl) editorPlugin).getRuleSet().appendDisplayRule(new GridDisplayRule() {
            @Override
            public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, @Nullable GridDisplayMode previousResult) {
                if ("AsyncQueue".equals(parameter.getTag())) {
                    return GridDisplayMode.NONE;
                }
                return previousResult;
            }
        });
        return editorPlugin;
    }

    @Override
    protected void doLinkEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        // getAsyncReceiverAsset may create a store asset here when async is on. The listener is
        // created only on the first evaluation and registered as a message source of the receiver
        // asset; parameters, runtime scope and operation name are copied onto it on every
        // evaluation, before the superclass evaluation runs.
        if (getAsyncReceiverAsset() instanceof AsyncMessageReceiverAsset) {
            if (asyncListenerAsset == null) {
                asyncListenerAsset = new RabbitMqAsyncListenerAsset();
                ((AsyncMessageReceiverAsset) getAsyncReceiverAsset()).addMessageSourceAsset(asyncListenerAsset);
            }
            AssetUtils.copyParameters(context, this, asyncListenerAsset, Convertible.DEFAULT_CALLBACK);
            // Gives the listener the same runtime scope as the destination queue asset.
            if (destinationQueue.getValue() != null) {
                AssetUtils.getAssetInfo(asyncListenerAsset).setRuntimeScope(AssetUtils.getAssetInfo(destinationQueue.getValue()).getRuntimeScope());
            }
            if (this.getName() != null) {
                asyncListenerAsset.setOperationName(this.getName());
            }
        }
        super.doLinkEvaluate(context, testExec, progress);
    }

    @Override
    public void setListenerMaxRuntimeScope(AssetContext context, RuntimeScope scope) {
        // Only acts when a receiver asset exists: the receiver and any listener get the maximum
        // scope, and the operation itself drops to RuntimeScope.NONE.
        if (this.getAsyncReceiverAsset() != null) {
            AssetUtils.getAssetInfo(this.getAsyncReceiverAsset()).setMaxRuntimeScope(scope);
            if (asyncListenerAsset != null) {
                AssetUtils.getAssetInfo(asyncListenerAsset).setMaxRuntimeScope(scope);
            }
            this.setRuntimeScope(RuntimeScope.NONE);
        }
    }

    @Override
    public void executePrepareOnly(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // Forces prepare-only for this one execute call and restores the previous flag in finally,
        // even if execute throws.
        boolean prepare = this.isPrepareOnly();
        this.setPrepareOnly(true);
        try {
            execute(context, testExec, progress);
        } finally {
            this.setPrepareOnly(prepare);
        }
    }

    @Override
    protected MessageInfo doExecute(AssetContext context, @Nullable TestExec testExec, ProgressCallback progress) throws LisaException {
        // the timeout is configured in seconds
        long timeoutLong = this.timeout.getValueInstance(context) * 1000L;
        // The listener asset exists only after doLinkEvaluate found an AsyncMessageReceiverAsset,
        // so its presence selects the async path.
        if (this.asyncListenerAsset != null) {
            return this.executeAsync(context, testExec, timeoutLong, progress);
        } else {
            return this.executeSync(context, testExec, timeoutLong, progress);
        }
    }

    private MessageInfo executeSync(AssetContext context, @Nullable TestExec testExec, long timeoutLong, ProgressCallback progress) throws LisaException {
        // Passed to every synchronousGet call in the polling loop.
        boolean autoAck = this.autoAcknowledge.getValueInstance();
        long pollPeriod;
        Channel channel = null;
        QueueInfo queueInfo = null;
        try {

            // Progress is split across the steps: channel 0 to 0.2, queue 0.2 to 0.25, waiting
            // 0.25 to 0.75, closing the queue 0.75 to 0.8 and the channel 0.8 to 1.0.
            channel = context.getAssetRuntime().openAsset(context, this.channel.getValue(),
                    ProgressUtils.wrap(progress, 0, 0.2));
            queueInfo = context.getAssetRuntime().openAsset(context, this.destinationQueue.getValue(),
                    ProgressUtils.wrap(progress, 0.2, 0.25));
            // Prepare-only returns before any poll, yet the finally block still closes the channel
            // and queue just opened.
            if (this.prepareOnly.getValueInstance()) {
                return null;
            }
            pollPeriod = 2000;
            long start = System.currentTimeMillis();
            long current = start;
            // A stop of 0 marks no deadline; the loop only compares against stop when timeoutLong
            // is positive.
            long stop = timeoutLong == 0 ? 0 : (start + timeoutLong);

            ProgressCallback waitProgress = null;
            if (progress != null) {
                // A positive timeout shows a determinate wait in seconds; otherwise the wait is
                // shown as indeterminate.
                if (timeoutLong > 0) {
                    progress.setStatus(ModuleRabbitMq.resources
                            .get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.10", timeoutLong / 1000L));
                    waitProgress = ProgressUtils.wrap(progress, 0.25, 0.75);
                } else {
                    progress.setIndeterminate();
                    progress.setStatus(ModuleRabbitMq.resources
                            .get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.11"));
                }
            }

            MessageInfo message = null;
            try {
                // Each round tries one get, then exits on a message, a passed deadline or a stop
                // request, else sleeps 2000 ms. With a 5000 ms timeout, gets happen near 0, 2000,
                // 4000 and 6000 ms, and the check after the fourth ends the loop because 6000 is
                // past stop.
                while (true) {
                    message = RabbitMqUtils.synchronousGet(channel, queueInfo, autoAck);
                    if (message != null) {
                        break;
                    }
                    current = System.currentTimeMillis();
                    if ((timeoutLong > 0 && current > stop) || (testExec != null && testExec.isStopSoon())) {
                        break;
                    }
                    if (waitProgress != null && timeoutLong > 0) {
                        // For example, 4000 ms into a 5000 ms wait reports 0.8 of the 0.25 to 0.75
                        // range.
                        waitProgress.setDeterminate(((double) (current - start)) / ((double) (stop - start)));
                    }
                    Thread.sleep(pollPeriod);
                }
            } catch (InterruptedException e) {
                // An interrupt while the test is stopping or ending yields a null payload and no
                // result; any other interrupt is rethrown as an InterruptedLisaException carrying
                // the timeout.
                if (testExec != null && (testExec.isStopSoon() || testExec.isTestEnding())) {
                    AssetUtils.setNullPayload(testExec);
                    return null;
                }
                throw new InterruptedLisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.12", AssetUtils.getAssetName(context, this.asyncListenerAsset), timeoutLong), e);
            }
            if (waitProgress != null) {
                waitProgress.setDeterminate(1.0d);
            }

            // No message: the null payload is recorded, and the not-received status is only set
            // when the test is not stopping or ending.
            if (message == null) {
                if (testExec != null) {
                    AssetUtils.setNullPayload(testExec);
                    if (testExec.isStopSoon() || testExec.isTestEnding()) {
                        return null;
                    }
                }
                if (progress != null) {
                    progress.setStatus(ModuleRabbitMq.resources
                            .get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.13"));
                }
                return null;
            }
            if (progress != null) {
                progress.setStatus(ModuleRabbitMq.resources
                        .get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.14"));
            }
            // The message is read into a typed payload through the registry before processing. The
            // receive time passed is current, which equals start when the first get succeeds, or
            // else the time of the last failed check.
            if (testExec != null) {
                //noinspection unchecked,rawtypes
                final Payload<? extends MessageInfo> payload =
                        ((Payload) context.getPayloadClassRegistry().readPayloadFromObject(context, message, "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo"));
                processReceivedMessage(testExec, context, message, payload, getName(), this, current, this.isQuiet());
            }

            return message;

        } finally {
            // Closes in reverse order of opening and only what was actually opened, so a failure
            // while opening the channel closes nothing.
            if (queueInfo != null) {
                context.getAssetRuntime().closeAsset(context, this.destinationQueue.getValue(), queueInfo, ProgressUtils.wrap(progress, 0.75, 0.8));
            }
            if (channel != null) {
                context.getAssetRuntime().closeAsset(context, this.channel.getValue(), channel, ProgressUtils.wrap(progress, 0.8, 1.0));
            }
        }
    }

    private MessageInfo executeAsync(AssetContext context, @Nullable TestExec testExec, long timeoutLong, ProgressCallback progress) throws LisaException {
        // A prepare-only run opens the listener once and raises the target event. If opening
        // throws, hasPrepared stays false and the finally block runs cleanup to close anything
        // partly opened. Repeated prepare-only calls do nothing until cleanup clears the flag.
        if (this.isPrepareOnly()) {
            if (!this.hasPrepared) {
                try {
                    this.asyncListener = context.getAssetRuntime().openAsset(context, this.asyncListenerAsset,
                            ProgressUtils.wrap(progress, 0.0, 0.25));
                    if (!this.isQuiet() && testExec != null) {
                        sendTargetEvent(testExec, getMainAsset(), getDestinationName(context, this.asyncListenerAsset));
                    }
                    this.hasPrepared = true;
                } finally {
                    if (!this.hasPrepared) {
                        this.executeCleanUp(context, testExec, ProgressUtils.wrap(progress, 0.75, 1.0));
                    }
                }
            }
            return null;
        }

        // A real run opens the receiver each time and raises the target event only when no earlier
        // prepare did. Its finally block always runs cleanup, which closes the receiver and any
        // listener left open by the prepare step.
        try {
            this.asyncReceiver = context.getAssetRuntime().openAsset(context, this.getAsyncReceiverAsset(), ProgressUtils.wrap(progress, 0.0, 0.25));
            if (!this.hasPrepared) {
                if (!this.isQuiet() && testExec != null) {
                    sendTargetEvent(testExec, getMainAsset(), getDestinationName(context, this.getAsyncReceiverAsset()));
                }
                this.hasPrepared = true;
            }

            String assetName = AssetUtils.getAssetName(context, this.asyncListenerAsset);
            // Only a receiver that is an AsyncMessageStore is waited on; any other receiver
            // returns null at once.
            if (this.asyncReceiver instanceof AsyncMessageStore) {
                return waitForMessage(context, testExec, ((AsyncMessageStore<MessageInfo, QueueInfo>) this.asyncReceiver), null, this, assetName, timeoutLong, ProgressUtils.wrap(progress, 0.25, 0.75), this.isQuiet());
            }
            return null;
        } finally {
            this.executeCleanUp(context, testExec, ProgressUtils.wrap(progress, 0.75, 1.0));
        }
    }

    /**
     * Static so other callers can reuse it with their own store. control may be null, and the
     * container maps each entry's operation name back to a receive operation.
     */
    public static MessageInfo waitForMessage(AssetContext context,
                                             @Nullable TestExec testExec,
                                             AsyncMessageStore<MessageInfo, QueueInfo> asyncQueue,
                                             @Nullable AsyncMessageControl<MessageInfo, QueueInfo> control,
                                             MessagingReceiveOperationContainer<MessageInfo, QueueInfo> receiveOperationContainer,
                                             String assetName,
                                             long timeoutLong,
                                             ProgressCallback progress,
                                             boolean quiet) throws LisaException {
        AsyncMessage<MessageInfo, QueueInfo> entry;
        long start = System.currentTimeMillis();
        long stop = timeoutLong == 0 ? 0 : (start + timeoutLong);
        ProgressCallback waitProgress = null;
        if (progress != null) {
            if (timeoutLong > 0) {
                progress.setStatus(ModuleRabbitMq.resources
                        .get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.10", timeoutLong / 1000L));
                waitProgress = ProgressUtils.wrap(progress, 0, 1.0);
            } else {
                progress.setIndeterminate();
                progress.setStatus(ModuleRabbitMq.resources
                        .get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.11"));
            }
        }
        try {
            while (true) {
                // With no timeout, take blocks until a message arrives. Otherwise poll waits
                // either the whole timeout, when no progress is shown, or 1000 ms slices so
                // progress can be updated; a 30000 ms timeout with progress means up to about 30
                // polls.
                if (timeoutLong == 0) {
                    entry = asyncQueue.take(control);
                } else {
                    entry = asyncQueue.poll(control, waitProgress == null ? timeoutLong : progressPollInterval);
                }
                if (entry != null) {
                    break;
                }
                long current = System.currentTimeMillis();
                // Unlike the sync loop, this one also exits when the test is ending, not only when
                // a stop is requested.
                if ((timeoutLong > 0 && current > stop) || (testExec != null && (testExec.isStopSoon() || testExec.isTestEnding()))) {
                    break;
                }
                if (waitProgress != null && timeoutLong > 0) {
                    waitProgress.setDeterminate(((double) (current - start)) / ((double) (stop - start)));
                }
            }
        } catch (InterruptedLisaException e) {
            // Same stopping rule as the sync path; otherwise rethrows with the exception's caught
            // cause and this store's asset name.
            if (testExec != null && (testExec.isStopSoon() || testExec.isTestEnding())) {
                AssetUtils.setNullPayload(testExec);
                return null;
            }
            throw new InterruptedLisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.12", assetName, timeoutLong), e.getCaught());
        }

        if (waitProgress != null) {
            waitProgress.setDeterminate(1);
        }

        // No entry: the null payload is recorded, and the not-received status is only set when the
        // test is not stopping or ending.
        if (entry == null) {
            if (testExec != null) {
                AssetUtils.setNullPayload(testExec);
                if (testExec.isStopSoon() || testExec.isTestEnding()) {
                    return null;
                }
            }
            if (progress != null) {
                progress.setStatus(ModuleRabbitMq.resources
                        .get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.13"));
            }
            return null;
        }
        if (progress != null) {
            progress.setStatus(ModuleRabbitMq.resources
                    .get("autogen.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation.str.14"));
        }
        // The operation name, receive operation and receive time all come from the entry itself,
        // so the message is processed against the operation that received it.
        if (testExec != null) {
            processReceivedMessage(
                    testExec,
                    context,
                    entry.getMessage(),
                    entry.getMessagePayload(context),
                    entry.getOperationName(),
                    receiveOperationContainer.getReceiveOperation(entry.getOperationName()),
                    entry.getReceivedTime(),
                    quiet);
        }

        return entry.getMessage();
    }

    @Override
    public void executeCleanUp(AssetContext context, @Nullable TestExec testExec, ProgressCallback progress) {
        // Closes the receiver and the listener if open, nulls them, and clears hasPrepared so the
        // next prepare-only run opens the listener again.
        if (this.asyncReceiver != null) {
            context.getAssetRuntime().closeAsset(context, this.getAsyncReceiverAsset(), this.asyncReceiver, ProgressUtils.wrap(progress, 0.0, 0.5));
            this.asyncReceiver = null;
        }
        if (this.asyncListener != null) {
            context.getAssetRuntime().closeAsset(context, this.asyncListenerAsset, this.asyncListener, ProgressUtils.wrap(progress, 0.5, 1));
            this.asyncListener = null;
        }
        this.hasPrepared = false;
    }

    private String getDestinationName(AssetContext context, Asset<?> topAsset) throws LisaException {
        // A non-temporary queue asset gives its configured name directly. Otherwise the runtime
        // chain is climbed from the context's runtime to the first one whose scope is not below
        // the asset's actual scope; there the queue is opened just to read its name and closed
        // again. If no such runtime exists, "Unknown" is returned.
        Asset<? extends QueueInfo> destinationAsset = this.getDestinationAsset();
        if (destinationAsset instanceof AbstractRabbitMqQueueAsset && !((AbstractRabbitMqQueueAsset) destinationAsset).isTemp()) {
            return ((AbstractRabbitMqQueueAsset) destinationAsset).getQueueName();
        }
        RuntimeScope actualRuntimeScope = AssetUtils.getActualRuntimeScope(context, destinationAsset, topAsset);
        AssetRuntime runtime = context.getAssetRuntime();
        // compareTo below 0 means this runtime's scope is narrower than needed, so the search
        // moves to its parent.
        while (runtime != null && runtime.getRuntimeScope().compareTo(actualRuntimeScope) < 0) {
            runtime = runtime.getParent();
        }
        if (runtime == null) {
            return "Unknown";
        }
        QueueInfo destination = runtime.openAsset(context, destinationAsset, null);
        try {
            return destination.getQueueName();
        } finally {
            runtime.closeAsset(context, destinationAsset, destination, null);
        }
    }

    private static void sendTargetEvent(TestExec testExec, Asset<?> mainAsset, String destName) {
        // Raises a node-target event whose text, from a ModuleESB resource, combines the
        // destination name and the main asset's name.
        testExec.raiseEvent(TestEvent.EVENT_NODE_TARGET, testExec.getCurrentNodeName(),
                ModuleESB.resources.get("autogen.jms.JMSEngine.str.3", destName, AssetUtils.getAssetName(mainAsset)));
    }

    private static void processReceivedMessage(TestExec testExec,
                                               AssetContext context,
                                               MessageInfo message,
                                               Payload<? extends MessageInfo> payload,
                                               String operationName,
                                               MessagingReceiveOperation<MessageInfo, QueueInfo> receiveOperation,
                                               long receivedTime,
                                               boolean quiet) {
        // Order matters: latency is recorded first, then payload and properties are extracted with
        // the prefix, the extracted payload is logged, and finally the operation name is stored
        // when there is one.
        sendMessageLatencyEvents(testExec, payload, receivedTime, quiet);
        Object messagePayload = AssetUtils.extractPayloadAndProps(testExec, PROP_EXTRACT_PROPS_PREFIX, message, payload,
                quiet);

        sendPayloadBodyEvents(testExec, messagePayload);
        if (operationName != null) {
            testExec.setStateObject("LASTRESPONSEOPERATIONNAME", operationName);
        }
    }

    private static void sendMessageLatencyEvents(TestExec testExec, Payload<? extends MessageInfo> payload, long receivedTime, boolean quiet) {
        // Only a RabbitMqMessagePayload carries a timestamp. If the timestamp is 0 or less,
        // nothing is stored. Otherwise, for example, a receive time of 1500 and a timestamp of
        // 1200 store 300 under lisa.<node>.last.msg.latency.
        if (!(payload instanceof RabbitMqMessagePayload)) {
            return;
        }
        RabbitMqMessagePayload message = ((RabbitMqMessagePayload) payload);
        long timestamp = message.getTimestamp();
        if (timestamp > 0) {
            long latency = receivedTime - timestamp;
            testExec.setStateValue("lisa." + testExec.getCurrentNodeName() + ".last.msg.latency", latency);
        }
    }

    private static void sendPayloadBodyEvents(TestExec testExec, Object messagePayload) {
        // Logs only inside a VSE run with info logging enabled, after converting the payload with
        // String.valueOf and escaping it with toAllSafeXMLString.
        if (MessagingHelper.isVSE(testExec) && MessagingHelper.isVseInfoEnabed()) {
            String payloadString = XMLUtils.toAllSafeXMLString(String.valueOf(messagePayload));

            VSE.info(testExec, "Received Message payload", payloadString);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing both go to the superclass, so the two stay consistent.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Poll slice in milliseconds that waitForMessage uses with a timeout when progress is being
     * reported.
     */
    private static final long progressPollInterval = 1000;
}
