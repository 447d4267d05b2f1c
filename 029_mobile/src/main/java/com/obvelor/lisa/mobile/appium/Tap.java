package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.LongTap;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.perfecto.PerfectoTranslator;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.ElementNotVisibleException;

public class Tap implements Serializable, Cloneable {
    private static final long serialVersionUID = -3369875194430556800L;

    private static final Log LOGGER = LogFactory.getLog(Tap.class);

    private final WebElementNode webElementNode;

    public Tap(WebElementNode webElementNode) {
        this.webElementNode = webElementNode;
    }

    /**
     * Tap the target of the recorded tap action; if that fails, tap the center of the element located in the current screen.
     * @param ts
     * @param driver
     * @param parameter
     * @param conditional
     * @param screenshotRect
     * @return the result message, or null if the element could not be found
     */
    String tap(TestExec ts, MobileSession driver, Parameter parameter, boolean conditional, Rectangle screenshotRect) {

        // get the tap action
        String action = parameter.getValue();
        com.obvelor.lisa.mobile.appium.gestures.Tap tapAction = com.obvelor.lisa.mobile.appium.gestures.Tap.fromActionString(action);

        // augment recorded XPaths to become Perfecto XPaths
        if (driver.augmentXPaths() && driver.isPerfecto() && !webElementNode.isRecording_()) {
            tapAction.translateToPerfecto((PerfectoMobileSession) driver, driver.getPageSource(), webElementNode.getRecordedScreenDescriptor());
        }

        // update Xpaths for Appium 1.x
        if (driver.augmentXPaths() && tapAction.getTargetPath() != null && !driver.isPerfecto() &&
            Appium.isVersion1x(driver.getAppiumVersion()) &&
            UITargetUtils.shouldConvertPath(tapAction.getTargetPath())) {

            // attempt to convert/update to a current path
            String newPath = UITargetUtils.getCurrentUITargetPath(tapAction.getTargetPath(), webElementNode.getRecordedScreenDescriptor(),
                webElementNode.getJsonScreenDescriptor() );
            // The new path is taken when conversion changed it, or when it still names UIAApp;
            // otherwise the old path is kept and, if it resolves in the recorded screen, the tap
            // becomes a coordinate tap.
            if( !tapAction.getTargetPath().equals(newPath) || newPath.contains("UIAApp")) {
                tapAction.setTargetPath(newPath);
            } else {
            	//xpath can't be updated, we should at least get the element by xpath from the old property
            	//get the rect of the element from the old source
            	UITarget uiTarget = UITargetUtils.locateUITargetFromPath(tapAction.getTargetPath(), webElementNode.getRecordedScreenDescriptor());
            	if(uiTarget != null) {
	                // center tap point
	                Rectangle oRect = uiTarget.getRect();
	                // Integer center of the element's rectangle, e.g. x=10, width=101 gives x=60.
	                Point tapPt = new Point(oRect.x + oRect.width / 2, oRect.y + oRect.height / 2);
	                //replace the tap path to use coordinates
	                tapAction.convertToPreciseTap(tapPt);
                }
            }
        }

        // Fallback: when the gesture fails, refresh the page source during playback and tap the
        // center of the element found there.
        if (!executeTap(ts, tapAction, conditional, driver)) {
            // try to tap on the target again

            // check for surrounding whitespace
            if (!parameter.getValue().equals(parameter.getValue().trim())) {
                WebElementNode.LOGGER.debug("Tap trim is not equal:'" + parameter.getValue() + "'");
            }

            // get the tap action path
            String path = tapAction.getTargetPath();

            // While recording, the stored descriptor is left as is; only playback fetches a fresh
            // page source.
            if (!webElementNode.isRecording_()) {
                webElementNode.setJsonScreenDescriptor(driver.getPageSource());
            }

            // translate to appropriate player path
            if (driver.isPerfecto() && !PerfectoHelper.isPerfectoXpath(path)) {
                // translate path as needed
                path = PerfectoTranslator.translateToPerfectoPlayback(path, (PerfectoMobileSession) driver, webElementNode.getJsonScreenDescriptor(),
                    webElementNode.getRecordedScreenDescriptor());
            }

            // locate the element
            UITarget uiTarget = UITargetUtils.locateUITargetFromPath(path,  webElementNode.getJsonScreenDescriptor());

            if (uiTarget != null) {
            	Rectangle oRect = uiTarget.getRect();
            	// center tap point
                Point tapPt = new Point(oRect.x + oRect.width / 2, oRect.y + oRect.height / 2);

                HashMap<String, Double> args = new HashMap<String, Double>();
                args.put("x", tapPt.getX());
                args.put("y", tapPt.getY());
                driver.executeScript("mobile: tap", args);
    
            	// Returns a message with the tapped coordinates; a null return means the element
            	// was missing and the failure has already been reported.
            	return ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.75", tapPt.x, tapPt.y);
            }

            webElementNode.failWithMissingElement(ts, action);
            return null;
        }
        return ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.76", action);
    }

