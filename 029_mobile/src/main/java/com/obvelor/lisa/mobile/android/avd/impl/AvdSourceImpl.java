/*
 * Picks and gathers Android virtual device definitions. find filters a given list to the devices
 * whose version name resolves to an SDK level at or above the requested minimum, then returns the
 * one with the lowest level. query asks each supported source for its devices in parallel and
 * merges the results into one read-only list. The supported sources are created once per instance,
 * on first use by query.
 */
package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.AndroidSdkVersion;
import com.obvelor.lisa.mobile.android.avd.AvdDefinition;
import com.obvelor.lisa.mobile.android.avd.AvdException;
import com.obvelor.lisa.mobile.android.avd.AvdSource;
import com.obvelor.lisa.mobile.utils.LisaTestCallable;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@Deprecated
public class AvdSourceImpl extends SourceImpl<AvdDefinition> implements AvdSource {

  private AvdSource[] supported;

  @Override
  public AvdDefinition find(List<AvdDefinition> devices, final AndroidSdkVersion minVersion) {

    // Look for an AVD that meets the SDK version criteria
    if (devices == null || devices.size() == 0) {
      return null;
    }

    List<AvdDefinition> deviceList = new ArrayList<AvdDefinition>();

    for (AvdDefinition device : devices) {
      String v = device.getVersion();
      if (StringUtils.isEmpty(v)) {
        continue;
      }

      AndroidSdkVersion version = AndroidSdkVersion.byName(v);
      if (version == null) {
        // An unrecognized version name only skips that device, like an empty version.
        continue;
      }

      if (version.getCode() >= minVersion.getCode()) {
        deviceList.add(device);
      }
    }

    // Returns null, as for empty input, when no device reaches the minimum level.
    if (deviceList.size() == 0) {
      return null;
    }

    // Sorting ascending by code puts the lowest qualifying level first. Every kept device already
    // resolved through byName, so the comparator never meets an unknown name. With codes 19, 21
    // and 23 and a minimum of 21, the device at 21 is returned.
    Collections.sort(deviceList, new Comparator<AvdDefinition>() {

      @Override
      public int compare(AvdDefinition avd1, AvdDefinition avd2) {
        AndroidSdkVersion v1 = AndroidSdkVersion.byName(avd1.getVersion());
        AndroidSdkVersion v2 = AndroidSdkVersion.byName(avd2.getVersion());

        return v1.getCode() - v2.getCode();
      }
    });
    return deviceList.get(0);
  }

  private AvdSource[] getSupportedSources() {
    // The order here sets the order of the merged result, because invokeAll returns futures in the
    // same order as the callables.
    if (supported == null) {
      supported = new AvdSource[] {
        AvdSourceGenymotionImpl.INSTANCE,
        AvdSourceSdkImpl.INSTANCE
      };
    }
    return supported;
  }

  @Override
  public List<AvdDefinition> query() throws AvdException {
    List<AvdDefinition> result = new ArrayList<AvdDefinition>();

    // Launch all the queries in parallel to return faster
    List<Callable<List<AvdDefinition>>> callables = new ArrayList<>();
    for (AvdSource source : getSupportedSources()) {
      callables.add(new LisaTestCallable<List<AvdDefinition>>() {
        @Override
        public List<AvdDefinition> doCall() throws Exception {
          try {
            return source.query();
          } catch (AvdException e) {
            AvdSourceImpl.this.error("An error occurred while retrieving AVDs", e);
            return Collections.emptyList();
          }
        }
      });
    }
    // One thread per source lets every query run at the same time.
    ExecutorService executorService = Executors.newFixedThreadPool(callables.size());
    try {
      List<Future<List<AvdDefinition>>> futures = executorService.invokeAll(callables);
      for (Future<List<AvdDefinition>> future : futures) {
        result.addAll(future.get());
      }
    } catch (InterruptedException | ExecutionException e) {
      // On interruption or an unexpected failure, collecting stops and whatever was added so far
      // is returned.
      error("getAllDevices:", e);
    } finally {
      // shutdown runs on every path, so the pool threads do not outlive the call.
      executorService.shutdown();
    }
    return Collections.unmodifiableList(result);
  }
}
