package com.obvelor.lisa.annotations.processors.persistence;

/**
 * Bean to represent the info from an {@link com.obvelor.lisa.api.annotations.asset.assertion.AssertionClass}
 * annotation.
 */
public class AssertionInfo extends TestObjectInfo {
    public AssertionInfo() {
        super();
    }

    /**
     * Copy constructor; all copying of fields is left to the TestObjectInfo copy constructor.
     */
    public AssertionInfo(AssertionInfo other) {
        super(other);
    }
}
