/*
 * Measures how far apart two USB devices are, and exposes one shared implementation as INSTANCE.
 */
package com.obvelor.lisa.mobile.usb;

import com.obvelor.lisa.mobile.usb.impl.UsbDeviceDistanceImpl;
import com.obvelor.lisa.mobile.utils.Distance;

public interface UsbDeviceDistance extends Distance<UsbDevice> {

    UsbDeviceDistance INSTANCE = new UsbDeviceDistanceImpl();

    int distance(UsbDevice device1, UsbDevice device2);
}
