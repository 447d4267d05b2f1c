package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.socket.TrackingSocketImplFactory;
import com.obvelor.lisa.remote.client.socket.trackers.StampingSocketTracker;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.persist.SchemaPersister;
import com.obvelor.lisa.remote.persist.TransactionFrameLoader;
import com.obvelor.lisa.remote.persist.TransactionLoader;
import com.obvelor.lisa.remote.persist.TransactionLoaderV2;
import com.obvelor.lisa.remote.persist.TransactionRetrieval;
import com.obvelor.lisa.remote.persist.TransactionSearch;
import com.obvelor.lisa.remote.plumbing.AgentQueueConnection;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.ITransactionEventListener;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Message;
import com.obvelor.lisa.remote.transactions.wrappers.mq.MQMessage;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.WMUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transaction client APIs
 */
public class TransactionsClient extends AbstractClient {

	/**
	 * logger
	 */
	private static final Log s_logger = Log.getLogger(TransactionsClient.class.getName());

	/**
	 * whether the v2 schema is in use; queried from the broker on construction
	 */
	private static boolean v2 = SchemaPersister.v2;

	/**
	 * features to not show in the feature captures panels of any client
	 */
	private static final String[] NO_SHOW_FEATURES = new String[] {"Thread", "Synthetic",};

	private static final ThreadLocal<String> s_lastInstrumentedId = new ThreadLocal<String>();
	private static final ThreadLocal<String> s_lastRunId = new ThreadLocal<String>();
	private static String s_lastITRRunId;

	/**
	 * Recent client and server frames still waiting for their counterpart, keyed by frame id
	 */
	private final Map<String, TransactionFrame> m_recentTransactions = new HashMap<String, TransactionFrame>();

	/**
	 * Classes implementing ITransactionEventListener add themselves to be notified
	 * whenever an incoming transaction is received.
	 */
	private final List<ITransactionEventListener> m_transactionListeners =
		new CopyOnWriteArrayList<ITransactionEventListener>();

	private final Object m_transactionsLock = new Object();

	private static volatile String s_lastInstrumentedVseId;
	private static volatile long s_lastInstrumentedVseIdClockTime;
	private static volatile String s_lastInstrumentedTestId;
	private static volatile long s_lastInstrumentedTestIdClockTime;

	/**
	 * Records the frame id of the latest message frame made on the virtual service side, with the
	 * time it was made.
	 */
	public static void setLastInstrumentedVseId(String frameId) {
		s_lastInstrumentedVseIdClockTime = TimerUtils.getWallClockTime();
		s_lastInstrumentedVseId = frameId;
	}

	public static String getLastInstrumentedVseId() {
		return s_lastInstrumentedVseId;
	}

	public static long getLastInstrumentedVseIdClockTime() {
		return s_lastInstrumentedVseIdClockTime;
	}

	/**
	 * Records the frame id of the latest message frame made on the test side, with the time it was
	 * made.
	 */
	public static void setLastInstrumentedTestId(String frameId) {
		s_lastInstrumentedTestIdClockTime = TimerUtils.getWallClockTime();
		s_lastInstrumentedTestId = frameId;
	}

	public static String getLastInstrumentedTestId() {
		return s_lastInstrumentedTestId;
	}

	public static long getLastInstrumentedTestIdClockTime() {
		return s_lastInstrumentedTestIdClockTime;
	}

	/*
	 * This does nothing
	 */
	@Deprecated
	public static void resetConnection() {}

	/**
	 * Starts a daemon expiry thread and registers a broker listener that pairs server frames with
	 * client frames in m_recentTransactions, then asks the broker whether the v2 schema is in use.
	 */
	TransactionsClient(AgentClient ac) {
		super(ac);
		Thread expiry = new Thread(IAgent.AGENT_GROUP, "Transaction Client Expiry") {
			public void run() {
				while (true) {
					// This read of size is taken without m_transactionsLock, so it only picks the
					// sleep length; the size used for expiry is re-read under the lock.
					int size = m_recentTransactions.size();
					long delay = Rules.transaction_recent_expiry.get();
					// The sleep shrinks as the map grows: with an expiry of 8000 ms, more than 10
					// frames sleep 4000 ms, more than 100 sleep 2000 ms, and more than 1000 sleep
					// 1000 ms.
					if (size > 10) delay = Rules.transaction_recent_expiry.get() / 2;
					if (size > 100) delay = Rules.transaction_recent_expiry.get() / 4;
					if (size > 1000) delay = Rules.transaction_recent_expiry.get() / 8;
					ThreadUtils.sleep(delay);

					boolean changeOccurred = false;
					synchronized (m_transactionsLock) {
						size = m_recentTransactions.size();
						// The age limit shrinks in the same steps as the sleep, so a crowded map
						// drops frames sooner: with 8000 ms and 150 entries, a synchronous frame
						// expires after 2000 ms.
						double pmult = 1;
						if (size > 10) pmult = 0.5;
						if (size > 100) pmult = 0.25;
						if (size > 1000) pmult = 0.125;
						for (Iterator i = m_recentTransactions.values().iterator(); i.hasNext(); ) {
							TransactionFrame frame = (TransactionFrame) i.next();
							// Every frame put into the map has its transient state set to a Long
							// timestamp first; a frame stored without one would fail this unboxing
							// and end the expiry thread.
							long receiveTime = (Long) frame.getTransientState();
							// Asynchronous frames get twice the age limit.
							long multiplier = frame.isAsynchronous() ? 2 : 1;
							if (receiveTime < System.currentTimeMillis() - pmult * multiplier * Rules.transaction_recent_expiry.get()) {
								s_logger.debug("Expiring recent client partial transaction " + frame + " [" + frame.getFrameId() + "]");
								// Removal goes through the iterator because the map is walked
								// while it is changed.
								i.remove();
								changeOccurred = true;
							}
						}
					}
					// Listeners are notified outside the lock, so a listener that calls back into
					// this client cannot deadlock on m_transactionsLock.
					if (changeOccurred) {
						for (ITransactionEventListener listener : m_transactionListeners) {
							listener.onTransactionsChanged();
						}
					}
				}
			}
		};
		expiry.setPriority(Thread.MAX_PRIORITY);
		expiry.setDaemon(true);
		expiry.start();

		// Server frames arrive with a parent id naming the client frame that started them.
		// Whichever side arrives first waits in m_recentTransactions, and the other side completes
		// the pair.
		JMSConsoleClient.addTransactionListener(new ITransactionEventListener() {
			@Override
			public void onTransactionReceived(TransactionFrame serverFrame) {
				synchronized (m_transactionsLock) {
					String parentId = serverFrame.getParentId();
					// The client frame is stored under its own frame id, so a server frame's
					// parent id is the matching key.
					if (m_recentTransactions.containsKey(parentId)) {
						TransactionFrame clientFrame = m_recentTransactions.remove(parentId);
						serverFrame.setParent(clientFrame);
						clientFrame.getChildren().add(serverFrame);
						long addedAt = (Long) clientFrame.getTransientState();
						s_logger.debug("Console: completed full transaction " + clientFrame + " -> " + serverFrame + " in " + (System.currentTimeMillis() - addedAt) + "ms");
					} else {
						// A server frame that arrives before its client frame is stamped here, so
						// the expiry thread can age it and the client side can time the pairing.
						serverFrame.setTransientState(System.currentTimeMillis());
						m_recentTransactions.put(parentId, serverFrame);
					}
				}
				for (ITransactionEventListener listener : m_transactionListeners) {
					listener.onTransactionsChanged();
				}
			}

			// no-op
			public void onTransactionsChanged() {}
		});

		// In the broker process the static default is kept. Elsewhere the broker's value is used;
		// if the broker has no SchemaPersister.v2 field, v1 is assumed. Any other invocation
		// failure leaves the static default in place.
		if (!JMSConnectionConstants.isBrokerProcess()) {
			try {
				v2 = (Boolean) ac.eval("return SchemaPersister.v2;");
			} catch (JMSInvocationException e) {
				if (e.getCause() != null && e.getCause().toString().contains("No static field")) {
					v2 = false;
				}
			}
		}
	}

