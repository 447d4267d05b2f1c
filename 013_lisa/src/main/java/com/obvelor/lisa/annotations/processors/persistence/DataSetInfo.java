package com.obvelor.lisa.annotations.processors.persistence;

/**
 * Bean to represent the info from an {@link com.obvelor.lisa.api.annotations.data.DataSetClass} annotation.
 */
public class DataSetInfo extends TestObjectInfo {
    public DataSetInfo() {
    }

    /**
     * Copy constructor; the TestObjectInfo copy constructor does all the work, since no fields are
     * declared here.
     */
    public DataSetInfo(DataSetInfo other) {
        super(other);
    }
}
