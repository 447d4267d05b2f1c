/*
 * Describes an installed Xcode: its version, the version of its instruments tool, and the lowest
 * and highest iOS versions it supports.
 */
package com.obvelor.lisa.mobile.ios.xcode;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ios.IosVersion;
import com.obvelor.lisa.mobile.ios.XcodeVersion;

public interface Xcode {
    @NonNls
    String[] CMD_INSTRUMENTS_DEVICES = new String[]{"instruments", "-s", "devices"};

    IosVersion getHighestIosVersion();

    IosVersion getLowestIosVersion();

    XcodeVersion getVersion();

    XcodeVersion getVersionOfInstruments();
}
