/*
 * Filters handsets by iOS device family: a null handset always fails, a null family accepts any
 * non-null handset, and otherwise only iOS handsets pass, split by their model name.
 */
package com.obvelor.lisa.mobile.perfecto.impl.function;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSource;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

/**
 * A predicate testing the device family.
 *
 */
public class PredicateIosDeviceFamily extends PredicateImpl<PerfectoHandset> {

    private IosDeviceFamily family;

    public PredicateIosDeviceFamily(IosDeviceFamily family) {
        this.family = family;
    }

    @Override
    public boolean test(PerfectoHandset handset) {
        if (handset == null) {
            return false;
        }
        // Checked before the iOS test, so a null family also accepts handsets that are not iOS.
        if (family == null) {
            return true;
        }
        if (!PerfectoHandsetSource.IsIos.test(handset)) {
            return false;
        }

        switch (family) {
        case IPAD:
            return handset.getModel().startsWith("iPad");
        case IPHONE:
            // Any iOS model whose name does not start with "iPad" counts as an iPhone.
            return !handset.getModel().startsWith("iPad");
        case ANY:
            return true;
        default:
            return false;
        }
    }
}
