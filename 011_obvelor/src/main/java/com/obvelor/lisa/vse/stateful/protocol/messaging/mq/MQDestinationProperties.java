/*
 * Holds the connection, reply-to, topic-argument and session-tracking settings for one MQ
 * destination, plus runtime state such as a received-message count and an error flag. The settings
 * round-trip through a flat ParameterList under "dest.*", "msg.*", "mq.dest.env.*" and
 * "mq.dest.msgprop.*" keys: initialize(ParameterList) reads them and writeToParameters writes
 * them. XML persistence is layered on that list. writeXML wraps the list in
 * MQDestination/Parameters elements and nests any proxy destination under a Proxy element by
 * recursion, and initialize(Element) reverses both steps. The proxy shares this object's
 * transaction-tracking mode, which is pushed into it whenever that mode is set.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsRecorderProperties;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.jms.Queue;
import javax.jms.Topic;

import org.w3c.dom.Element;

/**
 * Holds all the information required to connect to an IBM MQ server.
 */
public class MQDestinationProperties implements DestinationProperties, Serializable, JmsRecorderProperties
{
	/**
	 * Name of the outer element that writeXML opens and that initialize(Element) looks for as a
	 * child of the element it is given; both sides must use the same name for a round trip.
	 */
	private static final String TAG = "MQDestination";

	/**
	 * Child element of TAG that carries the ParameterList built by writeToParameters.
	 */
	private static final String TAG_PARAMETERS = "Parameters";
	/**
	 * Optional child element of TAG that wraps a nested proxy destination, itself written as a
	 * full TAG element.
	 */
	private static final String TAG_PROXY = "Proxy";

	/* Connection parameters */
	private String host;
	private String port;
	private String channel;
	private String qManager;
	private String CCID;
	private String securityExit;
	private String sendExit;
	private String receiveExit;
	/**
	 * Compared against JMSNode.MQ_JMS_MODE by isJmsMode, which decides whether
	 * isSameDestinationType checks the object's type at all.
	 */
	private String connectionMode;
	/**
	 * Stays null until a setter supplies a list or initialize(ParameterList) meets a key starting
	 * with "mq.dest.env.". Entries are stored with that prefix stripped and written back with it
	 * added.
	 */
	private ParameterList environmentProperties;
	/**
	 * Same lifecycle as environmentProperties, but for keys under the "mq.dest.msgprop." prefix.
	 */
	private ParameterList extMsgProperties;

	private String tempQueueModel;

	private boolean isTemp;

	private String overrideQMan;

	private boolean useCorrelationIDOnSubscribe;

	private String user;

	private String password;

	private String destination;

	/**
	 * <code>true</code> if this is a special destination that will respond to a message sent by this VSE
	 */
	private boolean requestDestination;

	/**
	 * Defaults to ASYNC_QUEUE. setDestinationType(String) replaces it with whatever JMSNode maps
	 * the XML value to, and isTopic and isQueue both return false when it is null.
	 */
	private JMSNode.DestinationType destinationType = JMSNode.DestinationType.ASYNC_QUEUE;

	/**
	 * -1 means no message has been counted yet. The field also takes part in equals and hashCode,
	 * so both results change as messages arrive.
	 */
	private int receivedMessageCount = -1;

	/**
	 * Set to true only by setErrorMessage; no method in this class sets it back to false.
	 */
	private boolean error = false;

	private String errorMessage;

	/**
	 * Always an MQDestinationProperties, because setProxyDestination rejects other kinds.
	 * initialize(Element) replaces it with a fresh instance when a Proxy element is present.
	 */
	private MQDestinationProperties proxyProperties;

	private boolean createProxyQueue;

	private String durableSessionKey;

	private boolean useCorrelationID4SessionTracking;

	private boolean useMessageID4SessionTracking;

	/**
	 * Defaults to SEQUENTIAL. It is not written by writeToParameters, so a reloaded object starts
	 * from this default again.
	 */
	private TransactionTracking transactionTracking = TransactionTracking.SEQUENTIAL;

	/*
	 * ========================= QUEUE OVERRIDES WHEN REPLYING TO MESSAGES IN QUEUE
	 */
	private boolean replyToOverride;

	private String replyToQueue;

