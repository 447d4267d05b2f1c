/*
 * Runs one JMS point-to-point step: depending on PUBLISHER it opens either a publishing session
 * with a producer and a prebuilt message, or a subscribing session with a consumer on a queue.
 * prepare() must run before exec() or sendReceive(), and close() and destroy() release what
 * prepare created. Connections, sessions, producers, JNDI contexts and connection factories can be
 * stored in ts state inside NotSerializableStateWrapper and tracked in the shared lists, so later
 * steps reuse them. The keepRef, sharePublisher and asyncReceiver flags decide what is stored and
 * what is closed. exec() sends when a producer exists, then receives synchronously or registers
 * onMessage as the listener when a subscribe queue exists.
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
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Implements MessageListener so that in async mode the consumer can deliver to onMessage; the same
 * instance is also set as the connection's exception listener in setUpConnectionFactory.
 */
public class JMSQueueEngine extends JMSEngine implements MessageListener {
  protected Session pubSession = null;
  protected Session subSession = null;
  protected Queue q = null; // publish queue destination
  protected MessageProducer qMessageProducer = null;
  protected Queue respQueue = null; // subscribe queue destination
  protected MessageConsumer qMessageConsumer = null;
  protected Message m; // Our message . . .
  protected Message respMess = null; // Response mess from receiver
  protected Connection connection = null;
  /**
   * 30 * 60 * 1000 = 1,800,000 ms, cast to long in exec as the default time-to-live when state
   * gives none.
   */
  private static final int MESSAGE_LIFESPAN = 30 * 60 * 1000; // msecs (30
                                                              // minutes)
  protected ConnectionFactory cf = null;
  
  /**
   * Resolves state properties in the JNDI server URL and connection factory name joined by "/",
   * for example "url/QCF".
   */
  protected String describeConnection() {
	  return ts.parseInState(n.getJndiServerURL() + "/" + n.getConnectionFactoryName());
  }

  /**
   * Falls back in order: the looked-up queue's name, the producer's destination if it is a Queue,
   * a Queue held in state for a "{{key}}" destination, and finally the state-parsed name. JMS and
   * test errors are swallowed so a description is always produced.
   */
  protected synchronized String describePublishDestination() {
    String out = "";
    if (q != null) {
      try {
        out = q.getQueueName();
        return out;
      } catch (JMSException e) {
    	  /* ignore */
      }
    }
    if (qMessageProducer != null) {
      try {
        Destination dest = qMessageProducer.getDestination();
        if (dest instanceof Queue) {
          out = ((Queue)dest).getQueueName();
          return out;
        } 
      } catch (JMSException e) {
        /* ignore */
      }
    }
    String dest = n.getPublishDestination();
    try {
      Queue queue = checkState4DestinationObject(dest);
      if (queue != null) {
        return queue.getQueueName();
      }
    } catch (TestRunException  e) {
      /* ignore */
    } catch (JMSException e) {
      /* ignore */
    }
    return ts.parseInState(dest);
  }

  /**
   * Same fallback as the publish side, except it reports "TEMP" when a temporary queue is
   * configured but none has been created yet.
   */
  protected synchronized String describeSubscribeDestination() {
    if (respQueue != null) {
      try {
        return respQueue.getQueueName();
      } catch (JMSException e) {
    	/* ignore */
      }
    }
    if (n.isUseTempEnabled()) {
      return "TEMP";
    }
    String dest = n.getSubscribeDestination();
    try {
      Queue queue = checkState4DestinationObject(dest);
      if (queue != null) {
        return queue.getQueueName();
      }
    } catch (TestRunException  e) {
      /* ignore */
    } catch (JMSException e) {
      /* ignore */
    }
    return ts.parseInState(dest);
  }

