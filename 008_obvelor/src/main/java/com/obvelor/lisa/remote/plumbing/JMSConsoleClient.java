/*
 * Connects a console-side process to the agent message broker over JMS and carries all of its
 * traffic. It publishes agent info, port usage, statistics, transactions and tickets; sends
 * scripted method invocations to the broker or to single agents and waits on temporary topics for
 * replies; and hands incoming frames, notifications and VSE requests to registered listeners. All
 * state is static and shared: one connection with its sessions and producers, guarded by a lock
 * object, is built lazily by initConnection, which every send and remote invoke calls first. A
 * JMSException goes to onJMSException, which closes and nulls the connection so a later call
 * rebuilds it after a pause of JMS_POLL_INT milliseconds. A notifier thread, started once by the
 * first connection attempt, republishes agent info on a fixed interval and so also drives
 * reconnection, while invocations aimed at this process run directly in a shared script
 * interpreter.
 */
package com.obvelor.lisa.remote.plumbing;

import bsh.Capabilities;
import bsh.EvalError;
import bsh.Interpreter;

import com.obvelor.activemq.ActiveMQConnection;
import com.obvelor.activemq.ActiveMQConnectionFactory;
import com.obvelor.activemq.command.ActiveMQMessage;
import com.obvelor.activemq.command.DiscoveryEvent;
import com.obvelor.activemq.thread.TaskRunnerFactory;
import com.obvelor.activemq.transport.discovery.DiscoveryAgent;
import com.obvelor.activemq.transport.discovery.DiscoveryAgentFactory;
import com.obvelor.activemq.transport.discovery.DiscoveryListener;
import com.obvelor.jms.Connection;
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
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.socket.trackers.PortUsageTracker;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.Sink;
import com.obvelor.lisa.remote.stats.AgentStats;
import com.obvelor.lisa.remote.stats.IStatsFrame;
import com.obvelor.lisa.remote.stats.InternalStatsFrame;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.YStream;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEException;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * All members are static, so the class holds one broker connection per JVM and is used without
 * creating instances.
 */
public class JMSConsoleClient
{
    private static final Log s_consoleClientLogger = Log.getLogger(JMSConsoleClient.class.getName());

    private static final Log s_infoLogger = Log.getLogger(IAgentInfo.class.getName());

    private static final Log s_connectionLogger = Log.getLogger(AgentConnection.class.getName());

    private static final Log s_invocationLogger = Log.getLogger(JMSMethodInvocation.class.getName());

    private static final Log s_transactionLogger = Log.getLogger(TransactionFrame.class.getName());

    private static final Log s_statsLogger = Log.getLogger(StatsFrame.class.getName());

    private static final Log s_vseLogger = Log.getLogger(VSEFrame.class.getName());

    private static final Log s_ticketLogger = Log.getLogger(Ticket.class.getName());

    private static final Log s_notificationLogger = Log.getLogger(Notification.class.getName());

    /**
     * Minimum gap in milliseconds between a dropped connection and the next connect attempt;
     * initConnection returns false for any call that comes sooner.
     */
    private static long JMS_POLL_INT = 1000L;

    /**
     * JMS message selector that limits full and incomplete transaction frames to ones with no IP
     * property or with one of this host's IPs; null when the global console rule is on, which
     * means no filtering.
     */
    private static final String s_selector;

    /**
     * Selector "AgentId = <guid>" that limits API invocations read from lisa.agent.api to those
     * addressed to this process's own guid.
     */
    private static final String s_apiSelector;

    /**
     * Matches the loopback host names that getNetworkSink swaps for the broker's host name.
     */
    private static final Pattern s_ipV4Pattern = Pattern.compile("localhost|127\\.0\\.0\\.1");

    /**
     * Process id of this VM, compared with the AgentPID property of incoming messages so messages
     * meant for another process that shares the guid are ignored.
     */
    private static final int s_pid;

    /**
     * Once set by forceTerminateConnection, initConnection refuses to connect again; nothing in
     * this class clears it.
     */
    private static boolean s_forceDrop;

    /**
     * The single shared connection; null means not connected, and initConnection,
     * terminateConnection and onJMSException change it only while holding s_connectionLock.
     */
    private static Connection s_consoleConnection;

    /**
     * Session that owns the agent info, port, stats and partial-transaction producers as well as
     * the info and notification consumers.
     */
    private static Session s_aSession;

    private static MessageProducer s_aProducer;

    private static MessageProducer s_pProducer;

    private static MessageProducer s_txProducer;

    private static MessageProducer s_sxProducer;

    private static Session s_apiSession;

    private static MessageProducer s_apiAgentProducer;

    private static MessageProducer s_apiBrokerProducer;

    /**
     * Per-thread reply topic reused across invocations when invoke is called with reuseQueue set.
     */
    private static final ThreadLocal<TemporaryTopic> s_apiReceiveTopic;

    /**
     * Per-thread consumer on the reused reply topic; it lives and dies together with
     * s_apiReceiveTopic.
     */
    private static final ThreadLocal<MessageConsumer> s_apiReceiveConsumer;

    /**
     * Records which s_apiSession the thread's cached reply topic and consumer were created on, so
     * they are discarded once a reconnect replaces that session.
     */
    private static final ThreadLocal<Session> s_apiReceiveSession = new ThreadLocal<Session>();

    /**
     * Session for answering invocations that other processes send to this one; its producer has no
     * fixed destination and sends to each request's reply-to.
     */
    private static Session s_apiLocalSession;

    private static MessageProducer s_apiLocalProducer;

    private static Session s_mainframeSession;

    private static MessageProducer s_mainframeProducer;

    /**
     * Last info message built for each agent; it is cleared on every successful connect.
     */
    private static final Map<IAgentInfo, Message> s_infoMessages;

    /**
     * Lock for connecting, disconnecting and updating the drop time, so only one thread builds or
     * tears down the connection at a time.
     */
    private static final Object s_connectionLock;

    /**
     * Time in milliseconds of the last drop; 0 means no drop yet or a deliberate termination, and
     * either lets initConnection try again at once.
     */
    private static long s_dropTime;

    /**
     * Becomes true once the agent info notifier thread has been started, so that thread is created
     * only once.
     */
    private static boolean s_inited;

    /**
     * Count of JMSExceptions seen, used only to pick the log level in onJMSException.
     */
    private static int s_exCount;

    private static final List<ITransactionEventListener> s_transactionListeners;

    private static final List<INotificationListener> s_notificationListeners;

    /**
     * Callbacks registered per agent for VSE frames; each list is copy-on-write, and an agent's
     * entry goes away when its last callback is removed.
     */
    private static final Map<IAgentInfo, List<IVSECallback>> s_vseListeners;

    private static Session s_vseSession;

    private static Destination s_vseDestination;

    private static MessageProducer s_vseProducer;

    /**
     * One VSE consumer per agent, filtered on that agent's guid; rebuilt for every listed agent on
     * each successful connect.
     */
    private static Map<IAgentInfo, MessageConsumer> s_vseConsumers;

    /**
     * Thread pool for answering VSE playback requests, or null when the rule is off, in which case
     * replies are produced on the JMS delivery thread.
     */
    private static Executor s_vsePlaybackPool;

    /**
     * Per-thread session used by playback pool threads to send replies; paired with
     * s_vseExecutorConnection to spot a reconnect.
     */
    private static ThreadLocal<Session> s_vseExecutorSession;

    private static final ThreadLocal<Connection> s_vseExecutorConnection = new ThreadLocal<Connection>();

    /**
     * File that stores agent tokens between runs as a properties file.
     */
    private static final File s_tokensCache;

    /**
     * Shared script interpreter that runs every invocation this process executes itself; callers
     * lock on it, so such invocations run one at a time.
     */
    private static final Interpreter s_interpreter;

    private static final List<IJMSInvocationListener> s_invocationListeners;

    /**
     * Extra agents whose info the notifier thread republishes along with this process's own info
     * on every cycle.
     */
    private static final Set<IAgentInfo> s_forwardedAgents;

    /**
     * Describes this process; its VSE and Dev flags decide whether it may answer VSE playback
     * requests.
     */
    private static final AgentInfo2 s_thisAgent;

    /**
     * Broker URLs found by multicast discovery, without their query strings; the discovery
     * callbacks add and remove entries as services come and go.
     */
    private static final Set<String> s_availableBrokers;

