package com.obvelor.lisa.vse.stateful;

import com.ca.sv.protocol.AppliedDataProtocols;
import com.ca.sv.protocol.ProtocolInfoProvider;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.recording.RecordingDetailsMergerWithVRS;
import com.obvelor.lisa.vse.recording.VSRecordingCatalogEntry;
import com.obvelor.lisa.vse.recording.VSRecordingManager;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfigHandler;
import com.obvelor.lisa.vse.stateful.protocol.IPortalRecordingEnabled;
import com.obvelor.lisa.vse.stateful.protocol.Protocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.UnsupportedProtocolException;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.VSFromRRPairsTransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.DefaultRecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.util.FileHelper;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * provides functions to get specific files(vsm,vr2,vrs,different VS files)
 *
 */
public class VSProcessorFileProvider {

    /**
     * Resolves files and protocols for a project: the model archive info, the virtual service
     * model it names, a recording session (.vr2 or .vrs), and the transport protocol built from
     * them.
     */
    private static final Logger log = LoggerFactory.getLogger(VSProcessorFileProvider.class);
    public static final String VR2_EXTENSION = ".vr2";
    private static final String VSM_EXTENSION = ".vsm";
    private static final String VRS_EXTENSION = ".vrs";
    private static final String VSI_EXTENSION = ".vsi";
    private static final String MARINFO_FILE = ".marinfo";
    /**
     * Maps a recording protocol id to a transport protocol class name. Only the ids put here
     * resolve; any other id gives null from getTransportProtocol and getTransportProtocolClass.
     */
    private static final Map<String, String> protocolClasses = new HashMap<>();

    static {
        // initializes list of protocol classes for which we are finding out protocol information
        protocolClasses.put("HTTP_GATEWAY", "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler");
        protocolClasses.put("TCP", "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler");
    }

    /**
     * Initializes VSRecordingDetails for supplied Lisa Project.
     * This method loads vsm and does appropriate getting validation messages
     *
     * @param lisaProject Project of which VSRecordingDetails needed
     * @return returns VSRecordingDetails for supplied lisaProject
     */
    public VSRecordingDetails initializeRecordingDetails(Project lisaProject)
            throws SAXException, IOException, TestDefException, ClassNotFoundException, UnsupportedProtocolException {

        // Builds recording details for a project. Any recording session found supplies them,
        // otherwise defaults are used with an INFO message. The model fills in the name when it is
        // empty, plus the description and the transport settings.
        TestCase virtualServiceModel = getVirtualServiceModel(lisaProject.getAbsoluteProjectPath());
        String recordingSessionPath = getRecordingSessionPath(lisaProject, virtualServiceModel);

        // Resolves a property-style path against the project directory, so that the later endsWith
        // checks and file opens see a real path.
        recordingSessionPath = ProjectManager.convertPropertyStringToPath(recordingSessionPath, lisaProject.getAbsoluteProjectPath());

        VSRecordingDetails details = initializeRecordingSessionFromFile(recordingSessionPath);

        // With no session file, or one that is neither .vr2 nor .vrs, a default details object is
        // used. The message lists the fields that keep their default values.
        if (details == null) {

            details = new VSRecordingDetails();
            VSRecordingValidationMessage msg = new VSRecordingValidationMessage("INFO", "defaultVSRecordingDetails",
                    "allowDupSpecificTxns, allowDupSpecific,  defaultNonLeafNavigation, defaultLeafNavigation, protocolId, protocolVersion, concurrentCapacity, thinkTime, groupTag, saveOption, leafNavigation, defaultNavigation, createBaseline");
            details.addMessage(msg);
        }

        if (StrUtil.isEmpty(details.getName())) {

            details.setName(virtualServiceModel.getName());
        }

        // The transport protocol here always comes from the model and never from the session file.
        // No protocol node in the model means the protocol is unsupported.
        TransportProtocol transportProtocol = initializeTransportProtocolFromModel(virtualServiceModel, lisaProject);

        if (transportProtocol != null) {
            updateSessionWithTransportProtocol(details, transportProtocol, virtualServiceModel);
        } else {
            throw new UnsupportedProtocolException();
        }

        return details;
    }

