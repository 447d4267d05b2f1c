/*
 * Fans messages out to registered receivers, and keeps messages that no receiver took in a pending
 * list so a receiver added later is handed them. A counter bumped on each receiver addition lets
 * notifyReceivers tell whether the receivers it already tried are still the current set; if so,
 * and none accepted, the message becomes pending. Calls to receivers' put run outside the lock on
 * snapshot copies. Delivery and pending counts feed isUsedAndEmpty, and close makes
 * notifyReceivers refuse new messages.
 */
package com.obvelor.lisa.messaging.async;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractAsyncMessageSource<M,D> implements AsyncMessageSource<M,D> {

    private static final Log logger = LogFactory.getLog(AbstractAsyncMessageSource.class);

    /**
     * Receivers are offered messages in registration order.
     */
    private final List<AsyncMessageReceiver<M,D>> receiverList = new LinkedList<AsyncMessageReceiver<M,D>>();
    /**
     * Incremented only by addAsyncReceiver; removing a receiver leaves it unchanged.
     */
    private int asyncQueuesModCount = 0;
    private final List<AsyncMessage<M, D>> pendingMessages = new LinkedList<AsyncMessage<M, D>>();
    /**
     * Counts messages accepted by at least one receiver, including pending ones later taken by a
     * newly added receiver.
     */
    private int deliveredMessageCount;
    private boolean closed;

    protected AbstractAsyncMessageSource() {
        if (logger.isTraceEnabled()) {
            logger.trace("Async source (" + identifySource() + ") created: " + getClass().getSimpleName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * A fresh source that has delivered nothing is not "used", so this stays false until the first
     * delivery.
     */
    protected synchronized boolean isUsedAndEmpty() {
        return this.deliveredMessageCount > 0 && this.pendingMessages.isEmpty();
    }

    /**
     * Only sets the flag checked by notifyReceivers; subclasses add their own cleanup.
     */
    protected synchronized void close() {
        this.closed = true;
    }

    @Override
    public void addAsyncReceiver(AsyncMessageReceiver<M,D> receiver) {
        List<AsyncMessage<M, D>> pendingMessagesCopy;
        synchronized(this) {
            this.receiverList.add(receiver);
            // Bumping the counter makes a notifyReceivers loop that failed on the old receiver set
            // try again with the new one.
            this.asyncQueuesModCount++;
            if (this.pendingMessages.isEmpty()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Async source (" + identifySource() + ") added receiver (" + identifyReceiver(receiver) + ") with no pending messages"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                // Returning inside the synchronized block releases the lock; there is nothing to
                // hand over.
                return;
            }
            // Snapshot taken under the lock so the receiver's put can run without holding it.
            pendingMessagesCopy = new ArrayList<AsyncMessage<M, D>>(this.pendingMessages);
            if (logger.isTraceEnabled()) {
                logger.trace("Async source (" + identifySource() + ") added receiver (" + identifyReceiver(receiver) + ") with " + pendingMessagesCopy.size() + " pending message(s)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }

        // Offers each pending message to the new receiver only. Refused messages are removed from
        // the copy, so they stay pending in the real list.
        for (Iterator<AsyncMessage<M, D>> iter = pendingMessagesCopy.iterator(); iter.hasNext();) {
            AsyncMessage<M, D> message = iter.next();
            if (!receiver.put(message)) {
                iter.remove();
                if (logger.isTraceEnabled()) {
                    logger.trace("Async source (" + identifySource() + ") unsuccessfully offered message to receiver (" + identifyReceiver(receiver) + "): " + message.toTraceString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Async source (" + identifySource() + ") successfully offered message to receiver (" + identifyReceiver(receiver) + "): " + message.toTraceString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }

        if (!pendingMessagesCopy.isEmpty()) {
            synchronized(this) {
                // Removes only what the receiver accepted. For example, with 3 pending and 2
                // accepted, those 2 leave the pending list and the count rises by 2, while 1 stays
                // pending.
                this.pendingMessages.removeAll(pendingMessagesCopy);
                this.deliveredMessageCount += pendingMessagesCopy.size();
            }
        }
    }

    @Override
    public synchronized void removeAsyncReceiver(AsyncMessageReceiver<M,D> receiver) {
        this.receiverList.remove(receiver);
        if (logger.isTraceEnabled()) {
            logger.trace("Async source (" + identifySource() + ") removed receiver (" + identifyReceiver(receiver) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Logs pending messages and removes them from the pending list.
     */
    public synchronized void dropMessages() {
        if (!this.pendingMessages.isEmpty()) {
            // Each message is logged once: at trace if enabled, otherwise as a warning. The
            // delivered count is not touched.
            for (AsyncMessage<M, D> pendingMessage : this.pendingMessages) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Async source (" + identifySource() + ") dropped message: " + pendingMessage.toTraceString()); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    logger.warn("Dropped message: " + pendingMessage); //$NON-NLS-1$
                }
            }
            this.pendingMessages.clear();
        }
    }

    protected boolean notifyReceivers(AsyncMessage<M, D> message) {
        // This local shadows the field and starts at 0. If no receiver was ever added (field also
        // 0), the first pass queues the message as pending at once. With a field value of 2, for
        // example, it snapshots the receivers and offers the message. If none accept, the next
        // pass sees 2 == 2 and queues it, unless a receiver was added in between.
        int asyncQueuesModCount = 0;
        List<AsyncMessageReceiver<M, D>> receiverListCopy;
        while (!Thread.currentThread().isInterrupted()) {
            synchronized(this) {
                if (this.closed) {
                    // The only case that returns false: a closed source takes no new messages.
                    return false;
                }
                // Equal counters mean every current receiver has already been offered this
                // message.
                if (asyncQueuesModCount == this.asyncQueuesModCount) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Async source (" + identifySource() + ") added pending message for " + this.receiverList.size() + " receiver(s): " + message.toTraceString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    this.pendingMessages.add(message);
                    return true;
                }
                receiverListCopy = new ArrayList<AsyncMessageReceiver<M, D>>(this.receiverList);
                asyncQueuesModCount = this.asyncQueuesModCount;
            }

            boolean put = false;
            // Every receiver in the snapshot is offered the message, even after one accepts, so
            // several may receive it; |= does not short-circuit.
            for (AsyncMessageReceiver<M, D> asyncQueue : receiverListCopy) {
                boolean putResult = asyncQueue.put(message);
                if (logger.isTraceEnabled()) {
                    if (putResult) {
                        logger.trace("Async source (" + identifySource() + ") successfully offered message to receiver (" + identifyReceiver(asyncQueue) + "): " + message.toTraceString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    } else {
                        logger.trace("Async source (" + identifySource() + ") unsuccessfully offered message to receiver (" + identifyReceiver(asyncQueue) + "): " + message.toTraceString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }
                put |= putResult;
            }
            if (put) {
                synchronized(this) {
                    // Counted once per message no matter how many receivers accepted it.
                    this.deliveredMessageCount++;
                }
                return true;
            }
        }
        // An interrupted thread ends the loop; the undelivered message is kept as pending.
        synchronized(this) {
            this.pendingMessages.add(message);
        }
        return true;
    }

    protected String identifyReceiver(AsyncMessageReceiver<M,D> receiver) {
        // Identity hash codes serve only as trace labels; they are not guaranteed unique.
        return Integer.toString(System.identityHashCode(receiver));
    }

    protected String identifySource() {
        return Integer.toString(System.identityHashCode(this));
    }

}
