package com.obvelor.lisa.messaging.async;

import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消息存储
 * The basic class for asynchronous messages.
 * The class is responsible for storing messages as soon as they arrive
 * into a queue and for coordinating the delivery of messages to consumers.
 * 
 * 消息队列的实现：Lock+Condition
 */
public class AsyncMessageReceiverStore<M, D> implements AsyncMessageReceiver<M, D>, AsyncMessageStore<M, D> {

    private static final Log logger = LogFactory.getLog(AsyncMessageReceiverStore.class);
    public static final String TYPE = "com.obvelor.lisa.messaging.async.AsyncMessageReceiverStore";

    private final String name;
    /**
     * Holds messages first in, first out; it is read and written only while the lock is held.
     */
    private final List<AsyncMessage<M, D>> queue = new LinkedList<AsyncMessage<M, D>>(); // 用于存储消息
    private final AsyncMessageSourceTracker<M, D> tracker;

    // The list of blocked operations that are potentially available for new messages.
    private final List<AsyncMessageControl<M, D>> notifiableControllers = new LinkedList<AsyncMessageControl<M, D>>();

    private final Lock lock = new ReentrantLock();
    private final Condition messageReadyCondition = lock.newCondition();

    /**
     * Counts messages that no waiting or notified controller has taken yet; put raises it and
     * claims by controllers lower it.
     */
    private int unclaimedMessageCount;
    /**
     * Never decreases, so a nonzero value means the store has received at least one message.
     */
    private int totalMessageCount;

    private boolean closed;
    private LisaException notifiedError;

    /**
     * 构造函数
     */
    public AsyncMessageReceiverStore() {
        this(null);
    }

    /**
     * Constructor
     * 
     * @param name The name of the store.
     */
    public AsyncMessageReceiverStore(String name) {
        this.name = name;
        if (logger.isTraceEnabled()) {
            logger.trace("Async store created (" + identifyStore() + "): " + name);
        }

        tracker = new AsyncMessageSourceTracker<M, D>(this);
    }

    public void addSource(AsyncMessageSource<M, D> source) {
        tracker.registerAsyncMessageSource(source);
    }

