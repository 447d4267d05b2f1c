/*
 * Runs a JMS receive step that reads one message, either synchronously from a consumer asset or
 * from an asynchronous message store that a listener fills. doExecute picks the path:
 * doLinkEvaluate creates a listener asset when the async receiver value is a receiver asset, and
 * its presence sends execution to executeAsync; otherwise the consumer asset is opened and polled
 * with the timeout. In prepare-only mode the listener is opened ahead of time and held in
 * transient fields (hasPrepared, asyncListener, asyncReceiver) until executeCleanUp closes them
 * and resets the state. Each received message passes through processReceivedMessage, which records
 * latency, extracts payload and properties, logs the body under VSE and rebuilds Pathfinder frame
 * ids. The operation also writes itself to test nodes, VSE carriers and Pathfinder XML, and can
 * derive a matching send operation.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetRuntime;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.primitive.BooleanPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.MessagingHelper;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.AbstractJmsSessionAsset;
import com.obvelor.lisa.messaging.asset.AbstractJmsSessionDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.asset.JmsConsumerAsset;
import com.obvelor.lisa.messaging.asset.JmsProducerAsset;
import com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.JmsMessagePayload;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.messaging.async.AsyncMessageControl;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiver;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiverAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiverStoreAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageSource;
import com.obvelor.lisa.messaging.async.AsyncMessageStore;
import com.obvelor.lisa.messaging.builder.JmsAsyncListener;
import com.obvelor.lisa.messaging.builder.JmsAsyncListenerAsset;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperationContainer;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * JMS Receive Operation.
 */
