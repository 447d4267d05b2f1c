package com.obvelor.lisa.jms.mq;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSTopicEngine;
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
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Topic engine over an MQ connection; also listens for messages so it can keep step with the async
 * queue wrapper's count.
 */
public class MQJMSTopicEngine extends JMSTopicEngine implements MessageListener {
	private static final Log logger = LogFactory.getLog(MQJMSTopicEngine.class);

	@Override
	protected String describeConnection() {
		// Describes the connection as host:port/qmanager:channel; an empty or non-numeric port
		// shows as 1414, the same default setUpConnectionFactory uses.
		return ts.parseInState(n.getMqHost()) + ":" + StrUtil.safeIntValue(ts.parseInState(n.getMqPort()), JMSNode.DEF_MQ_PORT) + "/"
				+ ts.parseInState(n.getMqQManager()) + ":" + ts.parseInState(n.getMqChannel());
	}

	/**
	 * keep track of all keep-ref'd javax.jms.MessageConsumer objects
	 */
	protected List<MessageConsumer> sharedConsumers = new ArrayList<MessageConsumer>();

	/**
	 * Keep track of how many messages we have seen
	 */
	private long messageCount;

	@Override
	public void onMessage(Message message) {
		super.onMessage(message);
		AsyncMQQueueWrapper wr = (AsyncMQQueueWrapper) getAsyncQueueWR();
		// The wrapper is the monitor both for the count check and for wait(), so the loop must run
		// inside this block or wait() throws IllegalMonitorStateException.
		synchronized (wr) {
			try {
				// wait until the async wrapper has counted a message beyond the ones already seen
				while (wr.getMessageCount() <= messageCount)
					wr.wait();
				// Records the wrapper's count rather than adding one, so a jump from 3 to 5 is all
				// taken in at once and the next call waits for a sixth.
				messageCount = wr.getMessageCount();
			} catch (InterruptedException e) {
				// The interrupt is only logged; the flag is not restored and messageCount stays
				// unchanged.
				logger.error("Interrupted while waiting for async consumer to start waiting");
			}
		}
	}

	/**
	 * get the session stored in state under the given key, or create a new one.
	 * 
	 * @param trans whether the session is transacted
	 * @param key the state key of the session
	 * @return the session
	 */
	protected synchronized Session getSession(boolean trans, String key) throws Exception {
		String sessKey = ts.parseInState(key);
		if (cat.isDebugEnabled()) {
			cat.debug("MQ-JMS SessionKey: " + sessKey);
		}
		// A state object here is assumed to be a NotSerializableStateWrapper; any other type fails
		// the cast.
		Object nssw = ts.getStateObject(sessKey);
		Session TSGrp = null;
		if (nssw != null)
			if (version == 1.0)
				TSGrp = (TopicSession) ((NotSerializableStateWrapper) nssw).getObject();
			else
				TSGrp = (Session) ((NotSerializableStateWrapper) nssw).getObject();
		// A stored session reuses the stored connection too; that key must have been written by
		// setUpConnectionFactory, or tconn is null and the cast dereference fails.
		if (TSGrp != null) {
			Object tconn = ts.getStateObject(sessKey + CONNECTION_ADDON_KEY);
			if (version == 1.0) {
				connection = (TopicConnection) ((NotSerializableStateWrapper) tconn).getObject();
			} else {
				connection = (Connection) ((NotSerializableStateWrapper) tconn).getObject();
			}
		} else {
			TSGrp = null;
			// Assigns the connection field, which the lines below rely on.
			setUpConnectionFactory(sessKey);
			// The connection is started before the session is created so consumers on it can
			// receive at once.
			connection.start();
			if (version == 1.0) {
				TSGrp = ((TopicConnection) connection).createTopicSession(trans, Session.AUTO_ACKNOWLEDGE);
			} else {
				TSGrp = connection.createSession(trans, Session.AUTO_ACKNOWLEDGE);
			}
		}
		return TSGrp;
	}

	@Override
	protected synchronized String getSubscriberSessionKey() {
		// the key includes the node name, so each node gets its own subscriber session
		return super.getSubscriberSessionKey() + ":" + n.getName();
	}

