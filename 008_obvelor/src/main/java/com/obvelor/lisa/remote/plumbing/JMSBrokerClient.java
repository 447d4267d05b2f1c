/*
 * Embeds a message broker in the current JVM and acts as that process's client on it, routing
 * everything agents publish to the local topology, assembly and statistics code and running remote
 * invocations. The static initializer creates the broker and a BeanShell interpreter at class
 * load, then clears the token with AgentSM.setToken(null). startDispatcher() must run before any
 * send or invoke method, because it starts the broker and creates every shared session and
 * producer those methods use. All listeners hand their messages to the one private onMessage(),
 * which turns the payload into an object and dispatches on its type. invoke() and the invocation
 * branch of onMessage() share the API session and producer, so every use of them is synchronized
 * on s_apiSession.
 */
package com.obvelor.lisa.remote.plumbing;

import bsh.Capabilities;
import bsh.EvalError;
import bsh.Interpreter;

import com.obvelor.activemq.ActiveMQConnectionFactory;
import com.obvelor.activemq.broker.SslBrokerService;
import com.obvelor.activemq.broker.region.Queue;
import com.obvelor.activemq.command.ActiveMQObjectMessage;
import com.obvelor.activemq.network.DiscoveryNetworkConnector;
import com.obvelor.activemq.transport.discovery.DiscoveryAgent;
import com.obvelor.activemq.transport.discovery.DiscoveryAgentFactory;
import com.obvelor.activemq.usage.MemoryUsage;
import com.obvelor.jms.Connection;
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
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.AgentVersion;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.capture.TicketsBuffer;
import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.capture.UIFrameAssembler;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.mainframe.MainframeBridge;
import com.obvelor.lisa.remote.plumbing.assembly.TransactionAssembler;
import com.obvelor.lisa.remote.stats.InternalStatsFrame;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.stats.TransactionStats;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides the broker api presence within the broker process.
 */
public class JMSBrokerClient {
    public static final String copyrightNotice = "Copyright 2012-2013 Example Corp.  All rights reserved";

    // loggers
    private static final Log s_transactionLogger = Log.getLogger(TransactionFrame.class.getName());
    /**
     * Each area logs through a logger named after a related class, so dev-level output for
     * connections, invocations, notifications, stats or transactions can be enabled separately
     * from the default logger.
     */
    private static final Log s_connectionLogger = Log.getLogger(AgentConnection.class.getName());
    private static final Log s_invocationLogger = Log.getLogger(JMSMethodInvocation.class.getName());
    private static final Log s_notificationLogger = Log.getLogger(Notification.class.getName());
    private static final Log s_statsLogger = Log.getLogger(StatsFrame.class.getName());

    // the embedded broker
    private static SslBrokerService s_broker;
    /**
     * Owns every session created in startDispatcher(); it stays stopped until the end of that
     * method, and closing it in stopDispatcher() ends all consumers and producers at once.
     */
    private static Connection s_dispatcherConnection;
    /**
     * Set only after the dispatcher connection has started and cleared before it closes, so
     * isDispatching() is false whenever the sessions below may be unusable.
     */
    private static boolean s_dispatching;

    /** BSH interpreter */
    private static final Interpreter s_interpreter;

    // full transaction producer
    private static Session s_txfSession;
    /**
     * Publishes assembled, complete transaction frames; only sendFullTransaction() uses this
     * session and producer.
     */
    private static MessageProducer s_txfProducer;

    // incomplete transaction producer
    private static Session s_txiSession;
    /**
     * Publishes incomplete transaction frames; only sendIncompleteTransaction() uses this session
     * and producer.
     */
    private static MessageProducer s_txiProducer;

    // invocation service consumer/producer
    private static Session s_apiSession;
    /**
     * Anonymous producer, so each send names its destination: the agent API topic for requests
     * from invoke(), or a message's reply-to topic for answers sent from onMessage().
     */
    private static MessageProducer s_apiProducer;
    /**
     * Topic that invoke() addresses requests to; agents are expected to pick out their own
     * requests by the AgentId and AgentPID properties set on each message.
     */
    private static Destination s_apiDestination;

    // notification producer
    private static Session s_nSession;
    /**
     * Publishes Notification contents as map messages from sendNotification().
     */
    private static MessageProducer s_nProducer;

