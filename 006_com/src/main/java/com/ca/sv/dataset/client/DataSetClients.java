package com.ca.sv.dataset.client;

import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestExec;

/**
 * Makes the data set clients used for data-driven matching.
 */
public final class DataSetClients {

    private DataSetClients() {
    }

    /**
     * @throws IllegalStateException when the data set cannot be read
     */
    public static DataSetClient get(TestExec testExec, DataSet dataSet) {
        try {
            return new DataSetClient(testExec, dataSet);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the data set: " + e.getMessage(), e);
        }
    }
}