	/**
	 * Create the MQ topic connection, and store it in state when it is kept or used asynchronously.
	 * 
	 * @param sessKey
	 */
	@Override
	protected synchronized void setUpConnectionFactory(String sessKey) throws Exception {
		String sece = ts.parseInState(n.getMqSecurityExit());
		String se = ts.parseInState(n.getMqSendExit());
		String re = ts.parseInState(n.getMqReceiveExit());

		// An empty CCSID becomes "-1", which safeIntValue turns into -1; 819 is used only when the
		// text is not a number.
		String CCSID = ts.parseInState(n.getMqCCID());
		if (StrUtil.isEmpty(CCSID))
			CCSID = "-1";
		connection = MQUtilities.getTCPMQTopicConnection(ts.parseInState(n.getMqHost()), StrUtil
				.safeIntValue(ts.parseInState(n.getMqPort()), JMSNode.DEF_MQ_PORT), ts.parseInState(n.getMqChannel()), ts
				.parseInState(n.getMqQManager()), StrUtil.safeIntValue(CCSID, JMSNode.DEF_CCID), ts.parseInState(n.getUser()), ts
				.parseInState(n.getPassword()), sece, se, re, n.getMqEnvironmentProperties());

		if (connection != null)
			connection.setExceptionListener(this);
		// The connection is put in state and in sharedConnections only when kept or used
		// asynchronously, so getSession can find it later and releaseAllSharedJMSObjects can close
		// it.
		if (connection != null && (n.isKeepRef(ts) || n.isAsyncReceiver())) {
			ts.setStateValue(sessKey + CONNECTION_ADDON_KEY, new NotSerializableStateWrapper(connection));
			sharedConnections.add(connection);
		}
	}

	/**
	 * The Topic to send messages to is setup here, but not used until later.
	 */
	@Override
	protected synchronized Topic getPublishTopic() throws Exception {
		Topic pq = null;
		if (n.isPublishEnabled() && PUBLISHER) {
			String dest = ts.parseInState(n.getPublishDestination());
			if (cat.isDebugEnabled()) {
				cat.debug("MQ-JMS Publish " + instanceName + " dest name: " + dest);
			}
			// A destination already in state wins over the shared one and over creating a new
			// topic.
			pq = checkState4DestinationObject(n.getPublishDestination());

			String topicKey = getPublisherTopicKey();
			if (pq == null && n.isSharePublisher()) {
				NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(topicKey);
				if (nssw != null)
					pq = (Topic) nssw.getObject();
			}
			// pubSession must already be open here; this method does not open it.
			if (pq == null)
				pq = pubSession.createTopic(dest);
			if (n.isSharePublisher())// store in session
				ts.setStateValue(topicKey, new NotSerializableStateWrapper(pq));
		} else {
			if (cat.isDebugEnabled()) {
				cat.debug("MQ-JMS Publish " + instanceName + " is not enabled to send... ");
			}
		}
		return pq;
	}

	/**
	 * Set up the topic from which we will take messages
	 */
	@Override
	protected synchronized Topic getSubscribeTopic() throws Exception {
		// A publisher engine never subscribes, so it gets no topic and no consumer.
		if (PUBLISHER)
			return null;

		if (!n.isSubscribeEnabled())
			return null;

		Topic rt = null;
		if (n.isUseTempEnabled()) {
			rt = (Topic) createTempResponseQueueOrTopic(subSession);
		} else {
			String dest = ts.parseInState(n.getSubscribeDestination());
			if (cat.isDebugEnabled()) {
				cat.debug("MQ-JMS Subscribe " + instanceName + " dest name: " + dest);
			}
			rt = checkState4DestinationObject(dest);
			String topicKey = getSubscriberTopicKey();
			// Looks up by the subscriber topic key, which is built from the raw destination, while
			// the lookup above uses the parsed name.
			if (rt == null && n.isKeepRef(null)) {
				NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(topicKey);
				if (nssw != null)
					rt = (Topic) nssw.getObject();
			}

			if (rt == null)
				rt = subSession.createTopic(dest);
			if (n.isKeepRef(null))
				ts.setStateValue(topicKey, new NotSerializableStateWrapper(rt));
		}

		String sessKey = getSubscriberConsumerKey();
		// With keep-ref on, a consumer from an earlier run is reused before a new one is made.
		if (tMessageConsumer == null && n.isKeepRef(null)) {
			NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(sessKey);
			if (nssw != null)
				tMessageConsumer = (MessageConsumer) nssw.getObject();
		}
		if (tMessageConsumer == null) {
			// The selector is parsed in state at each creation; the false argument lets the
			// consumer receive messages published on its own connection.
			if (selector != null)
				tMessageConsumer = subSession.createConsumer(rt, ts.parseInState(selector), false);
			else
				tMessageConsumer = subSession.createConsumer(rt);
		}
		// Each keep-ref'd consumer is added once to sharedConsumers so releaseAllSharedJMSObjects
		// closes it.
		if (n.isKeepRef(null)) {
			ts.setStateValue(sessKey, new NotSerializableStateWrapper(tMessageConsumer));
			if (!sharedConsumers.contains(tMessageConsumer))
				sharedConsumers.add(tMessageConsumer);
		}

		return rt;
	}

