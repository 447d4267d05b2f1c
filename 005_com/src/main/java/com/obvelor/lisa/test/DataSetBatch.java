/*
 * Declares batch access to a data set: records by offset and limit, keyed by column name or by
 * column index, an explicit initialize, and single-record lookup by query.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * A Data set that returns more than one record at a time
 */
public interface DataSetBatch {
	/**
	 * Passing this as recordKey selects keys that are column positions instead of column names.
	 */
	public static final String COLUMN_NUMBER = "columnNumber";
    @NonNls public static final String copyrightNotice = "Copyright 2015 Example Corp.  All rights reserved";
	public Iterable<Map<String, ? extends Object>> getRecords(Map<Serializable, Serializable> testState, int offset, int limit)
	throws RemoteException, TestRunException;
	public Iterable<Map<?, ?>> getRecords(Map<Serializable, Serializable> testState, int offset, int limit,String recordKey)
	throws RemoteException, TestRunException;
    public void initialize() throws Exception;
    public Map<String, ? extends Object> executeQuery(Map<Serializable, Serializable> testState, String query)
        throws RemoteException, TestRunException;

}