	public void addTransactionListener(ITransactionEventListener listener) {
		m_transactionListeners.add(listener);
	}

	public void removeTransactionListener(ITransactionEventListener listener) {
		m_transactionListeners.remove(listener);
	}

	/**
	 * The code string is chosen by agent platform; for an agent that is neither Java nor .NET it
	 * stays null and is still sent.
	 */
	public void startXRecording(IAgentInfo info) throws JMSInvocationException {
		String code = null;
		if (info.isJava()) {
			code = "_agent.startXRecording();";
		}

		if (info.isDotNet()) {
			code = "_agent.StartXRecording();";
		}

		JMSMethodInvocation jmi = new JMSMethodInvocation(code);
		JMSConsoleClient.invoke(info, jmi);
	}

	public void stopXRecording(IAgentInfo info) throws JMSInvocationException {
		String code = null;
		if (info.isJava()) {
			code = "_agent.stopXRecording();";
		}

		if (info.isDotNet()) {
			code = "_agent.StopXRecording();";
		}

		JMSMethodInvocation jmi = new JMSMethodInvocation(code);
		JMSConsoleClient.invoke(info, jmi);
	}

	public Map<String,Integer> getXWeights(IAgentInfo info) throws JMSInvocationException {
		String code = null;
		if (info.isJava()) {
			code = "return TransactionDispatcher.getWeights();";
		}
		if (info.isDotNet()) {
			code = "return TransactionDispatcher.Weights;";
		}

		JMSMethodInvocation jmi = new JMSMethodInvocation(code);
		// Copying into a TreeMap sorts the weights by feature name and gives a map cleanFeatures
		// can change.
		TreeMap<String,Integer> tree = new TreeMap<String,Integer>((Map<String,Integer>) JMSConsoleClient.invoke(info, jmi));
		cleanFeatures(tree);
		return tree;
	}

	/**
	 * Removes the NO_SHOW_FEATURES keys from the map it is given, changing that map in place.
	 */
	private static void cleanFeatures(Map<String,?> weights) {
		for (String feature : NO_SHOW_FEATURES) {
			weights.remove(feature);
		}
	}

	public Map<String,Integer> getPersistedWeights(IAgentInfo agent) throws JMSInvocationException {
		String code = "return RulesHandler.getFeatureCaptureLevels($1);";
		Serializable[] args = new Serializable[] {agent.getGuid()};

		JMSMethodInvocation jmi = new JMSMethodInvocation(code, args);
		TreeMap<String,Integer> tree = new TreeMap<String,Integer>((Map<String,Integer>) JMSConsoleClient.invoke(jmi));
		cleanFeatures(tree);
		return tree;
	}

