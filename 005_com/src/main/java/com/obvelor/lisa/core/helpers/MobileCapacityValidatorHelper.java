package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Project;

import java.io.File;
import java.util.Map;

/**
 * Checks whether the mobile devices attached to a machine can run the mobile sessions of the tests
 * being staged. Set the staging info first, then validate against a device map.
 */
public interface MobileCapacityValidatorHelper extends ModuleHelper {

  /**
   * Fully qualified name of the implementing class.
   */
  public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.mobile.helpers.MobileCapacityValidatorHelperImpl";

  /**
   * Takes the tests to check from a model archive staged under the given project root.
   *
   * @return this validator, or null when the archive's tests cannot be loaded
   */
  MobileCapacityValidatorHelper setStagingInfo(String projectRoot, ModelArchive mar);

  /**
   * Takes the test to check from a test case file of the given project.
   *
   * @return this validator, or null when the test cannot be loaded
   */
  MobileCapacityValidatorHelper setStagingInfo(Project project, File testFile);

  /**
   * Validates the staged tests against the given devices (id to device).
   *
   * @return the errors found, an empty string when the devices suffice
   */
  String validateMobileCapacity(Map<String, MobileDeviceInfo> devices);

  /**
   * Picks the device of the map that best suits the staged tests.
   */
  MobileDeviceInfo findBestDeviceinList(Map<String, MobileDeviceInfo> devices);
}
