/*
 * Names a phone or tablet target and converts it to the iOS family name.
 */
package com.obvelor.lisa.mobile.config;

import com.obvelor.lisa.mobile.utils.StringUtils;

public enum MobileDeviceFamily
{
  Phone, Tablet;
  
  /**
   * Maps Phone to "iPhone" and Tablet to "iPad"; neither constant reaches the default, which
   * returns null.
   */
  public String toIOSFamily()
  {
    switch (this)
    {
      case Phone: return "iPhone";
      case Tablet: return "iPad";
      default: return null;
    }
  }
  
  public static MobileDeviceFamily valueIgnoreCase(String str)
  {
    return StringUtils.stringToEnumIgnoreCase(str, values());
  }
}
