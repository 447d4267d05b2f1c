/*
 * Shows an AndroidSdkVersion as its name, or an empty string for null. The single shared INSTANCE
 * is also used for the Android device labels.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.mobile.android.AndroidSdkVersion;

/** Label provider for {@link AndroidSdkVersion}s. */
public class AndroidSdkVersionLabelProvider extends DefaultLabelProvider<AndroidSdkVersion> {

    public static final AndroidSdkVersionLabelProvider INSTANCE = new AndroidSdkVersionLabelProvider();

    /** Constructor. */
    protected AndroidSdkVersionLabelProvider() {}

    @Override
    public String getText(AndroidSdkVersion version) {
        if (version == null) {
            return "";
        }

        // If getName returns null, %s formats it as the text "null".
        return String.format("%s", version.getName());
    }
}
