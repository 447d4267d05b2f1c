/*
 * Lists attached Android hardware devices on Windows through the Android SDK's adb command and
 * presents each one as a UsbDevice. Emulators are filtered out. Because adb supplies no USB IDs,
 * every entry gets the unknown vendor and product IDs, with the device UUID as both name and
 * serial. The result is cached in the shared INSTANCE until clearCache.
 */
package com.obvelor.lisa.mobile.usb.impl;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.usb.UsbDevice;
import com.obvelor.lisa.mobile.usb.UsbDeviceFactory;
import com.obvelor.lisa.mobile.usb.UsbProduct;
import com.obvelor.lisa.mobile.usb.UsbVendor;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.model.SourceException;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbSourceWindowsAdbImpl extends SourceImpl<UsbDevice> {
    
    public static final UsbSourceWindowsAdbImpl INSTANCE = new UsbSourceWindowsAdbImpl();
    
    private List<UsbDevice> cached;

    @Override
    public synchronized void clearCache() {
        super.clearCache();
        cached = null;
    }

    @Override
    public boolean isAvailable() {
        if(!OsUtils.isWindows()) {
            return false;
        }
        try {
            Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.ADB);
            return true;
        } catch (AndroidSdkException e) {
            return false;
        }
    }

    @Override
    public synchronized boolean isCached() {
        return cached != null || super.isCached();
    }

    @Override
    public synchronized List<UsbDevice> query() {
        debug("query: begin");
        if(cached != null) {
            debug("query: end, cached");
            return cached;
        }
        List<UsbDevice> result = new ArrayList<>();
        try {
            final AndroidDeviceSource source = AndroidDeviceSource.INSTANCE;
            List<AndroidDevice> androidDevices = source.query();
            // IsEmulator().negate() keeps only the devices that the predicate does not flag as
            // emulators.
            androidDevices = source.filter(androidDevices, new AndroidDeviceSource.IsEmulator().negate());
            for(AndroidDevice androidDevice : androidDevices) {
                // Name and serial both take the UUID, so UsbDeviceDistanceImpl can match these
                // entries by serial alone. Version is left "".
                final UsbDevice usbDevice = UsbDeviceFactory.INSTANCE.create( //
                        androidDevice.getUuid(), //
                        UsbVendor.Default._UNKNOWN_VENDOR.getID(), //
                        UsbProduct.Default._UNKNOWN_PRODUCT.getID(), //
                        androidDevice.getUuid(), //
                        ""
                );
                debug(String.format("query: found: %s", usbDevice));
                result.add(usbDevice);
            }
        }
        catch(final SourceException e) {
            error("An error occurred while retrieving the list of USB devices", e);
            // On failure an empty list is cached like a real result, so later calls keep returning
            // it until clearCache.
            result = Collections.<UsbDevice>emptyList();
        }
        debug(String.format("query: end, returning %d devices", result.size()));
        cached = Collections.unmodifiableList(result);
        return cached;
    }

}
