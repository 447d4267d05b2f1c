/*
 * Describes an Android device by the device, model and product strings that adb reports, plus a
 * UUID. It also names the device and product values that the implementation treats as marking an
 * emulator.
 */
package com.obvelor.lisa.mobile.android.devices;

import com.obvelor.lisa.mobile.utils.model.Device;

public interface AndroidDevice extends Device {
  
  public static final String DEVICE_GENERIC = "generic";
  public static final String DEVICE_GENERIC_X86 = "generic_x86";
  public static final String DEVICE_VBOX86P = "vbox86p";
  
  public static final String MODEL_SDK = "sdk";
  public static final String MODEL_CLOCKWORK_SDK_X86_GOOGLE = "clockwork_sdk_x86_google";

  public static final String PRODUCT_SDK = "sdk";
  public static final String PRODUCT_SDK_X86 = "sdk_x86";
  public static final String PRODUCT_VBOX86P = "vbox86p";
  public static final String PRODUCT_CLOCKWORK_SDK_X86 = "clockwork_sdk_x86";

  public String getDevice();
  
  public String getModel();
  
  public String getProduct();
  
  /**
   * @see com.obvelor.lisa.mobile.utils.model.Device#getUuid()
   */
  @Override
  public String getUuid();
  
  /**
   * AndroidDeviceImpl answers this by matching the product or device against the constants above.
   */
  public boolean isEmulator();
}
