/*
 * Drives queue messaging for an MQ node through JMS: connections are opened over TCP with
 * MQUtilities, and sessions, connections, queues and consumers can be cached in the test state
 * under keys built from the node, each wrapped in NotSerializableStateWrapper. The session and
 * destination getters look in state first, then create the object and store it when the node
 * shares or keeps references. Consumers cached this way are also tracked in sharedConsumers, so
 * clearSessionState and releaseAllSharedJMSObjects can close them. onMessage hands each message to
 * the superclass and then blocks until the AsyncMQQueueWrapper consumer has taken the previous
 * one.
 */
package com.obvelor.lisa.jms.mq;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSQueueEngine;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQJMSQueueEngine extends JMSQueueEngine implements MessageListener {

    private static final Log logger = LogFactory.getLog(MQJMSQueueEngine.class);

    @Override
    protected String describeConnection() {
        // The port falls back to JMSNode.DEF_MQ_PORT through safeIntValue; the result reads
        // host:port/queueManager:channel.
        return ts.parseInState(n.getMqHost()) + ":" + StrUtil.safeIntValue(ts.parseInState(n.getMqPort()), JMSNode.DEF_MQ_PORT) +
            "/" + ts.parseInState(n.getMqQManager()) + ":" + ts.parseInState(n.getMqChannel());
    }

    /**
     * Consumers stored in state by getSubscribeQueue; releaseAllSharedJMSObjects closes them from
     * this list without needing their state entries.
     */
    protected List<MessageConsumer> sharedConsumers = new ArrayList<MessageConsumer>();

    /**
     * Last wrapper count seen by onMessage; it starts at 0, below the wrapper's initial 1.
     */
    private long messageCount;

    @Override
    public void onMessage(Message message) {
        super.onMessage(message);

        // Block until the async consumer has started waiting for a message
        AsyncMQQueueWrapper wr = (AsyncMQQueueWrapper)getAsyncQueueWR();
        synchronized(wr) {
            try {
                // Trace: with no consumer waiting the wrapper reports 0, so 0 <= 0 blocks; once
                // getNextMessageEntry marks a consumer ready it reports 1, the loop exits and 1 is
                // stored, so the next message waits until the count reaches 2 after a receipt. A
                // destroyed wrapper reports Long.MAX_VALUE, which ends the wait.
                while (wr.getMessageCount() <= messageCount) {
                    wr.wait();
                }
                messageCount = wr.getMessageCount();
            } catch(InterruptedException e) {
                // An interrupt ends the wait with only a log entry; the message has already been
                // passed to super.onMessage.
                logger.error("Interrupted while waiting for async consumer to start waiting");
            }
        }
    }

    /**
     * Returns the session cached under the parsed key together with its connection, which is
     * restored into this.connection from the key plus CONNECTION_ADDON_KEY. Otherwise it builds a
     * new connection, starts it and opens an auto-acknowledge session, transacted when trans is
     * true. The new session is not stored in state here.
     */
    protected synchronized Session getSession(boolean trans, String key) throws Exception {
        Session o = null;

        String sessKey = ts.parseInState(key);

        // try to get a shared connection if any
        if (cat.isDebugEnabled()) {
            cat.debug("MQ-JMS SessionKey: " + sessKey);
        }
        Object nssw = ts.getStateObject(sessKey);
        if (nssw != null) {
            // Version 1.0 uses the queue-specific JMS interfaces; other versions use the unified
            // Connection and Session.
            if (this.version == 1.0) {
                o = (QueueSession) ((com.obvelor.lisa.utils.NotSerializableStateWrapper) nssw).getObject();
            } else {
                o = (Session) ((com.obvelor.lisa.utils.NotSerializableStateWrapper) nssw).getObject();
            }
        }

        if (o != null) {
            nssw = ts.getStateObject(sessKey + CONNECTION_ADDON_KEY);
            if (this.version == 1.0) {
                this.connection = (QueueConnection) ((com.obvelor.lisa.utils.NotSerializableStateWrapper) nssw).getObject();
            } else {
                this.connection = (Connection) ((com.obvelor.lisa.utils.NotSerializableStateWrapper) nssw).getObject();
            }
            return o;
        }
        Session s = null;

        // set up the context or reuse one in cache
        setUpConnectionFactory(sessKey);

        this.connection.start();
        // Now we have a connection...
        if (this.version == 1.0) {
            s = ((QueueConnection) this.connection).createQueueSession(trans, Session.AUTO_ACKNOWLEDGE);
        } else {
            s = this.connection.createSession(trans, Session.AUTO_ACKNOWLEDGE);
        }

        return s;
    }

    // Override so as to not share these
    @Override
    protected synchronized String getSubscriberSessionKey() {
        // Appending the node name gives each node its own subscriber session key.
        return super.getSubscriberSessionKey() + ":" + n.getName();
    }

    @Override
    protected synchronized void setUpConnectionFactory(String sessKey) throws Exception {
        String sece = ts.parseInState(n.getMqSecurityExit());
        String se = ts.parseInState(n.getMqSendExit());
        String re = ts.parseInState(n.getMqReceiveExit());

        String CCSID = ts.parseInState(n.getMqCCID());
        // An empty CCSID is replaced by "-1" before it goes through safeIntValue with
        // JMSNode.DEF_CCID.
        if (StrUtil.isEmpty(CCSID)) {
            CCSID = "-1";
        }
        // make connection
        this.connection = MQUtilities.getTCPMQQueueConnection(ts.parseInState(n.getMqHost()),
                                                              StrUtil.safeIntValue(ts.parseInState(n.getMqPort()), JMSNode.DEF_MQ_PORT),
                                                              ts.parseInState(n.getMqChannel()),
                                                              ts.parseInState(n.getMqQManager()),
                                                              StrUtil.safeIntValue(CCSID, JMSNode.DEF_CCID), ts.parseInState(n.getUser()),
                                                              ts.parseInState(n.getPassword()), sece, se, re,
                                                              n.getMqEnvironmentProperties());

        if (this.connection != null) {
            // Registers this engine as the connection's JMS ExceptionListener.
            this.connection.setExceptionListener(this);
        }

        // Connections kept by reference or used by an async receiver are cached under the session
        // key plus CONNECTION_ADDON_KEY, where getSession looks for them, and are also tracked in
        // sharedConnections.
        if (this.connection != null && (n.isKeepRef(this.ts) || n.isAsyncReceiver())) {
            ts.setStateValue(sessKey + CONNECTION_ADDON_KEY, new NotSerializableStateWrapper(this.connection));
            sharedConnections.add(this.connection);
        }
    }

    @Override
    protected synchronized Queue getPublishQueue() throws Exception {

        Queue pq = null;

        // Returns null unless publishing is enabled and this engine is a publisher.
        if (n.isPublishEnabled() && PUBLISHER) {
            String dest = ts.parseInState(n.getPublishDestination());

            if (cat.isDebugEnabled()) {
                cat.debug("MQ-JMS Publish " + this.instanceName + " dest name: " + dest);
            }

            // Lookup order: a destination object from state, then the shared queue under the
            // publisher key, then a new queue on pubSession. Here checkState4DestinationObject
            // gets the raw, unparsed destination name.
            pq = checkState4DestinationObject(n.getPublishDestination());

            String queueKey = getPublisherQueueKey();

            // see if we can reuse an existing one
            if (pq == null && n.isSharePublisher()) {
                NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(queueKey);
                if (nssw != null) {
                    pq = (Queue) nssw.getObject();
                }
            }

            // Create queue
            if (pq == null) {
                pq = pubSession.createQueue(dest);
            }

            // When sharing, the queue is written back on every call, so one that was found is
            // stored again under the same key.
            if (n.isSharePublisher()) {
                ts.setStateValue(queueKey, new NotSerializableStateWrapper(pq));
            }
        } else {
            if (cat.isDebugEnabled()) {
                cat.debug("MQ-JMS Publish " + this.instanceName + " is not enabled to send... ");
            }
        }
        return pq;
    }

    @Override
    protected synchronized Queue getSubscribeQueue() throws Exception {
        // Publisher engines and nodes with subscribing disabled get no queue and no consumer.
        if (PUBLISHER) {
            return null;
        }

        if (!(n.isSubscribeEnabled())) {
            return null;
        }

        Queue rq = null;

        // get or create subscribe queue
        if (n.isUseTempEnabled()) {
            rq = (Queue) createTempResponseQueueOrTopic(subSession);
        } else {
            String dest = ts.parseInState(n.getSubscribeDestination());
            if (cat.isDebugEnabled()) {
                cat.debug("MQ-JMS Subscribe " + this.instanceName + " dest name: " + dest);
            }
            // Same lookup order as the publish side, but with the parsed name, and with isKeepRef
            // deciding whether the cache is used.
            rq = checkState4DestinationObject(dest);

            String queueKey = getSubscriberQueueKey();

            if (rq == null && n.isKeepRef(null)) {
                NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(queueKey);
                if (nssw != null) {
                    rq = (Queue) nssw.getObject();
                }
            }

            if (rq == null) {
                rq = subSession.createQueue(dest);
            }
            if (n.isKeepRef(null)) {
                ts.setStateValue(queueKey, new NotSerializableStateWrapper(rq));
            }
        }

        // The consumer is resolved for temp and named queues alike: this.qMessageConsumer first,
        // then one cached under the consumer key, then a new one on subSession with the parsed
        // selector, if any.
        String sessKey = getSubscriberConsumerKey();
        if (this.qMessageConsumer == null && n.isKeepRef(null)) {
            NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(sessKey);
            if (nssw != null) {
                this.qMessageConsumer = (MessageConsumer) nssw.getObject();
            }
        }

        if (this.qMessageConsumer == null) {
            // get or create consumer
            if (selector != null) {
                this.qMessageConsumer = subSession.createConsumer(rq, ts.parseInState(selector));
            } else {
                this.qMessageConsumer = subSession.createConsumer(rq);
            }
        }

        if (n.isKeepRef(null)) {
            ts.setStateValue(sessKey, new NotSerializableStateWrapper(this.qMessageConsumer));
            // The contains check keeps a consumer that is reused across calls from being listed
            // twice.
            if (!sharedConsumers.contains(this.qMessageConsumer)) {
                sharedConsumers.add(this.qMessageConsumer);
            }
        }

        return rq;

    }

    @Override
    protected synchronized Destination getReplyToQueueOrTopic(Session session) throws Exception {
        Destination repQ = null;
        String dest = n.getReplyToName();

        repQ = checkState4DestinationObject(dest);
        // A cached reply-to queue is reused only when the node both shares publishers and keeps
        // references, but it is stored whenever publishers are shared.
        String queueKey = getReplyToQueueKey();
        // Reuse existing reply to if any
        if (repQ == null && n.isSharePublisher() && n.isKeepRef(null)) {
            NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(queueKey);
            if (nssw != null) {
                repQ = (Destination) nssw.getObject();
            }
        }

        if (repQ == null) {

            dest = ts.parseInState(dest);
            // An empty name after parsing is a test definition error.
            if (StrUtil.isEmpty(dest)) {
                throw new TestDefException(ModuleLegacy.resources.get("jms.engine.empty.replyto"), null);
            }
            repQ = pubSession.createQueue(dest);
        }

        if (n.isSharePublisher()) {
            ts.setStateValue(queueKey, new NotSerializableStateWrapper(repQ));
        }

        if (cat.isDebugEnabled()) {
            cat.debug("JMS ReplyTo " + this.instanceName + " dest name: " + dest);
        }

        return repQ;
    }

    protected synchronized String getSubscriberConsumerKey() {
        // The key covers server, factory, session mode, subscribe type and destination, so
        // subscribers on different destinations do not share one cached consumer.
        return ts.parseInState("lisa.hidden.jms." + n.getJndiServerURL() + "" + n.getConnectionFactoryName() + "SSR-" +
                                     n.getSubscribeSessionMode() + "" + n.getSubscribeType() + "" +
                                     n.getSubscribeDestination() + "_CONSUMER");

    }

    /**
     * The PSR-, SSR- and RTO- markers keep the publisher, subscriber and reply-to queue keys for
     * the same server and factory apart. Each key is parsed against state, so property references
     * in the node settings are resolved.
     */
    protected synchronized String getPublisherQueueKey() {
        return ts.parseInState("lisa.hidden.jms." + n.getJndiServerURL() + "" + n.getConnectionFactoryName() + "PSR-" +
                n.getPublishDestination() + "");
    }

    protected synchronized String getSubscriberQueueKey() {
        return ts.parseInState("lisa.hidden.jms." + n.getJndiServerURL() + "" + n.getConnectionFactoryName() + "SSR-" +
                n.getSubscribeDestination() + "");
    }

    protected synchronized String getReplyToQueueKey() {
        return ts.parseInState("lisa.hidden.jms." + n.getJndiServerURL() + "" + n.getConnectionFactoryName() + "RTO-" +
                n.getReplyToName() + "");
    }

    /**
     * Only the producer and consumer are closed, and only when they are not shared through state:
     * consumers kept by reference or owned by an async receiver stay open for reuse. Sessions and
     * connections are left open.
     */
    @Override
    public synchronized void close() throws Exception {
        // If not shared publisher, close it
        if (!n.isSharePublisher() && this.qMessageProducer != null) {
            this.qMessageProducer.close();
        }
        // If not shared consumer, close it
        if (!n.isKeepRef(null) && !n.isAsyncReceiver() && this.qMessageConsumer != null) {
            this.qMessageConsumer.close();
        }
    }

    @Override
    public void clearSessionState() {
        // Without a test state nothing is looked up and only the superclass state is cleared.
        if (this.ts != null) {
            // clear consumer
            String sessKey = ts.parseInState(getSubscriberConsumerKey());
            if (!StrUtil.isEmpty(sessKey)) {
                Object nssw = ts.getStateObject(sessKey);
                if (nssw != null && nssw instanceof NotSerializableStateWrapper) {
                    Object o = ((NotSerializableStateWrapper) nssw).getObject();
                    if (o instanceof MessageConsumer) {
                        // A close failure is logged at debug level, and the state entry is still
                        // removed below.
                        try {
                            MessageConsumer mc = (MessageConsumer) o;
                            mc.close();
                            sharedConsumers.remove(mc);
                        } catch (Exception ex) {
                            cat.debug(ex);
                        }
                    }
                }
                ts.removeState(sessKey);
            }
            // Clear queues if any
            String pqueueKey = ts.parseInState(getPublisherQueueKey());
            if (!StrUtil.isEmpty(pqueueKey)) {
                ts.removeState(pqueueKey);
            }

            String squeueKey = ts.parseInState(getSubscriberQueueKey());
            if (!StrUtil.isEmpty(squeueKey)) {
                ts.removeState(squeueKey);
            }

            String rtqueueKey = ts.parseInState(getReplyToQueueKey());
            if (!StrUtil.isEmpty(rtqueueKey)) {
                ts.removeState(rtqueueKey);
            }

        }
        super.clearSessionState();
    }

    @Override
    public synchronized void releaseAllSharedJMSObjects() {
        // Catching Throwable for each consumer lets the remaining consumers be closed even when
        // one fails. The list is then emptied before the superclass releases its own shared
        // objects.
        for (MessageConsumer mc : sharedConsumers) {
            try {
                mc.close();
            } catch (Throwable t) {
                cat.debug("Error while releasingAllSharedJMSObjects: ", t);
            }
        }
        sharedConsumers.clear();

        super.releaseAllSharedJMSObjects();
    }

}