    /**
     * Notify the receiver that an error has occurred and should be thrown into any waiting controller.
     * 
     * @param error The error that is thrown
     */
    public void notifyError(LisaException error) {
        lock.lock();
        try {
            // Keeps only the latest error; every later poll with an empty queue throws it until
            // the store is discarded.
            notifiedError = error;
            messageReadyCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean closeIfUsedAndEmpty() {
        lock.lock();
        try {
            // Only closes a store that has been used and has since been drained; a store that
            // never got a message stays open.
            if (totalMessageCount == 0 || !queue.isEmpty()) {
                return false;
            }

            close();
            return true;
        } finally {
            lock.unlock();
        }
    }

    public void close() {
        lock.lock();
        try {
            // The flag is set before signalling so that woken pollers see it in checkErrorOrClosed
            // and throw.
            closed = true;

            messageReadyCondition.signalAll();

            tracker.unregisterAsyncMessageSources();
            dropMessages();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Put a new message.
     * Returns false if the receiver has been closed.
     *
     * @param asyncMessage The message.
     * @return False if store no longer accepts new messages.
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NN", justification = "Findbugs is confused because it's using a reentrant lock to synchronize everything except for wait/notify themselves")
    public boolean put(AsyncMessage<M, D> asyncMessage) {
        lock.lock();
        try {
            if (closed) {
                return false;
            }

            queue.add(asyncMessage);
            totalMessageCount++;
            unclaimedMessageCount++;

            if (logger.isTraceEnabled()) {
                logger.trace("Async store (" + identifyStore() + ") added message : " + asyncMessage.toTraceString()
                    + ", unclaimed message count = " + unclaimedMessageCount);
            }

            // Wakes every thread blocked in poll, then tries to hand the message to one parked
            // controller as well.
            messageReadyCondition.signalAll();

            if (unclaimedMessageCount > 0) {
                boolean notified = false;

                AsyncMessageControl<M, D> notifiableController = null;
                // Controllers that turn down the notification are removed anyway; the loop stops
                // at the first one that accepts.
                while (!notified && !notifiableControllers.isEmpty()) {
                    notifiableController = notifiableControllers.remove(0);
                    notified = notifiableController.notifyNewMessage(this);
                }

                if (notified) {
                    unclaimedMessageCount--;
                    if (logger.isTraceEnabled()) {
                        logger.trace("Async store (" + identifyStore() + ") notified a controller (" + System.identityHashCode(notifiableController) + "), unclaimed message count = " + unclaimedMessageCount);
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * When an operation blocks for a control it may want to be notified
     * if the manager wishes to perform some other action.
     *
     * @param control The blocked operation.
     */
    @Override
    public void interruptPoll(AsyncMessageControl<M, D> control) {
        lock.lock();
        try {
            messageReadyCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Take method for taking the next message.
     * Control can be null for a non-closable operation.
     * Take blocks indefinitely until either a message is available to consume or
     * the store is closed (at which point it throws an exception).
     * 消息阻塞时，需要能够被唤醒，比如某些意外情况
     *
     * @param control The control if the operation can be closed.
     * @return The message or null if the wait is interrupted.
     * @throws LisaException when the store is closed
     */
    @Override
    public AsyncMessage<M, D> take(@Nullable AsyncMessageControl<M, D> control) throws LisaException {
        // A timeout of -1 makes poll wait with no deadline.
        return poll(control, -1);
    }

    /**
     * 尝试从队列取消息，能被唤醒，超时或消息到了
     * Poll method for taking the next message.
     * Control can be null for a non-closable operation.
     * Poll blocks indefinitely until either a message is available to consume or
     * the timeout expires or the store is closed or the control blocking the operation
     * requests to break out.
     *
     * @param control The control if the operation can be closed.
     * @param timeout A timeout in milliseconds. Use <= 0 to wait indefinitely.
     * @return The message or null if timed out or poll is interrupted.
     * @throws LisaException when the store is closed
     */
    @Override
    public AsyncMessage<M, D> poll(@Nullable AsyncMessageControl<M, D> control, long timeout) throws LisaException {
        // A timeout of zero or less gives 0, which means no deadline; for example, a timeout of
        // 500 at time T gives a deadline of T+500.
        long timeoutTime = (timeout <= 0) ? 0 : (System.currentTimeMillis() + timeout);
        lock.lock();
        try {
            if (control != null) {
                // The check must come before startWaiting, because it tells whether this wait
                // already used up a notification.
                boolean solicited = control.wasNotifiedBy(this);
                if (!control.startWaiting(this)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Async store (" + identifyStore() + ") interrupted before poll operation");
                    }
                    return null;
                }

                // A controller that waits without being notified claims a message by itself, so
                // the counter drops here, and it may go below zero.
                if (!solicited) {
                    unclaimedMessageCount--;
                    if (logger.isTraceEnabled()) {
                        logger.trace("Async store (" + identifyStore() + ") waiting without being notified, unclaimed message count = " + unclaimedMessageCount);
                    }
                }

                // While waiting, a controller must not stay in the notify list, or put could hand
                // it a second notification.
                notifiableControllers.remove(control);
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Async store (" + identifyStore() + ") started poll operation");
            }

            try {
                Date deadline = null;
                while (true) {
                    if (!queue.isEmpty()) {
                        AsyncMessage<M, D> message = queue.remove(0);

                        if (logger.isTraceEnabled()) {
                            logger.trace("Async store (" + identifyStore() + ") received message: " + message.toTraceString());
                        }

                        if (message.isError()) {
                            // Error messages are taken off the queue, and their exception is
                            // thrown to the caller.
                            throw message.getException();
                        } else {
                            return message;
                        }
                    }

                    // Queued messages are served before an error or a close is reported.
                    checkErrorOrClosed();

                    // 如果没收到消息，也没有错误，也没关闭
                    if (control != null && !control.checkWaiting(this)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Async store (" + identifyStore() + ") interrupted during poll operation");
                        }

                        return null;
                    }

                    // 等待消息、超时，或者尝试从队列中获取
                    try {
                        if (timeoutTime != 0) {
                            if (deadline == null) {
                                deadline = new Date(timeoutTime);
                            }
                            // The same deadline is used on every loop, so a spurious wakeup does
                            // not extend the timeout.
                            if (!messageReadyCondition.awaitUntil(deadline)) {
                                // On timeout, an error or a close wins over returning null.
                                checkErrorOrClosed();

                                if (logger.isTraceEnabled()) {
                                    logger.trace("Async store (" + identifyStore() + ") timed out during poll operation");
                                }

                                return null;
                            }
                        } else {
                            messageReadyCondition.await();
                        }
                    } catch (InterruptedException e) {
                        throw new InterruptedLisaException(e.getMessage(), e);
                    }
                }
            } finally {
                // Once the wait ends, the controller is either told about the backlog right away
                // or put back in the list to hear about the next put.
                if (control != null) {
                    control.stopWaiting(this);
                    // Non-interrupting controllers are neither notified nor parked here again.
                    if (!control.isNonInterrupting()) {
                        if (unclaimedMessageCount > 0 && control.notifyNewMessage(this)) {
                            unclaimedMessageCount--;
                            if (logger.isTraceEnabled()) {
                                logger.trace("Async store (" + identifyStore() + ") notified controller about backlog, unclaimed message count = " + unclaimedMessageCount);
                            }
                        } else {
                            notifiableControllers.add(control);
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private void checkErrorOrClosed() throws LisaException {
        if (notifiedError != null) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.async.AsyncMessageReceiverStore.str.0", notifiedError.getMessage()), notifiedError);
        }

        if (closed) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.async.AsyncMessageReceiverStore.str.1"), null);
        }
    }

    private String identifyStore() {
        return name + ":" + System.identityHashCode(this);
    }

    /**
     * Request to drop all messages left in the queue
     * ( Useful for cleanup operations )
     */
    public void dropMessages() {
        lock.lock();
        try {
            if (!queue.isEmpty()) {
                for (AsyncMessage<M, D> pendingMessage : queue) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Async store (" + identifyStore() + ") dropped message: " + pendingMessage.toTraceString());
                    } else {
                        // Without trace enabled, each dropped message is still logged as a
                        // warning. The queue is cleared once every message has been logged.
                        logger.warn("Dropped message from: " + toString() + " message: " + pendingMessage.toString());
                    }
                }
                queue.clear();
            }
        } finally {
            lock.unlock();
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Async store (" + identifyStore() + ") closed");
        }
    }

    @Override
    public String toString() {
        return name != null?name:super.toString();
    }

}
