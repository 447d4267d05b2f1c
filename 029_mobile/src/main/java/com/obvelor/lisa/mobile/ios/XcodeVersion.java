/*
 * Lists the known Xcode releases with codes of the form major*100 + minor*10 + patch, such as
 * "6.3.1" giving 631.
 */
package com.obvelor.lisa.mobile.ios;

import com.obvelor.lisa.mobile.utils.version.Version;
import com.obvelor.lisa.mobile.utils.version.VersionUtils;

public enum XcodeVersion implements Version {
    /**
     * Code 499 sorts below every 5.x code, so this constant stands for any release up to 4.6.3.
     */
    _4_6_3_OR_LOWER(499, "4.6.3 or lower"),
    _5_0(500, "5.0"),
    _5_0_1(501, "5.0.1"),
    _5_0_2(502, "5.0.2"),
    _5_1(510, "5.1"),
    _5_1_1(511, "5.1.1"),
    _6_0_1(601, "6.0.1"),
    _6_1(610, "6.1"),
    _6_1_1(611, "6.1.1"),
    _6_2(620, "6.2"),
    _6_3(630, "6.3"),
    _6_3_1(631, "6.3.1"),
    _6_3_2(632, "6.3.2"),
    _6_4(640, "6.4");

    public static XcodeVersion byName(String versionName) {
        // A name that matches nothing resolves to highest(), which is _6_4.
        return (XcodeVersion) VersionUtils.getVersionByName(values(), versionName, 3, highest());
    }

    public static XcodeVersion highest() {
        return _6_4;
    }

    /**
     * Returns _5_1, not the first constant, so code that uses this bound treats 5.0.x and earlier
     * as below the minimum.
     */
    public static XcodeVersion lowest() {
        return _5_1;
    }

    private int versionCode;

    private String versionName;

    private XcodeVersion(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    private XcodeVersion(String versionName) {
        this.versionName = versionName;
        this.versionCode = VersionUtils.getVersionCode(versionName, 3);
    }

    @Override
    public int getCode() {
        return versionCode;
    }

    @Override
    public String getName() {
        return versionName;
    }
}
