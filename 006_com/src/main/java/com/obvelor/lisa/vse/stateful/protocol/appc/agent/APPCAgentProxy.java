package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This base class supports synchronized backchat between the client and server interceptors.
 */
public class APPCAgentProxy {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(APPCAgentProxy.class);
    /**
     * Subclasses read this flag to decide whether to keep looping.
     */
    protected AtomicBoolean keepRunning = new AtomicBoolean(true);
    /**
     * Holds a single pending signal: several messageSent calls before one wait release only one
     * waiter.
     */
    private final AtomicBoolean messageSent = new AtomicBoolean(false);
    private final Lock messageSentLock = new ReentrantLock();
    private final Condition messageSentCondition = messageSentLock.newCondition();
    /**
     * Bounded queue of pending status control messages.
     */
    private final BlockingQueue<CPICMessage> statusControlMessages = new LinkedBlockingQueue<CPICMessage>(
            AppcAgentProperties.getMessageQueueCapacity());


    /**
     * Places the provided message into this proxy's status control queue.
     *
     * @param message - the status control message.
     */
    public void queueStatusControlMessage(CPICMessage message) {
        try {
            // Blocks while the queue is full; on interrupt the message is dropped and the
            // interrupt flag is restored.
            statusControlMessages.put(message);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Error in queueing message {}", message, e);
        }
    }

    /**
     * Fetches the status control message.
     *
     * @return CPICMessage
     */
    protected final CPICMessage fetchStatusControlMessage() {
        // Non-blocking; returns null when no message is pending.
        return statusControlMessages.poll();
    }

    /**
     * Signals that a message was sent so the waiting side can proceed.
     */
    public final void messageSent() {
        messageSentLock.lock();

        try {
            messageSent.set(true);
            // signal, not signalAll: each sent message releases exactly one waiting thread.
            messageSentCondition.signal();
        } finally {
            messageSentLock.unlock();
        }

    }

    /**
     * Waits until the other side signals that a message was sent.
     */
    protected final void waitForDelivery() {
        messageSentLock.lock();
        try {
            // The loop guards against spurious wakeups and against a signal sent before the wait
            // began.
            while (!messageSent.get()) {
                messageSentCondition.await();
            }
            // Consumes the signal so the next wait blocks until a new message is sent.
            messageSent.set(false);
        } catch (InterruptedException e) {
            // An interrupt returns without consuming the signal; the interrupt flag is restored
            // so the caller can tell the wait did not complete.
            Thread.currentThread().interrupt();
            log.error("Error in waiting for message delivery", e);
        } finally {
            messageSentLock.unlock();
        }
    }

}
