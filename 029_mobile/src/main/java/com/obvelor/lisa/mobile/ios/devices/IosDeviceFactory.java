/*
 * Factory contract for iOS devices: builds them from fields or from their JSON external form. The
 * three-argument parse also forces the simulator flag and fills an ANY family from a default;
 * INSTANCE is the JSON-backed implementation.
 */
package com.obvelor.lisa.mobile.ios.devices;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.ios.devices.impl.IosDeviceFactoryImpl;
import com.obvelor.lisa.mobile.utils.model.Factory;

public interface IosDeviceFactory extends Factory<IosDevice> {

    public static final IosDeviceFactory INSTANCE = new IosDeviceFactoryImpl();

    IosDevice create(IosDeviceFamily family, String name, String version,
            boolean simulator, String udid);

    IosDevice fromExternalForm(String externalForm) throws IosDeviceException;

    IosDevice fromExternalForm(String externalForm, IosDeviceFamily family,
            boolean simulator) throws IosDeviceException;

}
