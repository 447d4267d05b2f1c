/*
 * Labels iOS devices. The "any" device gets a text that depends on the target of the asset data
 * passed at construction. All other devices get the generic name-and-version text from
 * DeviceLabelProvider.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.mobile.assets.model.MobileAssetData;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceUtils;
import com.obvelor.lisa.mobile.ui.Messages;

/** Label text renderer for {@link IosDevice} instances. */
public class IosDeviceLabelProvider extends DeviceLabelProvider<IosDevice> {

    private static final String MSG_ANY_ATTACHED = Messages.getString("IosDeviceLabelProvider.MsgAnyAttachedDevice");

    private static final String MSG_ANY_SIMULATOR = Messages.getString("IosDeviceLabelProvider.MsgAnySimulator");

    /**
     * May be null. The "any" device is then labelled like every other device.
     */
    private MobileAssetData data;

    /** Constructor. */
    public IosDeviceLabelProvider(MobileAssetData data) {
        super();

        this.data = data;
    }

    @Override
    public String getText(IosDevice device) {
        if (device == null) {
            return "";
        }

        if (IosDeviceUtils.isAny(device) && (data != null)) {
            // Only SIMULATOR and ATTACHED_DEVICE have their own message; other targets fall
            // through to the generic text. A null target makes this switch throw
            // NullPointerException.
            switch (data.getTarget()) {
            case SIMULATOR:
                return MSG_ANY_SIMULATOR;
            case ATTACHED_DEVICE:
                return MSG_ANY_ATTACHED;
            default:
                // do nothing
            }
        }

        return super.getText(device);
    }
}
