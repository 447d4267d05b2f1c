// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.DefaultThroughput;

import java.util.Properties;

/**
 * Destinations come from the registered DestinationDataProvider. No SAP system can be reached
 * through this stand-in: every call that would talk to one throws a JCoException.
 */
public final class JCoDestinationManager {

    static final String NO_CONNECTOR = "The SAP Java Connector library is not present: no SAP system can be reached";

    private JCoDestinationManager() {
    }

    public static JCoDestination getDestination(final String name) throws JCoException {
        Properties props = Environment.getDestinationProperties(name);
        if (props == null) {
            throw new JCoException("Destination " + name + " does not exist");
        }
        final int capacity = Integer.parseInt(props.getProperty("jco.destination.pool_capacity", "1").trim());
        return new JCoDestination() {
            private JCoThroughput throughput = new DefaultThroughput();

            public JCoRepository getRepository() throws JCoException {
                throw new JCoException(NO_CONNECTOR);
            }

            public JCoAttributes getAttributes() throws JCoException {
                throw new JCoException(NO_CONNECTOR);
            }

            public void ping() throws JCoException {
                throw new JCoException(NO_CONNECTOR);
            }

            public boolean isValid() {
                return Environment.getDestinationProperties(name) != null;
            }

            public String createTID() throws JCoException {
                throw new JCoException(NO_CONNECTOR);
            }

            public void confirmTID(String tid) throws JCoException {
                throw new JCoException(NO_CONNECTOR);
            }

            public int getPoolCapacity() {
                return capacity;
            }

            public JCoThroughput getThroughput() {
                return throughput;
            }

            public void setThroughput(JCoThroughput t) {
                throughput = t;
            }

            public String toString() {
                return name;
            }
        };
    }
}
