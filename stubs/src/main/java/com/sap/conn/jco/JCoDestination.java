// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco;

public interface JCoDestination {

    JCoRepository getRepository() throws JCoException;

    JCoAttributes getAttributes() throws JCoException;

    void ping() throws JCoException;

    boolean isValid();

    String createTID() throws JCoException;

    void confirmTID(String tid) throws JCoException;

    int getPoolCapacity();

    JCoThroughput getThroughput();

    void setThroughput(JCoThroughput throughput);
}
