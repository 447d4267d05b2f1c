/*
 * Names a mobile asset for display. It uses the asset's own name when set and a localized generic
 * mobile session text when the name is empty. A null asset gives an empty string.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.utils.StringUtils;

/** Renders a Mobile Asset. */
public class AssetInfoLabelProvider extends DefaultLabelProvider<AssetInfo> {

    public static final AssetInfoLabelProvider INSTANCE = new AssetInfoLabelProvider();

    private static final String MSG_MOBILE_SESSION = Messages.getString("mobile.appium.GenericMobileSession.class");

    /** Protected so {@link #INSTANCE} is the only instance. */
    protected AssetInfoLabelProvider() {
        super();
    }

    @Override
    public String getText(AssetInfo assetInfo) {
        if (assetInfo == null) {
            return "";
        }

        String name = assetInfo.getName();

        // The fallback makes an unnamed asset still show a non-blank label, instead of an empty
        // entry.
        if (StringUtils.isEmpty(name)) {
            return MSG_MOBILE_SESSION;
        }
        return name;
    }

}
