package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetContextFactory;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetRuntimeManager;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AssetVisitor;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.DefaultSaveCallback;
import com.obvelor.lisa.asset.HierarchicalAssetDatabase;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.PortableOperation;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.operation.OperationClassEntryFilter;
import com.obvelor.lisa.asset.operation.editor.OperationEditor;
import com.obvelor.lisa.asset.operation.editor.OperationEditorWindow;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecMapKeyPayload;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecOperationMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.StubOperation;
import com.obvelor.lisa.asset.spec.StubSpecOperation;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.LisaMessagingOperationException;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.payload.MessagePayload;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.Parameter;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractProxyMessagingRecorder<
        M,
        D,
        S extends MessagingOperation<M, D>,
        R extends MessagingReceiveOperation<M, D>,
        MS extends AbstractMultiSendOperation<M, D, S>,
        MR extends AbstractMultiReceiveOperation<M, D, R>,
        P extends AbstractPassthroughOperation<M, D, S, R>
        >
        extends AbstractSpecOperation<M>
        implements PassthroughMessagingRecorder<M, D, S, R, MS, MR, P> {
    private static final Log logger = LogFactory.getLog(AbstractProxyMessagingRecorder.class);

    @NonNls
    public static final String PREFIX_CLIENTREPLYTO = "clientReplyTo.";
    @NonNls
    public static final String PREFIX_SERVICEREPLYTO = "serviceReplyTo.";
    @NonNls
    public static final String PREFIX_LIVEREQUEST = "liveRequest.";
    @NonNls
    public static final String PREFIX_LIVERESPONSE = "liveResponse.";
    @NonNls
    public static final String PREFIX_CORRELATIONSCHEME = "correlation.";

    @NonNls
    public static final String TAG_PROXY_REQUEST = "ProxyRequest";
    @NonNls
    public static final String TAG_LIVE_REQUEST = "LiveRequest";
    @NonNls
    public static final String TAG_PROXY_RESPONSE = "ProxyResponse";
    @NonNls
    public static final String TAG_LIVE_RESPONSE = "LiveResponse";
    @NonNls
    public static final String TAG_CLIENT_REPLY_TO = "ClientReplyTo";
    @NonNls
    public static final String TAG_SERVICE_REPLY_TO = "ServiceReplyTo";
    @NonNls
    public static final String TAG_CORRELATION_SCHEME = "CorrelationScheme";
    @NonNls
    public static final String TAG_REQUEST_OP_MAP = "RequestOps";
    @NonNls
    public static final String TAG_REQUEST_DATA = "Request";
    @NonNls
    public static final String TAG_RESPONSE_OP_MAP = "ResponseOps";
    @NonNls
    public static final String TAG_RESPONSE_DATA = "Response";

    private static final Color ARROW_COLOR_REQUEST = new Color(0x71, 0x94, 0xb7);
    private static final Color ARROW_COLOR_RESPONSE = new Color(0xb7, 0x71, 0x94);

    public static final SpecPayload<Boolean> FIELD_SPEC_LIVEVSM = new SpecEnumPayload.BooleanSpec(
            "LiveVSM",
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.AbstractProxyMessagingRecorder.str.0"),
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.AbstractProxyMessagingRecorder.str.1"),
            Spec.CATEGORY_ADVANCED,
            Arrays.asList(
                    new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.AbstractProxyMessagingRecorder.str.2"), ModuleMessaging.resources.get("autogen.messaging.vse.recorder.AbstractProxyMessagingRecorder.str.3"), Boolean.FALSE),
                    new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.AbstractProxyMessagingRecorder.str.4"), ModuleMessaging.resources.get("autogen.messaging.vse.recorder.AbstractProxyMessagingRecorder.str.5"), Boolean.TRUE)));

    public static final SpecPayload<Integer> FIELD_SPEC_NUMTHREADS = new SpecSimplePayload.IntSpec(
            "NumThreads",
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.0"),
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.1"),
            Spec.CATEGORY_ADVANCED,
            new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5"), 10));

    public static final AbstractSpecImpl REQUEST_MAP_KEY_SPEC = new AbstractSpecImpl(
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"),
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.16"),
            Spec.CATEGORY_BASIC);

    public static final AbstractSpecImpl RESPONSE_MAP_KEY_SPEC = new AbstractSpecImpl(
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"),
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.17"),
            Spec.CATEGORY_BASIC);

    public static final SpecPayload<String> FIELD_SPEC_UNKNOWN_RESPONSE = new SpecMapKeyPayload(
            "UnknownResponse",
            String.class.getName(),
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.10"),
            ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.11"),
            Spec.CATEGORY_ADVANCED,
            true);

    public static final SpecPayload<RuntimeScope> FIELD_SPEC_REQUEST_SCOPE = RuntimeScope.SPEC.cloneMetaData();
    static {
        FIELD_SPEC_REQUEST_SCOPE.setTag("RequestRuntimeScope");
        FIELD_SPEC_REQUEST_SCOPE.setDescription(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.18"));
    }

    public static final SpecPayload<RuntimeScope> FIELD_SPEC_RESPONSE_SCOPE = RuntimeScope.SPEC.cloneMetaData();
    static {
        FIELD_SPEC_RESPONSE_SCOPE.setTag("ResponseRuntimeScope");
        FIELD_SPEC_RESPONSE_SCOPE.setDescription(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.19"));
    }

    public static final SpecPayload<Long> FIELD_SPEC_TIMEOUT = new SpecSimplePayload.LongSpec(
            "ResponseTimeout",
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.3"),
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.4"),
            Spec.CATEGORY_ADVANCED,
            new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.6"), 30L));

    protected abstract R createReceiveOperation();

    protected abstract S createSendOperation();

    protected abstract MR createMultiReceiveOperation();

    protected abstract MS createMultiSendOperation();

    protected abstract P createPassthroughOperation();

    protected abstract String getDestinationType();

    protected abstract boolean isTemp(Asset<? extends D> destAsset);

    private final SpecOperation<M, R> specProxyRequest;
    private final SpecOperation<M, S> specLiveRequest;
    private final SpecOperation<M, S> specProxyResponse;
    private final SpecOperation<M, R> specLiveResponse;
    private final SpecAsset<D> specProxyReplyTo;
    private final SpecAsset<D> specLiveReplyTo;
    private final SpecOperation<M, ClientServiceCorrelationScheme<M>> specCorrelationScheme;

    /**
     * One request entry, pairing the proxy-side receive operation that clients hit with the live
     * send operation forwarded to the service. Setting either side to null disables that side and
     * drops its required flag.
     */
    public static class RequestData<M, D, S extends MessagingOperation<M, D>, R extends MessagingReceiveOperation<M, D>>
            extends AbstractSpecOperation<M> {

        protected final SpecOperation<M, S> liveRequest;
        private final SpecOperation<M, R> proxyRequest;

        public RequestData(SpecOperation<M, S> specLiveRequest, SpecOperation<M, R> specProxyRequest) {
            liveRequest = specLiveRequest.cloneMetaData();
            proxyRequest = specProxyRequest.cloneMetaData();
        }

        @Override
        protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
            return Arrays.<SpecParameter<?, ?>>asList(proxyRequest, liveRequest);
        }

        public void setLiveRequest(S operation) {
            if (operation == null) {
                liveRequest.setDisabled(true);
                liveRequest.setRequiresValue(false);
            } else {
                // The operation takes the entry's name, so that it matches the map key it is
                // stored under.
                operation.setName(getName());
                liveRequest.setValue(operation);
            }
        }

        public S getLiveRequest() {
            return liveRequest.getValue();
        }

        public void setProxyRequest(R operation) {
            if (operation == null) {
                proxyRequest.setDisabled(true);
                proxyRequest.setRequiresValue(false);
            } else {
                operation.setName(getName());
                proxyRequest.setValue(operation);
            }
        }

        public R getProxyRequest() {
            return proxyRequest.getValue();
        }

        @Override
        public Operation<M> deepClone() {
            // Clones through the instance specs, which are themselves metadata copies, then copies
            // the values.
            return copyTo(new RequestData<M, D, S, R>(liveRequest, proxyRequest));
        }

        @Override
        public String getType() {
            // The entry type is taken from the first type the live spec declares.
            return liveRequest.getTypes().iterator().next();
        }

        @Override
        public void setName(String newName) {
            super.setName(newName);

            if (proxyRequest.getOperation() != null) {
                ((MessagingReceiveOperation<?, ?>) proxyRequest.getOperation()).setName(newName);
            }
            if (liveRequest.getOperation() != null) {
                ((MessagingOperation<?, ?>) liveRequest.getOperation()).setName(newName);
            }
        }

        @Override
        protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
            DualOpArrowEditorPlugin<M, D, R, S> plugin = new DualOpArrowEditorPlugin<M, D, R, S>(context,
                    proxyRequest, liveRequest, false, readOnly);
            plugin.setArrowColor(ARROW_COLOR_REQUEST);
            plugin.setProxyLabelText(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.RequestData.str.0"));
            plugin.setLiveLabelText(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.6"));
            return plugin;
        }
    }

    /**
     * One response entry, pairing the proxy-side send back to the client with the live receive
     * from the service, plus both reply-to destinations and the correlation scheme.
     */
    public static class ResponseData<M, D, S extends MessagingOperation<M, D>, R extends MessagingReceiveOperation<M, D>>
            extends AbstractSpecOperation<M> {

        private final SpecAsset<D> proxyReplyTo;
        private final SpecOperation<M, S> proxyResponse;
        protected final SpecOperation<M, R> liveResponse;
        private final SpecAsset<D> liveReplyTo;
        private final SpecOperation<M, ClientServiceCorrelationScheme<M>> scheme;
        private final SpecOperation<M, ResponseData<M, D, S, R>> specResponseData;

        public ResponseData(SpecOperation<M, ResponseData<M, D, S, R>> specResponseData, SpecOperation<M, R> specLiveResponse,
                            SpecAsset<D> specReplyTo, SpecOperation<M, S> specResponse, SpecAsset<D> specLiveReplyTo,
                            SpecOperation<M, ClientServiceCorrelationScheme<M>> specScheme) {
            this.specResponseData = specResponseData;
            liveResponse = specLiveResponse.cloneMetaData();
            proxyReplyTo = specReplyTo.cloneMetaData();
            proxyResponse = specResponse.cloneMetaData();
            liveReplyTo = specLiveReplyTo.cloneMetaData();
            scheme = specScheme.cloneMetaData();
        }

        @Override
        protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
            return Arrays.<SpecParameter<?, ?>>asList(proxyResponse, proxyReplyTo, liveResponse, liveReplyTo, scheme);
        }

        public void setLiveResponse(R operation) {
            if (operation == null) {
                liveResponse.setDisabled(true);
                liveResponse.setRequiresValue(false);
            } else {
                operation.setName(getName());
                liveResponse.setValue(operation);
            }
        }

        public R getLiveResponse() {
            return liveResponse.getValue();
        }

        public void setLiveReplyTo(Asset<? extends D> clientReplyTo) {
            liveReplyTo.setValue(clientReplyTo);
        }

        public Asset<? extends D> getLiveReplyTo() {
            return liveReplyTo.getValue();
        }

        public void setProxyResponse(S operation) {
            if (operation == null) {
                proxyResponse.setDisabled(true);
                proxyResponse.setRequiresValue(false);
            } else {
                operation.setName(getName());
                proxyResponse.setValue(operation);
            }
        }

        public S getProxyResponse() {
            return proxyResponse.getValue();
        }

        public void setProxyReplyTo(Asset<? extends D> serviceReplyTo) {
            proxyReplyTo.setValue(serviceReplyTo);
        }

        public Asset<? extends D> getProxyReplyTo() {
            return proxyReplyTo.getValue();
        }

        public void setCorrelationScheme(ClientServiceCorrelationScheme<M> correlationScheme) {
            scheme.setValue(correlationScheme);
        }

        public ClientServiceCorrelationScheme<M> getCorrelationScheme() {
            return scheme.getValue();
        }

        @Override
        public Operation<M> deepClone() {
            return copyTo(new ResponseData<M, D, S, R>(specResponseData, liveResponse, proxyReplyTo, proxyResponse, liveReplyTo, scheme));
        }

        @Override
        public String getType() {
            return liveResponse.getTypes().iterator().next();
        }

        @Override
        public void setName(String newName) {
            super.setName(newName);

            if (proxyResponse.getOperation() != null) {
                ((MessagingOperation<?, ?>) proxyResponse.getOperation()).setName(newName);
            }
            if (liveResponse.getOperation() != null) {
                ((MessagingReceiveOperation<?, ?>) liveResponse.getOperation()).setName(newName);
            }
        }

        /**
         * Editor with two arrows inside a stub that also shows the correlation scheme. The popup
         * for each side edits that side together with its own reply-to, and only the operation,
         * the first spec parameter, is taken back.
         */
        @Override
        protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
            StubOperation subOp = new StubOperation(
                    new StubSpecOperation(specResponseData) {
                        @Override
                        protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
                            DualOpArrowEditorPlugin<M, D, S, R> plugin = new DualOpArrowEditorPlugin<M, D, S, R>(context,
                                    proxyResponse, liveResponse, true, readOnly) {
                                @Override
                                protected Operation<?> runPopupEditor(AssetContext context, JComponent anchor,
                                                                      MutableGridManager grid, SpecOperation<?, ?> op) {
                                    StubOperation editingOp;
                                    if (op == proxyResponse) {
                                        editingOp = new StubOperation(proxyResponse, proxyReplyTo);
                                    } else {
                                        editingOp = new StubOperation(liveResponse, liveReplyTo);
                                    }
                                    OperationEditorWindow edw = new OperationEditorWindow(isReadOnly());
                                    MutableGridManager stubManager = new DelegateMutableGridManager(grid, new DefaultMutableGridManager(), null);
                                    stubManager.appendDisplayRule(new GridDisplayRule() {
                                        @Override
                                        public GridDisplayMode getDisplayMode(final SpecParameter parameter,
                                                                              final SpecParameterContainer container, @Nullable final GridDisplayMode previousResult) {
                                            if (parameter == proxyResponse || parameter == liveResponse) {
                                                return GridDisplayMode.EMBEDDED;
                                            } else {
                                                // Parameters that an earlier rule hid stay hidden,
                                                // and all others are shown compact.
                                                return previousResult == GridDisplayMode.NONE ? GridDisplayMode.NONE : GridDisplayMode.COMPACT;
                                            }
                                        }
                                    });
                                    OperationEditor editor = new OperationEditor(context, editingOp, stubManager, readOnly);
                                    editor.getPlugin().setPro(true);
                                    edw.show(SwingMisc.getOwnerWindow(anchor), editor, anchor.getLocationOnScreen());
                                    editingOp = (StubOperation) edw.getSavedValue();
                                    return editingOp == null ? null : (Operation<?>) editingOp.getSpecParameters().get(0).getValue();
                                }
                            };
                            plugin.setArrowColor(ARROW_COLOR_RESPONSE);
                            plugin.setProxyLabelText(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.10"));
                            plugin.setLiveLabelText(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.8"));
                            return plugin;
                        }
                    },
                    scheme);
            return subOp.getEditorPlugin(context, readOnly);
        }
    }

    protected final SpecPayload<Boolean> liveVsm = FIELD_SPEC_LIVEVSM.cloneMetaData();

    protected final SpecPayload<Integer> numThreads = FIELD_SPEC_NUMTHREADS.cloneMetaData();

    protected final SpecPayload<Integer> minResponses = AbstractPassthroughOperation.FIELD_SPEC_MINRESPONSES.cloneMetaData();

    protected final SpecPayload<Integer> maxResponses = AbstractPassthroughOperation.FIELD_SPEC_MAXRESPONSES.cloneMetaData();

    protected final SpecPayload<Long> timeout = FIELD_SPEC_TIMEOUT.cloneMetaData();

    protected final SpecOperationMap<M, RequestData<M, D, S, R>> requestMap;

    protected final SpecOperationMap<M, ResponseData<M, D, S, R>> responseMap;

    protected final SpecPayload<RuntimeScope> requestScope = FIELD_SPEC_REQUEST_SCOPE.cloneMetaData();

    protected final SpecPayload<RuntimeScope> responseScope = FIELD_SPEC_RESPONSE_SCOPE.cloneMetaData();

    protected final SpecMapKeyPayload unknownResponse = (SpecMapKeyPayload) FIELD_SPEC_UNKNOWN_RESPONSE.cloneMetaData();

    private final SpecOperation<M, ResponseData<M, D, S, R>> fieldSpecResponseData;

    private final AssetContextFactory assetContextFactory;

    private static final String STEP_NAME_LISTEN = "listen";
    private static final String STEP_NAME_PASSTHROUGH = "passthrough";
    private static final String STEP_NAME_RESPOND = "respond";

    public AbstractProxyMessagingRecorder(SpecOperation<M, R> specProxyRequest,
                                          SpecOperation<M, S> specLiveRequest,
                                          SpecOperation<M, S> specProxyResponse,
                                          SpecOperation<M, R> specLiveResponse,
                                          SpecAsset<D> specProxyReplyTo,
                                          SpecAsset<D> specLiveReplyTo,
                                          SpecOperation<M, ClientServiceCorrelationScheme<M>> specCorrelationScheme) {
        this(specProxyRequest, specLiveRequest, specProxyResponse, specLiveResponse, specProxyReplyTo, specLiveReplyTo,
                specCorrelationScheme, DefaultAssetContextFactory.getInstance());
    }

    /**
     * The four operation specs are marked required. Entries that are read with a missing live side
     * still disable it through the null setters.
     */
    public AbstractProxyMessagingRecorder(SpecOperation<M, R> specProxyRequest,
                                          SpecOperation<M, S> specLiveRequest,
                                          SpecOperation<M, S> specProxyResponse,
                                          SpecOperation<M, R> specLiveResponse,
                                          SpecAsset<D> specProxyReplyTo,
                                          SpecAsset<D> specLiveReplyTo,
                                          SpecOperation<M, ClientServiceCorrelationScheme<M>> specCorrelationScheme,
                                          AssetContextFactory assetContextFactory) {
        this.specProxyRequest = specProxyRequest;
        this.specLiveRequest = specLiveRequest;
        this.specProxyResponse = specProxyResponse;
        this.specLiveResponse = specLiveResponse;
        this.specProxyReplyTo = specProxyReplyTo;
        this.specLiveReplyTo = specLiveReplyTo;
        this.specCorrelationScheme = specCorrelationScheme;
        this.assetContextFactory = assetContextFactory;

        specProxyRequest.setRequiresValue(true);
        specLiveRequest.setRequiresValue(true);
        specProxyResponse.setRequiresValue(true);
        specLiveResponse.setRequiresValue(true);

        // Auto keys are numbered from manualAssetCount + 1, so that the first generated key uses
        // 1.
        requestMap = new SpecOperationMap<M, RequestData<M, D, S, R>>(TAG_REQUEST_OP_MAP,
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.2"),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.3"),
                Spec.CATEGORY_BASIC) {
            public String generateKey(AssetContext context, TemplateEntry<M, RequestData<M, D, S, R>> entry,
                                      SpecOperation<M, RequestData<M, D, S, R>> selectableEntry, int manualAssetCount) {
                return ModuleAsset.resources.get("messaging.vse.recorder.ProxyMessagingRecorder.autokey.request", new Object[] {manualAssetCount + 1});
            }
        };

        SpecOperation<M, RequestData<M, D, S, R>> fieldSpecRequestData = new SpecOperation<M, RequestData<M, D, S, R>>(TAG_REQUEST_DATA,
                getType(),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.4"),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.5"),
                Spec.CATEGORY_BASIC,
                RequestData.class) {
            @Override
            protected RequestData<M, D, S, R> createNewInstance() {
                return createRequestData();
            }
        };
        fieldSpecRequestData.setRequiresValue(true);

        requestMap.setAllowCustomKeys(true);
        requestMap.addTemplate(fieldSpecRequestData);
        requestMap.setMinimumSize(1);
        requestMap.setKeySpec(REQUEST_MAP_KEY_SPEC);

        responseMap = new SpecOperationMap<M, ResponseData<M, D, S, R>>(TAG_RESPONSE_OP_MAP,
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.6"),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.7"),
                Spec.CATEGORY_BASIC) {
            public String generateKey(AssetContext context, TemplateEntry<M, ResponseData<M, D, S, R>> entry,
                                      SpecOperation<M, ResponseData<M, D, S, R>> selectableEntry, int manualAssetCount) {
                return ModuleAsset.resources.get("messaging.vse.recorder.ProxyMessagingRecorder.autokey.response", new Object[] {manualAssetCount + 1});
            }
        };
        fieldSpecResponseData = new SpecOperation<M, ResponseData<M, D, S, R>>(TAG_RESPONSE_DATA,
                getType(),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.8"),
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.9"),
                Spec.CATEGORY_BASIC,
                ResponseData.class) {
            @Override
            protected ResponseData<M, D, S, R> createNewInstance() {
                return createResponseData();
            }
        };
        fieldSpecResponseData.setRequiresValue(true);

        responseMap.setAllowCustomKeys(true);
        responseMap.addTemplate(fieldSpecResponseData);
        responseMap.setMinimumSize(1);
        responseMap.setKeySpec(RESPONSE_MAP_KEY_SPEC);

        // Lets the unknown-response field offer the keys of the response map.
        unknownResponse.setSourceMap(responseMap);
    }

    private RequestData<M, D, S, R> createRequestData() {
        return new RequestData<M, D, S, R>(specLiveRequest, specProxyRequest);
    }

    private ResponseData<M, D, S, R> createResponseData() {
        return new ResponseData<M, D, S, R>(fieldSpecResponseData, specLiveResponse, specProxyReplyTo, specProxyResponse, specLiveReplyTo, specCorrelationScheme);
    }

    private AssetContextFactory getAssetContextFactory() {
        return assetContextFactory;
    }

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.asList(
                liveVsm,
                numThreads,
                requestMap,
                requestScope,
                responseMap,
                unknownResponse,
                minResponses,
                maxResponses,
                timeout,
                responseScope);
    }

    public void setLiveVsm(boolean value) {
        liveVsm.setValueInstance(value);
    }

    public boolean isLiveVsm() {
        return liveVsm.getValueInstance();
    }

    public void setNumThreads(int value) {
        numThreads.setValueInstance(value);
    }

    public int getNumThreads() {
        return numThreads.getValueInstance();
    }

    public void setMinResponses(int value) {
        minResponses.setValueInstance(value);
    }

    public int getMinResponses() {
        return minResponses.getValueInstance();
    }

    public void setMaxResponses(int value) {
        maxResponses.setValueInstance(value);
    }

    public int getMaxResponses() {
        return maxResponses.getValueInstance();
    }

    public void setTimeout(long value) {
        timeout.setValueInstance(value);
    }

    public long getTimeout() {
        return timeout.getValueInstance();
    }

    public void setRequestScope(RuntimeScope scope) {
        requestScope.setValueInstance(scope);
    }

    public RuntimeScope getRequestScope() {
        return requestScope.getValueInstance();
    }

    public void setResponseScope(RuntimeScope scope) {
        responseScope.setValueInstance(scope);
    }

    public RuntimeScope getResponseScope() {
        return responseScope.getValueInstance();
    }

    /**
     * A null proxy or live operation disables that side of the new entry. An existing name is
     * replaced.
     */
    public void addRequest(String name, R proxy, S live) {
        RequestData<M, D, S, R> data = createRequestData();
        data.setProxyRequest(proxy);
        data.setLiveRequest(live);
        requestMap.setValue(name, data);
    }

    public void addResponse(String name, S proxy, R live,
                            @Nullable ClientServiceCorrelationScheme<M> correlationScheme) {
        addResponse(name, proxy, live, correlationScheme, null, null);
    }

    /**
     * Null reply-to destinations leave the matching specs unset, so the operation destinations
     * apply.
     */
    public void addResponse(String name, S proxy, R live,
                            @Nullable ClientServiceCorrelationScheme<M> correlationScheme, @Nullable Asset<? extends D> clientReplyTo, @Nullable Asset<? extends D> serviceReplyTo) {
        ResponseData<M, D, S, R> data = createResponseData();
        data.setProxyResponse(proxy);
        data.setLiveResponse(live);
        data.setCorrelationScheme(correlationScheme);
        data.setProxyReplyTo(clientReplyTo);
        data.setLiveReplyTo(serviceReplyTo);
        responseMap.setValue(name, data);
    }

    public void setUnknownResponse(String value) {
        unknownResponse.setValueInstance(value);
    }

    public String getUnknownResponse() {
        return unknownResponse.getValueInstance();
    }

    /**
     * When editable, an empty map is given one default entry so that the required minimum size of
     * 1 is met. Live sides are re-enabled, since records read without a live operation leave them
     * disabled.
     */
    @Override
    protected PayloadEditorPlugin getEditorPlugin(AssetContext assetContext, boolean readOnly) {
        if (!readOnly) {
            if (requestMap.isEmpty()) {
                String name = requestMap.generateKey(assetContext, null, null, 0);
                addRequest(name, createReceiveOperation(), createSendOperation());
            }
            if (responseMap.isEmpty()) {
                String name = responseMap.generateKey(assetContext, null, null, 0);
                addResponse(name, createSendOperation(), createReceiveOperation(), null);
            }
        }

        for (RequestData<M, D, S, R> data : requestMap.getValue().values()) {
            data.liveRequest.setDisabled(false);
        }
        for (ResponseData<M, D, S, R> data : responseMap.getValue().values()) {
            data.liveResponse.setDisabled(false);
        }
        SpecPayloadEditorPluginImpl editor = (SpecPayloadEditorPluginImpl) super.getEditorPlugin(assetContext, readOnly);
        // Keeps the unknown-response choice in step with keys renamed in the response map.
        editor.addListener(new SpecMapKeyPayload.SyncListener(unknownResponse, editor));

        editor.getRuleSet().appendDisplayRule(new AbstractProxyMessagingRecorder.RecorderFieldHidingDisplayRule() {
            @Override
            public GridDisplayMode getDisplayMode(
                    SpecParameter parameter,
                    SpecParameterContainer container,
                    GridDisplayMode previousResult) {
                return super.getDisplayMode(parameter, container, previousResult);
            }
        });
        editor.getRuleSet().appendDisplayRule(new RecorderFieldHidingDisplayRule());
        editor.getRuleSet().appendSeparatorRule(new GridSeparatorRule() {
            @Override
            public String getSeparatorName(SpecParameter parameter, SpecParameterContainer container) {
                if (parameter == liveVsm) {
                    return ModuleMessaging.autoResources.get("messaging.recorder.liveorproxy.label");
                }
                if (parameter == requestScope) {
                    return ModuleAsset.autoResources.get("vse.step.label.onquery.advanced");
                }
                if (parameter == responseScope) {
                    return ModuleAsset.autoResources.get("vse.step.label.onresponse.advanced");
                }
                return null;
            }
        });
        return editor;
    }

    public Set<String> getRequestOperationNames() {
        return requestMap.getKeys();
    }

    public Set<String> getResponseOperationNames() {
        return responseMap.getKeys();
    }

    @Override
    public String getUnknownResponseOperationName() {
        return getUnknownResponse();
    }

    public R getRequestReceiveOperation(String operationName) {
        RequestData<M, D, S, R> requestData = requestMap.getValue(operationName);
        return requestData == null ? null : requestData.getProxyRequest();
    }

    public S getResponseSendOperation(String operationName) {
        ResponseData<M, D, S, R> responseData = responseMap.getValue(operationName);
        return responseData == null ? null : responseData.getProxyResponse();
    }

    public Asset<? extends D> getClientReplyToDestination(String operationName) {
        ResponseData<M, D, S, R> responseData = responseMap.getValue(operationName);
        return responseData == null ? null : responseData.getProxyReplyTo();
    }

    /**
     * Returns null both for an unknown name and for a response without a scheme.
     */
    public ServiceCorrelationScheme<M> getResponseCorrelationScheme(String operationName) {
        ResponseData<M, D, S, R> responseData = responseMap.getValue(operationName);
        return responseData == null ? null : responseData.getCorrelationScheme();
    }

    public S getLiveRequestSendOperation(String operationName) {
        RequestData<M, D, S, R> requestData = requestMap.getValue(operationName);
        return requestData == null ? null : requestData.getLiveRequest();
    }

    public R getLiveResponseReceiveOperation(String operationName) {
        ResponseData<M, D, S, R> responseData = responseMap.getValue(operationName);
        return responseData == null ? null : responseData.getLiveResponse();
    }

    public ClientCorrelationScheme<M> getLiveResponseCorrelationScheme(String operationName) {
        ResponseData<M, D, S, R> responseData = responseMap.getValue(operationName);
        return responseData == null ? null : responseData.getCorrelationScheme();
    }

    public Asset<? extends D> getServiceReplyToDestination(String operationName) {
        ResponseData<M, D, S, R> responseData = responseMap.getValue(operationName);
        return responseData == null ? null : responseData.getLiveReplyTo();
    }

    /**
     * Builds request data from a recorded carrier. The proxy side comes from the carrier's own
     * metadata and the live side from its "liveRequest."-prefixed metadata. Returns null when the
     * proxy request cannot be read or, with reconciliation on, cannot be reconciled. A live side
     * that cannot be read or reconciled is left disabled and does not fail the call.
     */
    protected RequestData<M, D, S, R> readRequestData(
            AssetContext context,
            @Nullable TestExec testExec,
            IBodyCarrier requestCarrier,
            boolean reconcileConfiguration) {
        RequestData<M, D, S, R> requestData = createRequestData();

        R proxyRequestReceiveOp = createReceiveOperation();
        if (proxyRequestReceiveOp.readFromVseCarrier(context, requestCarrier, null)) {
            // The message body is dropped, so only the operation configuration is kept.
            proxyRequestReceiveOp.setMessage(null);
            if (reconcileConfiguration &&
                    !reconcileWithConfiguration(context, testExec, proxyRequestReceiveOp)) {
                return null;
            }
        } else {
            return null;
        }
        requestData.setProxyRequest(proxyRequestReceiveOp);

        // Starts out disabled and not required. It is replaced only when a live operation is read
        // and reconciled.
        requestData.setLiveRequest(null);
        S liveRequestSendOp = createSendOperation();
        if (liveRequestSendOp.readFromVseCarrier(context, subMetaData(requestCarrier, PREFIX_LIVEREQUEST), null)) {
            liveRequestSendOp.setMessage(null);
            if (!reconcileConfiguration || reconcileWithConfiguration(context, testExec, liveRequestSendOp)) {
                requestData.setLiveRequest(liveRequestSendOp);
            }
        }

        return requestData;
    }

    protected RequestData<M, D, S, R> createBlankRequestData() {
        RequestData<M, D, S, R> requestData = createRequestData();

        requestData.setLiveRequest(null);

        R proxyRequestReceiveOp = createReceiveOperation();
        proxyRequestReceiveOp.setMessage(null);
        requestData.setProxyRequest(proxyRequestReceiveOp);

        return requestData;
    }

    protected ResponseData<M, D, S, R> createBlankResponseData() {
        ResponseData<M, D, S, R> responseData = createResponseData();

        responseData.setLiveResponse(null);

        S proxyResponseSendOp = createSendOperation();
        proxyResponseSendOp.setMessage(null);
        responseData.setProxyResponse(proxyResponseSendOp);

        return responseData;
    }

    /**
     * Response counterpart of readRequestData. It also restores both reply-to destinations and the
     * correlation scheme from their prefixed metadata. When no scheme was recorded, it tries to
     * detect one from the recorded request and response payloads.
     */
    protected ResponseData<M, D, S, R> readResponseData(
            AssetContext context,
            @Nullable TestExec testExec,
            IBodyCarrier responseCarrier,
            IBodyCarrier requestCarrier,
            boolean reconcileConfiguration) {
        ResponseData<M, D, S, R> responseData = createResponseData();

        S proxyResponseSendOp = createSendOperation();
        if (proxyResponseSendOp.readFromVseCarrier(context, responseCarrier, null)) {
            proxyResponseSendOp.setMessage(null);
            if (reconcileConfiguration &&
                    !reconcileWithConfiguration(context, testExec, proxyResponseSendOp)) {
                return null;
            }
        } else {
            return null;
        }
        responseData.setProxyResponse(proxyResponseSendOp);

        responseData.setLiveResponse(null);
        R liveResponseReceiveOp = createReceiveOperation();
        if (liveResponseReceiveOp.readFromVseCarrier(context, subMetaData(responseCarrier, PREFIX_LIVERESPONSE), null)) {
            liveResponseReceiveOp.setMessage(null);
            if (!reconcileConfiguration || reconcileWithConfiguration(context, testExec, liveResponseReceiveOp)) {
                responseData.setLiveResponse(liveResponseReceiveOp);
            }
        }

        @SuppressWarnings("unchecked")
        Asset<? extends D> proxyReplyTo = (Asset<? extends D>) context.getAssetClassRegistry().readAssetFromVseCarrier(
                context, subMetaData(responseCarrier, PREFIX_CLIENTREPLYTO), null, getDestinationType());
        // When the reply-to cannot be reconciled, the value becomes null and is not set, so the
        // spec keeps its default.
        if (reconcileConfiguration) {
            proxyReplyTo = reconcileWithConfiguration(context, testExec, proxyReplyTo);
        }
        if (proxyReplyTo != null) {
            responseData.setProxyReplyTo(proxyReplyTo);
        }

        @SuppressWarnings("unchecked")
        Asset<? extends D> liveReplyTo = (Asset<? extends D>) context.getAssetClassRegistry().readAssetFromVseCarrier(
                context, subMetaData(responseCarrier, PREFIX_SERVICEREPLYTO), null, getDestinationType());
        if (reconcileConfiguration) {
            liveReplyTo = reconcileWithConfiguration(context, testExec, liveReplyTo);
        }
        if (liveReplyTo != null) {
            responseData.setLiveReplyTo(liveReplyTo);
        }

        PortableOperation correlationScheme = context.getOperationClassRegistry().readOperationFromVseCarrier(
                context, subMetaData(responseCarrier, PREFIX_CORRELATIONSCHEME), null, getType());
        // A recorded scheme is used only if it is a ClientServiceCorrelationScheme and, when
        // reconciliation is on, it reconciles. Otherwise detection below is attempted.
        if (correlationScheme instanceof ClientServiceCorrelationScheme
                && (!reconcileConfiguration || reconcileWithConfiguration(context, testExec, correlationScheme))) {
            @SuppressWarnings("unchecked")
            ClientServiceCorrelationScheme<M> csScheme = (ClientServiceCorrelationScheme<M>) correlationScheme;
            responseData.setCorrelationScheme(csScheme);
        } else {
            @SuppressWarnings("unchecked")
            PortablePayload<? extends M> proxyRequest = (PortablePayload<? extends M>) context.getPayloadClassRegistry()
                    .readPayloadFromVseCarrier(context, requestCarrier, null, getType());
            @SuppressWarnings("unchecked")
            PortablePayload<? extends M> proxyResponse = (PortablePayload<? extends M>) context.getPayloadClassRegistry()
                    .readPayloadFromVseCarrier(context, responseCarrier, null, getType());

            if (proxyRequest == null || proxyResponse == null) {
                return responseData; // Simply can't figure out the scheme
            }

            // Candidates are operations of this recorder's type that are registered both as a
            // ClientServiceCorrelationScheme and as a CorrelationScheme. The first one whose
            // request and response ids correlate wins, in registry order. If none correlates, the
            // response data is returned without a scheme.
            List<OperationClassEntry> schemes = context.getOperationClassRegistry().listOperations(
                    context, new OperationClassEntryFilter() {
                @Override
                public Set<String> getTypes() {
                    return Collections.singleton(AbstractProxyMessagingRecorder.this.getType());
                }

                @Override
                public boolean accept(OperationClassEntry entry) {
                    return entry.getPluginTypes().contains(ClientServiceCorrelationScheme.class)
                            && entry.getPluginTypes().contains(CorrelationScheme.class);
                }
            });

            for (OperationClassEntry scheme : schemes) {
                try {
                    @SuppressWarnings("unchecked")
                    CorrelationScheme<M> correlationCheck = (CorrelationScheme<M>) scheme.newInstance();

                    String proxyRequestCorrelationId = correlationCheck.getRequestCorrelationId(context, proxyRequest);
                    String proxyResponseCorrelationId = correlationCheck.getResponseCorrelationId(context, proxyResponse);

                    if (correlationCheck.correlates(proxyRequestCorrelationId, proxyResponseCorrelationId)) {
                        @SuppressWarnings("unchecked")
                        ClientServiceCorrelationScheme<M> csScheme = (ClientServiceCorrelationScheme<M>) correlationCheck;
                        responseData.setCorrelationScheme(csScheme);
                        return responseData;
                    }
                } catch (LisaException lex) {
                    // ok = this is a scheme we can't use
                    continue;
                }
            }
        }

        return responseData;
    }

    /**
     * Copies into a new, empty carrier only the metadata whose key starts with prefix, with the
     * prefix removed. For example, "liveRequest.destination" becomes "destination". The result is
     * a Request when the source is a Request, and a Response otherwise. An empty result carrier is
     * possible.
     */
    private static IBodyCarrier subMetaData(IBodyCarrier carrier, String prefix) {
        IBodyCarrier newCarrier = carrier instanceof Request ? new Transaction().getRequest() : new Response();
        for (final Parameter param : carrier.getMetaData()) {
            if (param.getKey().startsWith(prefix)) {
                newCarrier.getMetaData().setParameterValue(param.getKey().substring(prefix.length()), param.getValue());
            }
        }
        return newCarrier;
    }

    /**
     * Returns true only when the visitor reports that every nested asset was matched or evicted. A
     * LisaException counts as failure.
     */
    private static boolean reconcileWithConfiguration(AssetContext context, @Nullable TestExec testExec,
                                                      Operation<?> newOp) {
        try {
            ReconcileVisitor visitor = new ReconcileVisitor(testExec);
            visitor.visit(context, newOp);
            return visitor.successful;
        } catch (LisaException lex) {
            return false;
        }
    }

    /**
     * Returns the reconciled reference, or null when the asset is null, fails, or ends up as
     * anything but a RefAsset. A null result tells the caller to leave the value unset.
     */
    private static <C> Asset<? extends C> reconcileWithConfiguration(AssetContext context,
                                                                     @Nullable TestExec testExec, Asset<? extends C> newAsset) {
        if (newAsset == null) {
            return null;
        } else {
            try {
                ReconcileVisitor visitor = new ReconcileVisitor(testExec);
                Asset<? extends C> rawAsset = visitor.visit(context, newAsset);
                return rawAsset instanceof RefAsset ? rawAsset : null;
            } catch (LisaException lex) {
                return null;
            }
        }
    }

    /**
     * Reconciles a freshly read asset tree against the asset database so that recorded values are
     * replaced by references to stored assets where possible. It has two modes: when refAssets is
     * null it tries to turn the visited asset into a RefAsset; when refAssets is set it only
     * collects the RefAssets it meets. The field successful ends up false when some asset could be
     * neither matched nor evicted.
     */
    private static final class ReconcileVisitor extends AssetVisitor {
        private final TestExec testExec;
        private List<Asset<?>> refAssets;
        private boolean successful = true;

        private ReconcileVisitor(@Nullable TestExec testExec) {
            this.testExec = testExec;
        }

        /**
         * Returns the asset to keep in the tree. That is a RefAsset when a stored equal asset
         * exists or can be built from references, null when the containing spec would
         * auto-populate an equal value, and otherwise the unchanged asset, with successful set to
         * false.
         */
        public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
            // Collection mode: no replacement happens here. Every nested RefAsset is gathered so
            // that later steps can try it as a candidate value.
            if (refAssets != null) {
                // already replacing refs so just collect the refs
                if (asset instanceof RefAsset) {
                    refAssets.add(asset);
                }
                asset.visitParameters(context, this);
                return asset;
            } else if (asset instanceof RefAsset) {
                return asset;
            }

            // Children are reconciled first, depth-first. A child that fails must not make this
            // level fail, because this level may still match as a whole, so the flag is saved and
            // restored around the recursion.
            boolean successfulCopy = successful;
            successful = true;
            try {
                asset.visitParameters(context, this);
            } finally {
                successful = successfulCopy;
            }

            // save a copy, then later get the RefAsset
            Asset<C> savedNewAsset = ((HierarchicalAssetDatabase) context.getAssetDatabase())
                    .saveAsset(context, asset, NO_SAVE_CALLBACK);
            // The callback refuses to overwrite, override or save as new. A RefAsset therefore
            // comes back only when an equal asset is already stored, and the database is never
            // changed here.
            if (savedNewAsset instanceof RefAsset) {
                return savedNewAsset;
            }

            // check whether the containing spec would auto-populate an equal value
            final SpecAsset<C> spec = (SpecAsset<C>) SpecAsset.getCurrentSpec();
            boolean highConfidence = false;
            // Probe the auto-populated value by clearing the spec, asking for its auto value, then
            // restoring the original in a finally block. The restore must happen even on
            // exceptions, or the spec would be left holding null.
            if (spec != null && spec.getAutopopulateSource() != null) {
                try {
                    spec.setValue(null);
                    Asset<?> other;
                    try {
                        other = spec.getAutoPopulateValue(context, testExec, null);
                    } finally {
                        spec.setValue(asset);
                    }
                    if (other == null) {
                        highConfidence = false;
                    } else {
                        // compare everything in this asset
                        Asset<C> cloneA = AssetUtils.cloneAndEvaluateAsset(context, testExec, asset, null);
                        Asset<?> cloneB = AssetUtils.cloneAndEvaluateAsset(context, testExec, other, null);

                        if (cloneA.equals(cloneB)) {
                            highConfidence = true;
                        }
                    }
                } catch (LisaException lex) {
                }
            }

            // A null return makes the caller drop this asset, so the spec falls back to
            // auto-population at runtime.
            if (highConfidence) {
                return null; // evict from asset tree
            }

            // Second pass in collection mode. refAssets is reset in finally, because a stale list
            // would leave the visitor stuck in collection mode for later calls.
            List<Asset<?>> savedRefAssets = new LinkedList<Asset<?>>();
            refAssets = savedRefAssets;
            try {
                asset.visitParameters(context, this);
            } finally {
                refAssets = null;
            }

            // Without any nested reference there is nothing to substitute, so this asset stays
            // inline and counts as a failure.
            if (savedRefAssets.isEmpty()) {
                // no refs to replace, so mark unsuccessful
                successful = false;
                return asset;
            }

            // First attempt: check whether putting one of the collected references into the
            // containing spec would auto-populate a value equal to this asset. The spec is always
            // restored to the original asset afterwards.
            if (spec != null) {
                for (final String type : spec.getSelectableTypes()) {
                    for (Asset<?> refAsset : savedRefAssets) {
                        // Only references whose type the spec can hold are tried.
                        if (!type.equals(refAsset.getType())) {
                            continue;
                        }

                        try {
                            spec.setValue((Asset<? extends C>) refAsset);
                            Asset<?> other;
                            try {
                                other = spec.getAutoPopulateValue(context, testExec, null);
                            } finally {
                                spec.setValue(asset);
                            }
                            if (other == null) {
                                continue;
                            }
                            // compare everything in this asset, except for the one we want to place
                            Asset<C> cloneA = AssetUtils.cloneAndEvaluateAsset(context, testExec, asset, null);
                            Asset<?> cloneB = AssetUtils.cloneAndEvaluateAsset(context, testExec, other, null);

                            if (cloneA.equals(cloneB)) {
                                return (Asset<C>) refAsset;
                            }
                        } catch (LisaException lex) {
                        }
                    }
                }
            }

            // Only parameter containers have sub-specs that the combinatorial search below can
            // vary.
            if (!(asset instanceof SpecParameterContainer)) {
                successful = false;
                return asset;
            }

            // This list is a working copy, so removing entries does not change the asset's own
            // parameter list.
            List<? extends SpecParameter<?, ?>> sortedParams = new LinkedList<SpecParameter<?, ?>>((List) ((SpecParameterContainer) asset).getSpecParameters());

            for (Iterator<? extends SpecParameter<?, ?>> iterator = sortedParams.iterator(); iterator.hasNext(); ) {
                SpecParameter<?, ?> param = iterator.next();
                // Only asset-valued parameters that currently hold a value take part in the
                // search.
                if (!(param instanceof SpecAsset) || param.getValue() == null) {
                    iterator.remove();
                }
            }

            // maxAutomatics counts parameters that can fall back to auto-population. If every one
            // of them could, the count is capped at size-1 so that at least one parameter must
            // take a reference. For example, with 3 params that are all auto, the cap is 2; with 3
            // params of which 1 is auto, it stays 1. With an empty list the cap becomes -1 and the
            // loop does not run.
            int maxAutomatics = 0;
            for (SpecParameter<?, ?> param : sortedParams) {
                if(((SpecAsset<?>) param).getAutopopulateSource() != null) {
                    maxAutomatics++;
                }
            }
            if(maxAutomatics == sortedParams.size()) {
                maxAutomatics = sortedParams.size()-1;
            }

            // try the fewest automatic values first, so that as many refs as possible are used
            for (int numAutomatics = 0; numAutomatics <= maxAutomatics; numAutomatics++) {
                savedNewAsset = runRefReplace(context, asset, sortedParams, 0, savedRefAssets, numAutomatics);
                if (savedNewAsset instanceof RefAsset) {
                    return savedNewAsset;
                }
            }

            successful = false;
            return asset;
        }

        /**
         * Backtracking search over sortedParams from index i onward. Each parameter is set either
         * to its automatic value (null), which consumes one of numAutomatic, or to one of the
         * collected references of a matching type. Once every parameter has a value, the asset is
         * looked up in the database. The method returns the first RefAsset found, or null if there
         * is none. Each parameter is restored to its original value in finally, so the asset is
         * unchanged after any outcome.
         */
        private <C> Asset<C> runRefReplace(AssetContext context, Asset<C> asset,
                                           List<? extends SpecParameter<?, ?>> sortedParams,
                                           int i, List<Asset<?>> savedRefAssets, int numAutomatic) throws LisaException {
            // Base case: all parameters are assigned. The save only succeeds, as a RefAsset, when
            // an equal asset already exists, because the callback refuses every write.
            if (i == sortedParams.size()) {
                Asset<C> cloneB = ((HierarchicalAssetDatabase) context.getAssetDatabase())
                        .saveAsset(context, asset, NO_SAVE_CALLBACK);
                if (cloneB instanceof RefAsset) {
                    return cloneB;
                }

                return null;
            }

            final SpecAsset spec = (SpecAsset) sortedParams.get(i);
            final Asset<?> origValue = spec.getValue();
            try {
                // Automatic values are only tried while some are still needed, and only on
                // parameters that have an autopopulate source.
                if (numAutomatic > 0) {
                    if (spec.getAutopopulateSource() != null) {
                        // using the automatic value
                        spec.setValue(null);
                        Asset<C> clonedResult;
                        if ((clonedResult = runRefReplace(context, asset, sortedParams, i + 1, savedRefAssets,
                                numAutomatic - 1)) != null) {
                            return clonedResult;
                        }
                    }
                    // Prune: the remaining parameters after this one (size-i-1) must be able to
                    // absorb the automatics still required. With 4 params, i=2 and numAutomatic=2,
                    // only 1 remains, so this branch ends.
                    if (numAutomatic > sortedParams.size() - i - 1) {
                        // not enough specs left to provide the number of required manual assets
                        return null;
                    }
                }
                for (Asset refAsset : savedRefAssets) {
                    if (spec.getSelectableTypes().contains(refAsset.getType())) {
                        spec.setValue(refAsset);
                        Asset<C> clonedResult;
                        if ((clonedResult = runRefReplace(context, asset, sortedParams, i + 1, savedRefAssets,
                                numAutomatic)) != null) {
                            return clonedResult;
                        }
                    }
                }
            } finally {
                spec.setValue(origValue);
            }

            return null; // no possible value for this spec works
        }

        /**
         * Save callback that declines every write. saveAsset is used here only as a lookup for an
         * existing equal asset.
         */
        private static final HierarchicalAssetDatabase.SaveCallback NO_SAVE_CALLBACK =
                new DefaultSaveCallback() {
                    public boolean overwriteExisting(HierarchicalAssetDatabase assetDatabase, Asset<?> proposedAsset,
                                                     AssetInfo existing, boolean fromTest) {
                        return false;
                    }

                    @Override
                    public boolean overrideExisting(HierarchicalAssetDatabase assetDatabase, Asset<?> proposedAsset, AssetInfo existing, boolean fromTest) {
                        return false;
                    }

                    public boolean saveAsNew(HierarchicalAssetDatabase assetDatabase, Asset<?> proposedAsset) {
                        return false;
                    }
                };
    }

    /**
     * Builds the listener that accepts client requests. In live mode each live send operation is
     * turned into a receive operation. Every response name gets a reply-to mapping, falling back
     * to the proxy send operation's own destination.
     */
    @Override
    public MR buildListenOperation() {
        return buildListenOperation(isLiveVsm());
    }

    @SuppressWarnings("unchecked")
    public MR buildListenOperation(boolean liveVsm) {
        MR op = createMultiReceiveOperation();
        for (String requestName : getRequestOperationNames()) {
            R requestOp;
            if (!liveVsm) {
                requestOp = getRequestReceiveOperation(requestName);
            } else {
                S sendOp = getLiveRequestSendOperation(requestName);
                // Assumes the live request is present. Request data read with a disabled live side
                // would yield null here.
                requestOp = (R) sendOp.toReceiveOperation();
            }
            op.addReceiveOperation(requestName, requestOp, null);
        }
        for (String responseName : getResponseOperationNames()) {
            Asset<? extends D> replyDest = getClientReplyToDestination(responseName);
            if (replyDest == null) {
                replyDest = getResponseSendOperation(responseName).getDestinationAsset();
            }
            op.addReplyToMapping(responseName, replyDest);
        }
        op.setRuntimeScope(requestScope.getValueInstance());
        return op;
    }

    @Override
    public MS buildRespondOperation() {
        return buildRespondOperation(isLiveVsm());
    }

    /**
     * Builds the operation that answers clients. When a client reply-to is configured, the send
     * uses the dynamic reply-to value instead of the operation's fixed destination.
     */
    @SuppressWarnings("unchecked")
    private MS buildRespondOperation(boolean liveVsm) {
        MS op = createMultiSendOperation();
        for (String responseName : getResponseOperationNames()) {
            S responseOp;
            if (!liveVsm) {
                responseOp = getResponseSendOperation(responseName);
            } else {
                R responseReceiveOp = getLiveResponseReceiveOperation(responseName);
                responseOp = (S) responseReceiveOp.toSendOperation();
            }

            boolean useDynamicValue = getClientReplyToDestination(responseName) != null;

            op.addSendOperation(responseName, responseOp, useDynamicValue, getResponseCorrelationScheme(responseName));
        }
        op.setRuntimeScope(responseScope.getValueInstance());
        return op;
    }

    /**
     * Passthrough needs a live side for every request and response. The liveVsm check matches
     * buildPassthroughOperation, which returns null in that mode.
     */
    @Override
    public boolean canBuildPassthroughOperation() {
        if (isLiveVsm()) {
            return false;
        }
        for (String requestName : getRequestOperationNames()) {
            if (getLiveRequestSendOperation(requestName) == null) {
                return false;
            }
        }
        for (String responseName : getResponseOperationNames()) {
            if (getLiveResponseReceiveOperation(responseName) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public P buildPassthroughOperation() {
        return buildPassthroughOperation(isLiveVsm());
    }

    /**
     * Forwards every request to the live service and collects every live response. The timeout,
     * runtime scope and response count limits are copied from this recorder onto the receive side.
     */
    private P buildPassthroughOperation(boolean liveVsm) {
        if (liveVsm) {
            return null;
        }

        P op = createPassthroughOperation();

        for (String requestName : getRequestOperationNames()) {
            // send live requests...
            op.getSendOperation().addSendOperation(requestName, getLiveRequestSendOperation(requestName), false, null);
        }
        op.getSendOperation().setRuntimeScope(requestScope.getValueInstance());

        for (String responseName : getResponseOperationNames()) {
            // and receive live responses...
            op.getReceiveOperation().addReceiveOperation(responseName,
                    getLiveResponseReceiveOperation(responseName),
                    getLiveResponseCorrelationScheme(responseName));
            Asset<? extends D> replyDest = getServiceReplyToDestination(responseName);
            if (replyDest != null) {
                op.addReplyToMapping(responseName, replyDest);
            }
        }
        timeout.copyValueTo(op.getReceiveOperation().getTimeoutSpec());
        op.getReceiveOperation().setRuntimeScope(responseScope.getValueInstance());

        minResponses.copyValueTo(op.getMinResponsesSpec());
        maxResponses.copyValueTo(op.getMaxResponsesSpec());

        return op;
    }

    /**
     * Serializes the live request configuration into metadata keys with the "liveRequest." prefix.
     * readRequestData reads them back through subMetaData. Returns null for an unknown operation
     * name or an evaluation failure, and an empty map when there is no live request.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getExtraRequestMetaData(
            AssetContext context,
            String operationName,
            Payload<? extends M> request) {

        RequestData<M, D, S, R> rd = requestMap.getValue(operationName);
        if (rd == null) {
            return null;
        }

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        try {
            if (rd.getLiveRequest() != null) {
                S liveRequest = AssetUtils.cloneAndEvaluateOperation(context, null, rd.getLiveRequest(), null);
                IBodyCarrier liveRequestCarrier = new Response();
                liveRequest.writeToVseCarrier(context, liveRequestCarrier, null);

                for (Parameter param : liveRequestCarrier.getMetaData()) {
                    result.put(PREFIX_LIVEREQUEST + param.getKey(), param.getValue());
                }
            }
        } catch (LisaException e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        return result;
    }

    /**
     * Same idea as the request side, for the live response, both reply-to destinations and the
     * correlation scheme, each under its own prefix. These are exactly the prefixes that
     * readResponseData strips. Parts that are not portable are left out.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getExtraResponseMetaData(
            AssetContext context,
            String operationName,
            Payload<? extends M> response) {

        ResponseData<M, D, S, R> rd = responseMap.getValue(operationName);
        if (rd == null) {
            return null;
        }

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        try {
            if (rd.getLiveResponse() != null) {
                R liveResponse = AssetUtils.cloneAndEvaluateOperation(context, null, rd.getLiveResponse(), null);
                IBodyCarrier liveResponseCarrier = new Response();
                liveResponse.writeToVseCarrier(context, liveResponseCarrier, null);

                for (Parameter param : liveResponseCarrier.getMetaData()) {
                    result.put(PREFIX_LIVERESPONSE + param.getKey(), param.getValue());
                }
            }

            if (rd.getProxyReplyTo() != null) {
                Asset<? extends D> proxyReplyTo = (Asset<? extends D>) AssetUtils.cloneAndEvaluateAsset(context, null, rd.getProxyReplyTo(), null);
                if (proxyReplyTo instanceof PortableAsset) {
                    IBodyCarrier confCarrier = new Response();
                    ((PortableAsset) proxyReplyTo).writeToVseCarrier(context, confCarrier, null);

                    for (Parameter param : confCarrier.getMetaData()) {
                        result.put(PREFIX_CLIENTREPLYTO + param.getKey(), param.getValue());
                    }
                }
            }

            if (rd.getLiveReplyTo() != null) {
                Asset<? extends D> liveReplyTo = (Asset<? extends D>) AssetUtils.cloneAndEvaluateAsset(context, null, rd.getLiveReplyTo(), null);
                if (liveReplyTo instanceof PortableAsset) {
                    IBodyCarrier confCarrier = new Response();
                    ((PortableAsset) liveReplyTo).writeToVseCarrier(context, confCarrier, null);

                    for (Parameter param : confCarrier.getMetaData()) {
                        result.put(PREFIX_SERVICEREPLYTO + param.getKey(), param.getValue());
                    }
                }
            }

            if (rd.getCorrelationScheme() != null) {
                Operation<M> scheme = (Operation<M>) AssetUtils.cloneAndEvaluateOperation(context, null, rd.getCorrelationScheme(), null);
                if (scheme instanceof PortableOperation) {
                    IBodyCarrier confCarrier = new Response();
                    ((PortableOperation) scheme).writeToVseCarrier(context, confCarrier, null);

                    for (Parameter param : confCarrier.getMetaData()) {
                        result.put(PREFIX_CORRELATIONSCHEME + param.getKey(), param.getValue());
                    }
                }
            }
        } catch (LisaException e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        return result;
    }

    /**
     * Starts numThreads recorder threads. They share one listen/passthrough/respond operation set,
     * which is always built in proxy mode whatever the liveVsm setting is. If starting any thread
     * fails, all threads started so far are stopped again.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void startRecording(TestExec mainTestExec, MessagingRecorder.MessagingRecordingCallback<M, D> recordingCallback) throws LisaException {
        AbstractMultiReceiveOperation<M, D, R> listenOp = buildListenOperation(false);
        AbstractPassthroughOperation<M, D, S, R> passthroughOp = buildPassthroughOperation(false);
        AbstractMultiSendOperation<M, D, S> respondOp = buildRespondOperation(false);

        AssetRuntimeManager manager = assetContextFactory.getAssetRuntimeManager(mainTestExec);
        AssetContext assetContext = manager.getStagedContext();
        int numRecorderThreads = getNumThreads();

        // A single response without a correlation scheme, on a non-temporary live reply
        // destination, is enough to force one thread. The destination is evaluated first, so that
        // isTemp sees the resolved asset.
        for (String responseOpName : getResponseOperationNames()) {
            if (getLiveResponseCorrelationScheme(responseOpName) != null) {
                continue;
            }

            R receiveOp = getLiveResponseReceiveOperation(responseOpName);
            receiveOp = AssetUtils.cloneAndEvaluateOperation(assetContext, null, receiveOp, null);
            if (isTemp(receiveOp.getDestinationAsset())) {
                continue;
            }

            // Without a correlation scheme and with a non-temporary reply destination,
            // responses are matched sequentially, so only a single thread can be used.
            if (numRecorderThreads > 1) {
                AbstractProxyMessagingRecorder.logger.info("Sequential correlation detected, restricting Messaging recorder to a single thread.");
            }
            numRecorderThreads = 1;
            break;
        }

        recorders = new ArrayList<>(numRecorderThreads);

        // The step nodes are added to the main test's case, which is then shared by every thread's
        // TestExec.
        TestCase testCase = buildProxyTestCase(mainTestExec.getTestCase());

        boolean success = false;
        try {
            for (int i = 0; i < numRecorderThreads; i++) {
                // The loop index becomes the instance number, which also appears in the thread
                // name.
                TestExec testExec = new TestExec(testCase, null, null, i, 0, null, null, null);

                // Ensure that the test correctly copies data into the state map
                Map<String, Object> origStateMap = mainTestExec.getAllState();
                testExec.setStateValues(origStateMap, false);

                // Each thread gets its own child runtime manager, so that step contexts are not
                // shared between threads.
                assetContextFactory.forkChildRuntimeManager(mainTestExec, testExec);

                ProxyRecorderInstance instance = new ProxyRecorderInstance(recordingCallback, testExec,
                        listenOp, passthroughOp, respondOp);
                recorders.add(instance);
                instance.start();
            }

            success = true;
        } finally {
            if (!success) {
                stopRecording();
            }
        }
    }

    /**
     * Signals every thread first and then joins them all, so that threads shut down in parallel.
     * If interrupted while joining, the interrupt is passed on to the caller and recorders is kept,
     * so a later call can join the remaining threads. Once all have ended, recorders is cleared,
     * which makes repeated calls return at once.
     */
    @Override
    public void stopRecording() {
        if (recorders == null) {
            // If this method is called more than once (e.g.: startRecording() fails and stopRecording() is called),
            // just return really quick. This avoids an NPE ('recorders' is set to null after the loop)
            return;
        }

        for (ProxyRecorderInstance recorder : recorders) {
            recorder.stop();
        }
        try {
            for (ProxyRecorderInstance recorder : recorders) {
                recorder.waitForStopped();
            }
            recorders = null;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hides transport fields that the recorder sets itself (message, timeout, prepare-only, async
     * queue and runtime scope). Results that are already NONE or have no parameter pass through
     * unchanged.
     */
    static class RecorderFieldHidingDisplayRule implements GridDisplayRule {
        @Override
        public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, GridDisplayMode previousResult) {
            if (previousResult == GridDisplayMode.NONE || parameter == null) {
                return previousResult;
            }
            Object tag = parameter.getTag();
            if ("Message".equals(tag)) {
                return GridDisplayMode.NONE;
            }
            if ("Timeout".equals(tag)) {
                return GridDisplayMode.NONE;
            }
            if ("PrepareOnly".equals(tag)) {
                return GridDisplayMode.NONE;
            }
            if ("AsyncQueue".equals(tag)) {
                return GridDisplayMode.NONE;
            }
            if (RuntimeScope.SPEC.getTag().equals(tag)) {
                return GridDisplayMode.NONE;
            }

            return previousResult;
        }
    }

    /**
     * One recording worker. It repeats listen, then passthrough, then respond for each pause, on
     * its own TestExec until it is interrupted or the test ends.
     */
    private class ProxyRecorderInstance implements Runnable {
        private final MessagingRecorder.MessagingRecordingCallback<M, D> callback;
        private final TestExec testExec;
        private final AbstractMultiReceiveOperation<M, D, R> listenOp;
        private final AbstractPassthroughOperation<M, D, S, R> passthroughOp;
        private final AbstractMultiSendOperation<M, D, S> respondOp;
        private Thread thread;

        AbstractMultiReceiveOperation<M, D, R> clonedListenOp;

        private ProxyRecorderInstance(MessagingRecorder.MessagingRecordingCallback<M, D> callback, TestExec testExec, AbstractMultiReceiveOperation<M, D, R> listenOp,
                                      AbstractPassthroughOperation<M, D, S, R> passthroughOp, AbstractMultiSendOperation<M, D, S> respondOp) {
            this.callback = callback;
            this.testExec = testExec;
            this.listenOp = listenOp;
            this.passthroughOp = passthroughOp;
            this.respondOp = respondOp;
        }

        /**
         * Synchronized, and only the first call has an effect. preRun runs on the caller's thread,
         * so that listener setup errors reach startRecording before any thread exists.
         */
        public synchronized void start() throws LisaException {
            if (thread == null) {
                preRun();

                thread = new Thread(this, "Recorder: " + testExec.getInstance());
                thread.start();
            }
        }

        /**
         * stopSoon is set before the interrupt. The run loop checks it to tell a requested stop
         * from an unexpected interruption.
         */
        public synchronized void stop() {
            if (thread != null) {
                testExec.stopSoon();
                thread.interrupt();
            }
        }

        public synchronized void waitForStopped() throws InterruptedException {
            if (thread != null) {
                thread.join();
                thread = null;
            }
        }

        @SuppressWarnings("unchecked")
        private void preRun() throws LisaException {
            AssetContext context = startNewStep(testExec, STEP_NAME_LISTEN);

            boolean success = false;
            try {
                // clear the last response before listening
                testExec.setLastResponse(null);

                clonedListenOp = AssetUtils.cloneAndEvaluateOperation(context, testExec, listenOp, null);
                clonedListenOp.setQuiet(true);
                clonedListenOp.executePrepareOnly(context, testExec, null);

                success = true;
            } finally {
                // On failure, the step and the test are closed here, because run() will never
                // execute to do it.
                if (!success) {
                    endStep(testExec);
                    testExec.endTest();
                }
            }
        }

        @SuppressWarnings("unchecked")
        public void run() {
            try {
                // Each outer iteration handles exactly one incoming request together with all the
                // live responses that come back for it.
                while (!Thread.currentThread().isInterrupted()) {
                    List<AsyncMessage<? extends M, D>> responses = new LinkedList<>();

                    AssetContext context = startNewStep(testExec, STEP_NAME_LISTEN);
                    try {
                        // clear the last response before listening
                        testExec.setLastResponse(null);

                        // The listener clone prepared in preRun is reused. It is recreated here
                        // only if it is missing.
                        if (clonedListenOp == null) {
                            clonedListenOp = AssetUtils.cloneAndEvaluateOperation(context, testExec, listenOp, null);
                            clonedListenOp.setQuiet(true);
                        }

                        clonedListenOp.execute(context, testExec, null);
                    } catch (InterruptedLisaException iex) {
                        // Interruption is rethrown so that it is handled in the outer handler.
                        // Messaging errors are reported and the loop goes on. Any other
                        // LisaException is reported and then ends the thread.
                        throw iex;
                    } catch (LisaMessagingOperationException mex) {
                        callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.0"), mex, mex.getOperationName(), false);
                        // don't abort thread on error
                        continue;
                    } catch (LisaException lex) {
                        callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.0"), lex, null, false);
                        throw lex;
                    } finally {
                        endStep(testExec);
                    }

                    AsyncMessage<M, D> request = extractAsyncMessage(STEP_NAME_LISTEN, testExec);
                    // No last-response payload means the listen produced no message, so the worker
                    // stops.
                    if (request == null) {
                        break;
                    }

                    callback.requestReceived(request.getOperationName());

                    // The passthrough operation is kept across iterations: while it is paused,
                    // each received response is answered and the operation is resumed.
                    AbstractPassthroughOperation<M, D, S, R> clonedPassthroughOp = null;
                    while (true) {
                        context = startNewStep(testExec, STEP_NAME_PASSTHROUGH);
                        boolean passthroughFinished = false;
                        try {
                            if (clonedPassthroughOp == null) {
                                clonedPassthroughOp = (AbstractPassthroughOperation<M, D, S, R>) passthroughOp.deepClone();
                                // The received request is queued as the only message for the live
                                // send. The clone is evaluated before execute, so that its
                                // expressions resolve against this thread's state.
                                clonedPassthroughOp.getSendOperation().addMessage(request.getMessagePayload(context), request.getOperationName(), 0L, true);
                                clonedPassthroughOp.evaluate(context, testExec, null);
                                clonedPassthroughOp.setQuiet(true);

                                clonedPassthroughOp.execute(context, testExec, null);
                            } else {
                                clonedPassthroughOp.resume(context, testExec, null);
                            }
                        } catch (InterruptedLisaException iex) {
                            throw iex;
                        } catch (LisaMessagingOperationException mex) {
                            callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.1"), mex, mex.getOperationName(), mex.isReceive());
                            // don't abort thread on error
                        } catch (LisaException lex) {
                            callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.1"), lex, null, false);
                            throw lex;
                        } finally {
                            // A paused passthrough has received a live response that needs
                            // answering, so its step context is paused and not closed. Any other
                            // state, including an error before creation, ends the passthrough for
                            // this request.
                            if (clonedPassthroughOp != null && clonedPassthroughOp.isPaused(context, testExec)) {
                                pauseStep(testExec);
                            } else {
                                endStep(testExec);
                                passthroughFinished = true;
                            }
                        }

                        if (passthroughFinished) {
                            // The transaction is handed over with every response collected so far,
                            // which may be none.
                            callback.addTransaction(request, responses);
                            if (testExec.isTestEnding() || testExec.isStopSoon()) {
                                return;
                            }
                            break;
                        }

                        // Only used to name the failing operation when respond throws a
                        // non-messaging error.
                        String responseName = (String) testExec.getStateValue("lisa.hidden.send.operation");
                        context = startNewStep(testExec, STEP_NAME_RESPOND);
                        try {
                            AbstractMultiSendOperation<M, D, S> clonedRespondOp = AssetUtils.cloneAndEvaluateOperation(context, testExec, respondOp, null);
                            clonedRespondOp.setQuiet(true);
                            clonedRespondOp.execute(context, testExec, null);
                        } catch (InterruptedLisaException iex) {
                            throw iex;
                        } catch (LisaMessagingOperationException mex) {
                            callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.2"), mex, mex.getOperationName(), true);
                            // don't abort thread on error
                        } catch (LisaException lex) {
                            callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.2"), lex, responseName, true);
                            throw lex;
                        } finally {
                            endStep(testExec);
                        }

                        // Reads the response captured by the paused passthrough step. It is added
                        // after respond runs, whether or not respond succeeded.
                        AsyncMessage<M, D> response = extractAsyncMessage(STEP_NAME_PASSTHROUGH, testExec);
                        responses.add(response);
                        callback.responseReceived(response.getOperationName());
                    }
                }
            } catch (InterruptedLisaException iex) {
                // Interruption after a stop request is expected and is not reported.
                if (!testExec.isTestEnding() && !testExec.isStopSoon()) {
                    callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.3"), iex, null, false);
                }
            } catch (LisaException lex) {
                // must be an operation blowing up, so reported already
            } catch (Throwable th) {
                callback.notifyError(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.4"), new LisaException(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ProxyRecorderInstance.str.4"), th), null, false);
            } finally {
                testExec.endTest();
            }
        }

        /**
         * Turns the last-response state of a step into an AsyncMessage, or returns null when there
         * is none. The payload is deep-cloned so that later steps cannot alter it. The recording
         * timestamp is the message timestamp plus that step's latency. For example, 1000 + 25
         * gives 1025. It equals the timestamp when no latency is stored, and 0 when the payload
         * carries no timestamp.
         */
        private AsyncMessage<M,D> extractAsyncMessage(String stepName, TestExec testExec) {
            @SuppressWarnings("unchecked")
            Payload<? extends M> message = (Payload<? extends M>) testExec.getStateValue("LASTRESPONSEPAYLOAD");
            if (message == null) {
                return null;
            }

            message = (Payload<? extends M>) message.deepClone();
            String operationName = (String) testExec.getStateValue("LASTRESPONSEOPERATIONNAME");
            String replyToOperationName = (String) testExec.getStateValue("lisa.hidden.replyto.operation.name");

            Long latency = (Long) testExec.getStateValue("lisa." + stepName + ".last.msg.latency");
            Long timestamp = message instanceof MessagePayload ? ((MessagePayload)message).getTimestamp() : null;
            long recordingTimestamp =
                    timestamp == null ? 0L :
                        latency == null ? timestamp :
                            timestamp + latency;

            AsyncMessage<M, D> request = new AsyncMessage<M, D>(operationName, message, recordingTimestamp);
            request.setReplyToOperationName(replyToOperationName);

            return request;
        }
    }

    private List<ProxyRecorderInstance> recorders;

    /**
     * Points the TestExec at the named no-op node and opens a step context for it. Every step
     * opened this way must be closed by endStep or paused by pauseStep.
     */
    private AssetContext startNewStep(TestExec testExec, String stepName) {
        testExec.setCurrentNode(testExec.getTestCase().getNode(stepName));
        return getAssetContextFactory().getAssetRuntimeManager(testExec).getStepContext(testExec);
    }

    // We need to persist a testCase for the entire recording session, but also it MUST
    // contain the recording steps so it can be processed at runtime
    private TestCase buildProxyTestCase(TestCase originalTestCase) throws TestDefException {
        TestCase testCase = originalTestCase;
        makeNoopNode(testCase, STEP_NAME_LISTEN);
        makeNoopNode(testCase, STEP_NAME_PASSTHROUGH);
        makeNoopNode(testCase, STEP_NAME_RESPOND);
        return testCase;
    }

    /**
     * Adds the node only if it is missing, so calling this more than once leaves the case
     * unchanged.
     */
    private static void makeNoopNode(TestCase testCase, String name) throws TestDefException {
        if (testCase.getNode(name) == null) {
            NoTransNode node = new NoTransNode();
            node.setName(name);
            testCase.addNode(-1, node);
        }
    }

    private void endStep(TestExec testExec) {
        getAssetContextFactory().getAssetRuntimeManager(testExec).closeStepContext(testExec);
    }

    protected void pauseStep(TestExec testExec) {
        getAssetContextFactory().getAssetRuntimeManager(testExec).pauseStepContext(testExec);
    }
}
