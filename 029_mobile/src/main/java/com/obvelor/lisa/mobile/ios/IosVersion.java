/*
 * Lists the known iOS releases as ordered constants, each with a numeric code and its display
 * name. The code follows the pattern major*100 + minor*10 + patch, so "8.4.1" becomes 841 and
 * "7.0" becomes 700. Lookup by name, max and min all go through VersionUtils over these constants.
 */
package com.obvelor.lisa.mobile.ios;

import com.obvelor.lisa.mobile.utils.version.Version;
import com.obvelor.lisa.mobile.utils.version.VersionUtils;

public enum IosVersion implements Version {
    _5_0(500, "5.0"),
    _5_0_1(501, "5.0.1"),
    _5_1(510, "5.1"),
    _5_1_1(511, "5.1.1"),
    _6_1(610, "6.1"),
    _6_1_1(611, "6.1.1"),
    _6_1_2(612, "6.1.2"),
    _6_1_3(613, "6.1.3"),
    _6_1_4(614, "6.1.4"),
    _6_1_5(615, "6.1.5"),
    _7_0(700, "7.0"),
    _7_0_3(703, "7.0.3"),
    _7_0_4(704, "7.0.4"),
    _7_0_5(705, "7.0.5"),
    _7_1(710, "7.1"),
    _7_1_1(711, "7.1.1"),
    _7_1_2(712, "7.1.2"),
    _8_0(800, "8.0"),
    _8_0_1(801, "8.0.1"),
    _8_0_2(802, "8.0.2"),
    _8_1(810, "8.1"),
    _8_1_1(811, "8.1.1"),
    _8_1_2(812, "8.1.2"),
    _8_1_3(813, "8.1.3"),
    _8_2(820, "8.2"),
    _8_3(830, "8.3"),
    _8_4(840, "8.4"),
    _8_4_1(841, "8.4.1");

    /**
     * Falls back to latest(), which is _8_4_1, when the name matches no constant.
     */
    public static IosVersion byName(String versionName) {
        return byName(versionName, latest());
    }

    public static IosVersion byName(String versionName, IosVersion defaultVersion) {
        return (IosVersion) VersionUtils.getVersionByName(values(), versionName, 3, defaultVersion);
    }

    /**
     * Hard coded rather than taken from values(), so it must be moved along when a newer constant
     * is added.
     */
    public static IosVersion latest() {
        return _8_4_1;
    }

    public static IosVersion lowest() {
        return _5_0;
    }

    public static IosVersion max(IosVersion... versions) {
        return (IosVersion) VersionUtils.max(versions);
    }

    public static IosVersion min(IosVersion... versions) {
        return (IosVersion) VersionUtils.min(versions);
    }

    private int versionCode;

    private String versionName;

    private IosVersion(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    /**
     * Derives the code from the name through VersionUtils instead of taking it explicitly.
     */
    private IosVersion(String versionName) {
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