    /**
     * updating recording details with transport protocol and data protocol with some recording details
     *
     * @param details           recording details to update
     * @param tph               transport protocal
     * @param testCase          virtual service model
     */
    private void updateSessionWithTransportProtocol(VSRecordingDetails details,
                                                    TransportProtocol tph,
                                                    TestCase testCase) {
        // The same timestamp is used for the create and modify dates so they match exactly. The
        // status is marked finished because the details describe an existing service, not a live
        // recording.
        Date currentDateTime = new Date();
        details.setDescription(testCase.getDocumentation());
        details.setStatus(11);
        details.setStatusDescription(VSRecordingCatalogEntry.State.STATE_FINISH.getName());
        details.setCreateDate(currentDateTime);
        details.setModifyDate(currentDateTime);
        tph.updateRecordingDetails(testCase, details);
        // Data protocols are added after updateRecordingDetails, because they are skipped when
        // that call left no transport protocol config.
        addDphToRecordingDetails(tph, details);
    }

    /**
     * adding data protocols to recording details
     *
     * @param tp                transport protocol whose data protocols are added
     * @param details           recording details to which data protocol to be added
     */
    private void addDphToRecordingDetails(TransportProtocol tp, VSRecordingDetails details) {
        if (details.getTransportProtocol() == null)
            return;

        // Request data protocols are listed first, then response ones. Both sides go into the
        // single applied list.
        List<DataProtocolConfig> dataProtocolConfigs = new ArrayList<>();
        dataProtocolConfigs.addAll(DataProtocolConfigHandler.getDPHConfigList(tp.getDataProtocols(true)));
        dataProtocolConfigs.addAll(DataProtocolConfigHandler.getDPHConfigList(tp.getDataProtocols(false)));

        // At most one "unsupported" message is added, however many unsupported handlers there are,
        // because of the break.
        for (DataProtocolConfig dataProtocolConfig : dataProtocolConfigs) {
            if (!VSProcessorFileProvider.isDPHSupportedOnEditor(dataProtocolConfig.getClassName())) {
                VSRecordingValidationMessage msg = new VSRecordingValidationMessage("INFO",
                        "unsupportedAppliedDPH",
                        "There is one or more unsupported DPH(s) in the session.");
                details.addMessage(msg);
                break;
            }
        }

        // Handlers outside the list that needs configuration are marked as already configured. The
        // three listed handlers are left for the user to configure.
        for (DataProtocolConfig dataProtocolConfig : dataProtocolConfigs) {
            if (!isDPHConfigurationRequired(dataProtocolConfig.getClassName())) {
                dataProtocolConfig.setUserConfigured(true);
            }

        }
        details.setAppliedDPH(dataProtocolConfigs);
    }

    /**
     * Only these three exact class names count as supported by the editor. The match is
     * case-sensitive, and a null name throws.
     */
    public static boolean isDPHSupportedOnEditor(String dphClassName) {
        return (dphClassName.equals("com.obvelor.lisa.vse.stateful.protocol.ws.WSSOAPProtocolHandler") ||
                dphClassName.equals("com.obvelor.lisa.vse.stateful.protocol.xml.XMLDataProtocol") ||
                dphClassName.equals("com.obvelor.lisa.vse.stateful.protocol.json.JSONDataProtocolHandler2"));
    }

    public static boolean isDPHConfigurationRequired(String dphClassName) {
        return (dphClassName.equals("com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol") ||
                dphClassName.equals("com.obvelor.lisa.vse.stateful.protocol.cics.CICSCopybookDataProtocol") ||
                dphClassName.equals("com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocol"));
    }

    /**
     * Initializes TransportProtocol for supplied Lisa Project
     * This method loads vsm and gets transportProtocol
     *
     * @param lisaProject Project of which transportProtocol needed
     * @return returns transportProtocol for supplied lisaProject
     */
    public TransportProtocol initializeTransportProtocol(TestExec testExec, Project lisaProject, String lisaProjectDir)
            throws IOException, SAXException, TestDefException {

        // Session lookup order: a session linked in the model, then the first .vr2 in the project,
        // then the first .vrs. A protocol built from a session is then overlaid with the model's
        // configuration. If no session gives one, the protocol is built from the model alone.
        TestCase virtualServiceModel = getVirtualServiceModel(lisaProjectDir);

        String recordingSessionPath = getRecordingSessionPath(lisaProject, virtualServiceModel);

        recordingSessionPath = ProjectManager.convertPropertyStringToPath(recordingSessionPath, lisaProjectDir);

        TransportProtocol transportProtocol = null;

        if (recordingSessionPath != null) {
            transportProtocol = initializeTransportProtocolUsingRecordingSession(recordingSessionPath);
        }

        // The model is checked for null here, but getVirtualServiceModel has already been called
        // on it through getRecordingSessionPath.
        if (virtualServiceModel != null) {
            if (transportProtocol == null) {
                transportProtocol = initializeTransportProtocolFromModel(virtualServiceModel, lisaProject);
            } else {
                updateTransportProtocolFromModel(virtualServiceModel, transportProtocol, lisaProject);
            }
        }
        // The caller's TestExec is set last and replaces any TestExec set from the project during
        // configuration.
        if (transportProtocol != null) {
            transportProtocol.setTestExec(testExec);
        }
        return transportProtocol;
    }

