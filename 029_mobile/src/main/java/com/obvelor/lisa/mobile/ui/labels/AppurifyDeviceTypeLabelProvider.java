/*
 * Gives display text for Appurify device types: empty for null, a localized message for the ANY
 * type, and otherwise the type's own name.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.ui.Messages;

/** Provides label texts for Appurify device types. */
public class AppurifyDeviceTypeLabelProvider extends DefaultLabelProvider<AppurifyDeviceType> {

    public static final AppurifyDeviceTypeLabelProvider INSTANCE = new AppurifyDeviceTypeLabelProvider();

    private static final String MSG_ANY_DEVICE_TYPE = Messages.getString("AppurifyDeviceTypeLabelProvider.AnyCompatibleDevice");

    /** Contructor protected so {@link #INSTANCE} is the only instance. */
    protected AppurifyDeviceTypeLabelProvider() {}

    @Override
    public String getText(AppurifyDeviceType device) {
        if (device == null) {
            return "";
        }
        // ANY is matched by reference with ==, so only that very object gets the localized
        // message. Every other non-null type shows getName.
        return device == AppurifyDeviceType.ANY ? MSG_ANY_DEVICE_TYPE : device.getName();
    }
}
