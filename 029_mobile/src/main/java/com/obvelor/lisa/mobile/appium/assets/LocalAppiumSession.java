/*
 * Connects a test session to an iOS or Android app through an Appium or Selendroid WebDriver,
 * either against a local server and device or a remote one. The constructors pick the platform and
 * resolve a concrete device UID or Android virtual device (AVD) from the app's requirements,
 * recording the Android device in use. subConnect then copies the app to a temp folder, builds the
 * DesiredCapabilities and may re-provision an IPA. It then runs three chained functions: a
 * preflight check, an AVD launch and a driver finish step that stores the augmented driver in
 * appiumWebDriver. Errors travel inside FunctionException wrappers and are unwrapped back into
 * LisaException at the end of subConnect.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.AndroidAvdHelper;
import com.obvelor.lisa.mobile.appium.AndroidEmulator;
import com.obvelor.lisa.mobile.appium.ApkParser;
import com.obvelor.lisa.mobile.appium.AppiumDoctor;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.appium.utils.IPASigner;
import com.obvelor.lisa.mobile.ios.ipa.IpaProvisioningTool;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.Function;
import com.obvelor.lisa.mobile.utils.function.FunctionException;
import com.obvelor.lisa.mobile.utils.function.impl.FunctionImpl;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.UnreachableBrowserException;

public class LocalAppiumSession extends MobileSession
{
	/**
	 * Adapts a Function to the ProcessingCallback used by the processing dialog, so the AVD launch
	 * and driver setup can run under that dialog; a FunctionException is unwrapped so the dialog
	 * sees the original cause.
	 */
	class FunctionCallback implements ProcessingCallback {
		ProgressCallback pcb;
		Function<Void, Void> def;
		FunctionCallback(ProgressCallback pcb, Function<Void, Void> def) {
			this.pcb = pcb;
			this.def = def;
		}
		@Override
		public void doCallback(Object o) throws Throwable {
			try {
				def.apply(null);
			}
			catch (FunctionException e) {
				// A FunctionException that carries no cause is swallowed here, so the callback
				// completes as if it had succeeded.
				if (e.getCause() != null)
					throw e.getCause();
			}
		}
	}
	
	/**
	 * Read once when the class loads, with false as the default; when true, subConnect connects to
	 * an Appium server that is assumed to be already running instead of starting its own process.
	 */
	private static final boolean assumeExternalAppiumProcess = StrUtil.safeBooleanValue(Environment.getProperty("lisa.mobile.external.appium"), false);
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    @NonNls
	public static final String IOS_CERTIFICATE = "IOS_CERTIFICATE";
	private static final Log LOGGER = LogFactory.getLog(LocalAppiumSession.class);
    @NonNls
	public static final String MOBILE_PROVISION = "MOBILE_PROVISION";
	/**
	 * May carry a "genymotion:" or "virtualbox:" prefix; launchAndroidAvd strips it and the finish
	 * step passes such names on as null.
	 */
	private String androidAvd;
	/**
	 * launchAndroidAvd dereferences this without a null check, so subConnect must create it before
	 * the launch function runs; getDeviceOrientation creates one on demand.
	 */
	private AndroidAvdHelper avdHelper = null;
	/**
	 * Built in subConnect before any of the connect functions run, and read by the finish function
	 * when the driver is created.
	 */
	private DesiredCapabilities desiredCapabilities = null;
	private String deviceUid;                              		// Holds the device unique id. Kept up to date if available
	private final boolean fixForGenyMotionAppium11 = false;

	/**
	 * Local iOS device session; delegates with isRemote set to false.
	 */
	public LocalAppiumSession(String appiumServer, String deviceUid, String app, boolean phonegap_flag, boolean mixedmode_flag, int timeout, ProgressCallback callback) throws TestRunException {
		this(appiumServer, deviceUid, app, phonegap_flag, mixedmode_flag, timeout, false, callback);
	}
	
	/* iOS device */
	public LocalAppiumSession(String appiumServer, String deviceUid, String app, boolean phonegap_flag, boolean mixedmode_flag, int timeout, boolean isRemote, ProgressCallback callback) throws TestRunException {
		// Platform and automation are both "ios", and the Android package and activity are passed
		// empty because they do not apply.
		super("ios", "ios", "", app, "", "", phonegap_flag, appiumServer, timeout, isRemote, callback);
		this.deviceUid = deviceUid;
		mixed_mode = mixedmode_flag;
		LOGGER.debug("init: begin (iOS device)");
    	// Each pair is logged as "name: value"; a missing callback is logged as the text "null"
    	// instead of calling toString on it.
    	String[][] params = {{"appiumServer", appiumServer}, {"deviceUid", deviceUid}, {"app", app}, {"phonegap_flag", ""+phonegap_flag}, {"timeout", ""+timeout}, {"callback", (callback==null) ? "null" : callback.toString()}};
    	for (String s : StringUtils.format(params, ": ")) {
    		LOGGER.debug(String.format("init: %s", s));
    	}

		// Only a local session looks for a device. A match replaces the given UID. With no match
		// the given UID is kept unless it is not 40 characters long and the app requires "arm",
		// e.g. a null UID for an arm-only app with nothing attached throws.
		if (!isRemote) {
			Set<String> required = DeviceUtils.getAppRequirements(app);
       
			String resolvedDevice = DeviceUtils.findSuitableDevice(required, deviceUid);
			if (resolvedDevice != null)
				this.deviceUid = resolvedDevice;
			else if ( (deviceUid==null || deviceUid.length() != 40) && required.contains("arm") )
				throw new TestRunException("Failed to find an attached device for " + app, null);
		}
		LOGGER.debug("init: end");
	}


	/* Android device */
	public LocalAppiumSession(String appiumServer, String deviceUid, String app, String app_package, String app_activity, boolean phonegap_flag, int timeout, ProgressCallback callback) throws TestRunException {
		this(appiumServer, deviceUid, app, app_package, app_activity, phonegap_flag, timeout, false, callback);
	}
	
	/**
	 * Android real device session; a PhoneGap app switches the automation to "selendroid".
	 */
	public LocalAppiumSession(String appiumServer, String deviceUid, String app, String app_package, String app_activity, boolean phonegap_flag, int timeout, boolean isRemote, ProgressCallback callback) throws TestRunException {
		super("android", phonegap_flag ? "selendroid" : "android", "", app, app_package, app_activity, phonegap_flag, appiumServer, timeout, isRemote, callback);
		device = "android";
		LOGGER.debug("init: begin (android device)");
    	String[][] params = {{"appiumServer", appiumServer}, {"deviceUid", deviceUid}, {"app", app}, {"app_package", app_package}, {"app_activity", app_activity}, {"phonegap_flag", ""+phonegap_flag}, {"timeout", ""+timeout}, {"callback", (callback==null) ? "null" : callback.toString()}};
    	for (String s : StringUtils.format(params, ": ")) {
    		LOGGER.debug(String.format("init: %s", s));
    	}

    	// Uses the inherited remoteSession flag; for a remote session the caller's UID is kept
    	// unchanged.
    	if (!remoteSession) {
	       	Set<String> required = DeviceUtils.getAppRequirements(app);
	       	// "device" is added to the requirements before the lookup, and unlike the iOS
	       	// constructor a failed lookup always throws.
	       	required.add("device");
	       
	       	String resolvedDevice = DeviceUtils.findSuitableDevice(required, deviceUid);
	       	if (resolvedDevice == null)
	       		throw new TestRunException("Failed to find an attached device for " + app, null);
	
	       	deviceUid = resolvedDevice;
       }
		
       this.deviceUid = deviceUid;
       // Records the resolved (or, for a remote session, the caller's) UID as the Android device
       // in use.
       setAndroidDeviceInUse(deviceUid);
       LOGGER.debug("init: end");
	}


	/* Android mixed mode (selendroid) */
	public LocalAppiumSession(String appiumServer, String deviceUid, String app, String app_package, String app_activity, int timeout, ProgressCallback callback) throws TestRunException {
		this(appiumServer, deviceUid, app, app_package, app_activity, timeout, false, callback);
	}
	
	/**
	 * Android mixed-mode (Selendroid) session. Here the device lookup runs even for remote
	 * sessions, and a failed lookup silently keeps the caller's UID.
	 */
	public LocalAppiumSession(String appiumServer, String deviceUid, String app, String app_package, String app_activity, int timeout, boolean isRemote, ProgressCallback callback) throws TestRunException {
		super("android", "selendroid", "", app, app_package, app_activity, false, appiumServer, timeout, isRemote, callback);
		mixed_mode = true;
		LOGGER.debug("init: begin (mixed mode selendroid)");
    	String[][] params = {{"appiumServer", appiumServer}, {"deviceUid", deviceUid}, {"app", app}, {"app_package", app_package}, {"app_activity", app_activity}, {"timeout", ""+timeout}, {"callback", (callback==null) ? "null" : callback.toString()}};
    	for (String s : StringUtils.format(params, ": ")) {
    		LOGGER.debug(String.format("init: %s", s));
    	}
    	
		Set<String> required = DeviceUtils.getAppRequirements(app);
       
		String resolvedDevice = DeviceUtils.findSuitableDevice(required, deviceUid);
       if ( resolvedDevice != null) deviceUid = resolvedDevice;
       this.deviceUid = deviceUid;
       setAndroidDeviceInUse(deviceUid);
       LOGGER.debug("init: end");
	}


	public LocalAppiumSession(String browserName, String device, String version, String app, String app_package, String app_activity, boolean isPhonegap,
            boolean mixedmode_flag, String appiumServer, String androidAvd, int timeout, @Nullable ProgressCallback callback) throws TestRunException {
    	this(browserName, device, version, app, app_package, app_activity, isPhonegap, mixedmode_flag, appiumServer, androidAvd, timeout, false, callback);
    }
    
    /**
     * General simulator/emulator constructor. When no AVD is named and the app needs Android, it
     * chooses a virtual device that matches the app's requirements and the requested version.
     */
    public LocalAppiumSession(String browserName, String device, String version, String app, String app_package, String app_activity, boolean isPhonegap,
            boolean mixedmode_flag, String appiumServer, String androidAvd, int timeout, boolean isRemote, @Nullable ProgressCallback callback) throws TestRunException {
		super(browserName, device, version, app, app_package, app_activity, isPhonegap, appiumServer, timeout, isRemote, callback);
		mixed_mode = mixedmode_flag;
		LOGGER.debug("init: begin (local iOS simulator or Android emulator)");
    	String[][] params = {{"browserName", browserName}, {"device", device}, {"version", version}, {"app", this.app}, {"app_package", app_package}, {"app_activity", app_activity}, {"isPhonegap", ""+isPhonegap}, {"appiumServer", appiumServer}, {"androidAvd", androidAvd}, {"timeout", ""+timeout}, {"callback", (callback==null) ? "null" : callback.toString()}};
    	for (String s : StringUtils.format(params, ": ")) {
    		LOGGER.debug(String.format("init: %s", s));
    	}
    	
		// The field keeps the caller's value, possibly null, while the local copy is normalised to
		// "" for the checks below.
		this.androidAvd = androidAvd;
		if (androidAvd == null) androidAvd = "";

		// A bare "genymotion:" with no name appends " x86" to the device argument, e.g. "Nexus"
		// becomes "Nexus x86", and blanks the AVD name so a suitable x86 virtual device is
		// searched for below.
		if (androidAvd.trim().toLowerCase().equals("genymotion:")) {
			device = device + " x86";
			androidAvd = "";
		}

		// app requirements are only looked up for local sessions
		Set<String> required = null;
		// Any failure while reading the app requirements leaves required null, which skips the AVD
		// selection entirely.
		try {
			if (!remoteSession)
				required = DeviceUtils.getAppRequirements(this.app);
		}
		catch (Throwable e1) { /* no select androids for ios apps!! */ }
		
		// see if the user has a selection for the AVD, not and has a list of suitable
		// AVDs for Android
       if (androidAvd.trim().length() == 0 && required != null && required.contains("android")) {
    	   if (version != null && version.length() > 0)
    		   required.add(version);
    	   // The requested version is added to the requirements first, so e.g. "4.4" narrows the
    	   // match to AVDs of that version.
    	   this.androidAvd = DeviceUtils.findSuitableVirtualDevice(required, device, androidAvd);
    	   // The device field becomes "android" unless the device argument was "selendroid", which
    	   // is kept for Selendroid automation.
    	   if (!device.equalsIgnoreCase("selendroid"))
    		   this.device = "android";
       }
       LOGGER.debug("init: end");
    }


	/**
	 * Variant without AVD or remote arguments; the device-capabilities string becomes the device
	 * and is also used to match Android AVDs or iOS devices.
	 */
	public LocalAppiumSession(String browserName, String deviceCapabilites, String version, String app, String app_package,
            String app_activity, boolean isPhonegap, boolean mixedmode_flag, String appiumServer, int timeout, @Nullable ProgressCallback callback) throws TestRunException {
		super(browserName, deviceCapabilites, version, app, app_package, app_activity, isPhonegap, appiumServer, timeout, callback);
		mixed_mode = mixedmode_flag;
		LOGGER.debug("init: begin (local iOS simulator or Android emulator)");
    	String[][] params = {{"browserName", browserName}, {"device", device}, {"version", version}, {"app", app}, {"app_package", app_package}, {"app_activity", app_activity}, {"isPhonegap", ""+isPhonegap}, {"appiumServer", appiumServer}, {"androidAvd", androidAvd}, {"timeout", ""+timeout}, {"callback", (callback==null) ? "null" : callback.toString()}};
    	for (String s : StringUtils.format(params, ": ")) {
    		LOGGER.debug(String.format("init: %s", s));
    	}

		Set<String> required = null;
		try {
			required = DeviceUtils.getAppRequirements(app);
		}
		catch (Throwable t) { /* no select androids for ios apps!! */ }
		
		// see if the user has a selection for the AVD, not and has a list of suitable
		// AVDs for Android
		if (required != null) {
			if (required.contains("android")) {
				if (version != null && version.length() > 0)
					required.add(version);
				androidAvd = DeviceUtils.findSuitableVirtualDevice(required, deviceCapabilites, androidAvd);
				if (!deviceCapabilites.equalsIgnoreCase("selendroid"))
					device = "android";
			}
			else { // ipad etc..
				// For non-Android apps a device is looked up by "device version", e.g. "iPad 7.1".
				String resolvedDevice = DeviceUtils.findSuitableDevice(required, deviceCapabilites+" "+version);
				if (resolvedDevice != null) {  // set device name to spoof it to whatever model we have
					if (resolvedDevice.contains(" - ")) {  // look for iPhone or iPad in name of iOS simulator
						// Turns a simulator name into a plain model name, e.g. "iPhone Retina
						// (4-inch) - 7.1" becomes "iPhone Retina 4-inch"; the unescaped dot in the
						// pattern matches any character between the version digits.
						device = resolvedDevice.replaceAll(" - \\d.\\d+","").replaceAll("\\(","").replaceAll("\\)","");
						LOGGER.info("Appium device set to: '"+device+"' from '"+resolvedDevice+"'");
					}
		        }
			}
		}
       LOGGER.debug("init: end");
    }


	/**
	 * Puts the Android package and activity into the capabilities. Explicit values win, while an
	 * empty value or the "<Android only>" placeholder is replaced from the APK manifest when the
	 * APK parses as valid.
	 */
	private void addAndroidCapabilities(DesiredCapabilities dc) {
		// appPackage & appActivity at command line properties take precedence
		String appPackage = app_package;
		String appActivity = app_activity;
		
		ApkParser apkParser = new ApkParser(app);
		if (apkParser.isValid()) {
			apkParser.parseApk();
			if (StrUtil.isEmpty(appPackage) || "<Android only>".equals(appPackage)) {
				appPackage = apkParser.getPackageName();
				LOGGER.info("Using apk package: "+appPackage);
			}
			if (StrUtil.isEmpty(appActivity) || "<Android only>".equals(appActivity)) {
				appActivity = apkParser.getLaunchAction(ApkParser.ActivityFormat.FullActivity);
				LOGGER.info("Using default activity: "+appActivity);
			}
		}
		
		// Appium device=”android” and Selendroid device=”selendroid” need to use short version of appActivity unless it is
		// a full class name with a dot
		boolean fixActivity = phonegap && (device != null && (device.equalsIgnoreCase("android") || device.equalsIgnoreCase("selendroid")));
		// For PhoneGap apps on "android" or "selendroid", a bare activity name gets a leading dot,
		// e.g. "MainActivity" becomes ".MainActivity", while "com.x.MainActivity" is left
		// unchanged.
		if (fixActivity && StrUtil.isNotEmpty(appActivity) && appActivity.indexOf('.')==-1)
			appActivity = "."+appActivity;
		
		// Both the camel-case and the hyphenated keys are set, with the same values, for the two
		// drivers.
		dc.setCapability("appPackage", appPackage);		// Selendroid
		dc.setCapability("appActivity", appActivity);	// Selendroid
		dc.setCapability("app-package", appPackage);	// Appium
		dc.setCapability("app-activity", appActivity);	// Appium
	}
	
    /**
     * Shows the prerequisite report in an application-modal dialog with a read-only 15x60
     * scrolling text area; the OK button disposes the dialog.
     */
    private void displayPrereqProblems(StringBuffer sb){

    	final JDialog frame= new JDialog(SwingMisc.getOwnerWindow(), ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.2"), Dialog.ModalityType.APPLICATION_MODAL);
    	frame.setTitle(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.3"));
    	frame.setLayout(new BorderLayout());

    	JTextArea textArea= new JTextArea(15,60);
    	JScrollPane scrollPane = new JScrollPane(textArea); 
    	textArea.setEditable(false);
    	textArea.setText (sb.toString());
    	frame.getContentPane().add(scrollPane,BorderLayout.CENTER);

    	JButton button= new JButton("OK");
    	button.addActionListener(new ActionListener(){
    		@Override
    		public void actionPerformed(ActionEvent e){
    			frame.dispose();
    		}
    	});
    	JPanel panel= new JPanel();
    	panel.setLayout(new FlowLayout(FlowLayout.CENTER));
    	panel.add(button);
    	frame.getContentPane().add(panel,BorderLayout.SOUTH);

    	frame.pack();
        SwingMisc.showDialogBox(frame);
    	return;
    }

    @Override
    public String getAppiumVersion() {
    	// appiumWebDriver is only assigned by the finish step of subConnect, so this throws before
    	// a successful connect.
    	if (appiumWebDriver == null)
    		throw new RuntimeException("Appium version not yet available. Find another way...");
    	return appiumWebDriver.getAppiumVersion();
    }

    /**
     * Classifies the app by path and extension, ignoring case: a directory ending ".app" is iOS,
     * and a file ending ".apk" is Android while ".ipa" or ".zip" is iOS. A null app, a missing
     * path or any other extension gives null.
     */
    private AppiumDoctor.AppiumDoctorType getAppType() throws LisaException {
	    if (app == null) return null;
	    String appname = app.toLowerCase();
	    File appFile = new File(app);
	    AppiumDoctor.AppiumDoctorType aType = null;
	    
	    if (appFile.isDirectory()){
	    	if (appname.endsWith(".app")) aType = AppiumDoctor.AppiumDoctorType.IOS;
	    }
	    else if (appFile.isFile()){
	    	if (appname.endsWith(".apk")) aType = AppiumDoctor.AppiumDoctorType.Android;
	    	else if (appname.endsWith(".ipa")) aType = AppiumDoctor.AppiumDoctorType.IOS;
	    	else if (appname.endsWith(".zip")) aType = AppiumDoctor.AppiumDoctorType.IOS;
	    }
    	return aType;
    }

    /**
     * Android only: reads the default viewport from dumpsys over the shell and parses the number
     * after "orientation". Non-Android sessions, no device in use or any failure give 0.
     */
    @Override
    public int getDeviceOrientation() {
    	int orientation = 0;
    	if (isAndroid()) {
    		if (avdHelper == null) avdHelper = new AndroidAvdHelper();
    		try {
    			String device = getAndroidDeviceInUse();
    			if (StrUtil.isNotEmpty(device)) {
    				String key = "orientation";
    				String viewport = avdHelper.sendShellCommand(device, "dumpsys display | grep DefaultViewport");
    				int start = viewport.indexOf(key);
    				int end = viewport.indexOf(',',start);
    				// Skips the key and the one separator after it up to the next comma, e.g.
    				// "orientation=1, ..." yields "1" and so orientation 1.
    				String value = viewport.substring(start+key.length()+1, end);
    				orientation = Integer.parseInt(value);
    			}
    		}
    		catch (Throwable t) {
    			LOGGER.error("failed to get orientation", t);
    		}
    	}
    	return orientation;
    }
    
    /**
     * A UID longer than 16 characters is taken as an attached real iOS device, e.g. a 40-character
     * UDID; simulator or empty IDs that are shorter do not qualify.
     */
    public boolean isAttachedIosDevice() { return deviceUid != null && deviceUid.length() > 16; }
    
    /**
     * Makes sure the named AVD is freshly running and records its device name as the device in
     * use. Remote sessions return at once; an empty name falls back to the first running AVD, then
     * the first defined one.
     */
    void launchAndroidAvd(String avdName) throws LisaException {
		if (remoteSession) return;
		if (avdName.toLowerCase().startsWith("genymotion:")) {
			LOGGER.info("Using genymotion");
			avdHelper.setGenymotion(true);
			// Drops the prefix and its colon, e.g. "genymotion:Nexus" becomes "Nexus"; a
			// "virtualbox:" prefix also enables Genymotion mode.
			avdName = avdName.substring("genymotion".length()+1);
		}
		else if (avdName.toLowerCase().startsWith("virtualbox:")) {
			LOGGER.info("Using virtualbox");
			avdHelper.setGenymotion(true);
			avdHelper.setVirtualBox(true);
			avdName = avdName.substring("virtualbox".length()+1);
		}
		
	   	// Genymotion and VirtualBox devices are driven through VBoxManage, so its absence fails
	   	// early.
	   	if (avdHelper.isGenymotion() && !avdHelper.doesVBoxManageExist())
	   		throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.7"), null);
	
		// The available list is read only once, so the existence check further down uses this
		// snapshot.
		List<AndroidEmulator> availableAvds = avdHelper.getAvailableAvds();
		List<AndroidEmulator> runningAvds = avdHelper.getAvdsRunning();
		String msg;
	
		LOGGER.info("Avd for asset:'" + avdName + "'");
		msg = "Available Avds:" + availableAvds.toString();
		LOGGER.info(msg);
		if (pcb_ != null) pcb_.setStatus(msg);
	
		msg = "Running Avds:" + runningAvds.toString();
		LOGGER.info(msg);
		if (pcb_ != null) pcb_.setStatus(msg);

		// If neither list has an entry, the name stays empty and the checks below throw because no
		// AVD matches.
		if (StrUtil.isEmpty(avdName)) {
			if (runningAvds.size() > 0) {
				avdName = runningAvds.get(0).getName();
				msg = "Using first running Avd:"+avdName;
				LOGGER.info(msg);
				if (pcb_ != null) pcb_.setStatus(msg);
			}
			else if (availableAvds.size() > 0) {
				avdName = availableAvds.get(0).getName();
				msg = "Using first defined Avd:"+avdName;
				LOGGER.info(msg);
				if (pcb_ != null) pcb_.setStatus(msg);
			}
		}
		
		// kill all the running emulators and restart the ADB server
		for (AndroidEmulator emu : runningAvds) {
			LOGGER.info("Killing AVD: " + emu);
			avdHelper.killEmulator(emu.getName(), emu);
		}
		avdHelper.killGenymotionPlayers();
		avdHelper.restartADBServer();
		runningAvds = avdHelper.getAvdsRunning();
		
		// We also need to check to see if has gone offline, and if it has, kill emulator.
		AndroidEmulator runningAvd = AndroidEmulator.findEmulator(runningAvds, avdName);
		// An emulator that survived the restart but is offline is killed too, and the running list
		// is refreshed.
		if (runningAvd != null && runningAvd.isOffline()) {
			LOGGER.info("Killing offline AVD: " + runningAvd);
			avdHelper.killEmulator(avdName, runningAvd);
			runningAvds = avdHelper.getAvdsRunning();
		}
	
		if (!AndroidEmulator.hasAvd(runningAvds, avdName)){
			if (AndroidEmulator.hasAvd(availableAvds, avdName)){
				// A free console port is chosen relative to the emulators that are still running.
				int e_port = avdHelper.findEmptyPort(runningAvds);
				LOGGER.info("Launching '" + avdName + "' on port " + e_port);
				// On a failed launch the emulator is killed and the device in use cleared before
				// throwing, so no stale device is left recorded.
				if (!avdHelper.launchAndWaitForAvd(avdName,e_port,pcb_)) {
					if (pcb_ != null) pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.5"));
					avdHelper.killEmulator(avdName, null);
					setAndroidDeviceInUse(null);
					throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.4",avdName),null);
				}
				setAndroidDeviceInUse(avdHelper.getDeviceInUse());
				deviceUid = getAndroidDeviceInUse();
			}
			else {
				// The name matches neither a running nor a defined AVD.
				throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.6",avdName),null);
			}
		}
		else{
			AndroidEmulator em = AndroidEmulator.findEmulator(runningAvds, avdName);
			if (em != null) {
				setAndroidDeviceInUse(em.getDeviceName());
				deviceUid = getAndroidDeviceInUse();
			}
			LOGGER.info("Requested AVD is already running: " + em);
		}
	}

	/**
	 * Builds the Appium capabilities from the session fields. It also changes phonegap or device
	 * for Selendroid cases, so later reads of those fields see the adjusted values.
	 */
	private DesiredCapabilities makeDesiredCapabilities() {
		DesiredCapabilities dc = new DesiredCapabilities();

		// phonegap harness...
		if(isPhonegap()) {
			dc.setCapability("phonegap",true);
		}
		
		if (browserName != null)
			dc.setCapability("browserName",browserName);
		
		if (device != null) {
			// The device name is copied into device, deviceName and automationName.
			dc.setCapability("device", device);	
			dc.setCapability("deviceName", device);			// Not sure why both of these are used by Appium but
			dc.setCapability("automationName", device);		// we may as well try.
		}
		
		if (version != null) {
			dc.setCapability("version", version);
			dc.setCapability("platformVersion", version);	// not sure why both of these are used by Appium but
		}
		
		if (app != null) {
			// This is required by the Appium driver!!
			try {
				// Remote paths are passed verbatim; local ones are normalised through Paths.get,
				// and an invalid path just leaves "app" unset.
				if (remoteSession)
					dc.setCapability("app", app);
				else {
					Path appPath = Paths.get(app);
					dc.setCapability("app", appPath.toString());
				}
			}
			catch (Exception ex) {/* doesn't matter appium error ok */}
			
			// The platform is chosen only by extension: ".apk" means Android, anything else is
			// treated as iOS.
			if (app.toLowerCase().endsWith(".apk")) {
				dc.setCapability("platformName", "Android");
			
				// Appium device=”android” and Selendroid device=”selendroid” need to use short version of appActivity unless it is 
				// a full class name with a dot
				addAndroidCapabilities(dc);
			}
			else {
				dc.setCapability("platformName", "iOS");
				// add the real device here
				if (StrUtil.isNotEmpty(deviceUid) && !DeviceUtils.isSimulatorId(deviceUid)) {
					String uid = deviceUid.toLowerCase();
					String deviceName = deviceUid;
					if (uid.contains("iphone"))
						deviceName = "iPhone";
					else if (uid.contains("ipad"))
						deviceName = "iPad";
					else if (uid.contains("ipod"))
						deviceName = "iPod";
					
					dc.setCapability("deviceName", deviceName);			// Not sure why both of these are used by Appium but
					dc.setCapability("udid", deviceUid);				// we may as well try.
				}
			}
		}
		
		// Mixed mode sets Application_Mode; otherwise "selendroid" forces phonegap on, and
		// "android" with phonegap switches the device and the three capabilities to "selendroid".
		if (isMixedMode())
			dc.setCapability("Application_Mode", "MIXED_MODE");
		else if (device != null && device.equalsIgnoreCase("selendroid"))
			phonegap = true;
		else if (device != null && device.equalsIgnoreCase("android") && phonegap) {
			device = "selendroid";
			dc.setCapability("device", device);
			dc.setCapability("deviceName", device);
			dc.setCapability("automationName", device);
		}
		return dc;
	}

	/**
	 * Compare the old HTML was identical to the new HTML or maxWaitMS has passed; this is testing the newer Appium functionality (so not Selendroid)
	 * @param maxWaitMS
	 */
	@Override
	public void waitUntilScreenReady(int maxWaitMS) throws InterruptedException {
		// Polls the page source every 500 ms until two successive reads match or maxWaitMS has
		// passed. The "N/A" seed makes at least one poll happen unless the first source is
		// literally "N/A"; for 2000 ms that is about four extra reads at most.
		if(isAppium()) {
			long startTime = System.currentTimeMillis();
			String orig_source = "N/A";
			String curr_source = appiumWebDriver.getPageSource();
			int diff = orig_source.compareTo(curr_source);

			// should ALWAYS be different the first time round.
			while (diff != 0 && (System.currentTimeMillis() - startTime) < maxWaitMS) {
				Thread.sleep(500);
				orig_source = curr_source;
				curr_source = appiumWebDriver.getPageSource();
				diff = orig_source.compareTo(curr_source);
			}
		}
		else
			super.waitUntilScreenReady(maxWaitMS);
	}
	
	@Deprecated
	private void resignIPA() throws LisaException {
		if (app == null) return;
		try {
			String mobileProvision = LisaUtils.getProperty(MOBILE_PROVISION, null);		// The MOBILE_PROVISION property
			String iosCertificate = LisaUtils.getProperty(IOS_CERTIFICATE, null);		// The IOS_CERTIFICATE property

			if (StrUtil.isNotEmpty(mobileProvision) && StrUtil.isNotEmpty(iosCertificate)) {
				LOGGER.info(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.7", mobileProvision, iosCertificate));
				IPASigner signer = new IPASigner(app, mobileProvision, iosCertificate);
				signer.resign();
			}
		}
		catch(Exception ex){
			if (Environment.isWorkstation())
				throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.10"), ex);
			else
				LOGGER.error(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.10"), ex);
		}
	}
	
	/**
	 * Re-provisions the IPA only when both properties are non-empty; unlike resignIPA any failure
	 * is always thrown as a LisaException.
	 */
	protected void setIpaProvisioning() throws LisaException {
		if (StringUtils.isEmpty(app)) return;
		String provisioning = LisaUtils.getProperty(MOBILE_PROVISION, null);	//  The MOBILE_PROVISION property
		String certificate = LisaUtils.getProperty(IOS_CERTIFICATE, null);		//  The IOS_CERTIFICATE property

		if (!StringUtils.isEmpty(provisioning) && !StringUtils.isEmpty(certificate)) {
			try {
				IpaProvisioningTool.INSTANCE.setProvisioning(new File(app), new File(provisioning), certificate, true);
			}
			catch(Exception e) {
				throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.10"), e);
			}
		}
	}

	/**
	 * Copies the app into an "apps" folder under the mobile temp dir and points app at the copy;
	 * .zip apps are left in place.
	 */
	private void createTempAppFile() {
		if (app == null || app.endsWith(".zip"))
			return;
		
		File appFile = new File(app);
		try {
			File appTempDir = new File(LisaUtils.getMobileTempDir(), "apps");
			appTempDir.mkdirs();
			File newApp = new File(appTempDir, appFile.getName());
			// An app that already lives at the target path is used as is; otherwise any earlier
			// copy is deleted first so the copy starts clean.
			if (!appFile.equals(newApp)) {
				if (newApp.exists())
					FileUtils.delete(newApp);
				FileUtils.copy(appFile, newApp);
				// Only a regular-file copy is made writable; an .app bundle copy is a directory.
				if (newApp.isFile())
					newApp.setWritable(true);
				app = newApp.getAbsolutePath();
			}
		}
		catch(Exception e) {
			// On failure only the message is logged and app keeps pointing at the original file.
			LOGGER.error(e.getMessage());
		}
	}
	
	/**
	 * Order matters here: the app copy, capabilities and provisioning must exist before the
	 * preflight function runs, since it chains into launching the AVD and creating the driver.
	 */
	@Override
	public void subConnect() throws LisaException {

		Profiler profiler = Profiler.start(this, "connect");
		try {
			if (!remoteSession)
				createTempAppFile(); // Create a duplicate of original app so it doesn't mess up apps store
			desiredCapabilities = makeDesiredCapabilities();
			boolean isIOS = MobileWebDriver.isIOS(desiredCapabilities);
       
			// Re-provision the app when running on an attached iOS device
			if(isIOS && isAttachedIosDevice() && !remoteSession)
				setIpaProvisioning();

			// A fresh helper for each connect, created before launchAndroidAvd can run.
			avdHelper = new AndroidAvdHelper();
			// Captured by the anonymous functions below, so it must stay effectively final.
			String _avdName = androidAvd;
	
			// Function.apply cannot throw the checked LisaException, so it is wrapped in
			// FunctionException and unwrapped later.
			Function<Void, Void> defLaunchAvd = new FunctionImpl<Void, Void>() {
				@Override
				public Void apply(Void param) {
					try {
						LocalAppiumSession.this.launchAndroidAvd(_avdName);
						return null;
					}
					catch(FunctionException e) {
						throw e;
					}
					catch(LisaException e) {
						throw new FunctionException(e);
					}
				}
			};
			
			// Creates the driver, applies the implicit wait and PhoneGap flag, and stores the
			// augmented driver. Every failure is converted to a LisaException wrapped in a
			// FunctionException.
			Function<Void, Void> defFinishSubConnect = new FunctionImpl<Void, Void>() {
				@Override
				public Void apply(Void param) {
					String avdName = _avdName;
					MobileWebDriver driver = null;
					try {
						// Genymotion and VirtualBox devices are not passed on by AVD name; null is
						// used instead.
						if (StrUtil.isNotEmpty(avdName) && avdName.toLowerCase().startsWith("genymotion:"))
							avdName = null;
						else if (StrUtil.isNotEmpty(avdName) && avdName.toLowerCase().startsWith("virtualbox:"))
							avdName = null;
						URL url = new URL(appiumServer);
						
						// With an external server the Selendroid pre-init always runs and the
						// driver is built directly; otherwise the pre-init runs only for non-iOS
						// apps and MobileWebDriver.make starts the server.
						if (assumeExternalAppiumProcess) {
							LOGGER.info("Assuming external appium process at " + appiumServer);
							MobileWebDriver.preInitializeForSelendroid(url, desiredCapabilities, false, deviceUid, avdName, pcb_);
							driver = new MobileWebDriver(url, desiredCapabilities);
						}
						else {
							LOGGER.info("Starting our own appium process at " + appiumServer);
							if (!isIOS)
								MobileWebDriver.preInitializeForSelendroid(url, desiredCapabilities, false, deviceUid, avdName, pcb_);
							driver = MobileWebDriver.make(appiumServer, desiredCapabilities, false, deviceUid, isIOS, avdName, pcb_);
						}
						// Selendroid sessions get a fixed three-second pause after creation.
						if (MobileWebDriver.isSelendroid(desiredCapabilities))
							Thread.sleep(3000);

						if (driver != null) {
							// The session timeout, taken as seconds, becomes the implicit element
							// wait.
							driver.manage().timeouts().implicitlyWait(timeout, TimeUnit.SECONDS);
							driver.setPhonegap(phonegap);
						}

						if (driver != null) {
							// Augmenter adds the remote capabilities' interfaces to the driver
							// before it is exposed through appiumWebDriver.
							appiumWebDriver  = (MobileWebDriver) new Augmenter().augment(driver);
						}
						return null;
					}
					catch(FunctionException e) {
						throw e;
					}
					catch(Throwable e) {
						// If the drive was created then shut it down
						try { if (driver != null) driver.quit(); } catch (Exception ex) {
							LOGGER.error("An error occurred while shutting down the driver", ex);
						}
						// anything else
						try {
							// Maps the failure to a LisaException message, e.g.
							// UnreachableBrowserException becomes "Appium not running:" plus the
							// server URL; the catch below then wraps it in a FunctionException.
							if (e instanceof UnreachableBrowserException) throw new LisaException("Appium not running:"+appiumServer, e);
							else if (e instanceof SessionNotCreatedException) throw new LisaException("Could not create session with emulator:" + device, e);
							else if (e instanceof ProcessingDialogCancelledException) throw new LisaException("Cancelled Operation", e);
							else throw new LisaException("Bad URL or not reachable:"+appiumServer, e);
						}
						catch (Exception ex) {
							e = (Throwable) ex;
							throw new FunctionException(e);
						}
					}
				}
			};
			
			// Entry point of the chain: remote sessions go straight to the finish step, while
			// local ones check prerequisites, prepare the emulator or iOS bundle, then finish.
			Function<Void, Void> defPreflight = new FunctionImpl<Void, Void>() {
				@Override
				public Void apply(Void param) {
					// if the server is remote, we can't do any local checks...so let's try to connect!
					if (remoteSession) {
						defFinishSubConnect.apply(null);
						return null;
					}

					try {
						AppiumDoctor.AppiumDoctorType adt = getAppType();
	
						// check that we have all the right libs, by atrempt to run only the functions needed rather than appium doctor itself
						StringBuffer adtCheckBuff = new StringBuffer();
						// Failed prerequisites are reported through the status, a dialog or the
						// log, and then return normally without creating a driver or throwing.
						if (!AppiumDoctor.check(adt, adtCheckBuff)) {
							if (pcb_ != null) pcb_.setStatus(adtCheckBuff.toString());
							if (Environment.isWorkstation())
								displayPrereqProblems(adtCheckBuff);
							else
								LOGGER.error(adtCheckBuff.toString());
							return null;
						}
	
						// Attempt to launch the specified emulator
						if (StrUtil.isNotEmpty(_avdName) && 
							(browserName.toLowerCase().contains("android") || device.toLowerCase().contains("android"))) {
							// On a workstation both the launch and the finish step run inside the
							// processing dialog through andThen, so the finish step must not run
							// again after it.
							if (Environment.isWorkstation()) {
								LisaGuiPanel.doProcessingDialog(
									ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.1"), null, 
									ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.0"),
									new FunctionCallback(pcb_, defLaunchAvd.andThen(defFinishSubConnect)),
									true);
								return null;
							}
							defLaunchAvd.apply(null);
						}
						else {
							// Check that the xcode plist files are current!
							if (app != null && app.endsWith(".app")) {
								if (!AppiumDoctor.ensureInfoPlistWritable(app))
									throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.8"), null);
								
								StringBuffer returnExecutable = new StringBuffer();
								if (!AppiumDoctor.ensureAppIsExecutable(app, returnExecutable))
									throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.9", returnExecutable.toString()), null);
							}
						}

						defFinishSubConnect.apply(null);
					}
					catch(FunctionException e) {
						throw e;
					}
					catch(Throwable t) {
						throw new FunctionException(t);
					}
					return null;
				}
			};
			
			// Runs the whole chain synchronously on this thread, except where the preflight hands
			// work to the processing dialog.
			defPreflight.apply(null);
		}
		catch(FunctionException e) {
			// A LisaException cause is rethrown unchanged and other causes are wrapped; a
			// FunctionException without a cause ends the connect silently.
			if (e.getCause() != null) {
				if (e.getCause() instanceof LisaException)
					throw (LisaException)e.getCause();
				throw new LisaException("An error occurred while connecting", e.getCause());
			}
		}
		finally {
			// The profiler is finished whether the connect succeeded or failed.
			if (profiler != null)
				profiler.finish(null);
		}
	}
}
