package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Queue;
import com.obvelor.lisa.remote.transactions.wrappers.jms.QueueConnectionFactory;
import com.obvelor.lisa.remote.transactions.wrappers.jms.TemporaryQueue;
import com.obvelor.lisa.remote.transactions.wrappers.jms.TemporaryTopic;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Topic;
import com.obvelor.lisa.remote.transactions.wrappers.jms.TopicConnectionFactory;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.JNDIUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.NamedInfo;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 *         Records how JMS connection factories, connections, sessions,
 *         destinations, producers and consumers were created, working on the
 *         standard JMS interfaces. Connection factories of some providers get
 *         special handling, since more info can be obtained from them.
 */
public class JMSDispatcher {
	/**
	 * Last path segments of a JNDI binding name that findPreferredBoundName treats as the usual
	 * factory names; matching is exact and case-sensitive.
	 */
	private static final Set s_preferredConnectionFactoryNames;
	static {
		s_preferredConnectionFactoryNames = new HashSet();
		s_preferredConnectionFactoryNames.add("ConnectionFactory");
		s_preferredConnectionFactoryNames.add("QueueConnectionFactory");
		s_preferredConnectionFactoryNames.add("TopicConnectionFactory");
	}

	/**
	 * JMS factory interfaces resolved once by init() and used as the type filter when searching
	 * JNDI bindings; they stay null until init succeeds.
	 */
	private static Class s_class_ConnectionFactory;
	private static Class s_class_QueueConnectionFactory;
	private static Class s_class_TopicConnectionFactory;

	/**
	 * Each of these seven maps ties a JMS object to the NamedInfo that describes how it was made,
	 * through IdentityWeakReferenceMap, with a synchronized wrapper because intercepted calls
	 * arrive on many application threads.
	 */
	private static final Map m_ConnectionFactoryInfo = Collections
			.synchronizedMap(new IdentityWeakReferenceMap());

	private static final Map m_ConnectionInfo = Collections
			.synchronizedMap(new IdentityWeakReferenceMap());

	private static final Map m_SessionInfo = Collections
			.synchronizedMap(new IdentityWeakReferenceMap());

	private static final Map m_DestinationInfo = Collections
			.synchronizedMap(new IdentityWeakReferenceMap());

	private static final Map m_MessageProducerInfo = Collections
			.synchronizedMap(new IdentityWeakReferenceMap());

	private static final Map m_MessageConsumerInfo = Collections
			.synchronizedMap(new IdentityWeakReferenceMap());

	private static final Map m_MessageListenerInfo = Collections
			.synchronizedMap(new IdentityWeakReferenceMap());

	/**
	 * Null arguments are ignored, and a later call for the same factory replaces the earlier
	 * record; the setters below follow the same contract for their own kinds of object.
	 */
	public static void setConnectionFactoryInfo(Object cf, NamedInfo nameInfo) {
		if (cf == null || nameInfo == null) {
			return;
		}
		if (LOG.isDevEnabled()) {
			LOG.dev("Received information for connection factory "
					+ cf.toString() + ": " + nameInfo.getName());
		}
		m_ConnectionFactoryInfo.put(cf, nameInfo);
	}

	/**
	 * A JNDI origin wins over any other record. A cached JndiConnectionFactoryInfo is returned at
	 * once; otherwise, if JNDIDispatcher saw this object come out of a lookup, the lookup info is
	 * wrapped, flagged queue or topic by the factory's type, and cached over whatever was stored
	 * before, such as a provider record from methodExitCustom. Without a lookup the cached record,
	 * possibly null, is returned.
	 */
	public static NamedInfo getConnectionFactoryInfo(Object cf) {
		NamedInfo ret = (NamedInfo) m_ConnectionFactoryInfo.get(cf);
		if (ret instanceof JndiConnectionFactoryInfo) {
			return ret;
		}

		NamedInfo jndiNi = JNDIDispatcher.getObjectLookupInfo(cf);
		if (jndiNi != null) {
			ret = new JndiConnectionFactoryInfo(jndiNi,
					QueueConnectionFactory.is(cf), TopicConnectionFactory
							.is(cf));
			// Caching the wrapper lets the next call return at the first check without asking
			// JNDIDispatcher again.
			m_ConnectionFactoryInfo.put(cf, ret);
		}
		return ret;
	}

	/**
	 * Replaces a JNDI-derived factory record whose lookup info reports no URL with one built from
	 * the default JNDI context by getSystemConnectionFactoryInfo, using the capabilities the
	 * caller asks for. That replacement is null when no factory binding is found. Any other
	 * record, including null, passes through unchanged.
	 */
	public static NamedInfo makeSureConnectionFactoryIsUsable(
			NamedInfo cfNameInfo, boolean isQ, boolean isT) {
		if (cfNameInfo instanceof JndiConnectionFactoryInfo) {
			JndiConnectionFactoryInfo jcfi = (JndiConnectionFactoryInfo) cfNameInfo;
			NamedInfo node = jcfi.jndiInfo;
			if (node instanceof JNDIDispatcher.LookupInfo) {
				JNDIDispatcher.LookupInfo li = (JNDIDispatcher.LookupInfo) node;
				if (!li.containsUrl()) {
					return getSystemConnectionFactoryInfo(isQ, isT);
				}
			}
		}
		return cfNameInfo;
	}

	public static void setConnectionInfo(Object connection, NamedInfo nameInfo) {
		if (connection == null || nameInfo == null) {
			return;
		}
		if (LOG.isDevEnabled()) {
			LOG.dev("Received information for connection "
					+ connection.toString() + ": " + nameInfo.getName());
		}
		m_ConnectionInfo.put(connection, nameInfo);
	}

	/**
	 * Plain lookup with no JNDI fallback; null when no create call was recorded for this
	 * connection.
	 */
	public static NamedInfo getConnectionInfo(Object connection) {
		return (NamedInfo) m_ConnectionInfo.get(connection);
	}

	public static void setSessionInfo(Object session, NamedInfo nameInfo) {
		if (session == null || nameInfo == null) {
			return;
		}
		if (LOG.isDevEnabled()) {
			LOG.dev("Received information for session " + session.toString()
					+ ": " + nameInfo.getName());
		}
		m_SessionInfo.put(session, nameInfo);
	}

	public static NamedInfo getSessionInfo(Object session) {
		return (NamedInfo) m_SessionInfo.get(session);
	}

	/**
	 * Besides the session create calls in methodExitImpl, getDestinationInfo also fills this map
	 * lazily for destinations obtained through JNDI.
	 */
	public static void setDestinationInfo(Object destination,
			NamedInfo nameInfo) {
		if (destination == null || nameInfo == null) {
			return;
		}
		if (LOG.isDevEnabled()) {
			LOG.dev("Received information for destination "
					+ destination.toString() + ": " + nameInfo.getName());
		}
		m_DestinationInfo.put(destination, nameInfo);
	}

	/**
	 * Unlike the other getters, this one falls back to JNDI. A destination obtained by lookup, not
	 * by createQueue or createTopic, is wrapped in a JndiDestinationInfo and cached, so the lookup
	 * info is consulted only once per destination. The result is null when neither source knows
	 * it.
	 */
	public static NamedInfo getDestinationInfo(Object destination) {
		NamedInfo destNi = (NamedInfo) m_DestinationInfo.get(destination);
		if (destNi != null) {
			return destNi;
		}

		NamedInfo jndiNi = JNDIDispatcher.getObjectLookupInfo(destination);
		if (jndiNi != null) {
			destNi = new JndiDestinationInfo(destination, jndiNi);
			m_DestinationInfo.put(destination, destNi);
			return destNi;
		}
		return null;
	}

	public static void setMessageProducerInfo(Object producer,
			NamedInfo nameInfo) {
		if (producer == null || nameInfo == null) {
			return;
		}
		if (LOG.isDevEnabled()) {
			LOG.dev("Received information for message producer "
					+ producer.toString() + ": " + nameInfo.getName());
		}
		m_MessageProducerInfo.put(producer, nameInfo);
	}

