/*
 * Turns recorded gestures into Parameter entries whose key is a Verb name and whose value is that
 * verb's action string. The screen-based builders read the session's cached screen bounds to get a
 * midpoint that goes into the action, and drag times in milliseconds become seconds. setValue
 * chooses between SendKeys and SetValue from the target type and session flags.
 */
package com.obvelor.lisa.mobile.gestures;

import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.SwipeElement;
import com.obvelor.lisa.mobile.appium.gestures.SwipeScreen;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.recorder.IMobileRecorder;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Parameter;

import java.awt.Point;
import java.awt.Rectangle;

public class GestureBuilder {
	
	public static Parameter mouseDrag(IMobileRecorder recorder, Point begin, Point end, long dragTimeMillis) throws LisaException {
		Parameter result = null;
		MobileSession driver = recorder.getDriver();
		Rectangle screenBounds = driver.getCachedScreenXml().getRootBounds();
		// Halves are truncated, e.g. bounds of 375x667 give a midpoint of (187, 333).
		Point midpoint = new Point((int) (screenBounds.width/2.0), (int) (screenBounds.height/2.0));
		if (driver.isMixedMode()) {
			UITarget browserTarget = null;
			if (browserTarget != null) {
				SwipeElement swipe = new SwipeElement(browserTarget, begin, end, dragTimeMillis/1000.0);
				result = new Parameter(Verb.SwipeElement.toString(), swipe.getActionString());
			} else {
				// In mixed mode both points go through the inner web driver's screen tracker
				// before the swipe is built; the inner driver must be a MobileWebDriver or the
				// cast throws.
				Point beginadj = ((MobileWebDriver)driver.getInnerWebDriver()).getScreenTracker().convertFrameToScreen(begin);
				Point endadj = ((MobileWebDriver)driver.getInnerWebDriver()).getScreenTracker().convertFrameToScreen(end);
				SwipeScreen swipe = new SwipeScreen(beginadj, endadj, midpoint, dragTimeMillis/1000.0);
				result = new Parameter(Verb.SwipeScreen.toString(), swipe.getActionString());
			}
		} else { 
			// e.g. a 500 ms drag becomes a 0.5 second swipe.
			SwipeScreen swipe = new SwipeScreen(begin, end, midpoint, dragTimeMillis/1000.0);
			result = new Parameter(Verb.SwipeScreen.toString(), swipe.getActionString());
		}
		return result;
	}
	
	public static Parameter tap(String xpath) {
		// The xpath is wrapped as xpath(...) here, whereas setValue puts it into the value bare.
		return new Parameter(Verb.TapElement.toString(), "path=xpath("+xpath+")");
	}

	public static Parameter tap(IMobileRecorder recorder, int x, int y) throws LisaException {
		MobileSession driver = recorder.getDriver();
		Rectangle screenBounds = driver.getCachedScreenXml().getRootBounds();
		Point midpoint = new Point((int) (screenBounds.width/2.0), (int) (screenBounds.height/2.0));
		Point tapPt = new Point(x,y);
		// Example: tapping (100, 200) on a 375x667 screen gives ptap=100,200,187,333.
		return new Parameter(Verb.PreciseTap.toString(), "ptap="+tapPt.x+","+tapPt.y+","+midpoint.x+","+midpoint.y);
	}
	
	public static Parameter setValue(IMobileRecorder recorder, String targetType, String xpath, String value) throws LisaException {
		String verbValue = "path="+xpath+","+"value="+value;
		Verb verb = Verb.SetValue;
		
		// A null targetType throws NullPointerException from the string switch; the listed
		// text-entry types always get SendKeys, and every other type depends on the two session
		// flags below.
		switch (targetType) {
		case "UIAPickerWheel":
		case "UIASlider":
		case "textfield":
		case "secure":
			verb = Verb.SendKeys;
			break;
		case "timepicker":
		case "textview":
		default:
			MobileSession driver = recorder.getDriver();
			if (driver.isPhonegap() || driver.isPerfecto()) {
				verb = Verb.SendKeys;
			} else {
				verb = Verb.SetValue;
			}
			break;
		}
		return new Parameter(verb.toString(), verbValue);
	}
	
}
