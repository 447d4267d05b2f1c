/*
 * Distance measure between Appurify device types, with a shared implementation instance.
 */
package com.obvelor.lisa.mobile.appurify;

import com.obvelor.lisa.mobile.appurify.impl.AppurifyDeviceTypeDistanceImpl;
import com.obvelor.lisa.mobile.utils.Distance;

public interface AppurifyDeviceTypeDistance extends Distance<AppurifyDeviceType> {

   AppurifyDeviceTypeDistance INSTANCE = new AppurifyDeviceTypeDistanceImpl();

}
