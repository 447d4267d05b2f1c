package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.AndroidAvdHelper;
import com.obvelor.lisa.mobile.appium.AndroidEmulator;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.ios.plist.NSDictionary;
import com.obvelor.lisa.mobile.ios.plist.PropertyListParser;
import com.obvelor.lisa.mobile.ios.utils.PlistUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Detects attached mobile devices and matches them against requirements.
 * 
 */
public class DeviceUtils {

  public final static String TAG_IOS           = "ios";
  public final static String TAG_ANDROID       = "android";

  public final static String TAG_IPHONE        = "iphone";
  public final static String TAG_IPAD          = "ipad";

  public final static String TAG_DEVICE        = "device";

  public final static String TAG_ARM           = "arm";
  public final static String TAG_X86           = "x86";
  public final static String TAG_32BIT         = "32bit";
  public final static String TAG_64BIT         = "64bit";

  public final static String TAG_SIMULATOR     = "simulator";
  public final static String TAG_EMULATOR      = "emulator";
  public final static String TAG_RETINA        = "retina";

  public final static String TAG_GENYMOTION    = "genymotion";

  public final static String KEY_VERSION       = "version";
  public final static String KEY_DISPLAY       = "display";

  private final static Set<String> ALL_TAGS    = new HashSet<String>(Arrays.asList(TAG_IOS, TAG_IPHONE, TAG_IPAD, TAG_ANDROID,
      TAG_DEVICE, TAG_ARM, TAG_X86, TAG_32BIT, TAG_64BIT, TAG_SIMULATOR, TAG_EMULATOR, TAG_RETINA, TAG_GENYMOTION));

  private static final String  GENY_WIN_GLEWINFO_RELPATH  = "tools\\glewinfo.exe";
  private static final String  GENY_WIN_GENYMOTION        = "Genymobile\\Genymotion\\genymotion.exe";
  private static final String  KEY_GENYMOTION             = "GENYMOTION_EXE";

  private static final Log      LOGGER                = LogFactory.getLog(DeviceUtils.class);

  /**
   * Returns true if the tag represents a known mobile device type.
   * 
   * @param word
   * @return
   */
  public static boolean isTag(final String word) {
    return ALL_TAGS.contains(word);
  }

  private static class MobileDeviceInfoImpl implements MobileDeviceInfo, Serializable {

    private static final long         serialVersionUID = 4862114750446434188L;

    public final String                  id;
    public final String                 name;
    public final boolean                simulator;
    public final Set<String>            tags             = new TreeSet<String>();
    public final Map<String, String>    properties       = new TreeMap<String, String>();

    MobileDeviceInfoImpl(final String id, final String name, final boolean simulator, final String... tags) {
      this.id = id;
      this.name = name;
      this.simulator = simulator;
      for (String tag : tags) {
        if (!StringUtils.isEmpty(tag))
            this.tags.add(tag);
      }
      if (simulator) {
        this.tags.add(TAG_EMULATOR);
        this.tags.add(TAG_SIMULATOR);
      }
      else {
        this.tags.add(TAG_DEVICE);
      }
    }

    public MobileDeviceInfoImpl(final String id, final String name, final boolean simulator, final Map<String, String> properties, final String... tags) {
      this(id, name, simulator, tags);
      this.properties.putAll(properties);
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public boolean isSimulator() {
      return simulator;
    }

    public Set<String> getTags() {
      return Collections.unmodifiableSet(tags);
    }

    public Map<String, String> getProperties() {
      return Collections.unmodifiableMap(properties);
    }

    /**
     * Try to match this device to the given requirements. Increase score if
     * requirements are more closely matched.
     * 
     * @param filter
     * @return
     */
    public int scoreRequirements(Set<String> filter) {
      int score = 0;
      if (!isSimulator())
        score += 2;
      // Device tags outweigh the fixed bonus: each point from matchDevice is worth 3, a real
      // device only adds 2. With a 2-word filter and no misses, a simulator scores 3*4=12 and a
      // real device 2+12=14.
      score += 3 * DeviceUtils.matchDevice(this, filter);
      return score;
    }

    public String toXML() {
      XStream xstream = new XStream();
      return xstream.toXML(this);
    }

    @Override
    public String toString() {
      return toXML();
    }
  }

