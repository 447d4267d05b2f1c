/*
 * Applies a nested correlation scheme to one part of a message, which subclasses extract with
 * getPayloadForScheme and write back with setPayloadOnMessage, so every get, set and
 * response-generate call goes extract, delegate, reinsert. On the client side
 * preEvaluateOperations makes sure the receive step has a receiver, and linkEvaluateOperations
 * picks an id, writes it into the request and puts an id filter between the receiver and its
 * listener. When no id was known at that point, postConfigureReceiveOperation fills in the
 * filter's id after sending. On the service side postEvaluateSendOperation derives a response id
 * from the received request and writes it into the outgoing response. Ids and pending filters pass
 * between these calls through TestExec state.
 */
package com.obvelor.lisa.messaging.correlation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetRuntime;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.async.AsyncMessageFilter;
import com.obvelor.lisa.messaging.async.AsyncMessageFilterAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiver;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiverAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiverStoreAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageSource;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * M is the message type of the send and receive operations, and D is passed through unchanged to
 * the messaging operations and receiver assets; the nested scheme works on Object, so the
 * extracted part can have any type.
 */
public abstract class AbstractPayloadCorrelationScheme<M, D> extends AbstractSpecOperation<M> implements ClientServiceCorrelationScheme<M>,
        CorrelationScheme<M> {
    private static final Log logger;
    /**
     * TestExec state key for the id kept for reuse; linkEvaluateOperations writes it only when
     * reuse is on and reads it back on its next call.
     */
    @NonNls
    public static final String PROP_CORRELATIONID = "lisa.hidden.correlation.id";
    /**
     * TestExec state key for a filter whose id is still unknown; linkEvaluateOperations sets it
     * and postConfigureReceiveOperation consumes it once.
     */
    @NonNls
    public static final String PROP_DELAYEDRECEIVECONFIGURE = "lisa.hidden.correlation.configure";
    /**
     * Shared templates for the three settings; each instance works on the copies that
     * cloneMetaData makes in its constructor, and the getters and setters below touch only those
     * copies.
     */
    private static final SpecPayload<Boolean> FIELD_SPEC_AUTOGENERATE;
    private static final SpecPayload<Boolean> FIELD_SPEC_REUSE_ID;
    private static final SpecPayload<String> FIELD_SPEC_MANUAL_VALUE;
    private final SpecPayload<Boolean> autoGenerate;
    private final SpecPayload<Boolean> reuseId;
    private final SpecPayload<String> manualValue;
    /**
     * Nested scheme parameter: getOperation yields the scheme that does the id work on the
     * extracted part, while getValue is what getCorrelationScheme and setCorrelationScheme use.
     */
    private final SpecOperation<Object, CorrelationScheme<Object>> scheme;

    static {
        logger = LogFactory.getLog(AbstractPayloadCorrelationScheme.class);
        FIELD_SPEC_AUTOGENERATE = new SpecEnumPayload.BooleanSpec("AutoGenerate", 
            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsPayloadCorrelationScheme.str.1", new String[0]), 
            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsPayloadCorrelationScheme.str.2", new String[0]), 
            Spec.CATEGORY_ADVANCED,
            Arrays.asList(new FieldValueSpecImpl[] {
                new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.2", new String[0]), ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsPayloadCorrelationScheme.str.4", new String[0]), Boolean.valueOf(false)),
                new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.4", new String[0]), ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsPayloadCorrelationScheme.str.3", new String[0]), Boolean.valueOf(true))
            }));
        // AutoGenerate defaults to the true entry, so a fresh scheme writes an id into the request
        // unless told otherwise; ReuseCorrelationId and ManualValue get no default here.
        AbstractPayloadCorrelationScheme.FIELD_SPEC_AUTOGENERATE.setDefaultFieldValue(new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.4", new String[0]), ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsPayloadCorrelationScheme.str.3", new String[0]), Boolean.valueOf(true)));
        FIELD_SPEC_REUSE_ID = new SpecEnumPayload.BooleanSpec("ReuseCorrelationId", 
            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.0", new String[0]), 
            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.1", new String[0]), 
            Spec.CATEGORY_ADVANCED,
            Arrays.asList(new FieldValueSpecImpl[] {
                new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.2", new String[0]), ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.3", new String[0]), Boolean.valueOf(false)),
                new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.4", new String[0]), ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.5", new String[0]), Boolean.valueOf(true))
            }));
        FIELD_SPEC_MANUAL_VALUE = new SpecStringPayload("ManualValue", 
            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.6", new String[0]), 
            ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.7", new String[0]), 
            Spec.CATEGORY_ADVANCED);
    }

    public AbstractPayloadCorrelationScheme(final SpecOperation<Object, CorrelationScheme<Object>> scheme) {
        this.autoGenerate = AbstractPayloadCorrelationScheme.FIELD_SPEC_AUTOGENERATE.cloneMetaData();
        this.reuseId = AbstractPayloadCorrelationScheme.FIELD_SPEC_REUSE_ID.cloneMetaData();
        this.manualValue = AbstractPayloadCorrelationScheme.FIELD_SPEC_MANUAL_VALUE.cloneMetaData();
        // The passed-in scheme parameter is cloned too, so this instance does not store the
        // caller's own parameter object.
        this.scheme = scheme.cloneMetaData();
    }

    /**
     * Returns the part of message p2 that nested scheme p1 reads and writes ids on, or null when
     * there is none; a null part makes the get methods return null and the set methods return null
     * without calling the nested scheme.
     */
    protected abstract <P> Payload<? extends P> getPayloadForScheme(AssetContext p0, CorrelationScheme<P> p1, Payload<? extends M> p2) throws LisaException;

    /**
     * Writes the changed part p2 back into message p1 and returns the resulting message, which
     * setRequestCorrelationId and setResponseCorrelationId hand back to their callers.
     */
    protected abstract Payload<? extends M> setPayloadOnMessage(AssetContext p0, Payload<? extends M> p1, Payload<?> p2) throws LisaException;

    /**
     * Lists the four settings as this operation's parameters, ending with the nested scheme, whose
     * editor getEditorPlugin embeds.
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.<SpecParameter<?, ?>>asList(this.manualValue, this.reuseId, this.autoGenerate, this.scheme);
    }

    @Override
    protected PayloadEditorPlugin getEditorPlugin(final AssetContext ctx, final boolean preview) {
        return new SpecPayloadEditorPluginImpl(ctx, this, preview) {
            @Override
            public void addToGrid(final MutableGridManager addMutableGrid) {
                super.addToGrid(new DelegateMutableGridManager(addMutableGrid) {
                    @Override
                    public GridDisplayMode getDisplayMode(final SpecParameter param, final SpecParameterContainer container, final GridDisplayMode previousResult) {
                        // Parameters are matched by tag, so only the nested scheme parameter is
                        // shown embedded, and every other parameter keeps the mode that the
                        // wrapped grid manager gives it.
                        if (AbstractPayloadCorrelationScheme.this.scheme.getTag().equals(param.getTag())) {
                            return GridDisplayMode.EMBEDDED;
                        }
                        return super.getDisplayMode(param, container, previousResult);
                    }
                });
            }
        };
    }

    /**
     * With the default from the static block this is true until setAutoGenerate(false) is called.
     */
    public boolean isAutoGenerate() {
        return this.autoGenerate.getValueInstance();
    }

    public void setAutoGenerate(final boolean autoGenerate) {
        this.autoGenerate.setValueInstance(Boolean.valueOf(autoGenerate));
    }

    /**
     * When true, linkEvaluateOperations stores its id under PROP_CORRELATIONID and on later calls
     * uses that stored id instead of finding a new one.
     */
    public boolean isReuseCorrelationId() {
        return this.reuseId.getValueInstance();
    }

    public void setReuseCorrelationId(final boolean reuseCorrelationId) {
        this.reuseId.setValueInstance(Boolean.valueOf(reuseCorrelationId));
    }

    public void setManualValue(final String manualValue) {
        this.manualValue.setValueInstance(manualValue);
    }

    /**
     * Fixed id that linkEvaluateOperations tries after reading the request and before asking the
     * nested scheme to generate one; an empty value counts as unset.
     */
    public String getManualValue() {
        return this.manualValue.getValueInstance();
    }

    /**
     * Unchecked cast: the nested scheme is stored as a CorrelationScheme of Object, since it only
     * ever sees the untyped part that getPayloadForScheme returns.
     */
    public void setCorrelationScheme(final CorrelationScheme<?> scheme) {
        this.scheme.setValue((CorrelationScheme<Object>) scheme);
    }

    public CorrelationScheme<?> getCorrelationScheme() {
        return (CorrelationScheme<?>)this.scheme.getValue();
    }

    @Override
    public String generateRequestCorrelationId(final AssetContext ctx, final Payload<? extends M> requestMessage) {
        // This operation is given the full message, not the payload returned from
        // getPayloadForScheme, so the correlation scheme must be capable of generating
        // an ID based only on the full message. Falls back to a new GUID.
        // Note though that all of the other operations in this class pass down the
        // extracted payload.
        String cid = this.scheme.getOperation().generateRequestCorrelationId(ctx, requestMessage);
        if (cid == null) {
            cid = GUID.newGUID();
        }

        return cid;
    }
    @Override
    public String generateResponseCorrelationId(final AssetContext ctx, final Payload<? extends M> requestMessage, final Payload<? extends M> responseMessage) throws LisaException {
        // Each of the two messages is extracted separately for the same nested scheme, and a null
        // part is passed on to it as is.
        CorrelationScheme<Object> scheme = this.scheme.getOperation();
        return scheme.generateResponseCorrelationId(ctx, getPayloadForScheme(ctx, scheme, requestMessage), getPayloadForScheme(ctx, scheme, responseMessage));
    }

    @Override
    public boolean correlates(final String request, final String response) {
        final CorrelationScheme<Object> scheme = this.scheme.getOperation();
        // With no nested scheme set nothing correlates, so the answer is false rather than an
        // exception.
        return scheme != null && scheme.correlates(request, response);
    }

    @Override
    public void preEvaluateOperations(final AssetContext ctx, final TestExec exec, final RuntimeOperation<M> sendOperation, final RuntimeOperation<M> receiveOperation, @Nullable final ProgressCallback progress) throws LisaException {
        // Create receiver if not specified since we need it to change the scope.
        if (receiveOperation != null) {
            // Only the receive side is touched here; the receive operation must be a
            // MessagingReceiveOperation, or this cast throws ClassCastException.
            final MessagingReceiveOperation<M, D> receive = (MessagingReceiveOperation)receiveOperation;
            // linkEvaluateOperations later reads this receiver asset and rewires its message
            // sources, so an empty store receiver is put in when none is configured; an existing
            // receiver is left as it is.
            if (receive.getAsyncReceiverAsset() == null) {
                final AsyncMessageReceiverStoreAsset<M, D> store = new AsyncMessageReceiverStoreAsset<M, D>();
                receive.setAsyncReceiverAsset(store);
            }
        }
    }

    @Override
    public void linkEvaluateOperations(final AssetContext ctx, final TestExec exec, final RuntimeOperation<M> sendOperation, final RuntimeOperation<M> receiveOperation, @Nullable final ProgressCallback progress) throws LisaException {
        // The receive operation may be null and is checked before the filter set-up below.
        final MessagingOperation<M, D> send = (MessagingOperation)sendOperation;
        final MessagingReceiveOperation<M, D> receive = (MessagingReceiveOperation)receiveOperation;
        final CorrelationScheme<?> scheme = (CorrelationScheme<?>)this.scheme.getValue();

        String cid;
        // generate ends up true whenever the id must be written into the request: a reused id,
        // autoGenerate on, or a request that carries no id of its own.
        boolean reuseIt = this.isReuseCorrelationId();
        boolean generate = this.isAutoGenerate();

        // First check whether there is a stored id due to REUSE_ID.
        cid = ((!reuseIt) ? null : ((String)exec.getStateValue(PROP_CORRELATIONID)));

        // Resolution order when nothing is reused: read the id from the request if autoGenerate is
        // off, then the manual value, then the nested scheme on the extracted part, then
        // generateRequestCorrelationId on the whole message. Example: reuse off, autoGenerate on
        // and manual value 'abc' give cid 'abc' with generate true, so 'abc' is written into the
        // request; autoGenerate off and a request already holding 'X' give cid 'X' and leave the
        // request unchanged.
        if (!StrUtil.isEmpty(cid)) {
            // A reused id still has to be set on the message.
            generate = true;
        } else {
            Payload<? extends M> requestMessage = send.getMessage();
            if (!generate) {
                // With autoGenerate off the request is expected to carry its own id, read through
                // the nested scheme from the extracted part.
                cid = this.getRequestCorrelationId(ctx, requestMessage);
                if (StrUtil.isEmpty(cid)) {
                    // Can't ask for not generate and not provide!
                    logger.warn("Unable to obtain a correlation ID from payload");
                    generate = true;
                }
            }
            // Reached with an empty id either because autoGenerate is on or because the request
            // lookup found nothing.
            if (StrUtil.isEmpty(cid)) {
                cid = this.manualValue.getValueInstance();
                if (StrUtil.isEmpty(cid)) {
                    // The raw Payload cast bridges the wildcard type of the extracted part to the
                    // nested scheme's type parameter.
                    cid = scheme.generateRequestCorrelationId(ctx, (Payload) getPayloadForScheme(ctx, scheme, requestMessage));
                    if (StrUtil.isEmpty(cid)) {
                        // Fall back to generating the id from the full message.
                        cid = this.generateRequestCorrelationId(ctx, requestMessage);
                    }
                }
            }
        }

        // Automatically set the id on the sender if necessary.
        if (send != null && generate) {
            // The id goes into the extracted part, the whole message is rebuilt, and the rebuilt
            // message replaces the send operation's message.
            Payload<? extends M> requestPayload = send.getMessage();
            requestPayload = this.setRequestCorrelationId(ctx, requestPayload, cid);
            if (requestPayload != null) {
                send.setMessage(requestPayload);
            } else {
                // No part could hold the id, so it is neither stored for reuse nor given to the
                // filter; a null cid then leaves the filter's id to postConfigureReceiveOperation.
                reuseIt = false;
                cid = null;
            }
        }

        // Store the cid for potential use in a later iteration.
        if (reuseIt) {
            // Stored only when reuse is on and the id was placed; the next call reads it back and
            // skips the whole lookup.
            exec.setStateValue(PROP_CORRELATIONID, cid, false);
        }

        // Set up the receive selector if necessary.
        if (receive != null) {
            // Put a filter for the correlation id between the receiver and its listener.
            Asset<? extends AsyncMessageReceiver<M, D>> asyncReceiver = receive.getAsyncReceiverAsset();
            // The filter gets this wrapper, not the nested scheme, together with the chosen id,
            // which may still be null here.
            AsyncMessageFilterAsset<M, D> filter = new AsyncMessageFilterAsset<M, D>();
            filter.setCorrelationScheme(this);
            filter.setCorrelationId(cid);
            // Read before the rewiring below; the scope loop further down walks this list.
            List<Asset<? extends AsyncMessageSource<M, D>>> sourceAssets = ((AsyncMessageReceiverAsset<M, D>)asyncReceiver).getMessageSourceAssets();
            Asset<? extends AsyncMessageSource<M, D>> listener = receive.getAsyncListenerAsset();
            ((AsyncMessageReceiverAsset<M, D>)asyncReceiver).removeMessageSourceAsset(listener);
            // After these three steps messages flow from the listener into the filter and from the
            // filter into the receiver, so the listener no longer feeds the receiver directly.
            filter.addMessageSourceAsset(listener);
            ((AsyncMessageReceiverAsset<M, D>)asyncReceiver).addMessageSourceAsset(filter);

            // Taken before any scope is changed, so the filter can inherit the receiver's
            // configured scope.
            final RuntimeScope desiredReceiverScope = AssetUtils.getAssetInfo(asyncReceiver).getRuntimeScope();
            // For a temporary receive step only the filter's scope is set; the receiver and its
            // sources keep theirs.
            if (receive.isTemp()) {
                // The filter takes the receiver's original scope.
                AssetUtils.getAssetInfo(filter).setRuntimeScope(desiredReceiverScope);
            } else {
                // Turn off the scope for the receive operation itself.
                receive.setRuntimeScope(RuntimeScope.NONE);
                // postConfigureReceiveOperation later finds the runtime at the filter's scope to
                // set the id, so here the filter takes the receiver's original scope and the
                // receiver itself is narrowed to STEP.
                if (cid == null) {
                    // No id yet; it is set on the filter once the message has been sent.
                    AssetUtils.getAssetInfo(filter).setRuntimeScope(desiredReceiverScope);
                    // The receiver's former sources are kept global.
                    for (final Asset<? extends AsyncMessageSource<M, D>> source : sourceAssets) {
                        AssetUtils.getAssetInfo(source).setRuntimeScope(RuntimeScope.GLOBAL);
                    }
                    AssetUtils.getAssetInfo(asyncReceiver).setRuntimeScope(RuntimeScope.STEP);
                } else {
                    // A known id fixes the filter at GLOBAL; the receiver's scope then follows the
                    // reuse setting, which still matches the local reuseIt, because reuseIt is
                    // only cleared together with cid.
                    AssetUtils.getAssetInfo(filter).setRuntimeScope(RuntimeScope.GLOBAL);

                    // Keep the receiver for the whole model when the id is reused.
                    AssetUtils.getAssetInfo(asyncReceiver).setRuntimeScope(this.isReuseCorrelationId() ? RuntimeScope.MODEL : RuntimeScope.STEP);
                }
            }
            // Without an id the filter is configured in postConfigureReceiveOperation.
            if (cid == null) {
                // Saved so that the next postConfigureReceiveOperation can read the id from the
                // sent message and set it on this filter.
                exec.setStateValue(PROP_DELAYEDRECEIVECONFIGURE, filter, false);
            }
        }
    }

    /**
     * Nothing to do after evaluation; the result is always true.
     */
    @Override
    public boolean postEvaluateOperations(final AssetContext ctx, final TestExec exec, final RuntimeOperation<M> sendOperation, final RuntimeOperation<M> receiveOperation, @Nullable final ProgressCallback progress) throws LisaException {
        return true;
    }

    @Override
    public void postConfigureReceiveOperation(final AssetContext ctx, @Nullable final TestExec testExec, final RuntimeOperation<M> receiveOperation, final Payload<? extends M> sendMessage, @Nullable final ProgressCallback progress) throws LisaException {
        // Without a TestExec there is no state that could hold a pending filter, so there is
        // nothing to configure.
        if (testExec == null) {
            return;
        }
        final AsyncMessageFilterAsset<M, D> filter = (AsyncMessageFilterAsset<M, D>)testExec.getStateValue(PROP_DELAYEDRECEIVECONFIGURE);
        if (filter != null) {
            // Removed before use, so each pending filter is configured at most once, even when no
            // id can be read.
            testExec.removeState(PROP_DELAYEDRECEIVECONFIGURE);
            // The id is read from the sendMessage argument through the nested scheme on its
            // extracted part.
            final String cid = this.getRequestCorrelationId(ctx, sendMessage);
            if (cid != null) {
                // Find the runtime at the filter's actual scope and set the id on the open filter.
                final RuntimeScope actualScope = AssetUtils.getActualRuntimeScope(ctx, filter, ((MessagingReceiveOperation<M, D>)receiveOperation).getAsyncReceiverAsset());
                AssetRuntime runtime;
                // Walks from the current runtime up through its parents to the first one whose
                // scope does not compare below the filter's actual scope: a runtime that compares
                // lower is skipped for its parent, and the search stops at the first equal or
                // higher one. When none qualifies, runtime ends null and the id is not set.
                for (runtime = ctx.getAssetRuntime(); runtime != null && runtime.getRuntimeScope().compareTo(actualScope) < 0; runtime = runtime.getParent()) {
                    // No-op
                }
                if (runtime != null) { 
                    // The filter asset is opened in that runtime to reach its live instance, and
                    // closed in the finally block even if setting the id throws.
                    AsyncMessageFilter<M, D> runtimeFilter = runtime.openAsset(ctx, filter, null);
                    try {
                        runtimeFilter.setCorrelationId(cid);
                    } finally {
                        runtime.closeAsset(ctx, filter, runtimeFilter, null);
                    }
                }
            } else {
                // The pending filter has already been removed from state, so it stays without an
                // id.
                logger.warn("Unable to obtain a correlation ID from payload after it was sent");
            }
        }
    }

    @Override
    public boolean postEvaluateSendOperation(AssetContext ctx, TestExec testExec, Payload<? extends M> receivedPayload, RuntimeOperation<M> sendOperation, @Nullable ProgressCallback progress) throws LisaException {
        Payload<? extends M> newSendPayload;
        // Service side: receivedPayload is the incoming request, and the send operation's current
        // message is the response about to go out.
        Payload<? extends M> sendPayload = ((MessagingOperation<M, D>)sendOperation).getMessage();
        // For example, if generateResponseCorrelationId yields 'X', then 'X' is written into the
        // response's extracted part and the rebuilt message replaces the send message.
        String cid = this.generateResponseCorrelationId(ctx, receivedPayload, sendPayload);
        // Returns false and leaves the send message unchanged when no id was produced or the
        // response has no part that can hold it.
        if (cid != null && (newSendPayload = this.setResponseCorrelationId(ctx, sendPayload, cid)) != null) {
            ((MessagingOperation<M, D>)sendOperation).setMessage(newSendPayload);
            return true;
        }
        return false;
    }

    @Override
    public String getRequestCorrelationId(final AssetContext ctx, final Payload<? extends M> requestMessage) throws LisaException {
        final CorrelationScheme<Object> scheme = this.scheme.getOperation();
        // Null both when no nested scheme is set and when the message has no extractable part.
        if (scheme == null) {
            return null;
        }

        Payload<?> requestPayload = getPayloadForScheme(ctx, scheme, requestMessage);
        return requestPayload == null ? null : scheme.getRequestCorrelationId(ctx, requestPayload);
    }

    @Override
    public Payload<? extends M> setRequestCorrelationId(final AssetContext ctx, final Payload<? extends M> requestMessage, final String correlationId) throws LisaException {
        final CorrelationScheme<Object> scheme = this.scheme.getOperation();

        // A null part returns null, which linkEvaluateOperations takes to mean that the id could
        // not be placed.
        Payload<?> requestPayload = getPayloadForScheme(ctx, scheme, requestMessage);
        if (requestPayload == null) {
            return null;
        }
        requestPayload = scheme.setRequestCorrelationId(ctx, requestPayload, correlationId);

        return setPayloadOnMessage(ctx, requestMessage, requestPayload);
    }

    @Override
    public String getResponseCorrelationId(AssetContext ctx, Payload<? extends M> responseMessage) throws LisaException {
        final CorrelationScheme<Object> scheme = this.scheme.getOperation();
        if (scheme == null) {
            return null;
        }

        Payload<?> responsePayload = getPayloadForScheme(ctx, scheme, responseMessage);
        return responsePayload == null ? null : scheme.getResponseCorrelationId(ctx, responsePayload);
    }

    @Override
    public Payload<? extends M> setResponseCorrelationId(AssetContext ctx, Payload<? extends M> responseMessage, String correlationId) throws LisaException {
        final CorrelationScheme<Object> scheme = this.scheme.getOperation();

        // Same extract, set and reinsert steps as setRequestCorrelationId, applied by
        // postEvaluateSendOperation to the outgoing response.
        Payload<?> responsePayload = getPayloadForScheme(ctx, scheme, responseMessage);
        if (responsePayload == null) {
            return null;
        }
        responsePayload = scheme.setResponseCorrelationId(ctx, responsePayload, correlationId);
        
        return setPayloadOnMessage(ctx, responseMessage, responsePayload);
    }

    /**
     * Shows the nested scheme; String.valueOf yields the text null when none is set.
     */
    @Override
    public String toString() {
        return String.valueOf(getCorrelationScheme());
    }
}
