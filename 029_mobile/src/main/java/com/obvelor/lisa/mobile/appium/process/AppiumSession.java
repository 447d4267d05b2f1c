/*
 * Pairs one Appium server endpoint with the WebDriver session opened against it, and tracks when
 * that session was last used. A local session spawns a server process, waits for it to listen, and
 * points its URL at the port that process chose. An external session keeps the given URL and has
 * no process, so shutdown does nothing and getPid returns -1. The driver is attached later through
 * setDriver, which registers the session for touch callbacks, and the idle watchdog in the session
 * manager reads the time since the last touch.
 */
package com.obvelor.lisa.mobile.appium.process;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.util.DateTime;
import com.obvelor.util.StrUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This represents the pairing of a locally spawned Appium Server process and a
 * WebDriver session against that server.
 * <p>
 * In the special case where a session is "External" then the pairing is simply
 * to an externally running Appium Server such as in a cloud service, and
 * consequently internal details are simplistic.
 */

public class AppiumSession implements ITouchable {

	private static final Log LOGGER = LogFactory.getLog(AppiumSession.class);

	/**
	 * Seconds to sleep between checks for a listening server, read from a system property with 2
	 * as the fallback.
	 */
	private static final long delay = StrUtil.safeIntValue(System
			.getProperty("lisa.mobile.appium.session.spawn.wait.seconds"), 2);

	private MobileWebDriver driver_ = null;
	private AppiumServerProcess process;

	// Setup to auto-shutdown watchdog
	DateTime lastActivity_ = DateTime.now();
	URL url_; // link to /wd/hub
	private long pid_;

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Corp.  All rights reserved";

	private AppiumSession(URL appium_url) {
		url_ = appium_url;
	}

	private AppiumSession(AppiumServerProcess ps, URL appium_url) {
	    try {
	        // Keeps the protocol, host and path of the requested URL but swaps in the port the
	        // spawned process uses; for example, a request for port 4723 served on port 4725 gives
	        // a URL with port 4725. If the rebuilt URL is malformed, the requested URL is kept.
	        url_ = new URL(appium_url.getProtocol(), appium_url.getHost(), (int) ps.getAppiumPort(), appium_url.getFile());
	    } catch (MalformedURLException ex) {
	        url_ = appium_url;
	    }
		pid_ = ps.getPid();
		process = ps;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AppiumSession)) {
			return false;
		}
		AppiumSession that = (AppiumSession)o;
		// Equality and hashCode use only the URL, so two sessions on the same endpoint compare
		// equal; the manager relies on this when it checks whether a session is already
		// registered.
		if (!url_.equals(that.url_)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return url_.hashCode();
	}

	public static AppiumSession make(URL appium_url, String deviceUid, boolean isIOSDevice, String androidAvd, ProgressCallback pcb) {
		return new AppiumSession(makeServer(appium_url, deviceUid, isIOSDevice, androidAvd, pcb), appium_url);
	}


	public static AppiumSession makeExternal(URL appium_url) {
		return new AppiumSession(appium_url);
	}

	private static AppiumServerProcess makeServer(URL appium, String deviceUid, boolean isIOSDevice, String androidAvd, ProgressCallback pcb)  {

		AppiumServerProcess ps = AppiumServerProcess.make(appium, deviceUid, isIOSDevice, androidAvd, pcb);

		try {
			ps.start();

		    final int DEFAULT_RETRIES = 10;
		    int retries = DEFAULT_RETRIES;
			// Polls at most 10 times. With the default 2-second delay, the wait before giving up
			// is about 20 seconds.
			while (!ps.isAppiumListening()) {
				LOGGER.info("Appium has not started listening, sleeping for " + delay + "  sec");
				Thread.sleep(delay * 1000);
				if (--retries == 0) {
				    break;
				}
			}

			// The process is returned whether or not it is listening, so callers find out about a
			// failed start only when they try to connect.
			if (ps.isAppiumListening()) {
				LOGGER.info("Appium is ready.");
				return ps;
			} else {
				LOGGER.info("Appium failed to start.");
				return ps;
			}
		} catch (IllegalAccessException e) {
			LOGGER.warn(e.getMessage(), e);
		} catch (InterruptedException e) {
			LOGGER.warn(e.getMessage(), e);
			// Restores the interrupt flag so that code further up the stack can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
		return ps;
	}

	public void setDriver(MobileWebDriver driver) {
		driver_ = driver;
		// The driver must not be null, because it is registered at once so that its activity
		// updates this session's last-touch time.
		driver.registerOnTouch(this);
	}

	public MobileWebDriver getDriver() {
		return driver_;
	}

	public void shutdown() {
	    if (process != null) {
	        process.kill();
	    }
	}

	@Override
    public void touch() {
		lastActivity_ = DateTime.now();
    }

	@Override
	public int timeSinceTouched() {
		// Elapsed time since the last touch divided by 1000; the watchdog compares the result
		// against 600.
		return (int)(DateTime.now().getValue() - lastActivity_.getValue()) / 1000;
    }

	public long getPid() {
	    long pid = -1;
	    if(process != null) {
	        pid = process.getPid();
	    }
	    return pid;
	}

	public AppiumServerProcess getAppiumServerProcess() {
	    return process;
	}
}
