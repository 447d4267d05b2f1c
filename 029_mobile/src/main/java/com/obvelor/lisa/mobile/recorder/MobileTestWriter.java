package com.obvelor.lisa.mobile.recorder;

import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.Screen;
import com.obvelor.lisa.mobile.appium.UIState;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.WebElementController;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.config.MobileSessionConfig;
import com.obvelor.lisa.mobile.crawler.testgen.IMobileStep;
import com.obvelor.lisa.mobile.crawler.testgen.ITestCase;
import com.obvelor.lisa.mobile.crawler.testgen.TestCaseInfoWrapper;
import com.obvelor.lisa.test.NormalEnd;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes recorded test steps into the model.
 * 
 * @see MobileTestWriter#buildTestSteps(com.obvelor.lisa.mobile.appium.UIState)
 */
public class MobileTestWriter {

    private static final Log LOGGER = LogFactory.getLog(MobileTestWriter.class);

    // A reference to the testcase for this test writer.
    private final TestCaseInfo testCaseInfo;

    // The step in the testcase after which generated steps will be inserted.
    private final TestNodeInfo selectedStep;

    // Output wrapper to the testcase.
    private final ITestCase output;

    // The session configuration, used for storing additional mobile metadata
    // in the generated steps.
    private final MobileSessionConfig sessionConfig;

    // The runtime asset associated with the generated steps.
    private final RuntimeAsset<? extends MobileSession> designTimeAsset;

    // The appium version this step is being recorded with.  Injected at construction
    // time
    private final String appiumVersion;

    // Specifies whether or not to store XML page source for each data source.
    private final boolean useScreenXml;

    /**
     * Create a mobile test writer using the provided testcase editor, session configuration, and flags.
     * 
     * @param tce
     *            The test case editor to which generated test steps should be added.
     * @param config
     *            The session configuration to associate with the generated steps.
     * @param useScreenXml
     *            True if screen XML should be recorded, false if not.
     */
    public MobileTestWriter(TestCaseEditor tce, MobileSessionConfig config, String appiumVersion, boolean useScreenXml) {
        this(tce.getTestCaseInfo(), tce.getModelEditor().getSelectedStep(), config, appiumVersion, useScreenXml);
    }

    /**
     * Create a mobile test writer using the provided testcase info, selected step, session configuration, and flags.
     * 
     * @param testCaseInfo
     *            The TestCaseInfo object representing the testcase into which generated steps should be inserted.
     * @param selectedStep
     *            The selected step, used to determine where test steps should be inserted. Null means insert at the
     *            beginning of the testcase.
     * @param config
     *            The session configuration to associate with the generated steps.
     * @param useScreenXml
     *            True if screen XML should be recorded, false if not.
     */
    public MobileTestWriter(TestCaseInfo testCaseInfo, TestNodeInfo selectedStep, MobileSessionConfig config, String appiumVersion, boolean useScreenXml) {
        this.testCaseInfo = testCaseInfo;
        this.selectedStep = selectedStep;
        this.output = new TestCaseInfoWrapper(testCaseInfo);
        this.sessionConfig = config;
        this.designTimeAsset = null;
        this.appiumVersion = appiumVersion;
        this.useScreenXml = useScreenXml;
    }

    /**
     * Create a mobile test writer using the provided testcase editor, runtime asset, and flags.
     * 
     * @param tce
     *            The test case editor to which generated test steps should be added.
     * @param asset
     *            The runtime asset to associate with the generated steps.
     * @param useScreenXml
     *            True if screen XML should be recorded, false if not.
     */
    public MobileTestWriter(TestCaseEditor tce, RuntimeAsset<? extends MobileSession> asset, String appiumVersion, boolean useScreenXml) {
        this(tce.getTestCaseInfo(), tce.getModelEditor().getSelectedStep(), asset, appiumVersion, useScreenXml);
    }

    /**
     * Create a mobile test writer using the provided testcase info, selected step, runtime asset, and flags.
     * 
     * @param testCaseInfo
     *            The TestCaseInfo object representing the testcase into which generated steps should be inserted.
     * @param selectedStep
     *            The selected step, used to determine where test steps should be inserted. Null means insert at the
     *            beginning of the testcase.
     * @param asset
     *            The runtime asset to associate with the generated steps.
     * @param useScreenXml
     *            True if screen XML should be recorded, false if not.
     */
    public MobileTestWriter(TestCaseInfo testCaseInfo, TestNodeInfo selectedStep, RuntimeAsset<? extends MobileSession> asset, String appiumVersion, boolean useScreenXml) {
        this.testCaseInfo = testCaseInfo;
        this.selectedStep = selectedStep;
        this.output = new TestCaseInfoWrapper(testCaseInfo);
        this.sessionConfig = null;
        this.designTimeAsset = asset;
        this.appiumVersion = appiumVersion;
        this.useScreenXml = useScreenXml;
    }

