package com.obvelor.lisa.testing;

import com.obvelor.util.helpers.ToStringConverter;

/**
 * Shows a suite by the path of its document, for the log of a suite cycle.
 */
public class SuiteInfoToStringConverter implements ToStringConverter {

    public static SuiteInfoToStringConverter buildSuiteInfoConverter() {
        return new SuiteInfoToStringConverter();
    }

    @Override
    public String toString(Object o) {
        if (o instanceof SuiteInfo) {
            SuiteInfo si = (SuiteInfo) o;
            return si.getSuiteDocPath() != null ? si.getSuiteDocPath() : si.getName();
        }
        return String.valueOf(o);
    }
}
