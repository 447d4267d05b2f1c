/*
 * Runs the embedded JMS broker and the dispatcher that connects to it, decoding every message
 * agents send and routing each payload by its type to the assembler, topology or ticket code that
 * handles it. startDispatcher first calls startBroker, then opens one connection with a session
 * per destination. Every consumer feeds the single private onMessage method. It also creates the
 * producers that sendFullTransaction, sendIncompleteTransaction and invoke depend on, so those
 * methods need startDispatcher to have run first. The API session and producer are shared between
 * callers of invoke and the dispatcher's reply path, so each use locks on s_apiSession.
 */
package com.obvelor.lisa.remote.plumbing;

import bsh.Capabilities;
import bsh.EvalError;
import bsh.Interpreter;

import com.obvelor.activemq.ActiveMQConnectionFactory;
import com.obvelor.activemq.broker.BrokerService;
import com.obvelor.activemq.broker.region.Queue;
import com.obvelor.activemq.usage.MemoryUsage;
import com.obvelor.jms.Connection;
import com.obvelor.jms.DeliveryMode;
import com.obvelor.jms.Destination;
import com.obvelor.jms.JMSException;
import com.obvelor.jms.MapMessage;
import com.obvelor.jms.Message;
import com.obvelor.jms.MessageConsumer;
import com.obvelor.jms.MessageListener;
import com.obvelor.jms.MessageProducer;
import com.obvelor.jms.ObjectMessage;
import com.obvelor.jms.Session;
import com.obvelor.jms.TemporaryTopic;
import com.obvelor.jms.TextMessage;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.capture.TicketsBuffer;
import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.capture.UIFrameAssembler;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.assembly.TransactionAssembler;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class used to control an instance of the embedded JMS broker and the
 * dispatcher that consumes the messages sent by agents. Agent information,
 * ports, partial transactions, UI frames, stats, VSE frames and API calls are
 * received on their own topics or queues; calls to an agent are sent as an
 * ObjectMessage on the agent API topic.
 */
public class JMSBrokerClient {

  /**
   * Named after TransactionFrame rather than this class, so transaction tracing here follows that
   * class's logger level.
   */
  private static final Log s_transactionLogger = Log.getLogger(TransactionFrame.class.getName());

  /**
   * Uses the AgentConnection logger category, so connection and queue updates can be traced
   * without enabling all broker logging.
   */
  private static final Log s_connectionLogger = Log.getLogger(AgentConnection.class.getName());

  /**
   * Uses the JMSMethodInvocation logger category for both outgoing calls and invocations executed
   * here.
   */
  private static final Log s_invocationLogger = Log.getLogger(JMSMethodInvocation.class.getName());

  /**
   * Set once in the static block below; it picks XML text messages or Java object messages for
   * outgoing transactions only, since invoke always sends object messages.
   */
  private static boolean s_useXMLSerialization;

  static {
    // An empty default means no store was configured, and the broker data directory then falls
    // back to user.dir in startBroker.
    String brokerStore = Rules.getString("BROKER_STORE", "");

    if (brokerStore.length() > 0) {

      // A path that is missing or not writable is only logged; activemq.store.dir stays unset, so
      // startBroker falls back to user.dir.
      if (!new File(brokerStore).exists() || !new File(brokerStore).canWrite()) {
        Log.getLogger().warn(brokerStore + " is not a valid or writeable directory...reverting to " + System.getProperty("user.dir"));
      } else {
        System.setProperty("activemq.store.dir", brokerStore);
      }
    }

    // Defaults to true when the rule is absent, so transactions go out as XML unless
    // JMS_XML_SERIALIZATION is false.
    s_useXMLSerialization = Rules.getBoolean("JMS_XML_SERIALIZATION", true);
  }

  /**
   * A single broker instance shared by the whole JVM; startBroker and stopBroker check isStarted,
   * so repeated calls do nothing.
   */
  private static BrokerService s_broker = new BrokerService();

  /**
   * The one connection that owns every dispatcher session; stopDispatcher closes it and with it
   * every consumer and producer.
   */
  private static Connection s_dispatcherConnection;

