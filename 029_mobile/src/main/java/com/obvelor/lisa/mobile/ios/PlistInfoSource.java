/*
 * Base for the Info.plist readers in the directory and zip sources. They share KEYS, which names
 * the plist entries copied into each result map.
 */
package com.obvelor.lisa.mobile.ios;

import com.obvelor.lisa.mobile.utils.FileInfoSource;

import java.util.Arrays;
import java.util.List;

public abstract class PlistInfoSource extends FileInfoSource implements IosConstants {
    protected static final List<String> KEYS = Arrays.asList(
            ATTR_CF_BUNDLE_DISPLAY_NAME, ATTR_CF_BUNDLE_IDENTIFIER, ATTR_CF_BUNDLE_NAME, ATTR_CF_BUNDLE_SHORT_VERSION_STRING, ATTR_CF_BUNDLE_VERSION, ATTR_CF_BUNDLE_ICONS,
            ATTR_DT_PLATFORM_NAME, ATTR_MINIMUM_OS_VERSION, ATTR_DT_PLATFORM_VERSION, ATTR_DT_SDK_NAME, ATTR_UI_DEVICE_FAMILY);
}
