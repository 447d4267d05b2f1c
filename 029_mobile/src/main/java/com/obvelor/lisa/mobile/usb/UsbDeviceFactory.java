/*
 * Creates UsbDevice values with no arguments, from explicit identifiers and names, or by parsing
 * an external string form. Parsing raises UsbDeviceException when the string cannot be read.
 */
package com.obvelor.lisa.mobile.usb;

import com.obvelor.lisa.mobile.usb.impl.UsbDeviceFactoryImpl;
import com.obvelor.lisa.mobile.utils.model.Factory;

public interface UsbDeviceFactory extends Factory<UsbDevice> {

    UsbDeviceFactory INSTANCE = new UsbDeviceFactoryImpl();

    UsbDevice create();

    UsbDevice create(String vendorId, String productId, String serialNumber, String name, String name2);

    UsbDevice fromExternalForm(String externalForm) throws UsbDeviceException;
}
