/*
 * Builds and connects a mobile test session from saved session properties, and answers questions
 * about an app's parsed info map. createSession validates the config, takes the first matching app
 * file and reads its info through the nested AppConfig. It then dispatches on lab type to a
 * per-lab factory that picks the device, platform and app details, and connects the result before
 * returning it. The filter methods work out from the info maps in an AppEntry which platforms,
 * target types and lab types can be offered, each as a sorted list. The active session is kept in
 * the TestExec state and quit when that state is destroyed.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.assets.CloudAppiumSession;
import com.obvelor.lisa.mobile.appium.assets.LocalAppiumSession;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.assets.TestdroidAppiumSession;
import com.obvelor.lisa.mobile.appium.testdroid.TestdroidHelper;
import com.obvelor.lisa.mobile.config.MobileLabType;
import com.obvelor.lisa.mobile.config.MobilePlatform;
import com.obvelor.lisa.mobile.config.MobileSessionConfig;
import com.obvelor.lisa.mobile.config.MobileTargetType;
import com.obvelor.lisa.mobile.config.ui.AppEntry;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceUtils;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.testdroid.TestdroidException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MobileSessionUtils {

    /**
     * Reads an app file's info map once and holds the values the factories need. Any error while
     * reading the file is rethrown as IllegalArgumentException, so a bad app stops session
     * creation before any lab factory runs.
     */
    private static class AppConfig {
        final File appFile;
        final Map<String, Object> appInfo;
        final boolean isCordova;
        final String androidPackage;
        final String rawAndroidActivity;
        final String androidActivity;

        AppConfig( final File appFile ){
            this.appFile = appFile;
            try {
                appInfo = FileUtils.getApplicationInfo(appFile);
            } catch (Throwable t) {
                throw new IllegalArgumentException(t);
            }
            // A missing "cordova" key means false; when the key is present its value must be a
            // Boolean or the cast fails.
            isCordova = appInfo.containsKey("cordova") ? ((Boolean)appInfo.get("cordova")).booleanValue() : false;
            androidPackage = (String)appInfo.get("package");
            rawAndroidActivity = (String)appInfo.get("activityName");
            // The qualified activity is derived from both the package and the raw activity name;
            // createLocalAppiumSession rejects Android apps for which this value is empty.
            androidActivity = StringUtils.getAndroidQualifiedName(androidPackage, rawAndroidActivity);
        }

        /**
         * Cordova mode is always off for Perfecto sessions, regardless of the app's own flag.
         */
        public boolean getCordova() {
            return false;
        }

        public String getApplicationFilePath() {
            return appFile.getAbsolutePath();
        }

        public String getStringProperty( final String key ) {
            return (String)appInfo.get(key);
        }

        public boolean isCordova() {
            return isCordova;
        }

        public String getAndroidPackage() {
            return androidPackage;
        }

        public String getAndroidActivity() {
            return androidActivity;
        }

    }

    /**
     * Convenience entry that takes the session properties stored on a recorded node.
     */
    public static MobileSession createSession(final WebElementNode node, final ProgressCallback progressCallback) throws LisaException {
        final Properties sessionProperties = node.getSessionProperties();
        return createSession(sessionProperties, progressCallback);
    }

    public static MobileSession createSession(final Properties _sessionProperties, final ProgressCallback progressCallback) throws LisaException {
        return createSession(new MobileSessionConfig(_sessionProperties), progressCallback);
    }

    /**
     * Validation runs first, so a bad config fails before any app lookup; the session handed back
     * has already had connect called on it.
     */
    public static MobileSession createSession(final MobileSessionConfig sessionConfig, final ProgressCallback progressCallback) throws LisaException {
        sessionConfig.validate();
        final List<File> matchingApps = sessionConfig.findMatchingApps();
        if (matchingApps.isEmpty()) {
            throw new IllegalStateException("Could not find a matching app in " + sessionConfig.getAppPath());
        }
        // When the app path matches several files, only the first one is used.
        final File appFile = matchingApps.get(0);
        final AppConfig appConfig = new AppConfig(appFile);

        MobileSession session = null;
        switch (sessionConfig.getLabType()) {
            case Local:
                session = createLocalAppiumSession(sessionConfig, appConfig, progressCallback);
                break;
            case SauceLabs:
                session = createSauceLabsMobileSession(sessionConfig, appConfig, progressCallback);
                break;
            // DevTest has no factory here and always throws.
            case DevTest:
                throw new UnsupportedOperationException();
            case Perfecto:
                session = createPerfectoMobileSession(sessionConfig, appConfig, progressCallback);
                break;
            case TestDroid:
                session = createTestDroidMobileSession(sessionConfig, appConfig, progressCallback);
                break;
            // Any other lab type leaves session null, which ends in the IllegalStateException
            // below.
            default:
                break;
        }

        if (session != null) {
            session.connect();
            return session;
        } else {
            throw new IllegalStateException("Failed to create session");
        }
    }

    /**
     * Chooses among the LocalAppiumSession constructors by target type, platform and mixed mode.
     * It returns null when the platform is neither iOS nor Android, and createSession turns that
     * into an error.
     */
    private static LocalAppiumSession createLocalAppiumSession(final MobileSessionConfig sessionConfig, final AppConfig appConfig, final ProgressCallback progressCallback) throws TestRunException {
        LocalAppiumSession session = null;
        final String applicationFile = appConfig.getApplicationFilePath();
        final String labUrl = sessionConfig.getLabUrl();
        final boolean mixedMode = sessionConfig.getMixedMode();
        final boolean cordova  = appConfig.isCordova();
        
        // Checked before the target type, so both real Android devices and emulators need a
        // resolvable launch activity.
        if( sessionConfig.isAndroid()){
            if( StringUtils.isEmpty(appConfig.getAndroidActivity())) {
                throw new IllegalStateException("The activity cannot be empty");
            }
        }

        final MobileTargetType targetTypeEnum = sessionConfig.getTargetType();
        if (targetTypeEnum == MobileTargetType.Device) {	
            if (sessionConfig.isIOS()) {
                final IosDevice iosDevice = sessionConfig.getIOSDevice();
                // A missing iOS device is passed on as a null id instead of failing here.
                final String iosDeviceId = iosDevice == null ? null : iosDevice.getUuid();                
                session = new LocalAppiumSession(labUrl, iosDeviceId, applicationFile, cordova, mixedMode, 20, progressCallback);                
            } else if (sessionConfig.isAndroid()) {
                final AndroidDevice device = sessionConfig.getAndroidDevice();
                final String uuid = device.getUuid();
                // Mixed mode uses the constructor that takes no Cordova flag.
                if( mixedMode ){
                    session = new LocalAppiumSession(labUrl, uuid, applicationFile, // device details and app  
                    appConfig.getAndroidPackage(), appConfig.getAndroidActivity(),  // device details and app
                    20, progressCallback);                    
                } else { 
                    session = new LocalAppiumSession(labUrl, uuid, applicationFile,  
                    appConfig.getAndroidPackage(), appConfig.getAndroidActivity(), cordova, // device details and app
                    20, progressCallback); 
                }
            } 											
        } else {
            if (sessionConfig.isIOS()) {
                final String browserName = "iOS";
                final IosDevice device = sessionConfig.getIOSDevice();
                final String deviceName = device.getName();
                // When IosDeviceUtils.isAny reports the chosen device, the version comes from the
                // config's app version rather than from the device.
                final String version = IosDeviceUtils.isAny(device) ? sessionConfig.getAppVersion() : device.getVersion();
                session = new LocalAppiumSession(browserName, deviceName, version, // device details
                  applicationFile, "", "", // app details
                  cordova, mixedMode, labUrl, "", 20, progressCallback);

            } else if (sessionConfig.isAndroid()) {
                final AndroidDevice device = sessionConfig.getAndroidDevice();
				final String browser = "Android";
                // Cordova apps are driven with the selendroid platform name, all others with
                // android.
                final String platformName = cordova ? "selendroid" : "android";
                final String version = StringUtils.truncateVersion(device.getVersion(), 2);
                String name = device.getName();
                // Genymotion emulators report the "vbox86p" product
                if( StringUtils.equal("vbox86p", device.getProduct()) && ! name.startsWith("genymotion:")){
                    name = "genymotion:" + name;
                }
                session = new LocalAppiumSession(browser, platformName, version, // device details
                  applicationFile, appConfig.getAndroidPackage(), appConfig.getAndroidActivity(), // app details 
                  cordova, mixedMode, labUrl, name, 20, progressCallback); 
	        }
        }
        return session;
    }

    private static PerfectoMobileSession createPerfectoMobileSession(final MobileSessionConfig sessionConfig, final AppConfig appConfig, final ProgressCallback progressCallback) throws TestRunException {
        PerfectoMobileSession session = null;
        final String deviceId = sessionConfig.getPerfectoDevice().getDeviceId();
        final String appName;
        if( sessionConfig.isIOS() ) {
            appName = appConfig.getStringProperty("CFBundleDisplayName");	        
        } else {
            if( sessionConfig.isAndroid() ){
                appName = appConfig.getStringProperty("application-label");                  
            } else {
                throw new IllegalStateException();
            }                
        } 
        // The Cordova argument comes from getCordova, not isCordova.
        session = new PerfectoMobileSession(sessionConfig.getLabHostName(), deviceId, appConfig.getApplicationFilePath(), 
                        appName, sessionConfig.getLabUser(), sessionConfig.getLabPassword(), appConfig.getCordova(), progressCallback);
        return session;
    }

    /**
     * Sauce Labs sessions get a fixed device name per platform; only the OS version comes from the
     * config.
     */
    private static CloudAppiumSession createSauceLabsMobileSession(final MobileSessionConfig sessionConfig, AppConfig appConfig, final ProgressCallback progressCallback) throws TestRunException {
        String version = sessionConfig.getOSVersion();

        String platformName = "";
        String deviceName = "";

        // Only Android versions go through truncateVersion and iOS versions pass unchanged. When
        // neither platform applies, both names stay empty strings.
        if( sessionConfig.isAndroid() ){
            platformName = "Android";
            deviceName = "Android Emulator";
            version = StringUtils.truncateVersion(version, 2);
	    	
        } else if (sessionConfig.isIOS()) {
            platformName = "iOS";
            deviceName = "iPhone Simulator";
        }

        final CloudAppiumSession session = new CloudAppiumSession(sessionConfig.getLabUser(),sessionConfig.getLabPassword(),
                platformName, deviceName, version,            	  
        		appConfig.getApplicationFilePath(), appConfig.getAndroidPackage(), appConfig.getAndroidActivity(), appConfig.isCordova(),            			
        		60, progressCallback);
        return session;
    }

    /**
     * The platform name is not read from the config. It is looked up through TestdroidHelper from
     * the chosen device's OS type, using the cloud host and the lab credentials. A
     * TestdroidException is rethrown unchecked as IllegalStateException.
     */
    private static TestdroidAppiumSession createTestDroidMobileSession(final MobileSessionConfig sessionConfig, final AppConfig appConfig, final ProgressCallback progressCallback) throws TestRunException {

        final String deviceName = sessionConfig.getTestDroidDevice().getDisplayName();
        final String platformName;
        try {
            platformName = TestdroidHelper.getDevice(sessionConfig.getCloudHostName(), sessionConfig.getLabUser(), sessionConfig.getLabPassword(), deviceName).getOsType().getDisplayName();
        } catch (TestdroidException e) {
            throw new IllegalStateException(e);
        }
        
        final TestdroidAppiumSession session = new TestdroidAppiumSession(      
                sessionConfig.getLabUrl(),sessionConfig.getLabUser(),sessionConfig.getLabPassword(),
                platformName, deviceName, sessionConfig.getOSVersion(),            	  
            	appConfig.getApplicationFilePath(), appConfig.getAndroidPackage(), appConfig.getAndroidActivity(), appConfig.isCordova(),            			
            	5, progressCallback);
            return session;
	}
	
	
    /**
     * Platform is inferred only from which keys the info map holds: an activityName key marks
     * Android and a CFBundleIdentifier key marks iOS. A map holding both keys counts as both, so
     * callers that test iOS first and those that test Android first can pick differently.
     */
    public static boolean isAndroid(final Map<String, Object> appInfo){
        return appInfo.containsKey("activityName");
    }

    public static boolean isIOS(final Map<String, Object> appInfo){
        return appInfo.containsKey("CFBundleIdentifier");
    }

    /**
     * Returns false for any platform other than iOS and Android.
     */
    public static boolean isPlatform( final MobilePlatform platform, Map<String, Object> appInfo ){
        switch (platform) {
        case iOS:
            return isIOS(appInfo);
        case Android:
            return isAndroid(appInfo);
        default:
            return false;
        }

    }

    /**
     * Returns the distinct platforms found across the entry's info maps, in enum order. A null
     * entry, or maps that match neither platform, give an empty list.
     */
    public static List<MobilePlatform> filterPlatforms(final AppEntry appEntry) {
        final Set<MobilePlatform> allowed = new HashSet<MobilePlatform>();
        
        if( appEntry != null ) {
            for( final Map<String, Object> info : appEntry.getInfos()) {
                if( isIOS(info) ) {
                    allowed.add(MobilePlatform.iOS);
                    
                } else if( isAndroid(info) ) {
                    allowed.add(MobilePlatform.Android);
                }
            }
        }

        final List<MobilePlatform> platforms = new ArrayList<MobilePlatform>(allowed);
        Collections.sort(platforms);
        return platforms;
    }

    /**
     * Any null argument yields an empty list; otherwise the platform decides how the target types
     * are collected.
     */
    public static List<MobileTargetType> filterTargetTypes(final AppEntry appEntry, final MobilePlatform forPlatform, final MobileLabType forLab) {
        final Set<MobileTargetType> allowed = new HashSet<MobileTargetType>();
        
        if( appEntry != null && forPlatform != null && forLab != null) {       
            switch (forPlatform){
            case iOS: {
                for( final Map<String, Object> info : appEntry.getInfos()){
                    final String platform = (String)info.get("DTPlatformName");
                    // Infos without DTPlatformName add no target type.
                    if( platform == null) {
                        continue;
                    } 
                    // Compared ignoring case, so an entry whose builds include both
                    // iphonesimulator and iphoneos offers both Simulator and Device.
                    if( platform.equalsIgnoreCase("iphonesimulator") ) {
                        allowed.add(MobileTargetType.Simulator);
                        
                    } else if( platform.equalsIgnoreCase("iphoneos") ) {
                        allowed.add(MobileTargetType.Device);
                    } 
                }
                break;
            }
            case Android: {
                allowed.addAll(ArrayUtils.asList(MobileTargetType.values()));
                // For Android every target type is offered, but Genymotion is kept only for the
                // Local lab.
                if ( forLab != MobileLabType.Local ) {
                    allowed.remove(MobileTargetType.Genymotion);
                }
                break;
            }
            }                                
        } 
    
        final List<MobileTargetType> targetTypes = new ArrayList<MobileTargetType>(allowed);
        Collections.sort(targetTypes);
        return targetTypes;
    }

    /**
     * DevTest is always included. An explicit platform replaces inspection of the entry. Example:
     * with platform null and one Android info, the result is DevTest, TestDroid, SauceLabs and
     * Local, sorted in enum order.
     */
    public static List<MobileLabType> filterLabTypes(final AppEntry appEntry, final MobilePlatform platform) {
        final Set<MobileLabType> allowed = new HashSet<MobileLabType>();                            
        allowed.add(MobileLabType.DevTest);

        final Set<MobilePlatform> platforms = new HashSet<MobilePlatform>();
        if (platform != null) {
            platforms.add(platform);
        } else if (appEntry != null) {
            for (final Map<String, Object> info : appEntry.getInfos()) {
                if (isAndroid(info)) {
                    platforms.add(MobilePlatform.Android);
                } else if (isIOS(info)) {
                    platforms.add(MobilePlatform.iOS);
                } 
                // Stops scanning once every MobilePlatform value has been found, since further
                // infos cannot add anything.
                if( platforms.size() == MobilePlatform.values().length) {
                    break;
                }
            }
        }

        for (final MobilePlatform mobilePlatform : platforms) {
            switch (mobilePlatform) {
            case iOS: {
                allowed.add(MobileLabType.Perfecto);
                allowed.add(MobileLabType.SauceLabs);
                // The Local lab is offered for iOS only when OsUtils.isMac reports a Mac host.
                if (OsUtils.isMac()) {
                    allowed.add(MobileLabType.Local);
                }
                break;
            }
            case Android: {
                allowed.add(MobileLabType.TestDroid);
                allowed.add(MobileLabType.SauceLabs);
                allowed.add(MobileLabType.Local);
                break;
            }
            }
        }

        final List<MobileLabType> labTypes = new ArrayList<MobileLabType>(allowed);
        Collections.sort(labTypes);    
        return labTypes;
    }

    /**
     * Android apps without an application-label fall back to the activity name. Maps that match
     * neither platform throw IllegalArgumentException.
     */
    public static String getAppName(final Map<String, Object> appInfo) {
        if (isIOS(appInfo)) {
            return (String) appInfo.get("CFBundleDisplayName");

        } else if (isAndroid(appInfo)) {
            String name = (String) appInfo.get("application-label");
            if( name == null ) {
                name = (String) appInfo.get("activityName");                
            }
            return name;

        } else {
            throw new IllegalArgumentException();
        }
    }

    public static String getAppID(final Map<String, Object> appInfo) {
        if (isIOS(appInfo)) {
            final String bundleID = (String) appInfo.get("CFBundleIdentifier");
            final String bundleName = (String) appInfo.get("CFBundleName");                    
            // Example: bundle id "a.b" with bundle name "App" gives "a.b.App", while bundle id
            // "a.b.App" with the same name is returned unchanged.
            if ( ! bundleID.endsWith(bundleName) ) {                        
                return bundleID + "." + bundleName;                            
            } else {      
                return bundleID;
            }
        } else if (isAndroid(appInfo)) {
            String name = (String) appInfo.get("application-label");
            if( name == null ) {
                name = (String) appInfo.get("activityName");                
            }                            
            final String packageName = (String) appInfo.get("package");
            // With package "a.b": ".Main" gives "a.b.Main", "c.d.Main" is kept whole because it
            // already holds a dot, and "Main" gives "a.b.Main".
            if( name.startsWith(".")) {
                return packageName + name;
            } else if (name.contains(".")) {
                return name;
            } else {
                return packageName + "." + name;
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static String getAppVersion(Map<String, Object> appInfo) {
        if (isIOS(appInfo)) {
            String bundleVersion = (String) appInfo.get("CFBundleVersion");
            // iOS apps without CFBundleVersion report "0". Android returns versionCode as stored,
            // which is null when that key is absent.
            if( bundleVersion == null)  {
                bundleVersion = "0";
            }
            return bundleVersion;
        } else if (isAndroid(appInfo)) {
            String version = (String) appInfo.get("versionCode");
            return version;            
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads the session that setActiveSession stored under the same state key.
     */
    public static MobileSession getActiveSession(final TestExec testExec){
        return (MobileSession)testExec.getStateObject("_mobileSession");
    }

    /**
     * Replaces the active session and, on the first call only, registers a ManagedState cleaner.
     * The hidden state value acts as a marker, so later calls do not stack more cleaners.
     */
    public static void setActiveSession( final TestExec testExec, final MobileSession session){
        testExec.setStateObject("_mobileSession", session);
        if( testExec.getStateValue("lisa.hidden.mobile.session.cleaner") == null ){
            // Quits the active session when the test state is destroyed
            testExec.setStateValue("lisa.hidden.mobile.session.cleaner", new ManagedState() {
                @Override
                public void destroy(TestExec ts) {
                    // The cleaner reads whichever session is active at destroy time, not the one
                    // passed when it was registered.
                    final MobileSession session = getActiveSession(ts);
                    if( session != null ){
                        session.quit();
                    }
                    // The session is quit before the parent ManagedState cleanup runs.
                    super.destroy(ts);
                }    		        	
            }, false);
        }    	
    }

}
