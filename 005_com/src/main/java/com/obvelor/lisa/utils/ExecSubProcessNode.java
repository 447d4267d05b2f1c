/*
 * Runs another test case as a nested execution inside the current one and routes its results back
 * to the parent. On first use, getTestCase loads, prepares and caches the sub test case.
 * doFullExec then builds a child TestExec, copies launch state, cookies, the script engine and the
 * configured parameters into it, and steps through its nodes. SubProcessTestEventListener forwards
 * the child's events to the parent and records its cycle history and exec time. Afterwards the
 * listed properties and cookies are copied back, and failure or abort is mapped to the parent's
 * next node. initialize and writeSubXML read and write the same XML tags.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.CycleExecHistory;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Step(nameKey = "com.obvelor.lisa.utils.ExecSubProcessNode.name", descriptionKey = "com.obvelor.lisa.utils.ExecSubProcessNode.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "externalNodes", controller = "com.obvelor.lisa.utils.ExecSubProcessController", editor = "com.obvelor.lisa.utils.ExecSubProcessEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.exectcnode", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.exectcnode.lg")
/**
 * This node executes a test case as a sub-process.</p>
 * <p>
 * The node can send internal state variables detailed in the Parameters list.</p>
 * <p>
 * It can also receive internal state variables specified in the SaveProps list.</p>
 * <p>
 * Parameter values can optionally be fully parsed before they are sent to the sub-process.</p>
 */
public class ExecSubProcessNode extends TestNode implements PropertyUser, StepWithErrorHandler {
    @NonNls
    public static final String DEFAULT_STEP_NAME = ModuleLegacy.resources.get("test.subp.stepname");
    @NonNls
    public static final String FILE_PARAM = "Subprocess";
    @NonNls
    public static final String FULLY_PARSE_PROPS = "fullyParseProps";
    @NonNls
    public static final String SEND_COMMON_PARAM = "sendCommonState";
    @NonNls
    public static final String GET_COMMON_PARAM = "getCommonState";
    @NonNls
    public static final String PARAMETERS_PARAM = "Parameters";
    public static final String SAVE_PARENT_TAG = "SaveProps";
    public static final String SAVE_TAG = "save";
    @Deprecated
    @NonNls
    public static final String ON_FAIL_PARAM = "onFail";
    @NonNls
    public static final String ON_ABORT_PARAM = "onAbort";
    public static final String TYPE_NAME = ModuleLegacy.resources.get("test.subp.name");

    /**
     * Path of the sub test case. It is parsed against the parent state before each use, and the
     * parsed value is the key for the cached XML document.
     */
    private String tcFile;
    private ParameterList params = new ParameterList(false);
    private List<String> saveProps = new LinkedList<>();

    /**
     * Name of the node the parent jumps to when the sub run aborts. It is also the target passed
     * when execute reports a failure.
     */
    private String onError = "abort";
    private boolean fullyParseOnSend = false;
    private boolean sendCommonStateVars = false;
    private boolean getCommonStateVars = false;

    /**
     * Inner class, so it can read the enclosing step's name to label and reparent events. One
     * instance serves one doFullExec call.
     */
    public class SubProcessTestEventListener implements TestEventListener {

        private TestExec testExec;
        private ObjectHolder<CycleExecHistory> cycleHistoryHolder;
        private int execTime;

        public SubProcessTestEventListener(TestExec testExec, ObjectHolder<CycleExecHistory> cycleHistoryHolder) {
            this.testExec = testExec;
            this.cycleHistoryHolder = cycleHistoryHolder;
        }

