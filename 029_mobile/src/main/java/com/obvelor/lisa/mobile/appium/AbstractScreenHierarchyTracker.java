/*
 * Tracks which embedded web view of a mixed native/web app screen is active and switches the
 * driver between native and web contexts to match. The static factory picks a platform subclass
 * from the driver's capabilities, and subclasses supply the context switching and page-source
 * calls. All the stateful public methods synchronize on the instance, because the active browser
 * name and the web view table are read and changed together. A web view becomes active either by
 * name or by a point hit test, and its screen JSON is then fetched once and cached in its wrapper.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import java.awt.Point;
import java.util.Dictionary;
import java.util.Enumeration;

import org.openqa.selenium.remote.DesiredCapabilities;

public abstract class AbstractScreenHierarchyTracker
{
	public enum Mode
	{
		NATIVE_MODE,
		WEB_MODE
	}

	protected String activeBrowser_;

	protected MobileWebDriver driver_;

	protected String activeSrc_ = null;

	protected Dictionary<String, WebViewWrapper> webViews_;

	AbstractScreenHierarchyTracker(MobileWebDriver driver)
	{
		driver_ = driver;
	}

	/**
	 * Leaves the web context of a different, previously active view before entering the new one;
	 * selecting the same name again skips the native switch but still calls goWeb.
	 */
	public synchronized void setActiveBrowser_(String name)
	{
		if ((this.activeBrowser_ != null) && (!this.activeBrowser_.equals(name)))
			goNative();
		this.activeBrowser_ = name;
		goWeb();
	}

	public synchronized String getActiveBrowser()
	{
		return this.activeBrowser_;
	}

	public abstract String getPageSource();

	/**
	 * Returns null when the driver has no capabilities or is in neither mixed mode, so callers
	 * must handle a missing tracker.
	 */
	public static AbstractScreenHierarchyTracker make(MobileWebDriver driver)
	{
		DesiredCapabilities caps = (DesiredCapabilities) driver.getCapabilities();
		if (caps == null) {
			return null;
		}
		if (MobileWebDriver.isSelendroidMixedMode(caps))
			return new SelendroidScreenHierarchyTracker(driver);
		if (MobileWebDriver.isIOSMixedMode(caps)) {
			return new IOSScreenHierarchyTracker(driver);
		}
		return null;
	}

	public abstract void Reset();

	public abstract void goNative();

	public abstract void goWeb(String paramString);

	public abstract void goWeb();

	/**
	 * Unknown names give null; otherwise the view's XPath and rectangle are copied into a fresh
	 * target.
	 */
	public synchronized UITarget browserTarget(String browser)
	{
		WebViewWrapper wrapper = this.webViews_.get(browser);
		if (wrapper == null) {
			return null;
		}

		UITarget target = new UITarget();
		target.setXpath(wrapper.viewXPath_);
		target.setRect(wrapper.rect_);
		return target;
	}

	/**
	 * The first shown view containing the point wins, in the dictionary's enumeration order; a
	 * miss switches to native but leaves activeBrowser_ unchanged.
	 */
	public synchronized boolean isOverWebview(Point point)
	{
		Enumeration<WebViewWrapper> itWrappers = this.webViews_.elements();
		while (itWrappers.hasMoreElements()) {
			WebViewWrapper view = itWrappers.nextElement();
			if ((view.isShown()) && (view.containsPoint(point))) {
				if ((this.activeBrowser_ != null) && (!this.activeBrowser_.equals(view.viewName_))) {
					goNative();
				}
				this.activeBrowser_ = view.viewName_;
				return true;
			}
		}
		goNative();
		return false;
	}

	/**
	 * The JSON is fetched only while the wrapper's cached copy is null; goWeb must run first so
	 * the page source is read from the web context.
	 */
	public synchronized String getActiveBrowserScreenJson() {
		if (this.activeBrowser_ == null) {
			return null;
		}
		WebViewWrapper activeWrapper = this.webViews_.get(this.activeBrowser_);
		if (activeWrapper.getScreenJson() == null) {
			goWeb();
			activeWrapper.setScreenJson(activeWrapper.getPageSource(this.driver_));
		}

		return activeWrapper.getScreenJson();
	}

	/**
	 * Delegates to the static converter, so no tracker state is used.
	 */
	public synchronized Point convertFrameToScreen(Point point) {
		return SelendroidPageSrcConverter.convertFrameToScreen(point);
	}

}
