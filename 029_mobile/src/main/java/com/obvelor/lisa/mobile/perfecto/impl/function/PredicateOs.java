/*
 * Accepts a non-null handset whose OS string matches the one fixed at construction, compared
 * through StringUtils.equal; a null handset always fails the test.
 */
package com.obvelor.lisa.mobile.perfecto.impl.function;

import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

public class PredicateOs extends PredicateImpl<PerfectoHandset> {

    private String os;

    public PredicateOs(String os) {
        this.os = os;
    }

    @Override
    public boolean test(PerfectoHandset t) {
        return t != null && StringUtils.equal(os, t.getOs());
    }
}
