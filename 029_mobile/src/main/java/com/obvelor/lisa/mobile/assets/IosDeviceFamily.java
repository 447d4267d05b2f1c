/*
 * Maps iOS device-family ids to enum constants by case-insensitive match. An unmatched id is
 * logged as a warning and yields ANY, so callers never get null back.
 */
package com.obvelor.lisa.mobile.assets;

import com.obvelor.lisa.mobile.utils.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum IosDeviceFamily {

    ANY(""),
    IPAD("iPad"),
    IPHONE("iPhone");

    private static final Log LOGGER = LogFactory.getLog(IosDeviceFamily.class);

    public static IosDeviceFamily getValueById(String id) {

        // A null id is replaced by the empty string so the comparison and the warning text always
        // work on a non-null value.
        if (id == null)
            id = "";

        for (IosDeviceFamily value : IosDeviceFamily.values()) {
            if (StringUtils.equalIgnoreCase(id, value.getId())) {
                return value;
            }
        }

        LOGGER.warn(String.format("Cannot find a iOS device family named %s, returning %s", id, IosDeviceFamily.ANY));
        return IosDeviceFamily.ANY;
    }

    private String id;

    IosDeviceFamily(String id) {

        this.id = id;
    }

    public String getId() {
        return id;
    }

}
