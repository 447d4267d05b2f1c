/*
 * Connects this agent to a JMS broker through one shared static connection and publishes its
 * messages over it: agent info, connection and queue updates, transaction frames, tickets, UI
 * frames, statistics, notifications, VSE frames and broker API calls. It also receives remote
 * invocations on a selector-filtered topic and runs them in a BeanShell interpreter.
 * initConnection opens the connection lazily under s_connectionLock, and most send methods call it
 * first. A JMSException goes to onJMSException, which drops the connection and stamps the drop
 * time, so reconnects are throttled by the poll interval and a TCP ping of the broker. Each
 * sending thread keeps its own session, destination and producer in thread locals, tagged with the
 * connection's hash code. The static initializer connects, starts the info notifier and, on newer
 * runtimes, two queue-draining transfer threads.
 */
package com.obvelor.lisa.remote.plumbing;

import bsh.Capabilities;
import bsh.EvalError;
import bsh.Interpreter;

import com.obvelor.activemq.ActiveMQConnection;
import com.obvelor.activemq.ActiveMQConnectionFactory;
import com.obvelor.activemq.util.ClassLoadingAwareObjectInputStream;
import com.obvelor.jms.DeliveryMode;
import com.obvelor.jms.Destination;
import com.obvelor.jms.InvalidDestinationException;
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
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.interceptors.AbstractInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.IInterceptor;
import com.obvelor.lisa.remote.transactions.resolvers.InvocationResolver;
import com.obvelor.lisa.remote.utils.AAtomicLong;
import com.obvelor.lisa.remote.utils.BoundedList;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSETimeoutException;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Every member is static. Loading the class runs the initializer below, which connects to the
 * broker, starts the background threads and registers the shutdown hook.
 */
public class JMSAgentClient {

  /**
   * Each logger is obtained under the name of the class whose messages it reports, for example
   * s_infoLogger under IAgentInfo and s_invocationLogger under JMSMethodInvocation.
   */
  private static final Log s_agentClientLogger = Log
      .getLogger(JMSAgentClient.class.getName());
  private static final Log s_infoLogger = Log.getLogger(IAgentInfo.class
      .getName());
  private static final Log s_connectionLogger = Log
      .getLogger(AgentConnection.class.getName());
  private static final Log s_queueLogger = Log.getLogger(AgentQueueConnection.class.getName()); 
  private static final Log s_transactionLogger = Log
      .getLogger(TransactionFrame.class.getName());
  private static final Log s_vseLogger = Log
      .getLogger(VSEFrame.class.getName());
  private static final Log s_invocationLogger = Log
      .getLogger(JMSMethodInvocation.class.getName());
  private static final Log s_ticketLogger = Log.getLogger(Ticket.class
      .getName());
  private static final Log s_uiLogger = Log.getLogger(UIFrame.class.getName());

  /**
   * sendVSEFrame compares this against a reply's VSECallback property. A match logs an info
   * message and sends a notification in addition to returning the frame.
   */
  private static final String DEFAULT_VSE_CALLBACK = "com.obvelor.lisa.remote.devconsole.VSEConsole";

  /**
   * Used both as the transfer thread's name and in its error log message.
   */
  public static final String TX_TRANSFER_THREAD = "Transaction Transfer Thread";
  public static final String N_TRANSFER_THREAD = "Notification Transfer Thread";
  public static final String BROKER_PING_THREAD = "Broker Ping";

  /**
   * This agent's id and process id. s_guid builds the consumer selector, and both are stamped on
   * outgoing VSE frames as AgentId and AgentPID.
   */
  private static final long s_guid = Agent.getInstance().getGuid();
  private static final int s_pid = Agent.getInstance().getVMPid();
  /**
   * String.valueOf keeps MessageFormat from applying locale grouping to the number, so a guid of
   * 1234 yields "AgentId = 1234" rather than "AgentId = 1,234".
   */
  private static final String s_selector = MessageFormat.format(
      "AgentId = {0}", String.valueOf(s_guid));
  /**
   * Set to false only by the shutdown hook. The notifier and transfer loops test it at the top of
   * each pass.
   */
  private static boolean s_running = true;
  /**
   * Null means disconnected. It is written only under s_connectionLock, by initConnection and
   * onJMSException.
   */
  private static ActiveMQConnection s_agentConnection;
  /**
   * Time of the last failed connect or dropped connection. While it is more recent than
   * jms_poll_int, initConnection makes no new attempt.
   */
  private static long s_dropTime = 0;
  /**
   * Time cleanIdleSessions last ran, so it runs at most once per jms_clean_int.
   */
  private static long s_cleanTime = 0;
  
  /**
   * Refreshed by the notifier thread only while disconnected. A false value blocks reconnect
   * attempts in initConnection.
   */
  private static boolean s_brokerPingable = true;
  /**
   * Host and port that pingBroker dials. resetConnection rebuilds it from the new broker
   * connection.
   */
  private static InetSocketAddress s_address = new InetSocketAddress(
      JMSConnectionConstants.getBrokerHost(),
      JMSConnectionConstants.getBrokerPort());

  /**
   * Per thread: the hash code of the connection that this thread's cached sessions, destinations
   * and producers were created on. initConnection uses it to detect stale objects.
   */
  private static final ThreadLocal s_connectionView = new ThreadLocal();
  private static final Object s_connectionLock = new Object();
  /**
   * Declared as Object and cast to BlockingQueue where used. Each holds an unbounded
   * LinkedBlockingQueue only when the minor version is above 4; otherwise it stays null and the
   * callers send inline.
   */
  private static Object s_transferTXQueue;
  private static Object s_transferNQueue;

  /**
   * The a session is shared by the agent info, port (p) and notification (n) producers of one
   * thread. Transactions and tickets share the tx session. UI frames, VSE frames and statistics
   * (sx) each have their own.
   */
  private static final ThreadLocal s_aSession = new ThreadLocal();
  private static final ThreadLocal s_aDestination = new ThreadLocal();
  private static final ThreadLocal s_pDestination = new ThreadLocal();
  private static final ThreadLocal s_nDestination = new ThreadLocal();
  private static final ThreadLocal s_aProducer = new ThreadLocal();
  private static final ThreadLocal s_pProducer = new ThreadLocal();
  private static final ThreadLocal s_nProducer = new ThreadLocal();
  private static final ThreadLocal s_txSession = new ThreadLocal();
  private static final ThreadLocal s_txDestination = new ThreadLocal();
  private static final ThreadLocal s_txProducer = new ThreadLocal();
  private static final ThreadLocal s_uiRecSession = new ThreadLocal();
  private static final ThreadLocal s_uiRecDestination = new ThreadLocal();
  private static final ThreadLocal s_uiRecProducer = new ThreadLocal();
  private static final ThreadLocal s_vseSession = new ThreadLocal();
  private static final ThreadLocal s_vseDestination = new ThreadLocal();
  private static final ThreadLocal s_vseProducer = new ThreadLocal();

  private static final ThreadLocal s_sxSession = new ThreadLocal();
  private static final ThreadLocal s_sxDestination = new ThreadLocal();
  private static final ThreadLocal s_sxProducer = new ThreadLocal();

  /**
   * Session that owns the lisa.agent.api consumer, so the listener callbacks and their replies run
   * on it.
   */
  private static Session s_apiSession = null;
  /**
   * Created with no destination, so every send names the reply-to destination of the request.
   */
  private static MessageProducer s_apiProducer = null;
  
  /**
   * One session and producer shared by every thread calling invoke. s_brokerApiLock serializes
   * their use, since a JMS session is not meant for concurrent use.
   */
  private static Session s_brokerApiSession = null;
  private static MessageProducer s_brokerApiProducer = null;
  private static final Object s_brokerApiLock = new Object();
  
