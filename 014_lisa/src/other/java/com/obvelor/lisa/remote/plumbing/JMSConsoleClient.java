package com.obvelor.lisa.remote.plumbing;

import bsh.Capabilities;
import bsh.EvalError;
import bsh.Interpreter;

import com.obvelor.activemq.ActiveMQConnection;
import com.obvelor.activemq.ActiveMQConnectionFactory;
import com.obvelor.activemq.thread.TaskRunnerFactory;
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
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.socket.trackers.PortUsageTracker;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.Sink;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.YStream;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

/**
 * Tries to connect to an ActiveMQ queue.  If a connection could not be
 * established, it works out without further notice.
 */
public class JMSConsoleClient {
  private static final Log s_infoLogger = Log.getLogger(IAgentInfo.class.getName());
  private static final Log s_connectionLogger = Log.getLogger(AgentConnection.class.getName());
  private static final Log s_invocationLogger = Log.getLogger(JMSMethodInvocation.class.getName());
  private static final Log s_statsLogger = Log.getLogger(StatsFrame.class.getName());
  private static final Log s_vseLogger = Log.getLogger(VSEFrame.class.getName());

  private static long JMS_POLL_INT = 1000;
  private static long AGENT_UPDATE_INT = Rules.getLong("AGENT_UPDATE_INT", JMS_POLL_INT);

  private static final String s_selector;
  private static final String s_apiSelector;
  
  private static boolean s_useXMLSerialization = Rules.getBoolean("JMS_XML_SERIALIZATION", true);
  private static boolean s_globalConsole = Rules.getBoolean("TRANSACTION_GLOBAL_CONSOLE", false);

  private static final Pattern s_ipV4Pattern = Pattern.compile("localhost|127\\.0\\.0\\.1");
  private static Connection s_consoleConnection;
  private static Session s_aSession;
  private static MessageProducer s_aProducer;
  private static MessageProducer s_pProducer;
  private static MessageProducer s_txProducer;
  private static Session s_apiSession;
  private static MessageProducer s_apiAgentProducer;
  private static MessageProducer s_apiBrokerProducer;
  private static final ThreadLocal s_apiReceiveTopic = new ThreadLocal();
  private static final ThreadLocal s_apiReceiveConsumer = new ThreadLocal();
  private static final ThreadLocal s_apiReceiveSession = new ThreadLocal();
  private static Session s_apiLocalSession;
  private static MessageProducer s_apiLocalProducer;
  private static final Map s_infoMessages = new HashMap();
  private static final Object s_connectionLock = new Object();
  private static long s_dropTime = 0;
  private static boolean s_inited = false;
  private static final List s_transactionListeners = Collections.synchronizedList(new ArrayList());
  
  private static final Map s_vseListeners = Collections.synchronizedMap(new HashMap());
  private static Session s_vseSession;
  private static Destination s_vseDestination;
  private static MessageProducer s_vseProducer;
  private static Map s_vseConsumers = Collections.synchronizedMap(new HashMap()); 
  
  // when an API message needs to be invoked on "this" agent, we use the
  // following interpreter to execute it without going through ActiveMQ
  private static final Interpreter s_interpreter = new Interpreter();
  private static final List s_invocationListeners = new CopyOnWriteArrayList();
  
  private static final Set s_forwardedAgents = new CopyOnWriteArraySet();

  static {
    // first of all we create a JMS selector that helps us to avoid receiving
    // unwanted messages
    StringBuffer selector = new StringBuffer("IP IS NULL");
    String[] localIPs = SocketUtils.getLocalIPs();
    for (int i=0; i<localIPs.length; i++)
      selector.append(" OR IP = '").append(localIPs[i]).append("'");
    s_selector = s_globalConsole ? null : selector.toString();
    s_apiSelector = java.text.MessageFormat.format("AgentId = {0}", 
        String.valueOf(new AgentInfo2().getGuid()));
    
    // finally we initialize the interpreter with all required imports
    // and the console and agent instances
    try {
      s_interpreter.eval("import com.obvelor.lisa.remote.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.client.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.instrument.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.persist.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.plumbing.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.plumbing.assembly.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.transactions.*;");
      s_interpreter.eval("import com.obvelor.lisa.remote.utils.*;");
      
      s_interpreter.set("_console", AgentClient.getInstance());
      s_interpreter.set("$c", AgentClient.getInstance());
      s_interpreter.set("_agent", Agent.getInstance());
      s_interpreter.set("$a", Agent.getInstance());
      Capabilities.setAccessibility(true);
    } catch (EvalError ee) {
      ee.printStackTrace();
    } catch (Capabilities.Unavailable uavail) {
      uavail.printStackTrace();
    }
  }

