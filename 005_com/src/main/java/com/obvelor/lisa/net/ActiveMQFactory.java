package com.obvelor.lisa.net;

import com.obvelor.activemq.ActiveMQConnection;
import com.obvelor.activemq.ActiveMQConnectionFactory;
import com.obvelor.activemq.ActiveMQMessageConsumer;
import com.obvelor.activemq.ActiveMQMessageProducer;
import com.obvelor.activemq.ActiveMQSession;
import com.obvelor.activemq.broker.BrokerService;
import com.obvelor.jms.JMSException;
import com.obvelor.jms.QueueConnection;
import com.obvelor.jms.TopicConnection;
import com.obvelor.util.StrUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JMS connections of the remote-call layer on ActiveMQ. The broker of this process is an embedded
 * ActiveMQ broker listening on <code>tcp://&lt;bind address&gt;:&lt;our port&gt;</code>; this
 * process reaches it in-process through <code>vm://</code>.
 */
public class ActiveMQFactory implements JMSConnectionFactory {
    private static final Log LOG = LogFactory.getLog(ActiveMQFactory.class);

    private static final Object brokerLock = new Object();
    private static BrokerService broker;
    private static String brokerName;
    private static ActiveMQConnection serverConnection;
    private static final Map<String, ActiveMQConnection> connections = new ConcurrentHashMap<String, ActiveMQConnection>();

    public ActiveMQFactory() {
    }

    /** Starts the broker of this process on our port, once. */
    public static void startBroker() throws JMSException {
        synchronized (brokerLock) {
            if (broker != null && broker.isStarted()) {
                return;
            }
            int port = NetConstants.getOurPort();
            String url = NetConstants.getDefaultProtocol() + "://" + NetConstants.getBindAddress() + ":" + port;
            try {
                BrokerService b = new BrokerService();
                b.setBrokerName("lisa_" + port);
                b.setPersistent(false);
                b.setUseJmx(StrUtil.safeBooleanValue(System.getProperty("lisa.amq.useJmx"), false));
                b.setSchedulerSupport(true);
                b.setUseShutdownHook(true);
                b.addConnector(url);
                b.start();
                b.waitUntilStarted();
                broker = b;
                brokerName = b.getBrokerName();
                LOG.info("Started broker " + brokerName + " on " + url);
            } catch (Exception e) {
                JMSException jex = new JMSException("Could not start the broker on " + url + ": " + e.getMessage());
                jex.setLinkedException(e);
                jex.initCause(e);
                throw jex;
            }
        }
    }

    /** Stops the broker of this process, if it runs. */
    public static void stopBroker() {
        synchronized (brokerLock) {
            if (broker == null) {
                return;
            }
            try {
                if (serverConnection != null) {
                    serverConnection.close();
                }
            } catch (Exception e) {
                LOG.debug("Closing server connection", e);
            }
            serverConnection = null;
            try {
                broker.stop();
                broker.waitUntilStopped();
            } catch (Exception e) {
                LOG.warn("Stopping the broker", e);
            }
            broker = null;
        }
    }

    @Override
    public boolean isBrokerRunning() {
        synchronized (brokerLock) {
            return broker != null && broker.isStarted();
        }
    }

    private static ActiveMQConnection connect(String url) throws JMSException {
        ActiveMQConnectionFactory f = new ActiveMQConnectionFactory(url);
        f.setTrustAllPackages(true);
        ActiveMQConnection c = (ActiveMQConnection) f.createConnection();
        c.start();
        return c;
    }

    private static ActiveMQConnection cached(String url) throws JMSException {
        ActiveMQConnection c = connections.get(url);
        if (c == null || c.isClosed() || c.isTransportFailed()) {
            synchronized (connections) {
                c = connections.get(url);
                if (c == null || c.isClosed() || c.isTransportFailed()) {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (JMSException e) {
                            LOG.debug("Closing failed connection " + url, e);
                        }
                    }
                    c = connect(url);
                    connections.put(url, c);
                }
            }
        }
        return c;
    }

    private ActiveMQConnection serverConnection() throws JMSException {
        startBroker();
        synchronized (brokerLock) {
            if (serverConnection == null || serverConnection.isClosed() || serverConnection.isTransportFailed()) {
                serverConnection = connect("vm://" + brokerName + "?create=false");
            }
            return serverConnection;
        }
    }

    private ActiveMQConnection localConnection() throws JMSException {
        if (isBrokerRunning()) {
            return cached("vm://" + brokerName + "?create=false");
        }
        // no broker of our own: an in-process one for local queues only
        return cached("vm://lisa_local?broker.persistent=false&broker.useJmx=false");
    }

    @Override
    public QueueConnection getBrokerServerQueueConnection() throws JMSException {
        return serverConnection();
    }

    @Override
    public TopicConnection getBrokerServerTopicConnection() throws JMSException {
        return serverConnection();
    }

    @Override
    public QueueConnection getLocalQueueConnection() throws JMSException {
        return localConnection();
    }

    @Override
    public TopicConnection getLocalTopicConnection() throws JMSException {
        return localConnection();
    }

    @Override
    public QueueConnection getRemoteQueueConnection(String baseUri) throws JMSException {
        return cached(baseUri);
    }

    @Override
    public TopicConnection getRemoteTopicConnection(String baseUri) throws JMSException {
        return cached(baseUri);
    }

    @Override
    public boolean isInValidState(Object o) {
        if (o == null) {
            return false;
        }
        try {
            if (o instanceof ActiveMQSession) {
                ActiveMQSession s = (ActiveMQSession) o;
                ActiveMQConnection c = s.getConnection();
                return !s.isClosed() && !c.isClosed() && !c.isTransportFailed();
            }
            if (o instanceof ActiveMQMessageProducer) {
                ((ActiveMQMessageProducer) o).getDeliveryMode();
                return true;
            }
            if (o instanceof ActiveMQMessageConsumer) {
                ((ActiveMQMessageConsumer) o).getMessageSelector();
                return true;
            }
            return true;
        } catch (JMSException e) {
            return false;
        }
    }
}
