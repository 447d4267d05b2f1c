// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco.server;

public interface JCoServerTIDHandler {

    boolean checkTID(JCoServerContext serverCtx, String tid);

    void commit(JCoServerContext serverCtx, String tid);

    void confirmTID(JCoServerContext serverCtx, String tid);

    void rollback(JCoServerContext serverCtx, String tid);
}