  /**
   * Initializes the connection to the broker.
   * @return true if success
   */
  public static boolean initConnection() {
    if (JMSConnectionConstants.isAgentProcess())
      // we are within the agent process, no point in initializing anything
      return false;
        
    synchronized (s_connectionLock) {
      try {
        if (s_consoleConnection != null)
          // already got a connection
          return true;
        
        long timeSinceLastDrop = System.currentTimeMillis() - s_dropTime;
        if (timeSinceLastDrop <= JMS_POLL_INT)
          // we have not left the grace period yet
          return false;
        JMSConnectionConstants.setConsoleProcess();
        
        // this is _not_ the agent process, so we 'null' out the agent2 instance
        Agent.getInstance().setAgent2(null);
        
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(JMSConnectionConstants.getBrokerConnection());
        cf.setUseAsyncSend(true);
        cf.setTrustedPackages(JMSConnectionConstants.TRUSTED_PACKAGES);
        s_consoleConnection = cf.createConnection();
        TaskRunnerFactory trf = new TaskRunnerFactory("ActiveMQ Session Task", 7, true, 1000, true);
        ((ActiveMQConnection)s_consoleConnection).setSessionTaskRunner(trf);
        
        // we create an agent session
        s_aSession = s_consoleConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination adestination = s_aSession.createTopic("lisa.agent.info");
        Destination pdestination = s_aSession.createTopic("lisa.agent.port");
        
        // we create an agent info producer
        s_aProducer = s_aSession.createProducer(adestination);
        s_aProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        // we create a port info producer
        s_pProducer = s_aSession.createProducer(pdestination);
        s_pProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        // we create an agent info consumer
        MessageConsumer aConsumer = s_aSession.createConsumer(adestination);
        aConsumer.setMessageListener(new MessageListener() {
          public void onMessage(Message m) { JMSConsoleClient.onMessage(m); }
        });
        
        // and a partial frame producer
        Destination txpdestination = s_aSession.createQueue("lisa.tx.partial");
        s_txProducer = s_aSession.createProducer(txpdestination);
        s_txProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        // and finally a full transaction consumer
        Session txfSession = s_consoleConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination txfdestination = txfSession.createTopic("lisa.tx.full");
        MessageConsumer txConsumer = txfSession.createConsumer(txfdestination, s_selector);
        txConsumer.setMessageListener(new MessageListener() {
          public void onMessage(Message m) { JMSConsoleClient.onMessage(m); }
        });

        // consume the incomplete form of the transaction as well
        if (s_globalConsole) {
          Session txiSession = s_consoleConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
          Destination txidestination = txiSession.createTopic("lisa.tx.incomplete");
          MessageConsumer txiConsumer = txiSession.createConsumer(txidestination, s_selector);
          txiConsumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) { JMSConsoleClient.onMessage(m); }
          });
          
          // outside the broker process we also consume the statistics
          if (!JMSConnectionConstants.isBrokerProcess()) {
        	  Session sxpSession = s_consoleConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination sxpDestination = sxpSession.createTopic("lisa.stats"); 
            MessageConsumer sxConsumer = sxpSession.createConsumer(sxpDestination);
            sxConsumer.setMessageListener(new MessageListener() {
              public void onMessage(Message m) { JMSConsoleClient.onMessage(m); }
            });
          }
        }
        
