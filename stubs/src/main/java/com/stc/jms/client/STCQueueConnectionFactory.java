// Stand-in for the Sun JCAPS (STC) JMS client, which no package registry serves: only the members the code calls.
package com.stc.jms.client;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

/** No JCAPS message server can be reached through this stand-in: every connection is refused. */
public class STCQueueConnectionFactory {

    private final String host;
    private final int port;

    public STCQueueConnectionFactory(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public QueueConnection createQueueConnection() throws JMSException {
        throw new JMSException("Failed to connect to " + host + ":" + port + ": the JCAPS JMS client library is not present");
    }
}