	public static NamedInfo getMessageProducerInfo(Object producer) {
		return (NamedInfo) m_MessageProducerInfo.get(producer);
	}

	public static void setMessageConsumerInfo(Object consumer,
			NamedInfo nameInfo) {
		if (consumer == null || nameInfo == null) {
			return;
		}
		if (LOG.isDevEnabled()) {
			LOG.dev("Received information for message consumer "
					+ consumer.toString() + ": " + nameInfo.getName());
		}
		m_MessageConsumerInfo.put(consumer, nameInfo);
	}

	public static NamedInfo getMessageConsumerInfo(Object consumer) {
		return (NamedInfo) m_MessageConsumerInfo.get(consumer);
	}

	public static void setMessageListenerInfo(Object listener,
			NamedInfo nameInfo) {
		if (listener == null || nameInfo == null) {
			return;
		}
		if (LOG.isDevEnabled()) {
			LOG.dev("Received information for message listener "
					+ listener.toString() + ": " + nameInfo.getName());
		}
		m_MessageListenerInfo.put(listener, nameInfo);
	}

	/**
	 * Holds the consumer's record, copied by methodEnterImpl when the listener was registered, so
	 * a listener object maps to the consumer it was set on.
	 */
	public static NamedInfo getMessageListenerInfo(Object listener) {
		return (NamedInfo) m_MessageListenerInfo.get(listener);
	}

	/**
	 * Handles only setMessageListener on the three consumer interfaces, and tags the listener with
	 * the consumer's record before the real call runs.
	 */
	private static void methodEnterImpl(Object src, String spec, String clazz,
			String methodName, String trace, long modifiers, Object[] args,
			Object ret) {
		if (LOG.isDevEnabled()) {
			LOG.dev("JMSDispatcher.methodEnter: " + clazz + "." + methodName
					+ trace);
		}

		if (("javax.jms.MessageConsumer".equals(spec) && "setMessageListener"
				.equals(methodName))
				|| ("javax.jms.QueueReceiver".equals(spec) && "setMessageListener"
						.equals(methodName))
				|| ("javax.jms.TopicSubscriber".equals(spec) && "setMessageListener"
						.equals(methodName))) {
			// A null listener clears the consumer's listener, so nothing is recorded; a consumer
			// with no record leaves the listener unrecorded as well.
			if (args[0] != null) {
				NamedInfo consumerInfo = getMessageConsumerInfo(src);
				if (consumerInfo != null) {
					setMessageListenerInfo(args[0], consumerInfo);
				}
			}
		}
	}

	/**
	 * Runs after an intercepted call returns, with ret holding its result. Each branch matches the
	 * JMS interface name in spec plus the method name and records ret, so a call that returned
	 * null records nothing. Calls matching no standard branch fall through to methodExitCustom.
	 */
	private static void methodExitImpl(Object src, String spec, String clazz,
			String methodName, String trace, long modifiers, Object[] args,
			Object ret) {
		if (LOG.isDevEnabled()) {
			LOG.dev("JMSDispatcher.methodExit: " + clazz + "." + methodName
					+ trace);
		}
		/*
		 * ----------------------------------------------------- Connection
		 * Factory methods -----------------------------------------------------
		 */
		if ("javax.jms.ConnectionFactory".equals(spec)
				&& "createConnection".equals(methodName)
				|| ("javax.jms.QueueConnectionFactory".equals(spec) || QueueConnectionFactory
						.is(src))
				&& "createQueueConnection".equals(methodName)
				|| "javax.jms.TopicConnectionFactory".equals(spec)
				&& "createTopicConnection".equals(methodName)) {
			// Reached for createConnection, createQueueConnection and createTopicConnection.
			// Because Java's && binds tighter than ||, the condition is three alternatives, and
			// the queue one also matches a factory whose object passes QueueConnectionFactory.is
			// even when spec names another interface.
			if (ret != null) {
				NamedInfo connectionFactoryInfo = getConnectionFactoryInfo(src);
				// Only the specific create methods request a capability. createConnection passes
				// false, false, so any replacement factory is searched without a queue or topic
				// preference.
				connectionFactoryInfo = makeSureConnectionFactoryIsUsable(
						connectionFactoryInfo, "createQueueConnection"
								.equals(methodName),
						"createTopicConnection".equals(methodName));
				String username = null, password = null;
				// Only the two-argument (user, password) form has its credentials kept. The
				// no-argument form leaves both null, and GenericConnectionInfo then writes no
				// credential elements.
				if (args.length == 2) {
					username = (String) args[0];
					password = (String) args[1];
				}
				setConnectionInfo(ret, new GenericConnectionInfo(
						connectionFactoryInfo, username, password));
			}
			/*
			 * ----------------------------------------------------- Connection
			 * methods -----------------------------------------------------
			 */
		} else if (("javax.jms.Connection".equals(spec) && "createSession"
				.equals(methodName))
				|| ("javax.jms.QueueConnection".equals(spec) && "createQueueSession"
						.equals(methodName))
				|| ("javax.jms.TopicConnection".equals(spec) && "createTopicSession"
						.equals(methodName))) {
			if (ret != null) {
				NamedInfo connectionInfo = getConnectionInfo(src);
				// Expects the boxed transacted flag and acknowledge mode as the first two
				// arguments, as in createSession(boolean, int); the session record points at the
				// connection's record, which may be null.
				Boolean transacted = (Boolean) args[0];
				Integer acknowledgeMode = (Integer) args[1];
				setSessionInfo(ret, new SessionInfo(connectionInfo, transacted,
						acknowledgeMode));
			}
			/*
			 * ----------------------------------------------------- Session
			 * methods -----------------------------------------------------
			 */
		} else if (("javax.jms.Session".equals(spec) && "createQueue"
				.equals(methodName))
				|| ("javax.jms.QueueSession".equals(spec) && "createQueue"
						.equals(methodName))) {
			if (ret != null) {
				NamedInfo sessionInfo = getSessionInfo(src);
				String queueName = (String) args[0];
				// The flags are isTopic, isQueue, isTemp, so a named queue passes false, true,
				// false, and the name is the string given to createQueue.
				setDestinationInfo(ret, new SessionDestinationInfo(queueName,
						sessionInfo, false, true, false));
			}
		} else if (("javax.jms.Session".equals(spec) && "createTopic"
				.equals(methodName))
				|| ("javax.jms.TopicSession".equals(spec) && "createTopic"
						.equals(methodName))) {
			if (ret != null) {
				NamedInfo sessionInfo = getSessionInfo(src);
				String topicName = (String) args[0];
				// Same as the queue case, but flagged as a topic with true, false, false.
				setDestinationInfo(ret, new SessionDestinationInfo(topicName,
						sessionInfo, true, false, false));
			}
		} else if (("javax.jms.Session".equals(spec) && "createTemporaryQueue"
				.equals(methodName))
				|| ("javax.jms.QueueSession".equals(spec) && "createTemporaryQueue"
						.equals(methodName))) {
			if (ret != null) {
				NamedInfo sessionInfo = getSessionInfo(src);
				// Temporary destinations have no caller-given name. The record keeps the identity
				// hash of ret to tell them apart, and its constructor sets isTemp itself.
				setDestinationInfo(ret, new TemporaryDestinationInfo(ret,
						sessionInfo, false, true));
			}
		} else if (("javax.jms.Session".equals(spec) && "createTemporaryTopic"
				.equals(methodName))
				|| ("javax.jms.TopicSession".equals(spec) && "createTemporaryTopic"
						.equals(methodName))) {
			if (ret != null) {
				NamedInfo sessionInfo = getSessionInfo(src);
				setDestinationInfo(ret, new TemporaryDestinationInfo(ret,
						sessionInfo, true, false));
			}
		} else if (("javax.jms.Session".equals(spec) && "createProducer"
				.equals(methodName))
				|| ("javax.jms.QueueSession".equals(spec) && "createSender"
						.equals(methodName))
				|| ("javax.jms.TopicSession".equals(spec) && "createPublisher"
						.equals(methodName))) {
			if (ret != null) {
				NamedInfo sessionInfo = getSessionInfo(src);
				// args[0] is the destination passed to createProducer, createSender or
				// createPublisher, and getDestinationInfo also resolves destinations taken from
				// JNDI. The session record goes into the slot that ProducerInfo calls
				// connectionInfo.
				NamedInfo destinationInfo = getDestinationInfo(args[0]);
				setMessageProducerInfo(ret, new ProducerInfo(sessionInfo,
						destinationInfo));
			}
		} else if (("javax.jms.Session".equals(spec) && "createConsumer"
				.equals(methodName))
				|| ("javax.jms.QueueSession".equals(spec) && "createReceiver"
						.equals(methodName))
				|| ("javax.jms.TopicSession".equals(spec) && "createSubscriber"
						.equals(methodName))) {
			if (ret != null) {
				NamedInfo sessionInfo = getSessionInfo(src);
				NamedInfo destInfo = getDestinationInfo(args[0]);
				String selector = null;
				Boolean nolocal = null;
				// These methods take (destination), (destination, selector) or (destination,
				// selector, noLocal); missing trailing arguments stay null, and ConsumerInfo
				// leaves them out of the XML.
				if (args.length >= 2) {
					selector = (String) args[1];
				}
				if (args.length >= 3) {
					nolocal = (Boolean) args[2];
				}
				setMessageConsumerInfo(ret, new ConsumerInfo(sessionInfo,
						destInfo, null, selector, nolocal));
			}
		} else if (("javax.jms.Session".equals(spec) && "createDurableSubscriber"
				.equals(methodName))) {
			if (ret != null) {
				NamedInfo sessionInfo = getSessionInfo(src);
				NamedInfo destInfo = getDestinationInfo(args[0]);
				String key = null, selector = null;
				Boolean nolocal = null;
				// For createDurableSubscriber(topic, name[, selector, noLocal]), each later
				// argument is kept only when present and of the expected type, so a null selector
				// stays null. The subscription name becomes the durable key.
				if (args.length >= 2 && args[1] instanceof String) {
					key = (String) args[1];
				}
				if (args.length >= 3 && args[2] instanceof String) {
					selector = (String) args[2];
				}
				if (args.length >= 4 && args[3] instanceof Boolean) {
					nolocal = (Boolean) args[3];
				}
				setMessageConsumerInfo(ret, new ConsumerInfo(sessionInfo,
						destInfo, key, selector, nolocal));
			}
		} else {
			// Calls on the provider factory classes registered in loadRulesCustom end up here,
			// since their spec names match none of the standard JMS interfaces above.
			methodExitCustom(src, spec, clazz, methodName, trace, modifiers,
					args, ret);
		}
	}