    static {
        // check broker storage directory
        String brokerStore = Rules.broker_store.get();
        // An empty broker_store rule leaves the store directory unset, so startBroker() falls back
        // to user.dir. A non-empty path is used only if it exists and is writable; otherwise only
        // a warning is logged and the same fallback applies.
        if (brokerStore.length() > 0) {
            if (new File(brokerStore).exists() && new File(brokerStore).canWrite()) {
                System.setProperty("activemq.store.dir", brokerStore);
            } else {
                Log.getLogger().warn(
                    brokerStore + " is not a valid or writeable directory...reverting to "
                        + System.getProperty("user.dir"));
            }
        }
        // The broker is only created and named here; it is configured and started later in
        // startBroker(), so loading the class opens no ports.
        s_broker = new SslBrokerService();
        s_broker.setBrokerName("lisa.pathfinder.broker");

        // setup our interpreter
        s_interpreter = new Interpreter();
        // The package imports let scripts in JMSMethodInvocation objects, run later in
        // onMessage(), refer to these classes by simple name. Each failure is only logged, so
        // class loading goes on with an interpreter that may lack some imports.
        try {
            s_interpreter.eval("import com.obvelor.lisa.remote.*;");
            s_interpreter.eval("import com.obvelor.lisa.remote.client.*;");
            s_interpreter.eval("import com.obvelor.lisa.remote.capture.*;");
            s_interpreter.eval("import com.obvelor.lisa.remote.instrument.*;");
            s_interpreter.eval("import com.obvelor.lisa.remote.instrument.rules.*;");
            s_interpreter.eval("import com.obvelor.lisa.remote.persist.*;");
            s_interpreter.eval("import com.obvelor.lisa.remote.plumbing.*;");
            s_interpreter.eval("import com.obvelor.lisa.remote.plumbing.assembly.*;");
            s_interpreter.eval("import com.obvelor.lisa.remote.transactions.*;");
            s_interpreter.eval("import com.obvelor.lisa.remote.utils.*;");
            // Lets interpreted scripts reach non-public members of Java classes; if the capability
            // is unavailable the error is logged and scripts keep normal access rules.
            Capabilities.setAccessibility(true);
        } catch (EvalError ee) {
            Log.getLogger().error("JMSBrokerClient Interpeter Initialization", ee);
        } catch (Capabilities.Unavailable ue) {
            Log.getLogger().error("JMSBrokerClient Interpeter Initialization", ue);
        }
        // reset token
        AgentSM.setToken(null);
    }

    /**
     * Starts the broker
     * 
     * @throws Exception on start failure
     */
    public static synchronized void startBroker() throws Exception {

        // only run a broker if not in an JVM that is a standalone agent
        if (JMSConnectionConstants.isAgentProcess()) {
            // In a standalone agent JVM this returns before marking the process as the broker, so
            // none of the setup below takes place there.
            Log.getLogger().info("Broker will not be started in agent process...");
            return;
        }

        // mark this JVM as the broker process
        AgentInfo2.setInBrokerProcess();

        // A second call after a successful start changes nothing, and since the method is
        // synchronized two threads cannot configure the broker at the same time.
        if (!s_broker.isStarted()) {

            // don't persist events to disk if not using async reporting
            boolean reportsUsingAsync = Boolean.getBoolean("lisa.reporting.useAsync");
            // Boolean.getBoolean is true only when the system property equals "true" ignoring
            // case, so persistence stays on just when async reporting is switched on explicitly.
            if (!reportsUsingAsync) {
                s_broker.setPersistent(false);
            }

            // jmx?
            s_broker.setUseJmx(Boolean.getBoolean("lisa.amq.useJmx"));

            // don't allow sending to the broker if memory is full
            s_broker.getSystemUsage().setSendFailIfNoSpace(true);

            // add feedback on when broker memory is full
            s_broker.getSystemUsage().setMemoryUsage(new MemoryUsage() {
                // With setSendFailIfNoSpace(true) above, a full memory store would make sends
                // fail; this override first purges every queue and reports full only when the
                // purge fails, so senders see failures only if purging throws.
                @Override
                public boolean isFull() {
                    if (super.isFull()) {
                        Log.getLogger().warn("Max broker memory usage (" + getLimit() + ") exceeded. Purging queues...");
                        // For example, when usage passes the limit set below and purge() returns
                        // true, isFull() returns false and the pending send goes ahead against the
                        // now emptied queues.
                        return !JMSBrokerClient.purge();
                    } else {
                        return false;
                    }
                }
            });

            // adjust broker max memory usage
            s_broker.getSystemUsage().getMemoryUsage().setLimit(Rules.max_broker_memory.get());

            // add connectors
            if (JMSConnectionConstants.isBrokerSSL()) {
                // The SSL connector takes its key and trust managers from AgentSM, so the security
                // setup must already be loaded when the broker starts in SSL mode.
                s_broker.addSslConnector(JMSConnectionConstants.getBrokerConnection(), AgentSM.getKeyManagers(),
                    AgentSM.getTrustManagers(), new SecureRandom());
            } else {
                s_broker.addConnector(JMSConnectionConstants.getBrokerConnection());
            }

            // add the transport for inprocess access
            s_broker.addConnector(JMSConnectionConstants.getLocalConnection());

            // add federated broker support or plain discovery
            try {
                // Both branches advertise the non-loopback broker address over multicast so other
                // processes can find this broker. The federated case also adds a network connector
                // that links to brokers it discovers, while the plain case runs a discovery agent
                // that only advertises. Any failure here is logged and startup continues without
                // auto-detection.
                if (Rules.federated_brokers.get()) {
                    DiscoveryNetworkConnector nc = (DiscoveryNetworkConnector) s_broker
                        .addNetworkConnector("multicast://default");
                    nc.getDiscoveryAgent().registerService(JMSConnectionConstants.getNonLoopbackBrokerConnection());
                } else {
                    DiscoveryAgent discovery = DiscoveryAgentFactory.createDiscoveryAgent(new URI("multicast://default"));
                    discovery.registerService(JMSConnectionConstants.getNonLoopbackBrokerConnection());
                    discovery.start();
                }
            } catch (Exception e) {
                Log.getLogger().warn(
                    "Error setting up discovery mechanism, broker auto detection will not be available: " + e);
            }

            // use the environment override or current local
            s_broker.setDataDirectory(System.getProperty("activemq.store.dir", System.getProperty("user.dir")));

            // startup the broker
            s_broker.start();

            // Marks the process as the broker only after start() returned without throwing, so a
            // failed start leaves the flag unset.
            JMSConnectionConstants.setBrokerProcess();

            // log we started
            Log.getLogger().info("Started Broker " + JMSConnectionConstants.getBrokerConnection());
            // The same property lookup as setDataDirectory above, so the logged path is the
            // directory the broker actually uses.
            Log.getLogger().info(
                "Persistence Directory is "
                    + System.getProperty("activemq.store.dir", System.getProperty("user.dir")));
            Log.getLogger().info("Version: " + AgentVersion.getAgentVersion());

            // print out rules current settings
            Rules.logMe();

            // warm up assembly
            TransactionAssembler.getRunningTransCount();
        }
    }

