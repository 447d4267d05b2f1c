// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoThroughput;

public interface JCoServer {

    void start();

    void stop();

    void release();

    JCoServerState getState();

    JCoServerMonitor getMonitor();

    JCoRepository getRepository();

    void setRepository(JCoCustomRepository repository);

    int getConnectionCount();

    void setConnectionCount(int count);

    void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory);

    void setTIDHandler(JCoServerTIDHandler handler);

    JCoThroughput getThroughput();

    void setThroughput(JCoThroughput throughput);

    void addServerErrorListener(JCoServerErrorListener listener);

    void addServerExceptionListener(JCoServerExceptionListener listener);

    void addServerStateChangedListener(JCoServerStateChangedListener listener);
}