	private String replyToQueueManager;

	/**
	 * If true, the default Reply-to is not used.
	 */
	private boolean disregardReplyTo;

	/*
	* ========================= TOPIC OVERRIDE
	*/
	private boolean argumentsAll;

	private boolean argumentsProperties = false;

	private boolean argumentsCorrelationId;

	// =============   SESSION TRACKING CONTROLS   ==========================

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#isUseCorrelationID4SessionTracking()
	 */
	public boolean isUseCorrelationID4SessionTracking() {
		return useCorrelationID4SessionTracking;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setUseCorrelationID4SessionTracking(boolean)
	 */
	public void setUseCorrelationID4SessionTracking(
			boolean useCorrelationID4SessionTracking) {
		this.useCorrelationID4SessionTracking = useCorrelationID4SessionTracking;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#isUseMessageID4SessionTracking()
	 */
	public boolean isUseMessageID4SessionTracking() {
		return useMessageID4SessionTracking;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setUseMessageID4SessionTracking(boolean)
	 */
	public void setUseMessageID4SessionTracking(boolean useMessageID4SessionTracking) {
		this.useMessageID4SessionTracking = useMessageID4SessionTracking;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#getTransactionTracking()
	 */
	public TransactionTracking getTransactionTracking() {
		return transactionTracking;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setTransactionTracking(com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties.TransactionTracking)
	 */
	public void setTransactionTracking(TransactionTracking transactionTracking) {
		// Stores the mode here first, then copies it down to the proxy. Because the proxy's own
		// setter does the same, the value reaches every level of a proxy chain.
		this.transactionTracking = transactionTracking;

		// setProxyDestination does not copy this value, so a proxy attached after this call keeps
		// its own mode until setTransactionTracking is called again.
		if(proxyProperties != null) {
			proxyProperties.setTransactionTracking(transactionTracking);
		}
	}

	// =============   SESSION TRACKING CONTROLS   ====

	/**
	 * <code>get/set</code>
	 * @return	The key that this listener will use to assign values to a session.	null means no session
	 */
	public String getDurableSessionKey() {
		return durableSessionKey;
	}

	/**
	 * <code>get/set</code>
	 * @param key	The key that this listener will use to assign values to a session.	null means no session
	 */
	public void setDurableSessionKey(String key) {
		this.durableSessionKey = key;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#getProxyDestination()
	 */
	public DestinationProperties getProxyDestination() {
		return proxyProperties;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setProxyDestination(com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties)
	 */
	public void setProxyDestination(DestinationProperties pd) {
		// A null argument fails the instanceof test, so pd.getClass() throws NullPointerException
		// instead of the IllegalArgumentException thrown for other destination kinds.
		if (!(pd instanceof MQDestinationProperties)) {
			throw new IllegalArgumentException(pd.getClass().getName());
		}

		this.proxyProperties = (MQDestinationProperties) pd;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#isRequestDestination()
	 */
	public boolean isRequestDestination() {
		return requestDestination;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setRequestDestination(boolean)
	 */
	public void setRequestDestination(boolean b) {
		requestDestination = b;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#getDestination()
	 */
	public String getDestination() {
		return destination;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#getConnectionDescription()
	 */
	public String getConnectionDescription() {
		// Builds the text from a localized resource, filling five placeholders in this fixed
		// order: host, port, channel, queue manager, connection mode. Null fields are passed
		// through unchanged.
		return ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQDestinationProperties.str.0", new String[]{host, port, channel, qManager, connectionMode});
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setDestination(java.lang.String)
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#getDestinationType()
	 */
	public String getDestinationType() {
		// Returns the XML string form of the enum. writeToParameters stores it under
		// "dest.destinationType", and setDestinationType turns it back into the enum on reload.
		return destinationType.xmlValue();
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setErrorMessage(java.lang.String)
	 */
	public void setErrorMessage(String error) {
		// The flag is raised even when the message is null, so isError can be true while
		// getErrorMessage returns null.
		this.error = true;
		this.errorMessage = error;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#isError()
	 */
	public boolean isError() {
		return error;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#getErrorMessage()
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#increaseMessageCount()
	 */
	public void increaseMessageCount() {
		// Clears the "none yet" marker before counting. Starting from -1, the first call gives 0
		// and then 1; starting from 5, a call gives 6.
		if(receivedMessageCount < 0) {
			receivedMessageCount = 0;
		}

		receivedMessageCount++;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setDestinationType(java.lang.String)
	 */
	public void setDestinationType(String destinationType) {
		// Converts the XML form back to the enum through JMSNode, so the string must be one that
		// getDestinationType produced.
		this.destinationType = JMSNode.DestinationType.getDestinationTypeByXML(destinationType);
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setDestinationTypeEnum(com.obvelor.lisa.jms.JMSNode.DestinationType)
	 */
	public void setDestinationTypeEnum(JMSNode.DestinationType destinationType) {
		this.destinationType = destinationType;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#getDestinationTypeEnum()
	 */
	public JMSNode.DestinationType getDestinationTypeEnum() {
		return destinationType;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#getReceivedMessageCount()
	 */
	public int getReceivedMessageCount() {
		return receivedMessageCount;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setReceivedMessageCount(int)
	 */
	public void setReceivedMessageCount(int receivedMessageCount) {
		this.receivedMessageCount = receivedMessageCount;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getHost() {
		return host;
	}

	/**
	 * <code>get/set</code>
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getPort() {
		return port;
	}

	/**
	 * <code>get/set</code>
	 * @param port
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * <code>get/set</code>
	 * @param channel
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getQManager() {
		return qManager;
	}

	/**
	 * <code>get/set</code>
	 * @param qManager
	 */
	public void setQManager(String qManager) {
		this.qManager = qManager;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getCCID() {
		return CCID;
	}

	/**
	 * <code>get/set</code>
	 * @param CCID
	 */
	public void setCCID(String CCID) {
		this.CCID = CCID;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getSecurityExit() {
		return securityExit;
	}

	/**
	 * <code>get/set</code>
	 * @param securityExit
	 */
	public void setSecurityExit(String securityExit) {
		this.securityExit = securityExit;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getSendExit() {
		return sendExit;
	}

	/**
	 * <code>get/set</code>
	 * @param sendExit
	 */
	public void setSendExit(String sendExit) {
		this.sendExit = sendExit;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getReceiveExit() {
		return receiveExit;
	}

	/**
	 * <code>get/set</code>
	 * @param receiveExit
	 */
	public void setReceiveExit(String receiveExit) {
		this.receiveExit = receiveExit;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getConnectionMode() {
		return connectionMode;
	}

	/**
	 * <code>get/set</code>
	 * @param connectionMode
	 */
	public void setConnectionMode(String connectionMode) {
		this.connectionMode = connectionMode;
	}

	/**
	 * <code>get/set</code>
	 * @return	ParameterList
	 */
	public ParameterList getEnvironmentProperties() {
		return environmentProperties;
	}

	/**
	 * <code>get/set</code>
	 * @param environmentProperties
	 */
	public void setEnvironmentProperties(ParameterList environmentProperties) {
		this.environmentProperties = environmentProperties;
	}

	/**
	 * <code>get/set</code>
	 * @return	ParameterList
	 */
	public ParameterList getExtMsgProperties() {
		return extMsgProperties;
	}

	/**
	 * <code>get/set</code>
	 * @param extMsgProperties
	 */
	public void setExtMsgProperties(ParameterList extMsgProperties) {
		this.extMsgProperties = extMsgProperties;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getTempQueueModel() {
		return tempQueueModel;
	}

	/**
	 * <code>get/set</code>
	 * @param tempQueueModel
	 */
	public void setTempQueueModel(String tempQueueModel) {
		this.tempQueueModel = tempQueueModel;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getOverrideQMan() {
		return overrideQMan;
	}

	/**
	 * <code>get/set</code>
	 * @param overrideQMan
	 */
	public void setOverrideQMan(String overrideQMan) {
		this.overrideQMan = overrideQMan;
	}

	/**
	 * <code>get/set</code>
	 * @return	boolean
	 */
	public boolean isUseCorrelationIDOnSubscribe() {
		return useCorrelationIDOnSubscribe;
	}

	/**
	 * <code>get/set</code>
	 * @param useCorrelationIDOnSubscribe
	 */
	public void setUseCorrelationIDOnSubscribe(boolean useCorrelationIDOnSubscribe) {
		this.useCorrelationIDOnSubscribe = useCorrelationIDOnSubscribe;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getUser() {
		return user;
	}

	/**
	 * <code>get/set</code>
	 * @param user
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * <code>get/set</code>
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * <code>get/set</code>
	 * @return	boolean
	 */
	public boolean isCreateProxyQueue() {
		return createProxyQueue;
	}

	/**
	 * <code>get/set</code>
	 * @param createProxyQueue
	 */
	public void setCreateProxyQueue(boolean createProxyQueue) {
		this.createProxyQueue = createProxyQueue;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#isArgumentsAll()
	 */
	public boolean isArgumentsAll() {
		return argumentsAll;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setArgumentsAll(boolean)
	 */
	public void setArgumentsAll(boolean argumentsAll) {
		this.argumentsAll = argumentsAll;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#isArgumentsProperties()
	 */
	public boolean isArgumentsProperties() {
		return argumentsProperties;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setArgumentsProperties(boolean)
	 */
	public void setArgumentsProperties(boolean argumentsProperties) {
		this.argumentsProperties = argumentsProperties;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#isArgumentsCorrelationId()
	 */
	public boolean isArgumentsCorrelationId() {
		return argumentsCorrelationId;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties#setArgumentsCorrelationId(boolean)
	 */
	public void setArgumentsCorrelationId(boolean argumentsCorrelationId) {
		this.argumentsCorrelationId = argumentsCorrelationId;
	}

	/**
	 * <code>get/set</code>
	 * @return	boolean
	 */
	public boolean isTemp() {
		return isTemp;
	}

	/**
	 * <code>get/set</code>
	 * @param isTemp
	 */
	public void setTemp(boolean isTemp) {
		this.isTemp = isTemp;
	}

	/**
	 * <code>get/set</code>
	 * @return	boolean
	 */
	public boolean isReplyToOverride() {
		return replyToOverride;
	}

	/**
	 * <code>get/set</code>
	 * @param b
	 */
	public void setReplyToOverride(boolean b) {
		this.replyToOverride = b;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getReplyToQueue() {
		return replyToQueue;
	}

	/**
	 * <code>get/set</code>
	 * @param q
	 */
	public void setReplyToQueue(String q) {
		this.replyToQueue = q;
	}

	/**
	 * <code>get/set</code>
	 * @return	String
	 */
	public String getReplyToQueueManager() {
		return replyToQueueManager;
	}

	/**
	 * <code>get/set</code>
	 * @param qMan
	 */
	public void setReplyToQueueManager(String qMan) {
		this.replyToQueueManager = qMan;
	}

	/**
	 * @return true, if channel type is topic
	 */
	public boolean isTopic() {
		// When the type is set, exactly one of isTopic and isQueue is true. When it is null, both
		// are false.
		return destinationType != null && destinationType.isTopic();
	}

	/**
	 * @return true, if channel type is queue
	 */
	public boolean isQueue() {
		return destinationType != null && !destinationType.isTopic();
	}

	/**
	 * @return	true, if in JMS mode
	 */
	private boolean isJmsMode() {
		// The constant is the receiver, so a null connectionMode gives false instead of throwing.
		return JMSNode.MQ_JMS_MODE.equals(connectionMode);
	}

	/**
	 * <code>get/set</code>
	 * @return	boolean
	 */
	public boolean isDisregardReplyTo() {
		return disregardReplyTo;
	}

	/**
	 * <code>get/set</code>
	 * @param b
	 */
	public void setDisregardReplyTo(boolean b) {
		this.disregardReplyTo = b;
	}

	/*
	 * ===================================================================
	 * HELPER METHODS
	 */

	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Shows only the destination name, which is null until set.
		return getDestination();
	}

	/**
	 * Compares the connection settings, treating nulls as equal to each other.
	 * @param thatDest	DestinationProperties
	 * @return		true, if both destinations use the same server
	 */
	public boolean isSameServer(DestinationProperties thatDest) {
		// A null argument also fails instanceof, so it gives false. Only channel, connection mode,
		// host, port and queue manager are compared; credentials, exits, CCID and the destination
		// name do not affect the result.
		if (!(thatDest instanceof MQDestinationProperties)) {
			return false;
		}

		MQDestinationProperties that = (MQDestinationProperties) thatDest;

		// Each test has the same null rule: two nulls count as equal, and null against non-null
		// counts as different.
		if (channel != null ? !channel.equals(that.channel) : that.channel != null) {
			return false;
		}
		if (connectionMode != null ? !connectionMode.equals(that.connectionMode) : that.connectionMode != null) {
			return false;
		}
		if (host != null ? !host.equals(that.host) : that.host != null) {
			return false;
		}
		if (port != null ? !port.equals(that.port) : that.port != null) {
			return false;
		}
		if (qManager != null ? !qManager.equals(that.qManager) : that.qManager != null) {
			return false;
		}

		return true;
	}

	/**
	 * @param o		Object
	 * @return		true, if is the same destination type
	 */
	public boolean isSameDestinationType(Object o) {
		// In JMS mode a javax.jms Topic matches only a topic-type destination and a Queue only a
		// queue-type one. An object that is neither, or a null destination type, gives false.
		if (isJmsMode()) {
			boolean isTopic = o instanceof Topic;
			boolean isQueue = o instanceof Queue;

			return (isTopic && isTopic()) || (isQueue && isQueue());
		}

		// outside JMS mode the type is not checked
		return true;
	}

	/**
	 * <code>initialize</code> used to init from Exported or Saved Explicit parameters
	 * @param pl ParameterList
	 */
	public void initialize(ParameterList pl) {
		// Every plain setting is overwritten from its key. Flags go through Boolean.valueOf, which
		// gives true only for "true" in any letter case and false for any other text or null.
		// Session-tracking flags, transactionTracking, durableSessionKey, createProxyQueue and the
		// runtime counters are not read here, because writeToParameters does not emit them.
		setCCID(pl.getParameterValue("dest.ccid"));
		setChannel(pl.getParameterValue("dest.channel"));
		setConnectionMode(pl.getParameterValue("dest.connectionMode"));
		setDestination(pl.getParameterValue("dest.destination"));
		setDestinationType(pl.getParameterValue("dest.destinationType"));
		setHost(pl.getParameterValue("dest.host"));
		setOverrideQMan(pl.getParameterValue("dest.overrideQueueManager"));
		setPassword(pl.getParameterValue("dest.password"));

		setPort(pl.getParameterValue("dest.port"));
		setQManager(pl.getParameterValue("dest.queueManager"));
		setReceiveExit(pl.getParameterValue("dest.receiveExit"));
		setSecurityExit(pl.getParameterValue("dest.securityExit"));
		setSendExit(pl.getParameterValue("dest.sendExit"));
		setTempQueueModel(pl.getParameterValue("dest.tempQueueModel"));

		setTemp(Boolean.valueOf(pl.getParameterValue("dest.isTemp")));
		setUser(pl.getParameterValue("dest.user"));

		setRequestDestination(Boolean.valueOf(pl.getParameterValue("dest.requestDestination")));
		setUseCorrelationIDOnSubscribe(Boolean.valueOf(pl.getParameterValue("dest.useCorrelationID")));

		setArgumentsAll(Boolean.valueOf(pl.getParameterValue("dest.argumentsAll")));
		setArgumentsProperties(Boolean.valueOf(pl.getParameterValue("dest.argumentsProperties")));
		setArgumentsCorrelationId(Boolean.valueOf(pl.getParameterValue("dest.argumentsCorrelationId")));

		// The reply-to keys use the "msg." prefix, unlike the "dest." settings, and must match the
		// names in writeToParameters.
		setReplyToQueue(pl.getParameterValue("msg.replyToQueueName"));
		setReplyToQueueManager(pl.getParameterValue("msg.replyToQueueManagerName"));
		// The override is inferred rather than read. A list that carries a reply-to queue name
		// turns it on, and one without that key turns it off.
		setReplyToOverride(getReplyToQueue() != null);

		// This key has no "dest." prefix; writeToParameters writes it under the same bare name.
		setDisregardReplyTo(Boolean.valueOf(pl.getParameterValue("disregardReplyTo")));

		// Scans every entry, including the "dest.*" ones already consumed above; only the two
		// prefixed families are collected. Existing lists are added to, not replaced, so a second
		// call keeps entries from earlier calls.
		for (Parameter p : pl) {
			if (p.getKey().startsWith("mq.dest.env.")) {
				if(environmentProperties == null) {
					environmentProperties = new ParameterList();
				}

				// Stores the entry under the key with its prefix removed, for example
				// "mq.dest.env.X" becomes "X". writeToParameters adds the prefix back.
				environmentProperties.put(p.getKey().substring("mq.dest.env.".length()), p.getValue());
			}
			else if(p.getKey().startsWith("mq.dest.msgprop.")) {
				if(extMsgProperties == null) {
					extMsgProperties = new ParameterList();
				}
				// Same stripping for message properties: "mq.dest.msgprop.Y" is stored as "Y".
				extMsgProperties.put(p.getKey().substring("mq.dest.msgprop.".length()), p.getValue());
			}
		}
	}

	/**
	 * Writes these properties into the given parameter list.
	 * @param pl
	 */
	public void writeToParameters(ParameterList pl) {
		// Key names here must stay identical to those read by initialize(ParameterList); a new
		// field needs an entry in both methods to survive a save and load. String values are added
		// even when null.
		pl.addParameter(new Parameter("dest.ccid", getCCID()));
		pl.addParameter(new Parameter("dest.channel", getChannel()));
		pl.addParameter(new Parameter("dest.connectionMode", getConnectionMode()));
		pl.addParameter(new Parameter("dest.destination", getDestination()));
		pl.addParameter(new Parameter("dest.destinationType", getDestinationType()));
		pl.addParameter(new Parameter("dest.host", getHost()));
		pl.addParameter(new Parameter("dest.overrideQueueManager", getOverrideQMan()));
		pl.addParameter(new Parameter("dest.password", getPassword()));

		pl.addParameter(new Parameter("dest.port", getPort()));
		pl.addParameter(new Parameter("dest.queueManager", getQManager()));
		pl.addParameter(new Parameter("dest.receiveExit", getReceiveExit()));
		pl.addParameter(new Parameter("dest.securityExit", getSecurityExit()));
		pl.addParameter(new Parameter("dest.sendExit", getSendExit()));
		pl.addParameter(new Parameter("dest.tempQueueModel", getTempQueueModel()));

		// Flags are written as "true" or "false" text and tagged with Boolean.class, which
		// Boolean.valueOf reads back unchanged on reload.
		pl.addParameter(new Parameter("dest.isTemp", Boolean.toString(isTemp()), Boolean.class));
		pl.addParameter(new Parameter("dest.user", getUser()));
		pl.addParameter(new Parameter("dest.requestDestination", Boolean.toString(isRequestDestination()), Boolean.class));
		pl.addParameter(new Parameter("dest.useCorrelationID", Boolean.toString(isUseCorrelationIDOnSubscribe()), Boolean.class));

		pl.addParameter(new Parameter("dest.argumentsAll", Boolean.toString(isArgumentsAll()), Boolean.class));
		pl.addParameter(new Parameter("dest.argumentsProperties", Boolean.toString(isArgumentsProperties()), Boolean.class));
		pl.addParameter(new Parameter("dest.argumentsCorrelationId", Boolean.toString(isArgumentsCorrelationId()), Boolean.class));

		// With the override off, neither reply-to key is written, so on reload initialize sees no
		// queue name and leaves the override off.
		if (isReplyToOverride()) {
			pl.addParameter(new Parameter("msg.replyToQueueName", getReplyToQueue()));
			pl.addParameter(new Parameter("msg.replyToQueueManagerName", getReplyToQueueManager()));
		}

		// Reads the field directly rather than through the getter; the result is the same, and the
		// key name matches the bare "disregardReplyTo" read by initialize.
		pl.addParameter(new Parameter("disregardReplyTo", Boolean.toString(disregardReplyTo), Boolean.class));

		if (environmentProperties != null) {
			for (Parameter p : environmentProperties) {
				// Uses the three-argument Parameter form so each entry keeps its own name, while
				// its key gets back the "mq.dest.env." prefix that initialize strips.
				pl.addParameter(new Parameter(p.getName(), "mq.dest.env." + p.getKey() + "", p.getValue()));
			}
		}

		if(extMsgProperties != null) {
			for (Parameter p : extMsgProperties) {
				// Same re-prefixing for message properties, under "mq.dest.msgprop.".
				pl.addParameter(new Parameter(p.getName(), "mq.dest.msgprop." + p.getKey() + "", p.getValue()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void initialize(Element element) {
		// There are two branches that appear under this element -->> parameters, proxy
		Element destElement = XMLUtils.findChildElement(element, TAG);
		// When the element holds no MQDestination child, every field keeps its current value.
		if (destElement == null) return;  // was not an MQ destination

		// A missing Parameters child is tolerated; only the proxy part, if any, is then loaded.
		Element paramElement = XMLUtils.findChildElement(destElement, TAG_PARAMETERS);
		if (paramElement != null) {
			ParameterList pl = new ParameterList();
			pl.initialize(paramElement);
			// Delegates to the ParameterList form, so XML loading follows exactly the same key
			// rules as parameter loading.
			initialize(pl);
		}

		Element proxyElement = XMLUtils.findChildElement(destElement, TAG_PROXY);
		if (proxyElement != null) {
			// Builds a fresh proxy and lets it look for its own MQDestination child inside the
			// Proxy element, matching the nesting that writeXML produces.
			proxyProperties = new MQDestinationProperties();
			proxyProperties.initialize(proxyElement);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeXML(PrintWriter ps) {
		// Writes MQDestination > Parameters > list, then optionally MQDestination > Proxy >
		// MQDestination ..., which is the shape initialize(Element) expects.
		XMLUtils.streamOpenTag(ps, TAG);

		XMLUtils.streamOpenTag(ps, TAG_PARAMETERS);

		ParameterList pl = new ParameterList();
		// All settings pass through writeToParameters, so fields it skips are not saved to XML
		// either.
		writeToParameters(pl);
		pl.writeXML(ps, 0);

		XMLUtils.streamCloseTag(ps, TAG_PARAMETERS);


		// The proxy is written only when set, and its own writeXML call repeats this layout one
		// level deeper for each link in the proxy chain.
		if (proxyProperties != null) {
			XMLUtils.streamOpenTag(ps, TAG_PROXY);
			
			proxyProperties.writeXML(ps);
			
			XMLUtils.streamCloseTag(ps, TAG_PROXY);
		}

		XMLUtils.streamCloseTag(ps, TAG);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// Comparing with getClass, not instanceof, means a subclass instance never equals a plain
		// one.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		// Every field takes part, including runtime state such as receivedMessageCount, error and
		// errorMessage. Two destinations with identical settings stop being equal once one of them
		// counts a message. The proxy is not compared.
		MQDestinationProperties that = (MQDestinationProperties) o;

		if (argumentsAll != that.argumentsAll) return false;
		if (argumentsCorrelationId != that.argumentsCorrelationId) return false;
		if (argumentsProperties != that.argumentsProperties) return false;
		if (createProxyQueue != that.createProxyQueue) return false;
		if (error != that.error) return false;
		if (isTemp != that.isTemp) return false;
		if (receivedMessageCount != that.receivedMessageCount) return false;
		if (replyToOverride != that.replyToOverride) return false;
		if (requestDestination != that.requestDestination) return false;
		if (useCorrelationID4SessionTracking != that.useCorrelationID4SessionTracking) return false;
		if (useCorrelationIDOnSubscribe != that.useCorrelationIDOnSubscribe) return false;
		if (useMessageID4SessionTracking != that.useMessageID4SessionTracking) return false;
		if (CCID != null ? !CCID.equals(that.CCID) : that.CCID != null) return false;
		if (channel != null ? !channel.equals(that.channel) : that.channel != null) return false;
		if (connectionMode != null ? !connectionMode.equals(that.connectionMode) : that.connectionMode != null) return false;
		if (destination != null ? !destination.equals(that.destination) : that.destination != null) return false;
		// The destination type is an enum, so identity comparison is enough here.
		if (destinationType != null ? destinationType != that.destinationType : that.destinationType != null) return false;
		if (durableSessionKey != null ? !durableSessionKey.equals(that.durableSessionKey) : that.durableSessionKey != null) return false;
		if (environmentProperties != null ? !environmentProperties.equals(that.environmentProperties) : that.environmentProperties != null) return false;
		if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null) return false;
		if (extMsgProperties != null ? !extMsgProperties.equals(that.extMsgProperties) : that.extMsgProperties != null) return false;
		if (host != null ? !host.equals(that.host) : that.host != null) return false;
		if (overrideQMan != null ? !overrideQMan.equals(that.overrideQMan) : that.overrideQMan != null) return false;
		if (password != null ? !password.equals(that.password) : that.password != null) return false;
		if (port != null ? !port.equals(that.port) : that.port != null) return false;
		if (qManager != null ? !qManager.equals(that.qManager) : that.qManager != null) return false;
		if (receiveExit != null ? !receiveExit.equals(that.receiveExit) : that.receiveExit != null) return false;
		if (replyToQueue != null ? !replyToQueue.equals(that.replyToQueue) : that.replyToQueue != null) return false;
		if (replyToQueueManager != null ? !replyToQueueManager.equals(that.replyToQueueManager) : that.replyToQueueManager != null) return false;
		if (disregardReplyTo != that.disregardReplyTo) return false;
		if (securityExit != null ? !securityExit.equals(that.securityExit) : that.securityExit != null) return false;
		if (sendExit != null ? !sendExit.equals(that.sendExit) : that.sendExit != null) return false;
		if (tempQueueModel != null ? !tempQueueModel.equals(that.tempQueueModel) : that.tempQueueModel != null) return false;
		if (transactionTracking != that.transactionTracking) return false;
		if (user != null ? !user.equals(that.user) : that.user != null) return false;

		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// XORs the same fields that equals compares, so equal objects get equal hashes. The proxy
		// is left out, as it is in equals.
		int result = host != null ? host.hashCode() : 0;
		result ^= port != null ? port.hashCode() : 0;
		result ^= channel != null ? channel.hashCode() : 0;
		result ^= qManager != null ? qManager.hashCode() : 0;
		result ^= CCID != null ? CCID.hashCode() : 0;
		result ^= securityExit != null ? securityExit.hashCode() : 0;
		result ^= sendExit != null ? sendExit.hashCode() : 0;
		result ^= receiveExit != null ? receiveExit.hashCode() : 0;
		result ^= connectionMode != null ? connectionMode.hashCode() : 0;
		result ^= environmentProperties != null ? environmentProperties.hashCode() : 0;
		result ^= extMsgProperties != null ? extMsgProperties.hashCode() : 0;
		result ^= tempQueueModel != null ? tempQueueModel.hashCode() : 0;
		// Each true flag contributes 1, so any even number of true flags cancels to 0. For
		// example, isTemp and requestDestination both true give the same hash as both false.
		result ^= isTemp ?1:0;
		result ^= overrideQMan != null ? overrideQMan.hashCode() : 0;
		result ^= useCorrelationIDOnSubscribe ?1:0;
		result ^= user != null ? user.hashCode() : 0;
		result ^= password != null ? password.hashCode() : 0;
		result ^= destination != null ? destination.hashCode() : 0;
		result ^= requestDestination ?1:0;
		result ^= destinationType != null ? destinationType.hashCode() : 0;
		// The count goes in unmasked; its -1 starting value flips every bit of the running result.
		result ^= receivedMessageCount;
		result ^= error ? 1:0;
		result ^= errorMessage != null ? errorMessage.hashCode() : 0;
		result ^= createProxyQueue ? 1:0;
		result ^= durableSessionKey != null ? durableSessionKey.hashCode() : 0;
		result ^= useCorrelationID4SessionTracking ? 1:0;
		result ^= useMessageID4SessionTracking ? 1:0;
		result ^= transactionTracking != null ? transactionTracking.hashCode() : 0;
		result ^= replyToOverride ? 1:0;
		result ^= replyToQueue != null ? replyToQueue.hashCode() : 0;
		result ^= replyToQueueManager != null ? replyToQueueManager.hashCode() : 0;
		result ^= disregardReplyTo ? 1:0;
		result ^= argumentsAll ?1:0;
		result ^= argumentsProperties ?1:0;
		result ^= argumentsCorrelationId ?1:0;

		return result;
	}
}
