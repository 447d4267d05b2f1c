/*
 * Labels Testdroid handsets. The ANY handset gets a localized message. Every other handset shows
 * its display name and version through a pattern, which replaces the inherited name-based text.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.ui.Messages;

import java.text.MessageFormat;

/** Provides labels for {@link TestdroidHandset}s. */
public class TestdroidHandsetLabelProvider extends DeviceLabelProvider<TestdroidHandset> {

    /**
     * Not final, so an assignment anywhere replaces the shared instance for all callers.
     */
    public static TestdroidHandsetLabelProvider INSTANCE = new TestdroidHandsetLabelProvider();

    @NonNls
    private static final String MSG_ANY_HANDSET = Messages.getString("TestdroidHandsetLabelProvider.AnyHandset");

    @NonNls
    private static final String MSG_NAME_AND_MODEL = Messages.getString("TestdroidHandsetLabelProvider.NameAndModel");

    /** Constructor. */
    protected TestdroidHandsetLabelProvider() {}

    @Override
    public String getText(TestdroidHandset handset) {
        if (handset == null) {
            return "";
        }

        if (TestdroidHandset.ANY.equals(handset)) {
            return MSG_ANY_HANDSET;
        }

        // The display name and version fill arguments 0 and 1 even when the version is empty.
        // MessageFormat prints a null argument as "null".
        return MessageFormat.format(MSG_NAME_AND_MODEL, handset.getDisplayName(), handset.getVersion());
    }

}
