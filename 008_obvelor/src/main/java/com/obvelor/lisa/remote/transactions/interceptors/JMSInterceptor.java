/*
 * Traces JMS traffic by hooking producer sends, consumer receives and listener callbacks, and by
 * routing connection, session, destination, producer and consumer creation to the JMS dispatcher.
 * The block method filters out broker-internal and already-marked messages. The preProcess and
 * postProcess methods then shape each traced call into a transaction frame. Outgoing messages are
 * stamped with frame properties that an incoming side reads back to link its frame to the
 * sender's. Static bounded maps share reply-to destinations, correlation IDs and per-destination
 * counts across calls, and these decide when a receive forces its frame to wait or rebuilds the
 * call stack around a request/reply exchange.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.JMSInfo;
import com.obvelor.lisa.remote.transactions.trackers.MessageDrivenBeanInfo;
import com.obvelor.lisa.remote.transactions.trackers.ReplyToDestinationInfo;
import com.obvelor.lisa.remote.transactions.trackers.UnknownDestinationInfo;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Destination;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JMSException;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsBytesMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsMapMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsObjectMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsStreamMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsTextMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Message;
import com.obvelor.lisa.remote.transactions.wrappers.jms.MessageConsumer;
import com.obvelor.lisa.remote.transactions.wrappers.jms.MessageEOFException;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Queue;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Session;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Topic;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.BoundedMap;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.IntMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MapThreadLocal;
import com.obvelor.lisa.remote.utils.NamedInfo;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.YStream;

import java.lang.annotation.Annotation;
import java.lang.ref.Reference;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class JMSInterceptor extends AbstractInterceptor {

	@Override
	public String getFeature() {
		return "JMS";
	}

	private static final Log LOG	= Log.getLogger(JMSInterceptor.class.getName());

	/**
	 * Rules with FACTORY pass the dispatcher class plus a JMS interface and method, so creation
	 * calls are handled there. The other rules hook the interface methods that this class handles
	 * itself. The "*" signature is used where a method has several overloads, and exact
	 * descriptors are used elsewhere.
	 */
	@Override
	protected void loadRules() {
		addIntercept(MESSAGE_PRODUCER, "send", "*", false);
		addIntercept(MESSAGE_CONSUMER, "receive", "*", false);
		addIntercept(MESSAGE_CONSUMER, "receiveNoWait", "()Ljavax/jms/Message;", false);
		addIntercept(MESSAGE_LISTENER, "onMessage", "(Ljavax/jms/Message;)V", false);
		addIntercept(FACTORY, "javax.jms.ConnectionFactory", "createConnection", "*", false);
		addIntercept(FACTORY, "javax.jms.Connection", "createSession", "(ZI)Ljavax/jms/Session;", false);
		addIntercept(FACTORY, "javax.jms.Session", "createQueue", "(Ljava/lang/String;)Ljavax/jms/Queue;", false);
		addIntercept(FACTORY, "javax.jms.Session", "createTopic", "(Ljava/lang/String;)Ljavax/jms/Topic;", false);
		addIntercept(FACTORY, "javax.jms.Session", "createTemporaryQueue", "()Ljavax/jms/TemporaryQueue;", false);
		addIntercept(FACTORY, "javax.jms.Session", "createTemporaryTopic", "()Ljavax/jms/TemporaryTopic;", false);
		addIntercept(FACTORY, "javax.jms.Session", "createProducer", "(Ljavax/jms/Destination;)Ljavax/jms/MessageProducer;", false);
		addIntercept(FACTORY, "javax.jms.Session", "createConsumer", "*", false);
		addIntercept(FACTORY, "javax.jms.Session", "createDurableSubscriber", "*", false);
		addIntercept(FACTORY, "javax.jms.MessageConsumer", "setMessageListener", "(Ljavax/jms/MessageListener;)V", false);
		addIntercept(QUEUE_SENDER, "send", "*", false);
		addIntercept(FACTORY, "javax.jms.QueueConnectionFactory", "createQueueConnection", "*", false);
		addIntercept(FACTORY, "javax.jms.QueueConnection", "createQueueSession", "(ZI)Ljavax/jms/QueueSession;", false);
		addIntercept(FACTORY, "javax.jms.QueueSession", "createQueue", "(Ljava/lang/String;)Ljavax/jms/Queue;", false);
		addIntercept(FACTORY, "javax.jms.QueueSession", "createTemporaryQueue", "()Ljavax/jms/TemporaryQueue;", false);
		addIntercept(FACTORY, "javax.jms.QueueSession", "createSender", "(Ljavax/jms/Queue;)Ljavax/jms/QueueSender;", false);
		addIntercept(FACTORY, "javax.jms.QueueSession", "createReceiver", "*", false);
		addIntercept(FACTORY, "javax.jms.QueueReceiver", "setMessageListener", "(Ljavax/jms/MessageListener;)V", false);
		addIntercept("javax.jms.TopicPublisher", "publish", "*", false);
		addIntercept(FACTORY, "javax.jms.TopicConnectionFactory", "createTopicConnection", "*", false);
		addIntercept(FACTORY, "javax.jms.TopicConnection", "createTopicSession", "(ZI)Ljavax/jms/TopicSession;", false);
		addIntercept(FACTORY, "javax.jms.TopicSession", "createTopic", "(Ljava/lang/String;)Ljavax/jms/Topic;", false);
		addIntercept(FACTORY, "javax.jms.TopicSession", "createTemporaryTopic", "()Ljavax/jms/TemporaryTopic;", false);
		addIntercept(FACTORY, "javax.jms.TopicSession", "createPublisher", "(Ljavax/jms/Topic;)Ljavax/jms/TopicPublisher;", false);
		addIntercept(FACTORY, "javax.jms.TopicSession", "createSubscriber", "*", false);
		addIntercept(FACTORY, "javax.jms.TopicSubscriber", "setMessageListener", "(Ljavax/jms/MessageListener;)V", false);
		// Custom rules are loaded after the built-in ones.
		JMSDispatcher.loadRulesCustom();
	}

	private static final String MESSAGE_PRODUCER = "javax.jms.MessageProducer";
	private static final String FACTORY = "com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher";
	private static final String MESSAGE_CONSUMER = "javax.jms.MessageConsumer";
	private static final String MESSAGE_LISTENER = "javax.jms.MessageListener";

	private static final String QUEUE_SENDER = "javax.jms.QueueSender";

	private static final String SEND = "send";
	private static final String RECEIVE = "receive";
	private static final String RECEIVE_NO_WAIT = "receiveNoWait";
	private static final String ON_MESSAGE = "onMessage";


	/**
	 * Maps the destination a correlated request was received on to the destination its reply was
	 * sent to. A non-empty map switches receives into stack-surgery timing and turns off the
	 * correlation-based wait.
	 */
	private static final Map s_receiveSendPattern = new MapThreadLocal();
	/**
	 * Correlation ID to destination for sent messages, capped at 100 entries by BoundedMap. These
	 * are synchronized because send and receive run on arbitrary threads.
	 */
	private static final Map s_sentIds = Collections.synchronizedMap(new BoundedMap(100));
	/**
	 * Correlation ID to destination for received messages, read at send time to detect a
	 * receive-then-reply pattern.
	 */
	private static final Map s_receivedIds = Collections.synchronizedMap(new BoundedMap(100));
	/**
	 * Temporary reply-to destination name to the request's destination, recorded on send and
	 * checked on receive to spot replies.
	 */
	private static final Map s_replyTos = Collections.synchronizedMap(new BoundedMap(100));
	/**
	 * Per-destination message counts used by checkPriming. Access is guarded by synchronizing on
	 * the map itself.
	 */
	private static final IntMap s_discards = new IntMap();

	@Override
	public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if (blockTibcoSystemMessages(wayIn, src, spec, clazz, method, signature, args, ret)) {
			return true;
		}
		if (blockWeblogicJMSInternal(wayIn, src, spec, clazz, method, signature, args, ret)) {
			return true;
		}
		if ((MESSAGE_PRODUCER.equals(spec) || QUEUE_SENDER.equals(spec)) && SEND.equals(method)) {
			Message m = null;
			if ((args.length == 1) || (args.length == 4)) {
				m = Message.getInstance(args[0]);
			}
			if ((args.length == 2) || (args.length == 5)) {
				m = Message.getInstance(args[1]);
			}
			try {
				if (m != null && m.propertyExists("A.M")) {
					return true;
				}
				if (m != null && m.getSource() != null && m.getSource().getClass().getName().equals("weblogic.jms.common.HdrMessageImpl")) {
					return true;
				}
			} catch(JMSException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Error checking properties on incoming message: " + e.getMessage());
				}
			}
		}
		// Listener callbacks are blocked only when the delivered message has the A.M property. A
		// property read failure falls through to false.
		if (MESSAGE_LISTENER.equals(spec) && ON_MESSAGE.equals(method) && (args.length > 0) && Message.is(args[0])) {
			Message m = Message.getInstance(args[0]);
			try {
				if (!m.propertyExists("A.M")) {
					return false;
				}
				return true;
			} catch(JMSException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Error checking properties on incoming message: " + e.getMessage());
				}
			}
		}
		return false;
	}

	@Override
	public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if ((MESSAGE_PRODUCER.equals(spec) || QUEUE_SENDER.equals(spec)) && SEND.equals(method)) {
			Message m = null;
			if ((args.length == 1) || ((args.length == 4) && Message.is(args[0]))) {
				m = Message.getInstance(args[0]);
			}
			if ((args.length == 2) || ((args.length == 5) && Message.is(args[1]))) {
				m = Message.getInstance(args[1]);
			}
			if (m == null) {
				return false;
			}
			preProcessJmsSend(frame, m);
		}
		if (MESSAGE_CONSUMER.equals(spec) && (RECEIVE.equals(method) || RECEIVE_NO_WAIT.equals(method))) {
			frame.setCategory(TransactionFrame.CATEGORY_JMS);
			// A null message is passed because nothing has been received yet.
			return doPreReceiveStackSurgery(frame, new MessageConsumer(src), null);
		}
		if (MESSAGE_LISTENER.equals(spec) && ON_MESSAGE.equals(method) && (args.length > 0) && (args[0] != null) && Message.is(args[0])) {
			Message m = Message.getInstance(args[0]);
			preProcessJmsOnMessage(frame, m, src);
			return false;
		}
		return false;
	}

	private boolean blockWeblogicJMSInternal(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		return false;
	}

	/**
	 * Remove messages TIBCO uses to discover system queues.  
	 */
	private static final Map s_tibcoSysLookupDestinations = Collections.synchronizedMap(new IdentityWeakReferenceMap(true) {
		@Override
		protected int hash(Object that) {
			return key(that).hashCode();
		}
		@Override
		protected boolean isEqualKey(Object lhs, Object rhs) {
			if (rhs instanceof Reference)
				rhs = ((Reference)rhs).get();
			return key(lhs).equals(key(rhs));
		}
		@Override
		protected boolean isEqualValue(Object lhs, Object rhs) {
			if (rhs instanceof Reference)
				rhs = ((Reference)rhs).get();
			return key(lhs).equals(key(rhs));
		}
		private String key(Object that) {
			return (that == null) ? "" : that.toString();
		}
	});
	private boolean blockTibcoSystemMessages(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		// A send by this sender class to the system lookup queue is always blocked. On the way in,
		// its reply-to destination is remembered so the matching receive can be blocked too.
		if ("com.tibco.tibjms.TibjmsQueueSender".equals(clazz) && SEND.equals(method) && src != null && "QueueSender[queue=$sys.lookup]".equals(src.toString())) {
			if (wayIn) {
				try {
					Message message = Message.getInstance(args[0]);
					Destination replyTo = message.getJMSReplyTo();
					Object source = replyTo.getSource();
					s_tibcoSysLookupDestinations.put(source, source);
				} catch (JMSException cause) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Error pruning TIBCO system message: " + cause.getMessage());
					}
				}
			}
			return true; // temporary queue for tibco system mailbox probe, not interesting
		}
		// A receive by this consumer class on a remembered lookup reply queue is blocked in both
		// directions. The entry is removed only on the way out, so the pre and post calls of that
		// receive both see it.
		if ("com.tibco.tibjms.TibjmsMessageConsumer".equals(clazz) && RECEIVE.equals(method) && src != null) {
			Wrapper consumer = new Wrapper(src);
			Destination destination = new Destination(consumer.invoke("getQueue"));
			Object target = destination.getSource(); 
			if (s_tibcoSysLookupDestinations.containsKey(target)) {
				if (!wayIn) {
					s_tibcoSysLookupDestinations.remove(target);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if ((MESSAGE_PRODUCER.equals(spec) || QUEUE_SENDER.equals(spec)) && SEND.equals(method)) {
			Message m = null;
			Object destination = null;
			Integer deliveryMode = null;
			Integer priority = null;
			Long timeToLive = null;
			switch (args.length) {
			case 4:
				deliveryMode = (Integer) args[1];
				priority = (Integer) args[2];
				timeToLive = (Long) args[3];
			case 1:
				m = Message.getInstance(args[0]);
				break;
			case 5:
				if (!Message.is(args[1])) {
					deliveryMode = (Integer) args[1];
					priority = (Integer) args[2];
					timeToLive = (Long) args[3];
					m = Message.getInstance(args[0]);
					break;
				}
				deliveryMode = (Integer) args[2];
				priority = (Integer) args[3];
				timeToLive = (Long) args[4];
			case 2:
				destination = args[0];
				m = Message.getInstance(args[1]);
				break;
			}
			checkPriming(frame, m);
			postProcessJmsSend(frame, m, src, destination, deliveryMode, priority, timeToLive);
		}
		if (MESSAGE_LISTENER.equals(spec) && ON_MESSAGE.equals(method) && (args.length > 0) && Message.is(args[0])) {
			postProcessJmsOnMessage(frame, Message.getInstance(args[0]), src);
			// For this work-container class, a listener call that produced no child frames returns
			// early and skips the priming check.
			if (!frame.hasChildren() && "com.stc.jmsjca.core.WorkContainer".equals(clazz)) {
				return true;
			}
			checkPriming(frame, new Message(args[0]));
		}
		if (MESSAGE_CONSUMER.equals(spec) && (RECEIVE.equals(method) || RECEIVE_NO_WAIT.equals(method))) {
			// A null return means nothing was received, so only the stack cleanup below applies.
			if (ret != null) {
				Message m = Message.getInstance(ret);
				recordReplyToDestination(m);
				NamedInfo messageConsumerInfo = JMSDispatcher.getMessageConsumerInfo(src);
				transfer(frame, m, null, null, null, null, messageConsumerInfo, null, false);
				frame.setCategory(TransactionFrame.CATEGORY_JMS);
				frame.setOutgoing(false);
				checkPriming(frame, m);
			}
			return doPostReceiveStackSurgery(frame, new MessageConsumer(src), new Message(ret));
		}
		return false;
	}

	/**
	 * Marks a frame as priming for the first two messages seen per destination name. For example,
	 * sends to Q1 find counts 0 and then 1, both below 2, so both are marked and the count reaches
	 * 2. The third send is not marked. Count and check happen under one lock so two threads cannot
	 * both take the last slot.
	 */
	private void checkPriming(TransactionFrame frame, Message m) {
		if (m != null) {
			try {
				String dest = m.getJMSDestination().toString();
				synchronized (s_discards) {
					if (s_discards.getCount(dest) < 2) {
						s_discards.count(dest);
						frame.setPriming();
					}
				}
			} catch (JMSException e) {
				// destination not always available
			}
		}
	}

	/**
	 * The generic path is left untouched unless there is a known receive-send pattern, a temporary
	 * reply-to, or discarded traffic with no correlated sends yet. With m null, getTempReplyTo
	 * returns null through its catch, so only the two map conditions decide.
	 */
	private boolean doPreReceiveStackSurgery(TransactionFrame frame, MessageConsumer c, Message m) {
		if( s_receiveSendPattern.isEmpty() && (getTempReplyTo(m) == null) && (!(s_discards.size() > 0 && s_sentIds.size() == 0)) ) {
			return false; // fall back to generic treatment
		}
		TransactionFrame root = TransactionDispatcher.getRootFrame();
		if (root != null && root.isManualStack()) {
			// The receive frame is detached from its parent, and the current stack is cleared so
			// the receive starts a new tree.
			frame.getParent().getChildren().remove(frame);
			frame.setParent(null);
			frame.setManualStack(true); // so we won't remove from the stack later, since it was never added
			Stack callStack = TransactionDispatcher.getCurrentStack();
			callStack.clear();
			// The old root is closed as a local root with a fresh ID. Its duration fields hold
			// start readings stored by doPostReceiveStackSurgery, so subtracting them from the
			// current clock and CPU time gives elapsed values.
			root.setLocalRoot(true);
			root.setFrameId(UUID.newUUID());
			root.setThreadName(ThreadUtils.toString(Thread.currentThread()));
			root.setClockDuration(TimerUtils.getWallClockTime() - root.getClockDuration());
			root.setCpuDuration(TimerUtils.getThreadCpuTime() - root.getCpuDuration());

            root.commit(ThreadInterceptor.getRunFrames());

			// Sending the closed root is skipped when the dispatcher has sending disabled, but the
			// root is still committed.
			if (!TransactionDispatcher.isDisableSend()) {
				s_txLogger.debug("JMSInterceptor sending " + frame + " [" + frame.getFrameId() + "]");
				JMSAgentClient.sendTransaction(root);
			}
		}
		// a frame without a parent is stacked manually
		if (frame.getParent() == null) {
			frame.setManualStack(true);
		}
		return false;
	}

	/**
	 * A null message (a timed-out or no-wait receive with nothing to read) clears the thread's
	 * stack and returns true.
	 */
	private boolean doPostReceiveStackSurgery(TransactionFrame frame, MessageConsumer c, Message m) {
		if( m.getSource() == null ) {
			Stack callStack = TransactionDispatcher.getCurrentStack();
			callStack.clear();
			return true;
		}
		// Under the same conditions that enable pre-receive surgery, the frame's time is reset and
		// absolute clock and CPU readings are stored in its duration fields. A later surgery
		// subtracts them from the current readings.
		if( !s_receiveSendPattern.isEmpty() ||
				(getTempReplyTo(m) != null) ||
				(s_discards.size() > 0 && s_sentIds.size() == 0) ) {
			frame.setTime(System.currentTimeMillis());
			frame.setClockDuration(TimerUtils.getWallClockTime());
			frame.setCpuDuration(TimerUtils.getThreadCpuTime());
		}

		try {
			String destination = getDestination(m);
			String replyTo = getTempReplyTo(m);
			// A message arriving on a destination earlier used as a temporary reply-to, and that
			// itself asks for no temporary reply, is treated as a reply. Its frame is tagged with
			// the destination and set to always wait.
			if ((replyTo == null) && s_replyTos.containsKey(destination)) {
				frame.set("DESTINATION", destination);
				frame.setAlwaysWait(true);
			}
			String cid = getCorrelationId(m);
			if (cid != null) {
				// Received correlation IDs are recorded so a later send reusing the same ID
				// reveals a receive-then-reply pattern.
				s_receivedIds.put(cid, m.getJMSDestination().toString());
				frame.set("CORRELATION_ID", cid);
				// A received ID that matches one this process sent earlier marks the frame as a
				// reply to wait for, but only while no receive-send pattern is known and the
				// message has no temporary reply-to.
				if( s_receiveSendPattern.isEmpty() &&
						(getTempReplyTo(m) == null) &&
						s_sentIds.containsKey(cid) ) {
					frame.setAlwaysWait(true);
				}
			}
		} catch (JMSException e) {
		}

		return false; // fall back to generic treatment
	}

	/**
	 * The properties written here are what transfer reads on the receiving side to chain frames
	 * across processes. The same new ID is used both as the message property and as this frame's
	 * ID. setReadOnly(false) comes first so properties can be set on messages that would otherwise
	 * reject writes. A property failure is logged, and the frame is still marked as an
	 * instrumented outgoing async call.
	 */
	public static void preProcessJmsSend(TransactionFrame frame, JmsMessage m) {
		frame.setCategory(TransactionFrame.CATEGORY_JMS);
		if (m != null) {
			String frameId = UUID.newUUID();
			try {
				m.setReadOnly(false);
				m.setStringProperty("lisaFrameID", frameId);
				m.setBooleanProperty("lisaFrameRoot", false);
				m.setStringProperty("lisaFrameRemoteIP", new AgentInfo2().getIp());
				m.setStringProperty("lisaFrameSessionId", frame.getRootSessionId());
			} catch(JMSException e) {
				LOG.debug("Error setting properties on outgoing message: " + e.getMessage());
			}
			frame.setLocalIP(new AgentInfo2().getIp());
			frame.setInstrumented(true);
			frame.setAsynchronous(true);
			frame.setOutgoing(true);
			frame.setFrameId(frameId);
		}
	}

	/**
	 * The destination info is only looked up for overloads that pass an explicit destination.
	 */
	public void postProcessJmsSend(TransactionFrame frame, JmsMessage m, Object producer, Object destination, Integer deliveryMode, Integer priority, Long timeToLive) {
		NamedInfo destinationInfo = (destination == null) ? null : JMSDispatcher.getDestinationInfo(destination);
		if (m != null ) {
			NamedInfo messageProducerInfo = JMSDispatcher.getMessageProducerInfo(producer);
			transfer(frame, m, deliveryMode, priority, timeToLive, messageProducerInfo, null, destinationInfo, true);
			try {
				// A temporary reply-to is mapped to the request destination so that a receive on
				// it is later recognised as the reply.
				String replyTo = getTempReplyTo(m);
				if (replyTo != null) {
					s_replyTos.put(replyTo, getDestination(m));
					frame.set("DESTINATION", replyTo);
				}
				String cid = getCorrelationId(m);
				// A sent ID that was received earlier links the receive destination to this send
				// destination in s_receiveSendPattern.
				if (cid != null && m.getJMSDestination() != null) {
					s_sentIds.put(cid, m.getJMSDestination().toString());
					String recvDestination = (String)s_receivedIds.get(cid);
					if (recvDestination != null) {
						s_receiveSendPattern.put(recvDestination, m.getJMSDestination().toString());
					}
					frame.set("CORRELATION_ID", cid);
				}
			} catch (JMSException e) {
			}
		}
		frame.setCategory(TransactionFrame.CATEGORY_JMS);
		// a reply to an uninstrumented incoming message is not marked as instrumented
		if (destinationInfo instanceof ReplyToDestinationInfo &&
				frame.getRoot().getCategory() == TransactionFrame.CATEGORY_JMS &&
				frame.getRoot().isIncoming() &&
				!frame.getRoot().isInstrumented()) {
			frame.setInstrumented(false);
		}
	}

	/**
	 * The reply-to destination is registered before transfer, and the listener info falls back to
	 * annotation scanning of the listener object when the dispatcher has none recorded.
	 */
	public void preProcessJmsOnMessage(TransactionFrame frame, JmsMessage message, Object consumer) {
		recordReplyToDestination(message);
		NamedInfo messageListenerInfo = JMSDispatcher.getMessageListenerInfo(consumer);
		if( messageListenerInfo == null ) {
			messageListenerInfo = getMessageDrivenBeanInfo(consumer, message);
		}
		transfer(frame, message, null, null, null, null, messageListenerInfo, null, false);
		frame.setCategory(TransactionFrame.CATEGORY_JMS);
		String cid = getCorrelationId(message);
		// As on the receive path, a correlation ID matching an earlier send makes the frame wait,
		// unless a receive-send pattern is known or the message has a temporary reply-to.
		if( 
				cid != null && 
				s_receiveSendPattern.isEmpty() &&
				(getTempReplyTo(message) == null) &&
				s_sentIds.containsKey(cid) 
		) {
			frame.setAlwaysWait(true);
		}
	}

	public static void postProcessJmsOnMessage(TransactionFrame frame, JmsMessage message, Object consumer) {
		frame.setCategory(TransactionFrame.CATEGORY_JMS);
	}

	/**
	 * Fills a frame from a message for either direction. When payloads are not captured, the body
	 * stays empty, so the request or response is set to an empty string. Incoming frames without a
	 * parent take the sender's lisaFrameID as their parent and transaction ID and are marked
	 * instrumented. When that property is absent, a fresh ID is used and the frame stays
	 * uninstrumented. Any property read failure aborts the rest and is only logged at debug level.
	 */
	private void transfer(TransactionFrame frame, JmsMessage m, Integer deliveryMode, Integer priority, Long timeToLive, NamedInfo producerInfo, NamedInfo consumerInfo, NamedInfo destinationInfo, boolean outbound) {
		try {			
			JMSInfo jmsInfo = new JMSInfo(m, deliveryMode, priority, timeToLive, producerInfo, consumerInfo, destinationInfo, outbound);
			frame.setOperation(jmsInfo.getTransName());
			frame.setDisplay(getFriendlyClassName(null, frame.getClassName()) + " {" + frame.getOperation() + "}");
			String body = "";
			if (capturePayloads()) {
				frame.setState(jmsInfo.toXML());
				frame.setArgumentsString("{name=" + jmsInfo.getTransName() + "} " + frame.getArgumentsString());
				body = getBody(m);
			}
			if (outbound) {
				frame.setResponse(body);
			}
			if (!outbound) {
				frame.setAsynchronous(true);
				frame.setIncoming(true);
				if (frame.getParent() == null) {
					String parentId = m.getStringProperty("lisaFrameID");
					if (parentId == null) {
						parentId = UUID.newUUID();
					} else {
						frame.setInstrumented(true);
					}
					frame.setLocalIP(new AgentInfo2().getIp());
					frame.setRemoteIP(m.getStringProperty("lisaFrameRemoteIP"));
					frame.setGlobalRoot(m.getBooleanProperty("lisaFrameRoot"));
					frame.setParentId(parentId);
					frame.setTransactionId(parentId);
					frame.pushTransactionId();
					String destination = getDestination(m);
					String replyTo = getTempReplyTo(m);
					if ((replyTo == null ) && s_replyTos.containsKey(destination)) {
						frame.set("DESTINATION", destination);
						frame.setAlwaysWait(true);
					}
					String cid = getCorrelationId(m);
					if (cid != null) {
						frame.set("CORRELATION_ID", cid);
					}
				}
				frame.setRequest(body);
			}
		} catch (JMSException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Error extracting message body and state XML: " + e.getMessage());
			}
		}
	}

	private static String getBody(JmsMessage m) throws JMSException {
		// The checks go in order, so a message implementing several wrapper types is handled by
		// the first match. Unknown types return an empty string.
		if (m instanceof JmsTextMessage) {
			return ((JmsTextMessage) m).getText();
		}
		if (m instanceof JmsBytesMessage ) {
			JmsBytesMessage bm = (JmsBytesMessage) m;
			// The bytes message is reset before reading so it starts at the beginning, and reset
			// again in finally so the application can still read the body after tracing.
			bm.reset();
			long length = bm.getBodyLength();
			if (length > 0x7FFFFFFF) { // Integer.MAX_VALUE
				LOG.warn("Message payload is very large, truncating");
			}
			byte[] bytes = new byte[(int) length];
			try {
				bm.readBytes(bytes);
			} finally {
				bm.reset();
			}
			return Base64.encode(bytes);
		}
		if (m instanceof JmsObjectMessage) {
			Object o = ((JmsObjectMessage) m).getObject();
			YStream serializer = new YStream();
			return serializer.toXML(o);
		}
		if (m instanceof JmsMapMessage) {
			JmsMapMessage mm = (JmsMapMessage) m;
			StringBuffer kv = new StringBuffer();
			// Each entry is appended as name, colon and the value read through getString.
			for (Enumeration e = mm.getMapNames();e.hasMoreElements();) {
				String name = (String) e.nextElement();
				String value = mm.getString(name);
				kv.append(name).append(": ").append(value);
			}
			return kv.toString();
		}
		if (m instanceof JmsStreamMessage) {
			JmsStreamMessage sm = (JmsStreamMessage) m;
			YStream serializer = new YStream();
			StringBuffer buffer = new StringBuffer();
			try {
				// Objects are read until a null value or MessageEOFException ends the stream, and
				// each one is appended as XML. The final reset rewinds the stream for the
				// application.
				for (;;) {
					Object o = sm.readObject();
					if (o == null) {
						break;
					}
					buffer.append(serializer.toXML(o));
				}
			} catch(MessageEOFException e) {
				// end of stream reached
			} finally {
				sm.reset();
			}
			return buffer.toString();
		}
		return "";
	}

	/**
	 * Falls back to the message ID when no correlation ID is set, so most messages yield some key.
	 * Any exception, including a null message, gives null.
	 */
	private static String getCorrelationId(JmsMessage m) {
		try {
			String cid = m.getJMSCorrelationID();
			if (cid == null) {
				cid = m.getJMSMessageID();
			}
			return cid;
		} catch (Exception e) {
			return null;
		}
	}

	private static String getDestination(JmsMessage m) {
		try {
			Destination d = m.getJMSDestination();
			if (d == null) {
				return null;
			} else {
				return d.toString();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the reply-to name when the dispatcher knows it as temporary or does not know it at
	 * all. A known non-temporary reply-to, or any exception during the lookup, gives null.
	 */
	private static String getTempReplyTo(JmsMessage m) {
		try {
			Destination d = m.getJMSReplyTo();
			if (d == null) {
				return null;
			}
			JMSDispatcher.DestinationInfo di = (JMSDispatcher.DestinationInfo) JMSDispatcher.getDestinationInfo(d.getSource());
			if ((di != null) && !di.isTemp()) {
				return null;
			} else {
				return d.toString();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An unknown reply-to is registered as ReplyToDestinationInfo. postProcessJmsSend later uses
	 * this to leave a reply to an uninstrumented incoming message uninstrumented.
	 */
	private static void recordReplyToDestination(JmsMessage m) {
		if( m == null ) {
			return;
		}
		try {
			Destination replyTo = m.getJMSReplyTo();
			if( replyTo == null ) {
				return;
			}
			NamedInfo ni = JMSDispatcher.getDestinationInfo(replyTo.getSource());
			if( ni == null ) {
				JMSDispatcher.setDestinationInfo(replyTo.getSource(),
						new ReplyToDestinationInfo(replyTo.getSource()));
			}
		} catch(JMSException e) {
			LOG.error("Error getting replyTo destination info: " + e.getMessage());
		}
	}

	/**
	 * Finds the first class annotation whose text starts with the MessageDriven annotation name
	 * and reads its members by reflective method calls, so no compile-time annotation type is
	 * needed. Activation properties with null or empty values are dropped. The result is cached as
	 * the listener's info. Any failure, including a destination read error, is logged and gives
	 * null.
	 */
	private static NamedInfo getMessageDrivenBeanInfo(Object mdb, JmsMessage message) {
		try {
			Annotation[] annotations = mdb.getClass().getAnnotations();
			for (int i=0; i<annotations.length; i++) {
				Annotation annotation = annotations[i];
				if( annotation.toString().startsWith("@javax.ejb.MessageDriven") ) {
					MessageDrivenBeanInfo mdbi = new MessageDrivenBeanInfo();
					mdbi.setClassName(mdb.getClass().getName());
					Class annotationClazz = annotation.getClass();
					mdbi.setDescription((String)annotationClazz.getMethod("description").invoke(annotation));
					mdbi.setMappedName((String)annotationClazz.getMethod("mappedName").invoke(annotation));
					mdbi.setName((String)annotationClazz.getMethod("name").invoke(annotation));
					Object[] props = (Object[])annotationClazz.getMethod("activationConfig").invoke(annotation);
					if (props != null) {
						mdbi.setActivationConfig(new LinkedHashMap());
						for (int j=0; j<props.length; j++) {
							Object prop = props[j];
							Class propClazz = prop.getClass();
							String name = (String)propClazz.getMethod("propertyName").invoke(prop);
							String value = (String)propClazz.getMethod("propertyValue").invoke(prop);
							if ((value != null) && (value.length() > 0)) {
								mdbi.getActivationConfig().put(name, value);
							}
						}
					}
					fillInMessageDrivenBeanInfo(mdbi, message != null ? message.getJMSDestination().getSource() : null);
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
	 * An unknown or placeholder destination is replaced by a JNDI-backed one built from the bean's
	 * destination name, and the replacement is registered so later lookups reuse it.
	 */
	private static void fillInMessageDrivenBeanInfo(MessageDrivenBeanInfo mdbi, Object destination) {
		if (destination != null) {
			NamedInfo destInfo = JMSDispatcher.getDestinationInfo(destination);
			if ((destInfo == null) || (destInfo instanceof UnknownDestinationInfo)) {
				String dn = mdbi.getDestinationName();
				if (dn != null) {
					NamedInfo lookupInfo = new JNDIDispatcher.LookupInfo(JNDIDispatcher.getDefaultJndiContextMap(), dn);
					destInfo = new JMSDispatcher.JndiDestinationInfo(destination, lookupInfo);
					JMSDispatcher.setDestinationInfo(destination, destInfo);
				}
			}
			mdbi.setDestinationInfo(destInfo);
		}
		// Session info uses the bean's user, password and acknowledge mode from the activation
		// config. Only the two auto and dups-ok spellings are recognised, and any other value
		// stays AUTO_ACKNOWLEDGE. The session is recorded as non-transacted.
		NamedInfo cfInfo = JMSDispatcher.getSystemConnectionFactoryInfo(Queue.is(destination), Topic.is(destination));
		if (cfInfo != null) {
			String username = (String) mdbi.getActivationConfig().get("user");
			String password = (String) mdbi.getActivationConfig().get("password");
			NamedInfo connInfo = new JMSDispatcher.GenericConnectionInfo(cfInfo, username, password);
			int ackMode = Session.AUTO_ACKNOWLEDGE;
			String mode = (String) mdbi.getActivationConfig().get("acknowledgeMode");
			if (mode != null) {
				if ("AUTO_ACKNOWLEDGE".equalsIgnoreCase(mode) || "Auto-acknowledge".equalsIgnoreCase(mode)) {
					ackMode = Session.AUTO_ACKNOWLEDGE;
				} else if ("DUPS_OK_ACKNOWLEDGE".equalsIgnoreCase(mode) || "Dups-ok-acknowledge".equalsIgnoreCase(mode)) {
					ackMode = Session.DUPS_OK_ACKNOWLEDGE;
				}
			}
			mdbi.setSessionInfo(new JMSDispatcher.SessionInfo(connInfo, Boolean.FALSE, new Integer(ackMode)));
		}
	}

}