  /**
   * Analyze the application file and return the set of tags that define
   * compatible mobile devices as string set.
   * 
   * @param appStr
   *          - app, .apk, .ipa, or .zip
   * @return set of device requirements tags.
   */
  public static Set<String> getAppRequirements(String appStr) {
    File app = new File(appStr);
    Set<String> required = new HashSet<String>();
    String name = app.getName();
    if (name.endsWith(".ipa") || name.endsWith(".app.zip")) {
      // device version unknown (designed to work on all iOS versions)
      required.add(DeviceUtils.TAG_IOS);
      // examine the executable
      String execEntry = null;
      try {
        List<String> contents = ZipUtils.listEntries(app);
        for (String entry : contents) {
          if (entry.endsWith(".app/")) {
            name = new File(entry).getName();
            // Cuts the ".app" suffix from the bundle folder name to get the executable name. For
            // "Foo.app/" this gives the entry "Foo.app/Foo".
            execEntry = entry + name.substring(0, name.length() - 4);
            break;
          }
        }
      } catch (FileException e) {
        LOGGER.error(e, e);
      }

      if (execEntry != null) {
        // need to extract the app file to temp to look at it
        try {
          byte[] execBytes = ZipUtils.extractToByteArray(app, execEntry);
          // This temp file holds the extracted executable itself, not a zip. It is handed to
          // otool, which runs on the file path.
          File tempDir = Files.createTempDirectory(name).toFile();
          File tempZip = new File(tempDir, name.substring(0, name.length() - 4));
          FileOutputStream fos = new FileOutputStream(tempZip);
          fos.write(execBytes);
          fos.close();
          // Info.plist is read from the executable's parent folder, so it is extracted into the
          // same temp folder.
          File tempPlist = new File(tempDir, "Info.plist");
          try {
            byte[] plistBytes = ZipUtils.extractToByteArray(app, execEntry.substring(0, execEntry.lastIndexOf('/') + 1) + "Info.plist");
            FileOutputStream pos = new FileOutputStream(tempPlist);
            pos.write(plistBytes);
            pos.close();
          } catch (Throwable e) {
            LOGGER.debug(e, e);
          }
          getFiltersFromMacExecutable(tempZip, required);
          // couldn't delete - no risk, probably still resiliant
          tempZip.delete();
          tempPlist.delete();
          tempDir.delete();
        } catch (Throwable e) {
          LOGGER.error(e, e);
        }
      }
    }
    else {
      if (app.isDirectory() && name.endsWith(".app")) {
        // device version unknown (designed to work on all iOS versions)
        required.add(TAG_IOS);

        // examine the executable
        File executable = new File(app, name.substring(0, name.length() - 4));
        // For an unpacked bundle the executable and its Info.plist are read in place.
        getFiltersFromMacExecutable(executable, required);
      }
      else {
        if (name.endsWith(".apk")) {
          // device version unknown (designed to work on all Android versions)
          required.add(TAG_ANDROID);
        }
        else {
          // don't understand this file
          new Throwable("Don't understand this app file: " + app).printStackTrace();
        }
      }
    }
    return required;
  }

  /**
   * Find a device compatible with the given app in the preference list.
   * 
   * @param app
   * @param preference
   *          list of devices - names and/or tags. First matching item is used.
   *          Can be null to return any matching attached device.
   * @return device full name or null if no device exists.
   */
  public static String findSuitableDeviceFromApp(final String app, final String preference) {
    Set<String> required = getAppRequirements(app);
    Set<String> filter = toSet(preference);
    return findSuitableDevice(required, filter);
  }

  /**
   * Find a device with the given criteria.
   * 
   * @param criteria
   *          can be just a version number, a device name, or any combination.
   * @return full device name in required format or null if no device exists.
   * @see #findSuitableDevice(Set<String>, Set<String>)
   */
  public static String findSuitableDevice(final String criteria) {
    Set<String> filter = toSet(criteria);
    // The same set is passed as both required and filter. The ios tag added to the filter below
    // therefore also becomes required.
    return findSuitableDevice(filter, filter);
  }

  /**
   * 
   * @param required
   *          set of criteria that is required for the device to be compatible
   * @param filter
   *          set of criteria that is preferred (or additional requirements that
   *          are optional)
   * @return full device name in required format or null if no suitable device
   *         exists
   */
  public static String findSuitableDevice(final Set<String> required, final String filter) {
    return findSuitableDevice(required, toSet(filter));
  }

  /**
   * 
   * @param required
   *          set of criteria that is required for the device to be compatible
   * @param filter
   *          set of criteria that is preferred (or additional requirements that
   *          are optional)
   * @return full device name in required format (id) or null if no suitable
   *         device exists
   */
  public static String findSuitableDevice(final Set<String> required, final Set<String> filter) {

    // if some filter value is iPhone then the phone must be an ios device
    for (String word : filter) {
      String lword = word.toLowerCase();
      if (lword.equals(TAG_IPHONE) || lword.equals(TAG_IPAD) || lword.equals("ipod")) {
        filter.add(TAG_IOS);
        break;
      }
    }

    // If X86 on iOS 6.1, then 32bit
    if (required.contains(TAG_IOS) && required.contains(DeviceUtils.TAG_X86) && filter.contains("6.1")) {
      required.add(DeviceUtils.TAG_32BIT);
    }

    // devices to search through
    Map<String, MobileDeviceInfo> devices = null;
    // ios takes precedence: if both ios and android are required, only iOS devices are searched.
    if (required.contains(TAG_IOS)) {
      devices = getAttachedIOSDevices();
    }
    else {
      if (required.contains(TAG_ANDROID)) {
        devices = getAttachedAndroidDevices();
      }
      else {
        // no devices - return null
        return null;
      }
    }

    // find a suitable device
    String uid = findSuitableDeviceInList(required, filter, devices.values());

    return uid;
  }