    /**
     * Long tap the target of the recorded long tap action; if that fails, long tap the center of the element located in the current screen.
     * @param ts
     * @param driver
     * @param parameter
     * @param conditional
     * @param screenshotRect
     * @return the result message, or null if the element could not be found
     */
    String longtap(TestExec ts, MobileSession driver, Parameter parameter, boolean conditional, Rectangle screenshotRect) {

        // get the tap action
        String action = parameter.getValue().trim();
        // Unlike tap, the long tap action string is trimmed before parsing.
        LongTap longTapAction = LongTap.fromActionString(action);


        // augment recorded XPaths to become Perfecto XPaths
        if (driver.augmentXPaths() && driver.isPerfecto() && !webElementNode.isRecording_()) {
            longTapAction.translateToPerfecto((PerfectoMobileSession) driver, webElementNode.getJsonScreenDescriptor(),
                webElementNode.getRecordedScreenDescriptor());
        }
        
        // iOS PhoneGap playback refreshes the page source before the long tap, not only after a
        // failure.
        if (!webElementNode.isRecording_() && longTapAction.getTargetPath() != null && driver.isIOS() && 
                driver.isPhonegap()) {
        	//get fresh dom for long tap on phonegap                	
        	webElementNode.setJsonScreenDescriptor(driver.getPageSource());                	
        }

        if (!executeTap(ts, longTapAction, conditional, driver)) {
            if (!webElementNode.isRecording_()) {
                webElementNode.setJsonScreenDescriptor(driver.getPageSource());
            }
            String path = longTapAction.getTargetPath();
            UITarget uiTarget = UITargetUtils.locateUITargetFromPath(path, webElementNode.getJsonScreenDescriptor());

            if (uiTarget != null) {
            	Rectangle oRect = uiTarget.getRect();
            	//center tap point
            	Point tapPt = new Point(oRect.x + oRect.width / 2, oRect.y + oRect.height / 2);

        		HashMap<String, Double> args = new HashMap<String, Double>();
                args.put("x", tapPt.getX());
                args.put("y", tapPt.getY());
                // The recorded duration is passed with the coordinates so the same mobile: tap
                // script performs a long tap.
                args.put("duration", longTapAction.getTapDuration());
                driver.executeScript("mobile: tap", args);
        		
                return ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.92", tapPt.x, tapPt.y);
        	}

            webElementNode.failWithMissingElement(ts, action);
            return null;
        }
        return ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.93", action);
    }

    /**
     * Attempt to execute the gesture.
     * 
     * @param ts
     * @param tapAction
     * @param conditional
     * @param driver
     * @return true if the gesture was executed or is conditional, otherwise false
     */
    private boolean executeTap(TestExec ts, com.obvelor.lisa.mobile.appium.gestures.Tap tapAction, boolean conditional, MobileSession driver) {

        int maxTries = conditional ? 2 : 1;
        boolean success = false;
        // With conditional set the loop makes up to two attempts, otherwise one; the
        // post-decrement means maxTries already counts the attempts left when the catch runs.
        while (!success && maxTries-- > 0) {
            try {
                driver.makeTargetVisible(webElementNode.getGestureContext(), tapAction.getTargetPath());

                // The pending next target is handed over once and then cleared, so it applies to a
                // single attempt only; a retry runs without it.
                tapAction.setTargetElement(webElementNode.getNextTarget());
                webElementNode.clearNextTarget();

                tapAction.execute(ts, driver, webElementNode.getScreenshotRect(), webElementNode.getJsonScreenDescriptor(),
                    webElementNode.getRecordedScreenDescriptor());
                success = true;
            } catch (ElementNotVisibleException | IllegalArgumentException ex) {
                LOGGER.warn("Caught " + ex.getClass() + ":" + ex.getMessage() + " in executeTap", ex);
                // The one-second pause happens only when another attempt remains, so the last
                // failure returns without delay.
                if (driver.isAppium() && conditional && maxTries > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable ex2) {
                    }
                }
            }
        }
        // A conditional gesture reports success even when every attempt failed, so callers never
        // fall back to the coordinate tap for conditional steps.
        return success || conditional;

    }

}
