package com.obvelor.lisa.vse.stateful.protocol;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.sv.vsbuilder.AssociatedResourceContainer;
import com.ca.sv.vsbuilder.DataProtocolContainer;
import com.ca.sv.vsbuilder.VSBuilderTransport;
import com.ca.sv.vsbuilder.VSTrafficHandler;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.desensitize.DesensitizationProvider;
import com.obvelor.lisa.desensitize.VolatileDesensitizers;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.desensitize.DesensitizeUtils;
import com.obvelor.lisa.vse.stateful.detection.ContentDetectionFacade;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.RecorderSelector;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.lisa.vse.stateful.recorder.TransactionCounter;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.TypedMessage;
import com.obvelor.util.XMLUtils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public abstract class TransportProtocol extends Protocol implements VSTrafficHandler, DataProtocolContainer {

    private static final Logger log = LoggerFactory.getLogger(TransportProtocol.class.getName());

    @NonNls
    private static final String ID_TAG = "id";

    @NonNls
    private static final String TRANSPORT_TAG = "Transport";

    @NonNls
    private static final String ALL_ARE_STATELESS_ATTR = "allAreStateless";

    @NonNls
    private static final String AS_OBJECT_ATTR = "asObject";

    @NonNls
    private static final String DESENSITIZE_ATTR = "desensitize";

    @NonNls
    private static final String EXPORT_FILE_TAG = "exportFile";

    @NonNls
    private static final String REQUEST_SIDE_TAG = "RequestSide";

    @NonNls
    private static final String RESPONSE_SIDE_TAG = "ResponseSide";

    @NonNls
    private static final String DUP_TXN_ATTR = "duptxns";

    @NonNls
    private static final String ALLOW_DUPLICATE_SPECIFICS_TAG = "allowDups";

    private final static DesensitizationProvider desensitizers = VolatileDesensitizers.getDesensitizationProvider();

    private LineJudge lineJudge;

    private final List<DataProtocol> requestDPs;

    private final List<DataProtocol> responseDPs;

    private final List<TransactionListener> transactionListeners;

    private ErrorHandler errorHandler;

    private boolean acceptingTransactions;

    private TransactionDelegate transactionDelegate;

    private TransportProtocolConfiguration config;

    /**
     * Field initializers run before the constructor body, so the forDefault branch already sees
     * the test exec bound to the constructing thread, possibly null.
     */
    private TestExec testExec = TestExecHelper.getCurrentThreadContextTestExec(false);

    public TransportProtocol() {
        this(true);
    }

    /**
     * A null config keeps the default one created by the private constructor. The judge is created
     * only after this(false), which registered a null judge, so it has to be registered on the
     * config again.
     */
    public TransportProtocol(File fileTransactionStoreDir, TransportProtocolConfiguration config) {
        this(false);
        if (config != null) {
            this.config = config;
        }
        lineJudge = new LineJudge(this, fileTransactionStoreDir);
        this.config.setLineJudge(lineJudge);
    }

    /**
     * this() builds the default judge and registers it on the default config; the replacement
     * config must receive the same judge or the two would disagree.
     */
    public TransportProtocol(TransportProtocolConfiguration config) {
        this();
        this.config=config;
        this.config.setLineJudge(lineJudge);
    }

    /**
     * With forDefault true a LineJudge is always built, backed by the project data directory when
     * the current test exec names a project root, else with a null directory. With false,
     * lineJudge stays null and the calling constructor must create it and register it on the
     * config itself.
     */
    private TransportProtocol(boolean forDefault) {
        if (forDefault) {
            if (testExec != null) {
                String projectDir = (String) testExec.getStateObject("LISA_PROJ_ROOT");
                if (projectDir != null) {
                    Project prj = ProjectManager.loadProject(new File(projectDir));
                    Path prjDataDir = Paths.get(ProjectManager.getDataPath(prj));
                    try {
                        Files.createDirectories(prjDataDir);
                        // The transaction store is named after the builder session when that state
                        // value is set, otherwise after the project.
                        String txStoreName = testExec.getStateString("VS_BUILDER_SESSION_NAME", prj.getName());
                        lineJudge = new LineJudge(this, prjDataDir.toFile(), txStoreName);
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                        // A data directory that cannot be created aborts construction with an
                        // unchecked exception rather than falling back to a judge without a
                        // directory.
                        throw new RuntimeException("Failed while creating the LineJudge", e);
                    }
                }
            }
            if (lineJudge == null) {
                lineJudge = new LineJudge(this, null);
            }
        }
        config =new TransportProtocolConfiguration();
        requestDPs = new ArrayList<>(3);
        responseDPs = new ArrayList<>(3);
        transactionListeners = new ArrayList<>(3);
        errorHandler = null;
        acceptingTransactions = true;
        transactionDelegate = new DefaultTransactionDelegate(this);
        config.setLineJudge(lineJudge);
        if(lineJudge != null) {
            // The store of a newly built judge is closed here; startRecording calls prepare on it
            // before any transaction is accepted.
            cleanupResources();
        }
    }

    public final LineJudge getLineJudge() {
        return lineJudge;
    }

    public final void setExportFileName(String fileName) {
        getConfig().setExportFileUnparsed(fileName);
    }

    public final String getExportFileName() {
        return getConfig().getExportFileParsed(getTestExec());
    }

    public TypedMessage areAcceptable(List<ProtocolInfo> proposed, boolean wantRequestSide) {
        if (wantRequestSide) {
            // Make sure that at least one DP present.
            ProtocolInfo info = ProtocolInfo.getProtocolInfo(getClass().getName());
            // Only a class registered as a TRANSPORT protocol rejects an empty request-side list;
            // the response side is never rejected and may be empty.
            if ((info != null && info.getType() == ProtocolInfo.Type.TRANSPORT) && proposed.size() == 0) {
                return TypedMessage.error("The transport protocol requires at least one data protocol to function properly.  Please add at least one.");
            }
        }

        return null;
    }

    @Override
    public final List<DataProtocol> getDataProtocols(boolean wantRequestSide) {
        return wantRequestSide ? requestDPs : responseDPs;
    }

    @Override
    public final void addDataProtocol(DataProtocol dataProtocol, boolean requestSide) {
        // Null is ignored. The protocol is bound to the recording session current at add time, so
        // a session set later does not reach protocols already added.
        if (dataProtocol != null) {
            dataProtocol.setRecordingSession(getRecordingSession());

            if (requestSide)
                requestDPs.add(dataProtocol);
            else
                responseDPs.add(dataProtocol);
        }
    }

    public VSTrafficHandler getTrafficHandler() {
        return this;
    }

    @Override
    public TrafficMerger.TransactionIterator getStatelessIterator() {
        return lineJudge.getStatelessIterator();
    }

    @Override
    public TrafficMerger.ConversationIterator getSessionIterator() {
        return lineJudge.getSessionIterator();
    }

    @Override
    public void prepareTrafficForMerging() {
        // Sessions from data protocol handlers are created first; token conversations are built
        // only when the judge then has at least one starter.
        tryCreatingSessionsFromDPHs();
        if (lineJudge.getStarters().size() > 0) {
            lineJudge.createTokenConversations();
        }
    }

    @Override
    public void populateVsm(TestCase testCase, String serviceImageFileName, boolean outputAsObject) {
        getVSMFactory(outputAsObject).createVSM(testCase, serviceImageFileName);
    }

    public final List<DataProtocol> getRequestDataProtocols() {
        return getDataProtocols(true);
    }

    public final void addRequestDataProtocol(DataProtocol dataProtocol) {
        addDataProtocol(dataProtocol, true);
    }

    public final List<DataProtocol> getResponseDataProtocols() {
        return getDataProtocols(false);
    }

    public final void addResponseDataProtocol(DataProtocol dataProtocol) {
        addDataProtocol(dataProtocol, false);
    }

    /**
     * Parsed against the current test exec on every call, so the result can change when the exec
     * or its state changes.
     */
    public final boolean isTreatAllAsStateless() {
        return getConfig().getAllAreStatelessParsed(getTestExec());
    }

    public final void setTreatAllAsStateless(boolean treatAllAsStateless) {
        getConfig().setAllAreStatelessUnparsed(Boolean.toString(treatAllAsStateless));
    }

    public final boolean isDesensitize() {
        return getConfig().getDesensitizeParsed(getTestExec());
    }

    @Override
    public final boolean isAllowingDupeSpecifics() {
        return getConfig().getAllowingDupTxnsParsed(getTestExec());
    }

    public final void setDesensitize(boolean desensitize) {
        getConfig().setDesensitizeUnparsed(Boolean.toString(desensitize));
    }

    public final void setAllowingDupeSpecifics(boolean allowingDupeSpecifics) {
        getConfig().setAllowingDupTxnsUnparsed(Boolean.toString(allowingDupeSpecifics));
    }

    /**
     * Returns an empty list when the judge holds no transactions or returns null.
     */
    public List<Transaction> getRawTransactions() {
        if (lineJudge.getAllTransactions() == null || lineJudge.getAllTransactions().size() == 0)
            return Collections.emptyList();
        // Each marker is unwrapped to its transaction as stored, without any data protocol
        // parsing.
        return lineJudge.getAllTransactions().stream().map(Marker::getTransaction).collect(Collectors.toList());
    }

    public int getTransactionCount() {
        return lineJudge.getTransactionCount();
    }

    public Transaction getRawTransaction(int transactionIndex) {
        return lineJudge.getTransaction(transactionIndex).getTransaction();
    }

    public void deleteTransaction(int transactionIndex) {
        lineJudge.deleteTransaction(transactionIndex);
    }

    public void clearTransactions() {
        clearRecordedTransactions();
    }


    /**
     * Parses recorded traffic for the given data protocol handlers
     *
     * @param reqDpIndex  the request data protocol handler index; this needs to be within 0 (zero) inclusive and <code>getRequestDataProtocols().size()</code> exclusive
     *                    or <em>-1</em> indicating no data protocol to be used
     * @param respDpIndex the response data protocol handler index; this needs to be within 0 (zero) inclusive and <code>getResponseDataProtocols().size()</code> exclusive
     *                    or <em>-1</em> indicating no data protocol to be used
     * @return the unmodifiable <code>List</code> containing the parsed {@link Transaction}
     */
    public List<Transaction> getParsedTransactionsForDps(int reqDpIndex, int respDpIndex) {
        // Any negative index, not only -1, means no protocol for that side and skips the bounds
        // check.
        if (reqDpIndex > -1)
            Preconditions.checkElementIndex(reqDpIndex, requestDPs.size(), "Request Data Protocol index");
        if (respDpIndex > -1)
            Preconditions.checkElementIndex(respDpIndex, responseDPs.size(), "Response Data Protocol index");
        DataProtocol reqDp = reqDpIndex > -1 ? requestDPs.get(reqDpIndex) : null;
        DataProtocol respDp = respDpIndex > -1 ? responseDPs.get(respDpIndex) : null;
        // The result is wrapped as unmodifiable; the transactions inside are the marker objects
        // themselves, parsed in place.
        return lineJudge.getAllTransactions().stream().map(m -> getParsedTransactionFromMarker(reqDp, respDp, m))
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    /**
     * Parses recorded traffic for the given data protocol handlers and the index
     *
     * @param reqDpIndex  the request data protocol handler index; this needs to be within 0 (zero) inclusive and <code>getRequestDataProtocols().size()</code> exclusive
     *                    or <em>-1</em> indicating no data protocol to be used
     * @param respDpIndex the response data protocol handler index; this needs to be within 0 (zero) inclusive and <code>getResponseDataProtocols().size()</code> exclusive
     *                    or <em>-1</em> indicating no data protocol to be used
     * @return the parsed {@link Transaction}
     */
    public Transaction getParsedTransactionForDps(int reqDpIndex, int respDpIndex, int transactionIndex) {
        if (reqDpIndex > -1)
            Preconditions.checkElementIndex(reqDpIndex, requestDPs.size(), "Request Data Protocol index");
        if (respDpIndex > -1)
            Preconditions.checkElementIndex(respDpIndex, responseDPs.size(), "Response Data Protocol index");
        DataProtocol reqDp = reqDpIndex > -1 ? requestDPs.get(reqDpIndex) : null;
        DataProtocol respDp = respDpIndex > -1 ? responseDPs.get(respDpIndex) : null;
        // The marker index is passed straight to the judge without a bounds check here.
        Marker marker = lineJudge.getTransaction(transactionIndex);
        return getParsedTransactionFromMarker(reqDp, respDp, marker);
    }

    /**
     * Data protocols are applied in list order up to and including the chosen one, so the chosen
     * one sees the output of every earlier one. A null protocol leaves that side untouched. The
     * marker's own transaction is modified in place and returned, so calling again applies the
     * protocols again.
     */
    private Transaction getParsedTransactionFromMarker(DataProtocol reqDp, DataProtocol respDp, Marker marker) {
        Transaction transaction = marker.getTransaction();
        Request request = transaction.getRequest();
        if (reqDp != null) for (DataProtocol dp : requestDPs) {
            dp.updateRequest(testExec, request);
            if (dp.equals(reqDp)) break;
        }
        if (respDp != null) {
            List<Response> responses = transaction.getResponses();
            // Each response-side protocol is applied to every response before the next protocol
            // runs.
            for (DataProtocol dp : responseDPs) {
                for (Response response : responses) {
                    dp.updateResponse(testExec, response);
                }
                if (dp.equals(respDp)) break;
            }
        }
        return transaction;
    }

    public TransactionDelegate getTransactionDelegate() {
        return transactionDelegate;
    }

    public void setTransactionDelegate(TransactionDelegate newDelegate) {
        // A null delegate is rejected so addTransaction never has to check for one.
        if (newDelegate == null) throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransportProtocol.str.3"));
        transactionDelegate = newDelegate;
    }

    /**
     * Adds a transaction listener to be notified of marker parsing.
     *
     * @param listener the transaction listener.
     */
    public void addTransactionListener(TransactionListener listener) {
        if (listener != null) {
            transactionListeners.add(listener);
        }
    }

    /**
     * Removes a transaction listener to be notified of marker parsing.
     *
     * @param listener the transaction listener.
     */
    public void removeTransactionListener(TransactionListener listener) {
        if (listener != null) {
            transactionListeners.remove(listener);
        }
    }

    void notifyNewTransaction(Marker marker) {
        // Listeners run on the caller's thread in registration order; a listener added twice is
        // notified twice.
        if (transactionListeners.size() > 0) {
            for (TransactionListener listener : transactionListeners) {
                listener.transactionAdded(marker);
            }
        }
    }

    @Override
    public void populateAssociatedResource(AssociatedResourceContainer resources) {
        getLineJudge().populateAssociatedResource(resources);
    }

    /**
     * Called by the UI.  If this protocol pops up its own dialog during recording,
     * this method should return that dialog.
     *
     * @return a UI component for providing feedback during recording, possibly null
     */
    public Component getRecordingFeedbackComponent() {
        return null;
    }

    /**
     * Sets the exception handler.
     *
     * @param errorHandler the exception handler, possibly null.
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Gets the exception handler.
     *
     * @return the exception handler, possibly null.
     */
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Sets the counts to be updated during recording.
     *
     * @param sessionCounter     the counter to be incremented for unique sessions, possibly null
     * @param transactionCounter the counter to be incremented for all transactions, possibly null
     */
    public void setCounters(TransactionCounter sessionCounter, TransactionCounter transactionCounter) {
        // A missing judge turns this into a no-op instead of failing.
        if(lineJudge != null) {
            lineJudge.setCounters(sessionCounter, transactionCounter);
        }
    }

    /**
     * Starts recording from this protocol.
     *
     * @param testExec the test exec to use for any validation/variable expansion
     */
    public final void startRecording(TestExec testExec) throws Exception {
        // The store is prepared and the flag raised before the subclass starts capturing, so the
        // first transaction it delivers has a store to go into.
        getLineJudge().getTransactionStore().prepare();
        acceptingTransactions = true;
        beginRecordProcess(testExec);
    }

    protected abstract void beginRecordProcess(TestExec testExec) throws Exception;

    /**
     * @param importFileName name of file used to import transactions; implementation decides use to be made
     */
    public void setImportSourceName(String importFileName) {
        // no-op
    }

    /**
     * Called by implementers.  The errorHandler (if any) will be notified.
     *
     * @param message   an error message
     * @param throwable a thrown object, possibly null
     */
    public void postException(String message, Throwable throwable) {
        if (errorHandler != null) {
            errorHandler.handleException(message, throwable);
        }
    }

    /**
     * Called by implementers.  If currently recording, the transaction
     * will be published through the transaction delegate.
     *
     * @param transaction the completed transaction
     */
    public final void addTransaction(Transaction transaction) {
        // The flag starts out true, so transactions are published even before startRecording;
        // after stopRecording they are dropped without notice.
        if (acceptingTransactions) {
            // The duplicate-specifics setting is taken from the config at publish time, so
            // changing it later does not affect transactions already published.
            transaction.setAllowDupSpecifics(isAllowingDupeSpecifics());
            transactionDelegate.publish(transaction);
        }
    }

    /**
     * Called by implementers when parsing recorded messages. If desensitization is enabled,
     * the {@link DesensitizationProvider} is checked against the body and replacements are made. If something was changed
     * then <code>true</code> is returned. Otherwise, no action is taken and <code>false</code> is returned.
     */
    public final boolean desensitize(Transaction transaction) {
        // Returns false for a null transaction or when desensitization is off, without touching
        // the transaction.
        boolean replaced = false;
        if (transaction != null && isDesensitize()) {
            replaced = DesensitizeUtils.volatileSubstitution(desensitizers,transaction);
        }
        return replaced;
    }

    /**
     * Content detection is allowed only when neither side has any data protocol configured.
     */
    public boolean allowsDetection() {
        return getDataProtocols(true).size() == 0 && getDataProtocols(false).size() == 0;
    }

    /**
     * Derived classes should call this to enable/disable content detection as needed based on presence of data protocols
     * as well as call on detectionFacade to start from most recent content.
     *
     * @param detectionFacade content detection facade
     */
    public void startDetection(ContentDetectionFacade detectionFacade) {
        // Detection is enabled or disabled before it is started so the facade starts in the right
        // mode.
        enableOrDisableContentDetectionAsAppropriate(detectionFacade);
        detectionFacade.startDetection();
    }

    /**
     * Derived classes should call this to have detection facade finalize recording of content.
     *
     * @param detectionFacade content detection facade
     */
    public void stopDetection(ContentDetectionFacade detectionFacade) throws IOException {
        if (allowsDetection()) {
            detectionFacade.finalizeDetection();
        } else {
            detectionFacade.finalizeDetection();
        }
    }

    private void enableOrDisableContentDetectionAsAppropriate(ContentDetectionFacade detectionFacade) {
        if (allowsDetection()) {
            detectionFacade.enableDetection();
        } else {
            detectionFacade.disableDetection();
        }
    }

    /**
     * Called by implementers when parsing recorded messages. If desensitization is enabled,
     * the {@link DesensitizationProvider} is checked against the body and replacements are made.
     * Modified text is returned to allow caller to do more with that text. If desensitization is not enabled,
     * nothing is done, and the original text is returned.
     *
     * @param text original text
     * @return modified text, or original if desensitization not enabled
     */
    public final String desensitize(String text) {
        // Null text is returned as is, and nothing is changed when desensitization is off.
        if (text != null && isDesensitize()) {
            text = desensitizers.volatileSubstitution(text);
        }
        return text;
    }

    /**
     * Called by implementers when parsing recorded messages. If desensitization is enabled,
     * the {@link DesensitizationProvider} is checked against the body and replacements are made.
     * Modified text is returned to allow caller to do more with that text. If desensitization is not enabled,
     * nothing is done, and the original text is returned.
     * <p>
     * The text is derived from the payload, assuming that all is textual data.
     *
     * @param body original binary data
     * @return modified binary data, or original if desensitization not enabled
     */
    public final byte[] desensitize(byte[] body) {
        // Bytes are decoded and re-encoded with the platform default charset, so binary or
        // differently encoded payloads may not come back byte for byte even where nothing was
        // replaced.
        if (body != null && isDesensitize()) {
            String text = new String(body);
            text = desensitizers.volatileSubstitution(text);
            body = text.getBytes();
        }
        return body;
    }

    public void adjustImportedTransaction(Transaction transaction) {
        transaction.setAllowDupSpecifics(isAllowingDupeSpecifics());
        // The request's metadata is passed back through its own setter unchanged.
        ParameterList temp = transaction.getRequest().getMetaData();
        transaction.getRequest().setMetaData(temp);
    }

    public final void clearRecordedTransactions() {
        lineJudge.clear();
    }

    public final void resetRecordedTransactionsList() {
        lineJudge.resetJudge();
    }

    /**
     * Called to stop recording from this protocol.
     */
    public final void stopRecording() {
        // endRecordProcess runs while the flag is still true, so transactions the subclass flushes
        // during shutdown are still published.
        endRecordProcess();
        acceptingTransactions = false;
    }

    protected abstract void endRecordProcess();

    /**
     * Try creating sessions for any DPHs that support it.
     */
    public void tryCreatingSessionsFromDPHs() {
        lineJudge.tryCreatingSessionsFromDPHs();
    }

    /**
     * Gets a list of any other files that may need to be copied over to the export
     * directory. Returns an empty list by default, subclasses should override as
     * needed.
     *
     * @return may be empty, never null; may contain <code>null</code> elements, but not required to
     */
    public List<String> getExtraFiles() {
        // A new list is returned on each call, so callers may modify it freely.
        return new ArrayList<>();
    }

    /**
     * Cleans up all resources (the line judge and the data protocols).
     */
    @Override
    public void cleanup() {
        // The judge is destroyed first, then every request-side and response-side protocol is
        // cleaned up in list order.
        lineJudge.destroy();
        for (DataProtocol dataProtocol : requestDPs) {
            dataProtocol.cleanup();
        }
        for (DataProtocol dataProtocol : responseDPs) {
            dataProtocol.cleanup();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see DataProtocolContainer#getUnknownConversationalResponse()
     */
    @Override
    public final Response getUnknownConversationalResponse() {
        // Only request-side data protocols adjust the unknown response; the response-side list is
        // not consulted. A null response from the factory method skips them and is returned as
        // null.
        Response response = createUnknownConversationalResponse();
        if (response != null) {
            for (DataProtocol dataProtocol : requestDPs) {
                dataProtocol.updateUnknownConversationalResponse(response);
            }
        }

        return response;
    }

    /**
     * Creates a new response to be used for unknown conversational requests. If this returns
     * <code>null</code>, then no message will be generated for the request.
     *
     * @return the message to be used for unknown conversational requests, possibly <code>null</code> which
     * means to exclude from virtual service
     * <br/>Under most circumstances this shouldn't return <code>null</code>
     */
    protected Response createUnknownConversationalResponse() {
        return new Response();
    }

    /**
     * {@inheritDoc}
     *
     * @see DataProtocolContainer#getUnknownStatelessResponse()
     */
    @Override
    public final Response getUnknownStatelessResponse() {
        // Same rule as the conversational case: only request-side protocols adjust it, and null
        // passes through.
        Response response = createUnknownStatelessResponse();
        if (response != null) {
            for (DataProtocol dataProtocol : requestDPs) {
                dataProtocol.updateUnknownStatelessResponse(response);
            }
        }

        return response;
    }

    /**
     * Creates a new response to be used for unknown stateless requests. If this returns
     * <code>null</code>, then no message will be generated for the request.
     *
     * @return the message to be used for unknown stateless requests, possibly <code>null</code> which
     * means to exclude from virtual service
     * <br/>Under most circumstances this shouldn't return <code>null</code>
     */
    protected Response createUnknownStatelessResponse() {
        return new Response();
    }

    /**
     * Gets a "marker" response. Normally just returns an empty <code>Response</code>, but
     * some transports may need to modify it.
     *
     * @return a response; never null
     */
    public Response createEmptyResponse() {
        return new Response();
    }

    /**
     * Gets an empty <code>Request</code>.
     *
     * @return a request; never null
     */
    public Request createEmptyRequest() {
        return new Request();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyStructure(List<Transaction> transactions) {
        // no-op
    }

    public abstract TestNode createListenStep(TestCase testCase);

    public TestNode createPreResponseLookupStep(TestCase testCase) {
        // no-op
        return null;
    }

    public TestNode createLiveInvocationStep(TestCase testCase) {
        // no-op
        return null;
    }

    public abstract TestNode createRespondStep(TestCase testCase);

    /**
     * Update the model from a session in the portal. The model read from the stream
     * replaces the current model.
     *
     * @param details             The recording details used to configure this transport.
     * @param vsiInput            The input stream for the model.
     * @param modelRef            The name of the model reference that was updated.
     * @param dbProtocolsUpdated whether data protocol have changed
     */
    public TestCase updateModel(VSRecordingDetails details, InputStream vsiInput, String modelRef, boolean dbProtocolsUpdated)
            throws GeneralSecurityException, IOException
    {
        TestCase tc = null;
        // Only transports that support portal recording update the model; any other transport
        // returns null.
        if (this instanceof IPortalRecordingEnabled) {
            IPortalRecordingEnabled portalRecEnabled = (IPortalRecordingEnabled) this;
            portalRecEnabled.configureFromPortalForFinish(details);

            //
            // Here we read the updated VSM from the portal
            //

            try {
                TestCaseTypeData tctData = TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.VS_MODEL);
                tc = TestCaseInfo.createTestCase(vsiInput, modelRef, tctData);
                tc.setDocumentation(details.getDescription());
                updateModel(tc);
                if (dbProtocolsUpdated) {
                    // The data protocols are rewritten with output-as-object forced to false here.
                    DefaultVSMFactory factory = new DefaultVSMFactory(this, false);
                    factory.updateVsmDataProtocols(tc);
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                if (e instanceof RuntimeException) throw (RuntimeException) e;
                if (e instanceof GeneralSecurityException) throw (GeneralSecurityException) e;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
        return tc;
    }

    /**
     * Update the data protocols according to what is currently in the transport object.
     * @param vsiInput              The input stream for the model.
     * @param modelRef              The name of the model reference that was updated.
     * @param siRef                 The service image reference to set in the model.
     * @param description           description of the model
     * @param updateDataProtocols   true if data protocols were updated
     * @param updateSI              true is SI should be updated
     * @return the updated model, or null if it could not be created
     */
    @Override
    public TestCase updateModel(InputStream vsiInput, String modelRef, String siRef, String description, boolean updateDataProtocols, boolean updateSI) {

        TestCase tc = null;
        // Only VSBuilder transports are handled; others return null.
        if (this instanceof VSBuilderTransport) {

            try {
                TestCaseTypeData tctData = TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.VS_MODEL);
                tc = TestCaseInfo.createTestCase(vsiInput, modelRef, tctData);
                tc.setDocumentation(description);
                updateModel(tc);

                VSMFactory vsmFactory = getVSMFactory(isOutputAsObject());
                // The output-as-object flag is always rewritten from the current config, whatever
                // the other flags say.
                vsmFactory.updateVsmOutputAsObjectFlag(tc);
                if (updateDataProtocols) {
                    vsmFactory.updateVsmDataProtocols(tc);
                }
                if (updateSI) {
                    vsmFactory.updateVsmSiRef(tc, siRef);
                }
                  
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                tc = null;
            }
        }
        return tc;
    }

    /**
     * Allows the transport to update the model with any additional properties.
     *
     * @param tc The model to update.
     */
    public void updateModel(TestCase tc) {
        // no-op
    }

    protected JSONSerializer getBaseJSONSerializer() {
        return new TransportProtocolBaseJSONSerializer(this);
    }

    public void updateRecordingDetails(TestCase vsm, VSRecordingDetails recordingDetails) {
        VSRecordingValidationMessage message = new VSRecordingValidationMessage(
                "INFO",
                "unsupportedTransportProtocol",
                "This transport protocol is not supported in portal VS editor");
        recordingDetails.getMessages().add(message);
    }

    public void finalizeModel(TestCase testCase) {
        // noop
    }

    public boolean allowResponseStepWorkflowOverride() {
        return false;
    }

    /**
     * Returns true iff when exporting recording transactions to VSM the transactions should be surrounded
     * by META_TAG_OBJECT_DATA than VSM_OBJECT_PROPERTY.
     *
     * @return true iff when exporting recording transactions to VSM
     * the transactions should be surrounded by META_TAG_OBJECT_DATA (and not VSM_OBJECT_PROPERTY).
     */
    @Override
    public boolean isOutputAsObject() {
        return getConfig().getAsObjectParsed(getTestExec());
    }

    /**
     * See {@link #isOutputAsObject()}.
     */
    public void setOutputAsObject(boolean outputAsObject) {
        getConfig().setAsObjectUnparsed(Boolean.toString(outputAsObject));
    }

    @Override
    public void cleanupResources() {
       // Assumes the judge exists; the constructors only call this once lineJudge is set.
       getLineJudge().getTransactionStore().close();
    }

    public void initialize(Element element) {
        // Without a Transport child the config and the data protocol lists are left exactly as
        // they were.
        Element transport = XMLUtils.findChildElement(element, TRANSPORT_TAG);
        if (transport == null) {
            return;
        }
        // Read in the extra attributes.
        getConfig().setAllAreStatelessUnparsed(transport.getAttribute(ALL_ARE_STATELESS_ATTR));
        getConfig().setAsObjectUnparsed(transport.getAttribute(AS_OBJECT_ATTR));
        getConfig().setDesensitizeUnparsed(transport.getAttribute(DESENSITIZE_ATTR));
        // read dup txns setting in new location (attribute) then fallback to
        // old one (tag)
        String newDupTxns = transport.getAttribute(DUP_TXN_ATTR);
        // The attribute wins when it is non-empty; otherwise the older child tag is read, and it
        // is looked up under the outer element rather than under Transport.
        String dupTxns = StrUtil.isNotEmpty(newDupTxns) ? newDupTxns : XMLUtils.findChildGetItsText(element, ALLOW_DUPLICATE_SPECIFICS_TAG);
        getConfig().setAllowingDupTxnsUnparsed(dupTxns);

        // Read in the export file.
        setExportFileName(XMLUtils.findChildGetItsText(transport, EXPORT_FILE_TAG));

        Element requestElements = XMLUtils.findChildElement(transport, REQUEST_SIDE_TAG);
        Element responseElements = XMLUtils.findChildElement(transport, RESPONSE_SIDE_TAG);

        if (requestElements != null) {
            // Loaded protocols are appended, so calling initialize on a populated instance keeps
            // the protocols already present.
            Protocol.loadDataProtocols(requestElements, requestDPs);
        }

        if (responseElements != null) {
            Protocol.loadDataProtocols(responseElements, responseDPs);
        }
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        // LinkedHashMap keeps the attributes in insertion order, so the written XML is stable
        // between saves.
        Map<String, String> attrs = new LinkedHashMap<>();

        // Get the extra attributes.
        attrs.put(ALL_ARE_STATELESS_ATTR, getConfig().getAllAreStatelessUnparsed());
        attrs.put(AS_OBJECT_ATTR, getConfig().getAsObjectUnparsed());
        attrs.put(DESENSITIZE_ATTR, getConfig().getDesensitizeUnparsed());
        // Duplicate handling is always written as an attribute, which initialize reads before the
        // older child tag.
        attrs.put(DUP_TXN_ATTR, getConfig().getAllowingDupTxnsUnparsed());

        XMLUtils.streamOpenTag(out, TRANSPORT_TAG, attrs);
        out.println();

        // Now do the export file.
        XMLUtils.streamTagAndChild(out, EXPORT_FILE_TAG, getConfig().getExportFileUnparsed());

        // Do the data protocol stuff.
        if (requestDPs.size() > 0) {
            XMLUtils.streamOpenTag(out, REQUEST_SIDE_TAG);
            for (DataProtocol dp : requestDPs) {
                dp.writeXML(out);
            }
            XMLUtils.streamCloseTag(out, REQUEST_SIDE_TAG);
        }

        if (responseDPs.size() > 0) {
            XMLUtils.streamOpenTag(out, RESPONSE_SIDE_TAG);
            for (DataProtocol dp : responseDPs) {
                dp.writeXML(out);
            }
            XMLUtils.streamCloseTag(out, RESPONSE_SIDE_TAG);
        }

        XMLUtils.streamCloseTag(out, TRANSPORT_TAG);
    }

    public RecorderSelector.SmartWizardStep getSmartWizardStep(RecordingWizard wizard, WizardPhase phase) {
        return null;
    }

    public VSMFactory getVSMFactory(boolean outputAsObject) {
        return new DefaultVSMFactory(this, outputAsObject);
    }

    public interface TransactionListener {
        void transactionAdded(Marker marker);
    }

    public interface ErrorHandler {
        void handleException(String message, Throwable throwable);
    }

    public TransportProtocolConfiguration getConfig() {
        return config;
    }

    protected void setConfig(TransportProtocolConfiguration config) {
        this.config = config;
    }

    /**
     * Set the test exec
     * @param testExec
     */
    public void setTestExec(TestExec testExec) {
        this.testExec = testExec;
    }

    /**
     * Resolution order: an explicitly set exec, then the recording session's exec, then a fresh
     * simple exec created on each call.
     */
    protected TestExec getTestExec() {
        if (testExec != null)
            return testExec;
        else if (getRecordingSession() != null)
            return getRecordingSession().getTestExec();
        else
            return TestExec.makeSimpleTestExec();
    }

    /**
     * Returns null when decryption throws any of the listed exceptions.
     */
    public static String decryptPassword(String passwd) {
        String decryptedPass = null;
        try {
            decryptedPass = AESCrypto.decrypt(passwd);
        } catch (GeneralSecurityException | DecoderException e) {
        }
        return decryptedPass;
    }
}
