/*
 * Supplies JCo function templates by name, from a live destination in JcoOutboundConnector or from
 * a local map in JcoPlayback.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.obvelor.lisa.annotations.NonNls;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;

public interface JcoTemplateProvider {
    @NonNls
    String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

    JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;
}
