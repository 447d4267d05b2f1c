package com.obvelor.lisa.web20;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.web20.driver.Web20Driver;
import com.obvelor.lisa.web20.types.EventBucket;
import com.obvelor.lisa.web20.types.IWebEvent;
import com.obvelor.util.GUID;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.obvelor.lisa.test.TestEvent;

/**
 * Web 2.0 LISA test node.
 * 
 * 
 */
@Step(
    nameKey = "com.obvelor.lisa.web20.Web20Node.name",
    descriptionKey = "autogen.web20.Web20NodeController.str.7",
    moduleKey = "com.obvelor.lisa.web20.ModuleWeb20",
    category = {},
    controller = "com.obvelor.lisa.web20.Web20NodeController", 
    editor = "com.obvelor.lisa.web20.Web20NodeEditor",
    iconSmall = "com.obvelor.lisa.web20.ModuleWeb20#autogen.web20.Web20NodeController.str.0",
    iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.web20.node.lg"
  )
public class Web20Node extends TestNode {

    /**
     * A list of possible Web20Node settings. Default values are also supplied
     */
    public static final Map<String, String> SETTINGS = new HashMap<String, String>();

    // Initialize the settings
    static {
        // Turn all JavaScript popups into comments (windows will not show)
        SETTINGS.put("DISABLE_POPUPS", "false");
        // Suppress JavaScript confirm, alert, and prompt dialogs (also ignores
        // self.resizeTo and self.moveTo calls)
        SETTINGS.put("SUPPRESS_DIALOGS", "false");
        // The maximum amount of time (in milliseconds) to wait for a browser
        // instance's first Document Object Model tree to emit a OnLoad event
        SETTINGS.put("DOM_LOAD_TIMEOUT", "10000");
        // The maximum amount of time (in milliseconds) to wait for any given
        // Document Object Model query to return back
        SETTINGS.put("DOM_LOOKUP_TIMEOUT", "1000");
        // The maximum amount of time (in milliseconds) to wait for a browser
        // instance's first Java applet instance to initialize
        SETTINGS.put("APPLET_LOAD_TIMEOUT", "10000");
        // The maximum amount of time (in milliseconds) to wait for any given
        // Java applet query to return back
        SETTINGS.put("APPLET_LOOKUP_TIMEOUT", "3000");
        // The maximum amount of time (in milliseconds) to wait for a browser
        // instance's first ActiveX object to initialize
        SETTINGS.put("ACTIVEX_LOAD_TIMEOUT", "10000");
        // The maximum amount of time (in milliseconds) to wait for any given
        // ActiveX object to return back an answer
        SETTINGS.put("ACTIVEX_LOOKUP_TIMEOUT", "3000");
        // Forces Asynchronous DOM/Java/Flash operations to be executed
        // synchronously (no tie-ins with Ajax required)
        SETTINGS.put("SYNC_AJAX", "false");
        // If any dynamic operation fails to find a match, then fail the step
        // rather than continuing
        SETTINGS.put("FAIL_MISSING", "false");
        // Executes all DOM Acts using with mouse and keyboard input rather than
        // DOM injection
        SETTINGS.put("USE_HARDWARE", "false");
        // Sends the DOM Tree back to LISA Studio with every filter request
        SETTINGS.put("SEND_RESPONSES", "false");

        // Do not perform pathfinding when recording tests
        SETTINGS.put("PATHFINDER", "false");
        // The directory to use for saving screenshots after test failure
        SETTINGS.put("SCREENSHOT_DIRECTORY", "");
        // Playback speed multiplier (0 = as fast as possible)
        SETTINGS.put("PLAYBACK_SPEED", "0");
        // The minimum number of desired DOM Tree trace lines to use (used by the
        // PathFinder)
        SETTINGS.put("MIN_BACKTRACK", "1");
    }

    private static final Log s_logger = LogFactory.getLog("com.obvelor.lisa.web20.Web20Node");

    private EventBucket m_eventBucket = new EventBucket();

    /**
     * Default Constructor.
     */
    public Web20Node() {
        // The no-argument constructor gives each node its own empty bucket rather than sharing
        // one.
        this(new EventBucket());
    }

    /**
     * Default Constructor used by clients.
     * 
     * @param bucket The {@link EventBucket} wrapped by this node.
     */
    public Web20Node(EventBucket bucket) {
        super();
        m_eventBucket = bucket;
    }

    //==========================================
    // Interface Implementation
    //==========================================

    /**
     *
     * @see com.obvelor.lisa.test.TestObjectBase#initialize(com.obvelor.lisa.test.TestCase, org.w3c.dom.Element)
     */
    public void initialize(TestCase test, Element testNode) throws TestDefException {
        try {
            // Only the first WebEvents element is used; if there is none, item(0) is null and the
            // later calls are left to cope with that.
            NodeList evtNodesList = testNode.getElementsByTagName("WebEvents");
            Element evtNodes = (Element)evtNodesList.item(0);

            String evtNodesAsXml = XMLUtils.toXML(evtNodes);

            // The bucket read from XML replaces the one set in the constructor, so anything added
            // before initialize is lost.
            m_eventBucket = new EventBucket().fromXML(evtNodesAsXml);

            // Renumbering runs only when the test's aux data marks this load as a paste.
            if (test.auxData.containsKey("PASTETARGET")) InitializeForPaste(test);
        } catch (IOException ex) {
            // Only IOException is caught, and the step is kept with whatever bucket it had before.
            s_logger.error("This test step couldn't be loaded from XML.", ex);
        }
    }

