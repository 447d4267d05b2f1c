/*
 * Routes remote calls to a server over JMS, with one shared Transporter per target base URI.
 * transport() gets or creates the Transporter for a ServiceName, and enqueue() turns the call into
 * a message on a bounded in-memory queue. A dedicated daemon thread in run() takes those messages
 * one by one and sends them to "RMI.request". Replies arrive on "RMI.response" through a selector
 * unique to this instance, and onMessage() hands each one to the caller's BlockingQueue by
 * correlation ID. A static map, guarded by transporterLock during creation, holds live
 * transporters; a per-instance lock guards the JMS objects that init() and cleanup() replace, and
 * a reaper shuts down idle ones every 15 seconds.
 */
package com.obvelor.lisa.net;

import com.obvelor.jms.Connection;
import com.obvelor.jms.Destination;
import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.jms.MessageConsumer;
import com.obvelor.jms.MessageListener;
import com.obvelor.jms.MessageProducer;
import com.obvelor.jms.Queue;
import com.obvelor.jms.Session;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.ThreadDumper;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transporter - per-server, however only ONE transporter per client/server
 * pair, sharing is allowed from multiple clients to one server. To accomplish
 * this, a different JMS SESSION is used PER transporter. All requests from this
 * JMS server to that one other one are run through a queue and picked up ONE BY
 * ONE.
 */
public class Transporter implements Runnable, MessageListener {

    /**
     * Property name under which enqueue() stores exec.getCode(), set only when includeCodeSummary
     * is true.
     */
    public static final String CODE_SUMMARY = "iTKO_code_summary";

    private Session session;

    private MessageProducer producer;

    private Queue responseQueue;

    private MessageConsumer consumer;

    private final ServiceName serviceName;

    private static final Log LOGGER = LogFactory.getLog(Transporter.class.getName());

    // CID->MsgHolder map
    private final Map<String, BlockingQueue<Message>> cidToResponseMessageHolder = new ConcurrentHashMap<String, BlockingQueue<Message>>();

    /**
     * Capacity of pendingSends, read once at class load with 1024 as the fallback value.
     */
    protected static final int MAX_PENDING_SENDS = StrUtil.safeIntValue(System.getProperty("lisa.net.max.pending.sends"), 1024);

    /**
     * Filled by enqueue() with non-blocking offer() calls and drained by run() with take(), so
     * callers never block on a full queue; they get a RemoteException instead.
     */
    private final BlockingQueue<Message> pendingSends = new LinkedBlockingQueue<Message>(MAX_PENDING_SENDS);

    /**
     * Cleared only by shutdown(); it ends the run() loop and makes later enqueue() calls fail.
     */
    private volatile boolean keepGoing = true;
    /**
     * Set by run() after a failed send so the next loop pass rebuilds the JMS objects; init()
     * clears it.
     */
    private volatile boolean reacquireJms = false;

    private Thread thread;
    /**
     * Updated by enqueue(), by each successful send in run() and by onMessage(), and compared
     * against IDLE_TIME_MILLIS in shutdownIfIdle().
     */
    long lastTimeWeDidAnything = System.currentTimeMillis();

    private String lastThingWeDid;

    private String transporterName;

    // map of urls to transporters
    private static Map<String, Transporter> transporters = new ConcurrentHashMap<String, Transporter>();

    /**
     * Serializes createTransporter() so that concurrent callers for the same name end up with a
     * single instance.
     */
    private static Lock transporterLock = new ReentrantLock();

    protected static final String CLIENT_SIDE_STACK_TRACE_PROP_NAME = "ClientSideStack";

    /**
     * Set on each request that expects a reply; the consumer selector in init() accepts only
     * messages whose property equals ourSelectorValue.
     */
    public static final String SELECTOR_PROP_NAME = "iTKO_ReceiverId";

    /**
     * Carries the SENDER string on every outgoing message.
     */
    public static final String SENDER_PROP_NAME = "iTKO_Sender";

    // stores the security token of the current logged in user that initiated
    // the message on the other side of the wire
    protected static final String USER_SECURITY_TOKEN = "iTKO_UST";

