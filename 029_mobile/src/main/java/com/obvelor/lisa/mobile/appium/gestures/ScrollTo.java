/*
 * Scrolls the screen until a target element, given by its path, is reached, through the `mobile:
 * scrollTo` script command. The action string is simply `element=` followed by the path, and
 * `fromActionString` reads it back the same way. On Android, `execute` looks in the page-source
 * XML for a scrollable parent of the target and, when it finds one, sends that parent's id
 * instead. It prefers the XML already held by the gesture context over fetching it anew.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.XPathHelper;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import java.awt.Point;
import java.util.HashMap;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.remote.RemoteWebElement;
import org.xml.sax.SAXException;

/**
 * Scrolls to a target element.
 */
public class ScrollTo extends Gesture {

	private String targetPath_;

	/**
	 * Constructor
	 * @param target 
	 */
	public ScrollTo(UITarget target) {
		// A scroll has no touch point of its own, so the superclass gets the origin.
		super(new Point(0, 0));
		targetPath_ = target.getTarget();
	}

	/**
	 * Constructor
	 * @param targetPath
	 */
	public ScrollTo(String targetPath) {
		super(new Point(0, 0));
		targetPath_ = targetPath;
	}

	/**
	 * Factory method creates Gesture instance from declaration
	 * 
	 * @param action declaration
	 * @return ScrollTo instance , null if invalid params
	 */
	public static ScrollTo fromActionString(String action) {
		
		if (action != null && action.contains("element=")) {
			try {
				// Everything after the first `element=` is taken as the path, so commas or further
				// `=` signs in it are kept.
				String targetPath = action.substring(action.indexOf("element=") + "element=".length());
				return new ScrollTo(targetPath);
			} catch (Exception ex) {
				// thrown if unparseable - fall through
			}
		}
		// A null action or one without the `element=` marker gives no gesture.
		return null;
	}

	@Override
	public String getActionString() {
		return String.format("element=%s", targetPath_);
	}

	/**
	 * Scrolls to the target element, on Android to its scrollable parent if one is found.
	 */
	public void execute(JavascriptExecutor js, GestureContext context) {
		// The executor must be a `MobileSession`. If the element cannot be found, nothing is sent.
		RemoteWebElement target = (RemoteWebElement) MobileWebDriver.getWaitWebElement(((MobileSession) js).getInnerWebDriver(), targetPath_);
		if (target != null) {

			HashMap<String, String> args = new HashMap<String, String>();
			String id = target.getId();
			args.put("element", id);
			// On android, scroll to the scrollable parent of the target element
			String text = target.getText();
			// The element's visible text is always sent along with its id.
			args.put("text", text);
			MobileSession session = (MobileSession) js;
			if (session.isAndroid()) {
				String xmlPageSource = context.getXmlPageSource();
				if (xmlPageSource == null) {
					// When the context holds no XML, the session's current page source is fetched
					// instead.
					xmlPageSource = session.getPageSourceAsXml();
				}
				ScreenXml screenXml = null;
				try {
					screenXml = new ScreenXml(xmlPageSource);
				} catch (SAXException e) {
					// A parse failure is only logged, and the scroll then uses the target's own
					// id.
					LOGGER.error(e.getMessage(), e);
				}
				if (screenXml != null) {
					// If no scrollable parent is found, or it cannot be located on screen, the
					// `element` argument keeps the target's id.
					String newXPath = screenXml.findScrollableParentXPath(targetPath_);
					if (newXPath != null) {
						RemoteWebElement targetParent = (RemoteWebElement) MobileWebDriver.getWaitWebElement(((MobileSession) js).getInnerWebDriver(), newXPath);
						if (targetParent != null) {
							id = targetParent.getId();
							args.put("element", id);
						}
					}
				}
			}
			js.executeScript("mobile: scrollTo", new Object[] { args });
		}
	}

	/**
	 * @see com.obvelor.lisa.mobile.appium.gestures.Gesture#getActionVerb()
	 */
	@Override
	public String getActionVerb() {
		// This gesture has no verb, so null is returned.
		return null;
	}

	/**
	 * @see com.obvelor.lisa.mobile.appium.gestures.Gesture#getTargetPath()
	 */
	@Override
	public String getTargetPath() {
		return targetPath_;
	}

	/**
	 * @see com.obvelor.lisa.mobile.appium.gestures.Gesture#setTargetPath(java.lang.String)
	 */
	@Override
	public void setTargetPath(String targetPath) {
		targetPath_ = targetPath;
	}

	/**
	 * @see com.obvelor.lisa.mobile.appium.gestures.Gesture#getActionDescription()
	 */
	@Override
	public String getActionDescription() {
		String descr = "Scroll To Element";
		// The description quotes the name taken from the path when there is one, and otherwise the
		// whole path.
		String targetName = XPathHelper.getName(targetPath_);
		if (targetName != null && targetName.length() > 0) {
			descr += " '" + targetName + "'";
		} else {
			descr += " '" + targetPath_ + "'";
		}
		return descr;
	}

}
