/*
 * Accepts a non-null handset whose mode string matches the one fixed at construction, compared
 * through StringUtils.equal; a null handset always fails.
 */
package com.obvelor.lisa.mobile.perfecto.impl.function;

import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

public class PredicateMode extends PredicateImpl<PerfectoHandset> {

    private String mode;

    public PredicateMode(String mode) {
        this.mode = mode;
    }

    @Override
    public boolean test(PerfectoHandset t) {
        return t != null && StringUtils.equal(mode, t.getMode());
    }
}
