/*
 * Records traffic between a client and a service by listening for requests and responses on
 * separate receivers, pairing each request with the responses that belong to it, and handing each
 * pair to a recording callback. Configuration lives in spec parameters: a map of named request
 * receive operations, a map of named response send operations each with an optional correlation
 * scheme, and limits for response count and timeout, all editable through the editor plugin built
 * here. startRecording turns every configured operation into a receiver inside one multi-receive
 * operation, tagging names with a request or response prefix, and runs it on a RecorderRunnable
 * thread until stopRecording. That thread keeps time-ordered tables of pending requests and
 * unmatched responses, matching by correlation id when a response has a scheme and by received
 * time otherwise. It submits a transaction when it reaches the response limit or times out, or, if
 * it has at least one response, when the thread ends.
 */
package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetContextFactory;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecMap;
import com.obvelor.lisa.asset.spec.SpecMapKeyPayload;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecOperationMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.payload.MessagePayload;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.messaging.correlation.AbstractPayloadCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GUID;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOutOfBandMessagingRecorder<M, D, S extends MessagingOperation<M, D>, R extends MessagingReceiveOperation<M, D>, MS extends AbstractMultiSendOperation<M, D, S>, MR extends AbstractMultiReceiveOperation<M, D, R>>
extends AbstractSpecOperation<M>
implements MessagingRecorder<M, D, S, R, MS, MR> {
    private static final Logger log = LoggerFactory.getLogger(AbstractOutOfBandMessagingRecorder.class);

    /**
     * Prefixes added to receiver names in startRecording so the recorder thread can tell whether a
     * message came from a request or a response receiver; run strips them again, e.g.
     * "__RQST__Request 1" becomes "Request 1".
     */
    private static final String REQUEST_PFX = "__RQST__";
    private static final String RESPONSE_PFX = "__RSP__";

    /* *********************************************

        MEMBER VARIABLES

    ******************************************************/
    //patterns passed in from child class
    private final SpecOperation<M, S> specResponse ;
    /**
     * Together with specResponse just above, these are the template specs for a response operation
     * and its correlation scheme; each ResponseData clones both in its constructor, so entries in
     * responseMap never share a spec instance.
     */
    private final SpecOperation<M, CorrelationScheme<M>> specCorrelationScheme;
    /**
     * Named request receive operations; each becomes one receiver at recording time, keyed by a
     * generated name or a custom one.
     */
    protected final SpecOperationMap<M, R> requestMap;
    /**
     * Named response entries, each a ResponseData holding a send operation and an optional
     * correlation scheme.
     */
    protected final SpecOperationMap<M, ResponseData<M, D, S>> responseMap;
    /**
     * Holds a key of responseMap, linked as its source map in the constructor, and is returned by
     * getUnknownResponseOperationName.
     */
    protected final SpecMapKeyPayload unknownResponse = (SpecMapKeyPayload) AbstractProxyMessagingRecorder.FIELD_SPEC_UNKNOWN_RESPONSE.cloneMetaData();

    //maximum number of responses to collect for the same request
    protected final SpecPayload<Integer> maxResponses = AbstractPassthroughOperation.FIELD_SPEC_MAXRESPONSES.cloneMetaData();
    //scopes
    protected final SpecPayload<RuntimeScope> requestScope = AbstractProxyMessagingRecorder.FIELD_SPEC_REQUEST_SCOPE.cloneMetaData();
    /**
     * Together with requestScope above, these scopes are applied to the operations built by
     * buildListenOperation and buildRespondOperation.
     */
    protected final SpecPayload<RuntimeScope> responseScope = AbstractProxyMessagingRecorder.FIELD_SPEC_RESPONSE_SCOPE.cloneMetaData();

    //maximum time (in seconds) to wait for responses before submitting the transaction
    //along with whatever responses were found (if any)
    protected final SpecPayload<Long> timeout = AbstractProxyMessagingRecorder.FIELD_SPEC_TIMEOUT.cloneMetaData();

    /**
     * Exposed by getAssetContextFactory; startRecording and the recorder thread look up their
     * contexts through DefaultAssetContextFactory instead.
     */
    private final AssetContextFactory assetContextFactory;
    /**
     * The recorder started by startRecording; null when none is running, and cleared by
     * stopRecording only after its thread has been joined.
     */
    private AbstractOutOfBandMessagingRecorder<M, D, S, R, MS, MR>.RecorderRunnable recorder;

    /* *********************************************

        ABSTRACT METHODS

    ******************************************************/
    /*
     * create a MessagingReceiveOperation that can listen
     * for messages matching the given receive operation
     */
    protected abstract R createReceiver(AssetContext ac, TestExec te, R recvOp)
    throws LisaException;

    /*
     * given a Payload returned from the Receiver, return the original
     * msg payload - this is necessary because the Receiver modifies
     * the original payload when it was received from the responding service.
     * in some cases, we may simply be able to return the same payload that
     * was passed in - but what's returned here is what will be passed to the
     * recorder.
     */
    protected abstract Payload<? extends M> getOriginalPayload(AssetContext ac, Payload<? extends M> rspPayload)
    throws LisaException;

    /*
     * return a new AbstractPayloadCorrelationScheme
     */
    protected abstract AbstractPayloadCorrelationScheme<M, D> createPayloadCorrelationScheme();

    /*
     * return a new MessagingReceiveOperation that will
     * be configured by the UI to match a request
     */
    protected abstract R createReceiveOperation();

    /*
     * return a new MessagingOperation that will
     * be configured by the UI to match a response
     */
    protected abstract S createSendOperation();


    /*
     * create a MultiReceiveOperation
     */
    protected abstract MR createMultiReceiveOperation();

    /*
     * create a MultiSendOperation
     */
    protected abstract MS createMultiSendOperation();

    /* *********************************************

        CONSTRUCTORS

    ******************************************************/
    protected AbstractOutOfBandMessagingRecorder(
            final SpecOperation<M, R> specRequest,
            final SpecOperation<M, S> specResponse,
            final SpecOperation<M, CorrelationScheme<M>> specCorrelationScheme) {
        // Delegates with the shared default asset context factory.
        this(DefaultAssetContextFactory.getInstance(), specRequest, specResponse, specCorrelationScheme);
    }

    protected AbstractOutOfBandMessagingRecorder(AssetContextFactory asf,
            final SpecOperation<M, R> specRequest,
            final SpecOperation<M, S> specResponse,
            final SpecOperation<M, CorrelationScheme<M>> specCorrelationScheme) {
        this.assetContextFactory = asf;
        this.specCorrelationScheme = specCorrelationScheme;
        this.specResponse = specResponse;

        //take the request, the response and the correlation scheme specs and create maps with them.
        requestMap = new SpecOperationMap<M, R>(
                "RequestOps",
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.2"),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.3"),
                Spec.CATEGORY_BASIC) {
            @Override
            public String generateKey(AssetContext context, TemplateEntry<M, R> key, SpecOperation<M, R> parameter, final int editorMapSize) {
                // editorMapSize counts the entries already present, so an empty map yields
                // "Request 1" and a map with two entries yields "Request 3".
                return "Request " + (editorMapSize + 1);
            }
        };
        // Every request entry must carry an operation, and users may type their own keys instead
        // of the generated ones.
        specRequest.setRequiresValue(true);
        requestMap.setAllowCustomKeys(true);
        requestMap.addTemplate(specRequest);
        requestMap.setKeySpec(new AbstractSpecImpl( ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.16"), Spec.CATEGORY_BASIC));

        responseMap = new SpecOperationMap<M, ResponseData<M, D, S>>(
                "ResponseOps",ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.6"),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.7"),
                Spec.CATEGORY_BASIC) {
            @Override
            public String generateKey(AssetContext context, TemplateEntry<M, ResponseData<M, D, S>> key,
                    SpecOperation<M, ResponseData<M, D, S>> parameter, final int editorMapSize) {
                // Same numbering as requests: an empty map yields "Response 1".
                return "Response " + (editorMapSize + 1);
            }
        };

        // Template for responseMap values; createNewInstance builds each new entry from the outer
        // class's response and correlation scheme specs, so every entry is a ResponseData rather
        // than a bare send operation.
        SpecOperation<M, ResponseData<M, D, S>> specResponseData = new SpecOperation<M, ResponseData<M, D, S>>(
                "Response",
                getType(),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.AbstractOutOfBandMessagingRecorder.str.0"),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.AbstractOutOfBandMessagingRecorder.str.1"),
                Spec.CATEGORY_BASIC,
                ResponseData.class) {
            @Override
            protected ResponseData<M, D, S> createNewInstance() {
                return new ResponseData<M, D, S>(AbstractOutOfBandMessagingRecorder.this.specResponse, AbstractOutOfBandMessagingRecorder.this.specCorrelationScheme);
            }
        };

        specResponseData.setRequiresValue(true);
        responseMap.setAllowCustomKeys(true);
        responseMap.addTemplate(specResponseData);
        // The response map must keep at least one entry.
        responseMap.setMinimumSize(1);
        responseMap.setKeySpec(new AbstractSpecImpl( ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.17"), Spec.CATEGORY_BASIC));

        //set the source map of the unknownResponse SpecMapKeyPayload
        unknownResponse.setSourceMap(responseMap);
    }

    public AssetContextFactory getAssetContextFactory() {
        return assetContextFactory;
    }

    /*
     * the editable parameters, in display order
     */
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The editor shows parameters in this order; the separator rule in getEditorPlugin puts
        // titles at requestScope and unknownResponse, splitting the list into sections.
        return Arrays.asList(
                requestMap,
                requestScope,
                responseMap,
                unknownResponse,
                maxResponses,
                timeout,
                responseScope);
    }


    /* *********************************************

        LOCAL CLASSES

     ******************************************************/
    /**
     * holds a response operation together with its optional
     * correlation scheme
     */
    public static class ResponseData<M, D, S extends MessagingOperation<M, D>> extends AbstractSpecOperation<M> {

        /**
         * Metadata clones made in the constructor, so setting a value here affects only this
         * entry.
         */
        private final SpecOperation<M, S> proxyResponse;
        private final SpecOperation<M, CorrelationScheme<M>> scheme;

        public ResponseData(SpecOperation<M, S> startResponse, SpecOperation<M, CorrelationScheme<M>> startScheme) {
            this.proxyResponse = startResponse.cloneMetaData();
            this.scheme = startScheme.cloneMetaData();
        }

        @Override
        protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
            return Arrays.<SpecParameter<?, ?>>asList(proxyResponse, scheme);
        }

        public void setResponse(S resp) {
            proxyResponse.setValue(resp);
        }

        public S getResponse() {
            return proxyResponse.getValue();
        }

        public void setCorrelationScheme(CorrelationScheme<M> scheme) {
            this.scheme.setValue(scheme);
        }

        public CorrelationScheme<M> getCorrelationScheme() {
            return scheme.getValue();
        }

        @Override
        public Operation<M> deepClone() {
            // Builds a new entry from this entry's own specs, which the constructor clones again,
            // and hands it to copyTo.
            return super.copyTo(new ResponseData<M, D, S>(proxyResponse, scheme));
        }

        @Override
        public String getType() {
            // Reports the first type listed by the response spec as this operation's type.
            return proxyResponse.getTypes().iterator().next();
        }

        @Override
        public void setName(String name) {
            // Keeps the wrapped send operation's name in step with the entry's name; a response
            // must already be set, since getResponse is used directly.
            super.setName(name);
            getResponse().setName(name);
        }

    }

    /**
     * builds the editor, adding a default request and response when editable
     * and rules for nested display and section separators
     */
    @Override
    protected PayloadEditorPlugin getEditorPlugin(final AssetContext assetContext, final boolean readOnly) {
        // populate request and response with empty objects so we can map things in the UI
        if (!readOnly) {
            // Editing needs at least one entry in each map; since generateKey is given size 0, the
            // defaults are named "Request 1" and "Response 1".
            if (requestMap.isEmpty()) {
                addRequest(requestMap.generateKey(assetContext, null, null, 0), createReceiveOperation());
            }
            if (responseMap.isEmpty()) {
                // The default response has no correlation scheme, so at recording time it is
                // matched by time.
                addResponse(responseMap.generateKey(assetContext, null, null, 0), createSendOperation(), null);
            }
        }

        // The cast assumes the superclass editor is a SpecPayloadEditorPluginImpl, which provides
        // addListener and getRuleSet.
        SpecPayloadEditorPluginImpl editor = (SpecPayloadEditorPluginImpl) super.getEditorPlugin(assetContext, readOnly);

        //make sure we get updated if the unknownResponse field spec changes
        //(since it is of type SpecMapKeyPayload we don't get updated automatically)
        final SpecMapKeyPayload unknownResponse = this.unknownResponse;
        editor.addListener(new SpecMapKeyPayload.SyncListener(unknownResponse, editor));

        //rule to nicely stack the request maps - i.e. put the arguments in a nested grid
        //instead of having the name of the arg off to the left and the entire argument below the name
        editor.getRuleSet().appendDisplayRule(new GridDisplayRule() {
            public GridDisplayMode getDisplayMode(SpecParameter param,
                    SpecParameterContainer container,
                    @Nullable GridDisplayMode previousResult) {
                // A parameter already hidden by an earlier result stays hidden; only visible
                // operations and maps are switched to embedded.
                if (previousResult == GridDisplayMode.NONE) {
                    return previousResult;
                }

                if (param instanceof SpecOperation || param instanceof SpecMap) {
                    return GridDisplayMode.EMBEDDED;
                }
                return previousResult;
            }
        });

        editor.getRuleSet().appendDisplayRule(new AbstractProxyMessagingRecorder.RecorderFieldHidingDisplayRule());

        // Add a rule that separates parameter categories
        editor.getRuleSet().appendSeparatorRule(new GridSeparatorRule() {
            public GridSeparator getSeparator(SpecParameterContainer container, @Nullable SpecParameter param, Position position, GridDisplayMode displayMode, @Nullable GridSeparator previousResult) {
                if (param != null) {
                    // Two titled separators mark section starts, one at the request scope field
                    // and one at the unknown-response field; every other parameter keeps the
                    // earlier result.
                    if (requestScope.getTag().equals(param.getTag())) {
                        return AssetEditorUtils.makeCustomTitleSeparator(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.20"));
                    } else if (unknownResponse.getTag().equals(param.getTag())) {
                        return AssetEditorUtils.makeCustomTitleSeparator(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.14"));
                    }
                }
                return previousResult;
            }
        });

        return editor;
    }

    /* *********************************************

        CONVENIENCE METHODS

     **************************************************************/

    public void addRequest(String opName, R op) {
        requestMap.setValue(opName, op);
    }

    public void addResponse(String opName, S op, @Nullable CorrelationScheme<M> scheme) {
        // Wraps the send operation and scheme in a fresh ResponseData built from the templates; a
        // null scheme makes this response match by time while recording.
        ResponseData<M, D, S> rd = new ResponseData<M, D, S>(specResponse, specCorrelationScheme);
        rd.setResponse(op);
        rd.setCorrelationScheme(scheme);
        responseMap.setValue(opName, rd);
    }

    public Set<String> getRequestOperationNames() {
        return requestMap.getKeys();
    }

    public Set<String> getResponseOperationNames() {
        return responseMap.getKeys();
    }

    public R getRequestReceiveOperation(String reqName) {
        return requestMap.getValue(reqName);
    }

    public S getResponseSendOperation(String rspName) {
        ResponseData<M, D, S>  rd = responseMap.getValue(rspName);
        // Returns null when no entry has that name.
        return (null == rd) ? null : rd.getResponse();
    }

    public ServiceCorrelationScheme<M> getResponseCorrelationScheme(String rspName) {
        ResponseData<M, D, ?> rd = responseMap.getValue(rspName);
        // Null when the name is unknown or the entry has no scheme; the recorder thread treats
        // null as "match by time".
        if (null == rd || null == rd.getCorrelationScheme()) {
            return null;
        }
        CorrelationScheme<M> scheme = rd.getCorrelationScheme();
        // Service schemes are returned as they are; any other scheme is wrapped in a new payload
        // correlation scheme from the subclass, so each call for such a scheme creates a new
        // wrapper.
        if (scheme instanceof ServiceCorrelationScheme) {
            return (ServiceCorrelationScheme<M>) scheme;
        } else {
            AbstractPayloadCorrelationScheme<M, D> s = createPayloadCorrelationScheme();
            s.setCorrelationScheme(scheme);
            return s;
        }
    }


    /* *********************************************

        INTERFACE IMPLEMENTATION

    ******************************************************/
    public void setMaxResponses(int i) {
        maxResponses.setValueInstance(Integer.valueOf(i));
    }

    public int getMaxResponses() {
        // Zero or less means no limit: transactions then wait for the timeout or the end of
        // recording.
        return maxResponses.getValueInstance();
    }

    public void setTimeout(long t) {
        timeout.setValueInstance(Long.valueOf(t));
    }

    /**
     * In seconds; zero or less disables timeouts in PendingTransaction.isTimedOut.
     */
    public long getTimeout() {
        return timeout.getValueInstance();
    }

    public void setUnknownResponse(String opName) {
        unknownResponse.setValueInstance(opName);
    }

    public String getUnknownResponse() {
        return unknownResponse.getValueInstance();
    }

    @Override
    public MR buildListenOperation() {
        // Unlike startRecording, this adds the configured request operations directly under their
        // own names, with no prefix, cloning or receiver wrapping.
        final MR listenOp = createMultiReceiveOperation();

        for (String opName : getRequestOperationNames()) {
            listenOp.addReceiveOperation(opName, getRequestReceiveOperation(opName), null);
        }
        listenOp.setRuntimeScope(requestScope.getValueInstance());

        return listenOp;
    }

    @Override
    public MS buildRespondOperation() {
        MS forwardOp = createMultiSendOperation();
        for (String opName : getResponseOperationNames()) {
            // Each response goes in with its scheme, wrapped by getResponseCorrelationScheme when
            // it is not a service scheme, or null when none is set.
            forwardOp.addSendOperation(opName, getResponseSendOperation(opName), false, getResponseCorrelationScheme(opName));
        }
        forwardOp.setRuntimeScope(responseScope.getValueInstance());

        return forwardOp;
    }

    @Override
    public String getUnknownResponseOperationName() {
        return getUnknownResponse();
    }

    /* *********************************************

        MessagingRecorder Interface

    ******************************************************/

    @Override
    public Map<String, Object> getExtraRequestMetaData(AssetContext ac, String opName, Payload<? extends M> payload) {
        // No extra metadata is added for requests; the same holds for responses below.
        return null;
    }

    @Override
    public Map<String, Object> getExtraResponseMetaData(AssetContext ac, String opName, Payload<? extends M> payload) {
        return null;
    }

    @Override
    public void startRecording(final TestExec testExec, MessagingRecorder.MessagingRecordingCallback<M, D> recordingCallback)
    throws LisaException {
            //grab the asset context
            AssetContext ctx = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).getStepContext(testExec);

        //set up opMap
            MR mro = createMultiReceiveOperation();
            // Each request operation is deep-cloned before evaluate so the configured operation
            // stays untouched, then wrapped by the subclass in a receiver registered under
            // REQUEST_PFX plus its name.
            for (String requestName : getRequestOperationNames()) {
                R ro = getRequestReceiveOperation(requestName);
                R tro = (R) ro.deepClone();
                tro.evaluate(ctx, testExec, null);
                mro.addReceiveOperation(REQUEST_PFX + requestName, createReceiver(ctx, testExec, tro), null);
            }

            for (String responseName : getResponseOperationNames()) {
                S so = getResponseSendOperation(responseName);
                S tso = (S) so.deepClone();
                tso.evaluate(ctx, testExec, null);
                // A response is recorded by listening for it, so the evaluated send operation is
                // turned into a receive operation before being wrapped in a receiver under
                // RESPONSE_PFX.
                R ro = (R) tso.toReceiveOperation();
                mro.addReceiveOperation(RESPONSE_PFX + responseName, createReceiver(ctx, testExec, ro), null);
            }

            // prepare the mro
            MR mroClone = (MR) mro.deepClone();
            // The assembled operation is cloned once more and only prepared here; the recorder
            // thread executes this prepared clone on every pass.
            mroClone.evaluate(ctx, testExec, null);
            mroClone.executePrepareOnly(ctx, testExec, null);

            // create the new testExec
            boolean ok = false;
            // The recording runs under its own TestExec, named by a fresh GUID and seeded with the
            // caller's state values, so stopSoon and endTest in the thread act on it rather than
            // on the caller's.
            String instance = GUID.newGUID();
            try {
                TestExec recordTestExec = new TestExec(testExec.getTestCase(),
                    null, null, 0, 0, instance, null, null);
                recordTestExec.setStateValues(testExec.getAllState(),false);

                // create the thread
                recorder = new RecorderRunnable(recordingCallback, recordTestExec, mroClone);
            recorder.start();
            ok = true;
            }
            finally {
                // If anything above throws, ok stays false and stopRecording stops and joins
                // whatever recorder is set.
                if (!ok) {
                this.stopRecording();
                }
            }
        }

    // stops the recording
    @Override
    public void stopRecording() {
        // Does nothing when no recorder is set, so repeated calls are harmless.
        if (null != recorder) {
            // stop asks the test to end soon and interrupts the thread; the join below waits for
            // run to finish its cleanup, which submits pending transactions.
            recorder.stop();

            try {
                // An interrupt while waiting is passed on to the caller; the reference is cleared
                // only once the recorder thread has ended.
                recorder.waitForStopped();
                recorder = null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // inner class to provide a runnable based recording mechanism
    private class RecorderRunnable implements Runnable {
        /**
         * Receives arrival notices, errors and finished transactions.
         */
        private final MessagingRecordingCallback<M, D> callback;
        private final TestExec testExec;
        /**
         * The prepared multi-receive operation, executed once per loop pass.
         */
        private final MR listenOp;
        /**
         * Null until start and again after waitForStopped; read and written only under this
         * object's lock.
         */
        private Thread recorderThread;
        /**
         * Step context of the recording TestExec, opened in the constructor and closed in run's
         * finally block.
         */
        private AssetContext context;

        // a comparator to help maintain a list of transactions and responses
        // in time order
        // Note: objects with the same timestamp are kept
        // as different entries in the list.
        private final Comparator<UnmatchedResponse> responseComparator = new Comparator<UnmatchedResponse>() {
            @Override
            public int compare(UnmatchedResponse o1, UnmatchedResponse o2) {
                long o1Millis = o1.getAsyncMessage().getReceivedTime();
                long o2Millis = o2.getAsyncMessage().getReceivedTime();
                long diff = o1Millis - o2Millis;
                // Ties are broken by identity hash code instead of returning 0, because the
                // TreeMaps below would otherwise treat two responses received in the same
                // millisecond as one key. Example: both at 5000 ms give diff 0, so their hash
                // codes decide the order.
                return (diff < 0 ? -1 : (diff > 0 ? 1 : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2))));
            }
        };
        /**
         * Each map stores every entry as both key and value, acting as a set sorted by received
         * time, so iteration always starts with the oldest. Responses with a correlation scheme go
         * in the first map, the rest in the second.
         */
        private final Map<UnmatchedResponse, UnmatchedResponse> correlatedResponses =
            new TreeMap<AbstractOutOfBandMessagingRecorder<M, D, S, R, MS, MR>.UnmatchedResponse, AbstractOutOfBandMessagingRecorder<M, D, S, R, MS, MR>.UnmatchedResponse>(responseComparator);
        private final Map<UnmatchedResponse, UnmatchedResponse> unCorrelatedResponses =
            new TreeMap<AbstractOutOfBandMessagingRecorder<M, D, S, R, MS, MR>.UnmatchedResponse, AbstractOutOfBandMessagingRecorder<M, D, S, R, MS, MR>.UnmatchedResponse>(responseComparator);

        /**
         * Pending requests, ordered by the request's received time with an identity-hash tie
         * break, so earlier requests are offered responses first.
         */
        private final Map<PendingTransaction, PendingTransaction> pendingTransactions =
            new TreeMap<PendingTransaction, PendingTransaction>(new Comparator<PendingTransaction>() {
                @Override
                public int compare(PendingTransaction o1, PendingTransaction o2) {
                    long o1Millis = o1.getRequest().getReceivedTime();
                    long o2Millis = o2.getRequest().getReceivedTime();
                    long diff = o1Millis - o2Millis;

                    // equal timestamps are resolved by identity hashcode
                    return (diff < 0 ? -1 : (diff > 0 ? 1 : System.identityHashCode(o1) - System.identityHashCode(o2)));
                }
            });

        /**
         * The context comes from the recording TestExec passed in, and run closes it for that same
         * TestExec.
         */
        private RecorderRunnable(MessagingRecordingCallback<M, D> recordingCallback, TestExec tExec, MR lOp) {
            callback = recordingCallback;
            testExec = tExec;
            listenOp = lOp;

            // grab the asset context
            // we'll reference the same context through out the life of the listener thread operation
            context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).getStepContext(testExec);
        }

        /**
         * Synchronized and idempotent: a second call while the thread exists starts nothing.
         */
        public synchronized void start() throws LisaException {
            if (null == recorderThread) {
                recorderThread = new Thread(this, "Recorder: " + testExec.getInstance());
                recorderThread.start();
            }
        }

        public synchronized void stop() {
            if (null != recorderThread) {
                // stopSoon is checked at the end of each loop pass, and the interrupt is seen by
                // the loop condition.
                testExec.stopSoon();
                recorderThread.interrupt();
            }
        }

        /**
         * Joins the thread and clears it so a later start could create a new one; an interrupt
         * while joining leaves the thread reference in place.
         */
        public synchronized void waitForStopped() throws InterruptedException {
            if (null != recorderThread) {
                recorderThread.join();
                recorderThread = null;
            }
        }

        @Override
        public void run() {
            // this is the main thread loop that will pick up request
            // and response operations and pass them into the recording
            // system

            try {
                // The loop also ends on a receive error, a missing payload or original payload, or
                // when the test is ending or asked to stop soon; every exit passes through the
                // finally block below.
                while (!Thread.currentThread().isInterrupted()) {
                    // each execution of the multi-receive operation returns once one
                    // of the request or response receivers has received a message;
                    // the operation name and payload of that message are left in
                    // the test state

                    try {
                        testExec.setLastResponse(null);
                        listenOp.execute(context, testExec, null);
                    } catch (InterruptedLisaException e) {
                        // Interruptions go to the outer handler, which reports them only when no
                        // stop was requested.
                        throw e;
                    } catch (LisaException e) {
                        // Reported here with its own message, so the loop just ends instead of
                        // passing the error to the outer handler.
                        callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.0"), e, null, false);
                        break;
                    }

                    // The name read here still carries REQUEST_PFX or RESPONSE_PFX from
                    // startRecording.
                    String opName = (String) testExec.getStateValue("LASTRESPONSEOPERATIONNAME");
                    Payload<? extends M> rsp = (Payload<? extends M>) testExec.getStateValue("LASTRESPONSEPAYLOAD");

                    // A missing payload ends recording rather than skipping this pass.
                    if (null == rsp) {
                        // no message payload was received
                        break;
                    }

                    // The subclass maps the received payload back to the message as originally
                    // sent; a null result ends recording.
                    Payload<? extends M> originalPayload = getOriginalPayload(context, rsp);
                    if (null == originalPayload) {
                        // no original payload available for the received message
                        break;
                    }

                    //clone the payload just in case someone does something destructive to it
                    originalPayload = (Payload<? extends M>) originalPayload.deepClone();

                    if (log.isDebugEnabled()) {
                        log.debug("request opName: {}", opName);
                    }
                    // The prefix decides the direction; the stripped name is the key from
                    // requestMap or responseMap, e.g. "__RSP__Response 1" gives "Response 1",
                    // which later selects that response's correlation scheme.
                    if (opName.startsWith(REQUEST_PFX)) {
                        String realOpName = opName.substring(REQUEST_PFX.length());
                        if (log.isDebugEnabled()) {
                            log.debug("processing request for opName: {}", realOpName);
                        }
                        // The callback is told of each message as it arrives, before any matching.
                        callback.requestReceived(realOpName);
                        // The timestamp from getPayloadTimestamp is what orders this message in
                        // the pending and response tables and drives time matching.
                        AsyncMessage<M, D> request = new AsyncMessage<M, D>(realOpName, originalPayload,
                                                                            getPayloadTimestamp(rsp, originalPayload));
                        processRequestMessage(new PendingTransaction(request));
                    } else if (opName.startsWith(RESPONSE_PFX)) {
                        String realOpName = opName.substring(RESPONSE_PFX.length());
                        if (log.isDebugEnabled()) {
                            log.debug("processing response for opName: {}", realOpName);
                        }
                        callback.responseReceived(realOpName);
                        AsyncMessage<M, D> response = new AsyncMessage<M, D>(realOpName, originalPayload,
                                                                             getPayloadTimestamp(rsp, originalPayload));
                        processResponseMessage(new UnmatchedResponse(response));
                    } else {
                        // Names without either prefix are logged and ignored, but the timeout
                        // check below still runs.
                        if (log.isWarnEnabled()) {
                            log.warn("unknown operation received: {}", opName);
                        }
                    }

                    // Timeouts are checked only here, after each received message, so with no
                    // traffic a timed-out transaction waits for the next message or the end of
                    // recording.
                    timeoutTransactions();
                    if (testExec.isTestEnding() || testExec.isStopSoon()) {
                        break;
                    }
                }
            } catch (InterruptedLisaException e) {
                // An interrupt caused by stopRecording is expected and not reported.
                if (!testExec.isTestEnding() && !testExec.isStopSoon()) {
                    callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.3"), e, null, false);
                }
            } catch (LisaException e) {
                callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.4"), e, null, false);
            } catch (Throwable t) {
                callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.4"),
                new LisaException(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.4"), t), null, false);
            } finally {
                // On every exit, pending transactions with at least one response are submitted,
                // those with none are dropped, and responses still unmatched are cleared without
                // being recorded.
                submitPendingTransactions();
                DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).closeStepContext(testExec);
                log.debug("ending test");
                testExec.endTest();

                correlatedResponses.clear();
                unCorrelatedResponses.clear();
                pendingTransactions.clear();
            }
        }

        // **
        // * Process a Request Message
        // **
        protected void processRequestMessage(PendingTransaction trans) throws LisaException {
            // request message
            log.debug("process request message");

            // now we try and find a match in our response tables
            // if we have no response data or the response data we
            // have stored doesn't match the transaction, then
            // we'll queue up the transaction - otherwise we'll add
            // the matching response to it

            // check for empty tables first
            if (correlatedResponses.isEmpty() &&
                unCorrelatedResponses.isEmpty()) {
                // With both response tables empty nothing can match, so the request waits for
                // responses.
                log.debug("no responses available - adding transaction to pending list");
                pendingTransactions.put(trans, trans);
            } else {
                // Correlated responses are tried first and uncorrelated ones by time only if none
                // correlates; the finally block queues the request even if a correlation lookup
                // throws.
                boolean correlated = false;
                try {
                    // try correlated responses
                    correlated = processCorrelatedRequestMessage(trans);
                    if (!correlated) {
                        // try uncorrelated responses
                        correlated = processUncorrelatedRequestMessage(trans);
                    }
                } finally {
                    if (!correlated) {
                        pendingTransactions.put(trans, trans);
                    }
                }
            }
        }

        // **
        // * Process a Request Message that may be correlated
        // **
        protected boolean processCorrelatedRequestMessage(PendingTransaction trans) throws LisaException {
            log.debug("comparing trans request against correlated responses");

            // At most one stored response is taken per request here, the oldest that correlates;
            // further responses reach the transaction later through processResponseMessage.
            int max = getMaxResponses();

            // walk the list of correlated responses and attempt to correlate
            // via correlation id
            Iterator<Map.Entry<UnmatchedResponse, UnmatchedResponse>> iter =
                correlatedResponses.entrySet().iterator();
            while (iter.hasNext()) {
                UnmatchedResponse response = iter.next().getKey();

                // try to compare cid's
                log.debug("* looking at response");
                // isCorrelated needs a non-null scheme, which holds for every entry in
                // correlatedResponses.
                if (trans.isCorrelated(context, response)) {
                    // correlated
                    iter.remove();
                    trans.addResponse(response);

                    // if we've hit the max responses we'll submit the transaction,
                    // otherwise it waits for more responses
                    log.debug("** trans correlated by cid");
                    // With maxResponses 1 the first match submits at once and the request never
                    // enters the pending table; with 0 it is queued to collect more.
                    if (max > 0 && trans.getResponseCount() >= max) {
                        log.debug("reached max response count -- submitting transaction");
                        submitTransaction(trans);
                    } else {
                        pendingTransactions.put(trans, trans);
                    }

                    return true;
                }
            }

            // not correlated
            return false;
        }

        // **
        // * Process a request message that may not be correlated
        // **
        protected boolean processUncorrelatedRequestMessage(PendingTransaction trans) throws LisaException {
            log.debug("comparing trans request against uncorrelated responses");

            int max = getMaxResponses();

            // walk the list of uncorrelated responses and attempt to correlate
            // via time
            Iterator<Map.Entry<UnmatchedResponse, UnmatchedResponse>> iter =
                unCorrelatedResponses.entrySet().iterator();
            while (iter.hasNext()) {
                UnmatchedResponse response = iter.next().getKey();
                log.debug("* looking at response");

                long requestMillis = trans.getRequest().getReceivedTime();
                long responseMillis = response.getAsyncMessage().getReceivedTime();

                // A response matches when it was received at or after the request. Example: a
                // request at 1000 ms with stored responses at 900 and 1200 takes the one at 1200;
                // the one at 900 stays stored.
                if (requestMillis <= responseMillis) {
                    // correlated
                    iter.remove();
                    trans.addResponse(response);

                    // if we've hit the max responses we'll submit the transaction,
                    // otherwise it waits for more responses
                    log.debug("** trans correlated by time");
                    if (max > 0 && trans.getResponseCount() >= max) {
                        log.debug("reached max response count -- submitting transaction");
                        submitTransaction(trans);
                    } else {
                        pendingTransactions.put(trans, trans);
                    }

                    // so that's correlated
                    return true;
                }
            }

            // not correlated
            return false;
        }

        // **
        // * Process a Response Message
        // **
        protected void processResponseMessage(UnmatchedResponse response) throws LisaException {
            // try to find the best match in our pending transaction list
            if (pendingTransactions.isEmpty()) {
                // just save the response in one of the unmatched response table
                log.debug("no pending transactions available");
                // With no pending requests the response is stored, in the table chosen by whether
                // it has a scheme, to wait for a later request.
                saveUnmatchedResponse(response);
            } else {
                boolean matched = false;
                try {
                    // match by correlation scheme if one exists, otherwise by time
                    if (response.getCorrelationScheme() == null) {
                        matched = processUncorrelatedResponseMessage(response);
                    } else {
                        matched = processCorrelatedResponseMessage(response);
                    }
                } finally {
                    if (!matched) {
                        saveUnmatchedResponse(response);
                    }
                }
            }
        }

        // **
        // * Process a correlated response message
        // **
        protected boolean processCorrelatedResponseMessage(UnmatchedResponse response) throws LisaException {

            int max = getMaxResponses();

            // attempt to find a correlated transaction
            log.debug("comparing correlated response message to pending transactions");
            Iterator<Map.Entry<PendingTransaction, PendingTransaction>> iter =
                pendingTransactions.entrySet().iterator();

            while (iter.hasNext()) {
                // Pending transactions are visited oldest request first, and the response goes to
                // the first one that correlates.
                PendingTransaction trans = iter.next().getKey();
                log.debug("* looking at transaction request");

                if (trans.isCorrelated(context, response)) {
                    log.debug("** found correlation");

                    // Below the limit the transaction stays in the pending table, where it already
                    // is, and keeps collecting.
                    trans.addResponse(response);

                    if (max > 0 && trans.getResponseCount() >= max) {
                        // Removed through the iterator before submitting, so the loop's iteration
                        // over the TreeMap stays valid.
                        iter.remove();
                        log.debug("reached max response count -- submitting transaction");
                        submitTransaction(trans);
                    }

                    return true;
                }
            }

            return false;
        }

        // **
        // * Process a response message that might not be correlated
        // **
        protected boolean processUncorrelatedResponseMessage(UnmatchedResponse unmatchedResponse) throws LisaException {
            int max = getMaxResponses();

            // walk the list of pending transactions and match the response by time
            log.debug("processing uncorrelated response message - walking pending transaction list");

            Iterator<Map.Entry<PendingTransaction, PendingTransaction>> iter =
                pendingTransactions.entrySet().iterator();

            while (iter.hasNext()) {
                PendingTransaction trans = iter.next().getKey();

                log.debug("* looking at transaction request");
                long requestMillis = trans.getRequest().getReceivedTime();
                long responseMillis = unmatchedResponse.getAsyncMessage().getReceivedTime();

                // uncorrelated responses match by time only
                if (requestMillis <= responseMillis) {
                    // The response goes to the oldest pending request received at or before it.
                    // Example: pending requests at 1000 and 1500 ms and a response at 1600 ms: it
                    // is added to the 1000 ms request, not the 1500 ms one.
                    trans.addResponse(unmatchedResponse);

                    // submit if we've hit max
                    log.debug("** trans correlated by time");
                    if (max > 0 && trans.getResponseCount() >= max) {
                        iter.remove();
                        log.debug("reached max response count -- submitting transaction");
                        submitTransaction(trans);
                    }


                    return true;
                }
            }

            // not able to correlate
            return false;
        }

        private void saveUnmatchedResponse(final UnmatchedResponse response) {
            // Responses with a scheme go to the correlated table so later requests can match them
            // by id; the rest wait to be matched by time.
            if (response.getCorrelationScheme() != null) {
                correlatedResponses.put(response, response);
            } else {
                unCorrelatedResponses.put(response, response);
            }
        }

        private void timeoutTransactions() {
            // walk the pending list and see if there's anything that's timed out and ready to go
            Iterator<Map.Entry<PendingTransaction, PendingTransaction>> iter =
                pendingTransactions.entrySet().iterator();
            while (iter.hasNext()) {
                PendingTransaction trans = iter.next().getKey();
                // A timed-out transaction is submitted even when it holds no responses.
                if (trans.isTimedOut()) {
                    // timed out
                    iter.remove();

                    log.debug("submitting transaction due to timeout");
                    submitTransaction(trans);
                }
            }
        }

        private void submitPendingTransactions() {
            // walk the pending list and submit anything that has at least one response in the list
            Iterator<Map.Entry<PendingTransaction, PendingTransaction>> iter =
                pendingTransactions.entrySet().iterator();
            while (iter.hasNext()) {
                PendingTransaction trans = iter.next().getKey();
                iter.remove();

                // A request that never got a response is not recorded.
                if (trans.getResponseCount() > 0) {
                    log.debug("submit pending transaction");
                    submitTransaction(trans);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("discarding transaction with 0 responses, request: {}", trans.getRequest());
                    }
                }
            }
        }

        private void submitTransaction(final PendingTransaction trans) {
            // A null transaction is ignored.
            if (null == trans) {
                return;
            }

            // The callback receives the transaction's own response list.
            callback.addTransaction(trans.getRequest(), trans.getResponseList());
        }

        // use the timestamp of the out-of-band or the original message,
        // adjusted by the last message latency if one is known, or the
        // system clock when neither message has a timestamp
        private long getPayloadTimestamp(final Payload<? extends M> outOfBandMsg, final Payload<? extends M> originalMsg) {
            // The latency is read from a state key built from the current node name and is added
            // to whichever message timestamp is found.
            final Long latency = (Long)testExec.getStateValue("lisa." + testExec.getCurrentNodeName() + ".last.msg.latency");
            Long timestamp = null;

            if (null != outOfBandMsg) {
                // Both payloads must be MessagePayload instances for these casts; the out-of-band
                // message's timestamp is preferred over the original's.
                timestamp = ((MessagePayload)outOfBandMsg).getTimestamp();
            }
            if (null == timestamp && null != originalMsg) {
                timestamp =  ((MessagePayload)originalMsg).getTimestamp();
            }
            if (null == timestamp) {
                // Falls back to the system clock, without adding latency, when neither payload
                // carries a timestamp.
                return System.currentTimeMillis();
            }
            if (null == latency) {
                return timestamp.longValue();
            }
            // Example: timestamp 10,000 ms and latency 250 ms give 10,250; with no latency the
            // result is 10,000.
            return (timestamp.longValue() + latency.longValue());
        }

    }

    /**
     * Wraps a received response and caches its correlation scheme and correlation id, so each is
     * looked up or computed once it is non-null.
     */
    private class UnmatchedResponse {
        private AsyncMessage<M, D> response;
        private String correlationId;
        private CorrelationScheme<M> scheme;

        public UnmatchedResponse(AsyncMessage<M, D> response) {
            this.response = response;
        }

        public AsyncMessage<M, D> getAsyncMessage() {
            return response;
        }

        /**
         * The id is computed with the scheme passed on the first call and cached; later calls
         * return the cached id whatever scheme they pass.
         */
        public String getCorrelationId(CorrelationScheme<M> scheme, AssetContext ac) throws LisaException {
            if (null == correlationId) {
                correlationId = scheme.getResponseCorrelationId(ac, response.getMessagePayload(ac));
            }
            return correlationId;
        }

        public CorrelationScheme<M> getCorrelationScheme() {
            if (null == scheme) {
                // Looked up by the response's operation name; a null result, meaning the response
                // is matched by time, is looked up again on each call.
                scheme = (CorrelationScheme<M>) getResponseCorrelationScheme(getAsyncMessage().getOperationName());
            }
            return scheme;
        }
    }

    /**
     * A request and the responses collected for it so far.
     */
    private class PendingTransaction {
        private AsyncMessage<M, D> request;
        private final List<AsyncMessage<? extends M, D>> responseList = new LinkedList<AsyncMessage<? extends M, D>>();
        /**
         * Request correlation ids cached per response operation name, since different response
         * operations may use different schemes. Example: keys "Response 1" and "Response 2" each
         * get their own id for the same request.
         */
        private Map<String, String> requestCorrelationMap = new HashMap<String, String>();

        public PendingTransaction(AsyncMessage<M, D> request) {
            this.request = request;
        }

        public AsyncMessage<? extends M, D> getRequest() {
            return request;
        }

        public void setRequest(AsyncMessage<M, D> request) {
            this.request = request;
        }

        /**
         * Only the message is kept; the response's cached scheme and id are not carried over.
         */
        public void addResponse(UnmatchedResponse response) {
            responseList.add(response.getAsyncMessage());
        }

        public int getResponseCount() {
            return responseList.size();
        }

        public List<AsyncMessage<? extends M, D>> getResponseList() {
            return responseList;
        }

        public String getRequestCorrelationId(String key, CorrelationScheme<M> scheme, AssetContext ac) throws LisaException {
            String cid = requestCorrelationMap.get(key);
            if (null == cid) {
                cid = scheme.getRequestCorrelationId(ac, request.getMessagePayload(ac));
                requestCorrelationMap.put(key, cid);
            }

            return cid;
        }

        /**
         * Precondition: the response has a correlation scheme. Both ids come from that scheme, and
         * its correlates method decides the match.
         */
        public boolean isCorrelated(AssetContext context, UnmatchedResponse response) throws LisaException {
            CorrelationScheme<M> scheme = response.getCorrelationScheme();
            String rspCID = response.getCorrelationId(scheme, context);
            String reqCID = getRequestCorrelationId(response.getAsyncMessage().getOperationName(), scheme, context);

            if (scheme.correlates(reqCID, rspCID)) {
                log.debug("found correlation for request: {} response: {}", reqCID, rspCID);
                return true;
            }

            return false;
        }

        public boolean isTimedOut() {
            long timeout = getTimeout();
            if (timeout > 0) {
                // The timeout is in seconds. Example: timeout 30 and now 100,000 ms give 70,000,
                // so a request received at 65,000 ms is timed out and one at 75,000 ms is not.
                long timeoutMillis = System.currentTimeMillis() - (timeout * 1000);
                long msgMillis = request.getReceivedTime();
                return timeoutMillis > msgMillis;
            }
            // A timeout of zero or less never expires a transaction.
            return false;
        }
    }

}
