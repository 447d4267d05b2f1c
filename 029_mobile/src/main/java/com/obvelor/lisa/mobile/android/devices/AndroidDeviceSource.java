package com.obvelor.lisa.mobile.android.devices;

import com.obvelor.lisa.mobile.android.AndroidSdkVersion;
import com.obvelor.lisa.mobile.android.devices.impl.AdbSourceImpl;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;
import com.obvelor.lisa.mobile.utils.model.Source;

public interface AndroidDeviceSource extends Source<AndroidDevice> {

  /**
   * Template devices meaning "any device", "any Genymotion device" and "any SDK emulator"; empty
   * fields act as wildcards and AndroidDeviceUtils.isAny recognises them by equality.
   */
  public static final AndroidDevice ANY = AndroidDeviceFactory.INSTANCE.create("", "", "", "");
  public static final AndroidDevice ANY_GENYMOTION = AndroidDeviceFactory.INSTANCE.create("", AndroidDevice.PRODUCT_VBOX86P, "", "");
  public static final AndroidDevice ANY_SDK = AndroidDeviceFactory.INSTANCE.create("", AndroidDevice.PRODUCT_SDK, "", "");
  
  /**
   * Shared adb-backed source; it is a different object from AdbSourceImpl.INSTANCE, so the two
   * keep separate caches.
   */
  public static final AndroidDeviceSource INSTANCE = new AdbSourceImpl();

  /**
   * <p>
   * Tests whether or not the specified {@link AndroidDevice device} is an
   * emulator.
   * </p>
   */
  public static final class IsEmulator extends PredicateImpl<AndroidDevice> {
    
    @Override
    public boolean test(AndroidDevice d) {
      // A null device never matches, for every predicate here.
      if (d == null) {
        return false;
      }
      return d.isEmulator();
    }
  }

  /**
   * <p>
   * Tests whether or not the specified {@link AndroidDevice device} matches
   * one or more given {@link AndroidDevice#getProduct() products}.
   * </p>
   */
  public static final class MatchesProduct extends PredicateImpl<AndroidDevice> {

    private String[] products;
    
    /**
     * @param products
     */
    public MatchesProduct(String...products) {
      // The array is kept, not copied; with no products given, no device matches.
      this.products = products;
    }
    
    @Override
    public boolean test(AndroidDevice d) {
      if (d == null) {
        return false;
      }
      for (String product : products) {
        if (StringUtils.equal(product, d.getProduct())) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * <p>
   * Tests whether or not the specified {@link AndroidDevice device} matches
   * a given {@link AndroidDevice#getUuid() UUID}.
   * </p>
   */
  public static final class MatchesUuid extends PredicateImpl<AndroidDevice> {

    private String uuid;
    
    /**
     * @param uuid
     */
    public MatchesUuid(String uuid) {
      this.uuid = uuid;
    }
    
    @Override
    public boolean test(AndroidDevice d) {
      if (d == null) {
        return false;
      }
      // A null UUID matches only a device whose UUID is also null, per StringUtils.equal.
      return StringUtils.equal(d.getUuid(), uuid);
    }
  }

  /**
   * <p>
   * Tests whether or not the specified {@link AndroidDevice device} is
   * running at least the specified {@link AndroidSdkVersion version}.
   * </p>
   */
  public static final class HasVersionEqualOrGreaterThan extends PredicateImpl<AndroidDevice> {
    
    private AndroidSdkVersion version;
    
    /**
     * @param version
     */
    public HasVersionEqualOrGreaterThan(AndroidSdkVersion version) {
      this.version = version;
    }
    
    @Override
    public boolean test(AndroidDevice d) {
      if (d == null) {
        return false;
      }
      // With no minimum version, every non-null device passes.
      if (this.version == null) {
        return true;
      }
      // The device version string is looked up by name, for example "4.4", and the codes of the
      // two versions are compared.
      AndroidSdkVersion v = AndroidSdkVersion.byName(d.getVersion());
      return v.getCode() >= this.version.getCode();
    }
  }

}