    /**
     *
     * @see com.obvelor.lisa.test.TestObjectBase#writeSubXML(java.io.PrintWriter)
     */
    public void writeSubXML(PrintWriter pw) {
        // The events are written as this step's sub-XML, and initialize reads them back from the
        // WebEvents element.
        pw.write(getEventBucket().toXML());
        pw.write(System.getProperty("line.separator"));
    }

    /**
     * Upon pasting a new step, this should update the target step's unique ID. Procedure:
     * <ul>
     * <li>If target is a {@link Web20Node}, start by setting its unique index to 1 higher than its unique index.
     * <li>If target is NOT a Web20Node, use 0.
     * <li>Now, shift the unique index of all following Web20Nodes down, incrementing as you go for each one.
     * </ul>
     * 
     * @param test
     *            The current version of the test case.
     */
    private void InitializeForPaste(TestCase test) {
        // The paste target is the step after which this one is inserted.
        TestNodeInfo prevNodeInfo = (TestNodeInfo)test.auxData.get("PASTETARGET");
        if (prevNodeInfo == null) return;

        String prevNodeType = prevNodeInfo.getType();

        int thisNodeUniqueIndex = 0;
        // Example: pasting after a step with index 4 gives this step 5; after any other step type
        // it gets 0.
        if (prevNodeType.equals("com.obvelor.lisa.web20.Web20Node")) {
            Web20Node prevNode = ((Web20NodeController)prevNodeInfo).getStep();
            thisNodeUniqueIndex = prevNode.m_eventBucket.getUniqueIndex() + 1;
        }

        m_eventBucket.setUniqueIndex(thisNodeUniqueIndex);
        // Each pasted event gets a new GUID so it does not share an identity with the copied
        // events.
        for (IWebEvent webevent : m_eventBucket.getPhysicalEvents())
            webevent.setGuid(GUID.newGUID());

        // Walking forward, each following Web20Node is given the next index, for example 6, 7, 8,
        // until a step of another type or the end of the test stops the walk.
        while (!prevNodeInfo.isNodeEndType()) {
            prevNodeInfo = prevNodeInfo.getNextNode();
            prevNodeType = prevNodeInfo.getType();

            if (!prevNodeType.equals("com.obvelor.lisa.web20.Web20Node")) break;

            Web20Node current = ((Web20NodeController)prevNodeInfo).getStep();

            current.m_eventBucket.setUniqueIndex(++thisNodeUniqueIndex);
            // The name is refreshed because getName is built from the unique index.
            prevNodeInfo.setName(current.getName());
        }
    }

    /**
     *
     * @see com.obvelor.lisa.test.TestNode#execute(com.obvelor.lisa.test.TestExec)
     */
    protected void execute(TestExec ts) throws TestRunException {
        try {
            Web20Driver.step(ts, m_eventBucket);
        } catch (Exception e) {
            s_logger.error("execute", e);
            // The failure is raised as an event under this step's name and the run moves to the
            // "fail" node instead of throwing.
            ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, getName(), e.toString());
            ts.setNextNode("fail");
        }
    }

    /**
     *
     * @see com.obvelor.lisa.test.TestNode#destroy(com.obvelor.lisa.test.TestExec)
     */
    public void destroy(TestExec ts) {
        Web20Driver.destroy(ts, m_eventBucket);
    }

    /**
     *
     * @see com.obvelor.lisa.test.TestNode#getTypeName()
     */
    public String getTypeName() throws Exception {
        return ModuleWeb20.resources.get("autogen.web20.Web20Node.str.17");
    }

    //==========================================
    // Public Methods
    //==========================================

    /**
     * @return Returns the eventBucket.
     */
    public EventBucket getEventBucket() {
        return m_eventBucket;
    }

    /**
     * Get the name of the step.
     * 
     * @return Returns the name.
     */
    public String getName() {
        // Example: index 3 with short description "click" gives "3) click"; the stored name field
        // is ignored, see getSuperName.
        return new StringBuffer()
        .append(getEventBucket().getUniqueIndex())
        .append(") ")
        .append(getEventBucket().getLogicalEvent().getShortDesc())
        .toString();
    }

    /**
     * Get the name that might have been saved with this step.
     * 
     * @return This node's name as saved in the test.
     */
    public String getSuperName() {
        return name;
    }

    /**
     *
     * @see com.obvelor.lisa.test.NoCreate#isRestrictedForCreateAndCopyPasteInLISA()
     */
    public boolean isRestrictedForCreateAndCopyPasteInLISA() {
        // Returning true keeps this step out of normal create and copy-paste; pasting runs through
        // the PASTETARGET path in initialize.
        return true;
    }

}