  /**
   * True only between the end of a successful startDispatcher and the next stopDispatcher.
   */
  private static boolean s_dispatching;

  /**
   * Shared BeanShell interpreter that runs incoming JMSMethodInvocation scripts; onMessage locks
   * on it so that only one script runs at a time.
   */
  private static final Interpreter s_interpreter = new Interpreter();

  /**
   * Session and producer for complete transactions; both stay null until startDispatcher creates
   * them.
   */
  private static Session s_txfSession;

  private static MessageProducer s_txfProducer;

  /**
   * Session and producer for incomplete transactions, also created by startDispatcher.
   */
  private static Session s_txiSession;

  private static MessageProducer s_txiProducer;

  /**
   * Shared by invoke, by the lisa.broker.api consumer and by replies sent from onMessage; a JMS
   * session is not meant for concurrent use, so all of them lock on this object.
   */
  private static Session s_apiSession;

  /**
   * Created with no destination, so each send names its target, either the agent API topic or a
   * reply topic.
   */
  private static MessageProducer s_apiProducer;

  /**
   * The lisa.agent.api topic that invoke publishes calls to.
   */
  private static Destination s_apiDestination;

  static {
    // Runs after the s_interpreter field initializer because static initializers run in source
    // order; the imports let scripts name classes from these packages without qualification.
    try {
      s_interpreter.eval("import com.obvelor.lisa.remote.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.capture.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.persist.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.plumbing.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.plumbing.assembly.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.transactions.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.utils.*;");
      // Lets BeanShell scripts reach non-public members; if it is unavailable, the error is only
      // logged and the class still loads.
      Capabilities.setAccessibility(true);
    } catch (EvalError ee) {
      Log.getLogger().error("JMSBrokerClient Interpeter Initialization", ee);
    } catch (Capabilities.Unavailable ue) {
      Log.getLogger().error("JMSBrokerClient Interpeter Initialization", ue);
    }
  }

  /**
   * Starts the embedded broker, unless running in the agent process or
   * already started.
   *
   * @throws Exception
   */
  public static synchronized void startBroker() throws Exception {
    // An agent process never hosts the broker, so startBroker, and therefore startDispatcher,
    // leaves the broker stopped there.
    if (JMSConnectionConstants.isAgentProcess()) {
      Log.getLogger().info("Broker will not be started in agent process...");
      return;
    }

    if (!s_broker.isStarted()) {

      // Boolean.getBoolean reads a system property that must equal "true"; without it the broker
      // runs without persistence.
      boolean reportsUsingAsync = Boolean.getBoolean("lisa.reporting.useAsync");
      if (!reportsUsingAsync) {
        s_broker.setPersistent(false);
      }
      s_broker.setUseJmx(Boolean.getBoolean("lisa.amq.useJmx"));
      // Makes a send fail with an error instead of blocking when the memory limit is reached.
      s_broker.getSystemUsage().setSendFailIfNoSpace(true);
      // The override purges all queues once the limit is passed and reports "not full" if the
      // purge completed; for example, going over a 512 MB limit triggers a purge and then returns
      // false unless purge returned false.
      s_broker.getSystemUsage().setMemoryUsage(new MemoryUsage() {

        @Override
        public boolean isFull() {

          if (super.isFull()) {
            Log.getLogger().warn("Max broker memory usage (" + getLimit() + ") exceeded. Purging queues...");
            return !purge();
          } else {
            return false;
          }
        }
      });
      // MAX_BROKER_MEMORY in bytes, defaulting to the JVM's maximum heap size.
      s_broker.getSystemUsage().getMemoryUsage().setLimit(Rules.getLong("MAX_BROKER_MEMORY", Runtime.getRuntime().maxMemory()));
      // Two connectors: the broker connection that agents reach, and the local connection that
      // startDispatcher uses for its own client connection.
      s_broker.addConnector(JMSConnectionConstants.getBrokerConnection());
      s_broker.addConnector(JMSConnectionConstants.getLocalConnection());
      s_broker.setDataDirectory(System.getProperty("activemq.store.dir", System.getProperty("user.dir")));
      s_broker.start();
      // Recorded only after start succeeds, so a failed start leaves the process not marked as the
      // broker.
      JMSConnectionConstants.setBrokerProcess();

      Log.getLogger().info("Started Broker " + JMSConnectionConstants.getBrokerConnection());
      Log.getLogger().info("Persistence Directory is " + System.getProperty("activemq.store.dir", System.getProperty("user.dir")));
      Log.getLogger().info("Version: " + Agent.AGENT_VERSION);
      Rules.logMe();
      TransactionAssembler.getRunningTransCount();
    }
  }

