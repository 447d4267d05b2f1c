/*
 * Shared factory whose create builds an Xcode description.
 */
package com.obvelor.lisa.mobile.ios.xcode;

import com.obvelor.lisa.mobile.ios.xcode.impl.XcodeFactoryImpl;

public interface XcodeFactory {
    XcodeFactory INSTANCE = new XcodeFactoryImpl();

    Xcode create();
}
