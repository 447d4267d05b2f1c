/*
 * Sends a JMS message to a topic and/or waits for one on a topic, keeping its sessions, producer,
 * connection and JNDI lookups in the ts state so later runs can reuse them. prepare() must run
 * first: it resolves the session, topic, producer or consumer and the outgoing message, choosing
 * the publish or subscribe side by PUBLISHER. exec() then publishes the prepared message and, when
 * a subscribe topic exists, either blocks on receive or registers onMessage for asynchronous
 * delivery. close() releases per-run objects, while destroy() releases shared ones unless they are
 * kept in state. When dirtyEngine is set after a failure, destroy() releases everything.
 */
package com.obvelor.lisa.jms;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.StrUtil;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * topic implementation of JMSengine
 */

public class JMSTopicEngine extends JMSEngine implements MessageListener {

	protected Session pubSession = null; // these are used when ONLY sending
	protected Session subSession = null; // these are used when ONLY receiving
	/**
	 * Publish topic resolved by prepare() on the publishing side; when set, it wins over the
	 * producer's own destination in the describe and get methods.
	 */
	protected Topic top = null;
	protected javax.jms.MessageProducer tMessageProducer = null;
	/**
	 * Subscribe topic (possibly temporary). exec() waits for a response only when this is
	 * non-null.
	 */
	protected Topic respTopic = null;
	protected MessageConsumer tMessageConsumer = null;
	/**
	 * Set by getSession(), either from the connection stored beside a cached session or by
	 * setUpConnectionFactory(); destroy() closes it.
	 */
	protected Connection connection = null;

	private static final int MESSAGE_LIFESPAN = 1800000;

	protected ConnectionFactory cf = null;

