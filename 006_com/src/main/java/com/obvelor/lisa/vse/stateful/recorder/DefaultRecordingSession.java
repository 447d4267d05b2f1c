/*
 * Manages one service-virtualization recording session, from configuration through import or live
 * recording to saving the generated artifacts. Settings live in a RecordingSessionConfiguration as
 * unparsed strings, and each getter parses them against the current TestExec. Most of the work is
 * handed to the TransportProtocol: it records or receives imported transactions, and its LineJudge
 * feeds a TrafficMerger that fills the ServiceImage. The usual order is load or configure, set the
 * protocol, then import or start and stop recording, then store transactions, then write the
 * service image and the model. A private State field tracks progress, and importing is only
 * allowed while it is CONFIGURATION.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ArtifactGeneration;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.recording.IRecordingSession;
import com.obvelor.lisa.vse.recording.RecordingController;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.xml.DiscoveryContext;
import com.obvelor.lisa.vse.stateful.model.xml.MergeDataContext;
import com.obvelor.lisa.vse.stateful.model.xml.RawTrafficContext;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.LineJudge;
import com.obvelor.lisa.vse.stateful.protocol.Protocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.controls.ProgressBar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultRecordingSession implements IWriteXML, IRecordingSession {

    private static final Logger log = LoggerFactory.getLogger(DefaultRecordingSession.class.getName());


    /**
     * Root element name: loading rejects any document whose root has another tag, and writing
     * emits it as the root.
     */
    private static final String SESSION_TAG = "RecordingSession"; //$NON-NLS-1$


    /**
     * Attribute holding the default non-leaf navigation tolerance; an empty value on load leaves
     * the configured default unchanged.
     */
    @NonNls
    private static final String NON_LEAF_ATTR = "nonLeaf"; //$NON-NLS-1$

    /**
     * Attribute holding the default leaf navigation tolerance, loaded and written the same way as
     * the non-leaf one.
     */
    @NonNls
    private static final String LEAF_ATTR = "leaf"; //$NON-NLS-1$


    /**
     * Attribute holding the output-as-object flag; unlike the tolerances, it is copied into the
     * config even when empty.
     */
    @NonNls
    private static final String AS_OBJECT_ATTR = "asObject"; //$NON-NLS-1$

    public static final String RECORDING_SESSION = "session";

    /**
     * When null, the merger keeps its own default for allowing duplicate specific transactions.
     */
    private ArtifactGeneration artifactGenParams = null;

    /**
     * CONFIGURATION is set by initialize and by every setTransportProtocol call, RECORDING by
     * startRecording and POST_PROCESSING by stopRecording.
     */
    private enum State {
        CONFIGURATION, RECORDING, POST_PROCESSING
    }

    private State state;

    private ServiceImage serviceImage;

    /**
     * Central collaborator: import, recording, merging input, cleanup and model creation all go
     * through it, so most operations need it to be non-null.
     */
    private TransportProtocol transportProtocol;

    /**
     * Passed to every parsed config getter to resolve the stored strings; it may be null if never
     * set.
     */
    private TestExec testExec;

    /** The ids of transactions where the xxxBodyType were changed */
    private List<Long> updatedForBodyType;

    /**
     * Only stored and returned here; no shown method uses it.
     */
    private RecordingController recordingController;

    @Override
    public RecordingSessionConfiguration getConfig() {
        return config;
    }

    /**
     * Holds settings as raw strings; setters store text such as an enum name or "true", and
     * getters parse it using the TestExec.
     */
    private RecordingSessionConfiguration config;

    /**
     * Set only by the stopAndSaveAll overload that takes details; later model writes use it for
     * documentation and the edit-session copy rule.
     */
    private VSRecordingDetails details;

    public DefaultRecordingSession() {
        initialize();
    }

    /**
     * Loading starts with initialize, so the session begins from a fresh config before the file's
     * attributes are applied.
     */
    public DefaultRecordingSession(File sessionFile) {
        load(sessionFile);
    }

    /**
     * If a recording is running it is stopped first, then the current protocol is cleaned up, and
     * only after that is the protocol reference dropped; clearing the reference first would skip
     * the old protocol's cleanup. On a new object the state and protocol are still null, so both
     * steps do nothing.
     */
    private void initialize() {
        if (state == State.RECORDING) {
            stopRecording();
        }
        cancel();
        config = new RecordingSessionConfiguration();
        state = State.CONFIGURATION;
        serviceImage = null;
        transportProtocol = null;
        updatedForBodyType = null;
    }

    @Override
    public void load(File sessionFile) {
        loadFromFileOrStringBuffer(sessionFile, null);
    }

    @Override
    public void load(String sessionBuffer) {
        loadFromFileOrStringBuffer(null, sessionBuffer);

        markAsFromVrs();
    }

    /**
     * A non-null file takes priority over the buffer. Every failure, including the empty-buffer
     * and wrong-root checks below, is rethrown as one RuntimeException that names the file when a
     * file was given.
     */
    private void loadFromFileOrStringBuffer(File sessionFile, String sessionBuffer) {
        initialize();

        Document sessionDoc;
        try {
            sessionDoc = null;
            if (sessionFile != null) {
                sessionDoc = XMLUtils.openXMLDoc(sessionFile.getAbsolutePath(), false);
            } else {
                // This throw sits inside the try, so the catch below wraps it with the
                // buffer-specific message.
                if (StringUtils.isEmpty(sessionBuffer)) {
                    throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.23"));
                }
                sessionDoc = XMLUtils.openXMLDocFromStrBuffer(sessionBuffer, false);
            }
            Element e = sessionDoc.getDocumentElement();
            if (!SESSION_TAG.equals(e.getTagName())) {
                throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.9")); //$NON-NLS-1$
            }
            loadFrom(e);
        } catch (Exception e1) {
            if (sessionFile != null) {
                throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.10", sessionFile), e1);
            } else {
                throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.24"), e1);
            }
        }
    }

    /**
     * Applies attributes onto the fresh config. DOM getAttribute yields an empty string for a
     * missing attribute, which the tolerance checks skip. Setting the protocol also resets the
     * state to CONFIGURATION.
     */
    private void loadFrom(Element e) {
        markAsFromVrs();
        String nonLeaf = e.getAttribute(NON_LEAF_ATTR);
        String leaf = e.getAttribute(LEAF_ATTR);
        String asObject = e.getAttribute(AS_OBJECT_ATTR);
        if (!StrUtil.isEmpty(nonLeaf)) {
            getConfig().setDefaultNonLeafToleranceUnparsed(nonLeaf);
        }
        if (!StrUtil.isEmpty(leaf)) {
            getConfig().setDefaultLeafToleranceUnparsed(leaf);
        }
        getConfig().setAsObjectUnparsed(asObject);
        setTransportProtocol(Protocol.loadTransportProtocol(e));
    }

    @Override
    public boolean isFromVrs() {
        return getConfig().getFromVrsParsed(getTestExec());
    }

    @Override
    public void markAsFromVrs() {
        getConfig().setFromVrsUnparsed(Boolean.toString(true));
    }

    /**
     * Writes the XML header and then the session element; the writer is closed by
     * try-with-resources, and any Throwable, errors included, is wrapped in a RuntimeException.
     */
    @Override
    public void writeXML(File f) {
        try {
            try (PrintWriter pw = new PrintWriter(new FileWriter(f))) {
                XMLUtils.streamXMLHeader(pw);
                writeXML(pw);
            }
        } catch (Throwable th) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.11"), th); //$NON-NLS-1$
        }
    }

    /**
     * The LinkedHashMap keeps attributes in a fixed order: non-leaf, leaf, asObject. The protocol
     * is nested only when one is set, which is the form loadFrom reads back through
     * Protocol.loadTransportProtocol.
     */
    @Override
    public void writeXML(PrintWriter pw) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put(NON_LEAF_ATTR, getConfig().getDefaultNonLeafToleranceUnparsed());
        attrs.put(LEAF_ATTR, getConfig().getDefaultLeafToleranceUnparsed());
        attrs.put(AS_OBJECT_ATTR, getConfig().getAsObjectUnparsed());
        XMLUtils.streamOpenTag(pw, SESSION_TAG, attrs);
        pw.println();
        if (transportProtocol != null) {
            transportProtocol.writeXML(pw);
        }
        XMLUtils.streamCloseTag(pw, SESSION_TAG);
    }

    @Override
    public TestExec getTestExec() {
        return testExec;
    }

    @Override
    public void setTestExec(TestExec testExec) {
        this.testExec = testExec;
    }

    @Override
    public ServiceImage getServiceImage() {
        return serviceImage;
    }

    @Override
    public void setServiceImage(ServiceImage serviceImage) {
        this.serviceImage = serviceImage;
    }

    @Override
    public String getServiceImageFileName() {
        return getConfig().getServiceImageFileParsed(getTestExec());
    }

    @Override
    public void setServiceImageFileName(String siFileName) {
        getConfig().setServiceImageFileUnparsed(siFileName);
    }

    @Override
    public String getModelFileName() {
        return getConfig().getModelFileParsed(getTestExec());
    }

    @Override
    public void setModelFileName(String name) {
        getConfig().setModelFileUnparsed(name);
    }

    @Override
    public TransportProtocol getTransportProtocol() {
        return transportProtocol;
    }

    /**
     * Resetting to CONFIGURATION makes importTransactions legal again after any earlier recording
     * state.
     */
    @Override
    public void setTransportProtocol(TransportProtocol transportProtocol) {
        this.transportProtocol = transportProtocol;
        state = State.CONFIGURATION;
    }

    @Override
    public NavigationTolerance getDefaultNonLeafTolerance() {
        return getConfig().getDefaultNonLeafToleranceParsed(getTestExec());
    }

    @Override
    public void setDefaultNonLeafTolerance(NavigationTolerance defaultNonLeafTolerance) {
        // Stores the enum constant's name, so the argument must be non-null; the parsed getter
        // turns it back into a tolerance.
        getConfig().setDefaultNonLeafToleranceUnparsed(defaultNonLeafTolerance.name());
    }

    @Override
    public NavigationTolerance getDefaultLeafTolerance() {
        return getConfig().getDefaultLeafToleranceParsed(getTestExec());
    }

    @Override
    public void setDefaultLeafTolerance(NavigationTolerance defaultLeafTolerance) {
        getConfig().setDefaultLeafToleranceUnparsed(defaultLeafTolerance.name());
    }

    @Override
    public boolean isOutputAsObject() {
        return getConfig().getAsObjectParsed(getTestExec());
    }

    /**
     * Updates both the config and the live protocol so that later VSM creation and the protocol
     * agree.
     */
    @Override
    public void setOutputAsObject(boolean outputAsObject) {
        getConfig().setAsObjectUnparsed(Boolean.toString(outputAsObject));
        if (transportProtocol != null) {
            transportProtocol.setOutputAsObject(outputAsObject);
        }
    }

    /**
     * True when the record step is enabled or an import file name is configured. For example, with
     * the record step skipped and import file "a.xml", it returns true.
     */
    @Override
    public boolean willActuallyRecord() {
        return willDoRecordStep() || !StrUtil.isEmpty(getImportFileName());
    }

    @Override
    public void setImportFileName(String fileName) {
        getConfig().setImportFileUnparsed(fileName);
    }

    @Override
    public String getImportFileName() {
        return getConfig().getImportFileParsed(getTestExec());
    }

    private boolean willDoRecordStep() {
        return getConfig().getDoRecordingStepParsed(getTestExec());
    }

    @Override
    public void doRecordStep() {
        getConfig().setDoRecordingStepUnparsed(Boolean.toString(true));
    }

    @Override
    public void skipRecordStep() {
        getConfig().setDoRecordingStepUnparsed(Boolean.toString(false));
    }

    /**
     * Requires CONFIGURATION state and a protocol. The import file's root tag is discovered first;
     * a raw-traffic tag wins over a merge-data tag, and an unrecognized or missing tag, including
     * a null context, raises IllegalArgumentException with the tag in the message.
     */
    @Override
    public void importTransactions() {
        if (state != State.CONFIGURATION) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.12")); //$NON-NLS-1$
        }
        if (transportProtocol == null) {
            throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.13")); //$NON-NLS-1$
        }
        String tagName = null;
        DiscoveryContext ctx = DiscoveryContext.discoverTagAndAttributes(getImportFileName());
        tagName = ctx == null ? null : ctx.getTag();
        if (RawTrafficContext.canProcess(tagName)) {
            importRawTraffic();
        } else if (MergeDataContext.canProcess(tagName)) {
            importConversationalTraffic();
        } else {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.14", tagName)); //$NON-NLS-1$
        }
    }

    /**
     * Each transaction is fully loaded before it goes through storeImportedTransaction. Any
     * failure during parsing or storing is wrapped in a single RuntimeException, so the import
     * stops at the first bad transaction.
     */
    private void importRawTraffic() {
        transportProtocol.setImportSourceName(getImportFileName());
        RawTrafficContext ctx = new RawTrafficContext(getImportFileName());
        TrafficMerger.TransactionIterator ti = ctx.getIterator();
        try {
            ctx.startParsing();
            for (; ti.hasNext();) {
                Transaction t = ti.next();
                t.ensureLoaded();
                storeImportedTransaction(t);
            }
        } catch (Throwable th) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.15"), th); //$NON-NLS-1$
        }
    }

    /**
     * All conversations are processed before stateless transactions. Each conversation gets a
     * fresh GUID, written as the session-key metadata on every request in it, so transactions from
     * one conversation share a key while different conversations never collide.
     */
    private void importConversationalTraffic() {
        transportProtocol.setImportSourceName(getImportFileName());
        MergeDataContext ctx = new MergeDataContext(getImportFileName());
        TrafficMerger.ConversationIterator ci = ctx.getConversationIterator();
        TrafficMerger.TransactionIterator ti = ctx.getStatelessIterator();
        try {
            ctx.startParsing();
            for (; ci.hasNext();) {
                TrafficMerger.TransactionIterator iter = ci.next();
                String token = GUID.newGUID();
                for (; iter.hasNext();) {
                    Transaction t = iter.next();
                    t.ensureLoaded();
                    t.getRequest().getMetaData().setParameterValue("lisa.vse.session.key", token);
                    storeImportedTransaction(t);
                }
            }
            for (; ti.hasNext();) {
                Transaction t = ti.next();
                t.ensureLoaded();
                Parameter md = t.getRequest().getMetaData().getParameter("lisa.vse.session.key");
                // Repeats until getParameter finds nothing, so every copy of the session-key
                // parameter is removed and stateless transactions carry no conversation key.
                while (md != null) {
                    t.getRequest().getMetaData().removeParameter("lisa.vse.session.key");
                    md = t.getRequest().getMetaData().getParameter("lisa.vse.session.key");
                }
                storeImportedTransaction(t);
            }
        } catch (Throwable th) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.16"), th); //$NON-NLS-1$
        }
    }

    /**
     * The order matters: the protocol adjusts the transaction, then desensitizes it, and only then
     * adds it, so the stored copy is already desensitized.
     */
    @Override
    public void storeImportedTransaction(Transaction t) {
        transportProtocol.adjustImportedTransaction(t);
        transportProtocol.desensitize(t);
        transportProtocol.addTransaction(t);
    }

    @Override
    public void setRecordingController(RecordingController ctl) {
        recordingController = ctl;
    }

    @Override
    public RecordingController getRecordingController() {
        return recordingController;
    }

    /**
     * The state changes before the protocol starts, so it stays RECORDING even if startRecording
     * throws.
     */
    @Override
    public void startRecording() throws Exception {
        state = State.RECORDING;
        transportProtocol.startRecording(getTestExec());
    }

    @Override
    public void stopRecording() {
        state = State.POST_PROCESSING;
        transportProtocol.stopRecording();
    }

    @Override
    public void tryCreatingSessionsFromDPHs() {
        transportProtocol.tryCreatingSessionsFromDPHs();
    }

    /**
     * Recording stops before the service-image check, so it stops even when that check fails. The
     * project, model and image are named after the image; for an image named "Orders", the files
     * are Orders.vsm in the models path and Orders.vsi in the images path. The file names are set
     * before storing so storeRecordedTransactions writes the .vsi file, and cleanup runs before
     * the model is written.
     */
    @Override
    public Project stopAndSaveAsProject(File newProjectParent) throws IOException {
        stopRecording();
        if (serviceImage == null) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.17")); //$NON-NLS-1$
        }
        String siName = serviceImage.getName();
        Project proj = ProjectManager.createNewProject(siName, newProjectParent.getAbsolutePath());
        File vsmFile = new File(ProjectManager.getVSModelsPath(proj), siName + ".vsm"); //$NON-NLS-1$
        File vsiFile = new File(ProjectManager.getVSImagesPath(proj), siName + ".vsi"); //$NON-NLS-1$
        setServiceImageFileName(vsiFile.getAbsolutePath());
        setModelFileName(vsmFile.getAbsolutePath());
        tryCreatingSessionsFromDPHs();
        storeRecordedTransactions();
        complete();
        writeVirtualServiceModel(vsmFile);
        return proj;
    }

    /**
     * Writes the service image only if its file name is configured; no model file is written here.
     */
    @Override
    public void stopAndSaveSI() {
        stopRecording();
        tryCreatingSessionsFromDPHs();
        storeRecordedTransactions();
        complete();
    }

    @Override
    public void stopAndSaveAll(File outputFile) throws IOException {
        stopAndSaveSI();
        writeVirtualServiceModel(outputFile);
    }

    /**
     * The details stay in the field after this call, so later model writes also use them.
     */
    @Override
    public void stopAndSaveAll(File outputFile, VSRecordingDetails vsRD) throws IOException {
        details = vsRD;
        stopAndSaveAll(outputFile);
    }

    /**
     * Ensure the data protocol handlers are using the proper flag to save content of transactions.
     */
    @Override
    public void updateDPHConfigsForSide() {
        // Data protocols returned for true are flagged as request side and those returned for
        // false as response side; handlers without a config are skipped, and nothing happens
        // without a protocol.
        TransportProtocol tp = getTransportProtocol();
        if (tp != null) {
            List<DataProtocol> dataProtocols = tp.getDataProtocols(true);
            for (DataProtocol dph : dataProtocols) {
                if (dph.getConfig() != null) {
                    dph.getConfig().setRequestSide(true);
                }
            }

            dataProtocols = tp.getDataProtocols(false);
            for (DataProtocol dph : dataProtocols) {
                if (dph.getConfig() != null) {
                    dph.getConfig().setRequestSide(false);
                }
            }
        }
    }

    @Override
    public void storeRecordedTransactions() {
        // Same as the fuller overload, with no progress bar, no cancel flag and no button.
        storeRecordedTransactions(null, null);
    }

    @Override
    public void storeRecordedTransactions(final ProgressBar pb, final AtomicBoolean cancel) {
        storeRecordedTransactions(pb, cancel, null);
    }

    @Override
    public void storeRecordedTransactions(final ProgressBar pb, final AtomicBoolean cancel, final AbstractButton btn) {
        if (serviceImage == null) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.17")); //$NON-NLS-1$
        }

        TrafficMerger merger = new TrafficMerger(transportProtocol, pb, cancel, getDefaultNonLeafTolerance(), getDefaultLeafTolerance());
        if (artifactGenParams != null) {
            merger.setAllowDupSpecifics(artifactGenParams.isAllowDuplicateSpecificTransactions());
        }
        LineJudge judge = transportProtocol.getLineJudge();

        // are there any TokenID stateful stubs involved?
        if (judge.getStarters().size() > 0) {
            judge.createTokenConversations();
        }

        // the button is disabled on the event dispatch thread
        if (btn != null) {
            // Called off the event dispatch thread, the disable is queued with invokeLater, so the
            // button may still be enabled while the merge is already running.
            if (SwingUtilities.isEventDispatchThread()) {
                btn.setEnabled(false);
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        btn.setEnabled(false);
                    }

                });

            }
        }

        merger.populateTraffic(judge.getSessionIterator(), judge.getStatelessIterator(), serviceImage);

        if (!StrUtil.isEmpty(getServiceImageFileName())) {
            try {
                ensureParentStructure(new File(getServiceImageFileName()));
            } catch (IOException ioe) {
                throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.18"), ioe);
            }
            ServiceImageContext.writeXML(getServiceImageFileName(), serviceImage);
        }
        // A new list on every call; before the first store, or after initialize,
        // getUpdatedForBodyTypeIds returns null.
        updatedForBodyType = new LinkedList<>();
        for (Transaction t : merger.getBodyTypeConsistencyTransactions()) {
            updatedForBodyType.add(Long.valueOf(t.getId()));
        }
    }

    @Override
    public TestCase createVirtualServiceModel(String name) {
        return createVirtualServiceModel(name, null);
    }

    /**
     * The project root is set only when it is non-empty; the public one-argument overload never
     * sets it.
     */
    private TestCase createVirtualServiceModel(String name, String projectRoot) {
        TestCase result = new TestCase(name);
        if (!StrUtil.isEmpty(projectRoot)) {
            result.setProjectRoot(projectRoot);
        }
        createVirtualServiceSteps(result);
        return result;
    }

    @Override
    public void writeVirtualServiceModel() throws IOException {
        // Does nothing when no model file name is configured.
        if (!StrUtil.isEmpty(getModelFileName())) {
            writeVirtualServiceModel(new File(getModelFileName()));
        }
    }

    @Override
    public void writeVirtualServiceModel(File vsmFile) throws IOException {
        String projRoot = ProjectManager.getProjectRoot(vsmFile.getAbsolutePath());
        String name = vsmFile.getName();
        int p = name.lastIndexOf('.');
        if (p > 0) {
            name = name.substring(0, p);
        }
        Project proj = ProjectManager.loadProject(new File(projRoot));
        TestCase vsm = createVirtualServiceModel(name, projRoot);
        if (details != null) {
            vsm.setDocumentation(details.getDescription());
        }

        String rawTrafficFilePath = getExportFileProjectPath(proj);
        if (rawTrafficFilePath != null) {
            vsm.addAssociatedResource("traffic", rawTrafficFilePath);
        } else {
            rawTrafficFilePath = getImportFileProjectPath(proj, getTestExec());
            if (rawTrafficFilePath != null) {
                vsm.addAssociatedResource("traffic", rawTrafficFilePath);
            }
        }

        String sessionFile = getSessionFileProjectPath(proj, name);
        if (sessionFile != null) {
            vsm.addAssociatedResource("session", sessionFile);
        }
        processTransactionStoreAssociatedResource(vsm, proj);

        writeVirtualServiceModel(vsm, vsmFile);
    }

    /**
     * Acts only when the transaction store file ends in ".vts". For a model named "Orders", the
     * store is copied to Data/Orders.vts under the project, replacing any existing file, unless
     * this is an edit session and that file already exists. The resource is added in both cases.
     * IO errors are logged, not thrown, so the model is still written.
     */
    private void processTransactionStoreAssociatedResource(TestCase vsm, Project proj) {
        Path oldTStore = transportProtocol.getLineJudge().getTransactionStore().getTransactionFile().toPath();
        try {
            if (oldTStore.getFileName().toString().endsWith(".vts")) {
                Path projDataDir = proj.getProjectDir().toPath().resolve("Data");
                Path newTStorePath = projDataDir.resolve(vsm.getName() + ".vts");
                if (details == null || !details.isForEditSession() || !Files.exists(newTStorePath)) {
                    Files.copy(oldTStore, newTStorePath, StandardCopyOption.REPLACE_EXISTING);
                    log.debug("(finishRecording) renamed {} to {}", oldTStore.getFileName(), newTStorePath.getFileName());
                }

                vsm.addAssociatedResource("rawTransactionStore",
                        ProjectManager.convertPathToPropertyString(newTStorePath.toAbsolutePath().toString(), proj));
            }
        } catch (IOException e) {
            log.error("Error adding transaction store file as associated resource in vsm", e);
        }
    }

    /**
     * Returns null when the protocol has no export file name, which makes the caller fall back to
     * the import file.
     */
    private String getExportFileProjectPath(Project proj) {
        String fileName = getTransportProtocol().getExportFileName();
        if (StrUtil.isNotEmpty(fileName)) {
            File exFile = new File(fileName);
            return ProjectManager.convertPathToPropertyString(exFile.getAbsolutePath(), proj);
        }
        return null;
    }

    /**
     * Resolves the import file through the given TestExec instead of the session's own getter,
     * then converts it to a project-relative property string; returns null when the name is empty.
     */
    private String getImportFileProjectPath(Project proj, TestExec testExec) {
        String fileName = getConfig().getImportFileParsed(testExec);
        if (StrUtil.isNotEmpty(fileName)) {
            File importFile = new File(fileName);
            return ProjectManager.convertPathToPropertyString(importFile.getAbsolutePath(), proj);
        }
        return null;
    }

    /**
     * Only builds the expected path; the file's existence is not checked.
     */
    private String getSessionFileProjectPath(Project proj, String vsName) {
        File projVr2File = new File(ProjectManager.getVSScenariosPath(proj), vsName + ".vr2");
        return ProjectManager.convertPathToPropertyString(projVr2File.getAbsolutePath(), proj);
    }

    private String getKeystorePath(Project project, String certFile) {
        return ProjectManager.convertPathToPropertyString(certFile, project);
    }

    @Override
    public void writeVirtualServiceModel(TestCase vsm, File vsmFile) throws IOException {
        ensureParentStructure(vsmFile);
        try (PrintWriter pr = new PrintWriter(new FileWriter(vsmFile))) {
            vsm.writeXML(pr);
        }
    }

    private void ensureParentStructure(File vsmFile) throws IOException {
        File parent = vsmFile.getParentFile();
        // a file name without a directory part lives in the current directory
        if (parent != null && !parent.isDirectory()) {
            // mkdirs returning false means the directory could not be created, and this becomes an
            // IOException naming the parent.
            if (!parent.mkdirs()) {
                throw new IOException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.Exporter.str.0", parent));
            }
        }
    }

    @Override
    public void createVirtualServiceSteps(TestCase tc) {
        if (transportProtocol == null) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.19")); //$NON-NLS-1$
        }
        transportProtocol.getVSMFactory(isOutputAsObject()).createVSM(tc, getServiceImageFileName());
    }

    @Override
    public void complete() {
        cleanup();
    }

    @Override
    public void cancel() {
        cleanup();
    }

    /**
     * Does nothing when no protocol is set, which is the case during the first initialize.
     */
    private void cleanup() {
        if (transportProtocol != null) {
            transportProtocol.cleanup();
        }
    }

    @Override
    public List<Long> getUpdatedForBodyTypeIds() {
        return updatedForBodyType;
    }

    @Override
    public void setArtifactGenParams(ArtifactGeneration artifactGenParams) {
        this.artifactGenParams = artifactGenParams;
    }

    @Override
    public ArtifactGeneration getArtifactGenParams() {
        return artifactGenParams;
    }

}
