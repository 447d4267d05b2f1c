package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.UITargetUtils;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Locale;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Keyboard;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.RemoteWebElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Performs "sendKeys" operation, typing a value into the target element.
 * 
 */
public class SendKeys extends ExecutableGesture {

	private static final String PATH_KEY = "path";
	private static final String VALUE_KEY = "value";

	private String path;
	private String value;

	/**
	 * Constructor.
	 *
	 * @param path the path
	 * @param value the value
	 */
	public SendKeys(String path, String value) {
		super(new Point(0, 0));
		// Goes through setTargetPath so a null path is stored as an empty string.
		setTargetPath(path);
		this.value = value;
	}

	@Override
	public String getActionString() {
		// With no path the action string is the bare value, which fromActionString reads back in
		// the same form.
		if (StringUtils.isEmpty(path)) {
			return value;
		} else {
			return PATH_KEY + "=" + path + "," + VALUE_KEY + "=" + value;
		}
	}

	@Override
	public String getActionVerb() {
		return "SendKeys";
	}

	@Override
	public String getTargetPath() {
		return path;
	}

	@Override
	public void setTargetPath(String path) {
		this.path = path == null ? "" : path;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Creates specified class instance from specified action string.
	 * 
	 * @param action the String action
	 * @return the Gesture.
	 */
	public static SendKeys fromActionString(String action) {
		Map<String, String> params = ActionUtils.parseParams(action, PATH_KEY, VALUE_KEY);
		String path = params.get(PATH_KEY);
		String value = params.get(VALUE_KEY);
		// Without a path key the whole action string is used as the value.
		if (path == null) {
			value = action;
		}
		SendKeys gesture = new SendKeys(path, value);
		return gesture;
	}

	@Override
	public Object execute(MobileSession driver, GestureContext context) {
		if (driver.isPerfecto()) {
			Parameter parameter = new Parameter(getActionVerb(), getActionString());
			// Perfecto sessions take the whole action in their own call and skip the steps below.
			return ((PerfectoMobileSession) driver).sendKeys((PerfectoMobileSession) driver, context.getLastTarget(), parameter,
					context.getPageSource(), context.getRecordedPageSource());
		} else {

			// Needs either a target from an earlier step or a path of its own.
			if (context.getLastTarget() == null && StringUtils.isEmpty(path)) {
				throw new IllegalStateException(ModuleMobile.resources.get("autogen.mobile.appium.WebElementNode.str.16"));
			}
			WebElement target = context.getLastTarget();
			if (!StringUtils.isEmpty(path)) {
				// Parse path using xPath parsing
				if (driver.augmentXPaths() && Appium.isVersion1x(driver.getAppiumVersion())) {
					// Maps the recorded path onto the current page source before the lookup.
					path = UITargetUtils.getCurrentUITargetPath(path, context.getRecordedPageSource(), context.getPageSource());
				}
				target = MobileWebDriver.getWaitWebElement(driver.getInnerWebDriver(), path);
			}
			if (target != null) {
				Rectangle webViewBounds = null;
				if (driver.isSelendroid()) {
					webViewBounds = driver.getWebViewBounds();
					// Requery the element
					if (!StringUtils.isEmpty(path)) {
						target = MobileWebDriver.getWaitWebElement(driver.getInnerWebDriver(), path);
					}
				}
				if (driver.isIOS() && !driver.isPhonegap() && !driver.isMixedMode() && !driver.isPhonegapAppium()) {
					iosGiveTargetFocus(driver, context, (RemoteWebElement) target);
				}
				
				// Get whether the current field has a value in it.  If so, it needs to be cleared.
				String currentValue = target.getText();
				// Phonegap fields are always cleared, even when their text reads empty.
				if (!currentValue.isEmpty() || driver.isPhonegap()) {
					// Non-iOS, Phonegap and mixed-mode fields are cleared through the element;
					// native iOS deletes key by key.
					if (driver.isIOS() != true || driver.isPhonegap() || driver.isMixedMode()) {
						boolean isAndroid = driver.isAndroid();
						int currSize = currentValue.length();
						int newSize = 0;
						UITarget tfTarget = null;
						// If on android, see if possible to locate the target using the recorded xpath
						if (driver.augmentXPaths() && isAndroid) {
							tfTarget = UITargetUtils.locateUITargetFromPath(path, context.getPageSource());
							if (tfTarget != null && StrUtil.isNotEmpty(tfTarget.getXpath()) && Appium.isVersion1x(driver.getAppiumVersion())) {
								path = "xpath(" + tfTarget.getXpath() + ")";
								path = UITargetUtils.getCurrentUITargetPath(path, context.getRecordedPageSource(), context.getPageSource());
							}
						}
						// On Android clearing repeats until the field is empty or the length stays
						// the same three times in a row; on other platforms clear runs once.
						int failCount = 0;
						do {
							try {
								target.clear();
							} catch (Exception xx) {
								// Ignore clear failures
							}
							// On android the element is reacquired after every clear.
							if (isAndroid) {
								if (!StringUtils.isEmpty(path)) {
									target = MobileWebDriver.getWaitWebElement(driver.getInnerWebDriver(), path);
								}
								if (target == null) {
									// If the target field can no longer be found, just exit early.
									break;
								}
								currentValue =  target.getText();
								newSize = currentValue.length();
								if (newSize == currSize) {
									// Stop once repeated clears leave the size unchanged.
									if (failCount++ > 1) {
										newSize = 0;
									}
								} else {
									currSize = newSize;
									failCount = 0;
								}
							}
						} while (isAndroid && newSize > 0);
					} else {
						iosDeleteTargetValue(driver, currentValue);
					}
				}
				boolean keysSent = false;
				// Native iOS types through the on-screen keyboard script instead of element
				// sendKeys.
				if (driver.isIOS() && !driver.isPhonegap() && !driver.isPhonegapAppium() && !driver.isMixedMode()) {
					if (!driver.augmentXPaths()) {
						// The xpath parse is not being used, so type the value with the typeString javascript method.
						EnterIOSTextWithKeyboard(driver, context, target, value);
						keysSent = true;
					} else {
						// Since the xpath parse is being used, see if it is necessary to use it to find the current target.
						UITarget uiTarget = UITargetUtils.locateUITargetFromPath(path, context.getPageSource());
						// If recorded xpath does not match,
						// try to locate the target using the screen position.
						if (uiTarget == null) {
							org.openqa.selenium.Point location = target.getLocation();
							// A location of (0,0) is treated as unknown and not used for lookup.
							if (location != null && (location.x != 0 || location.y != 0)) {
								uiTarget = UITargetUtils.locateUITargetFromScreenshotPosition(
										new java.awt.Point(location.x, location.y), context.getPageSource(), null,
										((MobileWebDriver) driver.getInnerWebDriver()).getScreenTracker());
							}
						}
						if (uiTarget != null) {
							EnterIOSTextWithKeyboard(driver, context, target, value);
							keysSent = true;
						}
					}
				}
				// Falls back to element sendKeys whenever the keyboard script was not used.
				if (!keysSent) {
					try {
						target.sendKeys(value);
						if (webViewBounds != null && driver.isSelendroid()) {
							Rectangle newBounds = driver.getWebViewBounds();
							if (newBounds != null) {
								if (newBounds.height != webViewBounds.height) {
									// The web view changed size, go back to dismiss the keyboard.
									driver.back();
								}
							}
						}
					} catch (Exception ex) {
						if (driver.isIOS()) {
							typeKeyboard(driver);
						} else {
							// On failure off iOS, retries once using the element found from the
							// recorded xpath.
							UITarget uiTarget = null;
							uiTarget = UITargetUtils.locateUITargetFromPath(path, context.getPageSource());
							if (uiTarget == null) {
								// Nothing to retry on, so the step fails as a missing element.
								return null;
							}
							path = uiTarget.getXpath();
							if (path != null) {
								path = "xpath(" + path + ")";
								if (driver.augmentXPaths()) {
									if (Appium.isVersion1x(driver.getAppiumVersion())) {
										path = UITargetUtils.getCurrentUITargetPath(path, context.getRecordedPageSource(), context.getPageSource());
									}
								}
								target = MobileWebDriver.getWaitWebElement(driver.getInnerWebDriver(), path);
								if (target != null) {
									target.sendKeys(value);
								}
							}
						}
					}
				}
				return target;
			}
			return null;
		}
	}

	void EnterIOSTextWithKeyboard(MobileSession driver, GestureContext context, WebElement target, String keys) {
		// Escape the value so it stays inside the single-quoted script string
		String escapedKeys = keys == null ? null : keys.replace("\\", "\\\\").replace("'", "\\'");
		// Types with a delay of 0.08 seconds between keys after a 1 second pause.
		String script = String.format(Locale.ROOT, "target.delay(1);target.frontMostApp()." + "keyboard().setInterKeyDelay(%f);" + "target.frontMostApp()."
				+ "keyboard().typeString('%s');", 0.08f, escapedKeys);
		driver.executeScript(script);
	}

	void typeKeyboard(MobileSession driver) {
		Keyboard keyboard = ((RemoteWebDriver) driver.getInnerWebDriver()).getKeyboard();
		if (keyboard != null) {
			keyboard.sendKeys(value);
		}
	}

	/**
	 * Checks to see if a visible iOS keyboard is present in the page source.
	 * 
	 * @param driver the driver
	 * @return true, if is ios keyboard visible
	 */
	public static boolean isIosKeyboardVisible(MobileSession driver) {
		boolean keyboardVisible = false;
		try {
			final String currentPageSource = driver.getInnerWebDriver().getPageSource();
			// Parses the XML only when the keyboard tag is present at all.
			if (currentPageSource.contains("UIAKeyboard")) {
				Document doc = XMLUtils.openXMLDocFromStrBuffer(currentPageSource, false);
				final NodeList keyboards = doc.getElementsByTagName("UIAKeyboard");
				for (int i = 0; i < keyboards.getLength(); i++) {
					// A keyboard counts as visible unless its visible attribute is "false"; a
					// missing attribute counts as visible.
					if (!"false".equalsIgnoreCase(((Element) keyboards.item(i)).getAttribute("visible"))) {
						keyboardVisible = true;
						break;
					}
				}
			}
		} catch (Throwable t) {
			// Treat page source failures as no keyboard
			keyboardVisible = false;
		}
		return keyboardVisible;
	}

	/**
	 * Method to check whether an iOS target has focus.
	 * 
	 * @param driver the driver
	 * @param target the target
	 * @return true, if successful
	 */
	public static boolean iosTargetHasFocus(MobileSession driver, RemoteWebElement target) {
		boolean hasFocus = false;
		try {
			String id = target.getId();
			Object result = driver.executeScript("au.getElement('" + id + "').hasKeyboardFocus();");
			// The script result counts as focus only when it reads "1".
			hasFocus = String.valueOf(result).equals("1");
		} catch (Throwable t) {
			// Error checking for focus
			LOGGER.error("iosTargetHasFocus failed", t);
		}
		return hasFocus;
	}

	/**
	 * Delete target value.
	 * 
	 * @param driver the driver
	 * @param value the value
	 */
	public static void iosDeleteTargetValue(MobileSession driver, String value) {

		// Get the delete key so that the field being updated can be deleted
		try {
			RemoteWebElement deleteKey = (RemoteWebElement) driver.findElement(By.xpath("//UIAKey[@label=\'Delete\']"));
			String id = deleteKey.getId();
			StringBuffer script = new StringBuffer("var e = au.getElement('" + id + "');");
			// Taps Delete once per character of the current value, so a 5-character value gives 5
			// taps.
			for (int i = 0; i < value.length(); i++) {
				script.append("e.tap();");
			}
			driver.executeScript(script.toString());
		} catch (Throwable t) {
			// Error deleting the value
			LOGGER.error("iosTargetHasFocus failed", t);
		}
	}

	/**
	 * Give ios target focus.
	 * 
	 * @param driver the driver
	 * @param target the target
	 */
	public void iosGiveTargetFocus(final MobileSession driver, final GestureContext context, final RemoteWebElement target) {
		// Taps the path only when the element does not already have keyboard focus; tap errors are
		// logged and typing goes on.
		if (!iosTargetHasFocus(driver, target)) {
			try {
				// Tap the target to give it focus
				Tap tap = new Tap(this.path);
				tap.execute(driver, context);
			} catch (Throwable t) {
				LOGGER.error("Failed to tap target", t);
			}
		}
	}

}
