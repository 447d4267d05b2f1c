package com.ca.sv.dataset.client;

import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestExec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rows of a data set, read once, for data-driven matching: a request (as a map of column
 * name to value) matches the first row that holds the same value in each of those columns.
 */
public class DataSetClient {

    private static final Logger log = LoggerFactory.getLogger(DataSetClient.class);

    private final List<Map<String, String>> rows;

    /**
     * Reads every record of the data set (stopping at its end instead of wrapping), then restores
     * its at-end setting and resets it.
     */
    DataSetClient(TestExec testExec, DataSet dataSet) throws Exception {
        List<Map<String, String>> read = new ArrayList<Map<String, String>>();
        Map<Serializable, Serializable> state = testExec.getAllSerializableState();
        String origAtEnd = dataSet.getAtend();
        dataSet.setAtend("stop");
        try {
            for (Map<String, ?> record = dataSet.getRecord(state); record != null; record = dataSet.getRecord(state)) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (Map.Entry<String, ?> entry : record.entrySet()) {
                    row.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
                read.add(row);
            }
        } finally {
            dataSet.setAtend(origAtEnd);
            dataSet.reset();
        }
        log.debug("Read {} rows from data set {}", read.size(), dataSet.getName());
        this.rows = Collections.synchronizedList(read);
    }

    /**
     * @return the first row whose columns hold every value of the request row, or null when none
     *         does or the request row is empty
     */
    public Map<String, String> findMatchingRow(TestExec testExec, Map<String, String> requestRow) {
        if (requestRow == null || requestRow.isEmpty()) {
            return null;
        }
        synchronized (rows) {
            for (Map<String, String> row : rows) {
                boolean matches = true;
                for (Map.Entry<String, String> column : requestRow.entrySet()) {
                    if (!row.containsKey(column.getKey()) || !column.getValue().equals(row.get(column.getKey()))) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return new LinkedHashMap<String, String>(row);
                }
            }
        }
        return null;
    }

    /**
     * Drops the rows read; later lookups find nothing.
     */
    public void cleanup() {
        rows.clear();
    }
}
