package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.AsyncQueueWrapperListener;
import com.obvelor.lisa.jms.DataSetCorrelationIDGenerator;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.jms.mq.MQUtilities;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingRecorder;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingRecorderMatrix;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordingMode;
import com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsRecorder;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import javax.jms.Destination;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Messaging recorder for IBM MQ destinations.
 * <p>
 * The transaction tracking on the protocol determines how the subscriber
 * selects the messages it listens for on the queue.
 * 
 */
public class MQRecorder extends MessagingRecorder implements
		AsyncQueueWrapperListener {

	private static final Log log = LogFactory
			.getLog("com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQRecorder");

	/*--------------------------------------------------------------------------
	| ( Constants )
	+-------------------------------------------------------------------------*/
	public static final String VSE_MQ_FORWARD_DESTINATION_SKEY = "lisa.vse.mq.forwarddestination";
	public static final String VSE_MQ_FORWARD_QUEUEMANAGER_SKEY = "lisa.vse.mq.forwardqueuemanager";

	/*--------------------------------------------------------------------------
	| ( Instance Data )
	+-------------------------------------------------------------------------*/
	private JMSNode pubNode = null;
	private JMSEngine publisher = null;
	private JMSNode subNode = null;
	private JMSEngine subscriber = null;
	private AsyncQueueWrapperListener queueListener = null;

	public MQRecorder(TestExec testExec, DestinationProperties dest,
			MessagingRecorderMatrix control) {
		super(testExec, dest, control);
	}

	public void startRecorder() throws Exception {
		startListener();
	}

	protected synchronized void checkDestinations(DestinationProperties dp)
			throws Exception {
	}

	/**
	 * The subscriber listens on the proxy destination for a request destination and on the
	 * configured destination otherwise. preparePublisher picks the opposite side. The subscriber
	 * must be prepared before startListener uses it.
	 */
	public synchronized void prepareListener() throws Exception {
		try {
			MQDestinationProperties mqdp = (MQDestinationProperties) destination;
			checkDestinations(mqdp);
			if (mqdp.isRequestDestination()) {
				mqdp = (MQDestinationProperties) mqdp.getProxyDestination();
			}

			IBMMQStep mqstep = new IBMMQStep();
			subNode = mqstep;
			MQVSEUtils.configureIBMMQStep(mqstep, mqdp);
			mqstep.setSubscribeEnabled(true);
			mqstep.setName(mqdp.getDestination() + ":Subscribe");

			// if this is a proxy destination we need to replicate
			// the queues onto the backend
			if (mqdp.isRequestDestination()
					&& (getMatrixControl().getProtocol().getRecordingMode() == RecordingMode.PROXY)
					&& mqdp.isCreateProxyQueue()) {
				mqstep.setMqCreateSubscribeDestination(true);
				mqstep.setMqCopyFromSubscribeDestination(destination
						.getDestination());
			}

			// set some additional defaults
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.options = 1;
			gmo.waitInterval = 5000;
			mqstep.setSubscribeGetMessageOptions(gmo);
			mqstep.setSubscribeWait("5"); // secs

			// Open options are passed as raw numeric flags. Sequential tracking on a non-request
			// destination adds 4 instead of 2, and the base bit 8 is always set.
			int openOptions = 8;
			if (!mqdp.isRequestDestination()
					&& (getMatrixControl().getProtocol()
							.getTransactionTracking() == DestinationProperties.TransactionTracking.SEQUENTIAL)) {
				openOptions |= 4;
			} else {
				openOptions |= 2;
			}

			mqstep.setSubscribeQueueOpenOptions(openOptions);

			mqstep.setUsePersistentQueue4AsyncQWR(true);

			// In JMS mode, transaction filtering uses a selector string. Native mode matches on
			// message or correlation ID bytes instead.
			if (JMSNode.MQ_JMS_MODE.equals(mqstep.getMqConnectionMode())) {
				// When there is no transaction ID, the selector is cleared so that a selector from
				// an earlier prepare is not kept.
				if (transactionId != null) {
					// need to use a selector here to only listen for
					// the custom ID
					switch (getMatrixControl().getProtocol()
							.getTransactionTracking()) {
					case MESSAGE_ID:
						mqstep.setSelectorQuery("JMSMessageID = '"
								+ transactionId + "'");
						break;
					case CORRELATION_ID:
					case MESSAGE_TO_CORRELATION_ID:
						mqstep.setSelectorQuery("JMSCorrelationID = '"
								+ transactionId + "'");
						break;
					}
				} else {
					mqstep.setSelectorQuery(null);
				}

			} else {

				ParameterList pl = mqstep.getMqSubscribeExtMsgProperties();
				if (pl == null) {
					pl = MQJavaEngine.buildDefaultSubscribeExtMsgParameterList();
				}
				pl.setParameterValue("messageId",
						MQJavaEngine.defSet);
				pl.setParameterValue("correlationId",
						MQJavaEngine.defSet);

				// The old MQID state is removed first, so a missing transaction ID never leaves a
				// stale match value behind.
				ts_sub.removeState("MQID");
				if (transactionId != null) {
					// The hex transaction ID is turned back into raw bytes. The {{MQID}}
					// placeholder below resolves to these bytes at subscribe time.
					ts_sub.setStateObject("MQID", MQVSEUtils
							.getBytesFromHEXStringForIDs(transactionId));
					// set the proper correlation id
					switch (getMatrixControl().getProtocol()
							.getTransactionTracking()) {
					case MESSAGE_ID:
						pl.setParameterValue("messageId", "{{MQID}}");
						break;
					case CORRELATION_ID:
					case MESSAGE_TO_CORRELATION_ID:
						pl.setParameterValue("correlationId",
								"{{MQID}}");
						break;
					}
					mqstep.setMqUseCorreclationIDOnSubscribe(true);
				}

				mqstep.setMqSubscribeExtMsgProperties(pl);
			}

			// When a transaction ID is set, the proxy subscribe queue is not created, even if it
			// was requested above.
			if (transactionId != null) {
				subNode.setMqCreateSubscribeDestination(false);
			}
			subscriber = JMSEngine.makeJMSEngine(subNode, ts_sub,
					JMSNode.SUBSCRIBER_ENGINE);
			subscriber.prepare();
		} catch (Exception e) {
			log.error("Failed to prepare listener", e);
			throw e;
		}
	}

	/**
	 * Uses the proxy destination for a non-request destination and the configured one otherwise,
	 * which is the reverse of prepareListener.
	 */
	public synchronized void preparePublisher() throws Exception {
		try {
			MQDestinationProperties mqdp = (MQDestinationProperties) destination;

			if (!mqdp.isRequestDestination()) {
				mqdp = (MQDestinationProperties) mqdp.getProxyDestination();
			}

			IBMMQStep mqstep = new IBMMQStep();
			pubNode = mqstep;
			MQVSEUtils.configureIBMMQStep(mqstep, mqdp);
			mqstep.setPublishEnabled(true);
			mqstep.setName(mqdp.getDestination() + ":Publish");
			mqstep.setKeepRef(true);
			mqstep.setSharePublisher(true);

			// if this is a proxy destination we need to replicate
			// the queues onto the backend
			if (!mqdp.isRequestDestination() && mqdp.isCreateProxyQueue()) {
				mqstep.setMqCreatePublishDestination(true);
				mqstep.setMqCopyFromPublishDestination(destination
						.getDestination());
			}

			mqstep.setPublishType(mqdp.getDestinationType());
			mqstep.setMsgType(JMSNode.MESSAGE_TYPE_MESSAGE);
			// The message body is supplied later through VSE_FORWARD_STATE_KEY state, which
			// forwardMessage sets for each message.
			mqstep.setMessage(VSE_FORWARD_STATE_KEY);

			// A forward destination overrides the configured one through {{...}} state keys. For a
			// native destination, the queue manager is overridden only when one is named.
			if (publishDestination != null) {
				if (publishDestination instanceof MqNativeDestination) {
					mqstep.setPublishDestination("{{"
							+ VSE_MQ_FORWARD_DESTINATION_SKEY + "}}");
					MqNativeDestination mqnd = (MqNativeDestination) publishDestination;
					ts_pub.setStateObject(VSE_MQ_FORWARD_DESTINATION_SKEY,
							mqnd.getQueueName());
					if (mqnd.getQueueManagerName() != null) {
						mqstep.setMqOverrideQMan("{{"
								+ VSE_MQ_FORWARD_QUEUEMANAGER_SKEY + "}}");
						ts_pub.setStateObject(
								VSE_MQ_FORWARD_QUEUEMANAGER_SKEY,
								mqnd.getQueueManagerName());
					}

				} else {
					pubNode.setPublishDestination("{{"
							+ VSE_MQ_FORWARD_DESTINATION_SKEY + "}}");
					ts_pub.setStateObject(VSE_MQ_FORWARD_DESTINATION_SKEY,
							publishDestination);
				}
			}

			if (transactionId != null) {
				mqstep.setMqCreatePublishDestination(false);
			}
			publisher = JMSEngine.makeJMSEngine(pubNode, ts_pub,
					JMSNode.PUBLISHER_ENGINE);

			// A placeholder value is set so the state key exists when prepare runs, before any
			// real message arrives.
			ts_pub.setStateObject(VSE_FORWARD_STATE_KEY, "temp");

			// this lets the mq java engine set the message/correlation ID's
			// as per the context of the test exec
			if (publisher instanceof MQJavaEngine) {
				((MQJavaEngine) publisher).setMqMessageContext(true);
				((MQJavaEngine) publisher).setMqMessageIdContext(true);
			}

			publisher.prepare();
		} catch (Exception e) {
			log.error("Failed to prepare publisher", e);
			throw e;
		}
	}

	/**
	 * Does nothing if a queue wrapper already exists, so starting twice does not register a second
	 * listener.
	 */
	private synchronized void startListener() throws Exception {
		if (queue != null) {
			return;
		}

		try {

			if (isJmsMode()) {
				queue = AsyncQueueWrapperControl.getControl(ts_sub)
						.instanceAsyncQueueWrapper(subNode.getAsyncPropKey(),
								ts_sub, 1, subscriber);
				// In JMS mode, messages are handed to a shared executor so the queue wrapper
				// thread is not blocked. Native mode calls onMessage directly on the wrapper's
				// thread.
				queue.addAsyncQueueWrapperListener(queueListener = new AsyncQueueWrapperListener() {
					public void onMessage(final Object message, final String stepName) {
						JmsRecorder.executor.execute(new Runnable() {
							public void run() {
								MQRecorder.this.onMessage(message, stepName);
							}
						});
					}
				});

			} else {
				queue = AsyncQueueWrapperControl
						.getControl(ts_sub)
						.instanceAsyncMQQueueWrapper(subNode.getAsyncPropKey(),
								ts_sub, subscriber);
				queue.addAsyncQueueWrapperListener(queueListener = this);
			}

			subscriber.setAsyncQueueWR(queue);
			subscriber.sendReceive();
		} catch (Exception e) {
			log.error("Failed to start recording", e);
			throw e;
		}
	}

	private boolean isJmsMode() {
		return JMSNode.MQ_JMS_MODE
				.equals(subNode.getMqConnectionMode());
	}

	public void stopRecorder() throws Exception {
		stopListener();
	}

	/**
	 * The queue reference is always cleared, and so is each engine reference, even when teardown
	 * throws.
	 */
	private synchronized void stopListener() throws Exception {
		if (queue != null) {
			try {
				queue.removeAsyncQueueWrapperListener(queueListener);
				queue.setInvalid(true);
			} finally {
				queue = null;
			}
		}

		if (subscriber != null) {
			try {

				// Native MQ mode: close the subscriber once the async listener stops
				if (!isJmsMode() && !getDestination().isRequestDestination()
						&& transactionId != null) {
					final MQJavaEngine mqSubscriber = (MQJavaEngine) subscriber;
					mqSubscriber.getAsyncMQQueueListener().setEndRunnable(
					new Runnable() {
						public void run() {
							try {
								mqSubscriber.setIsEngineDirty(true);
								mqSubscriber.destroy();
								mqSubscriber.clearSessionState();
							} catch (Exception e) {
								log.error("Error closing MQ subscriber: " + e.getMessage(), e);
							}
						}
					});

					mqSubscriber.getAsyncMQQueueListener().stopWatching();
				} else {
					subscriber.setIsEngineDirty(true);
					subscriber.destroy();
					subscriber.clearSessionState();
				}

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

	@Override
	public void onMessage(Object message, String stepName) {
		// Native messages are copied before they are passed on, so later use does not depend on
		// the wrapper's own MQMessage instance.
		if (message instanceof MQMessage) {
			MQMessage messageCopy = MQUtilities
					.copyMqMessage((MQMessage) message);
			if (log.isDebugEnabled()) {
				log.debug("Copied contents of original Message "
						+ System.identityHashCode(message) + " to new Message "
						+ System.identityHashCode(messageCopy));
			}
			message = messageCopy;
		}

		super.onMessage(message, stepName);
	}

	protected MQDestinationProperties getMQDestination() {
		return (MQDestinationProperties) getDestination();
	}

	private void processRequest(Object message) throws Exception {
	}

	/**
	 * Trims the padded fixed-width MQ name fields; an all-blank name becomes null, which
	 * getReplyTo treats as having no reply queue.
	 */
	private static String mqTrim(String string) {
		string = string.trim();
		return (StrUtil.isEmpty(string) ? null : string);
	}

	/**
	 * Messages are sent one at a time because they share the same publisher state. A failed send
	 * is logged and added to the destination's error message instead of being thrown.
	 */
	protected synchronized void forwardMessage(Object message) {
		getDestination();

		try {
			ts_pub.setStateObject(VSE_FORWARD_STATE_KEY, message);
			publisher.prepare();
			publisher.sendReceive();
		} catch (Exception e) {
			log
					.error(
							"Failed to forward a message during recording",
							e);
			if (destination != null) {
				destination
						.setErrorMessage(ModuleESB.resources
								.get(
										"autogen.vse.stateful.protocol.messaging.jms.JmsRecorder.str.5",
										new String[] {
												destination
														.getErrorMessage(),
												e
														.getMessage() }));
			}
		}
	}

	protected String getMessageId(Object message) {
		try {
			if (message instanceof Message) {
				return ((Message) message).getJMSMessageID();
			} else if (message instanceof MQMessage) {
				// Native IDs are raw bytes. They are shown as hex strings so they can be compared
				// with JMS-style IDs and transaction IDs.
				return MQVSEUtils
						.getHEXStringFromBytesForIDs(((MQMessage) message).messageId);
			}
		} catch (Exception e) {
			log.warn(
					"Unable to get message ID for MQ message: "
							+ e.getMessage(), e);
		}

		return null;
	}

	protected String getCorrelationId(Object message) {
		try {
			if (message instanceof Message) {
				return ((Message) message).getJMSCorrelationID();
			} else if (message instanceof MQMessage) {
				return MQVSEUtils
						.getHEXStringFromBytesForIDs(((MQMessage) message).correlationId);
			}
		} catch (Exception e) {
			log.warn(
					"Unable to get message ID for MQ message: "
							+ e.getMessage(), e);
		}

		return null;
	}

	/**
	 * The set methods reverse the hex encoding used by the get methods. Objects of any other type
	 * are left unchanged.
	 */
	protected void setMessageId(Object message, String messageId)
			throws Exception {
		if (message instanceof Message) {
			((Message) message).setJMSMessageID(messageId);
		} else if (message instanceof MQMessage) {
			((MQMessage) message).messageId = MQVSEUtils
					.getBytesFromHEXStringForIDs(messageId);
		}
	}

	protected void setCorrelationId(Object message, String correlationId)
			throws Exception {
		if (message instanceof Message) {
			((Message) message).setJMSCorrelationID(correlationId);
		} else if (message instanceof MQMessage) {
			((MQMessage) message).correlationId = MQVSEUtils
					.getBytesFromHEXStringForIDs(correlationId);
		}
	}

	/**
	 * Returns null before prepare or after stop. A plain queue name is wrapped together with the
	 * resolved queue manager.
	 */
	public synchronized Object getSubscriberDestination() {
		if (subscriber == null) {
			return null;
		}

		Object dest = subscriber.getSubscribedDestination();
		// native MQ engines report the queue name only
		if (dest instanceof String) {
			dest = makeMqNativeDestination((String) dest);
		}
		return dest;
	}

	public synchronized Object getPublisherDestination() {
		if (publisher == null) {
			return null;
		}

		Object dest = publisher.getPublishDestination();
		// native MQ engines report the queue name only
		if (dest instanceof String) {
			dest = makeMqNativeDestinationPub((String) dest);
		}
		return dest;
	}

	/**
	 * When the reply-to is overridden and temporary, the queue name comes from the live subscriber
	 * destination. This cast fails if the subscriber reports a non-native destination or none at
	 * all.
	 */
	public Object getReplyToDestination() {
		if (getMQDestination().isReplyToOverride()) {
			if (!getMQDestination().isTemp()) {
				// MQ Queue
				return new MqNativeDestination(ts_base
						.parseInState(getMQDestination().getReplyToQueue()),
						ts_base.parseInState(getMQDestination()
								.getReplyToQueueManager()));
			} else {
				return new MqNativeDestination(
						ts_base
								.parseInState(((MqNativeDestination) getSubscriberDestination())
										.getQueueName()),
						ts_base.parseInState(getMQDestination()
								.getReplyToQueueManager()));
			}
		}

		// default behaviour
		return getSubscriberDestination();
	}

	/**
	 * The generated ID is hex-encoded the same way message IDs are, so it can be decoded back into
	 * MQ ID bytes.
	 */
	protected void setReferenceTransactionId() {
		setTransactionId(MQVSEUtils
				.getHEXStringFromBytesForIDs(DataSetCorrelationIDGenerator.
						generateId().getBytes()));
	}

	/**
	 * The override queue manager takes priority. The configured queue manager is used only when
	 * the override resolves to an empty value.
	 */
	private synchronized Object makeMqNativeDestination(String queueName) {
		String qman = ts_sub.parseInState(subNode.getMqOverrideQMan());
		if (StrUtil.isEmpty(qman)) {
			qman = ts_sub.parseInState(subNode.getMqQManager());
		}
		return new MqNativeDestination(queueName, qman);

	}

	private synchronized Object makeMqNativeDestinationPub(String queueName) {
		String qman = ts_pub.parseInState(pubNode.getMqOverrideQMan());
		if (StrUtil.isEmpty(qman)) {
			qman = ts_pub.parseInState(pubNode.getMqQManager());
		}
		return new MqNativeDestination(queueName, qman);

	}

	protected Object getReplyTo(Object message) {
		try {
			if (message instanceof Message) {
				return ((Message) message).getJMSReplyTo();
			}

			if (message instanceof MQMessage) {
				MQMessage mqMessage = (MQMessage) message;
				String replytoDest = mqTrim(((MQMessage) message).replyToQueueName);
				if (replytoDest == null) {
					return null;
				}
				return new MqNativeDestination(replytoDest,
						mqTrim(mqMessage.replyToQueueManagerName));
			}
		} catch (Exception e) {
			log
					.warn("Unable to get replyTo for MQ message: "
							+ e.getMessage(), e);
		}

		return null;
	}

	/**
	 * For native messages, replyTo must be an MqNativeDestination; any other type causes a
	 * ClassCastException.
	 */
	protected void setReplyTo(Object message, Object replyTo)
			throws Exception {
		if (message instanceof Message) {
			((Message) message).setJMSReplyTo((Destination) replyTo);
		} else if (message instanceof MQMessage) {
			((MQMessage) message).replyToQueueName = ((MqNativeDestination) replyTo)
					.getQueueName();
			((MQMessage) message).replyToQueueManagerName = ((MqNativeDestination) replyTo)
					.getQueueManagerName();
		}

	}

	/**
	 * Equality ignores the queue manager when either side has none, so "QM1:Q" equals "null:Q",
	 * but "QM1:Q" and "QM2:Q" differ. This relation is not transitive. The hash uses only the
	 * queue name, which keeps it consistent with equals.
	 */
	private static class MqNativeDestination {
		private final String queueName;
		private final String queueManagerName;

		/**
		 * Empty names are stored as null, so "" and null compare equal and print as "null".
		 */
		private MqNativeDestination(String queueName, String queueManagerName) {
			this.queueName = StrUtil.isEmpty(queueName) ? null : queueName;
			this.queueManagerName = StrUtil.isEmpty(queueManagerName) ? null
					: queueManagerName;
		}

		public String getQueueName() {
			return queueName;
		}

		public String getQueueManagerName() {
			return queueManagerName;
		}

		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			MqNativeDestination that = (MqNativeDestination) o;

			if (queueName != null ? !queueName.equals(that.queueName) : that.queueName != null)
				return false;
			if (queueManagerName != null && that.queueManagerName != null &&
					!queueManagerName.equals(that.queueManagerName))
				return false;

			return true;
		}

		public int hashCode() {
			return queueName != null ? queueName.hashCode() : 0;
		}

		public String toString() {
			return "" + (queueManagerName != null ? queueManagerName : "null") + ":" + queueName;
		}
	}
}
