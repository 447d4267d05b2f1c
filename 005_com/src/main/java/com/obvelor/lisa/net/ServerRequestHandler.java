/*
 * Receives remote invocation requests from the JMS queue "RMI.request", runs each one against a
 * registered server object and sends the result to the request's reply-to destination. Targets
 * live in static maps guarded by targetMapsLock; they are keyed by "port:name" when
 * Environment.isL2w() is true and by name alone otherwise. In the non-isL2w path, the first
 * registerTarget call opens the shared connection and starts one listener thread. That thread
 * hands each received message to a cached pool, with concurrency capped by a semaphore, and
 * processRMIMessage deserializes, locates the target, executes and replies. Removal parks
 * still-live soft entries in dyingTargets and a scheduled reaper drops them later, so requests
 * already in flight can still find their target.
 */
package com.obvelor.lisa.net;

import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.jms.MessageProducer;
import com.obvelor.jms.ObjectMessage;
import com.obvelor.jms.Queue;
import com.obvelor.jms.QueueConnection;
import com.obvelor.jms.QueueReceiver;
import com.obvelor.jms.QueueSession;
import com.obvelor.jms.TextMessage;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.ConcurrentReferenceHashMap;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.StrUtil;

import java.lang.ref.SoftReference;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the Lisa server-side listener.
 */
public class ServerRequestHandler implements Runnable
{
    private static final Log LOG = LogFactory.getLog(ServerRequestHandler.class.getName());
    
    /**
     * Budget of concurrently processed requests, read from the system property lisa.net.threads,
     * with 20 as the fallback value passed to StrUtil.safeIntValue.
     */
    protected static final int THREADS = StrUtil.safeIntValue(System.getProperty("lisa.net.threads"), 20);
    /**
     * run() takes a permit before submitting each request and the worker returns it in its finally
     * block, so the receive loop blocks once THREADS requests are running.
     */
    private static final Semaphore threadSem = new Semaphore(THREADS);
    /**
     * The maps are concurrent individually; this lock makes multi-map updates (register, schedule
     * removal, final removal) appear as one step to other lock holders.
     */
    private static final Lock targetMapsLock = new ReentrantLock();
    
    
    /**
     * When true, which is the fallback default, non-isL2w registration also keeps a strong
     * reference in hardTargets, so a target stays reachable while only the soft and weak maps
     * would otherwise hold it.
     */
    private static final boolean keepHardRefsToServers = StrUtil.safeBooleanValue(System.getProperty("lisa.net.hardRefs"), true);
    /**
     * Keeps the started listener handlers referenced; startRemoteServer adds exactly one.
     */
    private static final List<ServerRequestHandler> instances = new ArrayList<>(20);
    /**
     * Supplies the numeric suffix for responder thread names.
     */
    private static final AtomicInteger count = new AtomicInteger();
    /**
     * Non-isL2w registry of name to soft reference; an entry whose referent was collected reads as
     * missing in lookups, but its key still counts for duplicate checks.
     */
    private static Map<String, SoftReference<LisaServerObject>> softTargets = new ConcurrentHashMap<String, SoftReference<LisaServerObject>>();
    /**
     * Targets removed from softTargets but still alive, kept until removeTargetNow runs so pending
     * requests can still reach them.
     */
    private static Map<String, SoftReference<LisaServerObject>> dyingTargets = new ConcurrentHashMap<String, SoftReference<LisaServerObject>>();
    /**
     * Strong references; in isL2w mode this is the only registry and is keyed "port:name".
     */
    private static Map<String, LisaServerObject> hardTargets = new ConcurrentHashMap<String, LisaServerObject>();
    /**
     * Weakly keyed and weakly valued map consulted first by lookupServerObject in non-isL2w mode.
     */
    private static Map<String, LisaServerObject> colocated = new ConcurrentReferenceHashMap<String, LisaServerObject>(1024, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);
    /**
     * Created once by startRemoteServer; it stays null until then and is reset to null when
     * startup fails, so every session creation requires a successful start first.
     */
    @GuardedBy("queueConnectionLock") private static QueueConnection connection;
    private static final ReentrantLock queueConnectionLock = new ReentrantLock();
    /**
     * Threads are created on demand and reused when idle; the number running at once is limited by
     * threadSem, not by the pool.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread th = Executors.defaultThreadFactory().newThread(r);
            // Produces names such as "ServerRequestResponder 1", "ServerRequestResponder 2" in
            // creation order.
            th.setName("ServerRequestResponder " + count.incrementAndGet());
            return th;
        }
    });
    /**
     * A single thread runs all delayed removals, in schedule order.
     */
    private static final ScheduledExecutorService reaper = Executors.newScheduledThreadPool(1);

