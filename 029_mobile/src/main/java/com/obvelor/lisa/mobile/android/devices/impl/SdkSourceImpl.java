/*
 * Lists the emulator AVDs known to the Android SDK by running the SDK's android command with "list
 * avd" and parsing its text output line by line. Each AVD becomes an AndroidDevice with fixed
 * generic and sdk values and its name as UUID, and the read-only result is cached until
 * clearCache.
 */
package com.obvelor.lisa.mobile.android.devices.impl;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceFactory;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.mobile.utils.Return;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.SourceException;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkSourceImpl extends SourceImpl<AndroidDevice> implements AndroidDeviceSource {
    public static final AndroidDeviceSource INSTANCE = new SdkSourceImpl();
    /**
     * Example: "    Name: MyAvd" yields MyAvd; leading whitespace is allowed.
     */
    private static final Pattern PATTERN_NAME = Pattern.compile("\\s*Name\\: (.*)");
    /**
     * Example: "Target: Android 4.4.2 (API level 19)" yields version 4.4.2 in group 1; the version
     * needs at least one dot, so "Android 5 (API level 21)" does not match.
     */
    private static final Pattern PATTERN_TARGET = Pattern.compile("\\s*Target\\: Android (\\d+(\\.\\d+)+) \\(API level (\\d+)\\)");
    private List<AndroidDevice> devices;

    protected SdkSourceImpl() { }

    @Override
    public synchronized void clearCache() {
        super.clearCache();
        devices = null;
    }

    @Override
    public synchronized boolean isCached() {
        return devices != null || super.isCached();
    }

    @Override
    public synchronized List<AndroidDevice> query() throws SourceException {
        debug("query: begin");

        if (devices != null) {
            debug(String.format("query: end, returning %d devices (cached)", devices.size()));
            return devices;
        }

        // Assigned before running the command; a SourceException clears it again so the next
        // query retries.
        devices = new ArrayList<>();

        try {
            final String program = Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.ANDROID);
            final ProcessUtils.Result result = ProcessUtils.run(program, "list", "avd");
            final int exitCode = result.getExitCode();
            final String err = result.getErr();

            // Output on stderr counts as failure even with exit code 0; through the Return catch
            // below, the still empty list is then cached until clearCache.
            if (!StringUtils.isEmpty(err) || exitCode != 0) {
                warn(String.format("query: %s returned an error: [%d] %s", program, exitCode, err));
                Return.nothing();
            }

            final String out = result.getOut();
            // Holds the AVD whose Name line was seen but whose Target line has not arrived yet.
            AndroidDeviceImpl device = null;

            for (final String line : out.split("\n")) {
                final Matcher matcherForName = PATTERN_NAME.matcher(line);
                final Matcher matcherForTarget = PATTERN_TARGET.matcher(line);

                if (matcherForName.matches()) {
                    final String name = matcherForName.group(1);

                    // Create the device
                    device = (AndroidDeviceImpl) AndroidDeviceFactory.INSTANCE.create();
                    // A pending device that never got a matching Target line was just replaced by
                    // this one and is dropped.
                    device.setDevice("generic");
                    device.setName(name);
                    device.setProduct("sdk");
                    device.setModel("sdk");
                    // The AVD name doubles as UUID, which AndroidDeviceSourceImpl compares when
                    // skipping duplicates.
                    device.setUuid(name);
                } else if (matcherForTarget.matches()) {
                    final String version = matcherForTarget.group(1);

                    // A Target line with no pending Name line is ignored; each device is added
                    // once, then the slot is cleared.
                    if (device != null) {
                        device.setVersion(version);
                        devices.add(device);
                        device = null;
                    }
                }
            }
        } catch (final Return r) {
            // Error already logged, simply ignore
        } catch (final AndroidSdkException | IOException | InterruptedException e) {
            devices = null;
            throw new SourceException("An error occurred while retrieving the list of SDK AVDs", e);
        }

        // A device still pending when the output ends is never added.
        devices = Collections.unmodifiableList(devices);

        debug(String.format("query: end, returning %d devices", devices.size()));
        return devices;
    }

}
