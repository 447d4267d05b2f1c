// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco;

public interface JCoThroughput {

    long getHandleRequestTime();

    long getNumCalls();

    long getNumReceivedBytes();

    long getNumSentBytes();

    long getTotalTime();
}