  /**
   * Stops the broker.
   *
   * @throws Exception
   */
  public static synchronized void stopBroker() throws Exception {
    // Does not close the dispatcher connection; stopDispatcher does that.
    if (s_broker.isStarted()) {
      s_broker.stop();
      Log.getLogger().info("Stopped Broker " + JMSConnectionConstants.getBrokerConnection());
    }
  }

  /**
   * Purge all queues in the broker. Returns false when the purge did not complete.
   */
  @SuppressWarnings("unchecked")
  public static boolean purge() {

    try {
      // Walks every destination but purges only queues, so topic messages such as stats and agent
      // info are untouched.
      for (Iterator i = s_broker.getBroker().getDestinationMap().values().iterator(); i.hasNext();) {
        com.obvelor.activemq.broker.region.Destination dest = (com.obvelor.activemq.broker.region.Destination) i.next();

        if (dest instanceof Queue) {

          // browse() is called only to count messages for the log, so it runs only when info
          // logging is on.
          if (Log.getLogger().isInfoEnabled()) {
            Log.getLogger().info("Purging " + dest.browse().length + " messages from " + dest.getName());
          }

          ((Queue) dest).purge();
        }
      }
    } catch (Exception e) {
      // purge did not complete
      return false;
    }

    // An exception from any destination returns false, which makes the memory usage override
    // report full.
    return true;
  }

