/*
 * Records mobile verbs and gestures against a live device session, building a doubly linked chain
 * of UIState snapshots and sending every verb except the two assertion verbs to the device through
 * a new WebElementNode. getAsset creates the session and the runtime asset together, on first use;
 * getDriver calls it, isRecording is true while the session exists, and stopRecorder quits the
 * session and clears both fields. Each execute call captures a screenshot and page sources into a
 * new UIState before the verb runs, so the session must already be open through getDriver or
 * getAsset. updateUiTarget sets the target that the next captured state keeps.
 */
package com.obvelor.lisa.mobile.recorder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.NoopProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.mobile.appium.UIState;
import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.UITargetUtils;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.Gesture;
import com.obvelor.lisa.mobile.config.MobileSessionConfig;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.awt.Point;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;

/**
 * This is the Mobile Recorder class.
 * 
 *
 */
public class MobileRecorder implements IMobileRecorder {

    private static final Log LOGGER = LogFactory.getLog(MobileRecorder.class);

    private final TestExec testExec;
    private final RefAsset<? extends MobileSession> refAsset;
    private final AssetContext assetContext;

    private MobileSessionConfig sessionConfig;
    private RuntimeAsset<? extends MobileSession> asset;

    private MobileSession mobileSession;
    private UIState firstUIState;
    private UIState currentUIState;

    private WebElement currentTarget;
    private UITarget currentUiTarget;

    /**
     * Builds a TestExec from the project through createTestExec, then hands it to the checking
     * constructor.
     */
    public MobileRecorder(AssetContext assetContext, RefAsset<? extends MobileSession> refAsset, Project project) {
        this(assetContext, refAsset, createTestExec(project));
    }

    public MobileRecorder(AssetContext assetContext, RefAsset<? extends MobileSession> refAsset, TestExec testExec) {
        // All three collaborators are required; a null in any of them fails here with
        // IllegalArgumentException rather than later in getAsset or executeOnDevice.
        if (testExec == null || refAsset == null || assetContext == null) {
            throw new IllegalArgumentException();
        }
        this.testExec = testExec;
        this.refAsset = refAsset;
        this.assetContext = assetContext;
    }

    /**
     * Makes a bare TestCase rooted at the project path and a TestExec over it, then loads the
     * project's config properties into the exec state so that asset evaluation can resolve them.
     */
    public static TestExec createTestExec(Project project) {
        TestCase testCase = new TestCase();
        testCase.setProjectRoot(project.getAbsoluteProjectPath());
        TestExec te = new TestExec(testCase, "run", null, 1, 0);
        ParameterList pl = new ParameterList();
        project.getProjectConfigProps(pl);
        te.setStateValues(pl, false);
        return te;
    }

    @Override
    public void execute(Parameter pkvp) {
        // Verb.valueOf throws IllegalArgumentException when the key names no Verb constant, before
        // any UI state is recorded.
        Verb v = Verb.valueOf(pkvp.getKey());
        WebElementNode worker = new WebElementNode(true);
        // The state is captured first, so each UIState holds the screen that its verb acted on.
        updateUIStateBeforeGesture(v, pkvp.getValue());
        // Assertions are only recorded, not executed on the device.
        if (v != Verb.AssertValue && v != Verb.AssertState) {
            executeOnDevice(pkvp, worker);
        }
    }

    public UITarget getCurrentUiTarget() {
        return currentUiTarget;
    }

    @Override
    public MobileSession getDriver() throws LisaException {
        // Only getAsset assigns mobileSession, as a side effect of building the asset.
        if (mobileSession == null) {
            getAsset();
        }
        return mobileSession;
    }

    @Override
    public boolean isRecording() {
        return mobileSession != null;
    }

    public void stopRecorder() {
        if (isRecording()) {
            // The session is quit and then cleared together with the asset field, so a later
            // getDriver or getAsset call opens a new one.
            mobileSession.quit();
            mobileSession = null;
            asset = null;
        }

    }

    @Override
    public void recordComplexGesture(Gesture gesture) {
        if (gesture == null) {
            throw new IllegalArgumentException();
        }
        // The gesture's verb and action string become the Parameter key and value, so the gesture
        // takes the same capture-then-execute path as a plain verb.
        Parameter param = new Parameter(gesture.getActionVerb(), gesture.getActionString());
        execute(param);
    }

