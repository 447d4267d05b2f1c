/*
 * Lists the mobile lab kinds, Local and four named others, parsed from text without regard to
 * case.
 */
package com.obvelor.lisa.mobile.config;

import com.obvelor.lisa.mobile.utils.StringUtils;

public enum MobileLabType
{
  Local, DevTest, SauceLabs, TestDroid, Perfecto;
  
  public static MobileLabType valueIgnoreCase(String str)
  {
    return StringUtils.stringToEnumIgnoreCase(str, values());
  }
}