    /**
     * Stops the broker
     * 
     * @throws Exception on stop failure
     */
    public static synchronized void stopBroker() throws Exception {
        // Only stops the broker; the dispatcher connection and its sessions are left as they are,
        // and stopDispatcher() is a separate call.
        if (s_broker.isStarted()) {
            s_broker.stop();
            Log.getLogger().info("Stopped Broker " + JMSConnectionConstants.getBrokerConnection());
        }
    }

    /**
     * Purges broker of entries
     * 
     * @return true if purge succeeded
     */
    @SuppressWarnings("unchecked")
    public static boolean purge() {

        // Any exception makes the method return false, even if some queues were already purged by
        // then; the memory override above then reports the store as full.
        try {
            // for all current destinations and...if it's a queue...purge it
            for (Iterator i = s_broker.getBroker().getDestinationMap().values().iterator(); i.hasNext();) {
                // Only queues that hold at least one message are purged; topics and empty queues
                // are skipped. browse() is called again inside the log statement only when info
                // logging is on.
                com.obvelor.activemq.broker.region.Destination dest = (com.obvelor.activemq.broker.region.Destination) i
                    .next();
                if ((dest instanceof Queue) && (dest.browse().length > 0)) {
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

        // Also returned when there are no destinations, or none needs purging.
        return true;
    }

    /**
     * Starts the dispatcher
     * 
     * @throws Exception on start failure
     */
    public static synchronized void startDispatcher() throws Exception {

        // start the broker
        startBroker();

        // The in-process local connector added in startBroker() is the transport here, so the
        // dispatcher's traffic does not go through the external SSL or plain connector.
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(JMSConnectionConstants.getLocalConnection());
        // A negative timeout turns off the client's warning about a connection that is not started
        // yet; this connection stays unstarted while all the sessions below are set up.
        cf.setWarnAboutUnstartedConnectionTimeout(-1);
        // Async sends return without waiting for the broker to confirm each message, which speeds
        // the transaction and notification producers but means a broker-side failure does not come
        // back as an exception from send().
        cf.setUseAsyncSend(true);
        // Limits the packages from which ObjectMessage payloads may be deserialized; getObject()
        // in onMessage() and invoke() depends on every payload class falling inside this list.
        cf.setTrustedPackages(JMSConnectionConstants.TRUSTED_PACKAGES);
        // The topic prefetch from the rules caps how many topic messages the broker pushes to each
        // consumer before they are consumed.
        cf.getPrefetchPolicy().setTopicPrefetch(Rules.jms_topic_prefetch.get());
        // Each consumer below gets its own session, because a JMS session is meant for use by one
        // thread at a time. Messages start arriving only after start() at the end of this method,
        // once every listener is in place.
        s_dispatcherConnection = cf.createConnection();

        // monitor any agents who are online or currently disconnecting
        Session aSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Agent info and port-usage topics both go to onMessage(); it tells them apart by payload
        // type or, for map messages, by the Type field.
        Destination adestination = aSession.createTopic("lisa.agent.info");
        MessageConsumer aConsumer = aSession.createConsumer(adestination);
        aConsumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                JMSBrokerClient.onMessage(m);
            }
        });

        // monitor any port usage
        Session pSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination pDestination = pSession.createTopic("lisa.agent.port");
        MessageConsumer pConsumer = pSession.createConsumer(pDestination);
        pConsumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                JMSBrokerClient.onMessage(m);
            }
        });

        // monitor any transactions
        Session txpSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Partial transactions, UI recording events and stats all go through the same onMessage(),
        // which sends each to its own assembler or to the topology.
        Destination txpdestination = txpSession.createQueue("lisa.tx.partial");
        MessageConsumer txConsumer = txpSession.createConsumer(txpdestination);
        txConsumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                JMSBrokerClient.onMessage(m);
            }
        });

        // monitor any recording events
        Session uiSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination uidestination = uiSession.createQueue("lisa.ui.rec");
        MessageConsumer uiConsumer = uiSession.createConsumer(uidestination);
        uiConsumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                JMSBrokerClient.onMessage(m);
            }
        });

        // monitor any stats posted
        Session sxpSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination sxpDestination = sxpSession.createTopic("lisa.stats");
        MessageConsumer sxConsumer = sxpSession.createConsumer(sxpDestination);
        sxConsumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                JMSBrokerClient.onMessage(m);
            }
        });

        // monitor API invocations
        s_apiSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // This session also handles outgoing calls made in invoke(), so it is shared with caller
        // threads and guarded by synchronized blocks there and in onMessage().
        Destination apiDestination = s_apiSession.createTopic("lisa.broker.api");
        MessageConsumer apiConsumer = s_apiSession.createConsumer(apiDestination);
        apiConsumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                JMSBrokerClient.onMessage(m);
            }
        });

        // location for returning RPC
        s_apiProducer = s_apiSession.createProducer(null); // producers are anonymous
        // Requests and replies are sent non-persistent, so they are not written to the broker
        // store and are lost if the broker stops first.
        s_apiProducer.setDeliveryMode(com.obvelor.jms.DeliveryMode.NON_PERSISTENT);
        s_apiDestination = s_apiSession.createTopic("lisa.agent.api");

        // transactional full
        s_txfSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The transaction producers are non-persistent as well, keeping frames that are published
        // only once off the store.
        Destination txfDestination = s_txfSession.createTopic("lisa.tx.full");
        s_txfProducer = s_txfSession.createProducer(txfDestination);
        s_txfProducer.setDeliveryMode(com.obvelor.jms.DeliveryMode.NON_PERSISTENT);

        // transactional incomplete
        s_txiSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination txiDestination = s_txiSession.createTopic("lisa.tx.incomplete");
        s_txiProducer = s_txiSession.createProducer(txiDestination);
        s_txiProducer.setDeliveryMode(com.obvelor.jms.DeliveryMode.NON_PERSISTENT);

        // notification
        s_nSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination nDestination = s_nSession.createTopic("lisa.notification");
        // No delivery mode is set on this producer, so notifications keep the JMS default of
        // persistent delivery, unlike the transaction producers.
        s_nProducer = s_nSession.createProducer(nDestination);

        // monitor VSE invocations
        Session vseSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // VSE frames arrive here; onMessage() can decode them from XML, but no branch of its type
        // dispatch handles a VSEFrame payload.
        Destination vseDestination = vseSession.createTopic("lisa.vse");
        MessageConsumer vseConsumer = vseSession.createConsumer(vseDestination);
        vseConsumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                JMSBrokerClient.onMessage(m);
            }
        });

        // Mainframe bridge
        if (System.getProperty("lisa.mainframe.bridge.enabled", "false").equalsIgnoreCase("true")) { //$NON-NLS-1$ //$NON-NLS-2$
            // The mainframe bridge gets its own session from the same connection when the system
            // property is "true" in any case. After this the connection starts, the dispatching
            // flag is set, the broker URL is pointed at the local connector, console client
            // resources are set up and frame statistics are recomputed, in that order.
            Session s_mainframeSession = s_dispatcherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MainframeBridge.initMainframeBridge(s_mainframeSession);
        }

        // actually startup
        s_dispatcherConnection.start();

        // set dispatching
        s_dispatching = true;

        // tell the broker connection its local
        JMSConnectionConstants.setBrokerConnection(JMSConnectionConstants.getLocalConnection());

        // initialize any connection specific resources
        JMSConsoleClient.initConnection();

        // recompute all stats
        TransactionStats.recomputeFrameStatistics();
    }

    /**
     * Stops the internal dispatcher
     * 
     * @throws Exception on shutdown failure
     */
    public static void stopDispatcher() throws Exception {
        // Clearing the flag first means isDispatching() already returns false while the connection
        // and every session on it are being closed. The broker itself keeps running.
        s_dispatching = false;
        s_dispatcherConnection.close();
    }

    /**
     * @return true if the dispatcher is currently processing messages
     */
    public static boolean isDispatching() {
        // Reflects only the flag set by startDispatcher() and cleared by stopDispatcher().
        return s_dispatching;
    }

    /**
     * Sends a full transaction frame onto the bus
     * 
     * @param root
     * @throws JMSException on delivery failure
     */
    public static void sendFullTransaction(TransactionFrame root) throws JMSException {
        // The full debug dump is built only when dev logging is on; otherwise a one-line summary
        // with the frame id goes to the default logger at debug level.
        if (s_transactionLogger.isDevEnabled()) {
            s_transactionLogger.dev("Broker: sending full transaction: \r\n" + root.toDebugString());
        } else {
            Log.getLogger().debug("Broker: sending full transaction: " + root.toString() + " [" + root.getFrameId()
                + "]");
        }
        Message m = null;
        // The rule decides the wire format: XML text, which onMessage() recognizes by its "<tf"
        // prefix, or a Java-serialized object.
        if (Rules.jms_xml_serialization.get()) {
            m = s_txfSession.createTextMessage(root.toXML());
        } else {
            m = s_txfSession.createObjectMessage(root);
        }
        m.setBooleanProperty("A.M", true);
        // Asynchronous frames are tagged with their local IP and all others with their remote IP,
        // so the IP property depends on the frame's direction.
        m.setStringProperty("IP", root.isAsynchronous() ? root.getLocalIP() : root.getRemoteIP());
        // Requires startDispatcher() to have run first; before that s_txfProducer is unset.
        s_txfProducer.send(m);
    }

    /**
     * Sends a incomplete transaction frame onto the bus
     * 
     * @param root
     * @throws JMSException on delivery failure
     */
    public static void sendIncompleteTransaction(TransactionFrame root) throws JMSException {
        // Mirrors sendFullTransaction() in every step but uses the incomplete-transaction session
        // and topic.
        if (s_transactionLogger.isDevEnabled()) {
            s_transactionLogger.dev("Broker: sending incomplete transaction: \r\n" + root.toDebugString());
        } else {
            Log.getLogger().debug("Broker: sending incomplete transaction: " + root.toString() + " ["
                + root.getFrameId() + "]");
        }
        Message m = null;
        if (Rules.jms_xml_serialization.get()) {
            m = s_txiSession.createTextMessage(root.toXML());
        } else {
            m = s_txiSession.createObjectMessage(root);
        }
        m.setBooleanProperty("A.M", true);
        m.setStringProperty("IP", root.isAsynchronous() ? root.getLocalIP() : root.getRemoteIP());
        // Like the full-transaction path, this needs the dispatcher to be started so the producer
        // exists.
        s_txiProducer.send(m);
    }

    /**
     * Sends a notification on the bus
     * 
     * @param notification
     * @throws JMSException
     */
    public static void sendNotification(Notification notification) throws JMSException {
        // Only dev-level logging is done here; there is no summary line at debug level as in the
        // transaction senders.
        if (s_notificationLogger.isDevEnabled()) {
            s_notificationLogger.dev("Broker: sending notification: \r\n" + notification.toString());
        }
        // send the notification
        MapMessage message = s_nSession.createMapMessage();
        // Each Notification getter goes into its own typed map entry, so a receiver reads them
        // back by these key names without deserializing any class.
        message.setInt("NOTIFICATION_TYPE", notification.getType());
        message.setLong("NOTIFICATION_SOURCE", notification.getSource());
        message.setLong("NOTIFICATION_PID", notification.getPid());
        message.setLong("NOTIFICATION_TIME", notification.getTime());
        message.setString("NOTIFICATION_SHORT", notification.getShort());
        message.setString("NOTIFICATION_LONG", notification.getLong());
        message.setBooleanProperty("A.M", true);
        s_nProducer.send(message);
    }

    /**
     * Executes invocation on specified agent
     * 
     * @param info agent information
     * @param jmi the invocation
     * 
     * @return the response from the invocation
     * 
     * @throws JMSInvocationException on invocation failure or invocation exception at remote node or timeout to get
     *         response
     */
    public static Object invoke(IAgentInfo info, JMSMethodInvocation jmi) throws JMSInvocationException {
        // The outer try turns any JMSException into a JMSInvocationException, and its finally
        // always clears the token, whatever path the call takes.
        try {
            // decrypt the token for this invocation; it is cleared again when done
            try {
                // If the agent's token cannot be decrypted, the error is logged and the request
                // goes out without a token; the receiving side decides whether to run it, as
                // onMessage() does through AgentSM.isTokenValid and isTokenLess.
                jmi.setToken(AgentSM.decryptSymmetric(info.getToken()));
            } catch (Exception e1) {
                Log.getLogger().error("Unable to decrypt token. Invoking without security enabled.");
            }

            // Stay null for fire-and-forget calls; the reply-side finally below is reached only
            // when expectsAnswer is true, when both are set.
            TemporaryTopic apiReceive = null;
            MessageConsumer apiConsumer = null;
            boolean expectsAnswer = jmi.expectsAnswer();

            // send it
            synchronized (s_apiSession) {
                // Creating the message, the temporary reply topic and its consumer, and sending
                // all happen under the session lock, because the same session is used by the
                // dispatcher thread in onMessage() and by other callers.
                Message m = s_apiSession.createObjectMessage(jmi);
                m.setBooleanProperty("A.M", true);
                m.setLongProperty("AgentId", info.getGuid());
                m.setIntProperty("AgentPID", info.getPid());
                if (expectsAnswer) {
                    // A temporary topic is made per call, so each caller receives only the reply
                    // to its own request and no correlation id is needed.
                    apiReceive = s_apiSession.createTemporaryTopic();
                    apiConsumer = s_apiSession.createConsumer(apiReceive);
                    m.setJMSReplyTo(apiReceive);
                }
                s_apiProducer.send(s_apiDestination, m);
            }

            // ever want an answer?
            if (expectsAnswer) {
                try {
                    // Waiting happens outside the session lock, so other calls can send while this
                    // one blocks for up to the invocation's timeout in milliseconds.
                    Message reply = apiConsumer.receive(jmi.getTimeout());
                    // A null reply means nothing arrived within the timeout; with a timeout of
                    // 5000 the message reads "could not be reached after 5000 ms".
                    if (reply == null) {
                        // very likely timeout
                        throw new JMSInvocationException("Agent " + info.getGuid() + " could not be reached after "
                            + jmi.getTimeout() + " ms to execute '" + jmi + "'");
                    }
                    // A reply that is not an object message, or whose object is not a
                    // JMSMethodInvocation, skips this block and the call returns null.
                    if (reply instanceof ObjectMessage) {
                        ObjectMessage om = (ObjectMessage) reply;
                        Object o = om.getObject();
                        if (o instanceof JMSMethodInvocation) {
                            JMSMethodInvocation mir = (JMSMethodInvocation) o;

                            // get return value and throw exceptions back to caller if they occurred
                            Object ret = mir.getReturn();

                            // The Source property is read from the reply only for the dev log line
                            // below.
                            String source = reply.getStringProperty("Source");
                            s_invocationLogger.dev("Invoked " + mir + " from " + source);

                            // A JMSInvocationException stored as the return value, such as the
                            // security error onMessage() sends back on a bad token, is thrown to
                            // the caller instead of being returned.
                            if (ret instanceof JMSInvocationException) {
                                throw (JMSInvocationException) ret;
                            }
                            return ret;
                        }
                    }
                } finally {
                    // The reply consumer and temporary topic are removed after every answered
                    // call, whether it returned, threw or timed out, so they do not pile up on the
                    // broker; a failure while closing them is ignored.
                    try {
                        synchronized (s_apiSession) {
                            apiConsumer.close();
                            apiReceive.delete();
                        }
                    } catch (JMSException e) {
                        // ignore
                    }
                }
            }

            // no usable answer, return null
            return null;
        } catch (JMSException e) {
            // Wraps JMS failures from creating, sending or receiving messages so callers handle
            // only JMSInvocationException.
            throw new JMSInvocationException(e);
        } finally {
            // Clears the token on the invocation object so it no longer holds the decrypted value
            // once the call is over.
            jmi.setToken((String) null);
        }
    }

    /**
     * The internal consumer for all JMS destinations
     * 
     * @param m the message from the broker
     */
    private static void onMessage(Message m) {
        // Stays null for map messages and for text messages with an unknown XML prefix, so those
        // skip the type dispatch below; map messages are handled further down.
        Object payload = null;
        try {
            if (m instanceof ObjectMessage) {
                ObjectMessage om = (ObjectMessage) m;
                payload = om.getObject();
            } else if (m instanceof TextMessage) {
                TextMessage tm = (TextMessage) m;
                String xml = tm.getText();
                // The XML root prefix picks the class to parse into; for example text starting
                // with "<stf" becomes a StatsFrame, and text matching none of these prefixes is
                // ignored.
                if (xml.startsWith("<tf")) {
                    payload = new TransactionFrame(true).fromXML(xml);
                } else if (xml.startsWith("<stf")) {
                    payload = new StatsFrame().fromXML(xml);
                } else if (xml.startsWith("<ti")) {
                    payload = new Ticket().fromXML(xml);
                } else if (xml.startsWith("<ai")) {
                    payload = new AgentInfo2().fromXML(xml);
                } else if (xml.startsWith("<jmi")) {
                    payload = new JMSMethodInvocation((String) null).fromXML(xml);
                } else if (xml.startsWith("<vf")) {
                    payload = new VSEFrame().fromXML(xml);
                } else if (xml.startsWith("<uif")) {
                    payload = new UIFrame().fromXML(xml);
                }
            }
            // Exactly one branch runs for each payload, chosen by the first type in this chain
            // that matches.
            if (payload instanceof TransactionFrame) {
                TransactionFrame frame = (TransactionFrame) payload;
                if (s_transactionLogger.isDevEnabled()) {
                    s_transactionLogger.dev("Broker: received partial transaction: \r\n" + frame.toDebugString());
                } else {
                    Log.getLogger().debug(
                        "Broker: received partial transaction: " + frame.toString() + " [" + frame.getFrameId() + "]");
                }
                // Records the message's transport size on the frame before assembly; XML frames
                // sent as text messages keep their default size.
                if (m instanceof ActiveMQObjectMessage) {
                    ActiveMQObjectMessage amqMessage = (ActiveMQObjectMessage) m;
                    frame.setSize(amqMessage.getSize());
                }
                // A partial transaction is only passed to TransactionAssembler here, and the
                // assembled result is published by the send methods above.
                TransactionAssembler.addPartialTransaction(frame);
            } else if (payload instanceof UIFrame) {
                Log.getLogger().dev("Received ui frame " + payload);
                UIFrameAssembler.addUIFrame((UIFrame) payload);
            } else if (payload instanceof StatsFrame) {
                s_statsLogger.dev("Received statistics " + payload);
                // The true argument is passed on to AgentTopology.addStats unchanged.
                AgentTopology.addStats((StatsFrame) payload, true);
                m.setJMSExpiration(System.currentTimeMillis()); // expire the message
            } else if (payload instanceof InternalStatsFrame) {
                s_statsLogger.dev("Received internal statistics " + payload);
                AgentTopology.addInternalStats((InternalStatsFrame) payload);
            } else if (payload instanceof Ticket) {
                Log.getLogger().debug("Received ticket " + payload);
                TicketsBuffer.addTicket((Ticket) payload);
            } else if (payload instanceof IAgentInfo) {
                IAgentInfo info = (IAgentInfo) payload;
                // When the sender added a ClientId property, the topology maps that client id to
                // the agent; onExternalMessageThresholdExceeded() later looks agents up by this id
                // through getClientInfo.
                String clientId = m.getStringProperty("ClientId");
                if (clientId != null) {
                    AgentTopology.updateClientIds(clientId, info);
                }
                AgentTopology.updateAgents((IAgentInfo) payload);
                m.setJMSExpiration(System.currentTimeMillis()); // expire the message
            } else if (payload instanceof JMSMethodInvocation) {
                JMSMethodInvocation mi = (JMSMethodInvocation) payload;
                // Runs only if the token checks out or AgentSM.isTokenLess() accepts this
                // invocation without one; otherwise a warning is logged and, when the sender set a
                // reply-to topic, an error reply is sent back.
                String source = m.getStringProperty("Source");

                // check the authentication token
                if (!AgentSM.isTokenValid(mi.getToken()) && !AgentSM.isTokenLess(mi)) {
                    s_invocationLogger.warn("Password token was missing or incorrect for " + mi + " - source: "
                        + source);

                    // send error back to sender
                    if (m.getJMSReplyTo() != null) {
                        // The invoke() side rethrows this stored exception, so the remote caller
                        // gets a SecurityException wrapped in JMSInvocationException instead of
                        // waiting for its timeout.
                        mi.setReturn(new JMSInvocationException(new SecurityException(
                            "Password token was missing or incorrect for " + mi)));
                        synchronized (s_apiSession) {
                            Message reply = s_apiSession.createObjectMessage(mi);
                            s_apiProducer.send(m.getJMSReplyTo(), reply);
                        }
                    }
                    // Returning here skips the interpreter, so a rejected invocation never runs.
                    return;
                }

                // run the invocation
                synchronized (s_interpreter) {
                    // All invocations share one interpreter and are serialized on it, so script
                    // state persists between calls and a slow script holds up the next one.
                    mi.invoke(s_interpreter);
                }

                // log it
                if (s_invocationLogger.isDevEnabled()) {
                    s_invocationLogger.dev("Invoked " + mi.toDebugString() + " from " + source);
                } else if (s_invocationLogger.isDebugEnabled()) {
                    s_invocationLogger.debug("Invoked " + mi + " from " + source);
                }

                // maybe someone wants to know?
                if (m.getJMSReplyTo() != null) {
                    // The reply carries the same invocation object after it ran; invoke() on the
                    // calling side reads its result through getReturn().
                    synchronized (s_apiSession) {
                        Message reply = s_apiSession.createObjectMessage(mi);
                        s_apiProducer.send(m.getJMSReplyTo(), reply);
                    }
                }
            }

            // Map messages carry port and queue usage updates; the Type field picks which, and any
            // other value is ignored.
            if (m instanceof MapMessage) {
                MapMessage mm = (MapMessage) m;
                String type = mm.getString("Type");
                // For example InUse=true with Address "a" and RemoteAddress "b" adds that
                // connection with both agent ids and the protocol hint, and InUse=false removes it
                // by the two addresses alone.
                if ("Address".equals(type)) {
                    long agentId = mm.getLong("AgentId");
                    long remoteAgentId = mm.getLong("RemoteAgentId");
                    String address = mm.getString("Address");
                    String remoteAddress = mm.getString("RemoteAddress");
                    boolean inUse = mm.getBoolean("InUse");
                    int hint = mm.getInt("ProtocolHint");
                    s_connectionLogger.dev("Received connection update " + (inUse ? "up " : "down ") + address + "::"
                        + remoteAddress + " (" + agentId + ")");
                    if (inUse) {
                        AgentTopology.addConnection(address, remoteAddress, agentId, remoteAgentId, hint);
                    }
                    if (!inUse) {
                        AgentTopology.removeConnection(address, remoteAddress);
                    }
                }
                // Queue updates pass the same queue, manager, options, broker address and agent id
                // to both add and remove, so a later "down" update matches the earlier "up".
                if ("Queue".equals(type)) {
                    long agentId = mm.getLong("AgentId");
                    String queue = mm.getString("Queue");
                    String queueManager = mm.getString("QueueManager");
                    String brokerAddress = mm.getString("BrokerAddress");
                    int options = mm.getInt("QueueOptions");
                    boolean inUse = mm.getBoolean("InUse");
                    s_connectionLogger.dev("Received queue connection update " + (inUse ? "up " : "down ") + queue
                        + "::" + brokerAddress + " (" + agentId + ")");
                    if (inUse) {
                        AgentTopology.addQueueConnection(queue, queueManager, options, brokerAddress, agentId);
                    }
                    if (!inUse) {
                        AgentTopology.removeQueueConnection(queue, queueManager, options, brokerAddress, agentId);
                    }
                }
            }
        } catch (JMSException e) {
            // Only JMS errors are caught and logged; other runtime exceptions from parsing or
            // handlers leave this method.
            Log.getLogger().error("onMessage: " + m + " " + payload, e);
        }
    }

    /**
     * Called when internal message threshold exceeded; logs an error
     * 
     * @param pending the pending messages
     */
    public static void onInternalMessageThresholdExceeded(Map pending) {
        // Only logs the pending map passed in; nothing else is done here.
        Log.getLogger().error("Too many pending messages, clearing queue. Pending: " + pending);
    }

    /**
     * Called when an external client lags behind; disconnects it if it is a console
     * 
     * @param clientId the client id
     * @param pending the pending messages
     */
    public static void onExternalMessageThresholdExceeded(String clientId, Map pending) {
        // The client id is resolved through the ids recorded when agent info messages arrive, so
        // an unknown client gets a null info and is left alone.
        IAgentInfo info = AgentTopology.getClientInfo(clientId);
        // Only consoles are disconnected; other slow consumers are not acted on here.
        if ((info != null) && info.isConsole()) {
            Log.getLogger().error(
                "Consumer at " + info + " is consuming messages too slowly. Disconnecting it...Pending: " + pending);
            // The reason text is the invocation's single argument to the script, and invoke()
            // below sends it to the console through the normal API path.
            JMSMethodInvocation jmi = new JMSMethodInvocation(
                "JMSConsoleClient.forceTerminateConnection($1);",
                new Serializable[] { "Consumer at " + info
                    + " is consuming messages too slowly. Disconnecting it..." });
            try {
                // A failed invocation is logged, not rethrown, so the caller's threshold handling
                // goes on.
                JMSBrokerClient.invoke(info, jmi);
            } catch (JMSInvocationException e) {
                Log.getLogger().error("onExternalMessageThresholdExceeded", e);
            }
        }
    }

    /**
     * main method
     * 
     * @param args arguments
     * 
     * @throws Exception on failure
     */
    public static void main(String[] args) throws Exception {
        // An optional first argument replaces the broker connection URL before anything starts.
        if (args.length > 0) {
            JMSConnectionConstants.setBrokerConnection(args[0]);
        }
        // Starts the broker and dispatcher in this process; message handling then runs on the
        // connection's own threads.
        startDispatcher();
        // A private object that nothing else can notify, so the wait below keeps the main thread
        // from ending and the JVM stays up.
        Object forever = new Object();
        synchronized (forever) {
            // Returns only on interruption, which leaves main with an InterruptedException.
            forever.wait();
        }
    }
}