	/**
	 * JNDI info from creating from JNDI.
	 * 
	 * 
	 */
	public static class JndiConnectionFactoryInfo implements NamedInfo {
		/**
		 * Lookup record from JNDIDispatcher, which may be null; getName then returns the text null
		 * and appendXml writes an empty element.
		 */
		private final NamedInfo jndiInfo;
		private final boolean isQueue;
		private final boolean isTopic;

		public JndiConnectionFactoryInfo(NamedInfo jndiInfo, boolean isQ,
				boolean isT) {
			this.jndiInfo = jndiInfo;
			isQueue = isQ;
			isTopic = isT;
		}

		public String getName() {
			return jndiInfo != null ? jndiInfo.getName() : "null";
		}

		public void appendXml(StringBuffer sb) {
			String tagName;
			// The tag marks a single capability only. A factory that is both queue and topic, for
			// example isQ true and isT true, or neither, gets the generic JndiConnectionFactory
			// tag.
			if (isQueue && !isTopic) {
				tagName = "JndiQueueConnectionFactory";
			} else if (!isQueue && isTopic) {
				tagName = "JndiTopicConnectionFactory";
			} else {
				tagName = "JndiConnectionFactory";
			}
			sb.append("<").append(tagName).append(">");
			if (jndiInfo != null) {
				jndiInfo.appendXml(sb);
			}
			sb.append("</").append(tagName).append(">");
		}
	}

	/**
	 * Creating a connection with a username and password.
	 * 
	 * 
	 */
	public static class GenericConnectionInfo implements NamedInfo {
		private final NamedInfo connectionFactoryInfo;
		private final String username;
		private final String password;

		public GenericConnectionInfo(NamedInfo connectionFactoryInfo,
				String username, String password) {
			this.connectionFactoryInfo = connectionFactoryInfo;
			this.username = username;
			this.password = password;
		}

		public String getName() {
			// A connection is named after its factory, so session, producer and consumer records
			// downstream of it carry the factory's name as well.
			return connectionFactoryInfo == null ? null
					: connectionFactoryInfo.getName();
		}

		public void appendXml(StringBuffer sb) {
			sb.append("<ConnectionFromFactory>");
			// Credentials are written only when a username was captured, and the password element
			// is then written alongside it.
			if (username != null) {
				sb.append("<Username>");
				XMLUtils.appendTextOrCDATA(username, sb).append("</Username>");
				sb.append("<Password>");
				XMLUtils.appendTextOrCDATA(password, sb).append("</Password>");
			}
			if (connectionFactoryInfo != null) {
				sb.append("<ConnectionFactory>");
				connectionFactoryInfo.appendXml(sb);
				sb.append("</ConnectionFactory>");
			}
			sb.append("</ConnectionFromFactory>");
		}
	}

	/**
	 * Sessions.
	 * 
	 * 
	 */
	public static class SessionInfo implements NamedInfo {
		private final NamedInfo connectionInfo;
		private final Boolean transacted;
		private final Integer acknowledgeMode;

		public SessionInfo(NamedInfo connectionInfo, Boolean transacted,
				Integer acknowledgeMode) {
			this.connectionInfo = connectionInfo;
			this.transacted = transacted;
			this.acknowledgeMode = acknowledgeMode;
		}

		public String getName() {
			// Delegates to the connection record, which in turn delegates to the factory record.
			return connectionInfo == null ? null : connectionInfo.getName();
		}

		public void appendXml(StringBuffer sb) {
			sb.append("<SessionFromConnection>");
			// Flags missing from the session record, for example when the boxed arguments were
			// null, are left out of the XML.
			if (transacted != null) {
				sb.append("<Transacted>").append(transacted.toString()).append(
						"</Transacted>");
			}
			if (acknowledgeMode != null) {
				sb.append("<AcknowledgeMode>").append(
						acknowledgeMode.toString()).append("</AcknowledgeMode>");
			}
			if (connectionInfo != null) {
				sb.append("<Connection>");
				connectionInfo.appendXml(sb);
				sb.append("</Connection>");
			}
			sb.append("</SessionFromConnection>");
		}
	}

	/**
	 * Base for destination records. It holds the topic, queue and temporary flags and writes the
	 * common XML frame, while subclasses supply the tag name and extra content through
	 * appendMoreXml.
	 */
	public abstract static class DestinationInfo implements NamedInfo {
		private final boolean isTopic;
		private final boolean isQueue;
		private final boolean isTemp;

		/**
		 * Derives the flags from the destination object's runtime type through the wrapper is
		 * checks. A temporary queue or topic sets isTemp, and an object may set more than one
		 * flag.
		 */
		public DestinationInfo(Object destination) {
			this(Topic.is(destination), Queue.is(destination), TemporaryQueue
					.is(destination)
					|| TemporaryTopic.is(destination));
		}

		public DestinationInfo(boolean isT, boolean isQ, boolean isTemp) {
			isTopic = isT;
			isQueue = isQ;
			this.isTemp = isTemp;
		}

