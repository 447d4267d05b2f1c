/*
 * Holds one incoming call while it waits to be served: the JCo function that arrived, the request
 * built from it, and the blocking queue it came with. JcoRfcListenStep takes these apart, storing
 * the queue and the function in the test state and the request as the step's request.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.sap.conn.jco.JCoFunction;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingFunction {
    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 Example Vendor.  All rights reserved";
    
    private static final Logger log = LoggerFactory.getLogger(
        PendingFunction.class);

    /**
     * Each field is assigned only in the constructor, and no setters exist.
     */
    private BlockingQueue<JCoFunction> responseQueue;
    private JCoFunction function;
    private Request request;

    public
        PendingFunction
        (BlockingQueue<JCoFunction> responseQueue_param,
         JCoFunction function_param,
         Request request_param)
    {
        responseQueue = responseQueue_param;
        function      = function_param;
        request       = request_param;
    }

    public
        BlockingQueue<JCoFunction>
        getResponseQueue
        ()
    {
        return responseQueue;
    }

    public
        JCoFunction
        getFunction
        ()
    {
        return function;
    }

    public
        Request
        getRequest
        ()
    {
        return request;
    }

    @Override
    public
        String
        toString
        ()
    {
        // The function is written out through toXML, so its full parameter contents appear in the
        // string.
        return new StringBuilder()
            .append("PendingFunction{")
            .append("responseQueue=").append(responseQueue)
            .append(", function=").append(function.toXML())
            .append(", request=").append(request)
            .append('}').toString();
    }
}
