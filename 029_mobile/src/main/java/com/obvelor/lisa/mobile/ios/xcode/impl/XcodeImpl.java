/*
 * Holds the Xcode and instruments versions that the factory sets right after construction;
 * subclasses supply the iOS range.
 */
package com.obvelor.lisa.mobile.ios.xcode.impl;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ios.XcodeVersion;
import com.obvelor.lisa.mobile.ios.xcode.Xcode;

public abstract class XcodeImpl implements Xcode {
    @NonNls
    private static final String REGEX_SPACES = "[\\p{Space}]+";

    private XcodeVersion instrumentsVersion;
    private XcodeVersion version;

    @Override
    public XcodeVersion getVersion() {
        return version;
    }

    @Override
    public XcodeVersion getVersionOfInstruments() {
        return instrumentsVersion;
    }

    public void setVersion(XcodeVersion version) {
        this.version = version;
    }

    /**
     * Writes instrumentsVersion, not version; either may stay null when its probe found nothing.
     */
    public void setVersionOfInstruments(XcodeVersion version) {
        instrumentsVersion = version;
    }
}
