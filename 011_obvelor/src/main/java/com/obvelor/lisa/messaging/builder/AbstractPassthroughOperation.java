/*
 * Runs a request/response passthrough as one pausable operation: a nested multi-send operation
 * sends the request and a nested multi-receive operation collects one or more responses. The three
 * evaluate hooks run in order pre, link, post. Each lets every receiver's correlation scheme work
 * against the last send operation, and post also records which receivers need a prepare-only start
 * and rewrites send replyTo destinations. doExecute starts those receivers, sends, post-configures
 * the receivers with the request payload, then calls resume. Each further resume adds one response
 * to responseList until the minimum and maximum response counts or an empty receive end the run
 * through finish.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.AbstractRuntimeOperation;
import com.obvelor.lisa.asset.operation.PausableRuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecAssetMap;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.LisaMessagingOperationException;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.payload.MessagePayload;
import com.obvelor.lisa.messaging.async.AsyncMessageControl;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiverStoreAsset;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.KeyValuePair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static com.obvelor.lisa.asset.ProgressUtils.nextCounter;
import static com.obvelor.lisa.asset.ProgressUtils.wrap;
import static com.obvelor.lisa.asset.ProgressUtils.wrapCounter;

/**
 * Keeps the test's original replyTo and request state aside while the nested operations run, and
 * restores it after each received response so the response is routed back through the test
 * execution.
 */
public abstract class AbstractPassthroughOperation<M, D, S extends MessagingOperation<M, D>, R extends MessagingReceiveOperation<M, D>> extends AbstractRuntimeOperation<M> implements PausableRuntimeOperation<M> {
    private static final Log logger = LogFactory.getLog(AbstractPassthroughOperation.class);

    /**
     * These tags key the parameters; the send, receive and service reply-to map tags are also
     * matched by the editor display rule in getEditorPlugin.
     */
    @NonNls
    public static final String TAG_MIN_RESPONSES = "MinResponses";
    @NonNls
    public static final String TAG_MAX_RESPONSES = "MaxResponses";
    @NonNls
    public static final String TAG_SENDOP = "SendOp";
    @NonNls
    public static final String TAG_RECEIVEOP = "ReceiveOp";
    @NonNls
    public static final String TAG_SERVICE_REPLYTO_MAP = "ServiceReplyToMap";
    @NonNls
    public static final String TAG_SERVICE_REPLYTO = "ServiceReplyTo";
    @NonNls
    public static final String TAG_REQUEST_SCOPE = "RequestRuntimeScope";
    @NonNls
    public static final String TAG_RESPONSE_SCOPE = "ResponseRuntimeScope";

    /**
     * Shared template for the minimum response count; resume compares the number of collected
     * responses with it to decide when waiting may be interrupted.
     */
    public static final SpecPayload<Integer> FIELD_SPEC_MINRESPONSES =
            new SpecSimplePayload.IntSpec(TAG_MIN_RESPONSES,
                    ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.4"),
                    ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.5"),
                    Spec.CATEGORY_ADVANCED,
                    new FieldValueSpecImpl<>(ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5"),
                            ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.13"),
                            1
                    )
            );

    /**
     * Shared template for the maximum response count; in resume a value of zero or less means no
     * upper limit.
     */
    public static final SpecPayload<Integer> FIELD_SPEC_MAXRESPONSES =
            new SpecSimplePayload.IntSpec(TAG_MAX_RESPONSES,
                    ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.2"),
                    ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.3"),
                    Spec.CATEGORY_ADVANCED,
                    new FieldValueSpecImpl<>(ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5"),
                            ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.12"),
                            1
                    )
            );