  public static String findSuitableDeviceInList(final Set<String> required, final Set<String> filter, final Collection<MobileDeviceInfo> devices) {
    // The best score starts at 0, so a compatible device scoring 0 or less never replaces the
    // first compatible device. That first one stays the answer unless a later device scores above
    // 0.
    int bestScore = 0;
    Set<String> combinedFilter = new HashSet<String>(required);
    combinedFilter.addAll(filter);
    MobileDeviceInfo bestMatch = null;
    for (MobileDeviceInfo device : devices) {
      boolean compatible = isCompatibleDevice(required, device);
      if (compatible) {
        if (bestMatch == null)
          bestMatch = device;
        int score = device.scoreRequirements(combinedFilter);
        // Devices are more precisely described on the tags
        // If we got on an emulator and a better device was not found,
        // increase score if emulator tags include X86 arch
        if (bestMatch.isSimulator() && device.getTags().contains(DeviceUtils.TAG_X86))
          score++;
        if (score > bestScore) {
          bestMatch = device;
          bestScore = score;
        }
      }
    }

    // Returns null when no device passes isCompatibleDevice, including when the collection is
    // empty.
    return bestMatch == null ? null : bestMatch.getId();
  }

  /**
   * Determines if a required mobile environment can find a suitable device.
   * 
   * @param required
   * @param device
   * @return
   */
  public static boolean isCompatibleDevice(Set<String> required, MobileDeviceInfo device) {
    // remove the version from the required set - version is handled separately.
    Set<String> deviceFilter = new HashSet<String>(required);
    // figure out if version specified (take first free text tag)
    String version = getVersionFromTags(required);
    if (version != null) {
      deviceFilter.remove(version);
    }

    boolean compatible = device.getTags().containsAll(deviceFilter);
    if (compatible) {
      if (version != null) {
        String deviceVersion = device.getProperties().get(KEY_VERSION);
        // When a version is required, a device with no version property is never compatible.
        if (deviceVersion == null)
          return false;

        // required version <= device version?
        int compare = compareVersions(version, deviceVersion);
        return compare <= 0;
      }
      else {
        return true;
      }
    }
    return false;
  }

  private static int compareVersions(final String a, final String b) {
    String[] pa = a.split("\\.");
    String[] pb = b.split("\\.");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      String da = i < pa.length ? pa[i].replaceAll("\\D", "") : "";
      String db = i < pb.length ? pb[i].replaceAll("\\D", "") : "";
      int c = new java.math.BigInteger(da.isEmpty() ? "0" : da).compareTo(new java.math.BigInteger(db.isEmpty() ? "0" : db));
      if (c != 0)
        return c;
    }
    return 0;
  }

  /**
   * Determines if a required mobile environment can run inside the specified
   * target.
   * 
   * @param required
   * @param target
   * @return
   */
  public static boolean isCompatibleTarget(Set<String> required, Target target) {
    boolean result = false;
    switch (target) {
    case ATTACHED_DEVICE:
      // A physical device is ruled out by any x86 or emulator/simulator requirement, even for
      // Android.
      result = !required.contains(TAG_X86) && !required.contains(TAG_EMULATOR) && !required.contains(TAG_SIMULATOR);
      break;
    case EMULATOR:
      // The Android emulator target rejects iOS apps and any requirement for real hardware.
      result = !required.contains(TAG_IOS) && !required.contains(TAG_DEVICE);
      break;
    case SIMULATOR:
      // The iOS simulator target rejects Android apps and any requirement for real hardware.
      result = !required.contains(TAG_ANDROID) && !required.contains(TAG_DEVICE);
      break;
    case PERFECTO_MOBILE:
      // we assume that apps are compatible with any device in Perfecto (iOS or
      // Android)
      result = true;
      break;
    case SAUCELABS:
      // we assume that apps are compatible with any device in Saucelabs
      // (iOS or Android)
      result = true;
      break;
    default:
      result = false;
    }
    return result;
  }

  /**
   * Return all devices, Android and iOS.
   * 
   * @return
   */
  public static Map<String, MobileDeviceInfo> getAttachedDevices() {
    Map<String, MobileDeviceInfo> result = new HashMap<String, MobileDeviceInfo>();
    // The three loaders share one map keyed by id. A later loader overwrites an earlier entry with
    // the same id, so AVDs win over adb devices with an equal id.
    getAttachedIOSDevices(result);
    getAttachedAndroidDevices(result);
    getAndroidAvds(result);
    return result;
  }

  /**
   * Score the device, the higher the score the more precisely the device
   * matches the filter.
   * 
   * @param device
   * @param filter
   * @return
   */
  private static int matchDevice(final MobileDeviceInfo device, final Set<String> filter) {
    // Start at two points per filter word, then lose one for each filter word the device lacks and
    // one for each device tag the filter does not name. The score can go negative when a device
    // carries many unrequested tags.
    int score = 2 * filter.size();
    for (String word : filter) {
      if (isTag(word)) {
        if (!device.getTags().contains(word)) {
          score--;
        }
      } else {
        // A filter word that is not a known tag is matched as a case-insensitive substring of the
        // device id, not of its name.
        if (!device.getId().toLowerCase().contains(word.toLowerCase())){
          score--;
        }
      }
    }
    // Extra device tags cost points, so among devices that fit, the one whose tags are closest to
    // the filter wins.
    for (String word : device.getTags()) {
      if (!filter.contains(word))
        score--;
    }
    return score;
  }

