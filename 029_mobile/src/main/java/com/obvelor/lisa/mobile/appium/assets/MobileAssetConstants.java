package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.annotations.NonNls;

/**
 * The Interface MobileAssetConstants.
 */
public interface MobileAssetConstants {
/** The Constant TAG_APPIUM_SERVER. */
    @NonNls String TAG_APPIUM_SERVER = "appiumServer";



    /** The Constant TAG_PHONEGAP. */
    @NonNls String TAG_PHONEGAP = "Phonegap";

    /** The Constant TAG_SELENDROID. */
    @NonNls String TAG_SELENDROID = "Selendroid";

    /** The Constant TAG_MIXEDMODE. */
    @NonNls String TAG_MIXEDMODE = "MixedMode";

    /** The Constant TAG_ANDROID_DEVICE. */
    @NonNls String TAG_ANDROID_DEVICE = "androidDevice";

    /** The Constant TAG_DEVICE_ID. */
    @NonNls String TAG_DEVICE_ID = "deviceId";

    String TAG_HOST_NAME = "hostName";
    String TAG_HANDSET_ID = "handsetId";
    String TAG_APPIUM_HOST_NAME = "appiumHostName";

    /** The Constant TAG_IOS_DEVICE. */
    String TAG_IOS_DEVICE = "iosDevice";
    /** The Constant TAG_IOS_DEVICE_FAMILY. */
    String TAG_IOS_DEVICE_FAMILY = "iosDeviceFamily";
    /**
     * The Constant TAG_ANDROID_AVD.
     */
    @Deprecated
    @NonNls String TAG_ANDROID_AVD = "androidAvd";

    /** The Constant TAG_USB_DEVICE. */
    @Deprecated
    @NonNls String TAG_USB_DEVICE = "usbDevice";

    /** The Constant TAG_IOS_SIMULATOR. */
    @Deprecated
    @NonNls String TAG_IOS_SIMULATOR = "iosSimulator";



    /** The Constant APPIUM_BROWSER_NAME_IOS. */
    @NonNls String APPIUM_BROWSER_NAME_IOS = "iOS";

    /** The Constant APPIUM_BROWSER_NAME_ANDROID. */
    @NonNls String APPIUM_BROWSER_NAME_ANDROID = "Android";

    /** The Constant PREFIX_GENYMOTION. */
    @NonNls String PREFIX_GENYMOTION = "genymotion:";

    /** The Constant TAG_DEVICE. */
    @Deprecated
    @NonNls String TAG_DEVICE = "device";

    /** The Constant TAG_TARGET. */
    @NonNls String TAG_TARGET = "target";

    /** The Constant TAG_CLOUD. */
    @NonNls String TAG_CLOUD = "cloud";

    /** The Constant TAG_APP. */
    @NonNls String TAG_APP = "app";

    /** The Constant TAG_APP_ACTIVITY. */
    @NonNls String TAG_APP_ACTIVITY = "app_activity"; //$NON-NLS-1$

    /** The Constant TAG_APP_PACKAGE. */
    @NonNls String TAG_APP_PACKAGE = "app_package"; //$NON-NLS-1$

    /** The Constant TAG_BROWSER_NAME. */
    @NonNls String TAG_BROWSER_NAME = "browserName";

    /** The Constant TAG_PLATFORM. */
    @NonNls String TAG_PLATFORM = "platform";

    /** The Constant TAG_VERSION. */
    @NonNls String TAG_VERSION = "version";

    /** The Constant TAG_USER_NAME. */
    @NonNls String TAG_USER_NAME = "userName";

    /** The Constant TAG_USER_PASSWORD. */
    @NonNls String TAG_USER_PASSWORD = "userPassword";

    /** The Constant APPIUM_URL. */
    @NonNls String APPIUM_URL = "http://localhost:4723/wd/hub";

    /** The Constant TAG_ACCESS_KEY. */
    @NonNls String TAG_ACCESS_KEY = "accessKey";

    /** The Constant TAG_APPURIFY_SECRET. */
    @NonNls String TAG_APPURIFY_SECRET = "secret";

    /** The Constant TAG_APPURIFY_DEVICE_TYPE. */
    @NonNls String TAG_APPURIFY_DEVICE_TYPE = "appurifyDeviceType";

    /** The Constant TAG_APPURIFY_DEVELOPER_KEY. */
    @NonNls String TAG_APPURIFY_DEVELOPER_KEY = "developerkey";

    /** The Constant TAG_TESTDROID_HANDSET. */
    @NonNls String TAG_TESTDROID_HANDSET = "testdroidHandset";

    /** The Constant TAG_TESTDROID_DEVICE_NAME. */
    @NonNls String TAG_TESTDROID_DEVICE_NAME = "deviceName";

    /** The Constant TAG_PERFECTO_HANDSET. */
    @NonNls String TAG_PERFECTO_HANDSET = "perfectoHandset";

    /** identifier for mixed mode device */
    @NonNls String TAG_MIXED_MODE = "mixedMode";
    
    /** The Constant SAUCELABS_DEVICE_ANDROID_EMULATOR. */
    @NonNls
    public static final String SAUCELABS_DEVICE_ANDROID_EMULATOR = "Android Emulator"; //$NON-NLS-1$

    /** The Constant SAUCELABS_PLATFORM_ANDROID. */
    @NonNls public static final String SAUCELABS_PLATFORM_ANDROID = "Android"; //$NON-NLS-1$

    /** The Constant SAUCELABS_DEVICE_IOS_SIMULATOR. */
    @NonNls public static final String SAUCELABS_DEVICE_IOS_SIMULATOR = "iPhone Simulator"; //$NON-NLS-1$

    /** The Constant SAUCELABS_PLATFORM_IOS. */
    @NonNls public static final String SAUCELABS_PLATFORM_IOS = "iOS"; //$NON-NLS-1$
}
