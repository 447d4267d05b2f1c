/*
 * Maps each asset Target to a localized name for display. ATTACHED_DEVICE, SIMULATOR, EMULATOR,
 * SAUCELABS, APPURIFY, PERFECTO_MOBILE and TESTDROID each have their own message. Null gives an
 * empty string, and any other value gives the fixed text "(not supported)". All seven messages are
 * looked up once, when the class initialises.
 */
package com.obvelor.lisa.mobile.ui.labels;

import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.ui.Messages;

/** Provides labels from {@link Target}s so that they can be shown to users. */
public class TargetLabelProvider extends DefaultLabelProvider<Target> {

    public static final TargetLabelProvider INSTANCE = new TargetLabelProvider();

    private static final String MSG_TARGET_APPURIFY = Messages.getString("TargetLabelProvider.Appurify");

    private static final String MSG_TARGET_ATTACHED_DEVICE = Messages.getString("TargetLabelProvider.AttachedDevice");

    private static final String MSG_TARGET_EMULATOR = Messages.getString("TargetLabelProvider.Emulator");

    private static final String MSG_TARGET_TESTDROID = Messages.getString("TargetLabelProvider.Testdroid");

    private static final String MSG_TARGET_PERFECTO_MOBILE = Messages.getString("TargetLabelProvider.PerfectoMobile");

    private static final String MSG_TARGET_SAUCELABS = Messages.getString("TargetLabelProvider.SauceLabs");

    private static final String MSG_TARGET_SIMULATOR = Messages.getString("TargetLabelProvider.Simulator");

    /** Protected because {@link #INSTANCE} is the only instance. */
    protected TargetLabelProvider() {}

    @Override
    public String getText(Target target) {
        if (target == null) {
            return "";
        }
        // Unlike DefaultLabelProvider, the default branch does not fall back to toString. A Target
        // value with no case shows "(not supported)" instead of its constant name. Each new target
        // therefore needs both a message field and a case here.
        switch (target) {
        case ATTACHED_DEVICE:
            return MSG_TARGET_ATTACHED_DEVICE;

        case SIMULATOR:
            return MSG_TARGET_SIMULATOR;

        case EMULATOR:
            return MSG_TARGET_EMULATOR;

        case SAUCELABS:
            return MSG_TARGET_SAUCELABS;

        case APPURIFY:
            return MSG_TARGET_APPURIFY;

        case PERFECTO_MOBILE:
            return MSG_TARGET_PERFECTO_MOBILE;

        case TESTDROID:
            return MSG_TARGET_TESTDROID;

        default:
            return "(not supported)";
        }
    }
}
