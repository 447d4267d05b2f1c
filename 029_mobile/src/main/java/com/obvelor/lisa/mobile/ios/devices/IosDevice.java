/*
 * Models an iOS device or simulator as a device with a family and a simulator flag, plus a
 * catch-all ANY instance.
 */
package com.obvelor.lisa.mobile.ios.devices;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.utils.model.Device;

public interface IosDevice extends Device {

    public static final IosDevice ANY = IosDeviceFactory.INSTANCE
            .create(IosDeviceFamily.ANY, null, null, false, null);

    IosDeviceFamily getFamily();

    boolean isSimulator();

}
