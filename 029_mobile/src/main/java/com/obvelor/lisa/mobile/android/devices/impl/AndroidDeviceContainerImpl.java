/*
 * Groups Android devices under a name while standing in for a single device. Its device-specific
 * getters return null, isEmulator is false and getName turns a null or empty name into an empty
 * string.
 */
package com.obvelor.lisa.mobile.android.devices.impl;

import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceContainer;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.ContainerImpl;

public class AndroidDeviceContainerImpl extends ContainerImpl<AndroidDevice> implements AndroidDeviceContainer {
  
  private String name;
  
  /**
   * @param name
   */
  public AndroidDeviceContainerImpl(String name) {
    this.name = name;
  }
  
  /**
   * AndroidDeviceImpl returns empty strings here instead, so code comparing fields across both
   * kinds must handle null.
   */
  @Override
  public String getDevice() {
    return null;
  }
  
  @Override
  public String getModel() {
    return null;
  }
  
  @Override
  public String getName() {
    return StringUtils.isEmpty(this.name) ? "" : this.name;
  }
  
  @Override
  public String getProduct() {
    return null;
  }
  
  @Override
  public String getUuid() {
    return null;
  }
  
  @Override
  public String getVersion() {
    return null;
  }
  
  @Override
  public boolean isEmulator() {
    return false;
  }
  
  @Override
  public String toExternalForm() {
    return null;
  }
  
}