  /**
   * Same as {@link #findSuitableDevice(Set, String)} but reports on virtual
   * devices directly.
   * 
   * @param required
   * @param filter
   * @param avdName
   * @return
   */
  public static String findSuitableVirtualDevice(final Set<String> required, final String filter, final String avdName) {

    if (required.contains(DeviceUtils.TAG_IOS)) {
      // no iOS emulators (yet)
      return null;
    }

    Set<String> preference = toSet(filter);
    // prefer Genymotion unless ARM is preferred
    if (!preference.contains(DeviceUtils.TAG_ARM) && isGenymotionSupported())
        preference.add(DeviceUtils.TAG_GENYMOTION); // strong preference for
                                                    // Genymotion

    // figure out if version specified (take first free text tag)
    String requiredVersion = getVersionFromTags(required);

    // find the best matching virtual device
    String result = null;
    AndroidEmulator bestMatch = null;

    List<AndroidEmulator> availableAvds = (new AndroidAvdHelper()).getAvailableAvds();
    for (AndroidEmulator avd : availableAvds) {
      String name = avd.getName();
      if (name == null)
        continue;
      String arch = avd.getArch();
      // An AVD is skipped when: an arch is required and this AVD's arch is not among the required
      // tags; a version is required and the AVD's version does not start with it (AVDs without a
      // version pass); or Genymotion is required and this is not a Genymotion device.
      if (
          (
           (required.contains(DeviceUtils.TAG_ARM) || required.contains(DeviceUtils.TAG_X86))
           &&
           !required.contains(arch)
          )
          ||
          (
           requiredVersion != null
           &&
           avd.getVersion() != null
           &&
           !avd.getVersion().startsWith(requiredVersion)
          )
          ||
          (
           required.contains(DeviceUtils.TAG_GENYMOTION)
           &&
           !avd.isGenymotion()
          )
         )
            continue;

      // Genymotion devices are returned with a "genymotion:" prefix. A caller must strip it before
      // using the name.
      String fullName = (avd.isGenymotion() ? "genymotion:" : "") + name;
      if (result == null) {
        result = fullName;
        bestMatch = avd;
      }
      // A later AVD replaces the current pick only when its arch is preferred and the current
      // pick's arch is not. Otherwise the first qualifying AVD is kept.
      if (preference.contains(arch) && !preference.contains(bestMatch.getArch())) {
        result = fullName;
        bestMatch = avd;
      }
      if (preference.contains(DeviceUtils.TAG_GENYMOTION)) {
        if (avd.isGenymotion()) {
          if (!bestMatch.isGenymotion()) {
            result = fullName;
            bestMatch = avd;
          }
        }
      }
      // An exact name match, with or without the prefix, ends the search at once and overrides the
      // preferences. It still only counts if the AVD passed the filters above.
      if (name.equals(avdName) || fullName.equals(avdName)) {
        result = fullName;
        break;
      }
    }
    return result;
  }

  /**
   * Returns a description for each iOS device detected.
   * 
   * @return map (uid -> description) of the attached devices
   */
  public static Map<String, MobileDeviceInfo> getAttachedIOSDevices() {
    Map<String, MobileDeviceInfo> result = new HashMap<String, MobileDeviceInfo>();
    getAttachedIOSDevices(result);
    return result;
  }