		/**
		 * Fallback name built from the flags alone: a temporary topic gives Temp-Topic, and an
		 * object that is neither topic nor queue gives Dest. Topic is tested before Queue, and
		 * subclasses with a real name override this.
		 */
		public String getName() {
			return (isTemp ? "Temp-" : "")
					+ (isTopic ? "Topic" : isQueue ? "Queue" : "Dest");
		}

		public boolean isTemp() {
			return isTemp;
		}

		protected abstract String getXmlTagName();

		protected abstract void appendMoreXml(StringBuffer sb);

		public void appendXml(StringBuffer sb) {
			String tagName = getXmlTagName();
			sb.append("<").append(tagName);
			sb.append(" name=\"");
			// The name attribute comes from getName(), so a subclass override decides its value.
			XMLUtils.appendEscapedSafeText(getName(), sb).append("\">");

			if (isTopic) {
				sb.append("<Topic/>");
			}
			if (isQueue) {
				sb.append("<Queue/>");
			}
			if (isTemp) {
				sb.append("<Temp/>");
			}

			// Subclass content goes after the flag elements and before the closing tag.
			appendMoreXml(sb);

			sb.append("</").append(tagName).append(">");
		}
	}

	public static class TemporaryDestinationInfo extends DestinationInfo {
		/**
		 * Only the identity hash code of the temporary destination is kept, not the object. It is
		 * what tells two temporary destinations apart in the XML, since their getName is just
		 * Temp-Queue or Temp-Topic.
		 */
		private final int identityHashCode;
		private final NamedInfo sessionInfo;

		public TemporaryDestinationInfo(Object tmpDest, NamedInfo nameInfo,
				boolean isT, boolean isQ) {
			super(isT, isQ, true);
			identityHashCode = System.identityHashCode(tmpDest);
			sessionInfo = nameInfo;
		}

		public TemporaryDestinationInfo(Object tmpDest, NamedInfo nameInfo) {
			super(tmpDest);
			identityHashCode = System.identityHashCode(tmpDest);
			sessionInfo = nameInfo;
		}

		protected String getXmlTagName() {
			return "TemporaryDestination";
		}

		protected void appendMoreXml(StringBuffer sb) {
			sb.append("<HashCode>").append(identityHashCode).append("</HashCode>");
			if (sessionInfo != null) {
				sb.append("<Session>");
				sessionInfo.appendXml(sb);
				sb.append("</Session>");
			}
		}
	}

	/**
	 * Record for a destination created by name on a session; getName returns that name instead of
	 * the flag-based default.
	 */
	public static class SessionDestinationInfo extends DestinationInfo {
		private final String name;
		private final NamedInfo sessionInfo;

		public SessionDestinationInfo(String destinationName,
				NamedInfo sessionInfo, boolean isTopic, boolean isQueue,
				boolean isTemp) {
			super(isTopic, isQueue, isTemp);
			this.name = destinationName;
			this.sessionInfo = sessionInfo;
		}

		/**
		 * Takes its flags from the object's type, as the DestinationInfo(Object) constructor does.
		 */
		public SessionDestinationInfo(Object destination, String destinationName,
                NamedInfo sessionInfo) {
			super(destination);
            this.name = destinationName;
			this.sessionInfo = sessionInfo;
		}

		public String getName() {
			return name;
		}

		protected String getXmlTagName() {
			return "SessionDestination";
		}

		protected void appendMoreXml(StringBuffer sb) {
			sb.append("<Name>");
			XMLUtils.appendTextOrCDATA(name, sb).append("</Name>");
			if (sessionInfo != null) {
				sb.append("<Session>");
				sessionInfo.appendXml(sb);
				sb.append("</Session>");
			}
		}
	}

	/**
	 * Record for a destination obtained through JNDI. Its name is the lookup's name, falling back
	 * to the flag-based name when no lookup info is held.
	 */
	public static class JndiDestinationInfo extends DestinationInfo {
		private NamedInfo jndiInfo;

		public JndiDestinationInfo(Object destination, NamedInfo jndiInfo) {
			super(destination);
			this.jndiInfo = jndiInfo;
		}

		public String getName() {
			return jndiInfo != null ? jndiInfo.getName() : super.getName();
		}

		protected String getXmlTagName() {
			return "JndiDestination";
		}

		protected void appendMoreXml(StringBuffer sb) {
			if (jndiInfo != null) {
				jndiInfo.appendXml(sb);
			}
		}
	}

	/**
	 * Consumer record linking a destination record and a session record, plus the optional
	 * selector, noLocal flag and durable subscription name.
	 */
	public static class ConsumerInfo implements NamedInfo {
		private final NamedInfo sessionInfo;
		private final NamedInfo destinationInfo;
		private final String durableKey;
		private final String selector;
		private final Boolean noLocal;

		public ConsumerInfo(NamedInfo sessionInfo,
				NamedInfo destinationInfo, String durableKey, String selector,
				Boolean noLocal) {
			super();
			this.sessionInfo = sessionInfo;
			this.destinationInfo = destinationInfo;
			this.durableKey = durableKey;
			this.selector = selector;
			this.noLocal = noLocal;
		}

		/**
		 * Joins the destination and session names with @ and writes null for a missing part. A
		 * queue named orders on a session whose factory is named cf1 gives orders@cf1.
		 */
		public String getName() {
			return (destinationInfo == null ? "null" : destinationInfo
					.getName())
					+ "@"
					+ (sessionInfo == null ? "null" : sessionInfo.getName());
		}

		public void appendXml(StringBuffer sb) {
			sb.append("<MessageConsumer>");
			if (selector != null) {
				sb.append("<Selector>");
				XMLUtils.appendTextOrCDATA(selector, sb).append("</Selector>");
			}
			// NoLocal is written only when true; false and null both leave it out.
			if (noLocal != null && noLocal.booleanValue()) {
				sb.append("<NoLocal/>");
			}
			if (durableKey != null) {
				sb.append("<DurableKey>");
				XMLUtils.appendTextOrCDATA(durableKey, sb).append(
						"</DurableKey>");
			}
			if (destinationInfo != null) {
				sb.append("<Destination>");
				destinationInfo.appendXml(sb);
				sb.append("</Destination>");
			}
			if (sessionInfo != null) {
				sb.append("<Session>");
				sessionInfo.appendXml(sb);
				sb.append("</Session>");
			}
			sb.append("</MessageConsumer>");
		}

		/**
		 * @return the destinationInfo
		 */
		public NamedInfo getDestinationInfo() {
			return destinationInfo;
		}
	}

	/**
	 * Producer record. The field named connectionInfo holds the session record passed in by
	 * methodExitImpl, which is why appendXml wraps it in a Session element.
	 */
	public static class ProducerInfo implements NamedInfo {
		private final NamedInfo connectionInfo;
		private final NamedInfo destinationInfo;

		public ProducerInfo(NamedInfo connectionInfo,
				NamedInfo destinationInfo) {
			super();
			this.connectionInfo = connectionInfo;
			this.destinationInfo = destinationInfo;
		}

		/**
		 * Same destination@name form as ConsumerInfo.getName.
		 */
		public String getName() {
			return (destinationInfo == null ? "null" : destinationInfo
					.getName())
					+ "@"
					+ (connectionInfo == null ? "null" : connectionInfo
							.getName());
		}

		public void appendXml(StringBuffer sb) {
			sb.append("<MessageProducer>");
			if (destinationInfo != null) {
				sb.append("<Destination>");
				destinationInfo.appendXml(sb);
				sb.append("</Destination>");
			}
			if (connectionInfo != null) {
				sb.append("<Session>");
				connectionInfo.appendXml(sb);
				sb.append("</Session>");
			}
			sb.append("</MessageProducer>");
		}

		/**
		 * @return the destinationInfo
		 */
		public NamedInfo getDestinationInfo() {
			return destinationInfo;
		}
	}