    /**
     * This methods reads marinfo file of supplied project,loads and return virtual service model
     *
     * @param lisaProjectDir path of project to load VSM
     * @return virtual service model of supplied project
     */
    private TestCase getVirtualServiceModel(String lisaProjectDir) throws IOException, SAXException, TestDefException {

        ModelArchiveInfo marInfo = getModelArchiveInfo(lisaProjectDir);

        // The primary asset path in the .marinfo is taken as relative to the project directory.
        String vsmDocumentPath = Paths.get(lisaProjectDir, marInfo.getPrimaryAsset()).toString();

        TestCaseDocument testCaseDocument = TestCase.openTestCaseDoc(vsmDocumentPath, TestCaseTypeData.Type.VS_MODEL);

        return TestCase.loadTestCase(testCaseDocument, null, TestCaseTypeData.Type.VS_MODEL);
    }

    /**
     * This method initialize recording session details from given file path
     * If file is vrs file then it constructs session from that otherwise and if vr2 file then cerates it from json objects
     *
     * @param recordingSessionPath path of file
     */
    private VSRecordingDetails initializeRecordingSessionFromFile(String recordingSessionPath) throws JSONException, IOException, SAXException {

        // A null or empty path yields null, and initializeRecordingDetails then falls back to
        // default details.
        if (StrUtil.isEmpty(recordingSessionPath)) {
            return null;
        }

        VSRecordingDetails details = null;
        // The file extension alone picks the parser. Any other extension gives null.
        if (recordingSessionPath.endsWith(VR2_EXTENSION)) {
            details = VSRecordingManager.CreateFromJsonString(getVr2Json(recordingSessionPath));
        } else if (recordingSessionPath.endsWith(VRS_EXTENSION)) {
            details = createRecordingSessionFromVrsSession(new DefaultRecordingSession(new File(recordingSessionPath)));
        }
        return details;
    }

    /**
     * This method initialize transport protocol details from given file path
     * If file is vrs file then it constructs session from that otherwise and if vr2 file then cerates it from json objects
     *
     * @param recordingSessionPath path of file
     */
    public TransportProtocol initializeTransportProtocolUsingRecordingSession(String recordingSessionPath) throws IOException, SAXException {

        TransportProtocol transportProtocol = null;

        // Unlike the file-based details loader, this method has no empty check, so a null path
        // throws on endsWith.
        if (recordingSessionPath.endsWith(VR2_EXTENSION)) {
            transportProtocol = getTransportProtocol(getVr2Json(recordingSessionPath));
        } else if (recordingSessionPath.endsWith(VRS_EXTENSION)) {
            transportProtocol = Protocol.loadTransportProtocol(getVrsElement(recordingSessionPath));
        }
        return transportProtocol;
    }

    /**
     * This methods gets recording file path of supplied lisaProject
     * There are 3 possible ways to find recording session of project
     *
     * @param lisaProject Project of which recording file path needed
     * @return path of recording file of supplied lisaProject
     */
    private String getRecordingSessionPath(Project lisaProject, TestCase testCase) {

        // The first match wins: model-linked session, then .vr2, then .vrs. When a project holds
        // several matching files, the first one that findFiles returns is used.
        String recordingSessionPath = getRecordingSessionPath(testCase, lisaProject.getAbsoluteProjectPath());
        if (recordingSessionPath == null) {
            recordingSessionPath = searchAndGetVr2FilePath(lisaProject);
        }

        if (recordingSessionPath == null) {
            recordingSessionPath = searchAndGetVrsFilePath(lisaProject);
        }

        return recordingSessionPath;
    }

