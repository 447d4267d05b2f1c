/*
 * Matches handsets against an iOS device family fixed at construction, telling iPad from iPhone by
 * the model name prefix.
 */
package com.obvelor.lisa.mobile.testdroid.impl.function;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

public class PredicateIosDeviceFamily extends PredicateImpl<TestdroidHandset> {

    private IosDeviceFamily family;

    public PredicateIosDeviceFamily(IosDeviceFamily family) {
        this.family = family;
    }

    @Override
    public boolean test(TestdroidHandset t) {
        if(t == null){
            return false;
        }

        // A null family accepts every non-null handset, including non-iOS ones, because this check
        // comes before the iOS test.
        if(family == null){
            return true;
        }

        if(!TestdroidHandsetSource.IsIos.test(t)){
            return false;
        }

        // Any iOS model not starting with "iPad" counts as IPHONE, and ANY accepts all iOS
        // handsets.
        switch (family){
            case IPAD:
                return t.getModel().startsWith("iPad");
            case IPHONE:
                return !t.getModel().startsWith("iPad");
            case ANY:
                return true;
            default:
                return false;
        }
    }
}