    /**
     * Runs once when the class loads: it fixes the selectors, prepares the interpreter, loads
     * cached tokens and, outside pure broker processes, starts broker discovery.
     */
    static
    {
        s_pid = Agent.getInstance().getVMPid();
        JMSConsoleClient.s_forceDrop = false;
        s_apiReceiveTopic = new ThreadLocal<TemporaryTopic>();
        s_apiReceiveConsumer = new ThreadLocal<MessageConsumer>();
        s_infoMessages = new HashMap<IAgentInfo, Message>();
        s_connectionLock = new Object();
        JMSConsoleClient.s_dropTime = 0L;
        JMSConsoleClient.s_inited = false;
        JMSConsoleClient.s_exCount = 0;
        s_transactionListeners = Collections.synchronizedList(new ArrayList<ITransactionEventListener>());
        s_notificationListeners = Collections.synchronizedList(new ArrayList<INotificationListener>());
        s_vseListeners = Collections.synchronizedMap(new HashMap<IAgentInfo, List<IVSECallback>>());
        JMSConsoleClient.s_vseConsumers = Collections.synchronizedMap(new HashMap<IAgentInfo, MessageConsumer>());
        // The playback pool exists only when the executor rule is on at class load; changing the
        // rule later has no effect.
        JMSConsoleClient.s_vsePlaybackPool = Rules.virtualize_use_executor.get()?Executors.newCachedThreadPool():null;
        JMSConsoleClient.s_vseExecutorSession = new ThreadLocal<Session>();
        // Falls back to the agent directory only when the java.io.tmpdir property is absent.
        s_tokensCache = new File(System.getProperty("java.io.tmpdir", FileUtils.getAgentDir()) + File.separator + ".console_tokens");
        s_interpreter = new Interpreter();
        s_invocationListeners = new CopyOnWriteArrayList<IJMSInvocationListener>();
        s_forwardedAgents = new CopyOnWriteArraySet<IAgentInfo>();
        s_thisAgent = new AgentInfo2();
        s_availableBrokers = new HashSet<String>();
        // With local IPs A and B the loop yields "IP IS NULL OR IP = 'A' OR IP = 'B'", so frames
        // with no IP property also pass.
        final StringBuilder selector = new StringBuilder("IP IS NULL");
        final String[] localIPs = SocketUtils.getLocalIPs();
        for (final String localIP : localIPs) {
            selector.append(" OR IP = '").append(localIP).append("'");
        }
        s_selector = (Rules.transaction_global_console.get()?null:selector.toString());
        // The guid goes through String.valueOf because MessageFormat would format a bare number
        // with grouping, turning 1234567 into "1,234,567" and breaking the selector.
        s_apiSelector = MessageFormat.format("AgentId = {0}", String.valueOf(new AgentInfo2().getGuid()));
        try {
            // Wildcard imports let invocation scripts name the agent's classes without package
            // prefixes.
            JMSConsoleClient.s_interpreter.eval("import com.obvelor.lisa.remote.*;");
            JMSConsoleClient.s_interpreter.eval("import com.obvelor.lisa.remote.client.*;");
            JMSConsoleClient.s_interpreter.eval("import com.obvelor.lisa.remote.instrument.*;");
            JMSConsoleClient.s_interpreter.eval("import com.obvelor.lisa.remote.instrument.rules.*;");
            JMSConsoleClient.s_interpreter.eval("import com.obvelor.lisa.remote.persist.*;");
            JMSConsoleClient.s_interpreter.eval("import com.obvelor.lisa.remote.plumbing.*;");
            JMSConsoleClient.s_interpreter.eval("import com.obvelor.lisa.remote.plumbing.assembly.*;");
            JMSConsoleClient.s_interpreter.eval("import com.obvelor.lisa.remote.transactions.*;");
            JMSConsoleClient.s_interpreter.eval("import com.obvelor.lisa.remote.utils.*;");
            // Scripts can reach the agent singleton under either of these two variable names.
            JMSConsoleClient.s_interpreter.set("_agent", Agent.getInstance());
            JMSConsoleClient.s_interpreter.set("$a", Agent.getInstance());
            // Lets scripts reach non-public members; if this or an import fails the stack trace is
            // printed and the interpreter stays usable without it.
            Capabilities.setAccessibility(true);
        }
        catch (EvalError ee) {
            ee.printStackTrace();
        }
        catch (Capabilities.Unavailable ee) {
            ee.printStackTrace();
        }
        AgentStats.getInstance();
        // Merges tokens saved by an earlier run into the shared token map before any invocation
        // needs them.
        loadTokens();
        AgentSM.setToken(null);
        // Pure broker processes skip discovery; standalone ones still run it.
        if (!JMSConnectionConstants.isBrokerProcess() || JMSConnectionConstants.isStandalone()) {
            try {
                // Listens for brokers announced on the default multicast group; if setup throws,
                // the warning is logged and getAvailableBrokers stays empty.
                final DiscoveryAgent discovery = DiscoveryAgentFactory.createDiscoveryAgent(new URI("multicast://default"));
                discovery.setDiscoveryListener(new DiscoveryListener() {
                    public void onServiceAdd(final DiscoveryEvent evt) {
                        String url = evt.getServiceName();
                        if (url.indexOf("?") != -1) {
                            url = url.substring(0, url.indexOf("?"));
                        }
                        JMSConsoleClient.s_availableBrokers.add(url);
                    }
                    
                    public void onServiceRemove(final DiscoveryEvent evt) {
                        // Stripped the same way as on add, so the removal hits the entry that was
                        // stored.
                        String url = evt.getServiceName();
                        if (url.indexOf("?") != -1) {
                            url = url.substring(0, url.indexOf("?"));
                        }
                        JMSConsoleClient.s_availableBrokers.remove(url);
                    }
                });
                // Events arrive on the discovery agent's own threads after this call.
                discovery.start();
            }
            catch (Exception e) {
                JMSConsoleClient.s_consoleClientLogger.warn("Error setting up discovery mechanism, broker auto detection will not be available: " + e);
            }
        }
    }

