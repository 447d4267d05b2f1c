/*
 * Accepts non-null handsets whose OS string equals the one given at construction, ignoring case;
 * how a null OS compares is left to StringUtils.equalIgnoreCase.
 */
package com.obvelor.lisa.mobile.testdroid.impl.function;

import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

public class PredicateOs extends PredicateImpl<TestdroidHandset> {

    private String os;

    public PredicateOs(String os) {
        this.os = os;
    }

    @Override
    public boolean test(TestdroidHandset t) {
        return t != null && StringUtils.equalIgnoreCase(os, t.getOs());
    }
}
