/*
 * Drives an app on a Perfecto cloud device through the Perfecto Selenium client. Connecting
 * uploads the local app file, opens the device with retries, installs the app and opens a native
 * driver, plus a DOM driver when the phonegap flag is set. That flag then decides most behaviour:
 * which driver finds elements, whether page source comes from PerfectoHelper or from the native
 * XML, and whether touch points are doubled for retina models. Taps, long taps, swipes and key
 * entry locate targets through getWaitWebElement, which throws IllegalArgumentException when
 * nothing is found; callers rethrow that and swallow other failures or fall back on them. A
 * connection must succeed first, since these calls use device_ and the drivers it sets up.
 */
package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.SelendroidJson2Xml;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.perfectomobile.selenium.MobileCoordinates;
import com.perfectomobile.selenium.MobileDriver;
import com.perfectomobile.selenium.api.IMobileDevice;
import com.perfectomobile.selenium.api.IMobileWebDriver;
import com.perfectomobile.selenium.by.ByMobile;
import com.perfectomobile.selenium.options.MobileDeviceOpenOptions;
import com.perfectomobile.selenium.options.MobileDeviceProperty;
import com.perfectomobile.selenium.options.MobileKeyboardDisplayMode;
import com.perfectomobile.selenium.options.touch.MobileTouchOperation;
import com.perfectomobile.selenium.options.touch.MobileTouchOptions;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;

public class PerfectoMobileSession extends MobileSession {

	/**
	 * Runs the connection inside the GUI processing dialog; doCallback ignores its argument and
	 * calls the enclosing session's subConnectImpl.
	 */
	class Callback implements ProcessingCallback {

		private final ProgressCallback pcb;
		private final String cloud_;
		private final PerfectoMobileSession session_;

		Callback(final PerfectoMobileSession session, final String cloud, final ProgressCallback progressCallback) {
			session_ = session;
			cloud_ = cloud;
			pcb = progressCallback;
		}

		@Override
		public void doCallback(final Object o) throws Throwable {
			subConnectImpl();
		}
	}

	private static final Log logger = LogFactory.getLog(PerfectoMobileSession.class);

	/**
	 * Key returned by uploading the app file; installApplication uses it to install that upload on
	 * the device.
	 */
	private String repositoryKey;

	/**
	 * Property values fetched once per key by getCachedProp; a stored null reads the same as a
	 * missing entry, so a null value is fetched again on the next call.
	 */
	private Map<MobileDeviceProperty, String> cachedDeviceProperties = new HashMap<MobileDeviceProperty, String>();

	/**
	 * nativeDriver_ is set on every successful connect, webDriver_ only in phonegap mode, where
	 * getInnerWebDriver returns it instead.
	 */
	private IMobileWebDriver nativeDriver_, webDriver_;

	/**
	 * Set by subConnectImpl and reset to null when connecting fails after the device was found;
	 * close() cleans it up only when it is non-null.
	 */
	IMobileDevice device_;

	String jsonCaptureScript_ = null;

	String pgsrcScriptRepositoryKey = null;

	/**
	 * Cache for getNativePageSource; it is private and assigned only there, so once filled it is
	 * returned for the rest of the session.
	 */
	private String nativePageSrc_ = null;

	/**
	 * Only records settings and logs them; no cloud connection is made until subConnect. The
	 * password goes to the superclass but is not among the logged entries.
	 */
	public PerfectoMobileSession(final String cloud, final String deviceId, final String app, final String appName, final String username, final String password,
			final boolean phonegap_flag, final ProgressCallback callback) throws TestRunException {
		super(cloud, deviceId, app, appName, username, password, callback);

		logger.debug("init: begin");

		final String arr[][] = {
				{ "hostName", cloud }, { "deviceId", deviceId }, { "app", app }, { "appName", appName }, { "userName", username },

				{ "phonegap_flag", phonegap_flag + "" },
		};

		final String[] entries = StringUtils.format(arr, ": ");
		for (final String entry : entries) {
			logger.debug(String.format("createSessionForPerfecto: %s", entry));
		}

		phonegap = phonegap_flag;

		logger.debug("init: end");

		// Derived from the device id, e.g. "dev1" gives "dev1_SCRIPT_KEY".
		pgsrcScriptRepositoryKey = deviceId + "_SCRIPT_KEY";
	}

