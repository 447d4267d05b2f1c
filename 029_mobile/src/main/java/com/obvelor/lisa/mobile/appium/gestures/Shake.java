/*
 * Replays a device shake; the gesture carries no coordinates, so only the screen size appears in
 * its action string.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import java.awt.Point;
import java.awt.Rectangle;

import org.openqa.selenium.JavascriptExecutor;

public class Shake extends Gesture {

	public Shake(Point midway) {
		super(midway);
	}

	public static Shake fromActionString(String action) {
		// The action text is ignored, since a shake has nothing to restore.
		return new Shake(new Point(0, 0));
	}

	@Override
	public String getActionString() {
		return String.format("screen=(%d,%d)",
				this.getScreen().width, this.getScreen().height);
	}

	public void execute(JavascriptExecutor js, Rectangle screen) {
		// The executor must be a MobileSession whose inner driver is a MobileWebDriver, or the
		// casts fail.
		MobileWebDriver wd = (MobileWebDriver) ((MobileSession)js).getInnerWebDriver();
		wd.shake();
	}

	@Override
	public String getActionVerb() {
		return Verb.Shake.toString();
	}

	@Override
	public String getActionDescription() {
		return "Shake";
	}

}
