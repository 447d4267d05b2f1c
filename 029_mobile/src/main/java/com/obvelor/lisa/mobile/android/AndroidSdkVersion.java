/*
 * Lists the Android releases the module knows, each with a display name, a numeric code and an API
 * level, and finds one by API level or by name. Entries are declared in ascending API level, from
 * 3 to 23, and latest() is the last of them.
 */
package com.obvelor.lisa.mobile.android;

import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.version.Version;
import com.obvelor.lisa.mobile.utils.version.VersionUtils;

import java.util.Arrays;
import java.util.Comparator;

public enum AndroidSdkVersion implements Version {
  /**
   * Arguments are the name, a code formed from the name's digits (2.3.3 gives 233) and the API
   * level; 4.4W gets 443, one above 4.4.2.
   */
  ANDROID_1_5("1.5", 150, 3),
  ANDROID_1_6("1.6", 160, 4),
  ANDROID_2_1("2.1", 210, 7),
  ANDROID_2_2("2.2", 220, 8),
  ANDROID_2_3_3("2.3.3", 233, 10),
  ANDROID_3_0("3.0", 300, 11),
  ANDROID_3_1("3.1", 310, 12),
  ANDROID_3_2("3.2", 320, 13),
  ANDROID_4_0("4.0", 400, 14),
  ANDROID_4_0_3("4.0.3", 403, 15),
  ANDROID_4_1_2("4.1.2", 412, 16),
  ANDROID_4_2_2("4.2.2", 422, 17),
  ANDROID_4_3("4.3", 430, 18),
  ANDROID_4_4_2("4.4.2", 442, 19),
  ANDROID_4_4W("4.4W", 443, 20),
  ANDROID_5_0_1("5.0.1", 501, 21),
  ANDROID_5_1_1("5.1.1",511,22),
  ANDROID_6_0("6.0", 600, 23);
  
  private String versionName;
  private int versionCode;
  private int apiLevel;

  private AndroidSdkVersion(String versionName, int versionCode, int apiLevel) {
    this.versionName = versionName;
    this.versionCode = versionCode;
    this.apiLevel = apiLevel;
  }

  public int  getApiLevel() {
    return apiLevel;
  }
  public int getCode() {
    return versionCode;
  }

  public String getName() {
    return versionName;
  }

  /**
   * Returns lowest version with <code>>=</code> API level (or null if no such version exist)
   *
   * @param apiLevel API level
   * @return matching version or null
   */
  public static AndroidSdkVersion byApiLevel(int apiLevel) {
    // values() returns a new array each call, so the sort below never changes the enum's own
    // order.
    AndroidSdkVersion[] versions = values();
    Arrays.sort(versions, API_LEVEL_COMPARATOR);
    // Returns the first entry at or above the level: for 9, 2.2 has level 8 and is skipped, and
    // 2.3.3 with level 10 is returned; any level above 23 gives null.
    for (AndroidSdkVersion version : versions) {
      if (version.getApiLevel() >= apiLevel) {
        return version;
      }
    }
    return null;
  }

  public static AndroidSdkVersion byName(String name) {
    // 4.4W is matched by name, ignoring case, before the generic lookup runs.
    if (StringUtils.equalIgnoreCase(name, ANDROID_4_4W.getName())) {
      return ANDROID_4_4W;
    }
    return (AndroidSdkVersion) VersionUtils.getVersionByName(values(), name, 3, latest());
  }

  public static AndroidSdkVersion latest() {
    return ANDROID_6_0;
  }

  private static final Comparator<AndroidSdkVersion> API_LEVEL_COMPARATOR = new Comparator<AndroidSdkVersion>() {
    @Override
    public int compare(AndroidSdkVersion v1, AndroidSdkVersion v2) {
      // Subtraction is safe here because API levels are small positive numbers and cannot
      // overflow.
      return v1.getApiLevel() - v2.getApiLevel();
    }
  };

}
