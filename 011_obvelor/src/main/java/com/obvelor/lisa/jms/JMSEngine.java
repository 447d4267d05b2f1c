package com.obvelor.lisa.jms;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.ejb.EJBNode;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.common.AutoMessagePropertyExtractor;
import com.obvelor.lisa.esb.jcaps.JCapsJMSNativeQueueEngine;
import com.obvelor.lisa.esb.jcaps.JCapsJMSNativeTopicEngine;
import com.obvelor.lisa.esb.msg.MappedMessage;
import com.obvelor.lisa.esb.msg.MappedMessageField;
import com.obvelor.lisa.esb.oracle.OracleAqJPubEngine;
import com.obvelor.lisa.esb.oracle.OracleAqJmsQueueEngine;
import com.obvelor.lisa.esb.oracle.OracleAqJmsTopicEngine;
import com.obvelor.lisa.esb.tibco.TibcoDirectJMSQueueEngine;
import com.obvelor.lisa.esb.tibco.TibcoDirectJMSTopicEngine;
import com.obvelor.lisa.jms.mq.MQBindingsEngine;
import com.obvelor.lisa.jms.mq.MQJMSQueueEngine;
import com.obvelor.lisa.jms.mq.MQJMSTopicEngine;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.jms.sonic.SonicJMSQueueEngine;
import com.obvelor.lisa.jms.sonic.SonicJMSTopicEngine;
import com.obvelor.lisa.jms.tibco.TibcoRVJavaEngine;
import com.obvelor.lisa.jms.tibco.TibcoRVNativeEngine;
import com.obvelor.lisa.jms.wm.WMBrokerEngine;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

/**
 * An abstract notion of a queue/topic manager.
 * 
 *  Extend this class to add functionality for other JMS providers.
 * 
 * It stores JMS convenience methods used by the specific implementations of this engine;
 * 
 */
public abstract class JMSEngine implements ExceptionListener {
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.jms.JMSEngine"); 

	/**
	 * The node of this engine instance.
	 */
	protected JMSNode n = null;
	
	/**
	 * The TestExec context for this engine instance.
	 */
	protected TestExec ts = null;

	/**
	 * Is this engine a publisher or a subscriber engine?
	 */
	protected boolean PUBLISHER;
	
	protected static int INSTANCE_COUNT = 1;

	protected String instanceName = null;
	
	/**
	 * When a temporary destination is created as a response destination, we save it here.
	 */
	protected Object temporaryDestination;

	/**
	 * Connection objects are stored in session state with a special key.
	 */
	@NonNls
	protected Object CONNECTION_ADDON_KEY = "ConnectionObj";
	
	/**
	 * Temporary destinations (ReplyTo) are cached in session state, with a compound key.
	 */
	@NonNls
	protected Object TEMPQT_ADDON_KEY = "ConnectionObj";

	/**
	 * Use the correlation ID from the session.
	 */
	protected static String CORRELATIONID_SESS_KEY = "{{" + JMSNode.HIDDEN_JMS_CORRELATION_ID_PROP_KEY + "}}";

	/**
	 * Use the message ID from the session.
	 */
	protected static String MESSAGEID_SESS_KEY = "{{" + JMSNode.HIDDEN_JMS_MESSAGE_ID_PROP_KEY + "}}";

	/**
	 * The prefix for the destination name that causes it to be taken from the
	 * session rather than using the usual JNDI context lookup.
	 */
	@NonNls
	public static final String DEST_NAME_SESSION_PREFIX = "session://";

	/**
	 *  Label for the default value on the JMS JMS message properties parameter list.
	 */
	@NonNls
	public static final String defSet = "default";

	// the labels used on the custom properties PL
	public static final String PROP_JMSCORRELATIONID		= "JMSCorrelationID";
	public static final String PROP_JMSDELIVERYMODE			= "JMSDeliveryMode";
	public static final String PROP_JMSPRIORITY				= "JMSPriority";
	public static final String PROP_JMSTYPE					= "JMSType";
	public static final String PROP_JMSTIMETOLIVE			= "JMSTimeToLive";
	public static final String PROP_JMSEXPIRATION			= "JMSExpiration";

	public static final String PROP_JMSMESSAGEID			= "JMSMessageID";
	public static final String PROP_JMSREDELIVERED			= "JMSRedelivered";
	public static final String PROP_JMSTIMESTAMP			= "JMSTimestamp";

	protected String selector = null;

	/**
	 * If an engine fails, we may need to obliterate the engine.
	 */
	protected boolean dirtyEngine = false;
	
	/**
	 * If the engine is asynchronous we store the wrapper here.
	 */
	private AsyncQueueWrapper _asyncQueueWR = null;
	
	/**
	 * The version of the interface
	 */
	protected double version = 1.0;
	
	public static final String inDesignTimeModeKey = "lisa.jms.CTX.reset.designTimeMode";

	public static final String PROP_LISA_JMS_TTL_MILLISECONDS = "lisa.jms.ttl.milliseconds";

	/**
	 * Return the node associated with this engine.
	 * 
	 * @return JMSNode
	 */
	public JMSNode getNode() {
		return n;
	}

	/**
	 * Returns true if there was some kind of exception that forced the connection to become dirty.
	 * @return true if engine dirty
	 */
	public synchronized boolean isEngineDirty() {
		return dirtyEngine;
	}

	/**
	 * Sets the engine dirty state.
	 * @param b true or false
	 */
	public synchronized void setIsEngineDirty(boolean b) {
		dirtyEngine = b;
	}

	protected ArrayList sharedSessions = new ArrayList();
	protected ArrayList sharedConnections = new ArrayList();
	protected ArrayList sharedCTX = new ArrayList();
	protected ArrayList sharedPublishers = new ArrayList();


	protected static final String PREFIX = "lisa.hidden.jms.";
	@NonNls
	protected static final String PUBLISHED_MESSAGE_SUFFIX = ".pubmessage";
	@NonNls
	protected static final String DESTINATION_INFIX = ".dest.";

	public synchronized void releaseAllSharedJMSObjects() {
		// Release order is producers, sessions, connections, then contexts, so nothing is closed
		// before the objects that depend on it.
		Iterator i = sharedPublishers.iterator();
		MessageProducer mp = null;
		while (i.hasNext()) {
			// Each close is tried on its own and failures are only logged, so one broken object
			// does not stop the rest from being released.
			try {
				mp = (MessageProducer) i.next();
				mp.close();
			} catch (Throwable t) {
				cat.debug("Error while releasingAllSharedJMSObjects: ", t);
			}
		}

		i = sharedSessions.iterator();
		Session s = null;
		while (i.hasNext()) {
			try {
				s = (Session) i.next();
				s.close();
			} catch (Throwable t) {
				cat.debug("Error while releasingAllSharedJMSObjects: ", t);
			}
		}

		i = sharedConnections.iterator();
		Connection c = null;
		while (i.hasNext()) {
			try {
				c = (Connection) i.next();
				c.close();
			} catch (Throwable t) {
				cat.debug("Error while releasingAllSharedJMSObjects: ", t);
			}
		}

		i = sharedCTX.iterator();
		Context ctx = null;
		while (i.hasNext()) {
			try {
				ctx = (Context) i.next();
				ctx.close();
			} catch (Throwable t) {
				cat.debug("Error while releasingAllSharedJMSObjects: ", t);
			}
		}
		
		// kill the engine's async queue, if it has one
		if (getAsyncQueueWR() != null) {
			// Marking the wrapper invalid stops its use, and clearing the control's invalid flag
			// lets a new async queue be created later.
			getAsyncQueueWR().setInvalid(true);
			// enable the async queue to be created
			AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ts);
			aqc.clearInvalid();
		}		
		