  /**
   * Starts the broker and the dispatcher connection.
   *
   * @throws Exception
   */
  public static synchronized void startDispatcher() throws Exception {
    // Has no effect if the broker is already running or this is an agent process; the connection
    // below still targets the local connector.
    startBroker();

    ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(JMSConnectionConstants.getLocalConnection());
    // Asynchronous sends do not wait for the broker to acknowledge, so the transaction and reply
    // producers return quickly.
    cf.setUseAsyncSend(true);
    // Limits which packages object messages on this connection may deserialize to the list in
    // JMSConnectionConstants.
    cf.setTrustedPackages(JMSConnectionConstants.TRUSTED_PACKAGES);
    // Every session below comes from this connection; each consumer gets its own session so that
    // different destinations can be delivered on separate threads.
    s_dispatcherConnection = cf.createConnection();

    // agent info topic
    Session aSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // Every listener below forwards to the same onMessage, which routes by payload type, not by
    // the destination a message arrived on.
    Destination adestination = aSession.createTopic("lisa.agent.info");
    MessageConsumer aConsumer = aSession.createConsumer(adestination);
    aConsumer.setMessageListener(new MessageListener() {

      public void onMessage(Message m) {
        JMSBrokerClient.onMessage(m);
      }
    });

    // agent port topic
    Session pSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Destination pDestination = pSession.createTopic("lisa.agent.port");
    MessageConsumer pConsumer = pSession.createConsumer(pDestination);
    pConsumer.setMessageListener(new MessageListener() {

      public void onMessage(Message m) {
        JMSBrokerClient.onMessage(m);
      }
    });

    // transaction partial
    Session txpSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // Partial transactions use a queue, so each message goes to one consumer and the queue is what
    // purge clears under memory pressure.
    Destination txpdestination = txpSession.createQueue("lisa.tx.partial");
    MessageConsumer txConsumer = txpSession.createConsumer(txpdestination);
    txConsumer.setMessageListener(new MessageListener() {

      public void onMessage(Message m) {
        JMSBrokerClient.onMessage(m);
      }
    });

    // ui receiver
    Session uiSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Destination uidestination = uiSession.createQueue("lisa.ui.rec");
    MessageConsumer uiConsumer = uiSession.createConsumer(uidestination);
    uiConsumer.setMessageListener(new MessageListener() {

      public void onMessage(Message m) {
        JMSBrokerClient.onMessage(m);
      }
    });

    // stat receiver
    Session sxpSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Destination sxpDestination = sxpSession.createTopic("lisa.stats");
    MessageConsumer sxConsumer = sxpSession.createConsumer(sxpDestination);
    sxConsumer.setMessageListener(new MessageListener() {

      public void onMessage(Message m) {
        JMSBrokerClient.onMessage(m);
      }
    });

    // api send
    s_apiSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // Invocations published on lisa.broker.api are executed in this process by onMessage.
    Destination apiDestination = s_apiSession.createTopic("lisa.broker.api");
    MessageConsumer apiConsumer = s_apiSession.createConsumer(apiDestination);
    apiConsumer.setMessageListener(new MessageListener() {

      public void onMessage(Message m) {
        JMSBrokerClient.onMessage(m);
      }
    });
    s_apiProducer = s_apiSession.createProducer(null);
    s_apiProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    // Only invoke uses this destination; replies go to the temporary topic named in each message's
    // ReplyTo.
    s_apiDestination = s_apiSession.createTopic("lisa.agent.api");

    // transaction full
    s_txfSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Destination txfDestination = s_txfSession.createTopic("lisa.tx.full");
    s_txfProducer = s_txfSession.createProducer(txfDestination);
    s_txfProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

    // transaction incomplete
    s_txiSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Destination txiDestination = s_txiSession.createTopic("lisa.tx.incomplete");
    s_txiProducer = s_txiSession.createProducer(txiDestination);
    s_txiProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

    // vse
    Session vseSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Destination vseDestination = vseSession.createTopic("lisa.vse");
    MessageConsumer vseConsumer = vseSession.createConsumer(vseDestination);
    vseConsumer.setMessageListener(new MessageListener() {

      public void onMessage(Message m) {
        JMSBrokerClient.onMessage(m);
      }
    });

    // Delivery starts only here, after every consumer and the reply producer exist, so no listener
    // can run with s_apiProducer still null.
    s_dispatcherConnection.start();

    // Set last, so isDispatching reports true only after every session has been created and the
    // connection started.
    s_dispatching = true;
  }

  /**
   * Dispatcher stop
   *
   * @throws Exception
   */
  public static void stopDispatcher() throws Exception {
    // Leaves the broker running; closing the connection closes every session, consumer and
    // producer that startDispatcher created.
    s_dispatching = false;
    s_dispatcherConnection.close();
  }

  /**
   * Tells the caller whether or not the dispatcher service is running.
   *
   * @return true if the dispatcher is running
   */
  public static boolean isDispatching() {
    return s_dispatching;
  }

  /**
   * Send a full transaction (i.e. one that is not popped off of the partial
   * queue).
   *
   * @param root the root TransactionFrame
   * @throws JMSException whenever something goes wrong
   */
  public static void sendFullTransaction(TransactionFrame root) throws JMSException {
    // Dev logging writes the whole frame tree; otherwise only a one-line summary with the frame id
    // is written at debug level.
    if (JMSBrokerClient.s_transactionLogger.isDevEnabled()) {
      JMSBrokerClient.s_transactionLogger.dev("Broker: sending full transaction: \r\n" + root.toDebugString());
    } else {
      Log.getLogger().debug("Broker: sending full transaction: " + root.toString() + " [" + root.getFrameId() + "]");
    }

    // In XML mode the text begins with the transaction frame's root element, which onMessage
    // recognizes by its "<tf" prefix.
    Message o = s_useXMLSerialization ? (Message) s_txfSession.createTextMessage(root.toXML()) : (Message) s_txfSession.createObjectMessage(root);
    o.setBooleanProperty("A.M", true);
    // Asynchronous frames are labeled with their local IP and all others with their remote IP.
    o.setStringProperty("IP", root.isAsynchronous() ? root.getLocalIP() : root.getRemoteIP());
    s_txfProducer.send(o);
  }

