/*
 * Gives localized names for the ANDROID and IOS platforms and an empty string for null. Any other
 * value falls back to the enum's toString through the default provider.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.ui.Messages;

/** Labels for mobile platforms. */
public class PlatformLabelProvider extends DefaultLabelProvider<Platform> {

    public static final PlatformLabelProvider INSTANCE = new PlatformLabelProvider();

    /**
     * Public constant, looked up once at class initialisation and readable outside this class,
     * like MSG_IOS.
     */
    public static final String MSG_ANDROID = Messages.getString("PlatformLabelProvider.Android");

    public static final String MSG_IOS = Messages.getString("PlatformLabelProvider.Ios");

    /** Contructor; protected so that {@link #INSTANCE} is the only one. */
    protected PlatformLabelProvider() {}

    @Override
    public String getText(Platform platform) {
        if (platform == null) {
            return "";
        }
        switch (platform) {
        case ANDROID:
            return MSG_ANDROID;

        case IOS:
            return MSG_IOS;

        default:
            return super.getText(platform);
        }
    }
}
