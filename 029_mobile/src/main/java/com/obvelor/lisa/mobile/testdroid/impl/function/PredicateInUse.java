/*
 * Accepts only a non-null handset that reports itself in use, so null input yields false rather
 * than an exception.
 */
package com.obvelor.lisa.mobile.testdroid.impl.function;

import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

public class PredicateInUse extends PredicateImpl<TestdroidHandset>{

    @Override
    public boolean test(TestdroidHandset handset) {
        return handset != null && handset.isInUse();
    }

}
