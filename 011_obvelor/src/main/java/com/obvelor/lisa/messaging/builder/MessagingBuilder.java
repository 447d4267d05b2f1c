/*
 * Declares what a builder must provide to turn a recorded request/response pair, typed by M and D,
 * into test steps. It is given an asset context and dataset parameter lists. Implementations first
 * report whether they can handle the pair, then build a test case from a template, fill data-set
 * rows, and add request and response nodes to a test case.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

public  interface MessagingBuilder<M extends Object,D extends Object> {
    
    /**
     * canProcess takes the same context, info and dataset lists as the building methods but
     * returns only a boolean and throws no checked exception.
     */
    public boolean canProcess(AssetContext ctx, RequestResponseInfo<M,D> info,
                              ParameterList initialDatasetMinusHiddenData,
                              ParameterList fullDatasetMinusEmptyData);
    
    public TestNode createTestCase(AssetContext ctx, RequestResponseInfo<M,D> info,
                                   TestCase templateTestCase, ParameterList initialDatasetMinusHiddenData,
                                   ParameterList fullDatasetMinusEmptyData) throws LisaException;
    
    public boolean createDataSetRow(AssetContext ctx, RequestResponseInfo<M,D> info,
                                   ParameterList initialDatasetMinusHiddenData,
                                   ParameterList datarow) throws LisaException;

    /**
     * Request and response nodes are added by separate methods with identical parameters, each
     * given the target test case and a node name and returning a TestNode.
     */
    public TestNode addRequestNodes(AssetContext ctx, RequestResponseInfo<M,D> info,
                                   TestCase tc, String nodename, ParameterList initialDatasetMinusHiddenData,
                                   ParameterList fullDatasetMinusEmptyData) throws LisaException;

   public TestNode addResponseNodes(AssetContext ctx, RequestResponseInfo<M,D> info,
        TestCase tc, String nodename, ParameterList initialDatasetMinusHiddenData,
        ParameterList fullDatasetMinusEmptyData) throws LisaException;

}
