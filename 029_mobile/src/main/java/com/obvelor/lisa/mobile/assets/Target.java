/*
 * Identifies where a test runs, pairing each target with an id and a flag marking hosted cloud
 * services. getTargetById matches ids case-insensitively, maps an empty id to NONE, accepts
 * "perfecto" as an alias for PERFECTO_MOBILE, and returns NONE for an unknown id instead of
 * failing.
 */
package com.obvelor.lisa.mobile.assets;

import com.obvelor.lisa.mobile.utils.StringUtils;

public enum Target {

    APPURIFY("appurify", true),
    ATTACHED_DEVICE("attached", false),
    EMULATOR("emulator", false),
    LOCAL("local", false),
    NONE("", false),
    PERFECTO_MOBILE("perfectomobile", true),
    SAUCELABS("saucelabs", true),
    SIMULATOR("simulator", false),
    TESTDROID("testdroid", true);

    public static final Target DEFAULT = NONE;


    public static Target getTargetById(String id) {

        if (StringUtils.isEmpty(id)) {
            id = DEFAULT.getId();
        } else if (id.equalsIgnoreCase("perfecto")) {
            id = PERFECTO_MOBILE.getId();
        }

        for (Target target : Target.values()) {
            if (StringUtils.equalIgnoreCase(target.getId(), id)) {
                return target;
            }
        }

        return DEFAULT;
    }

    private String id;
    /**
     * True for APPURIFY, PERFECTO_MOBILE, SAUCELABS and TESTDROID; false for the other five
     * targets.
     */
    private boolean cloud;

    Target(String id, boolean cloud) {
        this.id = id;
        this.cloud = cloud;
    }

    public String getId() {
        return id;
    }

    public boolean isCloud() {
        return cloud;
    }
}