	/**
	 * Builds a factory record for a factory bound in the default JNDI context, not one the
	 * application looked up, and returns null when getConnectionFactoryJndiName finds no binding.
	 * The capability flags are reused as the record's queue and topic flags.
	 */
	public static NamedInfo getSystemConnectionFactoryInfo(boolean requireQueueCapability,
			boolean requireTopicCapability) {
		String cfJndi = getConnectionFactoryJndiName(
				requireQueueCapability, requireTopicCapability);
		if (cfJndi == null) {
			return null;
		}
		NamedInfo nameInfo = new JNDIDispatcher.LookupInfo(JNDIDispatcher
				.getDefaultJndiContextMap(), cfJndi);
		return new JndiConnectionFactoryInfo(nameInfo,
				requireQueueCapability, requireTopicCapability);
	}

	/**
	 * Picks a binding name in a fixed order: first a preferred name among ConnectionFactory
	 * bindings; then, when exactly one of queue or topic is required, a preferred name among
	 * bindings of that specific type; then the first ConnectionFactory binding; then the first
	 * specific binding. For example, with ConnectionFactory bindings [jms/MyCF] and queue bindings
	 * [jms/QueueConnectionFactory], a queue-only request finds no preferred name in the first step
	 * and returns jms/QueueConnectionFactory in the second.
	 */
	private static String getConnectionFactoryJndiName(boolean requireQueueCapability,
			boolean requireTopicCapability) {
		// Without the JMS interfaces loaded there is no type to search by, so no name is returned.
		if (!init()) {
			return null;
		}
		List list = JNDIUtils.findBoundNameEntries(s_class_ConnectionFactory);
		String binding = findPreferredBoundName(list);
		if (binding != null) {
			return binding;
		}

		List specificList = null;
		// Requiring both capabilities or neither leaves specificList null, so only the general
		// list is used.
		if (!requireQueueCapability && requireTopicCapability) {
			specificList = JNDIUtils
					.findBoundNameEntries(s_class_TopicConnectionFactory);
		} else if (!requireTopicCapability && requireQueueCapability) {
			specificList = JNDIUtils
					.findBoundNameEntries(s_class_QueueConnectionFactory);
		}
		if (specificList != null) {
			binding = findPreferredBoundName(specificList);
			if (binding != null) {
				return binding;
			}
		}

		if (list != null && !list.isEmpty()) {
			// The fallbacks take the first entry in list order, so the result depends on the order
			// JNDIUtils returns.
			return ((JNDIUtils.BoundEntry) list.get(0)).getBoundName();
		} else if (specificList != null && !specificList.isEmpty()) {
			return ((JNDIUtils.BoundEntry) specificList.get(0)).getBoundName();
		}

		return null;
	}

	/**
	 * Returns the full binding name of the first entry, in list order, whose last path segment is
	 * a preferred name. java:comp/env/jms/ConnectionFactory matches through its last segment
	 * ConnectionFactory, while a name with no slash is compared whole. A null or empty list gives
	 * null.
	 */
	private static String findPreferredBoundName(List allJndiNames) {
		if (allJndiNames == null || allJndiNames.isEmpty()) {
			return null;
		}
		for (Iterator iter = allJndiNames.iterator(); iter.hasNext();) {
			JNDIUtils.BoundEntry entry = (JNDIUtils.BoundEntry) iter.next();
			String bindingName = entry.getBoundName();
			int slashIndex = bindingName.lastIndexOf('/');
			if (slashIndex >= 0) {
				bindingName = bindingName.substring(slashIndex + 1);
			}
			if (s_preferredConnectionFactoryNames.contains(bindingName)) {
				return entry.getBoundName();
			}
		}
		return null;
	}

