package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetContextFactory;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.editor.BooleanPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecMap;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecOperationMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.ui.SpecMapEditorPluginImpl;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.vse.MessagingVseUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.xml.RawTrafficContext;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.util.KeyValuePair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A base protocol recorder implementation with support for importing raw traffic files.
 */
public abstract class AbstractImportMessagingRecorder<M, D, S extends MessagingOperation<M, D>, R extends MessagingReceiveOperation<M, D>,
    MS extends AbstractMultiSendOperation<M, D, S>, MR extends AbstractMultiReceiveOperation<M, D, R>, P extends AbstractPassthroughOperation<M, D, S, R>>
            extends AbstractProxyMessagingRecorder<M, D, S, R, MS, MR, P>
            implements ImportMessagingRecorder<M, D, S, R, MS, MR>
{
    /**
     * Path of the last traffic file loaded; loading the same path again returns early, so it is
     * set only after a load completes.
     */
    private String rawTrafficFilePath;
    /**
     * Request data read from the file before reconciliation, by operation name; processTransaction
     * matches unnamed requests against it, so it must be loaded first.
     */
    private Map<String, RequestData<M, D, S, R>> rawTrafficRequestDataMap;
    private Map<String, ResponseData<M, D, S, R>> rawTrafficResponseDataMap;

    /**
     * Shared template for the live invocation field; its tag identifies the field in editor change
     * events, and each recorder clones its own copy.
     */
    private static final SpecPayload<Boolean> FIELD_SPEC_LIVE_INVOCATION = new SpecSimplePayload.BooleanSpec("LiveInvocation",
            ModuleMessaging.resources.get("autogen.messaging.vse.JmsTransportProtocol.str.1"), ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ImportMessagingRecorder.str.0"),
            Spec.CATEGORY_ADVANCED,
            new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ImportMessagingRecorder.str.1"), ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ImportMessagingRecorder.str.2"), false)) {
        public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
            // Editor starts as false when no value has been set yet.
            return new BooleanPlugin(context, getOrPopulateValue(context, false));
        }
    };

    private final SpecPayload<Boolean> liveInvocation = FIELD_SPEC_LIVE_INVOCATION.cloneMetaData();

    /**
     * Construct an ImportMessagingRecorder.
     *
     * @param specProxyRequest        This specifier defines a multi-template receive operation spec.
     * @param specLiveRequest         This specifier defines a multi-template send operation spec for live invocation.
     * @param specProxyResponse       This specifier defines a multi-template send operation spec.
     * @param specLiveResponse        This specifier defines a multi-template receive operation spec for live invocation.
     * @param specProxyReplyTo        The destination to read response messages from.
     * @param specLiveReplyTo         The destination to send response messages to.
     * @param specCorrelationScheme   The correlation scheme.
     */
    public AbstractImportMessagingRecorder(SpecOperation<M, R> specProxyRequest, SpecOperation<M, S> specLiveRequest,
            SpecOperation<M, S> specProxyResponse, SpecOperation<M, R> specLiveResponse, SpecAsset<D> specProxyReplyTo,
            SpecAsset<D> specLiveReplyTo, SpecOperation<M, ClientServiceCorrelationScheme<M>> specCorrelationScheme) {
        super(specProxyRequest, specLiveRequest, specProxyResponse, specLiveResponse, specProxyReplyTo, specLiveReplyTo, specCorrelationScheme);
    }

    /**
     * Construct an ImportMessagingRecorder.
     *
     * @param specProxyRequest        This specifier defines a multi-template receive operation spec.
     * @param specLiveRequest         This specifier defines a multi-template send operation spec for live invocation.
     * @param specProxyResponse       This specifier defines a multi-template send operation spec.
     * @param specLiveResponse        This specifier defines a multi-template receive operation spec for live invocation.
     * @param specProxyReplyTo        The destination to read response messages from.
     * @param specLiveReplyTo         The destination to send response messages to.
     * @param specCorrelationScheme   The correlation scheme.
     * @param assetContextFactory     An AssetContextFactory to create scoped AssetContexts for the VS thread.
     */
    public AbstractImportMessagingRecorder(SpecOperation<M, R> specProxyRequest, SpecOperation<M, S> specLiveRequest,
            SpecOperation<M, S> specProxyResponse, SpecOperation<M, R> specLiveResponse, SpecAsset<D> specProxyReplyTo,
            SpecAsset<D> specLiveReplyTo, SpecOperation<M, ClientServiceCorrelationScheme<M>> specCorrelationScheme,
            AssetContextFactory assetContextFactory) {
        super(specProxyRequest, specLiveRequest, specProxyResponse, specLiveResponse, specProxyReplyTo, specLiveReplyTo,
                specCorrelationScheme, assetContextFactory);
    }

    /**
     * {@inheritDoc}
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The order of this list is the order in which the fields are offered.
        return Arrays.asList(liveInvocation, requestMap, requestScope, responseMap, unknownResponse, minResponses,
                maxResponses, timeout, responseScope);
    }

    /**
     * Enable or disable live invocation mode.
     *
     * @param liveInvocation whether invocation mode should be enabled or disabled
     */
    public void setLiveInvocation(boolean liveInvocation) {
        this.liveInvocation.setValueInstance(liveInvocation);
    }

    /**
     * Return true if the recorder is in live invocation mode, false otherwise.
     *
     * @return true if the recorder is in live invocation mode, false otherwise
     */
    public boolean isLiveInvocation() {
        return liveInvocation.getValueInstance();
    }

    // Recording is not supported for this recorder.
    /**
     * {@inheritDoc}
     */
    public void startRecording(TestExec testExec, MessagingRecorder.MessagingRecordingCallback<M, D> messagingRecordingCallback) throws LisaException {
    }

    /**
     * {@inheritDoc}
     */
    public void stopRecording() {
    }

    /**
     * Outside read-only mode, an empty request or response map gets one blank entry so the editor
     * always has a row to show.
     */
    protected PayloadEditorPlugin getEditorPlugin(final AssetContext assetContext, boolean readOnly) {
        if (!readOnly) {
            if (requestMap.isEmpty()) {
                addRequest(requestMap.generateKey(assetContext, null, null, 0), createReceiveOperation(), null);
            }

            if (responseMap.isEmpty()) {
                addResponse(responseMap.generateKey(assetContext, null, null, 0), createSendOperation(), null, null);
            }
        }

        // Disable the live request/response editors if we are not in invocation mode.
        final SpecPayloadEditorPluginImpl editor = (SpecPayloadEditorPluginImpl)super.getEditorPlugin(assetContext, readOnly);
        // Live request editors start disabled unless live invocation is on; the listener below
        // keeps them in step later.
        for (RequestData requestData : requestMap.getValue().values()) {
            requestData.liveRequest.setDisabled(!isLiveInvocation());
        }
        for (ResponseData responseData : responseMap.getValue().values()) {
            responseData.liveResponse.setDisabled(!isLiveInvocation());
        }

        // Listen for changes to invocation mode and live request being added to the request/response maps.
        editor.addListener(new PayloadEditorPluginState.Listener() {
            @SuppressWarnings("unchecked")
            public void valueChanged(Object source, Object value) {
                // A change to the live invocation field toggles the live part of every existing
                // request and response row.
                if (source instanceof SpecParameter && FIELD_SPEC_LIVE_INVOCATION.getTag().equals(((SpecParameter)source).getTag())
                        && value instanceof Boolean) {
                    boolean enabled = (Boolean)value;
                    // Enable/disable the live request/response editor based on live invocation mode.
                    SpecMapEditorPluginImpl<?, ?, ?, ?> requestEditor = (SpecMapEditorPluginImpl<?, ?, ?, ?>)editor.getEditorPlugin("RequestOps");
                    for (KeyValuePair<String, PayloadViewerPlugin> pair : requestEditor.getEditorPlugins()) {
                        setLiveEnabled(enabled, pair.getValue());
                    }

                    SpecMapEditorPluginImpl<?, ?, ?, ?> responseEditor = (SpecMapEditorPluginImpl<?, ?, ?, ?>)editor.getEditorPlugin("ResponseOps");
                    for (KeyValuePair<String, PayloadViewerPlugin> pair : responseEditor.getEditorPlugins()) {
                        setResponseLiveEnabled(enabled, pair.getValue());
                    }
                } else if (source instanceof SpecMap && value instanceof List) {
                    // Rows just added to a map take the current live invocation value shown in the
                    // editor, not the stored one.
                    boolean enabled = ((Boolean)((PayloadEditorPluginState)editor.getEditorPlugin(FIELD_SPEC_LIVE_INVOCATION.getTag())).getValue()).booleanValue();
                    List<KeyValuePair<String, PayloadViewerPlugin>> list = (List<KeyValuePair<String, PayloadViewerPlugin>>)value;
                    if ("RequestOps".equals(((SpecOperationMap<?, ?>)source).getTag())) {
                        // We are adding to the request map.
                        for (KeyValuePair<String, PayloadViewerPlugin> pair : list) {
                            setLiveEnabled(enabled, pair.getValue());
                        }
                    } else if (responseMap.getTag().equals(((SpecOperationMap<?, ?>)source).getTag())) {
                        // We are adding to the response map.
                        for (KeyValuePair<String, PayloadViewerPlugin> pair : list) {
                            setResponseLiveEnabled(enabled, pair.getValue());
                        }
                    }
                }
            }

            // Response rows hold their dual editor under the "Response" key, one level deeper than
            // request rows.
            private void setResponseLiveEnabled(boolean enabled, PayloadViewerPlugin mapPlugin) {
                if (mapPlugin instanceof SpecPayloadEditorPluginImpl) {
                    PayloadViewerPlugin dualPlugin = ((SpecPayloadEditorPluginImpl)mapPlugin).getEditorPlugin("Response");
                    setLiveEnabled(enabled, dualPlugin);
                }
            }

            private void setLiveEnabled(boolean enabled, PayloadViewerPlugin dualPlugin) {
                if (dualPlugin instanceof DualOpArrowEditorPlugin) {
                    ((DualOpArrowEditorPlugin)dualPlugin).setLiveEnabled(enabled);
                }
            }
        });

        editor.getRuleSet().appendDisplayRule(new GridDisplayRule() {
            @Override
            public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, GridDisplayMode previousResult) {
                // A field already hidden by an earlier rule stays hidden.
                if (previousResult == GridDisplayMode.NONE) {
                    return previousResult;
                }

                // Don't show the JmsProxyMessagingRecorder's number of threads field.
                if (JmsProxyMessagingRecorder.FIELD_SPEC_NUMTHREADS.getTag().equals(parameter.getTag())) {
                    return GridDisplayMode.NONE;
                }

                return previousResult;
            }
        });

        return editor;
    }

    /**
     * {@inheritDoc}
     */
    public void loadOperationInfoFromTrafficFile(AssetContext context, @Nullable TestExec testExec, String sourceName)
        throws LisaException {
        // The same file is not read twice; a failure during reading leaves the path unset, so the
        // next call reads it again.
        if (sourceName.equals(rawTrafficFilePath)) {
            return;
        }

        // Replaced on every load so matches from a previous file cannot leak into
        // processTransaction.
        rawTrafficRequestDataMap = new HashMap<String, RequestData<M, D, S, R>>();
        rawTrafficResponseDataMap = new HashMap<String, ResponseData<M, D, S, R>>();

        // Update request/response operations to include any requests/responses found in the raw traffic file, and remove
        // those not found.
        Map<String, RequestData<M, D, S, R>> recorderRequestDataMap = new HashMap<String, RequestData<M, D, S, R>>();
        for (KeyValuePair<SpecOperationMap.TemplateEntry<M, RequestData<M, D, S, R>>, SpecOperation<M, RequestData<M, D, S, R>>> pair : requestMap.getMapList()) {
            // Dereferenced clones serve as the comparison baseline, so later edits to the maps do
            // not change what is compared.
            recorderRequestDataMap.put(pair.getKey().getMapKey(), AssetUtils.cloneAndDereferenceOperation(context, pair.getValue().getValue()));
        }

        Map<String, ResponseData<M, D, S, R>> recorderResponseDataMap = new HashMap<String, ResponseData<M, D, S, R>>();
        for (KeyValuePair<SpecOperationMap.TemplateEntry<M, ResponseData<M, D, S, R>>, SpecOperation<M, ResponseData<M, D, S, R>>> pair : responseMap.getMapList()) {
            recorderResponseDataMap.put(pair.getKey().getMapKey(), AssetUtils.cloneAndDereferenceOperation(context, pair.getValue().getValue()));
        }

        // A set of operations found in the raw traffic file.
        Set<String> processedRequestOperationNames = new HashSet<String>();
        Set<String> processedResponseOperationNames = new HashSet<String>();

        // Read through the raw traffic file once, reconciling each new request/response operation.
        RawTrafficContext xmlContext = new RawTrafficContext(sourceName);
        // The iterator is taken before parsing starts so that it can receive transactions as they
        // are parsed.
        TrafficMerger.TransactionIterator iterator = xmlContext.getIterator();
        xmlContext.startParsing();

        while (iterator.hasNext()) {
            Transaction t = iterator.next();
            Request request = t.getRequest();
            String requestOperationName = MessagingVseUtils.getRequestOperationName(request);
            // Only the first transaction seen for each operation name is reconciled; later ones
            // with the same name are skipped.
            if (!processedRequestOperationNames.contains(requestOperationName)) {
                RequestData<M, D, S, R> rawTrafficData = readRequestData(context, testExec, request, false);
                // Read twice: the unreconciled copy is kept for matching, the reconciled copy goes
                // into the spec map.
                RequestData<M, D, S, R> rawTrafficDataReconciled = readRequestData(context, testExec, request, true);
                reconcileOperation(recorderRequestDataMap, processedRequestOperationNames, requestOperationName, rawTrafficData, rawTrafficDataReconciled, requestMap,
                        rawTrafficRequestDataMap, "Request");
            }

            for (Response response : t.getResponses()) {
                String responseOperationName = MessagingVseUtils.getResponseOperationName(response);
                if (!processedResponseOperationNames.contains(responseOperationName)) {
                    ResponseData<M, D, S, R> rawTrafficData = readResponseData(context, testExec, response, request, false);
                    ResponseData<M, D, S, R> rawTrafficDataReconciled = readResponseData(context, testExec, response, request, true);
                    reconcileOperation(recorderResponseDataMap, processedResponseOperationNames, responseOperationName, rawTrafficData,
                            rawTrafficDataReconciled, responseMap, rawTrafficResponseDataMap, "Response");
                }
            }
        }

        // Operations absent from the file are dropped; if none remain, one blank entry keeps the
        // map from being empty.
        for (String existingOpName : requestMap.getKeys()) {
            // Remove this operation if it is not found in the raw traffic file.
            if (!processedRequestOperationNames.contains(existingOpName)) {
                requestMap.removeValue(existingOpName);
            }
        }
        if (requestMap.isEmpty()) {
            requestMap.setValue("Request", createBlankRequestData());
        }

        for (String existingOpName : responseMap.getKeys()) {
            // Remove this operation if it is not found in the raw traffic file.
            if (!processedResponseOperationNames.contains(existingOpName)) {
                responseMap.removeValue(existingOpName);
            }
        }
        if (responseMap.isEmpty()) {
            responseMap.setValue("Response", createBlankResponseData());
        }

        // Check whether every operation has a live request AND a live response.  If any operation is missing either
        // part then we disable Live Invocation mode.
        // This step must be done after removing operations that aren't found in the raw traffic file above, otherwise
        // the Live Invocation mode may be enabled when it really shouldn't be.
        requestMap.lockKeys();
        responseMap.lockKeys();

        // Live invocation is turned on only if every operation has both a live request and a live
        // response; otherwise it is turned off and its editors are disabled.
        boolean liveEnabled = true;
        for (RequestData requestData : requestMap.getValue().values()) {
            if (requestData.getLiveRequest() == null) {
                liveEnabled = false;
                break;
            }
        }

        if (liveEnabled) {
            for (ResponseData responseData : responseMap.getValue().values()) {
                if (responseData.getLiveResponse() == null) {
                    liveEnabled = false;
                    break;
                }
            }
        }

        if (liveEnabled) {
            setLiveInvocation(true);
        } else {
            // Disable live invocation mode altogether.
            setLiveInvocation(false);
            for (RequestData requestData : requestMap.getValue().values()) {
                requestData.liveRequest.setDisabled(true);
            }
            for (ResponseData responseData : responseMap.getValue().values()) {
                responseData.liveResponse.setDisabled(true);
            }
        }

        // Recorded last so that an exception above causes the next call to reload the file.
        rawTrafficFilePath = sourceName;
    }

    /**
     * Helper method to help reconcile a request or response operation.
     *
     * @param recorderDataMap             A map of the recorder's current operations, by operation name.
     * @param processedOperationNames     The set of operations found in the file.
     * @param operationName               The name of the operation to process.
     * @param rawTrafficData              The data that was processed from the raw traffic file.
     * @param rawTrafficDataReconciled    A copy of the operation data that will be reconciled against the spec maps.
     * @param map                         The map of operation data (the destination).
     * @param rawTrafficDataMap           A map receiving the raw traffic data before reconciliation.
     * @param generatePrefix              A prefix to be used as generated operation names.
     */
    private static <M, O extends Operation<M>> void reconcileOperation(Map<String, O> recorderDataMap, Set<String> processedOperationNames,
            String operationName, O rawTrafficData, O rawTrafficDataReconciled, SpecOperationMap<M, ? extends O> map,
            Map<String, ? extends O> rawTrafficDataMap, String generatePrefix) {
        @SuppressWarnings("unchecked")
        SpecOperationMap<M, O> map_ = (SpecOperationMap<M, O>)map;
        @SuppressWarnings("unchecked")
        Map<String, O> rawTrafficDataMap_ = (Map<String, O>)rawTrafficDataMap;
        // Without a name, data is matched by equality against the existing operations, and a new
        // "Request N" or "Response N" name is generated only if none matches.
        if (operationName == null) {
            if (rawTrafficDataReconciled != null) {
                String foundName = findKeyForValue(recorderDataMap, rawTrafficData);
                if (foundName == null) {
                    // The generated name is checked against recorderDataMap only; for example, if
                    // "Request 1" exists, "Request 2" is used.
                    String generatedOperationName = generateUnique(generatePrefix + " ", recorderDataMap.keySet()); // should probably just use generateKey of the map here
                    map_.setValue(generatedOperationName, rawTrafficDataReconciled);
                    rawTrafficDataMap_.put(generatedOperationName, rawTrafficData);
                    processedOperationNames.add(generatedOperationName);
                    recorderDataMap.put(generatedOperationName, rawTrafficData);
                } else {
                    // Several operations may hold equal data; whichever one findKeyForValue
                    // returns first is marked as found.
                    processedOperationNames.add(foundName); // this is an arbitrary existing operation, but at least they have the same operation data
                    rawTrafficDataMap_.put(foundName, rawTrafficData);
                }
            } else {
                // Nothing to do - operationName is null and the data read from file is blank.
            }
        } else {
            if (!recorderDataMap.containsKey(operationName)) {
                if (rawTrafficDataReconciled == null) {
                    // Unmapped, but don't bother adding the request/response data as it's empty.
                    map_.setValue(operationName, null);
                } else {
                    // Add any request/response data found in the raw traffic file to the map.
                    map_.setValue(operationName, rawTrafficDataReconciled);
                    rawTrafficDataMap_.put(operationName, rawTrafficData); // Save the raw traffic data before it was reconciled.
                }
            } else if (rawTrafficDataReconciled != null && !rawTrafficData.equals(recorderDataMap.get(operationName))) {
                // Update the data in the map with any new data found in the file.
                ((SpecOperation<M, O>)map.getSpecParameter(operationName)).setValue(rawTrafficDataReconciled);
                // The baseline is updated so that a later transaction with the same data is
                // treated as unchanged.
                recorderDataMap.put(operationName, rawTrafficData);
                rawTrafficDataMap_.put(operationName, rawTrafficData); // Save the raw traffic data before it was reconciled.
            } else if (rawTrafficDataReconciled != null) {
                // Same data in both places; only the raw copy is kept for matching.
                rawTrafficDataMap_.put(operationName, rawTrafficData);
            }

            processedOperationNames.add(operationName);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Transaction processTransaction(AssetContext context, @Nullable TestExec testExec, Transaction transaction) {
        Request request = transaction.getRequest();
        String requestOperationName = MessagingVseUtils.getRequestOperationName(request);
        // Only unnamed requests are resolved; names already present are kept as they are.
        if (requestOperationName == null) {
            RequestData<M, D, S, R> requestData = readRequestData(context, testExec, request, false);
            String foundOperationName = findKeyForValue(rawTrafficRequestDataMap, requestData);
            if (foundOperationName != null) {
                MessagingVseUtils.setRequestOperationName(request, foundOperationName);
            } else { // If the request cannot be found anywhere, set it to the first operation in the list.
                // Relies on the map never being empty after loading the file; the first entry is
                // the fallback.
                String firstRequestOperationName = requestMap.getMapList().get(0).getKey().getMapKey();
                MessagingVseUtils.setRequestOperationName(request, firstRequestOperationName);
            }
        }

        for (Response response : transaction.getResponses()) {
            String responseOperationName = MessagingVseUtils.getResponseOperationName(response);
            if (responseOperationName == null) {
                ResponseData<M, D, S, R> responseData = readResponseData(context, testExec, response, request, false);
                String foundOperationName = findKeyForValue(rawTrafficResponseDataMap, responseData);
                if (foundOperationName != null) {
                    MessagingVseUtils.setResponseOperationName(response, foundOperationName);
                } else { // If the response cannot be found anywhere, set it to the first operation in the list.
                    String firstResponseOperationName = responseMap.getMapList().get(0).getKey().getMapKey();
                    MessagingVseUtils.setResponseOperationName(response, firstResponseOperationName);
                }
            }
        }

        return transaction;
    }

    @SuppressWarnings("unchecked")
    private static <K, V> K findKeyForValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Generate a map key (operation name) that is unique.
     *
     * @param prefix    The prefix of the named key.
     * @param keys      The set of existing keys.
     * @return The name of a new key based on prefix that does not already exist in keys.
     */
    private static String generateUnique(String prefix, Set<String> keys) {
        // Numbering starts at 1 and the loop ends because the set of keys is finite.
        for (int i = 1; ; i++) {
            String name = prefix + i;
            if (!keys.contains(name)) {
                return name;
            }
        }
    }
}