    /**
     * This method get recording session of supplied test case
     * This returns first file of session from vsm if not found then returns null
     *
     * @param testCase testcase of which recording session path need
     * @return recording session path just of supplied testcase else null
     */
    private String getRecordingSessionPath(TestCase testCase, String lisaProjectDir) {

        // Linked session paths are resolved against the project before they are checked against
        // the file system. The first one that exists is returned; missing ones are only logged.
        List<String> recordingSessions = testCase.getAssociatedResourcesOfType("session");

        for (String recordingSession : recordingSessions) {
            String sessionPath = ProjectManager.convertPropertyStringToPath(recordingSession, lisaProjectDir);
            if (Files.exists(Paths.get(sessionPath))) {
                return sessionPath;
            } else {
                log.warn(String.format("Session file '%s' doesn't exist for virtual service '%s'.", recordingSession, testCase.getName()));
            }
        }

        log.warn("No session files found for virtual service '{}'", testCase.getName());

        return null;
    }

    /**
     * This method gets transportProtocol from supplied Virtual Service Model
     * first it actually finds className of transportProtocol from VSM and then actually load that protocol
     *
     * @param virtualServiceModel virtual service model to get transport protocol
     */
    public TransportProtocol initializeTransportProtocolFromModel(TestCase virtualServiceModel, Project lisaProject) {
        return getTransportProtocol(virtualServiceModel, null, lisaProject);
    }

    /**
     * This methods updates transportProtocol with suppied parameters.
     * This doesnt return protocol as it updates supplied transport protocol.
     *
     * @param virtualServiceModel virtual service model to configure transport protocol
     * @param transportProtocol   transport protocol object to configure from VSM
     */
    public void updateTransportProtocolFromModel(TestCase virtualServiceModel, TransportProtocol transportProtocol, Project lisaProject) {
        getTransportProtocol(virtualServiceModel, transportProtocol, lisaProject);
    }

    /**
     * This method get both configures the transport protocol from VSM and also of loads it if not supplied
     *
     * @param virtualServiceModel virtual service model to configure transport protocol
     * @param transportProtocol   transport protocol object to configure from VSM if supplied
     */
    private TransportProtocol getTransportProtocol(TestCase virtualServiceModel, TransportProtocol transportProtocol, Project lisaProject) {
        // With a supplied protocol, its data protocol lists are emptied before the model
        // reconfigures it, so the model's handlers replace the session's rather than being added
        // alongside them.
        Preconditions.checkNotNull(virtualServiceModel, "Must provide a valid VSM");
        if (transportProtocol != null && lisaProject != null) {
            transportProtocol.setTestExec(ProjectUtils.createTestExec(lisaProject));
            //Clear this, otherwise we have to compare each entry in this list with the DPH list produced from the next piece of code
            transportProtocol.getRequestDataProtocols().clear();
            transportProtocol.getResponseDataProtocols().clear();
        }
        String transportProtocolClassName = null;
        Map<String, TestNode> vsmNodes = virtualServiceModel.getNodes();
        // Each node that provides protocol info is visited. The first one loads the protocol when
        // none was supplied. Nodes configure the protocol only when their protocol class is
        // exactly the protocol's runtime class; others are skipped. When several nodes match, each
        // one configures the protocol in turn, so later nodes can override earlier ones.
        for (TestNode vsmNode : vsmNodes.values()) {
            if (vsmNode instanceof ProtocolInfoProvider) {
                @SuppressWarnings("unchecked")
                ProtocolInfoProvider<TransportProtocol> protocolInfoProvider = (ProtocolInfoProvider<TransportProtocol>) vsmNode;
                transportProtocolClassName = protocolInfoProvider.getProtocolClass().getName();
                if (transportProtocol == null) {
                    transportProtocol = Protocol.loadTransportProtocol(transportProtocolClassName);
                    if (transportProtocol != null && lisaProject != null)
                        transportProtocol.setTestExec(ProjectUtils.createTestExec(lisaProject));
                }
                // This exact class name match keeps a node for another protocol from configuring
                // this one.
                if (transportProtocol != null && transportProtocol.getClass().getName().equals(transportProtocolClassName)) {
                    protocolInfoProvider.configureProtocol(transportProtocol);
                }
            }
        }
        return transportProtocol;
    }

    /**
     * This method merges vrs session file into recording details and creates it
     *
     * @param vrsSession recording session object
     */
    private VSRecordingDetails createRecordingSessionFromVrsSession(DefaultRecordingSession vrsSession) {

        RecordingDetailsMergerWithVRS vrsMerger = new RecordingDetailsMergerWithVRS();

        // The merge starts from null, so all details come only from the .vrs session.
        VSRecordingDetails details = vrsMerger.doMerge(null, vrsSession);
        return details;
    }

