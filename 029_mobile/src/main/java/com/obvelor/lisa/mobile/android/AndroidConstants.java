/*
 * Shared constants for finding and running the Android SDK: the ANDROID_HOME key, emulator port
 * bounds, command and subdirectory names with typed selectors for them, localized error messages
 * and the accepted build-tools identifiers. Types that implement this interface, such as
 * AndroidSdk, AndroidEmulator and AndroidUtils, use them without qualification.
 */
package com.obvelor.lisa.mobile.android;

import com.obvelor.lisa.annotations.NonNls;

public interface AndroidConstants {
  @NonNls
  public static final String KEY_ANDROID_HOME = "ANDROID_HOME";

  public static final int    PORT_MIN         = 5554;
  /**
   * Upper bound of the emulator port range, 5554 + 30 = 5584.
   */
  public static final int    PORT_MAX         = 5554 + 30;

  /**
   * Prefix of adb serial names for emulators, which end in the console port, e.g. emulator-5554.
   */
  public static final String EMULATOR_PREFIX  = "emulator-";

  @NonNls
  public static final String CMD_ADB          = "adb";
  /**
   * Windows names add an extension to the base name: adb becomes adb.exe, android becomes
   * android.bat, aapt becomes aapt.exe, emulator becomes emulator.exe.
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
  public static final String CMD_EMULATOR     = "emulator";
  @NonNls
  public static final String CMD_EMULATOR_WIN = CMD_EMULATOR + ".exe";

  @NonNls
  public static final String DIR_BUILD_TOOLS    = "build-tools";
  @NonNls
  public static final String DIR_PLATFORM_TOOLS = "platform-tools";
  @NonNls
  public static final String DIR_TOOLS          = "tools";

  /**
   * Holds one row with zero strings, not zero rows, so reading element 0 gives an empty array
   * rather than failing.
   */
  public static final String[][] EMPTY_LINES    = new String[][] { new String[0] };

  /**
   * One value for each of the three DIR_ names above.
   */
  public static enum Dir {
    BUILD_TOOLS, PLATFORM_TOOLS, TOOLS
  }

  /**
   * One value for each of the four base command names above.
   */
  public static enum Cmd {
    AAPT, ADB, ANDROID, EMULATOR
  }

  /**
   * Each message is looked up through Messages once, when the interface is initialized, and then
   * kept as a fixed string.
   */
  @NonNls
  public static final String ERR_DOES_NOT_EXIST        = Messages.getString("AndroidSdk.ErrDoesNotExist");
  @NonNls
  public static final String ERR_CANNOT_BE_FOUND       = Messages.getString("AndroidSdk.ErrCannotBeFound");
  @NonNls
  public static final String ERR_PARAM_CANNOT_BE_EMPTY = Messages.getString("AndroidSdk.ErrParamCannotBeEmptyt");
  @NonNls
  public static final String ERR_ANDROID_HOME_NOT_SET  = Messages.getString("AndroidSdk.ErrAndroidHomeNotSet");
  @NonNls
  public static final String ERR_ANDROID_HOME_DOES_NOT_EXIST = Messages.getString("AndroidSdk.ErrAndroidHomeDoesNotExist");
  @NonNls
  public static final String ERR_ANDROID_HOME_NOT_A_DIR      = Messages.getString("AndroidSdk.ErrAndroidHomeNotADir");
  /**
   * Build-tools identifiers in two forms: platform-style names such as android-4.3 and revision
   * numbers such as 18.0.1; the last entry has a single component.
   */
  public static final String[] SUPPORTED_BUILD_TOOLS = new String[] {
          "android-4.2.2", "17.0.0", "android-4.3", "18.0.0", "18.0.1", "19.0.0", "19.0.1", "19.1.0",
          "20.0.0", "android-4.4",
          "21.1.0", "21.1.1", "21.1.2", "22.0.0", "22.0.1", "23"
  };
}