    /**
     * Construct test steps based on recorded UI states and append / insert them into the testcase.
     * 
     * @param initialUiState
     *            the initial UI state, used as a starting point to iterate over
     *            all recorded UI states.
     */
    public void buildTestSteps(UIState initialUiState) {
        // States with a null verb add no ministep. They only note that the screen changed, which
        // forces the next real action into a new step.
        WebElementNode node = null;
        UIState state = initialUiState;
        List<WebElementController> controllersWeAdded = new ArrayList<>();
        boolean lastScreenDiff = false;
        UIState lastState = null;
        UIState lastNodeState = null;
        while (state != null) {
            if (state.getVerb() == null) {
                if (!lastScreenDiff && !state.sameScreenAsPrevious()) {
                    lastScreenDiff = true;
                }
                lastState = state;
                state = state.getNextUIState();
                continue;
            }
            // A new step starts on a screen change, on the first action, or after an intervening
            // verbless state showed a different screen. Consecutive actions on the same screen
            // share one step.
            if (!state.sameScreenAsPrevious() || (node == null) || lastScreenDiff) {
                lastScreenDiff = false;
                node = addNewStep(state, controllersWeAdded);
                lastNodeState = state;
            }

            ParameterList ministeps = node.getParameters();
            Parameter p = new Parameter(state.getVerb().name(), state.getSubject());
            Screen screen = new Screen(state.getScreenshot(), state.getScreenshotJson(), state.getScreenshotXml());
            ministeps.addParameter(p);
            node.addScreen(screen);
            // Ties the screen to its ministep by the parameter's hashCode, so the parameter's key
            // and value must not change after this.
            screen.setParamId(p.hashCode());
            lastState = state;
            state = state.getNextUIState();
        }

        // Last bit of code to put our recorder stop on a screen that hasn't
        // had the last action executed.
        if ((lastState != null) && (lastNodeState != null) && lastState != lastNodeState && lastScreenDiff) {
            if (lastState.getVerb() == null) {
                lastState.setVerb(Verb.Comment);
            }
            // Make sure the subject is never null
            String subj = lastState.getSubject();
            if (StrUtil.isEmpty(subj)) {
                // An empty subject, whether null or "", is normalized to "" before it is used as
                // step data.
                subj = "";
            }
            lastState.setSubject(subj);
            node = addNewStep(lastState, controllersWeAdded);
            ParameterList lastMinisteps = node.getParameters();
            Parameter lastP = new Parameter(Verb.Comment.getName(), ModuleMobile.resources.get("autogen.mobile.ui.appium.RecorderDialog.str.0"));
            Screen lastScreen = new Screen(lastState.getScreenshot(), lastState.getScreenshotJson(), lastState.getScreenshotXml());
            lastMinisteps.addParameter(lastP);
            node.addScreen(lastScreen);
            lastScreen.setParamId(lastP.hashCode());
        }
        removeUnneededAsserts(controllersWeAdded);
        cleanupEndSteps();
    }

