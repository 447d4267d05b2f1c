// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/** No EMS server can be reached through this stand-in: every connection is refused. */
abstract class TibjmsConnectionFactoryBase implements QueueConnectionFactory, TopicConnectionFactory {

    private final String url;

    TibjmsConnectionFactoryBase(String url, String clientID, Map<?, ?> properties) {
        this.url = url;
    }

    private JMSException refused() {
        return new JMSException("Failed to connect to the server at " + url + ": the TIBCO EMS client library is not present");
    }

    public Connection createConnection() throws JMSException {
        throw refused();
    }

    public Connection createConnection(String user, String password) throws JMSException {
        throw refused();
    }

    public QueueConnection createQueueConnection() throws JMSException {
        throw refused();
    }

    public QueueConnection createQueueConnection(String user, String password) throws JMSException {
        throw refused();
    }

    public TopicConnection createTopicConnection() throws JMSException {
        throw refused();
    }

    public TopicConnection createTopicConnection(String user, String password) throws JMSException {
        throw refused();
    }

    public JMSContext createContext() {
        throw new JMSRuntimeException(refused().getMessage());
    }

    public JMSContext createContext(String user, String password) {
        throw new JMSRuntimeException(refused().getMessage());
    }

    public JMSContext createContext(String user, String password, int sessionMode) {
        throw new JMSRuntimeException(refused().getMessage());
    }

    public JMSContext createContext(int sessionMode) {
        throw new JMSRuntimeException(refused().getMessage());
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + url + "]";
    }
}
