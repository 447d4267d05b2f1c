/*
 * Opens the Oracle AQ connection and looks up the publish, subscribe and reply-to queues for a JMS
 * queue step, filling in the hooks of the inherited queue engine. Each method reads its settings
 * from the current step n, cast to OracleAqJmsStep, and runs them through ts.parseInState before
 * handing them to OracleUtilities. A destination object already held in test state is used as it
 * is; only when none is found is the name parsed and looked up together with its schema. Publish
 * and reply-to lookups go through pubSession, and subscribe lookups and the consumer go through
 * subSession.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSQueueEngine;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.StrUtil;

import javax.jms.Destination;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * oracle aq implementation of the JMSEngine
 * 
 */
public class OracleAqJmsQueueEngine extends JMSQueueEngine implements MessageListener {

    public OracleAqJmsQueueEngine() {
        version = 1.1;
    }

    /**
     * Opens the AQ connection from the step's URL, driver, user and password, each first resolved
     * against test state through ts.parseInState.
     */
    protected synchronized void setUpConnectionFactory(String sessKey) throws Exception {
        OracleAqJmsStep step = (OracleAqJmsStep) n;
        connection = OracleUtilities.createAqJmsConnection(ts.parseInState(step.getOracleAqJmsUrl()), ts.parseInState(step.getOracleAqJmsDriver()), ts.parseInState(step.getUser()), ts.parseInState(step.getPassword()));
        // A null connection gets no exception listener and is not stored.
        if (connection != null) {
            connection.setExceptionListener(this);
        }
        // Only a kept reference or an asynchronous receiver stores the connection in state, under
        // sessKey plus CONNECTION_ADDON_KEY inside a NotSerializableStateWrapper, and adds it to
        // sharedConnections.
        if (connection != null && (step.isKeepRef(ts) || step.isAsyncReceiver())) {
            ts.setStateValue(sessKey + CONNECTION_ADDON_KEY, new NotSerializableStateWrapper(connection));
            sharedConnections.add(connection);
        }
    }

    protected synchronized Queue getPublishQueue() throws Exception {
        OracleAqJmsStep step = (OracleAqJmsStep) n;
        Queue pq = null;
        // Returns null unless the step has publishing enabled and this engine is a publisher.
        if (step.isPublishEnabled() && PUBLISHER) {
            pq = checkState4DestinationObject(step.getPublishDestination());
            if (null == pq) {
                String dest = ts.parseInState(step.getPublishDestination());
                if (cat.isDebugEnabled()) {
                    cat.debug("TIBCO-DIRECT-JMS Publish " + instanceName + " dest name: " + dest);
                }
                String schema = ts.parseInState(step.getPublishDestinationSchema());
                pq = OracleUtilities.getQueue(pubSession, schema, dest);
            }
        } else {
            if (cat.isDebugEnabled()) {
                cat.debug("TIBCO-DIRECT-JMS Publish " + instanceName + " is not enabled to send... ");
            }
        }
        return pq;
    }

    protected synchronized Queue getSubscribeQueue() throws Exception {
        OracleAqJmsStep step = (OracleAqJmsStep) n;
        // A publisher engine never subscribes, and a subscriber with subscribing disabled also
        // returns null; in both cases no consumer is created.
        if (PUBLISHER) {
            return null;
        } else {
            if (!step.isSubscribeEnabled()) {
                return null;
            }
        }
        Queue rq = null;
        // With temporary queues enabled, the subscribe destination and schema are ignored and a
        // temporary queue is created on subSession.
        if (step.isUseTempEnabled()) {
            rq = (Queue) createTempResponseQueueOrTopic(subSession);
        } else {
            rq = checkState4DestinationObject(step.getSubscribeDestination());
            if (null == rq) {
                String dest = ts.parseInState(step.getSubscribeDestination());
                if (cat.isDebugEnabled()) {
                    cat.debug("TIBCO-DIRECT-JMS Subscribe " + instanceName + " dest name: " + dest);
                }
                String schema = ts.parseInState(step.getSubscribeDestinationSchema());
                rq = OracleUtilities.getQueue(subSession, schema, dest);
            }
        }
        // This getter also replaces qMessageConsumer on every call, and the selector is parsed
        // against state when one is set.
        if (selector != null) {
            qMessageConsumer = subSession.createConsumer(rq, ts.parseInState(selector));
        } else {
            qMessageConsumer = subSession.createConsumer(rq);
        }
        return rq;
    }

    protected synchronized Destination getReplyToQueueOrTopic(Session session) throws Exception {
        OracleAqJmsStep step = (OracleAqJmsStep) n;
        String dest = step.getReplyToName();
        Destination d = checkState4DestinationObject(dest);
        if (null == d) {
            dest = ts.parseInState(dest);
            // An empty reply-to name after parsing raises a test definition error instead of a
            // lookup.
            if (StrUtil.isEmpty(dest)) {
                throw new TestDefException(ModuleLegacy.resources.get("jms.engine.empty.replyto"), null);
            }
            String schema = ts.parseInState(step.getReplyToSchema());
            d = OracleUtilities.getQueue(pubSession, schema, dest);
        }
        if (cat.isDebugEnabled()) {
            cat.debug("JMS ReplyTo " + instanceName + " dest name: " + dest);
        }
        return d;
    }
}