    /**
     * This method imports rrpairs to service image for given service image path and rr pairs directory
     *
     * @param testExec         TestExec
     * @param transportProtocol Transport Protocol
     * @param serviceImageInfo ServiceImage info
     * @param rrDirPath RR Pairs directory path
     * @returns ServiceImage returns Service Image
     */
    public ServiceImage importRRPairIntoImage(TestExec testExec, TransportProtocol transportProtocol, ServiceImageInfo serviceImageInfo, String rrDirPath) throws Exception {

        // The RR pair files are parsed into conversational and stateless traffic. The data
        // protocols are applied to both before merging, so the image holds the transformed
        // traffic.
        VSFromRRPairsTransportProtocol rrPairProtocol = new VSFromRRPairsTransportProtocol(transportProtocol, rrDirPath);

        rrPairProtocol.doImport(rrDirPath);

        TrafficMerger.ConversationIterator convIterator = rrPairProtocol.getLineJudge().getSessionIterator();

        TrafficMerger.TransactionIterator statelessTransIterator = rrPairProtocol.getLineJudge().getStatelessIterator();

        AppliedDataProtocols appliedDataProtocols = new AppliedDataProtocols(testExec, transportProtocol.getDataProtocols(true), transportProtocol.getDataProtocols(false));
        convIterator = appliedDataProtocols.updateConversations(convIterator);
        statelessTransIterator = appliedDataProtocols.updateStatelessTransactions(statelessTransIterator);

        // Imported traffic is merged with WIDE tolerance and LOOSE tolerance, which appear to be
        // the non-leaf and leaf navigation settings given by their order. The service image held
        // in the info object is updated in place.
        TrafficMerger merger = new TrafficMerger(transportProtocol, null, null, NavigationTolerance.WIDE, NavigationTolerance.LOOSE);
        merger.populateTraffic(convIterator, statelessTransIterator, serviceImageInfo.serviceImage);

        return serviceImageInfo.serviceImage;
    }

    /**
     * This methods saves given service image to service image path
     *
     * @param serviceImageInfo ServiceImage info
     */
    public void saveServiceImage(ServiceImageInfo serviceImageInfo) {
        ServiceImageContext.writeXML(serviceImageInfo.serviceImagePath, serviceImageInfo.serviceImage);
    }

    /**
     * This methods generate modelarchiveinfo and return that we can actually create mar of it
     *
     * @param lisaProject    Project of which modelarchive needed
     * @param lisaProjectDir path of project whose modelarchiveinfo is loaded
     * @return created mar of lisaProject
     */
    public ModelArchive generateModelArchive(String lisaProjectDir, Project lisaProject) {

        ModelArchiveInfo marInfo = getModelArchiveInfo(lisaProjectDir);
        return new ModelArchive(lisaProject, marInfo);
    }


    /**
     * This method loads modelarchiveinfo of given project
     *
     * @param lisaProjectDir path of project to get modelarchiveinfo
     * @return ModelArchiveInfo return modelarchiveinfo of given project
     */
    private ModelArchiveInfo getModelArchiveInfo(String lisaProjectDir) {

        // The .marinfo is looked for in the parent of the project directory, not inside it. A path
        // with no parent throws a NullPointerException.
        File marInfoFile = Paths.get(lisaProjectDir).getParent().resolve(MARINFO_FILE).toFile();

        return ModelArchiveInfo.load(marInfoFile);
    }

    /**
     * This methods creates file and loads the project from it
     */
    public Project getLisaProject(String projectPath) {
        return ProjectManager.loadProject(Paths.get(projectPath).toFile());
    }

    /**
     * searches and get Vrs recording file  of supplied project
     */
    private String searchAndGetVrsFilePath(Project lisaProject) {
        String[] vrsFiles = ProjectManager.findFiles(lisaProject, VRS_EXTENSION);
        if (vrsFiles.length > 0) {
            return vrsFiles[0];
        }
        return null;
    }

    /**
     * opens, loads xml into document and returns its root element
     */
    private static Element getVrsElement(String vrsFilePath) throws IOException, SAXException {
        return XMLUtils.openXMLDoc(vrsFilePath, false).getDocumentElement();
    }

    /**
     * searches and get Vr2 recording file  of supplied project
     */
    private static String searchAndGetVr2FilePath(Project lisaProject) {
        String[] vr2Files = ProjectManager.findFiles(lisaProject, VR2_EXTENSION);
        if (vr2Files.length > 0) {
            return vr2Files[0];
        }
        return null;
    }

