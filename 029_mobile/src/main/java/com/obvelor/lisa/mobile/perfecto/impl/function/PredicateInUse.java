package com.obvelor.lisa.mobile.perfecto.impl.function;

import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

/**
 * A predicate testing whether a handset is in use.
 *
 */
public class PredicateInUse extends PredicateImpl<PerfectoHandset> {

    @Override
    public boolean test(PerfectoHandset t) {
        // A null handset is never reported as in use.
        return t != null && t.isInUse();
    }
}
