/*
 * Lists virtual devices by running the Android SDK's android command and keeps the read-only
 * result cached per instance until clearCache drops it. query parses the detailed 'list avd'
 * output, pairing each Name line with the Target line that follows it. When that yields nothing,
 * it falls back to the compact '-c' listing, where each line is one device. Both methods are
 * synchronized, so the cache is read and written under the instance lock.
 */
package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.android.avd.AvdDefinition;
import com.obvelor.lisa.mobile.android.avd.AvdException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class AvdSourceSdkImpl extends AvdSourceImpl {

  @NonNls
  private static final String FIELD_NAME      = "Name:";
  @NonNls
  private static final String FIELD_TARGET    = "Target:";
  @NonNls
  private static final String VAL_ANDROID     = "Android";

  /**
   * This is the shared instance; because the constructor is protected, only subclasses can create
   * others.
   */
  public static final AvdSourceSdkImpl INSTANCE = new AvdSourceSdkImpl();

  private List<AvdDefinition> cached;

  protected AvdSourceSdkImpl() {
  }

  @Override
  public synchronized void clearCache() {
    this.cached = null;
  }

  @Override
  public synchronized List<AvdDefinition> query() throws AvdException {

    debug("query: begin");

    // A cache hit returns at once, without running the command.
    if (cached != null) {
      return cached;
    }
    // query the SDK
    List<AvdDefinition> result = new ArrayList<AvdDefinition>();

    try {
      String program = Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.ANDROID);
      ProcessBuilder processBuilder = new ProcessBuilder(program, "list", "avd");

      Process process = processBuilder.start();
      try (InputStreamReader isr = new InputStreamReader(process.getInputStream())) {

        try (BufferedReader br = new BufferedReader(isr)) {

          String line = null;
          AvdDefinitionSdkImpl avd = null;
          while ((line = br.readLine()) != null) {
            line = line.trim();
            // A Name line starts a new device, and the previous one is dropped if no valid Target
            // followed it.
            if (line.startsWith(FIELD_NAME)) {
              avd = new AvdDefinitionSdkImpl();
              avd.setName(line.substring(FIELD_NAME.length()).trim());
            } else if (line.startsWith(FIELD_TARGET)) {
              String target = line.substring(FIELD_TARGET.length()).trim();
              // For a target such as 'Android 4.4.2 (API level 19)', t[0] is 'Android' and t[1] is
              // '4.4.2', which becomes the version.
              String[] t = target.split("\\s+");
              if ((t.length >= 2) && t[0].equals(VAL_ANDROID)) {
                avd.setVersion(t[1]);
                result.add(avd);
              }
              // Any Target line ends the current device, whether or not it was accepted.
              avd = null;
            }
          }
          // A device whose Name line came last, with no Target after it, is still kept, without a
          // version.
          if (avd != null) {
            result.add(avd);
          }
        }
      } finally {
        // The process is destroyed once its output has been read or reading has failed.
        process.destroy();
      }
    } catch (IOException | AndroidSdkException e) {
      error("An error occurred while processing the output of the 'android' command.");
      throw new AvdException(ERR_CANNOT_RETRIEVE_LIST_OF_AVDS, e);
    }
    // The fallback result is cached too, even when it is empty.
    if (result.size() == 0) {
      result = queryFallback();
    }
    debug("query: end");
    cached = Collections.unmodifiableList(result);
    return cached;
  }

  protected List<AvdDefinition> queryFallback() throws AvdException {
    debug("queryFallback: begin");
    List<AvdDefinition> result = new ArrayList<AvdDefinition>();
    try {
      String android = Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.ANDROID);
      ProcessBuilder processBuilder = new ProcessBuilder(android, "list", "avd", "-c");

      Process process = processBuilder.start();

      try (InputStreamReader isr = new InputStreamReader(process.getInputStream())) {
        try (BufferedReader br = new BufferedReader(isr)) {
          String line = null;

          while ((line = br.readLine()) != null) {
            // Each output line is passed whole to the definition's constructor.
            result.add(new AvdDefinitionSdkImpl(line));
          }
        }
      } finally {
        process.destroy();
      }
    } catch (IOException | AndroidSdkException e) {
      error("An error occurred while processing the output of the 'android' command.");
      throw new AvdException(ERR_CANNOT_RETRIEVE_LIST_OF_AVDS, e);
    }
    debug("queryFallback: end");
    return result;
  }
}
