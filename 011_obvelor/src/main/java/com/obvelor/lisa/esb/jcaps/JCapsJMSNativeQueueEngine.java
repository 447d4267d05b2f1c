package com.obvelor.lisa.esb.jcaps;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSQueueEngine;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.StrUtil;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * Extend the JMS Queue engine so we can alter the connection factory setup and session creation code.
 */
public class JCapsJMSNativeQueueEngine extends JMSQueueEngine implements MessageListener {
    /**
     * Get a String representing the connecion.
     * 
     * @return a String representing the connection.
     */
    protected String describeConnection() {
        return ts.parseInState(n.getJCapsHost() + ":" + n.getJCapsPort());
    }

    /**
     * Create a connection for this transport using another utility class.
     * 
     * @param sessKey
     *            the key that references this session in the underlying infrastructure.
     * 
     * @throws Exception
     *             if anything goes wrong.
     */
    protected synchronized void setUpConnectionFactory(String sessKey) throws Exception {
        // Host and port are resolved against test state before connecting, so both may hold
        // property references.
        connection = JCapsUtilities.getQueueConnection(ts.parseInState(n.getJCapsHost()), ts.parseInState(n.getJCapsPort()), n.getCustomConnectionProps());

        if(connection != null) {
            // Registers this engine for connection errors; skipped when the utility returned no
            // connection.
            connection.setExceptionListener(this);
        }

        // The connection is kept in state and in the shared list only when the reference is kept
        // or the receiver is asynchronous, so later calls can reuse it.
        if(connection != null && (n.isKeepRef(ts) || n.isAsyncReceiver())) {
            ts.setStateValue(sessKey + CONNECTION_ADDON_KEY, new NotSerializableStateWrapper(connection));

            sharedConnections.add(connection);
        }
    }

    /**
     * Create a session, and possibly a connection for this transport using another utility class.
     * 
     * @param trans
     *            true to start a transactional session, false for non-transactional.
     * @param key
     *            the key that references this session in the underlying infrastructure.
     * 
     * @throws Exception
     *             if anything goes wrong.
     */
    protected synchronized Session getSession(boolean trans, String key) throws Exception {
        String sessKey = ts.parseInState(key);
        if(cat.isDebugEnabled()) {
            cat.debug("SONIC-JMS SessionKey: " + sessKey);
        }

        Object stateWrapper = ts.getStateObject(sessKey);
        Session cached = null;

        if(stateWrapper != null) {
            // Version 1.0 uses the domain-specific QueueSession type; other versions use the
            // unified Session type.
            if(version == 1.0) {
                cached = (QueueSession) ((NotSerializableStateWrapper) stateWrapper).getObject();
            } else {
                cached = (Session) ((NotSerializableStateWrapper) stateWrapper).getObject();
            }
        }

        // On a cached session the matching connection is restored from the same key plus
        // CONNECTION_ADDON_KEY; if that entry is absent, the cast of a null wrapper fails with a
        // NullPointerException.
        if(cached != null) {
            Object queueConn = ts.getStateObject(sessKey + CONNECTION_ADDON_KEY);

            if(version == 1.0) {
                connection = (QueueConnection) ((NotSerializableStateWrapper) queueConn).getObject();
            } else {
                connection = (Connection) ((NotSerializableStateWrapper) queueConn).getObject();
            }
            return cached;
        }

        Session created = null;

        // A new connection is built for each uncached session; a null connection fails at start()
        // with a NullPointerException.
        setUpConnectionFactory(sessKey);

        // The connection is started before the session is created so consumers on it can receive.
        connection.start();

        if(version == 1.0) {
            created = ((QueueConnection) connection).createQueueSession(trans, Session.AUTO_ACKNOWLEDGE);
        } else {
            created = connection.createSession(trans, Session.AUTO_ACKNOWLEDGE);
        }

        return created;
    }

