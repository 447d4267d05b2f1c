package com.obvelor.lisa.mobile.ios.devices.impl;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceFactory;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceFamilyUtils;
import com.obvelor.lisa.mobile.ios.xcode.Xcode;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.SourceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IosDeviceSourceXcode6Impl extends IosDeviceSourceImpl {

    // format is:
    //      My iPhone (8.0) [0123456789abcdef0123456789abcdef01234567]
    //      iPhone 5s (8.1 Simulator) [00000000-0000-0000-0000-000000000000]
    protected static final Pattern PATTERN_ATTACHED = Pattern.compile("(.+) \\(([\\d\\.]+)\\) \\[([A-Fa-f0-9\\-]+)\\]");
    protected static final Pattern PATTERN_SIMULATOR = Pattern.compile("(.+) \\(([\\d\\.]+) Simulator\\) \\[([A-Fa-f0-9\\-]+)\\]");

    
    // local cache, so that the process is not run on every query
    private List<IosDevice> devices;

    @Override
    public synchronized void clearCache() {
        // done
        devices = null;
    }

    @Override
    public synchronized boolean isCached() {
        return (devices != null);
    }

    protected static final String PREFIX_SIM_IPHONE = "iPhone";
    protected static final String PREFIX_SIM_IPAD = "iPad";
    
    /**
     * Cached after the first successful run; errors throw SourceException and leave the cache
     * unset, so a later call runs the tool again.
     */
    @Override
    public synchronized List<IosDevice> query() throws SourceException {
        // trivial
        if (!OsUtils.isMac()) {
            // not a Mac machine, return an empty list
            return Collections.emptyList();
        }

        // do not perform the call twice
        if (devices != null) {
            return devices;
        }

        // inital values
        int exitCode = 0;
        String out;
        String err;
        try {
            ProcessUtils.Result result = ProcessUtils.run(Xcode.CMD_INSTRUMENTS_DEVICES);
            exitCode = result.getExitCode();
            out = result.getOut().trim();
            err = result.getErr().trim();
        } catch (IOException | InterruptedException e) {
            throw new SourceException(e);
        }

        // check stderr... if there is something there, warn about it
        if (!StringUtils.isEmpty(err)) {
            warn(String.format("'instruments' returned an error: %s", err));
        }

        // check status
        if (exitCode != 0) {
            throw new SourceException(String.format(
                    "'instruments' returned an error code: %d", exitCode));
        }

        // prepare the result
        devices = new ArrayList<IosDevice>();

        // parse the output 
        // format is:
        //        Known Devices:
        //        My iPhone (7.0.4) [0123456789abcdef0123456789abcdef01234567]
        //        iPhone 5 (7.0 Simulator) [00000000-0000-0000-0000-000000000001]
        //        Apple Watch Compatibility Simulator (1.0 Simulator) [00000000-0000-0000-0000-000000000002]
        for (String s : out.split("\n")) {
            // prefilter
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if (s.equals("Known Devices:")) {
                continue;
            }

            // try to identify the device
            Matcher matcherSimulator = PATTERN_SIMULATOR.matcher(s);
            // Tried before the attached pattern since a simulator line like "iPhone 5 (7.0
            // Simulator) [...]" is checked against the simulator form first.
            if (matcherSimulator.matches()) {
                // it is a simulator
                String name = matcherSimulator.group(1);

                // Xcode may provide the mode (simulator) without a name
                if (StringUtils.isEmpty(name)) {
                    warn("query: found a simulator with an empty name, skipping.");
                    continue;
                } 
                
                // Appium expects the simulator name to start with iPhone or iPad
                if (!name.startsWith(PREFIX_SIM_IPHONE) && !name.startsWith(PREFIX_SIM_IPAD)) {
                    // Appium will not like this name, skip
                    warn(String.format("query: the simulator name '%s' does not start with '%s' or '%s', skipping to avoid an issue with Appium.",
                            name, PREFIX_SIM_IPHONE, PREFIX_SIM_IPAD));
                    continue;
                }
                
                
                String version = matcherSimulator.group(2);
                // Unlike Xcode 5 output, simulators here carry a uuid, though equals still ignores
                // it.
                String uuid = matcherSimulator.group(3);

                IosDeviceFamily family = IosDeviceFamilyUtils.getFamily(name,
                        version, true, uuid);
                // Unknown families are warned about and left out of the cache.
                if (family != IosDeviceFamily.ANY) {
                    // create it
                    IosDevice device = IosDeviceFactory.INSTANCE.create(family,
                            name, version, true, uuid);

                    // add it
                    devices.add(device);

                } else {
                    // strange device
                    warn(String.format(
                            "Cannot determine the type for device '%s'", name));
                }
                continue;
            }

            Matcher matcherAttached = PATTERN_ATTACHED.matcher(s);
            // Version is bare digits here, without the "v" prefix of the older format.
            if (matcherAttached.matches()) {
                // it is an attached device
                String name = matcherAttached.group(1);
                String version = matcherAttached.group(2);
                String uuid = matcherAttached.group(3);

                IosDeviceFamily family = IosDeviceFamilyUtils.getFamily(name,
                        version, false, uuid);
                if (family != IosDeviceFamily.ANY) {
                    // create it
                    IosDevice device = IosDeviceFactory.INSTANCE.create(family,
                            name, version, false, uuid);

                    // add it
                    devices.add(device);

                } else {
                    // strange device
                    warn(String.format(
                            "Cannot determine the type for device '%s'", name));
                }
                continue;
            }
        }

        // return the cached list
        return devices;
    }
}
