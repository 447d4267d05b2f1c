package com.obvelor.lisa.jms.tibco;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.LisaException;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages opening and closing of Tibco native clients
 */
public class TibcoRVManager
{

    private static final Log logger = LogFactory.getLog(TibcoRVManager.class);
    private static final TibcoRVManager instance = new TibcoRVManager();
    private boolean isNative;
    private int openCount;
    private TibrvDispatcher dispatcher;

    private TibcoRVManager()
    {
    }

    public static TibcoRVManager getInstance()
    {
        return instance;
    }

    /**
     * Open the transport. This method must be followed by a call to
     * {@link #close()}.
     * @param isNative true for a native implementation, else false for pure
     * @throws TibrvException
     * @throws LisaException
     */
    public synchronized void open(boolean isNative)
        throws TibrvException, LisaException
    {
        if (this.openCount == 0)
        {
            if (isNative)
            {
                if (logger.isDebugEnabled())
                    logger.debug("TIBCO API CALL: Tibrv.open(Tibrv.IMPL_NATIVE)");
                // The first open fixes the implementation for the whole process; 2 requests the
                // native library and 1 (below) the pure Java one, matching the constants named in
                // the debug text.
                Tibrv.open(2);
            }
            else
            {
                if (logger.isDebugEnabled())
                    logger.debug("TIBCO API CALL: Tibrv.open(Tibrv.IMPL_JAVA)");
                Tibrv.open(1);
            }
            // Remembered only on the first open so later callers can be checked against it.
            this.isNative = isNative;
        }
        else
            if (isNative != this.isNative)
            {
                throw new LisaException(isNative ? ModuleESB.resources.get("autogen.jms.tibco.TibcoRVManager.str.1", new String[0]) // $NON-NLS-1$
                    : ModuleESB.resources.get("autogen.jms.tibco.TibcoRVManager.str.0", new String[0]), null); // $NON-NLS-1$
            }
        // Counts matching open calls; only the first really opens the library, so each open needs
        // exactly one close.
        this.openCount++;

    }

    /**
     * Close the transport. This method must be called to match a preceding call
     * to {@link #open(boolean)}.
     * @throws TibrvException
     * @throws InterruptedException
     */
    public synchronized void close()
        throws TibrvException, InterruptedException
    {
        // The library closes only when the last user closes. An extra close clamps the count back
        // to zero instead of leaving it negative, and still calls Tibrv.close().
        if (--this.openCount <= 0)
        {
            this.openCount = 0;
            if (logger.isDebugEnabled())
                logger.debug("TIBCO API CALL: Tibrv.close()");
            Tibrv.close();
        }
        // The dispatcher is joined only once the library has been closed, so the next
        // createWaitingCallback starts a new one. The field is cleared before joining so no other
        // path sees a dispatcher that is being stopped.
        if (this.openCount == 0 && this.dispatcher != null)
        {
            TibrvDispatcher dispatcher = this.dispatcher;
            this.dispatcher = null;
            if (logger.isDebugEnabled())
                logger.debug("TIBCO API CALL: waiting for TibrvDispatcher thread to stop");
            dispatcher.join();
        }
    }

    public TibrvQueue getQueue()
    {
        if (logger.isDebugEnabled())
            logger.debug("TIBCO API CALL: Tibrv.defaultQueue()");
        return Tibrv.defaultQueue();
    }

    /**
     * Create a new instance of a {@link WaitingCallback} after ensuring that
     * active dispatching will occur.
     * @return {@link WaitingCallback}
     */
    public synchronized WaitingCallback createWaitingCallback()
    {
        // One dispatcher thread serves the default queue for all callbacks; it is created lazily
        // on first use and reset by close().
        if (this.dispatcher == null)
        {
            if (logger.isDebugEnabled())
                logger.debug("TIBCO API CALL: new TibrvDispatcher()");
            this.dispatcher = new TibrvDispatcher(getQueue());
        }
        return new WaitingCallback();
    }

    /**
     * {@link TibrvMsgCallback} Callback that raises a notification when new
     * messages are received
     *
     */
    public static class WaitingCallback
        implements TibrvMsgCallback
    {
        /**
         * The set doubles as the monitor for activeCount, so every read and write of either
         * happens under this lock.
         */
        private final Set<Long> sequenceNumbers = new HashSet<Long>(1);
        private int activeCount = 0;

        /**
         * not externally available constructor
         */
        private WaitingCallback()
        {
        }

        public void startWaiting()
        {
            synchronized (sequenceNumbers)
            {
                activeCount++;
            }
        }

        public void stopWaiting()
        {
            synchronized (sequenceNumbers)
            {
                // Waiting is reference counted. When the last waiter stops, stored sequence
                // numbers are dropped so a later wait cannot match a stale confirmation, and an
                // unmatched stop cannot push the count below zero.
                activeCount--;
                if (activeCount <= 0)
                {
                    activeCount = 0;
                    sequenceNumbers.clear();
                }
            }
        }

        public void onMsg(TibrvListener listener, TibrvMsg msg)
        {
            try
            {
                // A message without a "seqno" field is recorded as 0.
                long seqNum = msg.getAsLong("seqno", 0); // $NON-NLS-1$
                if (logger.isDebugEnabled())
                {
                    logger.debug("TIBCO API CALL: onMsg() receipt for sequence number: " + seqNum); //$NON-NLS-1$
                }
                synchronized (sequenceNumbers)
                {
                    // Confirmations that arrive while nobody is waiting are discarded.
                    // startWaiting must therefore be called before the message whose confirmation
                    // is awaited can be confirmed.
                    if (activeCount > 0)
                    {
                        sequenceNumbers.add(seqNum);
                        sequenceNumbers.notifyAll();
                    }
                }
            }
            catch (TibrvException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * waits for the callback to receive a message with the given expected
         * sequence number.
         * @param seqNum sequence number to wait for
         * @param timeout milliseconds to wait before giving up
         * @param autoStop if true, automatically calls {@link #stopWaiting()}
         * @return true if the message with the expected sequence number was
         * received, else false
         * @throws InterruptedException if interrupted during waiting
         */
        public boolean waitForSequenceNumber(long seqNum, long timeout, boolean autoStop)
            throws InterruptedException
        {
            boolean contains;
            synchronized (sequenceNumbers)
            {
                try
                {
                    // The wait is bounded by an absolute deadline, so spurious wakeups or
                    // notifications for other numbers only shorten each wait. For example, timeout
                    // 5000 with a wakeup after 1200 ms waits about 3800 ms more.
                    long end = System.currentTimeMillis() + timeout;
                    while (!sequenceNumbers.contains(seqNum))
                    {
                        long now = System.currentTimeMillis();
                        // A timeout of zero or less never waits, since wait(0) would block
                        // indefinitely; only the current contents of the set are checked.
                        if (now >= end)
                        {
                            break;
                        }
                        sequenceNumbers.wait(end - now);
                    }
                    contains = sequenceNumbers.contains(seqNum);
                }
                finally
                {
                    // autoStop runs even on interrupt or timeout, so the active count drops before
                    // returning.
                    if (autoStop)
                    {
                        stopWaiting();
                    }
                }
            }
            return contains;
        }
    }

}