  /**
   * Send an incomplete transaction.
   *
   * @param root the root TransactionFrame
   * @throws JMSException whenever something goes wrong
   */
  public static void sendIncompleteTransaction(TransactionFrame root) throws JMSException {
    if (JMSBrokerClient.s_transactionLogger.isDevEnabled()) {
      JMSBrokerClient.s_transactionLogger.dev("Broker: sending incomplete transaction: \r\n" + root.toDebugString());
    } else {
      Log.getLogger().debug("Broker: sending incomplete transaction: " + root.toString() + " [" + root.getFrameId() + "]");
    }

    Message o = s_useXMLSerialization ? (Message) s_txiSession.createTextMessage(root.toXML()) : (Message) s_txiSession.createObjectMessage(root);
    o.setBooleanProperty("A.M", true);
    o.setStringProperty("IP", root.isAsynchronous() ? root.getLocalIP() : root.getRemoteIP());
    s_txiProducer.send(o);
  }

  /**
   * Invokes a method on an agent. If the invocation expects an answer, waits
   * up to its timeout for the reply; a timeout results in a RuntimeException
   * and a returned JMSInvocationException is rethrown.
   *
   * @param info agent information
   * @param jmi the method invocation
   * @return a serializable object that corresponds to the return from the
   * method invocation on the remote agent, or null
   * @throws JMSInvocationException if the agent answers with one or messaging fails
   */
  public static Object invoke(IAgentInfo info, JMSMethodInvocation jmi) throws JMSInvocationException {
    try {
      // Copies the agent's token into the call so the receiver can check it the same way onMessage
      // checks incoming invocations.
      jmi.setToken(info.getToken());

      TemporaryTopic apiReceive = null;
      MessageConsumer apiConsumer = null;

      boolean expectsAnswer = jmi.expectsAnswer();
      // Message creation, the temporary topic and the send all happen under the session lock
      // shared with onMessage's reply path.
      synchronized (s_apiSession) {
        Message m = s_apiSession.createObjectMessage(jmi);
        m.setBooleanProperty("A.M", true);
        // Identifies the target agent by guid and pid on a topic that every agent can subscribe
        // to.
        m.setLongProperty("AgentId", info.getGuid());
        m.setIntProperty("AgentPID", info.getPid());

        if (expectsAnswer) {
          // Each call gets its own temporary topic, and the consumer exists before the send, so a
          // reply published on this topic cannot arrive before anyone is subscribed.
          apiReceive = s_apiSession.createTemporaryTopic();
          apiConsumer = s_apiSession.createConsumer(apiReceive);
          m.setJMSReplyTo(apiReceive);
        }

        s_apiProducer.send(s_apiDestination, m);
      }

      if (expectsAnswer) {
        Message reply;

        try {
          // By JMS rules a timeout of 0 waits with no limit; a null result means the timeout
          // expired.
          reply = apiConsumer.receive(jmi.getTimeout());

          if (reply == null) {
            // Thrown as a RuntimeException, so it is not wrapped by the JMSException handler
            // below.
            throw new RuntimeException("Agent " + info.getGuid() + " could not be reached " + "after " + jmi.getTimeout() + " ms to execute '" + jmi + "'");
          }

          // A reply that is not an object message holding a JMSMethodInvocation falls through, and
          // the method returns null.
          if (reply instanceof ObjectMessage) {
            ObjectMessage om = (ObjectMessage) reply;
            Object o = om.getObject();

            if (o instanceof JMSMethodInvocation) {
              JMSMethodInvocation mir = (JMSMethodInvocation) o;
              Object ret = mir.getReturn();

              String source = reply.getStringProperty("Source");
              JMSBrokerClient.s_invocationLogger.dev("Invoked " + mir + " from " + source);

              // The agent reports failures as a return value; rethrowing it here makes remote
              // errors reach the caller as exceptions.
              if (ret instanceof JMSInvocationException)
                throw (JMSInvocationException) ret;
              return ret;
            }
          }
        } finally {
          // Cleanup runs even on timeout; errors while closing the consumer or deleting the topic
          // are ignored so they do not hide the result.
          try {
            synchronized (s_apiSession) {
              apiConsumer.close();
              apiReceive.delete();
            }
          } catch (JMSException e) {
          }
        }
      }
    } catch (JMSException e) {
      // Any messaging failure while sending or receiving reaches the caller as a
      // JMSInvocationException.
      throw new JMSInvocationException(e);
    }

    // Calls that expect no answer, and replies in an unexpected form, return null.
    return null;
  }

