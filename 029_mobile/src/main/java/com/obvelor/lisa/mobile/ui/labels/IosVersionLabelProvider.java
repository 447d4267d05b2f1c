/*
 * Shows an IosVersion as its name, or an empty string for null, through the single shared
 * INSTANCE.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.mobile.ios.IosVersion;

/** Provider for {@link IosVersion}s. */
public class IosVersionLabelProvider extends DefaultLabelProvider<IosVersion> {

    public static final IosVersionLabelProvider INSTANCE = new IosVersionLabelProvider();

    /** Constructor. */
    protected IosVersionLabelProvider() {
        super();
    }

    @Override
    public String getText(IosVersion version) {
        if (version == null) {
            return "";
        }

        // Unlike the Android SDK provider, a null name is returned here as null, not as "null".
        return version.getName();
    }
}