  /**
   * Maps sessions to a weak reference to the thread that created them. Weak keys let collected
   * sessions drop out. cleanIdleSessions closes entries whose thread has died, and the map is
   * cleared whenever the connection drops.
   */
  private static final Map s_locals = Collections.synchronizedMap(new WeakHashMap());
  /**
   * Filled only in the static block and read afterwards. The keys are exact invocation code
   * strings and the values are MessageFormat patterns where {0} is the source and {1} the first
   * argument.
   */
  private static final Map s_notifies = new HashMap();
  
  // Counters
  private static final AAtomicLong s_msgAgentInfoCount = new AAtomicLong(0);
  /**
   * Every counter except s_msgInvocationCount is bumped right after producer.send returns, so a
   * failed send is not counted. s_msgInvocationCount counts received invocations.
   */
  private static final AAtomicLong s_msgConnectionCount = new AAtomicLong(0);
  private static final AAtomicLong s_msgQueueCount = new AAtomicLong(0);
  private static final AAtomicLong s_msgStatsCount = new AAtomicLong(0);
  private static final AAtomicLong s_msgTransCount = new AAtomicLong(0);
  private static final AAtomicLong s_msgTicketCount = new AAtomicLong(0);
  private static final AAtomicLong s_msgUICount = new AAtomicLong(0);
  private static final AAtomicLong s_msgVSECount = new AAtomicLong(0);
  private static final AAtomicLong s_msgInvocationCount = new AAtomicLong(0);
  
  /**
   * Holds recent transaction frame ids, created with a bound of 100. It only produces a warning: a
   * frame with a duplicate id is still queued.
   */
  private static final List s_seenIds = Collections.synchronizedList(new BoundedList(100));

  static {
    // A key matches only when JMSMethodInvocation.getCode() is identical, whitespace included. For
    // example "_agent.stopVSE();" from source "host-a" becomes "host-a stopped VSE".
    s_notifies.put("_agent.startVSERecording();", "{0} initiated VSE recording");
    s_notifies.put("_agent.startVSEPlayback();",  "{0} initiated VSE playback");
    s_notifies.put("_agent.startVSEValidation();","{0} initiated VSE validation");
    s_notifies.put("_agent.stopVSE();",           "{0} stopped VSE");
    s_notifies.put("_agent.startXRecording();",   "{0} started Pathfinder");
    s_notifies.put("_agent.stopXRecording();",    "{0} stopped Pathfinder");
    s_notifies.put("_agent.startLocalSampling();","{0} started Local Profiling");
    s_notifies.put("_agent.stopLocalSampling();", "{0} stopped Local Profiling");
    s_notifies.put("_agent.startGlobalSampling();","{0} started Global Profiling");
    s_notifies.put("return _agent.stopGlobalSampling();",         "{0} stopped Global Profiling");
    s_notifies.put("_agent.upload($1, $2); return true;",         "{0} uploaded extension {1}");
    s_notifies.put("_agent.upload($1, $2); LivePatcher.reload(FileUtils.getAgentDir() + File.separator + $1); return true;", "{0} uploaded patch {1}");

    VSEDispatcher.initVSEStatus();
    // Forwards topology events to the port topic. Closed connection events carry zero agent ids
    // and a zero protocol hint.
    AgentTopology.addConnectionStatusListener(new IConnectionEventListener() {
      public void onConnectionEstablished(String sourceAddress, String targetAddress, long agentId, long remoteAgentId, int hint) {
        notifyConnectionUpdate(agentId, sourceAddress, remoteAgentId, targetAddress, true, hint);
      }
      public void onConnectionClosed(String sourceAddress, String targetAddress) {
        notifyConnectionUpdate(0, sourceAddress, 0, targetAddress, false, 0);
      }
      public void onQueueConnectionEstablished(String queue, String queueManager, int options, String brokerAddress, long guid) {
          notifyQueueListener(guid, queue, queueManager, options, brokerAddress, true);
      }
      public void onQueueConnectionClosed(String queue, String queueManager, int options, String brokerAddress, long guid) {
          notifyQueueListener(guid, queue, queueManager, options, brokerAddress, false);
      }

    });

    // First attempt at class load. s_dropTime is 0, so now minus s_dropTime exceeds the poll
    // interval, and s_brokerPingable starts true, so the throttle lets this attempt through.
    initConnection();
    
    // Every agent_update_int milliseconds this thread publishes agent info. Because
    // notifyAgentInfo calls initConnection, the loop also drives reconnects after a drop. While
    // disconnected it first pings the broker so that unreachable brokers are not retried.
    // Exceptions are logged and the loop goes on.
    Thread pinger = new Thread(IAgent.AGENT_GROUP, "Agent Info Notifier") {
      public void run() {
        while (s_running) {
          try {
            ThreadUtils.sleep(Rules.agent_update_int.get());
            if (!isConnected()) {
              s_brokerPingable = pingBroker(s_address);
            }

            // Checked again after the sleep, so no ordinary info goes out once the shutdown hook
            // has sent its shutting-down info.
            if (s_running) {
              notifyAgentInfo(new AgentInfo2());
            }
          } catch (Exception e) {
            s_agentClientLogger.error("Unexpected error in Agent Info Notifier", e);
          }
        }
      }
    };
    // Daemon, so this thread never keeps the JVM alive.
    pinger.setDaemon(true);
    pinger.setPriority(Thread.MAX_PRIORITY);
    pinger.start();
    
    // On these runtimes sendNotification and sendTransaction only enqueue. The two threads below
    // do the sending, so callers never block on the broker. Older runtimes send on the caller's
    // thread.
    if (VersionUtils.getMinorVersion() > 4) {      
      s_transferNQueue = new LinkedBlockingQueue();
      
      // take blocks until a notification arrives. An interrupt is ignored and the loop re-checks
      // s_running, and any other Throwable is logged without ending the thread.
      Thread nTransfer = new Thread(IAgent.AGENT_GROUP, N_TRANSFER_THREAD) {
        public void run() {
          while (s_running) {
            try {
              Notification notification = (Notification) ((BlockingQueue) s_transferNQueue).take();
              sendNotificationInternal(notification);
            } catch (InterruptedException e) {
            } catch (Throwable e) {
              s_agentClientLogger.error("Unexpected error in " + N_TRANSFER_THREAD, e);
            }
          }
        }
      };
      nTransfer.setDaemon(true);
      nTransfer.setPriority(Thread.MAX_PRIORITY);
      nTransfer.start();
      
      s_transferTXQueue = new LinkedBlockingQueue();
      // Since sessions are cached per thread, every queued transaction is sent through this one
      // thread's tx session and producer, in queue order.
      Thread txTransfer = new Thread(IAgent.AGENT_GROUP, TX_TRANSFER_THREAD) {
        public void run() {
          while (s_running) {
            try {
              TransactionFrame frame  = (TransactionFrame) ((BlockingQueue) s_transferTXQueue).take();
              sendTransactionInternal(frame);
              s_transactionLogger.dev(((BlockingQueue) s_transferTXQueue).size() + " (-1) TXs pending...");
            } catch (InterruptedException e) {
            } catch (Throwable e) {
              s_agentClientLogger.error("Unexpected error in " + TX_TRANSFER_THREAD, e);
            }
          }
        }
      };
      txTransfer.setDaemon(true);
      txTransfer.setPriority(Thread.MAX_PRIORITY);
      txTransfer.start();
    }
    
    // The hook sets s_running false before sending, so the loops wind down. A second run finds it
    // false and sends nothing more.
    if (!VersionUtils.isOldJRockit()) {
      Thread notifyShutdown =
        new Thread(IAgent.AGENT_GROUP, "Agent Notify Shutdown") {
        public void run() {
          if (s_running) {
            s_running = false;
            AgentInfo2.setShuttingDown();
            notifyAgentInfo(new AgentInfo2());
          }
        }
      };
      notifyShutdown.setPriority(Thread.MAX_PRIORITY);

      Runtime.getRuntime().addShutdownHook(notifyShutdown);
    }
  }