    /**
     * Key and value specs are installed on replyToMap by the constructor, so every instance uses
     * the same labels for its map editor.
     */
    public static final AbstractSpecImpl FIELD_DESTINATION_MAP_VALUE_SPEC = new AbstractSpecImpl(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.18"),
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.19"), Spec.CATEGORY_BASIC);

    public static final AbstractSpecImpl FIELD_DESTINATION_MAP_KEY_SPEC = new AbstractSpecImpl(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"),
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.17"), Spec.CATEGORY_BASIC);

    /**
     * Each instance works on the cloneMetaData result of the static spec, so the setters below
     * never touch the static spec itself.
     */
    private final SpecPayload<Integer> minResponses = FIELD_SPEC_MINRESPONSES.cloneMetaData();
    private final SpecPayload<Integer> maxResponses = FIELD_SPEC_MAXRESPONSES.cloneMetaData();

    /**
     * Wraps the multi-send operation; getSendOperations on it supplies the list whose last element
     * feeds every correlation scheme call.
     */
    private final SpecOperation<M, ? extends AbstractMultiSendOperation<M, D, S>> sendOp;
    private final SpecOperation<M, ? extends AbstractMultiReceiveOperation<M, D, R>> receiveOp;
    /**
     * Maps a receive operation name to the destination asset that overrideReplyTo installs as the
     * replyTo of the send operations.
     */
    private final SpecAssetMap<D> replyToMap;

    /**
     * Set by overrideReplyTo for each send operation it processes, so it ends up holding the value
     * from the last one handled; resume reads it to decide ignoreReplyTo when no original name was
     * captured.
     */
    private transient String replyToOperationName;
    /**
     * Filled by doPostEvaluate with one flag per receive operation name; it stays null until that
     * method has run, and then doExecute starts no receiver in prepare-only mode.
     */
    private transient Map<String, Boolean> runPrepareOnly;
    /**
     * Non-null exactly while the operation is paused; each entry pairs a response operation name
     * with its payload, and finish publishes the list before clearing it.
     */
    private List<KeyValuePair<String, Payload<? extends M>>> responseList;

    // Original request stuff
    private transient Object originalReplyToOperation;
    /**
     * These fields and the one above are read from the test state in doPreEvaluate and written
     * back to the same keys after every response in resume.
     */
    private transient String originalReplyToOperationName;
    private transient Object originalRequestPayload;

    /**
     * Both operation specs must hold a value. The reply-to map accepts custom keys and offers
     * "Response" as the key for new entries.
     */
    public AbstractPassthroughOperation(SpecAsset<D> replyToDestinationSpec, SpecOperation<M, ? extends AbstractMultiSendOperation<M, D, S>> sendOp, SpecOperation<M, ? extends AbstractMultiReceiveOperation<M, D, R>> receiveOp) {
        this.sendOp = sendOp.cloneMetaData();
        this.receiveOp = receiveOp.cloneMetaData();
        replyToMap = new SpecAssetMap<D>(TAG_SERVICE_REPLYTO_MAP, ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.4"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.15"), Spec.CATEGORY_ADVANCED) {
            @Override
            public String generateKey(AssetContext context, TemplateEntry<D> key, SpecAsset<D> parameter, int editorMapSize) {
                // Every generated key is the same fixed string, so the user supplies any other key
                // by hand; custom keys are enabled below.
                return "Response";
            }
        };
        this.sendOp.setRequiresValue(true);
        this.receiveOp.setRequiresValue(true);
        this.replyToMap.setAllowCustomKeys(true);
        this.replyToMap.addTemplate(replyToDestinationSpec);
        this.replyToMap.setKeySpec(FIELD_DESTINATION_MAP_KEY_SPEC);
        this.replyToMap.setValueSpec(FIELD_DESTINATION_MAP_VALUE_SPEC);
    }

    /**
     * Design-time parameter list: it includes replyToMap, which the runtime list in
     * getRuntimeSpecParameters leaves out in favour of runtimeScope.
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.<SpecParameter<?, ?>>asList(minResponses, maxResponses, sendOp, receiveOp, replyToMap);
    }

    @Override
    protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
        // The cast assumes the inherited editor is a SpecPayloadEditorPluginImpl; the rules
        // appended here run after any rules already in its rule set.
        SpecPayloadEditorPluginImpl editor = (SpecPayloadEditorPluginImpl) super.getEditorPlugin(context, readOnly);
        editor.getRuleSet().appendDisplayRule(new GridDisplayRule() {
            public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, @Nullable GridDisplayMode previousResult) {
                final String tag = parameter.getTag();
                // The send, receive and reply-to map parameters are shown embedded in the grid, a
                // parameter tagged "ReplyToMap" is not shown at all, and every other tag keeps the
                // mode decided by earlier rules.
                if (TAG_SENDOP.equals(tag) ||
                        TAG_RECEIVEOP.equals(tag) ||
                        TAG_SERVICE_REPLYTO_MAP.equals(tag)) {
                    return GridDisplayMode.EMBEDDED;
                } else if ("ReplyToMap".equals(tag)) {
                    return GridDisplayMode.NONE;
                }
                return previousResult;
            }
        });
        editor.getRuleSet().appendSeparatorRule(new GridSeparatorRule() {
            public GridSeparator getSeparator(SpecParameterContainer container, @Nullable SpecParameter parameter, Position position, GridDisplayMode displayMode, @Nullable GridSeparator previousResult) {
                // A null parameter means the separator is not tied to a parameter; such separators
                // and those of all other parameters keep the earlier result, and only the send and
                // receive parameters get HIDE.
                if (parameter != null) {
                    if (sendOp.getTag().equals(parameter.getTag()) ||
                            receiveOp.getTag().equals(parameter.getTag())) {
                        return HIDE;
                    }
                }
                return previousResult;
            }
        });
        return editor;
    }

    /**
     * Both getters return the operation currently held by the spec, so a change to the spec value
     * shows up in later calls.
     */
    public AbstractMultiSendOperation<M, D, S> getSendOperation() {
        return sendOp.getOperation();
    }

    public AbstractMultiReceiveOperation<M, D, R> getReceiveOperation() {
        return receiveOp.getOperation();
    }

    /**
     * The name should match a receive operation name, because overrideReplyTo looks this map up by
     * the chosen receive operation name.
     */
    public void addReplyToMapping(String responseOperationName, Asset<? extends D> serviceReplyToDestination) {
        this.replyToMap.setValue(responseOperationName, serviceReplyToDestination);
    }

    /**
     * The value is boxed and stored in the cloned spec, which is where resume reads it back with
     * the asset context.
     */
    public void setMaxResponses(int maxResponses) {
        this.maxResponses.setValueInstance(Integer.valueOf(maxResponses));
    }

    public int getMaxResponses() {
        return this.maxResponses.getValueInstance();
    }

    public SpecPayload<Integer> getMaxResponsesSpec() {
        return maxResponses;
    }

    public void setMinResponses(int minResponses) {
        this.minResponses.setValueInstance(Integer.valueOf(minResponses));
    }

    public int getMinResponses() {
        return this.minResponses.getValueInstance().intValue();
    }

    public SpecPayload<Integer> getMinResponsesSpec() {
        return minResponses;
    }

    /**
     * Runtime parameter list: it adds the inherited runtimeScope and leaves out replyToMap, which
     * is only read directly in overrideReplyTo.
     */
    protected List<? extends SpecParameter<?, ?>> getRuntimeSpecParameters() {
        return Arrays.<SpecParameter<?, ?>>asList(minResponses, maxResponses, sendOp, receiveOp, runtimeScope);
    }

    protected void doPreEvaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // The three values are read and then removed, so the nested send and receive operations do
        // not see them during the run; resume writes the saved values back after each response.
        originalReplyToOperation = testExec.getStateValue("lisa.hidden.replyto.operation");
        originalReplyToOperationName = (String) testExec.getStateValue("lisa.hidden.replyto.operation.name");
        originalRequestPayload = testExec.getStateValue("LASTRESPONSEPAYLOAD");
        testExec.removeState("lisa.hidden.replyto.operation");
        testExec.removeState("lisa.hidden.replyto.operation.name");
        testExec.removeState("LASTRESPONSEPAYLOAD");
        // Get the last send operation
        List<SpecOperation<M, AbstractMultiSendOperation.SendOperationData<M, D, S>>> sendOps = sendOp.getOperation().getSendOperations(context, testExec, wrap(progress, 0.0, 0.5));
        if (sendOps.isEmpty()) {
            return;
        }
        // Only the last send operation is handed to the correlation schemes; any earlier send
        // operations are not passed to them.
        S lastSendOp = sendOps.get(sendOps.size() - 1).getValue().getSendOperation();
        Set<String> receiveOperationNames = receiveOp.getOperation().getReceiveOperationNames();
        // The second half of the range (0.5 to 1.0) is split by counter across the receive
        // operation names, and each step advances it before the receiver is handled.
        progress = wrapCounter(wrap(progress, 0.5, 1.0), receiveOperationNames.size());
        for (String operationName : receiveOperationNames) {
            try {
                progress = nextCounter(progress);
                AbstractMultiReceiveOperation.ReceiverData<M, D, R> receiverData = receiveOp.getOperation().getReceiverData(operationName);
                // A receiver without data, without a receive operation or without a correlation
                // scheme is skipped rather than treated as an error.
                if (receiverData == null || receiverData.getReceiveOperation() == null || receiverData.getCorrelationScheme() == null) {
                    continue;
                }
                ClientCorrelationScheme<M> scheme = receiverData.getCorrelationScheme();
                scheme.preEvaluateOperations(context, testExec, lastSendOp, receiverData.getReceiveOperation(), progress);
            } catch (LisaException e) {
                // Wrapping with the operation name tells the caller which receiver failed; the
                // first failure stops the loop.
                throw new LisaMessagingOperationException(e.getMessage(), e, operationName, true);
            }
        }
        // Marks the send side as the request and the receive side as the response for the
        // operations that run later.
        sendOp.getOperation().setIsResponse(false);
        receiveOp.getOperation().setIsResponse(true);
    }