  /**
   * Order matters: the session must exist before getSubscribeQueue and the producer use it.
   * Sessions are stored in state when kept or async so a later step, or the async listener, can
   * find them. Any failure sets dirtyEngine so destroy() closes everything regardless of the share
   * flags.
   */
  public synchronized void prepare() throws Exception {
    selector = n.getSelectorQuery(); 
    try {
      if (PUBLISHER) {
        pubSession = getSession(n.getPublishSessionMode(), getPublisherSessionKey());
      } else { 
        subSession = getSession(n.getSubscribeSessionMode(), getSubscriberSessionKey());
      }
  
      if (n.isKeepRef(ts) || n.isAsyncReceiver()) {
        if (pubSession != null) {
          ts.setStateValue(getPublisherSessionKey(), new NotSerializableStateWrapper(pubSession));
          sharedSessions.add(pubSession);
        }
        if (subSession != null) {
          ts.setStateValue(getSubscriberSessionKey(), new NotSerializableStateWrapper(subSession));
          sharedSessions.add(subSession);
        }
      }
      
      // For a publisher this returns null. For a subscriber it also creates qMessageConsumer as a
      // side effect.
      respQueue = getSubscribeQueue();
      
      if (PUBLISHER) {
        String sessKey = getPublisherProducerKey();
        Object o = null;
        // With a shared publisher, a producer stored under the key by an earlier prepare is reused
        // and no queue lookup happens, so q stays null and describePublishDestination falls back
        // to the producer's destination.
        if (n.isSharePublisher()) {
          o = ts.getStateObject(sessKey);
        }
  
        if (o == null) {
          q = getPublishQueue();
          // JMS 1.0 needs the queue-specific createSender; otherwise the generic createProducer is
          // used.
          if (version == 1.0 && pubSession instanceof QueueSession) {
            qMessageProducer = ((QueueSession) pubSession).createSender(q);
          } else {
            qMessageProducer = pubSession.createProducer(q);
          }
        } else {
          qMessageProducer = (MessageProducer) ((NotSerializableStateWrapper)o).getObject();
        }
  
        if (n.isSharePublisher() && qMessageProducer != null) {
          ts.setStateValue(sessKey, new NotSerializableStateWrapper(qMessageProducer));
          sharedPublishers.add(qMessageProducer);
        }
  
        // The message is built once here and resent by every exec() call.
        m = makeMessage(pubSession);
        // replyTo is set only when enabled
        // and only if we do not use the TEMP.
        if (n.isReplyToEnabled() && !n.isUseTempEnabled()) {
          // With TEMP, exec() sets the reply-to on each send instead, so it is not set here.
          Destination d = getReplyToQueueOrTopic(pubSession);
          m.setJMSReplyTo(d);
        }
      }

    } catch (Exception e) {
      dirtyEngine = true;
      throw e;
    }
  }

  /**
   * Null for a publisher, since respQueue is only set on the subscribe side.
   */
  public Object getSubscribedDestination() {
    return respQueue;
  }

  /**
   * Prefers the looked-up queue; a reused shared producer supplies its own destination instead.
   * Failures are logged and null is returned.
   */
  public synchronized Object getPublishDestination() {
    Object out = null;
    if (q != null) {
      out = q;
    } else if (qMessageProducer != null) {
      try {
        out = qMessageProducer.getDestination();
      } catch (JMSException e) {
        cat.warn("Error getting destination from publisher: " + e.getMessage(), e);
      }
    }
    return out;
  }

  public Object sendReceive() throws Exception {
    exec();
    return respMess;
  }

  /**
   * A shared producer is left open for other steps, and an async consumer stays open so its
   * listener keeps receiving. Sessions and the connection are left to destroy().
   */
  public synchronized void close() throws Exception {
    if (!n.isSharePublisher() && qMessageProducer != null) {
      qMessageProducer.close();
    }
    if (!n.isAsyncReceiver() && qMessageConsumer != null) {
      qMessageConsumer.close();
    }
  }

