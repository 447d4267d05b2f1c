/*
 * Shared names and limits for reading iOS app bundles. Key strings, platform values and bundle
 * paths are taken in by the info sources through inheritance. The sources use ATTR_APP_DIR as a
 * result key and the CFBundle, DT, MinimumOSVersion and UIDeviceFamily keys for reading
 * Info.plist. The error texts are loaded once, when the interface is first initialised.
 */
package com.obvelor.lisa.mobile.ios;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ui.Messages;

/**
 * Provides iOS constants for the package.
 */
public interface IosConstants {
    /**
     * Result key under which the structure sources store the bundle directory name, such as
     * "MyApp.app".
     */
    @NonNls
    public static final String ATTR_APP_DIR = "appDir";
    @NonNls
    public static final String ATTR_CF_BUNDLE_DISPLAY_NAME = "CFBundleDisplayName";
    @NonNls
    public static final String ATTR_CF_BUNDLE_IDENTIFIER = "CFBundleIdentifier";
    @NonNls
    public static final String ATTR_CF_BUNDLE_NAME = "CFBundleName";
    @NonNls
    public static final String ATTR_CF_BUNDLE_SHORT_VERSION_STRING = "CFBundleShortVersionString";
    @NonNls
    public static final String ATTR_CF_BUNDLE_VERSION = "CFBundleVersion";
    @NonNls
    public static final String ATTR_CF_BUNDLE_ICONS = "CFBundleIcons";
    @NonNls
    public static final String ATTR_CF_BUNDLE_PRIMARY_ICON = "CFBundlePrimaryIcon";
    @NonNls
    public static final String ATTR_CF_BUNDLE_ICON_FILES = "CFBundleIconFiles";
    @NonNls
    public static final String ATTR_DT_PLATFORM_NAME = "DTPlatformName";
    @NonNls
    public static final String ATTR_DT_PLATFORM_VERSION = "DTPlatformVersion";
    @NonNls
    public static final String ATTR_DT_SDK_NAME = "DTSDKName";
    @NonNls
    public static final String ATTR_MINIMUM_OS_VERSION = "MinimumOSVersion";
    @NonNls
    public static final String ATTR_UI_DEVICE_FAMILY = "UIDeviceFamily";
    @NonNls
    public static final String IOS = "iOS";
    @NonNls
    public static final String IPAD = "iPad";
    @NonNls
    public static final String IPHONE = "iPhone";
    @NonNls
    public static final String SIMULATOR = "Simulator";

    /**
     * Expected values of the DTPlatformName key, one for device builds and one for simulator
     * builds.
     */
    @NonNls
    public static final String VAL_DT_PLATFORM_NAME_IPHONE_OS = "iphoneos";
    @NonNls
    public static final String VAL_DT_PLATFORM_NAME_IPHONE_SIMULATOR = "iphonesimulator";
    @NonNls
    public static final String ARCH_ARM = "arm";
    @NonNls
    public static final String ARCH_X86 = "x86";
    /**
     * Directory, file and folder names that make up a bundle layout; www/phonegap.js or
     * www/cordova.js marks an app as Cordova.
     */
    @NonNls
    public static final String DIR_PAYLOAD = "Payload";
    @NonNls
    public static final String FILE_INFO_PLIST = "Info.plist";
    @NonNls
    public static final String DIR_WWW = "www";
    @NonNls
    public static final String FILE_PHONEGAP_JS = "phonegap.js";
    @NonNls
    public static final String FILE_CORDOVA_JS = "cordova.js";

    /**
     * 10240 bytes. AppZipPlistInfoSource uses it as its read chunk size, as the largest starting
     * buffer, and as the read limit when an entry reports no size.
     */
    public static final int MAX_FILE_SIZE = 1024 * 10;

    /**
     * These texts are MessageFormat patterns. ERR_REQUIRED_FILE_MISSING and ERR_PARSE take the
     * file name as argument 0, and ERR_APP_EXACTLY_ONE_DIR takes ".app".
     */
    public static final String ERR_APP_NULL = Messages.getString("IOSFileInfoConstants.ErrAppNull");
    public static final String ERR_APP_NOT_DIR = Messages.getString("IOSFileInfoConstants.ErrAppNotDir");
    public static final String ERR_APP_DIR_MISSING = Messages.getString("IOSFileInfoConstants.ErrAppDirMissing");
    public static final String ERR_APP_EXACTLY_ONE_DIR = Messages.getString("IOSFileInfoConstants.ErrAppExactlyOneDirEnding");
    public static final String ERR_REQUIRED_FILE_MISSING = Messages.getString("IOSFileInfoConstants.ErrRequiredFileMissing");
    public static final String ERR_EXTRACT = Messages.getString("IOSFileInfoConstants.ErrExtract");
    public static final String ERR_PARSE = Messages.getString("IOSFileInfoConstants.ErrParse");
    public static final String ERR_CLOSE = Messages.getString("IOSFileInfoConstants.ErrClose");

}
