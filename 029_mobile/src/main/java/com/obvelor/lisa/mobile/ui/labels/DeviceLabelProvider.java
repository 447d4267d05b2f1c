/*
 * Generic device label: the device name alone, or name and version merged by a localized
 * MessageFormat pattern when a version is present. Subclasses for specific device kinds reuse this
 * text after handling their own special devices.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.Device;

import java.text.MessageFormat;

/** Label provider for devices. */
public class DeviceLabelProvider<T extends Device> extends DefaultLabelProvider<T> {

    public static final DeviceLabelProvider<Device> INSTANCE = new DeviceLabelProvider<>();

    @NonNls
    private static final String MSG_NAME_AND_VERSION = Messages.getString("DeviceLabelProvider.MsgNameAndVersion");

    /** Constructor. */
    protected DeviceLabelProvider() {}

    @Override
    public String getText(T device) {
        if (device == null) {
            return "";
        }

        String name = device.getName();
        String version = device.getVersion();

        // Example: a null or empty version returns just the name. Otherwise the name and version
        // fill arguments 0 and 1 of the pattern.
        return StringUtils.isEmpty(version) ? name : MessageFormat.format(MSG_NAME_AND_VERSION, name, version);
    }

}
