/*
 * Tells whether a path names an iOS app by its extension, matching app or ipa in any letter case,
 * so "Demo.IPA" is true.
 */
package com.obvelor.lisa.mobile.appium.utils;

import org.apache.commons.io.FilenameUtils;

public class IOSDeviceHelper {

    private static final String IOS_APP_EXTENSION = "app";
    private static final String IOS_IPA_EXTENSION = "ipa";

    public static boolean isIOSApplication(String appFilePath) {
        String ext = FilenameUtils.getExtension(appFilePath);
        return IOS_IPA_EXTENSION.equalsIgnoreCase(ext) || IOS_APP_EXTENSION.equalsIgnoreCase(ext);
    }
}
