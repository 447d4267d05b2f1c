/*
 * Keeps one registry of live mobile sessions, keyed by WebDriver session id, and creates them on
 * request. getSession chooses between spawning a local Appium server and using an external one.
 * Without the GUI it connects directly and retries once on a stale session. On a workstation it
 * runs the connect in a Callback inside a processing dialog, and that Callback hands its result
 * back through lastSession. When a connect fails with an Android activity redirect, the
 * capabilities are changed and the connect is retried. A timer runs this object every minute to
 * drop sessions idle for more than 600 and kill their servers, while onActivity and release keep
 * the registry current.
 */
package com.obvelor.lisa.mobile.appium.process;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * This singleton class manages all active sessions.
 * Note that a session is a pairing of a logical Appium Server Process and
 * a WebDriver session against that server.
 */

public class MobileSessionManager extends TimerTask implements SessionMonitor {

    static final String APPIUM_SERVER_URL_DEFAULT =  "localhost";
    public static final String APPIUM_SESSION_ID_KEY = "APPIUM_SESSION_ID";
    static final String APPIUM_SERVER_URL_EXT = "/wd/hub/";

    private static final int DEFAULT_APPIUM_PORT = 4723;

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Corp.  All rights reserved";

	/**
	 * Keyed by the WebDriver session id string; the watchdog, the Callback and release all read or
	 * change it from different threads.
	 */
	private final ConcurrentHashMap<String, AppiumSession> sessions_ = new ConcurrentHashMap<String, AppiumSession>();

	/**
	 * Written by Callback on success and read by getSession right after the processing dialog
	 * returns.
	 */
	private AppiumSession lastSession;

	private static final Log LOGGER = LogFactory.getLog(MobileSessionManager.class);

	public static MobileSessionManager INSTANCE = new MobileSessionManager();

	private MobileSessionManager() {
	    // The first watchdog pass runs after 60 seconds, and later passes run every 60 seconds at
	    // a fixed rate.
	    new Timer().scheduleAtFixedRate(this, 60000, 60000);
	}

	/**
	 * Session watchdog removes stale sessions and ends their
	 * associated appium server processes.
	 */
	@Override
    public void run() {
		// ConcurrentHashMap enumerations tolerate removal during iteration, so stale entries can
		// be removed inside this loop.
		Enumeration<String> keys = sessions_.keys();
		while(keys.hasMoreElements())
		{
			String key = keys.nextElement();
			AppiumSession val = sessions_.get(key);
			if (val != null && val.timeSinceTouched() > 600) {
				sessions_.remove(key);
				try {
					// A session that never got a driver makes getDriver return null, and the
					// exception that follows is caught and logged; shutdown still runs after it.
					val.getDriver().quit();
				} catch (Exception e) {
					LOGGER.warn(e.getMessage(), e);
				}
				val.shutdown();
				val = null;
			}
		}
    }

	/**
	 * Create a new session pair (webdriver + 'server')
	 */
	public AppiumSession createSession(String url, DesiredCapabilities capabilities, boolean external, String deviceUid, final boolean isIOSDevice, final String androidAvd, ProgressCallback pcb) throws MalformedURLException, ProcessingDialogCancelledException {
		URL appium_url = new URL(url); // if the URL is bad it should throw an appropriate error and fail
		return getSession(appium_url, null, capabilities, external, deviceUid, isIOSDevice, androidAvd, pcb);
	}

	private void setLastSession(AppiumSession session) {
		lastSession = session;
	}

