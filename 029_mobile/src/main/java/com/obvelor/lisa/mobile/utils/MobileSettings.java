/*
 * Names the property keys used for mobile session settings and reads mobile feature switches
 * through LisaUtils. Each getter has a fixed default that applies when its property is unset. The
 * getters read keys written inline rather than the constants declared here.
 */
package com.obvelor.lisa.mobile.utils;

public class MobileSettings {

    /**
     * Prefix shared by every key in this class, including the ones written inline in the getters.
     */
    public static final String LISA_MOBILE_KEY_NS = "lisa.mobile";

    /**
     * Keys for the app path and for the target lab, platform, device and app chosen for a session.
     */
    public static final String MOBILE_APP_PATH_KEY = "lisa.mobile.app.path";
    public static final String MOBILE_TARGET_LAB_KEY = "lisa.mobile.target.lab";
    public static final String MOBILE_TARGET_LAB_URL_KEY = "lisa.mobile.target.lab.url";
    public static final String MOBILE_TARGET_PLATFORM_KEY = "lisa.mobile.target.platform";
    public static final String MOBILE_TARGET_DEVICE_FAMILY_KEY = "lisa.mobile.target.device.family";
    public static final String MOBILE_TARGET_DEVICE_NAME_KEY = "lisa.mobile.target.device.name";
    public static final String MOBILE_TARGET_MIXED_MODE_KEY = "lisa.mobile.target.mixed.mode";
    public static final String MOBILE_TARGET_OS_VERSION_KEY = "lisa.mobile.target.os.version";
    public static final String MOBILE_TARGET_TYPE_KEY = "lisa.mobile.target.type";
    public static final String MOBILE_TARGET_APP_ID_KEY = "lisa.mobile.target.app.id";
    public static final String MOBILE_TARGET_APP_VERSION_KEY = "lisa.mobile.target.app.version";

    /**
     * Host and credential keys for each cloud lab; Sauce Labs has only user and access keys here.
     */
    public static final String MOBILE_SAUCELABS_USER_KEY = "lisa.mobile.saucelabs.user";
    public static final String MOBILE_SAUCELABS_ACCESS_KEY = "lisa.mobile.saucelabs.access.key";

    public static final String MOBILE_TESTDROID_HOST_KEY = "lisa.mobile.testdroid.host";
    public static final String MOBILE_TESTDROID_USER_KEY = "lisa.mobile.testdroid.user";
    public static final String MOBILE_TESTDROID_ACCESS_KEY = "lisa.mobile.testdroid.access.key";

    public static final String MOBILE_PERFECTO_HOST_KEY = "lisa.mobile.perfecto.host";
    public static final String MOBILE_PERFECTO_USER_KEY = "lisa.mobile.perfecto.user";
    public static final String MOBILE_PERFECTO_PASSWORD_KEY = "lisa.mobile.perfecto.password";

    /**
     * Every boolean switch defaults to false except the screen XML, page XML and asset switches,
     * which default to true.
     */
    public static boolean isExperimental() {
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.experimental", false);
    }

    public static boolean isPerfectoAppium() {
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.perfecto.appium", false);
    }

    public static boolean isDebugScreenshot() {
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.debug.screenshot", false);
    }

    public static boolean isUseScreenXml() {
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.use.screen.xml", true);
    }

    public static boolean isSetXmlPageSourceProperty() {
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.page.xml", true);
    }

    public static boolean isUseAssets() {
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.use.assets", true);
    }

    public static boolean isFastRecorder() {
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.fast.recorder", false);
    }

    public static boolean isFastPlayback() {
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.fast.playback", false);
    }

    public static boolean isNewRecorder() {
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.new.recorder", false);
    }

    /**
     * Returns null when no Appium arguments property is set.
     */
    public static String getAppiumArguments() {
        return LisaUtils.getProperty("lisa.mobile.appium.arguments", null);
    }

    /**
     * Reads lisa.mobile.force.cordova, a global property distinct from the per-app cordova entry
     * in an app's info map.
     */
    public static boolean isCordova(){
        return LisaUtils.getPropertyAsBoolean("lisa.mobile.force.cordova", false);   	
    }
    
    /**
     * Defaults to false, so this switch is off unless the property turns it on.
     */
    public static boolean doDeviceReset() {
    	return LisaUtils.getPropertyAsBoolean("lisa.mobile.device.reset", false);
    }
    
    
}
