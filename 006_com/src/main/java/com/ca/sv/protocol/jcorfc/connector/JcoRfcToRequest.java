/*
 * Converts an incoming JCo function into a Request whose body is the function's XML, with parsed
 * arguments and an operation name taken from that XML.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLRequestParser;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerContext;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class JcoRfcToRequest {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoRfcToRequest.class);

    public static Request format(JCoServerContext serverContext, JCoFunction function) {
        Request request = new Request();
        request.setBody(function.toXML());
        request.setBinary(false);
        XMLRequestParser parser = XMLParserUtils.getDefaultXMLRequestParser(request);
        try {
            // On a parse error the failure is only logged. The request is still returned with its
            // body, but without parsed results or an operation.
            parser.parseXml().saveResultsToRequest();
            request.setOperation(parser.getOperationNameFromXML());
        } catch (IOException | SAXException e) {
            log.error("Error parsing JCo function in request; xml = " + function.toXML(), e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Converted JCoFunction {} into Request {}", function.toXML(), request);
        }
        return request;
    }

}
