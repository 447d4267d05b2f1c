/*
 * Picked by the factory for version codes 500 to 599; reports a fixed iOS range from _7_0 to
 * _7_1_2.
 */
package com.obvelor.lisa.mobile.ios.xcode.impl;

import com.obvelor.lisa.mobile.ios.IosVersion;

public class Xcode5Impl extends XcodeImpl {
    @Override
    public IosVersion getHighestIosVersion() {
        return IosVersion._7_1_2;
    }

    @Override
    public IosVersion getLowestIosVersion() {
        return IosVersion._7_0;
    }
}