        @Override
        public void testEvent(TestEvent testEvent) throws Exception {
            boolean rebroadcast = true;
            int eventId = testEvent.getEventId();
            // Because && binds tighter than ||, this reads (failure event and id not 20) or id 12.
            // Those events are kept from the parent.
            if (testEvent.isFailureEvent() && (eventId != 20) || eventId == 12) {
                rebroadcast = false;
            }
            // retarget so they get correct source name
            if (testEvent instanceof HistoryEvent) {
                // reparent exec history events
                HistoryEvent he = (HistoryEvent) testEvent;
                Object history = he.getHistoryObject();
                if (history instanceof CycleExecHistory) {
                    // Keeps the latest cycle history seen. doFullExec reads it after the loop to
                    // decide pass, fail or abort.
                    cycleHistoryHolder.setO((CycleExecHistory) history);
                }
                // Only node-history events are reparented and forwarded. Every other history event
                // is suppressed.
                if (testEvent.getEventId() == TestEvent.EVENT_NODE_HISTORY) {
                    HistoryEvent.reparentNodeExecHistory(testExec, ExecSubProcessNode.this.name, testEvent);
                } else {
                    rebroadcast = false;
                }
            } else {
                // A step named "Sub" turns a short description "Step1" into "Sub-Step1", so the
                // parent's log shows which sub-process raised it.
                testEvent.setShortDesc(ExecSubProcessNode.this.getName() + "-" + testEvent.getShortDesc());
            }
            // extract time
            if (eventId == 18) {
                // The long description of event 18 is added up here. doFullExec reports the total
                // as EVENT_EXECTIME once the run ends.
                execTime += StrUtil.safeIntValue(testEvent.getLongDesc(), 0);
            }
            // rebroadcast to the parent execution
            if (rebroadcast) {
                testExec.raiseEvent(testEvent, false);
            }
        }

        public int getExecTime() {
            return execTime;
        }
    }

    public ExecSubProcessNode() {
        super();
        thinkSpec = DEF_SYS_THINK_SPEC;
    }

