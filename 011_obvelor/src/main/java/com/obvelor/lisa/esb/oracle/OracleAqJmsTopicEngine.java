/*
 * Opens an Oracle AQ JMS connection and resolves the publish, subscribe and reply-to topics for an
 * OracleAqJmsStep. Each step setting is parsed through the test state before use. A topic is
 * looked up by schema and name with OracleUtilities.getTopic unless checkState4DestinationObject
 * already returns one. setUpConnectionFactory has to run first so that the inherited connection
 * exists. Publish and reply-to topics use pubSession, while getSubscribeTopic uses subSession and
 * also creates the consumer.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSTopicEngine;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.StrUtil;

import javax.jms.Destination;
import javax.jms.MessageListener;
import javax.jms.Topic;

public class OracleAqJmsTopicEngine extends JMSTopicEngine implements MessageListener {

    /**
     * c'tor to set the engine version
     */
    public OracleAqJmsTopicEngine() {
        version = 1.1;
    }

    protected synchronized void setUpConnectionFactory(String sessKey) throws Exception {
        // Shadows the inherited step field with a cast, so any other step type fails here with a
        // ClassCastException.
        OracleAqJmsStep n = (OracleAqJmsStep) this.n;

        // URL, driver, user and password are each resolved against the current state, so state
        // references in the step settings take effect at connect time.
        connection = OracleUtilities.createAqJmsConnection(
                ts.parseInState(n.getOracleAqJmsUrl()),
                ts.parseInState(n.getOracleAqJmsDriver()),
                ts.parseInState(n.getUser()),
                ts.parseInState(n.getPassword()));

        if (connection != null) {
            connection.setExceptionListener(this);
        }

        // put it in the state and the shared connections if needed
        if (connection != null && (n.isKeepRef(ts) || n.isAsyncReceiver())) {
            // The connection is stored under the session key plus a fixed suffix and added to
            // sharedConnections only when the step keeps references or receives asynchronously.
            ts.setStateValue(sessKey + CONNECTION_ADDON_KEY, new NotSerializableStateWrapper(connection));
            sharedConnections.add(connection);
        }
    }

    protected synchronized Topic getPublishTopic() throws Exception {
        OracleAqJmsStep n = (OracleAqJmsStep)this.n;
        Topic pt = null;
        // Both the step flag and the engine's PUBLISHER flag must be set; otherwise the method
        // returns null.
        if (n.isPublishEnabled() && PUBLISHER) {
            // The state lookup takes the raw, unparsed destination setting, and the schema and
            // name lookup below runs only when it finds nothing.
            pt = checkState4DestinationObject(n.getPublishDestination());
            if (pt == null) {
                String dest = ts.parseInState(n.getPublishDestination());
                if (cat.isDebugEnabled()) cat.debug("TIBCO-DIRECT-JMS Publish "+instanceName+" dest name: "+dest);
                String schema = ts.parseInState(n.getPublishDestinationSchema());
                pt = OracleUtilities.getTopic(pubSession, schema, dest);
            }
        } else {
            if (cat.isDebugEnabled()) cat.debug("TIBCO-DIRECT-JMS Publish "+instanceName+" is not enabled to send... ");
        }

        return pt;
    }

    protected synchronized Topic getSubscribeTopic() throws Exception {
        OracleAqJmsStep n = (OracleAqJmsStep) this.n;
        // A publisher engine never subscribes and returns before any consumer is created.
        if (PUBLISHER) return null;
        if (!n.isSubscribeEnabled()) return null;

        Topic rt = null;
        // The temporary destination skips the name lookup and is cast to Topic.
        if (n.isUseTempEnabled()) {
            rt = (Topic)createTempResponseQueueOrTopic(subSession);
        } else {
            rt = checkState4DestinationObject(n.getSubscribeDestination());
            if (rt == null) {
                String dest = ts.parseInState(n.getSubscribeDestination());
                if (cat.isDebugEnabled()) cat.debug("TIBCO-DIRECT-JMS Subscribe "+instanceName+" dest name: "+dest);
                String schema = ts.parseInState(n.getSubscribeDestinationSchema());
                rt = OracleUtilities.getTopic(subSession, schema, dest);
            }
        }

        // Besides returning the topic, this sets tMessageConsumer, and the selector is parsed
        // through state on every call.
        if (selector != null) {
            tMessageConsumer = subSession.createConsumer(rt, ts.parseInState(selector));
        } else {
            tMessageConsumer = subSession.createConsumer(rt);
        }
        return rt;
    }

    protected synchronized Destination getReplyToTopicOrTopic() throws Exception {
        OracleAqJmsStep n = (OracleAqJmsStep)this.n;
        String dest = n.getReplyToName();
        // If state supplies the destination, the debug line below logs the unparsed name.
        Destination d = checkState4DestinationObject(dest);
        if (d == null) {
            dest = ts.parseInState(dest);
            // An empty parsed name stops the test with TestDefException instead of a lookup.
            if (StrUtil.isEmpty(dest)) {
                throw new TestDefException(ModuleLegacy.resources.get("jms.engine.empty.replyto"), null);
            }
            String schema = ts.parseInState(n.getReplyToSchema());
            // The reply-to topic is resolved on pubSession, not subSession.
            d = OracleUtilities.getTopic(pubSession, schema, dest);
        }
        if (cat.isDebugEnabled()) cat.debug("JMS ReplyTo "+instanceName+" dest name: "+dest);

        return d;
    }
}
