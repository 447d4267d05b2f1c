/*
 * Runs a background thread that repeatedly dequeues messages from the engine's AQ queue and passes
 * each one to the wrapper. start creates the thread once. stop sets a flag, wakes any waiter on
 * the wrapper's monitor, and joins the thread. When continuousDequeue is false, each dequeue first
 * waits until the wrapper's message count rises above the count exec saved before its last
 * hand-off. The loop ends on stop, on interrupt, or when the engine reports itself dirty, in which
 * case the engine is destroyed.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.test.ManagedState;

import oracle.AQ.AQDequeueOption;
import oracle.AQ.AQException;
import oracle.AQ.AQMessage;
import oracle.AQ.AQQueue;
import oracle.sql.ORADataFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsyncOracleAqQueueListener extends ManagedState implements Runnable {
    protected static Log logger = LogFactory.getLog(AsyncOracleAqQueueListener.class);
    /**
     * Error code the dequeue raises when the wait time passes with no message; exec treats it as
     * an empty poll, not a failure.
     */
    private static final int ORACLE_AQ_TIMEOUT_ERROR_CODE=25228;
    /**
     * Applied when the dequeue options have a wait time of zero or less, so each dequeue blocks
     * for at most this long before the loop checks stop and engine state again.
     */
    private static final int ORACLE_AQ_DEFAULT_WAIT_TIME=5; //seconds

    public static final int DEF_TIME_INTERVAL = 1;
    /**
     * Read and written only under this object's lock.
     */
    private boolean stop = false;

    private OracleAqJPubEngine aqJavaEngine;
    private AsyncOracleAqQueueWrapper wrapper = null;
    private Thread thread;
    /**
     * The wrapper's count, copied in exec just before each hand-off; run's wait loop compares
     * against it.
     */
    private long messageCount = 0L;
    private boolean continuousDequeue;

    public AsyncOracleAqQueueListener(OracleAqJPubEngine mqJavaEngine, AsyncOracleAqQueueWrapper asyncMQQueueWR, boolean continuousDequeue) {
        aqJavaEngine = mqJavaEngine;
        wrapper = asyncMQQueueWR;
        this.continuousDequeue = continuousDequeue;
    }

    public synchronized void start() {
        // The thread field is never cleared, so every call after the first returns here.
        if (thread != null) {
            return;
        }
        stop = false;
        thread = new Thread(this, "Oracle AQ Listener: " + aqJavaEngine.describeSubscribeDestination());
        thread.start();
    }

    public void stop() {
        Thread thread;
        AsyncOracleAqQueueWrapper wrapper;
        // The fields are copied under the lock, then the notify and join happen outside it,
        // because the listener thread synchronizes on this at each loop check and would block
        // against a joiner holding the lock.
        synchronized (this) {
            if (stop) {
                return;
            }
            stop = true;
            thread = this.thread;
            wrapper = this.wrapper;
        }
        // Wakes the listener if it is parked in monitor.wait, so it sees stop set.
        if (wrapper != null) {
            synchronized (wrapper.monitor) {
                wrapper.monitor.notifyAll();
            }
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void finalize() throws Throwable {
        try {
            stop();
        } finally {
            super.finalize();
        }
    }

    protected void exec() {
        synchronized (this) {
            if (stop) {
                return;
            }
        }
        try {
            AQQueue queue = aqJavaEngine.getQueue();
            AQDequeueOption options = aqJavaEngine.getDequeueOptions();
            ORADataFactory dataConverter = aqJavaEngine.getDataConverter();
            AQMessage message=null;
            // Example: a wait time of 0 becomes 5 seconds.
            if (options.getWaitTime()<=0){
                options.setWaitTime(ORACLE_AQ_DEFAULT_WAIT_TIME);
            }
            try{
                // With a converter, the queue is cast so that the dequeue overload mapping the
                // payload through it can be used.
                if (dataConverter != null) {
                    message=((oracle.AQ.AQOracleQueue) queue).dequeue(options, dataConverter);
                } else {
                    message = queue.dequeue(options);
                }
            } catch (AQException e){
                // JMS might not generate anything in this situation.  But maybe we should?
                if (e.getErrorCode() != ORACLE_AQ_TIMEOUT_ERROR_CODE) {
                    throw e;    // rethrow original exception
                } else if (logger.isDebugEnabled()) {
                    logger.debug("Timeout waiting for AQ message");
                }
            }
            AsyncOracleAqQueueWrapper wrapper;
            synchronized (this) {
                wrapper = this.wrapper;
            }
            if (message!=null){
                long messageCount;
                // The count is read before addMessage, under the same monitor the wait loop in run
                // uses.
                synchronized (wrapper.monitor) {
                    messageCount = wrapper.getMessageCount();
                }
                synchronized (this) {
                    this.messageCount = messageCount;
                }
                wrapper.addMessage(message, aqJavaEngine.getNode().getName());
            }
        } catch (Exception e) {
            // Failures are only logged, so run keeps looping and tries again on the next pass.
            logger.error("Exception accession AQ queue: " + e.getMessage(), e);
        }
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        while (true) {
            // A dirty engine ends the thread; a failure while destroying it is logged at debug
            // level only.
            if (aqJavaEngine.isEngineDirty()) {
            	if (logger.isDebugEnabled()) {
            		logger.debug("AsyncOracleAqQueueListener is still alive, but we have an invalid engine so we break and die. ");
            	}
                try {
                    aqJavaEngine.destroy();
                } catch (Exception e) {
                    logger.debug(e);
                }
                return;
            }
            if (!this.continuousDequeue) {
                AsyncOracleAqQueueWrapper wrapper = this.wrapper;
                if (wrapper != null) {
                    try {
                        long messageCount;
                        synchronized (this) {
                            messageCount = this.messageCount;
                        }
                        // Checks stop under the monitor before each wait, so a stop issued before
                        // the wait began is not missed; stop's notifyAll covers a stop issued during
                        // the wait.
                        while (true) {
                            synchronized (wrapper.monitor) {
                                synchronized (this) {
                                    if (stop) {
                                        break;
                                    }
                                }
                                // Example: saved count 3 and wrapper count 4 break out to dequeue;
                                // at 3 the thread waits again.
                                if (wrapper.getMessageCount() > messageCount) {
                                    break;
                                }
                                wrapper.monitor.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends the thread without another dequeue.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            exec();
            // Checked after exec, so a stop issued during a blocking dequeue ends the loop once
            // that attempt returns.
            synchronized (this) {
                if (stop) {
                    return;
                }
            }
        }
    }
}