	public void setXWeights(IAgentInfo info, Map<String,Integer> weights) throws JMSInvocationException {

		String code = null;
		if (info.isJava()) {
			code = "TransactionDispatcher.setWeights($1);";
		}

		if (info.isDotNet()) {
			code = "TransactionDispatcher.Weights = $1;";
		}

		// Copying first keeps cleanFeatures from changing the caller's map.
		weights = new TreeMap<String,Integer>(weights);
		cleanFeatures(weights);
		JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] {(Serializable) weights});

		JMSConsoleClient.invoke(info, jmi);
	}

	public Map<String,Long> getXCount(IAgentInfo info) throws JMSInvocationException {
		String code = null;
		if (info.isJava()) {
			code = "return TransactionDispatcher.getTransactionCounts();";
		}

		if (info.isDotNet()) {
			code = "return TransactionDispatcher.TransactionCounts;";
		}

		JMSMethodInvocation jmi = new JMSMethodInvocation(code);

		// Unlike getXWeights, the returned map is changed in place without a copy, so it must be
		// mutable.
		Map<String,Long> counts = (Map<String,Long>) JMSConsoleClient.invoke(info, jmi);
		cleanFeatures(counts);
		return counts;
	}

	public void resetXCounts(IAgentInfo info) throws JMSInvocationException {
		String code = null;
		if (info.isJava()) {
			code = "TransactionDispatcher.resetTransactionCounts();";
		}

		if (info.isDotNet()) {
			code = "TransactionDispatcher.resetTransactionCounts();";
		}

		JMSMethodInvocation jmi = new JMSMethodInvocation(code);

		JMSConsoleClient.invoke(info, jmi);
	}

	public void persistFeatureChange(long id, Map<String,Integer> newWeights) throws JMSInvocationException {
		JMSMethodInvocation jmi = new JMSMethodInvocation("RulesHandler.persistFeatureChange($1, $2);", new Serializable[] {id, (Serializable)newWeights});
		JMSConsoleClient.invoke(jmi);
	}

	/**
	 * Socket tracking is only installed outside agent processes; inside an agent this method and
	 * uninstallSocketTracker do nothing.
	 */
	public void installSocketTracker(boolean global) {
		if (JMSConnectionConstants.isAgentProcess()) {
			return;
		}
		TrackingSocketImplFactory.install(global);
	}

	public void uninstallSocketTracker(boolean global) {
		if (JMSConnectionConstants.isAgentProcess()) {
			return;
		}
		TrackingSocketImplFactory.uninstall(global);
	}

	/**
	 * Stamps an outgoing message with a fresh frame id, a root flag and the local IP, and
	 * remembers the id for this thread so the next addClientTransaction call on the same thread
	 * can use it as its root id.
	 */
	public void onMessageSent(Object message) {
		if (JMSConnectionConstants.isAgentProcess()) {
			return;
		}
		String frameId = UUID.newUUID();
		s_lastInstrumentedId.set(frameId);

		// A Map message is taken to hold String headers and is changed in place.
		if (message instanceof Map) {
			Map<String,String> headers = (Map<String,String>) message;
			headers.put("lisaFrameID", frameId);
			headers.put("lisaFrameRoot", Boolean.toString(true));
			headers.put("lisaFrameRemoteIP", new AgentInfo2().getIp());
		}
		else if (Message.is(message)) {
			Message jmsMessage = new Message(message);
			try {
				// Properties of a received JMS message are read-only, so they are unlocked before
				// the stamps are set.
				jmsMessage.setReadOnly(false);
				jmsMessage.setStringProperty("lisaFrameID", frameId);
				jmsMessage.setBooleanProperty("lisaFrameRoot", true);
				jmsMessage.setStringProperty("lisaFrameRemoteIP", new AgentInfo2().getIp());
			} catch (Exception e) {
				s_logger.warn("Unable to instrument JMS message: " + e.getMessage());
			}
		}
		else if (WMUtils.isIData(message)) {
			WMUtils.addKey(message, "lisaFrameID", frameId);
			WMUtils.addKey(message, "lisaFrameRoot", Boolean.TRUE);
			WMUtils.addKey(message, "lisaFrameRemoteIP", new AgentInfo2().getIp());
		}
		else if (isNativeMQWrapper(message)) {
			// MQ messages are recorded after the send
			afterMqMethodCall(message);
		}
	}

	/**
	 * Builds an incoming frame whose parent is the frame id stamped on the message by
	 * onMessageSent, so the broker can link the receive to its send.
	 */
	public void onMessageReceived(Object message) {

		if (Message.is(message)) {
			Message jmsMessage = new Message(message);

			try {
				String parentId = jmsMessage.getStringProperty("lisaFrameID");
				String remoteIP = jmsMessage.getStringProperty("lisaFrameRemoteIP");
				// Messages that carry no lisaFrameID produce no frame.
				if (parentId != null) {
					boolean globalRoot = jmsMessage.propertyExists("lisaFrameRoot") && jmsMessage.getBooleanProperty("lisaFrameRoot");
					TransactionFrame frame = new TransactionFrame();

					frame.setAgentGuid(new AgentInfo2().getGuid());
					frame.setParentId(parentId);

					frame.setCategory(TransactionFrame.CATEGORY_JMS);
					frame.setIncoming(true);
					frame.setInstrumented(true);
					frame.setClassName("LISA");
					frame.setMethod("receive");
					frame.setTime(System.currentTimeMillis());
					frame.setArguments(new Object[] {message});
					frame.setLocalIP(new AgentInfo2().getIp());
					frame.setRemoteIP(remoteIP);
					frame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
					if (globalRoot) {
						frame.setGlobalRoot(globalRoot);
					}
					frame.setState("<JmsMessage name=\"LISA\"/>");

					try {
						// Inside an agent the frame goes to the broker as an agent transaction;
						// elsewhere it is sent as a client transaction.
						if (JMSConnectionConstants.isAgentProcess()) {
							JMSAgentClient.sendTransaction(frame);
						} else {
							JMSConsoleClient.sendClientTransaction(frame);
						}
					} catch (JMSInvocationException e) {
						s_logger.error("Unable to notify broker of completed message", e);
					}
				}
			} catch (Exception e) {
				s_logger.error("Unable to decode JMS message", e);
			}
		}
		else if (isNativeMQWrapper(message)) {
			// instrument MQ messages in the post-receive phase
			afterMqMethodCall(message);
		}
	}

	private static boolean isNativeMQWrapper(Object message) {
		return message instanceof MQMessage;
	}

	/**
	 * Registers the queue seen on this MQ message with AgentTopology and copies the connection
	 * details onto it. A put is marked as queue type 1 and a get as type 2; any other method
	 * leaves the type unset.
	 */
	public static AgentQueueConnection getAgentQueueConnection(MQMessage mqmsg) {
		AgentInfo2 ai = new AgentInfo2();
		AgentQueueConnection q = AgentTopology.addQueueConnection(mqmsg.queueName, mqmsg.queueManagerName, 8208, mqmsg.remoteHost + ":" + mqmsg.remotePort, ai.getGuid());
		q.setChannel(mqmsg.channel);
		q.setUsername(mqmsg.username);
		q.setPassword(mqmsg.password);
		q.setTransport(mqmsg.transport);
		q.setOverrideQueueManagerName(mqmsg.overrideQueueManagerName);
		q.setCcsid(mqmsg.ccsid);
		q.setSendExit(mqmsg.sendExit);
		q.setReceiveExit(mqmsg.receiveExit);
		q.setSecurityExit(mqmsg.securityExit);
		if ("put".equals(mqmsg.method)) {
			q.setGuessedTypeForQueue(1);
		} else if ("get".equals(mqmsg.method)) {
			q.setGuessedTypeForQueue(2);
		}
		q.setQueueManagerName(mqmsg.queueManagerName);
		return q;
	}


	/**
	 * Records an MQ put or get as an asynchronous frame. The send side and the receive side share
	 * an id built from the correlation id, or from the message id when there is none, plus a hash
	 * of the queue name, so both halves of the exchange link up on the same queue.
	 */
	private void afterMqMethodCall(Object message) {
		afterMqMethodCall(message, null, null);
	}

	/**
	 * Records an MQ put or get of a test step or a virtual service as a request or a response, linked to the given
	 * parent frame when there is one.
	 */
	public void afterMqMethodCall(Object message, boolean isVSE, boolean isResponse, String parentId, long parentTime) {
		afterMqMethodCall(message, isResponse, parentId);
	}

	private void afterMqMethodCall(Object message, Boolean response, String parentId) {
		MQMessage mqmsg = (MQMessage) message;

		AgentQueueConnection q = getAgentQueueConnection(mqmsg);
		String msgId = StringUtils.toHexString(mqmsg.messageId);
		String corId = StringUtils.toHexString(mqmsg.correlationId);
		String groupId = StringUtils.toHexString(mqmsg.groupId);
		String acctToken = StringUtils.toHexString(mqmsg.accountingToken);
		String payload = mqmsg.getData();
		String binaryPayload = StringUtils.removeWhitespace(Base64.encode(mqmsg.getBinaryData()));
		String putDateTime = (mqmsg.putDateTime == null) ? "null" : Long.toString(mqmsg.putDateTime.getTimeInMillis());
		boolean isBinary = ! StringUtils.isSafeXMLString(payload);
		// With the queue name hash as suffix, equal message ids on different queues do not
		// collide.
		String suffix = ":" + q.getName().hashCode();
		boolean inbound = "get".equals(mqmsg.method);
		boolean outbound = "put".equals(mqmsg.method);
		boolean isRequest = response == null ? q.isRequest(mqmsg) : !response;
		boolean isResponse = ! isRequest;

		TransactionFrame frame = new TransactionFrame();
		frame.setMethod(mqmsg.method);
		frame.setAsynchronous(true);
		frame.setIncoming(inbound);
		frame.setOutgoing(outbound);
		// This early time is overwritten by the setTime below, so every frame ends with the time
		// at which it was built.
		if (inbound && isRequest) {
			frame.setTime(System.currentTimeMillis()); // overwrite receive time with actual request receive
		}

		frame.setClassName("com.ibm.mq.MQDestination");
		frame.setSignature("(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V");
		frame.setCategory(TransactionFrame.CATEGORY_MQ);
		// A put makes this frame the parent, and a get points to it through its parent id.
		if (outbound) {
			frame.setFrameId((corId != null) ? corId : msgId);
			frame.setFrameId(frame.getFrameId() + suffix);
		} else {
			frame.setParentId((corId != null) ? corId : msgId);
			frame.setParentId(frame.getParentId() + suffix);
		}
		if (parentId != null) {
			frame.setParentId(parentId);
		}
		frame.setTime(System.currentTimeMillis());
		frame.setTransactionId(UUID.newUUID());
		frame.setAgentGuid(q.getGuid());

		frame.setArgumentsString("{name=" + q.getName() + "}" + StringUtils.toTruncatedString(frame.getArgumentsString()));
		frame.setQueue(q.getName());

		// The payload is only captured when the MQ capture weight is 8 or more.
		if (TransactionDispatcher.getWeight("MQ") >= 8) {
			if (isBinary) {
				// Payloads that are not safe XML are escaped before they are stored in the frame.
				payload = StringUtils.toSafeXMLString(payload); // always ensure we escape binary payload
			}
			if (isResponse) {
				frame.setResponse(payload);
			}
			if (isRequest) {
				frame.setRequest(payload);
			}
		}
		frame.set("lisaAsNativeMQ", "true");

		StringBuffer state = new StringBuffer();
		state.append("<MQMessage>");
		state.append("<MessageType>").append(mqmsg.messageType).append("</MessageType>");
		state.append("<MessageId>").append(StringUtils.toTruncatedString(msgId)).append("</MessageId>");
		state.append("<CorrelationId>").append(StringUtils.toTruncatedString(corId)).append("</CorrelationId>");
		state.append("<ReplyToQueue>").append(StringUtils.toTruncatedString(mqmsg.replyToQueueName)).append("</ReplyToQueue>");
		state.append("<ReplyToQueueManager>").append(StringUtils.toTruncatedString(mqmsg.replyToQueueManagerName)).append("</ReplyToQueueManager>");
		state.append("<ApplicationIdData>").append(StringUtils.toTruncatedString(mqmsg.applicationIdData)).append("</ApplicationIdData>");
		state.append("<ApplicationOriginData>").append(StringUtils.toTruncatedString(mqmsg.applicationOriginData)).append("</ApplicationOriginData>");
		state.append("<Format>").append(StringUtils.toTruncatedString(mqmsg.format)).append("</Format>");
		state.append("<PutApplicationName>").append(StringUtils.toTruncatedString(mqmsg.putApplicationName)).append("</PutApplicationName>");
		state.append("<CharacterSet>").append(mqmsg.characterSet).append("</CharacterSet>");
		state.append("<BackoutCount>").append(mqmsg.backoutCount).append("</BackoutCount>");
		state.append("<Encoding>").append(mqmsg.encoding).append("</Encoding>");
		state.append("<Expiry>").append(mqmsg.expiry).append("</Expiry>");
		state.append("<Feedback>").append(mqmsg.feedback).append("</Feedback>");
		state.append("<OriginalLength>").append(mqmsg.originalLength).append("</OriginalLength>");
		state.append("<MessageFlags>").append(mqmsg.messageFlags).append("</MessageFlags>");
		state.append("<MessageSequenceNumber>").append(mqmsg.messageSequenceNumber).append("</MessageSequenceNumber>");
		state.append("<OriginalLength>").append(mqmsg.originalLength).append("</OriginalLength>");
		state.append("<Persistence>").append(mqmsg.persistence).append("</Persistence>");
		state.append("<Priority>").append(mqmsg.priority).append("</Priority>");
		state.append("<PutApplicationType>").append(mqmsg.putApplicationType).append("</PutApplicationType>");
		state.append("<Report>").append(mqmsg.report).append("</Report>");
		state.append("<PutDateTime>").append(putDateTime).append("</PutDateTime>");
		state.append("<GroupId>").append(StringUtils.toTruncatedString(groupId)).append("</GroupId>");
		state.append("<AccountingToken>").append(StringUtils.toTruncatedString(acctToken)).append("</AccountingToken>");
		state.append("<IsResponse>").append(isResponse).append("</IsResponse>");
		// The Base64 payload also depends on the MQ capture weight.
		if (TransactionDispatcher.getWeight("MQ") >= 8) {
			state.append("<BinaryPayload>").append(binaryPayload).append("</BinaryPayload>");
		}
		state.append("<IsBinary>").append(isBinary).append("</IsBinary>");
		state.append(q.toXML());
		state.append("</MQMessage>");

		frame.setState(state.toString());
		try {
			JMSConsoleClient.sendClientTransaction(frame);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a transaction for the calling test (TestExec must have been run in the same thread).
	 * <b>WARNING</b>: Blocking: does not return until txn has been sent to the broker
	 */
	public TransactionFrame addClientTransaction(String stamp, String stepInfo, Object[] args, Object result, long duration) throws JMSInvocationException {
		return addClientTransaction(null, null, stamp, stepInfo, args, result, duration);
	}

	/**
	 * Adds a transaction for the calling test (TestExec must have been run in the same thread).
	 * <b>WARNING</b>: Blocking: does not return until txn has been sent to the broker
	 */
	public TransactionFrame addClientTransaction(String runId, Map runInfo, String stamp, String stepInfo, Object[] args, Object result, long duration) throws JMSInvocationException {
		// The root id comes from the last onMessageSent call on this thread when there is one;
		// otherwise it comes from the socket tracker's last send.
		String instId = s_lastInstrumentedId.get();
		String rootId = (instId != null) ? instId : StampingSocketTracker.sendHash();

		// With neither source there is nothing to link the frame to, so no frame is built and null
		// is returned.
		if (rootId == null) {
			s_logger.debug("TransactionsClient.installSocketTracker() must be called prior to adding synchronous client transactions." +
				" This may be expected if the step did not perform network calls.");
			return null;
		} else {
			String localIP = "";
			int localPort = 0;
			String remoteIP = "";
			int remotePort = 0;
			long lastSendTime = System.currentTimeMillis();

			if (StampingSocketTracker.isSendActive()) {
				localIP = StampingSocketTracker.normalizeIP(StampingSocketTracker.getLastSendSocket().getLocalAddress());
				localPort = StampingSocketTracker.getLastSendSocket().getLocalPort();
				remoteIP = StampingSocketTracker.normalizeIP(StampingSocketTracker.getLastSendSocket().getInetAddress());
				remotePort = StampingSocketTracker.getLastSendSocket().getPort();
			}
			else if (instId == null) {
				s_logger.error("TransactionsClient.onMessageSent() must be called prior to adding asynchronous client transactions",
					new IllegalStateException());
				return null;
			}

			long now = System.currentTimeMillis();

			TransactionFrame frame = new TransactionFrame(true);
			frame.setFrameId(rootId);
			frame.setTransactionId(rootId);
			frame.setCategory(TransactionFrame.CATEGORY_CLIENT);
			frame.setAgentGuid(new AgentInfo2().getGuid());
			frame.setSessionId(runId);
			frame.setLocalIP(localIP);
			frame.setLocalPort(localPort);
			frame.setRemoteIP(remoteIP);
			frame.setRemotePort(remotePort);
			frame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
			frame.setClassName(StringUtils.toEscapedXMLString(stepInfo));
			frame.setMethod(stamp);
			frame.setSignature("");
			frame.setSource("LISA");
			frame.setArguments(args);
			frame.setResult(result);
			frame.setTime(lastSendTime);
			frame.setClockDuration(duration);
			frame.setOutgoing(true);
			// A frame rooted on a message id counts as instrumented and asynchronous, which
			// doubles its expiry age; a socket-rooted frame counts as neither.
			frame.setInstrumented(instId != null);
			frame.setAsynchronous(instId != null);
			// The transient state must be set before the frame enters m_recentTransactions,
			// because the expiry thread unboxes it as a Long.
			frame.setTransientState(now);
			if (runInfo != null) {
				StringBuffer state = new StringBuffer();
				state.append("<TestExec>");
				// Each runInfo entry becomes an element named after its key; keys and values are
				// appended as they are, without escaping.
				for (Iterator i = runInfo.entrySet().iterator(); i.hasNext(); ) {
					Map.Entry e = (Map.Entry) i.next();
					state.append("<").append(e.getKey()).append(">");
					state.append(e.getValue());
					state.append("</").append(e.getKey()).append(">");
				}
				state.append("</TestExec>");
				frame.setState(state.toString());
			}
			// The frame is sent before pairing. A failed send throws before the frame enters the
			// map, and the instrumented id is then not cleared.
			JMSConsoleClient.sendClientTransaction(frame);

			synchronized (m_transactionsLock) {
				String frameId = frame.getFrameId();
				// A server frame that arrived first is waiting here under its parent id, which
				// equals this frame id.
				if (m_recentTransactions.containsKey(frameId)) {
					TransactionFrame serverFrame = m_recentTransactions.remove(frameId);
					serverFrame.setParent(frame);
					frame.getChildren().add(serverFrame);
					s_logger.debug("Console: completed full transaction " + frame + " -> " + serverFrame + " in " + (System.currentTimeMillis() - now) + "ms");
				} else {
					m_recentTransactions.put(frameId, frame);
				}
			}
			for (ITransactionEventListener listener : m_transactionListeners) {
				listener.onTransactionsChanged();
			}

			// Threads named ProcDlgThreadCallbk share one static run id instead of a per-thread
			// one; getLastRunId reads it the same way.
			if (Thread.currentThread().getName().startsWith("ProcDlgThreadCallbk")) {
				s_lastITRRunId = runId;
			} else {
				s_lastRunId.set(runId);
			}
			// Clearing the id keeps the next call on this thread from reusing a message id that
			// has already been consumed.
			s_lastInstrumentedId.set(null);
			return frame;
		}
	}

	/**
	 * gets a list of recent transactions (not necessarily completed) that are have been initiated
	 * by this client
	 */
	public List<TransactionFrame> getRecentTransactions(boolean excludeIncomplete) {
		synchronized (m_transactionsLock) {
			// Both branches return new lists built under the lock, so callers can iterate them
			// while frames are added or expire.
			if (!excludeIncomplete) {
				return new ArrayList<TransactionFrame>(m_recentTransactions.values());
			} else {
				List<TransactionFrame> complete = new ArrayList<TransactionFrame>();
				for (TransactionFrame frame : m_recentTransactions.values()) {
					if (!frame.isIncomplete()) {
						complete.add(frame);
					}
				}
				return complete;
			}
		}
	}

	public void clearRecentTransactions() {
		synchronized (m_transactionsLock) {
			m_recentTransactions.clear();
		}
		for (ITransactionEventListener listener : m_transactionListeners) {
			listener.onTransactionsChanged();
		}
	}

	/**
	 * Returns the run id recorded by the last addClientTransaction call; callback threads share one static value.
	 */
	public String getLastRunId() {
		if (Thread.currentThread().getName().startsWith("ProcDlgThreadCallbk")) {
			return s_lastITRRunId;
		} else {
			return s_lastRunId.get();
		}
	}

	/**
	 * Suspends or resumes transaction assembly on the broker.
	 */
	public void suspendBroker(boolean suspend) throws JMSInvocationException {
		JMSMethodInvocation jmi = new JMSMethodInvocation("return TransactionAssembler.setDisabled($1);", new Serializable[] {(Serializable) suspend});
		JMSConsoleClient.invoke(jmi);
	}

	/** Class names of the custom Pathfinder extensions deployed on the agent. */
	public List<String> getExtensions(IAgentInfo info) throws JMSInvocationException {
		JMSMethodInvocation jmi = new JMSMethodInvocation("Object[] icps = TransactionDispatcher.getCustomInterceptors(); java.util.ArrayList names = new java.util.ArrayList(); for (int i = 0; i < icps.length; i++) { names.add(icps[i].getClass().getName()); } return names;");
		return (List<String>) JMSConsoleClient.invoke(info, jmi);
	}

	/**
	 * gets transactions for which connections were created, but yet to end
	 */
	public List<TransactionFrame> getPendingTransaction() throws JMSInvocationException  {
		JMSMethodInvocation jmi = new JMSMethodInvocation("return TransactionAssembler.getPendingTransactions();");
		return (List<TransactionFrame>) JMSConsoleClient.invoke(jmi);
	}

	public void timeoutPartialTransactions() throws JMSInvocationException {
		JMSMethodInvocation jmi = new JMSMethodInvocation("return TransactionAssembler.timeoutPartialTransactions();");
		JMSConsoleClient.invoke(jmi);
	}

	public void clearPendingTransactions() throws JMSInvocationException  {
		JMSMethodInvocation jmi = new JMSMethodInvocation("return TransactionAssembler.clearPendingTransactions();");
		JMSConsoleClient.invoke(jmi);
	}

	public void flushServerTransactions() throws JMSInvocationException  {
		JMSMethodInvocation jmi = new JMSMethodInvocation("return TransactionArchival.flushTransactionBuffer();");
		JMSConsoleClient.invoke(jmi);
	}

	public void clearServerTransactions() throws JMSInvocationException  {
		JMSMethodInvocation jmi = new JMSMethodInvocation("return PersistManager.clearTransactions(0);");
		JMSConsoleClient.invoke(jmi);
	}

	public void clearServerTransactions(long agentId) throws JMSInvocationException  {
		JMSMethodInvocation jmi = new JMSMethodInvocation("return PersistManager.clearTransactions(" + agentId + ");");
		JMSConsoleClient.invoke(jmi);
	}

	public void clearTransactions(IAgentInfo info) {
		PersistManager.clearTransactions((info != null) ? info.getGuid() : 0L);
	}

	/**
	 * Enables or disables the transaction cleaning thread.
	 */
	public void enableCleaner(boolean enabled) throws JMSInvocationException {
		JMSMethodInvocation jmi = new JMSMethodInvocation("TransactionCleaner.setEnabled(" + enabled + ");");
		JMSConsoleClient.invoke(jmi);
	}

	/**
	 * @return version of schema database is current at
	 */
	public int getSchemaVersion() throws JMSInvocationException {
		// Callers in the broker, or with direct DB access, read the schema locally. Elsewhere the
		// broker is asked, and a failed broker call falls back on the local read.
		if (JMSConnectionConstants.isBrokerProcess() || m_agentClient.isDirectDbAccess()) {
			// Direct DB access is available or we *are* the broker: use local calls
			return SchemaPersister.getSchemaVersion();
		}
		try {
			JMSMethodInvocation jmi = new JMSMethodInvocation("return AgentClient.getInstance().getTransactionClient().getSchemaVersion();", new Serializable[]{});
			return (Integer) JMSConsoleClient.invoke(jmi);
		} catch (JMSInvocationException e) {
			Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
			return SchemaPersister.getSchemaVersion();
		}
	}

	public List<TransactionFrame> getCustomTransactions(String sql) throws SQLException {
		return (v2 ? TransactionLoaderV2.getCustomTransactions(sql) : TransactionLoader.getCustomTransactions(sql));
	}

	public int getTransactionIds(final List<String> resultList, final int offset, final int limit, final Date from, final Date to, final String agentName,
			final int category, final String clazz, final String method, final String sessionId, final long minDuration, final String transactionId,
			final String localIP, final String remoteIP, final Map tags, final boolean sortAscending, final int maxRowRead) throws SQLException {
		try {
			// A failed flush is only logged, and the query runs on whatever has already been
			// stored.
			flushServerTransactions();
		} catch (JMSInvocationException e) {
			s_logger.warn("getTransactions flush failed. Transaction data may be a bit stale: " + e.getMessage());
		}
		return TransactionLoader.getTransactionIds(resultList, offset, limit, from, to, agentName, category, clazz, method, sessionId, minDuration, transactionId, localIP, remoteIP, tags, sortAscending, maxRowRead);
	}

	/**
	 * Flushes server transactions, then counts the matching transactions.
	 */
	public int getTransactionCount(final Date from, final Date to, String agentName, int category,
			String clazz, String method, String sessionId, long minDuration, String localIP, String remoteIP, Map tags) throws SQLException {
		try {
			flushServerTransactions();
		} catch (JMSInvocationException e) {
			s_logger.warn("getTransactions flush failed. Transaction data may be a bit stale: " + e.getMessage());
		}

		return TransactionLoader.getTransactionCount(from, to, agentName, category, clazz, method, sessionId, minDuration, localIP, remoteIP, tags);
	}

	public List<TransactionFrame> getTransactions(final int offset, final int limit, final Date from, final Date to,
			final long agentId, final int category, final String clazz, final String method, final String sessionId, final String[] frameId,
			final long minDuration, final String localIP, final int localPort, final String remoteIP, final int remotePort, final boolean wantFilledRequestResponse) throws SQLException {
		return getTransactions(offset, limit, from, to, agentId, category, clazz, method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, false);
	}

	/**
	 * getTransactions for a single agent; an agentId of 0 queries all agents.
	 */
	public List<TransactionFrame> getTransactions(final int offset, final int limit, final Date from, final Date to,
			final long agentId, final int category, final String clazz, final String method, final String sessionId, final String[] frameId,
			final long minDuration, final String localIP, final int localPort, final String remoteIP, final int remotePort, final boolean wantFilledRequestResponse, boolean rootsOnly) throws SQLException {
		// An agentId of 0 becomes a null agent array, which queries all agents.
		return getTransactions(offset, limit, from, to, (agentId != 0L) ? new long[] {agentId} : null, category, clazz, method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, rootsOnly);
	}

	public List<TransactionFrame> getTransactions(int offset, int limit, Date from, Date to, long[] agentIds,
			int category, String clazz, String method, String sessionId, String[] frameId, long minDuration,
			String localIP, int localPort, String remoteIP, int remotePort, boolean wantFilledRequestResponse, boolean rootsOnly) throws SQLException {
		return getTransactions(offset, limit, from, to, agentIds, category, clazz, method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, rootsOnly, null);
	}

	public List<TransactionFrame> getTransactions(int offset, int limit, Date from, Date to, long[] agentIds,
			int category, String clazz, String method, String sessionId, String[] frameId, long minDuration,
			String localIP, int localPort, String remoteIP, int remotePort, boolean wantFilledRequestResponse, boolean rootsOnly, QueryCallback callback) throws SQLException {
		// Outside the broker and without direct DB access, the same call is repeated inside the
		// broker. If the broker call fails, the query falls through to a local flush and load.
		if (!JMSConnectionConstants.isBrokerProcess() && !m_agentClient.isDirectDbAccess()) {
			try {
				JMSMethodInvocation jmi = new JMSMethodInvocation(
						"return AgentClient.getInstance().getTransactionClient().getTransactions($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18);",
						new Serializable[]{offset, limit, from, to, agentIds, category, clazz, method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, rootsOnly, callback});

				return (List<TransactionFrame>) JMSConsoleClient.invoke(jmi);
			}
			catch (JMSInvocationException e) {
				Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
			}
		}
		try {
			flushServerTransactions();
		}
		catch (JMSInvocationException e) {
			s_logger.warn("getTransactions flush failed. Transaction data may be a bit stale: " + e.getMessage());
		}
		// An empty map is passed for tags on the v2 path.
		return (v2 ? TransactionLoaderV2.getTransactions(offset, limit, from, to, agentIds, category, clazz,
			method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse,
			rootsOnly, new HashMap(), callback) :
			TransactionLoader.getTransactions(offset, limit, from, to, agentIds, category, clazz,
			method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse,
			rootsOnly, callback));
	}

	public List<TransactionFrame> getTransactions(final int offset, final int limit, final Date from, final Date to,
			final long[] agentIds, final int category, final String clazz, final String method, final String sessionId, final String[] frameId,
			final long minDuration, final String localIP, final int localPort, final String remoteIP, final int remotePort, final boolean wantFilledRequestResponse,
			long flags, Map tags, QueryCallback callback) throws SQLException {
		if (!JMSConnectionConstants.isBrokerProcess() && !m_agentClient.isDirectDbAccess()) {
			try {
				JMSMethodInvocation jmi = new JMSMethodInvocation(
						"return AgentClient.getInstance().getTransactionClient().getTransactions($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19);",
						new Serializable[]{offset, limit, from, to, agentIds, category, clazz, method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, flags, (Serializable) tags, callback});

				return (List<TransactionFrame>) JMSConsoleClient.invoke(jmi);
			}
			catch (JMSInvocationException e) {
				Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
			}
		}
		try {
			flushServerTransactions();
		}
		catch (JMSInvocationException e) {
			s_logger.warn("getTransactions flush failed. Transaction data may be a bit stale: " + e.getMessage());
		}
		// Flags and tags have their own tables only in the v2 schema; on v1 the root flag (4) is the one filter kept.
		return (v2 ? TransactionLoaderV2.getTransactions(offset, limit, from, to, agentIds, category, clazz,
			method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, flags, tags, callback) :
			TransactionLoader.getTransactions(offset, limit, from, to, agentIds, category, clazz,
			method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse,
			(flags & 4L) != 0, callback));
	}

	public List<TransactionFrame> getConversationTrees(final String sessionId) throws SQLException {
		return (v2 ? TransactionLoaderV2.getConversationTrees(sessionId) : TransactionLoader.getConversationTrees(sessionId));
	}

	public TransactionFrame getTransactionTree(final String rootFrameId) throws SQLException {
		return (v2 ? TransactionLoaderV2.getTransactionTree(rootFrameId)
				   : TransactionLoader.getTransactionTree(rootFrameId));
	}

	public List<TransactionFrame> getTransactionsTree(String[] rootFrameIds) throws SQLException {
		return getTransactionsTree(rootFrameIds, true);
	}

	public List<TransactionFrame> getTransactionsTree(String[] rootFrameIds, boolean wantFilled) throws SQLException {
		return (v2 ? TransactionLoaderV2.getTransactionsTree(rootFrameIds, wantFilled)
				: TransactionLoader.getTransactionsTree(rootFrameIds, wantFilled));
	}

	public TransactionFrame getRootFrame(final TransactionFrame sframe) throws SQLException {
		return (v2 ? TransactionLoaderV2.getRootFrame(sframe)
				: TransactionLoader.getRootFrame(sframe));
	}

	public TransactionFrame getRootFrameWithChildren(final String transactionId) throws SQLException {
		if (!JMSConnectionConstants.isBrokerProcess() && !m_agentClient.isDirectDbAccess()) {
			try {
				JMSMethodInvocation jmi = new JMSMethodInvocation(
						"return AgentClient.getInstance().getTransactionClient().getRootFrameWithChildren($1);",
						new Serializable[]{transactionId});
				return (TransactionFrame)JMSConsoleClient.invoke(jmi);
			}
			catch (JMSInvocationException e) {
				Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
			}
		}
		return (v2 ? TransactionLoaderV2.getRootFrameWithChildren(transactionId)
				: TransactionLoader.getRootFrameWithChildren(transactionId));
	}

	public TransactionFrame getSingleTransaction(final String frameId) throws SQLException {
		if (!JMSConnectionConstants.isBrokerProcess() && !m_agentClient.isDirectDbAccess()) {
			try {
				JMSMethodInvocation jmi = new JMSMethodInvocation(
						"return AgentClient.getInstance().getTransactionClient().getSingleTransaction($1);",
						new Serializable[]{frameId});
				return (TransactionFrame) JMSConsoleClient.invoke(jmi);
			}
			catch (JMSInvocationException e) {
				Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
			}
		}
		return (v2 ? TransactionLoaderV2.getSingleTransaction(frameId)
				   : TransactionLoader.getSingleTransaction(frameId));
	}

	public List<TransactionFrame> getTransaction(final String frameId) throws SQLException {
		return (v2 ? TransactionLoaderV2.getTransaction(frameId) : TransactionLoader.getTransaction(frameId));
	}

	public TransactionFrame getTransactionTree2(final String rootFrameId) throws SQLException {
		return (v2 ? TransactionLoaderV2.getTransactionTree2(rootFrameId) : TransactionLoader.getTransactionTree2(rootFrameId));
	}


	public void updateTransaction(String guid, long id, boolean labelAdd) {
		PersistManager.updateTransaction(guid, id, labelAdd);
	}

	public Set<String> getTagKeys() throws SQLException {
		if (!JMSConnectionConstants.isBrokerProcess() && !m_agentClient.isDirectDbAccess()) {
			try {
				JMSMethodInvocation jmi = new JMSMethodInvocation(
						"return AgentClient.getInstance().getTransactionClient().getTagKeys();",
						new Serializable[]{});
				return (Set) JMSConsoleClient.invoke(jmi);
			}
			catch (JMSInvocationException e) {
				Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
			}
		}
		// Tags only exist with the v2 schema; v1 returns an empty set.
		return (v2 ? TransactionFrameLoader.getTagKeys() : new HashSet<String>());
	}

	public TransactionFrame getFrame(final TransactionSearch search, final TransactionRetrieval retrieval) throws SQLException {
		if (!JMSConnectionConstants.isBrokerProcess() && !m_agentClient.isDirectDbAccess()) {
			try {
				JMSMethodInvocation jmi = new JMSMethodInvocation(
						"return AgentClient.getInstance().getTransactionClient().getFrame($1, $2);",
						new Serializable[]{search, retrieval});
				return (TransactionFrame) JMSConsoleClient.invoke(jmi);
			}
			catch (JMSInvocationException e) {
				Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
			}
		}
		return TransactionFrameLoader.getFrame(search, retrieval);
	}

	public List<TransactionFrame> getFrames(final TransactionSearch search, final TransactionRetrieval scope) throws SQLException {
		if (!JMSConnectionConstants.isBrokerProcess() && !m_agentClient.isDirectDbAccess()) {
			try {
				JMSMethodInvocation jmi = new JMSMethodInvocation(
						"return AgentClient.getInstance().getTransactionClient().getFrames($1, $2);",
						new Serializable[]{search, scope});
				return (List<TransactionFrame>) JMSConsoleClient.invoke(jmi);
			}
			catch (JMSInvocationException e) {
				Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
			}
		}
		return TransactionFrameLoader.getFrames(search, scope);
	}

	public Set<Object> getObservedTransactionValues(String key) throws SQLException {
		return (v2 ? TransactionLoaderV2.getObservedTransactionValues(key) : TransactionLoader.getObservedTransactionValues(key));
	}

	public List<String> getAllObservedStartingIps(java.sql.Date startDate, java.sql.Date endDate) {
		return (v2 ? TransactionLoaderV2.getAllObservedStartingIps(startDate, endDate) :
				TransactionLoader.getAllObservedStartingIps(startDate, endDate));
	}

	public List<String> getAllObservedServiceIPs(java.sql.Date startDate, java.sql.Date endDate) {
		return (v2 ? TransactionLoaderV2.getAllObservedServiceIPs(startDate, endDate) :
				TransactionLoader.getAllObservedServiceIPs(startDate, endDate));
	}

	public List<String> getAllObservedValuesForColumn(java.sql.Date startDate, java.sql.Date endDate, String column,
													  String columnLikeClause, String[] moreWhereClauses, boolean isStringColumn) {
		return (v2 ? TransactionLoaderV2.getAllObservedValuesForColumn(startDate, endDate, column, columnLikeClause,
																	   moreWhereClauses, isStringColumn) :
				TransactionLoader.getAllObservedValuesForColumn(startDate, endDate, column, columnLikeClause, moreWhereClauses, isStringColumn));
	}

	public void cancelCurrentQuery() {
		// The local query is cancelled in every case; outside the broker, the broker's query is
		// also cancelled first.
		if (JMSConnectionConstants.isBrokerProcess() || m_agentClient.isDirectDbAccess()) {
			// Direct DB access is available or we *are* the broker: only the local query is cancelled
		} else {
			try {
				JMSMethodInvocation jmi = new JMSMethodInvocation(
						"return AgentClient.getInstance().getTransactionClient().cancelCurrentQuery();");
				JMSConsoleClient.invoke(jmi);
			}
			catch (JMSInvocationException e) {
				Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
			}
		}
		if (v2) {
			TransactionLoaderV2.cancelCurrentQuery();
		}
		else {
			TransactionLoader.cancelCurrentQuery();
		}
	}

	/**
	 * Serializable because it is passed as an argument in broker invocations.
	 */
	public interface QueryCallback extends Serializable {
		int execute(List<TransactionFrame> transactions, TransactionFrame frame, int total);
	}

}
