/*
 * Holds shared string constants for the Testdroid integration: manufacturer and OS names, model
 * prefixes, a device mode, default service endpoints, target names and configuration keys.
 * Interface fields are implicitly public, static and final. Types that extend this interface, such
 * as the handset source, can therefore use them unqualified; that is how its OS predicates get
 * OS_ANDROID and OS_IOS.
 */
package com.obvelor.lisa.mobile.testdroid;

/**
 * Testdroid constants
 *
 */
public interface TestdroidConstants {

  static final String MANUFACTURER_APPLE = "Apple";
  static final String MANUFACTURER_GOOGLE = "Google";
  static final String MANUFACTURER_HTC = "HTC";
  static final String MANUFACTURER_SAMSUNG = "Samsung";
  static final String MODE_CONNECTED = "CONNECTED";
  static final String MODEL_PREFIX_IPAD = "iPad";
  static final String MODEL_PREFIX_IPHONE = "iPhone";
  static final String OS_ANDROID = "Android";
  static final String OS_IOS = "iOS";

  /**
   * The cloud entry is a bare base address, while the two Appium entries are full paths to a hub
   * and to an upload endpoint.
   */
  static final String DEFAULT_TESTDROID_CLOUD = "https://cloud.testdroid.com";
  static final String DEFAULT_TESTDROID_APPIUM_HOST = "http://appium.testdroid.com/wd/hub";
  static final String DEFAULT_TESTDROID_APPIUM_UPLOAD_URL = "http://appium.testdroid.com/upload";
  
  static final String IOS_TESTDROID_TARGET="ios";
  static final String ANDROID_TESTDROID_TARGET="android";
  static final String SELENDROID_TESTDROID_TARGET="selendroid";

  // - the password for the user
  static final String TESTDROID_PASSWORD = "testdroid_password";

  static final String TESTDROID_PROJECT = "testdroid_project";
  static final String TESTDROID_TESTRUN = "testdroid_testrun";
  static final String TESTDROID_APP = "testdroid_app";
  static final String TESTDROID_DEVICE = "testdroid_device";
  static final String DEVICE_NAME = "deviceName";
  static final String NO_SIGN = "noSign";

  // - the user name
  static final String TESTDROID_USERNAME = "testdroid_username";

  // - the target os type
  static final String TESTDROID_TARGET = "testdroid_target";

}