    @Override
    public String generateName() {
        StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);
        if (!StringUtils.isEmpty(tcFile)) {
            // Splits on '.', '\' and '/', and takes the token before the last one as the leaf. For
            // example, "Tests/Login.tst" gives ["Tests","Login","tst"], so the leaf is "Login". A
            // single token such as "Login" is used as is. A path made only of separators splits to
            // an empty array, which the length check skips.
            String[] parsed = tcFile.split("[\\.\\\\\\/]");
            if (parsed.length > 0) {
                String leaf = parsed.length > 1 ? parsed[parsed.length - 2] : parsed[0];
                buf.append(" ").append(leaf);
            }
        }
        return buf.toString();
    }

    @Override
    public boolean isQuietTheDefault() {
        return true;
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    public String getTcFile() {
        return tcFile;
    }

    public void setTcFile(String tcFile) {
        this.tcFile = tcFile;
    }

    public boolean isFullyParseOnSend() {
        return fullyParseOnSend;
    }

    public void setFullyParseOnSend(boolean fullyParseOnSend) {
        this.fullyParseOnSend = fullyParseOnSend;
    }

    public ParameterList getParams() {
        return params;
    }

    public boolean isGetCommonStateVars() {
        return getCommonStateVars;
    }

    public void setGetCommonStateVars(boolean getCommonStateVars) {
        this.getCommonStateVars = getCommonStateVars;
    }

    public boolean isSendCommonStateVars() {
        return sendCommonStateVars;
    }

    public void setSendCommonStateVars(boolean sendCommonStateVars) {
        this.sendCommonStateVars = sendCommonStateVars;
    }

    public void setParams(ParameterList params) {
        this.params = params;
    }

    public List<String> getSaveProps() {
        return saveProps;
    }

    public void setSaveProps(List<String> saveProps) {
        this.saveProps = saveProps;
    }

    @Override
    public String getOnError() {
        return onError;
    }

    @Override
    public void setOnError(String onError) {
        this.onError = onError;
    }

    @Override
    public void execute(TestExec ts) {
        try {
            // The last response of the sub test case becomes the parent's last response.
            Object r = doFullExec(ts);
            ts.setLastResponse(r);
        } catch (Throwable tw) {
            // Any error, including a failure to load the sub test case, becomes a node-failed
            // event routed to onError, so the parent run keeps going.
            raiseNodeFailedEvent(ts, onError, name, LisaException.exceptionToString(ModuleLegacy.resources.get("test.subp.errexec") + " " + tcFile, name, tw.getMessage(), tw, true), null);
        }
    }

    public Object doFullExec(TestExec ts) throws Exception {
        TestCase tc = getTestCase(ts);
        if (tc == null) {
            throw new TestRunException(getName(), ModuleLegacy.resources.get("test.subp.naErr") + " " + getTcFile(), null);
        }

        ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), ts.parseInState(getTcFile()), false);
        // The child shares run, sim, instance and robot with the parent but has its own state.
        TestExec subts = new TestExec(tc, ts.getRun(), ts.getSim(), ts.getInstance(), ts.getRobot());
        try {
            ObjectHolder<CycleExecHistory> cycleHistoryHolder = new ObjectHolder<>(); // so we can see exec history results

            SubProcessTestEventListener tel = new SubProcessTestEventListener(ts, cycleHistoryHolder);
            Object response = null;
            try {
                ts.raiseEvent(TestEvent.EVENT_SUBPROCESS, getName(), toString());
                // Set the current thread context's TestExec instance to the sub test case TestExec
                TestExecHelper.pushCurrentThreadContextTestExec(subts);
                // pass along the current state
                Map<String, Object> launchState = test.getLaunchState();
                // A copy is filtered, so the parent's launch-state map is not changed. The four
                // relative-project keys are removed, so the sub test case does not inherit the
                // parent's project location. The same filtered map feeds both the child state and
                // the sub test case's launch state.
                Map<String, Object> filteredState = new HashMap<>(launchState);
                filteredState.remove("LISA_RELATIVE_PROJ_ROOT");
                filteredState.remove("LISA_RELATIVE_PROJ_NAME");
                filteredState.remove("LISA_RELATIVE_PROJ_URL");
                filteredState.remove("LISA_RELATIVE_PROJ_PATH");
                subts.setStateValues(filteredState, false);
                tc.addToLaunchState(filteredState);

                if (sendCommonStateVars) {
                    // Cookies are passed only when sendCommonState is set in the XML.
                    subts.setStateValues(ts.getStateHTTPCookies(), false);
                }

                // check to see if a script engine already exists in the parent execution
                Object scriptingEngine = ts.getStateObject("lisa.hidden.scriptEngine");
                boolean parentAlreadyHasAScriptingEngine = false;
                if (scriptingEngine != null) {
                    // A shared engine means the child reuses the parent's script engine rather
                    // than starting its own.
                    parentAlreadyHasAScriptingEngine = true;
                    //Add it to the sub test case execution context to avoid deleting the script engine
                    subts.setStateObject("lisa.hidden.scriptEngine", scriptingEngine);
                }

                // pass along the parameters
                if (params != null) {
                    // Runs after the launch state is copied, so a parameter with the same key
                    // overrides the inherited value.
                    pushParametersIn(subts, ts);
                }
                subts.setStateValue("lisa.passedfromparent.marker", "true");
                // The listener is registered only after startupTest returns, so events raised
                // during startup are not forwarded.
                subts.startupTest();
                int[] subEvFilter = calcSubEvFilter();
                subts.getTestEventMgr().addListener(tel, subEvFilter);
                // step through the sub test case node by node
                while (tc.executeNextNode(subts)) {
                    if (ts.isTestEnding()) {
                        subts.endTest();
                    }
                    String n = subts.getNextNode();
                    if (n == null) {
                        break;
                    }
                    response = subts.getLastResponse();
                } // end step loop
                // An engine the child created is handed up, so later steps in the parent can reuse
                // it.
                if (!parentAlreadyHasAScriptingEngine) {
                    //Add it back to the parent execution in case it was initialised in the sub test case
                    scriptingEngine = subts.getStateObject("lisa.hidden.scriptEngine");
                    if (scriptingEngine != null) {
                        ts.setStateObject("lisa.hidden.scriptEngine", scriptingEngine);
                    }
                }
                // Reached only on the normal path. On an exception the listener stays registered,
                // but the child is destroyed in the outer finally.
                subts.getTestEventMgr().removeListener(tel);
            } finally {
                // Raised in finally, so the parent always gets the end marker and the accumulated
                // exec time, even when the child throws.
                ts.raiseEvent(TestEvent.EVENT_SUBPROCESS_ENDED, getName(), toString());
                ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(tel.getExecTime()), false, quiet);
            }

            // pull back state for parent
            for (String prop : saveProps) {
                Object o = subts.getStateObject(prop);
                if (o == null) {
                    ts.warn(getName(), ModuleLegacy.resources.get("test.subp.noProp") + " " + prop);
                } else {
                    ts.setStateValue(prop, o);
                }
            }

            // pull back cookies for parent
            if (getCommonStateVars) {
                // Cookie keys are cast to String and set as ordinary parent state values.
                Map<?, ?> subCookies = subts.getStateHTTPCookies();
                for (Object key : subCookies.keySet()) {
                    String cookie = (String) key;
                    Object o = subCookies.get(cookie);
                    if (o == null) {
                        ts.warn(getName(), ModuleLegacy.resources.get("test.subp.noProp") + " " + cookie);
                    } else {
                        ts.setStateValue(cookie, o);
                    }
                }
            }

            // When no cycle history was seen, the parent's next node is left as it is. A failed
            // run goes to "fail" and an aborted run goes to onError. Warning and error counts are
            // added to the parent's totals.
            CycleExecHistory ceh = cycleHistoryHolder.getO();
            if (ceh != null) {
                if (ceh.isFailed()) {
                    ts.setNextNode("fail");
                } else if (ceh.isAborted()) {
                    ts.setNextNode(onError);
                }

                CycleExecHistory ours = ts.getModelExecHistory();
                if (ceh.getWarningCount() > 0) {
                    ours.setWarningCount(ours.getWarningCount() + ceh.getWarningCount());
                }
                if (ceh.getErrorCount() > 0) {
                    ours.setErrorCount(ours.getErrorCount() + ceh.getErrorCount());
                }
            }

            return response;
        } finally {
            // Always runs: it destroys the child execution, unstages the cached test case, and
            // pops the thread context pushed before the run.
            tc.destroy(subts);
            tc.prepareToUnStage();
            TestExecHelper.popCurrentThreadContextTestExec();
        }
    }

    /**
     * Returns the no-filter set, so every child event reaches the listener, which does its own
     * filtering.
     */
    private int[] calcSubEvFilter() {
        // listen for everything so progress reports can be generated for the UI
        return TestEvent.noFilter;
    }

    /**
     * For a value such as "{{user}}", the state key "user" is looked up as is. If it holds an
     * object other than the literal text, that object is sent unchanged, except that a String is
     * parsed when fullyParseOnSend is set. If it is missing or equal to the literal, nested
     * parsing resolves the whole value. Any other value is parsed normally. Each result is stored
     * in the child under the parameter's key.
     */
    private void pushParametersIn(TestExec subts, TestExec ts) {
        for (int i = 0; i < params.size(); i++) {
            Parameter p = params.get(i);
            String value = StrUtil.safeString(p.getValue());
            Object o;
            // look up {{ nested state prop }}
            if (value.startsWith("{{") && value.endsWith("}}")) {
                // if we can find this variable like this in the state as is, send the value
                o = ts.getStateObject(value.substring(2, value.length() - 2));
                if (o == null || o.equals(value)) {
                    o = ts.parseInStateControlNesting(value, fullyParseOnSend);
                } else if (o instanceof String && fullyParseOnSend) {
                    o = ts.parseInState((String) o);
                }
            } else {
                o = ts.parseInState(value);
            }
            subts.setStateValue(p.getKey(), o);
        }
    }

    /**
     * Cached in parent state under a key built from the step name. Once cached, later calls return
     * it without reparsing the path. Every exception is wrapped in a TestDefException carrying the
     * cause's message.
     */
    private TestCase getTestCase(TestExec ts) throws LisaException {
        try {
            String tcKey = "lisa.hidden.subprocess." + getName() + ".testcase.cache";
            TestCase tc = (TestCase) ts.getStateObject(tcKey);
            if (tc != null) {
                return tc;
            }
            TestCaseDocument subProcessXML = getSubXML(ts);

            String configSpec = null;
            // realtimeconfig
            if (ts.getTestCase().getRealTimeConfig() != null) {
                Configuration configuration = ts.getTestCase().getRealTimeConfig();
                String substitutedLocation = configuration.getSubstitutedLocation();
                // Only when the parent has a real-time config is its location parsed and converted
                // to OS form and handed to the loader; otherwise the loader gets null.
                configSpec = ts.parseInState(substitutedLocation);
                configSpec = convertPathToOsFormat(configSpec);
            }

            tc = TestCase.loadTestCase(subProcessXML, configSpec, (Map) null);

            // set project root of subprocess
            String newpath = ts.parseInState(getTcFile());

            // The project root is derived from the parsed sub test case path, so the sub test case
            // resolves its resources against its own project.
            String rootPath = ProjectManager.getProjectRoot(newpath);
            if (rootPath != null) {
                File projRoot = new File(rootPath);
                String projRootPath = projRoot.getCanonicalPath();
                if (projRootPath != null) {
                    tc.setProjectRoot(projRootPath);
                }
            }
            // A test case that still needs a version update is refused rather than run.
            if (tc.isNeedsVersionUpdate()) {
                throw new TestDefException(getName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.8"), new IllegalArgumentException(ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.9")));
            }
            tc.prepareToStage();
            tc.prepare();

            // The parent's think settings are inherited unless the state flag is set to false.
            boolean setThinkScale = ts.getStateBoolean("lisa.subprocess.setThinkScaleFromParent", true);
            if (setThinkScale) {
                tc.setThinking(getTest().getThinking());
            }

            // is quiet ? then inherit
            if (ts.getCurrentNode().isQuiet()) {
                setAllNodesQuiet(tc, true);
            }

            ts.setStateObject(tcKey, tc);
            return tc;
        } catch (Exception e) {
            throw new TestDefException(getName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.10", e.getMessage()), e);
        }
    }

    /**
     * If OS is windows, change / to \
     */
    static String convertPathToOsFormat(String path) {
        if ('\\' == File.separatorChar) {
            // on windows: replace '/' with '\'
            path = RegexUtil.replaceAll("/", "\\\\", path);
        }
        return path;
    }

    /**
     * The parsed document is cached in parent state by parsed path, so steps pointing at the same
     * file share a single parse.
     */
    private TestCaseDocument getSubXML(TestExec ts) throws IOException, SAXException {
        // get the document
        String newpath = ts.parseInState(getTcFile());
        // get xml from cached state value
        String xmlKey = "lisa.subprocess." + newpath + ".xml.doc";
        TestCaseDocument subProcessDoc = (TestCaseDocument) ts.getStateObject(xmlKey);
        if (subProcessDoc == null) {
            subProcessDoc = TestCase.openTestCaseDoc(newpath);
            ts.setStateObject(xmlKey, subProcessDoc);
        }
        return subProcessDoc;
    }

    @Override
    public void initialize(TestCase test, Element e) throws TestDefException {
        tcFile = XMLUtils.findChildGetItsText(e, FILE_PARAM);
        if (StrUtil.isEmpty(tcFile)) {
            throw new TestDefException(name, ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.12"), null);
        }
        fullyParseOnSend = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, FULLY_PARSE_PROPS), true);
        sendCommonStateVars = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, SEND_COMMON_PARAM), false);
        getCommonStateVars = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, GET_COMMON_PARAM), false);
        onError = XMLUtils.findChildGetItsText(e, ON_ABORT_PARAM);
        if (onError == null) {
            onError = XMLUtils.findChildGetItsText(e, ON_FAIL_PARAM);
        }
        Element paramsE = XMLUtils.findChildElement(e, PARAMETERS_PARAM);
        if (paramsE == null) {
            params = new ParameterList();
        } else {
            params = new ParameterList(paramsE);
        }
        Element saveE = XMLUtils.findChildElement(e, SAVE_PARENT_TAG);
        if (saveE == null) {
            saveProps = new LinkedList<>();
        } else {
            saveProps = XMLUtils.readChildStrings(saveE, SAVE_TAG);
        }
        if (StrUtil.isEmpty(onError)) {
            throw new TestDefException(name, ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.13"), null);
        }
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, FILE_PARAM, getTcFile());
        XMLUtils.streamTagAndChild(pw, FULLY_PARSE_PROPS, String.valueOf(fullyParseOnSend));
        XMLUtils.streamTagAndChild(pw, SEND_COMMON_PARAM, String.valueOf(sendCommonStateVars));
        XMLUtils.streamTagAndChild(pw, GET_COMMON_PARAM, String.valueOf(getCommonStateVars));
        XMLUtils.streamTagAndChild(pw, ON_ABORT_PARAM, getOnError());
        XMLUtils.streamOpenTag(pw, PARAMETERS_PARAM);
        if (params != null) {
            params.writeXML(pw, 4);
        }
        XMLUtils.streamCloseTag(pw, PARAMETERS_PARAM);
        XMLUtils.streamOpenTag(pw, SAVE_PARENT_TAG);
        if (saveProps != null) {
            XMLUtils.streamListOfStrings(pw, saveProps, SAVE_TAG);
        }
        XMLUtils.streamCloseTag(pw, SAVE_PARENT_TAG);
    }

    @Override
    public void fillAllPropertiesReferenced(Collection c) {
        PropertyUserUtils.fillGettersFromString(c, getTcFile());
        PropertyUserUtils.fillGettersFromString(c, getOnError());
        PropertyUserUtils.fillGettersFromParameterList(c, getParams());
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void fillAllPropertiesSet(Collection c) {
        c.addAll(getSaveProps());
    }

    private void setAllNodesQuiet(TestCase test, boolean bQuiet) {
        for (TestNode node : test.getNodes().values()) {
            node.setQuiet(bQuiet);
        }
    }

    @Override
    public boolean isGeneratedName(String name) {
        return super.isGeneratedName(name) || name.equals(ExecSubProcessNode.DEFAULT_STEP_NAME);
    }
}