  /**
   * Returns true when a connection exists after the call. If there is none, it tries once, subject
   * to the poll interval throttle and the last ping result. Holding s_connectionLock serializes
   * connect and clear. The finally block makes sure the calling thread's cached JMS objects belong
   * to the current connection.
   */
  public static boolean initConnection() {
      synchronized (s_connectionLock) {
        try {
          // Paired with interruptDispatching(false) in the finally block, so dispatching resumes
          // on every return path.
          TransactionDispatcher.interruptDispatching(true);

          long now = System.currentTimeMillis();
          
          long timeSinceLastClean = now - s_cleanTime;
          // Runs even when already connected, so sessions of dead threads are closed at most once
          // per jms_clean_int on any send.
          if (timeSinceLastClean > Rules.jms_clean_int.get()) {
            cleanIdleSessions();
            s_cleanTime = now;
          }
          
          if (s_agentConnection != null) {
            return true;
          }

          long timeSinceLastDrop = now - s_dropTime;
          // With jms_poll_int at 10000 and a drop at t=0, a call at t=4000 gives 4000 <= 10000 and
          // returns false, while a call at t=12000 tries again. A failed ping also prevents any
          // attempt.
          if (timeSinceLastDrop <= Rules.jms_poll_int.get() || !s_brokerPingable) {
            return false;
          }
          
          try {
            // Connection setup runs inside doPrivileged, so it needs only this class's own
            // permissions, not the caller's.
            Boolean success = (Boolean) AccessController
                .doPrivileged(new PrivilegedExceptionAction() {
                  public Object run() {
                    JMSConnectionConstants.setClientSideContext();

                    ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(
                        JMSConnectionConstants.getBrokerConnection());

                    // A negative value turns off the warning about a connection that has not been
                    // started.
                    cf.setWarnAboutUnstartedConnectionTimeout(-1); 
                    cf.setUseAsyncSend(true);
                    // Limits which packages object messages may deserialize classes from.
                    cf.setTrustedPackages(JMSConnectionConstants.TRUSTED_PACKAGES);

                    try {
                      s_agentConnection =
                        (ActiveMQConnection) cf.createConnection();
                      // Sent messages are not copied, so a message must not be changed after
                      // producer.send.
                      s_agentConnection.setCopyMessageOnSend(false);

                      s_brokerApiSession = s_agentConnection.createSession(false,
                          Session.AUTO_ACKNOWLEDGE);

                      Destination apiBrokerDestination = s_brokerApiSession.createTopic("lisa.broker.api");
                      s_brokerApiProducer = s_brokerApiSession.createProducer(apiBrokerDestination);
                      s_brokerApiProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);


                      s_apiSession = s_agentConnection.createSession(false,
                          Session.AUTO_ACKNOWLEDGE);

                      Destination apiDestination = s_apiSession.createTopic("lisa.agent.api");
                      // The selector makes the broker deliver only API messages whose AgentId
                      // property equals this agent's guid.
                      MessageConsumer apiconsumer =
                        s_apiSession.createConsumer(apiDestination, s_selector);
                      apiconsumer.setMessageListener(new MessageListener() {
                        public void onMessage(Message m) {
                          JMSAgentClient.onMessage(m);
                        }
                      });
                      
                      s_apiProducer =
                        s_apiSession.createProducer(null);
                      s_apiProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                      
                      // Deliveries to the API consumer begin only once the connection is started.
                      s_agentConnection.start();

                      // Tags the connecting thread's cache with the new connection and clears its
                      // objects. Other threads clear theirs in the finally block of their next
                      // call.
                      s_connectionView.set(new Integer(s_agentConnection.hashCode()));

                      s_aSession.set(null);
                      s_aDestination.set(null);
                      s_aProducer.set(null);
                      s_pDestination.set(null);
                      s_pProducer.set(null);
                      s_nDestination.set(null);
                      s_nProducer.set(null);
                      s_txSession.set(null);
                      s_txDestination.set(null);
                      s_txProducer.set(null);
                      s_uiRecSession.set(null);
                      s_uiRecDestination.set(null);
                      s_uiRecProducer.set(null);
                      s_vseSession.set(null);
                      s_vseDestination.set(null);
                      s_vseProducer.set(null);
                      s_sxSession.set(null);
                      s_sxDestination.set(null);
                      s_sxProducer.set(null);

                      s_agentClientLogger.info("Connection to "
                          + JMSConnectionConstants.getBrokerConnection()
                          + " established...");
                      
                      // Fired on its own thread so this method does not wait for the listeners.
                      // Their notifyConnectionUpdate calls block on s_connectionLock until this
                      // call releases it.
                      Thread t = new Thread(IAgent.AGENT_GROUP, "Connection Establisher") {
                        public void run() {
                          AgentTopology.fireOnConnectionEstablished();
                        }
                      };
                      t.setPriority(Thread.MAX_PRIORITY);
                      t.start();

                      return Boolean.TRUE;
                    } catch (JMSException jex) {
                      
                      // Warns on the very first attempt (s_dropTime still 0) or when the
                      // connection object was created before the failure. Repeated failed
                      // reconnects with no connection made stay silent.
                      if (s_dropTime == 0 || s_agentConnection != null) {
                        s_agentClientLogger.warn("Could not establish connection to "
                            + "Agent broker at "
                            + JMSConnectionConstants.getBrokerConnection());
                        JMSConnectionConstants
                            .reconfigureBrokerConnectionOnError(jex,
                                s_agentClientLogger);
                        if (s_agentClientLogger.isDevEnabled()) {
                          s_agentClientLogger.dev("Connection exception was: "
                              + StringUtils.toString(jex));
                        }
                      }

                      // Closes a connection created before the failure. Close errors are ignored
                      // since it is being discarded anyway.
                      if (s_agentConnection != null) {
                        try {
                          s_agentConnection.close();
                        } catch (Exception e) {

                        }
                      }
                      s_agentConnection = null;
                      s_locals.clear();
                      // Restarts the poll interval throttle from this failure.
                      s_dropTime = System.currentTimeMillis();
                      return Boolean.FALSE;
                    }
                  }
                });
            // The action returns Boolean.FALSE on a JMS failure, which unboxes here to a false
            // result.
            if (!success) {
              return false;
            }
          } catch (PrivilegedActionException e) {
            s_agentClientLogger.error("initConnection", e);
            return false;
          }

          return true;
        } finally {
          // This runs on every exit, including the early returns above.
          TransactionDispatcher.interruptDispatching(false);

          // Check that the thread local is fresh
          Integer connectionId = (Integer) s_connectionView.get();
          // && binds tighter than ||, so the cache is cleared when the thread never recorded a
          // connection, or when it is connected and the hash differs. For example, objects cached
          // on hash 111 after a reconnect to hash 222 are cleared and the view becomes 222. While
          // disconnected a stale view is left alone.
          if (connectionId == null || s_agentConnection != null
              && connectionId.intValue() != s_agentConnection.hashCode()) {
            s_aSession.set(null);
            s_aDestination.set(null);
            s_aProducer.set(null);
            s_pDestination.set(null);
            s_pProducer.set(null);
            s_nDestination.set(null);
            s_nProducer.set(null);
            s_txSession.set(null);
            s_txDestination.set(null);
            s_txProducer.set(null);
            s_uiRecSession.set(null);
            s_uiRecDestination.set(null);
            s_uiRecProducer.set(null);
            s_vseSession.set(null);
            s_vseDestination.set(null);
            s_vseProducer.set(null);
            s_sxSession.set(null);
            s_sxDestination.set(null);
            s_sxProducer.set(null);

            if (s_agentConnection != null) {
              s_connectionView.set(new Integer(s_agentConnection.hashCode()));
            }
          }
        }
      }
  }

  /**
   * Sends a dummy JMSMethodInvocation to lisa.agent.api through the API session. Any failure is
   * swallowed, including a null session when not connected.
   */
  public static void primeConnection() {
    try {
      // Load the classes used for object messages and send a dummy invocation
      ClassLoadingAwareObjectInputStream.class.getName();
      JMSMethodInvocation jmi = new JMSMethodInvocation();
      Message om = s_apiSession.createObjectMessage(jmi);
      
      Destination apiDestination = s_apiSession.createTopic("lisa.agent.api");
      s_apiProducer.send(apiDestination, om);
    } catch (Exception e) {
    }
  }

  /**
   * Only changes the broker configuration and the ping address. An open connection stays, and the
   * new broker is used at the next connect after a drop.
   */
  public static void resetConnection(String newConnection) throws URISyntaxException {
    JMSConnectionConstants.setBrokerConnection(newConnection);
    s_address = new InetSocketAddress(
        JMSConnectionConstants.getBrokerHost(),
        JMSConnectionConstants.getBrokerPort());
  }
  
  /**
   * Reads the shared reference without taking the lock, so the answer can already be stale when
   * the caller uses it.
   */
  public static boolean isConnected() {
    return s_agentConnection != null;
  }

  /**
   * Uses the calling thread's cached a session and lisa.agent.info producer, creating them on
   * first use. A NullPointerException, for example when another thread has just dropped the
   * connection, skips the message silently. A JMSException drops the connection and clears the
   * proxy through JMSInvocationHandler.clearProxy(null).
   */
  public static void notifyAgentInfo(IAgentInfo info) {
    if (!initConnection()) {
      return;
    }
    try {
      TransactionDispatcher.interruptDispatching(true);

      Session session = (Session) s_aSession.get();
      if (session == null) {
        s_aSession.set(session =
          s_agentConnection.createSession(false, Session.AUTO_ACKNOWLEDGE));
      }
      Destination destination = (Destination) s_aDestination.get();
      if (destination == null) {
        s_aDestination.set(destination = session.createTopic("lisa.agent.info"));
      }
      MessageProducer producer = (MessageProducer) s_aProducer.get();
      if (producer == null) {
        s_aProducer.set(producer = session.createProducer(destination));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      // XML mode casts info to AgentInfo2, so another IAgentInfo implementation would throw
      // ClassCastException out of this method. Otherwise the object is serialized as is.
      Message message =
        Rules.jms_xml_serialization.get()
        ? session.createTextMessage(((AgentInfo2) info).toXML())
          : session.createObjectMessage(info);
      message.setBooleanProperty("A.M", true);
      producer.send(message);
      s_msgAgentInfoCount.incrementAndGet();
      s_infoLogger.dev("Sent agent info " + info);
    } catch (NullPointerException nex) {
    } catch (JMSException jex) {
      onJMSException(jex);
      JMSInvocationHandler.clearProxy(null);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
  }

  /**
   * Publishes a MapMessage with Type "Address" on lisa.agent.port. It shares the thread's a
   * session with agent info and registers that session in s_locals when it creates it. Closed
   * connections arrive from the topology listener with ids and hint set to 0.
   */
  public static void notifyConnectionUpdate(long agentId, String address,
      long remoteAgentId, String remoteAddress,
      boolean inUse, int hint) {
    if (!initConnection()) {
      return;
    }

    try {
      TransactionDispatcher.interruptDispatching(true);

      Session session = (Session) s_aSession.get();
      if (session == null) {
        s_aSession.set(session = s_agentConnection.createSession(false,
            Session.AUTO_ACKNOWLEDGE));
        s_locals.put(session, new WeakReference(Thread.currentThread()));
      }
      Destination destination = (Destination) s_pDestination.get();
      if (destination == null) {
        s_pDestination.set(destination = session.createTopic("lisa.agent.port"));
      }
      MessageProducer producer = (MessageProducer) s_pProducer.get();
      if (producer == null) {
        s_pProducer.set(producer = session.createProducer(destination));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      MapMessage message = session.createMapMessage();
      message.setBooleanProperty("A.M", true);
      message.setString("Type", "Address");
      message.setLong("AgentId", agentId);
      message.setLong("RemoteAgentId", remoteAgentId);
      message.setString("Address", address);
      message.setString("RemoteAddress", remoteAddress);
      message.setBoolean("InUse", inUse);
      message.setInt("ProtocolHint", hint);

      producer.send(message);
      s_msgConnectionCount.incrementAndGet();
      s_connectionLogger.dev("Sent connection update "
          + (inUse ? "up " : "down ") + address + "::" + remoteAddress
          + " (" + agentId + ")");
    } catch (NullPointerException nex) {
    } catch (JMSException jex) {
      onJMSException(jex);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
  }
  
  /**
   * Publishes on the same lisa.agent.port topic as notifyConnectionUpdate. Type "Queue" tells the
   * two apart, and it carries queue, queue manager, broker address and the options bit value.
   */
  public static void notifyQueueListener(long agentId, String queue, String queueManager,
      int options, String brokerAddress,
      boolean inUse) {
    if (!initConnection()) {
      return;
    }
    try {
      TransactionDispatcher.interruptDispatching(true);


      Session session = (Session) s_aSession.get();
      if (session == null) {
        s_aSession.set(session = s_agentConnection.createSession(false,
            Session.AUTO_ACKNOWLEDGE));
        s_locals.put(session, new WeakReference(Thread.currentThread()));
      }
      Destination destination = (Destination) s_pDestination.get();
      if (destination == null) {
        s_pDestination.set(destination = session.createTopic("lisa.agent.port"));
      }
      MessageProducer producer = (MessageProducer) s_pProducer.get();
      if (producer == null) {
        s_pProducer.set(producer = session.createProducer(destination));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      MapMessage message = session.createMapMessage();
      message.setBooleanProperty("A.M", true);
      message.setString("Type", "Queue");
      message.setLong("AgentId", agentId);
      message.setString("Queue", queue);
      message.setString("QueueManager", queueManager);
      message.setString("BrokerAddress", brokerAddress);
      message.setInt("QueueOptions", options);
      message.setBoolean("InUse", inUse);

      producer.send(message);
      s_msgQueueCount.incrementAndGet();
      s_queueLogger.dev("Sent queue update "
          + queue + " - " + queueManager + " - " + brokerAddress
          + " (" + agentId + ")");
    } catch (NullPointerException nex) {
    } catch (JMSException jex) {
      onJMSException(jex);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
  }

  /**
   * On runtimes above minor version 4 the frame is enqueued for the transfer thread. Frames with
   * more than transaction_max_frames_per_tx frames are not enqueued; instead their debug form is
   * written to a one-off log. If the queue then holds more than transaction_max_in_queue frames,
   * everything pending is cleared, including the frame just added. With a limit of 1000, the
   * 1001st pending frame empties the queue.
   */
  public static void sendTransaction(TransactionFrame root) {
    if (VersionUtils.getMinorVersion() > 4) {
      try {
        if (s_seenIds.contains(root.getFrameId())) {
          s_transactionLogger.warn("sendTransaction: detected duplicate frame id " + root.getFrameId());
        }
        
        s_seenIds.add(root.getFrameId());
        
        int total = root.total();
        if (total <= Rules.transaction_max_frames_per_tx.get()) {
          
          BlockingQueue transferQueue = (BlockingQueue) s_transferTXQueue;
          // The queue is unbounded, so put does not block. An InterruptedException would be
          // swallowed and the frame not sent.
          transferQueue.put(root);
          
          s_transactionLogger.dev(((BlockingQueue) s_transferTXQueue).size() + " (+1) TXs pending...");
          if (transferQueue.size() > Rules.transaction_max_in_queue.get()) {
            s_transactionLogger.error("Transaction capture can't keep up. Discarding pending transactions...");
            transferQueue.clear();
          }          
        } else {
          String partialLog = Log.writeOneOff(root.toDebugString(),
              "max_frames_" + UUID.newUUID(), "log");
          s_transactionLogger.error("Discarding transaction exceeding "
              + Rules.transaction_max_frames_per_tx
              + " frames (" + total + "): " + root.toString()
              + ". Details available at " + partialLog);
        }
      } catch (InterruptedException e) {
      }
    } else {
      sendTransactionInternal(root);
    }
  }

  /**
   * Before sending, root.onSend runs, then each enabled custom interceptor that extends
   * AbstractInterceptor. An onSend that returns false discards the whole frame. Exceptions in
   * either hook are logged and do not stop the send.
   */
  private static void sendTransactionInternal(TransactionFrame root) {
    if (!initConnection()) {
      return;
    }

    try {
      TransactionDispatcher.interruptDispatching(true);

      Session session = (Session) s_txSession.get();
      if (session == null) {
        s_txSession.set(session = s_agentConnection.createSession(false,
            Session.AUTO_ACKNOWLEDGE));
        s_locals.put(session, new WeakReference(Thread.currentThread()));
      }
      Destination destination = (Destination) s_txDestination.get();
      if (destination == null) {
        s_txDestination.set(destination = session.createQueue("lisa.tx.partial"));
      }
      MessageProducer producer = (MessageProducer) s_txProducer.get();
      if (producer == null) {
        s_txProducer.set(producer = session.createProducer(destination));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      try {
        root.onSend();
      } catch (Exception e) {
        s_transactionLogger.error("onSend " + root.toString(), e);
      }

      IInterceptor[] icps = TransactionDispatcher.getCustomInterceptors();
      for (int i = 0; i < icps.length; i++) {
        if (!icps[i].isDisabled() && icps[i] instanceof AbstractInterceptor) {
          try {
            if (!((AbstractInterceptor) icps[i]).onSend(root)) {
              s_transactionLogger.debug("Discarding "
                  + root + " due to "
                  + icps[i].getClass().getName() + ".onSend returning false");
              return;
            }
          } catch (Exception e) {
            s_transactionLogger.error(icps[i] + ".onSend", e);
          }
        }
      }

      // Matching and freezing happen after the interceptors and before serialization, so a
      // discarded frame is never frozen.
      InvocationResolver.matchStore(root);
      root.freeze();

      Message message =
        Rules.jms_xml_serialization.get()
        ? session.createTextMessage(root.toXML())
          : session.createObjectMessage(root);
      message.setBooleanProperty("A.M", true);
      producer.send(message);
      s_msgTransCount.incrementAndGet();
      if (s_transactionLogger.isDevEnabled()) {
        s_transactionLogger.dev("Sent partial transaction: \r\n"
            + root.toDebugString());
      } else {
        s_transactionLogger.debug("Sent partial transaction: " + root);
      }
    } catch (NullPointerException nex) {
    } catch (JMSException jex) {
      onJMSException(jex);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
  }

  /**
   * Uses the virtualize_reply_timeout rule as the reply timeout.
   */
  public static VSEFrame sendVSEFrame(VSEFrame root, boolean getReturn) {
    return sendVSEFrame(root, getReturn, Rules.virtualize_reply_timeout.get());
  }
  
  /**
   * Sends the frame on lisa.vse. When getReturn is set, it waits on a fresh temporary topic named
   * as JMSReplyTo and returns the parsed reply. It returns null when not connected, when no reply
   * is wanted, when the reply has an unexpected type or content, or when a JMS error drops the
   * connection.
   */
  public static VSEFrame sendVSEFrame(VSEFrame root, boolean getReturn, long timeout) {
    if (!initConnection()) {
      s_vseLogger.dev("Did not send VSE Frame due to dropped connection");
      return null;
    }

    VSEFrame frame = null;

    try {
      TransactionDispatcher.interruptDispatching(true);

      if (s_vseLogger.isDevEnabled()) {
        s_vseLogger.dev("Sending VSE frame: \r\n" + root);
      } else {
        s_vseLogger
        .debug("Sending VSE frame transaction: " + root.toShortString());
      }

      Session session = (Session) s_vseSession.get();
      if (session == null) {
        s_vseSession.set(session = s_agentConnection.createSession(false,
            Session.AUTO_ACKNOWLEDGE));
        s_locals.put(session, new WeakReference(Thread.currentThread()));
      }
      Destination destination = (Destination) s_vseDestination.get();
      if (destination == null) {
        s_vseDestination
        .set(destination = session.createTopic("lisa.vse"));
      }
      MessageProducer producer = (MessageProducer) s_vseProducer.get();
      if (producer == null) {
        s_vseProducer.set(producer = session.createProducer(destination));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      TemporaryTopic vsereceive = null;
      MessageConsumer consumer = null;
      // The lookup timeout keeps a 1000 ms margin with a floor of 1000: a 5000 ms timeout gives
      // 4000, a 1500 ms timeout gives 1000, and 0 also gives 1000.
      if (getReturn) {
        vsereceive = session.createTemporaryTopic();
        consumer = session.createConsumer(vsereceive);
        
        // Lookup timeout is one second below the reply timeout, but at least one second
        root.setLookupTimeout(Math.max(timeout - 1000, 1000));
      }

      Message m = Rules.jms_xml_serialization.get() ? session
          .createTextMessage(root.toXML()) : session
          .createObjectMessage(root);
      m.setBooleanProperty("A.M", true);
      // Lets the replier see which agent and process sent the frame. onMessage uses the same
      // AgentPID property to ignore messages meant for another process.
      m.setLongProperty("AgentId", s_guid);
      m.setIntProperty("AgentPID", s_pid);
      if (getReturn) {
        m.setJMSReplyTo(vsereceive);
      }

      // Network time is elapsed time minus the VSETiming reported by the replier. For example, 250
      // ms elapsed with VSETiming 200 gives 50; without the property the whole 250 counts.
      long networkStart = System.currentTimeMillis();
      producer.send(m);
      s_msgVSECount.incrementAndGet();
      
      if (s_vseLogger.isDevEnabled()) {
        s_vseLogger.dev("Sent VSE frame: \r\n" + root);
      } else {
        s_vseLogger.debug("Sent VSE frame transaction: " + root.toShortString());
      }
      // Returning here skips the receive block, so no consumer or temporary topic exists to clean
      // up.
      if (!getReturn) {
        return null;
      }

      try {
        // A positive timeout bounds the wait. Zero or a negative value waits until a reply
        // arrives.
        Message reply =
          timeout > 0 ? consumer.receive(timeout) : consumer.receive();
          
          if (reply == null) {
            s_vseLogger.error("Failed to get a VSE reply within " + timeout + "ms for " + root.toShortString() + ". Please check VSE logs to understand why.");
            throw new VSETimeoutException("Failed to get a VSE reply within " + timeout + "ms for " + root.toShortString() + ". Please check VSE logs to understand why.");
          }
          VSEFrame rframe = null;

          if (reply instanceof ObjectMessage) {
            ObjectMessage om = (ObjectMessage) reply;
            Object o = om.getObject();
            if (o instanceof VSEFrame) {
              rframe = (VSEFrame) o;
            } else {
              s_vseLogger
              .warn("Got an unexpected Object message from VSE: " + o);
            }
          } else if (reply instanceof TextMessage) {
            TextMessage tm = (TextMessage) reply;
            String xml = tm.getText();
            // Text replies are parsed only if they start with the "<vf" element prefix. Anything
            // else is logged and yields null.
            if (xml.startsWith("<vf")) {
              rframe = new VSEFrame().fromXML(xml);
            } else {
              s_vseLogger
              .warn("Got an unexpected XML message from VSE: " + xml);
            }
          }

          if (rframe != null) {
            String source = reply.getStringProperty("Source");
            String callback = reply.getStringProperty("VSECallback");
            long vseTime =
              reply.propertyExists("VSETiming") ? reply
                  .getLongProperty("VSETiming") : 0;
                  long networkTime =
                    System.currentTimeMillis() - networkStart - vseTime;

                  if (s_vseLogger.isDevEnabled()) {
                    s_vseLogger.dev("Received VSE frame from " + source + " - " + callback
                        + ": \r\n" + rframe + " (Network time: " + networkTime
                        + " - VSE time: " + vseTime + ")");
                  } else {
                    s_vseLogger.debug("Received VSE frame from: " + source + " - " + callback
                        + ": " + rframe.toShortString() + " (Network time: " + networkTime
                        + " - VSE time: " + vseTime + ")");
                  }

                  // A reply from the dev console callback is still returned, but it is also
                  // reported as an info log and a type 4 notification.
                  if (DEFAULT_VSE_CALLBACK.equals(callback)) {
                    s_vseLogger.info("Received VSE frame from Dev Console: "
                        + source
                        + ": "
                        + rframe.toShortString()
                        + ". If you expect a response from VSE, please unregister or shut down console "
                        + source);
                    Notification notification = new Notification(4);
                    notification.setShort("Received VSE frame from Dev Console: "
                        + source
                        + ": "
                        + rframe.toShortString());
                    notification.setLong("If you expect a response from VSE, please unregister or shut down console "
                        + source);
                    sendNotification(notification);
                  }

                  frame = rframe;
          } else {
            s_vseLogger.warn("Got an unexpected reply from VSE: " + reply);
          }
      } finally {
        try {
          consumer.close();
        } catch (JMSException jex) {
        }
        try {
          vsereceive.delete();
        } catch (JMSException jex) {
        }
      }
    } catch (NullPointerException nex) {
      if (s_vseLogger.isDevEnabled()) {
        s_vseLogger.error(root.toString(), nex);
      }
    } catch (JMSException jex) {
      onJMSException(jex);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
    return frame;
  }

  /**
   * Shares the thread's tx session and lisa.tx.partial producer with sendTransactionInternal, so
   * tickets and transactions sent from one thread go out through one producer in call order.
   */
  public static void sendTicket(Ticket ticket) {
    if (!initConnection()) {
      return;
    }

    try {
      TransactionDispatcher.interruptDispatching(true);

      Session session = (Session) s_txSession.get();
      if (session == null) {
        s_txSession.set(session = s_agentConnection.createSession(false,
            Session.AUTO_ACKNOWLEDGE));
        s_locals.put(session, new WeakReference(Thread.currentThread()));
      }
      Destination destination = (Destination) s_txDestination.get();
      if (destination == null) {
        s_txDestination.set(destination = session.createQueue("lisa.tx.partial"));
      }
      MessageProducer producer = (MessageProducer) s_txProducer.get();
      if (producer == null) {
        s_txProducer.set(producer = session.createProducer(destination));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      Message message =
        Rules.jms_xml_serialization.get()
        ? session.createTextMessage(ticket.toXML())
          : session.createObjectMessage(ticket);
        message.setBooleanProperty("A.M", true);
      producer.send(message);
      s_msgTicketCount.incrementAndGet();
      s_ticketLogger.dev("Sent ticket " + ticket);
    } catch (NullPointerException nex) {
    } catch (JMSException jex) {
      onJMSException(jex);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
  }

  /**
   * UI frames go to the lisa.ui.rec queue through their own per-thread session, registered in
   * s_locals for idle cleanup.
   */
  public static void sendUIFrame(UIFrame frame) {
    if (!initConnection()) {
      return;
    }

    try {
      TransactionDispatcher.interruptDispatching(true);

      Session session = (Session) s_uiRecSession.get();
      if (session == null) {
        s_uiRecSession.set(session = s_agentConnection.createSession(false,
            Session.AUTO_ACKNOWLEDGE));
        s_locals.put(session, new WeakReference(Thread.currentThread()));
      }
      Destination destination = (Destination) s_uiRecDestination.get();
      if (destination == null) {
        s_uiRecDestination
        .set(destination = session.createQueue("lisa.ui.rec"));
      }
      MessageProducer producer = (MessageProducer) s_uiRecProducer.get();
      if (producer == null) {
        s_uiRecProducer.set(producer = session.createProducer(destination));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      Message message =
        Rules.jms_xml_serialization.get()
        ? session.createTextMessage(frame.toXML())
          : session.createObjectMessage(frame);
        message.setBooleanProperty("A.M", true);
      producer.send(message);
      s_msgUICount.incrementAndGet();
      s_uiLogger.dev("Sent UI Frame " + frame);
    } catch (NullPointerException nex) {
    } catch (JMSException jex) {
      onJMSException(jex);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
  }

  /**
   * Statistics go to the lisa.stats topic through a per-thread sx session. Unlike the other
   * senders it writes no log line after sending.
   */
  public static void sendStatistics(StatsFrame frame) {
    if (!initConnection()) {
      return;
    }
    try {
      TransactionDispatcher.interruptDispatching(true);

      Session session = (Session) s_sxSession.get();
      if (session == null) {
        s_sxSession.set(session = s_agentConnection.createSession(false,
            Session.AUTO_ACKNOWLEDGE));
        s_locals.put(session, new WeakReference(Thread.currentThread()));
      }
      Destination destination = (Destination) s_sxDestination.get();
      if (destination == null) {
        s_sxDestination.set(destination = session.createTopic("lisa.stats"));
      }
      MessageProducer producer = (MessageProducer) s_sxProducer.get();
      if (producer == null) {
        s_sxProducer.set(producer = session.createProducer(destination));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      Message message =
        Rules.jms_xml_serialization.get()
        ? session.createTextMessage(frame.toXML())
          : session.createObjectMessage(frame);
        message.setBooleanProperty("A.M", true);
      producer.send(message);
      s_msgStatsCount.incrementAndGet();
    } catch (NullPointerException nex) {
    } catch (JMSException jex) {
      onJMSException(jex);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
  }

  /**
   * Same queue handoff as sendTransaction, with no duplicate check. Overflow is measured against
   * transaction_max_in_queue and clears every pending notification.
   */
  public static void sendNotification(Notification notification) {
    if (VersionUtils.getMinorVersion() > 4) {
      try {
        BlockingQueue transferQueue = (BlockingQueue) s_transferNQueue;
        transferQueue.put(notification);
    
        if (transferQueue.size() > Rules.transaction_max_in_queue.get()) {
          s_transactionLogger.warn("Notifications can't keep up. Discarding pending notifications...");
          transferQueue.clear();
        }
      } catch (InterruptedException e) {
      }
    } else {
      sendNotificationInternal(notification);
    }
  }

  
  /**
   * A notification without a payload is flattened into a MapMessage of its type, source, pid, time
   * and short and long texts. One with a payload is sent as a serialized object, and only the
   * MapMessage form gets the A.M property.
   */
  private static void sendNotificationInternal(Notification notification) {
    if (!initConnection()) {
      return;
    }

    try {
      TransactionDispatcher.interruptDispatching(true);

      Session session = (Session) s_aSession.get();
      if (session == null) {
        s_aSession.set(session = s_agentConnection.createSession(false,
            Session.AUTO_ACKNOWLEDGE));
      }

      Destination destination = (Destination) s_nDestination.get();
      if (destination == null) {
        s_nDestination
        .set(destination = session.createTopic("lisa.notification"));
      }
      MessageProducer producer = (MessageProducer) s_nProducer.get();
      if (producer == null) {
        s_nProducer.set(producer = session.createProducer(destination));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      if (notification.getPayload() == null) {
        MapMessage message = session.createMapMessage();
        message.setInt("NOTIFICATION_TYPE", notification.getType());
        message.setLong("NOTIFICATION_SOURCE", notification.getSource());
        message.setLong("NOTIFICATION_PID", notification.getPid());
        message.setLong("NOTIFICATION_TIME", notification.getTime());
        message.setString("NOTIFICATION_SHORT", notification.getShort());
        message.setString("NOTIFICATION_LONG", notification.getLong());
        message.setBooleanProperty("A.M", true);
        producer.send(message);
      } else {
        ObjectMessage message = session.createObjectMessage(notification);
        producer.send(message);
      }
    } catch (NullPointerException nex) {
    } catch (JMSException jex) {
      onJMSException(jex);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
  }

  /**
   * Sends the invocation to lisa.broker.api. When an answer is expected it waits up to
   * jmi.getTimeout() ms on a temporary topic. A reply whose return value is a
   * JMSInvocationException is rethrown, and no reply within the timeout throws one. It returns
   * null when not connected, when no answer is expected, on an unexpected reply type, or on a JMS
   * error.
   */
  public static Object invoke(JMSMethodInvocation jmi) throws JMSInvocationException {
    if (!initConnection()) {
      return null;
    }

    try {
      TransactionDispatcher.interruptDispatching(true);

      TemporaryTopic apiReceive = null;
      MessageConsumer apiConsumer = null;
      boolean expectsAnswer = jmi.expectsAnswer();
      // Only message creation, the temporary topic and the send hold the lock. The receive below
      // waits outside it, so other threads can start their own invocations meanwhile.
      synchronized (s_brokerApiLock) {
      Message m = s_brokerApiSession.createObjectMessage(jmi);
      m.setBooleanProperty("A.M", true);
      m.setStringProperty("Source", String.valueOf((new AgentInfo2()).getGuid()));

      if (expectsAnswer) {
        apiReceive = s_brokerApiSession.createTemporaryTopic();
        apiConsumer = s_brokerApiSession.createConsumer(apiReceive);
        m.setJMSReplyTo(apiReceive);
      }

      s_brokerApiProducer.send(m);
      }

      if (expectsAnswer) {
        try {
          Message reply = apiConsumer.receive(jmi.getTimeout());
          if (reply == null) {
            throw new JMSInvocationException("Broker could not be reached after "
                + jmi.getTimeout() + " ms to execute '" + jmi + "'");
          }

          if (reply instanceof ObjectMessage) {
            ObjectMessage om = (ObjectMessage) reply;
            Object o = om.getObject();
            if (o instanceof JMSMethodInvocation) {
              JMSMethodInvocation mir = (JMSMethodInvocation) o;
              Object ret = mir.getReturn();
              s_invocationLogger.dev("Invoked " + mir);

              if (ret instanceof JMSInvocationException) {
                throw (JMSInvocationException) ret;
              }
              return ret;
            }
          }
        } finally {
          try {
            // Closing the consumer and deleting the topic uses the shared session, so it takes the
            // same lock.
            synchronized (s_brokerApiLock) {
            apiConsumer.close();
            apiReceive.delete();
            }
          } catch (JMSException jex) {
          }
        }
      }
    } catch (NullPointerException nex) {
    } catch (JMSException jex) {
      onJMSException(jex);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
    }
    return null;
  }

  /**
   * Runs on the connection's delivery thread for each message that passes the AgentId selector. It
   * checks AgentPID, then security initialization, then the token. Valid invocations are evaluated
   * in a new BeanShell interpreter, and when JMSReplyTo is set the invocation object itself is
   * sent back with its result or an exception. Every Throwable is caught here so nothing escapes
   * to the JMS provider.
   */
  private static void onMessage(Message m) {
    try {
      // Messages without an AgentPID property are accepted. With one, only the process whose pid
      // matches handles it.
      if (m.propertyExists("AgentPID") && s_pid != m.getIntProperty("AgentPID")) {
        return; // Meant for another process
      }
      
      TransactionDispatcher.setYield(true);
      TransactionDispatcher.interruptDispatching(true);

      if (!(m instanceof ObjectMessage)) {
        return;
      }
      ObjectMessage om = (ObjectMessage) m;
      Object mc = om.getObject();
      if (!(mc instanceof JMSMethodInvocation)) {
        return;
      }

      s_msgInvocationCount.incrementAndGet();

      final JMSMethodInvocation mi = (JMSMethodInvocation) mc;

      final String source = m.getStringProperty("Source");

      // Before the security manager is ready, only token-less invocations run. Others are refused,
      // and a caller waiting for an answer gets a SecurityException wrapped in a
      // JMSInvocationException.
      if (!AgentSM.isInitialized() && !AgentSM.isTokenLess(mi)) {
        s_invocationLogger.warn("Agent Security Manager not initialized yet to execute " + mi
            + " - source: " + source);

        if (m.getJMSReplyTo() != null) {
          mi.setReturn(new JMSInvocationException(
              new SecurityException("Agent Security Manager not initialized yet to execute "
                  + mi + ". Please allow up to " + AgentSM.getDelay() + " seconds...")));
          Message reply = s_apiSession.createObjectMessage(mi);
          reply.setBooleanProperty("A.M", true);
          s_apiProducer.send(m.getJMSReplyTo(), reply);
        }
        return;
      }
      // Runs when the token checks out or the invocation needs none. The interpreter is created
      // afresh for each call with the agent packages imported and _agent, $a, $d, $c and $h bound.
      // Capabilities.setAccessibility(true) lets scripts reach non-public members.
      if (AgentSM.isTokenValid(mi.getToken()) || AgentSM.isTokenLess(mi)) {
          AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws EvalError, Capabilities.Unavailable {
              final Interpreter i = new Interpreter();
              i.eval("import com.obvelor.javassist.*;");
              i.eval("import com.obvelor.lisa.remote.*;");
              i.eval("import com.obvelor.lisa.remote.capture.*;");
              i.eval("import com.obvelor.lisa.remote.instrument.*;");
              i.eval("import com.obvelor.lisa.remote.instrument.rules.*;");
              i.eval("import com.obvelor.lisa.remote.lek.*;");
              i.eval("import com.obvelor.lisa.remote.persist.*;");
              i.eval("import com.obvelor.lisa.remote.plumbing.*;");
              i.eval("import com.obvelor.lisa.remote.plumbing.assembly.*;");
              i.eval("import com.obvelor.lisa.remote.profiler.*;");
              i.eval("import com.obvelor.lisa.remote.stats.*;");
              i.eval("import com.obvelor.lisa.remote.transactions.*;");
              i.eval("import com.obvelor.lisa.remote.transactions.dispatchers.*;");
              i.eval("import com.obvelor.lisa.remote.transactions.extensions.*;");
              i.eval("import com.obvelor.lisa.remote.transactions.formatters.*;");
              i.eval("import com.obvelor.lisa.remote.transactions.interceptors.*;");
              i.eval("import com.obvelor.lisa.remote.transactions.resolvers.*;");
              i.eval("import com.obvelor.lisa.remote.transactions.trackers.*;");
              i.eval("import com.obvelor.lisa.remote.utils.*;");
              i.eval("import com.obvelor.lisa.remote.vse.*;");
              i.set("_agent", Agent.getInstance());
              i.set("$a", Agent.getInstance());
              i.set("$d", Agent.getInstance().getDebugger());
              i.set("$c", Agent.getInstance().getColdSwapper());
              i.set("$h", Agent.getInstance().getHotSwapper());
              Capabilities.setAccessibility(true);
              return AgentSM.runInvocationCode(new AgentSM.Runner() {
                public Object run() {
                  mi.invoke(i);
                  return null;
                }
              }, mi, source);
            }
          });
          if (s_invocationLogger.isDevEnabled()) {
            s_invocationLogger.dev("Invoked " + mi.toDebugString() + " from " + source);
          } else if (s_invocationLogger.isDebugEnabled()) {
            s_invocationLogger.debug("Invoked " + mi + " from " + source);
          }

          // For example, code "_agent.upload($1, $2); return true;" from source "host-a" with
          // first argument "ext.jar" produces "host-a uploaded extension ext.jar".
          String msg = (String) s_notifies.get(mi.getCode());
          if (msg != null) {
            Object[] args = 
              mi.getArguments().length > 0
              ? new Object[] {source, mi.getArguments()[0]}
              : new Object[] {source};
            msg = MessageFormat.format(msg, args);
            sendNotification(new Notification(4, msg));
          }

          if (m.getJMSReplyTo() != null) {
            Message reply;

            // Serialization falls back in steps: send mi as is; if that fails, wrap the return
            // value through JMSInvocationHandler.wrap; if that also fails, replace it with a
            // "Marshalling exception" so the caller still gets a reply.
            try {
              reply = s_apiSession.createObjectMessage(mi);
            } catch (Exception ie) {

              try {
                // Serialization failure. Let's try wrapping
                mi.setReturn((Serializable) JMSInvocationHandler.wrap(mi.getReturn()));
                reply = s_apiSession.createObjectMessage(mi);
              } catch (Exception iie) {
                mi.setReturn(new JMSInvocationException("Marshalling exception", iie));
                reply = s_apiSession.createObjectMessage(mi);
              }
            }

            reply.setBooleanProperty("A.M", true);
            // When the caller's temporary destination is gone, because it timed out and deleted
            // it, the reply is dropped with a warning. Other JMS errors are rethrown and logged by
            // the outer catch.
            try {
              s_apiProducer.send(m.getJMSReplyTo(), reply);
            } catch (InvalidDestinationException ex) {
              s_invocationLogger.warn("Invocation of " + mi
                  + " timed out on the client. Response will not be sent: " + ex);
            } catch (JMSException ex) {
              if (ex.getMessage().indexOf("deleted destination") != -1) {
                s_invocationLogger.warn("Invocation of " + mi
                    + " timed out on the client. Response will not be sent: " + ex);
              } else {
                throw ex;
              }
            }
          }
      } else {
        // A missing or wrong token is logged, and a caller expecting an answer gets a
        // SecurityException. The code is not run.
        s_invocationLogger.warn("Password token was missing or incorrect for "
            + mi + " - source: " + source);

        if (m.getJMSReplyTo() != null) {
          mi.setReturn(new JMSInvocationException(
              new SecurityException("Password token was missing or incorrect for " + mi)));
          Message reply = s_apiSession.createObjectMessage(mi);
          reply.setBooleanProperty("A.M", true);
          s_apiProducer.send(m.getJMSReplyTo(), reply);
        }

      }
    } catch (Throwable e) {
      s_invocationLogger.error("onMessage", e);
    } finally {
      TransactionDispatcher.interruptDispatching(false);
      TransactionDispatcher.setYield(false);
    }
  }

  /**
   * Takes the lock so it cannot race initConnection. Closing the connection ends its sessions, so
   * s_locals is simply cleared. Stamping s_dropTime makes reconnects wait a poll interval, and
   * other threads drop their cached objects when their next initConnection sees a new connection
   * hash.
   */
  private static void onJMSException(JMSException jex) {
    synchronized (s_connectionLock) {
      try {
        s_agentConnection.close();
      } catch (Exception e) {

      }

      s_agentConnection = null;
      s_locals.clear();
      s_dropTime = System.currentTimeMillis();
    }
    // The stack trace is logged only when debug logging is on. Otherwise a one-line warning is
    // written.
    if (s_agentClientLogger.isDebugEnabled()) {
      s_agentClientLogger.error("Connection to Agent broker at "
          + JMSConnectionConstants.getBrokerConnection()
          + " was dropped...", jex);
    } else {
      s_agentClientLogger.warn("Connection to Agent broker at "
          + JMSConnectionConstants.getBrokerConnection()
          + " was dropped...");
    }
  }
  
  /**
   * Iterating a Collections.synchronizedMap view requires holding the map's own monitor, hence the
   * block on s_locals. A session is closed and removed once its thread has been collected or has
   * ended. Errors closing a session are ignored.
   */
  private static void cleanIdleSessions() {
    synchronized (s_locals) {
      try {
        Iterator i = s_locals.entrySet().iterator();
        while (i.hasNext()) {
          java.util.Map.Entry e = (java.util.Map.Entry) i.next();
          final Session session = (Session) e.getKey();
          WeakReference ref = (WeakReference) e.getValue();
          Thread t = ref != null ? (Thread) ref.get() : null;
          if (t == null || !t.isAlive()) {
            try {
              session.close();
            } catch (JMSException ex) {
            }
            i.remove();
          }
        }
      } catch (Exception ex) {
        s_agentClientLogger.error("cleanIdleSessions", ex);
      }
    }
  }

  /**
   * Tests only whether a TCP connection to the broker's host and port can be opened within
   * jms_poll_int milliseconds. The socket is always closed again.
   */
  private static boolean pingBroker(final InetSocketAddress address) {
    try {
      Boolean pingable =
        (Boolean) AccessController
        .doPrivileged(new PrivilegedExceptionAction() {
          public Object run() {
            Socket s = new Socket();
            try {
              s.connect(address, (int) Rules.jms_poll_int.get());
              return Boolean.TRUE;
            } catch (IOException e) {
              return Boolean.FALSE;
            } finally {
              try {
                s.close();
              } catch (IOException e) {
              }
            }
          }
        });
      return pingable.booleanValue();
    } catch (PrivilegedActionException e) {
      return false;
    }
  }

  /**
   * Changes the shared rule, so both the reconnect throttle and the ping connect timeout use the
   * new interval from their next check.
   */
  public static void setJMSPollInterval(long interval) {
    Rules.jms_poll_int.set(interval);
  }

  /**
   * Switches every later send between text (XML) and object messages. Notifications and
   * invocations are not affected.
   */
  public static void setUseXMLSerialization(boolean enable) {
    Rules.jms_xml_serialization.set(enable);
  }

  /**
   * Affects only the two-argument sendVSEFrame and only calls made after the change.
   */
  public static void setVSEReplyTimeout(long timeout) {
    Rules.virtualize_reply_timeout.set(timeout);
  }
  
  /**
   * Running totals since class load. They are never reset, including across reconnects.
   */
  public static long getMsgAgentInfoCount() {
    return s_msgAgentInfoCount.longValue();
  }

  public static long getMsgConnectionCount() {
    return s_msgConnectionCount.longValue();
  }

  public static long getMsgQueueCount() {
    return s_msgQueueCount.longValue();
  }
  
  public static long getMsgStatsCount() {
    return s_msgStatsCount.longValue();
  }

  public static long getMsgTransCount() {
    return s_msgTransCount.longValue();
  }

  public static long getMsgTicketCount() {
    return s_msgTicketCount.longValue();
  }

  public static long getMsgUICount() {
    return s_msgUICount.longValue();
  }

  public static long getMsgVSECount() {
    return s_msgVSECount.longValue();
  }
  
  public static long getMsgInvocationCount() {
    return s_msgInvocationCount.longValue();
  }
  
  /** Total of the messages of all kinds sent so far. */
  public static long getMsgSendCount() {
    // The sum includes s_msgInvocationCount, which onMessage bumps for each received invocation
    // rather than for a send.
    return getMsgAgentInfoCount() + getMsgConnectionCount() + getMsgQueueCount() + getMsgStatsCount() + getMsgTransCount()
        + getMsgTicketCount() + getMsgUICount() + getMsgVSECount() + getMsgInvocationCount();
  }
  
  /**
   * Calling main initializes the class, which runs the static block that connects and starts the
   * threads. Since those threads are daemons, waiting on a monitor nobody notifies keeps the JVM
   * running.
   */
  public static void main(String[] args) throws Exception {
    final Object forever = new Object();
    synchronized (forever) {
      forever.wait();
    }
  }

}
