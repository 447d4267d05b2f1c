// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco;

public interface JCoRepository {

    JCoFunction getFunction(String name) throws JCoException;

    JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException;

    JCoRecordMetaData getStructureDefinition(String name) throws JCoException;

    String[] getCachedFunctionTemplateNames();
}
