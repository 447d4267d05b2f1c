/*
 * Dismisses the on-screen keyboard. On native iOS (not PhoneGap) it taps the keyboard's localized
 * Done button through a script, and elsewhere it calls the driver's hideKeyboard. It has no anchor
 * point and always returns null.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HideKeyboard extends ExecutableGesture {

	static final Log LOGGER = LogFactory.getLog(HideKeyboard.class);

	public HideKeyboard() {
		super(null);
	}

	@Override
	public Object execute(MobileSession driver, GestureContext context) {
		// Every exception is caught, so a failed dismissal never reaches the caller.
		try {
			if (driver.isIOS() && !driver.isPhonegap()) {
				// ios native
				String doneButton = ModuleMobile.resources.get("autogen.mobile.appium.Keyboard.Done.str", new String[0]);
				((MobileWebDriver) driver.getInnerWebDriver()).executeScript("target.frontMostApp().keyboard().buttons()[\"" + doneButton + "\"].tap()", new Object[0]);
			} else {
				((MobileWebDriver) driver.getInnerWebDriver()).hideKeyboard();
			}
		} catch (Exception x) {
			// errors are not logged for android devices
			if (!driver.isAndroid()) {
				LOGGER.error(x);
			}
		}
		return null;
	}

	@Override
	public String getActionString() {
		// No verb in fromVerbAction maps to this class, so the empty string is never parsed back.
		return "";
	}

	@Override
	public String getActionVerb() {
		throw new NotImplementedException();
	}
}
