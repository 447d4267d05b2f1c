/*
 * Shared selection logic for iOS device sources; the concrete sources load the device list, and
 * this class narrows and ranks it. filter keeps devices matching the requested simulator mode,
 * family (null or ANY accepts all) and minimum iOS version. The criteria-based find runs filter,
 * drops devices whose names are on the hidden list, sorts the rest by a fixed preference list and
 * then alphabetically, and returns the first. Both static name lists are filled once at class
 * initialization and shared by all instances.
 */
package com.obvelor.lisa.mobile.ios.devices.impl;

import com.obvelor.lisa.annotations.TempFix;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.ios.IosVersion;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceSource;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.impl.FunctionImpl;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class IosDeviceSourceImpl extends SourceImpl<IosDevice> implements IosDeviceSource {

    // TODO remove me
    private static final List<String> order = new ArrayList<String>();
    /**
     * Names in this list are dropped by the criteria-based find but not by filter, so callers of
     * filter still see them.
     */
    private static final List<String> remove = new ArrayList<String>();
    static {
        // the order in which the various device should be considered
        // (first matches first)
        order.add("iPhone 6");
        // Each name's position in this list is its rank in getOrder: with "iPhone 6" first, the
        // four names get ranks 0 to 3, and lower ranks are picked first by find.
        order.add("iPhone 6 Plus");
        order.add("iPhone 5s");
        order.add("iPhone 5");

        remove.add("iPhone 4s");
    }

    @Override
    public List<IosDevice> filter(final List<IosDevice> source,
            final IosDeviceFamily defaultFamily, final boolean defaultSimulator,
            final IosVersion defaultVersion) {
        // sanity check
        if (source == null || source.size() == 0) {
            // no input data
            warn("filter: the list of devices is empty");
            // Empty or null input yields an immutable empty list and a warning instead of an
            // exception.
            return Collections.emptyList();
        }

        // otherwise filter it using the matches
        IosDeviceFamily desiredFamily = (defaultFamily == null) ? IosDeviceFamily.ANY
                : defaultFamily;

        // Each device is checked for mode, then family, then version; the first failing check logs
        // a message and skips the device.
        List<IosDevice> result = new ArrayList<IosDevice>();
        for (IosDevice device : source) {
            // first check the simulator / attached device mode
            if (defaultSimulator != device.isSimulator()) {
                debug(String.format("filter: skipping %s, not %s",
                        device.getName(), defaultSimulator ? "a simulator"
                                : "an attached device"));
                continue;
            }

            // check the family, unless any family is accepted
            if (desiredFamily != IosDeviceFamily.ANY) {
                // does the family match the one we are looking for?
                if (desiredFamily != device.getFamily()) {
                    debug(String
                            .format("filter: skipping %s, the device family %s does not matche the requested family %s",
                                    device.getName(), device.getFamily(),
                                    desiredFamily));
                    continue;
                }
            }
            // A null minimum disables the version check. Otherwise the version string is mapped
            // through IosVersion.byName and compared by code. An unrecognised string maps to null
            // and the device is dropped, while a device whose code equals the minimum's is kept.
            if (defaultVersion != null) {
                IosVersion deviceVersion = IosVersion.byName(device.getVersion());
                if (deviceVersion == null || deviceVersion.getCode() < defaultVersion.getCode()) {
                    warn(String.format("filter: skipping %s, device version %s is lower than requested version %s",
                            device.getName(),
                            deviceVersion == null ? device.getVersion() : deviceVersion.getName(),
                            defaultVersion.getName()));
                    continue;
                }
            }
            
            // this device is taken into account
            result.add(device);
        }

        // ok
        return Collections.unmodifiableList(result);
    }

    /**
     * Thin wrapper over SourceImpl.find that only adds debug logging around the pattern lookup.
     */
    @Override
    @Deprecated
    public IosDevice find(List<IosDevice> source, IosDevice pattern) {
        debug("find: begin");

        debug(String.format("find: looking for %s", pattern));
        // delegate to the base
        IosDevice result = super.find(source, pattern);

        debug(String.format("find: returning %s", result));
        debug("find: end");
        return result;
    }

    @Override
    @TempFix(dueDate = "01/01/16", author = "devuser01")
    public IosDevice find(List<IosDevice> source,
            IosDeviceFamily defaultFamily, boolean defaultSimulator,
            IosVersion defaultVersion) {
        // Reusing filter means a null or empty source ends up returning null here after filter's
        // warning.
        List<IosDevice> result = filter(source, defaultFamily, defaultSimulator,
                defaultVersion);

        // remove the hidden devices
        result = ObjectUtils.filter(result, new FunctionImpl<IosDevice, Boolean>() {

            @Override
            public Boolean apply(IosDevice in) {
                // Null entries and devices with a null name are excluded, together with hidden
                // names, because isRemoved treats a null name as hidden.
                if (in == null) {
                    return false;
                }
                if (isRemoved(in.getName())) {
                    return false;
                }
                return true;
            }

        });
        // TODO remove me

        // sort by the preferred order
        result = new ArrayList<IosDevice>(result);
        // Sorting works on a fresh ArrayList copy, so the list returned by the filtering steps is
        // never reordered in place.
        Collections.sort(result, new Comparator<IosDevice>() {

            @Override
            public int compare(IosDevice o1, IosDevice o2) {

                // sanity check
                if (o1 == null && o2 == null) {
                    return 0;
                }
                // Nulls sort before real devices.
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return +1;
                }

                // compare the order
                int order = getOrder(o1.getName()) - getOrder(o2.getName());
                // Ranks are 0 to 3 or Integer.MAX_VALUE, so the subtraction cannot overflow.
                // "iPhone 5" (3) against "iPhone 6" (0) gives 3, putting iPhone 6 first, and an
                // unlisted name against "iPhone 6" gives Integer.MAX_VALUE. Equal ranks, including
                // two unlisted names, fall back to alphabetical order.
                if (order == 0) {
                    // do an alphabetical compare
                    order = StringUtils.compare(o1.getName(), o2.getName());
                }
                return order;
            }
        });

        // The best-ranked remaining device is returned, or null when filtering left nothing.
        return (result.size() == 0) ? null : result.get(0);
    }

    /**
     * Maps a name to its index in the preference list; null or unlisted names get
     * Integer.MAX_VALUE so they sort after every listed one.
     */
    @TempFix(dueDate = "01/01/16", author = "devuser01")
    private int getOrder(final String deviceName) {
        // sanity check
        if (deviceName == null) {
            return Integer.MAX_VALUE;
        }

        // get the index
        int index = order.indexOf(deviceName);

        // done
        return (index < 0) ? Integer.MAX_VALUE : index;
    }

    /**
     * A null name counts as hidden, so nameless devices can never be chosen by the criteria-based
     * find.
     */
    @TempFix(dueDate = "01/01/16", author = "devuser01")
    private boolean isRemoved(final String deviceName) {
        // sanity check
        if (deviceName == null) {
            return true;
        }

        // is the device hidden?
        return remove.contains(deviceName);
    }
}
