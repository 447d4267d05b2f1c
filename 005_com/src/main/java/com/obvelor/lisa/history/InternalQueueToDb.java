package com.obvelor.lisa.history;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.WaitCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When events are added to the HistoryWriteSupport instance, they are placed into
 * an internal queue.  This class is a thread that writes everything in the queue
 * to the database.
 */
class InternalQueueToDb implements Runnable
{
    /** VSE helper needed to report number of SQL queries */
    private static final VSEHelper VSE_HELPER =
        ModuleUtils.getModuleHelper(VSEHelper.class);

    /** Standard logger */
    private static Logger cat = LoggerFactory.getLogger(InternalQueueToDb.class.getName());

    /** Indicates whether to log exceptions */
    private static boolean logExceptions =
        Boolean.parseBoolean(Environment.lisaProps.getProperty("rpt.log.write.exceptions", "false"));

    /**
     * If the thread hasn't seen anything in the queue for this number of milliseconds,
     * shut down.
     */
    private static final int IDLE_TIME_MILLIS =
        StrUtil.safeIntValue(System.getProperty("lisa.rpt.idleTimeMs"), 300000);


    /** Special value placed onto the queue to wake up the queue processing when the queue is empty */
    private static final String SINK_THREAD_WAKEUP = "wake up";

    /** Set to true when it is time to stop writing objects to the database */
    private volatile boolean testRunHasFinished = false;

    /** Holds objects that need to be written to the database */
    private BlockingQueue<DbWriteable> queue;

    /** Set to true when thread has finished */
    private final AtomicBoolean threadFinished = new AtomicBoolean();

    /** Will keep track of the first 'staging unique id' encountered, if any */
    private String stagingUniqueId;


    /**
     * Constructor takes a reference to a blocking queue
     * @param q blocking queue to drain to the database
     */
    public InternalQueueToDb(BlockingQueue<DbWriteable> q)
    {
        queue = q;
    }

    /**
     * Has test run finished.
     *
     * @return Returns the testRunHasFinished.
     */
    public boolean isTestRunHasFinished()
    {
        return testRunHasFinished;
    }


    /**
     * Set test run has finished.
     *
     * @param testRunHasFinished The testRunHasFinished to set.
     */
    public void setTestRunHasFinished(boolean testRunHasFinished)
    {
        synchronized (this)
        {
            this.testRunHasFinished = testRunHasFinished;
        }
    }


