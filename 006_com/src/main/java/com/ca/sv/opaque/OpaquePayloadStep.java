package com.ca.sv.opaque;

import com.ca.calabs.bilby.RecordingAnalyser;
import com.ca.calabs.bilby.cluster.ClusterList;
import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.VSNode;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.metrics.RequestMetricInfo;
import com.obvelor.lisa.vse.stateful.Session;
import com.obvelor.lisa.vse.stateful.TransactionNavigator;
import com.obvelor.lisa.vse.stateful.VSTrackingStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageNameContext;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Virtual service step that answers an opaque (unparsed) payload request from recorded traffic,
 * using clusters, a transaction store or a service image, whichever the background loader finds
 * first.
 */
@Step(
        nameKey = "com.ca.sv.opaque.OpaquePayloadStep.name",
        descriptionKey = "com.ca.sv.opaque.OpaquePayloadStep.description",
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        category = "virtServEnvNodes",
        controller = "com.ca.sv.opaque.OpaquePayloadStepController",
        editor = "com.ca.sv.opaque.OpaquePayloadStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg",
        status = TestObjectStatus.EXPERIMENTAL
)
public final class OpaquePayloadStep extends VSNode implements CloneImplemented {

    private static final Log log = LogFactory.getLog("com.ca.sv.opaque.OpaquePayloadStep");

    // name of the key in the Test state that points to our session
    public static final String SESSION_KEY = "lisa.vse.session.key";

    // name of the key in the Test state that points to the session the current request is associated with
    public static final String CURRENT_SESSION_KEY = "lisa.vse.current.session";

    // name of the key the step uses to store the generated response by default
    public static final String DEFAULT_RESPONSE_PROPERTY = "lisa.vse.image.response";

    // name of the key into which the matched transaction is stored should the response be tracked
    public static final String RESPONDING_TRANSACTION_PROPERTY = "lisa.vse.responding.transaction";

    // name of the request name preference
    static final String REQUEST_NAME_PREF_KEY = "lisa.vse.conversational.request.name";

    // XML tags
    private static final String VSI_SOURCE_TAG = "vsiSource";
    private static final String REQUEST_PROP_NAME_TAG = "requestPropertyName";
    private static final String OUTPUT_AS_OBJECT_TAG = "outputAsObject";
    private static final String ON_EXCEPTION_TAG = "onExceptionStep";
    private static final String TRANSACTION_STORE = "transactionStore";
    private static final String CLUSTER_FILE = "clustersFile";

    // our object cache
    static ServiceImageProvider serviceImageProvider = new ServiceImageProvider();

    String vsiSource;
    transient String vsiFileName;
    /*This field points to the location of file in disk which contains recorded request-response pairs (traffic) i.e. "transaction store"*/
    private String transactionStore;
    private transient String transactionStoreFileName;
    /* clustersFile field points to a saved serialized clusters object, so clustering need not be run again.
     */
    private String clustersFile;
    private transient String clustersFileName;

    /*This object contains various properties for configuring the ODP protocol.
     *It is initialized to default values.*/
    private ODPTransportProtocolConfiguration odpConfig = new ODPTransportProtocolConfiguration();

    /**
     * Built on the loader thread in prepareOnce; execute() reads it only after siLoadLatch is
     * released, and it stays null when no service image name is set or the name cannot be preread.
     */
    OPP opp; // Opaque Payload Processor
    private ServiceImage serviceImage;
    /**
     * Replaced on every prepareOnce so that a new run waits for its own load, not a latch released
     * by an earlier run.
     */
    private CountDownLatch siLoadLatch;
    /**
     * Created here but never awaited or counted down in this class.
     */
    private CountDownLatch clustersLoadLatch;
    private ClusterList clusterList;

    private String requestPropertyName = "lisa.vse.request";

    // should the response be as an object (a List of String) rather than as a String
    private boolean outputAsObject;

    // either the name of the step to jump to, or abort, blank means keep running
    private String onExceptionStep = "abort";