    /**
     * Get the JMS Destination
     * 
     * @return a <code>Queue</code> which is the JMS Destination
     */
    protected synchronized Queue getPublishQueue() throws Exception {
        Queue pq = null;

        // Only a publisher with publishing enabled gets a queue; otherwise null is returned.
        if(n.isPublishEnabled() && PUBLISHER) {
            // A destination object already held in state takes precedence over creating one from
            // the name.
            pq = checkState4DestinationObject(n.getPublishDestination());
            if(pq == null) {
                String dest = ts.parseInState(n.getPublishDestination());
                if(cat.isDebugEnabled()) {
                    cat.debug("SONIC-JMS Publish " + instanceName + " dest name: " + dest);
                }

                pq = pubSession.createQueue(dest);
            }
        } else if(cat.isDebugEnabled()) {
            cat.debug("SONIC-JMS Publish " + instanceName + " is not enabled to send... ");
        }

        return pq;
    }

    /**
     * Get the JMS Queue to be used in subscriptions.
     * 
     * @return a <code>Queue</code> which is the JMS Queue used in subscriptions
     */
    protected synchronized Queue getSubscribeQueue() throws Exception {
        // A subscriber never also creates a publish queue, so a publisher returns null here.
        if(PUBLISHER) { // publishers don't subscribe
            return null;
        }

        if(!n.isSubscribeEnabled()) {
            return null;
        }

        Queue rq = null;

        if(n.isUseTempEnabled()) { // temp queue
            rq = (Queue) createTempResponseQueueOrTopic(subSession);
        } else {
            rq = checkState4DestinationObject(n.getSubscribeDestination());

            if(rq == null) {
                String dest = ts.parseInState(n.getSubscribeDestination());
                if(cat.isDebugEnabled()) {
                    cat.debug("SONIC-JMS Subscribe " + instanceName + " dest name: " + dest);
                }

                rq = subSession.createQueue(dest);
            }
        }

        // The consumer is created as a side effect and stored in qMessageConsumer; a selector,
        // when set, is resolved against state first.
        if(selector != null) {
            qMessageConsumer = subSession.createConsumer(rq, ts.parseInState(selector));
        } else {
            qMessageConsumer = subSession.createConsumer(rq);
        }

        return rq;
    }

    /**
     * Get the JMS reply-to Queue to be used in subscriptions. This is not the temporary reply-to
     * queue, rather it is a named destination to which replies should be sent.
     * 
     * @param session
     *            not used; the publisher session creates the destination.
     * 
     * @return a <code>Destination</code> to which replies should be sent
     */
    protected synchronized Destination getReplyToQueueOrTopic(Session session) throws Exception {
        String dest = n.getReplyToName();
        Destination d = checkState4DestinationObject(dest);

        if(d == null) {
            // Only the name is resolved against state; a state-held destination object skips the
            // empty-name check.
            dest = ts.parseInState(dest);

            if(StrUtil.isEmpty(dest)) {
                throw new TestDefException(ModuleLegacy.resources.get("jms.engine.empty.replyto"), null);
            }

            // The publisher session creates the reply queue, whatever session was passed in.
            d = pubSession.createQueue(dest);
        }

        if(cat.isDebugEnabled()) {
            cat.debug("JMS ReplyTo " + instanceName + " dest name: " + dest);
        }

        return d;
    }

    /**
     * Get the session key to use in saving the session between calls if keepRef is set.
     * 
     * @return the key to use in saving the sessions
     */
    protected synchronized String getSubscriberSessionKey() {
        // Named queues key by the resolved destination, e.g. base key plus ":orders" for
        // destination "orders"; temp queues key by step name, because the temp queue has no fixed
        // name.
        if(!n.isUseTempEnabled()) {
            return super.getSubscriberSessionKey() + ":" + ts.parseInState(n.getSubscribeDestination());
        }

        return "" + super.getSubscriberSessionKey() + ":TEMP:" + n.getName() + "";
    }
}