  /**
   * dirtyEngine overrides every keep and share flag, so a failed prepare or exec closes
   * everything. Any exception is logged at debug level and swallowed.
   */
  public synchronized void destroy() throws Exception {
    try {
      if (dirtyEngine || !n.isSharePublisher()) {
        if (qMessageProducer != null) {
          qMessageProducer.close();
          sharedPublishers.remove(qMessageProducer);
          ts.removeState(getPublisherProducerKey());
        }
       }
  
      if (dirtyEngine || !n.isKeepRef(ts)) {
        if (pubSession != null) {
          pubSession.close();
          sharedSessions.remove(pubSession);
          ts.removeState(getPublisherSessionKey());
        }
      }
  
      // && binds tighter than ||, so this reads dirty || (!keepRef && !async); the inner check
      // repeats the async test.
      if (dirtyEngine || !n.isKeepRef(ts) && !n.isAsyncReceiver()) {
        if (subSession != null) {
          if (dirtyEngine  || !n.isAsyncReceiver()) {
            subSession.close();
            sharedSessions.remove(subSession);
            ts.removeState(getSubscriberSessionKey());
          }
        }
      }
  
      // Example: a non-publisher async receiver without keepRef keeps its connection open so
      // messages keep arriving, while a publisher without keepRef closes it.
      if (dirtyEngine || !n.isKeepRef(ts) && (PUBLISHER || !n.isAsyncReceiver())) {
        try {
          if (connection != null) {
            if (cat.isDebugEnabled()) {
              cat.debug("Attempting to close " + instanceName + " JMS connection...");
            }
            connection.close();
            sharedConnections.remove(connection);
          }
        } catch (Exception ex) {
          cat.debug("Failed to close " + instanceName + " JMS connection: ", ex);
        }
      }
    } catch (Exception ex) {
      cat.debug("JMS " + instanceName + " Engine is exploding on destroy()...", ex);
    }
  }

  /**
   * The key is resolved through state. If a session is already stored, its connection is recovered
   * from the companion key sessKey + CONNECTION_ADDON_KEY and version is inferred from that
   * connection's type. A companion that is not a Connection raises a TestRunException naming both
   * keys.
   */
  protected Session getSession(JmsSessionMode mode, String key) throws Exception {
    String sessKey = ts.parseInState(key);
    if (cat.isDebugEnabled()) {
      cat.debug("JMS SessionKey: " + sessKey);
    }

    Object o;
    if ((o = ts.getStateObject(sessKey)) != null) {
      Object connectionObject = ((NotSerializableStateWrapper)ts.getStateObject(sessKey + CONNECTION_ADDON_KEY)).getObject();
      if (connectionObject instanceof QueueConnection) {
        version = 1.0;
        connection = (QueueConnection)connectionObject;
      } else if (connectionObject instanceof Connection) {
        version = 1.1;
        connection = (Connection)connectionObject;
      } else {
        throw new TestRunException(ModuleESB.resources.get(
            "autogen.jms.JMSQueueEngine.str.0",
            new Object[] { sessKey,//0
                CONNECTION_ADDON_KEY,//1
                connectionObject == null ? "null" : connectionObject.toString()//2
            }),//$NON-NLS-1$
            null);
      }
      return (Session) ((NotSerializableStateWrapper)o).getObject();
    }

    Session s = null;
    // Otherwise a new connection is built, which sets connection and possibly version. It is
    // started before the session is created so consumers can receive.
    setUpConnectionFactory(sessKey);
    connection.start();

    if (version == 1.0) {
      s = ((QueueConnection) connection).createQueueSession(mode.isTransacted(), mode.getAcknowledgeMode());
    } else {
      s = connection.createSession(mode.isTransacted(), mode.getAcknowledgeMode());
    }

    return s;
  }