	/**
	 * Built once in prepare() and resent on every exec(); only the reply-to header may change per
	 * send.
	 */
	protected Message m;
	/**
	 * Result of the last synchronous receive; it stays null after a timeout or in asynchronous
	 * mode.
	 */
	protected Message respMess = null;

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#describeConnection()
	 */
	protected String describeConnection() {
		// The JNDI server URL and connection factory name are joined with "/" before
		// ts.parseInState resolves them.
		return ts.parseInState(n.getJndiServerURL() + "/"
				+ n.getConnectionFactoryName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#describePublishDestination()
	 */
	protected synchronized String describePublishDestination() {
		// Falls back in order: the resolved topic, then the producer's destination, then a Topic
		// held in state, then the resolved configured name. Each JMSException is ignored so a name
		// is still produced.
		if (top != null) {
			try {
				return top.getTopicName();
			} catch (JMSException ex) {
			}
		}
		if (tMessageProducer != null) {
			try {
				Destination dest = tMessageProducer.getDestination();
				if (dest instanceof Topic) {
					return ((Topic) dest).getTopicName();
				}
			} catch (JMSException ex) {
			}
		}

		String dest = n.getPublishDestination();
		try {
			Topic topic = this.checkState4DestinationObject(dest);
			if (topic != null) {
				return topic.getTopicName();
			}
		} catch (TestRunException trex) {
			// fall back to the configured name
		} catch (JMSException e) {
			// fall back to the configured name
		}
		return ts.parseInState(dest);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#describeSubscribeDestination()
	 */
	protected synchronized String describeSubscribeDestination() {
		if (respTopic != null) {
			try {
				return respTopic.getTopicName();
			} catch (JMSException ex) {
			}
		}
		// A temporary topic has no configured name until it exists, so a fixed label is shown
		// instead.
		if (n.isUseTempEnabled()) {
			return "TEMP";
		}
		String dest = n.getSubscribeDestination();
		try {
			Topic topic = this.checkState4DestinationObject(dest);
			if (topic != null) {
				return topic.getTopicName();
			}
		} catch (TestRunException trex) {
			// fall back to the configured name
		} catch (JMSException e) {
			// fall back to the configured name
		}
		return ts.parseInState(dest);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#prepare()
	 */
	public synchronized void prepare() throws Exception {
		selector = n.getSelectorQuery();

		// gets an architected session could be different session for pub and
		// sub, and shared potentially
		try {
			// Only one side gets a session; the other field stays null, and getSubscribeTopic()
			// returns null for a publisher.
			if (PUBLISHER)
				pubSession = getSession(n.getPublishSessionMode(), this
						.getPublisherSessionKey());
			else
				subSession = getSession(n.getSubscribeSessionMode(), this
						.getSubscriberSessionKey());
			// Sessions are stored in state when references are kept or the receiver is
			// asynchronous. The asynchronous listener outlives exec(), so its session must outlive
			// it too.
			if (n.isKeepRef(ts) || n.isAsyncReceiver()) {
				if (pubSession != null) {
					ts.setStateValue(this.getPublisherSessionKey(),
							new NotSerializableStateWrapper(pubSession));
					this.sharedSessions.add(pubSession);
				}
				if (subSession != null) {
					ts.setStateValue(this.getSubscriberSessionKey(),
							new NotSerializableStateWrapper(subSession));
					this.sharedSessions.add(subSession);
				}
			}

			respTopic = getSubscribeTopic();

			if (PUBLISHER) {
				String sessKey = this.getPublisherProducerKey();
				Object o = null;
				// With a shared publisher, a producer already stored under the producer key is
				// reused. Otherwise the topic is resolved and a new producer created: a
				// TopicPublisher under API version 1.0, a generic producer otherwise.
				if (n.isSharePublisher()) {
					o = ts.getStateObject(sessKey);
				}
				if (o == null) {
					top = getPublishTopic();
					if ((version == 1.0) && (pubSession instanceof TopicSession)) {
						tMessageProducer = ((TopicSession) pubSession)
								.createPublisher(top);
					} else {
						tMessageProducer = pubSession.createProducer(top);
					}
				} else {
					tMessageProducer = (javax.jms.MessageProducer) ((NotSerializableStateWrapper) o)
							.getObject();
				}
				// Stores the producer even when it was just taken from state, so the key always
				// holds the producer this engine uses.
				if (n.isSharePublisher() && tMessageProducer != null) {
					ts.setStateValue(sessKey, new NotSerializableStateWrapper(
							tMessageProducer));
					this.sharedPublishers.add(tMessageProducer);
				}

				m = makeMessage(pubSession);
				// A fixed reply-to is set once here; the temporary-destination case is handled per
				// send in exec().
				if (n.isReplyToEnabled() && !n.isUseTempEnabled()) {
					Destination d = this.getReplyToQueueOrTopic(pubSession);
					m.setJMSReplyTo(d);
				}
			}
		} catch (Exception ex) {
			// Marks the engine dirty so destroy() closes every resource, including shared ones,
			// before the failure propagates.
			this.dirtyEngine = true;
			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#getSubscribedDestination()
	 */
	public Object getSubscribedDestination() {
		return respTopic;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#getPublishDestination()
	 */
	public synchronized Object getPublishDestination() {
		if (top != null) {
			return top;
		} // if top is present always return top
		if (tMessageProducer != null) {
			try {
				return tMessageProducer.getDestination();
			} catch (JMSException ex) {
				cat.warn(
						"Error getting destination from publisher: "
								+ ex.getMessage(), ex);
				return null;
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#sendReceive()
	 */
	public Object sendReceive() throws Exception {
		// Returns null when the wait timed out, when no subscribe topic exists, or in asynchronous
		// mode, where replies go to the async wrapper instead.
		exec();
		return respMess;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#close()
	 */
	public synchronized void close() throws Exception {
		// A shared producer stays open for other runs, and an asynchronous consumer stays open
		// because its listener keeps receiving after exec().
		if (!(n.isSharePublisher()))
			if (tMessageProducer != null)
				tMessageProducer.close();
		if (!n.isAsyncReceiver())
			if (tMessageConsumer != null)
				tMessageConsumer.close();
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#destroy()
	 */
	public synchronized void destroy() throws Exception {
		try {
			// dirtyEngine overrides sharing, so after a failure the producer, sessions and
			// connection are closed and their state keys removed.
			if ((dirtyEngine || !n.isSharePublisher()) && tMessageProducer != null) {
				tMessageProducer.close();
				sharedPublishers.remove(tMessageProducer); // remove is OK even
															// if not there
				ts.removeState(this.getPublisherProducerKey());
			}
			if ((dirtyEngine || !n.isKeepRef(ts)) && pubSession != null) {
				pubSession.close();
				sharedSessions.remove(pubSession); // remove is OK even if not
													// there
				ts.removeState(this.getPublisherSessionKey());
			}

			// With keepRef off but an asynchronous receiver, the outer test passes but the inner
			// one does not, so the subscriber session stays open for the listener unless the
			// engine is dirty.
			if ((dirtyEngine
					|| !(n.isKeepRef(ts) || n.isAsyncReceiver())) && subSession != null) {
				if (dirtyEngine || !n.isAsyncReceiver()) {
					subSession.close();
					sharedSessions.remove(subSession); // remove is OK even if
														// not there
					ts.removeState(this.getSubscriberSessionKey());
				}
			}

			// Reads as dirtyEngine OR (not keepRef AND (publisher OR synchronous)), so an
			// asynchronous subscriber's connection survives a clean destroy.
			if (dirtyEngine
					|| !n.isKeepRef(ts)
					&& (PUBLISHER || !n.isAsyncReceiver())) {
				try {
					if (connection != null) {
						if (cat.isDebugEnabled()) {
							cat.debug("Attempting to close JMS "
									+ instanceName
									+ " connection...");
						}
						connection.close();
						sharedConnections.remove(connection); // remove is OK
																// even if not
																// there
					}
				} catch (Exception ex) {
					cat.debug("Failed to close JMS " + instanceName
							+ " connection: ", ex);
				}
			}

		} catch (Exception ex) {
			// Failures here are only logged so teardown never throws.
			cat.debug("JMS " + instanceName + " Engine is exploding on destroy()...",
					ex);
		}
	}

	/**
	 * looks up the session or if not yet present gets a new one
	 */
	protected synchronized Session getSession(JmsSessionMode mode, String sessKey)
			throws Exception {
		Session s = null;
		// Cleared first so a stale connection from an earlier call is never reused by mistake.
		connection = null;

		Object o = ts.getStateObject(sessKey);
		// A cached session needs its connection, stored under sessKey + CONNECTION_ADDON_KEY, to
		// pick the API version. A topic connection means 1.0 and any other connection means 1.1.
		// The cached session is returned without restarting the connection.
		if (o != null) {
			// accommodate connection pool
			Object connectionObject = ((NotSerializableStateWrapper) ts
					.getStateObject((sessKey + CONNECTION_ADDON_KEY)))
					.getObject();
			if (connectionObject instanceof TopicConnection) {
				version = 1.0;
				connection = (TopicConnection) connectionObject;
			} else if (connectionObject instanceof Connection) {
				version = 1.1;
				connection = (Connection) connectionObject;
			} else {
				throw new TestRunException(ModuleESB.resources
						.get("autogen.jms.JMSQueueEngine.str.0", new Object[] {
								sessKey,
								CONNECTION_ADDON_KEY,
								connectionObject == null ? "null"
										: connectionObject.toString() }), null);
			}

			return (Session) ((NotSerializableStateWrapper) o).getObject();
		} else {
			// Fills the connection field; the new connection is then started and a session created
			// with the mode's transacted flag and acknowledge mode.
			setUpConnectionFactory(sessKey);
		}
		connection.start();
		if (version == 1.0) {
			s = ((TopicConnection) connection).createTopicSession(mode
					.isTransacted(), mode.getAcknowledgeMode()); 
		} else {
			s = connection.createSession(mode.isTransacted(), mode
					.getAcknowledgeMode());
		}
		return s;
	}

	/**
	 * gets the connection factory to be used by connection to broker
	 */
	protected synchronized void setUpConnectionFactory(String sessKey)
			throws Exception {
		String ctxKey = ts.parseInState(getContextKey());
		String connF = ts.parseInState(n.getConnectionFactoryName());

		if (cat.isDebugEnabled()) {
			cat.debug("JMS ctxKey: " + ctxKey);
			cat.debug("JMS getJndiServerURL: " + n.getJndiServerURL());
			cat.debug("JMS getJndiFactory: " + n.getJndiFactory());
			cat.debug("JMS getUser: " + n.getUser());
			cat.debug("JMS getPassword: " + (StrUtil.isEmpty(n.getPassword()) ? "" : "********"));
			cat.debug("JMS getConnectionFactoryName: " + connF);
		}

		// A context held in state is reused unless its environment is null or reading it throws.
		// In either case the state entry is removed and a new context is made.
		Object nssw = ts.getStateObject(ctxKey);
		boolean getNewCtx = false;
		Context ctx = null;
		if (nssw != null) {
			ctx = (Context) ((NotSerializableStateWrapper) nssw).getObject();
			try {
				Hashtable env = ctx.getEnvironment();
				if (env == null) {
					cat.debug("Resetting initial CTX for JMSEngine... ");
					getNewCtx = true;
					ts.removeState(ctxKey);
				}
			} catch (Throwable t) {
				cat.debug("ERROR checking initial CTX: " + t);
				getNewCtx = true;
				ts.removeState(ctxKey);
			}
		}
		// A true "lisa.jms.CTX.reset.designTimeMode" state value also forces a fresh context even
		// when the cached one looks usable.
		if (!getNewCtx) {
			// check for design time mode re-set
			getNewCtx = StrUtil.safeBooleanValue(
					(String) ts.getStateValue("lisa.jms.CTX.reset.designTimeMode"),
					false);
		}

		if (ctx == null || getNewCtx) { // OK hit the jndi service...
			ctx = newContext(ctxKey);
		}

		cf = null;
		// The factory cache key joins the resolved context key and factory name, for example
		// "ctx1" and "TopicCF" give "ctx1.TopicCF". It is read and written only when
		// n.isKeepRef(null) is true.
		String cfKey = ctxKey + "." + connF;
		if (n.isKeepRef(null)) { // make sure state objects are not used in
									// design mode
			Object object = ts.getStateObject(cfKey);
			if (object instanceof NotSerializableStateWrapper) {
				Object cfLookup = ((NotSerializableStateWrapper) object)
						.getObject();
				if (cfLookup instanceof ConnectionFactory) {
					cf = (ConnectionFactory) cfLookup;
				}
			}
		}
		if (cf == null) {
			if (cat.isDebugEnabled()) {
				cat.debug("Performing JNDI lookup for connection factory: "
						+ connF);
			}
			Object lookupConnection = JndiUtils.lookupWithExpectedType(ctx, connF, Object.class);
			// A factory that is not a TopicConnectionFactory switches the engine to API version
			// 1.1. Anything that is not a factory goes to JndiUtils.throwJndiLookupException.
			if (lookupConnection instanceof TopicConnectionFactory) {
				cf = (TopicConnectionFactory) lookupConnection;
			} else if (lookupConnection instanceof ConnectionFactory) {
				version = 1.1;
				cf = (ConnectionFactory) lookupConnection;
			} else {
				JndiUtils.throwJndiLookupException(lookupConnection, connF);
			}
			if (n.isKeepRef(null)) { // make sure state objects are not used in
										// design mode
				ts.setStateObject(cfKey, new NotSerializableStateWrapper(cf));
			}
		}

		String user = ts.parseInState(n.getUser());
		String pass = ts.parseInState(n.getPassword());

		// Second-level credentials take priority. The no-argument connection is used only when
		// both user and password resolve empty; one empty value still uses the credentialed call.
		if (n.isSecondLevelAuthEnabled()) {
			connection = getConnection(ts.parseInState(n
					.getSecondLevelAuthUser()), ts.parseInState(n
					.getSecondLevelAuthPwd()));
		} else if (StrUtil.isEmpty(user) && StrUtil.isEmpty(pass)) {
			connection = getConnection();
		} else {
			connection = getConnection(user, pass);
		}

		// This engine becomes the connection's exception listener.
		if (connection != null)
			connection.setExceptionListener(this);

		// Stored under the same key getSession() reads, so a later run with a cached session can
		// recover this connection.
		if (connection != null && (n.isKeepRef(ts) || n.isAsyncReceiver())) {
			ts.setStateValue((sessKey + CONNECTION_ADDON_KEY),
					new NotSerializableStateWrapper(connection));
			this.sharedConnections.add(connection);
		}
	}

	/**
	 * @return a connection for JMS
	 */
	protected synchronized Connection getConnection() throws JMSException {
		// Under version 1.0, cf is cast to TopicConnectionFactory, so the version and factory type
		// must agree.
		if (version == 1.0)
			return ((TopicConnectionFactory) cf).createTopicConnection();
		else 
			return cf.createConnection();
	}

	/**
	 * @return a connection for JMS
	 */
	protected synchronized Connection getConnection(String userName,
			String password) throws JMSException {
		if (version == 1.0)
			return ((TopicConnectionFactory) cf).createTopicConnection(userName,
					password);
		else 
			return cf.createConnection(userName, password);
	}

	/**
	 * gets the topic to which we will send the message
	 */
	protected synchronized Topic getPublishTopic() throws Exception {
		Topic t = null;

		// Returns null unless publishing is enabled and this engine is the publisher.
		if (n.isPublishEnabled() && PUBLISHER) {
			String dest = n.getPublishDestination();
			if (cat.isDebugEnabled()) {
				cat.debug("JMS " + instanceName + " dest name: " + dest);
			}

			String ctxKey = ts.parseInState(getContextKey());
			Context ctx = getContextFromState(ctxKey);

			// A "{{key}}" destination holding a Topic in state skips JNDI. Otherwise the resolved
			// name is looked up, and an empty name only logs an error and yields null.
			t = checkState4DestinationObject(dest);
			if (t == null) {
				String topic = ts.parseInState(dest);
				if (!StrUtil.isEmpty(topic)) {
					t = lookupDestination(topic, ctx, pubSession,
							Topic.class);
				} else {
					cat.error("The name of the publish topic is null so LISA can not do a JNDI lookup on its name.");
				}
			}
		} else {
			if (cat.isDebugEnabled())
				cat.debug("JMS Publish " + instanceName
						+ " is not enabled to send... ");
		}
		return t;
	}

	/**
	 * gets the topic from which we get the message
	 */
	protected synchronized Topic getSubscribeTopic() throws Exception {

		// Only a subscribing engine with subscribe enabled creates a topic and consumer.
		if (PUBLISHER)
			return null;

		if (!n.isSubscribeEnabled()) {
			return null;
		}

		Topic rt = null;
		// A temporary topic is created on subSession instead of being looked up.
		if (n.isUseTempEnabled()) {
			rt = (Topic) createTempResponseQueueOrTopic(subSession); // create in
																		// context
		} else {
			String dest = n.getSubscribeDestination();
			if (cat.isDebugEnabled()) {
				cat.debug("JMS Subscribe " + instanceName + " dest name: " + dest);
			}

			String ctxKey = ts.parseInState(getContextKey());
			Context ctx = getContextFromState(ctxKey);
			rt = checkState4DestinationObject(dest);
			if (rt == null) {
				String topic = ts.parseInState(dest);
				// Reset the receivingTopic from JNDI
				if (!StrUtil.isEmpty(topic)) {
					rt = lookupDestination(topic, ctx, subSession,
							Topic.class);
				} else {
					cat.error("The name of the subscribe topic is null so LISA can not do a JNDI lookup on its name.");
				}
			}
		}

		// create consumer here
		String durableKey = n.getDurableSessionKey();
		// An empty durable key gives a non-durable consumer, and any other key names a durable
		// subscription. In both cases a non-null selector is resolved through ts and passed with
		// noLocal false. Version 1.0 on a TopicSession uses the topic-specific factory methods.
		if (StrUtil.isEmpty(durableKey)) {
			if (selector != null) {
				if ((version == 1.0) && (subSession instanceof TopicSession)) {
					tMessageConsumer = ((TopicSession) subSession)
							.createSubscriber(rt, ts
									.parseInState(selector), false);
				} else {
					tMessageConsumer = subSession.createConsumer(rt, ts
							.parseInState(selector), false);
				}
			} else {
				if ((version == 1.0) && (subSession instanceof TopicSession)) {
					tMessageConsumer = ((TopicSession) subSession)
							.createSubscriber(rt);
				} else {
					tMessageConsumer = subSession.createConsumer(rt);
				}
			}
		} else {
			if (selector != null) {
				if ((version == 1.0) && (subSession instanceof TopicSession)) {
                    tMessageConsumer = ((TopicSession) subSession)
                            .createDurableSubscriber(rt, durableKey,
                                    ts.parseInState(selector), false);
                } else {
                    tMessageConsumer = subSession.createDurableSubscriber(rt,
                            durableKey, ts.parseInState(selector), false);
                }
			} else {
				if ((version == 1.0) && (subSession instanceof TopicSession)) {
					tMessageConsumer = ((TopicSession) subSession)
                            .createDurableSubscriber(rt, durableKey);
				} else {
                    tMessageConsumer = subSession.createDurableSubscriber(rt,
                            durableKey);
                }
			}
		}

		return rt;
	}

	/**
	 * executes the JMS message
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC", justification = "Findbugs is clearly wrong this time, we are rethrowing the exception.")
	protected void exec() throws Exception {

		try {

			Topic respTopic;
			// The send runs under the lock. The receive below runs outside it, so a blocked wait
			// does not hold the engine's lock while onMessage or the describe methods need it.
			synchronized (this) {
				if (tMessageProducer != null) {

					// With temporary destinations, each send refreshes the reply-to header. If
					// none exists, only a warning is logged and the message goes out with its
					// previous reply-to.
					if (n.isUseTempEnabled()) {
						Destination tDest = (Destination) this
								.getTemporaryDestination();
						if (tDest != null) {
							m.setJMSReplyTo(tDest);
						} else {
							cat.warn(ModuleLegacy.resources.get(
									"jms.engine.commit.publish.notemp.error",
									new String[] {}));
						}
					}

					// get the right method to send, depends on API version
					if (version == 1.0 && tMessageProducer instanceof TopicPublisher) {
						((TopicPublisher) tMessageProducer).publish(m);
					} else {
						// Delivery mode, priority and time to live come from the getters,
						// defaulting to persistent, the JMS default priority and the default time
						// to live. The version 1.0 publish call above uses the publisher's own
						// settings.
						tMessageProducer.send(
								m, 
								getDeliveryMode(this.ts, DeliveryMode.PERSISTENT), 
								getPriority(this.ts, Message.DEFAULT_PRIORITY), 
								getTimeToLive(this.ts, Message.DEFAULT_TIME_TO_LIVE)
						);
					}
					savePublishedMessage(m);
					try {
						// A failed commit is only logged; the message has already been sent and
						// saved.
						commitPublishedMessage(pubSession);
					} catch (Exception ex) {
						cat.warn(ModuleLegacy.resources.get(
								"jms.engine.commit.publish.error",
								new String[] {}), ex);
					}
				}
				// Copied under the lock so the wait below works on a stable reference.
				respTopic = this.respTopic;
			} // end of synchronized block

			if (respTopic != null) {
				int wait;
				MessageConsumer tMessageConsumer;

				synchronized (this) {
					wait = n.getSubscribeWaitInt(ts);
					tMessageConsumer = this.tMessageConsumer;
					this.respMess = null;
				}

				if (cat.isDebugEnabled()) {
					cat.debug("In wait for JMS " + instanceName + " response notification: wait [" + wait
							+ "] ");
				}
				// Synchronous mode starts false, so an exception before receive() returns
				// propagates and marks the engine dirty. Later failures, and every failure in
				// asynchronous mode, are only logged.
				boolean receiveDone = n.isAsyncReceiver();
				try {
					if (!n.isAsyncReceiver()) {
						// The wait is in seconds, for example 30 becomes 30000 ms. Under JMS,
						// receive(0) blocks with no timeout, and a null result means the wait ran
						// out.
						Message respMess = tMessageConsumer
								.receive(wait * 1000l);
						receiveDone = true;
						// save message in original format if specified
						if (respMess != null) {
							this.saveReceivedMessage(respMess, ts, n);
						}
						// notify transaction client, it can do its voodo
						if (PATHFINDER_ENABLED)
							AgentClient.getInstance().getTransactionClient()
									.onMessageReceived(respMess);
						synchronized (this) {
							this.respMess = respMess;
							raiseMessageTimeStampDifference(respMess);
							if (cat.isDebugEnabled()) {
								cat.debug(instanceName + " > receive returned: ");
								cat.debug(respMess);
							}
							commitConsumedMessage(subSession, respMess);
						}
					} else {
						synchronized (this) {
							// In asynchronous mode nothing is received here; an async wrapper is
							// registered and onMessage() handles deliveries from then on.
							AsyncQueueWrapperControl aqc = 
								AsyncQueueWrapperControl.getControl(ts);
							this.setAsyncQueueWR(
									aqc.instanceAsyncQueueWrapper(
											n.getAsyncPropKey(), ts, 1, this));
							tMessageConsumer.setMessageListener(this);
						}
					}
				} catch (Exception ex) {
					if (!receiveDone) {
						throw ex;
					}
					cat.warn("Topic > "
									+ ModuleLegacy.resources.get(
											"jms.engine.commit.subscribe.error",
											new String[] {}), ex);
				}
			} // end if respTopic

		} catch (Exception ex) {
			synchronized (this) {
				dirtyEngine = true;
			}

			throw ex;
		} finally {
			// When "jms.always.close.jndi" is true, the context is closed and its state entry
			// removed on every run, success or failure. The next setUpConnectionFactory() then
			// builds a new one.
			if (ts.getStateBoolean("jms.always.close.jndi", false)) {
				String key = ts.parseInState(getContextKey());
				NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts
						.getStateObject(key);
				if (nssw != null) {
					Context ctx = (Context) nssw.getObject();
					if (ctx != null) {
						try {
							ctx.close();
						} catch (NamingException ex) {
							cat.warn("Error closing JNDI context: " + ex.getMessage(), ex);
						}
					}
					ts.removeState(key);
				}
			}

		}
	}

	/**
	 * Passes each asynchronous message to the wrapper registered in exec() and commits it. Without
	 * a wrapper the message is neither stored nor committed.
	 */
	public synchronized void onMessage(Message message) {
		if (cat.isDebugEnabled()) {
			cat.debug(instanceName + " > onMessageCalled: will now notify");
		}
		raiseMessageTimeStampDifference(message);
		// notify transaction client, it can do its voodo
		if (PATHFINDER_ENABLED)
			AgentClient.getInstance().getTransactionClient().onMessageReceived(
					message);
		try {
			AsyncQueueWrapper wrapper = getAsyncQueueWR();
			if (wrapper != null) {
				wrapper.addMessage(message, n.getName());
				commitConsumedMessage(subSession, message);
			} else {
				cat.error(ModuleLegacy.resources.get("jms.engine.async.null",
						new String[] {}));
			}
		} catch (Exception ex) {
			cat.warn(ModuleLegacy.resources.get(
					"jms.engine.commit.subscribe.error", new String[] {}), ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSEngine#checkState4DestinationObject(java.lang.String)
	 */
	protected synchronized Topic checkState4DestinationObject(
			String stepDefinedDestination) throws TestRunException {
		Topic out = null;
		// Only a "{{key}}" destination is looked up in state, with the braces stripped:
		// "{{replyTopic}}" reads key "replyTopic". A Topic there is returned, a non-topic
		// Destination throws, and anything else returns null so callers fall back to JNDI.
		if (stepDefinedDestination != null
				&& stepDefinedDestination.startsWith("{{")) {
			String key2Find = stepDefinedDestination.substring(2,
					stepDefinedDestination.length() - 2);
			Object o = ts.getStateValue(key2Find);
			if (o instanceof Destination) {
				if (o instanceof Topic) {
					if (cat.isDebugEnabled()) {
						cat.debug("JMS SubscribeQueue "
								+ instanceName
								+ " was a property and a real Destination object so we passed that object. ["
								+ stepDefinedDestination + "]");
					}
					out = (Topic) o;
				} else {
					String msg = ModuleESB.resources.get(
							"autogen.jms.JMSTopicEngine.str.0",
							new String[] { stepDefinedDestination });
					cat.error(msg);
					throw new TestRunException(msg, null);
				}
			}
		}
		return out;
	}

}
