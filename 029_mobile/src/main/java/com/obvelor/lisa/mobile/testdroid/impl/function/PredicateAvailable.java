/*
 * Accepts a handset only when it is non-null and reports itself available, so null input fails
 * instead of throwing.
 */
package com.obvelor.lisa.mobile.testdroid.impl.function;

import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

public class PredicateAvailable extends PredicateImpl<TestdroidHandset> {

    @Override
    public boolean test(TestdroidHandset handset) {
        return handset != null && handset.isAvailable();
    }
}
