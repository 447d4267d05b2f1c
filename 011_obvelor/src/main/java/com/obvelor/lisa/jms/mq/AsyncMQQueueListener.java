package com.obvelor.lisa.jms.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.TestExec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A listener that is attached to the MQ queue(s) that is performing the async
 * data capture. This class is a managed state, which means that one instance
 * will be shared by multiple transaction executions
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS", justification="no warn on non synchronized access to asyncMQQueueWR")
public class AsyncMQQueueListener extends ManagedState implements Runnable {
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.jms.mq.AsyncMQQueueListener");

    public final static int DEF_TIME_INTERVAL = 1;

    private boolean stop = false;
    private boolean pause;
    private boolean vse;
    private MQGetMessageOptions gmo;

    private MQJavaEngine mqJavaEngine;
    private AsyncMQQueueWrapper asyncMQQueueWR = null;
    private MQQueue persistentQueue = null;
    private boolean usePersistentQueue;
    private Runnable endRunnable;
    /**
     * Count seen on the wrapper just before the last message was handed over; in vse mode run
     * waits until the wrapper's count rises above this before reading again.
     */
    private long messageCount = 0;

    /**
     * Constructor
     */
    public AsyncMQQueueListener(MQGetMessageOptions gmo, MQJavaEngine mqJavaEngine, AsyncMQQueueWrapper asyncMQQueueWR) {
        this(gmo, mqJavaEngine, asyncMQQueueWR, false);
    }

    public AsyncMQQueueListener(MQGetMessageOptions gmo, MQJavaEngine mqJavaEngine, AsyncMQQueueWrapper asyncMQQueueWR, boolean vse) {
        this(gmo, mqJavaEngine, asyncMQQueueWR, DEF_TIME_INTERVAL, vse);
    }

    public AsyncMQQueueListener(MQGetMessageOptions gmo, MQJavaEngine mqJavaEngine, AsyncMQQueueWrapper asyncMQQueueWR, int timeIntervalSecs) {
        this(gmo, mqJavaEngine, asyncMQQueueWR, timeIntervalSecs, false);
    }

    public AsyncMQQueueListener(MQGetMessageOptions gmo, MQJavaEngine mqJavaEngine, AsyncMQQueueWrapper asyncMQQueueWR, int timeIntervalSecs, boolean vse) {
        this.gmo = gmo;
        this.mqJavaEngine = mqJavaEngine;
        this.asyncMQQueueWR = asyncMQQueueWR;
        if (this.mqJavaEngine != null) {
            usePersistentQueue = this.mqJavaEngine.usePersistentQueue4AsyncQWR();
        }
        this.vse = vse;
    }

    /**
     * Check if this listener has been told to stop watching the queue
     * 
     * @return true once stopWatching has been called
     */
    public boolean isStopped() {
        return stop;
    }

    public void setEndRunnable(Runnable endRunnable) {
        this.endRunnable = endRunnable;
    }

    /**
     * This method is used to stop the execution of the listener. It sets the
     * stop flag and wakes up anything waiting on the queue wrapper, so the
     * thread ends shortly.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NN", justification="Setting a boolean doesn't really need to be synchronized, and it's a conditional notify")
    public void stopWatching() {
        // Repeat calls, including from destroy and finalize, return here so the wrapper is
        // notified only once.
        if (stop) {
            return;
        }

        // set the stop flag
        stop = true;
        // check anything waiting on this listener and notify them
        AsyncMQQueueWrapper asyncMQQueueWR = this.asyncMQQueueWR;
        if (asyncMQQueueWR != null) {
            synchronized (asyncMQQueueWR) {
                // Wakes the vse wait in run() so it rechecks the stop flag instead of blocking
                // until the next consumer arrives.
                asyncMQQueueWR.notifyAll();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("AsyncMQQueueListener > StopWatching called so thread will die shortly. We also call close on the Queue connection. ");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            stopWatching();
        } finally {
            super.finalize();
        }
    }

    /**
     * This method pauses the watching of data while on is true
     * 
     * @param on
     */
    public synchronized void pauseWatching(boolean on) {
        this.pause = on;
    }