        // we also create the VSE session and re-create the consumers of agents
        // that already have VSE listeners
        s_vseSession = s_consoleConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        s_vseDestination = s_vseSession.createTopic("lisa.vse");
        s_vseProducer = s_vseSession.createProducer(null);
        s_vseProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        for(Iterator i = new ArrayList(s_vseListeners.keySet()).iterator(); i.hasNext(); ) {
          final IAgentInfo info = (IAgentInfo) i.next();
          String selector = java.text.MessageFormat.format("AgentId = {0}", String.valueOf(info.getGuid()));
          MessageConsumer vseConsumer = s_vseSession.createConsumer(s_vseDestination, selector);
          vseConsumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) { JMSConsoleClient.onVSEMessage(info, m); }
          });
          s_vseConsumers.put(info, vseConsumer);
        }
        
        // the next thing we do is to create the API session
        s_apiSession = s_consoleConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination apiAgentSend = s_apiSession.createTopic("lisa.agent.api");
        Destination apiBrokerSend = s_apiSession.createTopic("lisa.broker.api");

        // we need to create an agent producer so that have a connection
        // to the agent
        s_apiAgentProducer = s_apiSession.createProducer(apiAgentSend);
        s_apiAgentProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        // we need to create an broker producer so that have a connection
        // to the broker
        s_apiBrokerProducer = s_apiSession.createProducer(apiBrokerSend);
        s_apiBrokerProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        s_apiReceiveTopic.set(null);
        s_apiReceiveConsumer.set(null);
        
        // local API consumer for invocations addressed to this process
        s_apiLocalSession = s_consoleConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination apiDestination = s_apiLocalSession.createTopic("lisa.agent.api");
        s_apiLocalProducer = s_apiLocalSession.createProducer(null);
        MessageConsumer apiConsumer = s_apiLocalSession.createConsumer(apiDestination, s_apiSelector);
        apiConsumer.setMessageListener(new MessageListener() {
          public void onMessage(Message m) { JMSConsoleClient.onMessage(m); }
        });

        s_infoMessages.clear();
        s_consoleConnection.start();
        Log.getLogger().info("Connection to " + JMSConnectionConstants.getBrokerConnection() + " established...");
        
        // we notify all listeners that a connection was established
        for(Iterator i = s_invocationListeners.iterator(); i.hasNext(); )
          ((IJMSInvocationListener) i.next()).onBrokerConnectionEstablished();
        
        // now we populate the broker with all ports
        // that have recently been open  
        Thread t = new Thread() {
          public void run() {
            for(Iterator i = PortUsageTracker.getPorts().entrySet().iterator(); i.hasNext(); ) {
              Map.Entry e = (Map.Entry) i.next();
              String address = (String) e.getKey();
              String remoteAddress = (String) e.getValue();
              notifyConnectionUpdate(Agent.getInstance().getGuid(), address, remoteAddress, true, 0);
            }
          }
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
        return true;
      } catch (JMSException jex) {
        if (s_dropTime == 0 || s_consoleConnection != null)
          Log.getLogger().warn("Could not establish connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection());
        try { s_consoleConnection.close(); } catch (Exception ex) {}
        s_consoleConnection = null;
        s_dropTime = System.currentTimeMillis();

        // we notify all listeners that a connection was dropped
        for(Iterator i = s_invocationListeners.iterator(); i.hasNext(); )
          ((IJMSInvocationListener) i.next()).onBrokerConnectionDropped();

        return false;
      } finally {
        // we only initialize the automatic notification thread
        // once per JVM
        if (!s_inited) {
          Thread pinger = new Thread("Agent Info Notifier") {
            public void run() {
              while (true) {
                notifyConsoleInfo(new AgentInfo2());
                
                for(Iterator i = s_forwardedAgents.iterator(); i.hasNext(); )
                  notifyConsoleInfo((IAgentInfo) i.next());
                ThreadUtils.sleep(AGENT_UPDATE_INT);
              }
            }
          };
          pinger.setDaemon(true);
          pinger.setPriority(Thread.MAX_PRIORITY);
          pinger.start();
          s_inited = true;
        }

      }
    }    
  }

  /**
   * Terminates an open connection to the JMS broker.
   */
  public static void terminateConnection() {
    synchronized (s_connectionLock) {
      try {
        if (s_consoleConnection != null)
          s_consoleConnection.close();
      } catch (Exception ex) {}
      s_dropTime = 0;
      s_consoleConnection = null;
    }
  }
  
  /**
   * Registers an agent whose info is published periodically along with this process' info.
   * @param info the agent
   */
  public static void registerForwardedAgent(IAgentInfo info) { s_forwardedAgents.add(info); }
  
  /**
   * Unregisters a <b>previously registered</b> agent.
   * @param info the agent
   */
  public static void unregisterForwardedAgent(IAgentInfo info) { s_forwardedAgents.remove(info); }

  /**
   * Notifies the console about an agent info change.
   * @param info class containing the agent info
   */
  public static void notifyConsoleInfo(IAgentInfo info) {
    if (!initConnection())
      return;

    try {
      Object o = (Message) s_infoMessages.get(info);
      if (o == null) {
        o = s_useXMLSerialization ? 
        		(Message) s_aSession.createTextMessage(((AgentInfo2) info).toXML()) : (Message) s_aSession.createObjectMessage(info);
        ((Message)o).setBooleanProperty("A.M", true);
        s_infoMessages.put(info, o);
      }
      s_aProducer.send((Message)o);
      s_connectionLogger.dev("Sent agent info " + info);
    } catch (NullPointerException nex) {
      // this code is here, since the agent is not always up and running yet, it can throw an NPE
    } catch (JMSException jex) {
      synchronized (s_connectionLock) {
        try { s_consoleConnection.close(); } catch (Exception ex) {}
        s_consoleConnection = null;
        s_dropTime = System.currentTimeMillis();
      }
      Log.getLogger().warn("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped...");
    }
  }
  
  /**
   * Notifies all consoles about a change in the usage of a port.
   * @param address address from the perspective of the affected agent
   * @param remoteAddress other side address
   */
  public static void notifyConnectionUpdate(long agentId, String address, String remoteAddress, boolean inUse, int hint) {
    if (!initConnection())
      return;

    try {
      MapMessage message = s_aSession.createMapMessage();
      message.setBooleanProperty("A.M", true);
      message.setString("Type", "Address");
      message.setLong("AgentId", agentId);
      message.setString("Address", address);
      message.setString("RemoteAddress", remoteAddress);
      message.setBoolean("InUse", inUse);
      message.setInt("ProtocolHint", hint);
      s_pProducer.send(message);
      s_connectionLogger.dev("Sent connection update " + (inUse ? "up ": "down ") + address + "::" + remoteAddress + " (" + agentId + ")");
    } catch (NullPointerException nex) {
      // this code is here, since the agent is not always up and running yet, it can throw an NPE
    } catch (JMSException jex) {
      synchronized (s_connectionLock) {
        try { s_consoleConnection.close(); } catch (Exception ex) {}
        s_consoleConnection = null;
        s_dropTime = System.currentTimeMillis();
      }
      Log.getLogger().warn("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped...");
    }
  }

  
  /**
   * Sends a client transaction to the JMS bus.
   * @param frame the intercepted frame
   */
  public static void sendClientTransaction(TransactionFrame frame) throws JMSInvocationException {
    if (!initConnection())
      return;

    try {
      Object o = s_useXMLSerialization ? 
      		(Message) s_aSession.createTextMessage(frame.toXML()) : (Message) s_aSession.createObjectMessage(frame);
      ((Message)o).setBooleanProperty("A.M", true);
      s_txProducer.send((Message)o);
      Log.getLogger().debug("Sent partial transaction " + frame);
    } catch (NullPointerException nex) {
      // this code is here, since the agent is not always up and running yet, it can throw an NPE
    } catch (JMSException jex) {
      synchronized (s_connectionLock) {
        try { s_consoleConnection.close(); } catch (Exception ex) {}
        s_consoleConnection = null;
        s_dropTime = System.currentTimeMillis();
      }
      Log.getLogger().warn("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped...");
    }
  }
  
  /**
   * Sends a client ticket to the JMS bus.
   * @param ticket the ticket
   */
  public static void sendClientTicket(Ticket ticket) throws JMSInvocationException {
    if (!initConnection())
      return;

    try {
      Object o = s_useXMLSerialization ? 
      		(Message) s_aSession.createTextMessage(ticket.toXML()) : (Message) s_aSession.createObjectMessage(ticket);
      ((Message)o).setBooleanProperty("A.M", true);
      s_txProducer.send((Message)o);
      Log.getLogger().debug("Sent ticket " + ticket);
    } catch (NullPointerException nex) {
      // this code is here, since the agent is not always up and running yet, it can throw an NPE
    } catch (JMSException jex) {
      synchronized (s_connectionLock) {
        try { s_consoleConnection.close(); } catch (Exception ex) {}
        s_consoleConnection = null;
        s_dropTime = System.currentTimeMillis();
      }
      Log.getLogger().warn("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped...");
    }
  }

  /**
   * Adds a method invocation listener.
   * @param listener the listener instance
   */
  public static void addInvocationListener(IJMSInvocationListener listener) { s_invocationListeners.add(listener); }
  
  /**
   * Removes a method invocation listener.
   * @param listener the listener instance
   */
  public static void removeInvocationListener(IJMSInvocationListener listener) { s_invocationListeners.remove(listener); }

  /**
   * Executes an API call for a *broker*, and returns it's result.
   * @param jmi the API call
   * @return Object the object replied from the broker
   * @throws JMSInvocationException
   */
  public static Object invoke(JMSMethodInvocation jmi) throws JMSInvocationException {
    if (JMSConnectionConstants.isBrokerProcess() && JMSBrokerClient.isDispatching()) {
      // we are inside the dispatching broker, so we simply execute
      // the code using the local interpreter
      synchronized (s_interpreter) {
        jmi.invoke(s_interpreter);
      }
      Object ret = jmi.getReturn();
      if (ret instanceof JMSInvocationException)
        throw (JMSInvocationException) ret;
      return ret;
    }
    
    if (!initConnection())
      throw new JMSInvocationException("Broker is unreachable");

    MessageConsumer apiBrokerConsumer = null;
    TemporaryTopic apiBrokerReceive = null;
    
    try {
      for(Iterator i = s_invocationListeners.iterator(); i.hasNext(); )
        ((IJMSInvocationListener) i.next()).onBeginInvoke(null, jmi);
      Message m = s_apiSession.createObjectMessage(jmi);
      m.setBooleanProperty("A.M", true);
      m.setStringProperty("Source", String.valueOf(new AgentInfo2().getGuid()));
      boolean expectsAnswer = jmi.expectsAnswer();
      if (expectsAnswer) {

        // we use a temporary topic
        apiBrokerReceive = s_apiSession.createTemporaryTopic();
        apiBrokerConsumer = s_apiSession.createConsumer(apiBrokerReceive);
        m.setJMSReplyTo(apiBrokerReceive);
      }
      s_apiBrokerProducer.send(m);
      if (expectsAnswer) {
        try {
          Message reply = apiBrokerConsumer.receive(jmi.getTimeout());
          if (reply == null)
            throw new JMSInvocationException("Broker could not be reached after " + jmi.getTimeout() + " ms to execute '" + jmi + "'");
          if (reply instanceof ObjectMessage) {
            ObjectMessage om = (ObjectMessage) reply;
            Object o = om.getObject();
            if (o instanceof JMSMethodInvocation) {
              JMSMethodInvocation mir = (JMSMethodInvocation) o;
              Object ret = mir.getReturn();
              s_invocationLogger.dev("Invoked " + mir);

              // return exceptions and just return the object otherwise
              if (ret instanceof JMSInvocationException)
                throw (JMSInvocationException) ret;
              
              return ret;
            }
          }
        } finally {
          // immediately delete the temporary topic, since we'll never need it again
          try { apiBrokerConsumer.close(); apiBrokerReceive.delete(); } catch (JMSException x) {}
        }
      }
      return null;
    } catch (JMSException e) {
      synchronized (s_connectionLock) {
        try { s_consoleConnection.close(); } catch (Exception ex) {}
        s_consoleConnection = null;
        s_dropTime = System.currentTimeMillis();
      }
      Log.getLogger().warn("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped...");
      throw new JMSInvocationException(e);
    } finally {
      for(Iterator i = s_invocationListeners.iterator(); i.hasNext(); )
        ((IJMSInvocationListener) i.next()).onEndInvoke(null, jmi);
    }
  }
  
  /**
   * Executes an API call for an agent, and returns it's result.
   * @param info the agent
   * @param jmi the API call
   * @return Object the object replied from the agent
   * @throws JMSInvocationException
   */
  public static Object invoke(final IAgentInfo info, JMSMethodInvocation jmi) throws JMSInvocationException { return invoke(info, jmi, false); }
  
  /**
   * Executes an API call for an agent, and returns it's result, optionally reusing a receiver queue.
   * @param info the agent
   * @param jmi the API call
   * @param reuseQueue whether or not the per-thread receiver topic is reused
   * @return Object the object replied from the agent
   * @throws JMSInvocationException
   */
  public static Object invoke(final IAgentInfo info, JMSMethodInvocation jmi, boolean reuseQueue) throws JMSInvocationException {
    if (info.equals(new AgentInfo2())) {
      // the target is this very process, so we simply execute
      // the code using the local interpreter
      synchronized (s_interpreter) {
        jmi.invoke(s_interpreter);
      }
      Object ret = jmi.getReturn();
      if (ret instanceof JMSInvocationException)
        throw (JMSInvocationException) ret;
      return ret;
    }

    if (!initConnection())
      throw new JMSInvocationException("Broker is unreachable");

    try {
      for(Iterator i = s_invocationListeners.iterator(); i.hasNext(); )
        ((IJMSInvocationListener) i.next()).onBeginInvoke(info, jmi);
      jmi.setToken(info.getToken());
      if (reuseQueue && s_apiReceiveSession.get() != s_apiSession) {
        s_apiReceiveTopic.set(null);
        s_apiReceiveConsumer.set(null);
        s_apiReceiveSession.set(s_apiSession);
      }
      TemporaryTopic apiReceive = reuseQueue ? (TemporaryTopic) s_apiReceiveTopic.get() : null;
      MessageConsumer apiConsumer = reuseQueue ? (MessageConsumer) s_apiReceiveConsumer.get() : null;
      boolean expectsAnswer = jmi.expectsAnswer();
      
      Object o = info.isDotNet() ? (Message) s_apiSession.createTextMessage(jmi.toXML()) : s_apiSession.createObjectMessage(jmi);
      ((Message) o).setBooleanProperty("A.M", true);
      ((Message) o).setLongProperty("AgentId", info.getGuid());
      ((Message) o).setIntProperty("AgentPID", info.getPid());
      ((Message) o).setStringProperty("Source", String.valueOf(new AgentInfo2().getGuid()));

      if (expectsAnswer) {
        if (reuseQueue) {
          if (apiReceive == null)
            s_apiReceiveTopic.set(apiReceive = s_apiSession.createTemporaryTopic());
          if (apiConsumer == null)
            s_apiReceiveConsumer.set(apiConsumer = s_apiSession.createConsumer(apiReceive));
        } else {
          apiReceive = s_apiSession.createTemporaryTopic();
          apiConsumer = s_apiSession.createConsumer(apiReceive);
        }
        ((Message) o).setJMSReplyTo(apiReceive);
      }
      s_apiAgentProducer.send((Message) o);
      if (expectsAnswer) {
        try {
          Message reply = apiConsumer.receive(jmi.getTimeout());
          if (reply == null)
            throw new JMSInvocationException("Agent " + info.getGuid() + " could not be reached after " + jmi.getTimeout() + " ms to execute '" + jmi + "'");
          if (reply instanceof ObjectMessage) {
            ObjectMessage om = (ObjectMessage) reply;
            Object o1 = om.getObject();
            if (o1 instanceof JMSMethodInvocation) {
              JMSMethodInvocation mir = (JMSMethodInvocation) o1;
              Object ret = mir.getReturn();
              s_invocationLogger.dev("Invoked " + mir);
  
              // return exceptions and just return the object otherwise
              if (ret instanceof JMSInvocationException)
                throw (JMSInvocationException) ret;
              
              return ret;
            }
          } else if (reply instanceof TextMessage) {
            TextMessage tm = (TextMessage) reply;
            String text = tm.getText();
            if (text.indexOf("<jmi ") != -1) {
              // read object from XML
              JMSMethodInvocation mir = new JMSMethodInvocation().fromXML(text);
              Object ret = mir.getReturn();
              s_invocationLogger.dev("Invoked " + mir);
              
              // wrap the remote exception together with the invoked code
              if (ret instanceof JMSInvocationException)
                throw new JMSInvocationException("Invoke(\"" + jmi.getCode() + "\")", (JMSInvocationException) ret);
              
              // for inspection calls, results other than simple values
              // are rendered to XML
              if (jmi.isInspect() && ret != null && !(ret instanceof Boolean)
                  && !(ret instanceof Number) && !(ret instanceof Character) 
                  && !(ret instanceof String))
                ret = (new YStream(6, true)).toXML(ret);
              
              return ret;
            } else
              // we assume to have and find a string
              return text;
          }
        } finally {
          if (!reuseQueue) {
            // we cannot reuse a queue, so we get rid of it now
            // to avoid memory leaks
            
            // immediately delete the temporary topic, since we'll never need it again
            try { apiConsumer.close(); apiReceive.delete(); } catch (JMSException e) { e.printStackTrace(); }
          }
        }
      }
      return null;
    } catch (JMSException e) {
      synchronized (s_connectionLock) {
        try { s_consoleConnection.close(); } catch (Exception ex) {}
        s_consoleConnection = null;
        s_dropTime = System.currentTimeMillis();
      }
      Log.getLogger().warn("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped...");
      throw new JMSInvocationException(e);
    } finally {
      for(Iterator i = s_invocationListeners.iterator(); i.hasNext(); )
        ((IJMSInvocationListener) i.next()).onEndInvoke(info, jmi);
    }
  }
  
  /**
   * Executes the API call on every agent specified in the {@link Set} of agents and constructs a
   * {@link Map} of responses.
   * @param infos the infos set
   * @param jmi the jmi
   * @return Map agent -> result
   * @throws JMSInvocationException
   */
  public static Map multiInvoke(Set infos, JMSMethodInvocation jmi) throws JMSInvocationException {
    Map ret = new HashMap();
    for(Iterator i = infos.iterator(); i.hasNext(); ) {
      final IAgentInfo info = (IAgentInfo) i.next();
      if (jmi.expectsAnswer()) {
        ret.put(info, JMSConsoleClient.invoke(info, jmi));
      } else
        ret.put(info, JMSConsoleClient.invoke(info, jmi));
    }
    return ret;
  }

  /**
   * Adds a transaction listener to this console.
   * @param listener the listener instance
   */
  public static void addTransactionListener(ITransactionEventListener listener) { s_transactionListeners.add(listener); }
  
  /**
   * Removes a transaction listener from this console.
   * @param listener the listener instance
   */
  public static void removeTransactionListener(ITransactionEventListener listener) { s_transactionListeners.remove(listener); }

  /**
   * Adds a VSE listener and activates VSE for this agent if needed.
   * @param info the agent info
   * @param callback the callback
   */
  public static synchronized void addVSEListener(final IAgentInfo info, IVSECallback callback) {
    List callbacks = (List) s_vseListeners.get(info);
    if (callbacks == null)
      s_vseListeners.put(info, callbacks = new CopyOnWriteArrayList());
    if (!callbacks.contains(callback))
      callbacks.add(callback);
    if (initConnection() && !s_vseConsumers.containsKey(info)) {
      try {
        // this receives all VSE frames of the agent
        String selector = java.text.MessageFormat.format("AgentId = {0}", String.valueOf(info.getGuid()));
        MessageConsumer vseConsumer = s_vseSession.createConsumer(s_vseDestination, selector);
        vseConsumer.setMessageListener(new MessageListener() {
          public void onMessage(Message m) { JMSConsoleClient.onVSEMessage(info, m); }
        });
        s_vseConsumers.put(info, vseConsumer);
      } catch (JMSException e) {
        try { s_consoleConnection.close(); } catch (Exception ex) {}
        s_consoleConnection = null;
        s_dropTime = System.currentTimeMillis();
        Log.getLogger().warn("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped...");
      }
    }
  }
  
  /**
   * Removes a VSE listener for this agent.  If no other listeners remain for this agent,
   * VSE will automatically be deactivated for the agent.
   * @param info the agent info
   * @param callback the callback passed to {@link JMSConsoleClient#addVSEListener(IAgentInfo, IVSECallback)}
   */
  public static synchronized void removeVSEListener(IAgentInfo info, IVSECallback callback) {
    List callbacks = (List) s_vseListeners.get(info);
    if (callbacks != null) {
      callbacks.remove(callback);
      if (callbacks.isEmpty()) {
        s_vseListeners.remove(info);
        // remove the listener for this agent
        MessageConsumer vseConsumer = (MessageConsumer) s_vseConsumers.remove(info);
        if (vseConsumer != null) {
          try {vseConsumer.close(); } catch (JMSException e) {
            try { s_consoleConnection.close(); } catch (Exception ex) {}
            s_consoleConnection = null;
            s_dropTime = System.currentTimeMillis();
            Log.getLogger().warn("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped...");
          }
        }
      }
    }
  }
  
  /**
   * Returns true if there is a particular VSE listener 
   * @param info the agent info
   * @param callback the callback passed to {@link JMSConsoleClient#addVSEListener(IAgentInfo, IVSECallback)}
   */
  public static synchronized boolean hasVSEListener(IAgentInfo info, IVSECallback callback) {
    List callbacks = (List) s_vseListeners.get(info);
    return callbacks != null && callbacks.contains(callback);
  }
  
  /** console callback that dispatches a received message: transaction frames go to all
   * transaction listeners, statistics and agent infos go to the topology, and method
   * invocations with a valid token are executed locally, with a reply if one is requested. **/
  private static void onMessage(Message m) {
    try {
      Object payload = null;
      if (m instanceof ObjectMessage) {
        ObjectMessage om = (ObjectMessage) m;
        payload = om.getObject();
      } else if (m instanceof TextMessage) {
    	  TextMessage tm = (TextMessage) m;
    	  String xml = tm.getText();
    	  if (xml.startsWith ("<tf")) {
    		  payload = new TransactionFrame(true).fromXML(xml);
        } else if (xml.startsWith ("<stf")) {
            payload = new StatsFrame ().fromXML(xml);
        } else if (xml.startsWith ("<ai")) {
            payload = new AgentInfo2 ().fromXML(xml);
        }
      }
      if (payload instanceof TransactionFrame) {        
        // we checked that we actually have a transaction here
        TransactionFrame frame = (TransactionFrame) payload;
        Log.getLogger().debug("Console: received " + (frame.isIncomplete() ? "incomplete": "full") + " server frame " + frame + 
            " [" + frame.getFrameId() + "]" + 
            "[" + frame.getParentId() + "]");

        // at this point we were sent a transaction frame
        List transactionListeners = new ArrayList(s_transactionListeners.size());
        synchronized (s_transactionListeners) {
          transactionListeners.addAll(s_transactionListeners);
        }
        for(Iterator i = transactionListeners.iterator(); i.hasNext(); ) {
          ITransactionEventListener listener = (ITransactionEventListener) i.next();
          listener.onTransactionReceived(frame);
        }
        
      } else if (payload instanceof StatsFrame) {        
        s_statsLogger.dev("Received statistics " + payload);
        AgentTopology.addStats((StatsFrame) payload, false);
      } else if (payload instanceof IAgentInfo) {        
        s_infoLogger.dev("Received agent info " + payload);
        AgentTopology.updateAgents((IAgentInfo) payload);
      } else if (payload instanceof JMSMethodInvocation) {
        JMSMethodInvocation mi = (JMSMethodInvocation) payload;
        if (!AgentSM.isTokenValid(mi.getToken())) {
          s_invocationLogger.warn("Password token was missing or incorrect for " + mi);
          if (m.getJMSReplyTo() != null) {
            mi.setReturn(new JMSInvocationException(new SecurityException("Password token was missing or incorrect for " + mi)));
            Message reply = s_apiLocalSession.createObjectMessage(mi);
            s_apiLocalProducer.send(m.getJMSReplyTo(), reply);
          }
          return;
        }
        synchronized (s_interpreter) {
          mi.invoke(s_interpreter);
        }
        s_invocationLogger.dev("Invoked " + mi);
        if (m.getJMSReplyTo() != null) {
          Message reply = s_apiLocalSession.createObjectMessage(mi);
          s_apiLocalProducer.send(m.getJMSReplyTo(), reply);
        }
      }
    } catch (Exception e) {
      Log.getLogger().error("onMessage", e);
    }
  }
  
  /** console callback for VSE frames of an agent. Without a reply destination the frame is
   * passed to all VSE listeners of the agent; otherwise the last listener plays the frame back
   * and its result is sent as the reply. **/
  private static void onVSEMessage(IAgentInfo info, Message m) {
    try {
      if (m.propertyExists("AgentPID") && info.getPid() != m.getIntProperty("AgentPID"))
        // the message comes from a different JVM than where we're currently receiving frames from,
        // we thus still need to check the pid of the JVM
        return;
      
      Object payload = null;
      if (m instanceof ObjectMessage) {
        ObjectMessage om = (ObjectMessage) m;
        payload = om.getObject();
      } else if (m instanceof TextMessage) {
      	TextMessage tm = (TextMessage) m;
      	String xml = tm.getText();
        if (xml != null && xml.startsWith("<vf"))
          payload = new VSEFrame().fromXML(xml);
      }
      if (payload instanceof VSEFrame) {
        long start = System.currentTimeMillis();
        
        // here we checked that we actually have a VSE frame
        VSEFrame frame = (VSEFrame) payload;
        if (s_vseLogger.isDevEnabled())
          s_vseLogger.dev("Received VSE frame: \r\n" + frame);
        else
          Log.getLogger().debug("Received VSE frame [" + frame.getFrameId() + "] " + frame.getClassName() + "." + frame.getMethod());
        Destination replyDest = m.getJMSReplyTo();

        List callbacks = (List) s_vseListeners.get(info);
        if (callbacks == null || callbacks.isEmpty())
          return;
        
        // the callback lists are copy-on-write, so this copy needs no lock
        List vseListeners = new ArrayList(callbacks);
        if (replyDest == null) {
          // this is a notification type message which can be delivered to all listeners
          // it therefore also means that this type of message will never change any
          // field
          for(Iterator i = vseListeners.iterator(); i.hasNext(); ) {
            IVSECallback callback = (IVSECallback) i.next();
            if (frame.isJitted())
              callback.onFramePlayback(frame);
            else
              callback.onFrameRecord(frame);
          }
          Log.getLogger().debug("Processed VSE frame [" + frame.getFrameId() + "] " + frame.getClassName() + "." + frame.getMethod() + " in " + (System.currentTimeMillis() - start) + "ms");
        }

        if (replyDest != null) {
          // this is the last callback responsible for the actual payload
          IVSECallback callback = (IVSECallback) vseListeners.get(vseListeners.size() - 1);
          VSEFrame vframe = callback.onFramePlayback(frame);
          long end1 = System.currentTimeMillis();
          if (vframe == null)
            throw new IllegalArgumentException(callback + " replied with a null frame for " + frame);
          Object o = s_useXMLSerialization ? 
          		(Message) s_vseSession.createTextMessage(vframe.toXML()) : (Message) s_vseSession.createObjectMessage(vframe);
          ((Message) o).setStringProperty("Source", 
              String.valueOf(new AgentInfo2().getGuid()));
          s_vseProducer.send(replyDest, (Message) o);
          long end2 = System.currentTimeMillis();
          if (s_vseLogger.isDevEnabled())
            s_vseLogger.dev("Replied with VSE frame: \r\n" + vframe);
          else
            Log.getLogger().debug("Replied with VSE frame [" + vframe.getFrameId() + "] " + vframe.getClassName() + "." + vframe.getMethod() + " in " + (end1 - start) + "ms + " + (end2 - end1) + "ms");
        }
      }
    } catch (Exception e) {
      Log.getLogger().error("onMessage", e);
    }
  }
  
  /**
   * Retrieves a network persistence sink for the broker.
   * @return Sink the sink instance or null if no persistence found
   */
  public static Sink getNetworkSink() throws JMSInvocationException {
    // we need to grab a network persistence sink
    JMSMethodInvocation mi = new JMSMethodInvocation("return PersistManager.getNetworkSink();");
    
    Sink sink = (Sink) invoke(mi);
    if (sink != null)
      // local host references in the URL are replaced by the broker host
      sink.setUrl(s_ipV4Pattern.matcher(sink.getUrl()).replaceAll(JMSConnectionConstants.getBrokerHost()));
    return sink;
  }
}
