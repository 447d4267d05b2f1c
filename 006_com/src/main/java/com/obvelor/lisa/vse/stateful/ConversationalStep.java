package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.VSNode;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.metrics.RequestMetricInfo;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.SIVisitor;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageNameContext;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

@Step(nameKey="com.obvelor.lisa.vse.stateful.ConversationalStep.name",
      descriptionKey="com.obvelor.lisa.vse.stateful.ConversationalStep.description",
      moduleKey="com.obvelor.lisa.vse.ModuleVSE",
      category="virtServEnvNodes",
      controller="com.obvelor.lisa.vse.stateful.ConversationalStepController",
      editor="com.obvelor.lisa.vse.stateful.ConversationalStepEditor",
      iconSmall="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
      iconLarge="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public final
class ConversationalStep extends VSNode implements CloneImplemented, StepWithErrorHandler {
    
    @NonNls public static final String copyrightNotice = "Copyright 2014 Vendor Ltd.  All rights reserved";

    /**
     * Resolved once, when the class loads, from the legacy resource bundle; getTypeName returns
     * it.
     */
    @NonNls private static final String TYPE_NAME = ModuleLegacy.resources.get("vsconversational.node.name", new String[0]);
    @SuppressWarnings("synthetic-access")
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.vse.stateful.ConversationalStep");
    /**
     * Use this key to access the unique session key.
     */
    public static final String SESSION_KEY = "lisa.vse.session.key";
    /**
     * The current session object, if there is one, will be found in this key
     * while this step is running and after it exits.
     */
    public static final String CURRENT_SESSION_KEY = "lisa.vse.current.session";
    /**
     * execute stores the response list or its XML under this key, and the same value under
     * "lisa.vse.response" and as the last response.
     */
    public static final String DEFAULT_RESPONSE_PROPERTY = "lisa.vse.image.response";

    /**
     * Property naming the transaction the response came from.
     */
    public static final String RESPONDING_TRANSACTION_PROPERTY = "lisa.vse.responding.transaction";
    
    /** Preference key for the request property name. */
    static final String REQUEST_NAME_PREF_KEY = "lisa.vse.conversational.request.name";

    private static final String TRAFFIC_TAG = "traffic";// legacy tag
    private static final String VSI_SOURCE_TAG = "vsiSource";
    private static final String REQUEST_PROP_NAME_TAG = "requestPropertyName";
    private static final String OUTPUT_AS_OBJECT_TAG = "outputAsObject";
    private static final String LIVE_INVOCATION_STEP_TAG = "liveInvocationStep";
    private static final String ON_EXCEPTION_TAG = "onExceptionStep";

    /**
     * Legacy setting: setVSISource clears it once a non-empty source is set, and writeSubXML emits
     * it only when non-empty.
     */
    private String oldTrafficName;
    private String vsiSource;
    /**
     * Null until prepareOnce resolves vsiSource against launch state; getNotRunnableReason uses
     * null to skip its checks.
     */
    private transient String vsiFileName;
    /**
     * Written by the loader thread; readers await siLoadLatch first, and the latch's
     * countDown/await pairing makes the loader's write visible to them.
     */
    private ServiceImage serviceImage;
    /**
     * Count of one: every path through prepareOnce counts it down, so waiters in execute and
     * getServiceImage are released even when nothing loads.
     */
    private CountDownLatch siLoadLatch;
    /**
     * Default used until initialize replaces it with what the requestPropertyName element yields.
     */
    private String requestPropertyName = "lisa.vse.request";
    private boolean outputAsObject;
    private String liveInvocationStep = null;
    /**
     * Passed to raiseNodeFailedEvent when execute fails; initialize overwrites it from the
     * onExceptionStep element.
     */
    private String onError = "abort";
    /**
     * Guards prepare so that, across threads, only the first call runs prepareOnce.
     */
    private AtomicBoolean prepared;

    public ConversationalStep() {
        siLoadLatch = new CountDownLatch(1);
        prepared = new AtomicBoolean(false);
    }

    /**
     * vsiSource is set after oldTrafficName is read, so a non-empty source clears the legacy
     * traffic name just loaded; outputAsObject falls back to false.
     */
    public void initialize(TestCase testCase, Element element) throws TestDefException {
        oldTrafficName = XMLUtils.findChildGetItsText(element, TRAFFIC_TAG);
        setVSISource(XMLUtils.findChildGetItsText(element, VSI_SOURCE_TAG));
        setRequestPropertyName(XMLUtils.findChildGetItsText(element, REQUEST_PROP_NAME_TAG));
        String tmp = XMLUtils.findChildGetItsText(element, OUTPUT_AS_OBJECT_TAG);
        setOutputAsObject(StrUtil.safeBooleanValue(tmp, false));
        setLiveInvocationStep(XMLUtils.findChildGetItsText(element, LIVE_INVOCATION_STEP_TAG));
        setOnError(XMLUtils.findChildGetItsText(element, ON_EXCEPTION_TAG));
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#prepare(com.obvelor.lisa.test.TestCase)
     */
    @Override
    public void prepare(TestCase test) throws LisaException {
        // getAndSet is atomic, so concurrent first calls load once; later callers return at once,
        // even while the load is still running, and rely on the latch.
        if (!prepared.getAndSet(true)) {
            prepareOnce(test);
        }
    }

    public void prepareOnce(TestCase test) throws LisaException {
        // Resolves any state references in vsiSource against the test's launch state.
        vsiFileName = TestExec.parseInState(vsiSource, test.getLaunchState());
        serviceImage = null;//In the event that this step is re-initialized, clear out the old SI
        if (StrUtil.isEmpty(vsiFileName)) {
            // A dialog is shown only when getAppId returns 0; otherwise the missing source passes
            // silently.
            if (Environment.getAppId() == 0) {
                LisaGuiPanel.infoMsg(LisaFrame.getMe(), getName(), ModuleLegacy.resources.get("vse.conversational.editor.missing.vsi", new String[0]));
            }
            // Nothing to load, so release anyone waiting for the service image
            siLoadLatch.countDown();
        } else {
            // A null name means the file cannot be identified as a service image.
            String name = ServiceImageNameContext.getServiceImageName(vsiFileName);
            // An unreadable name opens the latch with no image, so anyone waiting on the service
            // image sees null.
            if (name == null) {
                // Counted down before the possible throw below, so no waiter is left blocked.
                siLoadLatch.countDown();
                if (Environment.getAppId() == 0) {
                    LisaGuiPanel.infoMsg(LisaFrame.getMe(), getName(), ModuleLegacy.resources.get("vse.conversational.editor.bad.vsi", new String[0]));
                }
                else {
                    // With getAppId not 0, a bad image file fails preparation, naming the resolved
                    // file.
                    throw new LisaException(ModuleVSE.resources.get("autogen.vse.stateful.ConversationalStep.str.0", new String[] { vsiFileName }), null);
                }
            } else {
                // The image loads on a daemon thread so prepare returns at once. The latch opens
                // once the load and the CRLF pass both finish, or as soon as either one throws.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        if (log.isDebugEnabled()) {
                            log.debug("Loading si: " + vsiFileName);
                        }
                        try {
                            // Assigned before the CRLF pass, so if that pass throws, waiters still
                            // see the loaded image.
                            serviceImage = ServiceImageContext.readServiceImage(vsiFileName);
                            //Strip CRLF from request arguments
                            serviceImage.accept(SIVisitor.builder().onRequest(new StripCRLFFromRequestArguments()).build());
                        } finally {
                            siLoadLatch.countDown();
                        }
                    }
                }, "SI-Read-Thread");
                // Daemon, so a slow load does not keep the JVM alive.
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /**
     * Called by the editor to do internal checks for validity of this node.
     * @return null if valid, an error description msg otherwise.
     */
    public String getNotRunnableReason() {
        // Empty resolved name reports a missing image; a name that ServiceImageNameContext cannot
        // read reports a bad one.
        if (vsiFileName != null) {
            if (StrUtil.isEmpty(vsiFileName)) {
                return ModuleLegacy.resources.get("vse.conversational.editor.missing.vsi", new String[0]);
            } else if (ServiceImageNameContext.getServiceImageName(vsiFileName) == null) {
                return ModuleLegacy.resources.get("vse.conversational.editor.bad.vsi", new String[0]);
            }
        }
        return null;
    }

    public String getOldTrafficName() {
        return oldTrafficName;
    }

    public String getVSISource() {
        return vsiSource;
    }

    /**
     * If the VSI source is contained within the project,
     * this method will return it as a project asset name.
     * Otherwise returns the parsed path to the file.
     * @param testExec the test exec with state values set
     * @return the project asset name, or the parsed path to the VSI
     */
    String getVSISourceAsAssetName(TestExec testExec) {
        String projectRoot = testExec.getTestCase().getProjectRoot();
        String vsiImagePath = testExec.parseInState(vsiSource);
        // Plain string prefix test; e.g. root "/work/proj" and path "/work/proj/VServices/a.vsi":
        // lastIndexOf("/") is 5, so substring(6) gives "proj/VServices/a.vsi", keeping the project
        // folder name.
        if (!StrUtil.isEmpty(vsiImagePath) && vsiImagePath.startsWith(projectRoot)) {
            vsiImagePath = vsiImagePath.substring(projectRoot.lastIndexOf("/") + 1);
        }
        return vsiImagePath; 
    }
    
    /**
     * A non-empty source supersedes the legacy traffic name, so it is dropped and not written
     * back.
     */
    public void setVSISource(String vsiSource) {
        this.vsiSource = vsiSource;
        if (!StrUtil.isEmpty(vsiSource)) {
            oldTrafficName = null;
        }
    }

    public String getRequestPropertyName() {
        return requestPropertyName;
    }

    public void setRequestPropertyName(String requestPropertyName) {
        this.requestPropertyName = requestPropertyName;
    }

    public boolean isOutputAsObject() {
        return outputAsObject;
    }

    public void setOutputAsObject(boolean outputAsObject) {
        this.outputAsObject = outputAsObject;
    }

    public String getLiveInvocationStep() {
        return liveInvocationStep;
    }
    
    public void setLiveInvocationStep(String stepName) {
        this.liveInvocationStep = stepName;
    }

    public void setLiveInvocationStep(TestNode step) {
        // A null step leaves the current name unchanged.
        if (step != null) {
            setLiveInvocationStep(step.getName());
        }
    }

    public String getOnError() {
        return onError;
    }
    
    public void setOnError(String stepName) {
        this.onError = stepName;
    }
    
    protected void execute(TestExec testExec) throws TestRunException {
        try {
            // No timeout; if interrupted, the error is logged and execution goes on, so
            // serviceImage may still be null.
            siLoadLatch.await();
        } catch (InterruptedException ie) {
            log.error("Got interrupted waiting for our service image to load.");
        }

        if (log.isDebugEnabled()) {
            log.debug("Looking up response in: " + (serviceImage == null ? null : serviceImage.getName()) + " (" + vsiFileName + ")");
        }
        try {
            ExecutionMode executionMode = ExecutionMode.getExecutionMode(testExec);

            Object object = testExec.getStateObject(getRequestPropertyName());
            // The state value may be request XML, which is deserialized, or a Request already; any
            // other type fails the cast and lands in the catch below.
            Request request = object instanceof String ? (Request)Streamer.fromXML((String)object) : (Request)object;
            

            // Reads serviceImage before the null-request check; if the image did not load, this
            // throws and the catch reports the failure via onError.
            boolean hasConversations = (serviceImage.getConversations().size() > 0);
            if (request == null) {
                throw new TestRunException(ModuleVSE.resources.get("autogen.vse.stateful.ConversationalStep.str.1", new String[] { getRequestPropertyName() }), null);
            }
            if (log.isDebugEnabled()) {
                log.debug("Request: " + request);
            }
            
            // Sessions are used only when the image has conversations; an image without any is
            // always answered statelessly.
            Session session = hasConversations ? attachToSession(request) : null;

            if (log.isDebugEnabled()) {
                log.debug("attached to session: " + session);
            }

            RequestMetricInfo metricInfo = (RequestMetricInfo)testExec.getStateObject("lisa.vse.request.metric.info");

            TrackedResponse trackedResponse = null;
            // Only these three modes record a tracked response, starting with the live request's
            // XML; it is stored in state further down.
            if (executionMode == ExecutionMode.TRACK || executionMode == ExecutionMode.VALIDATION || executionMode == ExecutionMode.LEARNING) {
                trackedResponse = new TrackedResponse();
                trackedResponse.setLiveRequest(Streamer.toXML(request));
            }
            if (metricInfo != null) {
                metricInfo.setRequest(request);
            }

            if (hasConversations) {
                if (session == null) {
                    // createSession may return null, in which case the stateless branch below
                    // handles the request.
                    session = SessionManager.createSession(testExec, serviceImage, request);
                    if (session != null) {
                        Conversation conversation = session.getConversation();
                        if (VSE.isInfoEnabled()) {
                            VSE.info(testExec, "New session", "New session created for key: " + session.getToken());
                            VSE.info(testExec, "Conversation", "Starting in: " + conversation.toJSONString());
                        }
                    }
                } else {
                    Conversation conversation = session.getConversation();
                    TransactionNode node = session.getPreviousTransaction();
                    if (VSE.isInfoEnabled()) {
                        VSE.info(testExec, "Existing session", "Attached to existing session for key: " + session.getToken());
                        VSE.info(testExec, "Conversation", "Starting in: " + conversation.toJSONString());
                        if (node == null) {
                            VSE.info(testExec, "No current node", "There is no current transaction node for this session.");
                        } else {
                            if (VSE.isInfoEnabled()) {
                                VSE.info(testExec, "Current Session Node", node.toJSONString());
                            }
                        }
                    }
                }
            }

            List<TransientResponse> responses;

            if (session == null) {
                VSE.info(testExec, "No Session ID", "No session identified");
                // Request arguments are updated from test state only on the stateless path; the
                // session path hands the request to getNextResponses as is.
                request.update(testExec);// update request arguments if needed
                if (trackedResponse != null) {
                    VSTrackingStep.setUpForStatelessTracking(testExec, trackedResponse, getVSISourceAsAssetName(testExec), request);    
                }
                responses = TransactionNavigator.getStatelessResponses(testExec, serviceImage, request, trackedResponse);
            } else {
                // Stored so getSession can find it during and after this step; the stateless
                // branch leaves any earlier value in place.
                testExec.setStateObject(CURRENT_SESSION_KEY, session);
                responses = session.getNextResponses(testExec, request, trackedResponse);
            }

            if (trackedResponse != null) {
                if (responses.size() > 0) {
                    // Only the first response's XML is recorded on the tracked response.
                    trackedResponse.setVSResponse(Streamer.toXML(responses.get(0)));
                }
                testExec.setStateObject("lisa.vse.tracked.response.info", trackedResponse);
            }

            // Paint the count of responses returned by the image
            testExec.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), ModuleVSE.resources.get("autogen.vse.stateful.BaseLiveInvocationStep.str.0", new Object[] { Integer.valueOf(responses.size()) }));

            // outputAsObject picks the raw list or its XML string; the same object is stored under
            // both response keys and as last response.
            Object result = (outputAsObject) ? (Object)responses : Streamer.toXML(responses);
            testExec.setStateObject(DEFAULT_RESPONSE_PROPERTY, result);

            //Tie into the built in response variable
            testExec.setStateObject("lisa.vse.response", result);
            testExec.setLastResponse(result);
            

            // Only an unknown first response in STAND_IN mode matters: with no live invocation
            // step named, the step fails; otherwise control jumps to that step.
            if (responses.size() > 0 && responses.get(0).isUnknown()
                    && ExecutionMode.getExecutionMode(testExec) == ExecutionMode.STAND_IN) {
                if (StrUtil.isEmpty(liveInvocationStep)) {
                    throw new TestRunException(getName(), ModuleVSE.resources.get("autogen.vse.stateful.VSRouterStep.str.3", new String[0]), null);
                } else {
                    testExec.setNextNode(liveInvocationStep);
                }
            }
        } catch (Throwable t) {
            // Every failure, including bad request types and a missing image, is logged and raised
            // as a node failure that routes to the onError step.
            log.error("An error occurred executing a conversational step.", t);
            raiseNodeFailedEvent(testExec, getOnError(), getName(), t.toString(), t, true);
        } finally {
            // Logged whether the lookup succeeded or failed.
            VSE.info(testExec, "Response Lookup", "Completed");
        }

    }
    
    /**
     * A session key in the request metadata takes precedence and is looked up directly; without
     * one, SessionManager.findSession matches the request itself.
     */
    private Session attachToSession(Request request) {
        // first look for the session key in meta data
        String identifier = request.getMetaData().get(SESSION_KEY);
        if (identifier == null) {
            return SessionManager.findSession(request);
        }
        return SessionManager.getSession(identifier);
    }

    /**
     * Get the session object in the test exec, if there is one.
     * @param testExec the current test exec
     * @return the session object in the test exec, or null
     * @see #CURRENT_SESSION_KEY
     */
    public static Session getSession(TestExec testExec) {
        // Returns null both when the key is absent and when it holds something other than a
        // Session.
        Object object = testExec.getStateObject(CURRENT_SESSION_KEY);
        if (object instanceof Session) {
            return (Session)object;
        } else 
            return null;
    }
        
        
    @Override
    public void destroy(TestExec testExec) {
        // Duplicate-tracking context in TransactionNavigator is cleared before the parent's own
        // cleanup.
        TransactionNavigator.clearDupContext(testExec);
        super.destroy(testExec);
    }

    /**
     * Get the VSI that is loaded into this step.
     * <b>NOTE: this method will block until it is loaded</b>.
     * @return the VSI that belongs to this step, or null if the VSI did not load.
     */
    public ServiceImage getServiceImage() {
        try {
            // Same wait as execute: an interrupt is only logged, so the result may be null if
            // loading has not finished.
            siLoadLatch.await();
        } catch (InterruptedException ie) {
            log.error("Got interrupted waiting for our service image to load.");
        }
        return serviceImage;
    }

    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Writes the tags initialize reads, so a definition round-trips; outputAsObject is always
     * written, the others only when set.
     */
    public void writeSubXML(PrintWriter out) {
        if (!StrUtil.isEmpty(oldTrafficName)) {
            XMLUtils.streamTagAndChild(out, TRAFFIC_TAG, oldTrafficName);
        }

        if (!StrUtil.isEmpty(vsiSource)) {
            XMLUtils.streamTagAndChild(out, VSI_SOURCE_TAG, vsiSource);
        }

        if (getRequestPropertyName() != null) {
            XMLUtils.streamTagAndChild(out, REQUEST_PROP_NAME_TAG, getRequestPropertyName());
        }
        XMLUtils.streamTagAndChild(out, OUTPUT_AS_OBJECT_TAG, String.valueOf(outputAsObject));
        
        if (getLiveInvocationStep() != null) {
            XMLUtils.streamTagAndChild(out, LIVE_INVOCATION_STEP_TAG, getLiveInvocationStep());
        }

        if (getOnError() != null) {
            XMLUtils.streamTagAndChild(out, ON_EXCEPTION_TAG, getOnError());
        }
    }
}
