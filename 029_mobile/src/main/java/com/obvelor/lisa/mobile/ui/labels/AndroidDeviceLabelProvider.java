/*
 * Builds Swing labels for Android devices. The icon is chosen from the device's product string.
 * The text is either a fixed message for one of the three ANY constants of AndroidDeviceSource, or
 * the device name, optionally joined with a version label. The two shared instances differ only in
 * whether the version is shown. A version string is resolved through AndroidSdkVersion.byName and
 * rendered by AndroidSdkVersionLabelProvider. Icons and messages are loaded once, into static
 * fields, when the class initialises.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.android.AndroidSdkVersion;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Label provider for {@link AndroidDevice}s. */
public class AndroidDeviceLabelProvider extends DeviceLabelProvider<AndroidDevice> {

    @NonNls
    private static final ImageIcon ICON_APPIUM = new ImageIcon(AndroidDeviceLabelProvider.class.getResource("/com/obvelor/lisa/mobile/resources/appium_icon_16x16.png"));

    @NonNls
    private static final ImageIcon ICON_GENYMOTION = new ImageIcon(AndroidDeviceLabelProvider.class.getResource("/com/obvelor/lisa/mobile/resources/genymotion_16x16.png"));

    @NonNls
    private static final ImageIcon ICON_GENYMOTION_DISABLED = new ImageIcon(AndroidDeviceLabelProvider.class.getResource("/com/obvelor/lisa/mobile/resources/genymotion_disabled_16x16.png"));

    @NonNls
    private static final ImageIcon ICON_SDK = new ImageIcon(AndroidDeviceLabelProvider.class.getResource("/com/obvelor/lisa/mobile/resources/android_16x16.png"));

    @NonNls
    private static final ImageIcon ICON_SDK_DISABLED = new ImageIcon(AndroidDeviceLabelProvider.class.getResource("/com/obvelor/lisa/mobile/resources/android_disabled_16x16.png"));

    /**
     * Shared instance whose text is the bare device name, even when a version is known.
     */
    public static final AndroidDeviceLabelProvider INSTANCE_WITH_NO_VERSION = new AndroidDeviceLabelProvider(false);

    public static final AndroidDeviceLabelProvider INSTANCE_WITH_VERSION = new AndroidDeviceLabelProvider(true);

    private static final String MSG_ANY_AVAILABLE_AVD = Messages.getString("AndroidDeviceLabelProvider.Any");

    private static final String MSG_ANY_AVAILABLE_GENYMOTION_AVD = Messages.getString("AndroidDeviceLabelProvider.AnyGenymotion");

    private static final String MSG_ANY_AVAILABLE_SDK_AVD = Messages.getString("AndroidDeviceLabelProvider.AnySDK");

    private static final String MSG_NAME_AND_VERSION = Messages.getString("AndroidDeviceLabelProvider.Name");

    /**
     * Set only by the constructor. When false, getText returns the name without the version.
     */
    private boolean showVersion = true;

    /** Constructor. */
    protected AndroidDeviceLabelProvider(boolean showVersion) {
        this.showVersion = showVersion;
    }

    @Override
    public Icon getIcon(AndroidDevice device) {
        // A null device or product gives no icon. The product check also keeps the string switch
        // below from throwing NullPointerException.
        if ((device == null) || (device.getProduct() == null)) {
            return null;
        }

        // Example: product "sdk_x86" gives ICON_SDK, unless the device equals ANY_SDK, which gets
        // the disabled icon. A product not listed, such as "", falls through to the Appium icon.
        switch (device.getProduct()) {
        case "vbox86p":
            return AndroidDeviceSource.ANY_GENYMOTION.equals(device) ? ICON_GENYMOTION_DISABLED : ICON_GENYMOTION;
        case "sdk":
        case "sdk_x86":
            return AndroidDeviceSource.ANY_SDK.equals(device) ? ICON_SDK_DISABLED : ICON_SDK;
        }

        return ICON_APPIUM;
    }

    @Override
    public String getText(AndroidDevice device) {
        if (device == null) {
            return "";
        }
        // The ANY checks come before the name and version are read, so these devices always show
        // their fixed message.
        if (AndroidDeviceSource.ANY_SDK.equals(device)) {
            return MSG_ANY_AVAILABLE_SDK_AVD;
        }
        if (AndroidDeviceSource.ANY_GENYMOTION.equals(device)) {
            return MSG_ANY_AVAILABLE_GENYMOTION_AVD;
        }
        if (AndroidDeviceSource.ANY.equals(device)) {
            return MSG_ANY_AVAILABLE_AVD;
        }

        String name = device.getName();
        String version = device.getVersion();

        // Example: with showVersion true and a non-empty version, the name and the SDK version
        // label fill arguments 0 and 1 of the message pattern. If byName yields null, the SDK
        // provider turns it into an empty string.
        if (showVersion && !StringUtils.isEmpty(version)) {
            AndroidSdkVersion sdkVersion = AndroidSdkVersion.byName(version);
            return MessageFormat.format(MSG_NAME_AND_VERSION, name, AndroidSdkVersionLabelProvider.INSTANCE.getText(sdkVersion));
        }

        return name;
    }
}
