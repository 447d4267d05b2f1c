/*
 * Turns JMS send, receive and onMessage calls into transaction frames and links a sender's frame
 * to the frame of whoever later consumes the same message. loadRules registers the intercepts.
 * block returns true for sends and deliveries whose message carries the "A.M" property. preProcess
 * and postProcess pick the message and its delivery arguments out of the intercepted call's
 * argument array. For sends, preProcessJmsSend writes a new frame id, a root flag and the local IP
 * into message properties. On the consuming side, transfer reads that id back and uses it as the
 * frame's parent and transaction id. getState renders the message headers, properties,
 * destination, reply-to, producer and consumer as XML. Destination, producer, consumer and
 * listener info is shared with JMSDispatcher through its maps, which are keyed by the underlying
 * JMS objects, and this class both reads and fills those maps.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.MessageDrivenBeanInfo;
import com.obvelor.lisa.remote.transactions.trackers.ReplyToDestinationInfo;
import com.obvelor.lisa.remote.transactions.trackers.UnknownDestinationInfo;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Destination;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JMSException;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsBytesMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsMapMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsObjectMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsStreamMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsTextMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Message;
import com.obvelor.lisa.remote.transactions.wrappers.jms.MessageEOFException;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Queue;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Session;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Topic;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.NamedInfo;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.YStream;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Stack;

/**
 * Holds no state of its own apart from the static logger; all tracking state lives in
 * TransactionDispatcher and JMSDispatcher, so the static helpers can be called from other code
 * without an instance.
 */
public class JMSInterceptor extends AbstractInterceptor {

	private static final Log LOG = Log.getLogger(JMSInterceptor.class.getName());

	/**
	 * These interface names serve two purposes: they register intercepts in loadRules, and the
	 * hook methods compare the spec argument against them to recognise which kind of call is being
	 * handled.
	 */
	private static final String MESSAGE_PRODUCER = "javax.jms.MessageProducer";

	private static final String MESSAGE_CONSUMER = "javax.jms.MessageConsumer";

	private static final String MESSAGE_LISTENER = "javax.jms.MessageListener";

	private static final String QUEUE_SENDER = "javax.jms.QueueSender";

	/**
	 * Method names are compared with methodName. RECEIVE is registered with the "*" signature, so
	 * it covers every receive overload, while receiveNoWait and onMessage are pinned to one
	 * descriptor each.
	 */
	private static final String SEND = "send";

	private static final String RECEIVE = "receive";

	private static final String RECEIVE_NO_WAIT = "receiveNoWait";

	private static final String ON_MESSAGE = "onMessage";

	/**
	 * Registers two groups of intercepts. The first group covers calls this class handles itself:
	 * send, receive, receiveNoWait and onMessage. The second group names JMSDispatcher and covers
	 * factory, connection and session calls that create connections, sessions, destinations,
	 * producers, consumers and listeners. A "*" signature matches every overload of the method; an
	 * explicit descriptor matches only that one.
	 */
	protected void loadRules() {
		// Generic send/receive/listener intercepts
		Rules.addIntercept(MESSAGE_PRODUCER, SEND, "*", false);
		Rules.addIntercept(MESSAGE_CONSUMER, RECEIVE, "*", false);
		Rules.addIntercept(MESSAGE_CONSUMER, RECEIVE_NO_WAIT, "()Ljavax/jms/Message;", false);
		Rules.addIntercept(MESSAGE_LISTENER, ON_MESSAGE, "(Ljavax/jms/Message;)V", false);

		// intercept destination instantiation for gathering destination info
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.ConnectionFactory",
				"createConnection", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.Connection",
				"createSession", "(ZI)Ljavax/jms/Session;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.Session",
				"createQueue", "(Ljava/lang/String;)Ljavax/jms/Queue;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.Session",
				"createTopic", "(Ljava/lang/String;)Ljavax/jms/Topic;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.Session",
				"createTemporaryQueue", "()Ljavax/jms/TemporaryQueue;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.Session",
				"createTemporaryTopic", "()Ljavax/jms/TemporaryTopic;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.Session",
				"createProducer", "(Ljavax/jms/Destination;)Ljavax/jms/MessageProducer;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.Session",
				"createConsumer", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.Session",
				"createDurableSubscriber", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.MessageConsumer",
				"setMessageListener", "(Ljavax/jms/MessageListener;)V", false);