    /**
     * Used only by this handler's listener thread for receiving; replies go through the per-thread
     * sessions in queueSessionForReplyThread.
     */
    private QueueSession session;
    private QueueReceiver receiver;

    /**
     * Server side registeral of remote managers.  The name of the manager MUST be unique, reregistration is not allowed
     * @param obj The object to register
     * @throws RemoteException thrown if it's already registered
     */
    public static void registerTarget(LisaServerObject obj) throws RemoteException
    {
        // isL2w path: no server start, and a new registration under an existing key replaces the
        // old object instead of being rejected; for example port 2010 and name "alpha" give the
        // key "2010:alpha".
        if(Environment.isL2w()) {
            ServiceName sn = obj.getServiceName();
            String serviceRegistrationName = sn.getPort() + ":" + sn.getName();
            targetMapsLock.lock();
            try {
                // These checks exist only to log an implicit replacement at trace level; they
                // never block the put.
                if (hardTargets.get(serviceRegistrationName) != null) {
                    if (hardTargets.get(serviceRegistrationName) != obj && LOG.isTraceEnabled()) {
                        LOG.trace("(" + hardTargets.size() + ") Implicitly unregistering: " + serviceRegistrationName + ": " + hardTargets.get(serviceRegistrationName).getClass());
                    }
                }
                if (LOG.isTraceEnabled()) {
                    LOG.trace("(" + hardTargets.size() + ") Registering: " + serviceRegistrationName + ": " + obj.getClass());
                }
                hardTargets.put(serviceRegistrationName, obj);
            } finally {
                targetMapsLock.unlock();
            }
        }
        else {
            // The first registered object provides the primary name when none has been set.
            if (!NetConstants.isPrimaryNameSet())
                NetConstants.setOurPrimaryName(obj.getServiceName());

            // Ensures the connection and listener exist; it returns immediately after the first
            // success, and a RemoteException here means the object is not registered at all.
            startRemoteServer();
            ServiceName sn = obj.getServiceName();
            String serviceRegistrationName = sn.getName();
            targetMapsLock.lock();
            try {
                // Duplicate names are refused while the softTargets key exists, even if its
                // referent has already been collected, until a removal takes the key out.
                if (softTargets.containsKey(serviceRegistrationName)) {
                    throw new RemoteException(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.1", new Object[]{sn}));
                } else {
                    // All three maps are updated under the lock so lookups see the object in each
                    // of them together.
                    softTargets.put(serviceRegistrationName, new SoftReference<LisaServerObject>(obj));
                    if (keepHardRefsToServers)
                        hardTargets.put(serviceRegistrationName, obj);

                    colocated.put(serviceRegistrationName, obj);
                }
            } finally {
                targetMapsLock.unlock();
            }

            if (LOG.isInfoEnabled())
                LOG.info("Registered service of class " + obj.getClass().getName() + " named " + sn);

            if (LOG.isDebugEnabled())
                LOG.debug(knownTargets());
        }
    }

    /**
     * @return User object of the user on whose behalf the current request is being processed
     */
    public static User getCurrentRequestUser()
    {
        return LisaSecurityManager.getCurrentUser();
    }

    static List<LisaServerObject> getTargets()
    {
        // Builds a snapshot of live soft-registered targets only; collected referents are skipped
        // and hardTargets and colocated are not consulted.
        List<LisaServerObject> list = new ArrayList<LisaServerObject>();
        for (SoftReference<LisaServerObject> ref : softTargets.values())
        {
            LisaServerObject lso = ref.get();
            if (lso != null) list.add(lso);
        }
        return list;
    }

    /**
     * Retrieves the target for the given service (or null).
     */
    static LisaServerObject lookupServerObject(ServiceName sn) {
        // isL2w lookups read hardTargets alone and return null when the key is absent.
        if(Environment.isL2w()) {
            String serviceRegistrationName = sn.getPort() + ":" + sn.getName();
            LisaServerObject lisaServerObject;
            targetMapsLock.lock();
            try {
                lisaServerObject = hardTargets.get(serviceRegistrationName);
                if (LOG.isTraceEnabled()) {
                    LOG.trace(
                            "(" + hardTargets.size() + ") Lookup: " + serviceRegistrationName + ": " + ((lisaServerObject == null) ? "null" : lisaServerObject.getClass()));
                }
            } finally {
                targetMapsLock.unlock();
            }
            return lisaServerObject;
        }
        else {
            String serviceRegistrationName = sn.getName();
            LisaServerObject lso = null;
            // The name "brokerServices" always yields null here. Otherwise colocated is checked
            // first, then softTargets, whose reference may itself return null if collected;
            // dyingTargets is not consulted, unlike locateTarget.
            if (!serviceRegistrationName.equals("brokerServices")) {
                lso = colocated.get(serviceRegistrationName);
                if (lso != null) {
                    return lso;
                }

                SoftReference<LisaServerObject> softReference = softTargets.get(serviceRegistrationName);
                if (softReference != null) {
                    return softReference.get();
                }
            }
            return null;
        }
    }

    /**
     * Unregisters a target service.
     * @param target The object to unregister
     * @throws RemoteException thrown in the event of an error.
     */
    public static void removeTarget(LisaServerObject target) throws RemoteException
    {
        // Defaults to delayed removal.
        removeTarget(target, false);
    }

    public static void removeTarget(LisaServerObject target, boolean doItNow) throws RemoteException
    {
        if(Environment.isL2w()) {
            ServiceName sn = target.getServiceName();
            String serviceRegistrationName = sn.getPort() + ":" +sn.getName();
            targetMapsLock.lock();
            try {
                // Removes only when the mapped object is this same instance, so a newer object
                // registered under the same key is left in place.
                if(doItNow) {
                    if(hardTargets.get(serviceRegistrationName) == target) {
                        if(LOG.isTraceEnabled()) {
                            LOG.trace("(" + hardTargets.size() + ") Unregistering: " + serviceRegistrationName + ": " + target.getClass());
                        }
                        hardTargets.remove(serviceRegistrationName);
                    }
                }
                else {
                    // The identity check is repeated when the task runs 100 ms later, so an object
                    // re-registered during the delay survives.
                    reaper.schedule(new Runnable() {
                        public void run()
                        {
                            if (hardTargets.get(serviceRegistrationName) == target) {
                                if (LOG.isTraceEnabled()) {
                                    LOG.trace("(" + hardTargets.size() + ") Unregistering: " + serviceRegistrationName + ": " + target.getClass());
                                }
                                hardTargets.remove(serviceRegistrationName);
                            }
                        }
                    }, 100, TimeUnit.MILLISECONDS);
                }
            } finally {
                targetMapsLock.unlock();
            }
        }
        else {
            ServiceName serviceName = target.getServiceName();
            // An object without a service name has nothing registered to remove.
            if (serviceName == null) return;
            String serviceRegistrationName = serviceName.getName();
            if (LOG.isInfoEnabled())
                LOG.info("Scheduling removal of " + serviceName);
            targetMapsLock.lock();
            try {
                // Taking the name out of softTargets at once lets the same name be registered
                // again immediately, while a still-live target moves to dyingTargets so
                // locateTarget can serve requests already queued for it.
                SoftReference<LisaServerObject> softTargetReference = softTargets.remove(serviceRegistrationName);
                if (softTargetReference != null && softTargetReference.get() != null) {
                    dyingTargets.put(serviceRegistrationName, softTargetReference);
                }


            } finally {
                targetMapsLock.unlock();
            }
            if (LOG.isTraceEnabled())
                LOG.trace("telltale stack trace, not an error. Removing " + serviceName + " " + ExceptionUtils.exceptionToString(new Exception()));

            if(doItNow) {
                removeTargetNow(serviceName);
            }
            else {
                // Final removal waits Transporter.IDLE_TIME_MILLIS so in-flight requests can
                // finish against the dying target.
                reaper.schedule(new Runnable() { public void run() { removeTargetNow(serviceName); } }, Transporter.IDLE_TIME_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Last removal step: drops the name from colocated, from hardTargets when hard references are
     * kept, and from dyingTargets; "removed" is logged only if a dying entry existed.
     */
    private static void removeTargetNow(ServiceName serviceName) {
        String registrationName = serviceName.getName();
        SoftReference<LisaServerObject> removed;
        targetMapsLock.lock();
        try {
            colocated.remove(registrationName);
            if (keepHardRefsToServers)
                hardTargets.remove(registrationName);

            removed = dyingTargets.remove(registrationName);
        } finally {
            targetMapsLock.unlock();
        }
        if (removed != null && LOG.isInfoEnabled()) {
            LOG.info("removed " + serviceName);
        }
        if (LOG.isDebugEnabled())
            LOG.debug("After removal: " + knownTargets());
    }

    /**
     * Serialized both by the class monitor and by queueConnectionLock, so two first registrations
     * cannot open two connections.
     */
    private static synchronized void startRemoteServer() throws RemoteException
    {
        startRemoteServer(null);
    }

    private static synchronized void startRemoteServer(JMSConnectionFactory factory) throws RemoteException
    {
        queueConnectionLock.lock();
        try {
            // Idempotent: once a connection exists, later calls do nothing.
            if (connection != null) return;
            // A supplied factory overrides the default from NetConstants.getConnectionFactory().
            connection = (factory != null) ? factory.getBrokerServerQueueConnection() : NetConstants.getConnectionFactory().getBrokerServerQueueConnection();

            // boot the listener thread
            instances.add(serverThreadFactory(1));

            // Broker services are initialized only after the connection and listener are up.
            BrokerServices.init();
        } catch (JMSException jex) {
            // On a JMS failure, a partly opened connection is closed and the field cleared, so a
            // later registration retries from scratch; the error reaches the caller as a
            // RemoteException.
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) { /* ignore */ }
            }

            connection = null;
            throw new RemoteException(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.2",new String[] {jex.getMessage()}), jex);
        } finally {
            queueConnectionLock.unlock();
        }
    }

    /**
     * The argument only sets the thread name suffix. The constructor opens the session and
     * receiver before the thread starts, so a JMSException aborts startup, and the daemon flag
     * keeps the listener from holding the JVM open.
     */
    private static ServerRequestHandler serverThreadFactory(int i) throws JMSException, RemoteException
    {
        ServerRequestHandler srh = new ServerRequestHandler();
        Thread t = new Thread(srh);
        t.setDaemon(true);
        t.setName("ServerRequestHandler-" + i);
        t.start();
        return srh;
    }

    //
    // We keep a ThreadLocal of QueueSession's so when we are using an async
    // executor, we don't open up gazillions of QueueSession's.
    //
    private static ThreadLocal<QueueSession> queueSessionForReplyThread = new ThreadLocal<QueueSession>()
    {
        // Runs once per thread on its first get() in sendMessage and needs a non-null connection;
        // a JMSException is rethrown as RuntimeException.
        protected synchronized QueueSession initialValue()
        {
            queueConnectionLock.lock();
            try {
                return connection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            } catch (JMSException e) {
                throw new RuntimeException(e);
            } finally {
                queueConnectionLock.unlock();
            }
        }
    };

    /**
     * Constructor.  Opens a session and a receiver on the request queue.
     * @throws JMSException Should the creation of a JMSServer session instance fail
     */
    public ServerRequestHandler() throws JMSException, RemoteException
    {
        // Requires connection to be set; it is reached from startRemoteServer on the same thread
        // that already holds this reentrant lock.
        queueConnectionLock.lock();
        try {
            session = connection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            // Every handler reads the same request queue.
            Queue q = session.createQueue("RMI.request");
            receiver = session.createReceiver(q);
        } finally {
            queueConnectionLock.unlock();
        }
    }

    /**
     * Thread that loops receiving messages and processing then via <code>processRMIMessage</code>
     */
    public void run()
    {
        // Never exits; failures in receiving or submitting are logged and the loop continues.
        while (true)
        {
            Message msg = null;
            try
            {
                LOG.trace("Waiting for message...");
                // Blocks until a message arrives.
                msg = receiver.receive();
                if (LOG.isTraceEnabled()) LOG.trace(traceMessage(msg));
                // Final copy so the anonymous worker can capture the message.
                final Message msg1 = msg;
                final String jmsMessageID = msg1.getJMSMessageID();
                if (LOG.isTraceEnabled()) LOG.trace("Got request message, acquiring sem " + jmsMessageID + " " + threadSem.availablePermits());
                // If acquire is interrupted, the exception is logged by the outer catch and this
                // message is not submitted.
                threadSem.acquire();
                if (LOG.isTraceEnabled()) LOG.trace("Submitting server request " + jmsMessageID);
                executor.submit(new Runnable(){
                    public void run()
                    {
                        try
                        {
                            processRMIMessage(msg1);
                        }
                        catch (Throwable th) {
                            LOG.error("Could not process message?", th);
                        } finally {
                            threadSem.release();
                            if (LOG.isTraceEnabled()) LOG.trace("released semaphore mid " + jmsMessageID);
                        }
                    }
                });
            }
            catch (Throwable e)
            {
                LOG.error("Could not fetch a message from QUEUE: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a diagnostic dump: the message, its properties sorted by name through the TreeMap,
     * and the text or object payload when there is one.
     */
    @SuppressWarnings("unchecked")
    private String traceMessage(Message msg) throws JMSException, javax.jms.JMSException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.4",new Object[] {msg}));
        Enumeration<String> e = msg.getPropertyNames();
        Map<String, String> props = new TreeMap<String,String>();
        while (e.hasMoreElements())
        {
            String p = e.nextElement();
            props.put(p, msg.getStringProperty(p));
        }
        sb.append(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.5",new Object[] {props}));
        if (msg instanceof TextMessage)
        {
            sb.append(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.6", new String[] {((TextMessage)msg).getText()}));
        }
        else if (msg instanceof ObjectMessage)
        {
            sb.append(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.6", new Object[] {((ObjectMessage)msg).getObject()}));
        }

        return sb.toString();
    }

    /**
     * Deserializes the incoming, does the method invocation, then creates and sends the response.
     * @param message Message received on the RMI.request JMS Queue
     */
    private void processRMIMessage(Message message)
    {
        RemoteExecBase code = null;
        // Placeholder id used in logs when a failure happens before the real message id is read.
        String mid = ModuleCore.resources.get("autogen.history.HistoryWriteSupport.str.0", new String[0]);
        try
        {
            // The caller's security token is bound to this worker thread for the call and cleared
            // in finally, so a reused pool thread never carries it into the next request.
            String securityToken = message.getStringProperty("iTKO_UST");
            LisaSecurityManager.setCurrentSecurityToken(securityToken);
            code = (RemoteExecBase)MessageHandler.getObjectFromMessage(message);
            mid = message.getJMSMessageID();
            String cid = message.getJMSCorrelationID();
            if (LOG.isTraceEnabled()) LOG.trace("(processRMIMessage) Request mid: " + mid + " cid:" + cid + "]: "  + code.getCode());

            // locateTarget throws when the target cannot be found in any map; that exception is
            // handled by the outer catch like any other failure.
            LisaServerObject target = locateTarget(message, code);
            if (target == null) {
                if (LOG.isDebugEnabled()) LOG.debug("(processRMIMessage) the remote object is unreachable (it was probably garbage collected), so we cannot fulfil this message: " + code.getCode());
                return;
            }

            if (LOG.isTraceEnabled()) LOG.trace("(processRMIMessage) Invoking for mid " + mid + "  code " + code.getCode() + " target " + target);
            // Rethrown after logging so the outer catch can send an error reply.
            try {
                code.execute(target);
            } catch (Throwable th) {
                LOG.error("Failed invoking target for mid " + mid, th);
                throw th;
            }

            if (LOG.isTraceEnabled()) LOG.trace("(processRMIMessage) Invoked OK, mid " + mid);


            // Only synchronous requests with a reply-to destination get an answer. With
            // RemoteMethodExec, an exception thrown by the target method is stored as the return
            // value, so it travels back as a normal reply.
            if (!code.isAsync() && message.getJMSReplyTo() != null)
            {
                if (LOG.isTraceEnabled())
                {
                    String tos = (code.getReturn() == null ) ? "null" : code.getReturn().toString();
                    LOG.trace("(processRMIMessage) Response to [" + cid + "]: " + tos);
                }

                sendMessage(code, mid, message, code.getReturn());
            }

        }
        catch(Throwable ex)
        {
            LOG.error("Caught throwable sending message for mid " + mid + " code: " + ((code == null)? ModuleCore.resources.get("autogen.net.MessageHandler.str.2", new String[0]): code.getCode()) + " message " + ex.getMessage(), ex);
            // Let's add a verbose message trace to the log - note: this might have a performance impact.
            try
            {
                LOG.error("Message " + traceMessage(message));
            }
            catch(Exception e)
            {
                LOG.error("Error decoding message, this is really hosed!", e);
            }

            // Asynchronous callers expect no reply, so their failures are only logged.
            if (code != null && code.isAsync())
            {
                LOG.error("Could not process message: " + ex.getMessage(), ex);
                return;
            }

            try
            {
                // Non-remote throwables are wrapped in a RemoteException so the caller always
                // receives that type; code may still be null if deserialization failed, in which
                // case sendMessage uses the default format.
                RemoteException ret = null;
                if (ex instanceof RemoteException)
                {
                    ret = (RemoteException)ex;
                }
                else
                {
                    ret = new RemoteException(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.7", new String[]{ex.getMessage()}), ex);
                }
                sendMessage(code, "", message, ret);
            }
            catch(Exception exx)
            {
                LOG.error("Could not deliver error message: " + exx.getMessage(), exx);
            }
        }
        finally
        {
            LisaSecurityManager.setCurrentSecurityToken(null);
        }
    }

    private LisaServerObject locateTarget(Message message, RemoteExecBase code) throws JMSException, RemoteException
    {
        // Lookup order is hardTargets (when kept), then softTargets, then dyingTargets, keyed by
        // the target name alone.
        String serviceRegistrationName = code.getTarget().getName();
        LisaServerObject target = null;
        if (keepHardRefsToServers) {
            target = hardTargets.get(serviceRegistrationName);
            if (target != null)
            {
                return target;
            }
        }
        SoftReference<LisaServerObject> targetRef = softTargets.get(serviceRegistrationName);
        target = (targetRef == null) ? null : targetRef.get();
        if (target == null)
        {
            if (LOG.isDebugEnabled()) LOG.debug("Couldn't find '" + serviceRegistrationName  + "' on first attempt, checking dying targets" + knownTargets());
            targetRef = dyingTargets.get(serviceRegistrationName);
            target = (targetRef == null) ? null : targetRef.get();
            if (target == null)
            {
                // The log line includes knownTargets(), while the exception built below passes an
                // empty string in that slot, so the registry listing stays out of the error sent
                // back.
                String warningMsg = ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.8", new Object[]{code.getTarget(), code.getCode(), knownTargets()});
                LOG.warn(warningMsg);
                // Optional request properties are logged to help identify the caller.
                String sender = message.getStringProperty("iTKO_Sender");
                if (sender != null)
                    LOG.warn("Sender: " + sender);

                String clientSideStack = message.getStringProperty("ClientSideStack");
                if (clientSideStack != null) {
                    LOG.info("Client side stack: " + clientSideStack);
                }

                String warningMsg2 = ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.8", new Object[]{code.getTarget(), code.getCode(), ""});
                throw new TargetNotFoundException(warningMsg2, null);
            }
        }

        return target;
    }

    private void sendMessage(RemoteExecBase rob, String mid, Message request, Object o) throws RuntimeException, JMSException, RemoteException
    {
        // Reuses this thread's reply session; the producer is created without a destination so the
        // reply-to queue can be given per send.
        QueueSession session = queueSessionForReplyThread.get();

        MessageProducer pub = session.createProducer(null);
        // Replies expire after NetConstants.MESSAGE_EXPIRY_MS when expiry is enabled.
        if (NetConstants.EXPIRE_MESSAGES)
            pub.setTimeToLive(NetConstants.MESSAGE_EXPIRY_MS);

        Message response = null;
        try {
            // The reply uses the request's message format, or the default when no request object
            // was decoded.
            response = MessageHandler.makeObjectMessage((rob == null) ? RemoteExecBase.MessageFormat.DEFAULT : rob.getMessageFormat(), session, o);
        } catch(RemoteException e) {
            LOG.error("Could not makeObjectMessage of class " + o.getClass().getName() + " stringValue:" + o, e);
            throw e;
        } catch(RuntimeException e) {
            LOG.error("Could not makeObjectMessage of class " + o.getClass().getName() + " stringValue:" + o, e);
            throw e;
        }

        try {
            // Add back the client side stack trace
            String clientSideStack = request.getStringProperty("ClientSideStack");
            if (clientSideStack != null) {
                response.setStringProperty("ClientSideStack", clientSideStack);
            }

            // Correlation id and receiver id are copied from the request so the client can match
            // this reply to its pending call.
            response.setJMSCorrelationID(request.getJMSCorrelationID());
            response.setStringProperty("iTKO_ReceiverId", request.getStringProperty("iTKO_ReceiverId"));
            // Replies are not persisted by the broker.
            pub.setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
            if (LOG.isTraceEnabled()) LOG.trace("About to reply to mid " + mid + " cid " + request.getJMSCorrelationID());
            pub.send(request.getJMSReplyTo(), response);
            if (LOG.isTraceEnabled()) LOG.trace("Replied to mid " + mid + " cid " + request.getJMSCorrelationID());
        } finally {
            // Only the per-reply producer is closed; the thread's session stays open for reuse.
            if(pub != null)
                pub.close();
        }
    }

    /**
     * Summarizes the key sets of all four maps for log output.
     */
    private static String knownTargets() {
        return ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.9",
                new Object[] {softTargets.keySet(), dyingTargets.keySet(), hardTargets.keySet(), colocated.keySet()});
    }
}
