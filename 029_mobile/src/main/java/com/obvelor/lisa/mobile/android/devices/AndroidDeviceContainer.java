/*
 * Combines the single-device view with a container of Android devices, so a named group can be
 * passed where one device is expected.
 */
package com.obvelor.lisa.mobile.android.devices;

import com.obvelor.lisa.mobile.utils.model.Container;

public interface AndroidDeviceContainer extends AndroidDevice, Container<AndroidDevice> {

}
