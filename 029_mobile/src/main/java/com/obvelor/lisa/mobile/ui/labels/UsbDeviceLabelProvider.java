/*
 * Labels USB devices. The ANY device gets a localized "any mobile device" message. All other
 * devices fall back to the name-and-version text of DeviceLabelProvider.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.usb.UsbDevice;

/** Gets labels for USB devices. */
public class UsbDeviceLabelProvider extends DeviceLabelProvider<UsbDevice> {

    public static final UsbDeviceLabelProvider INSTANCE = new UsbDeviceLabelProvider();

    @NonNls
    private static final String MSG_ANY_MOBILE_DEVICE = Messages.getString("UsbDeviceLabelProvider.AnyDevice");

    /** USB device label provider constructor. */
    protected UsbDeviceLabelProvider() {}

    @Override
    public String getText(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return "";
        }
        if (UsbDevice.ANY.equals(usbDevice)) {
            return MSG_ANY_MOBILE_DEVICE;
        }
        // Delegating keeps version formatting for USB devices the same as for the other device
        // kinds.
        return super.getText(usbDevice);
    }
}
