/*
 * Lists iOS devices on a Mac by running the Xcode instruments device query and parsing its text
 * output, caching the parsed list until clearCache is called. On other operating systems query
 * returns an empty list without caching it. On a Mac it returns the cached list if present;
 * otherwise it runs the command, warns about stderr output and fails on a non-zero exit code
 * before parsing each line. Simulator lines are tried before attached-device lines, and only lines
 * whose family can be determined become devices. All three synchronized methods guard the single
 * cache field.
 */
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

public class IosDeviceSourceXcode5Impl extends IosDeviceSourceImpl {

    // device paterns
    private static final Pattern PATTERN_ATTACHED = Pattern.compile("(.+) \\(v([\\d\\.]+)\\) \\(([\\da-fA-F]+)\\)");
    // iPhone 5s - Simulator - iOS 8.0
    private static final Pattern PATTERN_SIMULATOR = Pattern.compile("(.+) - Simulator - iOS ([\\d\\.]+)");

    // local cache
    private List<IosDevice> devices;

    /**
     * Dropping the list makes the next query rerun the command.
     */
    @Override
    public synchronized void clearCache() {
        // done
        devices = null;
    }

    @Override
    public synchronized boolean isCached() {
        return (devices != null);
    }

    @Override
    public synchronized List<IosDevice> query() throws SourceException {
        // trivial
        if (!OsUtils.isMac()) {
            // not a Mac machine, return an empty list
            return Collections.emptyList();
        }

        // do not perform the call twice
        if (devices != null) {
            // The same list instance is returned on every cached call, so all callers share the
            // devices found by the first successful run.
            return devices;
        }

        // inital values
        int exitCode = 0;
        String out;
        String err;
        try {

            // An IOException or InterruptedException from the run becomes a SourceException and
            // leaves the cache unset, so a later call retries.
            ProcessUtils.Result result = ProcessUtils.run(Xcode.CMD_INSTRUMENTS_DEVICES);
            exitCode = result.getExitCode();
            out = result.getOut().trim();
            err = result.getErr().trim();
        } catch (IOException | InterruptedException e) {
            throw new SourceException(e);
        }

        // check stderr... if there is something there, warn about it
        if (!StringUtils.isEmpty(err)) {
            // Output on stderr alone is only a warning; success is decided by the exit code below.
            warn(String.format("'instruments' returned an error: %s", err));
        }

        // check status
        if (exitCode != 0) {
            // A non-zero exit throws before the cache is assigned, so failed runs are never
            // cached.
            throw new SourceException(String.format(
                    "'instruments' returned an error code: %d", exitCode));
        }

        // prepare the result
        devices = new ArrayList<IosDevice>();

        // parse the output 
        // format is:
        //        Known Devices:
        //        My iPhone (v7.0.4) (0123456789abcdef0123456789abcdef01234567)
        //        iPhone 5s - Simulator - iOS 8.0
        for (String s : out.split("\n")) {
            // prefilter
            if (StringUtils.isEmpty(s)) {
                // Blank lines and the exact "Known Devices:" header carry no device and are
                // skipped; lines matching neither pattern below are ignored without a warning.
                continue;
            }
            if (s.equals("Known Devices:")) {
                continue;
            }

            // try to identify the device
            Matcher matcherSimulator = PATTERN_SIMULATOR.matcher(s);
            // For "iPhone 5s - Simulator - iOS 8.0" the groups give name "iPhone 5s" and version
            // "8.0".
            if (matcherSimulator.matches()) {
                // it is a simulator
                String name = matcherSimulator.group(1);
                String version = matcherSimulator.group(2);
                // This output format gives no simulator identifier, so the uuid stays empty;
                // IosDeviceImpl.equals ignores the uuid for simulators anyway.
                String uuid = "";

                IosDeviceFamily family = IosDeviceFamilyUtils.getFamily(name,
                        version, true, uuid);
                // The family lookup returns ANY when it cannot classify a device; such entries are
                // only warned about and left out, so the cached list holds no ANY-family device.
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
                // Continuing here keeps a handled line from also being tested against the attached
                // pattern.
                continue;
            }

            Matcher matcherAttached = PATTERN_ATTACHED.matcher(s);
            // For "My iPhone (v7.0.4) (0123456789abcdef0123456789abcdef01234567)" the groups give
            // name "My iPhone", version "7.0.4" without the leading v, and the hex identifier as
            // uuid.
            if (matcherAttached.matches()) {
                // it is an attached device
                String name = matcherAttached.group(1);
                String version = matcherAttached.group(2);
                String uuid = matcherAttached.group(3);

                IosDeviceFamily family = IosDeviceFamilyUtils.getFamily(name,
                        version, false, uuid);
                // Same classification rule as for simulators, but with the simulator flag false
                // and the uuid taken from the line.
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
