/*
 * Maps platform ids to ANDROID or IOS by case-insensitive match. Unlike the other lookups in this
 * package, an unknown id throws IllegalArgumentException instead of returning a default.
 */
package com.obvelor.lisa.mobile.assets;

import com.obvelor.lisa.mobile.utils.StringUtils;

public enum Platform {

    ANDROID("Android"),
    IOS("iOS");

    public static Platform getPlatformById(String id) {

        for (Platform device : Platform.values()) {
            if (StringUtils.equalIgnoreCase(id, device.getId())) {
                return device;
            }
        }

        throw new IllegalArgumentException(String.format("Cannot find a platform with ID %s", id));
    }

    private String id;

    Platform(String id) {

        this.id = id;
    }

    public String getId() {
        return id;
    }
}
