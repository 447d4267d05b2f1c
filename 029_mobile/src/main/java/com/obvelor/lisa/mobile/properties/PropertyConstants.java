package com.obvelor.lisa.mobile.properties;

public interface PropertyConstants {

    /**
     * Property that controls which device to run the tests on (locally).
     */
    public static final String PROP_ANDROID_LOCAL = "lisa.mobile.android.local";
    /**
     * Values accepted by PROP_ANDROID_LOCAL.
     */
    public static final String VAL_ANDROID_LOCAL_ATTACHED = "attached";
    public static final String VAL_ANDROID_LOCAL_EMULATOR = "emulator";

    /**
     * Property that controls which version of Android to use.
     */
    public static final String PROP_ANDROID_VERSION = "lisa.mobile.android.version";

    /**
     * Property holding the path to a assets properties file
     */
    public static final String PROP_ASSET_PROPERTIES = "lisa.mobile.asset.properties";

    /**
     * Holds the iOS device family used to select handsets.
     */
    public static final String PROP_IOS_FAMILY = "lisa.mobile.ios.family";

    /**
     * Property that controls which device to run the tests on (locally).
     */
    public static final String PROP_IOS_LOCAL = "lisa.mobile.ios.local";
    /**
     * Values accepted by PROP_IOS_LOCAL.
     */
    public static final String VAL_IOS_LOCAL_ATTACHED = "attached";
    public static final String VAL_IOS_LOCAL_SIMULATOR = "simulator";

    /**
     * Property that controls which version of iOS to use.
     */
    public static final String PROP_IOS_VERSION = "lisa.mobile.ios.version";

    /**
     * Property holding the Perfecto host
     */
    public static final String PROP_PERFECTO_HOST = "lisa.mobile.perfecto.host";

    /**
     * Property holding the SauceLabs access key.
     *
     */
    public static final String PROP_SAUCELABS_ACCESS_KEY = "lisa.mobile.saucelabs.access.key";

    /**
     * Property holding the SauceLabs user.
     *
     */
    public static final String PROP_SAUCELABS_USER = "lisa.mobile.saucelabs.user";

    /**
     * Property containing the target mobile platform
     */
    public static final String PROP_TARGET = "lisa.mobile.target";

    /**
     * Property holding the Perfecto password.
     */
    public static final String PROP_PERFECTO_PASSWORD = "lisa.mobile.perfecto.password";

    /**
     * Property holding the Perfecto user.
     */
    public static final String PROP_PERFECTO_USER = "lisa.mobile.perfecto.user";

    /**
     * Property holding the Testdroid access key.
     */
    public static final String PROP_TESTDROID_ACCESS_KEY = "lisa.mobile.testdroid.access.key";

    /**
     * Property indicating whether or not Appium is used on Testdroid.
     */
    public static final String PROP_TESTDROID_APPIUM = "lisa.mobile.testdroid.appium";

    /**
     * Property holding the Testdroid host.
     */
    public static final String PROP_TESTDROID_HOST = "lisa.mobile.testdroid.host";

    /**
     * Property holding the Testdroid Username.
     */
    public static final String PROP_TESTDROID_USER = "lisa.mobile.testdroid.user";

}
