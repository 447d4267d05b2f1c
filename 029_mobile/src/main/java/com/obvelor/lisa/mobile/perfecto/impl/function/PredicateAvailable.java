package com.obvelor.lisa.mobile.perfecto.impl.function;

import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

/**
 * A predicate testing whether a handset is available.
 *
 */
public class PredicateAvailable extends PredicateImpl<PerfectoHandset>  {

    @Override
    public boolean test(PerfectoHandset t) {
        // A null handset never counts as available; no call is made on it.
        return t != null && t.isAvailable();
    }
}