	public AppiumSession getSession(URL appium_url, String session_id, DesiredCapabilities capabilities, boolean external, String deviceUid, boolean isIOSDevice, String androidAvd, ProgressCallback pcb) throws MalformedURLException, ProcessingDialogCancelledException {

		if (session_id == null) {

			int requested_port = appium_url.getPort();
			AppiumSession newsession = null;
			// Spawns a local server unless external was requested or, on a workstation, the
			// requested port is already busy. For example, on a workstation with port 4723 in use,
			// the existing listener is used as an external session. Without the GUI the port is
			// never checked.
			if (!external && (!Environment.isWorkstation() || !AppiumServerProcess.isPortBusy(requested_port))) {
			    newsession = AppiumSession.make(appium_url, deviceUid, isIOSDevice, androidAvd, pcb);
			} else {
			    newsession = AppiumSession.makeExternal(appium_url);
			}
			if (!Environment.isWorkstation()) {
			    LOGGER.debug("Starting non-gui session " + appium_url + " " + capabilities);
				MobileWebDriver driver = null;
				boolean started = false;
				try {
					driver = new MobileWebDriver(newsession.url_, capabilities);
					newsession.setDriver(driver);
					// The session is registered only after the driver exists, because the key is
					// the driver's session id.
					sessions_.put(driver.getSessionId().toString(), newsession);
					setLastSession(newsession);
					LOGGER.debug("New session: " + newsession);
					started = true;
				}
				catch(SessionNotCreatedException sncx) {

					// A session can get left open after a failure
					// We do a shutdown and retry
					LOGGER.debug("Session still open. Shut down and try again");
					newsession.shutdown();
					newsession = null;
					// Spawns a fresh server for the single retry; if this second attempt throws,
					// the exception propagates and the finally block shuts down the new session.
					newsession = AppiumSession.make(appium_url, deviceUid, isIOSDevice, androidAvd, pcb);
					driver = new MobileWebDriver(newsession.url_, capabilities);
					newsession.setDriver(driver);
					sessions_.put(driver.getSessionId().toString(), newsession);
					setLastSession(newsession);
					LOGGER.debug("New session (2nd attempt): " + newsession);
					started = true;
				}
				finally {
					// Shuts down the spawned server when the driver could not be created for any
					// other exception, so that no orphan process is left behind.
					if (!started && newsession != null) {
						newsession.shutdown();
					}
				}

				return newsession;
			} else {

				LOGGER.debug("Starting session from workstation");

				// attempt connection from inside, startup retrieve in a loop
				Callback callback = new Callback(newsession, capabilities);
				String message = ModuleMobile.resources.get("autogen.mobile.appium.process.MobileSessionManager.str.0");
				if(StrUtil.isNotEmpty(deviceUid))
				{
					// When a device is named, the Callback makes up to 45 attempts, one second
					// apart, instead of its default single attempt.
					callback.setRetry(45, 1000);
					message = ModuleMobile.resources.get("autogen.mobile.appium.process.MobileSessionManager.str.1");
				}
				try
				{
				    if(pcb != null) pcb.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.process.MobileSessionManager.str.0"));
					LisaGuiPanel.doProcessingDialog(ModuleMobile.resources.get("autogen.mobile.appium.process.MobileSessionManager.str.0"), null, message, callback, true);
				    if(pcb != null) pcb.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.process.MobileSessionManager.str.2"));
					// The Callback has stored the session it attached in lastSession.
					return lastSession;
				}
				catch (Throwable throwable) {

				    // see if we can find out anything interesting from the Appium server log
				    String appiumError = AppiumServerProcess.getLastError();
			        String errorMsg = "Tried but failed to establish mobile session";
                    if (StrUtil.isNotEmpty(appiumError)) {
                        String redirActivity = testForAndroidActivityRedirect(appiumError);
                        if (StrUtil.isNotEmpty(redirActivity)) {
                            String activity_cap = "app-activity";
                            // Uses the older capability name if the caller already set it,
                            // otherwise the newer one, so the redirect replaces the key that is
                            // actually in use.
                            if (capabilities.getCapability(activity_cap) == null) {
                                activity_cap = "appActivity";
                            }
                            capabilities.setCapability(activity_cap, redirActivity);
                            if(pcb != null) {
                                pcb.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.process.MobileSessionManager.str.3",capabilities.getCapability(activity_cap)));
                                pcb.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.process.MobileSessionManager.str.4", redirActivity));
                            }
                            // Recurses with the corrected activity; each recursion may spawn
                            // another server, and it ends when the Appium error no longer yields a
                            // redirect.
                            return getSession(appium_url, null, capabilities, external, deviceUid, isIOSDevice, androidAvd, pcb);
                        }
                        errorMsg = "Last mobile error in log: " + appiumError;
                    }

					// Kills the server only when no registered entry equals this session,
					// comparing by URL, so a server that another entry still uses keeps running.
					if (!sessions_.containsValue(newsession)) {
					    newsession.shutdown();
					}
					Throwable cause = throwable.getCause();
				    // Cancellation is detected by message text, on either the cause or the
				    // throwable itself, and is rethrown as ProcessingDialogCancelledException.
				    if ((cause != null && String.valueOf(cause.getMessage()).contains("User canceled")) || String.valueOf(throwable.getMessage()).contains("User cancelled")) {
				        callback.stopProcessing = true;
				        callback = null;
			            throw new ProcessingDialogCancelledException();
			        }

				    final String fErrorMsg = errorMsg;
					try
					{
						Runnable r = new Runnable(){
							@Override
							public void run()
							{
								LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.3"), fErrorMsg, throwable);
							}
						};

						// The error dialog must run on the event dispatch thread; invokeAndWait
						// blocks here until the dialog has run.
						if (SwingUtilities.isEventDispatchThread())
						{
							r.run();
						}
						else
						{
							SwingUtilities.invokeAndWait(r);
						}
					}
					catch(InvocationTargetException e) {
						LOGGER.error(e.getMessage(), e);
					} catch (InterruptedException e) {
						LOGGER.error(e.getMessage(), e);
					}
					// After the error is reported, control falls through to the end, and because
					// session_id is null, null is returned.
					if(pcb != null) pcb.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"));
				}
			}
		}

		// When session_id is given, only an already registered session is returned; an unknown id
		// gives null and creates nothing.
		if (session_id != null && sessions_.containsKey(session_id)) {
			return sessions_.get(session_id);
		}

		return null;
	}

