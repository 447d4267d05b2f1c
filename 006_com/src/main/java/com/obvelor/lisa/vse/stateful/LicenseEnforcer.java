package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enforces the licensing policy for LISA as a whole
 *
 */
public class LicenseEnforcer
{
    private static volatile Calendar justAfterMidnightThisMorning;

    private static volatile String todaysPrefKey;

    @NonNls
    private static final String prefKeyLifetime = "vse_lifetime_txn_count";

    @NonNls
    private static final String prefKeyELV = "vse_elv";

    private static volatile int activeVSCount;

    /** keep counts atomic -- that is, we won't worry about locking to increment it */
    private static volatile AtomicLong transCount = new AtomicLong();

    /** keep counts atomic -- that is, we won't worry about locking to increment it */
    private static volatile AtomicLong lifetimeTransCount = new AtomicLong();

    private static final Lock lock = new ReentrantLock();

    private static final int SAVE_INTERVAL_SECONDS = 60;

    private static final int ROLLOVER_MILLIS = 60 * 60 * 24 * 1000; // every 24 hours

    @NonNls
    private static final String LOGGER_NAME = "lvse";

    private static final Log licenseExceededLogger = LogFactory.getLog(LOGGER_NAME);

    private static final Log logger = LogFactory.getLog(LicenseEnforcer.class);

    /** a constant value that signifies "no limit" */
    private static final int UNLIMITED = -1;

    private LicenseEnforcer()
    {
        // not instantiable
    }

    /**
     * Send the transaction count to lisaprefs on disk every SAVE_INTERVAL_SECONDS
     */
    private static final PulseCallback pcb = new PulseCallback()
    {
        @Override
        public void pulse()
        {
            lock.lock();

            try
            {
                // Both counts are written and saved under the lock so a day rollover cannot switch
                // todaysPrefKey between the two writes.
                LisaPrefs.setPersistentPref(todaysPrefKey, transCount.get());
                LisaPrefs.setPersistentPref(prefKeyLifetime, lifetimeTransCount.get());

                LisaPrefs.savePersistentPrefs(true);
            }
            finally
            {
                lock.unlock();
            }
        }
    };

    static
    {
        // Runs before the counters are loaded, because todaysPrefKey must already name the current
        // day's preference or the day count would be read from a null key.
        itsABrandNewDay();
        activeVSCount = 0;

        // get any previous counts from the current days transactions
        initFromPrefs(todaysPrefKey, transCount);

        // get any previous lifetime counts
        initFromPrefs(prefKeyLifetime, lifetimeTransCount);

        // save our prefs every SAVE_INTERVAL_SECONDS seconds
        Pulse.addObject(pcb, SAVE_INTERVAL_SECONDS);
    }

    /**
     * This helper method copies the existing count - if any - from user preferences and sets it into the given counter
     */
    private static void initFromPrefs(String prefKey, AtomicLong counter)
    {
        Object persistedCounter = LisaPrefs.getPersistentPref(prefKey);
        if (persistedCounter != null)
        {
            if (persistedCounter instanceof Long)
            {
                // Replacing a plain Long with the live AtomicLong means later reads of this
                // preference see the running count rather than the value stored at startup.
                counter.set((Long) persistedCounter);
                // Now that we have the previous count, reset the old pref with the atomic long
                LisaPrefs.setPersistentPref(prefKey, counter);
            }
            else if (persistedCounter instanceof AtomicLong)
            {
                counter.set(((AtomicLong) persistedCounter).get());
            }
            else
            {
                // The counter keeps its starting value of zero in this case, so counting restarts
                // for this key.
                logger.warn("Found an unexpected class (not Long, not AtomicLong)");
            }
        }
    }

    /**
     * Reset the counter for a new day
     */
    private static void itsABrandNewDay()
    {
        lock.lock();

        try
        {
            Calendar newDay = new GregorianCalendar();
            // HOUR is the 12-hour field; AM_PM is forced to AM below, so together they give 00:00
            // of the current date.
            newDay.set(Calendar.HOUR, 0); // midnite
            newDay.set(Calendar.MINUTE, 0);
            newDay.set(Calendar.SECOND, 0);
            newDay.set(Calendar.MILLISECOND, 0);
            newDay.set(Calendar.AM_PM, Calendar.AM);
            // The key embeds the full Date string of the day's start, so each day gets its own
            // preference entry and earlier days' entries are left in place.
            todaysPrefKey = "vse_tx_cnt " + newDay.getTime().toString() + "";
            justAfterMidnightThisMorning = newDay;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Raise the activeVSCount
     */
    public static boolean incrementActiveVSCount()
    {
        return adjustActiveVSCount(1);
    }

    /**
     * Lower the activeVSCount
     */
    public static boolean decrementActiveVSCount()
    {
        return adjustActiveVSCount(-1);
    }

    private static boolean adjustActiveVSCount(int delta)
    {
        boolean licenseExceeded = false;

        lock.lock();

        try
        {
            // we need to enforce that active vse counts do not go down below zero for obvious reasons
            activeVSCount = StrictMath.max(activeVSCount + delta, 0);
        }
        finally
        {
            lock.unlock();
        }

        // This is always false, because nothing above changes it.
        return licenseExceeded;
    }

    /**
     * Check the transCount
     * @return true if allowed
     */
    public static boolean incrementTransactionCount()
    {
        // keep counts atomic -- that is, we won't worry about locking to increment it
        transCount.incrementAndGet();
        lifetimeTransCount.incrementAndGet();

        // check for rollover
        long lastReset = justAfterMidnightThisMorning.getTime().getTime();
        long now = System.currentTimeMillis();
        long timeSinceLastReset = now - lastReset;

        // Rollover is checked only when a transaction arrives, so an idle server keeps the old
        // day's key until the next transaction after 24 hours have passed.
        if ( timeSinceLastReset >  ((long) ROLLOVER_MILLIS) )
        {
            // A new day's key is set and its counter is restarted at 1, so the transaction that
            // triggered the rollover is the first one counted for the new day.
            itsABrandNewDay();

            // reset counter for the new day
            transCount.set(1);
        }

        // This always returns true; a transaction is never refused here.
        return true;
    }

    /**
     * Returns the number of transactions executed to-day
     */
    public static long getTransCount()
    {
        return transCount.get();
    }

    /**
     * Returns the number of transactions executed (over the lifetime of the lise)
     */
    public static long getLifetimeTransCount()
    {
        return lifetimeTransCount.get();
    }
}
