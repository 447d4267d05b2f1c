package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ScheduleException;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.stats.jmx.StatisticsData;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.MonitoredObject;
import com.obvelor.util.StrUtil;
import com.obvelor.util.advice.TimeAdvisor;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base client object. Performs remote calls against the object named by its
 * ServiceName, either directly on a colocated server object or through a
 * Transactor, using the invokeMethod routines.
 **/
public abstract class ClientBase implements Serializable, MonitoredObject {
    private static final long serialVersionUID = 1L;
    protected static final Log cat = LogFactory.getLog(ClientBase.class);

    private ServiceName sn;

    private long timeout;

    /**
     * Toggles whether failures should be logged on certain actions.
     */
    private boolean _quiet;

    /**
     * Given a ServiceName, gets a String which is the name of the remote object
     */
    private static Map<ServiceName, String> serviceNameToName = Collections.synchronizedMap(new LRUMap(512));

    /**
     * Used to spawn off an async colocated object call in a new thread
     */
    private static Semaphore asyncThreadSem = new Semaphore(ServerRequestHandler.THREADS);
    /**
     * Colocated async calls run on this shared pool so the caller never blocks on the server
     * object; the semaphore, not the pool, bounds how many run at once.
     */
    private static ExecutorService asyncCallsToColocated = Executors.newCachedThreadPool(new ThreadFactory() {
        private int tcount = 1;

        @Override
        public Thread newThread(Runnable r) {
            // The default factory is wrapped only to give threads a numbered name. The counter is
            // not synchronized, so two threads created at once may share a number.
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName("Async colocated call thread " + tcount++);
            return t;
        }
    });

    private static TransactorAdvice transactorAdvice = new TransactorAdvice();

    {
        // Every instance starts with the global RPC timeout and quiet logging; setTimeout and
        // setQuiet change only this instance.
        timeout = new Long(NetConstants.RPC_TIMEOUT).longValue();
        _quiet = true;
    }

    /**
     * Set the Service Name to be this for this client.
     * 
     * @param fullUrl
     */
    protected void setServiceName(String fullUrl) {
        sn = new ServiceName(fullUrl);
    }

    protected void setServiceName(ServiceName sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [sn=" + sn + "]";
    }

    public ServiceName getServiceName() {
        return sn;
    }

    /**
     * Set up whether to spit out exceptions on remote calls
     * 
     * @param quiet
     */
    public void setQuiet(boolean quiet) {
        this._quiet = quiet;
    }

    @Override
    public boolean monitorAlert() throws Exception {
        try {
            // Any round trip counts as alive, so a cheap call with no arguments is used. An
            // exception of any kind marks the server as unreachable.
            invokeMethod("getServiceName");
            return true;
        } catch (Exception ex) {
            if (!_quiet) {
                cat.info("No response from remote server " + this, ex);
            }
            return false;
        }
    }