	/**
	 * Connects a WebDriver to the given session inside the processing dialog. On success it
	 * registers the session and records it in lastSession. Its attempt count and delay default to
	 * one attempt and 2000 ms, unless setRetry is called before the dialog runs.
	 */
	class Callback implements ProcessingCallback
	{
		private final AppiumSession appiumSession;
		private final DesiredCapabilities capabilities;
		int MAX_SESSION_OPEN_RETRIES = 1;
		int MAX_SESSION_OPEN_RETRY_DELAY_MS = 2000;
        /**
         * Set by getSession on cancellation, so that a later attempt returns without attaching a
         * driver.
         */
        public boolean stopProcessing = false;
		Callback(AppiumSession appiumSession, DesiredCapabilities capabilities) {
			this.appiumSession = appiumSession;
			this.capabilities = capabilities;
		}

		@Override
		public void doCallback(Object o) throws Throwable {

			int retries = 0;
			// The post-increment means a limit of 1 gives one attempt; when the loop ends, retries
			// is one more than the limit.
			while (retries++ < MAX_SESSION_OPEN_RETRIES) {
				try {
	                if (!stopProcessing) {
    					LOGGER.info("Attempting to attach to webdriver...");
    					MobileWebDriver driver = new MobileWebDriver(appiumSession.url_, capabilities);
    					appiumSession.setDriver(driver);
    					sessions_.put(driver.getSessionId().toString(), appiumSession);
    					setLastSession(appiumSession);
	                }
					// if we got this far then we're done.
					return;
				}
				catch(Exception ex) {

	                // see if we can find out anything interesting from the Appium server log
	                String appiumError = AppiumServerProcess.getLastError();
	                if (StrUtil.isNotEmpty(appiumError)) {
	                    String redirActivity = testForAndroidActivityRedirect(appiumError);
	                    if (StrUtil.isNotEmpty(redirActivity)) {
	                        String activity_cap = "app-activity";
	                        if (capabilities.getCapability(activity_cap) == null) {
	                            activity_cap = "appActivity";
	                        }
	                        capabilities.setCapability(activity_cap, redirActivity);
	                        // When the last attempt fails with a redirect, one more attempt is
	                        // granted. For example, with a limit of 1, retries is 1, it drops to
	                        // 0, and the loop runs again with the new activity.
	                        if (retries == MAX_SESSION_OPEN_RETRIES) {
	                            retries--; // reset the counter and one more try based on redirect
	                        }
	                    }
	                }

					LOGGER.warn(ModuleMobile.resources.get("autogen.mobile.appium.process.MobileSessionManager.Callback.str.1",retries, MAX_SESSION_OPEN_RETRIES));
					Thread.sleep(MAX_SESSION_OPEN_RETRY_DELAY_MS);
				}
			}
			// retries-1 equals the limit here; for example, 45 attempts leave retries at 46, so 45
			// is reported.
			throw new Throwable(ModuleMobile.resources.get("autogen.mobile.appium.process.MobileSessionManager.Callback.str.0", retries-1) );
		}

		public void setRetry(int count, int waitTimeMs)
		{
			MAX_SESSION_OPEN_RETRIES = count;
			MAX_SESSION_OPEN_RETRY_DELAY_MS = waitTimeMs;
		}
	}

	@Override
	public void onActivity(String sessionId) {
		// Ids that are not registered are ignored, so activity from unmanaged drivers changes
		// nothing.
		AppiumSession activeSession = sessions_.get(sessionId);
		if (activeSession != null) {
			activeSession.touch();
		}
	}

	public void release(String sessionId) {
	    // Kills the server process of the removed session; the driver itself is not quit here.
	    AppiumSession removed = sessions_.remove(sessionId);
	    if (removed != null) {
	        removed.shutdown();
	    }
	}

    /**
     * Appium and AVDs on Android kind of conspire to eliminate the reliability
     * of simply doing a launch-app technique. As a result we parse out the error
     * message that contains the actual STATUS and possible replacement activity
     * and retry the same, but with the adjusted activity.
     */
    private static String testForAndroidActivityRedirect(String appiumError) {
        String redirActivity = null;
        // Handles only errors containing "never started", and takes the JSON between the first '{'
        // and the last '}' of the message.
        if (appiumError.contains("never started")) {
            int si = appiumError.indexOf('{');
            int ei = appiumError.lastIndexOf('}');
            if (si != -1 && ei != -1) {
                try {
                    String errJson = appiumError.substring(si, ei+1);
                    JSONObject json = (JSONObject) JSONSerializer.toJSON(errJson);
                    if (json != null) {
                        int status = json.getInt("status");
                        String es = json.getJSONObject("value").getString("origValue");
                        // Needs status 33 and a non-empty value.origValue. The text after
                        // "Current: " becomes the new activity with slashes removed; for example,
                        // "com.x/.Main never started. Current: com.x/.Other" gives "com.x.Other".
                        if (status == 33 && StrUtil.isNotEmpty(es)) {
                            ei = es.indexOf(" ");
                            String origActivity = es.substring(0, ei);
                            origActivity = origActivity.replace("/", "");
                            si = es.indexOf("Current: ");
                            if (si != -1) {
                                redirActivity = es.substring(si+9);
                                redirActivity = redirActivity.replace("/", "");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any parse failure, missing key or bad index gives null, which callers treat
                    // as having no redirect.
                    redirActivity = null;
                }
            }
        }
        return redirActivity;
    }

}