    /**
     * loads and return contents of Vr2 file
     */
    private static String getVr2Json(String vr2FilePath) throws IOException {
        return FileHelper.getFileAsString(vr2FilePath);
    }

    /**
     * searches and get vsm of supplied project
     */
    private static String getVirtualServiceModelPath(Project lisaProject) throws IOException, SAXException {
        String[] vsmFiles = ProjectManager.findFiles(lisaProject, VSM_EXTENSION);
        if (vsmFiles.length > 0) {
            return vsmFiles[0];
        }
        return null;
    }

    /**
     * searches and get service image info of supplied project
     */
    public ServiceImageInfo loadServiceImage(Project lisaProject) {
        String[] vsiFiles = ProjectManager.findFiles(lisaProject, VSI_EXTENSION);
        if (vsiFiles.length > 0) {
            // Only the first .vsi found is loaded, and its path is kept so that saveServiceImage
            // writes back to the same file.
            return new ServiceImageInfo(vsiFiles[0], ServiceImageContext.readServiceImage(vsiFiles[0]));
        }
        return null;
    }

    class ServiceImageInfo {

        public ServiceImageInfo(String serviceImagePath, ServiceImage serviceImage) {
            this.serviceImagePath = serviceImagePath;
            this.serviceImage = serviceImage;
        }

        final ServiceImage serviceImage;
        final String serviceImagePath;
    }


    /**
     * takes active configuration and sets it as testexec state values
     *
     * @param lisaProject Project which active configuration needed
     * @return TestExec with active configuration values
     */
    public TestExec applyActiveConfig(Project lisaProject, TestExec testExec) throws TestDefException {

        Configuration activeConfig = lisaProject.getActiveConfig();
        // The active configuration's properties are set as TestExec state values; the false flag
        // is passed through as is.
        testExec.setStateValues(activeConfig.getProps(null), false);

        return testExec;
    }

    /**
     * This method get transport protocol from vr2 json
     * This takes transport protocol from vr2 json and sets as transport protocol
     *
     * @param vr2Json recordings vr2 json
     * @return TransportProtocol created transport protocol from vr2 details
     */
    public static TransportProtocol getTransportProtocol(String vr2Json) throws JSONException {

        VSRecordingDetails vsRecordingDetails = VSRecordingManager.CreateFromJsonString(vr2Json);

        return getTransportProtocol(vsRecordingDetails);

    }

    /**
     * This method get transport protocol from vr2 json
     * This creates transport protocol with vsrecordingdetails
     *
     * @param vsRecordingDetails recordings VSRecordingDetails
     * @return TransportProtocol created transport protocol from vr2 details
     */
    public static TransportProtocol getTransportProtocol(VSRecordingDetails vsRecordingDetails) {

        TransportProtocolConfig vr2TransportConfig = vsRecordingDetails.getTransportProtocol();

        // A protocol id missing from protocolClasses gives a null class name. That is passed
        // straight to loadTransportProtocol.
        String protocolClazz = protocolClasses.get(vr2TransportConfig.getProtocolId());

        TransportProtocol transportProtocol = Protocol.loadTransportProtocol(protocolClazz);
        if (transportProtocol == null) {
            return null;
        }

        if (vsRecordingDetails.getAppliedDPH() != null) {

            for (DataProtocolConfig dpConfig :  vsRecordingDetails.getAppliedDPH()) {

                // Each applied data protocol is looked up by name and filled from its saved
                // config. The isRequest flag chooses the request or response side.
                DataProtocol dp = ProtocolInfo.getProtocolInfoByProtocolName(dpConfig.getName()).createDataProtocol();

                if(dp != null && dp.getConfig() != null) {
                    dp.getConfig().populateConfiguration( dpConfig);
                }

                transportProtocol.addDataProtocol(dp,dpConfig.getIsRequest());
            }

        }
        // The cast assumes every protocol mapped in protocolClasses implements
        // IPortalRecordingEnabled. Key and certificate errors are logged, and the partly
        // configured protocol is still returned.
        try {
            ((IPortalRecordingEnabled)transportProtocol).configureFromPortal(vsRecordingDetails, null);
        } catch (UnrecoverableKeyException | CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            log.error("Error occurred while configuring transport protocol from recording details. ", e);
        }

        return transportProtocol;
    }

    /**
     * This method gives protocol classname for supplied protocol Id
     *
     * @param protocolId Virtual service protocol id
     * @return String Name of protocol class name
     */
    public static String getTransportProtocolClass(String protocolId) {
        return protocolClasses.get(protocolId);
    }

}
