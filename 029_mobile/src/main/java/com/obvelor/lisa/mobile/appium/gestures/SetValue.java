/*
 * Represents a recorded step that writes a value into an element found by path, and replays that
 * step on a session. fromActionString rebuilds the step from the "path=...,value=..." text that
 * getActionString produces. execute turns the path into a locator and finds the element. It then
 * sets the value by a method chosen for the session kind and returns the element's text
 * afterwards.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.XPathHelper;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.perfecto.PerfectoHelper;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.utils.ActionUtils;

import java.awt.Point;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class SetValue extends ExecutableGesture {
	private static final String PATH_KEY = "path";
	private static final String VALUE_KEY = "value";
	private String path;
	private String value;

	public SetValue(String path, String value) {
		// No screen point is involved because the gesture is addressed by path alone, so the
		// midpoint is fixed at the origin.
		super(new Point(0, 0));
		this.path = path;
		this.value = value;
	}

	@Override
	public String getActionString() {
		return "path=" + path + "," + VALUE_KEY + "=" + value;
	}

	@Override
	public String getActionVerb() {
		return "SetValue";
	}

	@Override
	public String getTargetPath() {
		return this.path;
	}

	@Override
	public void setTargetPath(String path) {
		this.path = path;
	}

	public String getValue() {
		return this.value;
	}

	public static SetValue fromActionString(String action) {
		// The keys match those written by getActionString, so "path=//x,value=abc" yields path
		// "//x" and value "abc".
		Map<String, String> params = ActionUtils.parseParams(action, PATH_KEY,
				VALUE_KEY);
		String path = params.get(PATH_KEY);
		String value = params.get(VALUE_KEY);
		return new SetValue(path, value);
	}

	@Override
	public Object execute(MobileSession driver, GestureContext context) {
		Object o = null;
		if (driver.isPerfecto()) {
			o = PerfectoHelper.decideHowToFindInPerfecto(getTargetPath(),
					(PerfectoMobileSession) driver);
		} else {
			o = XPathHelper.decideHowToFind(getTargetPath());
		}
		WebElement target = driver.findElement((By) o);
		if (target == null)
			return null;

		// Mixed mode is tested first, so a session that is both mixed and Perfecto types the value
		// with sendKeys rather than using the Perfecto setter.
		if(driver.isMixedMode() || driver.isPerfecto()) {
			if(driver.isMixedMode()) {
				target.sendKeys(value);
			} else {
				((PerfectoMobileSession) driver).setElementValue(target, value);
			}
			String text = target.getText();
			return text;
		}
		
		if(driver.isIOS() && target.getTagName().equals("UIAPickerWheel")) { // picker wheels are set by typing
			target.sendKeys(value);
			String text = target.getText();
			return text;
		}
		driver.setElementValue(target, value);
		String text = target.getText();
		return text;
	}

}
