/*
 * Opens an Appium session on a remote cloud hub whose URL and Appium version come from system
 * properties with built-in defaults. subConnect first zips and uploads the app through
 * SauceLabsCloudHelper. It then builds DesiredCapabilities, either a Selendroid setup for PhoneGap
 * APKs or a general setup that can read the package and activity from the APK, and hands them to
 * connectCloud. connectCloud creates the MobileWebDriver, inside a processing dialog on a
 * workstation or inline otherwise, sets the implicit wait and augments the driver in the inherited
 * appiumWebDriver field. Any failure there quits a partly built driver and surfaces as
 * TestRunException.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.android.AndroidSdkVersion;
import com.obvelor.lisa.mobile.appium.ApkParser;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.DesiredCapabilities;

public class CloudAppiumSession extends MobileSession {
    private static final Messages I18N = Messages.forModule("autogen.mobile.appium.assets.CloudAppiumSession");

    private static final String ACCESS_KEY = "accessKey";

    public static final String ANDROID_4_0 = "4.0";
    public static final String ANDROID_4_1 = "4.1";
    public static final String ANDROID_4_2 = "4.2";
    public static final String ANDROID_4_3 = "4.3";
    public static final String ANDROID_5_0 = "5.0";

    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

    public static final String IOS_6_1 = "6.1";
    public static final String IOS_7_0 = "7.0";
    public static final String IOS_7_1 = "7.1";

    private static final Log LOGGER = LogFactory.getLog(CloudAppiumSession.class);

    /**
     * Read once at class load from system properties, with StrUtil.safeString supplying the
     * fallback; changing the property later has no effect on the loaded class.
     */
    public static final String SAUCE_LABS_CLOUD_SERVER_URL = StrUtil.safeString(System.getProperty("lisa.mobile.saucelabs.url"), "https://ondemand.saucelabs.com:443/wd/hub");
    public static final String SAUCE_LABS_CLOUD_APPIUM_VERSION = StrUtil.safeString(System.getProperty("lisa.mobile.saucelabs.appium.version"), "1.3.6");
    public static final String SAUCE_LABS_CLOUD_APPIUM_VERSION_PG = "0.18.2";
    private static final String USER_NAME = "username";
    /**
     * Holds the access key sent as the accessKey capability; it is paired with userName_ in both
     * capability branches.
     */
    private final String assessKey_;
    private final String userName_;

    public CloudAppiumSession(String userName, String accessKey, String platformName,
                              String deviceName, String version, String app, String app_package,
                              String app_activity, boolean isPhonegap, int timeout, @Nullable ProgressCallback callback)
            throws TestRunException {
        // The cloud hub URL is passed in place of a caller-supplied server address.
        super(platformName, deviceName, version, app, app_package, app_activity,
                isPhonegap, SAUCE_LABS_CLOUD_SERVER_URL, timeout, callback);
        userName_ = userName;
        assessKey_ = accessKey;

        // Parameters are logged at debug level one per line, and the access key is left out of the
        // list.
        String[][] params = {
                {"userName", userName},
                {"platformName", platformName},
                {"deviceName", deviceName},
                {"version", version},
                {"app", app},
                {"app_package", app_package},
                {"app_activity", app_activity},
                {"isPhonegap", "" + isPhonegap},
                {"timeout", "" + timeout},
                {"callback", callback == null ? "null" : callback.toString()}
        };
        for (String s : StringUtils.format(params, ": ")) {
            LOGGER.debug(String.format("init: %s", s));
        }
    }

    /**
     * Works in two profiled stages, session establishment and then augmentation. A cancelled
     * dialog becomes a LisaException, which the outermost catch wraps again, so the caller sees a
     * TestRunException with that LisaException as its cause. Every other failure is wrapped the
     * same way after any driver created so far is quit.
     */
    private void connectCloud(DesiredCapabilities dc) throws TestRunException, LisaException {
        {
            Profiler profiler = Profiler.start(this, "cloudConnect");
            try {
                {
                    Profiler p1 = Profiler.start(this, "SessionEstablishment");
                    try {
                        // The network work sits in one callback so the same code can run in the
                        // processing dialog or inline; it assigns appiumWebDriver, which the
                        // following lines depend on.
                        final ProcessingCallback procCallback = new ProcessingCallback() {

                            @Override
                            public void doCallback(Object o) throws Throwable {
                                //noinspection deprecation
                                URL serverURL = new URL(appiumServer);

                                MobileWebDriver.preInitializeForSelendroid(serverURL, dc, true, null, null, pcb_);

                                //noinspection deprecation
                                appiumWebDriver = new MobileWebDriver(serverURL, dc);
                            }
                        };

                        // Headless runs have no dialog: the callback runs on this thread and its
                        // exceptions go straight to the outer catch.
                        if (!Environment.isWorkstation()) {
                            procCallback.doCallback(null);
                            // The timeout is applied in seconds; a value of 0 means element
                            // lookups do not wait.
                            appiumWebDriver.manage().timeouts().implicitlyWait(timeout, TimeUnit.SECONDS);
                        } else {
                            try {
                                if (pcb_ != null) {
                                    pcb_.setStatus(I18N.get("str.0"));
                                }

                                LisaGuiPanel.doProcessingDialog(I18N.get("str.0"), null, I18N.get("str.0"), procCallback, true);

                                // The implicit wait is set here as on the headless path.
                                appiumWebDriver.manage().timeouts().implicitlyWait(timeout, TimeUnit.SECONDS);
                                if (pcb_ != null) {
                                    pcb_.setStatus(I18N.get("str.1"));
                                }
                            } catch (ProcessingDialogCancelledException pdcx) {
                                // A cancel is rethrown so the outer catch can wrap it; all other
                                // failures are shown and then rethrown to the outer handler.
                                throw pdcx;
                            } catch (Throwable throwable) {
                                // Show the connection failure to the user
                                LisaGuiPanel.errorMsg(null,
                                        I18N.get("str.3"),
                                        I18N.get("str.2"),
                                        throwable);
                                if (pcb_ != null) {
                                    pcb_.setStatus(I18N.get("str.2"));
                                }
                                throw throwable;
                            }
                        }
                    } catch (ProcessingDialogCancelledException pdcx) {
                        // Report a cancelled dialog as a LisaException
                        throw new LisaException("Cancelled Operation", pdcx);
                    } finally {
                        // The null guards allow for Profiler.start returning null.
                        if (p1 != null) {
                            p1.finish(null);
                        }
                    }
                }

                {
                    Profiler p2 = Profiler.start(this, "Augment");
                    try {
                        // Augmentation runs only after the driver exists; if it throws, the outer
                        // catch still quits the unaugmented driver.
                        appiumWebDriver = (MobileWebDriver) new Augmenter().augment(appiumWebDriver);
                    } finally {
                        if (p2 != null) {
                            p2.finish(null);
                        }
                    }
                }
            } catch (Throwable t) {
                // appiumWebDriver can be null when the failure came before or during its
                // construction.
                if (appiumWebDriver != null) {
                    appiumWebDriver.quit();
                }
                LOGGER.error("Failed to create cloud session to " + appiumServer, t);
                throw new TestRunException(t.getMessage(), t);
            } finally {
                if (profiler != null) {
                    profiler.finish(null);
                }
            }
        }
    }

    /**
     * Used only for PhoneGap APKs. It forces Android, an emulator and Selendroid, without reading
     * the device field, and names the uploaded app by its cloud name. automationName is lowercase
     * when AndroidSdkVersion.byName finds the version with API level 21 or more. It is capitalized
     * otherwise, including when byName returns null for an unknown name.
     */
    private void setAppiumPhonegapCapabilities(DesiredCapabilities dc, String zapp) {
        dc.setCapability("platformName", "Android");
        dc.setCapability("appium-version", SAUCE_LABS_CLOUD_APPIUM_VERSION);
        dc.setCapability("platformVersion", SauceLabsCloudHelper.adjustSauceVersionTag(version));
        dc.setCapability("deviceName", "Android Emulator");
        dc.setCapability("device", "Selendroid");

        AndroidSdkVersion aversion = AndroidSdkVersion.byName(version);
        if (aversion != null && aversion.getApiLevel() >= 21) {
            dc.setCapability("automationName", "selendroid");
        } else {
            dc.setCapability("automationName", "Selendroid");
        }

        dc.setCapability("app", SauceLabsCloudHelper.getCloudName(zapp));
        dc.setCapability("app-package", app_package);
        dc.setCapability("app-activity", app_activity);

        dc.setCapability(USER_NAME, userName_);
        dc.setCapability(ACCESS_KEY, assessKey_);
    }

    /**
     * The upload happens before any capability is built, so an upload failure stops the connect;
     * an IOException becomes a LisaException naming the hub URL.
     */
    @Override
    public void subConnect() throws LisaException {
        String zapp;

        try {
            zapp = SauceLabsCloudHelper.zipAndUploadAppToMobileCloud(appiumWebDriver, timeout, app, userName_, assessKey_, pcb_);
        } catch (IOException e) {
            LOGGER.error("Failed to upload app to SauceLabs", e);
            throw new LisaException("Failed to establish connection to " + SAUCE_LABS_CLOUD_SERVER_URL, e);
        } catch (LisaException lx) {
            throw lx;
        }

        DesiredCapabilities dc = new DesiredCapabilities();
        // appium-version is set for both branches; the PhoneGap branch sets the same value again.
        dc.setCapability("appium-version", SAUCE_LABS_CLOUD_APPIUM_VERSION);

        // The PhoneGap path needs the flag, a non-null app and an .apk suffix in any case, so
        // app.APK qualifies. An .ipa with the flag set takes the general path.
        if (phonegap && app != null && app.toLowerCase().endsWith(".apk")) {
            setAppiumPhonegapCapabilities(dc, zapp);
        } else {
            dc.setCapability("browserName", browserName);

            // Matches android in any case, and only then is deviceType set to phone.
            if (device.equalsIgnoreCase("android")) {
                dc.setCapability("deviceType", "phone");
            }
            dc.setCapability("device", device);

            dc.setCapability("version", SauceLabsCloudHelper.adjustSauceVersionTag(version));

            dc.setCapability("app", SauceLabsCloudHelper.getCloudName(zapp));

            // Package and activity are sent only for APKs. A user value is kept unless it is empty
            // or the placeholder <Android only>, in which case the parsed APK supplies it. If the
            // parser reports the file invalid, the user values are sent unchanged, placeholder
            // included.
            if (app != null && app.toLowerCase().endsWith(".apk")) {
                String appPackage = app_package;
                String appActivity = app_activity;
                ApkParser apkParser = new ApkParser(app);
                if (apkParser.isValid()) {
                    apkParser.parseApk();

                    if (StrUtil.isEmpty(appPackage) || "<Android only>".equals(appPackage)) {
                        appPackage = apkParser.getPackageName();
                        LOGGER.info("Using apk package: " + appPackage);
                    }

                    if (StrUtil.isEmpty(appActivity) || "<Android only>".equals(appActivity)) {
                        appActivity = apkParser.getLaunchAction(ApkParser.ActivityFormat.SimpleDotActivity);
                        LOGGER.info("Using default activity: " + appActivity);
                    }
                }

                dc.setCapability("app-package", appPackage);
                dc.setCapability("app-activity", appActivity);
            }

            dc.setCapability(USER_NAME, userName_);
            dc.setCapability(ACCESS_KEY, assessKey_);
            // newCommandTimeout 0 is sent only in the general branch; the PhoneGap capabilities
            // omit it.
            dc.setCapability("newCommandTimeout", 0);
        }

        connectCloud(dc);
    }
}