    // the idle time before a transporter is closed, defaults to 5 * rpc timeout ms
    protected static final long IDLE_TIME_MILLIS = StrUtil.safeIntValue(System.getProperty("lisa.net.close.idle.ms"), NetConstants.RPC_TIMEOUT * 5);

    // a string which selects messages intended for this instance
    private final String ourSelectorValue = (StrUtil.replaceString(Environment.getAppName() + "_" + NetConstants.getOurHostName() + GUID.newGUID(), " ", "_")).trim();

    /**
     * Code names sent with JMS priority 8 when a reply is expected.
     */
    private static final Set<String> highPriorityMessages = new HashSet<String>();

    /**
     * Code names sent with JMS priority 1 when a reply is expected; any code in neither set keeps
     * the producer's default priority.
     */
    private static final Set<String> lowPriorityMessages = new HashSet<String>();

    /**
     * A single thread, so reaper passes never overlap.
     */
    private static final ScheduledExecutorService reaper = Executors.newScheduledThreadPool(1);

    private static final boolean includeClientSideStack = StrUtil.safeBooleanValue(System.getProperty("lisa.net.include.client.stack"), false);

    private static final boolean includeCodeSummary = StrUtil.safeBooleanValue(System.getProperty("lisa.net.include.code.summary"), true);

    // blow up when we try to connect back into our local server
    private static final boolean BLOW_UP_ON_CONNECTIONS_TO_SELF = StrUtil.safeBooleanValue(System.getProperty("lisa.net.exception.on.msg.to.self"), false);

    // just warn when a system tries to connect to itself
    private static final boolean WARN_ON_CONNECTIONS_TO_SELF = StrUtil.safeBooleanValue(System.getProperty("lisa.net.warn.on.msg.to.self"), false);

    private static final String HOSTNAME = OSUtils.getHostName();

    private static final String IPADDR = OSUtils.getHost().getHostAddress();

    /**
     * Example of the layout: app name, build number, primary name, host name and IP address,
     * separated by single spaces.
     */
    private static final String SENDER = Environment.getAppName() + " " + Environment.getBuildNumber() + " " + NetConstants.getOurPrimaryName() + " " + HOSTNAME + " " + IPADDR;

    /**
     * Guards session, producer, consumer and responseQueue. It must be reentrant because
     * shutdownIfIdle() holds it while shutdown() calls cleanup(), which locks it again.
     */
    private ReentrantLock lock = new ReentrantLock();

