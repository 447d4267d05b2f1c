package com.obvelor.lisa.net;

import com.obvelor.jms.JMSException;
import com.obvelor.jms.QueueConnection;
import com.obvelor.jms.TopicConnection;

/**
 * Source of the JMS connections of the remote-call layer. The "broker server" connections are
 * to the broker this process runs for its own server objects (started on first use, at
 * {@link NetConstants#getOurPort()}); "local" ones are in-process connections to it; "remote"
 * ones go to the broker of another process at <code>protocol://host:port</code>.
 */
public interface JMSConnectionFactory {

    /** Started queue connection to our own broker, starting the broker if needed. */
    QueueConnection getBrokerServerQueueConnection() throws JMSException;

    /** Started topic connection to our own broker, starting the broker if needed. */
    TopicConnection getBrokerServerTopicConnection() throws JMSException;

    /** In-process queue connection to this process's broker. */
    QueueConnection getLocalQueueConnection() throws JMSException;

    /** In-process topic connection to this process's broker. */
    TopicConnection getLocalTopicConnection() throws JMSException;

    /** Started queue connection to the broker at baseUri. */
    QueueConnection getRemoteQueueConnection(String baseUri) throws JMSException;

    /** Started topic connection to the broker at baseUri. */
    TopicConnection getRemoteTopicConnection(String baseUri) throws JMSException;

    /** Whether a JMS object (session, producer, consumer, destination) is still usable. */
    boolean isInValidState(Object jmsObject);

    /** Whether this process's own broker is running. */
    boolean isBrokerRunning();
}
