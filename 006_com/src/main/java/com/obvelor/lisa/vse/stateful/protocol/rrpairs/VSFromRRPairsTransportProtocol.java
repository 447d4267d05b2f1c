/*
 * Builds a virtual service from request/response pair files on disk instead of recorded live
 * traffic, wrapping a delegate transport protocol that creates the empty requests and responses
 * and the listen, respond and live invocation steps. beginRecordProcess resolves the stored
 * directory and calls doImport, which reads the path either as a plain filesystem path or as a
 * file URI, including paths inside archives. From each RRTxn grouping supplied by RRPairUtils, the
 * import builds a Transaction whose bodies are read with the configured encoding and binary flag,
 * lets the delegate adjust it through an optional RequestResponseUpdater, adds metadata from
 * properties files, and records it. initialize and writeSubXML persist the directory and the
 * delegate protocol.
 */
package com.obvelor.lisa.vse.stateful.protocol.rrpairs;

import com.google.common.collect.Iterables;
import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.Protocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingUtils;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class VSFromRRPairsTransportProtocol extends TransportProtocol {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(VSFromRRPairsTransportProtocol.class);

    /**
     * Child element names used by both initialize and writeSubXML, so renaming either one breaks
     * reading previously saved XML.
     */
    private static final String TRANSPORT_PROTOCOL_TAG = "transportProtocol";
    private static final String RR_DIR_TAG             = "rrDir";

    /** Always use zero think time */
    public static final String THINK_TIME = "0";

    private String             rrDir;
    private TransportProtocol  transportProtocol;
    private boolean            isBinary;
    /**
     * Defaults to the platform default charset from Rules; setEncoding restores this default when
     * given an empty value.
     */
    private String             encoding        = Rules.getDefaultCharset().name();

    public VSFromRRPairsTransportProtocol() {
        super();
    }

    /**
     * Convenience constructor that sets the delegate and the directory directly, without the
     * configuration panel.
     */
    public VSFromRRPairsTransportProtocol(TransportProtocol delegate, String rrDir) {
        this();
        this.setTransportProtocol(delegate);
        this.setRrDir(rrDir);
    }

    /**
     * Contributes a step only in the configuration phase; in every other phase it returns null,
     * not an empty array.
     */
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        WizardStep[] s = null;
        if (phase == WizardPhase.CONFIGURATION) {
            s = new WizardStep[] { new VSFromRRPairsDefinitionsPanel(wizard, this) };
        }
        return s;
    }

    protected void beginRecordProcess(TestExec te) throws Exception {
        clearRecordedTransactions();
        // Existing transactions are cleared first, so each import replaces the previous result
        // instead of appending to it.
        RecordingUtils.updateServiceImageResponses(getRecordingSession(), getTransportProtocol());

        // Properties in the stored directory are expanded only when a TestExec is available;
        // otherwise the stored text is used exactly as it is.
        String rrDirToImport = ((te == null) ? getRrDir() : te.parseInState(getRrDir()));

        doImport(rrDirToImport);

        // Because the import is already complete, the recording is stopped straight away when a
        // controller exists; if stopping fails, only a warning is logged.
        if (getRecordingSession().getRecordingController() != null && !getRecordingSession().getRecordingController().stopControlledRecording()) {
            log.warn("Failed to stop the recording automatically. The framework will have to stop it in its own way.");
        }
    }

    public void doImport(String rrDir) throws Exception {
        // Matches text that starts with "file:" or with one scheme and a colon followed by
        // "file:", such as "jar:file:/x.jar!/dir", which is sent to the URI route; anything else
        // is treated as an ordinary path.
        if (rrDir.matches("^(?:\\p{Alpha}[a-zA-Z0-9+-\\.]*:)?file:.*")) {
            doImportFromUri(URI.create(rrDir));
        } else {
            doImportOnPath(Paths.get(rrDir));
        }
    }

    private void doImportFromUri(URI rrUri) throws Exception {
        // Paths.get(URI) throws FileSystemNotFoundException when the URI's provider has no open
        // filesystem, as with archive URIs, which triggers the fallback below.
        try {
            // will work fine for uri like file:///d:/workspace/...., but not for file:d:/workspace/...
            Path rrUriAsPath = Paths.get(rrUri);
            doImportOnPath(rrUriAsPath);
        } catch (FileSystemNotFoundException fsnfe) {
            // will work for archive uris like jar:file:d:/workspace/resources.jar!/...
            try (FileSystem fs = FileSystems.newFileSystem(rrUri, Collections.<String, Object> emptyMap())) {
                String scheme = rrUri.getSchemeSpecificPart();
                // Keeps the part after the "!" separator including its slash:
                // "file:/a/r.jar!/pairs" gives "/pairs". The filesystem is closed at the end of
                // the try block, which works because doImportOnPath reads every body fully before
                // returning.
                String path = scheme.substring(scheme.indexOf("!/") + 1, scheme.length());

                Path rrDirPath = fs.getPath(path);
                doImportOnPath(rrDirPath);
            }
        }
    }

    private URI getUriForPath(String path) {
        URI pathAsUri = URI.create(path);
        if (pathAsUri.getScheme() == null) { return Paths.get(path).toUri(); }
        return pathAsUri;
    }

    private void doImportOnPath(Path rrFilesDir) throws Exception {
        // The delegate is read through getTransportProtocol, so an import depends on a delegate
        // having been set by the panel, the constructor or initialize.
        List<RRTxn> rrTxns = RRPairUtils.compileRRTxns(rrFilesDir);
        recordTransactionsFromRRTxns(getTransportProtocol(), rrTxns);
    }

    private void recordTransactionsFromRRTxns(TransportProtocol delegateTph, List<RRTxn> rrTxns) throws Exception {
        for (RRTxn rrTxn : rrTxns) {
            // For each pair, the transaction is built, then adjusted by the delegate, then given
            // its metadata, and only then added, so the metadata is applied after anything the
            // updater changes.
            Transaction txn = getTransactionFromRRTxn(rrTxn, delegateTph);
            updateTransactionFromDelegateTPH(txn, delegateTph);
            updateMetadata(rrTxn, txn);
            addTransaction(txn);
        }
    }

    private Transaction getTransactionFromRRTxn(RRTxn rrTxn, TransportProtocol delegateTph) throws IOException {
        Request req = getRequestFromRRTxn(rrTxn, delegateTph);
        List<Response> responses = getResponsesFromRRTxn(rrTxn, delegateTph);
        // Responses keep the order of rrTxn.getResponseFiles(), which updateMetadata relies on
        // when it matches responses to files by index.
        return Transaction.promote(req, Iterables.toArray(responses, Response.class));
    }

    private void updateTransactionFromDelegateTPH(Transaction txn, TransportProtocol delegateTph) {
        // Only delegates that are Adaptable and can provide a RequestResponseUpdater adjust the
        // transaction; for all others this step does nothing.
        RequestResponseUpdater updater = getRequestResponseUpdaterForTransportProtocol(delegateTph);
        if (updater != null) {
            updater.updateTransactionFromRequestResponsePair(txn);
        }
    }

    private Request getRequestFromRRTxn(RRTxn rrTxn, TransportProtocol delegateTph) throws IOException {
        Request req = delegateTph.createEmptyRequest();
        setBodyFromFile(req, rrTxn.getRequestFile());
        return req;
    }

    private void setBodyFromFile(BodyCarrier payload, Path payloadFile) throws IOException {
        byte[] body = Files.readAllBytes(payloadFile);
        // Every request and response body gets the same encoding and binary flag, taken from the
        // panel settings.
        payload.setBody(body, getEncoding());
        payload.setBinary(isBinary);
    }

    private List<Response> getResponsesFromRRTxn(RRTxn rrTxn, TransportProtocol delegateTph) throws IOException {
        List<Response> rsps = new ArrayList<Response>();
        for (Path responseFile : rrTxn.getResponseFiles()) {
            rsps.add(getResponseFromFile(responseFile, delegateTph));
        }
        return rsps;
    }

    private Response getResponseFromFile(Path responseFile, TransportProtocol delegateTph) throws IOException {
        Response rsp = delegateTph.createEmptyResponse();
        // Imported responses are always replayed with zero think time.
        rsp.setThinkTimeSpec(THINK_TIME);
        setBodyFromFile(rsp, responseFile);
        return rsp;
    }

    private RequestResponseUpdater getRequestResponseUpdaterForTransportProtocol(TransportProtocol delegateTph) {
        if (delegateTph instanceof Adaptable) {
            return ((Adaptable) delegateTph).adaptTo(RequestResponseUpdater.class);
        }
        return null;
    }

    private void updateMetadata(RRTxn rrTxn, Transaction txn) {
        setMetaData(txn.getRequest(), getRequestMetaData(rrTxn.getRequestFile()));
        // Index i links the response built from response file i to that file's metadata.
        for (int i = 0; i < txn.getResponses().size(); i++) {
            setMetaData(txn.getResponses().get(i), getResponseMetaData(rrTxn.getResponseFiles().get(i)));
        }
        // Only the request file's name, not its full path, is stored on the transaction.
        txn.setRequestFilename(rrTxn.getRequestFile().getFileName().toString());
    }

    private void setMetaData(BodyCarrier payload, Map<String, String> entries) {
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            payload.getMetaData().setParameterValue(entry.getKey(), entry.getValue());
        }
    }

    private Map<String, String> getRequestMetaData(Path req) {
        return getMetaData(req, "meta-req.properties");
    }

    private Map<String, String> getResponseMetaData(Path rsp) {
        return getMetaData(rsp, "meta-rsp.properties");
    }

    /**
     * Values from the shared defaults file in the same directory are loaded first, and the
     * per-file sidecar then overwrites matching keys: with defaults a=1,b=2 and sidecar a=3, the
     * result is a=3,b=2.
     */
    private Map<String, String> getMetaData(Path file, String defaultMetaFileName) {
        Path sidecar = RRPairUtils.getMetaSidecarFor(file);
        Path defaultMeta = file.resolveSibling(defaultMetaFileName);

        Map<String, String> metaData = new HashMap<String, String>();
        metaData.putAll(readMetaData(defaultMeta));
        metaData.putAll(readMetaData(sidecar));
        return metaData;
    }

    private Map<String, String> readMetaData(Path metadataFile) {
        Map<String, String> meta = new HashMap<String, String>();
        // A missing or unreadable metadata file is normal and gives an empty map, so files without
        // sidecars still import.
        if (!Files.isReadable(metadataFile)) {
            log.debug("{} can't be read, so skipping.", metadataFile);
            return meta;
        }

        try (InputStream in = Files.newInputStream(metadataFile)) {
            Properties metaData = new Properties();
            metaData.load(in);
            for (String key : metaData.stringPropertyNames()) {
                meta.put(key, metaData.getProperty(key));
            }
        } catch (IOException e) {
            log.info("Problem reading {}", metadataFile);
            log.error(e.getMessage(), e);
        }
        return meta;
    }

    @Override
    protected Response createUnknownStatelessResponse() {
        // Each of these overrides passes through to the delegate and returns null, or false, when
        // no delegate is set.
        return (transportProtocol == null) ? null : transportProtocol.getUnknownStatelessResponse();
    }

    @Override
    protected Response createUnknownConversationalResponse() {
        return (transportProtocol == null) ? null : transportProtocol.getUnknownConversationalResponse();
    }

    @Override
    public TestNode createListenStep(TestCase testCase) {
        return (transportProtocol == null) ? null : transportProtocol.createListenStep(testCase);
    }

    @Override
    public TestNode createLiveInvocationStep(TestCase testCase) {
        return (transportProtocol == null) ? null : transportProtocol.createLiveInvocationStep(testCase);
    }

    @Override
    public TestNode createRespondStep(TestCase testCase) {
        return (transportProtocol == null) ? null : transportProtocol.createRespondStep(testCase);
    }

    @Override
    public boolean allowResponseStepWorkflowOverride() {
        return (transportProtocol != null && transportProtocol.allowResponseStepWorkflowOverride());
    }

    protected void endRecordProcess() {
    }

    public String getRrDir() {
        return this.rrDir;
    }

    protected void setRrDir(String rrDir) {
        this.rrDir = rrDir;
    }

    public TransportProtocol getTransportProtocol() {
        return this.transportProtocol;
    }

    protected void setTransportProtocol(TransportProtocol transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    @Override
    public void initialize(Element element) {
        super.initialize(element);

        rrDir = XMLUtils.findChildGetItsText(element, RR_DIR_TAG);

        Element transportProtocolElement = XMLUtils.findChildElement(element, TRANSPORT_PROTOCOL_TAG);
        // Reads the delegate from a nested protocol element first; if that gives nothing, the
        // element text is treated as XStream-serialized XML, and empty text leaves the delegate
        // null.
        transportProtocol = (transportProtocolElement != null) ? Protocol.loadTransportProtocol(transportProtocolElement) : null;
        if (transportProtocol == null) {
            XStream xstream = new XStream();
            String transportProtocolText = XMLUtils.findChildGetItsText(element, TRANSPORT_PROTOCOL_TAG);
            transportProtocol = (StrUtil.isEmpty(transportProtocolText)) ? null : (TransportProtocol) xstream.fromXML(transportProtocolText);
        }
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
        super.writeSubXML(pw);

        XMLUtils.streamTagAndChild(pw, RR_DIR_TAG, rrDir);
        // Only the nested-element form is written, and the delegate is omitted entirely when it is
        // null.
        if (transportProtocol != null) {
            XMLUtils.streamOpenTag(pw, TRANSPORT_PROTOCOL_TAG);
            transportProtocol.writeXML(pw);
            XMLUtils.streamCloseTag(pw, TRANSPORT_PROTOCOL_TAG);
        }
    }

    public boolean isBinary() {
        return isBinary;
    }

    public void setBinary(boolean isBinary) {
        this.isBinary = isBinary;
    }

    void setEncoding(String encoding) {
        // Null or empty input falls back to the default charset, so the encoding field is never
        // left empty.
        this.encoding = StrUtil.isEmpty(encoding) ? Rules.getDefaultCharset().name() : encoding;
    }

    private String getEncoding() {
        return encoding;
    }

}
