/*
 * Scores how closely two USB device descriptions match: 0 for a serial-number match,
 * Integer.MAX_VALUE when the vendors differ or only one device is null, and otherwise 1 plus an
 * edit distance between the product IDs.
 */
package com.obvelor.lisa.mobile.usb.impl;

import com.obvelor.lisa.mobile.usb.UsbDevice;
import com.obvelor.lisa.mobile.usb.UsbDeviceDistance;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.strings.LevenshteinDistance;

public class UsbDeviceDistanceImpl implements UsbDeviceDistance {

    @Override
    public int distance(final UsbDevice usbDevice1, final UsbDevice usbDevice2) {
        if(usbDevice1 == null && usbDevice2 == null) {
            return 0;
        }
        if(usbDevice1 == null || usbDevice2 == null) {
            return Integer.MAX_VALUE;
        }
        final String serial1 = usbDevice1.getSerialNumber();
        final String serial2 = usbDevice2.getSerialNumber();
        final String vendor1 = usbDevice1.getVendorId();
        final String vendor2 = usbDevice2.getVendorId();
        final String product1 = usbDevice1.getProductId();
        final String product2 = usbDevice2.getProductId();
        // An empty serial on the first device skips this shortcut, so two devices without serials
        // fall through to the vendor and product comparison.
        if(!StringUtils.isEmpty(serial1) && StringUtils.equal(serial1, serial2)) {
            return 0;
        }
        if(!StringUtils.equal(vendor1, vendor2)) {
            return Integer.MAX_VALUE;
        }
        // The added 1 keeps this branch above the 0 reserved for a serial match, even when the two
        // product IDs are identical.
        return 1 + LevenshteinDistance.INSTANCE.distance(product1, product2);
    }

}
