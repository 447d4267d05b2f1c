package com.obvelor.lisa.esb.jcaps;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSTopicEngine;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.StrUtil;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Extend the JMS Topic engine so we can alter the connection factory setup and session creation code.
 */
public class JCapsJMSNativeTopicEngine extends JMSTopicEngine implements MessageListener {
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
        connection = JCapsUtilities.getTopicConnection(ts.parseInState(n.getJCapsHost()), ts.parseInState(n.getJCapsPort()), n.getCustomConnectionProps());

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
            cat.debug("JCAPS-JMS SessionKey: " + sessKey);
        }

        Object stateWrapper = ts.getStateObject(sessKey);
        Session cached = null;

        if(stateWrapper != null) {
            // Version 1.0 uses the domain-specific TopicSession type; other versions use the
            // unified Session type.
            if(version == 1.0) {
                cached = (TopicSession) ((NotSerializableStateWrapper) stateWrapper).getObject();
            } else {
                cached = (Session) ((NotSerializableStateWrapper) stateWrapper).getObject();
            }
        }

        // On a cached session the matching connection is restored from the same key plus
        // CONNECTION_ADDON_KEY; if that entry is absent, the cast of a null wrapper fails with a
        // NullPointerException.
        if(cached != null) {
            Object topicConn = ts.getStateObject(sessKey + CONNECTION_ADDON_KEY);

            if(version == 1.0) {
                connection = (TopicConnection) ((NotSerializableStateWrapper) topicConn).getObject();
            } else {
                connection = (Connection) ((NotSerializableStateWrapper) topicConn).getObject();
            }
            return cached;
        }

        Session created = null;

        // A new connection is built for each uncached session; a null connection fails at start()
        // with a NullPointerException.
        setUpConnectionFactory(sessKey);

        // The connection is started before the session is created so subscribers on it can
        // receive.
        connection.start();

        if(version == 1.0) {
            created = ((TopicConnection) connection).createTopicSession(trans, Session.AUTO_ACKNOWLEDGE);
        } else {
            created = connection.createSession(trans, Session.AUTO_ACKNOWLEDGE);
        }

        return created;
    }

    /**
     * Get the JCAP's Destination
     * 
     * @return a <code>Topic</code> which is the JCAP's Destination
     */
    protected synchronized Topic getPublishTopic() throws Exception {
        Topic pq = null;

        // Only a publisher with publishing enabled gets a topic; otherwise null is returned.
        if(n.isPublishEnabled() && PUBLISHER) {
            // A destination object already held in state takes precedence over creating one from
            // the name.
            pq = checkState4DestinationObject(n.getPublishDestination());
            if(pq == null) {
                String dest = ts.parseInState(n.getPublishDestination());
                if(cat.isDebugEnabled()) {
                    cat.debug("JCAPS-JMS Publish " + instanceName + " dest name: " + dest);
                }

                pq = pubSession.createTopic(dest);
            }
        } else if(cat.isDebugEnabled()) {
            cat.debug("JCAPS-JMS Publish " + instanceName + " is not enabled to send... ");
        }

        return pq;
    }

    /**
     * Get the JCAP's Topic to be used in subscriptions.
     * 
     * @return a <code>Topic</code> which is the JCAP's Topic used in subscriptions
     */
    protected synchronized Topic getSubscribeTopic() throws Exception {
        // A subscriber never also creates a publish topic, so a publisher returns null here.
        if(PUBLISHER) { // publishers don't subscribe
            return null;
        }

        if(!n.isSubscribeEnabled()) {
            return null;
        }

        Topic rt = null;

        if(n.isUseTempEnabled()) { // temp topic
            rt = (Topic) createTempResponseQueueOrTopic(subSession);
        } else {
            rt = checkState4DestinationObject(n.getSubscribeDestination());
            if(rt == null) {
                String dest = ts.parseInState(n.getSubscribeDestination());
                if(cat.isDebugEnabled()) {
                    cat.debug("JCAPS-JMS Subscribe " + instanceName + " dest name: " + dest);
                }

                rt = subSession.createTopic(dest);
            }
        }

        // The consumer is stored in tMessageConsumer; passing false for noLocal means messages
        // this connection publishes are also delivered.
        if(selector != null) {
            tMessageConsumer = subSession.createConsumer(rt, ts.parseInState(selector), false);
        } else {
            tMessageConsumer = subSession.createConsumer(rt);
        }

        return rt;
    }

    /**
     * Get the JMS reply-to Topic to be used in subscriptions. This is not the temporary reply-to
     * destination, rather it is a named destination to which replies should be sent.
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

            // The publisher session creates the reply topic, whatever session was passed in.
            d = pubSession.createTopic(dest);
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
        // Named topics key by the resolved destination; temp topics key by step name, because the
        // temp topic has no fixed name.
        if(!n.isUseTempEnabled()) {
            return super.getSubscriberSessionKey() + ":" + ts.parseInState(n.getSubscribeDestination());
        }

        return "" + super.getSubscriberSessionKey() + ":TEMP:" + n.getName() + "";
    }
}
