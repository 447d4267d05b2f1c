/*
 * Opens a mobile automation session on a cloud device service in three steps. subConnect first
 * uploads the configured app through AppurifyCloudHelper, then builds Selenium DesiredCapabilities
 * from the upload response and the session's own fields. connectCloud then creates a
 * MobileWebDriver on the hub URL and augments it. On a workstation the driver is created by the
 * Callback inside a GUI processing dialog, and failures are shown to the user; otherwise it is
 * created directly. Both paths set the implicit wait from timeout and store the driver in the
 * inherited appiumWebDriver field, which augmentation then replaces.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.DesiredCapabilities;

public class AppurifyAppiumSession extends MobileSession {

    /**
     * Creates the driver for the processing dialog and writes it into the given session's
     * appiumWebDriver; the capabilities it fetches are only logged.
     */
    class Callback implements ProcessingCallback {

        private final DesiredCapabilities capabilities;
        private final ProgressCallback progressCallback;
        private final URL serverURL;
        private final AppurifyAppiumSession session;

        Callback(AppurifyAppiumSession session, URL serverURL, DesiredCapabilities capabilities, ProgressCallback progressCallback) {
            this.session = session;
            this.serverURL = serverURL;
            this.capabilities = capabilities;
            this.progressCallback = progressCallback;
        }

        /**
         * Any exception while creating the driver is logged with the server URL and rethrown as a
         * Throwable with a localized message and the original as cause.
         */
        @Override
        public void doCallback(Object obj) throws Throwable {
            LOGGER.debug("doCallback: begin");

            try {
                LOGGER.debug("doCallback: creating a web driver...");

                // Assigning into the session is how the result reaches connectCloud, which reads
                // appiumWebDriver once the dialog call returns.
                this.session.appiumWebDriver = new MobileWebDriver(this.serverURL, this.capabilities);

                LOGGER.debug("doCallback: created a web driver");

                Capabilities cap = this.session.appiumWebDriver.getCapabilities();

                LOGGER.debug(String.format("received capabilities back from appurify: %s", new Object[] { cap }));

            } catch (Exception ex) {
                LOGGER.error(String.format("Failed to create cloud session to %s", new Object[] { this.serverURL }), ex);

                throw new Throwable(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.Callback.str.0"), ex);
            }

            LOGGER.debug("doCallback: done");
        }
    }

    /**
     * Hub address, read once at class load from the lisa.mobile.appurify.url system property with
     * the built-in URL given to StrUtil.safeString as fallback; it becomes the parent's server
     * address and appears in upload error messages.
     */
    private static final String APPURIFY_URL = StrUtil.safeString(System.getProperty("lisa.mobile.appurify.url"), "https://live.appurify.com/wd/hub");
    /**
     * Capability keys sent in DesiredCapabilities; app is used for .ipa uploads, while app-package
     * and app-activity are used for .apk uploads.
     */
    private static final String CAPABILITY_APP = "app";
    private static final String CAPABILITY_APP_ACTIVITY = "app-activity";
    private static final String CAPABILITY_APP_ID = "appurify_app_id";
    private static final String CAPABILITY_APP_PACKAGE = "app-package";
    private static final String CAPABILITY_DEVELOPER_KEY = "appurify_key";
    private static final String CAPABILITY_DEVICE = "device";
    private static final String CAPABILITY_DEVICE_TYPE = "appurify_device_type";
    private static final String CAPABILITY_SECRET = "appurify_secret";
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    private static final Log LOGGER = LogFactory.getLog(AppurifyAppiumSession.class);
    /**
     * Keys read from the upload's JSON response: app_id is read for every app, package_name only
     * for .ipa apps.
     */
    private static final String RESPONSE_APP_ID = "app_id";
    private static final String RESPONSE_PACKAGE_NAME = "package_name";
    /**
     * Credentials and the optional device type id, fixed at construction and added as capabilities
     * in subConnect.
     */
    private final String developerKey;
    private final String deviceTypeId;
    private final String secret;

    /**
     * Delegates with a null device type id, so subConnect leaves the device type capability out.
     */
    public AppurifyAppiumSession(String developerKey, String secret, String browserName, String device, String version, String app, String app_package, String app_activity,
            boolean isPhonegap, int timeout, @Nullable ProgressCallback progress) throws TestRunException {

        this(developerKey, secret, (String) null, browserName, device, version, app, app_package, app_activity, isPhonegap, timeout, progress);
    }

    /**
     * Hands the session fields and the hub URL to MobileSession; no upload or connection happens
     * here.
     */
    public AppurifyAppiumSession(String developerKey, String secret, String deviceTypeId, String browserName, String device, String version, String app, String app_package,
            String app_activity, boolean isPhonegap, int timeout, @Nullable ProgressCallback progress) throws TestRunException {
        
        super(browserName, device, version, app, app_package, app_activity, isPhonegap, APPURIFY_URL, timeout, progress);
        this.developerKey = developerKey;
        this.secret = secret;
        this.deviceTypeId = deviceTypeId;
    }

    /**
     * Creates, configures and augments the driver for the given capabilities. Profilers time the
     * whole step, session establishment and augmentation, and each is finished in a finally block
     * even when a step fails.
     */
    private void connectCloud(DesiredCapabilities dc) throws TestRunException {
        LOGGER.debug("connectCloud: begin");

        LOGGER.debug("connectCloud: starting appurify cloudConnect profiler...");

        Profiler profiler = Profiler.start(this, "appurify cloudConnect");

        try {
            Profiler p1 = Profiler.start(this, "SessionEstablishment");
            try {
                // The workstation branch runs driver creation through the Callback under a
                // processing dialog; the other branch creates the driver inline.
                if (Environment.isWorkstation()) {

                    LOGGER.debug("connectCloud: running in workstation");
                    LOGGER.debug("connectCloud: creating a callback...");

                    // The hub string is parsed before the inner try, so a malformed URL skips the
                    // error dialog and reaches the outer MalformedURLException handler.
                    Callback callback = new Callback(this, new URL(this.appiumServer), dc, this.pcb_);
                    try {
                        if (this.pcb_ != null) {
                            this.pcb_.setStatus(ModuleMobile.resources.get("mobile.appium.assets.appurify.connecting"));
                        }
                        LOGGER.debug("connectCloud: opening the processing dialog...");

                        // Runs the Callback under a processing dialog; the following lines rely on
                        // it having set appiumWebDriver.
                        LisaGuiPanel.doProcessingDialog(ModuleMobile.resources.get("mobile.appium.assets.appurify.description"), null, ModuleMobile.resources.get("mobile.appium.assets.appurify.connecting"), callback, true);

                        LOGGER.debug(String.format("connectCloud: setting up a timeout of %d seconds", new Object[] { Integer.valueOf(this.timeout) }));

                        // This assumes the callback set appiumWebDriver. If creation failed, this
                        // line throws, and the catch below reports the error and passes it on.
                        this.appiumWebDriver.manage().timeouts().implicitlyWait(this.timeout, TimeUnit.SECONDS);

                        LOGGER.debug("connectCloud: connecting...");

                        if (this.pcb_ != null)
                            this.pcb_.setStatus(ModuleMobile.resources.get("mobile.appium.assets.appurify.connecting"));
                    } catch (Throwable throwable) {
                        LOGGER.error("connectCloud:", throwable);

                        LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.3"), ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"), throwable);

                        if (this.pcb_ != null)
                            this.pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"));

                        throw new TestRunException(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"), throwable);
                    }
                } else {
                    LOGGER.debug("connectCloud: not running in workstation");

                    LOGGER.debug("connectCloud: creating the web driver...");

                    // Without a GUI the driver is created and given its implicit wait directly;
                    // failures other than a malformed URL leave the method with no dialog or
                    // status update.
                    this.appiumWebDriver = new MobileWebDriver(new URL(this.appiumServer), dc);
                    this.appiumWebDriver.manage().timeouts().implicitlyWait(this.timeout, TimeUnit.SECONDS);

                    LOGGER.debug("connectCloud: created the web driver");
                }
            } finally {
                if (p1 != null) {
                    LOGGER.debug("connectCloud: finishing appurify cloudConnect profiler...");

                    p1.finish(null);
                }
            }

            LOGGER.debug("connectCloud: starting augmentation profiler...");

            Profiler p2 = Profiler.start(this, "Augment");
            try {
                // Augmenter adds remote interfaces matching the driver's capabilities; the result
                // is cast back to MobileWebDriver and replaces the stored driver, so later calls
                // go through the augmented instance.
                this.appiumWebDriver = (MobileWebDriver) new Augmenter().augment(this.appiumWebDriver);

                LOGGER.debug("connectCloud: augmentation profiler started");
            } finally {
                if (p2 != null) {
                    LOGGER.debug("connectCloud: finishing augmentation profiler...");

                    p2.finish(null);

                    LOGGER.debug("connectCloud: augmentation profiler done");
                }
            }
        } catch (MalformedURLException e) {
            LOGGER.error("cloudConnect", e);

            if (this.appiumWebDriver != null) {
                this.appiumWebDriver.quit();
            }

            throw new TestRunException("Bad URL", e);
        } finally {
            if (profiler != null) {
                LOGGER.debug("connectCloud: finishing appurify cloudConnect profiler...");

                profiler.finish(null);

                LOGGER.debug("connectCloud: appurify cloudConnect profiler done");
            }
        }

        LOGGER.debug("connectCloud: end");
    }

    /**
     * The upload must come first, because the capabilities need ids from its response; only then
     * does connectCloud create the driver.
     */
    @Override
    public void subConnect() throws LisaException {
        LOGGER.debug("subConnect: begin");

        JSONObject uploadResult = null;

        Profiler profiler = Profiler.start(this, "Upload app to appurify");
        try {
            LOGGER.debug("subConnect: uploading IPA to cloud...");

            // Passes appiumWebDriver as it stands before connectCloud assigns a new driver; an
            // IOException becomes a LisaException naming the hub URL.
            uploadResult = AppurifyCloudHelper.uploadIpaToCloud(this.appiumWebDriver, this.timeout, this.app, this.developerKey, this.secret, this.pcb_);

            LOGGER.debug("subConnect: uploading IPA to cloud done");

        } catch (IOException e) {
            LOGGER.error("Failed to upload app to Appurify", e);
            throw new LisaException("Failed to establish connection to " + APPURIFY_URL, e);
        } finally {
            if (profiler != null) {
                profiler.finish(null);
            }
        }

        // A null result returned without an exception is also treated as a failed upload.
        if (uploadResult == null) {
            throw new LisaException("Failed to upload app to " + APPURIFY_URL, new Exception());
        }

        DesiredCapabilities dc = new DesiredCapabilities();

        dc.setCapability(CAPABILITY_DEVICE, this.device);
        dc.setCapability(CAPABILITY_DEVELOPER_KEY, this.developerKey);
        dc.setCapability(CAPABILITY_SECRET, this.secret);

        // The device type is optional: if it was omitted at construction or is empty, the
        // capability is not sent.
        if (!StringUtils.isEmpty(this.deviceTypeId)) {
            dc.setCapability(CAPABILITY_DEVICE_TYPE, this.deviceTypeId);
        }

        // The app kind is chosen by file extension. For "/builds/Demo.ipa", app is set to
        // package_name from the response. For "/builds/Demo.apk", app-package and app-activity
        // come from the asset fields. Any other extension sets none of these.
        if (this.app.endsWith(".ipa")) {
            String appBundleId = uploadResult.getString(RESPONSE_PACKAGE_NAME);

            dc.setCapability(CAPABILITY_APP, appBundleId);
        } else if (this.app.endsWith(".apk")) {
            dc.setCapability(CAPABILITY_APP_PACKAGE, this.app_package);
            dc.setCapability(CAPABILITY_APP_ACTIVITY, this.app_activity);
        }

        // The uploaded app id is sent whatever the extension.
        String appId = uploadResult.getString(RESPONSE_APP_ID);

        dc.setCapability(CAPABILITY_APP_ID, appId);

        connectCloud(dc);

        LOGGER.debug("subConnect: end");
    }

    /**
     * Lists the device, developerKey, deviceTypeId and app fields; the secret is not included.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getClass().getName()).append("@").append(Integer.toHexString(hashCode())).append("[").append("device:'").append(this.device).append('\'').append(", developerKey:'").append(this.developerKey)
                .append('\'').append(", deviceTypeId:'").append(this.deviceTypeId).append('\'').append(", app:'").append(this.app).append('\'').append(", app_package:'").append(this.app_package)
                .append('\'').append(", app_activity:'").append(this.app_activity).append('\'').append(']');

        return sb.toString();
    }
}
