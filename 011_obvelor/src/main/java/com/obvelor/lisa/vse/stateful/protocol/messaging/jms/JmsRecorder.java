/*
 * Records JMS traffic by listening on one destination and forwarding what it receives to another.
 * prepareListener builds a subscribing JMSNode and engine, and preparePublisher builds a
 * publishing node and engine, each from the destination properties inherited from
 * MessagingRecorder. startRecorder then attaches an async queue to the subscriber and hands each
 * delivered message to onMessage on a shared pool thread, while forwardMessage pushes messages out
 * through the publisher. Both prepare methods must run before startRecorder or forwardMessage,
 * since those read subNode, subscriber and publisher. stopRecorder tears the queue and both
 * engines down and nulls them, so a later start has to be prepared again.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.AsyncQueueWrapperListener;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingRecorder;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingRecorderMatrix;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.naming.AuthenticationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmsRecorder extends MessagingRecorder implements
		AsyncQueueWrapperListener {
	private static final Log log = LogFactory.getLog(JmsRecorder.class);

	public static final String VSE_JMS_FORWARD_DESTINATION_SKEY = "lisa.vse.jms.forwarddestination";

	/**
	 * Shared by every recorder instance: a cached pool grows on demand and reuses idle threads,
	 * and daemon threads keep the pool from holding the JVM open; every thread gets the same
	 * resource-supplied name.
	 */
	public static final Executor executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = Executors.defaultThreadFactory().newThread(r);
			thread.setDaemon(true);
			thread.setName(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsRecorder.str.0"));
			return thread;
		}
	});

	/**
	 * Subscribing node built by prepareListener; startListener reads its async property key.
	 */
	private JMSNode subNode = null;

	private JMSEngine subscriber = null;

	/**
	 * Publishing node built by preparePublisher; its message is taken from state under
	 * VSE_FORWARD_STATE_KEY.
	 */
	private JMSNode pubNode = null;

	private JMSEngine publisher = null;

	/**
	 * Kept so stopListener can remove exactly the listener that startListener added.
	 */
	private AsyncQueueWrapperListener queueListener = null;

	public JmsRecorder(TestExec testExec, DestinationProperties dest,
			MessagingRecorderMatrix control) {
		super(testExec, dest, control);
	}

	@Override
	public void startRecorder() throws Exception {
		startListener();
	}

	/**
	 * Builds the subscriber side and prepares its engine; it does not start receiving, which
	 * happens in startListener.
	 */
	public synchronized void prepareListener() throws Exception {

		JmsDestinationProperties dp = (JmsDestinationProperties) destination;

		checkDestinations(dp);
		// we need to listen on the response queue if we are in request/response
		if (dp.isRequestDestination()) {
			// A request destination is swapped for its proxy, so the subscription goes to the
			// response side.
			dp = (JmsDestinationProperties) dp.getProxyDestination();
		}

		JMSNode step = new JMSNode();
		this.subNode = step;

		step.setSubscribeEnabled(true);

		step.setName(dp.getDestination() + ":Subscribe");
		// Copy properties
		dp.writeToNode(step);

		// Narrows the subscription to one transaction with a message selector; for example
		// transactionId "abc" under MESSAGE_ID tracking gives "JMSMessageID = 'abc'", and both
		// correlation modes filter on JMSCorrelationID instead. Other tracking modes keep whatever
		// selector writeToNode copied, and a null transactionId clears it.
		if (transactionId != null) {
			switch (getMatrixControl().getProtocol().getTransactionTracking()) {
			case MESSAGE_ID:
				// JMS Message Selector
				step.setSelectorQuery("JMSMessageID = '" + transactionId + "'");
				break;
			case MESSAGE_TO_CORRELATION_ID:
			case CORRELATION_ID:
				// JMS Message Selector
				step
						.setSelectorQuery("JMSCorrelationID = '"
								+ transactionId + "'");
				break;
			default:
				break;
			}

		} else {
			step.setSelectorQuery(null);
		}

		// set up subscriber
		subscriber = JMSEngine.makeJMSEngine(subNode, ts_sub,
				JMSNode.SUBSCRIBER_ENGINE);
		// Authentication failures become InformativeExceptions naming the JNDI server and user, or
		// the connection factory and user; the JMS username wins and dp.getUser() is used only
		// when it is empty.
		try {
			subscriber.prepare();
		} catch (AuthenticationException ex) {
			String server = dp.getJndiServerURL();
			String user = dp.getUser();
			throw new InformativeException("vse.messaging.jndi.authentication.error", ex, new String[] { server, user });
		} catch (JMSSecurityException ex) {
			String user = StrUtil.isEmpty(dp.getJmsUsername()) ? dp.getUser() : dp.getJmsUsername();
			String connectFactory = dp.getConnectionFactoryName();
			throw new InformativeException("vse.messaging.connectFactory.authentication.error", ex, new String[] { connectFactory, user });
		}
	}

	/**
	 * Mirrors prepareListener: a destination that is not the request destination is swapped for
	 * its proxy, so forwarded messages go to the request side.
	 */
	public synchronized void preparePublisher() throws Exception {

		JmsDestinationProperties dp = (JmsDestinationProperties) destination;

		// we need to publish on the request destination if we are in
		// request/response
		if (dp.isRequestDestination() == false) {
			dp = (JmsDestinationProperties) dp.getProxyDestination();
		}

		// Create JMS Publish step
		pubNode = new GeneralJndiJmsStep();
		pubNode.setPublishEnabled(true);
		pubNode.setName(dp.getDestination() + ":Publish");

		// Copy properties
		dp.writeToNode(pubNode);

		pubNode.setMsgType(JMSNode.MESSAGE_TYPE_MESSAGE);
		// forwardMessage stores each outgoing message in ts_pub under this same key before
		// publishing.
		pubNode.setMessage(VSE_FORWARD_STATE_KEY);

		// The placeholder is resolved from ts_pub state, so changing the state value redirects
		// forwarding without rebuilding the node.
		if (publishDestination != null) {
			// Set the Destination to be the forward destination from the
			// state, so that the publish destination can be changed when
			// forwarding messages from the Recorder.
			pubNode
					.setPublishDestination("{{" + VSE_JMS_FORWARD_DESTINATION_SKEY + "}}");
			ts_pub.setStateObject(VSE_JMS_FORWARD_DESTINATION_SKEY,
					publishDestination);
		}

		// set up publisher
		publisher = JMSEngine.makeJMSEngine(pubNode, ts_pub,
				JMSNode.PUBLISHER_ENGINE);
		// The message type is TEXT while the engine is created and prepared, and the finally block
		// sets it to OBJECT even if prepare throws.
		pubNode.setMsgType(JMSNode.MESSAGE_TYPE_TEXT);

		try {
			publisher.prepare();
		} catch (AuthenticationException ex) {
			String server = dp.getJndiServerURL();
			String user = dp.getUser();
			throw new InformativeException("vse.messaging.jndi.authentication.error", ex, new String[] { server, user });
		} catch (JMSSecurityException ex) {
			String user = StrUtil.isEmpty(dp.getJmsUsername()) ? dp.getUser() : dp.getJmsUsername();
			String connectFactory = dp.getConnectionFactoryName();
			throw new InformativeException("vse.messaging.connectFactory.authentication.error", ex, new String[] { connectFactory, user });
		} finally {
			pubNode.setMsgType(JMSNode.MESSAGE_TYPE_OBJECT);
		}
	}

	/**
	 * Does nothing once a queue exists, so repeated starts don't attach a second listener.
	 */
	private synchronized void startListener() throws Exception {

		if (queue != null) {
			return;
		}

		try {
			queue = AsyncQueueWrapperControl.getControl(ts_sub)
					.instanceAsyncQueueWrapper(subNode.getAsyncPropKey(),
							ts_sub, 1, subscriber);
			// Set up a listener for messages
			queue.addAsyncQueueWrapperListener(queueListener = new AsyncQueueWrapperListener() {
				// Each message is handed to the shared pool, so onMessage runs on a pool thread
				// rather than the thread that delivered the message.
				public void onMessage(final Object message, final String stepName) {
					executor.execute(new Runnable() {
						public void run() {
							JmsRecorder.this.onMessage(message, stepName);
						}
					});
				}
			});

			subscriber.setAsyncQueueWR(queue);

			// Receiving begins only after the queue is wired to the subscriber, so no message
			// arrives before a listener is attached.
			subscriber.sendReceive();
		} catch (Exception ex) {
			log.error("Failed to start recording", ex);
			throw ex;
		}
	}

	@Override
	public void stopRecorder() throws Exception {
		stopListener();
	}

	/**
	 * Fields are nulled in finally blocks, so a failing teardown still leaves queue null and lets
	 * startListener build a new queue later.
	 */
	private synchronized void stopListener() throws Exception {

		if (queue != null) {
			try {
				// The listener is removed before the queue is invalidated, so no further messages
				// reach onMessage.
				queue.removeAsyncQueueWrapperListener(queueListener);
				queue.setInvalid(true);
			} finally {
				queue = null;
			}
		}

		if (subscriber != null) {
			try {
				subscriber.setIsEngineDirty(true);
				subscriber.destroy();
				subscriber.clearSessionState();
			} finally {
				subscriber = null;
			}
		}

		if (publisher != null) {
			try {
				publisher.setIsEngineDirty(true);
				publisher.clearSessionState();
				publisher.destroy();
			} finally {
				publisher = null;
			}
		}
	}

	protected JmsDestinationProperties getJmsDestination() {
		return (JmsDestinationProperties) getDestination();
	}

	/**
	 * The publisher is prepared again for every message before sending. A failure is logged and
	 * its text appended to the destination's error message instead of being thrown, so recording
	 * keeps going.
	 */
	protected synchronized void forwardMessage(Object message) {
		try {
			// Set the message object as the state for the forward destination
			ts_pub.setStateObject(VSE_FORWARD_STATE_KEY, message);
			this.publisher.prepare();
			this.publisher.sendReceive();
		} catch (Exception ex) {
			log.error("Failed to forward a message during recording", ex);
			if (destination != null) {
				destination.setErrorMessage(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsRecorder.str.5", destination.getErrorMessage(), ex.getMessage()));
			}
		}
	}

	/**
	 * A JMSException is logged and yields null rather than propagating.
	 */
	protected String getMessageId(Object message) {
		try {
			return ((Message) message).getJMSMessageID();
		} catch (JMSException ex) {
			log.warn("Unable to get message ID for JMS message: " + ex.getMessage(), ex);
			return null;
		}
	}

	protected String getCorrelationId(Object message) {
		try {
			return ((Message) message).getJMSCorrelationID();
		} catch (JMSException ex) {
			log.warn("Unable to get correlation ID for JMS message: " + ex.getMessage(), ex);
			return null;
		}
	}

	protected void setMessageId(Object message, String messageId)
			throws Exception {
		((Message) message).setJMSMessageID(messageId);
	}

	protected void setCorrelationId(Object message, String correlationId)
			throws Exception {
		((Message) message).setJMSCorrelationID(correlationId);
	}

	/**
	 * Null before prepareListener has run or after stopRecorder.
	 */
	public synchronized Object getSubscriberDestination() {
		return subscriber == null ? null : subscriber.getSubscribedDestination();
	}

	public synchronized Object getPublisherDestination() {
		return publisher == null ? null : publisher.getPublishDestination();
	}

	@Override
	protected Object getReplyTo(Object message) {
		try {
			return ((Message) message).getJMSReplyTo();
		} catch (JMSException e) {
			log.error("Unable to get replyTo: " + e.getMessage(), e);
			return null;
		}
	}

	@Override
	protected void setReplyTo(Object message, Object replyTo) throws Exception {
		((Message) message).setJMSReplyTo((Destination) replyTo);
	}

	/**
	 * Each call assigns a new GUID, which prepareListener then uses in its selector.
	 */
	@Override
	protected void setReferenceTransactionId() {
		setTransactionId(GUID.newGUID());
	}

}
