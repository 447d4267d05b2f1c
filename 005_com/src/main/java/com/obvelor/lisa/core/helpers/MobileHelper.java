/*
 * Declares the mobile-testing contract used by the editor: menus, recorders, device discovery, app
 * crawling, device recordings, local server and emulator control, and capacity validation. The
 * interface holds only constants and abstract methods, and HELPER_IMPL_CLASS_NAME holds a fully
 * qualified class name as a string rather than a type reference. Nothing here enforces an order of
 * calls, such as starting a crawler before stopping it.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.AbstractMobileRecorder;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;

public interface MobileHelper extends ModuleHelper {

  /**
   * These three keys are compile-time constants, so their values are copied into every calling
   * class, and changing one means recompiling each user.
   */
  public final static String WEB_DRIVER_STATE_KEY = "_webDriver";
  public final static String MOBILE_SESSION_STATE_KEY = "_mobileSession";
  public final static String MOBILE_SESSION_STATE_CLEANER_KEY = "lisa.hidden.mobile.session.cleaner";

  public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.mobile.helpers.MobileHelperImpl";

  /**
   * These two are not compile-time constants: both are looked up through ModuleCore.resources when
   * this interface is initialized, so that lookup must work before either field is read.
   */
  @NonNls
  public static final String APPIUM_WEB_ELEMENT_NODE = ModuleCore.resources.get("com.obvelor.lisa.mobile.appium.WebElementNode.name");
  @NonNls
  public static final String MOBILE_WORKER_NODE = ModuleCore.resources.get("com.obvelor.lisa.mobile.worker.MobileWorkerNode.name");

  JMenu createToplevelMobileMenu();

  AbstractMobileRecorder createMobileRecorder(Frame frame, TestCaseEditor tce);

  void generateMobileSteps(TestCaseEditor tce);

  Map<String, MobileDeviceInfo> getAttachedMobileDevices();

  public boolean startAppCrawler(final JFrame parentFrame);

  public void configureMobileSessionSettings(JFrame frame);

  public void stopAppCrawler();

  public int getVisitedPages();

  public String getGraphFileExtension();

  boolean isMobileTest(TestCase t);

  public boolean isValidatingMobileCapacity();

  public boolean isMobileSuiteFile(String fn);

  public boolean isMobileTestFile(File fn);

  /**
   * This and several methods below return plain Object, so callers must know or inspect the
   * concrete result, because the interface fixes no shape for it.
   */
  Object uploadApp(String appName, InputStream stream);

  Object listRecordings();

  Object deviceRecordingInfo(String recordingName);

  /**
   * Gives two ways to build a validator: from a minimum version and an archive, or from a project
   * and a test case file.
   */
  public MobileCapacityValidatorHelper createCapacityValidator(String minVersion, ModelArchive archive);

  public MobileCapacityValidatorHelper createCapacityValidator(final Project prj, final File testCaseFile);

  public boolean isMobileArchive(ModelArchive mar);

  public void gatherDependentAppFiles(File workFolder, CharSequence projectName, List<File> appFiles);

  void mergeTests(File baseFolder);

  Object appendOnDeviceJSONEvents(String recordingName, String stepsFile);

  Object deviceRecordingToTestCase(String recordingName);

  Object deviceRecordingTestCaseStatus(String recordingName);

  File getOutputMar(String appName);

  Object startAppiumServer(String port);

  Object stopAppiumServer(String pid);

  Object launchAvd(String deviceName);

  Object findSuitableDevice(String mobileDeviceRegExp);

  /**
   * Takes a Project and a File together; the interface does not tie this call to
   * clearMobileContext, so pairing the two is left to callers.
   */
  public void setMobileContext(Project project, File proj);

  public void clearMobileContext();
}
