/*
 * Treats a missing device, or one whose name and uuid are both null or empty, as matching any
 * device.
 */
package com.obvelor.lisa.mobile.ios.utils;

import com.obvelor.lisa.mobile.ios.devices.IosDevice;

import org.apache.commons.lang3.StringUtils;

public class IosDeviceUtils {
    public static boolean isAny(IosDevice device) {
        if (device == null) {
            return true;
        }

        return StringUtils.isEmpty(device.getName()) && StringUtils.isEmpty(device.getUuid());
    }
}