    @Override
    protected void doLinkEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        // Get the last send operation
        List<SpecOperation<M, AbstractMultiSendOperation.SendOperationData<M, D, S>>> sendOps = sendOp.getOperation().getSendOperations(context, testExec, wrap(progress, 0.0, 0.5));
        if (sendOps.isEmpty()) {
            return;
        }
        S lastSendOp = sendOps.get(sendOps.size() - 1).getValue().getSendOperation();
        Set<String> receiveOperationNames = receiveOp.getOperation().getReceiveOperationNames();
        progress = wrapCounter(progress, receiveOperationNames.size());
        for (String operationName : receiveOperationNames) {
            try {
                progress = nextCounter(progress);
                AbstractMultiReceiveOperation.ReceiverData<M, D, R> receiverData = receiveOp.getOperation().getReceiverData(operationName);
                if (receiverData == null || receiverData.getReceiveOperation() == null || receiverData.getCorrelationScheme() == null) {
                    continue;
                }
                ClientCorrelationScheme<M> scheme = receiverData.getCorrelationScheme();
                scheme.linkEvaluateOperations(context, testExec, lastSendOp, receiverData.getReceiveOperation(), progress);
                // If any linked receive operation has no runtime scope, the whole multi-receive
                // operation is set to NONE as well; one such receiver is enough.
                if (receiverData.getReceiveOperation().getRuntimeScope() == RuntimeScope.NONE) {
                    receiveOp.getOperation().setRuntimeScope(RuntimeScope.NONE);
                }
            } catch (LisaException e) {
                throw new LisaMessagingOperationException(e.getMessage(), e, operationName, true);
            }
        }
    }

    @Override
    protected void doPostEvaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // Get the last send operation
        List<SpecOperation<M, AbstractMultiSendOperation.SendOperationData<M, D, S>>> sendOps = sendOp.getOperation().getSendOperations(context, testExec, wrap(progress, 0.0, 0.5));
        if (sendOps.isEmpty()) {
            return;
        }
        S lastSendOp = sendOps.get(sendOps.size() - 1).getValue().getSendOperation();
        Set<String> receiveOperationNames = receiveOp.getOperation().getReceiveOperationNames();
        progress = wrapCounter(wrap(progress, 0.5, 1.0), receiveOperationNames.size());
        // A fresh map per evaluation, so flags from an earlier run never carry over for operation
        // names no longer present.
        runPrepareOnly = new HashMap<>();
        for (String operationName : receiveOperationNames) {
            try {
                progress = nextCounter(progress);
                // Defaults to true: a receiver without a receive operation or scheme is marked for
                // a prepare-only start, while a scheme can return false to opt out.
                boolean runThisPrepareOnly = true;
                AbstractMultiReceiveOperation.ReceiverData<M, D, R> receiverData = receiveOp.getOperation().getReceiverData(operationName);
                if (receiverData != null && receiverData.getReceiveOperation() != null && receiverData.getCorrelationScheme() != null) {
                    ClientCorrelationScheme<M> scheme = receiverData.getCorrelationScheme();
                    runThisPrepareOnly = scheme.postEvaluateOperations(context, testExec, lastSendOp, receiverData.getReceiveOperation(), progress);
                }
                runPrepareOnly.put(operationName, runThisPrepareOnly);
            } catch (LisaException e) {
                throw new LisaMessagingOperationException(e.getMessage(), e, operationName, true);
            }
        }
        // The async receiver store, when present, is given step scope before the replyTo rewrite
        // runs.
        AsyncMessageReceiverStoreAsset<M, D> asyncAsset = receiveOp.getOperation().getAsyncAsset();
        if (asyncAsset != null) {
            AssetUtils.getAssetInfo(asyncAsset).setRuntimeScope(RuntimeScope.STEP);
        }
        // Override the replyTo destination of the send operations where needed
        overrideReplyTo(context, testExec);
    }

    /**
     * Rewrites the replyTo asset of each send operation whose message is a MessagePayload,
     * pointing it at a receive destination. For example, with no original name and a message
     * replyTo asset that is the same object as the operation's replyTo asset, the first receive
     * operation name is used and that operation's destination is installed.
     */
    private void overrideReplyTo(AssetContext context, TestExec testExec) throws LisaException {
        // Get all send operations
        List<SpecOperation<M, AbstractMultiSendOperation.SendOperationData<M, D, S>>> sendOps = sendOp.getOperation().getSendOperations(context, testExec, null);
        for (SpecOperation<M, AbstractMultiSendOperation.SendOperationData<M, D, S>> param : sendOps) {
            S op = param.getOperation().getSendOperation();
            if (!(op.getMessage() instanceof MessagePayload<?, ?>)) {
                continue;
            }
            MessagePayload<M, D> message = (MessagePayload<M, D>) op.getMessage();
            Asset<? extends D> originalReplyToAsset = message.getReplyToAsset();
            replyToOperationName = originalReplyToOperationName;
            // We only consider trying to fix the replyTo if it is the same as the send op replyTo Asset
            if (replyToOperationName != null || (originalReplyToAsset != null && op.getReplyToAsset() == originalReplyToAsset)) {
                // Now we need to find the correct replyToOperationName
                if (replyToOperationName == null) {
                    Set<String> receiveOperationNames = receiveOp.getOperation().getReceiveOperationNames();
                    // Takes whichever name the set's iterator gives first; with several receive
                    // operations that order is the one of the returned Set.
                    replyToOperationName = receiveOperationNames == null || receiveOperationNames.isEmpty() ? null : receiveOperationNames.iterator().next();   // Take the first one
                }
                // Without a receive operation name there is no replyTo destination to use
                if (replyToOperationName == null) {
                    // Fails with the send operation's name when a replyTo must be replaced but no
                    // receive operation name exists to pick a destination from.
                    throw new LisaMessagingOperationException(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.0", AssetUtils.getAssetName(originalReplyToAsset)), null, op.getName(), false);
                }
                AbstractMultiReceiveOperation.ReceiverData<M, D, R> receiverData = receiveOp.getOperation().getReceiverData(replyToOperationName);
                if (receiverData == null) {
                    throw new LisaMessagingOperationException(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.14", replyToOperationName), null, op.getName(), false);
                }
                // At this point we have a valid replyToOperationName; prefer the replyToMap entry, else the receive destination
                Asset<? extends D> overrideReplyToAsset = replyToMap.getValue(replyToOperationName);
                if (overrideReplyToAsset == null) {
                    overrideReplyToAsset = receiverData.getReceiveOperation().getDestinationAsset();
                }
                // The scope is worked out from the chosen asset and the receive operation's main
                // asset before cloning, and is then set on the info of the deepClone result that
                // the send operation receives.
                RuntimeScope scope = AssetUtils.getActualRuntimeScope(context, overrideReplyToAsset, receiverData.getReceiveOperation().getMainAsset());
                overrideReplyToAsset = (Asset<? extends D>) overrideReplyToAsset.deepClone();
                AssetUtils.getAssetInfo(overrideReplyToAsset).setRuntimeScope(scope);
                op.setReplyToAsset(overrideReplyToAsset);
                if (logger.isDebugEnabled()) {
                    logger.debug("Replacing original replyTo destination " + originalReplyToAsset + " with " + op.getReplyToAsset());
                }
            }
        }
    }

    @Override
    protected M doExecute(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // Execution needs the test state for request and response values, so a null test execution
        // is rejected before anything is sent.
        if (testExec == null) {
            throw new LisaException("This operation cannot be performed outside of the model execution", null);
        }
        AbstractMultiSendOperation<M, D, S> sendOp = this.sendOp.getOperation();
        AbstractMultiReceiveOperation<M, D, R> receiveOp = this.receiveOp.getOperation();
        sendOp.setQuiet(isQuiet());
        Set<String> receiveOperationNames = receiveOp.getReceiveOperationNames();
        // Progress layout for this method: 0.1 to 0.2 starting receivers, 0.2 to 0.4 sending, 0.4
        // to 0.5 post-configuring, and 0.5 to 1.0 for the first resume.
        ProgressCallback progress2 = wrapCounter(wrap(progress, 0.1, 0.2), receiveOperationNames.size());
        // Start the asynchronous receive operations
        for (String operationName : receiveOperationNames) {
            try {
                nextCounter(progress2);
                // Receivers flagged in doPostEvaluate are started in prepare-only mode before the
                // request is sent, so they are set up when the send happens.
                if (runPrepareOnly != null && runPrepareOnly.get(operationName)) {
                    receiveOp.getReceiverData(operationName).getReceiveOperation().executePrepareOnly(context, testExec, progress2);
                }
            } catch (LisaException e) {
                throw new LisaMessagingOperationException(e.getMessage(), e, operationName, true);
            }
        }
        // Now do the initial send
        sendOp.execute(context, testExec, wrap(progress, 0.2, 0.4));
        // Property-set events are logged only when design-time info is present.
        boolean logSetPropEvent = testExec.getDesignTimeInfo() != null;
        // The send left its result in the last-response slots; those values are copied into the
        // request keys so they remain available after responses overwrite the last-response
        // values.
        testExec.setStateValue("LASTREQUEST", testExec.getLastResponse(), logSetPropEvent);
        Payload<? extends M> requestPayload = (Payload<? extends M>) testExec.getStateValue("LASTRESPONSEPAYLOAD");
        testExec.setStateValue("LASTREQUESTPAYLOAD", requestPayload, logSetPropEvent);

        progress2 = wrapCounter(wrap(progress, 0.4, 0.5), receiveOperationNames.size());
        // Post-configure the receive operations
        for (String operationName : receiveOperationNames) {
            try {
                nextCounter(progress2);
                AbstractMultiReceiveOperation.ReceiverData<M, D, R> receiverData = receiveOp.getReceiverData(operationName);
                if (receiverData.getCorrelationScheme() != null) {
                    // Each receiver with a correlation scheme is configured with the request
                    // payload just sent; receivers without a scheme are left as they are.
                    receiverData.getCorrelationScheme().postConfigureReceiveOperation(context, testExec, receiverData.getReceiveOperation(), requestPayload, progress2);
                }
            } catch (LisaException e) {
                throw new LisaMessagingOperationException(e.getMessage(), e, operationName, true);
            }
        }
        // Quiet mode is passed to the receive side only here, after configuration, just before
        // responses are awaited.
        receiveOp.setQuiet(isQuiet());
        // Wait for responses
        return resume(context, testExec, wrap(progress, 0.5, 1.0));
    }

    /**
     * Collects one response per call. The first call creates responseList, which puts the
     * operation in the paused state; later calls append to it. For example, with maxResponses 2
     * and two responses collected, the next call publishes the list and returns null without
     * receiving.
     */
    public M resume(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        if (testExec == null) {
            throw new LisaException("This operation cannot be performed outside of the model execution", null);
        }
        if (responseList != null) {
            // Check early if we have reached max responses
            int maxResponses = this.maxResponses.getValueInstance(context);
            // Zero or a negative maximum never triggers this early finish, so collection then ends
            // only when a receive returns null.
            if (maxResponses > 0 && responseList.size() >= maxResponses) {
                finish(testExec);
                return null;
            }
        } else {
            responseList = new LinkedList<>();
        }
        AsyncMessageControl<M, D> control = AbstractMultiReceiveOperation.getAsyncMessageControl(testExec);
        // With minResponses 1, the first call (0 collected) cannot be interrupted, while from the
        // second call on (1 collected) waiting may be interrupted.
        control.setInterruptible(responseList.size() >= minResponses.getValueInstance(context).intValue());
        control.setNonInterrupting(true);
        boolean success = false;
        try {
            // Receive the next response message and add it to the response list
            AbstractMultiReceiveOperation<M, D, R> receiveOp = this.receiveOp.getOperation();
            // The receive gets the 0.5 to 0.75 part of this call's progress range; a null response
            // means nothing more arrived, and the collected list is published.
            M response = receiveOp.execute(context, testExec, wrap(progress, 0.5, 0.75));
            if (response == null) {
                finish(testExec);
                return null;
            }
            String operationName = (String) testExec.getStateValue("LASTRESPONSEOPERATIONNAME");
            Payload<? extends M> responsePayload = (Payload<? extends M>) testExec.getStateValue("LASTRESPONSEPAYLOAD");
            // The response operation name and payload are read from the state the receive
            // operation just set, before the original values are written back below.
            responseList.add(new KeyValuePair<>(operationName, responsePayload));
            // Restore the original state values
            testExec.setStateValue("lisa.hidden.replyto.operation", originalReplyToOperation, false);
            testExec.setStateValue("lisa.hidden.replyto.operation.name", originalReplyToOperationName, false);
            testExec.setStateValue("LASTRESPONSEPAYLOAD", originalRequestPayload, false);
            // For example, with an original name "Response" and a reply from "Error",
            // ignoreReplyTo is true; with no original name, the name chosen in overrideReplyTo is
            // compared instead, and with neither the reply is never ignored.
            boolean ignoreReplyTo = originalReplyToOperationName != null ?
                    !operationName.equalsIgnoreCase(originalReplyToOperationName) :
                    replyToOperationName != null && !operationName.equalsIgnoreCase(replyToOperationName);
            AbstractMultiSendOperation.addMessageThroughTestExec(testExec, responsePayload, operationName, 0L, ignoreReplyTo);
            success = true;
            return response;
        } finally {
            // Any exception clears responseList, so a failed receive ends the paused state; the
            // interrupt flags are reset on every path.
            if (!success) {
                responseList = null;
            }
            control.setInterruptible(false);
            control.setNonInterrupting(false);
        }
    }

    /**
     * Publishes the collected responses, possibly an empty list, under LASTRESPONSEPAYLOADLIST and
     * clears the field, which ends the paused state.
     */
    private void finish(TestExec testExec) {
        boolean logSetPropEvent = testExec.getDesignTimeInfo() != null;
        testExec.setStateValue("LASTRESPONSEPAYLOADLIST", responseList, logSetPropEvent);
        responseList = null;
    }

    /**
     * True between the first resume and finish or a failure, while responseList exists.
     */
    public boolean isPaused(AssetContext context, TestExec testExec) {
        return responseList != null;
    }
}