  /**
   * Load significant information for each iOS device detected.
   * 
   * @param result map (uid -> description) that receives the attached devices
   */
  public static void getAttachedIOSDevices(Map<String, MobileDeviceInfo> result) {
    if (!OsUtils.isMac()) {
      return;
    }
    String[] command = { "instruments", "-s", "devices" };
    try (SubprocessUtils.ProcessIO io = SubprocessUtils.execToProcessIO(command);) {
      String line = null;
      boolean realDevice = true;
      Pattern devicenNotSetupPattern = Pattern.compile(".* ID ([\\d\\a-z]+)' is not setup.*");
      Set<String> notSetup = new HashSet<String>();
      // Reading stops at the first empty line of stderr. Device ids listed as not set up are
      // collected here and skipped below.
      while ((line = io.stderr.readLine()) != null && line.length() > 0) {
        Matcher matcher = devicenNotSetupPattern.matcher(line);
        if (matcher.matches()) {
          String id = matcher.group(1);
          notSetup.add(id);
        }
      }
      Pattern deviceDescPattern = Pattern.compile("(.*) \\(([^\\)]+)\\) [\\(\\[]([\\da-zA-Z\\-]+)[\\)\\]]");
      Pattern simulatorDescPattern = Pattern.compile("(.*) - Simulator - iOS ([\\d\\.]+)"); // "iPad
                                                                                            // 2
                                                                                            // -
                                                                                            // Simulator
                                                                                            // -
                                                                                            // iOS
                                                                                            // 6.1"
                                                                                            // or
                                                                                            // "iPhone
                                                                                            // (Retina)
                                                                                            // -
                                                                                            // Simulator
                                                                                            // -
                                                                                            // iOS
                                                                                            // 6.1"
      Pattern simulatorAttribPattern = Pattern.compile(".*\\((.*)\\)"); // "iPhone
                                                                        // (Retina)
                                                                        // -
                                                                        // Simulator
                                                                        // -
                                                                        // iOS
                                                                        // 6.1"
      io.stdout.readLine(); // skip first line
      // An empty line ends the listing, so entries after a blank line are ignored.
      while ((line = io.stdout.readLine()) != null && line.length() > 0) {
        if (line.contains("com.apple.instruments.devices.local")) {
          // the rest are phone simulators
          realDevice = false;
          continue;
        }
        if (line.contains("[") && !line.contains("(")) {
          // "Instruments..."
          continue;
        }
        if (realDevice) {
          // Test-iPad (6.1.1) [0123456789abcdef0123456789abcdef01234567]
          // Test-Apple-TV (9.0.2) [0123456789ABCDEF0123456789ABCDEF]
          Matcher matcher = deviceDescPattern.matcher(line);
          if (matcher.matches()) {
            String name = matcher.group(1);
            String version = matcher.group(2);
            String id = matcher.group(3);
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(version)) {
              continue;
            }
            if (version.startsWith("v"))
                version = version.substring(1); // v9.0.2 -> 9.0.2

            if (notSetup.contains(id))
              continue;

            boolean isSimulator = false;
            String archTag = DeviceUtils.TAG_ARM;
            // Newer tool output lists simulators in the device section as "Name (9.0 Simulator)
            // [UDID]". The version is trimmed to "9.0" and the id is rebuilt as "Name - 9.0" to
            // match the simulator-section ids.
            if (version.endsWith("Simulator")) {
              isSimulator = true;
              version = version.substring(0, version.indexOf("Simulator")-1);
              archTag = DeviceUtils.TAG_X86;
              id = name + " - " + version;
            }
            Map<String,String> map = new HashMap<>();
            map.put(KEY_VERSION, version);
            // The version string is also added as a tag, and both 32bit and 64bit are tagged, so a
            // bitness requirement never excludes this entry.
            MobileDeviceInfo deviceInfo = new MobileDeviceInfoImpl(id, name, isSimulator, map, DeviceUtils.TAG_IOS, archTag, version, "32bit", "64bit");
            result.put(id, deviceInfo);
          }
          else {
            System.err.println("Error parsing " + line);
          }
        }
        else {
          // iPhone 4
          Matcher matcher = simulatorDescPattern.matcher(line);
          if (matcher.matches()) {
            String name = matcher.group(1);
            String version = matcher.group(2);
            String id = name + " - " + version;
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(version))
              continue;
            Map<String, String> map = new HashMap<String, String>();
            map.put(KEY_VERSION, version);
            MobileDeviceInfoImpl deviceInfo = new MobileDeviceInfoImpl(id, name, true, map, DeviceUtils.TAG_IOS, version);
            matcher = simulatorAttribPattern.matcher(name);
            if (matcher.matches()) {
              // Only the text inside the last parentheses of the name counts. A single word means
              // 32bit, any further word means 64bit. For "iPhone (Retina 4-inch 64-bit)" the
              // display is "Retina" and the tag is 64bit.
              String[] attribs = matcher.group(1).split(" ");
              deviceInfo.properties.put(KEY_DISPLAY, attribs[0]); // retina or
                                                                  // regular
              if (attribs.length > 1) {
                // 64 bit
                deviceInfo.tags.add(TAG_64BIT);
              }
              else {
                // 32 bit (default)
                deviceInfo.tags.add(TAG_32BIT);
              }
            }
            // add tags: TAG_X86
            deviceInfo.tags.add(TAG_X86);

            if (name.toLowerCase().contains(TAG_RETINA)) {
              deviceInfo.tags.add(TAG_RETINA);
            }

            result.put(id, deviceInfo);
          }
          else {
            LOGGER.error("Error parsing " + line);
          }
        }
      }
    } catch (IOException e) {
      LOGGER.error(e, e);
    }
  }

  public static boolean isSimulatorId(final String uid) {
    // An id with a " - " is treated as a simulator. The "Name - version" ids built above always
    // contain one.
    return uid != null && uid.contains(" - ");
  }

  /**
   * Returns a description for each Android device detected.
   * 
   * @return map (uid -> description) of the attached devices
   */
  public static Map<String, MobileDeviceInfo> getAttachedAndroidDevices() {
    Map<String, MobileDeviceInfo> result = new HashMap<String, MobileDeviceInfo>();
    getAttachedAndroidDevices(result);
    return result;
  }

  /**
   * Load all AVDs (emulators) available on the system in the given map, using
   * the avd name as key.
   */
  public static void getAndroidAvds(Map<String, MobileDeviceInfo> result) {
    try {
      String androidcmd = "/tools/android";
      if (OSUtils.isWindows())
        androidcmd = androidcmd + ".bat";
      androidcmd = new File(AndroidAvdHelper.getAndroidHome()+androidcmd).getAbsolutePath();
      if (!(new File(androidcmd).exists())) {
        LOGGER.info(androidcmd + " does not exist.");
        return;
      }
      String[] command = { androidcmd, "list", "avd" };
      BufferedReader reader = SubprocessUtils.execToReader(command);
      String line = reader.readLine();
      Pattern versionPattern = Pattern.compile("(?:.*)?Android ([\\d\\.]+)(.*)"); // Android
      // 4.4.2
      Pattern propertyPattern = Pattern.compile("(?:(.*):)?(.*)"); // Target:
                                                                   // Android
                                                                   // 4.4.2
                                                                   // (API
                                                                   // level 19)

      String key = null;
      String id = "";
      String name = "";
      String image_tag = "";
      String version = null;

      Map<String, String> attributes = new HashMap<String, String>();
      // The first output line was read before the loop and is discarded.
      while ((line = reader.readLine()) != null && line.length() > 0) {
        if (line.contains("-----")) {
          // Next AVD
          MobileDeviceInfo device = new MobileDeviceInfoImpl(id, name, true, attributes, DeviceUtils.TAG_ANDROID, image_tag, version);
          // At the first separator no Name has been seen, so the empty id keeps the entry out.
          // Name, tag and version carry over to the next block when that block lacks them.
          if (!StringUtils.isEmpty(id)) {
            result.put(id, device);
          }
          attributes.clear();
          continue;
        }
        // Assume attribute
        Matcher propertyMatch = propertyPattern.matcher(line);
        if (propertyMatch.matches()) {
          // A line without "key:" keeps the previous key and is treated as a continuation of its
          // value.
          if (propertyMatch.group(1) != null) {
            key = propertyMatch.group(1).trim();
          }
          String value = propertyMatch.group(2).trim();

          // If the first matched line has no "key:" prefix, key is still null and this switch
          // throws NullPointerException. Only IOException is caught.
          switch (key) {
            case "Target":
              Matcher matcher = versionPattern.matcher(value);
              if (matcher.matches()) {
                version = matcher.group(1);
                attributes.put(KEY_VERSION, version);
              }
              break;
            case "Name":
              name = value;
              id = value;
              // Name and Tag/ABI are kept only as fields, not as properties. The continue skips
              // the put below.
              continue;
            case "Tag/ABI":
              // Any ABI not mentioning x86 counts as ARM, including x86_64 images, which mention
              // x86.
              image_tag = DeviceUtils.TAG_ARM;
              if (value.contains(DeviceUtils.TAG_X86)) {
                image_tag = DeviceUtils.TAG_X86;
              }
              continue;
          }
          // In case of multi-line value, append continued lines
          if (propertyMatch.group(1) == null) {
            value = attributes.get(key)+" "+value;
          }
          attributes.put(key, value);
        }
      }
      // The last AVD has no trailing separator, so it is added after the loop.
      MobileDeviceInfo device = new MobileDeviceInfoImpl(id, name, true, attributes, DeviceUtils.TAG_ANDROID, image_tag, version);
      if (!StringUtils.isEmpty(id)) {
        result.put(id, device);
      }
    } catch (IOException e) {
      LOGGER.error(e, e);
    }
  }

  /**
   * Load significant information for each Android device detected.
   * 
   * @param result map (uid -> description) that receives the attached devices
   */
  public static void getAttachedAndroidDevices(Map<String, MobileDeviceInfo> result) {
    try {
      String androidcmd = "/platform-tools/adb";
      if (OSUtils.isWindows())
        androidcmd = androidcmd + ".exe";
      String adb = new File(AndroidAvdHelper.getAndroidHome()+androidcmd).getAbsolutePath();

      if (!(new File(adb)).isFile()) {
        LOGGER.info(ModuleMobile.resources.get("autoogen.mobile.utils.str.1"));
        return;
      }
      String[] command = { adb, "devices", "-l" };

      Pattern deviceDescPattern = Pattern.compile("([^ ]*)[ ]+device (.*)");
      // model:galaxy_nexus product:yakju device:maguro
      Pattern deviceAttribPattern = Pattern.compile("([\\w]+):([^ ]+)[ ]*(.*)");

      String line = null;
      BufferedReader reader = SubprocessUtils.execToReader(command);
      // The header line is skipped. The "List of" check below also covers it when a daemon message
      // comes first.
      reader.readLine(); // skip first line
      while ((line = reader.readLine()) != null && line.length() > 0) {
        if (line.startsWith("* daemon") || line.startsWith("List of")) {
          // "* daemon not running."
          // "* daemon started successfully"
          // "List of devices attached"
          continue;
        }

        Matcher matcher = deviceDescPattern.matcher(line);
        if (matcher.matches()) {
          // first word is UID
          String id = matcher.group(1);
          if (StringUtils.isEmpty(id)) {
            continue;
          }
          String attribs = matcher.group(2);
          Map<String, String> attributes = new HashMap<>();
          // Each pass consumes one "key:value" pair and leaves the rest in group 3, so the loop
          // ends when the text runs out. A token without a colon drops the whole line.
          while (attribs.length() > 0) {
            // e.g.
            // model:
            matcher = deviceAttribPattern.matcher(attribs);
            if (matcher.matches()) {
              String key = matcher.group(1);
              String value = matcher.group(2);
              attributes.put(key, value);
              attribs = matcher.group(3);
            }
            else {
              System.err.println("Error parsing " + line);
              id = null;
              break; // error
            }
          }
          if (id == null)
            continue;

          // parse
          String device = attributes.get("device"); // grouper, vbox86p (Vbox is
                                                    // the emulator)

          boolean isVBox = device != null && device.startsWith("vbox86");
          // An Android device counts as an emulator only when its device attribute is "generic" or
          // starts with vbox86. Only vbox86 devices are tagged x86.
          boolean isSimulator = "generic".equals(device) || isVBox;
          // The adb serial is used as both id and name.
          MobileDeviceInfo deviceInfo = new MobileDeviceInfoImpl(id, id, isSimulator, attributes, DeviceUtils.TAG_ANDROID, isVBox ? DeviceUtils.TAG_X86 : DeviceUtils.TAG_ARM);
          result.put(id, deviceInfo);
        }
        else {
          System.err.println("Error parsing " + line);
        }
      }
    } catch (IOException e) {
      LOGGER.error(e, e);
    }
  }

  /**
   * Get the default path of GenyMotion (except for tools\\glewinfo.exe).
   * 
   * @return
   */
  public static String getWindowsGenymotionPath() {

    String gPath = null;
    try {
      gPath = SubprocessUtils.findWindowsExe(GENY_WIN_GENYMOTION);
    } catch (RuntimeException rtx) {
      // The GENYMOTION_EXE property is read only when the path search throws.
      gPath = LisaUtils.getProperty(KEY_GENYMOTION, null);
    }
    LOGGER.info("Genymotion:" + gPath);
    return gPath;
  }

  public static boolean isGenymotionSupported() {

    // Running as a guest disables Genymotion on every platform. On platforms other than Windows
    // nothing else is checked.
    boolean supported = !OsUtils.isRunningAsGuest();

    if (supported && OSUtils.isWindows()) {
      //does it exists?
      String gmPath = getWindowsGenymotionPath();
      String glewinfoPath = null;

      // With no Genymotion path found, supported stays true and the glewinfo check below runs with
      // a null path.
      if (StrUtil.isNotEmpty(gmPath)) {
        supported = false;
        File gmExe = new File(gmPath);
        if (gmExe.exists()) {
          glewinfoPath = gmExe.getParent() + File.separator + GENY_WIN_GLEWINFO_RELPATH;
          File glewExe = new File(glewinfoPath);
          if (glewExe.exists()) {
            supported = true;
          } else {
            LOGGER.info("GlewInfo not found");
          }
        }
      }

      if (supported) {
        LOGGER.info("GlewInfo found:" + glewinfoPath);
        //is glewinfo output ok?
        File workingDir = new File(Environment.getTempDir().getAbsolutePath());
        workingDir = new File(workingDir, "mobile");
        try {
          File glInfo = new File(workingDir, "glewinfo.txt");
          // The glewinfo output is cached in the temp "mobile" folder. The check stays fixed until
          // that file is removed.
          if (!glInfo.isFile()) {
            ProcessBuilder pb = new ProcessBuilder(glewinfoPath);
            pb.directory(workingDir);
            pb.start().waitFor();
          }
          if (glInfo.isFile()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(glInfo)));
            String line;
            while ((line = reader.readLine()) != null) {
              if (line.contains("GL_VERSION_2_1")) {
                if (!line.contains("OK")) {
                  supported = false;
                }
                break;
              }
            }
            reader.close();
            // If OpenGL 2.1 is not listed in the output at all, Genymotion still counts as
            // supported.
            return supported;
          }
        } catch (Throwable ioe) {
        }
      }
    }

    return supported;
  }

  private static void getFiltersFromMacExecutable(File executable, Set<String> filter) {
    // examine the executable file for 32 vs. 64 bit compilation information
    try {
      // The CPU type is the word after MH_MAGIC or MH_MAGIC_64. For "MH_MAGIC_64 ARM64 ALL ..."
      // this gives "arm64".
      Pattern execHeaderPattern = Pattern.compile("[ ]*MH_MAGIC[_64]*[ ]+([\\w\\d]+)[ ]+.*"); // MH_MAGIC
                                                                                              // /
                                                                                              // MH_MAGIC_64
                                                                                              // ARM64
                                                                                              // ALL
      BufferedReader reader = SubprocessUtils.execToReader(new String[] { "otool", "-h", "-v", executable.getPath() });

      String line;
      while ((line = reader.readLine()) != null && line.length() > 0) {
        Matcher matcher = execHeaderPattern.matcher(line);
        if (matcher.matches()) {
          String cputype = matcher.group(1).toLowerCase();
          // Architecture: i386 - 28 or 12 => x86 or ARM
          // Architecture: x86_64 - 8/16777223
          // Architecture: armv7 - 28/12 => ARM
          // ARM64 - 8/16777228 => ARM
          if (cputype.equals("i386") || cputype.equals("x86_64")) {
            // Intel slices mark a simulator build. They add no x86 or bitness tag.
            filter.add(TAG_SIMULATOR);
          }
          else {
            if (cputype.startsWith("arm")) {
              filter.add(DeviceUtils.TAG_ARM);
              if (cputype.equals("arm64")) {
                filter.add(DeviceUtils.TAG_64BIT);
              }
              else {
                filter.add(DeviceUtils.TAG_32BIT);
              }
            }
          }
        }
      }

      // if it is a fat binary, then remove the 32bit and 64bit filter, the
      // executable is compatible with any arch device
      if (filter.contains(DeviceUtils.TAG_32BIT) && filter.contains(DeviceUtils.TAG_64BIT)) {
        filter.remove(DeviceUtils.TAG_32BIT);
        filter.remove(DeviceUtils.TAG_64BIT);
      }
    } catch (IOException e) {
      LOGGER.error(e, e);
    }

    // examine the info file for version and device family
    try {
      File appFile = executable.getParentFile();
      File fileInfoPlist = new File(appFile, "Info.plist");
      NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(fileInfoPlist);
      Map<String, Object> plistItems = new HashMap<String, Object>();
      PlistUtils.getValues(rootDict, plistItems);

      // example: DTSDKName = "iphoneos5.1"; or "iphoonesimulator5.1"
      String sdkName = (String) plistItems.get("DTSDKName");
      if (sdkName != null) {
        // The SDK version is the text after the leading non-digits. "iphoneos5.1" gives "5.1",
        // which later acts as the minimum device version.
        Pattern sdkPatt = Pattern.compile("[^\\d]+(.*)");
        Matcher match = sdkPatt.matcher(sdkName);
        if (match.matches()) {
          String version = match.group(1);
          filter.add(version);
        }
      }

      // example:
      // <key>UIDeviceFamily</key>
      // <array>
      // <integer>1</integer> -> iPhone
      // </array>
      // <key>UIDeviceFamily</key>
      // <array>
      // <integer>2</integer> -> iPad
      // </array>
      // <key>UIDeviceFamily</key>
      // <array>
      // <integer>1</integer> -> iPhone
      // <integer>2</integer> -> iPad
      // </array>
      Object deviceFamily = plistItems.get("UIDeviceFamily");
      if (deviceFamily != null) {
        int family = 0;
        if (deviceFamily instanceof Integer) {
          family = (Integer) deviceFamily;
        }
        else if (deviceFamily instanceof Object[]) {
          Object[] values = (Object[]) deviceFamily;
          if (values.length == 1) {
            family = (Integer) values[0]; // iPhone or iPad?
          }
        }
        // The family value is read but does not change the tags.
        switch (family) {
        default:
          break;
        }
      }
    } catch (Throwable t) {
      // maybe we don't have permission or don't understand plist file
      // no point in crashing, this is a best-effort.
    }
  }

  /**
   * Does the device criteria contains the given word as a tag? e.g.: ios 7.1,
   * ipad -> contains("ipad") = true
   * 
   * @param filter
   * @param word
   * @return true if the word exists as a word in the filter
   */
  public static boolean containsWord(final String filter, final String word) {
    // The criteria are not lowercased here, so the match is case-sensitive.
    return toSet(filter, false).contains(word);
  }

  /**
   * Obtain the version represented in the set of tags and/or free text.
   * 
   * @param tags
   * @return null if no version number found.
   */
  public static String getVersionFromTags(final Set<String> tags) {
    // get subset that is free-text
    Set<String> requiredFreeText = getFreeTextSubset(tags);
    // figure out if version specified (take first free text tag)
    String requiredVersion = null;
    for (String tag : requiredFreeText) {
      // The first word made only of digits and dots that begins with a digit is taken, such as "7"
      // or "6.1.1". With several such words, which one is taken depends on HashSet order.
      if (Pattern.matches("\\d+[\\.\\d+]*", tag)) {
        requiredVersion = tag;
        break;
      }
    }
    return requiredVersion;
  }

  /**
   * Split the string into tags (convert to lower case)
   * 
   * @param criteria
   * @return
   */
  private static Set<String> toSet(final String criteria) {
    return toSet(criteria, true);
    }

  private static Set<String> toSet(String criteria, final boolean toLower) {
    HashSet<String> filter = new HashSet<String>();
    if (criteria != null) {
      if(toLower)
        criteria = criteria.toLowerCase();
      String[] tags = criteria.split(" "); // criteria format: is a string of
                                           // tags separated by spaces
      filter.addAll(Arrays.asList(tags));
      // Repeated spaces produce empty tokens, and these are dropped.
      filter.remove("");
    }
    return filter;
  }

  private static Set<String> getFreeTextSubset(final Set<String> criteria) {
    HashSet<String> freeText = new HashSet<String>();
    for (String tag : criteria) {
      if (!DeviceUtils.isTag(tag)) {
        freeText.add(tag);
      }
    }
    return freeText;
  }

  private static String launchCmd(final ArrayList<String> cmds, boolean waitForResponse) {
    // obtenemos el lineseparator del sistema
    // operativo,
    // ya que no es el mismo en Windows que en Unix
    String line_sep = System.lineSeparator();
    StringBuilder result = new StringBuilder();

    try {
      ProcessBuilder pb = new ProcessBuilder(cmds);
      Process proc = pb.start();
      if(waitForResponse){
        BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream ()));
        BufferedReader errorIn  = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        String line;
        while ((line = br.readLine()) != null) {
          // All of stdout is read before stderr. A process that fills its stderr buffer first may
          // block this read.
          if(result.length() > 0) result.append(line_sep);
          result.append(line);
        }
        while ((line = errorIn.readLine()) != null) {
          if(result.length() > 0) result.append(line_sep);
          result.append(line);
        }
        br.close();
        errorIn.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    // Returns null both when there is no output and when waitForResponse is false.
    return result.length() > 0 ? result.toString() : null;
  }
  
}
