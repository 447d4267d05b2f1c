/*
 * Holds one shared iOS entry point, INSTANCE, built from IosImpl, which supplies the Xcode object
 * and the device source and can be refreshed.
 */
package com.obvelor.lisa.mobile.ios;

import com.obvelor.lisa.mobile.ios.devices.IosDeviceSource;
import com.obvelor.lisa.mobile.ios.impl.IosImpl;
import com.obvelor.lisa.mobile.ios.xcode.Xcode;
import com.obvelor.lisa.mobile.utils.model.SourceException;

public interface Ios {
    public static final Ios INSTANCE = new IosImpl();

    public Xcode getXcode();

    public IosDeviceSource getDeviceSource() throws SourceException;

    public void refresh();
}
