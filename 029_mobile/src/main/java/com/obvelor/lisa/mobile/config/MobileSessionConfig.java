/*
 * Turns a flat set of session properties into the settings of a mobile test session, then uses
 * those settings to pick a device to run on. The constructor copies the properties and resolves
 * each session setting from an explicit target key, falling back to a recorded key. It then fills
 * in the lab endpoint, cloud host and credentials according to the lab type. Four lookup methods
 * query an iOS or Android device source, or a Perfecto or Testdroid handset source, and narrow the
 * list with predicates built from these settings. Each returns one device and throws
 * IllegalStateException when none fits. isSameSession resolves the six session key groups for
 * another property set and compares them, to tell whether both describe the same target.
 */
package com.obvelor.lisa.mobile.config;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidSdkVersion;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceUtils;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.assets.CloudAppiumSession;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.ios.Ios;
import com.obvelor.lisa.mobile.ios.IosVersion;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceFactory;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceSource;
import com.obvelor.lisa.mobile.perfecto.PerfectoException;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetFactory;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSource;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSourceFactory;
import com.obvelor.lisa.mobile.testdroid.TestdroidException;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetFactory;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSourceFactory;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.Predicate;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MobileSessionConfig
{
    private static final Log LOGGER                  = LogFactory.getLog( MobileSessionConfig.class );

    /**
     * Each key group lists the explicit target key first and the recorded key second; getProperty
     * takes the first one present, so an explicit setting overrides a recorded one.
     */
    public static final String[]   APP_ID_KEYS              = ArrayUtils.asArray( "lisa.mobile.target.app.id", RecordedPropertyConstants.MOBILE_RECORDED_APP_ID_KEY );
    public static final String[]   APP_VERSION_KEYS         = ArrayUtils.asArray( "lisa.mobile.target.app.version", RecordedPropertyConstants.MOBILE_RECORDED_APP_VERSION_KEY );
    public static final String[]   TARGET_PLATFORM_KEYS     = ArrayUtils.asArray( "lisa.mobile.target.platform", RecordedPropertyConstants.MOBILE_RECORDED_PLATFORM_KEY );
    public static final String[]   OS_VERSION_KEYS          = ArrayUtils.asArray( "lisa.mobile.target.os.version", RecordedPropertyConstants.MOBILE_RECORDED_OS_VERSION_KEY );
    public static final String[]   DEVICE_FAMILY_KEYS       = ArrayUtils.asArray( "lisa.mobile.target.device.family", RecordedPropertyConstants.MOBILE_RECORDED_DEVICE_FAMILY_KEY );
    public static final String[]   TARGET_TYPE_KEYS         = ArrayUtils.asArray( "lisa.mobile.target.type", RecordedPropertyConstants.MOBILE_RECORDED_TARGET_TYPE_KEY );
            
    /**
     * The six groups that isSameSession compares; lab, device name and app path take no part in
     * that comparison.
     */
    private static final String[][]   ALL_SESSION_KEYS        = ArrayUtils.asArray( APP_ID_KEYS, APP_VERSION_KEYS, TARGET_PLATFORM_KEYS, OS_VERSION_KEYS, DEVICE_FAMILY_KEYS, TARGET_TYPE_KEYS );
            
    /**
     * Private copy of the constructor's input, read by the instance getProperty overloads and by
     * isSameSession.
     */
    final Properties properties;
    final String targetLab;
    final String targetLabUrl;
    final String targetPlatform;
    /**
     * Kept as text; getMixedMode parses it with Boolean.parseBoolean, so only a value equal to
     * "true" ignoring case turns mixed mode on.
     */
    final String targetMixedMode;
    final String targetDeviceFamily;
    final String targetDeviceName;
    final String targetOSVersion;
    final String targetType;
    final String appID;
    final String appVersion;
    final String appPathString;
    /**
     * Built from appPathString, which is null when lisa.mobile.app.path is not set, and given the
     * project root when LISA_PROJ_ROOT is present.
     */
    final AppPath appPath;
    /**
     * Cloud host returned by getCloudHostName; only the Testdroid and Perfecto branches can set
     * it, and every other lab leaves it null.
     */
    final String labHost;
    final String labUser;
    final String labPassword;
    
    //----------------------------------------------------------------------------------------------
    
    public MobileSessionConfig(WebElementNode wen)
    {
        // Delegates to the Properties constructor with the node's session properties.
        this(wen.getSessionProperties());
    }
    
    public MobileSessionConfig(Properties p)
    {
        // The copy must exist before the getProperty calls below, because they read this field
        // rather than p; putAll copies only p's own entries, not any defaults chained behind it.
        properties = new Properties();
        properties.putAll(p);

        appPathString = p.getProperty( "lisa.mobile.app.path", null );
        appPath = new AppPath(appPathString);
        
        String projRoot = p.getProperty( "LISA_PROJ_ROOT" );
        if( projRoot!=null )
        {
            appPath.prepend(new File(projRoot));
        }
        // With no lab configured the session is treated as Local, which the switch below maps to a
        // localhost endpoint with no credentials.
        targetLab = p.getProperty( "lisa.mobile.target.lab", MobileLabType.Local.name() );
        targetDeviceName = p.getProperty( "lisa.mobile.target.device.name", null );
        targetMixedMode = p.getProperty( "lisa.mobile.target.mixed.mode", Boolean.FALSE.toString() );
        targetPlatform =  getProperty(TARGET_PLATFORM_KEYS);
        targetDeviceFamily =  getProperty(DEVICE_FAMILY_KEYS);
        targetOSVersion =  getProperty(OS_VERSION_KEYS );
        targetType = getProperty(TARGET_TYPE_KEYS);
        appID = getProperty(APP_ID_KEYS);
        appVersion = getProperty(APP_VERSION_KEYS);
        
        String labURL = null;
        // Each lab type supplies its own default endpoint, cloud host and credential keys;
        // Perfecto has no built-in endpoint, so its URL and host both come from
        // lisa.mobile.perfecto.host and are null when that key is missing.
        switch(getLabType())
        {
        case TestDroid:
            labURL = "http://appium.testdroid.com/wd/hub";
            labHost = "https://cloud.testdroid.com";
            labUser = p.getProperty( "lisa.mobile.testdroid.user", null );
            labPassword = p.getProperty( "lisa.mobile.testdroid.access.key", null );
            break;
        case SauceLabs:
            labURL = CloudAppiumSession.SAUCE_LABS_CLOUD_SERVER_URL;
            labHost = null;
            labUser = p.getProperty( "lisa.mobile.saucelabs.user", null );
            labPassword = p.getProperty( "lisa.mobile.saucelabs.access.key", null );
            break;
        case Perfecto:
            labURL = p.getProperty("lisa.mobile.perfecto.host",null);
            labHost = labURL;
            labUser = p.getProperty( "lisa.mobile.perfecto.user", null );
            labPassword = p.getProperty( "lisa.mobile.perfecto.password", null );
            break;
        case Local:
        // Any lab type without its own case falls through to the local settings.
        default:
            labURL = "http://localhost:4723/wd/hub";
            labHost = null;
            labUser = null;
            labPassword = null;
            break;
        }
        // An explicit lisa.mobile.target.lab.url overrides the per-lab default chosen above, while
        // labHost and the credentials keep the values the switch gave them.
        targetLabUrl = p.getProperty("lisa.mobile.target.lab.url",labURL);
    }

    //----------------------------------------------------------------------------------------------
    
    public void validate()
    {
        // Only the app ID is required here; a missing one makes validate throw.
        if( appID==null )
        {
            throw new IllegalStateException("App ID is not configured");
        }

        MobileLabType.valueIgnoreCase(targetLab);
    }
    
    //----------------------------------------------------------------------------------------------
    
    public List<File> findMatchingApps()
    {
        AppFileFilter appFilter = new AppFileFilter(this);
        return appPath.search(appFilter);
    }
    
    //----------------------------------------------------------------------------------------------
    
    public AppPath getAppPath()
    {
        return appPath;
    }
    
    //----------------------------------------------------------------------------------------------
    
    public MobileLabType getLabType()
    {
        // Parsed afresh on each call from the stored lab name, which defaults to Local.
        return  MobileLabType.valueIgnoreCase(targetLab);
    }
    
    //----------------------------------------------------------------------------------------------
    
    public MobileTargetType getTargetType()
    {
        return MobileTargetType.valueIgnoreCase(targetType);
    }
    
    //----------------------------------------------------------------------------------------------
    
    public String getTargetPlatform()
    {
        return targetPlatform;
    }
    
    //----------------------------------------------------------------------------------------------
    
    public String getTargetDeviceFamily()
    {
        return targetDeviceFamily;
    }

    //----------------------------------------------------------------------------------------------
    
    public String getLabUrl()
    {
        return targetLabUrl;
    }

    //----------------------------------------------------------------------------------------------
    
    public String getAppID()
    {
        return appID;
    }
    
    //----------------------------------------------------------------------------------------------
    
    public String getAppVersion()
    {
        return appVersion;
    }
    
    //----------------------------------------------------------------------------------------------
    
    public String getOSVersion()
    {
        return targetOSVersion;
    }
    
    //----------------------------------------------------------------------------------------------

    public boolean getMixedMode()
    {
        return Boolean.parseBoolean(targetMixedMode);
    }
    
    //----------------------------------------------------------------------------------------------
    
    public String getLabUser()
    {
        return labUser;
    }
    
    //----------------------------------------------------------------------------------------------
    
    public String getLabPassword()
    {
        return labPassword;
    }
    
    //----------------------------------------------------------------------------------------------
    
    public boolean isAndroid()
    {
        // The comparison ignores case, so "Android" and "ANDROID" both match, and a null platform
        // gives false.
        return "android".equalsIgnoreCase(targetPlatform);
    }
    
    //----------------------------------------------------------------------------------------------
    
    public boolean isIOS()
    {
        return "iOS".equalsIgnoreCase(targetPlatform);
    }
    
    //----------------------------------------------------------------------------------------------
    
    public String getLabHostName()
    {
        String url = targetLabUrl;
        if( url==null )
        {
            throw new IllegalStateException("Lab URL is not configured");
        }
        // The prefix check is case-sensitive, so only lowercase http: or https: counts as a scheme
        // already present.
        if( !url.startsWith("http:") && !url.startsWith("https:") )
        {
            url = "http://" + url;
        }
        try
        {
            URL u = new URL(url);
            String host = u.getHost();
            return host;
        }
        catch(Throwable e)
        {
            // Any parse failure is logged and rethrown as IllegalStateException, the same
            // exception type as for a missing URL.
            LOGGER.error("",e);
            throw new IllegalStateException(e);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    public String getCloudHostName()
    {
        return labHost;
    }

    //----------------------------------------------------------------------------------------------
    
    public IosDevice getIOSDevice()
    {
        IosDeviceFamily family = IosDeviceFamily.getValueById(targetDeviceFamily);
        // Only the Simulator target type counts as a simulator here; Device and Genymotion both
        // look for real hardware, unlike getAndroidDevice, where everything but Device is
        // emulated.
        boolean isSimulator = getTargetType() == MobileTargetType.Simulator;
        // An empty or missing name, or the word Any in any letter case, means no specific device
        // is wanted.
        boolean isAny = "Any".equalsIgnoreCase(targetDeviceName) || StringUtils.isEmpty(targetDeviceName);
        
        // The desired template is used only when the named search below does not settle on exactly
        // one device.
        IosDevice desired =  IosDeviceFactory.INSTANCE.create( family, targetDeviceName, targetOSVersion, isSimulator, "" );
        
        Ios.INSTANCE.refresh();
        
        List<IosDevice> handsets = null;
        IosDeviceSource source = null;
        try
        {
            source = Ios.INSTANCE.getDeviceSource();
            handsets = source.query();
        }
        catch(Throwable e)
        {
            // A query failure of any kind surfaces as IllegalStateException wrapping the cause.
            throw new IllegalStateException(e);
        }
        
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("updateSessionDataForIosDevice: found %d devices", handsets.size()));
            for( IosDevice ios : handsets )
            {
                LOGGER.debug(String.format("updateSessionDataForIosDevice: found device %s", ios));
            }
        }
        
        IosDevice found = null;
        // An empty device list fails early with its own message, before any matching is tried.
        if (handsets.size() == 0)
        {
            throw new IllegalStateException("updateSessionDataForIosDevice: cannot find any devices");
        }
        
        if( isAny )
        {
            String searchVersion = targetOSVersion;
            // With no OS version configured, the newest version present is chosen: a device's
            // version replaces the candidate whenever compareVersions ranks it above the current
            // one. If compareVersions puts 10.2 above 9.3 and 8.4, devices at those three versions
            // leave 10.2 as the candidate.
            if (StringUtils.isEmpty(searchVersion))
            {
                for( IosDevice ios : handsets )
                {
                    String v = ios.getVersion();
                    
                    int c = StringUtils.compareVersions(v,searchVersion);
                    if( c > 0 )
                    {
                        searchVersion = v;
                    }
                }
            }
            // If no version is configured and none was taken from a device, found stays null and
            // the method ends in the Cannot find a suitable device exception.
            if( !StringUtils.isEmpty(searchVersion) )
            {
                IosVersion version = IosVersion.byName(searchVersion);
                found = source.find(handsets, family, isSimulator, version);
            }
        }
        else
        {
            if( !StringUtils.isEmpty(targetDeviceName) )
            {
                // Names match by substring, and the match must be unique: when a second device
                // also contains the name, found is cleared and the loop stops. A name of iPhone 6
                // matches both iPhone 6 and iPhone 6 Plus, so the search falls back to source.find
                // with the desired template.
                for (IosDevice ios : handsets )
                {
                    String deviceName = ios.getName();
    
                    if( deviceName.contains(targetDeviceName) )
                    {
                        if (found != null)
                        {
                            found = null; // multiple devices match the name
                            break;
                        }
                        else
                        {
                            found = ios;
                        }
                    }
                }
            }

            // Reached when no name was given, nothing matched, or the name was ambiguous.
            if( found==null )
            {
                LOGGER.debug(String.format("updateSessionDataForIosDevice: looking for %s...", desired));
                found = source.find(handsets, desired);
            }
        }
          
        LOGGER.debug(String.format("updateSessionDataForIosDevice: found %s", found));
        if (found == null)
        {
            throw new IllegalStateException("Cannot find a suitable device");
        }
        return found;
    }

    //----------------------------------------------------------------------------------------------
    
    public AndroidDevice getAndroidDevice()
    {
        // Every target type other than Device, including Simulator and Genymotion, is treated as
        // an emulator.
        boolean isSimulator = getTargetType() != MobileTargetType.Device;
        
        AndroidDevice desired;
        
        if( isSimulator )
        {
            // Genymotion and other emulators get different templates because each is narrowed to a
            // different product name further down.
            desired = getTargetType()==MobileTargetType.Genymotion ? AndroidDeviceSource.ANY_GENYMOTION : AndroidDeviceSource.ANY_SDK;
        }
        else
        {
            desired = AndroidDeviceSource.ANY;
        }

        Android.INSTANCE.refresh();

        List<AndroidDevice> handsets = null;
        AndroidDeviceSource source = null;
        // Up to three attempts are made to fetch and query the device source. The first two
        // failures are swallowed and the third is rethrown as IllegalStateException; refresh runs
        // only once, before the loop.
        int retry = 3;
        while( retry>0 )
        {
            try
            {
                source = Android.INSTANCE.getDeviceSource();
                handsets = source.query();
                break; // successful exit 
            }
            catch(Throwable e)
            {
                retry--;
                if( retry==0 )
                {
                    throw new IllegalStateException(e);
                }
            }
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("updateSessionDataForAndroidDevice: found %d devices", handsets.size()));
            for( AndroidDevice android : handsets )
            {
                LOGGER.debug(String.format("updateSessionDataForAndroidDevice: found device %s", android));
            }
        }
        
        AndroidDevice found = null;
        if (handsets.size() == 0)
        {
            throw new IllegalStateException("updateSessionDataForAndroidDevice: cannot find any devices");
        }
        
        // The emulator predicate is the base of every search, and it is negated for real devices,
        // so a Device target never gets an emulator and an emulator target never gets real
        // hardware.
        Predicate<AndroidDevice> predicate = new AndroidDeviceSource.IsEmulator();
        if( !isSimulator )
        {
            predicate = predicate.negate();
        }
        
        // A template that is not an any-device placeholder is matched by UUID alone, with no
        // product or version checks.
        if( !AndroidDeviceUtils.isAny(desired) ) // search for the device by id
        {
            LOGGER.debug(String.format("updateSessionDataForAndroidDevice: looking for %s...", desired));
            predicate = predicate.and( new AndroidDeviceSource.MatchesUuid(desired.getUuid()) );
        }
        else
        {
            LOGGER.debug(String.format("updateSessionDataForAndroidDevice: looking for any device..."));
            if( AndroidDeviceSource.ANY_GENYMOTION.equals( desired ) )
            {
                // Genymotion devices are recognised by the vbox86p product, and SDK emulators by
                // sdk or sdk_x86.
                predicate = predicate.and( new AndroidDeviceSource.MatchesProduct("vbox86p") );
            }
            else if( AndroidDeviceSource.ANY_SDK.equals( desired ) )
            {
                predicate = predicate.and( new AndroidDeviceSource.MatchesProduct("sdk","sdk_x86") );
            }
            
            String searchVersion = targetOSVersion;
            // A configured OS version acts as a minimum, not an exact match: devices at that
            // Android SDK version or above pass.
            if( !StringUtils.isEmpty(searchVersion) )
            {
                AndroidSdkVersion version = AndroidSdkVersion.byName(searchVersion);
                predicate = predicate.and( new AndroidDeviceSource.HasVersionEqualOrGreaterThan(version) );
            }
        }
        
        // The filtered, then sorted list replaces handsets; an empty result leaves found null and
        // leads to the exception below.
        handsets = source.filter(handsets, predicate);
        handsets = source.sort(handsets, AndroidDeviceUtils.RANK_COMPARATOR);
        
        // The loop keeps the device with the lowest rank, and because the comparison is >=, a
        // later device of equal rank replaces an earlier one. With ranks 1, 1, 2 in list order,
        // the second rank-1 device is returned.
        for( AndroidDevice device : handsets )
        {
            if( found==null || AndroidDeviceUtils.rank(found) >= AndroidDeviceUtils.rank(device) )
            {
                found = device;
            }
        }
        
        LOGGER.debug(String.format("updateSessionDataForAndroidDevice: found %s", found));
        if (found == null)
        {
            throw new IllegalStateException("Cannot find a suitable device");
        }
        return found;
    }

    //----------------------------------------------------------------------------------------------
    
    public PerfectoHandset getPerfectoDevice()
    {
        LOGGER.debug(String.format("updateSessionDataForPerfecto: begin"));
        PerfectoHandset found = null;
        // The desired handset comes from the factory with no arguments, while the handset to match
        // is picked by the configured device name used as a device ID.
        PerfectoHandset desired = PerfectoHandsetFactory.INSTANCE.create();
        String desiredId = targetDeviceName;
        
        // getLabHostName throws when no lab URL is set, so a Perfecto lookup needs
        // lisa.mobile.perfecto.host or lisa.mobile.target.lab.url.
        PerfectoHandsetSource source = PerfectoHandsetSourceFactory.INSTANCE.create(getLabHostName(), getLabUser(), getLabPassword());

        List<PerfectoHandset> handsets;
        try
        {
            handsets = source.query();
        }
        catch(PerfectoException e)
        {
            throw new IllegalStateException(e);
        }
        
        // Only available handsets are considered. The platform adds an Android or iOS filter, and
        // for iOS a family of IPAD or IPHONE narrows the list further while any other family
        // leaves it as is; a platform that is neither keeps only the availability check.
        Predicate<PerfectoHandset> predicate = PerfectoHandsetSource.IsAvailable;
        if (isAndroid())
        {
            predicate = predicate.and(PerfectoHandsetSource.IsAndroid);
        }
        else if( isIOS() )
        {
            predicate = predicate.and(PerfectoHandsetSource.IsIos);
            
            if( !StringUtils.isEmpty(targetDeviceFamily) )
            {
                IosDeviceFamily family = IosDeviceFamily.getValueById(targetDeviceFamily);
                switch( family )
                {
                case IPAD:
                    predicate = predicate.and(PerfectoHandsetSource.IsIPad);
                    break;
                
                case IPHONE:
                    predicate = predicate.and(PerfectoHandsetSource.IsIPhone);
                    break;
                
                default:
                    break;
                }
            }
        }
        handsets = source.filter(handsets, predicate);
        
        // The ID search runs unless the desired handset equals the ANY placeholder. It looks only
        // inside the filtered list, so a handset with the requested ID that is unavailable or on
        // another platform is not found; otherwise the first filtered handset is taken.
        if ((desired != null || !StringUtils.isEmpty(desiredId))  &&  !PerfectoHandset.ANY.equals(desired) )
        {
            for(PerfectoHandset handset : handsets)
            {
                // Null entries in the list are skipped rather than compared.
                if( handset==null )
                {
                    continue;
                }
                else if( StringUtils.equal(handset.getDeviceId(), desiredId) )
                {
                    found = handset;
                    break;
                }
            }
        }
        else
        {
            found = handsets.size() == 0 ? null : handsets.get(0);
        }
        
        if (found == null)
        {
            throw new IllegalStateException("updateSessionDataForPerfecto: cannot find any handset");
        }
        return found;
    }

    //----------------------------------------------------------------------------------------------
    
    public TestdroidHandset getTestDroidDevice()
    {
        TestdroidHandset found = null;
        // Unlike the Perfecto path, the desired handset is built from the device name, and the
        // same name also serves as the numeric device ID.
        TestdroidHandset desired = TestdroidHandsetFactory.INSTANCE.create(targetDeviceName);
        String desiredId = targetDeviceName;
        
        // As with Perfecto, getLabHostName needs a lab URL; the Testdroid lab type provides one by
        // default.
        TestdroidHandsetSource source = TestdroidHandsetSourceFactory.INSTANCE.create(getLabHostName(), getLabUser(), getLabPassword());

        List<TestdroidHandset> handsets;
        try
        {
            handsets = source.query();
        }
        catch(TestdroidException e)
        {
            throw new IllegalStateException(e);
        }
        
        // The filtering mirrors getPerfectoDevice but uses the Testdroid predicates.
        Predicate<TestdroidHandset> predicate = TestdroidHandsetSource.IsAvailable;
        if (isAndroid())
        {
            predicate = predicate.and(TestdroidHandsetSource.IsAndroid);
        }
        else if( isIOS() )
        {
            predicate = predicate.and(TestdroidHandsetSource.IsIos);
            
            if( !StringUtils.isEmpty(targetDeviceFamily) )
            {
                IosDeviceFamily family = IosDeviceFamily.getValueById(targetDeviceFamily);
                switch( family )
                {
                case IPAD:
                    predicate = predicate.and(TestdroidHandsetSource.IsIPad);
                    break;
                
                case IPHONE:
                    predicate = predicate.and(TestdroidHandsetSource.IsIPhone);
                    break;
                
                default:
                    break;
                }
            }
        }
        handsets = source.filter(handsets, predicate);
        
        if ((desired != null || !StringUtils.isEmpty(desiredId))  &&  !TestdroidHandset.ANY.equals(desired) )
        {
            for(TestdroidHandset handset : handsets)
            {
                if( handset==null )
                {
                    continue;
                }
                else if( handset.getDeviceId()==Integer.parseInt(desiredId) )
                {
                    found = handset;
                    break;
                }
            }
        }
        else
        {
            // Without a specific handset the first filtered match is used, and an empty list leads
            // to the exception below.
            found = handsets.size() == 0 ? null : handsets.get(0);
        }
        
        if (found == null)
        {
            throw new IllegalStateException("updateSessionDataForTestdroid: cannot find any handset");
        }
        return found;
    }

    //----------------------------------------------------------------------------------------------
    
    private String getProperty(String[] keys)
    {
        // Looks up a key group with no fallback, so a group with no key set yields null.
        return getProperty(keys,null);
    }

    //----------------------------------------------------------------------------------------------
    
    private String getProperty(String[] keys, String alternate)
    {
        return getProperty(properties,keys,alternate);
    }

    //----------------------------------------------------------------------------------------------
    
    public static String getProperty(Properties p, String[] keys, String alternate)
    {
        // Keys are tried in array order and the first non-null value wins. For
        // TARGET_PLATFORM_KEYS with both keys set, the target value is returned, and with only the
        // recorded key set, that one is. Properties.get does not consult chained defaults, and a
        // non-String value fails the cast.
        String value = null;
        for( String key : keys )
        {
            if( (value = (String)p.get(key))!=null )
            {
                break;
            }
        }
        // The alternate is returned only when none of the keys has a value.
        return value==null ? alternate : value;
    }

    //----------------------------------------------------------------------------------------------
    
    public boolean isSameSession(Properties p)
    {
        // Without this check, an empty set would match any config whose six groups are all unset,
        // because null equals null in the loop below.
        if( p.isEmpty() )
        {
            return false; // there is no data so we should not trust it...
        }
        
        // Building a full config from p resolves the other side's values with the same
        // target-over-recorded precedence; its lab settings are computed but never compared.
        MobileSessionConfig other = new MobileSessionConfig(p);
        boolean result = true;
        
        // A group matches when both resolved values are equal or both are null, and the first
        // mismatch stops the loop with false. A target platform of iOS here against a
        // recorded-only android on the other side gives false.
        for( String[] keys : ALL_SESSION_KEYS )
        {
            Object val = getProperty(keys);
            Object oVal = other.getProperty(keys);
            
            if( val!=null )
            {
                if( !val.equals(oVal) )
                {
                    result = false;
                    break; // definitely no
                }
                continue;
            }
            else if( oVal!=null )
            {
                result = false;
                break; // definitely no
            }
            // null == null is also a good match
            // so we do not return here but continue to check
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    
}
