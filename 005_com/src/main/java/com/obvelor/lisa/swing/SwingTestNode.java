/*
 * Defines a test step that holds one Swing test action, loads that action from the step's XML,
 * writes it back, and runs it against the program under test. initialize reads the version child
 * and upgrades each action element to version 3 through XSL stylesheets. It then turns the element
 * into an action object with an XStream configured by initializeXStream, and writeSubXML emits the
 * same element names so saved steps load again. execute picks a branch by the action's runtime
 * class and calls SwingTestProgramManager with settings taken from the test case's companions.
 * Failures go through raiseNodeFailedEvent with the node named by ifExceptionNodeName.
 */
package com.obvelor.lisa.swing;

import com.obvelor.lisa.dynexec.InvocationEx;
import com.obvelor.lisa.dynexec.RemoteProxyDynObject;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerSwingClient;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.swing.applet.server.testactions.LaunchAppletTestAction;
import com.obvelor.lisa.swing.common.SwingTestActionExecutionResults;
import com.obvelor.lisa.swing.common.id.AbstractButtonId;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.id.DialogId;
import com.obvelor.lisa.swing.common.id.FrameId;
import com.obvelor.lisa.swing.common.id.JInternalFrameId;
import com.obvelor.lisa.swing.common.id.JPopupMenuId;
import com.obvelor.lisa.swing.common.id.WindowId;
import com.obvelor.lisa.swing.common.settings.SwingTestSettings;
import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.InputTextSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.KeySwingTestAction;
import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.SwingTestSettingsCompanion;
import com.obvelor.lisa.swing.server.exceptions.SwingTestDefinitionException;
import com.obvelor.lisa.swing.server.exceptions.SwingTestRunException;
import com.obvelor.lisa.swing.server.testactions.InvokeComponentMethodsSwingTestAction;
import com.obvelor.lisa.swing.server.testactions.LaunchProgramSwingTestAction;
import com.obvelor.lisa.swing.server.ui.CloseTestProgramAction;
import com.obvelor.lisa.swing.server.utils.SwingWorker;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SwingTestNode extends TestNode implements PropertyUser {
    private static final Log logger =
        LogFactory.getLog(SwingTestNode.class.getName());

    private static final String XML_VERSION_ELEMENT_NAME = "xmlVersion";
    private static final String IF_EXCEPTION_NODE_NAME_ELEMENT_NAME = "ifExceptionNodeName";

    /**
     * Each of these element names is aliased in initializeXStream to one action class; initialize
     * deserializes only children whose names are in this group.
     */
    public static final String LAUNCH_PROGRAM_ELEMENT_NAME = "launchprogram";
    public static final String LAUNCH_APPLET_ELEMENT_NAME = "launchapplet";
    public static final String MOUSE_INPUT_ELEMENT_NAME = "mouseinput";
    public static final String TEXT_INPUT_ELEMENT_NAME = "textinput";
    public static final String KEY_INPUT_ELEMENT_NAME = "keyinput";
    public static final String INVOKE_COMPONENT_METHODS_ELEMENT_NAME  = "invokecomponentmethods";

    /**
     * Aliases for component identifier classes, so nested identifiers are written under these
     * short names instead of full class names.
     */
    private static final String COMPONENT_ID_ELEMENT_NAME = "componentid";
    private static final String ABSTRACT_BUTTON_ID_ELEMENT_NAME = "abstractbuttonid";
    private static final String DIALOG_ID_ELEMENT_NAME = "dialogid";
    private static final String FRAME_ID_ELEMENT_NAME = "frameid";
    private static final String WINDOW_ID_ELEMENT_NAME = "windowid";
    private static final String JINTERNAL_FRAME_ID_ELEMENT_NAME = "jinternalframeid";
    private static final String JPOPUP_MENU_ID_ELEMENT_NAME = "jpopupmenuid";

    private static final String LINE_SEPARATOR =
        System.getProperty("line.separator");
    /**
     * DEFAULT is assumed when a step has no xmlVersion element; LATEST is what migrateXML upgrades
     * to and what a new node starts with.
     */
    private static final String DEFAULT_XML_VERSION = "2";
    private static final String LATEST_XML_VERSION  = "3";

    /**
     * Format version of the step XML. parseXMLVersion sets it while loading, migrateXML raises it
     * to LATEST, and writeSubXML writes it back.
     */
    private String xmlVersion;

    /**
     * Fixed at 3 by the constructor and returned by getVersion; nothing else in this class changes
     * it.
     */
    private int version;

    /**
     * The single action this step runs; when the XML holds several action elements, each replaces
     * the one before, so the last one is kept.
     */
    private SwingTestAction swingTestAction;

    /**
     * Node name passed to raiseNodeFailedEvent on every failure in execute; it defaults to
     * TestCase.FAIL_NODE.
     */
    private String ifExceptionNodeName;


    /**
     * A node built with no arguments starts as a program launch step.
     */
    public SwingTestNode() {
        this(new LaunchProgramSwingTestAction());
    }


    /**
     * Marks the node at the latest XML version, so writeSubXML saves it as version 3. Failures go
     * to the test case's fail node until initialize or the setter changes that.
     */
    public SwingTestNode(SwingTestAction swingTestAction) {
        xmlVersion = LATEST_XML_VERSION;
        version = 3;
        setSwingTestAction(swingTestAction);
        setIfExceptionNodeName(TestCase.FAIL_NODE);
    }


    public String getIfExceptionNodeName() {
        return ifExceptionNodeName;
    }


    public void setIfExceptionNodeName(String ifExceptionNodeName) {
        this.ifExceptionNodeName = ifExceptionNodeName;
    }


    /**
     * Builds the step from its XML element. The version is read once, before the loop, and every
     * action element is migrated from that same starting version. A migration or XStream error is
     * logged and rethrown as TestDefException, which ends the load. Children with other names are
     * skipped. Example: a step with xmlVersion 1 and a mouseinput child runs both stylesheets and
     * then deserializes to a MouseSwingTestAction.
     */
    public void initialize(TestCase test, Element e) throws TestDefException {
        String serializationVersion = parseXMLVersion(e);

        // This set includes the Swing step XML element names.
        Set testActionElementNameSet =
            new HashSet(Arrays.asList(new String[] {
                                          INVOKE_COMPONENT_METHODS_ELEMENT_NAME,
                                          KEY_INPUT_ELEMENT_NAME,
                                          LAUNCH_PROGRAM_ELEMENT_NAME,
                                          LAUNCH_APPLET_ELEMENT_NAME,
                                          MOUSE_INPUT_ELEMENT_NAME,
                                          TEXT_INPUT_ELEMENT_NAME
                                      }));

        // Now go through all of the Swing XML elements.
        NodeList nodeList = e.getChildNodes();

        // Initialize one XStream instance that we'll use over and over.
        XStream xStream = initializeXStream();

        // Only element children count; text and comment nodes between elements fail the type check
        // and are skipped.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element)node;
                if (testActionElementNameSet.contains(element.getNodeName())) {
                    String elementXML = null;

                    try {
                        // migrateXML also sets xmlVersion to the latest value, so a step saved
                        // after loading an action is written as version 3.
                        elementXML =
                                migrateXML(element, serializationVersion);
                    } catch (Throwable t) {
                        logger.error("An unexpected exception occurred during " +
                                     "XML migration.", t);
                        throw new TestDefException("An unexpected exception " +
                                                   "occurred during XML migration.", t);
                    }

                    try {
                        SwingTestAction swingTestAction =
                            (SwingTestAction)xStream.fromXML(elementXML);
                        setSwingTestAction(swingTestAction);
                    } catch (Throwable t) {
                        logger.error("This test step couldn't be loaded from " +
                                     "XML.", t);
                        throw new TestDefException("This test step couldn't be " +
                                                   "loaded from XML.", t);
                    }
                } else if (element.getNodeName().equals(IF_EXCEPTION_NODE_NAME_ELEMENT_NAME)) {
                    // The fallback node named in the XML replaces the constructor's default of
                    // TestCase.FAIL_NODE.
                    setIfExceptionNodeName(XMLUtils.getChildText(element));
                }
            }
        }
    }


    /**
     * Returns the text of the first xmlVersion child and stores it in the field; any later
     * xmlVersion children are ignored. When there is none, it records and returns
     * DEFAULT_XML_VERSION, so steps without the element are treated as version 2.
     */
    private String parseXMLVersion(Element e) {
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element sub = (Element)n;
                if (XML_VERSION_ELEMENT_NAME.equals(sub.getNodeName())) {
                    setXmlVersion(XMLUtils.getChildText(sub));
                    return getXmlVersion();
                }
            }
        }

        // If this node doesn't have an XML version element,
        // default to version 2.
        String version = DEFAULT_XML_VERSION;
        setXmlVersion(version);
        logger.debug("Couldn't determine serialization version, defaulting " +
                     "to " + version + ".");

        return version;
    }


    /**
     * Serializes the element to a string, then applies stylesheets one step at a time until the
     * version reaches LATEST. Example: from "1", the first pass applies version1/rename-fields.xsl
     * and moves to "2", and the second applies version2/rename-classes.xsl and moves to "3", which
     * ends the loop. From "3", the element's XML comes back unchanged.
     */
    public String migrateXML(Element e, String serializationVersion) throws TestDefException, TransformerException {
        String xml = null;
        String currentVersion = null;

        try {
            xml = XMLUtils.toXML(e);
            currentVersion = serializationVersion;
        } catch (IOException ioe) {
            throw new TestDefException("An unexpected exception occurred " +
                                       "during initialization.", ioe);
        }

        // This is like a state machine where each iteration transitions
        // to the state it requires to get to version 3.
        while (!currentVersion.equals(LATEST_XML_VERSION)) {
            if ("1".equals(currentVersion)) {
                /*
                 * Migrating from version 1 to version 2.
                 */

                StreamSource xslt = getStreamSource("1", "rename-fields.xsl");

                // A new Transformer is built for each step, compiling the stylesheet read from the
                // classpath stream.
                Transformer transformer =
                    TransformerFactory.newInstance().newTransformer(xslt);

                StringReader stringReader = new StringReader(xml);
                StreamSource in = new StreamSource(stringReader);
                StringWriter stringOut = new StringWriter();
                StreamResult out = new StreamResult(stringOut);
                // The transform runs in memory: the current XML string is the input, and the
                // output captured in the StringWriter becomes the input for the next pass.
                transformer.transform(in, out);

                xml = stringOut.toString();

                currentVersion = DEFAULT_XML_VERSION;
            } else if ("2".equals(currentVersion)) {
                /*
                 * Migrating from version 2 to version 3.
                 */

                StreamSource xslt = getStreamSource("2", "rename-classes.xsl");

                Transformer transformer =
                    TransformerFactory.newInstance().newTransformer(xslt);

                StringReader stringReader = new StringReader(xml);
                StreamSource in = new StreamSource(stringReader);
                StringWriter stringOut = new StringWriter();
                StreamResult out = new StreamResult(stringOut);
                transformer.transform(in, out);

                xml = stringOut.toString();

                currentVersion = LATEST_XML_VERSION;
            } else {
                // Any unrecognized version moves straight to the latest version without a
                // transform, so its XML is deserialized as it stands.
                currentVersion = LATEST_XML_VERSION;
            }
        }

        // Set even when no transform ran, so after any migration the node reports the latest
        // version.
        setXmlVersion(LATEST_XML_VERSION);

        return xml;
    }


    private StreamSource getStreamSource(String serializationVersion,
                                         String xslFileName) {
        return new StreamSource(SwingTestNode.class.getClassLoader().getResourceAsStream("com/obvelor/lisa/swing/server/xsl/" +
                                                                                         "version" + serializationVersion +
                                                                                         "/" + xslFileName));
    }


    /**
     * Runs the stored action and reports through testExec events. The branch is chosen by the
     * action's runtime class, and an action matching none of the four branches only reports its
     * execution time. Early returns (no action, program not running for input, a previous program
     * still running for a launch) skip the EVENT_EXECTIME event. Exceptions inside a branch are
     * caught and reported through raiseNodeFailedEvent rather than thrown.
     */
    @SuppressWarnings("unchecked")
    protected void execute(TestExec testExec) throws TestRunException {
        SwingTestProgramManager swingTestProgramManager =
            SwingTestProgramManager.getInstance();
        SwingTestAction testAction = getSwingTestAction();

        // Reported as a definition error rather than a node failure, so ifExceptionNodeName plays
        // no part here.
        if (testAction == null) {
            testExec.raiseEvent(TestEvent.EVENT_TESTDEFERROR,
                                getName(),
                                "There is no Swing test action object for this " +
                                "step.");
            return;
        }

        // This is the companion's own settings object when one exists. Only the component-method
        // branch changes settings, and it clones them first.
        SwingTestSettings swingTestSettings = getSwingTestSettings(testExec);

        SwingTestActionExecutionResults executionResults = null;
        // Start of the interval reported as EVENT_EXECTIME at the end.
        long startTime = System.currentTimeMillis();

        // Mouse, text and key actions take this branch and need a test program already started by
        // a launch step.
        if (testAction instanceof InputSwingTestAction) {
            if (!swingTestProgramManager.isTestProgramRunning()) {
                raiseNodeFailedEvent(testExec,
                                     getIfExceptionNodeName(),
                                     getName(),
                                     "The test program isn't running.",
                                     null);
                return;
            }

            InputSwingTestAction inputTestAction =
                (InputSwingTestAction)testAction;

            try {
                // Substitute the state variables in the Swing step.
                testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                    getName(),
                                    "Before variable substitution - " +
                                    inputTestAction.toDebugString(),
                                    false);
                // parseInState substitutes state variables using testExec. The action it returns,
                // not the stored one, is what gets logged, announced and executed.
                inputTestAction =
                        (InputSwingTestAction)inputTestAction.parseInState(testExec);
                testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                    getName(),
                                    "After variable substitution - " +
                                    inputTestAction.toDebugString(),
                                    false);

                testExec.raiseEvent(TestEvent.EVENT_NODEMSG,
                                    getName(),
                                    inputTestAction.toString(),
                                    false);

                testExec.raiseEvent(TestEvent.EVENT_REQUEST,
                                    getName(),
                                    inputTestAction.toString(),
                                    false);

                // Runs the action in the test program with the companion settings. The results
                // become the last response and are echoed as a node response, shown as "null" when
                // nothing comes back.
                executionResults =
                        swingTestProgramManager.executeActionInTestProgram(inputTestAction,
                                                                           swingTestSettings);

                testExec.setLastResponse(executionResults);

                testExec.raiseEvent(TestEvent.EVENT_NODERESPONSE,
                                    getName(),
                                    (executionResults != null ?
                                                      executionResults.toString() : "null"),
                                    false);
            } catch (Throwable t) {
                // Clearing the last response on failure keeps later steps from seeing a response
                // left by an earlier step.
                testExec.setLastResponse(null);

                raiseNodeFailedEvent(testExec,
                                     getIfExceptionNodeName(),
                                     getName(),
                                     "An unexpected exception occurred.",
                                     t);
            }
        } else if (testAction instanceof LaunchProgramSwingTestAction) {
            LaunchProgramSwingTestAction launchProgramTestAction =
                (LaunchProgramSwingTestAction)testAction;
            testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                getName(),
                                launchProgramTestAction.toDebugString());
            testExec.raiseEvent(TestEvent.EVENT_NODEMSG,
                                getName(),
                                launchProgramTestAction.toString());

            // When a program is already running, isClosePreviousTestProgram decides whether to
            // shut it down first or fail the step without launching.
            if (swingTestProgramManager.isTestProgramRunning()) {
                if (launchProgramTestAction.isClosePreviousTestProgram()) {
                    // Shut down a previous instance of the test program:
                    // start the close worker and wait for it to finish.
                    SwingWorker swingWorker =
                        new CloseTestProgramAction.CloseTestProgramActionSwingWorker();
                    swingWorker.start();
                    // get blocks until the close worker finishes, so startTestProgram below does
                    // not run while the old program is still shutting down.
                    swingWorker.get();
                } else {
                    testExec.setLastResponse(null);

                    raiseNodeFailedEvent(testExec,
                                         getIfExceptionNodeName(),
                                         getName(),
                                         "A previous instance of the test " +
                                         "program is already running.",
                                         null);
                    return;
                }
            }

            try {
                swingTestProgramManager.startTestProgram(launchProgramTestAction,
                                                         testExec);

                // An empty results object stands as the last response of a successful launch.
                executionResults = new SwingTestActionExecutionResults();

                testExec.setLastResponse(executionResults);
            } catch (SwingTestDefinitionException stde) {
                testExec.setLastResponse(null);

                // For a definition problem, the process's stderr is put into the failure message.
                // Other exceptions instead log stdout and stderr as separate messages after the
                // failure event.
                String stderr = swingTestProgramManager.getTestProgramProcessStderr();

                raiseNodeFailedEvent(testExec,
                                     getIfExceptionNodeName(),
                                     getName(),
                                     "Couldn't launch test program: " +
                                     stderr,
                                     stde);
            } catch (Exception e) {
                testExec.setLastResponse(null);

                raiseNodeFailedEvent(testExec,
                                     getIfExceptionNodeName(),
                                     getName(),
                                     "Couldn't launch test program.",
                                     e);

                String stdout = swingTestProgramManager.getTestProgramProcessStdout();
                String stderr = swingTestProgramManager.getTestProgramProcessStderr();

                testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                    getName(),
                                    "stdout=" + stdout);
                testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                    getName(),
                                    "stderr=" + stderr);
            }
        } else if (testAction instanceof LaunchAppletTestAction) {
            LaunchAppletTestAction launchAppletTestAction =
                (LaunchAppletTestAction)testAction;
            testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                getName(),
                                launchAppletTestAction.toDebugString());
            testExec.raiseEvent(TestEvent.EVENT_NODEMSG,
                                getName(),
                                launchAppletTestAction.toString());

            // Follows the program launch branch step for step, passing the applet action to
            // startTestProgram and using applet wording in the messages.
            if (swingTestProgramManager.isTestProgramRunning()) {
                if (launchAppletTestAction.isClosePreviousTestProgram()) {
                    // Shut down a previous instance of the test program:
                    // start the close worker and wait for it to finish.
                    SwingWorker swingWorker =
                        new CloseTestProgramAction.CloseTestProgramActionSwingWorker();
                    swingWorker.start();
                    swingWorker.get();
                } else {
                    testExec.setLastResponse(null);

                    raiseNodeFailedEvent(testExec,
                                         getIfExceptionNodeName(),
                                         getName(),
                                         "A previous instance of the test " +
                                         "program is already running.",
                                         null);
                    return;
                }
            }

            try {
                swingTestProgramManager.startTestProgram(launchAppletTestAction,
                                                         testExec);

                executionResults = new SwingTestActionExecutionResults();

                testExec.setLastResponse(executionResults);
            } catch (SwingTestDefinitionException stde) {
                testExec.setLastResponse(null);

                String stderr = swingTestProgramManager.getTestProgramProcessStderr();

                raiseNodeFailedEvent(testExec,
                                     getIfExceptionNodeName(),
                                     getName(),
                                     "Couldn't launch test applet: " +
                                     stderr,
                                     stde);
            } catch (Exception e) {
                testExec.setLastResponse(null);

                raiseNodeFailedEvent(testExec,
                                     getIfExceptionNodeName(),
                                     getName(),
                                     "Couldn't launch test applet.",
                                     e);

                String stdout = swingTestProgramManager.getTestProgramProcessStdout();
                String stderr = swingTestProgramManager.getTestProgramProcessStderr();

                testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                    getName(),
                                    "stdout=" + stdout);
                testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                    getName(),
                                    "stderr=" + stderr);
            }
        } else if (testAction instanceof InvokeComponentMethodsSwingTestAction) {
            // Calls methods on a component through a remote proxy. The settings are cloned and
            // adjusted for this step, the proxy handler is routed through a client carrying them,
            // and a copy of the dynamic object is rebuilt against the live proxy.
            InvokeComponentMethodsSwingTestAction invokeComponentMethodsTestAction =
                (InvokeComponentMethodsSwingTestAction)testAction;

            testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                getName(),
                                invokeComponentMethodsTestAction.toDebugString());

            testExec.raiseEvent(TestEvent.EVENT_NODEMSG,
                                getName(),
                                invokeComponentMethodsTestAction.toString());

            try {
                RemoteProxyDynObject remoteProxyDynObject =
                    invokeComponentMethodsTestAction.getRemoteProxyDynObject();

                // Thrown inside the try, so it ends up as a node failure reported by the catch
                // below.
                if (remoteProxyDynObject == null) {
                    throw new SwingTestRunException("No remote proxy is " +
                                                    "configured to invoke a " +
                                                    "component method.");
                }

                // Use the invocation handler of the dynamic object if it's
                // there, otherwise continue with the one already stored
                // in the test action object.
                RemoteObjectInvocationHandler invocationHandler;
                // Moves the handler from the dynamic object into the action and clears it on the
                // object, so later runs of this step find it in the action instead.
                if (remoteProxyDynObject.getInvocationHandler() != null) {
                    invocationHandler =
                            remoteProxyDynObject.getInvocationHandler();
                    invokeComponentMethodsTestAction.setInvocationHandler(invocationHandler);
                    remoteProxyDynObject.setInvocationHandler(null);
                } else {
                    invocationHandler =
                            invokeComponentMethodsTestAction.getInvocationHandler();
                }

                RemoteObjectManagerSwingClient swingClient =
                    new RemoteObjectManagerSwingClient();
                // The clone keeps the overrides below out of the companion's shared settings, so
                // the next step still sees the global values.
                SwingTestSettings clonedSettings =
                    (SwingTestSettings)swingTestSettings.clone();
                // Each of the three values below comes from the action when its override flag is
                // set, and from the global playback settings otherwise. Example: a global wait of
                // 10000 ms with the action's wait override set to 2000 ms gives 2000, while delays
                // without overrides keep their global values.
                SwingTestSettings.PlaybackSettings playbackSettings =
                        clonedSettings.getPlaybackSettings();

                // These are the new values that will be used in the Swing
                // settings for this call to a component method.
                long waitForComponentTimeout =
                    (invokeComponentMethodsTestAction.isOverrideGlobalWaitForComponentTimeout() ?
                     invokeComponentMethodsTestAction.getWaitForComponentTimeoutMillis() :
                     playbackSettings.getWaitForComponentTimeoutMillis());
                long delayBeforeMillis =
                    (invokeComponentMethodsTestAction.isOverrideGlobalDelayBeforeTime() ?
                     invokeComponentMethodsTestAction.getDelayBeforeMillis() :
                     playbackSettings.getDelayBeforeMillis());
                long delayAfterMillis =
                    (invokeComponentMethodsTestAction.isOverrideGlobalDelayAfterTime() ?
                     invokeComponentMethodsTestAction.getDelayAfterMillis() :
                     playbackSettings.getDelayAfterMillis());

                // These writes change only the cloned playback settings.
                playbackSettings.setWaitForComponentTimeoutMillis(waitForComponentTimeout);
                playbackSettings.setDelayBeforeMillis(delayBeforeMillis);
                playbackSettings.setDelayAfterMillis(delayAfterMillis);

                testExec.raiseEvent(TestEvent.EVENT_LOGMSG,
                                    getName(),
                                    clonedSettings.toString(),
                                    false);

                // The client passes these settings to
                // SwingTestProgramManager.executeTestProgramRemoteProxyCall for each proxy call it
                // executes.
                swingClient.setSwingTestSettings(clonedSettings);

                // Overwrite the remote call client in the invocation handler.
                invocationHandler.setRemoteObjectClient(swingClient);

                // A copy of the dynamic object is used. It gets the live Java proxy as its value,
                // is reconstituted with testExec, and is then checked for a recorded invocation
                // exception.
                RemoteProxyDynObject clone =
                    (RemoteProxyDynObject)remoteProxyDynObject.clone();

                Object javaProxyObject = invocationHandler.getJavaProxyObject();

                clone.setValue(javaProxyObject);
                clone.reconstitute(testExec);

                InvocationEx invocationException =
                    clone.findInvocationEx();

                // A recorded invocation exception fails the step with its text. Otherwise the copy
                // becomes the last response, its value is saved as this node's response, and the
                // copy is stored in state as lisa.lastDynObj.
                if (invocationException != null) {
                    raiseNodeFailedEvent(testExec,
                                         getIfExceptionNodeName(),
                                         getName(),
                                         invocationException.toString(),
                                         null);
                } else {
                    testExec.setLastResponse(clone);
                    testExec.saveNodeResponse(getName(), clone.getValue());
                    testExec.setStateValue("lisa.lastDynObj", clone, false);

                    // The value is converted to XML only when isEventFiltered reports this event
                    // as not filtered for testExec.
                    if (!TestEvent.isEventFiltered(testExec, 17)) {
                        String objectXML =
                            XMLObjectSerialization.safeObjectToXML(clone.getValue());
                        testExec.raiseEvent(TestEvent.EVENT_NODERESPONSE,
                                            getName(),
                                            objectXML,
                                            false);
                    }
                }
            } catch (Throwable t) {
                // Any exception in this branch, including a missing proxy or a failing
                // reconstitution, clears the last response and fails the step.
                testExec.setLastResponse(null);

                raiseNodeFailedEvent(testExec,
                                     getIfExceptionNodeName(),
                                     getName(),
                                     "Couldn't invoke component method(s).",
                                     t);
            }
        }

        // Reached by every path that does not return early, including failures caught inside a
        // branch.
        long executionTime = System.currentTimeMillis() - startTime;
        testExec.raiseEvent(TestEvent.EVENT_EXECTIME,
                            getName(),
                            String.valueOf(executionTime),
                            false,
                            quiet);
    }


    public String getTypeName() throws Exception {
        return "Swing Test Step";
    }


    public SwingTestAction getSwingTestAction() {
        return swingTestAction;
    }


    public void setSwingTestAction(SwingTestAction swingTestAction) {
        this.swingTestAction = swingTestAction;
    }


    public TestCase getTestCase() {
        return test;
    }


    public String getXmlVersion() {
        return xmlVersion;
    }


    public void setXmlVersion(String xmlVersion) {
        this.xmlVersion = xmlVersion;
    }


    /**
     * Writes the version, the fallback node and the action, in that order. The action goes through
     * the same XStream aliases, so its root element carries one of the names initialize looks for.
     * No action element is written when the action is null.
     */
    public void writeSubXML(PrintWriter printWriter) {
        XMLUtils.streamTagAndChild(printWriter,
                                   XML_VERSION_ELEMENT_NAME,
                                   getXmlVersion());
        XMLUtils.streamTagAndChild(printWriter,
                                   IF_EXCEPTION_NODE_NAME_ELEMENT_NAME,
                                   getIfExceptionNodeName());

        XStream xStream = initializeXStream();

        if (swingTestAction != null) {
            String xml = xStream.toXML(swingTestAction);
            printWriter.write(xml);
            printWriter.write(LINE_SEPARATOR);
        }
    }


    /**
     * Builds a new XStream on each call, and initialize and writeSubXML both use it, so reading
     * and writing share the same element names. allowTypesByWildcard limits the classes XStream
     * will create from XML to those under com.obvelor.lisa.swing and its subpackages.
     */
    private static XStream initializeXStream() {
        XStream xStream = new XStream();
        xStream.setMode(1003);
        xStream.allowTypesByWildcard(new String[] { "com.obvelor.lisa.swing.**" });

        xStream.alias(COMPONENT_ID_ELEMENT_NAME, ComponentId.class);
        xStream.alias(ABSTRACT_BUTTON_ID_ELEMENT_NAME,
                      AbstractButtonId.class);
        xStream.alias(DIALOG_ID_ELEMENT_NAME, DialogId.class);
        xStream.alias(FRAME_ID_ELEMENT_NAME, FrameId.class);
        xStream.alias(WINDOW_ID_ELEMENT_NAME, WindowId.class);
        xStream.alias(JINTERNAL_FRAME_ID_ELEMENT_NAME,
                      JInternalFrameId.class);
        xStream.alias(JPOPUP_MENU_ID_ELEMENT_NAME,
                      JPopupMenuId.class);

        // These aliases must match the names in initialize's element set; an action element whose
        // name is missing there is never read back.
        xStream.alias(LAUNCH_PROGRAM_ELEMENT_NAME,
                      LaunchProgramSwingTestAction.class);
        xStream.alias(LAUNCH_APPLET_ELEMENT_NAME,
                      LaunchAppletTestAction.class);
        xStream.alias(MOUSE_INPUT_ELEMENT_NAME,
                      MouseSwingTestAction.class);
        xStream.alias(TEXT_INPUT_ELEMENT_NAME,
                      InputTextSwingTestAction.class);
        xStream.alias(KEY_INPUT_ELEMENT_NAME,
                      KeySwingTestAction.class);
        xStream.alias(INVOKE_COMPONENT_METHODS_ELEMENT_NAME,
                      InvokeComponentMethodsSwingTestAction.class);

        return xStream;
    }


    /**
     * Copies the node with its own clone of the action, so changing the copy's action leaves this
     * node's action alone, and clears the copy's name.
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            SwingTestNode clone = (SwingTestNode)super.clone();

            clone.swingTestAction =
                    (SwingTestAction)swingTestAction.clone();

            clone.setName(null);
            return clone;
        } catch (CloneNotSupportedException ignore) {
        }

        return null;
    }


    /**
     * Returns the settings of the first SwingTestSettingsCompanion in the test case's companion
     * list, which is the same object on each call. With no such companion, a new default
     * SwingTestSettings is built and used only for this run.
     */
    private static SwingTestSettings getSwingTestSettings(TestExec testExec) {
        TestCase testCase = testExec.getTestCase();
        List companionsList = testCase.getCompanions();
        Iterator iter = companionsList.iterator();

        while (iter.hasNext()) {
            CompanionInterface companionInterface =
                (CompanionInterface)iter.next();

            if (companionInterface instanceof SwingTestSettingsCompanion) {
                SwingTestSettingsCompanion swingTestSettingsCompanion =
                    (SwingTestSettingsCompanion)companionInterface;

                return swingTestSettingsCompanion.getSwingTestSettings();
            }
        }

        return new SwingTestSettings();
    }


    /**
     * Collects property references found in the xmlVersion string through
     * PropertyUserUtils.fillGettersFromString.
     */
    public void fillAllPropertiesReferenced(Collection properties) {
        PropertyUserUtils.fillGettersFromString(properties, this.xmlVersion);
    }


    public void fillAllPropertiesSet(Collection properties) {
    }


    public int getVersion() {
        return this.version;
    }
}