    /**
     * This is the method that performs the actual reading of the data, it
     * should pass data off to queue to be processed
     */
    public synchronized void exec() throws Exception {
        // While paused, each call returns at once without touching the queue, so run() keeps
        // looping without reading.
        if (pause) {
            return;
        }

        MQQueue currentQueue = null;
        try {
            // get a message with an mq message wrapper
            MQMessage msg = new MQMessage();

            // Preset IDs and properties on the empty message act as match criteria for the get
            // that follows.
            if (mqJavaEngine.isMqUseCorreclationIDOnSubscribe()) {
                mqJavaEngine.addMQCorrelationID(msg);
                mqJavaEngine.addMQMessageID(msg);
                mqJavaEngine.addMQGroupID(msg);
                // add any extend props for message
                mqJavaEngine.addExtendedSubscribeMessageProperties(msg);
            }

            // A persistent queue is opened once and kept until run() ends; otherwise a new queue
            // is opened on every call and closed in the finally block.
            if (usePersistentQueue) {
                if (persistentQueue == null) {
                    persistentQueue = mqJavaEngine.getSubscribeQueue(true);
                }
                currentQueue = persistentQueue;
            } else {
                currentQueue = mqJavaEngine.getSubscribeQueue(true);
            }
            if (log.isDebugEnabled()) {
                log.debug("Waiting for message from " + currentQueue.name);
            }

            // get the message off the Queue
            currentQueue.get(msg, gmo);

            // Reset the contents of the message. 
            msg = MQUtilities.copyMqMessage(msg);

            if (log.isDebugEnabled()) {
                log.debug("Successfully received message from " + currentQueue.name + ", ID: " + new String(Hex.encodeHex(msg.messageId)));
            }

            // hand it to the queue wrapper so that it can be processed
            if (asyncMQQueueWR != null) {
                synchronized (asyncMQQueueWR) {
                    // Record the wrapper count before adding, so in vse mode the next loop waits
                    // until a consumer has taken this message.
                    messageCount = asyncMQQueueWR.getMessageCount();
                }
                asyncMQQueueWR.addMessage(msg, mqJavaEngine.getNode().getName(), currentQueue, mqJavaEngine);
            }
            if (log.isDebugEnabled()) {
                log.debug(" com.obvelor.lisa.jms.mq.AsyncMQQueueListener > added msg to queue: ");
                log.debug(msg);
            }
        } catch (MQException mqEx) {
            // 2033: no message available
            if (mqEx.reasonCode != 2033) {
                log.debug("async.mq.queue.subscribe.error: " + MQUtilities.getExceptionMessage(mqEx), mqEx);
                throw mqEx;
            } // no message, the caller will try again
        } finally {
            try {
                // The persistent queue is not closed here; run() closes it once the loop ends.
                if (currentQueue != null && !this.usePersistentQueue) {
                    currentQueue.close();
                }
            } catch (Exception e) {
                log.debug("failed closing Queue: ", e);
            }
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Checked at the top of each pass so stopWatching or an engine request to stop
                // ends the loop after the current exec.
                if (stop) {
                    break;
                }
                boolean dirty = false;
                synchronized (this) {
                    dirty = mqJavaEngine.isEngineDirty();
                } // after attemtping to perform exec, we had an issue call and
                // it determined and dirty flag is on. so we should reset and
                // start over. (similar to a constructor) so we should exit the
                // async.
                if (dirty) {
                    log.debug("AsyncMQQueueListener is still alive, but we have an invalid engine so we break and die. ");
                    // before destroying any engine bound to this class ,we will
                    // destory all connections that we can.
                    try {
                        synchronized (this) {
                            mqJavaEngine.destroy();
                        }
                    } catch (Exception e) {
                        log.debug(e);// could be an invalid engine case
                    }
                    break; // exit, and let qwr re-init
                }

                // wait until the previous message has been consumed
                if (vse) {
                    AsyncMQQueueWrapper asyncMQQueueWR = this.asyncMQQueueWR;
                    if (asyncMQQueueWR != null) {
                        synchronized (asyncMQQueueWR) {
                            try {
                                while (!stop && asyncMQQueueWR.getMessageCount() <= messageCount) {
                                    asyncMQQueueWR.wait();
                                }
                                // Woken by stopWatching; leave without reading another message.
                                if (stop) {
                                    break;
                                }
                            } catch(InterruptedException e) {
                                // restore interrupt status
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }

                // perform the open, read a message, then close it again
                try {
                    exec();
                } catch (Exception e) {
                    log.debug("async.mq.queue.subscribe.error: " + e.getMessage(), e);
                    // log the exception and pass it off to the engine, if we
                    // are to stop, then stop this thread
                    synchronized (this) {
                        // The engine decides whether an exec failure is fatal; true stops the
                        // loop, false retries on the next pass.
                        if (mqJavaEngine.onException(e)) {
                            stop = true;
                        }
                    }
                }
            }

            // indicate shutdown
            synchronized (this) {
                // Dropping the engine and wrapper here releases them for garbage collection;
                // stopWatching reads the wrapper into a local to tolerate this.
                mqJavaEngine = null;
                asyncMQQueueWR = null;

                try {
                    if (persistentQueue != null) {
                        persistentQueue.close();
                    }
                } catch (Exception e) {
                    log.debug("failed closing persistent Queue: ", e);
                }
                persistentQueue = null;
            }
        } finally {
            // In a finally block so the end callback runs even if the loop throws, and its own
            // failure is only logged.
            if (endRunnable != null) {
                try {
                    endRunnable.run();
                } catch (Exception e) {
                    log.error("Error ending MQ listener thread: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Clean up all of our resources
     */
    @Override
    public void destroy(TestExec ts) {
        // remember:
        // this method will be called even when a new transaction
        // starts even if there is a listener running on the queue wrapper
        // from a previous transatction
        if (!ts.isPassedFromParentTest()) {
            stopWatching();
        } else if (log.isDebugEnabled()) {
            log.debug("Destroy was called on an async MQ listener, but it was marked as from a parent test so we ignore it.  NOTE: this could leave dangling assets if the subproc is executed on it's own.");
        }
        // OK we have to be carefull to not set the mqJavaEngine
        // as null if we are going to reuse this state variable
        // in case we have other transactions using cache or resume etc...
        // engine should null itself out on destroy call.
        //
        // so.. we don't do: mqJavaEngine = null;
    }

}
