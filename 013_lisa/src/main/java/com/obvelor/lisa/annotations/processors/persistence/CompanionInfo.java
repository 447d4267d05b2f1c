package com.obvelor.lisa.annotations.processors.persistence;

/**
 * Bean to represent the info from an {@link com.obvelor.lisa.test.CompanionClass}
 * annotation.
 */
public class CompanionInfo extends TestObjectInfo {
    public CompanionInfo() {
        super();
    }

    /**
     * Copy constructor; TestObjectInfo copies the shared fields, and this class adds none of its
     * own.
     */
    public CompanionInfo(CompanionInfo other) {
        super(other);
    }
}
