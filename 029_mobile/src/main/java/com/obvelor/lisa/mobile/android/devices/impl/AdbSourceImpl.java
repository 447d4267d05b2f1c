/*
 * Lists attached Android hardware devices by running adb devices, skipping unauthorized entries
 * and emulators, then fills in each device's version and name from adb shell getprop. query caches
 * the unmodifiable result until clearCache is called. When adb returns nothing, it restarts the
 * adb server once and lists again. Cache reads and writes are synchronized on the instance.
 */
package com.obvelor.lisa.mobile.android.devices.impl;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceFactory;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceType;
import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.SourceException;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Device source that lists the non-emulator devices reported by adb.
 */
public class AdbSourceImpl extends SourceImpl<AndroidDevice> implements AndroidDeviceSource {

  /**
   * This is a separate object from AndroidDeviceSource.INSTANCE, so the two keep separate device
   * caches and clearCache on one leaves the other untouched.
   */
  public static final AdbSourceImpl INSTANCE = new AdbSourceImpl();

  private static final Log LOGGER = LogFactory.getLog(AdbSourceImpl.class);

  /**
   * Matches getprop lines such as "[ro.build.version.release]: [9]", capturing the key
   * ro.build.version.release and the value 9; the greedy groups run to the outermost brackets.
   */
  private static final Pattern PATTERN_PROP = Pattern.compile("\\[(.*)\\]\\:\\s*\\[(.*)\\]");

  /**
   * Null means the devices have not been queried yet or the cache was cleared; an empty list found
   * after the retry is cached like any other result.
   */
  private List<AndroidDevice> devices = null;

  /**
   * @see com.obvelor.lisa.mobile.utils.model.impl.SourceImpl#clearCache()
   */
  @Override
  public synchronized void clearCache() {
    super.clearCache();
    this.devices = null;
  }

  /**
   * @see com.obvelor.lisa.mobile.utils.model.impl.SourceImpl#isCached()
   */
  @Override
  public synchronized boolean isCached() {
    // Counts as cached if either this listing or the superclass cache holds data.
    return this.devices != null || super.isCached();
  }

  /**
   * @see com.obvelor.lisa.mobile.utils.model.Source#query()
   */
  @Override
  public synchronized List<AndroidDevice> query() throws SourceException {
    debug("query: begin");
    if (this.devices != null) {
      debug("query: end, cached");
      return this.devices;
    }
    List<AndroidDevice> found = queryImpl();
    // An empty first result triggers exactly one adb server restart and a second listing; if that
    // is also empty, the empty list is cached as is.
    if (found.size() == 0) {
      warn("query: adb did not return any devices, trying again");
      restartAdbServer();
      found = queryImpl();
    }
    debug(String.format("query: end, returning %d devices", found.size()));
    // Wrapping the list stops callers from altering the cached list that later calls return.
    this.devices = Collections.unmodifiableList(found);
    return this.devices;
  }
  
  /**
   * @return
   * @throws SourceException
   */
  private List<AndroidDevice> queryImpl() throws SourceException {
    debug("queryImpl: begin");
    List<AndroidDevice> result = new ArrayList<AndroidDevice>();
    try {
      // Each row is read as fields: the serial used as the UUID, then the state, then prefixed
      // fields such as product:; each adb call waits at most one minute.
      for (String[] line : Android.INSTANCE.getSdk().getAdb().devices(1, TimeUnit.MINUTES)) {
        if (line == null || line.length == 0) {
          debug("queryImpl: skipping empty line");
          continue;
        }
        String uuid = line.length < 1 ? null : line[0];
        // A row with only a serial gets a null type, which is not UNAUTHORIZED, so that device is
        // still listed.
        AndroidDeviceType type = line.length < 2 ? null : AndroidDeviceType.getById(line[1]);
        if (type == AndroidDeviceType.UNAUTHORIZED) {
          warn(String.format("queryImpl: device with UUID %s is not authorized, skipping", uuid));
          continue;
        }
        // Prefixed fields are looked up anywhere in the row, so their order in the adb output does
        // not matter.
        String productValue = StringUtils.getPrefixedValue("product:", line);
        String modelValue = StringUtils.getPrefixedValue("model:", line);
        String deviceValue = StringUtils.getPrefixedValue("device:", line);
        // The cast depends on create() returning an AndroidDeviceImpl, which the factory
        // implementation does; the setters used below are not on the interface.
        AndroidDeviceImpl device = (AndroidDeviceImpl) AndroidDeviceFactory.INSTANCE.create();
        device.setUuid(uuid);
        device.setModel(modelValue);
        device.setDevice(deviceValue);
        device.setProduct(productValue);
        // Emulators are recognized from their product or device before any getprop call, so they
        // cost no extra adb process.
        if (device.isEmulator()) {
          debug(String.format("queryImpl: skipping emulator with UUID %s", uuid));
          continue;
        }
        String cmd = Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.ADB);
        try {
          // One adb process runs per remaining device. Its output is still parsed when the exit
          // code or stderr signals failure, so a failed call just leaves version and name unset.
          ProcessUtils.Result rProp = ProcessUtils.run(cmd, "-s", uuid, "shell", "getprop");
          if (rProp.getExitCode() != 0 || !StringUtils.isEmpty(rProp.getErr())) {
            warn(String.format("query: 'adb -s %s shell getprop' failed with exit code %d and error %s", uuid, rProp.getExitCode(), rProp.getErr()));
          }
          for (String lineProp : rProp.getOut().split("\n")) {
            Matcher matcherProp = PATTERN_PROP.matcher(lineProp);
            // Lines that do not have the bracketed key and value shape, such as blank lines, are
            // ignored.
            if (!matcherProp.matches() || matcherProp.groupCount() < 2) {
              continue;
            }
            String key = matcherProp.group(1);
            String val = matcherProp.group(2);
            // Only two properties are kept; ro.product.model becomes the device name, while the
            // model field keeps the value from the adb listing.
            switch (key) {
              case "ro.build.version.release":
                debug(String.format("query: found ro.build.version.release=%s", val));
                device.setVersion(val);
                break;
              case "ro.product.model":
                debug(String.format("query: found ro.product.model=%s", val));
                device.setName(val);
                break;
              default:
                break;
            }
          }
        } catch (InterruptedException e) {
          // An interrupt stops the whole listing.
          e.printStackTrace();
          // Restoring the interrupt flag before rethrowing lets code further up the stack still
          // see the interrupt.
          Thread.currentThread().interrupt();
          throw new SourceException("An error occurred while querying Android devices", e);
        } catch (IOException e) {
          // An I/O failure of getprop is only printed; the device is still added, without version
          // or name.
          e.printStackTrace();
        }
        debug(String.format("queryImpl: found: %s", device));
        result.add(device);
      }
    } catch (AndroidSdkException e) {
      // An SDK failure anywhere in the loop aborts the whole listing, discarding any devices
      // already found.
      throw new SourceException("An error occurred while querying Android devices", e);
    }
    debug(String.format("queryImpl: end, returning %d devices", result.size()));
    return result;
  }
  
  /**
   * @throws SourceException
   */
  private synchronized void restartAdbServer() throws SourceException {
    // Kill and start each wait up to one minute. A failure in either escapes query as a
    // SourceException before anything is cached.
    try {
      Android.INSTANCE.getSdk().getAdb().killServer(1, TimeUnit.MINUTES);
      Android.INSTANCE.getSdk().getAdb().startServer(1, TimeUnit.MINUTES);
    } catch (AndroidSdkException e) {
      throw new SourceException("Cannot restart adb server", e);
    }
  }

}
