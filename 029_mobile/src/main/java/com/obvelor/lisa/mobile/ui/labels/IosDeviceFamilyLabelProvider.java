/*
 * Maps each IosDeviceFamily value to localized text, with one message each for ANY, IPAD and
 * IPHONE and an empty string for null. Any other value is logged as an error and shown as the
 * fixed text "(not supported)". An enum value without a case here still gets a visible label, and
 * the problem is recorded in the log.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.ui.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Gets labels for {@link IosDeviceFamily} enums. */
public class IosDeviceFamilyLabelProvider extends DefaultLabelProvider<IosDeviceFamily> {

    public static final IosDeviceFamilyLabelProvider INSTANCE = new IosDeviceFamilyLabelProvider();

    private static final Log LOGGER = LogFactory.getLog(IosDeviceFamilyLabelProvider.class);

    private static final String MSG_ANY = Messages.getString("IosDeviceFamilyLabelProvider.MsgAny");

    private static final String MSG_IPAD = Messages.getString("IosDeviceFamilyLabelProvider.MsgIPad");

    private static final String MSG_IPHONE = Messages.getString("IosDeviceFamilyLabelProvider.MsgIPhone");

    /** Constructor. */
    protected IosDeviceFamilyLabelProvider() {}

    @Override
    public String getText(IosDeviceFamily type) {
        if (type == null) {
            return "";
        }

        // The default branch logs instead of throwing, so rendering a list or table carries on
        // when it meets a family with no message.
        switch (type) {
        case ANY:
            return MSG_ANY;
        case IPAD:
            return MSG_IPAD;
        case IPHONE:
            return MSG_IPHONE;
        default:
            LOGGER.error(String.format("getText: received a value that is not supported: %s", type.toString()));
            return "(not supported)";
        }
    }
}
