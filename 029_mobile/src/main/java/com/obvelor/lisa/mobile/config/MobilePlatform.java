/*
 * The two mobile platforms, iOS and Android, looked up by name without regard to case.
 */
package com.obvelor.lisa.mobile.config;

import com.obvelor.lisa.mobile.utils.StringUtils;

public enum MobilePlatform
{
  iOS, Android;

  public static MobilePlatform valueIgnoreCase(String str)
  {
    return StringUtils.stringToEnumIgnoreCase(str, values());
  }
}
