/*
 * Holds one Android device's adb device, model and product strings on top of the base device
 * fields. It decides whether the device is an emulator by matching the product or the device
 * against fixed lists. The getters turn null into an empty string, so equals, hashCode and
 * toString never see null for these three fields. Both the external form and rebuilding from it go
 * through the factory's JSON encoding.
 */
package com.obvelor.lisa.mobile.android.devices.impl;

import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;
import com.obvelor.lisa.mobile.utils.model.impl.DeviceImpl;

public class AndroidDeviceImpl extends DeviceImpl implements AndroidDevice {

  /**
   * Device names that identify an emulator.
   */
  private static final String[] EMULATOR_DEVICES = new String[] {
      AndroidDevice.DEVICE_GENERIC,
      AndroidDevice.DEVICE_GENERIC_X86,
      AndroidDevice.DEVICE_VBOX86P
  };
  
  /**
   * Product names that identify an emulator; a match here or in the device list is enough.
   */
  private static final String[] EMULATOR_PRODUCTS = new String[] {
    AndroidDevice.PRODUCT_SDK,
    AndroidDevice.PRODUCT_SDK_X86,
    AndroidDevice.PRODUCT_VBOX86P,
    AndroidDevice.PRODUCT_CLOCKWORK_SDK_X86
  };
  
  private String device;
  private String model;
  private String product;
  
  public AndroidDeviceImpl() {
  }
  
  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // The base class check runs first. Device, model, product and UUID are then compared through
    // the getters, so a null field equals an empty one.
    if (!super.equals(obj)) {
      return false;
    }
    if (!(obj instanceof AndroidDevice)) {
      return false;
    }
    AndroidDevice that = (AndroidDevice) obj;
    if (!StringUtils.equal(this.getDevice(), that.getDevice())) {
      return false;
    }
    if (!StringUtils.equal(this.getModel(), that.getModel())) {
      return false;
    }
    if (!StringUtils.equal(this.getProduct(), that.getProduct())) {
      return false;
    }
    if (!StringUtils.equal(this.getUuid(), that.getUuid())) {
      return false;
    }
    // Emulator status derives from product and device, so this only differs when the other object
    // decides it another way, such as a container that always answers false.
    if (this.isEmulator() != that.isEmulator()) {
      return false;
    }
    return true;
  }
  
  @Override
  public String getDevice() {
    return this.device == null ? "" : this.device;
  }

  @Override
  public String getModel() {
    return this.model == null ? "" : this.model;
  }

  @Override
  public String getProduct() {
    return this.product == null ? "" : this.product;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Each field's hash is folded in with a multiplier from pg.next(). A new generator is made for
    // every call, so the multiplier sequence restarts and equal field values give the same hash
    // each time.
    int hash = 1;
    PrimeNumberGenerator pg = new PrimeNumberGenerator(4);
    hash = hash * pg.next().value() + this.getName().hashCode();
    hash = hash * pg.next().value() + this.getUuid().hashCode();
    hash = hash * pg.next().value() + this.getVersion().hashCode();
    hash = hash * pg.next().value() + this.getDevice().hashCode();
    hash = hash * pg.next().value() + this.getModel().hashCode();
    hash = hash * pg.next().value() + this.getProduct().hashCode();
    hash = hash * pg.next().value() + (this.isEmulator() ? 1 : 0);
    return hash;
  }

  @Override
  public boolean isEmulator() {
    // For example, product sdk_x86 makes the device an emulator whatever its device value, and
    // device generic does the same for any product.
    String product = this.getProduct();
    for (String p : EMULATOR_PRODUCTS) {
      if (StringUtils.equal(p, product)) {
        return true;
      }
    }
    String device = this.getDevice();
    for (String d : EMULATOR_DEVICES) {
      if (StringUtils.equal(d, device)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * @param device the device to set
   */
  public void setDevice(String device) {
    this.device = device;
  }

  /**
   * @param model the model to set
   */
  public void setModel(String model) {
    this.model = model;
  }
  
  /**
   * @param product the product to set
   */
  public void setProduct(String product) {
    this.product = product;
  }
  
  /**
   * @see com.obvelor.lisa.mobile.utils.model.Device#toExternalForm()
   */
  @Override
  public String toExternalForm() {
    // The result can be passed to AndroidDeviceFactory.INSTANCE.fromExternalForm to rebuild an
    // equivalent device.
    return AndroidDeviceFactory.INSTANCE.toExternalForm(this);
  }
  
  /**
   * @see com.obvelor.lisa.mobile.utils.model.impl.DeviceImpl#toString()
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // The hex part comes from the field-based hashCode, so it changes whenever field values
    // change, and devices with equal fields show the same hex value.
    sb.append(this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()));
    sb.append(" [");
    sb.append(StringUtils.toCommaSeparatedList(new String[] {
      String.format("emulator: %b", isEmulator()),
      String.format("uuid: %s", getUuid()),
      String.format("name: %s", getName()),
      String.format("product: %s", getProduct()),
      String.format("model: %s", getModel()),
      String.format("device: %s", getDevice()),
      String.format("version: %s", getVersion())
    }));
    sb.append("]");
    return sb.toString();
  }
}