    /**
     * Wait up to <code>timeout</code> milliseconds for {@link #run()} to set
     * the {@link #threadFinished} boolean to true
     * @param timeout positive number
     * @return whether the threadFinished flag has been set to true, false if we timed out
     */
    private boolean waitForThreadFinished(int timeout)
    {
        try
        {
            return
                new WaitCondition<AtomicBoolean>(this.threadFinished)
                {
                    /**
                     * Overrides WaitCondition method to check whether thread has finished
                     * @param monitor the object monitor that we want to synchronize to wait on
                     * @return whether the threadFinished flag has been set to true
                     */
                    protected boolean checkCondition(AtomicBoolean monitor)
                    {
                        return monitor.get();
                    }
                }.waitFor(timeout);
        }
        catch (InterruptedException e)
        {
            // The interrupt status is restored so the caller can see it. A false result is also
            // returned on interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }


    /**
     * Implements <code>Runnable.run()</code><br/>
     * Sits in a loop getting things from queue and writing them to the database.
     * This thread continues until <code>{@link #testRunHasFinished}==true</code> and the queue is empty
     */
    public void run()
    {
        try
        {
            try
            {
                long lastTimeWeGotSomething = System.currentTimeMillis();

                // The loop keeps running after the finished flag is set until the queue is empty,
                // so events queued before shutdown are still written.
                while (!isTestRunHasFinished() || queue.size() > 0)
                {
                    if (sink())
                    {
                        lastTimeWeGotSomething = System.currentTimeMillis();
                    }

                    // This is measured from the last poll that returned something. A wakeup marker
                    // counts as something and resets the timer.
                    if (System.currentTimeMillis() - lastTimeWeGotSomething > IDLE_TIME_MILLIS)
                    {
                        cat.warn(
                            "This thread hasn't seen anything in the queue for more than " +
                                IDLE_TIME_MILLIS +
                                " milliseconds, shutting down - queueSize: " +
                                queue.size() +
                                " finished: " +
                                isTestRunHasFinished());
                        // Passes false because this runs on the writer thread itself. Offering a
                        // wakeup and waiting for threadFinished here would block until the wait
                        // timed out. Setting the flag alone ends the loop once the queue is empty.
                        finishUp(false);
                    }
                }
                cat.debug(
                    "InternalQueueToDb thread has been notified that the test/suite has " +
                        "finished and/or no events were found to write for " +
                        IDLE_TIME_MILLIS +
                        " milliseconds.");
            }
            finally
            {
                // The flag is set and notifyAll is called while holding the flag's own monitor,
                // which is the object waitForThreadFinished waits on. This runs in finally, so
                // waiters are released even when the loop throws.
                synchronized (this.threadFinished)
                {
                    this.threadFinished.set(true);
                    this.threadFinished.notifyAll();
                }
            }
        }
        catch (Throwable t)
        {
            cat.error("dbwriter thread failed", t);
        }
        cat.debug("InternalQueueToDb thread has finished");
    }


    /**
     * Pull everything off the queue and write it to the database.  Wait up to a
     * second for something to arrive in the queue,
     * if poll times out, return false.
     * @return whether anything arrived in the queue, false if the poll times out
     */
    private boolean sink()
    {
        List<DbWriteable> toDb = new ArrayList<DbWriteable>();
        try
        {
            // The one-second poll bounds how often the finished flag and idle time are rechecked.
            // The idle shutdown therefore fires within about a second after IDLE_TIME_MILLIS,
            // which defaults to 300000 ms, or five minutes.
            DbWriteable first = queue.poll(1, TimeUnit.SECONDS);
            if (first == null)
            {
                return false;
            }
            toDb.add(first);
        }
        catch (InterruptedException e)
        {
            cat.error("Poll interrupted!", e);
            // Restore the interrupt status and stop; whatever is already queued is written below.
            Thread.currentThread().interrupt();
            setTestRunHasFinished(true);
        }

        // Everything else already queued is taken without blocking, so the whole batch is written
        // in one transaction.
        queue.drainTo(toDb);
        drain(toDb);
        return true;
    }


    /**
     * Commit the List of objects to the database, it is assumed the list of objects
     * are all known to the persistence.xml file (i.e. can be persisted)
     * @param toDb list of objects to commit to the database.
     */
    private void drain(List<DbWriteable> toDb)
    {
        if (cat.isTraceEnabled() && toDb.size() > 0)
        {
            cat.trace("(drain) There are {} objects to flush", toDb.size());
        }

        if (toDb.size() > 0)
        {
            Map<String, AtomicInteger> mapOfObjectTypeCounts = new TreeMap<String, AtomicInteger>();

            String saveName = Thread.currentThread().getName();
            EntityManager em = null;
            try
            {
                final long startTime = System.currentTimeMillis();
                new Date(startTime);

                em = JpaUtil.getReportUtil().getIsolatedEm();

                em.getTransaction().begin();

                for (DbWriteable w : toDb)
                {
                    // skip the wakeup marker, it is not an entity
                    if (SINK_THREAD_WAKEUP.equals(w.dbObject))
                    {
                        continue;
                    }

                    if (cat.isDebugEnabled())
                    {
                        // Per-type counts are collected only when debug logging is on, because
                        // they are used only in the debug summary after commit.
                        classify(mapOfObjectTypeCounts, w.dbObject);
                    }

                    // This runs before persist or merge, so the first non-null staging id is
                    // captured even if the commit later fails.
                    checkSuiteExecHistory(w.dbObject);

                    // New objects are persisted; existing ones are merged into this isolated
                    // EntityManager.
                    if (w.isNew)
                    {
                        em.persist(w.dbObject);
                    }
                    else
                    {
                        em.merge(w.dbObject);
                    }
                }
                em.getTransaction().commit();

                if (cat.isDebugEnabled())
                {
                    long t = System.currentTimeMillis() - startTime;
                    cat.debug("(drain) Committed " + toDb.size() + " objects in " + t + " ms");
                    cat.debug("(drain) Reporting objects we just persisted: " + mapOfObjectTypeCounts);
                    cat.debug(
                        "(drain) Total system-issued VSE SQL queries to date: " + VSE_HELPER.getSQLStats());
                }
                toDb.clear();
            }
            catch (PersistenceException pe)
            {
                cat.error(pe.getMessage(), pe);
                // Rollback is attempted only on an open EntityManager with an active transaction.
                // A failure from getIsolatedEm leaves em null.
                if ((em != null) && em.isOpen() && em.getTransaction().isActive())
                {
                    cat.debug("(drain) Performing a rollback");
                    em.getTransaction().rollback();
                }

                StringBuilder b = new StringBuilder();
                b
                    .append(pe.getClass().getName())
                    .append(": ")
                    .append("persistence error writing batch to database: ")
                    .append(pe.getMessage());
                // The cause and suppressed messages are appended because the top-level persistence
                // message alone may not show which entity failed.
                if ((pe.getCause() != null) && (pe.getCause().getMessage() != null))
                {
                    b.append(" : cause : ").append(pe.getCause().getMessage());
                }
                for (Throwable t : pe.getSuppressed())
                {
                    b.append(" : suppressed : ").append(t.getMessage());
                }

                cat.error("An error occurred writing a batch to the database: " + b.toString());
            }
            catch (Throwable th)
            {
                // Any other failure also rolls back. The batch still falls through to the
                // per-object retry below, because toDb was not cleared.
                if ((em != null) && em.isOpen() && em.getTransaction().isActive())
                {
                    cat.debug("(drain) Rolling back transaction");
                    em.getTransaction().rollback();
                }
                cat.error("An error occurred writing a batch to the database: " + th.getMessage());
            }
            finally
            {
                if ((em != null) && em.isOpen())
                {
                    em.close();
                }
            }

            try
            {
                cat.debug("(drain) trying to commit individual objects...");
                // toDb is cleared only after a successful batch commit, so it is non-empty here
                // only when the batch failed. Each object is then retried in its own transaction,
                // so one bad entity does not lose the rest of the batch.
                if (!toDb.isEmpty())
                {
                    for (DbWriteable w : toDb)
                    {
                        writeOne(w.dbObject, w.isNew);
                    }
                }
            }
            finally
            {
                // The thread name is restored even if a per-object write throws.
                Thread.currentThread().setName(saveName);
            }
        }
    }


    /**
     * Looks at <code>obj</code> to see if it is a {@link SuiteExecHistory} instance and if it is,
     * looks for the presence of a 'staging unique id' which will be assigned to the {@link #stagingUniqueId}
     * variable (if it hasn't been already).
     * @param obj object to check
     */
    private void checkSuiteExecHistory(Object obj)
    {
        if (obj instanceof SuiteExecHistory)
        {
            SuiteExecHistory seh = (SuiteExecHistory) obj;
            String stagingUniqueId = seh.getStagingUniqueId();
            // Only the first non-null id is kept; later ones are ignored. Only the writer thread
            // calls this during drain.
            if ((stagingUniqueId != null) && (this.stagingUniqueId == null))
            {
                this.stagingUniqueId = stagingUniqueId;
            }
        }
    }


    /**
     * Persist the specified object to the database.
     * @param obj object to write
     * @param isNew whether to persist or merge the object entity
     */
    public void writeOne(Object obj, boolean isNew)
    {
        // writeOne can be called directly, so the marker is filtered here as well.
        if (SINK_THREAD_WAKEUP.equals(obj))
        {
            return;
        }

        EntityManager em = null;
        try
        {
            em = JpaUtil.getReportUtil().getIsolatedEm();
            em.getTransaction().begin();

            checkSuiteExecHistory(obj);
            if (isNew)
            {
                em.persist(obj);
            }
            else
            {
                em.merge(obj);
            }
            em.getTransaction().commit();
        }
        catch (Throwable t)
        {
            if ((em != null) && em.isOpen() && em.getTransaction().isActive())
            {
                em.getTransaction().rollback();
            }

            // Single-object failures are rolled back silently unless rpt.log.write.exceptions is
            // true, so a retry storm does not flood the log.
            if (logExceptions)
            {
                String objStr = (obj == null) ? "null" : obj.toString();
                cat.error("error writing single object - " + t.getMessage() + ": " + objStr, t);
            }
        }
        finally
        {
            if ((em != null) && em.isOpen())
            {
                em.close();
            }
        }
    }


    /**
     * Puts <code>SINK_THREAD_WAKEUP</code> onto the queue so sink in thread can exit while loop
     * and shut down
     */
    public void finishUp()
    {
        finishUp(true);
    }


    /**
     * Marks the test run as finished; when <code>wait</code> is true, also puts
     * <code>SINK_THREAD_WAKEUP</code> onto the queue and waits for the thread to finish
     * @param wait whether to wake up the thread and wait for it to finish
     */
    private void finishUp(boolean wait)
    {
        cat.trace("(finishUp) called...");
        if (wait)
        {
            // wake up the writer thread in case it is waiting on an empty queue
            queue.offer(new DbWriteable(SINK_THREAD_WAKEUP, false));
        }
        setTestRunHasFinished(true);

        // Waiting happens only for external callers. On timeout the staging id is logged to
        // identify the run; it is null if no SuiteExecHistory carrying one was written.
        if (wait && !waitForThreadFinished(HistoryWriteSupport.EVENT_WAIT_TIMEOUT))
        {
            cat.error("DB writer timed out waiting for event thread to finish, staging ID: " +
                this.stagingUniqueId);
        }
        cat.debug("(finishUp) The InternalQueueToDb thread has been notified that the test/suite " +
            "has finished");
    }


    /**
     * Put or increment an AtomicInteger instance value for a given Map entry key - used to keep
     * track of number of objects of a certain type that have been queued for writing
     * @param m map of AtomicInteger instances each one associated with an object a class type
     * @param o object
     */
    private void classify(Map<String, AtomicInteger> m, Object o)
    {
        String simpleClassName = o.getClass().getSimpleName();
        // Counts are keyed by simple class name, so two classes with the same simple name in
        // different packages share one count.
        if (m.containsKey(simpleClassName))
        {
            m.get(simpleClassName).incrementAndGet();
        }
        else
        {
            m.put(simpleClassName, new AtomicInteger(1));
        }
    }
}