@OperationClass(
        tag = JmsReceiveOperation.TAG,
        type = "javax.jms.Message",
        categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
        classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.receive.name",
        descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.receive.desc")
public class JmsReceiveOperation extends AbstractJmsOperation implements MessagingReceiveOperation<Message, Destination>,
        MessagingReceiveOperationContainer<Message, Destination> {

    /**
     * Used for the frame id extraction error in notifyPathfinder and for debug output during link
     * evaluation and carrier writing.
     */
    private static Log logger = LogFactory.getLog(JmsReceiveOperation.class);

    /**
     * Prefixed to the JMS message id to form the name of the latency event raised in
     * sendMessageLatencyEvents.
     */
    @NonNls
    public static final String EVENT_LATENCY_PREFIX = "JMS-MSG-LATENCY MID: ";
    /**
     * Prefix handed to AssetUtils.extractPayloadAndProps when payload and properties are pulled
     * out of a received message.
     */
    @NonNls
    public static final String PROP_EXTRACT_PROPS_PREFIX = "lisa.jms.Recv";
    @NonNls
    public static final String TAG = "JmsReceiveOperation";
    @NonNls
    public static final String TAG_DESTINATION = "Destination";
    /**
     * Also used as the enclosing element name when the consumer is written in
     * writeMainAssetToPathfinderXml.
     */
    @NonNls
    public static final String TAG_CONSUMER = "Consumer";

    /**
     * Shared template for the destination parameter; each instance works on its own copy made by
     * cloneMetaData, so values set on one operation do not reach another.
     */
    public static final SpecAsset<Destination> ASSET_SPEC_DESTINATION = new SpecAsset<Destination>(
            TAG_DESTINATION,
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.20"), // $NON-NLS-1$
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.16"), // $NON-NLS-1$
            Spec.CATEGORY_BASIC, true, "javax.jms.Destination");
    /**
     * Shared template for the consumer parameter in the advanced category; instances clone it in
     * the same way as the destination.
     */
    public static final SpecAsset<MessageConsumer> ASSET_SPEC_CONSUMER = new SpecAsset<MessageConsumer>(
            TAG_CONSUMER,
            ModuleMessaging.resources.get("asset.class.jms.consumer"), // $NON-NLS-1$
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.0"), // $NON-NLS-1$
            Spec.CATEGORY_ADVANCED, true, "javax.jms.MessageConsumer");

    /**
     * Assigned in the static block below because it is built from the nested SpecAssetAsyncQueue
     * class, whose editor shows the value as a checkbox.
     */
    public static final SpecAsset<AsyncMessageReceiver<Message, Destination>> ASSET_SPEC_ASYNCQUEUE;

    static {
        // Set on the template during class initialisation, which finishes before any instance
        // exists, so every instance clone copies this setting.
        ASSET_SPEC_CONSUMER.setAutomaticSkipsExistingSameType(true);
        // The false argument is the requiresValue flag of SpecAssetAsyncQueue's constructor, so
        // the store is optional; with no value the operation receives synchronously.
        ASSET_SPEC_ASYNCQUEUE = new SpecAssetAsyncQueue("AsyncQueue",
                ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.1"), // $NON-NLS-1$
                ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.2"), // $NON-NLS-1$
                Spec.CATEGORY_ADVANCED, false, "com.obvelor.lisa.messaging.asset.AsyncMessageReceiver");
    }

    /**
     * Flag toggled by executePrepareOnly and read by both execution paths to decide whether to
     * open resources without waiting for a message.
     */
    private static final SpecPayload<Boolean> FIELD_SPEC_PREPAREONLY;
    static {
        FIELD_SPEC_PREPAREONLY = (SpecPayload) new SpecSimplePayload.BooleanSpec(
                "PrepareOnly",
                ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.15"), // $NON-NLS-1$
                ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.16"), // $NON-NLS-1$
                Spec.CATEGORY_ADVANCED);
    }

    /** Field spec : Timeout */
    public static final SpecPayload<Long> FIELD_SPEC_TIMEOUT;
    static {
        // Timeout in seconds: doExecute multiplies it by 1000, and a value of zero or less makes
        // both receive paths block with no time limit.
        FIELD_SPEC_TIMEOUT = (SpecPayload) new SpecSimplePayload.LongSpec(
                "Timeout", //$NON-NLS-1$
                ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.3"), // $NON-NLS-1$
                ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.4"), // $NON-NLS-1$
                Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(
                ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5"), // $NON-NLS-1$
                ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.6"), // $NON-NLS-1$
                Long.valueOf(30)));
    }

    /**
     * Per-instance copies of the static templates; createSpecParameterList exposes them in a fixed
     * order.
     */
    private final SpecAsset<Destination> destinationAsset = ASSET_SPEC_DESTINATION.cloneMetaData();
    private final SpecAsset<MessageConsumer> consumerAsset = ASSET_SPEC_CONSUMER.cloneMetaData();
    private final SpecPayload<Long> timeout = FIELD_SPEC_TIMEOUT.cloneMetaData();
    private final SpecAsset<AsyncMessageReceiver<Message, Destination>> asyncReceiverAsset = ASSET_SPEC_ASYNCQUEUE.cloneMetaData();
    private final SpecPayload<Boolean> prepareOnly = FIELD_SPEC_PREPAREONLY.cloneMetaData();

    public JmsReceiveOperation() {
        // Ties the consumer parameter to the destination parameter as its autopopulate source, so
        // the two are handled together by the spec machinery.
        consumerAsset.setAutopopulateSource(destinationAsset);
    }

    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The order of this list is the order in which the parameters are exposed; runtimeScope
        // comes from the superclass.
        return Arrays.asList(destinationAsset, consumerAsset, timeout, asyncReceiverAsset, prepareOnly, runtimeScope);
    }

    @Override
    public Operation<Message> deepClone() {
        // Starts from a new instance, so the constructor's autopopulate link is in place before
        // the superclass copies state into it.
        return super.copyTo(new JmsReceiveOperation());
    }

    @Override
    public void executePrepareOnly(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // Saves the current flag and restores it in finally, so an exception from execute cannot
        // leave the operation stuck in prepare-only mode.
        boolean prepare = isPrepareOnly();
        setPrepareOnly(true);
        try {
            this.execute(context, testExec, progress);
        } finally {
            setPrepareOnly(prepare);
        }
    }

    public void setPrepareOnly(boolean prepareOnly) {
        this.prepareOnly.setValueInstance(Boolean.valueOf(prepareOnly));
    }

    @Override
    public boolean isPrepareOnly() {
        return Boolean.TRUE.equals(this.prepareOnly.getValueInstance());
    }

    /**
     * Runtime state that is not persisted: the listener asset comes from doLinkEvaluate, the open
     * listener and receiver live between prepare and cleanup, hasPrepared stops a second open, and
     * sendOperation caches the result of toSendOperation.
     */
    private transient JmsAsyncListenerAsset asyncListenerAsset;
    private transient JmsAsyncListener asyncListener;
    private transient boolean hasPrepared = false;
    private transient AsyncMessageReceiver<Message, Destination> asyncReceiver;
    private transient JmsSendOperation sendOperation;

    @Override
    protected Message doExecute(AssetContext context, @Nullable TestExec testExec, ProgressCallback progress) throws LisaException {
        // Converts the seconds value to milliseconds; for example 30 becomes 30000, which is then
        // passed to poll or receive.
        final long timeoutLong = (timeout.getValueInstance(context)).longValue() * 1000L;

        // The listener asset exists only after doLinkEvaluate has seen an async receiver asset, so
        // an async configuration takes precedence over a plain consumer.
        if (asyncListenerAsset != null) {
            return executeAsync(context, testExec, timeoutLong, progress);
        }
        if (this.consumerAsset.getValue() != null) {
            return executeSync(context, testExec, this.consumerAsset.getValue(), timeoutLong, progress);
        }
        // Reached when link evaluation produced no listener and no consumer was set, so there is
        // nothing to read from.
        throw new LisaException(ModuleMessaging.resources
                .get("autogen.messaging.builder.JmsReceiveOperation.str.0"), null); // $NON-NLS-1$
    }

    /**
     * Works in two phases. A prepare-only call opens the listener once so that messages start
     * collecting; a normal call opens the receiver, waits on it as a store, and then always runs
     * cleanup, which closes the receiver and any listener opened earlier.
     */
    private Message executeAsync(AssetContext context, @Nullable TestExec testExec, final long timeoutLong, ProgressCallback progress)
            throws LisaException {
        if (isPrepareOnly()) {
            // Repeated prepare-only calls do nothing while the listener from an earlier call is
            // still open.
            if (!hasPrepared) {
                try {
                    asyncListener = context.getAssetRuntime().openAsset(context, this.asyncListenerAsset,
                            ProgressUtils.wrap(progress, 0.0, 0.25));

                    if (!isQuiet() && testExec != null) {
                        sendTargetEvent(testExec, getMainAsset(), getDestinationName(context, this.asyncListenerAsset));
                    }

                    // Set as the last step inside the try, so the finally block can tell that
                    // opening or the event failed and close whatever was opened.
                    hasPrepared = true;
                } finally {
                    if (!hasPrepared) {
                        executeCleanUp(context, testExec, ProgressUtils.wrap(progress, 0.75, 1));
                    }
                }
            }
            // Prepare-only never waits for or returns a message.
            return null;
        }
        try {
            // The receiver is opened on every normal call and takes the first quarter of the
            // progress range.
            asyncReceiver = (AsyncMessageReceiver<Message, Destination>) context.getAssetRuntime().openAsset(context,
                    this.asyncReceiverAsset.getValue(), ProgressUtils.wrap(progress, 0.0, 0.25));

            // If no prepare-only call ran first, the target event is raised here instead; cleanup
            // at the end resets hasPrepared in any case.
            if (!hasPrepared) {
                if (!isQuiet() && testExec != null) {
                    sendTargetEvent(testExec, getMainAsset(), getDestinationName(context, this.asyncReceiverAsset.getValue()));
                }

                hasPrepared = true;
            }

            // The listener's name is used only in the error text when the wait is interrupted.
            String assetName = AssetUtils.getAssetName(context, this.asyncListenerAsset);

            // Only a store can be polled; any other receiver yields null, and cleanup still runs.
            if (!(asyncReceiver instanceof AsyncMessageStore)) {
                return null;
            }
            final AsyncMessageStore<Message, Destination> asyncQueue = (AsyncMessageStore<Message, Destination>) asyncReceiver;
            // Passes no control and this operation as the container, so every entry is processed
            // against this operation.
            return waitForMessage(context, testExec, asyncQueue, null, this, assetName, timeoutLong,
                    ProgressUtils.wrap(progress, 0.25, 0.75), isQuiet());
        } finally {
            // Runs on success, on a null result and on failure, so each normal receive consumes
            // the preparation and the next prepare-only call opens the listener again.
            executeCleanUp(context, testExec, ProgressUtils.wrap(progress, 0.75, 1));
        }
    }

    /**
     * Closes the receiver over the first half of the progress and the listener over the second,
     * nulling each field so a repeated call skips it, then clears hasPrepared so the next prepare
     * reopens.
     */
    @Override
    public void executeCleanUp(final AssetContext context, final @Nullable TestExec testExec, final ProgressCallback progress) {
        if (asyncReceiver != null) {
            context.getAssetRuntime().closeAsset(context, this.asyncReceiverAsset.getValue(), asyncReceiver,
                    ProgressUtils.wrap(progress, 0.0, 0.5));
            asyncReceiver = null;
        }
        if (asyncListener != null) {
            context.getAssetRuntime().closeAsset(context, asyncListenerAsset, asyncListener, ProgressUtils.wrap(progress, 0.5, 1));
            asyncListener = null;
        }
        hasPrepared = false;
    }

    @Override
    public MessagingReceiveOperation<Message, Destination> getReceiveOperation(String operationName) {
        // Whatever operation name an entry carries, it maps back to this single operation.
        return this;
    }

    /**
     * Edits the async receiver parameter as a boolean: checking it stores a new message store
     * asset, unchecking it clears the value.
     */
    private static final class SpecAssetAsyncQueue extends SpecAsset<AsyncMessageReceiver<Message, Destination>> {
        private SpecAssetAsyncQueue(String tag, String name, String description, String category, boolean requiresValue, String type,
                String... reqImp) {
            super(tag, name, description, category, requiresValue, type, reqImp);
        }

        @Override
        public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
            // The checkbox starts checked exactly when a receiver asset is already set.
            return new BooleanPayload((this.getValue() != null)) {
                @Override
                public void setValue(Boolean value) {
                    super.setValue(value);
                    Asset<? extends AsyncMessageReceiver<Message, Destination>> asset;
                    // Each change to true builds a new AsyncMessageReceiverStoreAsset, which
                    // replaces whatever receiver asset was set before.
                    if (value.booleanValue()) {
                        asset = new AsyncMessageReceiverStoreAsset<Message, Destination>();
                    } else {
                        asset = null;
                    }
                    SpecAssetAsyncQueue.this.setValue(asset);
                }
            }.getEditorPlugin(context);
        }
    }

    /**
     * Shared wait logic: with a positive timeout in milliseconds it polls the store while a timer
     * thread drives progress, and with zero or less it blocks on take. It returns the message, or
     * null when no message arrives or the test is stopping. Other interruptions are rethrown with
     * the asset name and timeout added.
     */
    public static Message waitForMessage(AssetContext context, @Nullable TestExec testExec,
            AsyncMessageStore<Message, Destination> asyncQueue, @Nullable AsyncMessageControl<Message, Destination> control,
            MessagingReceiveOperationContainer<Message, Destination> receiveOperationContainer, String assetName, final long timeoutLong,
            ProgressCallback progress, boolean quiet) throws LisaException {
        AsyncMessage<Message, Destination> entry;
        // The status shows the timeout in whole seconds; for example 30000 ms is shown as 30.
        if (timeoutLong > 0) {
            Thread progressTimerThread = null;
            if (progress != null) {
                progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.7", // $NON-NLS-1$
                        new Object[] { Long.valueOf(timeoutLong / 1000L) }));
                // The timer advances progress over the full timeout; the finally block interrupts
                // and joins it so the thread never outlives the wait.
                progressTimerThread = ProgressUtils.createProgressTimerThread(progress, 0.0, 1.0, timeoutLong);
                progressTimerThread.start();
            }
            try {
                entry = asyncQueue.poll(control, timeoutLong);
            } catch (InterruptedLisaException e) {
                // An interruption while the test is stopping or ending counts as an empty result
                // with a null payload, not as a failure.
                if (testExec != null && (testExec.isStopSoon() || testExec.isTestEnding())) {
                    AssetUtils.setNullPayload(testExec);
                    return null;
                }
                throw new InterruptedLisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsReceiveOperation.str.1", // $NON-NLS-1$
                        new Object[] { assetName, Long.valueOf(timeoutLong) }), (Exception) e.getCaught());
            } finally {
                if (progressTimerThread != null) {
                    progressTimerThread.interrupt();
                    try {
                        progressTimerThread.join();
                    } catch (InterruptedException e) {
                        // Ignore...
                    }
                }
            }
        } else {
            // With no timeout the length of the wait is unknown, so progress is set indeterminate
            // until take returns.
            if (progress != null) {
                progress.setIndeterminate();
                progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.8")); // $NON-NLS-1$
            }
            try {
                entry = asyncQueue.take(control);
            } catch (InterruptedLisaException e) {
                if (testExec != null && (testExec.isStopSoon() || testExec.isTestEnding())) {
                    AssetUtils.setNullPayload(testExec);
                    return null;
                }
                throw new InterruptedLisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsReceiveOperation.str.1", // $NON-NLS-1$
                        new Object[] { assetName, Long.valueOf(timeoutLong) }), (Exception) e.getCaught());
            }
            if (progress != null) {
                progress.setDeterminate(1);
            }
        }
        // With no entry the step's payload is set to null; if the test is stopping the method
        // returns before updating the status.
        if (entry == null) {
            if (testExec != null) {
                AssetUtils.setNullPayload(testExec);
                if (testExec.isStopSoon() || testExec.isTestEnding()) {
                    return null;
                }
            }
            if (progress != null) {
                progress.setStatus(
                        ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.11")); // $NON-NLS-1$
            }
            return null;
        } else {
            if (progress != null) {
                progress.setStatus(
                        ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.12")); // $NON-NLS-1$
            }
            // Without a TestExec the message is still returned, but no events, state values or
            // Pathfinder data are produced.
            if (testExec != null) {
                // The entry supplies its own payload, operation name and receipt time, and the
                // container resolves the operation name to the operation used for Pathfinder.
                processReceivedMessage(testExec, context, entry.getMessage(), entry.getMessagePayload(context),
                        entry.getOperationName(), receiveOperationContainer.getReceiveOperation(entry.getOperationName()),
                        entry.getReceivedTime(), quiet);
            }
            return entry.getMessage();
        }
    }

    @Override
    public SpecAsset<Destination> getDestinationSpec() {
        return destinationAsset;
    }

    @Override
    public Asset<? extends Destination> getDestinationAsset() {
        // This operation's own destination value wins; the superclass value is used only when that
        // is unset.
        if (destinationAsset.getValue() != null) {
            return destinationAsset.getValue();
        }
        return super.getDestinationAsset();
    }

    @Override
    public void setDestinationAsset(Asset<? extends Destination> destinationAsset) {
        this.destinationAsset.setValue(destinationAsset);
    }

    /**
     * Finds the runtime whose scope is at or above the one where the destination actually lives,
     * opens the destination there only to read its name, and closes it again. If no runtime is
     * high enough, a fixed resource text is returned.
     */
    private String getDestinationName(AssetContext context, Asset<?> topAsset) throws LisaException {
        Asset<? extends Destination> destinationAsset = getDestinationAsset();
        RuntimeScope actualRuntimeScope = AssetUtils.getActualRuntimeScope(context, destinationAsset, topAsset);
        AssetRuntime runtime = context.getAssetRuntime();
        // Walks up the parent runtimes while the current scope compares below the required one;
        // running past the top leaves runtime null.
        while (runtime != null && runtime.getRuntimeScope().compareTo(actualRuntimeScope) < 0) {
            runtime = runtime.getParent();
        }
        if (runtime == null) {
            return ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.10"); // $NON-NLS-1$
        }
        Destination destination = (Destination) runtime.openAsset(context, destinationAsset, null);
        String destinationName;
        try {
            destinationName = JmsAssetConstants.getDestinationName(destination);
        } finally {
            // The destination is closed even if reading its name throws.
            runtime.closeAsset(context, destinationAsset, destination, null);
        }
        return destinationName;
    }

    /**
     * Opens the consumer, receives with or without a timeout, acknowledges and commits when the
     * session needs it, processes the message, and always closes the consumer in finally. Progress
     * is split as 0–25% open, 25–75% wait, 75–85% commit and 85–100% close.
     */
    private Message executeSync(AssetContext context, TestExec testExec, final Asset<? extends MessageConsumer> ca, final long timeoutLong,
            ProgressCallback progress) throws LisaException {
        Message message;
        MessageConsumer consumer = null;
        try {
            consumer = (MessageConsumer) context.getAssetRuntime().openAsset(context, ca, ProgressUtils.wrap(progress, 0.0, 0.25));

            // In prepare-only mode the consumer is opened and then closed by the finally block
            // without receiving anything.
            if (isPrepareOnly()) {
                return null;
            }

            if (!isQuiet() && testExec != null) {
                sendTargetEvent(testExec, getMainAsset(), getDestinationName(context, ca));
            }

            if (timeoutLong > 0) {
                Thread progressTimerThread = null;
                if (progress != null) {
                    progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.7", // $NON-NLS-1$
                            new Object[] { Long.valueOf(timeoutLong / 1000L) }));
                    progressTimerThread = ProgressUtils.createProgressTimerThread(progress, 0.25, 0.75, timeoutLong);
                    progressTimerThread.start();
                }
                try {
                    // JMS receive with a timeout in milliseconds returns null when no message
                    // arrives in time.
                    message = consumer.receive(timeoutLong);
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsReceiveOperation.str.3", // $NON-NLS-1$
                            new Object[] { AssetUtils.getAssetName(context, this.consumerAsset.getValue()), Long.valueOf(timeoutLong),
                                    e.getMessage() }),
                            e);
                } finally {
                    if (progressTimerThread != null) {
                        progressTimerThread.interrupt();
                        try {
                            progressTimerThread.join();
                        } catch (InterruptedException e) {
                            // Ignore...
                        }
                    }
                }
            } else {
                if (progress != null) {
                    progress.setIndeterminate();
                    progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.8")); // $NON-NLS-1$
                }
                try {
                    // JMS receive with no argument blocks until a message arrives; it returns null
                    // if the consumer is closed meanwhile.
                    message = consumer.receive();
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsReceiveOperation.str.4", // $NON-NLS-1$
                            new String[] {
                                    AssetUtils.getAssetName(context, this.consumerAsset.getValue()), e.getMessage() }),
                            e);
                }
            }

            // An empty receive skips acknowledge and commit and sets a null payload.
            if (message == null) {
                if (progress != null) {
                    progress.setStatus(ModuleMessaging.resources
                            .get("autogen.messaging.jms.JmsReceiveOperation.str.11")); // $NON-NLS-1$
                }
                if (testExec != null) {
                    AssetUtils.setNullPayload(testExec);
                }
                return null;
            }

            if (progress != null) {
                progress.setStatus(ModuleMessaging.resources
                        .get("autogen.messaging.jms.JmsReceiveOperation.str.12")); // $NON-NLS-1$
            }

            // Taken after receive returns and passed on as the receipt time for processing.
            final long receivedTime = System.currentTimeMillis();
            // Acknowledges only when the session is in client-acknowledge mode, and does so before
            // the session commit below.
            if (getSessionAsset() instanceof AbstractJmsSessionAsset
                    && ((AbstractJmsSessionAsset) getSessionAsset()).requiresClientAcknowledge()) {
                try {
                    message.acknowledge();
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsReceiveOperation.str.5", // $NON-NLS-1$
                            new String[] { e.getMessage() }), e);
                }
            }
            checkCommitSession(context, ProgressUtils.wrap(progress, 0.75, 0.85));
            if (testExec != null) {
                // The payload passed is null, so sendMessageLatencyEvents returns at once and the
                // synchronous path never raises latency events.
                processReceivedMessage(testExec, context, message, null, getName(), this, receivedTime, isQuiet());
            }

            return message;
        } finally {
            if (consumer != null) {
                // Closed only if opening succeeded; consumer stays null when openAsset throws.
                context.getAssetRuntime().closeAsset(context, ca, consumer, ProgressUtils.wrap(progress, 0.85, 1.0));
            }
        }
    }

    /**
     * Raises a node-target event whose text combines the destination name with the main asset's
     * name.
     */
    private static void sendTargetEvent(TestExec testExec, Asset<?> mainAsset, String destName) {
        testExec.raiseEvent(TestEvent.EVENT_NODE_TARGET, testExec.getCurrentNodeName(),
                ModuleESB.resources.get("autogen.jms.JMSEngine.str.3", new String[] { destName, AssetUtils.getAssetName(mainAsset) }));
    }

    /**
     * Records latency first, then extracts payload and properties, logs the body under VSE,
     * records the operation name in test state, and finally sends Pathfinder data built from the
     * extracted body.
     */
    private static void processReceivedMessage(TestExec testExec, AssetContext context, Message message,
            Payload<? extends Message> payload, String operationName, MessagingReceiveOperation<Message, Destination> receiveOperation,
            long receivedTime, boolean quiet) {
        sendMessageLatencyEvents(testExec, payload, receivedTime, quiet);

        // The extracted object is reused both for the VSE body log and as the Pathfinder body.
        Object messagePayload = AssetUtils.extractPayloadAndProps(testExec, PROP_EXTRACT_PROPS_PREFIX, message, payload, quiet);
        sendPayloadBodyEvents(testExec, messagePayload);

        if (operationName != null) {
            testExec.setStateObject("LASTRESPONSEOPERATIONNAME", operationName); // $NON-NLS-1$
        }

        notifyPathfinder(testExec, context, receiveOperation, message, payload, messagePayload);
    }

    /**
     * Does nothing unless Pathfinder is on and VS companion data is enabled. Otherwise it takes
     * the parent frame id from the message's lisaFrameID property, or from the last instrumented
     * test id, creates a new frame id, and updates the last VSE id according to the VSE and
     * response flags before delegating.
     */
    protected static void notifyPathfinder(TestExec testExec, AssetContext context,
                                           MessagingReceiveOperation<Message, Destination> operation, Message message,
                                           Payload<? extends Message> payload, Object payloadBody) {
        if (isPathfinderOn(testExec) && isPFDataFromVSCompanionEnabled(testExec)) {
            String payloadBodyContent = getPayloadBodyString(payloadBody);
            boolean isVse = MessagingHelper.isVSE(testExec);
            boolean isResponse = operation.isResponse();

            // Re-create the transaction contexts as they were during the instrumented pass so Pathfinder can pair them.
            String parentId = null;
            long parentTime = 0;
            try {
                // Get the frame we received from the invoker
                parentId = message.getStringProperty("lisaFrameID");
            } catch (JMSException e) {
                // A failure to read the property is logged rather than thrown, leaving parentId
                // null so the fallback below can apply.
                logger.error("Unable to extract Frame ID property from a JMS Message: " + e.getMessage(), e); // $NON-NLS-1$
            }
            // A new frame id is created on every notification.
            String frameId = UUID.newUUID();
            // Attempt to replicate the frames the way they were created in the instrumented pass
            if (isVse) {
                // A VSE request keeps whatever parent id the message carried, with parent time 0,
                // and records the new frame as the last VSE id.
                if (!isResponse) {
                    TransactionsClient.setLastInstrumentedVseId(frameId);
                } else {
                    // A VSE response with no frame property falls back to the last instrumented
                    // test id and its clock time.
                    if (parentId == null) {
                        // SBV fetched a response from a target
                        parentId = TransactionsClient.getLastInstrumentedTestId();
                    }
                    parentTime = TransactionsClient.getLastInstrumentedTestIdClockTime();
                    TransactionsClient.setLastInstrumentedVseId(frameId);
                }
            } else if (isResponse) {
                // A non-VSE response takes the same parent fallback but does not change the last
                // VSE id.
                if (parentId == null) {
                    parentId = TransactionsClient.getLastInstrumentedTestId();
                }
                parentTime = TransactionsClient.getLastInstrumentedTestIdClockTime();
            } else {
                // just a regular request/response pairs
                if (parentId == null) {
                    // This branch matches the VSE response branch: fallback parent, its clock
                    // time, and the new frame recorded as the last VSE id.
                    parentId = TransactionsClient.getLastInstrumentedTestId();
                }
                parentTime = TransactionsClient.getLastInstrumentedTestIdClockTime();
                TransactionsClient.setLastInstrumentedVseId(frameId);
            }

            // Hands the rebuilt parent id, parent time and new frame id to the inherited overload,
            // with the final flag set to true.
            notifyPathfinder(context, operation, payload, message, payloadBodyContent, parentId, parentTime, frameId, true);
        }
    }

    /**
     * Only JMS message payloads that carry a timestamp produce latency. Latency is receipt time
     * minus JMS timestamp; for example a timestamp of 1000 and receipt at 1250 gives 250, stored
     * under "lisa.<node>.last.msg.latency".
     */
    private static void sendMessageLatencyEvents(TestExec testExec, Payload<? extends Message> payload, long receivedTime, boolean quiet) {
        if (!(payload instanceof AbstractJmsMessagePayload)) {
            return;
        }

        AbstractJmsMessagePayload<?> message = (AbstractJmsMessagePayload<?>) payload;
        Long jmsTimestamp = message.getJmsTimestamp();
        String mid = message.getJmsMessageId();

        if (jmsTimestamp != null) {
            final long latency = receivedTime - jmsTimestamp.longValue();
            testExec.setStateValue("lisa." + testExec.getCurrentNodeName() + ".last.msg.latency", // $NON-NLS-1$ // $NON-NLS-2$
                    Long.valueOf(latency));

            // The state value is always stored; the event is raised only when the operation is not
            // quiet.
            if (!quiet) {
                testExec.raiseEvent(TestEvent.EVENT_NODEMSG, JmsReceiveOperation.EVENT_LATENCY_PREFIX + mid, Long.toString(latency));
            }
        }
    }

    /**
     * Logs only under VSE with info logging on; String.valueOf turns a null body into "null"
     * before it is made XML-safe.
     */
    private static void sendPayloadBodyEvents(TestExec testExec, Object messagePayload) {
        if (!MessagingHelper.isVSE(testExec) || !VSE.isInfoEnabled()) {
            return;
        }
        final String payloadString = XMLUtils.toAllSafeXMLString(String.valueOf(messagePayload));
        VSE.info(testExec, ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.14"), payloadString); // $NON-NLS-1$
    }

    @Override
    protected void doLinkEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        // A non-temporary operation that has an async receiver and scope NONE is raised to MODEL
        // scope.
        if (getRuntimeScope() == RuntimeScope.NONE && !isTemp() && this.asyncReceiverAsset.getValue() != null
                && getRuntimeScope().compareTo(RuntimeScope.MODEL) < 0) {
            setRuntimeScope(RuntimeScope.MODEL);
        }

        // The listener asset is created once and registered as a message source of the store;
        // later link evaluations reuse it and only refresh its settings.
        if (this.asyncReceiverAsset.getValue() instanceof AsyncMessageReceiverAsset<?, ?>) {
            if (asyncListenerAsset == null) {
                asyncListenerAsset = new JmsAsyncListenerAsset();
                ((AsyncMessageReceiverAsset<Message, Destination>) this.asyncReceiverAsset.getValue())
                        .addMessageSourceAsset(asyncListenerAsset);
            }

            // The listener shares the consumer asset and takes on the consumer's runtime scope.
            if (this.consumerAsset.getValue() != null) {
                asyncListenerAsset.setConsumerAsset(this.consumerAsset.getValue());
                AssetUtils.getAssetInfo(asyncListenerAsset)
                        .setRuntimeScope(AssetUtils.getAssetInfo(this.consumerAsset.getValue()).getRuntimeScope());
            }

            if (getName() != null) {
                // Entries from the listener carry this name, which waitForMessage later passes to
                // getReceiveOperation and processing records as the last response operation name.
                asyncListenerAsset.setOperationName(getName());
            }

            if (getSessionAsset() instanceof AbstractJmsSessionAsset) {
                // need to set the client acknowledge setting in the listener to be the same as the session
                boolean clientAcknowledge = ((AbstractJmsSessionAsset) getSessionAsset()).requiresClientAcknowledge();
                asyncListenerAsset.setClientAcknowledge(clientAcknowledge);

                // also need to set the jms listener to follow the state of the session
                boolean requiresCommit = ((AbstractJmsSessionAsset) getSessionAsset()).requiresSessionCommit();
                asyncListenerAsset.setRequiresCommit(requiresCommit);
            }
        }
        // getConsumerAsset can also return the listener's consumer, so this linking runs on the
        // async path as well.
        if (getConsumerAsset() instanceof JmsConsumerAsset) {
            JmsConsumerAsset jmsConsumerAsset = (JmsConsumerAsset) getConsumerAsset();

            Asset<? extends Destination> consumerDestAsset = getDestinationAsset();
            // The consumer is pointed at the destination on every link evaluation, so a changed
            // destination reaches it.
            jmsConsumerAsset.setDestinationAsset(consumerDestAsset);

            if (consumerDestAsset instanceof AbstractJmsSessionDestinationAsset) {
                AbstractJmsSessionDestinationAsset sessDest = (AbstractJmsSessionDestinationAsset) consumerDestAsset;
                // If the destination has no session or a different one, it is given the consumer's
                // session so both share one session.
                if (sessDest.getSessionAsset() == null || !sessDest.getSessionAsset().equals(jmsConsumerAsset.getSessionAsset())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Resetting session for " + AssetUtils.getAssetName(context, sessDest) + " from " //$NON-NLS-1$ //$NON-NLS-2$
                                + AssetUtils.getAssetName(context, sessDest.getSessionAsset()) + " to " //$NON-NLS-1$
                                + AssetUtils.getAssetName(context, jmsConsumerAsset.getSessionAsset()));
                    }
                    sessDest.setSessionAsset(jmsConsumerAsset.getSessionAsset());
                }
            }

        }

        // The superclass is called last, so it sees the links set up above.
        super.doLinkEvaluate(context, testExec, progress);
    }

    /**
     * Sets the most runtime scope listener needs for all the contained assets.
     * @param context
     *            context
     * @param scope
     *            runtime scope
     */
    @Override
    public void setListenerMaxRuntimeScope(AssetContext context, RuntimeScope scope) {
        // With an async receiver the session gets the maximum scope; otherwise the consumer does.
        // In both cases this operation's own scope becomes NONE, and with neither set nothing
        // changes.
        if (this.asyncReceiverAsset.getValue() != null) {
            Asset<? extends Session> sessionAsset = getSessionAsset();
            if (sessionAsset != null) {
                AssetUtils.getAssetInfo(sessionAsset).setMaxRuntimeScope(scope);
            }
            this.setRuntimeScope(RuntimeScope.NONE);
        } else if (getConsumerAsset() != null) {
            AssetUtils.getAssetInfo(getConsumerAsset()).setMaxRuntimeScope(scope);
            this.setRuntimeScope(RuntimeScope.NONE);
        }
    }

    public long getTimeout() {
        // Reads the stored value in seconds without a context; doExecute reads it with the context
        // instead.
        return this.timeout.getValueInstance().longValue();
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout.setValueInstance(Long.valueOf(timeout));
    }

    @Override
    public boolean isSend() {
        return false;
    }

    @Override
    public boolean isReceive() {
        // Tests the spec holder, which is assigned at construction, not whether a consumer value
        // is set.
        return this.consumerAsset != null;
    }

    /**
     * Gives priority to this operation's consumer value, then the listener's consumer, and
     * otherwise returns null.
     */
    public Asset<? extends MessageConsumer> getConsumerAsset() {
        if (consumerAsset.getValue() != null) {
            return consumerAsset.getValue();
        }
        if (asyncListenerAsset != null) {
            return asyncListenerAsset.getConsumerAsset();
        }
        return null;
    }

    public void setConsumerAsset(Asset<? extends MessageConsumer> consumerAsset) {
        this.consumerAsset.setValue(consumerAsset);
    }

    @Override
    public Asset<? extends AsyncMessageReceiver<Message, Destination>> getAsyncReceiverAsset() {
        return this.asyncReceiverAsset.getValue();
    }

    @Override
    public Asset<? extends AsyncMessageSource<Message, Destination>> getAsyncListenerAsset() {
        return this.asyncListenerAsset;
    }

    @Override
    public void setAsyncReceiverAsset(Asset<? extends AsyncMessageReceiver<Message, Destination>> asyncReceiverAsset) {
        this.asyncReceiverAsset.setValue(asyncReceiverAsset);
    }

    @Override
    public Asset<?> getMainAsset() {
        return this.consumerAsset.getValue();
    }

    @Override
    protected SpecAsset<? extends Destination> getMainAssetDestination() {
        // Only a JmsConsumerAsset exposes its destination spec; any other consumer gives null.
        if (consumerAsset.getValue() instanceof JmsConsumerAsset) {
            return ((JmsConsumerAsset) consumerAsset.getValue()).getDestinationSpecAsset();
        }
        return null;
    }

    @Override
    protected SpecAsset<? extends Session> getMainAssetSession() {
        if (consumerAsset.getValue() instanceof JmsConsumerAsset) {
            return ((JmsConsumerAsset) consumerAsset.getValue()).getSessionSpecAsset();
        }
        return null;
    }

    @Override
    protected void readMainAssetFromPathfinderXml(AssetContext context, Element element) throws LisaException {
        // Both the consumer and the timeout are read from the same element.
        this.consumerAsset.readFromXml(context, element);
        this.timeout.readFromXml(context, element);
    }

    @Override
    protected void writeMainAssetToPathfinderXml(AssetContext context, PrintWriter ps) throws LisaException {
        // The consumer asset is written inside a Consumer element.
        XMLUtils.streamOpenTag(ps, TAG_CONSUMER);
        context.getAssetClassRegistry().writeAssetToXml(context, ps, this.consumerAsset.getValue());
        XMLUtils.streamCloseTag(ps, TAG_CONSUMER);
    }

    @Override
    public String getPathfinderName() {
        return "recv"; // $NON-NLS-1$
    }

    @Override
    public TestNode createTestNode(AssetContext context) {
        // Async contexts get an AsyncConsumerNode; the rest is left to the superclass.
        if (JmsAssetConstants.isAsync(context)) {
            return new AsyncConsumerNode();
        }
        return super.createTestNode(context);
    }

    @Override
    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset)
            throws LisaException {
        final String prefix = getAssetName(context);

        AsyncConsumerNode acn;
        // checkClass gives the node as an AsyncConsumerNode, or null, in which case a JMSNode is
        // used below.
        if ((acn = AssetUtils.checkClass(testNode, AsyncConsumerNode.class)) != null) {
            acn.setAutoExtractPayload(true);
            // The consumer action type is set for the nested writes and cleared in finally so it
            // does not reach other writes on this context.
            JmsAssetConstants.setConsumerActionType(context);
            try {
                // The destination is written, and the documentation set, only when the destination
                // asset is portable.
                if (getDestinationAsset() instanceof PortableAsset) {
                    ((PortableAsset<? extends Destination>) getDestinationAsset()).writeToTestNode(context, testNode, config, dataset);

                    if (getDescription() != null) {
                        // An existing description is merged into the node's documentation;
                        // otherwise a generated text is used only if the node has none.
                        testNode.setDocumentation(AssetUtils.mergeDescriptions(testNode.getDocumentation(), getDescription()));
                    } else if (testNode.getDocumentation() == null) {
                        testNode.setDocumentation("Async consumer for " + getDestinationAsset().generateName(context)); //$NON-NLS-1$
                    }
                }
                if (getMessage() instanceof PortablePayload<?>) {
                    ((PortablePayload) getMessage()).writeToTestNode(context, prefix, testNode, config, dataset);
                }
            } finally {
                JmsAssetConstants.clearActionType(context);
            }
        } else {
            // ensureClass requires the node to be a JMSNode for this path.
            final JMSNode jmsNode = AssetUtils.ensureClass(testNode, JMSNode.class);
            jmsNode.setAutoExtractPayLoad(true);
            jmsNode.setSubscribeEnabled(true);

            JmsAssetConstants.setConsumerActionType(context);
            try {
                super.writeToTestNode(context, testNode, config, dataset);
            } finally {
                JmsAssetConstants.clearActionType(context);
            }

            if (getDescription() != null) {
                jmsNode.setDocumentation(AssetUtils.mergeDescriptions(jmsNode.getDocumentation(), getDescription()));
            } else if (jmsNode.getDocumentation() == null && getDestinationAsset() != null) {
                if (JmsAssetConstants.isAsync(context)) {
                    jmsNode.setDocumentation("Async subscriber for " + getDestinationAsset().generateName(context)); //$NON-NLS-1$
                } else {
                    jmsNode.setDocumentation("Receiver for " + getDestinationAsset().generateName(context)); //$NON-NLS-1$
                }

            }
        }
    }

    @Override
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
        // A carrier that is not a Request is only logged at debug level; the superclass still
        // writes it.
        if (!(carrier instanceof Request)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Missing producer side for sent response message."); //$NON-NLS-1$
            }
        }
        super.writeToVseCarrier(context, carrier, config);
    }

    @Override
    protected boolean readMainAssetFromVseCarrier(AssetContext context, final IBodyCarrier carrier, TestExec testExec) {
        // A destination must be found in the carrier, or the method returns false and sets nothing
        // further.
        PortableAsset<? extends Destination> destinationAsset = context.getAssetClassRegistry()
                .readAssetFromVseCarrier(context, carrier, testExec, "javax.jms.Destination");
        if (destinationAsset == null) {
            return false;
        }
        setDestinationAsset(destinationAsset);
        PortableAsset<? extends MessageConsumer> consumerAsset = context.getAssetClassRegistry()
                .readAssetFromVseCarrier(context, carrier, testExec, "javax.jms.MessageConsumer");
        if (consumerAsset != null) {
            setConsumerAsset(consumerAsset);
        } else {
            // With no consumer in the carrier, the consumer parameter is marked automatic instead
            // of being left empty.
            this.consumerAsset.setAutomatic(true);
        }

        return true;
    }

    @Override
    public MessagingOperation<Message, Destination> toReceiveOperation() {
        return this;
    }

    @Override
    public MessagingOperation<Message, Destination> toSendOperation() {
        // Built once and cached; later changes to this operation's name, message or assets do not
        // reach an already returned send operation.
        if (sendOperation != null) {
            return sendOperation;
        }
        JmsSendOperation jso = new JmsSendOperation();
        jso.setName(getName());
        jso.setDescription(getDescription());
        jso.setMessage(getMessage());
        // Destination and reply-to assets are deep-cloned, so the send operation does not share
        // asset instances with this one.
        jso.setDestinationAsset(nullCheckAndClone(getDestinationAsset()));
        if (getMessage() instanceof JmsMessagePayload) {
            jso.setReplyToAsset(nullCheckAndClone(((JmsMessagePayload) getMessage()).getReplyToAsset()));
        }

        Asset<? extends MessageConsumer> jca = getConsumerAsset();
        // For a JMS consumer, a producer is built on a clone of the consumer's session and the
        // destination, with the consumer's runtime scope and the URL cleared.
        if (jca instanceof JmsConsumerAsset) {
            JmsProducerAsset jpa = new JmsProducerAsset();

            Asset<? extends Session> sessionAsset = ((JmsConsumerAsset) jca).getSessionAsset();
            jpa.setSessionAsset(nullCheckAndClone(sessionAsset));
            jpa.setDestinationAsset(nullCheckAndClone(getDestinationAsset()));

            AssetInfo jcaAssetInfo = AssetUtils.getAssetInfo(jca);
            AssetInfo jpaAssetInfo = AssetUtils.getAssetInfo(jpa);

            jpaAssetInfo.setRuntimeScope(jcaAssetInfo.getRuntimeScope());
            jpaAssetInfo.setUrl(null);

            jso.setProducerAsset(jpa);
        }

        sendOperation = jso;
        return jso;
    }

    private static <C> Asset<? extends C> nullCheckAndClone(final Asset<? extends C> asset) {
        // Null passes through; otherwise deepClone's result is cast back to the caller's asset
        // type.
        return (asset == null) ? null : (Asset<? extends C>) asset.deepClone();
    }

    /**
     * Beyond the superclass checks, only the consumer spec is compared; the timeout, async
     * receiver and prepare-only settings do not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        JmsReceiveOperation that = (JmsReceiveOperation) o;

        if (consumerAsset != null ? !consumerAsset.equals(that.consumerAsset) : that.consumerAsset != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes in the same consumer spec that equals compares, so equal operations have equal
        // hash codes.
        result = 31 * result + (consumerAsset != null ? consumerAsset.hashCode() : 0);
        return result;
    }

    /**
     * Adds no fields of its own to the superclass instance comparison beyond the exact class
     * check.
     */
    @Override
    public boolean equalsInstance(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equalsInstance(o))
            return false;

        return true;
    }
}
