/*
 * Checks that the screen seen at runtime matches a screen recorded on the current WebElementNode.
 * It can compare PNG pixel differences, JSON screen-structure differences, or both, for the start
 * screen, the end screen, or both. initialize reads the settings from the assertion's XML element,
 * and getCustomParameters returns them to the editor under the same element names. evaluate runs
 * the enabled comparisons in a fixed order and passes as soon as one stays within the tolerance.
 * Runtime screens come from the TestExec state; recorded ones come from the node's Screen list,
 * using the first entry for the start screen and the last for the end screen.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.helpers.ImageDifference;
import com.obvelor.lisa.mobile.utils.NotSupportedException;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Assertion(
    nameKey = "com.obvelor.lisa.mobile.AssertSameScreen.name",
    descriptionKey = "com.obvelor.lisa.mobile.AssertSameScreen.description",
    moduleKey = "com.obvelor.lisa.core.ModuleCore",
    category = "mobile",
    controller = "com.obvelor.lisa.editor.DefaultAssertController",
    editor = "com.obvelor.lisa.editor.DefaultAssertEditor"
)
public class SameScreenAssertion extends CheckResult {
    /**
     * These names are shared by initialize and getCustomParameters as XML child element names and
     * parameter keys, so changing a value changes which child element initialize reads.
     */
    public static final String START = "Start";

    public static final String END = "End";

    public static final String DIFF = "Diff";

    public static final String CONSIDER_IMAGE_PIXELS = "ScreenPixels";

    public static final String CONSIDER_SCREEN_STRUCTURE = "ScreenStructure";

    public static final String CONSIDER_VALUES = "ScreenValues";

    public static final String CONSIDER_COMPONENT_BOUNDS = "ComponentBounds";

    /**
     * This is the maximum allowed difference, and it is inclusive: a diff equal to it passes. The
     * same number bounds both the image difference and the JSON difference.
     */
    int tolerance = ImageDifference.DIFFERENCE_THRESHOLD;

    /**
     * At least one of considerStartScreen and considerEndScreen must be true, or evaluate throws.
     */
    boolean considerStartScreen;

    boolean considerEndScreen = false;

    /**
     * This flag enables the PNG comparisons and is the value needsScreenShot reports; it is set by
     * initialize.
     */
    boolean considerImagePixels;

    /**
     * At least one of considerImagePixels and this flag must be true, or evaluate throws.
     */
    boolean considerScreenDescription;
    
    boolean considerComponentBounds = false;

    public static final String TYPE_NAME = "SameScreenAssertion";

    boolean testImage = false;

    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 CA, Inc.  All rights reserved";

    private static Log log = LogFactory.getLog(SameScreenAssertion.class);

    public void setConsiderStartScreen(boolean flag) {
        this.considerStartScreen = flag;
    }

    public void setConsiderEndScreen(boolean flag) {
        this.considerEndScreen = flag;
    }

    public void setConsiderScreenDescription(boolean flag) {
        this.considerScreenDescription = flag;
    }

    public void setTolerance(int value) {
        this.tolerance = value;
    }

    /**
     * Tries start image, end image, start JSON and end JSON in that order, skipping disabled ones,
     * and returns true at the first that passes, so the enabled checks are combined with OR.
     * Example: with both screens selected and only pixels enabled, a start diff of 12 against
     * tolerance 10 fails, then an end diff of 3 returns true.
     */
    @Override
    protected boolean evaluate(TestExec ts, Object result) {
        try {
            // The fail detail is set before throwing, and the IllegalStateException is not caught
            // below, so it leaves evaluate rather than becoming a false result.
            if (!this.considerStartScreen && !this.considerEndScreen) {
                String failDetail =
                    ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.0");
                this.setFailDetail(failDetail);
                throw new IllegalStateException(failDetail);
            }

            if (!this.considerImagePixels && !this.considerScreenDescription) {
                String failDetail =
                    ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.1");
                this.setFailDetail(failDetail);
                throw new IllegalStateException(failDetail);
            }

            boolean state;
            // A comparison that fails here does not end evaluation; the next enabled comparison
            // still gets a chance to pass.
            if (this.considerStartScreen && this.considerImagePixels) {
                state = compareStartScreenImage(ts);
                if (state) {
                    return true;
                }
            }
            if (this.considerEndScreen && this.considerImagePixels) {
                state = compareEndScreenImage(ts);
                if (state) {
                    return true;
                }
            }
            if (this.considerStartScreen && this.considerScreenDescription) {
                state = compareStartScreenJSON(ts);
                if (state) {
                    return true;
                }
            }
            // This is the last check in the order, so once it is enabled its outcome is the
            // method's result.
            if (this.considerEndScreen && this.considerScreenDescription) {
                state = compareEndScreenJSON(ts);
                return state ? true : false;
            }

            // Reached only when the end JSON check is disabled and every other enabled check
            // failed.
            return false;

        } catch (NotSupportedException ex) {
            // An unsupported comparison does not count against the assertion
            return !isAssertTrue();
        }
    }

    /**
     * Each setting is read from the child element named by the matching constant. DIFF has
     * ImageDifference.DIFFERENCE_THRESHOLD as its default, and every flag has false as its default
     * except component bounds, which has true.
     */
    public void initialize(Element element) throws TestDefException {
        String value = XMLUtils.findChildGetItsText(element, DIFF);
        this.tolerance = StrUtil.safeIntValue(value, ImageDifference.DIFFERENCE_THRESHOLD);

        this.considerStartScreen =
            StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, START), false);
        this.considerEndScreen =
            StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, END), false);
        this.considerImagePixels =
            StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element,
                CONSIDER_IMAGE_PIXELS), false);
        this.considerScreenDescription =
            StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element,
                CONSIDER_SCREEN_STRUCTURE), false);
        this.considerComponentBounds = 
            StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element,
                CONSIDER_COMPONENT_BOUNDS), true);
    }

    /**
     * Builds the editor's parameter list from the current field values under the same names
     * initialize reads, so values saved from the editor load back into the same fields. The
     * tolerance is typed Integer and each flag Boolean.
     */
    @Override
    public ParameterList getCustomParameters() {
        ParameterList params = new ParameterList();

        params.addParameter(new Parameter(
        		ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.11"),DIFF,
            String.valueOf(this.tolerance), Integer.class));
        
        params.addParameter(new Parameter(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.12"),
            START, String.valueOf(this.considerStartScreen), Boolean.class));

        params.addParameter(new Parameter(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.13"),
            END, String.valueOf(this.considerEndScreen), Boolean.class));

        params.addParameter(new Parameter(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.14"),
            CONSIDER_IMAGE_PIXELS, String.valueOf(this.considerImagePixels), Boolean.class));

        params.addParameter(new Parameter(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.15"),
            CONSIDER_SCREEN_STRUCTURE, String.valueOf(this.considerScreenDescription),
            Boolean.class));
        
        params.addParameter(new Parameter(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.16"),
            CONSIDER_COMPONENT_BOUNDS, String.valueOf(this.considerComponentBounds),
            Boolean.class));

        return params;
    }

    @Override
    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    /**
     * Compares the runtime PNG from state key screen.start.png with the first recorded Screen of
     * the current node, and passes when the difference is at most the tolerance.
     */
    private boolean compareStartScreenImage(TestExec ts) {
        ts.log(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.2"));

        byte[] pngStartRuntime = (byte[]) ts.getStateValue("screen.start.png");

        TestNode thisNode = ts.getCurrentNode();

        // Only a WebElementNode supplies recorded screens; any other node fails this check with a
        // fail detail instead of throwing.
        if (!(thisNode instanceof WebElementNode)) {
            this.setFailDetail(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.3",thisNode));
            return false;
        }

        WebElementNode node = (WebElementNode) thisNode;
        List<Screen> screens = node.getScreens();

        // Missing recordings throw, and evaluate does not catch IllegalStateException, so this
        // stops the whole assertion instead of moving on to the next check.
        if (screens == null || screens.size() == 0) {
            throw new IllegalStateException(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.4"));
        }

        byte[] pngStartRecorded = screens.get(0).getScreenshotPng();

        // Resets the value detail to empty strings before the comparison.
        this.setValueDetail("", "");

        int diff = ImageDifference.difference(pngStartRecorded, pngStartRuntime);

        // Publishes the diff as a string under lisa.<node name>.imageDiff. The end-image check
        // writes the same key, so when both run and the start check fails, the end value replaces
        // the start one.
        ts.setStateObject("lisa." + node.getName() + ".imageDiff", String.valueOf(diff));

        logDiff(ts, diff);

        // Compare start screen
        return (diff <= this.tolerance);
    }

    /**
     * Mirrors the start check but uses screen.end.png and the last recorded screen; with a single
     * recorded screen, start and end compare against the same image.
     */
    private boolean compareEndScreenImage(TestExec ts) {

        ts.log(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.5"));

        byte[] pngEndRuntime = (byte[]) ts.getStateValue("screen.end.png");

        TestNode thisNode = ts.getCurrentNode();

        if (!(thisNode instanceof WebElementNode)) {
            this.setFailDetail(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.3",thisNode));
            return false;
        }

        WebElementNode node = (WebElementNode) thisNode;
        List<Screen> screens = node.getScreens();

        if (screens == null || screens.size() == 0) {
            throw new IllegalStateException(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.6"));
        }

        byte[] pngEndRecorded = screens.get(screens.size() - 1).getScreenshotPng();

        this.setValueDetail("", "");

        int diff = ImageDifference.difference(pngEndRecorded, pngEndRuntime);

        ts.setStateObject("lisa." + node.getName() + ".imageDiff", String.valueOf(diff));

        logDiff(ts, diff);

        return (diff <= this.tolerance);
    }

    /**
     * Writes one message to both the test log and this class's debug log, for example "Tolerance:
     * 10 diff: 3".
     */
    private void logDiff(TestExec ts, int diff) {
        String logMsg = "Tolerance: " + this.tolerance + " diff: " + diff;

        ts.log(logMsg);
        log.debug(logMsg);
    }

    /**
     * Compare the expected json to what was just captured
     */
    private boolean compareStartScreenJSON(TestExec ts) {
        // The expected JSON comes from the first recorded screen, and the runtime JSON from state
        // key screen.start.json.string, which is null when absent. Unlike the image checks, this
        // diff is only logged and not stored in state.
        ts.log(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.7"));

        TestNode thisNode = ts.getCurrentNode();

        if (!(thisNode instanceof WebElementNode)) {
            this.setFailDetail(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.3",thisNode));
            return false;
        }

        WebElementNode node = (WebElementNode) thisNode;
        List<Screen> screens = node.getScreens();
        if (screens == null || screens.size() == 0) {
            throw new IllegalStateException(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.8"));
        }

        String expectedJsonString = screens.get(0).getJsonDescriptor();
        String runtimeJSonString = ts.getStateString("screen.start.json.string", null);

        this.setValueDetail("", "");

        // An empty ignore list compares every attribute; with component bounds turned off, @bounds
        // is passed as ignored so differences in it don't count.
        String[] ignore = new String[0];
        if( !this.considerComponentBounds ) {
            ignore = new String[]{ "@bounds" };
        }

        int diff = ScreenJsonDiff.difference(expectedJsonString, runtimeJSonString, ignore );

        logDiff(ts, diff);

        // Compare
        return (diff <= this.tolerance);
    }

    /**
     * Compare the expected json to what was just captured
     */
    private boolean compareEndScreenJSON(TestExec ts) {
        // Same as the start JSON check, but it uses screen.end.json.string and the last recorded
        // screen, again with the inclusive tolerance.
        ts.log(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.9"));

        TestNode thisNode = ts.getCurrentNode();

        if (!(thisNode instanceof WebElementNode)) {
            this.setFailDetail(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.3",thisNode));
            return false;
        }

        WebElementNode node = (WebElementNode) thisNode;

        String endScreenRuntimeJSonString =
            ts.getStateString("screen.end.json.string", null);

        List<Screen> screens = node.getScreens();
        if (screens == null || screens.size() == 0) {
            throw new IllegalStateException(ModuleMobile.resources.get("autogen.mobile.appium.SameScreenAssertion.str.10"));
        }

        String endScreenRecordedJSonString = screens.get(screens.size() - 1).getJsonDescriptor();

        this.setValueDetail("", "");

        String[] ignore = new String[0];
        if( !this.considerComponentBounds ) {
            ignore = new String[]{ "@bounds" };
        }

        int diff = ScreenJsonDiff.difference(endScreenRecordedJSonString, endScreenRuntimeJSonString, ignore);

        logDiff(ts, diff);

        return (diff <= this.tolerance);

    }

    /**
     * Returns considerImagePixels alone, so a JSON-only assertion returns false whichever screens
     * are selected.
     */
    public boolean needsScreenShot() {
        return considerImagePixels;
    }
}
