/*
 * Lists Genymotion virtual machines through the VBoxManage command line and turns each into an
 * AndroidDevice. query runs "list vms", parses each quoted name and braced UUID, then calls
 * getVersion per VM, which runs "guestproperty get" for the android_version property. The
 * VBoxManage path and the device list are cached in fields and cleared together by clearCache.
 * Every method synchronizes on the instance, so the nested getVersion and getVBoxManageCmd calls
 * made from query reenter the same lock.
 */
package com.obvelor.lisa.mobile.android.devices.impl;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceFactory;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceUtils;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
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

public class GenymotionSourceImpl extends SourceImpl<AndroidDevice> implements AndroidDeviceSource {
    public static final GenymotionSourceImpl INSTANCE = new GenymotionSourceImpl();
    /**
     * Matches a guestproperty output line such as "Value: 4.4.4", capturing "4.4.4".
     */
    private static final Pattern PATTERN_GUESTPROPERTY_VALUE = Pattern.compile("Value\\: (.*)");
    /**
     * Matches a list vms line such as "MyPhone" {1234-abcd} (name in quotes, UUID in braces),
     * capturing the name MyPhone and the UUID 1234-abcd.
     */
    private static final Pattern PATTERN_VM = Pattern.compile("\"(.+)\" \\{(.+)\\}");
    private List<AndroidDevice> devices;
    /**
     * Resolved VBoxManage path; null or empty means it is looked up again on the next call.
     */
    private String vboxManageCmd;

    protected GenymotionSourceImpl() { }

    @Override
    public synchronized void clearCache() {
        super.clearCache();
        devices = null;
        vboxManageCmd = null;
    }

    protected synchronized String getVBoxManageCmd() throws SourceException {
        if (!StringUtils.isEmpty(vboxManageCmd)) {
            return vboxManageCmd;
        }

        // A null or empty path is not treated as resolved: the exception below is raised and the
        // next call asks the Genymotion settings again.
        vboxManageCmd = Android.INSTANCE.getGenymotion().getVBoxManageCmd();

        if (StringUtils.isEmpty(vboxManageCmd)) {
            throw new SourceException("Cannot find VBoxManage");
        }

        return vboxManageCmd;
    }

    protected synchronized String getVersion(final String uuid) throws SourceException {
        debug("getVersion: begin");

        // Stays empty when the command fails or no output line matches, so such a VM is still
        // listed, only with an empty version.
        String version = "";
        final String program = getVBoxManageCmd();

        try {
            final ProcessUtils.Result result = ProcessUtils.run(program, "guestproperty", "get", uuid, "android_version");
            final int exitCode = result.getExitCode();
            final String err = result.getErr();

            // Any text on stderr counts as failure even when the exit code is 0.
            if (!StringUtils.isEmpty(err) || exitCode != 0) {
                warn(String.format("query: %s returned an error: [%d] %s", program, exitCode, err));
                Return.nothing();
            }

            final String out = result.getOut();

            for (final String line : out.split("\n")) {
                final Matcher matcher = PATTERN_GUESTPROPERTY_VALUE.matcher(line);

                if (matcher.matches() && matcher.groupCount() >= 1) {
                    version = matcher.group(1);
                    break;
                }
            }
        } catch (final Return r) {
            // Error already logged, simply ignore
        } catch (final IOException | InterruptedException e) {
            // Unlike a command error, a failure to run the process aborts the whole listing,
            // because query lets SourceException pass through.
            throw new SourceException("An error occurred while extracting the version", e);
        }

        debug(String.format("getVersion: end, returning %s", version));
        return version;
    }

    @Override
    public synchronized boolean isAvailable() {
        return Android.INSTANCE.getGenymotion().isAvailable();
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

        // The empty list is cached too, so the support check is not repeated until clearCache.
        if (!DeviceUtils.isGenymotionSupported()) {
            devices = Collections.emptyList();
            debug("query: Genymotion is not supported");
            debug("query: end, returning empty list");
            return devices;
        }

        // Filled locally and cached only once the listing completes, so a SourceException leaves
        // nothing cached.
        final List<AndroidDevice> list = new ArrayList<>();

        try {
            // A missing VBoxManage raises SourceException, which passes through this try untouched
            // and leaves nothing cached.
            final String program = getVBoxManageCmd();
            final ProcessUtils.Result result = ProcessUtils.run(program, "list", "vms");
            final int exitCode = result.getExitCode();
            final String err = result.getErr();

            if (!StringUtils.isEmpty(err) || exitCode != 0) {
                warn(String.format("query: %s returned an error: [%d] %s", program, exitCode, err));
                Return.nothing();
            }

            final String out = result.getOut();

            for (final String line : out.split("\n")) {
                final Matcher matcherVm = PATTERN_VM.matcher(line);

                if (matcherVm.matches() && matcherVm.groupCount() >= 2) {
                    final String name = matcherVm.group(1);
                    final String uuid = matcherVm.group(2);
                    // One extra VBoxManage process runs per listed VM, all while this instance's
                    // lock is held.
                    final String version = getVersion(uuid);

                    // Create the device
                    final AndroidDeviceImpl device = (AndroidDeviceImpl) AndroidDeviceFactory.INSTANCE.create();
                    device.setUuid(uuid);
                    device.setName(name);
                    device.setVersion(version);
                    // Device and product are fixed for every Genymotion VM; only the model varies,
                    // derived from the VM name.
                    device.setDevice("vbox86p");
                    device.setProduct("vbox86p");
                    device.setModel(AndroidDeviceUtils.toModel(name));
                    list.add(device);
                }
            }
        } catch (final Return r) {
            // Error already logged, simply ignore
        } catch (final IOException | InterruptedException e) {
            throw new SourceException("An error occurred while retrieving the list of Genymotion AVDs", e);
        }

        // Reached after a full listing and also after the Return catch; after a failed list vms
        // command the list is empty and that empty result is cached until clearCache.
        devices = Collections.unmodifiableList(list);

        debug(String.format("query: end, returning %d devices", devices.size()));
        return devices;
    }

}
