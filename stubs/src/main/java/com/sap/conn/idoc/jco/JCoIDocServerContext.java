// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc.jco;

import com.sap.conn.jco.server.JCoServerContext;

public interface JCoIDocServerContext {

    JCoServerContext getJCoServerContext();
}