	@Override
	public void close() {
		// Device cleanup errors are logged and swallowed so the drivers and super.close() still
		// run. Driver close/quit errors are likewise logged and swallowed.
		if (device_ != null) {
			try {
				logger.warn("Resetting and closing device");
				// Applications are reset before the device closes only when MobileSettings enables
				// device reset.
				if (MobileSettings.doDeviceReset()) {
					device_.resetApplications();
				}
				device_.close();
			} catch (final Exception e1) {
				logger.warn("Error cleaning up device! ", e1);
			}
		}
		if (webDriver_ != null) {
			try {
				webDriver_.close();
			} catch (final Exception e1) {
				logger.warn("Error closing web driver! ", e1);
			}
			try {
				webDriver_.quit();
			} catch (final Exception e1) {
				logger.warn("Error quitting web driver! ", e1);
			}
		}
		if (nativeDriver_ != null) {
			try {
				nativeDriver_.close();
			} catch (final Exception e1) {
				logger.warn("Error closing native driver! ", e1);
			}
			try {
				nativeDriver_.quit();
			} catch (final Exception e1) {
				logger.warn("Error quitting native driver! ", e1);
			}
		}

		// super.close() runs last, after the device and both drivers have been released.
		super.close();
	}

	@Override
	public void subConnect() throws LisaException {
		try {
			// On a workstation the connection runs under a processing dialog, and failures are
			// shown in an error dialog instead of thrown, so the caller returns normally without a
			// connection. Only a cancel escapes, turned into a LisaException by the outer catch.
			// Elsewhere subConnectImpl runs directly and its errors propagate.
			if (Environment.isWorkstation()) {
				// use a callback to show progress when running from gui
				final Callback callback = new Callback(this, cloud, pcb_);

				try {
					// get processing dialog
					if (pcb_ != null) {
						pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0"));
					}
					LisaGuiPanel.doProcessingDialog(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0"), null, ModuleMobile.resources
							.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0"), callback, true);
					if (pcb_ != null) {
						pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.1"));
					}
				} catch (final ProcessingDialogCancelledException pdcx) {
					// Rethrown so that the outer catch turns a cancel into a LisaException instead
					// of showing the error dialog below.
					throw pdcx;
				} catch (final Throwable th) {
					// don't propagate, show the error instead
					LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.3"), ModuleMobile.resources
							.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"), th);
					if (pcb_ != null) {
						pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"));
					}
				}
			} else {
				subConnectImpl();
			}
		} catch (final ProcessingDialogCancelledException pdcx) {
			throw new LisaException("Cancelled Operation", pdcx);
		}

	}

	/**
	 * Connects to the cloud, uploads the app, opens the device, installs and launches the app.
	 *
	 * @throws LisaException
	 */
	private void subConnectImpl() throws LisaException {
		logger.info("Attempting to connect to perfecto cloud " + cloud + " as user '" + username + "'");

		try {

			final File ipa = new File(app);
			// Checked before any cloud call, so a bad local path never opens a connection.
			if (!ipa.exists()) {
				throw new LisaException("Could not find local IPA file '" + app + "'", new IOException());
			}

			// Stored in the inherited perfectoDriver field, which getPerfectoDriver and
			// getCachedProp read later.
			this.perfectoDriver = new MobileDriver(cloud, username, password);

			logger.info("Success!  uploading IPA");

			if (pcb_ != null) {
				pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.10"));
			}
			repositoryKey = this.perfectoDriver.uploadMedia(app);
			if (pcb_ != null) {
				pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.11"));
			}

			logger.info("Uploaded IPA to repository " + repositoryKey);

			this.device_ = this.perfectoDriver.getDevice(deviceId);

			if (device_ == null) {
				// The driver is quit here because no device will use it.
				this.perfectoDriver.quit();
				throw new LisaException("Could not find device '" + deviceId + "'", null);
			}

			logger.info("Found device '" + deviceId + "' " + device_);
			logger.info("Opening device...");

			final MobileDeviceOpenOptions mdoo = new MobileDeviceOpenOptions();
			mdoo.setWait(false);

			// tries_ counts failures, and the error is rethrown once it exceeds open_tries_, so
			// with 3 the device gets up to 4 open attempts, 3 seconds apart.
			int tries_ = 0;
			int open_tries_ = 3;

			if (open_tries_ <= 1 || open_tries_ >= 20) {
				open_tries_ = 3;
			}
			while (true) {
				try {
					device_.open(mdoo);
					break;
				} catch (Throwable t) {
					tries_++;
					if (tries_ > open_tries_) {
						throw t;
					}
					logger.info(String.format(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.12"), tries_));
					Thread.sleep(3000);
				}
			}
			device_.home();
			logger.info("Opened device");
			logger.info("Installing application");

			if (pcb_ != null) {
				pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.6"));
			}

			device_.installApplication(repositoryKey, isPhonegap());

			logger.info("Installed app to device");
			if (pcb_ != null) {
				pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.7"));
			}
			logger.info("Launching application");
			if (pcb_ != null) {
				pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.8"));
			}

			// The native driver is looked up by appName, not by the uploaded file or its
			// repository key.
			nativeDriver_ = device_.getNativeDriver(appName);
			int failed = 0;

			// failed++ >= 3 retries after failures one to three and rethrows the fourth, so there
			// are up to 4 open attempts with no pause between them. A successful open waits 10
			// seconds before continuing.
			while (true) {
				try {
					nativeDriver_.open();
					Thread.sleep(10000); // give some time to the native app to run
					break; // success
				} catch (final Exception e) {
					if (failed++ >= 3) {
						throw e;
					}
				}
			}

			// Only phonegap sessions get the DOM driver. The browser offset and scale are computed
			// after it is assigned, since the helper calls receive this session.
			if (isPhonegap()) {
				this.webDriver_ = device_.getDOMDriver();
				preInitializeForPhonegap();
			}

			if (pcb_ != null) {
				pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.9"));
			}
		} catch (final InterruptedException ie) {
			Thread.currentThread().interrupt();
			if (device_ != null) {
				try {
					device_.close();
					device_ = null;
				} catch (final Exception e1) {
					logger.warn("Error cleaning up device! ", e1);
				}
			}
			if (perfectoDriver != null) {
				try {
					perfectoDriver.quit();
					perfectoDriver = null;
				} catch (final Exception e1) {
					logger.warn("Error closing driver after failure! ", e1);
				}
			}
			throw new LisaException("Interrupted while connecting", ie);
		} catch (final Throwable th) {
			logger.error("Error connecting ", th);
			logger.error("Attempting cleanup");
			if (device_ != null) {
				try {
					logger.warn("Closing device after failure");
					if (MobileSettings.doDeviceReset()) {
						device_.resetApplications();
					}
					device_.close();
					device_ = null;
				} catch (final Exception e1) {
					logger.warn("Error cleaning up device! ", e1);
				}
			}
			if (perfectoDriver != null) {
				try {
					logger.warn("Closing driver after failure");
					perfectoDriver.quit();
					perfectoDriver = null;
				} catch (final Exception e1) {
					logger.warn("Error closing driver after failure! ", e1);
				}
			}
			// A message containing "Failed to open" is rewrapped as a LisaException carrying that
			// message and no cause; anything else is rethrown unchanged.
			if (th.getMessage() != null && th.getMessage().contains("Failed to open")) {
				throw new LisaException("Device.Open() failed: " + th.getMessage(), null);
			}
			throw th;
		}
	}

	/**
	 * The scale is derived from the offset, so the offset has to be computed first; both are
	 * stored through PerfectoHelper.
	 */
	private void preInitializeForPhonegap() {
		final Rectangle browser_offset_ = PerfectoHelper.computeBrowserOffset(this);
		final double browser_scale = PerfectoHelper.computeBrowserScale(this, browser_offset_);

		PerfectoHelper.setBrowserOffsetAndScale(browser_offset_, browser_scale, this);
	}

	@Override
	public WebDriver getInnerWebDriver() {
		// Phonegap sessions get the DOM driver and native ones the native driver;
		// PerfectoRemoteScript runs its scripts through this accessor.
		return isPhonegap() ? webDriver_ : nativeDriver_;
	}

	public MobileDriver getPerfectoDriver() {
		return perfectoDriver;
	}

	public String getNativePageSource() {
		// Unlike getPageSource, this returns the native XML rather than JSON, and it ignores the
		// phonegap flag.
		if (nativePageSrc_ == null) {
			String result = nativeDriver_.getPageSource();
			// Un-escapes angle brackets so the source parses as XML. Other entities such as &amp;
			// are left as they are.
			result = result.replace("&lt;", "<");
			result = result.replace("&gt;", ">");
			nativePageSrc_ = result;
		}

		return nativePageSrc_;
	}

	@Override
	public String getPageSource() {
		// Phonegap sessions take their source from PerfectoHelper. Native ones return null before
		// a connection; otherwise they return the native XML, wrapped by prepPerfectoXML and
		// converted to JSON by Appium.screenXMLtoJSON.
		if (isPhonegap()) {
			final String pgsrc_ = getPhonegapPageSource();
			return pgsrc_;
		}

		if (nativeDriver_ == null) {
			return null;
		}

		String src = nativeDriver_.getPageSource();
		src = prepPerfectoXML(src);
		final String src_json = Appium.screenXMLtoJSON(src);

		return src_json;
	}

	@Override
	public String getPageSourceAsXml() {
		String result = null;

		if (isPhonegap()) {
			result = getPageSource();
			result = SelendroidJson2Xml.jsonToXmlStr(result);
		} else {
			result = nativeDriver_.getPageSource();
			result = result.replace("&lt;", "<");
			result = result.replace("&gt;", ">");
		}

		// Written to the inherited cachedXmlPageSource field on every call, replacing the previous
		// capture.
		cachedXmlPageSource = result;

		return result;
	}

	/**
	 * Unescapes angle brackets and wraps the device element in a UIAApplication root marked
	 * PerfectoPageSource="true", e.g. "<device a=1>..</device>" becomes "<UIAApplication
	 * PerfectoPageSource="true"><device a=1>..</device></UIAApplication>".
	 */
	private String prepPerfectoXML(String src) {
		src = src.replace("&lt;", "<");
		src = src.replace("&gt;", ">");
		src = src.replace("<device", "<UIAApplication PerfectoPageSource=\"true\"><device").replace("</device>", "</device></UIAApplication>");
		return src;
	}

	/**
	 * Fetches through perfectoDriver.getDevice(deviceId) rather than device_, and returns null
	 * without caching when no driver is set.
	 */
	private String getCachedProp(final MobileDeviceProperty key) {
		String value = cachedDeviceProperties.get(key);
		if (value == null && perfectoDriver != null) {
			value = perfectoDriver.getDevice(deviceId).getProperty(key);
			cachedDeviceProperties.put(key, value);
		}
		return value;
	}

	@Override
	protected String getDevice() {
		return getCachedProp(MobileDeviceProperty.MODEL);
	}

	@Override
	public boolean isIOS() {
		final String os = getCachedProp(MobileDeviceProperty.OS);
		// Lower-casing makes the match case-insensitive, so "iOS" counts; the OS property must be
		// non-null.
		return "ios".equals(os.toLowerCase());
	}

	@Override
	public void setElementValue(final WebElement target, final String value) {
		try {
			sendKeys(target, value);
		} catch (final Exception ex) {
			logger.error(ex);
			throw ex;
		}
	}

	@Override
	public String getVersion() {
		return getCachedProp(MobileDeviceProperty.FIRMWARE);
	}

	// ---------------------------------------------------------------------------

	public void doPreciseTap(final Point p) {
		// Single tap at a screen point. On retina models outside phonegap the point is doubled,
		// e.g. (100, 200) is sent as (200, 400); phonegap points pass through unchanged.
		final MobileTouchOptions mto = new MobileTouchOptions();
		mto.setOperation(MobileTouchOperation.SINGLE);
		mto.setRepeat(1);

		final org.openqa.selenium.Point point = new org.openqa.selenium.Point(p.x, p.y);

		if (isRetina() && !isPhonegap()) {
			point.x *= 2;
			point.y *= 2;
		}

		device_.getMobileTouchScreen().touch(new MobileCoordinates(point), mto);
	}

	public void doPreciseLongTap(final Point p, final double duration) {
		final MobileTouchOptions mto = new MobileTouchOptions();
		mto.setOperation(MobileTouchOperation.SINGLE);
		mto.setRepeat(1);
		// The duration is truncated to an int, e.g. 1500.9 becomes 1500; point scaling then
		// matches doPreciseTap.
		mto.setDuration((int) duration);
		final org.openqa.selenium.Point point = new org.openqa.selenium.Point(p.x, p.y);

		if (isRetina() && !isPhonegap()) {
			point.x *= 2;
			point.y *= 2;
		}

		device_.getMobileTouchScreen().touch(new MobileCoordinates(point), mto);
	}

	@Override
	public WebElement findElement(final By by) {
		// Searches only the native driver, even in phonegap mode; any failure is logged and
		// returns null instead of throwing.
		WebElement we = null;
		try {
			we = nativeDriver_.findElement(by);
		} catch (final Exception ex) {
			logger.error(ex);
		}
		return we;
	}

	@Override
	public List<WebElement> findElements(final By by) {
		// As in findElement: native driver only, and null rather than an empty list on failure.
		List<WebElement> wel = null;
		try {
			wel = nativeDriver_.findElements(by);
		} catch (final Exception ex) {
			logger.error(ex);
		}
		return wel;
	}

	@Override
	public void back() {
		// Presses the device keyboard's BACK key instead of using the driver's navigation.
		device_.getMobileKeyboard().pressKey("BACK");
	}

	/**
	 * Native sessions locate xpath and click the element. Phonegap sessions tap pt when it is
	 * given, and otherwise the centre found in the cached screen XML. A missing element surfaces
	 * as IllegalArgumentException from getWaitWebElement and is rethrown; other failures tap ptr
	 * if it is known.
	 */
	public void click(final String xpath, final Point pt, final String jsonScreenDescriptor, final String capturedScreenJson) {
		Point ptr = pt;
		try {
			WebElement we = null;
			if (!isPhonegap()) {
				we = getWaitWebElement(xpath, jsonScreenDescriptor, capturedScreenJson);
			} else if (ptr == null) {
				ptr = getCachedScreenXml().getTargetCenter(ActionUtils.stripXPathWrapper(xpath));
				if (ptr == null && !StringUtils.isEmpty(xpath)) {
					we = getWaitWebElement(xpath, jsonScreenDescriptor, capturedScreenJson);
					if (we != null) {
						ptr = getPerfectoTargetCenter(we);
					}
				}
			}

			if (we != null) {
				if (!isPhonegap()) {
					we.click();
				}
			} else if (ptr != null) {
				doPreciseTap(ptr);
			}
		} catch (final IllegalArgumentException ex) {
			throw ex;
		} catch (final Exception ex) {
			if (ptr != null) {
				doPreciseTap(ptr);
			}
		}
	}

	/**
	 * Integer centre of the element's bounds, e.g. location (10, 20) and size (101, 50) give (60,
	 * 45).
	 */
	private Point getPerfectoTargetCenter(final WebElement we) {
		final org.openqa.selenium.Point loc = we.getLocation();
		final org.openqa.selenium.Dimension sz = we.getSize();
		return new Point(loc.getX() + sz.getWidth() / 2, loc.getY() + sz.getHeight() / 2);
	}

	/**
	 * Native sessions replace pt with the found element's centre; phonegap ones resolve a missing
	 * pt from the cached screen XML, then from the element's centre. Other failures fall back to a
	 * short single tap at pt, not a long one.
	 */
	public void longtap(final String xpath, Point pt, final double duration, final String jsonScreenDescription, final String capturedScreenJson) {
		try {
			WebElement we = null;
			if (!isPhonegap()) {
				we = getWaitWebElement(xpath, jsonScreenDescription, capturedScreenJson);

				if (we != null) {
					pt = getPerfectoTargetCenter(we);
				}
			} else if (pt == null) {
				pt = getCachedScreenXml().getTargetCenter(ActionUtils.stripXPathWrapper(xpath));
				if (pt == null && !StringUtils.isEmpty(xpath)) {
					we = getWaitWebElement(xpath, jsonScreenDescription, capturedScreenJson);
					if (we != null) {
						pt = getPerfectoTargetCenter(we);
					}
				}
			}

			doPreciseLongTap(pt, duration);
		} catch (final IllegalArgumentException ex) {
			throw ex;
		} catch (final Exception ex) {
			if (pt != null) {
				doPreciseTap(pt);
			}
		}
	}

	/**
	 * A null target sends the keys to the device keyboard rather than to a specific element.
	 */
	public void sendKeys(final WebElement target, final String value) {
		if (target != null) {
			target.sendKeys(value);
		} else {
			// Send keys to the default target
			device_.getMobileKeyboard().sendKeys(value);
		}
	}

	/**
	 * The request value is either plain keys or "path=<xpath>,value=<keys>", e.g.
	 * "path=/a,value=hi" gives path "/a" and keys "hi"; without ",value=" the whole string, prefix
	 * included, is sent as keys. Returns target, the element found by path, or null when the keys
	 * went to the device keyboard or on any failure other than IllegalArgumentException.
	 */
	public WebElement sendKeys(final PerfectoMobileSession driver, final WebElement target, final Parameter request, final String screenJson,
			final String recordedJson) {
		try {
			String keys = request.getValue();
			String path = "";
			// look for path and value
			if (request.getValue().startsWith("path=")) {
				final String valString = ",value=";
				final int i = request.getValue().indexOf(valString);
				if (i > -1) {
					// Index 5 is the length of "path=".
					path = request.getValue().substring(5, i);
					keys = request.getValue().substring(i + valString.length());
				}
			}

			// A given target takes precedence over any path; click failures are ignored, and the
			// keyboard is not hidden on this route.
			if (target != null) {
				// click anyway before setting?
				try {
					target.click();
				} catch (final Exception ex) {
				}
				// Send keys to specific target
				target.sendKeys(keys);
				return target;
			}
			WebElement we = null;
			if (path == null || path.isEmpty()) {
				// Send keys to the default target
				device_.getMobileKeyboard().sendKeys(keys);
			} else {
				// The path is translated here only when a screen JSON exists; getWaitWebElement
				// translates it again.
				if (screenJson != null) {
					path = PerfectoTranslator.translateToPerfectoPlayback(path, driver, screenJson, recordedJson);
				}

				we = getWaitWebElement(path, screenJson, recordedJson);

				if (we != null) {
					try {
						we.click();
					} catch (final Exception ex) {
					}
					we.sendKeys(keys);
				}
			}
			// hide the keyboard
			if (isAndroid()) {
				device_.getMobileKeyboard().updateDisplayMode(MobileKeyboardDisplayMode.OFF);
				device_.getMobileKeyboard().updateDisplayMode(MobileKeyboardDisplayMode.AUTO);
			}

			return we;
		} catch (final IllegalArgumentException ex) {
			throw ex;
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Prefixes the path with the native root, e.g. "/button[1]" becomes "//device/view/button[1]".
	 */
	public static String convertLisaXpath(String xpath) {
		xpath = "//device/view" + xpath;
		return xpath;
	}

	/**
	 * Returns null for a null path. Otherwise it translates the path, picks a ByMobile locator
	 * through PerfectoHelper and makes up to 10 find attempts on the active driver, setting that
	 * driver's implicit wait to 1 second after each failed attempt. If no attempt finds the
	 * element it throws IllegalArgumentException, which the touch and key methods rethrow.
	 */
	public WebElement getWaitWebElement(String targetPath, final String screenJson, final String capturedJson) {
		if (targetPath == null) {
			return null;
		}
		targetPath = PerfectoTranslator.translateToPerfectoPlayback(targetPath, this, screenJson, capturedJson);
		final ByMobile mobile = PerfectoHelper.decideHowToFindInPerfecto(targetPath, this);

		WebElement target = null;
		final WebDriverWait wdw = new WebDriverWait(nativeDriver_, 10);
		int attempt = 0;
		while (attempt < 10) {
			try {
				target = isPhonegap() ? webDriver_.findElement(mobile) : nativeDriver_.findElement(mobile);
				if (target == null) {
					Thread.sleep(50);
					throw new Exception("try again");
				}
				break;
			} catch (final Exception e) {
				(isPhonegap() ? webDriver_ : nativeDriver_).manage().timeouts().implicitlyWait(1, TimeUnit.SECONDS);
			}
			attempt++;
		}
		if (target == null) {
			throw new IllegalArgumentException("Cannot find target element for " + targetPath);
		}
		return target;
	}

	/**
	 * Without xpath the four values are absolute device coordinates and are not scaled. With xpath
	 * they are fractions of the target bounds, scaled by 2 for retina models outside phonegap. A
	 * missing phonegap target throws IllegalArgumentException; other failures are swallowed.
	 */
	public void swipeScreen(final String xpath, final double dstartx, final double dstarty, final double dendx, final double dendy, final String jsonScreen,
			final String capturedJson) {
		try {
			int startx, starty, endx, endy;
			Rectangle rect = null;
			if (xpath != null) {
				WebElement elem = null;
				if (!isPhonegap()) {
					elem = getWaitWebElement(xpath, jsonScreen, capturedJson);
					if (elem != null) {
						rect = new Rectangle(elem.getLocation().getX(), elem.getLocation().getY(), elem.getSize().getWidth(), elem.getSize().getHeight());
					}
				} else {
					rect = getCachedScreenXml().getTargetBounds(ActionUtils.stripXPathWrapper(xpath));
					if (rect == null) {
						throw new IllegalArgumentException("Cannot find target element for " + xpath);
					}
				}
			}

			// Example: bounds (100, 200, 50, 40) on a retina native session with start x 0.5 give
			// (100 + 0.5 * 50) * 2 = 250.
			final double coeff = isPhonegap() ? 1 : isRetina() ? 2 : 1;
			startx = xpath == null ? (int) dstartx : (int) ((rect.x + dstartx * rect.width) * coeff);
			endx = xpath == null ? (int) dendx : (int) ((rect.x + dendx * rect.width) * coeff);
			starty = xpath == null ? (int) dstarty : (int) ((rect.y + dstarty * rect.height) * coeff);
			endy = xpath == null ? (int) dendy : (int) ((rect.y + dendy * rect.height) * coeff);

			final MobileCoordinates startCoordinates = new MobileCoordinates(new org.openqa.selenium.Point(startx, starty));
			final MobileCoordinates endCoordinates = new MobileCoordinates(new org.openqa.selenium.Point(endx, endy));

			device_.getMobileTouchScreen().swipe(startCoordinates, endCoordinates);
		} catch (final IllegalArgumentException ex) {
			throw ex;
		} catch (final Exception ex) {
		}
	}

	/**
	 * Reads the model from device_ directly, bypassing the property cache; only models starting
	 * with "iPhone-5" count as retina.
	 */
	public boolean isRetina() {
		final String model = device_.getProperty(MobileDeviceProperty.MODEL);
		if (model.startsWith("iPhone-5")) {
			return true;
		}

		return false;
	}

	public String getPhonegapPageSource() {
		// PerfectoHelper.computePhonegapPagesource takes no session argument.
		final String pgSrc = PerfectoHelper.computePhonegapPagesource();

		return pgSrc;
	}

}
