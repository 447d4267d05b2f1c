/*
 * Opens an Appium session on the Testdroid cloud and then watches the matching test run from a
 * background thread. subConnect first runs Init to choose the target platform, then builds the
 * capabilities and uploads the app, then calls connectCloud to create the MobileWebDriver. This
 * order matters because the capabilities read testdroidTarget_ and bundleId_, which Init sets. The
 * monitor thread also searches by the project name and finalTestRunName_, which are fixed while
 * the capabilities are built. Without a workstation GUI the driver is created on the calling
 * thread; otherwise it is created inside a processing dialog.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.appium.testdroid.TestdroidHelper;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.testdroid.api.APIException;
import com.testdroid.api.APIListResource;
import com.testdroid.api.APIQueryBuilder;
import com.testdroid.api.model.APIDeviceRun;
import com.testdroid.api.model.APIProject;
import com.testdroid.api.model.APITestRun;
import com.testdroid.api.model.APIUser;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestdroidAppiumSession extends MobileSession {
	
	private static final Log LOGGER = LogFactory.getLog(TestdroidAppiumSession.class);
	/**
	 * SimpleDateFormat is not thread-safe, so calls on this shared static instance are synchronized
	 * on it.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final String password_;
    private final String userName_;
    private final String deviceName_;
	/**
	 * Set by Init to ios, android or selendroid and sent as the testdroid_target capability.
	 */
	private String testdroidTarget_;
	/**
	 * Set only on the iOS path, from the app file's CFBundleIdentifier entry; otherwise it stays
	 * null and getProjectName uses app_package instead.
	 */
	private String bundleId_;
    /**
     * The device name, a space and the yyyy-MM-dd HH:mm:ss time at which the capabilities were
     * built; the monitor thread searches test runs by this text.
     */
    private String finalTestRunName_;
	/**
	 * Static, so all sessions share one reference, and each successful connectCloud replaces it
	 * with its own new thread.
	 */
	private static Thread deviceRunMonitorThread;
	
	/**
	 * An empty cloud falls back to the default hub URL, which the superclass receives as the
	 * server; the access key is kept as password_.
	 */
	public TestdroidAppiumSession(final String cloud, String userName, final String accessKey,
			String platformName, final String deviceName, String version, final String app, final String app_package,
			final String app_activity, final boolean isPhonegap, final int timeout, @Nullable final ProgressCallback callback)
					throws TestRunException {
		
		super(platformName, deviceName, version, app, app_package, app_activity,
				isPhonegap, StringUtils.isEmpty(cloud) ? "https://appium.testdroid.com/wd/hub" : cloud, timeout, callback);
		
		sessionType = SessionType.Testdroid;
		userName_ = userName;
		password_ = accessKey;
		deviceName_ = deviceName;
		
		// The access key is not among these logged pairs, so it never reaches the debug log.
		final String[][] params = new String[][] {
			{ "appiumCloud", cloud },
			{ "userName", userName },
			{ "platformName", platformName },
			{ "deviceName", deviceName },
			{ "version", version },
			{ "app", app },
			{ "app_package", app_package },
			{ "app_activity", app_activity },
			{ "isPhonegap", "" + isPhonegap },
			{ "timeout", "" + timeout },
			{ "callback", (callback == null) ? "null" : callback.toString() } };
		
		for (String test : StringUtils.format(params, ": "))
			LOGGER.debug(String.format("init: %s", test));
		
	}
	
	/**
	 * Any failure in Init or in building the capabilities, including the upload, reaches the
	 * caller as a LisaException; failures in connectCloud reach it as a TestRunException.
	 */
	@Override
	public void subConnect() throws LisaException {
		
		// If Init or building the capabilities fails, the exception is printed and rethrown, and
		// connectCloud does not run.
		DesiredCapabilities caps = null;
		
		try {
			
			Init();
			caps = buildDesiredCapabilities();
			
		} catch (final Exception e) {
            
			e.printStackTrace();
			throw new LisaException(e.getMessage(), e);
            
        }
		
		connectCloud(caps);
		
	}
	
	/**
	 * An empty app_package is taken to mean an iOS app, whose bundle id is read from the app file;
	 * a FileException from that read propagates. With a package, PhoneGap apps target selendroid
	 * and all others target android.
	 */
	private void Init() throws FileException {
		
		if (StringUtils.isEmpty(app_package)) {
			
			testdroidTarget_ = "ios";
			final Map<String, Object> info = FileUtils.getApplicationInfo(new File(app));
			bundleId_ = (String) info.get("CFBundleIdentifier");
			
		} else if (!this.isPhonegap())
			testdroidTarget_ = "android";
		else
			testdroidTarget_ = "selendroid";
		
	}
	
	/**
	 * Each call uploads the app again and stamps a new run name, so it should run once per
	 * connect. An empty app throws before anything is uploaded.
	 */
	private DesiredCapabilities buildDesiredCapabilities() throws Exception {
		
		final DesiredCapabilities dc = new DesiredCapabilities();
		
		// bundleId_ is non-empty only after the iOS branch of Init, so these two keys are sent
		// only for iOS apps.
		if (!StringUtils.isEmpty(bundleId_)) {
			
			dc.setCapability("bundleId", bundleId_);
			dc.setCapability("noSign", false);
			
		}
		
		if (!StringUtils.isEmpty(app_package))
			dc.setCapability("app-package", app_package);
		
		if (!StringUtils.isEmpty(app_activity))
			dc.setCapability("app-activity", app_activity);
		
		if (!StringUtils.isEmpty(browserName))
			dc.setCapability("browserName", browserName);
		
		if (StringUtils.isEmpty(app))
			throw new Exception("appFile cannot be empty");
		
		dc.setCapability("app", new File(app).getAbsolutePath() );
		dc.setCapability( "deviceName", deviceName_ );
		// The platformName capability takes browserName's value, the same field that
		// getProjectName appends.
		dc.setCapability( "platformName", browserName);
		dc.setCapability( "testdroid_target", testdroidTarget_ );
		
				
		// The identifier returned for the uploaded file is sent as testdroid_app, which ties the
		// run to this upload.
		String fileUUID = TestdroidHelper.uploadFile( app, appiumServer, userName_, password_);

		{
			final String stamp;
			synchronized (DATE_FORMAT) {
				stamp = DATE_FORMAT.format(new Date());
			}
			finalTestRunName_ = String.format("%s %s", deviceName_, stamp);
			LOGGER.info(String.format("Test run: %s", finalTestRunName_));
			// The monitor thread later finds the project and the run by these two values, so they
			// must stay in line with getProjectName and finalTestRunName_.
			dc.setCapability("testdroid_project", getProjectName() );
			dc.setCapability("testdroid_testrun", finalTestRunName_);
			dc.setCapability("testdroid_app"    , fileUUID);
			dc.setCapability("testdroid_device" , deviceName_);
			dc.setCapability("testdroid_username",userName_);
			dc.setCapability("testdroid_password", password_);
			
			// Mirrors the branches in Init: iOS sends the device name itself, and other apps send
			// the fixed target name.
			if (StringUtils.isEmpty(app_package))
				dc.setCapability("device", deviceName_);
			else if (this.isPhonegap())
				dc.setCapability("device", "selendroid");
			else
				dc.setCapability("device", "android");
			
		}
		
		return dc;
		
	}
	
	/**
	 * For example, package com.example.app with browserName Android gives com.example.appAndroid;
	 * on the iOS path the bundle id takes the package's place.
	 */
	private String getProjectName() {
		return StringUtils.isEmpty(app_package) ? bundleId_ + browserName : app_package + browserName;
	}
	
	/**
	 * Failures here, including a cancelled dialog, end as a TestRunException, and a driver that
	 * was already created is quit first. A cancellation becomes a LisaException at the inner catch
	 * and is then wrapped again by the outer one.
	 */
	private void connectCloud(final DesiredCapabilities dc)
			throws TestRunException, LisaException {
		
		{
			final Profiler profiler = Profiler.start(this, "cloudConnect");
			
			try {
				
				{
					final Profiler p1 = Profiler.start(this, "SessionEstablishment");
					
					try {
						
						// doCallback runs either directly or from the processing dialog, and it
						// must assign appiumWebDriver because the implicit-wait calls after it
						// dereference that field.
						final ProcessingCallback procCallback = new ProcessingCallback() {
							
							@Override
							public void doCallback(final Object o) throws Throwable {
								final URL serverURL = new URL(appiumServer);
								MobileWebDriver.preInitializeForSelendroid(serverURL, dc, true, null, null, pcb_);
								appiumWebDriver = new MobileWebDriver(serverURL, dc);
							}
							
						};
						
						// Without a workstation GUI, the driver is created directly on this
						// thread with the same implicit wait; the status updates happen only on
						// the GUI path.
						if (!Environment.isWorkstation()) {
							procCallback.doCallback(null);
							appiumWebDriver.manage().timeouts().implicitlyWait(timeout,TimeUnit.SECONDS);
						} else
							try {
								
								if (pcb_ != null)
									pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0", new String[0]));
								
								LisaGuiPanel.doProcessingDialog(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0", new String[0]),
										null,
										ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0", new String[0]),
										procCallback, true);
								
								appiumWebDriver.manage().timeouts().implicitlyWait(timeout,TimeUnit.SECONDS);
								
								if (pcb_ != null)
									pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.1", new String[0]));
								
							} catch (final ProcessingDialogCancelledException pdcx) {
								// Rethrown unchanged so that cancellation skips the error dialog
								// and is turned into a LisaException by the enclosing catch.
								throw pdcx;
							} catch (final Throwable t) {
								// Any other failure shows an error dialog and a failure status
								// before it propagates.
								LisaGuiPanel.errorMsg(null,
										ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.3", new String[0]),
										ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2", new String[0]),
										t);
								if (pcb_ != null)
									pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2", new String[0]));
								throw t;
							}
						
					} catch (final ProcessingDialogCancelledException pdcx) {
						throw new LisaException("Cancelled Operation", pdcx);
					} finally {
						
						if (p1 != null)
							p1.finish(null);
						
					}
				}
				
		        // Started only after the driver exists; it polls until it is interrupted or an API
		        // call fails.
		        deviceRunMonitorThread = new Thread(new Runnable() {
		        	
		        	// Filled in at the start of run, before getProject reads it.
		        	APIUser me = null;
		        	
		            @Override
		            public void run() {
		                Thread.currentThread().setName("DeviceRunMonitor");
		                Logger logger = LoggerFactory.getLogger(Thread.currentThread().getName());
		                boolean running = true;
		                // The running flag is never set to false, so the loop ends only through
		                // the caught exceptions or through a runtime exception, such as one from
		                // getPageSource after the session ends, which ends the thread uncaught.
		                try {
		                    // The user lookup goes to cloud.testdroid.com, not to appiumServer.
		                    me = TestdroidHelper.getAPI("https://cloud.testdroid.com",userName_, password_).me();
		                    APIProject project = null;
		                    while (running) {
		                        if (project == null) {
		
		                            project = getProject();
		                            if (project != null) {
		                            	logger.info("Found project: #{} {}", project.getId(), project.getName());
		                            }
		                        }
		                        if (project != null) {
		                            // Only the first of up to ten runs whose names match
		                            // finalTestRunName_ is reported.
		                            APIListResource<APITestRun> testRunResource = project.getTestRunsResource(new APIQueryBuilder().offset(0).limit(10).search(finalTestRunName_));
		
		                            List<APITestRun> testRuns = testRunResource.getEntity().getData();
		                            if (testRuns.size() > 0) {
		                            	// Forces an exception if the driver session has ended
		                            	if(appiumWebDriver != null)
		                            		appiumWebDriver.getPageSource();
		
		                            	APITestRun testRun = testRuns.get(0);
		                                logger.info("{}: {}", testRun.getDisplayName(), testRun.getState().toString());
		                                APIListResource<APIDeviceRun> deviceRunsResource = testRun.getDeviceRunsResource();
		                                List<APIDeviceRun> deviceRunList = deviceRunsResource.getEntity().getData();
		                                for (APIDeviceRun deviceRun : deviceRunList) {
		                                    // On every poll, each device run's result-data.zip
		                                    // download path is logged again.
		                                    logger.info("{} #{} {}/api/v2/users/{}/projects/{}/runs/{}/device-runs/{}/result-data.zip",
		                                            deviceRun.getDeviceName(),
		                                            deviceRun.getId(),
		                                            "https://cloud.testdroid.com",
		                                            me.getId(),
		                                            project.getId(),
		                                            testRun.getId(),
		                                            deviceRun.getId());
		                                }
		                            }
		                            // The 30-second pause comes only after a project has been
		                            // found.
		                            Thread.sleep(30000);
		                        }
		                    }
		                } catch (APIException apiex) {
		                    logger.error("Failed API query, aborting", apiex);
		
		                } catch (InterruptedException ex) {
		                    logger.info("Interrupted - stopping");
		                }
		            }
		
		            // Returns the first of up to ten projects that match getProjectName(), or
		            // null, in which case the loop asks again.
		            private APIProject getProject() throws APIException {
		                // The project search uses getProjectName().
		                APIListResource<APIProject> projectsResource = me.getProjectsResource(new APIQueryBuilder().offset(0).limit(10).search(getProjectName()));
		                List<APIProject> projects = projectsResource.getEntity().getData();
		                //Get project if exist
		                if (projects.size() > 0) {
		                    return projects.get(0);
		                }
		                return null;
		            }
		        });
		        deviceRunMonitorThread.start();
				
			} catch (final Throwable e) {
				
				// The driver is quit only if it was created before the failure.
				if (appiumWebDriver != null)
					appiumWebDriver.quit();
				
				LOGGER.error("Failed to create cloud session to " + appiumServer, e);
				throw new TestRunException(e.getMessage(), e);
				
			} finally {
				if (profiler != null)
					profiler.finish(null);
			}
		}
	}
	
}
