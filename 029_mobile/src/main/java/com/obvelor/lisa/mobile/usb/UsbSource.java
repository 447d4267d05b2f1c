/*
 * Supplies USB devices: query returns a list of devices, and find picks the entry of a list that
 * corresponds to a given device, optionally using a Distance measure and a default value.
 */
package com.obvelor.lisa.mobile.usb;

import com.obvelor.lisa.mobile.usb.impl.UsbSourceImpl;
import com.obvelor.lisa.mobile.utils.Distance;
import com.obvelor.lisa.mobile.utils.model.Source;

import java.util.List;

public interface UsbSource extends Source<UsbDevice> {

    UsbSource INSTANCE = new UsbSourceImpl();

    UsbDevice find(List<UsbDevice> deviceList, UsbDevice device);

    UsbDevice find(List<UsbDevice> deviceList, UsbDevice device, Distance<UsbDevice> distance, UsbDevice defaultValue);

    @Override
    List<UsbDevice> query();
}