    public synchronized UIState getFirstUIState() {
        return firstUIState;
    }

    private void executeOnDevice(Parameter param, WebElementNode worker) {
        try {
            worker.setAssetContext(assetContext);
            worker.setAsset(getAsset());
            worker.getParameters().addParameter(param);
            if (testExec != null) {
                if (currentTarget != null) {
                    // A target is published under this key only when one is set; a null target
                    // leaves the exec state unchanged.
                    testExec.setStateObject("lisa.hidden.mobile.target", currentTarget);
                }
            }
            worker.execute(testExec);

        } catch (LisaException e) {
            LOGGER.error("An error occurred while executing on device", e);
            // The checked LisaException is logged and rethrown unchecked because execute declares
            // no checked exception.
            throw new RuntimeException(e);
        }
    }

    public RuntimeAsset<? extends MobileSession> getAsset() throws LisaException {
        if (asset == null) {
            // runtimeAsset is evaluated against the exec state and only opens the session; the
            // asset returned to callers is a separate deep clone of the unevaluated reference.
            Asset<? extends MobileSession> runtimeAsset = AssetUtils.cloneAndEvaluateAsset(assetContext, testExec, refAsset,
                    ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));

            // First pass, generate a runtime asset for the steps that we generate.
            // This gets passed as the asset to the steps.
            asset = (RuntimeAsset<? extends MobileSession>) refAsset.getAsset(assetContext).deepClone();

            // Second pass, to get a mobile session to use at execution time.  This will be used
            // for recording screenshots.
            mobileSession = (MobileSession) assetContext.getAssetRuntime().openAsset(assetContext, runtimeAsset,
                    ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));
            mobileSession.setMobileProperty("use.screen.xml", Boolean.toString(true));
            // connect is called only when openAsset returned a session that is not yet connected.
            if (!mobileSession.isConnected()) {
                mobileSession.connect();
            }
        }
        return asset;
    }

    public void updateUiTarget(Point p) {
        if (isRecording()) {
            // The earlier name is kept only so the debug log below fires when the target changes.
            String lastTargetName = currentUiTarget == null ? null : currentUiTarget.getName();
            // The screenshot point is matched against the session's cached JSON and XML page
            // sources and its screen tracker, and the result, which may be null, replaces the
            // current target.
            currentUiTarget = UITargetUtils.locateUITargetFromScreenshotPosition(p, mobileSession.getCachedJsonPageSource(), mobileSession.getCachedXmlPageSource(),
                    mobileSession.getScreenTracker());
            if (LOGGER.isDebugEnabled()) {
                // only log when the target name changes
                if (currentUiTarget != null && !StringUtils.equal(currentUiTarget.getName(), lastTargetName)) {
                    LOGGER.debug("current UI Target: " + currentUiTarget.getName());
                }
            }
        }
    }

    /**
     * firstUIState is written here under the same lock that getFirstUIState reads it with.
     */
    private synchronized void updateUIStateBeforeGesture(Verb v, String action) {
        UIState uiState = new UIState(v, action);
        // Example: the first call makes state A both first and current; the next builds B, sets
        // B's previous to A and A's next to B, then makes B current.
        if (currentUIState == null) {
            firstUIState = uiState;
        }
        else {
            uiState.setPreviousUIState(currentUIState);
            currentUIState.setNextUIState(uiState);
        }
        currentUIState = uiState;

        byte[] screenshot = mobileSession.getScreenshotAs(OutputType.BYTES);
        // The rotation fix reads the cached JSON page source, which is the same source stored on
        // the state below.
        screenshot = mobileSession.fixScreenRotation(screenshot, mobileSession.getCachedJsonPageSource());

        uiState.setScreenshot(screenshot);
        uiState.setScreenshotJson(mobileSession.getCachedJsonPageSource());
        uiState.setScreenXml(mobileSession.getCachedXmlPageSource());
        // The state stores whatever target updateUiTarget last set, which is null if no point has
        // matched yet.
        uiState.uiTarget = currentUiTarget;

    }

}
