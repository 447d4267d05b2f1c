/*
 * Runs Oracle AQ enqueue and dequeue for a test step whose payloads are JPub-generated classes.
 * The PUBLISHER flag picks the publish or subscribe settings throughout. prepare() builds a
 * connection, then a session, then the payload classes, then the queue, the converter, the dequeue
 * options, the payload and the message properties. sendReceive() then enqueues, dequeues once, or
 * starts an async listener. When the step keeps references, the connection, session and queue sit
 * in test state inside NotSerializableStateWrapper and are reused. clearSessionState(), close()
 * and destroy() close them queue first, then session, then connection.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.AQ.AQDequeueOption;
import oracle.AQ.AQEnqueueOption;
import oracle.AQ.AQException;
import oracle.AQ.AQMessage;
import oracle.AQ.AQMessageProperty;
import oracle.AQ.AQQueue;
import oracle.AQ.AQSession;
import oracle.sql.ORADataFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleAqJPubEngine extends JMSEngine {

	private static Log logger = LogFactory.getLog(OracleAqJPubEngine.class);

	/**
	 * Test-state flag read in sendReceive() and passed to the async listener; it defaults to false
	 * when unset.
	 */
	public static final String MAGICPROP_ORACLE_AQ_ASYNC_CONTINUOUSDEQUEUE = "lisa.esb.oracle.aq.async.continuousdequeue";
	/**
	 * Filled by the get methods below. With keep-ref on, these may be the same objects another
	 * engine stored under the same state keys.
	 */
	private Connection connection;
	private AQSession session;
	private AQQueue queue;


	/**
	 * Loaded only on the subscriber side, in getQueue(). getDataConverter() gets its factory from
	 * this class.
	 */
	private Class payloadClass;
	private ORADataFactory dataConverter;
	private AQDequeueOption options;
	private AsyncOracleAqQueueListener listener;
	/**
	 * Built once in prepare() and enqueued again on every publisher sendReceive().
	 */
	private Object aqPayload;
	private AQMessageProperty aqProps;

	public OracleAqJPubEngine() {
	}

	protected String describeConnection() {
		OracleAqJmsStep onode = (OracleAqJmsStep) n;
		// Each value is parsed twice, so a property reference produced by the first substitution
		// is expanded as well.
		return ts.parseInState(ts.parseInState(onode.getUser())) + "@"
				+ ts.parseInState(ts.parseInState(onode.getOracleAqJmsUrl()));
	}

	protected String describePublishDestination() {
		OracleAqJmsStep onode = (OracleAqJmsStep) n;
		// Prefers the open queue's owner.name. If no queue is open yet, or the lookup throws, it
		// falls back to the configured schema.destination.
		if (queue != null) {
			try {
				return queue.getOwner() + "." + queue.getName();
			} catch (AQException e) {
				// ignore
			}
		}
		return ts.parseInState(onode.getPublishDestinationSchema()) + "."
			+ ts.parseInState(onode.getPublishDestination());
	}

	protected String describeSubscribeDestination() {
		OracleAqJmsStep onode = (OracleAqJmsStep) n;
		if (queue != null) {
			try {
				return queue.getOwner() + "." + queue.getName();
			} catch (AQException e) {
				// ignore
			}
		}
		return ts.parseInState(onode.getSubscribeDestinationSchema()) + "."
			+ ts.parseInState(onode.getSubscribeDestination());
	}


	/**
	 * The order matters: getSession() reads the connection field, and getQueue() needs the
	 * session. It also needs any generated payload class before loading it. The converter needs
	 * the class that getQueue() loads.
	 */
	public void prepare() throws Exception {
		getConnection();
		getSession();
		prepareJPubClasses();
		getQueue();
		getDataConverter();
		getDequeueOptions();
		aqPayload = createMessage();
		aqProps = createMessageProperties();
	}

	protected void prepareJPubClasses() throws Exception {
		OracleAqJPubStep onode = (OracleAqJPubStep) n;
		String queueSchema, queueName, className;
		if (PUBLISHER) {
			queueSchema = ts.parseInState(onode.getPublishDestinationSchema());
			queueName = ts.parseInState(onode.getPublishDestination());
			className = ts.parseInState(onode.getPublishPayloadClass());
		}
		else {
			queueSchema = ts.parseInState(onode.getSubscribeDestinationSchema());
			queueName = ts.parseInState(onode.getSubscribeDestination());
			className = ts.parseInState(onode.getSubscribePayloadClass());
		}

		// nothing to generate when the named class can already be loaded
		if (!StrUtil.isEmpty(className) && this.checkClass(className, queueSchema, queueName)) {
			return;
		}

		// The queue's payload type is looked up over a live session, so a connection must exist
		// before getSession() runs.
		getConnection();
		AQSession session = getSession();
		String typeSchemaName = OracleUtilities.getAqQueueType(session, queueSchema, queueName);
		if (StrUtil.isEmpty(className)) {
			if (logger.isDebugEnabled()) {
				logger.debug("No JPub class name given, generating one.");
			}
			// The generated name is written back to the step, so getQueue() later loads the class
			// by that name.
			className = JPubUtilities.generateClassName(queueSchema, queueName, typeSchemaName);
			if (PUBLISHER) {
				onode.setPublishPayloadClass(className);
			}
			else {
				onode.setSubscribePayloadClass(className);
			}
			// If the generated name already loads, generation is skipped.
			if (this.checkClass(className, queueSchema, queueName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Default JPub class already exists: " + className);
				}
				return;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.info("The payload type for queue " + queueSchema + "." + queueName + " is "
				+ typeSchemaName);
		}
		// Generates classes for the queue's payload type under className, using the step's URL and
		// credentials.
		JPubUtilities.generateJPubClasses(ts.parseInState(onode.getOracleAqJmsUrl()), ts
			.parseInState(onode.getUser()), ts.parseInState(onode.getPassword()), typeSchemaName,
			className);
	}

	private boolean checkClass(String className, String queueSchema, String queueName) {
		try {
			// Loads without running static initialisers; only a ClassNotFoundException makes it
			// return false.
			Class.forName(className, false, Environment.getClassLoader());
			return true;
		}
		catch (ClassNotFoundException ex) {
			logger.warn("Could not find JPub class " + className + ", generating for queue "
				+ queueSchema + "." + queueName);
			return false;
		}
	}


	protected Connection getConnection() throws SQLException, ClassNotFoundException {
		OracleAqJPubStep onode = (OracleAqJPubStep) n;
		String key = getConnectionKey();
		// Reuses a wrapped connection from test state. A missing entry, or one of another type,
		// leaves the field as it was. A new connection is created only if the field is still null.
		if (onode.isKeepRef(null)) {
			Object o = ts.getStateObject(key);
			if (o instanceof NotSerializableStateWrapper) {
				connection = (Connection) ((NotSerializableStateWrapper) o).getObject();
			}
		}

		if (connection == null) {
			connection = OracleUtilities
				.createJdbcConnection(ts.parseInState(ts.parseInState(onode.getOracleAqJmsUrl())),
					ts.parseInState(ts.parseInState(onode.getOracleAqJmsDriver())), ts
						.parseInState(ts.parseInState(onode.getUser())), ts
						.parseInState(ts.parseInState(onode.getPassword())));
			if (onode.isKeepRef(null)) {
				ts.setStateObject(key, new NotSerializableStateWrapper(connection));
			}
		}
		return connection;
	}

	protected AQSession getSession() throws AQException, ClassNotFoundException {
		String key = getSessionKey();
		if (n.isKeepRef(null)) {
			Object o = ts.getStateObject(key);
			if (o instanceof NotSerializableStateWrapper) {
				session = (AQSession) ((NotSerializableStateWrapper) o).getObject();
			}
		}

		if (session == null) {
			// Uses the connection field, so getConnection() must have run first.
			session = OracleUtilities.createAqSession(connection);
			if (n.isKeepRef(null)) {
				ts.setStateObject(key, new NotSerializableStateWrapper(session));
			}
		}
		return session;
	}

	protected AQQueue getQueue() throws AQException, ClassNotFoundException {
		OracleAqJPubStep onode = (OracleAqJPubStep) n;
		String key = getQueueKey();
		if (onode.isKeepRef(null)) {
			Object o = ts.getStateObject(key);
			if (o instanceof NotSerializableStateWrapper) {
				queue = (AQQueue) ((NotSerializableStateWrapper) o).getObject();
			}
		}

		// When a cached queue is reused, this branch is skipped; the subscriber's payload class is
		// still loaded below.
		if (queue == null) {
			if (PUBLISHER) {
				queue = session.getQueue(ts.parseInState(onode.getPublishDestinationSchema()),
					ts.parseInState(onode.getPublishDestination()));
			}
			else {
				queue = session.getQueue(ts.parseInState(onode.getSubscribeDestinationSchema()),
					ts.parseInState(onode.getSubscribeDestination()));
			}

			if (onode.isKeepRef(null)) {
				ts.setStateObject(key, new NotSerializableStateWrapper(queue));
			}
		}
		// Initialised on load, because getDataConverter() invokes a static method on it. This
		// throws if the subscribe payload class name cannot be found.
		if (!PUBLISHER && payloadClass == null) {
			payloadClass = Class.forName(ts.parseInState(onode.getSubscribePayloadClass()),
				true, Environment.getClassLoader());
		}
		return queue;
	}

	/**
	 * @return Returns the dataConverter.
	 */
	public ORADataFactory getDataConverter() {
		// The publisher never builds a converter, so this returns null on that side.
		if (PUBLISHER) {
			return dataConverter;
		}

		if (dataConverter == null && payloadClass != null) {
			try {
				// Calls the payload class's static no-argument getORADataFactory(). Any failure is
				// logged and leaves the converter null, and sendReceive() then uses the plain
				// dequeue.
				dataConverter = (ORADataFactory) payloadClass.getMethod("getORADataFactory",
					new Class[0]).invoke(payloadClass, new Object[0]);
			}
			catch (Exception ex) {
				logger.error("Unable to get ORADataFactory from " + payloadClass.getName()
					+ ".getORADataFactory(): " + ex.getMessage(), ex);
				dataConverter = null;
			}
		}
		return dataConverter;
	}

	protected AQDequeueOption getDequeueOptions() throws AQException {
		if (PUBLISHER) {
			return options;
		}

		// Built once and reused. Each empty setting leaves the AQ default in place.
		if (options == null) {
			OracleAqJPubStep onode = (OracleAqJPubStep) n;
			options = new AQDequeueOption();

			String consumerName = ts.parseInState(onode.getSubscribeConsumerName());
			if (!StrUtil.isEmpty(consumerName)) {
				options.setConsumerName(consumerName);
			}
			String correlation = ts.parseInState(onode.getSubscribeCorrelation());
			if (!StrUtil.isEmpty(correlation)) {
				options.setCorrelation(correlation);
			}
			String messageId = ts.parseInState(onode.getSubscribeMessageId());
			if (!StrUtil.isEmpty(messageId)) {
				// The id string becomes bytes in the platform default charset.
				options.setMessageId(messageId.getBytes());
			}
			String selectorQuery = ts.parseInState(onode.getSelectorQuery());
			if (!StrUtil.isEmpty(selectorQuery)) {
				options.setCondition(selectorQuery);
			}
			if (onode.isSubscribeBrowse()) {
				// browse mode
				options.setDequeueMode(1);
			}

			int wait = onode.getSubscribeWaitInt(ts);
			// A zero or negative wait leaves the default wait time.
			if (wait > 0) {
				options.setWaitTime(wait);
			}
		}

		return options;
	}

	private String getBaseSessionKey() {
		// Example: if the base key is K, the three state keys are K.connection, K.session and
		// K.queue. Publisher and subscriber engines therefore keep separate cached objects.
		return PUBLISHER ? getPublisherSessionKey() : getSubscriberSessionKey();
	}

	private String getConnectionKey() {
		return getBaseSessionKey() + ".connection";
	}

	private String getSessionKey() {
		return getBaseSessionKey() + ".session";
	}

	private String getQueueKey() {
		return getBaseSessionKey() + ".queue";
	}

	protected Object createMessage() throws LisaException {
		OracleAqJPubStep onode = (OracleAqJPubStep) n;
		return onode.executeConstructMessageCall(ts);
	}

	public Object sendReceive() throws Exception {
		OracleAqJPubStep onode = (OracleAqJPubStep) n;

		if (PUBLISHER) {
			// A fresh message is made each call. It carries the shared properties and payload and
			// is enqueued with default options, and null is returned.
			AQMessage message = queue.createMessage();
			message.setMessageProperty(aqProps);
			message.getObjectPayload().setPayloadData(aqPayload);
			AQEnqueueOption options = new AQEnqueueOption();
			queue.enqueue(options, message);
			return null;
		}

		if (onode.isAsyncReceiver()) {
			// The lock keeps listener creation in step with destroy(), which swaps the listener
			// out under the same monitor. This path returns null at once, because messages arrive
			// through the listener.
			synchronized (this) {
				AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ts);
				setAsyncQueueWR(aqc.instanceAsyncOracleAqQueueWrapper(onode.getAsyncPropKey(), ts,
					this));
				listener = new AsyncOracleAqQueueListener(this,
					(AsyncOracleAqQueueWrapper) getAsyncQueueWR(), ts.getStateBoolean(
						MAGICPROP_ORACLE_AQ_ASYNC_CONTINUOUSDEQUEUE, false));
				listener.start();
			}
		}
		else {
			// just do a receive
			AQMessage message;
			if (dataConverter != null) {
				// The cast reaches the dequeue overload that takes an ORADataFactory, so the
				// payload is built as the JPub type.
				message = ((oracle.AQ.AQOracleQueue) queue).dequeue(getDequeueOptions(), dataConverter);
			}
			else {
				message = queue.dequeue(getDequeueOptions());
			}
			return message;
		}
		return null;
	}

	private AQMessageProperty createMessageProperties() throws AQException {
		OracleAqJPubStep onode = (OracleAqJPubStep) n;
		final AQMessageProperty props = new AQMessageProperty();

		String correlation = ts.parseInState(onode.getPublishCorrelation());
		if (!StrUtil.isEmpty(correlation)) {
			props.setCorrelation(correlation);
		}
		return props;
	}

	/**
	 * Acts only when keep-ref is on. It closes the state-held objects in the reverse of creation
	 * order and removes their keys. Only a SQLException from the connection close is ignored, and
	 * the engine's own fields are left set.
	 */
	public void clearSessionState() {
		String key = getQueueKey();
		if (n.isKeepRef(null)) {
			Object o = ts.getStateObject(key);
			if (o instanceof NotSerializableStateWrapper) {
				((AQQueue) ((NotSerializableStateWrapper) o).getObject()).close();
				ts.removeState(key);
			}
		}

		key = getSessionKey();
		if (n.isKeepRef(null)) {
			Object o = ts.getStateObject(key);
			if (o instanceof NotSerializableStateWrapper) {
				((AQSession) ((NotSerializableStateWrapper) o).getObject()).close();
				ts.removeState(key);
			}
		}

		key = getConnectionKey();
		if (n.isKeepRef(null)) {
			Object o = ts.getStateObject(key);
			if (o instanceof NotSerializableStateWrapper) {
				try {
					((Connection) ((NotSerializableStateWrapper) o).getObject()).close();
				}
				catch (SQLException e) {
					// ignore
				}
				ts.removeState(key);
			}
		}
	}

	public synchronized void close() throws Exception {
		// With keep-ref on, everything stays open for reuse. An async subscriber also stays open
		// for its listener until destroy().
		if (n.isKeepRef(null)) {
			return;
		}
		if (PUBLISHER || !n.isAsyncReceiver()) {
			doClose();
		}
	}

	public void destroy() {
		AsyncOracleAqQueueListener l;
		synchronized (this) {
			// The listener is taken and cleared under the lock but stopped outside it, so the
			// monitor is not held while it stops.
			l = listener;
			listener = null;
		}

		if (l != null) {
			l.stop();
		}

		synchronized (this) {
			try {
				// Closes when the engine is marked dirty or keep-ref is off. Any error is logged
				// at debug level and swallowed.
				if (dirtyEngine || !n.isKeepRef(null)) {
					doClose();
				}
			}
			catch (Exception ex) {
				cat.debug("Oracle AQ/JPub " + this.instanceName
					+ " Engine is exploding on destroy()...", ex);
			}
		}
	}

	/**
	 * Each object is nulled and its state key removed, so the next get call creates a fresh one
	 * instead of reusing a closed one.
	 */
	private void doClose() throws SQLException {
		if (queue != null) {
			queue.close();
			queue = null;
			ts.removeState(getQueueKey());
		}

		if (session != null) {
			session.close();
			session = null;
			ts.removeState(getSessionKey());
		}

		if (connection != null) {
			connection.close();
			connection = null;
			ts.removeState(getConnectionKey());
		}
	}

}