	/**
	 * Synchronized so only one thread resolves the classes. Any exception from findClass makes it
	 * return false, and the lookup runs again on a later call while s_class_ConnectionFactory is
	 * still null.
	 */
	private static synchronized boolean init() {
		if (s_class_ConnectionFactory == null) {
			try {
				Agent a = Agent.getInstance();
				s_class_ConnectionFactory = a
						.findClass("javax.jms.ConnectionFactory");
				s_class_QueueConnectionFactory = a
						.findClass("javax.jms.QueueConnectionFactory");
				s_class_TopicConnectionFactory = a
						.findClass("javax.jms.TopicConnectionFactory");
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Registers this class as the handler for the provider factory classes that methodExitCustom
	 * recognises. Each of the four provider families has a generic, a queue and a topic factory
	 * class, and each class gets one rule for constructors and one with a method wildcard, 24
	 * rules in all. The class names here must match those compared in methodExitCustom, or the
	 * calls arrive but record nothing.
	 */
	public static void loadRulesCustom() {
		String dispatcherClassName = "com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher";
		// Tibco
		Rules
				.addIntercept(
						dispatcherClassName,
						"com.tibco.tibjms.TibjmsConnectionFactory",
						"<init>", "*", false);
		Rules
				.addIntercept(
						dispatcherClassName,
						"com.tibco.tibjms.TibjmsQueueConnectionFactory",
						"<init>", "*", false);
		Rules
				.addIntercept(
						dispatcherClassName,
						"com.tibco.tibjms.TibjmsTopicConnectionFactory",
						"<init>", "*", false);
		Rules
				.addIntercept(
						dispatcherClassName,
						"com.tibco.tibjms.TibjmsConnectionFactory",
						"*", "*", false);
		Rules
				.addIntercept(
						dispatcherClassName,
						"com.tibco.tibjms.TibjmsQueueConnectionFactory",
						"*", "*", false);
		Rules
				.addIntercept(
						dispatcherClassName,
						"com.tibco.tibjms.TibjmsTopicConnectionFactory",
						"*", "*", false);
		// IBM
		Rules.addIntercept(dispatcherClassName,
				"com.ibm.mq.jms.MQConnectionFactory", "<init>", "*", false);
		Rules.addIntercept(dispatcherClassName,
				"com.ibm.mq.jms.MQQueueConnectionFactory", "<init>", "*",
				false);
		Rules.addIntercept(dispatcherClassName,
				"com.ibm.mq.jms.MQTopicConnectionFactory", "<init>", "*",
				false);
		Rules.addIntercept(dispatcherClassName,
				"com.ibm.mq.jms.MQConnectionFactory", "*", "*", false);
		Rules.addIntercept(dispatcherClassName,
				"com.ibm.mq.jms.MQQueueConnectionFactory", "*", "*", false);
		Rules.addIntercept(dispatcherClassName,
				"com.ibm.mq.jms.MQTopicConnectionFactory", "*", "*", false);
		// SonicMQ
		Rules
				.addIntercept(
						dispatcherClassName,
						"progress.message.jclient.ConnectionFactory",
						"<init>", "*", false);
		Rules
				.addIntercept(
						dispatcherClassName,
						"progress.message.jclient.QueueConnectionFactory",
						"<init>", "*", false);
		Rules
				.addIntercept(
						dispatcherClassName,
						"progress.message.jclient.TopicConnectionFactory",
						"<init>", "*", false);
		Rules.addIntercept(dispatcherClassName,
				"progress.message.jclient.ConnectionFactory", "*", "*",
				false);
		Rules.addIntercept(dispatcherClassName,
				"progress.message.jclient.QueueConnectionFactory", "*", "*",
				false);
		Rules.addIntercept(dispatcherClassName,
				"progress.message.jclient.TopicConnectionFactory", "*", "*",
				false);
		// Jcaps
		Rules
				.addIntercept(dispatcherClassName,
						"com.stc.jms.client.STCConnectionFactory", "<init>",
						"*", false);
		Rules.addIntercept(dispatcherClassName,
				"com.stc.jms.client.STCQueueConnectionFactory", "<init>",
				"*", false);
		Rules.addIntercept(dispatcherClassName,
				"com.stc.jms.client.STCTopicConnectionFactory", "<init>",
				"*", false);
		Rules.addIntercept(dispatcherClassName,
				"com.stc.jms.client.STCConnectionFactory", "*", "*", false);
		Rules.addIntercept(dispatcherClassName,
				"com.stc.jms.client.STCQueueConnectionFactory", "*", "*",
				false);
		Rules.addIntercept(dispatcherClassName,
				"com.stc.jms.client.STCTopicConnectionFactory", "*", "*",
				false);
	}

	/**
	 * Handles calls on the provider factory classes. A constructor builds a provider-specific
	 * record from its arguments and stores it for the new factory, and later setter calls add to
	 * that record. The same comparison on spec picks the queue and topic flags, so the generic
	 * class of each family gets false, false.
	 */
	private static void methodExitCustom(Object src, String spec, String clazz,
			String methodName, String trace, long modifiers, Object[] args,
			Object ret) {
		// Tibco
		if ("com.tibco.tibjms.TibjmsConnectionFactory".equals(spec)
				|| "com.tibco.tibjms.TibjmsQueueConnectionFactory".equals(spec)
				|| "com.tibco.tibjms.TibjmsTopicConnectionFactory".equals(spec)) {
			// For a constructor, src is the new factory. The arguments are read as (url, clientID,
			// params) only where present and of the expected type, and are otherwise left null.
			if ("<init>".equals(methodName) && src != null) {
				// <init>(String url, String clientID, Map params)
				String url = (args.length >= 1 && args[0] instanceof String ? (String) args[0]
						: null);
				String clientId = (args.length >= 2 && args[1] instanceof String ? (String) args[1]
						: null);
				Map props = (args.length >= 3 && args[2] instanceof Map ? (Map) args[2]
						: null);
				setConnectionFactoryInfo(
						src,
						new TibcoDirectConnectionFactoryInfo(
								url,
								clientId,
								props,
								"com.tibco.tibjms.TibjmsQueueConnectionFactory"
										.equals(spec),
								"com.tibco.tibjms.TibjmsTopicConnectionFactory"
										.equals(spec)));
			} else if (methodName.startsWith("set") && args.length == 1
					&& ret == null) {
				// Any one-argument setX call that returned null, which covers void setters, is
				// stored under the name after set; setServerUrl(u) updates the ServerUrl key that
				// getName reads. Setters on a factory known from JNDI are dropped, because
				// getConnectionFactoryInfo then returns the JNDI record and the instanceof test
				// fails.
				NamedInfo connectionFactoryInfo = getConnectionFactoryInfo(src);
				if (connectionFactoryInfo instanceof TibcoDirectConnectionFactoryInfo) {
					((TibcoDirectConnectionFactoryInfo) connectionFactoryInfo)
							.setSetter(methodName.substring(3), args[0]);
				}
			}

			// IBM
		} else if ("com.ibm.mq.jms.MQConnectionFactory".equals(spec)
				|| "com.ibm.mq.jms.MQQueueConnectionFactory".equals(spec)
				|| "com.ibm.mq.jms.MQTopicConnectionFactory".equals(spec)) {
			if ("<init>".equals(methodName) && src != null) {
				// The constructor arguments are not read, so host and other details come only from
				// later setters; setHostName(h) fills the HostName key used by getName.
				setConnectionFactoryInfo(
						src,
						new IbmMqJmsConnectionFactoryInfo(
								"com.ibm.mq.jms.MQQueueConnectionFactory"
										.equals(spec),
								"com.ibm.mq.jms.MQTopicConnectionFactory"
										.equals(spec)));
			} else if (methodName.startsWith("set") && args.length == 1
					&& ret == null) {
				NamedInfo connectionFactoryInfo = getConnectionFactoryInfo(src);
				if (connectionFactoryInfo instanceof IbmMqJmsConnectionFactoryInfo) {
					((IbmMqJmsConnectionFactoryInfo) connectionFactoryInfo)
							.setSetter(methodName.substring(3), args[0]);
				}
			}

			// SonicMQ
		} else if ("progress.message.jclient.ConnectionFactory".equals(spec)
				|| "progress.message.jclient.QueueConnectionFactory"
						.equals(spec)
				|| "progress.message.jclient.TopicConnectionFactory"
						.equals(spec)) {
			if ("<init>".equals(methodName) && src != null) {
				// Argument forms are told apart by count and types. A form matching none of them
				// still registers an empty record that later setters can fill.
				SonicMqDirectConnectionFactoryInfo info = new SonicMqDirectConnectionFactoryInfo(
						"progress.message.jclient.QueueConnectionFactory"
								.equals(spec),
						"progress.message.jclient.TopicConnectionFactory"
								.equals(spec));
				// Handled argument forms:
				// (brokerURL), (brokerURL, connectID),
				// (brokerURL, username, password),
				// (brokerURL, connectID, username, password),
				// (brokerHostName, brokerPort, protocol, username, password),
				// (brokerHostName, brokerPort, protocol, connectID, username,
				// password)
				if (args.length == 1 && args[0] instanceof String) {
					info.setSetter("BrokerURL", args[0]);
				} else if (args.length == 2 && args[0] instanceof String
						&& args[1] instanceof String) {
					info.setSetter("BrokerURL", args[0]);
					info.setSetter("ConnectID", args[1]);
				} else if (args.length == 3 && args[0] instanceof String
						&& args[1] instanceof String && args[2] instanceof String) {
					info.setSetter("BrokerURL", args[0]);
					info.setSetter("DefaultUser", args[1]);
					info.setSetter("DefaultPassword", args[2]);
				} else if (args.length == 4 && args[0] instanceof String
						&& args[1] instanceof String && args[2] instanceof String
						&& args[3] instanceof String) {
					info.setSetter("BrokerURL", args[0]);
					info.setSetter("ConnectID", args[1]);
					info.setSetter("DefaultUser", args[2]);
					info.setSetter("DefaultPassword", args[3]);
				} else if (args.length == 5 && args[0] instanceof String
						&& args[1] instanceof Integer
						&& args[2] instanceof String
						&& args[3] instanceof String
						&& args[4] instanceof String) {
					info.setSetter("BrokerHostName", args[0]);
					// The port arrives boxed as an Integer and is stored in its string form by
					// setSetter.
					info.setSetter("BrokerPort", args[1]);
					info.setSetter("BrokerProtocol", args[2]);
					info.setSetter("DefaultUser", args[3]);
					info.setSetter("DefaultPassword", args[4]);
				} else if (args.length == 6 && args[0] instanceof String
						&& args[1] instanceof Integer
						&& args[2] instanceof String
						&& args[3] instanceof String
						&& args[4] instanceof String
						&& args[5] instanceof String) {
					info.setSetter("BrokerHostName", args[0]);
					info.setSetter("BrokerPort", args[1]);
					info.setSetter("BrokerProtocol", args[2]);
					info.setSetter("ConnectID", args[3]);
					info.setSetter("DefaultUser", args[4]);
					info.setSetter("DefaultPassword", args[5]);
				}
				setConnectionFactoryInfo(src, info);
			} else if (methodName.startsWith("set") && args.length == 1
					&& ret == null) {
				NamedInfo connectionFactoryInfo = getConnectionFactoryInfo(src);
				if (connectionFactoryInfo instanceof SonicMqDirectConnectionFactoryInfo) {
					((SonicMqDirectConnectionFactoryInfo) connectionFactoryInfo)
							.setSetter(methodName.substring(3), args[0]);
				}
			}

			// Jcaps
		} else if ("com.stc.jms.client.STCConnectionFactory".equals(spec)
				|| "com.stc.jms.client.STCQueueConnectionFactory".equals(spec)
				|| "com.stc.jms.client.STCTopicConnectionFactory".equals(spec)) {
			if ("<init>".equals(methodName) && src != null) {
				// This family tracks only the four setters named below, each with its argument
				// type checked, unlike the catch-all setX handling of the other families.
				JcapsDirectConnectionFactoryInfo info = new JcapsDirectConnectionFactoryInfo(
						"com.stc.jms.client.STCQueueConnectionFactory"
								.equals(spec),
						"com.stc.jms.client.STCTopicConnectionFactory"
								.equals(spec));
				// Handled argument forms: (Properties), (String host),
				// (String host, int port)
				if (args.length == 1 && args[0] instanceof Properties) {
					info.setProperties((Properties) args[0]);
				} else if (args.length == 1 && args[0] instanceof String) {
					info.setHost((String) args[0]);
				} else if (args.length == 2 && args[0] instanceof String
						&& args[1] instanceof Integer) {
					info.setHost((String) args[0]);
					info.setPort((Integer) args[1]);
				}
				setConnectionFactoryInfo(src, info);
			} else if ("setHost".equals(methodName) && args.length == 1
					&& args[0] instanceof String) {
				NamedInfo connectionFactoryInfo = getConnectionFactoryInfo(src);
				if (connectionFactoryInfo instanceof JcapsDirectConnectionFactoryInfo) {
					((JcapsDirectConnectionFactoryInfo) connectionFactoryInfo)
							.setHost((String) args[0]);
				}
			} else if ("setPort".equals(methodName) && args.length == 1
					&& args[0] instanceof Integer) {
				NamedInfo connectionFactoryInfo = getConnectionFactoryInfo(src);
				if (connectionFactoryInfo instanceof JcapsDirectConnectionFactoryInfo) {
					((JcapsDirectConnectionFactoryInfo) connectionFactoryInfo)
							.setPort((Integer) args[0]);
				}
			} else if ("setProperties".equals(methodName) && args.length == 1
					&& args[0] instanceof Properties) {
				NamedInfo connectionFactoryInfo = getConnectionFactoryInfo(src);
				if (connectionFactoryInfo instanceof JcapsDirectConnectionFactoryInfo) {
					((JcapsDirectConnectionFactoryInfo) connectionFactoryInfo)
							.setProperties((Properties) args[0]);
				}
			} else if ("setProtocolMgrProperties".equals(methodName)
					&& args.length == 1 && args[0] instanceof Properties) {
				NamedInfo connectionFactoryInfo = getConnectionFactoryInfo(src);
				if (connectionFactoryInfo instanceof JcapsDirectConnectionFactoryInfo) {
					((JcapsDirectConnectionFactoryInfo) connectionFactoryInfo)
							.setProtocolMgrProperties((Properties) args[0]);
				}
			}
		}
	}

	/**
	 * Info from a directly created Tibco connection factory.
	 * 
	 * 
	 */
	public static class TibcoDirectConnectionFactoryInfo implements NamedInfo {
		public static final String SETTER_URL = "ServerUrl";
		public static final String SETTER_CLIENTID = "ClientID";

		private final Map params;
		/**
		 * Maps each setter name, the method name without set, to the string form of its latest
		 * value; a null value removes the key.
		 */
		private final Map setters = new HashMap();
		private final boolean isQueue;
		private final boolean isTopic;

		public TibcoDirectConnectionFactoryInfo(String url, String clientId,
				Map params, boolean isQ, boolean isT) {
			// Constructor arguments go through setSetter, so a null url or clientID leaves its key
			// absent and getName returns null.
			setSetter(SETTER_URL, url);
			setSetter(SETTER_CLIENTID, clientId);
			this.params = params;
			isQueue = isQ;
			isTopic = isT;
		}

		public void setSetter(String name, Object value) {
			if (value == null) {
				setters.remove(name);
			} else {
				setters.put(name, value.toString());
			}
		}

		public String getName() {
			return (String) setters.get(SETTER_URL);
		}

		public void appendXml(StringBuffer sb) {
			String tagName;
			if (isQueue && !isTopic) {
				tagName = "TibcoDirectQueueConnectionFactory";
			} else if (!isQueue && isTopic) {
				tagName = "TibcoDirectTopicConnectionFactory";
			} else {
				tagName = "TibcoDirectConnectionFactory";
			}
			sb.append("<").append(tagName).append(">");

			appendSetters(sb, setters);

			// Constructor params are written as Prop elements directly inside the factory element,
			// after the Setters element.
			if (params != null && !params.isEmpty()) {
				appendProps(sb, params);
			}

			sb.append("</").append(tagName).append(">");
		}
	}

	/**
	 * Info from a directly created IBM MQ JMS connection factory.
	 * 
	 * 
	 */
	public static class IbmMqJmsConnectionFactoryInfo implements NamedInfo {
		private static final String SETTER_HOSTNAME = "HostName";

		private final Map setters = new HashMap();
		private final boolean isQueue;
		private final boolean isTopic;

		public IbmMqJmsConnectionFactoryInfo(boolean isQ, boolean isT) {
			isQueue = isQ;
			isTopic = isT;
		}

		/**
		 * Same rule as the other provider records: null removes the key, and any other value is
		 * stored as its string form.
		 */
		public void setSetter(String name, Object value) {
			if (value == null) {
				setters.remove(name);
			} else {
				setters.put(name, value.toString());
			}
		}

		public String getName() {
			// Null until a setHostName call with a non-null value has been recorded.
			return (String) setters.get(SETTER_HOSTNAME);
		}

		public void appendXml(StringBuffer sb) {
			String tagName;
			if (isQueue && !isTopic) {
				tagName = "IbmMqJmsQueueConnectionFactory";
			} else if (!isQueue && isTopic) {
				tagName = "IbmMqJmsTopicConnectionFactory";
			} else {
				tagName = "IbmMqJmsConnectionFactory";
			}
			sb.append("<").append(tagName).append(">");

			appendSetters(sb, setters);

			sb.append("</").append(tagName).append(">");
		}
	}

	/**
	 * Info from a directly created SonicMQ connection factory.
	 * 
	 * 
	 */
	public static class SonicMqDirectConnectionFactoryInfo implements NamedInfo {
		public static final String SETTER_BROKERURL = "BrokerURL";
		public static final String SETTER_BROKERPROTOCOL = "BrokerProtocol";
		public static final String SETTER_BROKERHOSTNAME = "BrokerHostName";
		public static final String SETTER_BROKERPORT = "BrokerPort";
		public static final String SETTER_DEFAULTUSER = "DefaultUser";
		public static final String SETTER_DEFAULTPASSWORD = "DefaultPassword";
		public static final String SETTER_CONNECTID = "ConnectID";

		private final Map setters = new HashMap();
		private final boolean isQueue;
		private final boolean isTopic;

		public SonicMqDirectConnectionFactoryInfo(boolean isQ,
				boolean isT) {
			isQueue = isQ;
			isTopic = isT;
		}

		public void setSetter(String name, Object value) {
			if (value == null) {
				setters.remove(name);
			} else {
				setters.put(name, value.toString());
			}
		}

		/**
		 * Prefers the broker URL and falls back to the broker host name; null when neither has
		 * been set.
		 */
		public String getName() {
			String url = (String) setters.get(SETTER_BROKERURL);
			if (url != null) {
				return url;
			}
			url = (String) setters.get(SETTER_BROKERHOSTNAME);
			return url;
		}

		public void appendXml(StringBuffer sb) {
			String tagName;
			if (isQueue && !isTopic) {
				tagName = "SonicMqDirectQueueConnectionFactory";
			} else if (!isQueue && isTopic) {
				tagName = "SonicMqDirectTopicConnectionFactory";
			} else {
				tagName = "SonicMqDirectConnectionFactory";
			}
			sb.append("<").append(tagName).append(">");

			appendSetters(sb, setters);

			sb.append("</").append(tagName).append(">");
		}
	}

	/**
	 * Info from a directly created Jcaps connection factory.
	 * 
	 * 
	 */
	public static class JcapsDirectConnectionFactoryInfo implements NamedInfo {
		/**
		 * Mutable fields, filled by the constructor forms and setters handled in methodExitCustom;
		 * any of them may stay null.
		 */
		private String host;
		private Integer port;
		private Properties properties;
		private Properties protocolMgrProperties;
		private final boolean isQueue;
		private final boolean isTopic;

		public JcapsDirectConnectionFactoryInfo(boolean isQ,
				boolean isT) {
			isQueue = isQ;
			isTopic = isT;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public void setPort(Integer port) {
			this.port = port;
		}

		public void setProperties(Properties properties) {
			this.properties = properties;
		}

		public void setProtocolMgrProperties(Properties protocolMgrProperties) {
			this.protocolMgrProperties = protocolMgrProperties;
		}

		/**
		 * Host and port joined with a colon, so mq1 and 7676 give mq1:7676, and an unset part
		 * prints as null.
		 */
		public String getName() {
			return host + ":" + port;
		}

		public void appendXml(StringBuffer sb) {
			String tagName;
			if (isQueue && !isTopic) {
				tagName = "JcapsDirectQueueConnectionFactory";
			} else if (!isQueue && isTopic) {
				tagName = "JcapsDirectTopicConnectionFactory";
			} else {
				tagName = "JcapsDirectConnectionFactory";
			}
			sb.append("<").append(tagName).append(">");

			sb.append("<Host>");
			XMLUtils.appendTextOrCDATA(host, sb).append("</Host>");
			sb.append("<Port>").append(port).append("</Port>");

			// Each property set is written only when non-empty, inside its own wrapper element,
			// unlike the unwrapped params of the TibcoDirect record.
			if (properties != null && !properties.isEmpty()) {
				sb.append("<Properties>");
				appendProps(sb, properties);
				sb.append("</Properties>");
			}
			if (protocolMgrProperties != null && !protocolMgrProperties.isEmpty()) {
				sb.append("<ProtocolMgrProperties>");
				appendProps(sb, protocolMgrProperties);
				sb.append("</ProtocolMgrProperties>");
			}

			sb.append("</").append(tagName).append(">");
		}
	}

	/**
	 * Writes one Prop element per entry in the map's iteration order, with the key escaped into
	 * the name attribute and the value written as text or CDATA; Properties can be passed because
	 * it is a Map.
	 */
	private static void appendProps(StringBuffer sb, Map props) {
		for (Iterator iter = props.entrySet().iterator(); iter.hasNext();) {
			Map.Entry prop = (Map.Entry) iter.next();
			sb.append("<Prop name=\"").append(
					StringUtils.toEscapedXMLString(String.valueOf(prop.getKey())))
					.append("\">");
			XMLUtils.appendTextOrCDATA(prop.getValue(), sb).append("</Prop>");
		}
	}

	/**
	 * Writes each entry inside a Setters element as an element named after its key, so key
	 * BrokerURL becomes an element named BrokerURL. The key is escaped the same way for the
	 * opening and closing tags.
	 */
	private static void appendSetters(StringBuffer sb, Map setters) {
		sb.append("<Setters>");
		for (Iterator iter = setters.entrySet().iterator(); iter.hasNext();) {
			Map.Entry setter = (Map.Entry) iter.next();
			if (setter.getValue() == null) {
				continue; // entries without a value are skipped
			}
			sb.append("<");
			XMLUtils.appendEscapedSafeText(setter.getKey(), sb).append(">");
			XMLUtils.appendTextOrCDATA(setter.getValue(), sb);
			sb.append("</");
			XMLUtils.appendEscapedSafeText(setter.getKey(), sb).append(">");
		}
		sb.append("</Setters>");
	}

	/**
	 * Called on entry to an intercepted JMS method.
	 */
	public static void methodEnter(Object obj, String spec, String clazz,
			String method, String trace, long modifiers, Object[] args,
			Object ret) {
		// Deactivation or disabling returns before anything is counted, so the overhead stats
		// cover only calls that get past this check.
		if (Agent.DEACTIVATED || Rules.dispatcher_jms_disabled.get()) {
			return;
		}
		// Counting and timing happen only while computeOverhead is set. Otherwise t0 is 0 and the
		// finally block adds 0.
		if(computeOverhead) ++preInvocations;
		long t0 = (computeOverhead ? TimerUtils.getThreadCpuTime() : 0);
		try {
			// A call skipped for suspended dispatching or an excluded thread is still counted and
			// timed, because the return runs the finally block.
			if (TransactionDispatcher.isDispatchingSuspended()
					|| TransactionDispatcher.isNonDispatchingThread()) {
				return;
			}
			methodEnterImpl(obj, spec, clazz, method, trace, modifiers, args,
					ret);
		} catch (Throwable e) {
			Log.getLogger().error("methodEnter: " + clazz + "." + method, e);
			return;
		} finally {
			totalPreTime += (computeOverhead ? TimerUtils.getThreadCpuTime() - t0 : 0);
		}
	}

	/**
	 * Called on exit from an intercepted JMS method.
	 */
	public static void methodExit(Object obj, String spec, String clazz,
			String method, String trace, long modifiers, Object[] args,
			Object ret) {
		if (Agent.DEACTIVATED || Rules.dispatcher_jms_disabled.get()) {
			return;
		}
		if(computeOverhead) ++postInvocations;
		long t0 = (computeOverhead ? TimerUtils.getThreadCpuTime() : 0);
		try {
			if (TransactionDispatcher.isDispatchingSuspended()
					|| TransactionDispatcher.isNonDispatchingThread()) {
				return;
			}
			// Most records are keyed by the object a call returns, which is why recording happens
			// on exit, after the real call.
			methodExitImpl(obj, spec, clazz, method, trace, modifiers, args,
					ret);
		} catch (Throwable e) {
			Log.getLogger().error("methodExit: " + clazz + "." + method, e);
			return;
		} finally {
			totalPostTime += (computeOverhead ? TimerUtils.getThreadCpuTime() - t0 : 0);
		}
	}

	/**
	 * Sets the shared flag tested at the top of methodEnter and methodExit; it takes effect on the
	 * next intercepted call.
	 */
	public static void setDisabled(boolean disabled) {
		Rules.dispatcher_jms_disabled.set(disabled);
	}

	private static final Log LOG = Log.getLogger(JMSDispatcher.class.getName());

	/**
	 * Turns CPU-time measurement on or off without touching the counters, so resetOverhead is
	 * needed to start a fresh sample.
	 */
	public static void setComputeOverhead(boolean compute){
		computeOverhead = compute;
	}
	/**
	 * Shared by all threads passing through methodEnter and methodExit.
	 */
	private static boolean computeOverhead = false;
	private static long preInvocations = 0;
	private static long totalPreTime = 0;
	private static long postInvocations = 0;
	private static long totalPostTime = 0;
	public static long getTotalPostTime() { return totalPostTime; }
	public static long getPostInvocations() { return postInvocations; }
	public static long getTotalPreTime() { return totalPreTime; }
	public static long getPreInvocations() { return preInvocations; }
	public static void resetOverhead() {
		preInvocations = 0;
		totalPreTime = 0;
		postInvocations = 0;
		totalPostTime = 0;
	}
	/**
	 * Subtracts the cost of the two CPU-time reads made for each measured call and clamps at zero.
	 * For example, 1000 units over 100 calls with a per-read overhead of 3 gives 1000 - 2*100*3 =
	 * 400.
	 */
	public static OverheadStats getOverhead() {
		OverheadStats stat = new OverheadStats();
		stat.PreInvocationCount = preInvocations;
		stat.PostInvocationCount = postInvocations;
		stat.PreInvocationTime = Math.max(0, 
				totalPreTime - 2 * preInvocations * TimerUtils.getThreadCpuTimeOverhead());
		stat.PostInvocationTime = Math.max(0,
				totalPostTime - 2 * postInvocations * TimerUtils.getThreadCpuTimeOverhead());
		return stat;
	}
}