    /**
     * See if the remote object is answering a call. If it answers, return true.
     * False otherwise.
     **/
    public boolean pingServer() {
        try {
            return monitorAlert();
        } catch (Exception ex) {
            return false;
        }
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean pingServerWithTimeout(int to) {
        if (to < 1) {
            // A timeout below one second falls back to the lisa.net.connectTimeOut property, and
            // to 90 seconds if it is missing or unparsable.
            to = StrUtil.safeIntValue(Environment.getProperty("lisa.net.connectTimeOut"), 90);
        }
        // The multiplication is done in int before widening, so a value above about 2147483
        // seconds overflows.
        long timeoutms = to * 1000;
        while (timeoutms > 0) {

            long pingStart = System.currentTimeMillis();
            if (pingServer()) {
                return true;
            }
            if (!_quiet) {
                cat.debug("Couldn't connect to server = " + sn.getBaseURI());
            }
            long pingms = System.currentTimeMillis() - pingStart;
            // Pings are paced to about one per second. A ping that took 300ms is followed by a
            // 700ms sleep, and a ping slower than a second is retried at once.
            long sleepms = Math.max(0, 1000 - pingms);

            if (!_quiet) {
                cat.debug("Retrying server connect in " + sleepms + "ms");
            }
            try {
                Thread.sleep(sleepms); // sleep for just a little, before
                                       // asking for a registry again
                timeoutms = timeoutms - pingms - sleepms;
            } catch (InterruptedException ignore) {
                if (!_quiet) {
                    cat.info("Interrupted while waiting to connect to LISA Server " + sn.getBaseURI());
                }
                // An interrupt ends the wait as a failure rather than retrying, and the thread's
                // interrupt flag is left cleared.
                return false;
            }
        }
        // Timed out
        if (!_quiet) {
            cat.info("Timed out connecting to the LISA Registry.");
        }// end of if (!_quiet)
        return false;
    }

    protected Object invokeMethod(String method) throws RemoteException {
        // get reflection going by filling in nulls...
        return invokeMethod(method, null, null);
    }

    protected Object invokeMethod(String method, String[] argTypes, Serializable[] args) throws RemoteException {
        // Only logged, and only when not quiet. A blocking call on the Swing thread freezes the UI
        // for up to the RPC timeout.
        if (!_quiet && SwingUtilities.isEventDispatchThread()) {
            cat.error("You are making a remote call to " + sn
                    + " from the Swing thread: fix this.\nThis stack trace is for info only, it is not throwing the exception back to the caller.", new RemoteException());
        }
        boolean callingGetName = false;
        // Only the no-argument getName is cached, keyed by ServiceName in a shared LRU of 512
        // entries, so all clients for the same service share the entry.
        if ("getName".equals(method) && argTypes == null && args == null) {
            callingGetName = true;
            // Return from cache if populated
            String cachedName = serviceNameToName.get(sn);
            if (cachedName != null) {
                if (cat.isTraceEnabled()) {
                    cat.trace("getName cache hit for " + cachedName);
                }
                return cachedName;
            }
        }

        // Look for colocated server to avoid the transaction overhead
        LisaServerObject colocatedServer = ServerRequestHandler.lookupServerObject(sn);
        // A colocated server runs the exec in process and skips the transactor. Its getName result
        // is not added to the cache.
        RemoteExecBase exec = new RemoteMethodExec(sn, method, argTypes, args, false);
        if (colocatedServer != null) {
            return invokeColocated(method, colocatedServer, exec);
        }
        Object returnVal = transact(exec);
        // Only String results are cached, so a returned exception or null is never stored and the
        // next call retries remotely.
        if (callingGetName && returnVal != null && returnVal instanceof String) {
            serviceNameToName.put(sn, (String) returnVal);
        }
        // Remote runtime exceptions come back as return values and are rethrown here. Checked
        // exceptions are still returned for the caller's throwX helpers.
        handleRuntimeException(returnVal);
        return returnVal;
    }

    private Object invokeColocated(String method, LisaServerObject colocatedServer, RemoteExecBase exec) throws RemoteException {
        if (cat.isTraceEnabled()) {
            cat.trace("Colocated object call: " + sn + " " + method);
        }
        // Tie directly into the object!
        exec.execute(colocatedServer);
        Object returnVal = exec.getReturn();
        handleRuntimeException(returnVal);
        return returnVal;
    }

    /**
     * Throw the runtime exception if that is the returned value
     * 
     * @param obj
     */
    private void handleRuntimeException(Object obj) {
        // Only unchecked exceptions are rethrown. Any other Exception result passes through as a
        // normal return value.
        if (obj instanceof RuntimeException) {
            throw (RuntimeException) obj;
        }
    }

    /**
     * Form of invoke method that doesn't expect a return value. This doesn't
     * block, or wait for the remote side to respond. Use this when firing events
     * remotely or where blocking isn't necessary or desired. This will speed up
     * many things but may also lead to out of order events, especially when
     * using a high volume, async interface such as registry event publishing or
     * test event listeners, etc.
     */
    protected void invokeMethodAsync(String method) throws RemoteException {
        invokeMethodAsync(method, null, null);
    }// end of protected void invokeMethodAsync(String)

    /**
     * Form of invoke method that doesn't expect a return value. This doesn't
     * block, or wait for the remote side to respond. Use this when firing events
     * remotely or where blocking isn't necessary or desired. This will speed up
     * many things but may also lead to out of order events, especially when
     * using a high volume, async interface such as registry event publishing or
     * test event listeners, etc.
     */
    protected void invokeMethodAsync(String method, String[] argTypes, Serializable[] args) throws RemoteException {

        if (cat.isTraceEnabled()) {
            cat.trace("(invokeMethodAsync) method:" + StrUtil.safeString(method));
        }
        // Look for colocated server to avoid the transaction overhead
        LisaServerObject colocatedServer = ServerRequestHandler.lookupServerObject(sn);
        final RemoteExecBase exec = new RemoteMethodExec(sn, method, argTypes, args, true /* we won't wait for response */);

        if (colocatedServer != null) {
            if (cat.isTraceEnabled()) {
                cat.trace("Colocated async object call: " + sn + " " + method);
            }
            try {
                // Blocks the caller once ServerRequestHandler.THREADS colocated async calls are in
                // flight, which bounds thread growth in the cached pool.
                asyncThreadSem.acquire();
            } catch (InterruptedException e) {
                throw new RemoteException("Could not acquire aysnc thread semaphore", e);
            }
            asyncCallsToColocated.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The exec is built with the no-wait flag. Failures here are only logged
                        // and never reach the caller, and the permit is always returned.
                        exec.execute(colocatedServer);
                    } catch (RemoteException e) {
                        cat.warn("Async call failed!", e);
                    } finally {
                        asyncThreadSem.release();
                    }
                }
            });
        } else
            transact(exec);
    }

    /**
     * Fire off a complete script to the server
     */
    protected Object invokeFullScript(String script, Serializable[] args) throws RemoteException {
        RemoteExecBase exec = new RemoteScriptExec(sn, script, args);
        return transact(exec);
    }

    /**
     * Transactor used to execute an exec object
     * 
     * @param exec
     * @return returned object, either an exception or a result
     * @throws RemoteException
     */
    private Object transact(RemoteExecBase exec) throws RemoteException {
        // The advisor watches each transaction with threshold 20. It may be null, hence the null
        // check before ending it.
        TimeAdvisor ta = TimeAdvisor.register(transactorAdvice, 20);
        try {
            Transactor transactor = new Transactor(sn);
            // A new Transactor is built per call and uses this instance's current timeout, which
            // waitForSyncPoint and getDiagnosticZip change.
            return transactor.transact(exec, timeout);
        } finally {
            if (ta != null) {
                ta.end();
            }
        }
    }

    /**
     * Take an Object result from an invokeMethod call, and check to see if it is
     * an Exception. Then throw that exception.
     **/
    protected void throwException(Object result) throws Exception {
        // These helpers rethrow a result only if it is of the named type, and otherwise do
        // nothing, so several can be chained on one result.
        if (result != null && Exception.class.isAssignableFrom(result.getClass())) {
            throw (Exception) result;
        }
    }

    protected void throwLisaException(Object result) throws LisaException {
        if (result != null && LisaException.class.isAssignableFrom(result.getClass())) {
            throw (LisaException) result;
        }
    }

    protected void throwTestRunException(Object result) throws TestRunException {
        if (result != null && TestRunException.class.isAssignableFrom(result.getClass())) {
            throw (TestRunException) result;
        }
    }

    protected void throwScheduleException(Object result) throws ScheduleException {
        if (result != null && ScheduleException.class.isAssignableFrom(result.getClass())) {
            throw (ScheduleException) result;
        }
    }

    protected void throwTestDefException(Object result) throws TestDefException {
        if (result != null && TestDefException.class.isAssignableFrom(result.getClass())) {
            throw (TestDefException) result;
        }
    }

    protected void throwIllegalStateException(Object result) throws IllegalStateException {
        if (result != null && IllegalStateException.class.isAssignableFrom(result.getClass())) {
            throw (IllegalStateException) result;
        }
    }

    protected void throwIllegalArgumentException(Object result) throws IllegalArgumentException {
        if (result != null && IllegalArgumentException.class.isAssignableFrom(result.getClass())) {
            throw (IllegalArgumentException) result;
        }
    }

    protected void throwInterruptedException(Object result) throws InterruptedException {
        if (result != null && InterruptedException.class.isAssignableFrom(result.getClass())) {
            throw (InterruptedException) result;
        }
    }

    protected void throwIOException(Object result) throws java.io.IOException {
        if (result != null && java.io.IOException.class.isAssignableFrom(result.getClass())) {
            throw (java.io.IOException) result;
        }
    }

    protected void throwRemoteException(Object result) throws RemoteException {
        if (result != null && RemoteException.class.isAssignableFrom(result.getClass())) {
            throw (RemoteException) result;
        }
    }

    protected void throwTimeoutException(Object result) throws TimeoutException {
        if (result != null && TimeoutException.class.isAssignableFrom(result.getClass())) {
            throw (TimeoutException) result;
        }
    }

    // Get the performance data from the remote object
    public final StatisticsData getPerformanceStats() throws RemoteException {
        Object o = invokeMethod("getPerformanceStats");
        return (StatisticsData) o;
    }

    public String dumpThreads(String tag) throws RemoteException {
        return (String) invokeMethod("dumpThreads", //
                new String[] { String.class.getName() }, //
                new Serializable[] { tag } //
        );
    }

    public String dumpHeap(String tag) throws RemoteException {
        return (String) invokeMethod("dumpHeap", //
                new String[] { String.class.getName() }, //
                new Serializable[] { tag } //
        );
    }

    public String gc() throws RemoteException {
        return (String) invokeMethod("gc", null, null);
    }

    public byte[] getDiagnosticZip() throws RemoteException {
        // longer timeout here
        long oldTimeout = getTimeout();
        setTimeout(2 * 60 * 1000);
        try {
            return (byte[]) invokeMethod("getDiagnosticZip", null, null);
        } finally {
            setTimeout(oldTimeout);
        }
    }

    public ServiceName getRegistry() throws RemoteException {
        return (ServiceName) invokeMethod("getRegistry");
    }

    public Map<String, Number> getMetrics() throws RemoteException {
        // The remote result is an unchecked cast; a type mismatch surfaces only when the entries
        // are read.
        return (Map) invokeMethod("getMetrics");
    }

    public Map<String, Number> getMetrics(int lastx_minutes) throws RemoteException {
        return (Map) invokeMethod("getMetrics", //
                new String[] { Integer.TYPE.getName() }, //
                new Serializable[] { Integer.valueOf(lastx_minutes) } //
        );
    }

    public Map<String, Number> getMetrics(int lastx_minutes, boolean includeCurrent) throws RemoteException {
        return (Map) invokeMethod("getMetrics", //
                new String[] { Integer.TYPE.getName(), Boolean.TYPE.getName() }, //
                new Serializable[] { Integer.valueOf(lastx_minutes), Boolean.valueOf(includeCurrent) } //
        );
    }

    public void pushLogging(String newlog4jLogLevel) throws RemoteException {
        invokeMethod("pushLogging", //
                new String[] { String.class.getName() }, //
                new Serializable[] { newlog4jLogLevel } //
        );
    }

    public void popLogging() throws RemoteException, EmptyStackException {
        invokeMethod("popLogging", null, null);
    }

}// end of public abstract class ClientBase