	/**
	 * Get the topic to set as the ReplyTo on the message. A destination stored in state is used first; otherwise
	 * a topic is created from the parsed ReplyTo name.
	 */
	@Override
	protected synchronized Destination getReplyToQueueOrTopic(Session session) throws Exception {
		// The raw name is checked in state first; it is parsed only when a new topic has to be
		// created.
		String dest = n.getReplyToName();// no parsing
		Destination d = checkState4DestinationObject(dest);
		String topicKey = getReplyToTopicKey();
		if (d == null && n.isSharePublisher() && n.isKeepRef(null)) {
			NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(topicKey);
			if (nssw != null)
				d = (Destination) nssw.getObject();
		}
		if (d == null) {
			dest = ts.parseInState(dest);
			// An empty ReplyTo after parsing is a test definition error, not a topic with an empty
			// name.
			if (StrUtil.isEmpty(dest))
				throw new TestDefException(ModuleLegacy.resources.get("jms.engine.empty.replyto"), null);
			d = pubSession.createTopic(dest);
		}
		if (n.isSharePublisher()) // store in session
			ts.setStateValue(topicKey, new NotSerializableStateWrapper(d));
		if (cat.isDebugEnabled()) {
			cat.debug("JMS ReplyTo " + instanceName + " dest name: " + dest);
		}
		return d;
	}

	/**
	 * get the session key for the Consumer object.
	 * 
	 * @return the sesion key.
	 */
	protected synchronized String getSubscriberConsumerKey() {
		// The consumer key depends on session mode, subscribe type and destination, so
		// subscribers on different topics do not share one cached consumer.
		return ts.parseInState("lisa.hidden.jms." + n.getJndiServerURL() + "" + n.getConnectionFactoryName()
				+ "SSR-" + n.getSubscribeSessionMode() + "" + n.getSubscribeType() + ""
				+ n.getSubscribeDestination() + "_CONSUMER");
	}

	protected synchronized String getPublisherTopicKey() {
		return ts.parseInState("lisa.hidden.jms." + n.getJndiServerURL() + "" + n.getConnectionFactoryName()
				+ "PSR-" + n.getPublishDestination() + "");
	}

	protected synchronized String getSubscriberTopicKey() {
		return ts.parseInState("lisa.hidden.jms." + n.getJndiServerURL() + "" + n.getConnectionFactoryName()
				+ "SSR-" + n.getSubscribeDestination() + "");
	}

	protected synchronized String getReplyToTopicKey() {
		return ts.parseInState("lisa.hidden.jms." + n.getJndiServerURL() + "" + n.getConnectionFactoryName()
				+ "RTO-" + n.getReplyToName() + "");
	}

	/**
	 * close the producer and consumer unless they are shared.
	 */
	@Override
	public synchronized void close() throws Exception {
		if (!n.isSharePublisher() && tMessageProducer != null) {
			tMessageProducer.close();
		}
		// Kept and async consumers stay open here; they are closed by clearSessionState or
		// releaseAllSharedJMSObjects.
		if (!n.isKeepRef(null) && !n.isAsyncReceiver() && tMessageConsumer != null) {
			tMessageConsumer.close();
		}
	}

	/**
	 * Use this method with CAUTION. It closes the stored consumer and removes this engine's JMS objects from state
	 * before clearing the inherited state.
	 */
	@Override
	public void clearSessionState() {
		if (ts != null) {
			// The key is parsed again, on top of the parsing inside getSubscriberConsumerKey.
			String sessKey = ts.parseInState(getSubscriberConsumerKey());
			if (!StrUtil.isEmpty(sessKey)) {
				Object nssw = ts.getStateObject(sessKey);
				if (nssw != null && nssw instanceof NotSerializableStateWrapper) {
					Object stateObject = (((NotSerializableStateWrapper) nssw).getObject());
					if (stateObject instanceof MessageConsumer) {
						try {
							MessageConsumer mc = (MessageConsumer) stateObject;
							mc.close();
							sharedConsumers.remove(mc);
						} catch (Exception ex1) {
							// A failing close is only logged at debug level so the state keys
							// below are still removed.
							cat.debug(ex1);
						}
					}

				}
				ts.removeState(sessKey);
			}
			String ptopicKey = ts.parseInState(getPublisherTopicKey());
			if (!StrUtil.isEmpty(ptopicKey)) {
				ts.removeState(ptopicKey);
			}
			String stopicKey = ts.parseInState(getSubscriberTopicKey());
			if (!StrUtil.isEmpty(stopicKey)) {
				ts.removeState(stopicKey);
			}
			String rttopicKey = ts.parseInState(getReplyToTopicKey());
			if (!StrUtil.isEmpty(rttopicKey)) {
				ts.removeState(rttopicKey);
			}
		}
		// Runs last, after this class has removed its own consumer and topic keys.
		super.clearSessionState();
	}

	/**
	 * Clean up Stuff that can not be stored in session.
	 */
	@Override
	public synchronized void releaseAllSharedJMSObjects() {
		// Errors per consumer are logged so that one failing close does not stop the rest.
		for (MessageConsumer mc : sharedConsumers) {
			try {
				mc.close();
			} catch (Throwable t) {
				cat.debug("Error while releasingAllSharedJMSObjects: ", t);
			}
		}
		sharedConsumers.clear();
		// The parent then releases the shared connections this class added.
		super.releaseAllSharedJMSObjects();
	}

}