		// The session keys are removed from state so the next engine reconnects rather than
		// reusing closed objects.
		if (ts != null) {
			String rKey = ts.parseInState(getPublisherSessionKey());
			if (cat.isDebugEnabled())
				cat.debug("Removing JMS Key from session: " + rKey);
			ts.removeState(rKey);
			rKey = ts.parseInState(getSubscriberSessionKey());
			if (cat.isDebugEnabled())
				cat.debug("Removing JMS Key from session: " + rKey);
			ts.removeState(rKey);
		}

		// All shared lists are cleared, so closed objects are not released again.
		sharedPublishers.clear();
		sharedSessions.clear();
		sharedConnections.clear();
		sharedCTX.clear();
	}


	/**
	 * Must be called to release connection state from Async Queues Wrappers from the Session.
	 * Test suites and Test cases should always call this method any JMS subscribers are used in the
	 * test externally.
	 * @param ts the executor context.
	 */
	public static void killAllCurrentEngines(TestExec ts) {
		Map state = ts.getAllState();
		Iterator i = state.keySet().iterator();
		String key = null;
		Object o = null;
		AsyncQueueWrapper wrapper= null;		
		while (i.hasNext()) {
			key = (String)i.next();
			o = state.get(key);
			// wrapper is reset for each entry, so only a wrapper held by this entry is destroyed.
			wrapper = null;
			if (o instanceof AsyncQueueWrapper) {
				wrapper = (AsyncQueueWrapper)o;
			}
			else if (o instanceof NotSerializableStateWrapper) {
				Object h = ((NotSerializableStateWrapper)o).getObject();
				if (h instanceof AsyncQueueWrapper) {
					wrapper = (AsyncQueueWrapper)h;
				}
			}
			if (wrapper != null) {
				wrapper.destroy(ts);
			}
		}
	}

	/**
	 * Make a JMS Engine of the proper type.
	 * 
	 * @param n the associated JMS node
	 * @param ts the test exec context
	 * @param engineType what type is it?
	 * @return the engine
	 * @throws LisaException
	 */
	public static JMSEngine makeJMSEngine(JMSNode n, TestExec ts,
			String engineType) throws LisaException {
		try {
			return createJMSEngine(n, ts, engineType);
		} catch (Throwable th) {
			throw 
			new LisaException ("Error occured trying to create JMS Engine.", th);
		}
	}

	private static JMSEngine createJMSEngine(JMSNode n, TestExec ts,
			String engineType) {
		JMSEngine eng = null;
		boolean publisher = false;

		// resolve the MQ environment properties against the current state
		if (ts != null) {
			// MQ environment properties are resolved once against current state and written back
			// to the node, so later engines see the resolved values.
			ParameterList envProps = n.getMqEnvironmentProperties();
			if (envProps != null) {
				Map<String, Object> propMap = envProps.getAllKeyValuePairs();
				if (!propMap.isEmpty()) {
					ParameterList resolvedEnvProps = new ParameterList();
					for (Iterator<Map.Entry<String, Object>> propIter = propMap
							.entrySet().iterator(); propIter.hasNext();) {
						Map.Entry<String, Object> prop = propIter.next();
						Parameter param = new Parameter(prop.getKey(), ts
								.parseInState((String) prop.getValue()));
						resolvedEnvProps.addParameter(param);
					}
					n.setMqEnvironmentProperties(resolvedEnvProps);
				}
			}
		}
		// is this a publisher engine?
		if (engineType.equals(JMSNode.PUBLISHER_ENGINE)) {
			publisher = true;
			// is this a topic type method publisher?
			if (n.isPublishTopicType()) {
				// is it JNDI based or native?
				if (n.isJNDIConnectionType()) {
					// Topic
					eng = new JMSTopicEngine();
				} else {
					if (n.getConnectionType().equals("MQ")) {
						if (n.getMqConnectionMode().equals(
								JMSNode.MQ_JAVA_MODE))
							eng = new MQJavaEngine();
						else if (n.getMqConnectionMode().equals(
						JMSNode.MQ_NATIVE_MODE))
							eng = new MQBindingsEngine();
						else
							eng = new MQJMSTopicEngine();
					} else if (n.getConnectionType().equals("TIBRV")) {
						if (n.getTibRvConnectionMode().equals(
								JMSNode.TIBRV_NATIVE_MODE))
							eng = new TibcoRVNativeEngine();
						else
							eng = new TibcoRVJavaEngine();
					} else if (n.getConnectionType().equals("TIBEMSDIRECT")) {
						eng = new TibcoDirectJMSTopicEngine();
					} else if (n.getConnectionType().equals("WMBROKER")) {
						eng = new WMBrokerEngine();
					} else if (n.getConnectionType().equals("SONICMQ")) {
						eng = new SonicJMSTopicEngine();
					} else if (n.getConnectionType().equals("JCAPSNATIVE")) {
						eng = new JCapsJMSNativeTopicEngine();
					} else if (n.getConnectionType().equals("ORACLEAQJMS")) {
						eng = new OracleAqJmsTopicEngine();
					} else if (n.getConnectionType().equals("ORACLEAQJPUB")) {
						eng = new OracleAqJPubEngine();
					}
				}

			} else {
				// it is a queue
				if (n.isJNDIConnectionType()) {
					eng = new JMSQueueEngine();
				} else {
					if (n.getConnectionType().equals("MQ")) {
						if (n.getMqConnectionMode().equals(
								JMSNode.MQ_JAVA_MODE))
							eng = new MQJavaEngine();
						else if (n.getMqConnectionMode().equals(
						JMSNode.MQ_NATIVE_MODE))
							eng = new MQBindingsEngine();
						else
							eng = new MQJMSQueueEngine();
					} else if (n.getConnectionType().equals("TIBRV")) {
						if (n.getTibRvConnectionMode().equals(
								JMSNode.TIBRV_NATIVE_MODE))
							eng = new TibcoRVNativeEngine();
						else
							eng = new TibcoRVJavaEngine();
					} else if (n.getConnectionType().equals("TIBEMSDIRECT")) {
						eng = new TibcoDirectJMSQueueEngine();
					} else if (n.getConnectionType().equals("WMBROKER")) {
						eng = new WMBrokerEngine();
					} else if (n.getConnectionType().equals("SONICMQ")) {
						eng = new SonicJMSQueueEngine();
					} else if (n.getConnectionType().equals("JCAPSNATIVE")) {
						eng = new JCapsJMSNativeQueueEngine();
					} else if (n.getConnectionType().equals("ORACLEAQJMS")) {
						eng = new OracleAqJmsQueueEngine();
					} else if (n.getConnectionType().equals("ORACLEAQJPUB")) {
						eng = new OracleAqJPubEngine();
					}
				}
			}
		} else {
			// ok this is a subscriber-type engine
			publisher = false;
			// it must be a topic subscriber
			if (n.isSubscribeTopicType()) {
				// is it JNDI based or native?
				if (n.isJNDIConnectionType()) {
					// Topic
					eng = new JMSTopicEngine();
				} else {
					if (n.getConnectionType().equals("MQ")) {
						if (n.getMqConnectionMode().equals(
								JMSNode.MQ_JAVA_MODE))
							eng = new MQJavaEngine();
						else if (n.getMqConnectionMode().equals(
						JMSNode.MQ_NATIVE_MODE))
							eng = new MQBindingsEngine();
						else
							eng = new MQJMSTopicEngine();
					} else if (n.getConnectionType().equals("TIBRV")) {
						if (n.getTibRvConnectionMode().equals(
								JMSNode.TIBRV_NATIVE_MODE))
							eng = new TibcoRVNativeEngine();
						else
							eng = new TibcoRVJavaEngine();
					} else if (n.getConnectionType().equals("TIBEMSDIRECT")) {
						eng = new TibcoDirectJMSTopicEngine();
					} else if (n.getConnectionType().equals("WMBROKER")) {
						eng = new WMBrokerEngine();
					} else if (n.getConnectionType().equals("SONICMQ")) {
						eng = new SonicJMSTopicEngine();
					} else if (n.getConnectionType().equals("JCAPSNATIVE")) {
						eng = new JCapsJMSNativeTopicEngine();
					} else if (n.getConnectionType().equals("ORACLEAQJMS")) {
						eng = new OracleAqJmsTopicEngine();
					} else if (n.getConnectionType().equals("ORACLEAQJPUB")) {
						eng = new OracleAqJPubEngine();
					}
				}
			} else {
				// a queue
				if (n.isJNDIConnectionType()) {
					eng = new JMSQueueEngine();
				} else {
					if (n.getConnectionType().equals("MQ")) {
						if (n.getMqConnectionMode().equals(
								JMSNode.MQ_JAVA_MODE))
							eng = new MQJavaEngine();
						else if (n.getMqConnectionMode().equals(
						JMSNode.MQ_NATIVE_MODE))
							eng = new MQBindingsEngine();
						else
							eng = new MQJMSQueueEngine();
					} else if (n.getConnectionType().equals("TIBRV")) {
						if (n.getTibRvConnectionMode().equals(
								JMSNode.TIBRV_NATIVE_MODE))
							eng = new TibcoRVNativeEngine();
						else
							eng = new TibcoRVJavaEngine();
					} else if (n.getConnectionType().equals("TIBEMSDIRECT")) {
						eng = new TibcoDirectJMSQueueEngine();
					} else if (n.getConnectionType().equals("WMBROKER")) {
						eng = new WMBrokerEngine();
					} else if (n.getConnectionType().equals("SONICMQ")) {
						eng = new SonicJMSQueueEngine();
					} else if (n.getConnectionType().equals("JCAPSNATIVE")) {
						eng = new JCapsJMSNativeQueueEngine();
					} else if (n.getConnectionType().equals("ORACLEAQJMS")) {
						eng = new OracleAqJmsQueueEngine();
					} else if (n.getConnectionType().equals("ORACLEAQJPUB")) {
						eng = new OracleAqJPubEngine();
					}
				}

			}

		}
		// An unknown connection type yields null; makeJMSEngine returns it without throwing, so
		// callers must check for null.
		if (eng == null) {
			cat.fatal("There is a serious problem creating a ESB engine type.  If you see this message repeatedly please note what you are trying to do and report it to support@vendor.example");
		} else {
			eng.setJMSNode(n, ts, publisher);
		}
		return eng;
	}

	private synchronized void setJMSNode(JMSNode n, TestExec ts,
			boolean isPublisher) {
		this.PUBLISHER = isPublisher;
		this.n = n;
		this.ts = ts;
		// Instance names look like "<type>-<n>", e.g. "Queue-3". INSTANCE_COUNT is static and is
		// incremented under the class lock, so each engine gets its own number.
		synchronized (JMSEngine.class) {
			if (PUBLISHER)
				instanceName = n.getPublishType() + "-" + (INSTANCE_COUNT++);
			else
				instanceName = n.getSubscribeType() + "-" + (INSTANCE_COUNT++);
		}
	}

	/**
	 * Connect to the queue, etc and prepare.
	 * @throws Exception
	 */
	public abstract void prepare() throws Exception;

	/**
	 * Send the message and if we are subscriber, get the response.
	 * @throws Exception
	 *
	 */
	public abstract Object sendReceive() throws Exception;

	/**
	 * Release the connections.
	 * @throws Exception
	 */
	public abstract void close() throws Exception;

	/**
	 * Destroy the engine instance.
	 * @throws Exception
	 */
	public abstract void destroy() throws Exception;

	/**
	 * Calculates the subscription string w/properties resolved
	 * @return something like /xy/z/9
	 */
	public Object getSubscribedDestination() {
		return(ts.parseInState(n.getSubscribeDestination()));
	}

	/**
	 * Get the destination object with any properties resolved
	 * @return
	 */
	public Object getPublishDestination() {
		return(ts.parseInState(n.getPublishDestination()));
	}
	
	public String describeTarget() {
		if (PUBLISHER) {
			return(ModuleESB.resources.get("autogen.jms.JMSEngine.str.2", new String[] {describePublishDestination(), describeConnection()}));
		}
		else {
			return(ModuleESB.resources.get("autogen.jms.JMSEngine.str.3", new String[] {describeSubscribeDestination(), describeConnection()}));
		}
	}
	
	protected String describeConnection() {
		return(ModuleESB.resources.get("autogen.jms.JMSEngine.str.4"));
	}

	protected String describePublishDestination() {
		return(ModuleESB.resources.get("autogen.jms.JMSEngine.str.4"));		
	}

	protected String describeSubscribeDestination() {
		return(ModuleESB.resources.get("autogen.jms.JMSEngine.str.4"));		
	}

	/**
	 * Not supported by this engine type; logs an error and returns null.
	 * 
	 * @param wait
	 * @return
	 * @throws Exception
	 */
	public Object processTibcoRVSubscribe(int wait) throws Exception {
		cat.error("This ESB type does not support a Tibco RV subscribe.");
		return null;
	}

	/**
	 * Make calling destroy on this engine a synonym for obliterate.
	 * In implementations where destroy has already done this, 
	 * don't override, else override.
	 * @throws Exception
	 */
	public synchronized void obliterate() throws Exception {
		destroy();
	}

	/**
	 * Not supported by this engine type; logs an error and returns null.
	 * @return
	 * @throws Exception
	 */
	public Object processWMBrokerSubscribe() throws Exception {
		cat.error("This ESB type does not support a webMethods Broker subscribe.");
		return null;
	}

	/**
	 * Make a JMS message
	 * @param s the session
	 * @return the JMS message
	 * @throws Exception
	 */
	protected Message makeMessage(Session s) throws Exception {
		Message m = null;

		// Message type decides how n.getMessage() is read: a state key for object, message and
		// bytes types, a template with properties for text.
		if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_EMPTY)) {

			m = s.createMessage();

		} else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_OBJECT)
				|| n.getMsgType().equals(JMSNode.MESSAGE_TYPE_MESSAGE)) {

			Object o = ts.getStateObject(n.getMessage());
			if (o == null)
				throw new TestRunException(ModuleLegacy.resources.get("jms.engine.null.send.error"), null);
			ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.30", new String[]{ n.getName() }),
					o.toString());

			// A DynObject is unwrapped first so its value can be checked against the cases below.
			if (o instanceof DynObject)
				o = ((DynObject)o).getValue(); // only object or command callbacks

			// A callback builds the message itself with the live session; it takes precedence over
			// the Message and Serializable checks.
			if (o instanceof MakeJmsMessageCallBack) {
				m = ((MakeJmsMessageCallBack)o).makeMessage(ts,s);
			} else if (o instanceof Message) {
				// A ready-made Message is sent as is, but still gets the correlation ID and custom
				// properties added below.
				m = (Message)o;
			} else if (o instanceof Serializable) {
				m = s.createObjectMessage((Serializable)o);
			} else {
				// that's all we can handle
				cat.warn("Could not make a JMS message from an object of type "+o.getClass()+", it is not a JMS Message or Serializable");
				// An object that is neither a Message nor Serializable cannot be sent, so the step
				// fails here.
				throw new TestRunException(ModuleLegacy.resources.get("jms.engine.msg.payload.not.ser.error"), null);
			}

		} else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_MAPPED)) {

			m = s.createMapMessage();
			mapMappedMessageToMsg(n.getMappedMessage(), (MapMessage) m);

		} else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_BYTES)) {

			Object o = ts.getStateObject(n.getMessage());
			if (o == null)
				throw new TestRunException(ModuleLegacy.resources.get("jms.engine.null.send.error"), null);

			ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.30", new String[]{ n.getName() }),
					ModuleESB.resources.get("autogen.jms.JMSEngine.str.5"));

			byte[] b = null;

			if (o instanceof byte[]) {
				b = (byte[]) o;
			} else {
				throw new TestRunException(ModuleESB.resources.get("autogen.jms.JMSEngine.str.6"), null);
			}

			// reset() puts the bytes message into read-only mode with the cursor at the start, so
			// the body can be read back before sending, for example when it is logged.
			m = s.createBytesMessage();
			((BytesMessage) m).writeBytes(b);
			((BytesMessage) m).reset();


		} else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_TEXT)) {

			String sendMe = ts.parseInState(n.getMessage());

			ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.30", new String[]{ n.getName() }), sendMe);

			m = s.createTextMessage(sendMe);

		}

		// m stays null for an unknown message type, and then no headers are added.
		if (m != null) {
			addJMSCorrelationID(m);
			addCustomProperties(m);
		}
		
		// The send is reported to the agent when the system property "lisa.pathfinder.on" is true;
		// this happens even if m is null.
		if (PATHFINDER_ENABLED) {
		    AgentClient.getInstance().getTransactionClient().onMessageSent(m);
		}
		return m;
	}

	/**
	 *  Maps a MappedMessage to a JMS MapMessage.
	 * 
	 * @param map message from LISA
	 * @param m  converted message to JMS
	 * @throws Exception if anything goes wrong
	 */
	protected void mapMappedMessageToMsg (MappedMessage map, MapMessage m) throws Exception {
		// A null or empty map is not an error; the MapMessage is sent with no entries.
		if ((map == null) || (map.size() < 1)) {
			cat.info("The Message Map was empty.  We will send an empty map.");
			return;
		}

		MappedMessageField mmf = null;
		String type = null;
		String key = null;

		//iterate through fields, insert into JMS MapMessage
		for (int i = 0; i < map.size(); i++) {
			mmf = map.getField(i);
			type = mmf.getType();
			key = mmf.getName();
			String value = mmf.getValue();

			// Types not listed here, including "String", go to setString; a value that does not
			// parse throws NumberFormatException and fails the message build.
			if (type.equals("Byte")) {
				m.setByte(key, Byte.parseByte(ts.parseInState(value)));
			} else if (type.equals("Bytes")) {
				// For "Bytes" the value must name a state object holding a byte[], or the cast
				// fails.
				m.setBytes(key, (byte[]) getObjectFromState4MappedMessage(value));
			} else if (type.equals("Object")) {
				m.setObject(key, getObjectFromState4MappedMessage(value));
			} else if (type.equals("Boolean")) {
				m.setBoolean(key, Boolean.valueOf(ts.parseInState(value)).booleanValue());
			} else if (type.equals("Integer")) {
				m.setInt(key, Integer.parseInt(ts.parseInState(value)));
			} else if (type.equals("Double")) {
				m.setDouble(key, Double.parseDouble(ts.parseInState(value)));
			} else if (type.equals("Float")) {
				m.setFloat(key, Float.parseFloat(ts.parseInState(value)));
			} else if (type.equals("Long")) {
				m.setLong(key, Long.parseLong(ts.parseInState(value)));
			} else if (type.equals("Short")) {
				m.setShort(key, Short.parseShort(ts.parseInState(value)));
			} else {
				m.setString(key, ts.parseInState(value));
			}
		}
	}


	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"IS"}, justification = "ts is thread-safe")
	protected Object getObjectFromState4MappedMessage (String val) {
		Object o = null;
		if (!StrUtil.isEmpty(val)) {
			// A "{{name}}" reference is turned into the bare key by cutting two characters from
			// each end, e.g. "{{payload}}" becomes "payload"; a value that starts with "{{" but
			// does not end with "}}" loses its last two characters.
			if (val.startsWith("{{")) {
				val = val.substring(2, val.length() - 2);
			}
			o = ts.getStateObject(val);
		}
		return o;
	}

	protected static final boolean PATHFINDER_ENABLED = Boolean.getBoolean("lisa.pathfinder.on");

	/**
	 * Get the run-time state key for getting the publisher session object for this node
	 * @return the key
	 */
	protected synchronized String getPublisherSessionKey() {
		// The key joins JNDI URL, factory name, transaction flag and publish type, so nodes with
		// the same settings share one publisher session in state.
		return(ts.parseInState(PREFIX + n.getJndiServerURL() + ""
				+ n.getConnectionFactoryName() + "PSR-" + n.isPublishWithTrans() + ""
				+ n.getPublishType() + ""));
	}

	protected synchronized String getPublisherProducerKey() {
		return(ts.parseInState(PREFIX + n.getJndiServerURL() + ""
				+ n.getConnectionFactoryName() + "PSR-" + n.isPublishWithTrans() + ""
				+ n.getPublishType() + "_PRODUCER"));
	}

	/**
	 * Get the run-time state key for getting the subscriber session object for this node
	 * @return the key
	 */
	protected synchronized String getSubscriberSessionKey() {
		// As with the publisher key, nodes with matching URL, factory, session mode and subscribe
		// type share the subscriber session.
		return(ts.parseInState(PREFIX + n.getJndiServerURL() + ""
				+ n.getConnectionFactoryName() + "SSR-" + n.getSubscribeSessionMode() + ""
				+ n.getSubscribeType() + ""));
	}

	/**
	 * Get the run-time state key for getting the last of the last to be sent message obj from this node
	 * @return the key
	 */
	protected synchronized String getPublishedMessageKey() {
		return (PREFIX + n.getName() + PUBLISHED_MESSAGE_SUFFIX);
	}

	/**
	 * Get the run-time state key for getting the context object for this node
	 * @return the key
	 */
	protected synchronized String getContextKey() {
		// Custom connection properties are part of the key, so the same URL with different
		// properties gets its own context.
		String out = PREFIX + n.getJndiServerURL();
		if (n.getCustomConnectionProps() != null) {
			out += "||CONNPROPS||"+n.getCustomConnectionProps().toArgumentString()+"";
		}
		return out;
	}

	/**
	 * Save off the last published message in the session
	 * @param message
	 */
	protected synchronized void savePublishedMessage(Object message) {
		ts.setStateObject(getPublishedMessageKey(), message);
		try {
			Object payload = AutoMessagePropertyExtractor.extractPayload(message, null);
			String payloadString = XMLUtils.toAllSafeXMLString(String.valueOf(payload));
			ts.raiseEvent(TestEvent.EVENT_REQUEST, n.getName(), payloadString, false);
			// The payload goes to the virtual service log only when the run is a virtual service.
			if (isVSE(ts)) {
				VSE.info(ts, "Sent Message payload", payloadString);
			}
		} catch (Exception e) {
			cat.warn("Unable to extract payload from sent message: " + e.getMessage(), e);
			ts.raiseEvent(TestEvent.EVENT_WARNING, n.getName(), 
					ModuleESB.resources.get("autogen.jms.JMSEngine.str.14", new String[]{e.getMessage()}), false);
		}			
	}

	/**
	 * Handle a received message; its payload is logged only when running as a virtual service.
	 * @param message
	 */
	protected synchronized void saveReceivedMessage(Object message) {
		// When running as a virtual service this extracts the payload only to surface errors
		// early; the result is dropped and the static method below does the logging.
		if (isVSE(ts) && VSE.isInfoEnabled()) {
			try {
				Object payload = AutoMessagePropertyExtractor.extractPayload(message, null);
				String.valueOf(payload);
			} catch (Exception e) {
				cat.warn("Unable to extract payload from received message: " + e.getMessage(), e);
			}
		}
		saveReceivedMessage(message, ts, n);
	}
	
	/**
	 * Log the received message payload when running as a virtual service.
	 * @param message
	 */
	public static void saveReceivedMessage(Object message, TestExec ts, TestNode node) {
		// the payload is only recorded if VSE is enabled
		try {
			// A run counts as a virtual service when the state holds the "LISA_VIRTUAL_SERVICE"
			// key.
			if (isVSE(ts) && VSE.isInfoEnabled()) {
				Object payload = AutoMessagePropertyExtractor.extractPayload(message, null);
				String payloadString = XMLUtils.toAllSafeXMLString(String.valueOf(payload));
				VSE.info(ts, "Received Message payload", payloadString);
			}
		} catch (Exception e) {
			cat.warn("Unable to extract payload from received message: " + e.getMessage(), e);
			ts.raiseEvent(TestEvent.EVENT_WARNING, node.getName(), 
					ModuleESB.resources.get("autogen.jms.JMSEngine.str.15", new String[]{e.getMessage()}), false);
		}			
	}

	/**
	 * Remove all connections from session space.
	 */
	public void clearSessionState() {

		if (ts == null) return;

		Object nssw = null;
		Object o = null;
		QueueSession qs = null;
		TopicSession tos = null;
		MessageProducer mp = null;

		String sessKey = null;

		// Closing order is producer, publisher session, subscriber session; the producer is closed
		// before the session that owns it.
		sessKey = ts.parseInState(getPublisherProducerKey());
		if (!StrUtil.isEmpty(sessKey)) {
			nssw = ts.getStateObject(sessKey);
			if (nssw != null) {
				if (nssw instanceof NotSerializableStateWrapper) {
					o  = ((NotSerializableStateWrapper) nssw).getObject();
					if (o instanceof MessageProducer) {
						try {
							mp = (MessageProducer) o;
							mp.close();
							sharedPublishers.remove(mp);
						} catch (Exception ex1) {
							cat.debug(ex1);
						}
					}
				}
			}
			ts.removeState(sessKey);
		}
		o = null;

		// Unlike the producer key, an empty key is not skipped here, only null.
		sessKey = ts.parseInState(getPublisherSessionKey());
		if (sessKey != null) {
			nssw = ts.getStateObject(sessKey);
			if (nssw != null) {
				if (nssw instanceof NotSerializableStateWrapper) {
					o  = ((NotSerializableStateWrapper) nssw).getObject();
					if (o instanceof QueueSession) {
						try {
							qs = (QueueSession) o;
							qs.close();
							sharedSessions.remove(qs);
						} catch (Exception ex1) {
							cat.debug(ex1);
						}
					}
					// This is a separate if rather than an else-if, so an object that is both a
					// QueueSession and a TopicSession is closed twice.
					if (o instanceof TopicSession) {
						try {
							tos = (TopicSession) o;
							tos.close();
							sharedSessions.remove(tos);
						} catch (Exception ex2) {
							cat.debug(ex2);
						}
					}
				}
			}

			ts.removeState(sessKey);
		}
		o = null;

		sessKey = ts.parseInState(getSubscriberSessionKey());
		if (sessKey != null) {
			nssw = ts.getStateObject(sessKey);
			if (nssw != null) {
				if (nssw instanceof NotSerializableStateWrapper) {
					o  = ((NotSerializableStateWrapper) nssw).getObject();

					if (o instanceof QueueSession) {
						try {
							qs = (QueueSession) o;
							qs.close();
							sharedSessions.remove(qs);
						} catch (Exception ex1) {
							cat.debug(ex1);
						}
					} else if (o instanceof TopicSession) {
						try {
							tos = (TopicSession) o;
							tos.close();
							sharedSessions.remove(tos);
						} catch (Exception ex2) {
							cat.debug(ex2);
						}

					} else if (o instanceof Session) {
						try {
							Session s = (Session) o;
							s.close();
							sharedSessions.remove(s);
						} catch (Exception ex2) {
							cat.debug(ex2);
						}
					}
				}
			}

			ts.removeState(sessKey);
		}

		// clear any Queues or Topics in session
		ts.removeState("" + getSubscriberSessionKey() + "" + TEMPQT_ADDON_KEY
				+ "Queue");
		ts.removeState("" + getSubscriberSessionKey() + "" + TEMPQT_ADDON_KEY
				+ "Topic");
		ts.removeState("" + getSubscriberSessionKey() + "" + TEMPQT_ADDON_KEY
				+ "GENERIC");

		// clear the Context
		ts.removeState(ts.parseInState(getContextKey()));

		
		// If engine got marked dirty, then try to clean up
		if (isEngineDirty()) {
			try {
				obliterate();
			} catch (Exception ex2) {
			}
		}
	}


	protected void putLastPublishJMSMessageIDInState(Message m) {
		try {
			String mid = m.getJMSMessageID();
			ts.setStateValue(JMSNode.JMS_LAST_MESS_ID_PROP_KEY, mid);
			if (cat.isDebugEnabled())
				cat.debug("Set "+JMSNode.JMS_LAST_MESS_ID_PROP_KEY+" = "+mid);
		} catch (Exception ex) {
			// don't die if this goes sour
			cat.debug(ModuleLegacy.resources.get("jms.engine.failed.set.last.sent.mid.error"), ex);
		}
	}

	/**
	 * Get a temp destination and cache it in session space.
	 * @param sess  the queue/topic session
	 * @return a temp destination object
	 * @throws Exception
	 */
	protected Destination createTempResponseQueueOrTopic(Session sess)
	throws Exception {


		Object o = null;
		QueueSession qs = null;
		TopicSession tses = null;
		Session gSession = null;
		Object nssw = null;

		// Each session kind has its own cache slot (Queue, Topic, GENERIC) under the subscriber
		// session key, and clearSessionState removes all three.
		if (sess instanceof QueueSession) {
			nssw = ts.getStateObject(getSubscriberSessionKey()
					+ TEMPQT_ADDON_KEY + "Queue");
			if (nssw != null)
				o = (Destination) ((NotSerializableStateWrapper) nssw).getObject();
			if (o == null) {
				qs = (QueueSession) sess;
				o = qs.createTemporaryQueue();
				// The temporary destination is cached only when the node keeps references or
				// receives asynchronously; otherwise a new one is made on every call.
				if (o != null
						&& (n.isKeepRef(ts) || n.isAsyncReceiver()))
					ts.setStateValue(getSubscriberSessionKey()
							+ TEMPQT_ADDON_KEY + "Queue", new NotSerializableStateWrapper(o));
			}
		} else if (sess instanceof TopicSession) {
			nssw = ts.getStateObject(getSubscriberSessionKey()
					+ TEMPQT_ADDON_KEY + "Topic");
			if (nssw != null)
				o = (Destination) ((NotSerializableStateWrapper) nssw).getObject();
			if (o == null) {
				tses = (TopicSession) sess;
				o = tses.createTemporaryTopic();
				if (o != null
						&& (n.isKeepRef(ts) || n.isAsyncReceiver()))
					ts.setStateValue(getSubscriberSessionKey()
							+ TEMPQT_ADDON_KEY + "Topic", new NotSerializableStateWrapper(o));
			}
		} else {
			// we didn't get a session that extends the Queue/Topic sessions
			nssw = ts.getStateObject(getSubscriberSessionKey()
					+ TEMPQT_ADDON_KEY + "GENERIC");
			if (nssw != null)
				o = (Destination) ((NotSerializableStateWrapper) nssw).getObject();
			if (o == null) {
				gSession = sess;

				// A plain Session gives no hint of domain, so the engine class decides: a queue
				// engine gets a temporary queue, any other engine a temporary topic.
				if (this instanceof JMSQueueEngine) {
					o = gSession.createTemporaryQueue();
				} else {
					o = gSession.createTemporaryTopic();
				}

				if (o != null
						&& (n.isKeepRef(ts) || n.isAsyncReceiver()))
					ts.setStateValue(getSubscriberSessionKey()
							+ TEMPQT_ADDON_KEY + "GENERIC", new NotSerializableStateWrapper(o));
			}
		}
		if (cat.isDebugEnabled())
			cat.debug("JMS Temporary Destination for " + instanceName
					+ " aquired...");
		// The destination is kept both on the engine and in state under the hidden
		// temp-destination key.
		temporaryDestination = o;
		ts.setStateObject(JMSNode.HIDDEN_JMS_TEMP_DESTINATION_KEY, o);
		return (Destination) o;
	}

	/**
	 * Get the queue/topic to which replies should be sent.
	 * @param session
	 * @return the destination object
	 * @throws Exception
	 */
	protected Destination getReplyToQueueOrTopic(Session session) throws Exception {
		Destination d = null;

		String dest = n.getReplyToName();

		if (StrUtil.isEmpty(dest))
			throw new TestDefException(ModuleLegacy.resources.get("jms.engine.empty.replyto"), null);

		// If the name is a property reference, see if it resolves to a Destination
		if (dest.startsWith("{{")) {
			Object o = ts.getStateValue(dest.substring(2, dest.length()-2));
			if (o instanceof Destination) {
				if (cat.isDebugEnabled())
					cat.debug("JMS ReplyTo " + instanceName
							+ " was a property and a real Destination object so we passed that object. ["+dest+"]");

				return (Destination)o;
			}
		}


		if (cat.isDebugEnabled())
			cat.debug("JMS ReplyTo " + instanceName + " dest name: " + dest);

		String ctxKey = ts.parseInState(getContextKey());
		Context ctx = getContextFromState(ctxKey);
		dest = ts.parseInState(dest);
		// Any reply-to type other than topic is treated as a queue.
		if (JMSNode.DESTINATION_TYPE_TOPIC.equals(n.getReplyToType())) {
			d = lookupDestination(dest, ctx, session, Topic.class);
		}
		else {
			d = lookupDestination(dest, ctx, session, Queue.class);
		}

		return d;
	}

	/**
	 * The JNDI context is normally stored under this key while setting up the session; it is made
	 * again when jms.always.close.jndi removed it after an earlier exec and the session was reused.
	 */
	protected Context getContextFromState(String ctxKey) throws Exception {
		NotSerializableStateWrapper ctxWrapper = (NotSerializableStateWrapper)ts.getStateObject(ctxKey);
		if (ctxWrapper != null) {
			return (Context)ctxWrapper.getObject();
		}
		return newContext(ctxKey);
	}

	/** Opens a JNDI context with the node's settings and stores it under the key for this run. */
	protected Context newContext(String ctxKey) throws Exception {
		Context ctx = EJBNode.getContext(ts, n.getJndiServerURL(), n.getJndiFactory(), n.getJndiPkgPrefixes(), n.getUser(), n.getPassword(), n.getCustomConnectionProps());
		ts.setStateValue(ctxKey, new NotSerializableStateWrapper(ctx));
		sharedCTX.add(ctx);
		return ctx;
	}

	/**
	 * Retrieve a destination with the specified name and type, either using
	 * the JNDI context, or this node's session, depending on whether the
	 * name includes the prefix {@link #DEST_NAME_SESSION_PREFIX}.
	 *
	 * @param name the name to look up or create
	 * @param ctx the JNDI context from which to look up names
	 * @param session the JMS session from which to create names
	 * @param destinationClass the expected type of the destination
	 * @return the destination
	 * @throws javax.naming.NamingException
	 * @throws LisaException
	 * @throws JMSException
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"BC"}, justification = "Logic takes care of the cast checking")
	protected <D extends Destination> D lookupDestination(String name, Context ctx,
			Session session, Class<D> destinationClass) throws NamingException, LisaException, JMSException {
		if (name.startsWith(DEST_NAME_SESSION_PREFIX)) {
			String destName = name.substring(DEST_NAME_SESSION_PREFIX.length());
			if (Queue.class.isAssignableFrom(destinationClass)) {
				if (cat.isDebugEnabled()) {
					cat.debug("Getting Queue " + destName + " from session");
				}
				return (D) session.createQueue(destName);
			} else if (Topic.class.isAssignableFrom(destinationClass)) {
				if (cat.isDebugEnabled()) {
					cat.debug("Getting Topic " + destName + " from session");
				}
				return (D) session.createTopic(destName);
			} else {
				throw new LisaException(ModuleESB.resources.get("autogen.jms.JMSEngine.str.19",new Object[] {destinationClass}), null);
			}
		}
		else {
			// check the session or lookup in the JNDI context
			String key = PREFIX + n.getName() + DESTINATION_INFIX + name; // constant session key
			D destination = null;
			if (n.isKeepRef(null)) {
				Object object = ts.getStateObject(key);
				if (object instanceof NotSerializableStateWrapper) {
					Object cachedDest = ((NotSerializableStateWrapper)object).getObject();
					// A cached object of the wrong destination type is ignored and looked up
					// again.
					if (destinationClass.isAssignableFrom(cachedDest.getClass()))
						destination = (D) cachedDest;
				}
			}
			if (destination == null) {
				if (cat.isDebugEnabled()) {
					cat.debug("Looking up " + destinationClass.getSimpleName() + " " + name + " from JNDI context");
				}
				destination = JndiUtils.lookupWithExpectedType(ctx, name, destinationClass);
				if (n.isKeepRef(null))
					ts.setStateObject(key, new NotSerializableStateWrapper(destination));
			}
			return destination;
		}
	}

	/**
	 * Commit a published message if this session is transacted.
	 * @param session the JMS Session to commit
	 * @throws JMSException if anything goes wrong
	 */
	protected void commitPublishedMessage (Session session) throws JMSException {
		JmsSessionMode mode = n.getPublishSessionMode();
		if (mode.isTransacted()) {
			session.commit();
		}
	}

	/**
	 * Commit a consumed message if this session is transacted, or
	 * acknowledge its receipt depending on the receipt policy.
	 * @param session the JMS Session to commit
	 * @param message the message that was received
	 * @throws JMSException if anything goes wrong
	 */
	protected void commitConsumedMessage (Session session, Message message) throws JMSException {
		JmsSessionMode mode = n.getSubscribeSessionMode();
		// Transacted sessions commit, client-acknowledge sessions acknowledge only this message,
		// and auto-acknowledge needs no action.
		if (mode.isTransacted()) {
			// fully committing a send or receive
			session.commit();
		}
		else if (mode == JmsSessionMode.CLIENT) {
			// client acknowledge so acknowledge only
			message.acknowledge();
		}
		// else autoack so nothing to do
	}

	/**
	 * Set the correlation ID if using session space.
	 * @param m
	 */
	protected void addJMSCorrelationID(Message m) {
		// If the hidden correlation property is unset, parseInState returns the "{{...}}" text
		// unchanged, which is the case tested next.
		String prop = ts.parseInState(CORRELATIONID_SESS_KEY);
		if (!StrUtil.isEmpty(prop)) {
			// An unresolved property leaves the message as is instead of sending the literal
			// placeholder as the correlation ID.
			if (prop.equals(CORRELATIONID_SESS_KEY))
				return; // don't error and don't care
			try {
				m.setJMSCorrelationID(prop);
			} catch (Exception e) {
				cat.error(ModuleLegacy.resources.get("jms.engine.set.corid.error"), e);
			}
		}
	}

	/**
	 * Set the messafge ID if using session space.
	 * @param m
	 */
	protected void addJMSMessageID(Message m) {
		String prop = ts.parseInState(MESSAGEID_SESS_KEY);
		if (!StrUtil.isEmpty(prop)) {
			// Same unresolved-placeholder check as for the correlation ID.
			if (prop.equals(MESSAGEID_SESS_KEY))
				return; // don't error and don't care
			try { m.setJMSMessageID(prop); } catch (Exception e) { cat.error(ModuleLegacy.resources.get("jms.engine.set.msgid.error"), e); }
		}
	}

	/**
	 * The is a relatively verbose method that handles the addition of 
	 * the custom properties on the JMS Node Message Properties tab.
	 * Clearly defined values for labels are treated separately from
	 * the extended JMSX or application properties.
	 * 
	 * @param m message to add properties to.
	 */
	protected void addCustomProperties(Message m) {
		ParameterList list = n.getCustomProps();

		try {
			if ((list != null)&&(list.size() > 0)) {
				JMSException je;
				List<JMSException> pExceptions = new ArrayList<JMSException>();
				for (Parameter p: list) {
					String key = ts.parseInState(p.getKey());
					String val = ts.parseInState(p.getValue());
					// A value that is empty or "default" leaves the matching JMS header untouched,
					// so the provider's own value stays.
					boolean isDefault = StrUtil.isEmpty(val) || defSet.equals(val);

					// Standard header labels are set through the header setters and skip the
					// typed-property parsing below; each branch ends in continue.
					if (PROP_JMSCORRELATIONID.equals(key)) {
						if (!isDefault) {
							m.setJMSCorrelationID(ts.parseInState(val));
						}						
						continue;
					} else if (PROP_JMSDELIVERYMODE.equals(key)) {
						if (!isDefault) {
							m.setJMSDeliveryMode(Integer.valueOf(ts.parseInState(val)));
						}
						continue;
					} else if (PROP_JMSPRIORITY.equals(key)) {
						if (!isDefault) {
							m.setJMSPriority(Integer.valueOf(ts.parseInState(val)));
						}
						continue;
					} else if (PROP_JMSTYPE.equals(key)) {
						if (!isDefault) {
							m.setJMSType(ts.parseInState(val));
						}						
						continue;
					} else if (PROP_JMSTIMETOLIVE.equals(key)) {
						// handled by getTimeToLive
						continue;
					} else if (PROP_JMSEXPIRATION.equals(key)) {
						if (!isDefault) {
							m.setJMSExpiration(Long.valueOf(ts.parseInState(val)));
						}
						continue;
					} else if (PROP_JMSMESSAGEID.equals(key)) {
						if (!isDefault) {
							m.setJMSMessageID(ts.parseInState(val));
						}
						continue;
					} else if (PROP_JMSREDELIVERED.equals(key)) {
						if (!isDefault) {
							m.setJMSRedelivered(Boolean.valueOf(ts.parseInState(val)));
						}
						continue;
					} else if (PROP_JMSTIMESTAMP.equals(key)) {
						if (!isDefault) {
							m.setJMSTimestamp(Long.valueOf(ts.parseInState(val)));
						}
						continue;
					}

					// We fall through to here
					try {
						// If the value starts with a valid type "(typeDesc)" as string cast,
						// and string after the type override the value with the post-type spec
						// Using regexp to make spaces after the closing paren optional
						MatchResult result = RegexUtil.findMatchResult("^\\((\\w+)\\)\\s*(.+)$", val);
						if (result != null) {
							// The type name is lower-cased, so "(Integer)" and "(INTEGER)" match
							// the same case.
							String type = result.group(1).toLowerCase();
							String val2 = result.group(2);
							
							switch (type) {
							case "boolean":
								m.setBooleanProperty(key, Boolean.valueOf(val2));
								break;
							case "byte":
								m.setByteProperty(key, Byte.valueOf(val2));
								break;
							case "short":
								m.setShortProperty(key, Short.valueOf(val2));
								break;
							case "integer":
								m.setIntProperty(key, Integer.valueOf(val2));
								break;
							case "long":
								m.setLongProperty(key, Long.valueOf(val2));
								break;
							case "double":
								m.setDoubleProperty(key, Double.valueOf(val2));
								break;
							case "float":
								m.setFloatProperty(key, Float.valueOf(val2));
								break;
							case "object":
								// Have to use state object because it could be JmsObjectWrapper
								m.setObjectProperty(key, ts.getStateValue(val2));
								break;
							default:
								// unknown type prefix, so keep the whole value as a string
								m.setStringProperty(key, val);
							}
						} else {
							// if no pattern exists, treat as just a string
							m.setStringProperty(key, val);
						}
					} catch (NumberFormatException e) {
						// A bad number aborts the remaining properties; it is caught by the outer
						// Throwable handler and logged, and the message is still sent.
						throw new LisaException("Error setting property "+key+", not a valid number: "+val, e);
					} catch (JMSException pe) {
						// The JMSX and JMS_* properties will yield a warning which is preventable
						// so we log the others but not these.
						if (key == null || !(key.startsWith("JMSX_") || key.startsWith("JMS_"))) {
							pExceptions.add(pe);							
						}
					}
				}

				for (Iterator<JMSException> iterator = pExceptions.iterator(); iterator.hasNext();) {
					je = iterator.next();
					cat.error(ModuleLegacy.resources.get("jms.engine.set.custprops.error") + je.getMessage(), je);
				}
			}
		} catch (Throwable t) {
			// Any failure in property handling is only logged, never passed to the caller.
			cat.error(ModuleLegacy.resources.get("jms.engine.set.custprops.error") + t.getMessage(), t);
		}
	}

	/**
	 * Returns the default list of jms custom message properties.
	 * <b>Note:</b>
	 * There is only one group for these, listed below:
	 * 
	 * 	<li>Message headers
	 * 
	 * @return the list of jms custom message properties
	 */
	public static ParameterList buildDefaultMessageProperties() 
	{

		ParameterList pl = new ParameterList();

		pl.setAllowDupes(false);

		// Message Headers Group
		pl.put(PROP_JMSCORRELATIONID,		JMSEngine.defSet);
		pl.put(PROP_JMSTYPE,				JMSEngine.defSet);
		pl.put(PROP_JMSPRIORITY,			JMSEngine.defSet);
		pl.put(PROP_JMSDELIVERYMODE,		JMSEngine.defSet);
		pl.put(PROP_JMSTIMETOLIVE,			JMSEngine.defSet);


		// These properties should be treated as read-only system generated values
		pl.put(PROP_JMSMESSAGEID,			JMSEngine.defSet);
		pl.put(PROP_JMSEXPIRATION,			JMSEngine.defSet);
		pl.put(PROP_JMSREDELIVERED,			JMSEngine.defSet);
		pl.put(PROP_JMSTIMESTAMP,			JMSEngine.defSet);

		return pl;
	}

	/**
	 * Get the JMS stamp from the received message and raise the difference vs now
	 * as an event..
	 * @param m the Message
	 */
	protected void raiseMessageTimeStampDifference(Message m) {
		if (m == null)
			return;
		try {
			long msgTime = m.getJMSTimestamp();
			// Latency is the local clock minus the sender's timestamp, so clock skew between hosts
			// can make it negative or inflated.
			long latency = System.currentTimeMillis() - msgTime;
			String mid = m.getJMSMessageID();
			// The event label falls back from message ID to correlation ID to a resource text, so
			// it is never empty.
			if (StrUtil.isEmpty(mid))
				mid = m.getJMSCorrelationID();
			if (StrUtil.isEmpty(mid))
				mid = ModuleESB.resources.get("autogen.jms.JMSEngine.str.20");
			// A latency of zero is raised to 1, so a stored latency of 0 never appears; a message
			// stamped in the same millisecond it is read still reports 1 ms.
			if (latency == 0) {
				latency = 1;
			}
			// The latency is stored under a key per node, e.g. "lisa.Recv1.last.msg.latency" for a
			// node named Recv1.
			ts.setStateValue("lisa." + ts.getCurrentNodeName()
					+ ".last.msg.latency", Long.valueOf(latency));
			ts.raiseEvent(TestEvent.EVENT_NODEMSG, "JMS-MSG-LATENCY MID: " + mid
					+ "", latency + "");
		} catch (Exception ex) {
			if (cat.isDebugEnabled())
				cat.error("Failed to get message laency: ", ex);
		}
	}

	/**
	 * Get the temp destination (TempQ)
	 * @return the desination
	 */
	public Object getTemporaryDestination() {
		return temporaryDestination;
	}

	/**
	 * Hold on to the destination
	 * @param d the destination to hold on to
	 */
	public void setTemporaryDestination(Object d) {
		temporaryDestination = d;
	}

	protected String cmSeqNum;

	public String getCmSeqNum() {
		return cmSeqNum;
	}

	public void setCmSeqNum(String cmSeqNum) {
		this.cmSeqNum = cmSeqNum;
	}

	private int exCount = 0;
	
	private static final String VSE_KEY = "LISA_VIRTUAL_SERVICE";
	
	public void onException(JMSException jmsException) {
		// TODO: determine how do JMS Exception work for various providers, etc...
		onException((Exception) jmsException);
	}

	public boolean onException(Exception exception) {
		// The system property "lisa.jms.no.onexeption.logic" set to true turns off all cleanup
		// here; the exception is then only logged at debug level and false is returned so the
		// caller knows nothing was done.
		boolean noRun = Boolean.valueOf(System.getProperty("lisa.jms.no.onexeption.logic","false")).booleanValue();
		if (noRun) {
			if (cat.isDebugEnabled())
				cat.debug("JMS Cleanup is currently OFF, but we got the foloowing exception: ",exception);
			return false;
		}
		exCount++;
		cat.info("LISA will clean up JMS connections after a few attempts. ");
		if (cat.isDebugEnabled()) {
			cat.debug("JMS Cleanup got  exception: ", exception);
		}
		
		// first, let's see if there should be a threshold here...
		if (exCount > 0) {
			setIsEngineDirty(true);
			try { destroy(); } catch (Throwable t) { 
				if (cat.isDebugEnabled()) {
					cat.debug("Failed to clean up JMS connection: ", t);
				}
			}
			// The async wrapper receives the exception after destroy, so a waiting receiver can
			// report the failure under this node's name.
			if (_asyncQueueWR != null) {
				_asyncQueueWR.addException(exception, n.getName());
			}
			return true;
		}
		return false;
	}
	
	public synchronized AsyncQueueWrapper getAsyncQueueWR() {
		return	_asyncQueueWR;
	}
	
	public synchronized void setAsyncQueueWR(AsyncQueueWrapper asyncQueueWR) {
		_asyncQueueWR = asyncQueueWR;
	}

	/**
	 * Get the should be used TTL. 
	 * Looks at the node's override, otherwise uses the system property, otherwise the passed in default
	 * @param ts the TestExec
	 * @param defaultValue the default value to use
	 * @return
	 */
	protected long getTimeToLive (TestExec ts, long defaultValue) {
		// test for value of JMSTimeToLive property from the custom properties
		// ("default" means no override specified, i.e. let system property or default time control)
		ParameterList pl = n.getCustomProps();
		if (pl != null) {
			// A value of "default" or empty means no override; the state property and then the
			// caller's default decide.
			String ttl = pl.get(JMSEngine.PROP_JMSTIMETOLIVE);
			if (!StrUtil.isEmpty(ttl) && !defSet.equals(ttl)) {
				ttl = ts.parseInState(ttl);
				try {
					// A bad node value only logs a warning and falls through to the state
					// property, unlike delivery mode and priority, which return the default at
					// once.
					return Long.valueOf(ttl).longValue();
				} catch (NumberFormatException e) {
					cat.warn("Invalid Time To Live value: " + ttl, e);
					// carry on to inherit value
				}
			}
		}

		// test for state/system property
		final String timeToLiveKey = "lisa.jms.ttl.milliseconds";
		// A non-numeric state value is fatal here, unlike a bad node value.
		Object value = ts.getStateValue(timeToLiveKey);
		if (value != null) {
			try {
				return Long.parseLong(value.toString());
			} catch (NumberFormatException e) {
				// Thrown as RuntimeException, so callers that catch only checked exceptions will
				// not see it.
				throw new RuntimeException(ModuleESB.resources.get("autogen.jms.JMSEngine.str.22", new Object[] {timeToLiveKey, value}), e);
			}
		}
		return defaultValue;
	}

	/**
	 * Get the should be used Delivery mode. 
	 * Looks at the node's override, otherwise uses the passed in default
	 * @param ts the TestExec
	 * @param defaultValue the default value to use
	 * @return
	 */
	protected int getDeliveryMode (TestExec ts, int defaultValue) {
		// test for value of JMSDeliveryMode property from Message Properties panel
		// ("default" means no override specified, i.e. use default as specified by caller)
		ParameterList pl = n.getCustomProps();
		if (pl != null) {
			String dm = pl.get(JMSEngine.PROP_JMSDELIVERYMODE);
			if (!StrUtil.isEmpty(dm) && !defSet.equals(dm)) {
				dm = ts.parseInState(dm);
				try {
					// The number is passed on unchecked; the JMS provider decides what delivery
					// mode values it accepts.
					return Integer.valueOf(dm).intValue();
				} catch (NumberFormatException e) {
					cat.warn("Invalid Delivery Mode value: " + dm, e);
					return defaultValue;
				}
			}
		}

		return defaultValue;
	}


	/**
	 * Get the should be used priority mode. 
	 * Looks at the node's override, otherwise uses the passed in default
	 * @param ts the TestExec
	 * @param defaultValue the default value to use
	 * @return
	 */
	protected int getPriority (TestExec ts, int defaultValue) {
		// test for value of JMSPriority property from Message Properties panel
		// ("default" means no override specified, i.e. use default as specified by caller)
		ParameterList pl = n.getCustomProps();
		if (pl != null) {
			String p = pl.get(JMSEngine.PROP_JMSPRIORITY);
			if (!StrUtil.isEmpty(p) && !defSet.equals(p)) {
				p = ts.parseInState(p);				
				try {
					return Integer.valueOf(p).intValue();
				} catch (NumberFormatException e) {
					cat.warn("Invalid Priority value: " + p, e);
					return defaultValue;
				}
			}
		}
		return defaultValue;		
	}

	protected static boolean isVSE(TestExec ts) {
		return ts.getStateObject(VSE_KEY) != null;
	}
}
