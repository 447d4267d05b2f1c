/*
 * Creates Android devices, either blank or from uuid, product, model and device values, and
 * rebuilds them from their external JSON form. INSTANCE is the shared implementation that the
 * device source constants and the devices themselves call into.
 */
package com.obvelor.lisa.mobile.android.devices;

import com.obvelor.lisa.mobile.android.devices.impl.AndroidDeviceFactoryImpl;
import com.obvelor.lisa.mobile.utils.model.Factory;

public interface AndroidDeviceFactory extends Factory<AndroidDevice> {
  
  public static final AndroidDeviceFactory INSTANCE = new AndroidDeviceFactoryImpl();

  public AndroidDevice create();

  /**
   * @param uuid
   * @param product
   * @param model
   * @param device
   * @return
   */
  public AndroidDevice create(String uuid, String product, String model, String device);

  /**
   * @param externalForm
   * @return
   */
  public AndroidDevice fromExternalForm(String externalForm)
      throws AndroidDeviceException;

}
