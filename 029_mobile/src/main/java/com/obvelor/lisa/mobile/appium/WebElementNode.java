/*
 * Runs one test step that drives a mobile session through an ordered list of ministeps, each a
 * verb key with an action value, and records screen state before and after them. initialize loads
 * session config, ministeps, recorded screens, end states and a session asset reference from the
 * step's XML, and writeSubXML writes the same sections back. execute resolves a session,
 * optionally refreshes page source and screenshot, and publishes start state. It then hands each
 * ministep to the tap, keyboard, gesture or assert helpers and, if a ministep stops the run,
 * evaluates that ministep as an assertion. Afterwards it may look ahead to the next step for a
 * poll target and publishes end state and a screenshot event. The screen descriptors,
 * screenshotPng, screenshotRect, lastTarget and theDriver are mutable fields shared by these
 * methods, so the order of calls inside execute matters.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetRuntimeManager;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.GestureContext;
import com.obvelor.lisa.mobile.appium.gestures.HideKeyboard;
import com.obvelor.lisa.mobile.appium.gestures.PinchClose;
import com.obvelor.lisa.mobile.appium.gestures.PinchOpen;
import com.obvelor.lisa.mobile.appium.gestures.Rotate;
import com.obvelor.lisa.mobile.appium.gestures.ScrollTo;
import com.obvelor.lisa.mobile.appium.gestures.SetValue;
import com.obvelor.lisa.mobile.appium.gestures.Shake;
import com.obvelor.lisa.mobile.appium.gestures.SwipeElement;
import com.obvelor.lisa.mobile.appium.gestures.SwipeScreen;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.assets.GenericMobileSessionAsset;
import com.obvelor.lisa.mobile.config.MobileSessionConfig;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.perfecto.PerfectoTranslator;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.MobileSessionUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CustJavaNodeInterface;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

@Step(nameKey = "com.obvelor.lisa.mobile.appium.WebElementNode.name", descriptionKey = "com.obvelor.lisa.mobile.appium.WebElementNode.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "Mobile", controller = "com.obvelor.lisa.mobile.appium.WebElementController", editor = "com.obvelor.lisa.mobile.ui.recorder.TestNodeEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.mobile.node", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.mobile.node.large")
public class WebElementNode extends TestNode implements CustJavaNodeInterface {
    private static final long serialVersionUID = -2699295707578081505L;

    /**
     * State key for details of a failed assertion ministep. execute removes it before the
     * ministeps run so details from an earlier run are not reported again, and
     * doMiniStepAssertionProcessing appends whatever it holds to the assert-evaluated event text.
     */
    public static final String ASSERT_VALUE_MINISTEP_FAIL_DETAILS_PROP = "AssertValueMinistepFailure";

    /**
     * The tag-name constants below are the child element names that initialize looks up and
     * writeSubXML emits. Renaming one on only one side would stop saved steps from loading that
     * section.
     */
    @NonNls
    public static final String SESSION_ASSET_TAGNAME = "AssetName";

    @NonNls
    public static final String MOBILE_CONFIG_TAGNAME = "mobileConfig";

    @NonNls
    public static final String PARAMS_TAGNAME = "params";

    @NonNls
    public static final String SCREENS_TAGNAME = "screens";

    @NonNls
    public static final String ENDVALUES_TAGNAME = "end_states";

    @NonNls
    public static final String SCREENSHOT_TAGNAME = "screenshot";

    @NonNls
    public static final String SCREEN_JSON_TAGNAME = "screenJson";

    @NonNls
    public static final String SCREEN_XML_TAGNAME = "screenXml";

    /**
     * Marks a ministep key as conditional. The key is lowercased before the startsWith check, so
     * any casing matches. execute then strips everything up to the last colon before calling
     * Verb.valueOf.
     */
    @NonNls
    private static final String CONDITIONAL_MODIFIER = "conditional:";

    final static Log LOGGER = LogFactory.getLog(WebElementNode.class);

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    /**
     * State key holding the last mobile target element.
     */
    public static final String LISA_HIDDEN_MOBILE_TARGET = "lisa.hidden.mobile.target";

    /**
     * Think-time spec used after pinch, rotate, orientation change and back gestures. It goes
     * through parseInState and StrDateUtils.stringToMillis in ITR mode, and through
     * processThinkTime otherwise.
     */
    @NonNls
    private static final String THINK_A_SEC = "1s";

    /**
     * Name of a real-time config property that overrides the isPhonegap playback delay. Its value
     * is parsed in state and then read with Integer.valueOf, so a non-integer falls back to the
     * default.
     */
    @NonNls
    private static final String PLAYBACK_WAIT_DELAY_MS = "PLAYBACK_WAIT_DELAY_MS";

    /**
     * Used both as a test-state key and as a session property key. execute sets the property to
     * "1" or removes it, depending on this state flag and on whether the test was passed from a
     * parent.
     */
    @NonNls
    public static final String MOBILE_SESSION_KEEPALIVE = "lisa.mobile.session.keepalive";

    /**
     * Computed once, when the class loads, from a system property. 2000 ms is the fallback value
     * handed to safeIntValue.
     */
    private static final int DEFAULT_PLAYBACK_WAIT_DELAY_MS = StrUtil.safeIntValue(System.getProperty("lisa.mobile.phonegap.wait.ms"), 2000);

    /**
     * Rewrites ministep parameters for mixed native and web view sessions. It is only consulted
     * when isMixedMode or isIOSMixedMode is true.
     */
    private final XPathHelper xPathHelper = new XPathHelper();

    // handles all things Tap related
    private final Tap tap = new Tap(this);

    /**
     * Extra session properties. initialize replaces this list with the mobileConfig element, or
     * with an empty list if that element is absent. getMobileSession pushes every entry into the
     * opened session, and getSessionProperties layers the entries over global properties.
     */
    private ParameterList mobileConfig = new ParameterList(true);

    /**
     * Ordered ministeps. Each key is a verb with an optional modifier, and each value is an action
     * string that execute evaluates in state on every run. The position of a ministep matches the
     * position of its recorded Screen in screens.
     */
    private ParameterList miniSteps = new ParameterList(true);

    private ParameterList end_states = new ParameterList(true);

    /**
     * Recorded screens, one per ministep by position. execute takes screens.get(i) as the recorded
     * descriptor for ministep i only when that index exists.
     */
    private List<Screen> screens = new ArrayList<Screen>();

    /**
     * PNG bytes of the most recent screenshot, or null. It is cleared on the first playback step
     * of a run and refilled by updateScreenshot.
     */
    private byte[] screenshotPng;

    /**
     * Screen bounds at origin 0,0, passed to tap and gesture helpers. While recording, initialize
     * sets it from the first recorded screenshot. During playback execute derives it once from the
     * runtime dimension.
     */
    private Rectangle screenshotRect = null;

    /** purely a transient so we don't have to keep looking up the same asset**/
    private AssetContext assetContext;

    /**
     * Session asset read in initialize and dropped in destroy. getMobileSession clones and
     * evaluates it on every call rather than opening it directly.
     */
    private Asset<? extends MobileSession> asset;

    /**
     * The recorded descriptors for the ministep currently running. Gesture path translation
     * compares them with the live descriptors. When a ministep has no recorded screen, they keep
     * the previous ministep's values.
     */
    private String recordedScreenDescriptor = null;

    private String recordedXmlScreenDescriptor = null;

    /**
     * Live page source as returned by getPageSource. It feeds start and end state, window-size
     * lookups and path translation.
     */
    private String jsonScreenDescriptor = null;

    // XML version of the page source; the main screen tree
    // is kept in 'jsonScreenDescriptor'.
    private String xmlScreenDescriptor = null;

    /**
     * Element found or tapped most recently. It is seeded from LISA_HIDDEN_MOBILE_TARGET state so
     * a target can carry over from the previous step.
     */
    private WebElement lastTarget = null;

    /**
     * Set by the previous step's fast-playback look-ahead in execute, which writes this field
     * directly on the next node.
     */
    private WebElement nextTarget = null;

    /**
     * Plain construction means playback with no preset session; the session is resolved lazily on
     * first use.
     */
    public WebElementNode() {
        this(false);
    }

    /**
     * True when the node was built for recording. Recording forces screenshots, keeps evaluated
     * parameter values and skips start and end state publishing.
     */
    private boolean isRecording_ = false;

    /**
     * Cached session. Once execute, updateScreenshot or failWithMissingElement resolves one, all
     * later calls reuse it instead of reopening the asset.
     */
    private MobileSession theDriver = null;

    public WebElementNode(boolean isRecording) {
        this(isRecording, null);
    }

    public WebElementNode(boolean isRecording, MobileSession driver) {
        isRecording_ = isRecording;
        theDriver = driver;
    }

    public String getJsonScreenDescriptor() {
        return jsonScreenDescriptor;
    }

    public String getXmlScreenDescriptor() {
        return xmlScreenDescriptor;
    }

    public ParameterList getParameters() {
        return miniSteps;
    }

    public ParameterList getEndStates() {
        return end_states;
    }

    public Asset<? extends MobileSession> getAsset() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("returning asset " + asset);
        }
        return asset;
    }

    // hack since I don't really have a valid TestCase available here
    public void setAssetContext(AssetContext context) {
        // When set, getMobileSession uses this context instead of asking the runtime manager for
        // its model context.
        assetContext = context;
    }

    public void setAsset(Asset<? extends MobileSession> asset) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setting asset " + asset);
        }
        this.asset = asset;
    }

    @Override
    public Object executeNodeLogic(TestExec ts, Map params) throws TestRunException {
        // Adds the map's entries to the existing miniSteps rather than replacing them. It then
        // runs the normal execute path and returns the response that execute stored on ts.
        miniSteps.addAll(params);
        execute(ts);
        return ts.getLastResponse();
    }

    @Override
    public void initialize(TestCase test, Element node) throws TestDefException {
        // A missing mobileConfig element yields an empty list, so getMobileSession's loop over
        // mobileConfig has nothing to apply.
        Element cfg = XMLUtils.findChildElement(node, MOBILE_CONFIG_TAGNAME);
        if (cfg != null) {
            mobileConfig = new ParameterList(cfg);
        } else {
            mobileConfig = new ParameterList();
        }

        Element e = XMLUtils.findChildElement(node, PARAMS_TAGNAME);
        miniSteps = new ParameterList(e);

        Element screensXml = XMLUtils.findChildElement(node, SCREENS_TAGNAME);
        if (screensXml != null) {
            // Screens are paired with ministeps by index. Screen i gets the hash code of ministep
            // i as its param id. For example, with 3 screens and 2 ministeps, the third screen
            // gets no id.
            List<Element> screenElements = XMLUtils.getChildNodeList(screensXml, "screen");
            int index = 0;
            for (Element s : screenElements) {
                Screen scrn = Screen.initialize(s);
                addScreen(scrn);
                if (miniSteps.size() > index) {
                    scrn.setParamId(miniSteps.get(index).hashCode());
                }

                index++;
            }
        }
        // The first recorded screen seeds the screenshot and both descriptors, so the node has
        // something to show before any run. screenshotRect is set only when recording, because
        // playback derives it from the live device.
        Screen screen = screens.size() > 0 ? screens.get(0) : null;
        if (screen != null) {
            screenshotPng = screen.getScreenshotPng();
            if (isRecording_) {
                screenshotRect = new Rectangle(new Point(0, 0), screen.getScreenshotDimension());
            }

            jsonScreenDescriptor = screen.getJsonDescriptor();
            xmlScreenDescriptor = screen.getXmlDescriptor();
        }

        Element ev = XMLUtils.findChildElement(node, ENDVALUES_TAGNAME);
        end_states = new ParameterList(ev);

        Element assetElement = XMLUtils.findChildElement(node, SESSION_ASSET_TAGNAME);
        if (assetElement != null) {
            // The asset is read through the root asset context with the MobileSession class name
            // as the expected type. If the element is absent, asset keeps whatever value it
            // already had and only an info line is logged.
            AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
            asset = context.getAssetClassRegistry().readAssetFromXml(context, assetElement, "com.obvelor.lisa.mobile.appium.assets.MobileSession");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Initialize set asset to " + asset);
            }
        } else {
            LOGGER.info("Null asset descriptor in initialize!");
        }
    }

    /**
     * Returns the live screen size. isPhonegap sessions take the window size from the JSON
     * descriptor. Other sessions use the screenshot's pixel size, taking a screenshot first if
     * none is cached, and return null when no screenshot can be obtained.
     */
    private Dimension getRuntimeScreenDimension(TestExec ts, MobileSession driver) {
        if (driver.isPhonegap()) {
            Rectangle screen = ScreenHelper.windowsSize(getJsonScreenDescriptor());
            return new Dimension(screen.width, screen.height);
        } else {
            // Some driver calls take a screenshot, some JSON of the DOM, some XML (?)
            // which one to choose for rotation-correcting the value? Pick the one that
            // gives you the screenshot since that should ALWAYS give it to you
            if (screenshotPng == null) {
                updateScreenshot(ts, driver);
            }
            if (screenshotPng == null) {
                return null;
            } else {
                ImageIcon screenImg = new ImageIcon(screenshotPng);
                return new Dimension(screenImg.getIconWidth(), screenImg.getIconHeight());
            }
        }
    }

    /**
     * Writes the asset only as a RefAsset built from its info, so the saved step holds a reference
     * rather than the full asset definition. Every recorded screen is written inside the screens
     * element.
     */
    @Override
    public void writeSubXML(PrintWriter pw) {
        // asset
        if (this.asset != null) {
            XMLUtils.streamOpenTag(pw, SESSION_ASSET_TAGNAME);
            AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
            context.getAssetClassRegistry().writeAssetToXml(context, pw, new RefAsset(this.asset.getInfo()));
            XMLUtils.streamCloseTag(pw, SESSION_ASSET_TAGNAME);
        }

        XMLUtils.streamOpenTag(pw, MOBILE_CONFIG_TAGNAME);
        mobileConfig.writeXML(pw, 0);
        XMLUtils.streamCloseTag(pw, MOBILE_CONFIG_TAGNAME);

        XMLUtils.streamOpenTag(pw, PARAMS_TAGNAME);
        miniSteps.writeXML(pw, 0);
        XMLUtils.streamCloseTag(pw, PARAMS_TAGNAME);

        XMLUtils.streamOpenTag(pw, SCREENS_TAGNAME);
        for (Screen s : screens) {
            s.writeXML(pw);
        }
        XMLUtils.streamCloseTag(pw, SCREENS_TAGNAME);

        XMLUtils.streamOpenTag(pw, ENDVALUES_TAGNAME);
        end_states.writeXML(pw, 0);
        XMLUtils.streamCloseTag(pw, ENDVALUES_TAGNAME);
    }

    /**
     * The session comes from the argument, then from the cached theDriver, then from
     * getMobileSession. A failure while resolving it is rethrown as an unchecked
     * IllegalStateException, and so is a session without an inner web driver.
     */
    public void updateScreenshot(TestExec ts, int miniStepIndex, MobileSession driver) {
        if (driver == null) {
            driver = theDriver;
        }
        if (driver == null) {
            try {
                driver = getMobileSession(ts);
                theDriver = driver;
            } catch (TestRunException e) {
                LOGGER.error("Error getting mobile session from asset?", e);
                throw new IllegalStateException("Error getting mobile session from asset?", e);
            }
            if (driver == null || driver.getInnerWebDriver() == null) {
                throw new IllegalStateException("Error getting mobile session from asset?");
            }
        }
        try {
            // A WebDriverException on the first page-source read triggers one retry after a 3
            // second pause. A second failure propagates to the caller.
            jsonScreenDescriptor = driver.getPageSource();
        } catch (WebDriverException e) {
            // retry once after a short pause
            try {
                Thread.sleep(3000);
            } catch (Throwable t) {
                // ignore
            }
            jsonScreenDescriptor = driver.getPageSource();
        }

        // XML page source is fetched only for sessions that do not augment XPaths. The setting
        // below forces a fetch anyway and publishes the XML as pageSource.xml state.
        if (!driver.augmentXPaths()) {
            xmlScreenDescriptor = driver.getPageSourceAsXml();
        }
        if (MobileSettings.isSetXmlPageSourceProperty()) {
            if (xmlScreenDescriptor == null) {
                xmlScreenDescriptor = driver.getPageSourceAsXml();
            }
            ts.setStateValue("pageSource.xml", xmlScreenDescriptor);
            LOGGER.info("XML:" + xmlScreenDescriptor);
        }
        // In the debug setting, the raw bytes go to temp.png before the rotation correction, which
        // uses the JSON descriptor just read. The corrected image becomes both screenshotPng and
        // the session manager's sample icon.
        if (needScreenshot(miniStepIndex)) {
            screenshotPng = driver.getScreenshotAs(OutputType.BYTES);
            if (MobileSettings.isDebugScreenshot()) {
                try (FileOutputStream fos = new FileOutputStream("temp.png")) {
                    fos.write(screenshotPng);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            screenshotPng = driver.fixScreenRotation(screenshotPng, jsonScreenDescriptor);

            // We have a new last known good screenshot; save it for the benefit
            // of the Mobile Session Manager
            MobileWebDriver.setSampleIcon(new ImageIcon(screenshotPng));
        } else {
            // When no screenshot is needed, screenshotPng is left unchanged. The debug setting
            // still copies a fresh file screenshot to temp.png.
            if (MobileSettings.isDebugScreenshot()) {
                File f = driver.getScreenshotAs(OutputType.FILE);
                try {
                    FileUtils.copyFile(f, new File("temp.png"));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The -1 index makes needScreenshot return true.
     */
    public void updateScreenshot(TestExec ts, MobileSession driver) {
        // -1 on this is used to indicate the beginning of the step because
        // its, err, useful to guarantee that a screenshot is taken THEN
        updateScreenshot(ts, -1, driver);
    }

    /**
     * Decides whether a screenshot is worth taking. For 4 ministeps: index -1 or 0 gives true,
     * index 3 (the last) gives true, and indexes 1 and 2 give true only when recording or when a
     * SameScreenAssertion needs a screenshot. If execute stops early at index 1, the end-of-step
     * screenshot is therefore skipped unless one of those holds.
     */
    private boolean needScreenshot(int ministepIndex) {
        if (isRecording_) {
            return true;
        }
        if (ministepIndex <= 0) {
            return true;
        }
        if (ministepIndex == getParameters().size() - 1) {
            return true;
        }
        if (hasScreenshotAssertion()) {
            return true;
        }
        LOGGER.debug("We don't need a screenshot");
        return false;
    }

    public WebElement getNextTarget() {
        return nextTarget;
    }

    /**
     * Clears the look-ahead target and returns the cleared value, which is always null.
     */
    public WebElement clearNextTarget() {
        nextTarget = null;
        return nextTarget;
    }

    public byte[] getScreenshotPng() {
        return screenshotPng;
    }

    public void setJsonScreenDescriptor(String jsonScreenDescriptor) {
        this.jsonScreenDescriptor = jsonScreenDescriptor;
    }

    public void setXmlScreenDescriptor(String xmlScreenDescriptor) {
        this.xmlScreenDescriptor = xmlScreenDescriptor;
    }

    public void setScreenshotPng(byte[] screenshotPng) {
        this.screenshotPng = screenshotPng;
    }

    @Override
    // TODO - we can optimize this by keeping updating the screenshot in another thread.
    public void execute(TestExec ts) throws TestRunException {

        // execute sets _webDriver further down, so only the first mobile step of a run sees it
        // missing. It reappears as missing after destroy removes it.
        boolean isFirstStep = ts.getStateObject("_webDriver") == null;
        // A step whose else node is one of these terminal names has no next node to look ahead
        // into.
        String nextNodeName = getElseNode();
        boolean isLastStep = nextNodeName.equalsIgnoreCase("end") || nextNodeName.equalsIgnoreCase("fail") || nextNodeName.equalsIgnoreCase("abort")
                || nextNodeName.equalsIgnoreCase("continue") || nextNodeName.equalsIgnoreCase("continue (quiet)");
        // Drops the recorded image and descriptors on the first playback step, so the rest of
        // execute works only with what the live device reports.
        if (isFirstStep && !isRecording_) {
            screenshotPng = null;
            screenshotRect = null;
            jsonScreenDescriptor = null;
            xmlScreenDescriptor = null;
        }

        // TODO - move it
        MobileSession driver = theDriver;
        if (driver == null) {
            driver = getMobileSession(ts);
            theDriver = driver;
        }
        if (driver != null) {
            // Publishes the raw driver and the session for later steps and scripts, along with the
            // Android device name.
            ts.setStateObject("_webDriver", driver.raw());
            ts.setStateObject("_mobileSession", driver);
            String androidDevice = driver.getAndroidDeviceInUse();
            ts.setStateValue("android.device", androidDevice, true);

            // Do we want to stay in this mode until the end of the test?
            if (ts.isPassedFromParentTest()) {
                // by default (specified or default to keep the same mode)
                if (ts.getStateBoolean(MOBILE_SESSION_KEEPALIVE, true)) {
                    // When the test was passed from a parent test, keepalive defaults to on and
                    // the property is set or removed to match. A top-level test only sets it when
                    // the state flag is explicitly true and never removes it.
                    driver.setMobileProperty(MOBILE_SESSION_KEEPALIVE, "1");
                } else {
                    driver.removeMobileProperty(MOBILE_SESSION_KEEPALIVE);
                }
            } else {
                if (ts.getStateBoolean(MOBILE_SESSION_KEEPALIVE, false)) {
                    driver.setMobileProperty(MOBILE_SESSION_KEEPALIVE, "1");
                }
            }
        } else {
            ts.removeState("_webDriver");
        }
        // A disconnected session ends the step right here: no request event, no ministeps, no
        // response.
        if (!driver.isConnected()) {
            return;
        }
        // Recording refreshes unless the fast recorder is on. Playback refreshes unless fast
        // playback is on, but always on the first step. For example, fast playback on the second
        // step gives false, while fast playback on the first step gives true.
        boolean doUpdateScreenShot = isRecording_ ? !MobileSettings.isFastRecorder() : !MobileSettings.isFastPlayback() || isFirstStep;
        if (doUpdateScreenShot) {
            try {
                // Index 0 makes needScreenshot true. Any failure is ignored because
                // getRuntimeScreenDimension can take a screenshot later.
                updateScreenshot(ts, 0, driver);
            } catch (Throwable t) {
                // ignore; lack of a screenshot won't be fatal since we
                // lazily recreate our own
            }
        }
        // screenshotRect is derived only once, when it is still null and a live descriptor exists.
        // Later calls keep the same bounds.
        if (screenshotRect == null && jsonScreenDescriptor != null) {
            screenshotRect = new Rectangle(new Point(0, 0), getRuntimeScreenDimension(ts, driver));
        }
        // The request event lists every ministep as "key value" lines before any of them runs.
        raiseRequestEvent(ts);
        lastTarget = (WebElement) ts.getStateObject(LISA_HIDDEN_MOBILE_TARGET);
        if (jsonScreenDescriptor != null && !isRecording_) {
            // Start state is published only during playback, and only when a live descriptor was
            // obtained.
            saveStartState(ts);
        }
        StringBuffer nodeResponses = new StringBuffer();
        String lastResponse = "";
        boolean doNotExecuteAnymoreMinisteps = false;
        ts.removeState(ASSERT_VALUE_MINISTEP_FAIL_DETAILS_PROP);
        // Starts at -1 and is incremented at the top of the loop, so it always equals the index of
        // the current ministep. After a break it still points at the ministep that stopped the
        // loop, which the assertion processing below relies on.
        int miniStepIndex = -1;
        for (Parameter parameter : miniSteps) {
            miniStepIndex++;
            String verb = parameter.getKey();
            // For the key "conditional:TapElement", isConditional is true and the verb becomes
            // "TapElement". With several colons, only the text after the last one is kept. An
            // unknown verb makes Verb.valueOf throw before the switch runs.
            boolean isConditional = verb.toLowerCase().startsWith(CONDITIONAL_MODIFIER);
            if (verb.lastIndexOf(':') > 0) {
                verb = verb.substring(verb.lastIndexOf(':') + 1); // strip the modifier if any.
            }
            Verb v = Verb.valueOf(verb);
            String originalValue = parameter.getValue();
            // Recorded descriptors are updated only when a screen exists at this index. Otherwise
            // the previous ministep's recorded screen stays in use.
            if (screens.size() > miniStepIndex) {
                recordedScreenDescriptor = screens.get(miniStepIndex).getJsonDescriptor();
                recordedXmlScreenDescriptor = screens.get(miniStepIndex).getXmlDescriptor();
            }
            // Always safe to ask except in fastplayback fastrecording
            if (ActionUtils.isAssertion(verb) || !MobileSettings.isFastPlayback()) {
                if (!isRecording_ && (driver.isPerfecto() || Appium.isVersion1x(driver.getAppiumVersion()))) {
                    jsonScreenDescriptor = driver.getPageSource();
                    if (!driver.augmentXPaths()) {
                        xmlScreenDescriptor = driver.getPageSourceAsXml();
                    }
                }
            }
            // Applies the isPhonegap delay before every ministep, not just once per step.
            doPhoneGapDelay(ts, driver);

            // In mixed mode the session switches to the web view named by the parameter, and the
            // parameter is replaced by a web-view form of it. Without a browser name it switches
            // back to native.
            if (driver.isMixedMode() || driver.isIOSMixedMode()) {
                String activeBrowser = xPathHelper.getActiveBrowserFromParameter(parameter);
                if (activeBrowser != null) {
                    driver.switchToBrowser(activeBrowser);
                    parameter = xPathHelper.makeWebViewParameterFromParameter(parameter);
                } else {
                    driver.switchToNative();
                }

                // A system path loses its prefix, and the inner driver gets a temporary 2000 ms
                // wait so the target has time to appear.
                if (xPathHelper.isSystemPath(parameter)) {
                    parameter = xPathHelper.removeSystemPrefix(parameter);
                    // give a moment to load
                    ((MobileWebDriver) driver.getInnerWebDriver()).setTempWaitMs(2000);
                }
            }
            // The value is evaluated in state for this run only. The finally block restores
            // originalValue during playback so the next run re-evaluates the raw text. While
            // recording, the evaluated value is kept.
            parameter.setValue(ts.parseInState(originalValue));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ministep parameter value : " + originalValue + " evaluated to '" + parameter.getValue() + "'");
            }
            Profiler profiler = Profiler.start(this, v.getName() + " " + parameter.getValue(), false);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing mobile sub-step " + parameter);
            }
            ts.log(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.10", new String[0]), parameter.toString());
            // Every SendKeys will re-activate the keyboard so need to do this every time before that command
            if (v == Verb.SendKeys) {
                new Keyboard(this).sendKeys(ts, driver, lastTarget, parameter);
            }

            try {
                switch (v) {
                    case TypeKeyboard:
                        new Keyboard(this).typeKeyboard(driver, parameter);
                        break;

                    case ScrollTo: {
                        lastResponse = scrollto(driver, parameter);
                    }
                        break;

                    case GetElement: {
                        // The state key is the By object's string form, and the element's text
                        // becomes both the response and that state value. If the lookup yields
                        // null, the step is routed to the fail node and the loop stops.
                        String targetName = parameter.getValue().trim();
                        By by = XPathHelper.decideHowToFind(targetName);
                        lastTarget = driver.findElement(by);
                        try {
                            lastResponse = lastTarget.getText();
                            ts.setStateValue(by.toString(), lastTarget.getText());
                        } catch (Exception e) {
                            ts.setLastResponse(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.11", new String[] { targetName }));
                        }
                        if (lastTarget == null) {
                            failWithMissingElement(ts, targetName);
                            doNotExecuteAnymoreMinisteps = true;
                        }
                    }
                        break;

                    case SetValue:
                        // A null result means the target was not found. setValue has already
                        // routed the step to the fail node, so the loop stops.
                        lastResponse = setValue(ts, driver, parameter.getValue());
                        if (lastResponse == null) {
                            doNotExecuteAnymoreMinisteps = true;
                        }
                        break;

                    case PreciseTap:
                    case TapElement:
                        // Only PreciseTap during playback waits up to 5000 ms for the screen to be
                        // ready. A null result from a conditional tap does not stop the loop, but
                        // a null from a plain tap does.
                        if (v == Verb.PreciseTap && !isRecording_) {
                            try {
                                driver.waitUntilScreenReady(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        lastResponse = tap.tap(ts, driver, parameter, isConditional, screenshotRect);
                        if (lastResponse == null && !isConditional) {
                            doNotExecuteAnymoreMinisteps = true;
                        }
                        // The tap helper leaves its target in state, so lastTarget is re-read
                        // after every tap.
                        lastTarget = (WebElement) ts.getStateObject(LISA_HIDDEN_MOBILE_TARGET);
                        break;

                    case LongTapElement:
                    case LongTapScreen:
                        // Unlike a plain tap, a null long-tap result stops the loop even when the
                        // ministep is conditional.
                        lastResponse = tap.longtap(ts, driver, parameter, isConditional, screenshotRect);
                        if (lastResponse == null) {
                            doNotExecuteAnymoreMinisteps = true;
                        }
                        lastTarget = (WebElement) ts.getStateObject(LISA_HIDDEN_MOBILE_TARGET);
                        break;

                    case SendKeys:
                        lastResponse = ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.12", new String[] { parameter.getValue() });
                        break;

                    case SwipeScreen: {
                        lastResponse = swipeScreen(driver, parameter);
                    }
                        break;

                    case SwipeElement: {
                        // Swipe bounds come from the window size in the live JSON descriptor, not
                        // from screenshotRect.
                        lastResponse = swipe(driver, parameter, screenshotRect, ScreenHelper.windowsSize(getJsonScreenDescriptor()));
                    }
                        break;

                    case PinchClose: {
                        pinchClose(driver, parameter, screenshotRect);
                        waitIncludeStagingDocThinkTimePercent(ts, THINK_A_SEC);
                    }
                        break;

                    case PinchOpen: {
                        pinchOpen(driver, parameter, screenshotRect);
                        waitIncludeStagingDocThinkTimePercent(ts, THINK_A_SEC);
                    }
                        break;

                    case Rotate: {
                        rotate(driver, parameter, screenshotRect, driver.isAndroid());
                        waitIncludeStagingDocThinkTimePercent(ts, THINK_A_SEC);
                    }
                        break;

                    case ChangeOrientation: {
                        rotate(driver, parameter);
                        waitIncludeStagingDocThinkTimePercent(ts, THINK_A_SEC);
                        break;
                    }

                    case Shake: {
                        shake(driver);
                    }
                        break;

                    case Background: {
                        goToBackground(driver);
                    }
                        break;

                    case Comment: {
                        ts.log(parameter.getValue());
                    }
                        break;

                    case AssertInvisible:
                        // The result is used without negation, so the loop stops when
                        // assertVisible reports true, that is when the element is visible.
                        doNotExecuteAnymoreMinisteps = new Assert(this).assertVisible(ts, driver, parameter);
                        break;

                    case AssertVisible:
                        // The assertion helpers return true on success. Negating the result turns
                        // a failed assertion into a stop of the loop.
                        doNotExecuteAnymoreMinisteps = !new Assert(this).assertVisible(ts, driver, parameter);
                        break;

                    case AssertValue:
                        doNotExecuteAnymoreMinisteps = !new Assert(this).assertValue(ts, driver, parameter, false);
                        break;
                    case AssertValueRegex:
                        doNotExecuteAnymoreMinisteps = !new Assert(this).assertValue(ts, driver, parameter, true);
                        break;
                    case AssertContactByName:
                        doNotExecuteAnymoreMinisteps = !new Assert(this).assertContactBackgroundThread(ts, driver, parameter);
                        break;
                    case AssertState:
                        // Must execute this last, anything initialized off a driver would be wrong
                        doNotExecuteAnymoreMinisteps = !new Assert(this).assertState(ts, driver, parameter);
                        break;

                    // Any script error is wrapped in a TestRunException, which ends execute
                    // through the finally block.
                    case Script:
                        try {
                            ts.executeScript(parameter.getValue());
                        } catch (Exception e) {
                            throw new TestRunException(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.13", new String[0]), e);
                        }
                        break;

                    case Wait:
                        waitIncludeStagingDocThinkTimePercent(ts, parameter.getValue());
                        break;

                    case Back:
                        back(driver);
                        waitIncludeStagingDocThinkTimePercent(ts, THINK_A_SEC);
                        break;
                    case HideKeyboard:
                        hideKeyboard(driver);
                        break;

                    // Reached only for Verb constants that have no case here. Unknown names
                    // already fail at Verb.valueOf.
                    default:
                        throw new TestRunException(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.14", new String[] { parameter.getKey() }), new IllegalArgumentException());
                }

                // Non-null responses are joined with newlines for the node-response event. The
                // value passed to setLastResponse at the end is only the last one.
                if (lastResponse != null) {
                    if (nodeResponses.length() > 0) {
                        nodeResponses.append("\n");
                    }
                    nodeResponses.append(lastResponse);
                }

                // Breaking here still runs the finally block, so the parameter value is restored
                // and the profiler finishes.
                if (doNotExecuteAnymoreMinisteps) {
                    break;
                }
            } finally {
                if (!isRecording_) {
                    // reset to the original value.
                    parameter.setValue(originalValue);
                }
                if (profiler != null) {
                    profiler.finish(ts);
                }
            }
        }

        // Evaluates the ministep at miniStepIndex, the one that stopped the loop, as a mobile
        // assertion so that its then-step routing applies.
        if (doNotExecuteAnymoreMinisteps /* Have to check, an assertion could FALSE but not do a then */) {
            Parameter ministepAssertion = miniSteps.get(miniStepIndex);
            doMiniStepAssertionProcessing(ts, ministepAssertion);
        }

        // Fast-playback look-ahead. The next node's nextTarget is reset, then set from the first
        // of its ministeps whose evaluated value carries an action XPath.
        if (MobileSettings.isFastPlayback() && !isLastStep) {
            // look ahead to the next node to see if there might be
            // a previously-known poll target in it
            TestNode nextNode = ts.getTestCase().getNode(nextNodeName);
            if (nextNode instanceof WebElementNode) {
                WebElementNode nextMobileNode = (WebElementNode) nextNode;
                nextMobileNode.nextTarget = null;
                for (Parameter parameter : nextMobileNode.miniSteps) {
                    String originalValue = parameter.getValue();
                    String value = ts.parseInState(originalValue);
                    String pollXPath = ActionUtils.getActionXPath(value);
                    if (pollXPath != null) {
                        nextMobileNode.nextTarget = driver.findElement(By.xpath(pollXPath));
                        break;
                    }
                }
                if (nextMobileNode.nextTarget == null) {
                    // TODO - pick up the target by pixel-crunch
                }
            }
        }

        // The end-of-step refresh is skipped only when recording with the fast recorder. The index
        // passed is the last ministep reached, so an early break can skip the screenshot.
        if (!MobileSettings.isFastRecorder() || !isRecording_) {
            updateScreenshot(ts, miniStepIndex, driver);
        }
        // End state and the screenshot event are published only during playback.
        if (!isRecording_) {
            saveEndState(ts);
            saveScreenshot(ts);
        }

        ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), nodeResponses.toString(), false);
        ts.setLastResponse(lastResponse);
    }

    private void hideKeyboard(MobileSession driver) {
        new HideKeyboard().execute(driver, null);

    }

    /**
     * Raises the assert-evaluated event, builds the assertion from the ministep, and points its
     * then-step at the lisa.mobile.tap.fail.node state value when that is non-empty. It then
     * executes the assertion and records the hit.
     */
    private void doMiniStepAssertionProcessing(TestExec ts, Parameter miniStepAssertion) {
        // TODO - hook this up post-ministep execution
        ts.raiseEvent(TestEvent.EVENT_ASSERT_EVALUATED, miniStepAssertion.getKey(), miniStepAssertion.getValue() + ts.getStateObject(WebElementNode.ASSERT_VALUE_MINISTEP_FAIL_DETAILS_PROP));
        Assertion assertion = Assert.makeMobileAssertion(ts, miniStepAssertion);
        String failToStep = ts.getStateString("lisa.mobile.tap.fail.node", "");
        if (StrUtil.isNotEmpty(failToStep)) {
            assertion.setThen(failToStep);
        }
        assertion.execute(ts, null);
        processHit(ts, true, assertion);
    }

    // Sigh, has to be potentially THE FIRST STEP in the test case
    private void doPhoneGapDelay(TestExec ts, MobileSession driver) {
        // A default delay to prevent the shift/move from being staged too early in
        // the HTML stack

        if (!isRecording_ && driver.isPhonegap()) {
            // Starts at the class default. The PLAYBACK_WAIT_DELAY_MS property replaces it only
            // when it is non-empty and parses as an integer. For example, "500" gives 500 ms and
            // "abc" keeps 2000.
            int waitTimeMs = DEFAULT_PLAYBACK_WAIT_DELAY_MS;
            try {
                ParameterList props = ts.getTestCase().getRealTimeConfig().getProps(null);
                String delay = props.get(PLAYBACK_WAIT_DELAY_MS);
                if (StrUtil.isNotEmpty(delay)) {
                    try {
                        waitTimeMs = Integer.valueOf(ts.parseInState(delay));
                    } catch (NumberFormatException e) {
                        LOGGER.error("Property value '" + delay + " for prop " + PLAYBACK_WAIT_DELAY_MS + " is not an integer? Using default value", e);
                    }
                }
                LOGGER.debug("Artifical wait for phonegap replay for " + waitTimeMs + " ms");
                waitResponsively(waitTimeMs);
            } catch (TestDefException e) {
                LOGGER.error("Cannot get active config???", e);
            }
        }
    }

    /**
     * Sleeps on a SwingWorker background thread but blocks on get, so the caller still waits the
     * full time. It returns true in every case, including interruption and failure.
     */
    private boolean waitResponsively(final int waitTimeMs) {
        SwingWorker<Boolean, Boolean> waitWorker = new SwingWorker<Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                Thread.sleep(waitTimeMs);
                return true;
            }
        };
        waitWorker.execute();
        try {
            return waitWorker.get().booleanValue();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.warn("Didn't wait properly? ", e);
            return true; // carry on
        }
    }

    /**
     * In ITR mode the spec is converted to milliseconds and slept directly. Otherwise the test's
     * normal think-time processing applies under the "mobileThink" name.
     */
    private void waitIncludeStagingDocThinkTimePercent(TestExec ts, String tspec) {
        try {
            // usual sense of think times as used by ITR
            if (ts.getStateBoolean("lisa.hidden.ITR", false)) {
                long ms = StrDateUtils.stringToMillis(ts.parseInState(tspec));
                Thread.sleep(ms);
            } else {
                processThinkTime(ts, tspec, "mobileThink", "Mobile step mini-think", false);
            }
        } catch (InterruptedException e) {
            LOGGER.warn("Mini think interrupted?");
        }
    }

    private void back(MobileSession driver) {
        driver.back();
    }

    /**
     * Rejects an action with no target path or an empty value. The target path is rewritten for
     * isPerfecto sessions, or for Appium 1.x sessions that augment XPaths, by comparing recorded
     * and live descriptors. A null gesture result routes the step to the fail node and returns
     * null.
     */
    private String setValue(TestExec ts, MobileSession driver, String parameter) {
        LOGGER.info("setValue : '" + parameter + "' for " + driver);
        SetValue gesture = SetValue.fromActionString(parameter);
        Object result = null;
        if (gesture.getTargetPath() == null || StrUtil.isEmpty(gesture.getValue())) {
            throw new IllegalArgumentException(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.69", new String[] { parameter }));
        }
        if (driver.isPerfecto()) {
            String newPath = PerfectoTranslator.translateToPerfectoPlayback(gesture.getTargetPath(), (PerfectoMobileSession) driver, jsonScreenDescriptor, recordedScreenDescriptor);
            gesture.setTargetPath(newPath);
        } else if (driver.augmentXPaths() && Appium.isVersion1x(driver.getAppiumVersion())) {
            String newPath = UITargetUtils.getCurrentUITargetPath(gesture.getTargetPath(), recordedScreenDescriptor, jsonScreenDescriptor);
            gesture.setTargetPath(newPath);
        }
        result = gesture.execute(driver, getGestureContext());
        if (result == null) {
            failWithMissingElement(ts, parameter);
            return null;
        }
        return result.toString();
    }

    /**
     * Builds a new snapshot of the current fields on each call. A context taken before a field
     * changes keeps the old values.
     */
    public GestureContext getGestureContext() {
        return new GestureContext(screenshotRect, getJsonScreenDescriptor(), getXmlScreenDescriptor(), getRecordedScreenDescriptor(), getRecordedXmlScreenDescriptor(), lastTarget);
    }

    /**
     * Parses the trimmed value into a screen swipe, runs it, and returns a localized message
     * containing the action text.
     */
    private String swipeScreen(MobileSession session, Parameter parameter) {
        String action = parameter.getValue().trim();
        SwipeScreen swipe = SwipeScreen.fromActionString(action);
        swipe.execute(session, getGestureContext());
        return ModuleMobile.resources.get(
                "autogen.mobile.appium.WebElementNode.str.71",
                new String[]{action});
    }

    /**
     * Raises an error event, sets the next node from lisa.mobile.tap.fail.node (default "fail")
     * and stores the message as the last response. The rest only logs page sources for diagnosis
     * and may open a session to do so. Any error there is discarded.
     */
    void failWithMissingElement(TestExec ts, String action) {
        // Could not find the target
        TestRunException tre = new TestRunException(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.77", new String[]{action}), null);
        String msg = LisaException.exceptionToString(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.78", new String[0]), getName(), getName(), tre, true);
        ts.raiseEvent(TestEvent.EVENT_ERROR, getName(), msg);
        String nextNode = ts.getStateString("lisa.mobile.tap.fail.node", "fail");
        ts.setNextNode(nextNode);
        ts.setLastResponse(msg);
        try {
            MobileSession session = theDriver;
            if (session == null) {
                session = getMobileSession(ts);
                theDriver = session;
            }
            LOGGER.error(tre.getMessage());
            if (session.getCachedXmlPageSource() != null) {
                LOGGER.error("Playback: " + session.getCachedXmlPageSource());
                LOGGER.error("Record: " + recordedXmlScreenDescriptor);
            } else {
                LOGGER.error(session.getPageSource());
            }
        } catch (Throwable t) {
            // diagnostics only
        }
    }

    /**
     * Sends the screenshot as Base64 text in a screen-capture event with type "png".
     */
    private void saveScreenshot(TestExec ts) {
        // nothing to report without a screenshot
        if (screenshotPng == null) {
            return;
        }
        String longDesc = Base64.encodeBytes(screenshotPng);
        ts.raiseEvent(TestEvent.EVENT_SCREEN_CAPTURE, "png", longDesc, false);
    }

    private void raiseRequestEvent(TestExec ts) {
        StringBuilder request = new StringBuilder();
        // TODO:  Make a more friendly way to show the ministeps
        for (Parameter p : miniSteps) {
            request.append(p.getKey()).append(" ").append(p.getValue()).append("\n");
        }
        ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), request.toString(), false);
    }

    /**
     * Session properties are used instead of the asset only when "lisa.mobile.recorded.app.id" is
     * among them. Properties.get is Hashtable.get and does not consult the defaults chain, so only
     * mobileConfig entries and LISA_PROJ_ROOT can supply it.
     */
    public MobileSession getMobileSession(TestExec ts) throws TestRunException {
        Properties sessionProperties = getSessionProperties();
        boolean useAssets = sessionProperties == null || sessionProperties.get("lisa.mobile.recorded.app.id") == null;

        MobileSession driver = null;
        try {
            if (!useAssets) {
                // Get the props which the user entered and then add any other properties from the project configs (such as APP_ID, etc).
                MobileSessionConfig sessionConfig = new MobileSessionConfig(this);

                // Reuses the active session if its properties describe the same session. Otherwise
                // the old one is quit, and a new one is created and registered as active.
                driver = MobileSessionUtils.getActiveSession(ts);
                if (driver != null) {
                    Properties lastSessionProperties = driver.getMobileProperties();
                    if (!sessionConfig.isSameSession(lastSessionProperties)) {
                        // We've changed the session. We need to quit the old one and close it.
                        driver.quit();
                        driver = null;
                    }
                }

                if (driver == null) {
                    driver = MobileSessionUtils.createSession(sessionConfig, null);
                    MobileSessionUtils.setActiveSession(ts, driver);
                }
            } else {

                // Asset mode clones and evaluates the asset against the test state, then opens the
                // clone through the context's asset runtime.
                AssetContext context = assetContext;
                if (context == null) {
                    AssetRuntimeManager manager = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts);
                    context = manager.getModelContext();
                }

                //noinspection unchecked
                RuntimeAsset<? extends MobileSession> clone = (RuntimeAsset<? extends MobileSession>) AssetUtils.cloneAndEvaluateAsset(context, ts, getAsset(), null);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Got clone " + clone + " " + System.identityHashCode(clone));
                }
                // In remote playback the clone is marked remote and given the application and
                // server URL from state before it is opened.
                if (ts.getStateBoolean("remote.play", false)) {
                    LOGGER.info("Remote playback mode");
                    ((GenericMobileSessionAsset) clone).setRemoteSession(true);
                    ((GenericMobileSessionAsset) clone).setRemoteApplication((String) ts.getStateValue("remote.app"));
                    GenericMobileSessionAsset sessionAsset = ((GenericMobileSessionAsset) clone);
                    sessionAsset.setAppiumURL(context, (String) ts.getStateValue("remote.appium"));
                }

                driver = (MobileSession) context.getAssetRuntime().openAsset(context, clone, null);
            }

            // Every mobileConfig entry is applied to the session in both modes, after it is opened
            // or reused.
            for (Parameter param : mobileConfig) {
                driver.setMobileProperty(param.getKey(), param.getValue());
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Got driver " + driver);
            }
        } catch (LisaException e) {
            LOGGER.error("Could not get mobile session", e);
            // raise the error now to avoid getting an irrelevant page source.     
            String message = e.getCaught() != null ? e.getCaught().getMessage() : e.getMessage();
            ts.raiseEvent(TestEvent.EVENT_ERROR, getName(), message);
            throw new TestRunException(getName(), e.getMessage(), e);
        }

        // A null session at this point is turned into a TestRunException, so callers never receive
        // null.
        if (driver == null) {
            throw new TestRunException(getName(), ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.82", new String[0]), new IllegalStateException());
        }
        return driver;
    }

    /**
     * Delegates to the inner driver, which is cast to MobileWebDriver.
     */
    private void goToBackground(MobileSession driver) {
        ((MobileWebDriver) driver.getInnerWebDriver()).goToBackground(driver);
    }

    /**
     * Runs a shake gesture at point 0,0 with no screen bounds.
     */
    private void shake(MobileSession driver) {
        JavascriptExecutor js = driver;
        new Shake(new Point(0, 0)).execute(js, null);
    }

    /**
     * The ministep value is passed unchanged as the orientation name.
     */
    private void rotate(MobileSession driver, Parameter parameter) throws TestRunException {
        driver.setOrientation(parameter.getValue());
    }

    /**
     * An unparsable value yields a null gesture, which is ignored. On Android only a warning is
     * logged and no gesture runs.
     */
    private void rotate(JavascriptExecutor driver, Parameter parameter, Rectangle screen, boolean isAndroid) {
        Rotate gesture = Rotate.fromActionString(parameter.getValue());
        if (gesture != null) {
            if (isAndroid) {
                // TODO remove when Appium supports it
                LOGGER.warn("Appium does not support rotate on Android yet.");
            } else {
                gesture.execute(driver, screen);
            }
        }
    }

    /**
     * Like pinchClose, a value that does not parse is ignored without error.
     */
    private void pinchOpen(MobileSession driver, Parameter parameter, Rectangle screen) {
        PinchOpen gesture = PinchOpen.fromActionString(parameter.getValue());
        if (gesture != null) {
            gesture.execute(driver, screen);
        }
    }

    private void pinchClose(MobileSession driver, Parameter parameter, Rectangle screen) {
        PinchClose gesture = PinchClose.fromActionString(parameter.getValue());
        if (gesture != null) {
            gesture.execute(driver, screen);
        }
    }

    /**
     * For Appium 1.x sessions not on the isPerfecto path, everything after the first "element=" is
     * treated as a path. For "…element=P", P is translated to the live path when the session
     * augments XPaths, and the action is rebuilt with it. The returned message uses the possibly
     * rewritten action.
     */
    private String swipe(MobileSession driver, Parameter parameter, Rectangle screenshotRect, Rectangle bounds) {
        String action = parameter.getValue().trim();
        if (!driver.isPerfecto() && Appium.isVersion1x(driver.getAppiumVersion())) {
            String elemStr = "element=";
            int idx = action.indexOf(elemStr);
            if (idx != -1) {
                String path = action.substring(idx + elemStr.length());
                if (driver.augmentXPaths()) {
                    path = UITargetUtils.getCurrentUITargetPath(path, recordedScreenDescriptor, jsonScreenDescriptor);
                }
                action = action.substring(0, idx + elemStr.length()) + path;
            }
        }
        SwipeElement swipe = SwipeElement.fromActionString(action);
        if (swipe != null) {
            swipe.execute(driver, screenshotRect, bounds, jsonScreenDescriptor, recordedScreenDescriptor);
        }
        return ModuleMobile.resources.get(
                "autogen.mobile.appium.WebElementNode.str.85", new String[]{action});
    }

    /**
     * Only paths that shouldConvertPath accepts are translated, and only for Appium 1.x sessions
     * that augment XPaths and are not on the isPerfecto path. An unparsable action is skipped, but
     * the message is still returned.
     */
    private String scrollto(MobileSession driver, Parameter parameter) {
        String action = parameter.getValue().trim();
        ScrollTo scroll = ScrollTo.fromActionString(action);
        if (scroll != null) {
            // for Appium, tweak, for Selendroid and Remote, not
            if (driver.augmentXPaths()
                    && scroll.getTargetPath() != null
                    && !driver.isPerfecto() && Appium.isVersion1x(driver.getAppiumVersion())) {
                if (UITargetUtils.shouldConvertPath(scroll.getTargetPath())) {
                    String newPath = UITargetUtils.getCurrentUITargetPath(scroll.getTargetPath(), getRecordedScreenDescriptor(), getJsonScreenDescriptor());
                    scroll.setTargetPath(newPath);
                }
            }
            scroll.execute(driver, getGestureContext());
        }

        return ModuleMobile.resources.get(
                "autogen.mobile.appium.WebElementNode.str.86", new String[]{action});
    }

    // End states are saved after the ministeps have executed.
    private void saveEndState(final TestExec ts) {
        // Publishes the parsed JSON, a two-space indented copy and the screenshot bytes, plus one
        // "type.label.end" value per labelled element. Bad JSON is logged and nothing further is
        // published.
        try {
            if (StrUtil.isEmpty(jsonScreenDescriptor)) {
                return;
            }
            JsonConfig cfg = ScreenJsonDiff.createJsonConfigForBounds();
            JSONObject json = (JSONObject) JSONSerializer.toJSON(jsonScreenDescriptor, cfg);
            String jsonString = json.toString(2);
            ScreenJson screenJson = new ScreenJson(json);
            JSONArray children = screenJson.getRootElements(json);
            setAllProps("end", children, ts, screenJson);

            ts.setStateValue("screen.end.json", json);

            ts.setStateValue("screen.end.json.string", jsonString);

            ts.setStateValue("screen.end.png", screenshotPng);

        } catch (JSONException jsx) {
            LOGGER.info("Bad json in saveEndState:" + jsx.getMessage());
            LOGGER.info(jsonScreenDescriptor);
        }
    }

    private void saveStartState(final TestExec ts) {
        // The caller checks for a non-null descriptor first. The state keys mirror saveEndState
        // but use "start", for example "screen.start.png" and "type.label.start".
        try {
            JsonConfig cfg = ScreenJsonDiff.createJsonConfigForBounds();
            JSONObject json = (JSONObject) JSONSerializer.toJSON(jsonScreenDescriptor, cfg);
            ScreenJson screenJson = new ScreenJson(json);
            String jsonString = json.toString(2);
            ts.setStateValue("screen.start.json", json);
            ts.setStateValue("screen.start.json.string", jsonString);
            ts.setStateValue("screen.start.png", screenshotPng);

            JSONArray children = screenJson.getRootElements(json);
            setAllProps("start", children, ts, screenJson);
        } catch (JSONException jsx) {
            LOGGER.info("Bad json in saveStartState:" + jsonScreenDescriptor);
        }
    }

    /**
     * Walks the tree depth first, visiting each element's children before the element itself. A
     * later write to the same key replaces an earlier one. Each recursive level has its own catch,
     * so an error stops only that subtree.
     */
    private void setAllProps(String when, JSONArray jsonArray, final TestExec ts,
                             ScreenJson screenJson) {
        try {
            if (jsonArray != null) {
                Iterator<JSONObject> i = jsonArray.iterator();
                while (i.hasNext()) {
                    JSONObject j = null;
                    try {
                        j = i.next();
                    } catch (java.lang.ClassCastException ex) {
                        // Something not JSONObject in list, skip it
                        continue;
                    }
                    JSONArray children = screenJson.getChildElements(j);
                    setAllProps(when, children, ts, screenJson);
                    String type = screenJson.getElementType(j);
                    // The literal text "null" counts as missing. UIAKey elements are skipped, but
                    // only after their children have been visited.
                    if ("null".equals(type) || StrUtil.isEmpty(type)) {
                        type = null;
                    }
                    if (type != null && "UIAKey".equals(type)) {
                        continue;
                    }
                    String label = screenJson.getElementLabel(j);
                    if ("null".equals(label)) {
                        label = null;
                    }
                    String name = screenJson.getElementName(j);
                    if ("null".equals(name) || StrUtil.isEmpty(name)) {
                        name = null;
                    }
                    // The value falls back to the name. For type "UIAButton", label "OK", no value
                    // and name "ok", the key "UIAButton.OK.start" gets "ok". A label that is empty
                    // rather than null still produces a key, such as "UIAButton..start".
                    String value = screenJson.getString(j, "value");
                    if (value == null) {
                        value = name;
                    }
                    if ("text".equals(type) && StrUtil.isEmpty(value)) {
                        value = name;
                    }
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("setAllProps: name='" + name + "' Label='" + label + "' type='" + type + "' value='" + value + "'");
                    }
                    // TODO should probably use name too if its not contained in the value or visa versa
                    // TODO try to optimize this to not repeat the first property with no label.
                    if (label != null && type != null && value != null) {
                        ts.setStateValue(type + "." + label + "." + when, value);
                    } else if (label != null && type != null && name != null) {
                        ts.setStateValue(type + "." + label + "." + when, name);
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("setAllProps failed", t);
        }
    }

    @Override
    public String getTypeName() throws Exception {
        return MobileHelper.APPIUM_WEB_ELEMENT_NODE;
    }

    public void addScreen(Screen screen) {
        screens.add(screen);
    }

    public List<Screen> getScreens() {
        return screens;
    }

    /**
     * only called in a TestExec.
     * Clears the screenshots unless an assertion needs them.
     *
     * @see com.obvelor.lisa.test.TestNode#prepare(TestCase)
     */
    @Override
    public void prepare(TestCase test) throws LisaException {
        super.prepare(test);
        // On a workstation the recorded screenshots are kept. Elsewhere they are dropped unless a
        // screen assertion needs them.
        if (Environment.isWorkstation()) {
            return; // just in case.
        }

        boolean needScreenShots = hasScreenshotAssertion();

        if (!needScreenShots) {
            LOGGER.info("Clearing screenshots");
            for (Screen s : screens) {
                s.clearScreenshot();
            }
        }
    }

    /**
     * Returns true as soon as any SameScreenAssertion on this node reports that it needs a
     * screenshot.
     */
    private boolean hasScreenshotAssertion() {
        boolean needScreenShots = false;
        for (Assertion a : getAssertions()) {
            if (a instanceof SameScreenAssertion) {
                SameScreenAssertion ssa = (SameScreenAssertion) a;
                if (ssa.needsScreenShot()) {
                    needScreenShots = true;
                    break;
                }
            }
        }
        return needScreenShots;
    }

    /**
     * only called in a TestExec.
     */
    @Override
    public void destroy(TestExec ts) {

        // Nothing to release for a sub-process test case.
        if (ts.getTestCase().isSubProcess()) {
            // A sub-process keeps the asset and the _webDriver state, so the parent can go on
            // using the session.
            return;
        }

        LOGGER.debug("Test case done; dropping asset reference");
        // Only the asset reference and the _webDriver state are cleared. theDriver stays cached on
        // the node.
        asset = null;
        ts.removeState("_webDriver");
        super.destroy(ts);
    }

    public String getRecordedScreenDescriptor() {
        return recordedScreenDescriptor;
    }

    public String getRecordedXmlScreenDescriptor() {
        return recordedXmlScreenDescriptor;
    }

    public boolean isRecording_() {
        return isRecording_;
    }

    /**
     * Returns the window size parsed from the live JSON descriptor, not the screenshotRect field.
     */
    public Rectangle getScreenshotRect() {
        return ScreenHelper.windowsSize(getJsonScreenDescriptor());
    }

    public void setMobileProperty(String key, String value) {
        mobileConfig.addParameter(new Parameter(key, value));
    }

    public String getMobileProperty(String key) {
        return mobileConfig.get(key);
    }

    /**
     * A key missing from mobileConfig falls back to the global property, or to alternate when that
     * is also absent.
     */
    public String getSessionProperty(String key, String alternate) {
        String result = getMobileProperty(key);
        if (result == null) {
            result = LisaUtils.getProperty(key, alternate);
        }
        return result;
    }

    public Properties getSessionProperties() {
        // TODO we probably don't need to create a new instance of this every single time
        Properties props = new Properties(new Properties() {
            @Override
            public String getProperty(String key) {
                return LisaUtils.getProperty(key, null);
            }

            @Override
            public String getProperty(String key, String defaultValue) {
                return LisaUtils.getProperty(key, defaultValue);
            }
        });
        for (Parameter param : mobileConfig) {
            props.put(param.getKey(), param.getValue());
        }
        // Because getProperty consults the global defaults, the project root is filled in only
        // when neither mobileConfig nor the global properties supply it. It comes from the owning
        // test, or on a workstation from the current project.
        if (props.getProperty("LISA_PROJ_ROOT") == null) {
            String projectRoot = null;
            if (getTest() != null) {
                projectRoot = getTest().getProjectRoot();
            } else if (Environment.isWorkstation()) {
                LisaMainPanel mainPanel = LisaFrame.getLisaMainPanel();
                projectRoot = mainPanel.getCurrentProject().getAbsoluteProjectPath();
            }
            props.setProperty("LISA_PROJ_ROOT", projectRoot);
        }

        return props;
    }
}