		// The same kinds of intercepts are repeated for the point-to-point Queue* interfaces here
		// and for the publish/subscribe Topic* interfaces below, so code written against the
		// domain-specific JMS API is tracked as well as code using the generic interfaces.
		Rules.addIntercept(QUEUE_SENDER, SEND, "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher",
				"javax.jms.QueueConnectionFactory", "createQueueConnection", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.QueueConnection",
				"createQueueSession", "(ZI)Ljavax/jms/QueueSession;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.QueueSession",
				"createQueue", "(Ljava/lang/String;)Ljavax/jms/Queue;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.QueueSession",
				"createTemporaryQueue", "()Ljavax/jms/TemporaryQueue;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.QueueSession",
				"createSender", "(Ljavax/jms/Queue;)Ljavax/jms/QueueSender;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.QueueSession",
				"createReceiver", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.QueueReceiver",
				"setMessageListener", "(Ljavax/jms/MessageListener;)V", false);

		Rules.addIntercept("javax.jms.TopicPublisher", "publish", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher",
				"javax.jms.TopicConnectionFactory", "createTopicConnection", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.TopicConnection",
				"createTopicSession", "(ZI)Ljavax/jms/TopicSession;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.TopicSession",
				"createTopic", "(Ljava/lang/String;)Ljavax/jms/Topic;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.TopicSession",
				"createTemporaryTopic", "()Ljavax/jms/TemporaryTopic;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.TopicSession",
				"createPublisher", "(Ljavax/jms/Topic;)Ljavax/jms/TopicPublisher;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.TopicSession",
				"createSubscriber", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher", "javax.jms.TopicSubscriber",
				"setMessageListener", "(Ljavax/jms/MessageListener;)V", false);

