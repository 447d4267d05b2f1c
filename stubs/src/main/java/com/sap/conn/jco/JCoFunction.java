// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco;

public interface JCoFunction {

    String getName();

    JCoFunctionTemplate getFunctionTemplate();

    JCoParameterList getImportParameterList();

    JCoParameterList getExportParameterList();

    JCoParameterList getChangingParameterList();

    JCoParameterList getTableParameterList();

    void execute(JCoDestination destination) throws JCoException;

    String toXML();
}