    // static initializer
    static {

        highPriorityMessages.add("getNumInstances");

        highPriorityMessages.add("getStats");

        lowPriorityMessages.add("logMessage");

        // idle out the idlers
        reaper.scheduleAtFixedRate(new Runnable() {
            public void run() {
                LOGGER.debug("Looking for idle transporters (" + transporters.size() + ") ");
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Transporter map: " + transporters.values());
                }
                for (Transporter t : transporters.values()) {
                    // Runs every 15 seconds; a transporter with no enqueue, send or reply for longer than
                    // IDLE_TIME_MILLIS is shut down and dropped from the map.
                    t.shutdownIfIdle();
                }
            }
        }, (long) 15, (long) 15, TimeUnit.SECONDS);
    }

    /**
     * Stops future reaper passes only; existing transporters stay open until they are shut down
     * some other way.
     */
    public static void stopExecutorService() {
        reaper.shutdown();
    }

    /*
     * This transports this message to the server
     */
    protected static void transport(ServiceName sn, RemoteExecBase exec, BlockingQueue<Message> responseMessageHolder) throws RemoteException {
        // A JMSException or RemoteException from enqueue() leads to exactly one retry on a fresh
        // transporter. An interrupt becomes a RemoteException whose message differs depending on
        // whether shutdown had already cleared keepGoing.
        checkNotSendingToSelf(sn);
        // Calls whose ServiceNames share a base URI share one transporter, since the trimmed URI
        // is the map key.
        String transporterName = sn.getBaseURI().trim();
        Transporter transporter = getTransporter(sn, transporterName);
        try {
            transporter.enqueue(exec, responseMessageHolder);
        } catch (JMSException | RemoteException e) {
            retry(sn, exec, responseMessageHolder, transporter, transporterName, e);
        } catch (InterruptedException e) {
            LOGGER.warn("Got interrupted trying to enqueue a message " + transporter, e);
            if (transporter.keepGoing) {
                LOGGER.error("This should not happen because we have not been told to stop??");
                throw new RemoteException(ModuleCore.resources.get("autogen.net.Transporter.str.5", new Object[] { transporter }), e);
            }
            throw new RemoteException(ModuleCore.resources.get("autogen.net.Transporter.str.6", new Object[] { transporter }), e);
        }
    }

    private static void checkNotSendingToSelf(ServiceName sn) {
        // Only port numbers are compared: a target on our own port triggers the warning, and the
        // exception as well when BLOW_UP_ON_CONNECTIONS_TO_SELF is set.
        if ((WARN_ON_CONNECTIONS_TO_SELF || BLOW_UP_ON_CONNECTIONS_TO_SELF) && (sn.getPort() == NetConstants.getOurPort())) {
            final String msg = ModuleCore.resources.get("autogen.net.Transporter.str.7", new Object[] { sn, NetConstants.getOurPort() });
            final IllegalStateException e = new IllegalStateException(msg);
            LOGGER.warn(msg, e);
            if (BLOW_UP_ON_CONNECTIONS_TO_SELF) {
                throw e;
            }
        }
    }

    private static void retry(ServiceName sn, RemoteExecBase exec, BlockingQueue<Message> replyTo, Transporter transporter, String transporterName, Exception e) throws RemoteException {
        // After a failure, the broken transporter is shut down and createTransporter() is asked
        // for a replacement. That call returns an instance another thread registered meanwhile, if
        // there is one. A second failure gives up with a RemoteException that carries the first
        // exception's message.
        LOGGER.error("Encountered an Exception sending the message " + exec + " to " + sn.getBaseURI(), e);
        LOGGER.error("We will attempt to resend the message one more time (and only one more time)");
        // shutdown() removes the entry from the map first, so createTransporter() builds a new
        // instance instead of returning this one.
        transporter.shutdown();
        transporter = createTransporter(sn, transporterName);
        try {
            transporter.enqueue(exec, replyTo);
        } catch (Exception e2) {
            LOGGER.error("GIVING UP! Exception sending message on RETRY " + exec + " to " + sn.getBaseURI(), e2);
            throw new RemoteException(e.getMessage());
        }
    }

    private static Transporter getTransporter(ServiceName sn, String transporterName) throws RemoteException {
        // The lookup runs without transporterLock; createTransporter() repeats it under the lock,
        // so racing creators still converge on one instance.
        Transporter transporter = transporters.get(transporterName);
        if (transporter == null) {
            transporter = createTransporter(sn, transporterName);
        } else if (!transporter.isInValidState()) {
            LOGGER.warn("Transporter wasn't valid, creating a new one for " + transporterName);
            transporter.shutdown();
            transporter = createTransporter(sn, transporterName);
        }
        return transporter;
    }

    private boolean isInValidState() {
        // The checks run in order: thread alive, keepGoing, then each JMS object through the
        // connection factory under the lock. The first failing check returns false, and a
        // RemoteException from the factory is rethrown as IllegalStateException.
        if (!thread.isAlive()) {
            LOGGER.warn("We lost our transporter thread! " + this);
            return false;
        }
        if (!keepGoing) {
            LOGGER.warn("We are most likely in the middle of a shutdown " + this);
            return false;
        }
        try {
            lock.lock();
            if (!NetConstants.getConnectionFactory().isInValidState(session)) {
                LOGGER.warn("Our session isn't valid! " + this);
                return false;
            }
            if (!NetConstants.getConnectionFactory().isInValidState(producer)) {
                LOGGER.warn("Our producer isn't valid! " + this);
                return false;
            }
            if (!NetConstants.getConnectionFactory().isInValidState(consumer)) {
                LOGGER.warn("Our consumer isn't valid! " + this);
                return false;
            }
            if (!NetConstants.getConnectionFactory().isInValidState(responseQueue)) {
                LOGGER.warn("Our responseQueue isn't valid! " + this);
                return false;
            }
        } catch (RemoteException e) {
            LOGGER.error("RemoteException validing transporter. Shouldn't happen!", e);
            throw new IllegalStateException(e);
        } finally {
            lock.unlock();
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("transporter " + this + " validated");
        }
        return true;
    }

    private static Transporter createTransporter(ServiceName sn, String transporterName) throws RemoteException {
        transporterLock.lock();
        try {
            // Make sure there wasn't a creation while we were waiting for the
            // lock
            Transporter transporter = transporters.get(transporterName);
            if (transporter != null) {
                return transporter;
            }

            // ok, we still need to create it
            transporter = new Transporter(sn, transporterName);
            Thread thread = new Thread(transporter);
            // The thread field is set before start() because isInValidState() and shutdown()
            // dereference it.
            transporter.thread = thread;
            thread.setName(ModuleCore.resources.get("autogen.net.Transporter.str.8", new String[] { transporterName }));
            // As a daemon thread, a transporter does not keep the JVM alive.
            thread.setDaemon(true);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("starting new transporter for " + sn);
            }
            thread.start();
            // The transporter is put in the map only after its thread has started, so the reaper
            // and other callers never see it without a running thread.
            transporters.put(transporterName, transporter);
            return transporter;
        } finally {
            transporterLock.unlock();
        }
    }

    private void shutdownIfIdle() {
        lock.lock();
        try {
            // Example: with IDLE_TIME_MILLIS at 300000 and last activity 310000 ms ago, the
            // transporter is shut down. Because the reaper runs every 15 seconds, shutdown can lag
            // the threshold by up to that long.
            long millisSinceLastUOW = System.currentTimeMillis() - lastTimeWeDidAnything;
            if (millisSinceLastUOW > IDLE_TIME_MILLIS) {
                LOGGER.debug("Idling out " + serviceName);
                shutdown();
            }
        } finally {
            lock.unlock();
        }
    }

    private void shutdown() {
        LOGGER.debug("Shutting down transporter for " + serviceName);
        // The two-argument remove() drops the entry only if it still maps to this instance, so a
        // replacement registered under the same name stays.
        transporters.remove(transporterName, this);
        keepGoing = false;
        thread.setName(ModuleCore.resources.get("autogen.net.Transporter.str.9", new String[] { thread.getName() }));
        // The interrupt wakes the thread out of pendingSends.take(); run() catches it, sees
        // keepGoing false and exits.
        thread.interrupt();
        cleanup();
    }

    private Transporter(ServiceName sn, String transporterName) throws RemoteException {
        this.serviceName = sn;
        this.transporterName = transporterName;
        init();
    }

    private void enqueue(RemoteExecBase exec, BlockingQueue<Message> responseMessageHolder) throws JMSException, InterruptedException, RemoteException {

        // The token is read on the calling thread before any locking and is attached only when it
        // is non-null.
        String securityToken = LisaSecurityManager.getCurrentSecurityToken();

        lock.lock();
        Message m = null;
        Queue responseQueueCopy = null;
        try {
            // Checking under the lock means an enqueue racing a shutdown fails with a
            // RemoteException, which transport() answers with a retry.
            if (!keepGoing) {
                throw new RemoteException("Transporter " + this + " has been shut down");
            }
            lastTimeWeDidAnything = System.currentTimeMillis();
            // The message is built and responseQueue copied under the lock, so init() or cleanup()
            // cannot swap the session in the middle.
            m = MessageHandler.makeObjectMessage(RemoteExecBase.MessageFormat.DEFAULT, session, exec);
            responseQueueCopy = responseQueue;
        } finally {
            lock.unlock();
        }

        if (securityToken != null) {
            m.setStringProperty(USER_SECURITY_TOKEN, securityToken);
        }

        if (includeClientSideStack) {
            m.setStringProperty(CLIENT_SIDE_STACK_TRACE_PROP_NAME, ThreadDumper.getStackTrace());
        }

        if (includeCodeSummary) {
            m.setStringProperty(CODE_SUMMARY, exec.getCode());
            m.setStringProperty("iTKO_timestamp", new Date().toString());
        }

        // set sender
        m.setStringProperty(SENDER_PROP_NAME, SENDER);

        // Only calls that expect a reply get a correlation ID, reply-to queue, selector value and
        // priority. One-way calls with a null holder carry none of these.
        if (responseMessageHolder != null) {
            m.setJMSCorrelationID(GUID.newGUID());
            m.setJMSReplyTo(responseQueueCopy);
            m.setStringProperty(SELECTOR_PROP_NAME, ourSelectorValue);
            // The holder is registered before the message is queued, so a reply cannot arrive
            // ahead of its registration.
            this.cidToResponseMessageHolder.put(m.getJMSCorrelationID(), responseMessageHolder);
            // Example: "getStats" goes out at priority 8, "logMessage" at 1, and any other code is
            // left unchanged.
            if (highPriorityMessages.contains(exec.getCode())) {
                m.setJMSPriority(8);
            }
            if (lowPriorityMessages.contains(exec.getCode())) {
                m.setJMSPriority(1);
            }
        }

        // try a few times to get the message onto the bounded pending queue
        boolean ok = false;
        // Up to ten offers are made 100 ms apart, about one second in total. An interrupt during
        // the sleep is swallowed and the attempts continue; if all ten fail, a RemoteException is
        // thrown.
        for (int i = 0; i < 10; i++) {
            ok = pendingSends.offer(m);
            if (ok) {
                break;
            }
            LOGGER.debug("Weird condition trying to add to the pending message queue; retrying");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOGGER.debug("Swallowing IE");
            }
        }

        if (!ok) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.Transporter.str.11", new String[0]));
        }
    }

    // simple, summarize an object
    private String summarize(Object object) {

        // Null becomes an empty string, and strings of up to 1025 characters come back whole. A
        // 1026-character string is cut to its first 1024 characters.
        if (object == null) {
            return "";
        }
        String s = object.toString();

        if (s.length() <= 1025) {
            return s;
        } else {
            return new String(s.substring(0, 1024));
        }
    }

    private void init() throws RemoteException {
        // Cleared before anything else, so a failed init() inside run() is not retried; the thread
        // returns instead.
        reacquireJms = false;
        lock.lock();
        try {
            Connection connection = getOrMakeConnection();
            // The session is non-transacted with automatic acknowledgement, so received replies
            // need no explicit acknowledge.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination adminQueue = session.createQueue("RMI.request");
            producer = session.createProducer(adminQueue);

            // non-persistent delivery
            producer.setDeliveryMode(1);

            if (NetConstants.EXPIRE_MESSAGES) {
                // When expiry is enabled, requests that are not consumed within MESSAGE_EXPIRY_MS
                // may be discarded by the broker.
                producer.setTimeToLive(NetConstants.MESSAGE_EXPIRY_MS);
            }
            responseQueue = session.createQueue("RMI.response");
            // Example: with a selector value of app_host1234, the selector reads iTKO_ReceiverId =
            // 'app_host1234'. Spaces in the value were replaced by underscores when it was built.
            String selector = SELECTOR_PROP_NAME + " = '" + ourSelectorValue + "'";
            consumer = session.createConsumer(responseQueue, selector);
            // Replies are delivered to onMessage() by the JMS provider, not by this transporter's
            // own thread.
            consumer.setMessageListener(this);
        } catch (JMSException jex) {
            // cleanup() closes whichever of producer, consumer and session were already created;
            // reentrancy lets it take the lock held here.
            cleanup();
            throw new RemoteException(ModuleCore.resources.get("autogen.net.Transporter.str.12", new Object[] { serviceName, jex.getMessage() }), jex);
        } finally {
            lock.unlock();
        }
    }

    private Connection getOrMakeConnection() throws JMSException, RemoteException {
        String baseUri = serviceName.getBaseURI();
        Connection c = null;
        // A local server uses the factory's local queue connection; any other server gets a remote
        // connection keyed by its base URI.
        if (NetConstants.isServerLocal(serviceName)) {
            c = NetConstants.getConnectionFactory().getLocalQueueConnection();
        } else {
            c = NetConstants.getConnectionFactory().getRemoteQueueConnection(baseUri);
        }
        return c;
    }

    public void run() {
        LOGGER.debug("starting transporter " + this);
        while (keepGoing) {
            // Rebuilds session, producer and consumer after a send failure. If that fails the
            // thread ends, isInValidState() then reports a dead thread, and getTransporter()
            // replaces this instance.
            if (reacquireJms) {
                LOGGER.warn("Re-acquiring JMS connection");
                try {
                    cleanup();
                    init();
                } catch (RemoteException e) {
                    LOGGER.error(e);
                    // bail
                    return;
                }
            }
            Message m = null;
            try {
                LOGGER.trace("Waiting for a message to send");
                // Blocks until a message is queued or shutdown() interrupts the thread.
                m = pendingSends.take();
                if (m != null) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Got msg from internal queue MID: " + m.getJMSMessageID() + "  CID:" + m.getJMSCorrelationID());
                    }
                    MessageProducer producerCopy = null;
                    // The producer is copied under the lock and used outside it, so enqueue()
                    // callers are not held up while a send is in progress.
                    lock.lock();
                    try {
                        producerCopy = producer;
                    } finally {
                        lock.unlock();
                    }
                    producerCopy.send(m);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(serviceName + " sent message MID " + m.getJMSMessageID() + "  CID:" + m.getJMSCorrelationID());
                    }
                    // A successful send counts as activity for idle detection, as do enqueue()
                    // and replies in onMessage().
                    lastTimeWeDidAnything = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                LOGGER.debug("Interrupted, keepGoing=" + keepGoing);
            } catch (JMSException e) {
                // put it back and restart
                try {
                    if (pendingSends != null) {
                        pendingSends.put(m);
                    }
                } catch (InterruptedException e1) {
                    // giving up
                    LOGGER.error("Giving up!", e1);
                    return;
                }
                reacquireJms = true;
            }
        }
    }

    public void onMessage(Message responseMessage) {
        // Any incoming reply counts as activity, even one with no matching holder.
        lastTimeWeDidAnything = System.currentTimeMillis();
        String cid = null;
        try {
            cid = responseMessage.getJMSCorrelationID();
        } catch (JMSException e) {
            LOGGER.warn("Got a message with no cid?? " + responseMessage, e);
            return;
        }
        // get the response queue from the map and post to it
        BlockingQueue<Message> responseMessageHolder = cidToResponseMessageHolder.get(cid);
        // A correlation ID with no holder is logged and the reply discarded, for example a second
        // reply for an ID already delivered.
        if (responseMessageHolder == null) {
            LOGGER.warn("Got a reply message with cid + " + cid + " but didn't find a local receiver?? " + responseMessage);
        } else {
            try {
                // avoid a memory leak and remove it
                cidToResponseMessageHolder.remove(cid);
                LOGGER.trace("Waking up client caller");
                responseMessageHolder.put(responseMessage);
            } catch (InterruptedException e) {
                // we have no one we can notify of this so just log it
                LOGGER.warn("Couldn't put the response msg on the internal queue??", e);
            }
        }
    }

    private void cleanup() {
        LOGGER.debug("Cleaning up");
        // Pending messages are only counted and logged, not cleared, so after a reacquire in run()
        // the rebuilt producer still sends them.
        if (pendingSends.size() > 0) {
            LOGGER.warn("We have been asked to shut down but there are " + pendingSends.size() + " pending messages??");
        }
        lock.lock();
        try {
            // Producer, consumer and session are closed in that order, each in its own try block
            // so one failed close does not skip the rest. The fields keep their closed references
            // until init() replaces them.
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                    LOGGER.debug("Bad producer close " + e.getMessage());
                }
            }
            if (consumer != null) {
                try {
                    consumer.close();
                } catch (JMSException e) {
                    LOGGER.debug("Bad consumer close " + e.getMessage());
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    LOGGER.debug("Bad session close " + e.getMessage());
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        // Used in log messages, showing the service, the pending queue size and the keepGoing
        // flag.
        return "Transporter [serviceName=" + serviceName + ", pendingSends=" + pendingSends.size() + " keepGoing=" + keepGoing + "]";
    }
}