    /**
     * Returns true when a connection exists or was just built; builds every session, producer and
     * consumer in one pass under the lock and reports each failure through the listeners. A false
     * result means the caller should skip its send.
     */
    public static boolean initConnection() {
        // Agent processes never open a console connection, and a forced drop blocks every later
        // attempt.
        if (JMSConsoleClient.s_forceDrop || JMSConnectionConstants.isAgentProcess()) {
            return false;
        }
        synchronized (JMSConsoleClient.s_connectionLock) {
            try {
                // Fast path: once connected every caller returns here without touching the broker.
                if (JMSConsoleClient.s_consoleConnection != null) {
                    return true;
                }
                // s_dropTime starts at 0, so the first attempt always passes; after a drop at time
                // T, a call at T+800 returns false and one at T+1200 tries again.
                final long timeSinceLastDrop = System.currentTimeMillis() - JMSConsoleClient.s_dropTime;
                if (timeSinceLastDrop <= JMSConsoleClient.JMS_POLL_INT) {
                    return false;
                }
                // Marks this process as a console and switches the shared constants to the
                // client-side context before the broker URL is read.
                JMSConnectionConstants.setConsoleProcess();
                Agent.getInstance().setAgent2(null);
                JMSConnectionConstants.setClientSideContext();
                // Async send keeps producers from blocking on broker acknowledgements; only the
                // configured trusted packages may be deserialized from object messages.
                final ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(JMSConnectionConstants.getBrokerConnection());
                cf.setUseAsyncSend(true);
                cf.setTrustedPackages(JMSConnectionConstants.TRUSTED_PACKAGES);
                cf.setWarnAboutUnstartedConnectionTimeout(-1L);
                JMSConsoleClient.s_consoleConnection = cf.createConnection();
                // Gives this connection its own task runner for session dispatch instead of the
                // default one.
                final TaskRunnerFactory trf = new TaskRunnerFactory("ActiveMQ Session Task", 7, true, 1000, true);
                ((ActiveMQConnection)JMSConsoleClient.s_consoleConnection).setSessionTaskRunner(trf);
                JMSConsoleClient.s_aSession = JMSConsoleClient.s_consoleConnection.createSession(false, 1);
                // The info topic gets both a producer and a consumer, so this process hears its
                // own info and that of every other agent and console.
                final Destination adestination = JMSConsoleClient.s_aSession.createTopic("lisa.agent.info");
                final Destination pdestination = JMSConsoleClient.s_aSession.createTopic("lisa.agent.port");
                JMSConsoleClient.s_aProducer = JMSConsoleClient.s_aSession.createProducer(adestination);
                JMSConsoleClient.s_aProducer.setDeliveryMode(1);
                JMSConsoleClient.s_pProducer = JMSConsoleClient.s_aSession.createProducer(pdestination);
                JMSConsoleClient.s_pProducer.setDeliveryMode(1);
                final MessageConsumer aConsumer = JMSConsoleClient.s_aSession.createConsumer(adestination);
                aConsumer.setMessageListener(new MessageListener() {
                    public void onMessage(final Message m) {
                        JMSConsoleClient.onMessage(m);
                    }
                });
                // Broker notifications are decoded in onNotificationMessage and passed to the
                // notification listeners.
                final Destination nDestination = JMSConsoleClient.s_aSession.createTopic("lisa.notification");
                final MessageConsumer nConsumer = JMSConsoleClient.s_aSession.createConsumer(nDestination);
                nConsumer.setMessageListener(new MessageListener() {
                    public void onMessage(final Message m) {
                        JMSConsoleClient.onNotificationMessage(m);
                    }
                });
                final Destination sxdestination = JMSConsoleClient.s_aSession.createTopic("lisa.stats");
                JMSConsoleClient.s_sxProducer = JMSConsoleClient.s_aSession.createProducer(sxdestination);
                JMSConsoleClient.s_sxProducer.setDeliveryMode(1);
                // Partial transactions and tickets both go to this point-to-point queue rather
                // than a topic.
                final Destination txpdestination = JMSConsoleClient.s_aSession.createQueue("lisa.tx.partial");
                JMSConsoleClient.s_txProducer = JMSConsoleClient.s_aSession.createProducer(txpdestination);
                JMSConsoleClient.s_txProducer.setDeliveryMode(1);
                // Full transactions are read on a session of their own, filtered by the IP
                // selector built at class load.
                final Session txfSession = JMSConsoleClient.s_consoleConnection.createSession(false, 1);
                final Destination txfdestination = txfSession.createTopic("lisa.tx.full");
                final MessageConsumer txConsumer = txfSession.createConsumer(txfdestination, JMSConsoleClient.s_selector);
                txConsumer.setMessageListener(new MessageListener() {
                    public void onMessage(final Message m) {
                        JMSConsoleClient.onMessage(m);
                    }
                });
                // Incomplete transactions are subscribed to only by a global console, and then
                // with a null selector, so all of them arrive.
                if (Rules.transaction_global_console.get()) {
                    final Session txiSession = JMSConsoleClient.s_consoleConnection.createSession(false, 1);
                    final Destination txidestination = txiSession.createTopic("lisa.tx.incomplete");
                    final MessageConsumer txiConsumer = txiSession.createConsumer(txidestination, JMSConsoleClient.s_selector);
                    txiConsumer.setMessageListener(new MessageListener() {
                        public void onMessage(final Message m) {
                            JMSConsoleClient.onMessage(m);
                        }
                    });
                }
                // Outside the broker process the console also consumes the stats it and others
                // publish, and onMessage feeds them into the topology.
                if (!JMSConnectionConstants.isBrokerProcess()) {
                    final Session sxpSession = JMSConsoleClient.s_consoleConnection.createSession(false, 1);
                    final Destination sxpDestination = sxpSession.createTopic("lisa.stats");
                    final MessageConsumer sxConsumer = sxpSession.createConsumer(sxpDestination);
                    sxConsumer.setMessageListener(new MessageListener() {
                        public void onMessage(final Message m) {
                            JMSConsoleClient.onMessage(m);
                        }
                    });
                }
                JMSConsoleClient.s_vseSession = JMSConsoleClient.s_consoleConnection.createSession(false, 1);
                JMSConsoleClient.s_vseDestination = JMSConsoleClient.s_vseSession.createTopic("lisa.vse");
                // The producer has no fixed destination because each VSE reply goes to the
                // reply-to of its request.
                JMSConsoleClient.s_vseProducer = JMSConsoleClient.s_vseSession.createProducer(null);
                JMSConsoleClient.s_vseProducer.setDeliveryMode(1);
                // Copy of the keys so VSE listeners registered before this connect get their
                // consumer, filtered on the agent's guid, without holding the map while creating
                // consumers.
                for (final IAgentInfo info : new ArrayList<IAgentInfo>(JMSConsoleClient.s_vseListeners.keySet())) {
                    final String selector = MessageFormat.format("AgentId = {0}", String.valueOf(info.getGuid()));
                    final MessageConsumer vseConsumer = JMSConsoleClient.s_vseSession.createConsumer(JMSConsoleClient.s_vseDestination, selector);
                    vseConsumer.setMessageListener(new MessageListener() {
                        public void onMessage(final Message m) {
                            JMSConsoleClient.onVSEMessage(info, m);
                        }
                    });
                    JMSConsoleClient.s_vseConsumers.put(info, vseConsumer);
                }
                // Requests go out on two topics: lisa.agent.api for agents and lisa.broker.api for
                // the broker.
                JMSConsoleClient.s_apiSession = JMSConsoleClient.s_consoleConnection.createSession(false, 1);
                final Destination apiAgentSend = JMSConsoleClient.s_apiSession.createTopic("lisa.agent.api");
                final Destination apiBrokerSend = JMSConsoleClient.s_apiSession.createTopic("lisa.broker.api");
                JMSConsoleClient.s_apiAgentProducer = JMSConsoleClient.s_apiSession.createProducer(apiAgentSend);
                JMSConsoleClient.s_apiAgentProducer.setDeliveryMode(1);
                JMSConsoleClient.s_apiBrokerProducer = JMSConsoleClient.s_apiSession.createProducer(apiBrokerSend);
                JMSConsoleClient.s_apiBrokerProducer.setDeliveryMode(1);
                // Clears only the connecting thread's cached reply topic; other threads notice the
                // new session through s_apiReceiveSession in invoke.
                JMSConsoleClient.s_apiReceiveTopic.set(null);
                JMSConsoleClient.s_apiReceiveConsumer.set(null);
                JMSConsoleClient.s_apiLocalSession = JMSConsoleClient.s_consoleConnection.createSession(false, 1);
                final Destination apiDestination = JMSConsoleClient.s_apiLocalSession.createTopic("lisa.agent.api");
                JMSConsoleClient.s_apiLocalProducer = JMSConsoleClient.s_apiLocalSession.createProducer(null);
                // Invocations addressed to this process's guid are run by onMessage, which answers
                // through s_apiLocalProducer.
                final MessageConsumer apiConsumer = JMSConsoleClient.s_apiLocalSession.createConsumer(apiDestination, JMSConsoleClient.s_apiSelector);
                apiConsumer.setMessageListener(new MessageListener() {
                    public void onMessage(final Message m) {
                        JMSConsoleClient.onMessage(m);
                    }
                });
                JMSConsoleClient.s_mainframeSession = JMSConsoleClient.s_consoleConnection.createSession(false, 1);
                final Destination mainframeBroker = JMSConsoleClient.s_mainframeSession.createTopic("lisa.broker.mainframe");
                JMSConsoleClient.s_mainframeProducer = JMSConsoleClient.s_mainframeSession.createProducer(mainframeBroker);
                JMSConsoleClient.s_mainframeProducer.setDeliveryMode(1);
                // Cached info messages belong to the old connection and are thrown away.
                JMSConsoleClient.s_infoMessages.clear();
                // Delivery starts only after every consumer and listener is in place, so no early
                // message lands on a half-built set.
                JMSConsoleClient.s_consoleConnection.start();
                // The elapsed time since the last drop is added only when there was a drop, e.g. "
                // (1200ms)".
                Log.getLogger().info("Connection to " + JMSConnectionConstants.getBrokerConnection() + " established..." + ((JMSConsoleClient.s_dropTime > 0L) ? (" (" + timeSinceLastDrop + "ms)") : ""));
                for (final IJMSInvocationListener invocationListener : JMSConsoleClient.s_invocationListeners) {
                    invocationListener.onBrokerConnectionEstablished();
                }
                // Republishes every tracked port mapping as in use after each connect, so the
                // broker learns this process's live connections again; its notifyConnectionUpdate
                // calls find the connection in place and return at once.
                final Thread t = new Thread(IAgent.AGENT_GROUP, "Connection Updater") {
                    @Override
                    public void run() {
                        for (final Object o : PortUsageTracker.getPorts().entrySet()) {
                            final Map.Entry e = (Map.Entry)o;
                            final String address = (String)e.getKey();
                            final String remoteAddress = (String)e.getValue();
                            JMSConsoleClient.notifyConnectionUpdate(Agent.getInstance().getGuid(), address, remoteAddress, true, 0);
                        }
                    }
                };
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
                return true;
            }
            catch (JMSException jex) {
                // Warns only on the first failure or when the connection object was created before
                // a later step failed; repeated failures of createConnection itself stay quiet.
                if (JMSConsoleClient.s_dropTime == 0L || JMSConsoleClient.s_consoleConnection != null) {
                    Log.getLogger().warn("Could not establish connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection());
                    JMSConnectionConstants.reconfigureBrokerConnectionOnError(jex, Log.getLogger());
                }
                // The connection is null when createConnection itself failed, so the close runs
                // under a catch-all.
                try {
                    JMSConsoleClient.s_consoleConnection.close();
                }
                catch (Exception ex) {}
                JMSConsoleClient.s_consoleConnection = null;
                // Starts the retry pause, so calls within the next JMS_POLL_INT milliseconds
                // return false.
                JMSConsoleClient.s_dropTime = System.currentTimeMillis();
                for (final IJMSInvocationListener invocationListener : JMSConsoleClient.s_invocationListeners) {
                    invocationListener.onBrokerConnectionDropped();
                }
                return false;
            }
            finally {
                // Runs on every path past the lock, including the early returns, so the first call
                // that reaches the lock starts the notifier whether or not it connected.
                if (!JMSConsoleClient.s_inited) {
                    // Loops for the life of the process: each cycle sends this process's info and
                    // that of every forwarded agent, and because notifyConsoleInfo calls
                    // initConnection, the loop also reconnects after a drop.
                    final Thread pinger = new Thread(IAgent.AGENT_GROUP, "Agent Info Notifier") {
                        @Override
                        public void run() {
                            while (true) {
                                notifyConsoleInfo(new AgentInfo2());
                                for (final IAgentInfo forwardedAgent : JMSConsoleClient.s_forwardedAgents) {
                                    notifyConsoleInfo(forwardedAgent);
                                }
                                // The interval rule is read on each cycle, so changes take effect
                                // from the next sleep.
                                ThreadUtils.sleep(Rules.agent_update_int.get());
                            }
                        }
                    };
                    pinger.setDaemon(true);
                    pinger.setPriority(Thread.MAX_PRIORITY);
                    pinger.start();
                    JMSConsoleClient.s_inited = true;
                }
            }
        }
    }

    /**
     * Reads the field without the lock, so the answer may already be stale when the caller acts on
     * it.
     */
    public static boolean isConnected() {
        return JMSConsoleClient.s_consoleConnection != null;
    }

    /**
     * Deliberate shutdown: the drop time is reset to 0, so a later initConnection tries at once
     * instead of waiting out the pause.
     */
    public static void terminateConnection() {
        synchronized (JMSConsoleClient.s_connectionLock) {
            try {
                if (JMSConsoleClient.s_consoleConnection != null) {
                    JMSConsoleClient.s_consoleConnection.close();
                }
            }
            catch (Exception ex) {}
            JMSConsoleClient.s_dropTime = 0L;
            JMSConsoleClient.s_consoleConnection = null;
        }
    }

    /**
     * The flag is set before closing so that no thread, the notifier included, can reconnect
     * afterwards; listeners and the agent client then hear the reason.
     */
    public static void forceTerminateConnection(final String reason) {
        JMSConsoleClient.s_forceDrop = true;
        terminateConnection();
        Log.getLogger().error("Broker is disconnecting this console: " + reason);
        for (final IJMSInvocationListener invocationListener : JMSConsoleClient.s_invocationListeners) {
            invocationListener.onBrokerConnectionDropped();
        }
        AgentClient.getInstance().onBrokerForceDisconnect(reason);
    }

    /**
     * Returns the live set that the discovery callbacks change, not a copy.
     */
    public static Set<String> getAvailableBrokers() {
        return JMSConsoleClient.s_availableBrokers;
    }

    /**
     * Added agents are published by the notifier thread on each cycle until removed.
     */
    public static void registerForwardedAgent(final IAgentInfo info) {
        JMSConsoleClient.s_forwardedAgents.add(info);
    }

    public static void unregisterForwardedAgent(final IAgentInfo info) {
        JMSConsoleClient.s_forwardedAgents.remove(info);
    }

    /**
     * Sends the info of one agent on lisa.agent.info, as XML text or as a serialized object
     * depending on the serialization rule. If the connection is down it returns without sending.
     */
    public static void notifyConsoleInfo(final IAgentInfo info) {
        if (!initConnection()) {
            return;
        }
        try {
            Message infoMessage = null;
            if (infoMessage == null) {
                // With XML on, info must be an AgentInfo2, since toXML is called on that type.
                infoMessage = (Rules.jms_xml_serialization.get() ? JMSConsoleClient.s_aSession.createTextMessage(((AgentInfo2)info).toXML()) : JMSConsoleClient.s_aSession.createObjectMessage(info));
                infoMessage.setBooleanProperty("A.M", true);
                // The client id of the sending connection travels with the message.
                infoMessage.setStringProperty("ClientId", ((ActiveMQMessage)infoMessage).getConnection().getClientID());
                // Each call builds a new message and records it in s_infoMessages, keyed by the
                // agent's info.
                JMSConsoleClient.s_infoMessages.put(info, infoMessage);
            }
            JMSConsoleClient.s_aProducer.send(infoMessage);
            JMSConsoleClient.s_connectionLogger.dev("Sent agent info " + info);
        }
        catch (NullPointerException ex) {}
        catch (JMSException jex) {
            onJMSException(jex);
        }
    }

    /**
     * Publishes one port mapping change as a map message on lisa.agent.port, with the agent id,
     * both addresses, the in-use flag and the protocol hint.
     */
    public static void notifyConnectionUpdate(final long agentId, final String address, final String remoteAddress, final boolean inUse, final int hint) {
        if (!initConnection()) {
            return;
        }
        try {
            final MapMessage message = JMSConsoleClient.s_aSession.createMapMessage();
            message.setBooleanProperty("A.M", true);
            message.setString("Type", "Address");
            message.setLong("AgentId", agentId);
            message.setString("Address", address);
            message.setString("RemoteAddress", remoteAddress);
            message.setBoolean("InUse", inUse);
            message.setInt("ProtocolHint", hint);
            JMSConsoleClient.s_pProducer.send(message);
            JMSConsoleClient.s_connectionLogger.dev("Sent connection update " + (inUse ? "up " : "down ") + address + "::" + remoteAddress + " (" + agentId + ")");
        }
        catch (NullPointerException ex) {}
        catch (JMSException jex) {
            onJMSException(jex);
        }
    }

    /**
     * Publishes one statistics frame on lisa.stats, in the form the serialization rule picks;
     * errors are handled as in notifyConsoleInfo.
     */
    public static void sendStatistics(final IStatsFrame frame) throws JMSInvocationException {
        if (!initConnection()) {
            return;
        }
        try {
            final Message message = Rules.jms_xml_serialization.get() ? JMSConsoleClient.s_aSession.createTextMessage(frame.toXML()) : JMSConsoleClient.s_aSession.createObjectMessage(frame);
            message.setBooleanProperty("A.M", true);
            JMSConsoleClient.s_sxProducer.send(message);
            JMSConsoleClient.s_statsLogger.dev("Sent stats frame " + frame);
        }
        catch (NullPointerException ex) {}
        catch (JMSException jex) {
            onJMSException(jex);
        }
    }

    /**
     * Sends one partial transaction frame to the lisa.tx.partial queue; nothing is sent while the
     * broker is unreachable.
     */
    public static void sendClientTransaction(final TransactionFrame frame) throws JMSInvocationException {
        if (!initConnection()) {
            return;
        }
        try {
            final Message message = Rules.jms_xml_serialization.get() ? JMSConsoleClient.s_aSession.createTextMessage(frame.toXML()) : JMSConsoleClient.s_aSession.createObjectMessage(frame);
            message.setBooleanProperty("A.M", true);
            JMSConsoleClient.s_txProducer.send(message);
            JMSConsoleClient.s_transactionLogger.debug("Sent partial transaction " + frame);
        }
        catch (NullPointerException ex) {}
        catch (JMSException jex) {
            onJMSException(jex);
        }
    }

    /**
     * Tickets share the partial transaction queue and producer with transaction frames.
     */
    public static void sendClientTicket(final Ticket ticket) throws JMSInvocationException {
        if (!initConnection()) {
            return;
        }
        try {
            final Message message = Rules.jms_xml_serialization.get() ? JMSConsoleClient.s_aSession.createTextMessage(ticket.toXML()) : JMSConsoleClient.s_aSession.createObjectMessage(ticket);
            message.setBooleanProperty("A.M", true);
            JMSConsoleClient.s_txProducer.send(message);
            JMSConsoleClient.s_ticketLogger.debug("Sent ticket " + ticket);
        }
        catch (NullPointerException ex) {}
        catch (JMSException jex) {
            onJMSException(jex);
        }
    }

    /**
     * The listener list is copy-on-write, so it may change while connection events are being
     * delivered.
     */
    public static void addInvocationListener(final IJMSInvocationListener listener) {
        JMSConsoleClient.s_invocationListeners.add(listener);
    }

    public static void removeInvocationListener(final IJMSInvocationListener listener) {
        JMSConsoleClient.s_invocationListeners.remove(listener);
    }

    /**
     * Runs a script invocation on the broker. Inside the broker process while it is dispatching,
     * the script runs here in the shared interpreter; otherwise it is sent on lisa.broker.api and,
     * when an answer is expected, the reply is awaited on a fresh temporary topic.
     */
    public static Object invoke(final JMSMethodInvocation jmi) throws JMSInvocationException {
        if (JMSConnectionConstants.isBrokerProcess() && JMSBrokerClient.isDispatching()) {
            synchronized (JMSConsoleClient.s_interpreter) {
                jmi.invoke(JMSConsoleClient.s_interpreter);
            }
            // A returned JMSInvocationException is the failure reported by the script and is
            // thrown to the caller instead of returned.
            final Object ret = jmi.getReturn();
            if (ret instanceof JMSInvocationException) {
                throw (JMSInvocationException)ret;
            }
            return ret;
        }
        else {
            // Unlike the send methods, a missing connection is an error here, since the caller
            // waits for a result.
            if (!initConnection()) {
                throw new JMSInvocationException("Cannot reach broker at " + JMSConnectionConstants.getBrokerConnection());
            }
            try {
                // A null agent info tells listeners the target is the broker.
                for (final IJMSInvocationListener invocationListener : JMSConsoleClient.s_invocationListeners) {
                    invocationListener.onBeginInvoke(null, jmi);
                }
                try {
                    // The broker's token is decrypted and attached so the broker can check it; on
                    // failure the call still goes out without a token.
                    final IAgentInfo brokerInfo = AgentTopology.getBrokerInfo();
                    if (brokerInfo != null) {
                        final String decrypted = AgentSM.decryptSymmetric(brokerInfo.getToken());
                        jmi.setToken(decrypted);
                    }
                }
                catch (Exception e1) {
                    Log.getLogger().error("Unable to decrypt token. Invoking without security enabled.");
                }
                final Message m = JMSConsoleClient.s_apiSession.createObjectMessage(jmi);
                m.setBooleanProperty("A.M", true);
                // The source guid lets the receiver log which process sent the request.
                m.setStringProperty("Source", String.valueOf(new AgentInfo2().getGuid()));
                TemporaryTopic apiBrokerReceive = null;
                MessageConsumer apiBrokerConsumer = null;
                // Requests that need no answer are sent and forgotten, and invoke returns null for
                // them.
                final boolean expectsAnswer = jmi.expectsAnswer();
                if (expectsAnswer) {
                    apiBrokerReceive = JMSConsoleClient.s_apiSession.createTemporaryTopic();
                    apiBrokerConsumer = JMSConsoleClient.s_apiSession.createConsumer(apiBrokerReceive);
                    m.setJMSReplyTo(apiBrokerReceive);
                }
                JMSConsoleClient.s_apiBrokerProducer.send(m);
                if (expectsAnswer) {
                    Object o = null;
                    try {
                        // Blocks up to the invocation's timeout; a null result means no reply
                        // arrived and becomes a JMSInvocationException naming the timeout.
                        final Message reply = apiBrokerConsumer.receive(jmi.getTimeout());
                        if (reply == null) {
                            throw new JMSInvocationException("Broker could not be reached after " + jmi.getTimeout() + " ms to execute '" + jmi + "'");
                        }
                        // Replies that are not object messages holding an invocation are ignored
                        // and the method returns null.
                        if (reply instanceof ObjectMessage) {
                            final ObjectMessage om = (ObjectMessage)reply;
                            final Object payload = om.getObject();
                            if (payload instanceof JMSMethodInvocation) {
                                final JMSMethodInvocation mir = (JMSMethodInvocation)payload;
                                final Object ret = mir.getReturn();
                                if (JMSConsoleClient.s_invocationLogger.isDevEnabled()) {
                                    JMSConsoleClient.s_invocationLogger.dev("Invoked " + mir.toDebugString());
                                }
                                else if (JMSConsoleClient.s_invocationLogger.isDebugEnabled()) {
                                    JMSConsoleClient.s_invocationLogger.debug("Invoked " + mir);
                                }
                                if (ret instanceof JMSInvocationException) {
                                    throw (JMSInvocationException)ret;
                                }
                                o = ret;
                            }
                        }
                    }
                    finally {
                        // The temporary topic and its consumer are removed after each call,
                        // whether it succeeded, failed or timed out.
                        try {
                            apiBrokerConsumer.close();
                            apiBrokerReceive.delete();
                        }
                        catch (JMSException ex) {}
                    }
                    return o;
                }
                if (JMSConsoleClient.s_invocationLogger.isDevEnabled()) {
                    JMSConsoleClient.s_invocationLogger.dev("Invoked " + jmi.toDebugString());
                }
                else if (JMSConsoleClient.s_invocationLogger.isDebugEnabled()) {
                    JMSConsoleClient.s_invocationLogger.debug("Invoked " + jmi);
                }
                return null;
            }
            catch (JMSException e) {
                // Any JMS failure also drops the connection before it is rethrown, tagged with the
                // script code.
                onJMSException(e);
                throw new JMSInvocationException(jmi.getCode(), e);
            }
            finally {
                // The token is cleared on every path so it does not stay on the invocation object.
                jmi.setToken(null);
                for (final IJMSInvocationListener invocationListener : JMSConsoleClient.s_invocationListeners) {
                    invocationListener.onEndInvoke(null, jmi);
                }
            }
        }
    }

    /**
     * Invokes on one agent with a fresh reply topic per call.
     */
    public static Object invoke(final IAgentInfo info, final JMSMethodInvocation jmi) throws JMSInvocationException {
        return invoke(info, jmi, false);
    }

    /**
     * Runs a script on one agent and returns its result. The local process runs it directly; other
     * agents must be live in the topology and are reached through lisa.agent.api, with the message
     * tagged by the target's guid and pid so only that process acts on it.
     */
    public static Object invoke(final IAgentInfo info, final JMSMethodInvocation jmi, final boolean reuseQueue) throws JMSInvocationException {
        // Equality with a new AgentInfo2 selects this process, so the script runs in the local
        // interpreter with no broker traffic.
        if (info.equals(new AgentInfo2())) {
            synchronized (JMSConsoleClient.s_interpreter) {
                jmi.invoke(JMSConsoleClient.s_interpreter);
            }
            final Object ret = jmi.getReturn();
            if (ret instanceof JMSInvocationException) {
                throw (JMSInvocationException)ret;
            }
            return ret;
        }
        else {
            // Fails at once for agents the topology does not list as live, without waiting out a
            // timeout.
            if (!AgentTopology.getLiveAgents().contains(info)) {
                throw new JMSInvocationException("Agent " + info.getGuid() + " (" + info.getPid() + ") is currently not online");
            }
            if (!initConnection()) {
                throw new JMSInvocationException("Broker is unreachable");
            }
            try {
                for (final IJMSInvocationListener invocationListener : JMSConsoleClient.s_invocationListeners) {
                    invocationListener.onBeginInvoke(info, jmi);
                }
                try {
                    final String decrypted = AgentSM.decryptSymmetric(info.getToken());
                    jmi.setToken(decrypted);
                }
                catch (Exception e1) {
                    Log.getLogger().error("Unable to decrypt token. Invoking without security enabled.");
                }
                // With reuseQueue, the thread's cached reply topic survives across calls; when the
                // session it was made on is no longer s_apiSession, after a reconnect, the cache
                // is cleared and tied to the current session. Example: a thread's first call
                // creates the topic and consumer, later calls reuse them, and the first call after
                // a reconnect creates new ones.
                if (reuseQueue && JMSConsoleClient.s_apiReceiveSession.get() != JMSConsoleClient.s_apiSession) {
                    JMSConsoleClient.s_apiReceiveTopic.set(null);
                    JMSConsoleClient.s_apiReceiveConsumer.set(null);
                    JMSConsoleClient.s_apiReceiveSession.set(JMSConsoleClient.s_apiSession);
                }
                TemporaryTopic apiReceive = reuseQueue ? JMSConsoleClient.s_apiReceiveTopic.get() : null;
                MessageConsumer apiConsumer = reuseQueue ? JMSConsoleClient.s_apiReceiveConsumer.get() : null;
                final boolean expectsAnswer = jmi.expectsAnswer();
                // .NET agents receive the invocation as XML text; all other agents receive a
                // serialized object.
                final Message m = info.isDotNet() ? JMSConsoleClient.s_apiSession.createTextMessage(jmi.toXML()) : JMSConsoleClient.s_apiSession.createObjectMessage(jmi);
                m.setBooleanProperty("A.M", true);
                m.setLongProperty("AgentId", info.getGuid());
                m.setIntProperty("AgentPID", info.getPid());
                m.setStringProperty("Source", String.valueOf(new AgentInfo2().getGuid()));
                // The reply destination is created lazily and only when an answer is expected,
                // either cached per thread or made for this call alone.
                if (expectsAnswer) {
                    if (reuseQueue) {
                        if (apiReceive == null) {
                            JMSConsoleClient.s_apiReceiveTopic.set(apiReceive = JMSConsoleClient.s_apiSession.createTemporaryTopic());
                        }
                        if (apiConsumer == null) {
                            JMSConsoleClient.s_apiReceiveConsumer.set(apiConsumer = JMSConsoleClient.s_apiSession.createConsumer(apiReceive));
                        }
                    }
                    else {
                        apiReceive = JMSConsoleClient.s_apiSession.createTemporaryTopic();
                        apiConsumer = JMSConsoleClient.s_apiSession.createConsumer(apiReceive);
                    }
                    m.setJMSReplyTo(apiReceive);
                }
                JMSConsoleClient.s_apiAgentProducer.send(m);
                if (expectsAnswer) {
                    try {
                        // Waits up to the invocation's timeout; no reply within it raises a
                        // JMSInvocationException naming the agent and its pid.
                        final Message reply = apiConsumer.receive(jmi.getTimeout());
                        if (reply == null) {
                            throw new JMSInvocationException("Agent " + info.getGuid() + " (" + info.getPid() + ")  could not be reached after " + jmi.getTimeout() + " ms to execute '" + jmi + "'");
                        }
                        if (reply instanceof ObjectMessage) {
                            final ObjectMessage om = (ObjectMessage)reply;
                            final Object payload = om.getObject();
                            if (payload instanceof JMSMethodInvocation) {
                                final JMSMethodInvocation mir = (JMSMethodInvocation)payload;
                                final Object ret = mir.getReturn();
                                if (JMSConsoleClient.s_invocationLogger.isDevEnabled()) {
                                    JMSConsoleClient.s_invocationLogger.dev("Invoked " + mir.toDebugString());
                                }
                                else if (JMSConsoleClient.s_invocationLogger.isDebugEnabled()) {
                                    JMSConsoleClient.s_invocationLogger.debug("Invoked " + mir);
                                }
                                if (ret instanceof JMSInvocationException) {
                                    throw (JMSInvocationException)ret;
                                }
                                return ret;
                            }
                        }
                        else if (reply instanceof TextMessage) {
                            // Text replies from XML agents are parsed only when they carry an
                            // invocation element; other text is returned as it came.
                            final TextMessage tm = (TextMessage)reply;
                            final String text = tm.getText();
                            if (text.contains("<jmi ")) {
                                final JMSMethodInvocation mir = new JMSMethodInvocation().fromXML(text);
                                Object ret = mir.getReturn();
                                if (JMSConsoleClient.s_invocationLogger.isDevEnabled()) {
                                    JMSConsoleClient.s_invocationLogger.dev("Invoked " + mir.toDebugString());
                                }
                                else if (JMSConsoleClient.s_invocationLogger.isDebugEnabled()) {
                                    JMSConsoleClient.s_invocationLogger.debug("Invoked " + mir);
                                }
                                if (ret instanceof JMSInvocationException) {
                                    // The remote error is wrapped with the script code so the
                                    // caller sees which invocation failed.
                                    throw new JMSInvocationException("Invoke(\"" + jmi.getCode() + "\")", (JMSInvocationException)ret);
                                }
                                // In inspect mode, any result that is not null, a boolean, a
                                // number, a character or a string is turned into XML text before
                                // it is returned.
                                if (jmi.isInspect() && ret != null && !(ret instanceof Boolean) && !(ret instanceof Number) && !(ret instanceof Character) && !(ret instanceof String)) {
                                    ret = new YStream(6, true).toXML(ret);
                                }
                                return ret;
                            }
                            return text;
                        }
                    }
                    finally {
                        // Cached reply topics stay open for the thread's next call; per-call ones
                        // are closed and deleted here.
                        if (!reuseQueue) {
                            try {
                                apiConsumer.close();
                                apiReceive.delete();
                            }
                            catch (JMSException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reached when an object reply does not hold an invocation, so the caller gets
                    // null.
                    return null;
                }
                if (JMSConsoleClient.s_invocationLogger.isDevEnabled()) {
                    JMSConsoleClient.s_invocationLogger.dev("Invoked " + jmi.toDebugString());
                }
                else if (JMSConsoleClient.s_invocationLogger.isDebugEnabled()) {
                    JMSConsoleClient.s_invocationLogger.debug("Invoked " + jmi);
                }
                return null;
            }
            catch (JMSException e) {
                onJMSException(e);
                throw new JMSInvocationException(jmi.getCode(), e);
            }
            finally {
                jmi.setToken(null);
                for (final IJMSInvocationListener invocationListener : JMSConsoleClient.s_invocationListeners) {
                    invocationListener.onEndInvoke(info, jmi);
                }
            }
        }
    }

    /**
     * Calls invoke on each agent in turn and returns a map from agent to result. Every branch runs
     * the calls one after another, so an exception from any agent ends the loop and the results
     * gathered so far are lost.
     */
    public static Map multiInvoke(final Set<IAgentInfo> infos, final JMSMethodInvocation jmi) throws JMSInvocationException {
        final Map<IAgentInfo, Object> ret = new HashMap<IAgentInfo, Object>();
        if (jmi.expectsAnswer()) {
            if (infos.size() == 1) {
                final IAgentInfo info = infos.iterator().next();
                ret.put(info, invoke(info, jmi));
            }
            else {
                for (final IAgentInfo info : infos) {
                    ret.put(info, invoke(info, jmi));
                }
            }
        }
        else {
            for (final IAgentInfo info : infos) {
                ret.put(info, invoke(info, jmi));
            }
        }
        return ret;
    }

    /**
     * Listeners receive every transaction frame decoded by onMessage, on the JMS delivery thread.
     */
    public static void addTransactionListener(final ITransactionEventListener listener) {
        JMSConsoleClient.s_transactionListeners.add(listener);
    }

    public static void removeTransactionListener(final ITransactionEventListener listener) {
        JMSConsoleClient.s_transactionListeners.remove(listener);
    }

    /**
     * Listeners receive each decoded notification, on the JMS delivery thread.
     */
    public static void addNotificationListener(final INotificationListener listener) {
        JMSConsoleClient.s_notificationListeners.add(listener);
    }

    public static void removeNotificationListener(final INotificationListener listener) {
        JMSConsoleClient.s_notificationListeners.remove(listener);
    }

    /**
     * Registers a callback for one agent's VSE frames, ignoring duplicates, and opens that agent's
     * consumer if connected and none exists yet. When not connected, the next successful
     * initConnection opens it from the listener map.
     */
    public static synchronized void addVSEListener(final IAgentInfo info, final IVSECallback callback) {
        List<IVSECallback> callbacks = JMSConsoleClient.s_vseListeners.get(info);
        if (callbacks == null) {
            JMSConsoleClient.s_vseListeners.put(info, callbacks = new CopyOnWriteArrayList<IVSECallback>());
        }
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        if (initConnection() && !JMSConsoleClient.s_vseConsumers.containsKey(info)) {
            try {
                // String.valueOf keeps MessageFormat from adding grouping separators to the guid
                // in the selector.
                final String selector = MessageFormat.format("AgentId = {0}", String.valueOf(info.getGuid()));
                final MessageConsumer vseConsumer = JMSConsoleClient.s_vseSession.createConsumer(JMSConsoleClient.s_vseDestination, selector);
                vseConsumer.setMessageListener(new MessageListener() {
                    public void onMessage(final Message m) {
                        onVSEMessage(info, m);
                    }
                });
                JMSConsoleClient.s_vseConsumers.put(info, vseConsumer);
            }
            catch (JMSException e) {
                onJMSException(e);
            }
        }
    }

    /**
     * Removing the last callback for an agent also drops its map entry and closes its consumer, so
     * its frames stop arriving.
     */
    public static synchronized void removeVSEListener(final IAgentInfo info, final IVSECallback callback) {
        final List<IVSECallback> callbacks = JMSConsoleClient.s_vseListeners.get(info);
        if (callbacks != null) {
            callbacks.remove(callback);
            if (callbacks.isEmpty()) {
                JMSConsoleClient.s_vseListeners.remove(info);
                final MessageConsumer vseConsumer = JMSConsoleClient.s_vseConsumers.remove(info);
                if (vseConsumer != null) {
                    try {
                        vseConsumer.close();
                    }
                    catch (JMSException e) {
                        onJMSException(e);
                    }
                }
            }
        }
    }

    /**
     * Checks whether this exact callback is registered for the agent.
     */
    public static synchronized boolean hasVSEListener(final IAgentInfo info, final IVSECallback callback) {
        final List<IVSECallback> callbacks = JMSConsoleClient.s_vseListeners.get(info);
        return callbacks != null && callbacks.contains(callback);
    }

    /**
     * Handles every message from the info, transaction, stats and local API consumers. It decodes
     * the payload from an object or from XML text chosen by its leading tag, then routes it by
     * type: frames to listeners, stats and agent info to the topology, invocations to the
     * interpreter.
     */
    private static void onMessage(final Message m) {
        try {
            // Messages that carry an AgentPID for another process are dropped; e.g. AgentPID 4321
            // reaching process 1234 is ignored, while messages with no AgentPID are always
            // processed.
            if (m.propertyExists("AgentPID") && JMSConsoleClient.s_pid != m.getIntProperty("AgentPID")) {
                return;
            }
            Object payload = null;
            if (m instanceof ObjectMessage) {
                final ObjectMessage om = (ObjectMessage)m;
                payload = om.getObject();
            }
            else if (m instanceof TextMessage) {
                final TextMessage tm = (TextMessage)m;
                final String xml = tm.getText();
                // XML payloads are told apart by prefix: "<tf" transaction, "<stf" stats, "<ai"
                // agent info; any other text leaves payload null and the message is ignored.
                if (xml.startsWith("<tf")) {
                    payload = new TransactionFrame(true).fromXML(xml);
                }
                else if (xml.startsWith("<stf")) {
                    payload = new StatsFrame().fromXML(xml);
                }
                else if (xml.startsWith("<ai")) {
                    payload = new AgentInfo2().fromXML(xml);
                }
            }
            if (payload instanceof TransactionFrame) {
                final TransactionFrame frame = (TransactionFrame)payload;
                JMSConsoleClient.s_transactionLogger.debug("Console: received " + (frame.isIncomplete() ? "incomplete" : "full") + " server frame " + frame + " [" + frame.getFrameId() + "]" + "[" + frame.getParentId() + "]");
                // Iterating a synchronized list needs its lock, so the listeners are copied under
                // it and called outside it, where a slow listener cannot block add or remove.
                final List<ITransactionEventListener> transactionListeners = new ArrayList<ITransactionEventListener>(JMSConsoleClient.s_transactionListeners.size());
                synchronized (JMSConsoleClient.s_transactionListeners) {
                    transactionListeners.addAll(JMSConsoleClient.s_transactionListeners);
                }
                for (final ITransactionEventListener listener : transactionListeners) {
                    listener.onTransactionReceived(frame);
                }
            }
            else if (payload instanceof StatsFrame) {
                JMSConsoleClient.s_statsLogger.dev("Received statistics " + payload);
                AgentTopology.addStats((StatsFrame)payload, false);
            }
            else if (payload instanceof InternalStatsFrame) {
                JMSConsoleClient.s_statsLogger.dev("Received internal statistics " + payload);
                AgentTopology.addInternalStats((InternalStatsFrame)payload);
            }
            else if (payload instanceof IAgentInfo) {
                JMSConsoleClient.s_infoLogger.dev("Received agent info " + payload);
                AgentTopology.updateAgents((IAgentInfo)payload);
            }
            else if (payload instanceof JMSMethodInvocation) {
                final JMSMethodInvocation mi = (JMSMethodInvocation)payload;
                final String source = m.getStringProperty("Source");
                // Invocations without a valid token are refused; if the sender waits for a reply
                // it gets a SecurityException wrapped in the returned invocation instead of timing
                // out.
                if (!AgentSM.isTokenValid(mi.getToken())) {
                    JMSConsoleClient.s_invocationLogger.warn("Password token was missing or incorrect for " + mi + " - source: " + source);
                    if (m.getJMSReplyTo() != null) {
                        mi.setReturn(new JMSInvocationException(new SecurityException("Password token was missing or incorrect for " + mi)));
                        final Message reply = JMSConsoleClient.s_apiLocalSession.createObjectMessage(mi);
                        JMSConsoleClient.s_apiLocalProducer.send(m.getJMSReplyTo(), reply);
                    }
                    return;
                }
                // Runs under the interpreter lock shared with the local invoke paths.
                synchronized (JMSConsoleClient.s_interpreter) {
                    mi.invoke(JMSConsoleClient.s_interpreter);
                }
                if (JMSConsoleClient.s_invocationLogger.isDevEnabled()) {
                    JMSConsoleClient.s_invocationLogger.dev("Invoked " + mi.toDebugString() + " from " + source);
                }
                else if (JMSConsoleClient.s_invocationLogger.isDebugEnabled()) {
                    JMSConsoleClient.s_invocationLogger.debug("Invoked " + mi + " from " + source);
                }
                // The executed invocation, now holding its return value, is sent back as the
                // reply; send errors are logged and not treated as a lost connection.
                if (m.getJMSReplyTo() != null) {
                    final Message reply = JMSConsoleClient.s_apiLocalSession.createObjectMessage(mi);
                    try {
                        JMSConsoleClient.s_apiLocalProducer.send(m.getJMSReplyTo(), reply);
                    }
                    catch (Exception e) {
                        JMSConsoleClient.s_invocationLogger.error("onMessage: " + mi.getCode(), e);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.getLogger().error("onMessage: " + m, e);
        }
    }

    /**
     * Builds a Notification from either a map message with fixed field names or a serialized
     * object and hands it to a snapshot of the listeners. Any other message type reaches the
     * listeners as a null notification.
     */
    private static void onNotificationMessage(final Message m) {
        try {
            Notification notification = null;
            if (m instanceof MapMessage) {
                final MapMessage mm = (MapMessage)m;
                notification = new Notification();
                notification.setType(mm.getInt("NOTIFICATION_TYPE"));
                notification.setSource(mm.getLong("NOTIFICATION_SOURCE"));
                notification.setPid(mm.getLong("NOTIFICATION_PID"));
                notification.setTime(mm.getLong("NOTIFICATION_TIME"));
                notification.setShort(mm.getString("NOTIFICATION_SHORT"));
                notification.setLong(mm.getString("NOTIFICATION_LONG"));
            }
            if (m instanceof ObjectMessage) {
                final ObjectMessage om = (ObjectMessage)m;
                notification = (Notification)om.getObject();
            }
            JMSConsoleClient.s_notificationLogger.debug("Console: received notification " + notification);
            final List<INotificationListener> notificationListeners = new ArrayList<INotificationListener>(JMSConsoleClient.s_notificationListeners.size());
            synchronized (JMSConsoleClient.s_notificationListeners) {
                notificationListeners.addAll(JMSConsoleClient.s_notificationListeners);
            }
            for (final INotificationListener listener : notificationListeners) {
                listener.onNotificationReceived(notification);
            }
        }
        catch (Exception e) {
            Log.getLogger().error("onNotificationMessage", e);
        }
    }

    /**
     * Handles a VSE frame from one agent's consumer: frames without a reply-to are passed to every
     * callback for recording or playback, while frames with one are answered by the last
     * registered callback, on the playback pool when it exists.
     */
    private static void onVSEMessage(final IAgentInfo info, final Message m) {
        try {
            // Frames that carry an AgentPID other than this agent's pid are ignored, as in
            // onMessage.
            if (m.propertyExists("AgentPID") && info.getPid() != m.getIntProperty("AgentPID")) {
                return;
            }
            Object payload = null;
            if (m instanceof ObjectMessage) {
                final ObjectMessage om = (ObjectMessage)m;
                payload = om.getObject();
            }
            else if (m instanceof TextMessage) {
                final TextMessage tm = (TextMessage)m;
                final String xml = tm.getText();
                // Only text starting with "<vf" is parsed; other payloads are not VSE frames and
                // are dropped.
                if (xml != null && xml.startsWith("<vf")) {
                    payload = new VSEFrame().fromXML(xml);
                }
            }
            // Reached with a null payload for unrecognised text as well.
            if (!(payload instanceof VSEFrame)) {
                return;
            }
            final long start = System.currentTimeMillis();
            final VSEFrame frame = (VSEFrame)payload;
            if (JMSConsoleClient.s_vseLogger.isDevEnabled()) {
                JMSConsoleClient.s_vseLogger.dev("Received VSE frame: \r\n" + frame);
            }
            else {
                JMSConsoleClient.s_vseLogger.debug("Received VSE frame [" + frame.getFrameId() + "] " + frame.getClassName() + "." + frame.getMethod());
            }
            // A reply-to means the sending agent waits for a playback answer.
            final Destination replyDest = m.getJMSReplyTo();
            final List<IVSECallback> callbacks = JMSConsoleClient.s_vseListeners.get(info);
            if (callbacks == null || callbacks.isEmpty()) {
                return;
            }
            // The callback lists are copy-on-write, so this copy needs no lock.
            final List<IVSECallback> vseListeners = new ArrayList<IVSECallback>(callbacks);
            // Without a reply destination the frame is only handed to every listener.
            if (replyDest == null) {
                for (final IVSECallback callback : vseListeners) {
                    if (frame.isJitted()) {
                        callback.onFramePlayback(frame);
                    }
                    else {
                        callback.onFrameRecord(frame);
                    }
                }
                JMSConsoleClient.s_vseLogger.debug("Processed VSE frame [" + frame.getFrameId() + "] " + frame.getClassName() + "." + frame.getMethod() + " in " + (System.currentTimeMillis() - start) + "ms");
            }
            if (replyDest == null) {
                return;
            }
            // The reply is produced by the most recently registered callback.
            if (JMSConsoleClient.s_thisAgent.isVSE() || JMSConsoleClient.s_thisAgent.isDev()) {
                // The VSE or Dev check comes first: other processes only log a warning and send
                // nothing.
                final IVSECallback callback = vseListeners.get(vseListeners.size() - 1);
                // With a pool, the callback and the reply run off the delivery thread, so one slow
                // playback does not hold up the next frame.
                if (JMSConsoleClient.s_vsePlaybackPool != null) {
                    JMSConsoleClient.s_vsePlaybackPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final VSEFrame vframe = callback.onFramePlayback(frame);
                                final long end1 = System.currentTimeMillis();
                                if (vframe == null) {
                                    throw new VSEException(String.valueOf(callback) + " replied with a null frame for " + frame);
                                }
                                // The reply must carry the request's frame id; otherwise a
                                // VSEException is raised and no reply is sent.
                                if (!frame.getFrameId().equals(vframe.getFrameId())) {
                                    throw new VSEException("VSE request/response mix-up: received " + frame.toShortString() + " (" + frame.getFrameId() + ") but sent " + vframe.toShortString() + " (" + vframe.getFrameId() + ")");
                                }
                                // Pool threads cannot share the consumer session, so each keeps
                                // its own session, rebuilt when s_consoleConnection has been
                                // replaced since it was made.
                                Session vseSession = JMSConsoleClient.s_vseExecutorSession.get();
                                final Connection vseConnection = JMSConsoleClient.s_consoleConnection;
                                if (vseSession == null || JMSConsoleClient.s_vseExecutorConnection.get() != vseConnection) {
                                    JMSConsoleClient.s_vseExecutorSession.set(vseSession = vseConnection.createSession(false, 1));
                                    JMSConsoleClient.s_vseExecutorConnection.set(vseConnection);
                                }
                                // A producer is created per reply for the reply destination and
                                // closed after the send.
                                final MessageProducer vseProducer = vseSession.createProducer(replyDest);
                                try {
                                    // Serialized objects go only to Java agents with XML off; .NET
                                    // agents or the XML rule get the frame as XML text.
                                    final Message reply = (!Rules.jms_xml_serialization.get() && !info.isDotNet()) ? vseSession.createObjectMessage(vframe) : vseSession.createTextMessage(vframe.toXML());
                                    reply.setStringProperty("Source", String.valueOf(new AgentInfo2().getGuid()) + " - " + new AgentInfo2().getPid());
                                    reply.setStringProperty("VSECallback", callback.getClass().getName());
                                    // VSETiming is the callback time alone; with start 100 and
                                    // end1 135 it is 35 ms, and the send time is logged
                                    // separately.
                                    reply.setLongProperty("VSETiming", end1 - start);
                                    vseProducer.send(replyDest, reply);
                                    final long end2 = System.currentTimeMillis();
                                    if (JMSConsoleClient.s_vseLogger.isDevEnabled()) {
                                        JMSConsoleClient.s_vseLogger.dev("Replied with VSE frame: \r\n" + vframe);
                                    }
                                    else {
                                        JMSConsoleClient.s_vseLogger.debug("Replied with VSE frame [" + vframe.getFrameId() + "] " + vframe.getClassName() + "." + vframe.getMethod() + " in " + (end1 - start) + "ms + " + (end2 - end1) + "ms");
                                    }
                                }
                                finally {
                                    vseProducer.close();
                                }
                            }
                            catch (InvalidDestinationException e) {
                                // An invalid destination means the agent's temporary reply topic
                                // is gone, so the late reply is logged as timed out rather than
                                // sent.
                                Log.getLogger().error("VSE Frame " + frame.toShortString() + " could not be sent back to the agent because it timed out waiting for it after " + (System.currentTimeMillis() - start) + "ms. Please consult the VSE logs to understand why.", new InvalidDestinationException(e.getMessage()));
                            }
                            catch (Exception e) {
                                Log.getLogger().error("onMessage", e);
                            }
                        }
                    });
                    return;
                }
                // Without a pool the callback runs on the JMS delivery thread and the reply uses
                // the shared VSE session and producer.
                final VSEFrame vframe = callback.onFramePlayback(frame);
                final long end1 = System.currentTimeMillis();
                if (vframe == null) {
                    throw new VSEException(String.valueOf(callback) + " replied with a null frame for " + frame);
                }
                if (!frame.getFrameId().equals(vframe.getFrameId())) {
                    throw new VSEException("VSE request/response mix-up: received " + frame.toShortString() + " (" + frame.getFrameId() + ") but sent " + vframe.toShortString() + " (" + vframe.getFrameId() + ")");
                }
                final Message reply = (!Rules.jms_xml_serialization.get() && !info.isDotNet()) ? JMSConsoleClient.s_vseSession.createObjectMessage(vframe) : JMSConsoleClient.s_vseSession.createTextMessage(vframe.toXML());
                reply.setStringProperty("Source", String.valueOf(new AgentInfo2().getGuid()) + " - " + new AgentInfo2().getPid());
                reply.setStringProperty("VSECallback", callback.getClass().getName());
                reply.setLongProperty("VSETiming", end1 - start);
                try {
                    JMSConsoleClient.s_vseProducer.send(replyDest, reply);
                    final long end2 = System.currentTimeMillis();
                    if (JMSConsoleClient.s_vseLogger.isDevEnabled()) {
                        JMSConsoleClient.s_vseLogger.dev("Replied with VSE frame: \r\n" + vframe);
                    }
                    else {
                        JMSConsoleClient.s_vseLogger.debug("Replied with VSE frame [" + vframe.getFrameId() + "] " + vframe.getClassName() + "." + vframe.getMethod() + " in " + (end1 - start) + "ms + " + (end2 - end1) + "ms");
                    }
                }
                catch (InvalidDestinationException e) {
                    Log.getLogger().error("VSE Frame " + frame.toShortString() + " could not be sent back to the agent because it timed out waiting for it after " + (System.currentTimeMillis() - start) + "ms. Please consult the VSE logs to understand why.", new InvalidDestinationException(e.getMessage()));
                }
            }
            else {
                // Processes that are neither VSE nor Dev refuse to answer playback requests.
                JMSConsoleClient.s_vseLogger.warn("Non VSE or Dev process attempting to reply as VSE: " + JMSConsoleClient.s_thisAgent);
            }
        }
        catch (Exception e) {
            Log.getLogger().error("onMessage", e);
        }
    }

    /**
     * Handles any JMS failure by closing and nulling the shared connection under the lock and
     * stamping the drop time, so the next initConnection waits out the pause and then rebuilds
     * everything.
     */
    private static void onJMSException(final JMSException jex) {
        ++JMSConsoleClient.s_exCount;
        synchronized (JMSConsoleClient.s_connectionLock) {
            try {
                JMSConsoleClient.s_consoleConnection.close();
            }
            catch (Exception ex) {}
            JMSConsoleClient.s_consoleConnection = null;
            JMSConsoleClient.s_dropTime = System.currentTimeMillis();
        }
        // Outside debug logging, every third failure logs at error with the stack trace and the
        // others at warn: counts 2, 5 and 8 give errors, counts 1, 3 and 4 warnings.
        if (JMSConsoleClient.s_consoleClientLogger.isDebugEnabled() || (JMSConsoleClient.s_exCount % 3) == 2) {
            JMSConsoleClient.s_consoleClientLogger.error("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped...", jex);
        }
        else {
            JMSConsoleClient.s_consoleClientLogger.warn("Connection to Agent broker at " + JMSConnectionConstants.getBrokerConnection() + " was dropped... (" + jex + ")");
        }
    }

    /**
     * Asks the broker for its network sink by script and adjusts the URL for use from this
     * console.
     */
    public static Sink getNetworkSink() throws JMSInvocationException {
        final JMSMethodInvocation mi = new JMSMethodInvocation("return PersistManager.getNetworkSink();");
        final Sink sink = (Sink)invoke(mi);
        if (sink != null) {
            sink.setUrl(JMSConsoleClient.s_ipV4Pattern.matcher(sink.getUrl()).replaceAll(JMSConnectionConstants.getBrokerHost()));
        }
        return sink;
    }

    public static Interpreter getInterpreter() {
        return JMSConsoleClient.s_interpreter;
    }

    /**
     * Returns null until the first successful connect; the producer is replaced on each reconnect,
     * so callers should fetch it again after a drop.
     */
    public static MessageProducer getMainframeProducer() {
        return JMSConsoleClient.s_mainframeProducer;
    }

    public static Session getMainframeSession() {
        return JMSConsoleClient.s_mainframeSession;
    }

    /**
     * Merges tokens from the cache file into the shared token map; existing entries with other
     * keys are kept and keys in the file overwrite them.
     */
    public static void loadTokens() {
        try {
            // Creating an empty file first means a missing cache loads as no tokens instead of
            // failing.
            if (!JMSConsoleClient.s_tokensCache.exists()) {
                JMSConsoleClient.s_tokensCache.createNewFile();
            }
            final FileInputStream fis = new FileInputStream(JMSConsoleClient.s_tokensCache);
            try {
                final Properties props = new Properties();
                props.load(fis);
                AgentInfo2.getTokenMap().putAll(props);
            }
            finally {
                fis.close();
            }
        }
        catch (IOException e) {
            JMSConsoleClient.s_consoleClientLogger.error("saveTokens", e);
        }
    }

    /**
     * Writes the whole token map over the cache file, replacing what was there; I/O errors are
     * logged and otherwise ignored.
     */
    public static void saveTokens() {
        try {
            final Properties props = new Properties();
            props.putAll(AgentInfo2.getTokenMap());
            final FileOutputStream fos = new FileOutputStream(JMSConsoleClient.s_tokensCache);
            try {
                props.store(fos, null);
            }
            finally {
                fos.close();
            }
        }
        catch (IOException ioe) {
            JMSConsoleClient.s_consoleClientLogger.error("saveTokens", ioe);
        }
    }
}
