/*
 * Labels Perfecto handsets. The ANY handset gets a localized "any handset" message. Every other
 * handset shows model and version through its own pattern, which replaces the inherited name-based
 * text.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.ui.Messages;

import java.text.MessageFormat;

/** Provides labels for {@link PerfectoHandset}s. */
public class PerfectoHandsetLabelProvider extends DeviceLabelProvider<PerfectoHandset> {

    /**
     * Not final, so an assignment anywhere replaces the shared instance for all callers.
     */
    public static PerfectoHandsetLabelProvider INSTANCE = new PerfectoHandsetLabelProvider();

    @NonNls
    private static final String MSG_ANY_HANDSET = Messages.getString("PerfectoHandsetLabelProvider.AnyHandset");

    @NonNls
    private static final String MSG_NAME_AND_VERSION = Messages.getString("PerfectoHandsetLabelProvider.NameAndVersion");

    /** Constructor. */
    protected PerfectoHandsetLabelProvider() {}

    @Override
    public String getText(PerfectoHandset handset) {
        if (handset == null) {
            return "";
        }

        if (PerfectoHandset.ANY.equals(handset)) {
            return MSG_ANY_HANDSET;
        }

        // Unlike DeviceLabelProvider, the version is always formatted here, even when it is empty.
        return MessageFormat.format(MSG_NAME_AND_VERSION, handset.getModel(), handset.getVersion());
    }

}
