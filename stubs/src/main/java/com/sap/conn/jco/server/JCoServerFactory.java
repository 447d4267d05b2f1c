// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.DefaultThroughput;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Servers come from the registered ServerDataProvider. No SAP gateway can be reached through this
 * stand-in: a started server reports the error to its error listeners and ends DEAD.
 */
public class JCoServerFactory {

    public static JCoServer getServer(String name) throws JCoException {
        Properties props = Environment.getServerProperties(name);
        if (props == null) {
            throw new JCoException("Server " + name + " is not configured");
        }
        return new Server(name, props);
    }

    public static class Server implements JCoServer, JCoServerMonitor {
        private final String name;
        private volatile JCoServerState state = JCoServerState.STOPPED;
        private JCoRepository repository;
        private int connectionCount;
        private JCoThroughput throughput = new DefaultThroughput();
        private final List<JCoServerErrorListener> errorListeners = new CopyOnWriteArrayList<JCoServerErrorListener>();
        private final List<JCoServerExceptionListener> exceptionListeners = new CopyOnWriteArrayList<JCoServerExceptionListener>();
        private final List<JCoServerStateChangedListener> stateListeners = new CopyOnWriteArrayList<JCoServerStateChangedListener>();

        protected Server(String name, Properties props) {
            this.name = name;
            this.connectionCount = Integer.parseInt(props.getProperty("jco.server.connection_count", "1").trim());
        }

        private void setState(JCoServerState newState) {
            JCoServerState old = state;
            state = newState;
            for (JCoServerStateChangedListener l : stateListeners) {
                l.serverStateChangeOccurred(this, old, newState);
            }
        }

        public void start() {
            setState(JCoServerState.STARTED);
            Error error = new NoClassDefFoundError("The SAP Java Connector library is not present: server " + name + " cannot reach its gateway");
            for (JCoServerErrorListener l : errorListeners) {
                l.serverErrorOccurred(this, null, null, error);
            }
            setState(JCoServerState.DEAD);
        }

        public void stop() {
            setState(JCoServerState.STOPPED);
        }

        public void release() {
            stop();
        }

        public JCoServerState getState() {
            return state;
        }

        public JCoServerMonitor getMonitor() {
            return this;
        }

        public JCoRepository getRepository() {
            return repository;
        }

        public void setRepository(JCoCustomRepository repository) {
            this.repository = repository;
        }

        public int getConnectionCount() {
            return connectionCount;
        }

        public void setConnectionCount(int count) {
            connectionCount = count;
        }

        public void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory) {
        }

        public void setTIDHandler(JCoServerTIDHandler handler) {
        }

        public JCoThroughput getThroughput() {
            return throughput;
        }

        public void setThroughput(JCoThroughput throughput) {
            this.throughput = throughput;
        }

        public void addServerErrorListener(JCoServerErrorListener listener) {
            errorListeners.add(listener);
        }

        public void addServerExceptionListener(JCoServerExceptionListener listener) {
            exceptionListeners.add(listener);
        }

        public void addServerStateChangedListener(JCoServerStateChangedListener listener) {
            stateListeners.add(listener);
        }

        public String toString() {
            return name;
        }
    }
}
