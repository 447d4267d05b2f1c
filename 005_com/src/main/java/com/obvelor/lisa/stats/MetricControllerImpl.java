/*
 * Samples a set of metric collectors on a fixed period and records their values while a run is
 * active. The constructor gives run-info collectors the coordinator, registers them (or integrator
 * defaults when the run info lists none), initializes and enables them, then starts a daemon
 * collector thread. That thread blocks on a semaphore until startCollecting releases it; then,
 * every sampleRate seconds while not paused, it raises each collecting MetricStatusInfo on a
 * ThreadedEventSink. eventReceipt handles those events, stores the value in the MetricData object
 * and emits a history event. metricInfo is guarded by the instance lock; pause and runningMode are
 * volatile flags read by the collector thread.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.MetricHistoryStart;
import com.obvelor.lisa.history.MetricHistoryValue;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.MetricControllerClient;
import com.obvelor.lisa.simulator.EventHandler;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.ThreadedEventListener;
import com.obvelor.util.ThreadedEventSink;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MetricControllerImpl extends LisaServerObjectImpl implements MetricController, ThreadedEventListener,
        Runnable, LisaServerObject {
    private static Log cat = LogFactory.getLog(MetricControllerImpl.class.getName());

    private static final int INIT_THREADS = 1;

    private static final int MAXDELAYAGE = 500;

    /**
     * Default for timeoutMs; also added to the shutdown delay in stopCollecting.
     */
    private static final int COLLECT_TIMEOUT = 5000;

    private Coordinator c = null;

    private int sampleRate;

    /**
     * Starts true, so the collector thread samples nothing until startCollecting clears it.
     */
    private volatile boolean pause = true;

    /**
     * Loop condition of run(); only the shutdown task in stopCollecting sets it false.
     */
    private volatile boolean runningMode = true;

    private int timeoutMs = COLLECT_TIMEOUT;

    private MetricData md = new MetricData();

    private List<MetricStatusInfo> metricInfo = new ArrayList<MetricStatusInfo>(8);

    private transient ThreadedEventSink tes;

    /**
     * Makes stopCollecting act once: a second call returns before scheduling another shutdown.
     */
    private transient boolean alreadyAskedToStop = false;

    private EventHandler eventHandler;

    /**
     * Counted down at the top of run() so the constructor can wait until the collector thread is
     * running.
     */
    private final CountDownLatch threadStartedLatch = new CountDownLatch(1);

    /**
     * Created with one permit, which the constructor takes before starting the thread; run() then
     * blocks on acquire until startCollecting releases a permit.
     */
    private final Semaphore startCollecting = new Semaphore(1);

    private static final long serialVersionUID = -7516312086662877742L;

    /**
     * The steps must run in this order: collectors need the coordinator before they are added, and
     * they must be added before initializeCollectors and turnOnThings walk metricInfo. No sampling
     * happens yet, because pause is true and the semaphore is held.
     */
    public MetricControllerImpl(Coordinator c, int sampleRate, int intervalRate) throws RemoteException {

        this.c = c;
        this.sampleRate = sampleRate;
        this.register();

        this.md.setIntervalSize(intervalRate);

        // setup to fire events and use myself as a listener;
        // listener expects metrics to return a value within a certain
        // amount of time
        this.tes = new ThreadedEventSink(INIT_THREADS, MAXDELAYAGE);
        tes.addListener(this);

        // OK Go
        setupCollectors();
        addKnownMetrics();
        initializeCollectors();
        turnOnThings();

        this.runningMode = true;

        // Daemon, so this thread does not keep the JVM alive on its own.
        Thread collector = new Thread(this, "MetricDataCollector for " + c.getRunName());
        collector.setDaemon(true);
        // Taking the only permit here is what makes run() wait for startCollecting; if
        // interrupted, construction fails with a RemoteException.
        try {
            startCollecting.acquire();
        } catch (InterruptedException e) {
            throw new RemoteException("Can't acquire StartCollecting semaphore??");
        }
        collector.start();

        cat.debug("Waiting for thread to start");

        try {
            // Returns only after run() has counted down, so the thread is live when the
            // constructor finishes; an interrupt is only logged.
            threadStartedLatch.await();
        } catch (InterruptedException e) {
            cat.error("error waiting for thread started.", e);
        }

        cat.debug("Thread started.");
    }

    /**
     * Calls initialize on every collector in metricInfo; eventReceipt later checks isInitialized
     * and records null for collectors that report false.
     */
    private synchronized void initializeCollectors() {
        for (MetricStatusInfo msi : metricInfo) {
            msi.getMetricCollector().initialize();
        }
    }

    public ServiceName getServiceName() throws RemoteException {
        // The name is the coordinator's service name extended with TARGET_NAME followed by the
        // coordinator's unique id.
        return c.getServiceName().makeServiceNameFromParent(MetricController.TARGET_NAME + c.getUniqueId());
    }

    public MetricControllerClient getClient() throws RemoteException {
        return new MetricControllerClient(getServiceName());
    }

    /**
     * sets the interval size
     *
     * @param intervalSize int interval size
     */
    public void setIntervalSize(int intervalSize) throws RemoteException {
        // The null check returns quietly instead of throwing when no data object is present.
        if (md == null) {
            return; // gone
        }
        md.setIntervalSize(intervalSize);
    }

    /**
     * gets the interval size
     *
     * @return int interval size, or -1 if no data object
     */
    public int getIntervalSize() throws RemoteException {
        if (md == null) {
            return -1; // gone
        }
        return md.getIntervalSize();
    }

    public synchronized void setSampleRate(int newSamp) throws RemoteException {
        this.sampleRate = newSamp;
    }

    public synchronized int getSampleRate() {
        return sampleRate;
    }

    /**
     * Takes seconds and stores milliseconds, e.g. 10 becomes 10000; int arithmetic, so inputs
     * above about 2147483 seconds wrap around.
     */
    public void setCollectTimeout(int timeoutSeconds) throws RemoteException {
        // The value is converted to milliseconds and compared against elapsed milliseconds in
        // eventReceipt().
        this.timeoutMs = timeoutSeconds * 1000;
    }

    public MetricData getMetricData() throws RemoteException {
        // Not synchronized; the caller gets a new MetricData built from the live one rather than
        // the live object.
        MetricData defensiveCopy = new MetricData(md);
        return defensiveCopy;
    }

    /**
     * Holds the lock while copying, and replaces each entry with a new MetricStatusInfo built from
     * it, so the returned list and its elements are separate objects from metricInfo's.
     */
    public synchronized List<MetricStatusInfo> getMSIList() throws RemoteException {
        List<MetricStatusInfo> listCopy = new ArrayList<MetricStatusInfo>(metricInfo.size());
        listCopy.addAll(metricInfo);
        for (int i = 0; i < listCopy.size(); i++) {
            listCopy.set(i, new MetricStatusInfo(listCopy.get(i)));
        }
        return listCopy;
    }

    public synchronized MetricStatusInfo addCollector(MetricCollector mc) throws RemoteException {
        mc.setCoordinator(c);
        // md.addMetric registers the short name and returns the handle that eventReceipt later
        // passes to md.addValue. Duplicate short names are not rejected here.
        MetricStatusInfo mci = new MetricStatusInfo(mc, md.addMetric(mc.getShortName()), md);
        metricInfo.add(mci);
        fireMetricStartEvent(c, mc);
        return mci;
    }

    /**
     * Returns the first entry whose collector has this short name, or null when none match.
     */
    public synchronized MetricStatusInfo getMetric(String shortName) throws RemoteException {
        MetricStatusInfo msi;
        for (MetricStatusInfo candidate : metricInfo) {
            msi = candidate;
            if (shortName.equals(msi.getMetricCollector().getShortName())) {
                return msi;
            }
        }
        return null;
    }

    /**
     * Removes every entry with a matching short name, not just the first; only metricInfo is
     * changed.
     */
    public synchronized void removeCollector(String shortName) throws RemoteException {
        MetricStatusInfo msi;
        Iterator<MetricStatusInfo> i = metricInfo.iterator();
        while (i.hasNext()) {
            msi = i.next();
            if (shortName.equals(msi.getMetricCollector().getShortName())) {
                i.remove();
            }
        }
    }

    /**
     * Applies the scale to every collector with this short name.
     */
    public synchronized void modifyScaleLive(String shortName, double scale) throws RemoteException {
        for (MetricStatusInfo msi : metricInfo) {
            if (shortName.equals(msi.getMetricCollector().getShortName())) {
                msi.getMetricCollector().setScale(scale);
            }
        }
    }

    /**
     * Releases the permit run() is waiting on and then clears pause; a release on each call adds a
     * permit, which run() only takes once.
     */
    public void startCollecting() throws RemoteException {
        cat.debug("releasing the startCollecting semaphore");
        this.startCollecting.release();
        cat.debug("released the startCollecting semaphore");
        cat.debug("Un-pausing");
        this.pause = false;
    }

    public void pauseCollecting() throws RemoteException {
        cat.debug("pausing");
        this.pause = true;
    }

    public boolean isPaused() throws RemoteException {
        cat.debug("(isPaused) paused=" + this.pause);
        return this.pause;
    }

    /**
     * Synchronized, so the alreadyAskedToStop check and set happen atomically.
     */
    public synchronized void stopCollecting() throws RemoteException {
        if (this.alreadyAskedToStop) {
            cat.debug("I've already been asked to stop collecting " + this);
            return;
        }

        this.alreadyAskedToStop = true;

        if (cat.isDebugEnabled()) {
            cat.debug("Stop collecting " + this);
        }

        // all done - shutdown
        cat.debug("Scheduling MetricController shutdown for " + this);
        // The timer's own daemon thread performs the shutdown after sampleRate seconds plus
        // COLLECT_TIMEOUT; with sampleRate 2 the delay is 2*1000+5000 = 7000 ms.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                cat.debug(" MetricController shutdown begin " + this);

                // Pausing first and clearing runningMode makes the collector loop stop raising
                // events and exit after its current sleep.
                pause = true;
                runningMode = false;
                md.finishDataCollection();

                try {
                    stopCollectors();

                    if (tes != null) {
                        tes.destroy();
                        tes = null;
                    }

                    // Uses the outer instance lock, the same one getEventHandler holds, so the
                    // handler is not created and destroyed at once.
                    synchronized (MetricControllerImpl.this) {
                        if (eventHandler != null) {
                            eventHandler.destroy();
                            eventHandler = null;
                        }
                    }
                    cat.debug(" MetricController shutdown end " + this);
                } catch (RemoteException e) {
                    cat.warn("Couldn't stop metric collector?", e);
                }
                // Cancels the one-shot timer so its thread ends once the shutdown is done.
                timer.cancel();
            }
        }, getSampleRate() * 1000 + COLLECT_TIMEOUT); /* 1000 for seconds to milliseconds */
    }

    /**
     * Body of the collector thread started by the constructor.
     */
    public void run() {
        this.cat.debug("(run) indicating threadStartedLatch");
        this.threadStartedLatch.countDown();

        try {
            this.cat.debug("(run) waiting to acquire startCollecting semaphore");
            // Blocks until startCollecting releases the permit the constructor took.
            this.startCollecting.acquire();
            this.cat.debug("(run) acquired startCollecting semaphore");

        } catch (InterruptedException e1) {
            this.cat.error("(run) Error acquiring startCollecting semaphore", e1);
        }

        // Each pass sleeps first, so the first sample comes one full sampleRate after
        // startCollecting, e.g. 5 s for sampleRate 5.
        while (this.runningMode) {
            try {
                this.cat.debug("(run) sleeping");
                Thread.sleep(getSampleRate() * 1000);
                this.cat.debug("(run) woke up");
            } catch (InterruptedException ie) {/* no problem here */}

            try {
                // While paused the thread keeps waking each period but raises nothing.
                if (this.pause) {
                    this.cat.debug("(run) paused, continuing sleep");
                    continue;
                }

                // otherwise, it's time to collect the metrics
                synchronized (this) {
                    // Iterating under the instance lock keeps addCollector and removeCollector
                    // from changing the list mid-pass; each event is only queued here, and the
                    // collector is read later in eventReceipt.
                    for (MetricStatusInfo msi : this.metricInfo) {
                        if (!msi.isCollecting()) {
                            continue;
                        }
                        try {
                            if (this.tes != null) {
                                this.tes.raiseEvent(msi);
                            }
                        } catch (NullPointerException npe) {
                            // A NullPointerException while raising ends this pass over the list;
                            // later entries are skipped until the next period.
                            break;
                        }
                    }
                }

                // Status 3 from the coordinator makes this thread call stopCollecting itself; the
                // flag in stopCollecting keeps repeated hits from scheduling more shutdowns.
                if (this.c.getStatus() == 3) {
                    this.cat.debug("(run) test ended, stop collecting");
                    this.stopCollecting();
                }

            } catch (Throwable tw) {
                /* catch anything so thread won't die :) */
                this.cat.error(ModuleLegacy.resources.get("stats.mtrcctrl.runprob", new String[0]), tw);
            }
        }

        // Reached only after runningMode turns false, so deregistration follows the last sampling
        // pass.
        try {
            this.deregister();
        } catch (RemoteException e) {
            this.cat.error("Error deregistering:", e);
        }
    }

    /**
     * Called by the sink with the MetricStatusInfo raised in run(); the cast holds because that is
     * the only type raised on this sink.
     */
    public void eventReceipt(Object o) {
        // cheat - TES does this for us
        MetricStatusInfo mci = (MetricStatusInfo) o;

        this.cat.debug("(eventReceipt) event: " + mci.toString());

        // get this thread
        Thread runningThread = mci.getRunningThread();

        // timeout check
        if (runningThread != null) {
            // check for timeout
            long currentTIme = System.currentTimeMillis();
            // Before reading, checks whether an earlier collection of this metric is still running
            // on another thread.
            long lastCollectorStart = mci.getLastCollectStart(runningThread);

            // With timeoutMs 5000 and a previous start at 1000 ms, an event at 4000 ms sees 6000 >
            // 4000 and skips this sample; one at 7000 ms fails the test and interrupts the old
            // thread.
            if ((lastCollectorStart + this.timeoutMs) > currentTIme) {
                cat.debug("Still trying to collect data on thread (" + runningThread.getName()
                        + ") - (haven't hit timeout yet) " + "after " + (currentTIme - lastCollectorStart) + " ms"
                        + " - timeout is set to " + this.timeoutMs + " ms");
                return;
            } else {
                try {
                    // The flag is set before interrupting, so the old thread's own isInterrupted
                    // check discards its value as null.
                    mci.setInterrupted(runningThread, true);
                    runningThread.interrupt();
                    long lcs = System.currentTimeMillis();
                    mci.setLastCollectionTime(runningThread, lcs - 1L);
                } catch (Throwable tw) {
                    cat.info(ModuleLegacy.resources.get("stats.mtrcctrl.toex", new String[0]), tw);
                } finally {
                    if (cat.isDebugEnabled()) {
                        cat.debug("Had to timeout a Metric Collector on thread (" + runningThread.getName()
                                + ") after " + (currentTIme - lastCollectorStart) + " ms" + " - timeout is set to "
                                + this.timeoutMs + " ms");
                    }
                }
            }
        }

        Thread t = Thread.currentThread();

        Object v;

        try {
            // Marks the current thread as this metric's collector and stamps its start so later
            // events can apply the timeout check.
            mci.setRunningThread(t);
            long lcs = System.currentTimeMillis();
            mci.setLastCollectionTime(t, lcs);

            // An uninitialized collector is not read; its sample is recorded as null.
            if (!mci.getMetricCollector().isInitialized()) {
                v = null;
                cat.debug("The metric collector was not initialized. Look for error message earlier in log.");
            } else {
                v = mci.getMetricCollector().getCurrentValue();
                this.cat.debug("(eventReceipt) Current metric value=" + v);
            }

            // Set when a later event timed this collection out while getCurrentValue was running.
            if (mci.isInterrupted(t)) {
                // timed out meanwhile - discard the value
                cat.debug("The metric collector was interrupted so setting value to null vs " + v);
                v = null;
            } else {
                lcs = System.currentTimeMillis();
                mci.setLastCollectionTime(t, lcs);
            }

            // got the value - set it on our metrics
            this.md.addValue(mci.getMetricHandle(), v);
            mci.setLastValue(v);

            // now get a history event out there
            fireTestEvent(mci, v, t);
        } catch (Throwable tw) {
            cat.info(ModuleLegacy.resources.get("stats.mtrcctrl.badget", new String[0]), tw);
        } finally {
            // Always clear the per-thread state, even on failure, so the next event does not see
            // this collection as still running. The running marker is cleared only if it is still
            // this thread's, so a timed-out collection does not clear a newer one's.
            if (mci.getRunningThread() == t) {
                mci.setRunningThread(null);
            }
            mci.clearLastCollectStart(t);
            mci.clearInterrupted(t);
        }
    }

    /**
     * Serializes the single collector to XML with the current sample rate and interval size and
     * sends it, with its short name and help string, as a history start event of type 56.
     */
    private void fireMetricStartEvent(Coordinator c, MetricCollector mc) throws RemoteException {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(256);
        LinkedList<MetricCollector> ll = new LinkedList<MetricCollector>();
        ll.add(mc);

        // write the metric out
        MetricsEditorSupport.writeXML(bw.getPW(), ll, this.getSampleRate(), this.getIntervalSize());

        // get it out to a string
        String xml = bw.close();

        MetricHistoryStart mhs = new MetricHistoryStart(c.getUniqueId(), mc.getShortName(), mc.getMetricHelpString(),
                xml);
        TestEvent te = new HistoryEvent(ModuleLegacy.resources.get("autogen.stats.MetricControllerImpl.str.0", new String[0]), null, 56,
                c.getUniqueId(), mhs);
        getEventHandler().testEvent(te);
    }

    /**
     * Only Number values are kept, converted to double, e.g. Integer 42 becomes 42.0; any other
     * value, or null, is sent as null. The timestamp is this thread's last collect start, read
     * before eventReceipt clears it.
     */
    private void fireTestEvent(MetricStatusInfo mci, Object v, Thread t) throws RemoteException {
        Double d;
        if (v instanceof Number) {
            d = new Double(((Number) v).doubleValue());
        } else {
            d = null;
        }

        MetricHistoryValue mhv = new MetricHistoryValue(c.getUniqueId(), mci.getMetricCollector().getMetricHelpString(),
                mci.getLastCollectStart(t), d);
        TestEvent te = new HistoryEvent(ModuleLegacy.resources.get("autogen.stats.MetricControllerImpl.str.0", new String[0]), null, 57,
                c.getUniqueId(), mhv);
        getEventHandler().testEvent(te);
    }

    /**
     * Created lazily on first use; synchronized so concurrent event threads share one handler.
     */
    private synchronized EventHandler getEventHandler() throws RemoteException {
        if (eventHandler == null) {
            eventHandler = new EventHandler(c, false);
        }
        return eventHandler;
    }

    /**
     * Gives each collector listed in the run info the coordinator; returns without action when
     * there is no run info.
     */
    private void setupCollectors() throws RemoteException {
        RunInfo ri = c.getRunInfo();
        if (ri == null) {
            return;
        }

        Iterator metrics;
        for (metrics = ri.getMetrics().iterator(); metrics.hasNext();) {
            MetricCollector mc = (MetricCollector) metrics.next();
            mc.setCoordinator(c);
        }
    }

    /**
     * Closes the collectors listed in the run info; called from the shutdown task.
     */
    private void stopCollectors() throws RemoteException {
        RunInfo ri = c.getRunInfo();
        if (ri == null) {
            return;
        }

        Iterator metrics;
        for (metrics = ri.getMetrics().iterator(); metrics.hasNext();) {
            MetricCollector mc = (MetricCollector) metrics.next();
            mc.close();
        }
    }

    /**
     * Registers every collector from the run info. Defaults are added only when the run info or
     * its list is missing or empty; if an add throws partway, the list is already set, so defaults
     * are not added.
     */
    private void addKnownMetrics() {
        List l = null;
        try {
            RunInfo ri = c.getRunInfo();
            if (ri != null) {
                l = ri.getMetrics();
                for (Iterator i = l.iterator(); i.hasNext();) {
                    MetricCollector mc = (MetricCollector) i.next();
                    mc.setCoordinator(this.c);
                    this.addCollector(mc);
                }
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("stats.mtrcctrl.badinit", new String[0]), ex);
        }

        if (l == null || l.size() == 0) {
            addDefaultMetrics();
        }
    }

    /**
     * Asks each integrator for its default collectors, skipping those that return null; a failing
     * add is logged and the rest are still tried.
     */
    private void addDefaultMetrics() {

        MetricIntegration mi;

        Map<String, MetricIntegration> metricIntegrators = MetricsEditorSupport.getIntegratorList();

        Iterator mets = metricIntegrators.keySet().iterator();
        while (mets.hasNext()) {
            mi = metricIntegrators.get(mets.next());
            List metrics = mi.getDefaultMetrics();

            if (metrics == null) {
                continue;
            }

            Iterator i;
            for (i = metrics.iterator(); i.hasNext();) {
                MetricCollector coll = (MetricCollector) i.next();
                coll.setCoordinator(c);
                try {
                    addCollector(coll);
                } catch (Exception ex) {
                    cat.error(ModuleLegacy.resources.get("stats.mtrcctrl.badadd", new String[0]), ex);
                }
            }
        }
    }

    /**
     * Runs in the constructor before the collector thread samples, which is why it reads
     * metricInfo without the lock. Every entry is set collecting; graphing and summary follow each
     * collector's own defaults.
     */
    private void turnOnThings() {
        try {
            List msiList = metricInfo;
            for (Iterator i = msiList.iterator(); i.hasNext();) {
                MetricStatusInfo msi = (MetricStatusInfo) i.next();
                msi.setCollecting(true);
                if (msi.getMetricCollector().defaultOnGraph()) {
                    msi.setGraphing(true);
                }
                if (msi.getMetricCollector().defaultOnSummary()) {
                    msi.setInSummary(true);
                }
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("stats.mtrcctrl.badenable", new String[0]), ex);
        }
    }

}
