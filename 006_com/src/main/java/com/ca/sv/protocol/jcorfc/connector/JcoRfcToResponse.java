/*
 * Moves data between JCo functions and playback responses through one shared XStream instance.
 * format serializes a whole function into a text Response. updateFunctionFromResponse reads a
 * response body back into a function and copies its parameter lists into the live call.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.transactions.wrappers.sap.JCoFunctionTemplate;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.xstream.XStream;
import com.obvelor.lisa.xstream.converters.sap.SAPJCoConverter;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoRfcToResponse {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoRfcToResponse.class);


    /**
     * One instance serves both format and updateFunctionFromResponse.
     */
    private static final XStream xstream = new XStream();

    public static Response format(JCoServerContext context, JCoFunction function) {
        Response response = new Response();
        response.setBody(convertToXML(function));
        response.setBinary(false);
        if (log.isDebugEnabled()) {
            log.debug("Converted JCoFunction {} into Response {}", function.toXML(), response);
        }
        return response;
    }


    private static String convertToXML(JCoFunction function) {
        return xstream.toXML(function);
    }

    public static void updateFunctionFromResponse(JCoFunction function, TransientResponse response, TestExec testExec) {
        if (log.isDebugEnabled()) {
            log.debug("Before update: function is {}", function.toXML());
        }
        // The converter's current template must be set before fromXML runs on the next line.
        // JCoFunctionTemplate here is the wrapper type imported above, built from the live
        // function's template.
        SAPJCoConverter.setCurrentFunctionTemplate(new JCoFunctionTemplate(function.getFunctionTemplate()));
        // The body first passes through testExec.parseInState, and the result is then cast to
        // JCoFunction.
        JCoFunction deserialized = (JCoFunction) xstream.fromXML(testExec.parseInState(response.getBodyAsString()));
        // Each of the four lists is copied only when both the live function and the deserialized
        // one have it; a list missing on either side is left unchanged.
        if (function.getChangingParameterList()!= null && deserialized.getChangingParameterList()!=null) {
            function.getChangingParameterList().copyFrom(deserialized.getChangingParameterList());
        }
        if (function.getTableParameterList() != null && deserialized.getTableParameterList()!=null) {
            function.getTableParameterList().copyFrom(deserialized.getTableParameterList());
        }
        if (function.getExportParameterList()!= null && deserialized.getExportParameterList()!=null) {
            function.getExportParameterList().copyFrom(deserialized.getExportParameterList());
        }
        if (function.getImportParameterList()!= null && deserialized.getImportParameterList()!=null) {
            function.getImportParameterList().copyFrom(deserialized.getImportParameterList());
        }
        if (log.isDebugEnabled()) {
            log.debug("Converted response {} into JCoFunction {}", response, deserialized.toXML());
            log.debug("After update: function is {}", function.toXML());
        }
    }
}