    private WebElementNode addNewStep(UIState state, List<WebElementController> controllersWeAdded) {
        IMobileStep step = output.newStep();
        step.setAsset(designTimeAsset);

        WebElementController controller = step.getController();
        WebElementNode node = step.getInnerStep();

        node.setMobileProperty("use.screen.xml", Boolean.toString(useScreenXml));
        node.setMobileProperty("appium.version", appiumVersion);
        if (sessionConfig != null) {
            node.setMobileProperty("lisa.mobile.recorded.app.id", sessionConfig.getAppID());
            node.setMobileProperty("lisa.mobile.recorded.app.version", sessionConfig.getAppVersion());
            node.setMobileProperty("lisa.mobile.recorded.platform", sessionConfig.getTargetPlatform());
            node.setMobileProperty("lisa.mobile.recorded.os.version", sessionConfig.getOSVersion());
            node.setMobileProperty("lisa.mobile.recorded.target.type", sessionConfig.getTargetType().name());
            if (sessionConfig.getTargetDeviceFamily() != null) {
                node.setMobileProperty("lisa.mobile.recorded.device.family", sessionConfig.getTargetDeviceFamily());
            }
        }
        node.setJsonScreenDescriptor(state.getScreenshotJson());
        node.setXmlScreenDescriptor(state.getScreenshotXml());
        node.setScreenshotPng(state.getScreenshot());
        controller.setName(getUniqueStepName(state));

        // Every new step gets a failing screen-value assertion up front. removeUnneededAsserts
        // later strips it from steps that contain no AssertValue ministep.
        AssertControllerBase ass = AssertControllerBase.generateAssertScreenValue(controller, "fail");
        ass.setLog(ModuleMobile.resources.get("autogen.mobile.appium.MobileRecorder.str.8"));
        ass.setName(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.43"));
        ass.setAssertTrue(false);
        controller.addAssertion(ass);

        // Appended at the end of the node list. The execution order is set separately below
        // through setNextNode links.
        output.addNode(-1, step);

        // The first added step is spliced in after selectedStep, or placed before node 1 when
        // there is no selection, since node 0 is the start node. This assumes the testcase already
        // has at least two nodes.
        if (controllersWeAdded.isEmpty()) {
            if (selectedStep == null) {
                TestNodeInfo first = testCaseInfo.getNodes().get(1); // 0 is start node
                controller.setNextNode(first);
            }
            else {
                controller.setNextNode(selectedStep.getNextNode());
                selectedStep.setNextNode(controller);
            }
            controllersWeAdded.add(controller);
        }
        else {
            // controllersWeAdded.get(0) is always the latest step. Linking it to the new step and
            // then pushing the new one to the front keeps a chain in recording order; for A, B, C
            // the list becomes [C, B, A].
            controller.setNextNode(controllersWeAdded.get(0).getNextNode());
            controllersWeAdded.get(0).setNextNode(controller);
            controllersWeAdded.add(0, controller);
        }
        return node;
    }

    private void removeUnneededAsserts(List<WebElementController> controllersWeAdded) {
        for (WebElementController e : controllersWeAdded) {
            if (!containsAssertionMiniStep(e)) {
                // Only the single assertion added by addNewStep is expected. With more than one,
                // nothing is removed and an error is logged.
                if (e.getAssertions().size() == 1) {
                    e.getAssertions().clear();
                }
                else {
                    LOGGER.error("Unexpected state, > 1 assertion in new mobile step???");
                }
            }
        }
    }

    private void cleanupEndSteps() {
        List<TestNodeInfo> nodes = testCaseInfo.getNodes();
        TestNodeInfo lastNonEnd = null;
        TestNodeInfo end = null;
        // Takes the last NormalEnd node and the last non-end node in list order, then links the
        // latter to the former. After a selected step the last node keeps a next node it already
        // has, such as the selected step's original successor.
        for (TestNodeInfo node : nodes) {
            if (node.isNodeEndType()) {
                if (node.getType().equals(NormalEnd.class.getName())) {
                    end = node;
                }
            }
            else {
                lastNonEnd = node;
            }
        }
        if ((end != null) && (lastNonEnd != null)
                && (selectedStep == null || lastNonEnd.getNextNode() == null)) {
            lastNonEnd.setNextNode(end);
        }
    }

    private String getUniqueStepName(UIState state) {
        Set<String> names = new HashSet<>();
        Collections.addAll(names, testCaseInfo.getNodeNames());
        String newStepName = state.getActionName();
        switch (state.getVerb()) {
            case PreciseTap:
                newStepName = Verb.PreciseTap.getName();
                break;
            case TapElement:
                // Action names built from xpath locators are replaced with the generic verb name
                // because they are unreadable.
                if (newStepName.contains("xpath")) {
                    newStepName = Verb.TapElement.getName();
                }
                break;
            default:
                break;
        }

        // we need to truncate really long strings
        if (newStepName.contains("path=xpath(")) {
            // Worked example: the name keeps its first 28 characters plus "...", then up to 20
            // characters starting at ",value". A 100-character name with ",value" at index 60
            // becomes characters 0 to 27, then "...", then characters 60 to 79.
            int idx = newStepName.indexOf(",value");
            if (idx != -1) {
                int endIdx1 = newStepName.length();
                if (endIdx1 > 28) {
                    endIdx1 = 28;
                }
                String frontString = newStepName.substring(0, endIdx1) + "...";
                int endIdx2 = newStepName.length();
                if (idx + 20 < endIdx2) {
                    endIdx2 = idx + 20;
                }
                String backString = newStepName.substring(idx, endIdx2);
                newStepName = frontString + backString;
            }
            else {
                // last ditch, just set name to the verb
                newStepName = state.getVerb().getName();
            }
        }
        int i = 1;
        // A duplicate name gets a numeric suffix starting at 2, built from the shortened name;
        // for example "Tap" becomes "Tap 2", then "Tap 3".
        String baseStepName = newStepName;
        while (names.contains(newStepName)) {
            ++i;
            newStepName = baseStepName + " " + i;
        }
        return newStepName;
    }

    private boolean containsAssertionMiniStep(WebElementController e) {
        WebElementNode n = e.getStep();
        for (Parameter p : n.getParameters()) {
            // This throws if any ministep key is not a Verb name.
            Verb v = Verb.valueOf(p.getKey());
            if (Verb.AssertValue == v) {
                return true;
            }
        }
        return false;
    }
}
