/*
 * Lists USB devices by choosing a platform-specific source on every call and forwarding query,
 * clearCache and isCached to it. On macOS it uses UsbSourceMacImpl. On Windows it prefers the
 * devcon source and falls back to the adb source. Any other OS raises a RuntimeException, which
 * the public methods catch and log. All public methods are synchronized on this instance.
 */
package com.obvelor.lisa.mobile.usb.impl;

import com.obvelor.lisa.mobile.usb.UsbDevice;
import com.obvelor.lisa.mobile.usb.UsbSource;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.model.Source;
import com.obvelor.lisa.mobile.utils.model.SourceException;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.util.Collections;
import java.util.List;

public class UsbSourceImpl extends SourceImpl<UsbDevice> implements UsbSource {

    @Override
    public synchronized void clearCache() {
        debug("clearCache: begin");
        super.clearCache();
        try {
            // Selection runs again here, so the cache that gets cleared belongs to whichever
            // source is available at this moment.
            final Source<UsbDevice> source = this.getPlatformDependentSource();
            source.clearCache();
        }
        catch(final RuntimeException e) {
            error("An error occurred while clearing the cache", e);
        }
        debug("clearCache: end");
    }

    private Source<UsbDevice> getPlatformDependentSource() {
        debug("getPlatformDependentSource: begin");
        /**
         * Currently, the only supported platforms are Mac OSX and Windows
         */
        if(OsUtils.isMac()) {
            return UsbSourceMacImpl.INSTANCE;
        }
        if(OsUtils.isWindows()) {
            // Devcon is checked first because it yields real vendor and product IDs, while the adb
            // fallback gives only Android devices with unknown-vendor IDs.
            if(UsbSourceWindowsDevconImpl.INSTANCE.isAvailable()) {
                return UsbSourceWindowsDevconImpl.INSTANCE;
            }
            else if(UsbSourceWindowsAdbImpl.INSTANCE.isAvailable()) {
                warn("getPlatformDependentSource: 'devcon.exe' is not available. Retrieving the list of USB devices using 'adb.exe'");
                debug("getPlatformDependentSource: end");
                return UsbSourceWindowsAdbImpl.INSTANCE;
            }
            else {
                throw new RuntimeException("None of the sources for USB devices are available");
            }
        }
        throw new RuntimeException(String.format("Not supported: %s", System.getProperty("os.name")));
    }

    @Override
    public synchronized boolean isCached() {
        boolean cached = false;
        try {
            final Source<UsbDevice> source = this.getPlatformDependentSource();
            cached = source.isCached();
        }
        catch(final RuntimeException e) {
            error("An error occurred while retrieving the platform-dependent source", e);
        }
        // Either cache counts. The result is true if the platform source or the base SourceImpl
        // reports cached data; after a selection failure it is true only when the base is cached.
        return cached || super.isCached();
    }

    @Override
    public synchronized List<UsbDevice> query() {
        try {
            return this.getPlatformDependentSource().query();
        }
        catch(final RuntimeException | SourceException e) {
            error("An error occurred while retrieving the list of USB devices", e);
            // Failures are logged and turned into an empty list, so callers cannot tell an error
            // from having no attached devices.
            return Collections.<UsbDevice> emptyList();
        }
    }

}
