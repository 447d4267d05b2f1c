/*
 * Chosen by the factory for codes 600 to 699; the highest iOS version is derived from IosVersion.
 */
package com.obvelor.lisa.mobile.ios.xcode.impl;

import com.obvelor.lisa.mobile.ios.IosVersion;

public class Xcode6Impl extends XcodeImpl {
    @Override
    public IosVersion getHighestIosVersion() {
        int highest = 0;
        IosVersion[] versions = IosVersion.class.getEnumConstants();
        IosVersion result = null;

        for (IosVersion v : versions) {
            // Strict > keeps the first constant among equal codes; "latest" is skipped, and the
            // result is null if no code is positive.
            if (v.getCode() > highest && !v.getName().equals("latest")) {
                highest = v.getCode();
                result = v;
            }
        }

        return result;
    }

    @Override
    public IosVersion getLowestIosVersion() {
        return IosVersion._7_1;
    }
}
