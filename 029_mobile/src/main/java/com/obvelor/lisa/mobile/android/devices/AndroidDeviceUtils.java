package com.obvelor.lisa.mobile.android.devices;

import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.util.Comparator;

public class AndroidDeviceUtils {
  
  /**
   * <p>
   * A {@link Comparator comparator} for {@link AndroidDevice Android devices}
   * that sorts devices by ascending rank.
   * </p>
   * 
   * @see #rank(AndroidDevice)
   */
  public static final Comparator<AndroidDevice> RANK_COMPARATOR = new Comparator<AndroidDevice>() {

    @Override
    public int compare(AndroidDevice o1, AndroidDevice o2) {
      // Subtraction cannot overflow, as ranks lie between -1 and 2; physical devices sort before
      // Genymotion devices, which sort before SDK emulators.
      return rank(o1) - rank(o2);
    }
  };
  
  /**
   * <p>
   * Tests whether the given {@link AndroidDevice device} is an "any" one,
   * i.e. it is one of the "any" {@link AndroidDeviceSource source} constants.
   * </p>
   *
   * @param device
   * @return
   */
  public static boolean isAny(AndroidDevice device) {
    if (device == null) {
      return false;
    }
    // Relies on equals, so any device equal to a template, such as one with only product "sdk"
    // set, counts as "any".
    if (ObjectUtils.equal(device, AndroidDeviceSource.ANY)) {
      return true;
    }
    if (ObjectUtils.equal(device, AndroidDeviceSource.ANY_SDK)) {
      return true;
    }
    if (ObjectUtils.equal(device, AndroidDeviceSource.ANY_GENYMOTION)) {
      return true;
    }
    return false;
  }

  /**
   * <p>
   * Returns the "rank" value of the given {@link AndroidDevice device},
   * used in sorting devices: -1 for null, 0 for physical devices, 1 for
   * Genymotion devices and 2 for SDK emulators.
   * </p>
   *
   * @param d
   * @return the rank of the given device
   */
  public static int rank(AndroidDevice d) {
    if (d == null) {
      return -1;
    }
    // A product of sdk_x86 also ranks as an SDK emulator, but clockwork_sdk_x86 ranks 0, like a
    // physical device.
    if (StringUtils.equal(d.getProduct(), AndroidDevice.PRODUCT_VBOX86P)) {
      return 1;
    } else if (
      StringUtils.equal(d.getProduct(), AndroidDevice.PRODUCT_SDK) ||
      StringUtils.equal(d.getProduct(), AndroidDevice.PRODUCT_SDK_X86)
    ) {
      return 2;
    } else {
      return 0;
    }
  }
  
  /**
   * <p>
   * Converts the given string to a device model by replacing every
   * non-alphanumeric character with an underscore.
   * </p>
   * 
   * @param name
   * @return 
   */
  public static String toModel(String name) {
    if (StringUtils.isEmpty(name)) {
      return "";
    }
    // For example "Nexus 5 (2013)" becomes "Nexus_5__2013_".
    return name.replaceAll("[^A-Za-z0-9]", "_");
  }
}
