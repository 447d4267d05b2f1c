/*
 * Constants for locating the SDK: the ANDROID_HOME key, command names with Windows variants,
 * subdirectory names and localized error messages. Several names and values match those in
 * AndroidConstants, but the two interfaces are declared separately and neither extends the other.
 */
package com.obvelor.lisa.mobile.android;

import com.obvelor.lisa.annotations.NonNls;

public interface AndroidSdkConstants {
  @NonNls
  public static final String KEY_ANDROID_HOME = "ANDROID_HOME";

  @NonNls
  public static final String CMD_ADB          = "adb";
  /**
   * Windows names add an extension: adb.exe, android.bat and aapt.exe.
   */
  @NonNls
  public static final String CMD_ADB_WIN      = CMD_ADB + ".exe";
  @NonNls
  public static final String CMD_ANDROID      = "android";
  @NonNls
  public static final String CMD_ANDROID_WIN  = CMD_ANDROID + ".bat";
  @NonNls
  public static final String CMD_AAPT         = "aapt";
  @NonNls
  public static final String CMD_AAPT_WIN     = CMD_AAPT + ".exe";

  @NonNls
  public static final String DIR_BUILD_TOOLS    = "build-tools";
  @NonNls
  public static final String DIR_PLATFORM_TOOLS = "platform-tools";
  @NonNls
  public static final String DIR_TOOLS          = "tools";

  /**
   * Each message is looked up through Messages once, when the interface is initialized, so later
   * reads return that same fixed text.
   */
  public static final String ERR_DIR_DOES_NOT_EXIST    = Messages.getString("AndroidSdk.DirDoesNotExist");
  public static final String ERR_CANNOT_FIND_ADB_COMMAND = Messages.getString("AndroidSdk.ErrCannotFindAdbCommand");
  public static final String ERR_CANNOT_FIND_AAPT_COMMAND = Messages.getString("AndroidSdk.ErrCannotFindAaptCommand");
  public static final String ERR_CANNOT_FIND_ANDROID_COMMAND = Messages.getString("AndroidSdk.ErrCannotFindAndroidCommand");
  /**
   * These three use the same message keys as the matching constants in AndroidConstants.
   */
  public static final String ERR_ANDROID_HOME_NOT_SET  = Messages.getString("AndroidSdk.ErrAndroidHomeNotSet");
  public static final String ERR_ANDROID_HOME_DOES_NOT_EXIST = Messages.getString("AndroidSdk.ErrAndroidHomeDoesNotExist");
  public static final String ERR_ANDROID_HOME_NOT_A_DIR      = Messages.getString("AndroidSdk.ErrAndroidHomeNotADir");

}
