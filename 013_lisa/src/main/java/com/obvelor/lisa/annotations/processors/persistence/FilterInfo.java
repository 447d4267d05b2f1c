package com.obvelor.lisa.annotations.processors.persistence;

/**
 * Bean to represent the info from an {@link com.obvelor.lisa.api.annotations.asset.assertion.FilterClass}
 * annotation.
 */
public class FilterInfo extends TestObjectInfo {
    public FilterInfo() {
        super();
    }

    /**
     * Copy constructor; the shared fields are copied by TestObjectInfo, and this class adds none
     * of its own.
     */
    public FilterInfo(FilterInfo other) {
        super(other);
    }
}