		// custom JMS intercept rules
		JMSDispatcher.loadRulesCustom();
	}

	/**
	 * Returns true only in two cases: a send whose message has the "A.M" property, and an
	 * onMessage delivery of such a message. Every other call returns false, and so does any
	 * JMSException thrown while checking the property.
	 */
	public boolean block(boolean entry, Object incomingObject, String spec, String className, String methodName, String signature,
	        Object[] out, Object retVal) {
		
		if ((MESSAGE_PRODUCER.equals(spec) || QUEUE_SENDER.equals(spec)) && SEND.equals(methodName)) {
			Message m = null;
			// Maps the send overloads by argument count: 1 is (message); 2 is (destination,
			// message); 4 is (message, deliveryMode, priority, timeToLive); 5 is (destination,
			// message, deliveryMode, priority, timeToLive). Any other count leaves m null, so that
			// call is never blocked.
			if (out.length == 1 || out.length == 4) {
				m = Message.getInstance(out[0]);
			}
			if (out.length == 2 || out.length == 5) {
				m = Message.getInstance(out[1]);
			}
			try {
				if (m != null && m.propertyExists("A.M")) {
					return true; // marked message, block it
				}
			} catch (JMSException e) {
				if (LOG.isDebugEnabled())
					LOG.debug("Error checking properties on incoming message: " + e.getMessage());
			}
		}

		// Message.is guards the cast, so an onMessage argument that does not wrap to a Message
		// falls through to the final false.
		if (MESSAGE_LISTENER.equals(spec) && ON_MESSAGE.equals(methodName) && out.length > 0 && Message.is(out[0])) {
			Message m = Message.getInstance(out[0]);
			try {
				if (!m.propertyExists("A.M"))
					return false;  // allow this message block to be processed
				return true;
			} catch (JMSException e) {
				if (LOG.isDebugEnabled())
					LOG.debug("Error checking properties on incoming message: " + e.getMessage());
				return false;
			}
		}
		return false;
	}

	/**
	 * Runs before the intercepted call and returns false on every path. Sends tag the outgoing
	 * message. Receives close any manually stacked root that is still open. onMessage fills the
	 * frame from the delivered message.
	 */
	public boolean preProcess(TransactionFrame transactionFrame, Object incomingObject, String spec, String className, String methodName,
	        String signature, Object[] out, Object retVal) {

		// intercept MessageProducer/QueueSender send
		if ((MESSAGE_PRODUCER.equals(spec) || QUEUE_SENDER.equals(spec)) && SEND.equals(methodName)) {
			// extract message
			Message m = null;
			// For 4 and 5 arguments, the Message.is check decides which slot holds the message. A
			// 5-argument call whose second argument is not a Message leaves m null, so nothing is
			// tagged and the method returns.
			if (out.length == 1 || (out.length == 4 && Message.is(out[0]))) {
				m = Message.getInstance(out[0]);
			}
			if (out.length == 2 || (out.length == 5 && Message.is(out[1]))) {
				m = Message.getInstance(out[1]);
			}

			// we can't process null messages
			if (m == null) {
				return false;
			}

			preProcessJmsSend(transactionFrame, m);
		}

		if (MESSAGE_CONSUMER.equals(spec) && (RECEIVE.equals(methodName) || RECEIVE_NO_WAIT.equals(methodName))) {
			// Category 60 is the value every JMS frame in this class is given; postProcessJmsSend
			// compares a root's category against it to recognise transactions that started from
			// JMS.
			transactionFrame.setCategory(60);

			// Commit the pending manually stacked root and start a fresh
			// stack with this receive frame.
			TransactionFrame root = TransactionDispatcher.getRootFrame();
			// A root marked as a manual stack comes from an earlier top-level receive (see below)
			// whose transaction was left open. When the next receive arrives, that open
			// transaction is committed and sent, and tracking restarts from this receive.
			if (root != null && root.isManualStack()) {
				// Detaches this receive frame from the old root, so that it is not committed as
				// part of the previous transaction.
				transactionFrame.getParent().getChildren().remove(transactionFrame);

				// Remove all frames from the current stack, not just this
				// blocking receive.
				Stack callStack = TransactionDispatcher.getCurrentStack();
				// Clearing the whole stack drops any frames still open under the old root; after
				// the push, this receive is the only frame on the current stack.
				callStack.clear();
				callStack.push(transactionFrame);

				// Trigger a new root.
				root.setFrameId(UUID.newUUID());
				root.setThreadName(ThreadUtils.toString(Thread.currentThread()));
				transactionFrame.setTime(System.currentTimeMillis());
				root.setClockDuration(1000000L * (transactionFrame.getTime() - root.getTime()));
				root.commit(ThreadInterceptor.getRunFrames());
				// The commit always happens; sending it to JMSAgentClient is skipped while
				// TransactionDispatcher reports sending as disabled.
				if (!TransactionDispatcher.isDisableSend()) {
					JMSAgentClient.sendTransaction(root);
				}
			}

			// Only a receive with no parent starts a manual stack. A receive nested inside another
			// frame stays part of that frame's transaction and is committed with it.
			if (transactionFrame.getParent() == null) {
				// a top-level receive manages its stack manually
				transactionFrame.setManualStack(true);
			}
		}

		// intercept "javax.jms.MessageListener:onMessage"
		if (MESSAGE_LISTENER.equals(spec) && ON_MESSAGE.equals(methodName)) {
			// extract message
			if (out.length > 0 && out[0] != null && Message.is(out[0])) {
				Message m = Message.getInstance(out[0]);
				preProcessJmsOnMessage(transactionFrame, m, incomingObject);
			}
		}

		return false;
	}

	/**
	 * Runs after the intercepted call. It returns true in two cases: when a receive produced no
	 * message, and when a childless WorkContainer onMessage frame is dropped. Every other path
	 * returns false.
	 */
	public boolean postProcess(TransactionFrame transactionFrame, Object incomingObject, String spec, String className, String methodName,
	        String signature, Object[] out, Object retVal) {

		// intercept MessageProducer/QueueSender send
		if ((MESSAGE_PRODUCER.equals(spec) || QUEUE_SENDER.equals(spec)) && SEND.equals(methodName)) {
			// extract message and optional destination
			Message m = null;
			Object destination = null;
			Integer deliveryMode = null;
			Integer priority = null;
			Long timeToLive = null;
			// Reads the same send shapes as block. For 5 arguments, out[1] being a Message selects
			// the destination-first form: send(queue, msg, 2, 4, 60000L) gives destination queue,
			// deliveryMode 2, priority 4 and timeToLive 60000. Any other count leaves m null, so
			// postProcessJmsSend only sets the category.
			switch (out.length) {
				case 1:
					m = Message.getInstance(out[0]);
					break;
				case 2:
					m = Message.getInstance(out[1]);
					destination = out[0];
					break;
				case 4:
					m = Message.getInstance(out[0]);
					// These casts rely on the boxed int and long arguments of the standard send
					// overloads.
					deliveryMode = (Integer) out[1];
					priority = (Integer) out[2];
					timeToLive = (Long) out[3];
					break;
				case 5:
					if (!Message.is(out[1])) {
						m = Message.getInstance(out[0]);
						deliveryMode = (Integer) out[1];
						priority = (Integer) out[2];
						timeToLive = (Long) out[3];
						break;
					}
					m = Message.getInstance(out[1]);
					destination = out[0];
					deliveryMode = (Integer) out[2];
					priority = (Integer) out[3];
					timeToLive = (Long) out[4];
					break;
			}
			postProcessJmsSend(transactionFrame, m, incomingObject, destination, deliveryMode, priority, timeToLive);
		}

		// intercept "javax.jms.MessageListener:onMessage"
		if (MESSAGE_LISTENER.equals(spec) && ON_MESSAGE.equals(methodName)) {
			// extract message
			if (out.length > 0 && Message.is(out[0])) {
				Message m = Message.getInstance(out[0]);
				postProcessJmsOnMessage(transactionFrame, m, incomingObject);

				// A jms-jca WorkContainer frame without children is dropped.
				if (!transactionFrame.hasChildren() && "com.stc.jmsjca.core.WorkContainer".equals(className)) {
					return true;
				}
			}
		}

		// Intercept consumer blocking receive methods
		if (MESSAGE_CONSUMER.equals(spec) && (RECEIVE.equals(methodName) || RECEIVE_NO_WAIT.equals(methodName))) {
			// receive returns null when it times out or its consumer is closed, and receiveNoWait
			// returns null when no message is waiting, so the frame has nothing to record.
			if (retVal == null) {
				// Clear the stack because the transaction will not be committed
				Stack callStack = TransactionDispatcher.getCurrentStack();
				callStack.clear();

				return true;
			} 

			// Record the reply-to destination of the received message
			Message m = Message.getInstance(retVal);
			recordReplyToDestination(m);

			// Get the message consumer info if previously attached by
			// JMSDispatcher
			NamedInfo messageConsumerInfo = JMSDispatcher.getMessageConsumerInfo(incomingObject);

			// Fill the transaction frame with the message and destination info
			transfer(transactionFrame, m, null, null, null, null, messageConsumerInfo, null, false);

			// The category is set again after transfer, so it holds even if transfer stopped early
			// on a JMSException.
			transactionFrame.setCategory(60);
		}

		return false;
	}

	/**
	 * Gives the frame and the outgoing message the same new id; the consumer's transfer reads
	 * lisaFrameID back and uses it as its parent and transaction id. lisaFrameRoot is written as
	 * false on every send here. If setting a property throws, the error is logged at debug level
	 * and the frame is still tagged with the id.
	 */
	public static void preProcessJmsSend(TransactionFrame transactionFrame, JmsMessage m) {
		transactionFrame.setCategory(60);
		// tag the outgoing message with the frame id and local IP
		if (m != null) {
			String frameId = UUID.newUUID();
			try {
				m.setStringProperty("lisaFrameID", frameId);
				m.setBooleanProperty("lisaFrameRoot", false);
				m.setStringProperty("lisaFrameRemoteIP", new AgentInfo2().getIp());
			} catch (JMSException e) {
				LOG.debug("Error setting properties on outgoing message: " + e.getMessage());
			}

			transactionFrame.setLocalIP(new AgentInfo2().getIp());
			transactionFrame.setInstrumented(true);
			transactionFrame.setAsynchronous(true);
			transactionFrame.setOutgoing(true);
			transactionFrame.setFrameId(frameId);
		}
	}

	/**
	 * A destination is passed only by the destination-first send overloads. Otherwise
	 * destinationInfo stays null and getState falls back to the message's JMSDestination. Producer
	 * info is looked up by the producer object the call was made on.
	 */
	public static void postProcessJmsSend(TransactionFrame transactionFrame, JmsMessage m, Object incomingObject, Object destination, Integer deliveryMode, Integer priority, Long timeToLive) {
		// Extract the destination info
		NamedInfo destinationInfo = destination == null ? null : JMSDispatcher.getDestinationInfo(destination);

		// Fill the transaction frame with the message and destination info
		NamedInfo messageProducerInfo = null;
		if (m != null) {
			// Extract info via JMSDispatcher
			messageProducerInfo = JMSDispatcher.getMessageProducerInfo(incomingObject);

			// Transfer the message to the transaction Frame
			transfer(transactionFrame, m, deliveryMode, priority, timeToLive, messageProducerInfo, null, destinationInfo, true);
		}
		transactionFrame.setCategory(60);

		// A send to a reply-to destination inside a transaction whose root is
		// an uninstrumented incoming JMS message is not marked as instrumented.
		if (destinationInfo instanceof ReplyToDestinationInfo 
				&& (transactionFrame.getRoot().getCategory() == 60)
				&& (transactionFrame.getRoot().isIncoming())
				&& (!transactionFrame.getRoot().isInstrumented())) {
			transactionFrame.setInstrumented(false);
		}
	}

	public static void preProcessJmsOnMessage(TransactionFrame transactionFrame, JmsMessage m, Object incomingObject) {
		// Record the reply-to destination of the incoming message
		recordReplyToDestination(m);

		// Get the message listener info if previously attached by
		// JMSDispatcher
		NamedInfo messageListenerInfo = JMSDispatcher.getMessageListenerInfo(incomingObject);
		if (messageListenerInfo == null) {
			messageListenerInfo = getMessageDrivenBeanInfo(incomingObject, m);
		}

		// Fill the transaction frame with the message and destination info
		transfer(transactionFrame, m, null, null, null, null, messageListenerInfo, null, false);

		transactionFrame.setCategory(60);
	}

	/**
	 * Only sets the category; the request state of the delivered message is captured earlier, in
	 * preProcessJmsOnMessage.
	 */
	public static void postProcessJmsOnMessage(TransactionFrame transactionFrame, JmsMessage m, Object incomingObject) {
		transactionFrame.setCategory(60);
	}

	// Transfer a JMS message to the transaction frame
	private static void transfer(TransactionFrame transactionFrame, JmsMessage m, Integer deliveryMode, Integer priority, Long timeToLive,
			NamedInfo producerInfo, NamedInfo consumerInfo, NamedInfo destinationInfo, boolean outbound) {

		// The state XML is always set. The body is read only while request and response capture is
		// on; otherwise it stays "", and that empty string is still stored as the response or
		// request. A JMSException at any step skips the steps after it, for example leaving the
		// request unset when getBody fails.
		try {
			String body = "";

			transactionFrame.setState(getState(m, deliveryMode, priority, timeToLive, 
												producerInfo, consumerInfo, destinationInfo, outbound));
			if (TransactionDispatcher.isCaptureRequestResponse()) {
				body = getBody(m);
			}

			if (outbound) {
				transactionFrame.setResponse(body);
			}

			if (!outbound) {
				// add the tracked transaction id to the frame's stack
				if (transactionFrame.getParent() == null) {
					String parentId = m.getStringProperty("lisaFrameID");
					if (parentId == null) {
						parentId = UUID.newUUID();
					} else {
						transactionFrame.setInstrumented(true);
					}
					transactionFrame.setLocalIP(new AgentInfo2().getIp());
					transactionFrame.setRemoteIP(m.getStringProperty("lisaFrameRemoteIP"));
					transactionFrame.setGlobalRoot(m.getBooleanProperty("lisaFrameRoot"));
					transactionFrame.setAsynchronous(true);
					transactionFrame.setIncoming(true);
					transactionFrame.setParentId(parentId);
					transactionFrame.setTransactionId(parentId);

					// add to top of stack
					transactionFrame.pushTransactionId();
				}
				transactionFrame.setRequest(body);
			}
		} catch (JMSException jmse) {
			if (LOG.isDebugEnabled())
				LOG.debug("Error extracting message body and state XML: " + jmse.getMessage());
		}
	}

	/**
	 * Resolves the destination in this order: the passed info; then the info JMSDispatcher holds
	 * for the message's JMSDestination; then, when that is missing or unknown, the destination of
	 * a message-driven-bean consumer. If none is found and neither a producer nor a consumer is
	 * known, an UnknownDestinationInfo is created and cached, so later lookups for the same
	 * destination find it.
	 */
	private static String getState(JmsMessage m, Integer deliveryMode, Integer priority, Long timeToLive, 
			NamedInfo producerInfo, NamedInfo consumerInfo, NamedInfo destinationInfo, boolean outbound) throws JMSException {
		StringBuffer state = new StringBuffer();

		if (destinationInfo == null && m.getJMSDestination() != null 
				&& m.getJMSDestination().getSource() != null) {
			
			destinationInfo = JMSDispatcher.getDestinationInfo(m.getJMSDestination().getSource());
			if ((destinationInfo == null || destinationInfo instanceof UnknownDestinationInfo) 
				&& consumerInfo instanceof MessageDrivenBeanInfo) {
				// Use the destination configured on the message driven bean
				destinationInfo = ((MessageDrivenBeanInfo) consumerInfo).getDestinationInfo();
			} else if (destinationInfo == null && producerInfo == null && consumerInfo == null) {
				// When no producer or consumer is known, attach the source information
				destinationInfo = new UnknownDestinationInfo(m.getJMSDestination().getSource());
				JMSDispatcher.setDestinationInfo(m.getJMSDestination().getSource(), destinationInfo);
			}
		}

		// The name prefers a known destination, then the producer, then the consumer, and only
		// then an unknown destination. An outbound message to a destination named "orders" gives
		// "send:orders"; an inbound one with no info at all gives plain "recv".
		String transName = outbound ? "send" : "recv";
		if (destinationInfo != null && !(destinationInfo instanceof UnknownDestinationInfo)) {
			transName = transName + ":" + destinationInfo.getName();
		} else if (producerInfo != null) {
			transName = transName + ":" + producerInfo.getName();
		} else if (consumerInfo != null) {
			transName = transName + ":" + consumerInfo.getName();
		} else if (destinationInfo != null) {
			transName = transName + ":" + destinationInfo.getName();
		}

		// The identity hash and class refer to the wrapped JMS message, which lets one message
		// object be matched across frames.
		state.append("<JmsMessage name=\"").append(transName).append("\" identityHashCode=\"")
			.append(System.identityHashCode(m.getSource())).append("\" class=\"").append(m.getSource().getClass().getName())
			.append("\">");

		// These three elements appear only for the send overloads that pass delivery mode,
		// priority and time to live.
		if (deliveryMode != null) {
			state.append("<DeliveryMode>").append(deliveryMode.toString()).append("</DeliveryMode>");
		}
		if(priority != null) {
			state.append("<Priority>").append(priority.toString()).append("</Priority>");
		}
		if (timeToLive != null) {
			state.append("<TimeToLive>").append(timeToLive.toString())
					.append("</TimeToLive>");
		}

		// message type
		String className;
		if (m instanceof JmsTextMessage) {
			className = "javax.jms.TextMessage";
		} else if (m instanceof JmsBytesMessage) {
			className = "javax.jms.BytesMessage";
		} else if (m instanceof JmsObjectMessage) {
			className = "javax.jms.ObjectMessage";
		} else if (m instanceof JmsMapMessage) {
			className = "javax.jms.MapMessage";
		} else if (m instanceof JmsStreamMessage) {
			className = "javax.jms.StreamMessage";
		} else {
			className = "javax.jms.Message";
		}
		state.append("<MessageClass>").append(className).append("</MessageClass>");

		// Only the payload's class and identity hash are recorded, not its content. If getObject
		// fails, a warning is logged and both elements are omitted.
		if (m instanceof JmsObjectMessage) {
			Serializable object = null;
			try {
				object = ((JmsObjectMessage) m).getObject();
			} catch (JMSException e) {
				Log.getLogger().warn(
						"Unable to get payload from an Object message: "
								+ e.getMessage());
			}
			if (object != null) {
				state.append("<PayloadClass>").append(object.getClass().getName()).append("</PayloadClass>");
				state.append("<PayloadIdentityHash>")
						.append(System.identityHashCode(object))
						.append("</PayloadIdentityHash>");
			}
		}

		// Attach headers
		state.append("<Headers>");

		// String headers pass through toXmlString, so null becomes an empty element. Numeric and
		// boolean headers are appended as they are.
		state.append("<JMSCorrelationID>")
				.append(toXmlString(m.getJMSCorrelationID())).append(
						"</JMSCorrelationID>");
		state.append("<JMSDeliveryMode>").append(m.getJMSDeliveryMode())
				.append("</JMSDeliveryMode>");
		state.append("<JMSExpiration>").append(m.getJMSExpiration()).append(
				"</JMSExpiration>");
		state.append("<JMSMessageID>")
				.append(toXmlString(m.getJMSMessageID())).append(
						"</JMSMessageID>");
		state.append("<JMSPriority>").append(m.getJMSPriority()).append(
				"</JMSPriority>");
		state.append("<JMSRedelivered>").append(m.getJMSRedelivered())
				.append("</JMSRedelivered>");
		state.append("<JMSTimestamp>").append(m.getJMSTimestamp()).append(
				"</JMSTimestamp>");
		state.append("<JMSType>").append(
				toXmlString(m.getJMSType())).append("</JMSType>");

		state.append("</Headers>");

		// Attach properties
		state.append("<Properties>");
		Enumeration e = m.getPropertyNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// The lisaFrame* properties written by preProcessJmsSend are left out, so the recorded
			// properties are only the application's own, each read through getStringProperty.
			if (name.startsWith("lisaFrame")) {
				continue;
			}
			String value = m.getStringProperty(name);
			// Property names and values are XML escaped through toXmlString, like the headers.
			state.append("<Prop Name=\"").append(toXmlString(name)).append("\">")
					.append(toXmlString(value)).append("</Prop>");
		}
		state.append("</Properties>");

		// Attach destination
		if (destinationInfo != null) {
			state.append("<Destination>");
			destinationInfo.appendXml(state);
			state.append("</Destination>");
		}

		// Attach ReplyTo
		Destination jmsReplyTo = m.getJMSReplyTo();
		if (jmsReplyTo != null && jmsReplyTo.getSource() != null) {
			state.append("<ReplyTo>");
			NamedInfo replyToInfo = JMSDispatcher.getDestinationInfo(jmsReplyTo.getSource());
			if (replyToInfo==null) {
				replyToInfo=new ReplyToDestinationInfo(jmsReplyTo.getSource());
				JMSDispatcher.setDestinationInfo(jmsReplyTo.getSource(),replyToInfo);
			}
			if (replyToInfo != null) {
				replyToInfo.appendXml(state);
			}
			state.append("</ReplyTo>");
		}
		
		// Attach producer
		if (producerInfo != null) {
			state.append("<Producer>");
			producerInfo.appendXml(state);
			state.append("</Producer>");
		}
		
		// Attach consumer
		if (consumerInfo != null) {
			state.append("<Consumer>");
			consumerInfo.appendXml(state);
			state.append("</Consumer>");
		}
		
		state.append("</JmsMessage>");

		return state.toString();
	}

	/**
	 * Extracts the body of a JMS message as a String
	 * 
	 * @param m the message
	 * @return the body text, or an empty string for plain messages
	 */
	private static String getBody(JmsMessage m) throws JMSException {
		// Each message type is rendered differently: text as is, bytes as Base64, objects and
		// stream entries as YStream XML, map entries as "name: value", and a plain Message as "".
		if (m instanceof JmsTextMessage) {
			return ((JmsTextMessage) m).getText();
		} else if (m instanceof JmsBytesMessage) {
			JmsBytesMessage bm = (JmsBytesMessage) m;
			// Per JMS, reset puts the body into read mode at its first byte. The reset before
			// reading starts the read at the beginning, and the reset in finally leaves the
			// message readable from the start for the application.
			bm.reset();
			long len = bm.getBodyLength();
			if (len > Integer.MAX_VALUE) {
				LOG.warn("Message payload is very large, truncating");
			}

			byte[] bytes = new byte[(int) len];
			try {
				bm.readBytes(bytes);
			} finally {
				bm.reset();
			}

			return Base64.encode(bytes);
		} else if (m instanceof JmsObjectMessage) {
			Object o = ((JmsObjectMessage) m).getObject();
			YStream serializer = new YStream();
			return serializer.toXML(o);
		} else if (m instanceof JmsMapMessage) {
			JmsMapMessage mm = (JmsMapMessage) m;
			StringBuffer kv = new StringBuffer();
			Enumeration e = mm.getMapNames();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				String value = mm.getString(name);
				kv.append(name).append(": ").append(value);
			}
			return kv.toString();

		} else if (m instanceof JmsStreamMessage) {
			JmsStreamMessage sm = (JmsStreamMessage) m;
			YStream serializer = new YStream();
			StringBuffer buffer = new StringBuffer();
			try {
				// Reading stops at a null entry or at MessageEOFException, whichever comes first.
				// The reset in finally rewinds the stream for later readers.
				while (true) {
					Object o = sm.readObject();
					if (o == null)
						break;
					buffer.append(serializer.toXML(o));
				}
			} catch (MessageEOFException e) {
				// end of stream reached
			} finally {
				sm.reset();
			}
			return buffer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Records the JMSReplyTo destination of the message as a reply-to
	 * destination if no destination info is known for it yet.
	 * 
	 * @param m the message, may be null
	 */
	private static void recordReplyToDestination(JmsMessage m) {
		if (m == null) {
			return;
		}

		try {
			// Read failures are logged at error level here, while most other JMS read errors in
			// this class go to debug.
			Destination replyTo = m.getJMSReplyTo();
			if (replyTo == null)
				return;
			NamedInfo ni = JMSDispatcher.getDestinationInfo(replyTo
					.getSource());
			if (ni == null) {
				// The map is keyed by replyTo.getSource(), the same key as the lookup above.
				JMSDispatcher.setDestinationInfo(replyTo.getSource(),
						new ReplyToDestinationInfo(replyTo.getSource()));
			}
		} catch (JMSException e) {
			LOG.error("Error getting replyTo destination info: "
					+ e.getMessage());
		}
	}

	/**
	 * Returns "" for null; anything else is converted with toString and escaped by StringUtils, so
	 * the result can be placed inside XML text or attributes.
	 */
	private static String toXmlString(Object o) {
		if (o == null)
			return "";
		return StringUtils.toEscapedXMLString(o.toString());
	}

	/**
	 * Recognises the bean by the annotation's toString prefix and reads its members through
	 * reflection, so the code makes no compile-time reference to javax.ejb. Only the first
	 * matching annotation is used. Activation properties with empty values are skipped. Any
	 * Throwable, including a reflection failure, is logged as a warning and yields null.
	 */
	private static NamedInfo getMessageDrivenBeanInfo(Object mdb, JmsMessage message) {
		try {
			Annotation[] annotations = mdb.getClass().getAnnotations();
			for (int i = 0; i < annotations.length; i++) {
				Annotation annotation = annotations[i];
				if (annotation.toString().startsWith("@javax.ejb.MessageDriven")) {
					MessageDrivenBeanInfo mdbi = new MessageDrivenBeanInfo();
					mdbi.setClassName(mdb.getClass().getName());
					Class annotationClazz = annotation.getClass();
					mdbi.setDescription((String) annotationClazz.getMethod("description").invoke(annotation));
					mdbi.setMappedName((String) annotationClazz.getMethod("mappedName").invoke(annotation));
					mdbi.setName((String) annotationClazz.getMethod("name").invoke(annotation));
					Object[] props = (Object[]) (Object[]) annotationClazz.getMethod("activationConfig").invoke(annotation);
					if (props != null) {
						// attach the activation config properties if present
						mdbi.setActivationConfig(new LinkedHashMap());
						for (int j = 0; j < props.length; j++) {
							Object prop = props[j];
							Class propClazz = prop.getClass();
							String name = (String) propClazz.getMethod("propertyName").invoke(prop);
							String value = (String) propClazz.getMethod("propertyValue").invoke(prop);
							if (value != null && value.length() > 0) {
								mdbi.getActivationConfig().put(name, value);
							}
						}
					}

					// Update the destination and session info
					fillInMessageDrivenBeanInfo(mdbi,  message != null
							? message.getJMSDestination().getSource() : null);

					// Attach bean info to message listener
					JMSDispatcher.setMessageListenerInfo(mdb, mdbi);
					return mdbi;
				}
			}
		} catch (Throwable t) {
			LOG.warn("Unable to get information for potential Message Driven Bean " + mdb.getClass() + ":" + t.getMessage());
		}

		return null;
	}

	/**
	 * Keeps any destination info that is already known. If there is none, or it is unknown, and
	 * the bean names a destination, a JNDI-based info is built from the default context map and
	 * cached under the destination object. The session info is then built from the system
	 * connection factory that matches a queue or topic destination.
	 */
	private static void fillInMessageDrivenBeanInfo(MessageDrivenBeanInfo mdbi,
			Object destination) {
		if (destination != null) {
			NamedInfo destInfo = JMSDispatcher.getDestinationInfo(destination);
			if (destInfo == null || destInfo instanceof UnknownDestinationInfo) {
				// Name the destination after the bean's configured
				// destination name
				String dn = mdbi.getDestinationName();
				if (dn != null) {
					NamedInfo lookupInfo = new JNDIDispatcher.LookupInfo(
							JNDIDispatcher.getDefaultJndiContextMap(), dn);
					destInfo = new JMSDispatcher.JndiDestinationInfo(
							destination, lookupInfo);
					JMSDispatcher.setDestinationInfo(destination, destInfo);
				}
			}
			// The value stored here may still be null or an UnknownDestinationInfo when the bean
			// names no destination.
			mdbi.setDestinationInfo(destInfo);
		}

		// Update the session with connection factory and destination info
		NamedInfo cfInfo = JMSDispatcher
				.getSystemConnectionFactoryInfo(
						Queue.is(destination),
						Topic.is(destination));
		if (cfInfo != null) {
			// Create a connection from the connection factory defaults and
			// optional username and password attached to the MDB activation
			// config.
			String username = (String)mdbi.getActivationConfig().get("user");
			String password = (String)mdbi.getActivationConfig().get("password");
			NamedInfo connInfo = new JMSDispatcher.GenericConnectionInfo(
					cfInfo, username, password);

			// Create a new session info
			int ackMode = Session.AUTO_ACKNOWLEDGE;
			// Both spellings of each mode are accepted, ignoring case: "Dups-ok-acknowledge" gives
			// DUPS_OK_ACKNOWLEDGE. Any other value, such as "Client-acknowledge", keeps
			// AUTO_ACKNOWLEDGE.
			String mode = (String)mdbi.getActivationConfig().get("acknowledgeMode");
			if (mode != null) {
				// accept both the JMS constant name and the descriptor spelling
				if ("AUTO_ACKNOWLEDGE".equalsIgnoreCase(mode) 
							|| "Auto-acknowledge".equalsIgnoreCase(mode)) {
					ackMode = Session.AUTO_ACKNOWLEDGE;
				} else if ("DUPS_OK_ACKNOWLEDGE".equalsIgnoreCase(mode) 
							|| "Dups-ok-acknowledge".equalsIgnoreCase(mode)) {
					ackMode = Session.DUPS_OK_ACKNOWLEDGE;
				}
			}
			mdbi.setSessionInfo(new JMSDispatcher.SessionInfo(connInfo,
					Boolean.FALSE, new Integer(ackMode)));
		}
	}

}