  /**
   * Reuses the JNDI context held in state under the resolved context key and probes it with
   * getEnvironment(). A null environment or any Throwable drops it from state and forces a new
   * one. The connection factory is cached under ctxKey + "." + factory name when keepRef is set.
   */
  protected void setUpConnectionFactory(String sessKey) throws Exception {
    String ctxKey = ts.parseInState(getContextKey());
    String connF = ts.parseInState(n.getConnectionFactoryName());
    if (cat.isDebugEnabled()) {
      cat.debug("JMS ctxKey: "  + ctxKey);
      cat.debug("JMS getJndiServerURL: " + n.getJndiServerURL());
      cat.debug("JMS getJndiFactory: " + n.getJndiFactory());
      cat.debug("JMS getUser: " + n.getUser());
      // The password is masked in the log; only its presence is shown.
      cat.debug("JMS getPassword: " + (n.getPassword() == null ? null : "********"));
      cat.debug("JMS getConnectionFactoryName: " + connF);
    }

    Object nssw = ts.getStateObject(ctxKey);
    Context ctx = null;
    boolean getNewCtx = false;

    if (nssw != null) {
      ctx = (Context) ((NotSerializableStateWrapper)nssw).getObject();
      // Now check if ctx got corrupted...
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

    // Allow forcing a CTX reset at design time.
    if (!getNewCtx) {
      // A state value "true" for this key forces a fresh context even when the stored one passed
      // the check; absent or unparsable values count as false.
      getNewCtx = StrUtil.safeBooleanValue((String) ts.getStateValue("lisa.jms.CTX.reset.designTimeMode"), false);
    }

    if (ctx == null || getNewCtx) {
      ctx = newContext(ctxKey);
    }

    String user;
    String pass;
    cf = null;
    // Example: context key "ctx1" and factory "QCF" give the cache key "ctx1.QCF".
    String cfKey = ctxKey + "." + connF;
    if (n.isKeepRef(null)) {
      Object o = ts.getStateObject(cfKey);
      if (o instanceof NotSerializableStateWrapper) {
        Object cfLookup = ((NotSerializableStateWrapper)o).getObject();
        if (cfLookup instanceof ConnectionFactory) {
          cf = (ConnectionFactory)cfLookup;
        }
      }
    }
    if (cf == null) {
      if (cat.isDebugEnabled()) {
        cat.debug("Performing JNDI lookup for connection factory: " + connF);
      }
      Object lookupConnection = JndiUtils.lookupWithExpectedType(ctx, connF, Object.class);
      // QueueConnectionFactory is tested first because it is also a ConnectionFactory. This branch
      // leaves version at its current value, while a plain ConnectionFactory forces 1.1.
      if (lookupConnection instanceof QueueConnectionFactory) {
        cf = (QueueConnectionFactory) lookupConnection;
      } else if (lookupConnection instanceof ConnectionFactory) {
        version = 1.1;
        cf = (ConnectionFactory) lookupConnection;
      } else {
        JndiUtils.throwJndiLookupException(lookupConnection, connF);
      }
      
      if (n.isKeepRef(null)) {
        ts.setStateObject(cfKey, new NotSerializableStateWrapper(cf));
      }
    }
    user = ts.parseInState(n.getUser());
    pass = ts.parseInState(n.getPassword());
    connection = null;
    // Second-level credentials take precedence. Both user and password empty means a connection
    // with no credentials; otherwise the resolved user and password are used.
    if (n.isSecondLevelAuthEnabled()) {
      connection = getConnection(ts.parseInState(n.getSecondLevelAuthUser()), 
                                   ts.parseInState(n.getSecondLevelAuthPwd()));
    } else if (StrUtil.isEmpty(user) && StrUtil.isEmpty(pass)) {
      connection = getConnection();
    } else {
      connection = getConnection(user, pass);
    }
    if (connection != null) {
      connection.setExceptionListener(this);
    }
    // Stored under the companion key that getSession reads back when it reuses a stored session.
    if (connection != null && (n.isKeepRef(ts) || n.isAsyncReceiver())) {
      ts.setStateValue(sessKey + CONNECTION_ADDON_KEY, new NotSerializableStateWrapper(connection));
      sharedConnections.add(connection);
    }
  }

  /**
   * With version 1.0 the factory must be a QueueConnectionFactory, which the JNDI lookup branch
   * guarantees for the 1.0 path.
   */
  protected Connection getConnection() throws JMSException {
    if (version == 1.0) {
      return ((QueueConnectionFactory) cf).createQueueConnection();
    } else {
      return cf.createConnection();
    }
  }

  protected Connection getConnection(String userName, String password) throws JMSException {
    if (version == 1.0) {
      return ((QueueConnectionFactory) cf).createQueueConnection(userName, password);
    } else {
      return cf.createConnection(userName, password);
    }
  }

  /**
   * Returns null when publishing is disabled or this is not a publisher. A Queue object named by a
   * "{{key}}" destination in state wins; otherwise the resolved name is looked up via JNDI using
   * the context from state. An empty name only logs an error and returns null.
   */
  protected Queue getPublishQueue() throws Exception {
    String qname;
    Queue pubq = null;

    if (n.isPublishEnabled() && PUBLISHER) {
      String dest = n.getPublishDestination();

      if (cat.isDebugEnabled()) {
        cat.debug("JMS Publish " + instanceName + " dest name: " + dest);
      }
     
      String ctxKey = ts.parseInState(getContextKey());
      Context ctx = getContextFromState(ctxKey);

      pubq = checkState4DestinationObject(dest);
      if (pubq == null) {
        qname = ts.parseInState(dest);

        if (!StrUtil.isEmpty(qname)) {
          pubq = lookupDestination(qname, ctx, pubSession, Queue.class);
        } else {
          cat.error("The name of the publish queue is null so LISA can not do a JNDI lookup on its name.");
        }
      }
    } else if (cat.isDebugEnabled()) {
      cat.debug("JMS Publish " + instanceName + " is not enabled to send... ");
    }
    return pubq;
  }

  /**
   * Besides returning the queue, this creates qMessageConsumer on subSession. With TEMP enabled
   * the queue is a temporary one created on subSession rather than a JNDI lookup.
   */
  protected Queue getSubscribeQueue() throws Exception {
    if (PUBLISHER) {
      return null;
    } else if (!n.isSubscribeEnabled()) {
      return null;
    } else {
      Queue rq = null;
      String qname;
  
      if (n.isUseTempEnabled()) {
        rq = (Queue) createTempResponseQueueOrTopic(subSession); 
      } else {
        String dest = n.getSubscribeDestination();
  
        if (cat.isDebugEnabled()) {
          cat.debug("JMS Subscribe " + instanceName + " dest name: " + dest);
        }
       
        String ctxKey = ts.parseInState(getContextKey());
        Context ctx = getContextFromState(ctxKey);
  
        rq = checkState4DestinationObject(dest);
        if (rq == null) {
          qname = ts.parseInState(dest);
  
          if (!StrUtil.isEmpty(qname)) {
            rq = lookupDestination(qname, ctx, subSession, Queue.class);
          } else {
            cat.error("The name of the subscribe queue is null so LISA can not do a JNDI lookup on its name.");
          }
        }
      }  // else if (useTemp)
  
      // The selector comes from prepare() and is resolved through state when the consumer is
      // created.
      if (selector != null) {
        if (version == 1.0 && subSession instanceof QueueSession) {
          qMessageConsumer = ((QueueSession) subSession).createReceiver(rq, ts
              .parseInState(selector));
        } else {
          qMessageConsumer = subSession.createConsumer(rq, ts.parseInState(selector));
        }
      } else {
        if (version == 1.0 && subSession instanceof QueueSession) {
          qMessageConsumer = ((QueueSession) subSession).createReceiver(rq);
        } else {
          qMessageConsumer = subSession.createConsumer(rq);
        }
      }

      return rq;
    }
  }

  /**
   * The lock covers only state reads, the send and field updates, not the blocking receive, so
   * onMessage and other synchronized calls are not held up while waiting. Fields are copied into
   * locals under the lock first.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC", justification = "Findbugs is clearly wrong this time, we are rethrowing the exception.")
  // no, not a catch-all, actually letting through all exceptions since we set dirtyEngine
  protected void exec() throws Exception {
    try {
      Queue respQueue;
      synchronized (this) {
        // Send msg if we have a qMessageProducer
        if (qMessageProducer != null) {
          // If using TEMP we need to set the response Q in the message.
          if (n.isUseTempEnabled()) {
            // With TEMP the temporary destination is set as reply-to on every send, because the
            // message is reused.
            Destination tDest = (Destination) getTemporaryDestination();
            if (tDest != null) {
              m.setJMSReplyTo(tDest);
            }
          }
  
          // Delivery mode, priority and time-to-live come from state, defaulting to PERSISTENT,
          // the JMS default priority and 1,800,000 ms.
          qMessageProducer.send(m, getDeliveryMode(ts, DeliveryMode.PERSISTENT), 
              getPriority(ts, Message.DEFAULT_PRIORITY),
              getTimeToLive(ts, (long)MESSAGE_LIFESPAN));
          savePublishedMessage(m);
          // The message is already sent, so a commit failure is only logged.
          try {
            commitPublishedMessage(pubSession);
          } catch (Exception e) {
            cat.warn(ModuleLegacy.resources.get("jms.engine.commit.publish.error", new String[0]), e);
          }
        }
        respQueue = this.respQueue;
      }

      if (respQueue != null) {
        int wait;
        MessageConsumer qMessageConsumer;
        synchronized (this) {
          wait = n.getSubscribeWaitInt(ts);
          qMessageConsumer = this.qMessageConsumer;
          respMess = null;
        }
        if (cat.isDebugEnabled()) {
          cat.debug("In wait for JMS " + instanceName + " response notification: wait ["
              + wait + "] ");
        }

        // Errors before the receive completes propagate and mark the engine dirty; errors
        // afterwards (saving, committing) are only warned. In async mode this starts true, so
        // listener setup errors are also only warned.
        boolean receiveDone = n.isAsyncReceiver();
        try {
          if (!n.isAsyncReceiver()) {
            // The wait is in seconds: a wait of 5 gives receive(5000). Under the JMS API, a wait
            // of 0 blocks until a message arrives.
            Message respMess = qMessageConsumer.receive(wait * 1000l);
            receiveDone = true;
            // A null result means the wait timed out. It is still stored as respMess and passed to
            // the commit.
            if (respMess != null) {
              saveReceivedMessage(respMess, ts, n);
            }
            if (PATHFINDER_ENABLED) {
              AgentClient.getInstance().getTransactionClient().onMessageReceived(respMess);
            }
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
              // The wrapper is obtained from the per-state control under the async property key
              // before the listener is set, so onMessage finds it when messages start arriving.
              AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ts);
              setAsyncQueueWR(aqc.instanceAsyncQueueWrapper(n.getAsyncPropKey(), ts,
                  1, this));
              qMessageConsumer.setMessageListener(this);
            }
          }
        } catch (Exception e) {
          if (!receiveDone) {
            throw e;
          }
          cat.warn(instanceName + " > "
              + ModuleLegacy.resources.get("jms.engine.commit.subscribe.error", new String[0]), e);
        }
      }
    } catch (Exception e) {
      // Marks the engine dirty so destroy() closes all resources, even shared ones.
      synchronized (this) {
        dirtyEngine = true;
      }
      throw e;
    } finally {
      // close the JNDI context after each execution when a custom property asks for it
      if (ts.getStateBoolean("jms.always.close.jndi", false)) {
        String key = ts.parseInState(getContextKey());
        NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(key);
        if (nssw != null) {
          Context ctx = (Context) nssw.getObject();
          if (ctx != null) {
            try {
              ctx.close();
            } catch (NamingException e) {
              cat.warn("Error closing JNDI context: " + e.getMessage(), e);
            }
          }
          ts.removeState(key);
        }
      }
    }
  }

  /**
   * Hands each async message to the wrapper under this node's name, then commits it. With no
   * wrapper it only logs an error and the message is not committed. Exceptions are logged, not
   * thrown, so the JMS provider's delivery thread never sees them.
   */
  public synchronized void onMessage(Message message) {
    if (cat.isDebugEnabled()) {
      cat.debug(instanceName + " > onMessageCalled: will now notify");
    }
    raiseMessageTimeStampDifference(message);
    if (PATHFINDER_ENABLED) {
      AgentClient.getInstance().getTransactionClient().onMessageReceived(message);
    }
    try {
      AsyncQueueWrapper wrapper = getAsyncQueueWR();
      if (wrapper != null) {
        wrapper.addMessage(message, n.getName());
        commitConsumedMessage(subSession, message);
      } else {
        cat.error(ModuleLegacy.resources.get("jms.engine.async.null", new String[0]));
      }
    } catch (Exception e) {
      cat.warn(ModuleLegacy.resources.get("jms.engine.commit.subscribe.error", new String[0]), e);
    }
  }

  /**
   * Only destinations starting with "{{" are checked, and the first two and last two characters
   * are stripped: "{{replyQ}}" becomes the state key "replyQ". A Queue value is returned; a
   * non-queue Destination such as a Topic raises a TestRunException. Any other value returns null
   * so the caller falls back to a name lookup.
   */
  protected Queue checkState4DestinationObject(String stepDefinedDestination) throws TestRunException {
    Queue out = null;
    if (stepDefinedDestination != null && stepDefinedDestination.startsWith("{{")) {
      String key2Find = stepDefinedDestination.substring(2, stepDefinedDestination.length() - 2);
      Object o = ts.getStateValue(key2Find);
      if (o instanceof Destination) {
        if (o instanceof Queue) {
          if (cat.isDebugEnabled()) {
            cat.debug("JMS SubscribeQueue " + instanceName + " was a property and a real Destination object so we passed that object. ["
                + stepDefinedDestination + "]");
          }
          out = (Queue)o;
        } else {
          String msg = ModuleESB.resources.get("autogen.jms.JMSQueueEngine.str.1", new String[] { stepDefinedDestination });
          cat.error(msg);
          throw new TestRunException(msg, null);
        }
      }
    }
    return out;
  }
}