    // per-thread preparation flag
    private static final ThreadLocal<Boolean> prepared = new ThreadLocal<Boolean>() {
        // Each thread starts unprepared, so prepare() calls prepareOnce on every call until
        // something sets this flag to true, which this class never does.
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * The latches exist from construction so that execute() can await siLoadLatch even if
     * prepare() never ran, though that await then blocks until some prepareOnce releases it.
     */
    public OpaquePayloadStep() {
        this.siLoadLatch = new CountDownLatch(1);
        this.clustersLoadLatch = new CountDownLatch(1);
    }

    public void initialize(final TestCase parent, final Element source)
            throws TestDefException {

        setVSISource(XMLUtils.findChildGetItsText(source, VSI_SOURCE_TAG));
        setRequestPropertyName(XMLUtils.findChildGetItsText(source, REQUEST_PROP_NAME_TAG));
        setOutputAsObject(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(source, OUTPUT_AS_OBJECT_TAG), false));
        setOnExceptionStep(XMLUtils.findChildGetItsText(source, ON_EXCEPTION_TAG));
        setTransactionStore(XMLUtils.findChildGetItsText(source, TRANSACTION_STORE));
        setClustersFile(XMLUtils.findChildGetItsText(source, CLUSTER_FILE));

        // Each ODP setting is stored as unparsed text; when its tag is absent the literal shown
        // here is used, for example numberOfClusters becomes "10".
        odpConfig.setIsClusteringUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "isClustering"), "true"));

        odpConfig.setNumberOfClustersUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "numberOfClusters"), "10"));

        // Here the "" is passed to findChildGetItsText, not to safeString, so the fallback differs
        // from the settings above; the same holds for magicStringPaddingChar and selectedCharset.
        odpConfig.setClusterDistanceMethodUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "clusterDistanceMethod", "")));

        odpConfig.setScalingLevelUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "scalingLevel"), "10"));

        odpConfig.setUseFixedWidthUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "useFixedWidth"), "true"));

        odpConfig.setIsBinaryTransactionsUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "isBinaryTransactions"), "true"));

        // Profile goes through getProfile, so a missing or unknown tag maps to whatever profile
        // getProfile returns for it.
        odpConfig.setProfileSelectionUnparsed(
                ODPTransportProtocolConfiguration.Profile.getProfile(XMLUtils.findChildGetItsText(source, "profileSelection")).getValue()
        );

        odpConfig.setUseMagicStringsUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "useMagicStrings"), "true"));

        odpConfig.setMagicStringDelimiterUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "magicStringDelimiter"), ""));

        odpConfig.setMagicStringMinLengthUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "magicStringMinLength"), "4"));

        odpConfig.setMagicStringPaddingCharUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "magicStringPaddingChar", "")));

        odpConfig.setMatchOnSpecificTransactionsUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "matchOnSpecificTransactions"), "false"));

        odpConfig.setSelectedCharsetUnparsed(
                StrUtil.safeString(XMLUtils.findChildGetItsText(source, "selectedCharset", "")));
    }

    /**
     * First time through this will ensure that the Service Image we'll be using is loaded (or, rather, that its
     * name has been extracted - the SIs are big so we load from their sources as required).
     */
    @Override
    public void prepare(final TestCase test) throws LisaException {
        if (!prepared.get()) {
            prepareOnce(test);
        }
    }

    /**
     * Called from prepare() while this thread is not marked as prepared. We note the name of the Service Image
     * this step should use and load the payload data on a background thread.
     */
    public void prepareOnce(final TestCase test) throws LisaException {
        // load our Service Image on another thread
        this.vsiFileName = TestExec.parseInState(this.vsiSource, test.getLaunchState());

        // Both names are resolved against launch state here; the loader thread must read these
        // resolved names, not the raw fields.
        this.transactionStoreFileName = TestExec.parseInState(this.transactionStore, test.getLaunchState());
        this.clustersFileName = TestExec.parseInState(this.clustersFile, test.getLaunchState());

        // serviceImage is cleared with the latch reset so execute() never sees an image from the
        // last run with a new latch.
        this.siLoadLatch = new CountDownLatch(1); // reset from any previous runs
        this.serviceImage = null;

        // With no VSI the latch is released at once and opp stays unset, so a later execute() for
        // a stateless request fails inside its catch.
        if (StrUtil.isEmpty(this.vsiFileName)) {
            // App id 0 is taken as the interactive GUI: there a bad or missing VSI only shows a
            // message, elsewhere a bad name throws.
            if (Environment.getAppId() == 0) {
                LisaGuiPanel.infoMsg(LisaFrame.getMe(), getName(), ModuleLegacy.resources.get("vse.conversational.editor.missing.vsi"));
            }
            this.siLoadLatch.countDown();
        } else {
            // do this quick check here, before launching the background thread to get the whole SI out
            // note - staticity okay
            final String name = OpaquePayloadStep.serviceImageProvider.getServiceImageName(this.vsiFileName);
            // When the GUI path is taken the latch is released at once, as when no VSI is set.
            if (name == null) {
                if (Environment.getAppId() == 0) {
                    LisaGuiPanel.infoMsg(LisaFrame.getMe(), getName(), ModuleLegacy.resources.get("vse.conversational.editor.bad.vsi"));
                    this.siLoadLatch.countDown();
                } else {
                    throw new LisaException("Unable to preread service image named " + this.vsiFileName, null);
                }
            } else {
                // kicks off the reading and parsing of the service image in the background
                // execute() waits on siLoadLatch until the thread has finished
                final Thread thread = new Thread(new Runnable() {

                    public void run() {
                        try {
                            opp = new OpaqueResponseGenerator();

                            // Source priority: saved clusters, then transaction store, then
                            // service image. The null tests use the raw fields while the loads use
                            // the resolved names.
                            if (odpConfig.getIsClustering() && clustersFile != null) {
                                /*Construct the saved ClusterList object from the file*/
                                clusterList = getSavedClusters(clustersFileName);
                                opp.setClusterList(clusterList, odpConfig);
                            } 
                            else if (transactionStore != null) {
                                opp.setInteractionLibrary(
                                        OpaqueTransactionsHelper.getInteractionLibrary(new File(transactionStoreFileName)), odpConfig);
                            } else if (vsiFileName != null) {
                                serviceImage = OpaquePayloadStep.serviceImageProvider.readServiceImage(vsiFileName);
                                opp.setTransactionLibrary(serviceImage);
                            }
                        } finally {
                            // Released in finally so that a failing load cannot leave execute()
                            // waiting forever; an exception here ends only this thread.
                            siLoadLatch.countDown(); // notify anyone waiting on us that we're loaded
                        }
                    }
                }, "SI-Read-Thread");
                // Daemon so that an unfinished load does not keep the JVM alive.
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * This method returns a saved serialized ClusterList object which was saved into a file 
     * at the end of running clustering algorithm. This object can be reused to 'group'
     * a given input string as belonging to one of more clusters.
     *
     * @param clusterTxnsFile  A file (usually a serialized JSON) which has the saved
     * configuration of the clusters or "cluster manifest".
     * @return clusterList, or null if the file could not be read
     */
    private static ClusterList getSavedClusters(String clusterTxnsFile) {
        ClusterList clusters = null;
        try {
            clusters = RecordingAnalyser.readClusterListFromJson(clusterTxnsFile);
        } catch (IOException exp) {
            // The failure is only printed; callers see just a null result.
            System.err.println("IOException. Error creating clusters object from saved clusters file: " + clusterTxnsFile);
        }

        return clusters;
    }

    /**
     * Check if this step is runnable, which is only dependent on a real VSI being set.
     */
    @Override
    public String getNotRunnableReason() {
        // A null name (prepare not yet run) counts as runnable; only an empty or unreadable
        // resolved name gives a reason.
        if (this.vsiFileName != null) {
            if (StrUtil.isEmpty(this.vsiFileName)) {
                return ModuleLegacy.resources.get("vse.conversational.editor.missing.vsi");
            } else {
                // note - staticity okay
                if (ServiceImageNameContext.getServiceImageName(this.vsiFileName) == null) {
                    return ModuleLegacy.resources.get("vse.conversational.editor.bad.vsi");
                }
            }
        }
        return null;
    }

    public ODPTransportProtocolConfiguration getOdpConfig() {
        return this.odpConfig;
    }

    public void setOdpConfig(ODPTransportProtocolConfiguration odpConfig) {
        this.odpConfig = odpConfig;
    }

    public String getClustersFile() {
        return this.clustersFile;
    }

    public void setClustersFile(String clustersFile) {
        this.clustersFile = clustersFile;
    }

    public String getTransactionStore() {
        return this.transactionStore;
    }

    public void setTransactionStore(String transactionStore) {
        this.transactionStore = transactionStore;
    }

    public String getVSISource() {
        return this.vsiSource;
    }

    String getVSISourceAsAssetName(TestExec testExec) {

        String projectRoot = testExec.getTestCase().getProjectRoot();

        String result = testExec.parseInState(this.vsiSource);
        // Paths outside the project root come back unchanged. For root "/p" and "/p/vs/a.vsi" the
        // result is "vs/a.vsi", removing root plus one separator.
        if ( StrUtil.isEmpty(result) || !result.startsWith(projectRoot)) {
            return result;
        }

        return result.substring( projectRoot.length() + File.separator.length() );
    }

    public void setVSISource(final String source) {
        this.vsiSource = source;
    }

    public String getRequestPropertyName() {
        return this.requestPropertyName;
    }

    public void setRequestPropertyName(final String requestPropertyName) {
        this.requestPropertyName = requestPropertyName;
    }

    public boolean isOutputAsObject() {
        return this.outputAsObject;
    }

    public void setOutputAsObject(final boolean outputAsObject) {
        this.outputAsObject = outputAsObject;
    }

    public String getOnExceptionStep() {
        return this.onExceptionStep;
    }

    public void setOnExceptionStep(final String stepName) {
        this.onExceptionStep = stepName;
    }

    /**
     * Execution entry point, once per run.
     */
    @SuppressWarnings({"JavaDoc", "unchecked"})
    @Override
    protected void execute(final TestExec testExec) throws TestRunException {

        // since there's never any warning about our VSI not being readable, check to see
        // that it's loaded or wait until we do to see we've got nothing to *@&(ing work with
        try {
            // Blocks until the loader thread, or an early path in prepareOnce, releases the latch.
            this.siLoadLatch.await();
        } catch (InterruptedException ie) {
            // The interrupt is logged and the thread's interrupt flag is restored.
            OpaquePayloadStep.log.error("Got interrupted waiting for our service image to load.");
            Thread.currentThread().interrupt();
            // and continue on our way, serviceImage is null so it's nothing to laugh about later
            // either
        }

        try {
            final ExecutionMode executionMode = ExecutionMode.getExecutionMode(testExec);

            Request request = null;
            final Object obj = testExec.getStateObject(this.getRequestPropertyName());
            // A String property is read as an XML-serialized Request; any other type is cast, so a
            // wrong type raises ClassCastException into the catch below.
            if (obj instanceof String) {
                // sure, there's magic happening here but the point is that the user put it here and essentially
                // said "make a request out of this."
                request = (Request) Streamer.fromXML((String) obj);
            } else {
                request = (Request) obj;
            }

            // Only an image with at least one conversation asks for a session.
            final boolean hasConversations = (this.serviceImage != null && this.serviceImage.getConversations() != null && this.serviceImage.getConversations().size() > 0);

            if (request == null) {
                throw new TestRunException("No request found in the " + this.getRequestPropertyName() + " test state property.", null);
            }

            if (VSE.isInfoEnabled()) {
                VSE.info(testExec, "Inbound Request", request.toJSONString(false));
            }

            if (OpaquePayloadStep.log.isDebugEnabled()) {
                OpaquePayloadStep.log.debug("Request: " + request);
            }

            // get the session
            final Session session = (hasConversations ? attachToSession(request) : null);
            if (OpaquePayloadStep.log.isDebugEnabled()) {
                OpaquePayloadStep.log.debug("attached to session: " + session);
            }

            // check to see if we need to update some stuff for the recording - setup so that response is available
            final RequestMetricInfo metricInfo = (RequestMetricInfo) testExec.getStateObject("lisa.vse.request.metric.info");
            TrackedResponse trackedResponse = null;
            List<TransientResponse> responses = null;

            // Tracking data is built only in TRACK or VALIDATION mode; in other modes
            // trackedResponse stays null and nothing is published.
            if (executionMode == ExecutionMode.TRACK || executionMode == ExecutionMode.VALIDATION) {
                trackedResponse = new TrackedResponse();
                trackedResponse.setLiveRequest(Streamer.toXML(request));
            }

            if (metricInfo != null) {
                metricInfo.setRequest(request);
            }

            if (session == null) {
                VSE.info(testExec, "No Session ID", "No session identified");

                // update must run before generating responses so that the request is tied to this
                // test run.
                request.update(testExec);    // attach to it

                if (trackedResponse != null) {
                    VSTrackingStep.setUpForStatelessTracking(testExec, trackedResponse, this.getVSISourceAsAssetName(testExec), request);
                }

                responses = this.opp.generateOpaqueResponses(testExec, request, trackedResponse);
            } else {
                responses = Collections.emptyList();
            }

            if (trackedResponse != null) {
                // send up the first response so that there's something in there
                if (responses.size() > 0) {
                    // Only the first response is kept with the tracked data; an empty list leaves
                    // it unset.
                    trackedResponse.setVSResponse(Streamer.toXML(responses.get(0))); // guys - store this away
                }

                // tell all that there's a response link to see here
                testExec.setStateObject("lisa.vse.tracked.response.info", trackedResponse);     // yep, get the data "over there"
            }

            // Event id 17 is raised with the response count on every successful run.
            testExec.raiseEvent(TestEvent.EVENT_NODERESPONSE, this.getName(), "A " + responses.size() + " entry response list.");

            // As an object the list itself is stored; otherwise its XML form.
            final Object result = (this.outputAsObject ? responses : Streamer.toXML(responses));

            // set the test state property for both the default and the generic response name
            testExec.setStateObject(OpaquePayloadStep.DEFAULT_RESPONSE_PROPERTY, result);
            testExec.setStateObject("lisa.vse.response", result);

            // set the run result
            testExec.setLastResponse(result);
        } catch (Throwable th) {
            // Any failure, including the missing request, goes to onExceptionStep: "abort" stops,
            // a step name jumps there, and blank keeps running.
            OpaquePayloadStep.log.error("An error occurred executing a conversational step.", th);

            // kick the event back to the user to let them know about the exception
            this.raiseNodeFailedEvent(testExec, this.getOnExceptionStep(), this.getName(), th.toString(), th, true);
        } finally {
            // Logged even after a failure.
            VSE.info(testExec, "Response Lookup", "Completed");
        }
    }

    /**
     * Here's where we'll attach to a session; no session is attached yet.
     */
    private Session attachToSession(final Request request) {
    	return null;
    }

    @Override
    public void destroy(TestExec testExec) {
        // The duplicate context is cleared before the parent teardown.
        TransactionNavigator.clearDupContext(testExec);
        
        super.destroy(testExec);
    }
    
    /**
     * Stream thyself out as XML.
     */
    public void writeSubXML(final PrintWriter out) {
        // Empty vsiSource is left out, so after reading it back vsiSource is null rather than "".
        if (!StrUtil.isEmpty(this.vsiSource)) {
            XMLUtils.streamTagAndChild(out, OpaquePayloadStep.VSI_SOURCE_TAG, this.vsiSource);
        }

        if (this.getRequestPropertyName() != null) {
            XMLUtils.streamTagAndChild(out, OpaquePayloadStep.REQUEST_PROP_NAME_TAG, this.getRequestPropertyName());
        }

        XMLUtils.streamTagAndChild(out, OpaquePayloadStep.OUTPUT_AS_OBJECT_TAG, String.valueOf(this.outputAsObject));

        if (this.getOnExceptionStep() != null) {
            XMLUtils.streamTagAndChild(out, OpaquePayloadStep.ON_EXCEPTION_TAG, this.getOnExceptionStep());
        }

        // Written even when null, unlike the optional tags above; the tag names must match those
        // read in initialize.
        XMLUtils.streamTagAndChild(out, OpaquePayloadStep.TRANSACTION_STORE, this.getTransactionStore());
        XMLUtils.streamTagAndChild(out, OpaquePayloadStep.CLUSTER_FILE, this.getClustersFile());

        XMLUtils.streamTagAndChild(out, "isClustering", String.valueOf(this.odpConfig.getIsClustering()));
        XMLUtils.streamTagAndChild(out, "numberOfClusters", String.valueOf(this.odpConfig.getNumberOfClusters()));
        XMLUtils.streamTagAndChild(out, "clusterDistanceMethod", this.odpConfig.getClusterDistanceMethod());
        XMLUtils.streamTagAndChild(out, "scalingLevel", String.valueOf(this.odpConfig.getScalingLevel()));
        XMLUtils.streamTagAndChild(out, "useFixedWidth", String.valueOf(this.odpConfig.getUseFixedWidth()));
        XMLUtils.streamTagAndChild(out, "profileSelection", this.odpConfig.getProfileSelection().getValue());
        XMLUtils.streamTagAndChild(out, "isBinaryTransactions", String.valueOf(this.odpConfig.getIsBinaryTransactions()));
        XMLUtils.streamTagAndChild(out, "useMagicStrings", String.valueOf(this.odpConfig.getUseMagicStrings()));
        XMLUtils.streamTagAndChild(out, "magicStringDelimiter", this.odpConfig.getMagicStringDelimiter());
        XMLUtils.streamTagAndChild(out, "magicStringMinLength", String.valueOf(this.odpConfig.getMagicStringMinLength()));
        XMLUtils.streamTagAndChild(out, "magicStringPaddingChar", this.odpConfig.getMagicStringPaddingChar());
        XMLUtils.streamTagAndChild(out, "matchOnSpecificTransactions", String.valueOf(this.odpConfig.getMatchOnSpecificTransactions()));
        XMLUtils.streamTagAndChild(out, "selectedCharset", this.odpConfig.getSelectedCharset());
    }

    /**
     * Step name, to show in node type headers. Also used in other places.
     */
    @Override
    public String getTypeName() {
        return ModuleVSE.resources.get("com.ca.sv.opaque.OpaquePayloadStep.name");
    }
}