  /**
   * Puts the given configuration values into the agent's broker properties.
   *
   * @param info    agent information
   * @param config  the configuration values to pass on
   * @throws JMSInvocationException if the action fails
   */
  public static synchronized void broadcastBrokerConfig(IAgentInfo info, HashMap config) throws JMSInvocationException {

    // The script refers to the first element of the argument array as $1 and merges the map into
    // the broker properties on the receiving side.
    JMSMethodInvocation jmi = new JMSMethodInvocation("Rules.getBrokerProperties().putAll($1);",
        new java.io.Serializable[] { config });
    invoke(info, jmi);
  }

  /**
   * The main OnMessageListener loop for the dispatcher.
   */
  private static void onMessage(Message m) {
    // Object messages are used as they are; text messages are parsed by the XML root prefix, and
    // an unknown prefix leaves payload null so none of the type branches run.
    try {
      Object payload = null;
      if (m instanceof ObjectMessage) {
        ObjectMessage om = (ObjectMessage) m;
        payload = om.getObject();
      } else if (m instanceof TextMessage) {
        TextMessage tm = (TextMessage) m;
        String xml = tm.getText();
        if (xml.startsWith("<tf")) {
          payload = new TransactionFrame(true).fromXML(xml);
        } else if (xml.startsWith("<stf")) {
          payload = new StatsFrame().fromXML(xml);
        } else if (xml.startsWith("<ti")) {
          payload = new Ticket().fromXML(xml);
        } else if (xml.startsWith("<ai")) {
          payload = new AgentInfo2().fromXML(xml);
        } else if (xml.startsWith("<jmi")) {
          payload = new JMSMethodInvocation(null).fromXML(xml);
        } else if (xml.startsWith("<vf")) {
          payload = new VSEFrame().fromXML(xml);
        } else if (xml.startsWith("<uif")) {
          payload = new UIFrame().fromXML(xml);
        }
      }

      if (payload instanceof TransactionFrame) {
        TransactionFrame frame = (TransactionFrame) payload;
        if (JMSBrokerClient.s_transactionLogger.isDevEnabled()) {
          JMSBrokerClient.s_transactionLogger.dev("Broker: received partial transaction: \r\n" + frame.toDebugString());
        } else {
          Log.getLogger().debug("Broker: received partial transaction: " + frame.toString() + " [" + frame.getFrameId() + "]");
        }

        // Partial frames are handed to the assembler, which may later send them on as full or
        // incomplete transactions.
        TransactionAssembler.addPartialTransaction(frame);
      } else if (payload instanceof VSEFrame) {
        // VSE frames carrying a ReplyTo are not assembled here
        Destination replyDest = m.getJMSReplyTo();
        if (replyDest == null) {
          VSEFrame frame = (VSEFrame) payload;
          Log.getLogger().debug("Received VSE frame: \r\n" + frame.toString());
          VSEAssembler.addVSEFrame(frame);
        }
      } else if (payload instanceof UIFrame) {
        Log.getLogger().dev("Received ui frame " + payload);
        UIFrameAssembler.addUIFrame((UIFrame) payload);
      } else if (payload instanceof StatsFrame) {
        // Stats frames arriving from the wire are passed with a true flag.
        AgentTopology.addStats((StatsFrame) payload, true);
      } else if (payload instanceof Ticket) {
        Log.getLogger().debug("Received ticket " + payload);
        TicketsBuffer.addTicket((Ticket) payload);
      } else if (payload instanceof IAgentInfo) {
        AgentTopology.updateAgents((IAgentInfo) payload);
      } else if (payload instanceof JMSMethodInvocation) {
        JMSMethodInvocation mi = (JMSMethodInvocation) payload;

        // check the authentication token
        if (!AgentSM.isTokenValid(mi.getToken()) && !AgentSM.isTokenLess(mi)) {
          JMSBrokerClient.s_invocationLogger.warn("Password token was missing or incorrect for " + mi);

          // send error back to sender
          if (m.getJMSReplyTo() != null) {
            mi.setReturn(new JMSInvocationException(new SecurityException("Password token was missing or incorrect for " + mi)));
            synchronized (s_apiSession) {
              Message reply = s_apiSession.createObjectMessage(mi);
              s_apiProducer.send(m.getJMSReplyTo(), reply);
            }
          }
          return;
        }

        // Invocations can arrive on several session threads, and the shared interpreter runs one
        // of them at a time.
        synchronized (s_interpreter) {
          mi.invoke(s_interpreter);
        }

        JMSBrokerClient.s_invocationLogger.dev("Invoked " + mi);

        // The invocation object itself goes back as the reply, so the caller's invoke reads the
        // result through getReturn.
        if (m.getJMSReplyTo() != null) {
          synchronized (s_apiSession) {
            Message reply = s_apiSession.createObjectMessage(mi);
            s_apiProducer.send(m.getJMSReplyTo(), reply);
          }
        }
      }

      // Map messages carry connection updates; only the types "Address" and "Queue" are handled,
      // and anything else is ignored.
      if (m instanceof MapMessage) {
        MapMessage mm = (MapMessage) m;
        String type = mm.getString("Type");

        if ("Address".equals(type)) {
          long agentId = mm.getLong("AgentId");
          long remoteAgentId = mm.getLong("RemoteAgentId");
          String address = mm.getString("Address");
          String remoteAddress = mm.getString("RemoteAddress");
          boolean inUse = mm.getBoolean("InUse");
          int hint = mm.getInt("ProtocolHint");

          JMSBrokerClient.s_connectionLogger.dev("Received connection update " + (inUse ? "up " : "down ") + address + "::" + remoteAddress + " (" + agentId + ")");

          // InUse true records the connection and false removes it, so each update applies exactly
          // one of the two calls.
          if (inUse) {
            AgentTopology.addConnection(address, remoteAddress, agentId, remoteAgentId, hint);
          }

          if (!inUse) {
            AgentTopology.removeConnection(address, remoteAddress);
          }
        }

        if ("Queue".equals(type)) {
          long agentId = mm.getLong("AgentId");
          String queue = mm.getString("Queue");
          String queueManager = mm.getString("QueueManager");
          String brokerAddress = mm.getString("BrokerAddress");
          int options = mm.getInt("QueueOptions");
          boolean inUse = mm.getBoolean("InUse");

          JMSBrokerClient.s_connectionLogger.dev("Received queue connection update " + (inUse ? "up " : "down ") + queue + "::" + brokerAddress + " (" + agentId + ")");

          if (inUse) {
            AgentTopology.addQueueConnection(queue, queueManager, options, brokerAddress, agentId);
          }

          if (!inUse) {
            AgentTopology.removeQueueConnection(queue, queueManager, options, brokerAddress, agentId);
          }
        }
      }
    } catch (JMSException e) {
      // A messaging error drops just this message and is logged; the listener stays registered for
      // later messages.
      Log.getLogger().error(e.getMessage(), e);
    }
  }

  /**
   * Starts the dispatcher, optionally on the given broker connection, and
   * waits forever.
   */
  public static void main(String args[]) throws Exception {
    // An optional first argument replaces the broker connection before the broker starts.
    if (args.length > 0) {
      JMSConnectionConstants.setBrokerConnection(args[0]);
    }
    startDispatcher();
    // Nothing notifies this private lock, so the main thread waits indefinitely while the JMS
    // session threads do the work.
    Object forever = new Object();
    synchronized (forever) {
      forever.wait();
    }
  }
}
