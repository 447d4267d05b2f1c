// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoThroughput;

/** Counts nothing: no call passes through the stand-in. */
public class DefaultThroughput implements JCoThroughput {

    public long getHandleRequestTime() {
        return 0;
    }

    public long getNumCalls() {
        return 0;
    }

    public long getNumReceivedBytes() {
        return 0;
    }

    public long getNumSentBytes() {
        return 0;
    }

    public long getTotalTime() {
        return 0;
    }
}
