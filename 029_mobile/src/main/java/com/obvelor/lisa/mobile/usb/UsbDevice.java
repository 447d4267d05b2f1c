/*
 * Describes a Device reached over USB by its vendor id, product id and serial number.
 */
package com.obvelor.lisa.mobile.usb;

import com.obvelor.lisa.mobile.utils.model.Device;

public interface UsbDevice extends Device {

    UsbDevice ANY = UsbDeviceFactory.INSTANCE.create();

    String getProductId();

    String getSerialNumber();

    String getVendorId();
}
