package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.MetricControllerClient;
import com.obvelor.lisa.net.RemoteEventDeliverySupport;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.stats.MetricControllerImpl;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.IDataSetManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.GUID;
import com.obvelor.util.ParameterList;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.advice.TimeAdvisor;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all coordinator implementations.
 */
public abstract class BaseCoordinator extends LisaServerObjectImpl
        implements Coordinator, AutoRefreshObject.Factory {
    
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.CoordinatorImpl");
    protected static Log statcat = LogFactory.getLog("com.obvelor.lisa.coordinator.CoordinatorImpl.Stats");
    private static boolean DEBUG = cat.isDebugEnabled();
    // this logger is for processing events. It should be the one from TraceEventLogger
    // but that class is in the commons module and doesn't extend this one. The
    // logger is "EventLogger" in both places whether we like it or not
    public static final Log eventLogger = LogFactory.getLog("EventLogger");
    
    // The maximum age of an un-run test in the instance we cannot get a sane status from the engine server. 5 minutes
    public static final int MAXUNRUNAGE = 5 * 60 * 1000;

    // Metrics
    private String metricVusersName = null;
    private String metricStepsPerSecName = null;

    // The engine server this coordinator lives under.
    protected final CoordinatorServerClient cs;

    // The name of the coordinator (usually supplied by the engine server).
    protected String name;

    // The model archive
    protected ModelArchive mar;

    protected String runName;

    // The run information of the test being run by this coordinator.
    protected RunInfo ri;

    // Current status of this coordinator
    private volatile int mstatus = 0;

    // Delivers test events to the registered listeners.
    protected RemoteEventDeliverySupport tem;
    
    // Auto-updating stats
    protected static final int STATS_REFRESH_RATE_MS = StrUtil.safeIntValue("lisa.coord.statkeeper.refresh.ms", 2000);
    // Dont hold the status for longer than a few seconds.
    // The AutoRefreshObject will not call refreshStatKeeper more often than this value,
    // but will only refresh when the stats are requested.
    private AutoRefreshObject statsCache = new AutoRefreshObject(STATS_REFRESH_RATE_MS, this);

    /**
     * System property name to allow for changing the max number of failure
     * events that Coordinator will store to report to the user at end of test.
     * <p/>
     * When this special property is specified, it becomes all the more important to
     * <b>first</b> fix any fixable defects that are causing the test run to fail/stop/terminate.
     */
    private static final String LISA_COORD_FAILURE_LIST_SIZE = "lisa.coord.failure.list.size";

    /**
     * Whatever memory mechanism we adopt, we want to keep the "head" elements,
     * which play an important part in root cause analysis some times.
     * <p/>
     * Note that when the list is full, it will only ever clip the Nth and any subsequent elements.
     * This will leave Coordinator free to append the most recent {@link TestEvent} objects received.
     */
    private static final int KEEP_FIRST_N_FAILURE_EVENTS = 5;

    /**
     * The max. number of failure events that Coordinator will accumulate,
     * beyond which the event following the first N is dropped, with N={@link #KEEP_FIRST_N_FAILURE_EVENTS}.
     * The first ones are kept since they usually point at the cause of the errors that follow.
     */
    protected static final int MAX_FAILURE_EVENTS = Math.max(
        KEEP_FIRST_N_FAILURE_EVENTS + 1,
        Integer.valueOf(System.getProperty(LISA_COORD_FAILURE_LIST_SIZE, "256"))
    );

    /**
     * Because of the large amount of errors that can be generated during a
     * run, we track the abort events to make it easy for the user to see and
     * understand the nature of the abort.
     * <p/>
     * However, if we have too many, the coordinator can very easily go out of
     * memory. We use a fixed sized linked list: {@link #MAX_FAILURE_EVENTS} to limit
     * the amount we keep track of.
     */
    private final List<TestEvent> failureEvents = new LinkedList<TestEvent>();
    private boolean doTruncationWarning = true;
    
    // Unique id
    protected final String uniqueId = new GUID().toString();

    // the parent coordinator, if there is one
    private CoordinatorClient parent;

    // time stamp of last update
    private long _ts = System.currentTimeMillis();

    // when the test starts/stops
    private long testStartedTS;
    private long testEndedTS;

    //Synchronization Point Server
    private Map<String, SyncPoint> syncPoints = new ConcurrentHashMap<String, SyncPoint>();
    
    // the collect metric information
    protected MetricControllerClient mcontroller;
    protected MetricControllerImpl realMC;
    
    // Initialized to false and stays false unless test is hybrid or switches to load test
    private boolean isLoadTesting = false;

    // Event Advisor, used to instrument event handling for performance.
    private volatile CoordinatorEventAdvisor advisor = null;

    // flag to notify this Coordinator that virtual service endpoint users are using it
    private volatile boolean isVse = false;

    private static final long serialVersionUID = 3023109450670351852L;

    /**
     * Constructor
     * 
     * @param  ces
     *         the engine server handling this coordinator
     * 
     * @param  name
     *         the name of this coordinator
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    public BaseCoordinator(CoordinatorServerClient ces, String name) throws RemoteException {
        this.cs = ces;
        this.name = name;

        // register this object
        register();

        // Register metrics
        if (Environment.getAppId() == 2) {
            // The gauges are registered only when the app id is 2. The names include the
            // coordinator name, so two coordinators with the same name would collide in the
            // registry.
            metricVusersName = MetricRegistry.name(BaseCoordinator.class, name, "metricVusers");
            Environment.registerMetric(metricVusersName, new Gauge<Integer>() {
                @Override
                public Integer getValue() {
                    // Each gauge read goes through the stats cache, so metric polling cannot
                    // trigger refreshes more often than the refresh rate.
                    return getStats().getTestRunInfo().getInstances();
                }
            });

            metricStepsPerSecName = MetricRegistry.name(BaseCoordinator.class, name, "stepsPerSecond");
            Environment.registerMetric(metricStepsPerSecName, new Gauge<Double>() {
                @Override
                public Double getValue() {
                    return getStats().getTestRunInfo().getStepsPerSecond();
                }
            });
        }

        try {
            // The event manager is created after register(). If it fails, the exception is
            // rethrown as a RemoteException and the constructor aborts.
            tem = new RemoteEventDeliverySupport(this);
        } catch (Exception ex) {
            String msg = ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.0",
                new String[]{ex.getMessage()});
            cat.error(msg, ex);
            if (ex instanceof RemoteException) {
                throw (RemoteException) ex;
            } else {
                throw new RemoteException(msg, ex);
            }
        }
    }

    /**
     * Returns the engine server this coordinator lives under.
     * 
     * @return  CoordinatorServerClient
     */
    public CoordinatorServerClient getCoordinatorServer() {
        return cs;
    }

    /**
     * Returns the immediate parent coordinator of this object if one exists. If
     * this object has no parent, then <code>null</code> is returned.
     * 
     * @return  the parent coordinator interface or <code>null</code>
     */
    public CoordinatorClient getParent() {
        return parent;
    }

    /**
     * Sets the parent coordinator for this object.
     * 
     * @param  parent
     *         the parent coordinator interface (can be <code>null</code>)
     */
    public void setParent(CoordinatorClient parent) {
        this.parent = parent;
    }


    // ---
    // --- Coordinator
    // ---

    // these methods are in order of how they should be
    // called typically at runtime.
    //
    // [stageMap]
    // setStatus
    // setRunInfo
    // runSetup
    // startTest
    // fireTestEvent
    // raiseException
    // endTest [destroy]


    /**
     * The archive has been transfered in via RMI, extract it to the temp dir.
     * 
     * @param  mar
     *         ModelArchive
     * 
     * @throws  LisaException
     *          on staging errors
     */
    public void stageModelArchive(ModelArchive mar) throws LisaException {
        this.mar = mar;
        String dirName = mar.extractToTmp(uniqueId);
        cat.info("Extracted mar to " + dirName);
    }

    /**
     * Returns the model archive model being used by this coordinator.
     * 
     * @return  mar
     */
    public ModelArchive getModelArchive() {
        return mar;
    }

    /**
     * reset error events and start collecting them for a new test run
     */
    public void resetErrorEvents() {
        synchronized(failureEvents) {
            failureEvents.clear();
        }
    }
    

    /**
     * Returns the current status of this coordinator.
     * 
     * @return  int current status
     */
    public int getStatus() {
        return mstatus;
    }

    /**
     * Set the current status of this coordinator.
     * 
     * @param  ts
     *         the new status of this coordinator (1, 2 or 3)
     */
    @SuppressWarnings("unused")
    protected void setStatus(int ts) {
        cat.debug("Set status called with status of " + String.valueOf(ts));
        // Only 1, 2 and 3 are accepted. The initial value 0 can never be set again once it has
        // changed.
        if (!(ts == 1 || ts == 2 || ts == 3)) {
            throw new IllegalArgumentException(
                ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.1", new Object[]{ts}));
        }
        mstatus = ts;
    }

    /**
     * Returns the name of this coordinator, which will be unique to those
     * coordinators that exist under the same engine server.
     * 
     * @return  name of coordinator
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the unique id of this coordinator, which will be unique in all of
     * LISA.
     * 
     * @return  unique id of coordinator
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Returns the aggregate event filter of all registered listeners.
     * 
     * @return  int[]
     */
    protected int[] getEventFilter() {
        return tem.getAggregateFilter();
    }


    /**
     * The default report parameters to use for the history model if any.
     * @return a param list of report parameters to use for the history model
     */
    public ParameterList getDefaultReportHistoryParameters() {
        if (ri == null) {
            return null;
        }
        return DefaultReportToDataModel.findDefaultReportToDataModel(ri);
    }

    
    /**
     * Returns the current TestRunInfo object.
     * 
     * @return  TestRunInfo
     */
    public final TestRunInfo getTestStats() {
        // statsCache rebuilds the StatKeeper through makeObject at most once per
        // STATS_REFRESH_RATE_MS, and only when asked; between refreshes it returns the cached
        // instance.
        final StatKeeper sk = (StatKeeper) statsCache.getObject();
        return sk.getTestRunInfo();
    }

    synchronized public final long getTestStartedTS() {
        return testStartedTS;
    }

    synchronized public final void setTestStartedTS(long ms) {
        testStartedTS = ms;
    }

    synchronized public final long getTestEndedTS() {
        return testEndedTS;
    }

    synchronized public final void setTestEndedTS(long ms) {
        testEndedTS = ms;
    }

    /**
     * Returns the current StatKeeper object.
     * 
     * @return  StatKeeper
     */
    public final StatKeeper getStats() {
        StatKeeper sk = (StatKeeper) statsCache.getObject();
        return sk;
    }     
     
    /**
     * Called by the AutoRefreshObject.getObject() to get the latest stats
     * date. This should not be called more frequently than STATS_REFRESH_RATE_MS
     * milliseconds.
     */
    public Object makeObject() {
        try {
            return refreshStatKeeper();
        } catch (RemoteException re) {
            // makeObject cannot throw checked exceptions, so remote failures surface to getStats
            // callers unchecked.
            throw new RuntimeException(re);
        }
    }

    // return the StatKeeper associated with this coordinator
    protected abstract StatKeeper refreshStatKeeper() throws RemoteException;

    /**
     * Adds a test event listener to this coordinator.
     * 
     * @param  tel
     *         the event listener to add
     * 
     * @param  filter
     *         the event listener's filter
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    public synchronized void addTestEventListener(TestEventListener tel, int[] filter)
            throws RemoteException {
        // A null or empty filter is replaced with TestEvent.defaultFilter rather than meaning "no
        // events".
        if (filter == null || filter.length == 0) {
            filter = TestEvent.defaultFilter;
        }
        // Every listener change recomputes the dependent filters so the aggregate filter stays
        // current.
        tem.addListener(tel, filter);
        updateDependentFilters();
    }

    /**
     * Adds a test event listener to this coordinator.
     * 
     * @param  tel
     *         the event listener to add
     * 
     * @param  filter
     *         the event listener's filter
     * 
     * @param  registerWithChildren
     *         flag to notify quiet listeners too or not
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    public synchronized void addTestEventListener(TestEventListener tel, int[] filter,
            boolean registerWithChildren) throws RemoteException {
        if (filter == null || filter.length == 0) {
            filter = TestEvent.defaultFilter;
        }
        tem.addListener(tel, filter, registerWithChildren);
        updateDependentFilters();
    }

    /**
     * Removes a test event listener from this coordinator.
     * 
     * @param  tel
     *         the event listener to remove
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    public void removeTestEventListener(TestEventListener tel) throws RemoteException {
        tem.removeListener(tel);
        updateDependentFilters();
    }

    protected abstract void updateDependentFilters() throws RemoteException;

    public String notifyOfRemoteEventListener(String name, int[] filter)
            throws RemoteException {
        tem.notifyOfRemoteEventListener(name, filter);
        updateDependentFilters();
        return uniqueId;
    }

    public void updateRemoteEventListener(String name, int[] filter) throws RemoteException {
        tem.updateRemoteEventListener(name, filter);
        updateDependentFilters();
    }

    public void removeRemoteEventListener(String name) throws RemoteException {
        tem.removeRemoteEventListener(name);
        updateDependentFilters();
    }

    public MetricControllerClient getMetricController() {
        return mcontroller;
    }

    public boolean hasTestErrorFired() {
        synchronized(failureEvents) {
            return failureEvents.size() > 0;
        }
    }
    /**
     * This returns the live internal list, not a copy. The lock only covers fetching the
     * reference, so callers that iterate it while events are still firing must synchronize on the
     * returned list themselves.
     */
    public List<TestEvent> getErrorEvents() {
        synchronized(failureEvents) {
            return failureEvents;
        }
    }

    public int getErrorEventListSize() {
        synchronized(failureEvents) {
            return failureEvents.size();
        }
    }
    
    public String makeMessageFromErrorEvents() {
        synchronized(failureEvents) {
            if (failureEvents.size() == 0) {
                return ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.2");
            }
    
            StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
            PrintWriter pw = bw.getPW();
            for (TestEvent te : failureEvents) {
                pw.println(te.toString(false));
                pw.println("\n");
                String xml = te.getLongDesc();
                String pretty = XMLUtils.formatAsXMLIfItLooksLikeXML(xml);
                pw.println(pretty);
            }
            return bw.close();
        }
    }

    /**
     * Fires a test event from the execution engines of this coordinator.
     * 
     * @param  ev
     *         the event to fire
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    @SuppressWarnings("boxing")
    public void fireTestEvent(TestEvent ev) throws RemoteException {
        if (BaseCoordinator.eventLogger.isTraceEnabled())
            BaseCoordinator.eventLogger.trace(
                "(fireTestEvent) coordinator received event " + ev.toString(true));

        final boolean isVrClient = (Environment.getAppId() == 8);
        TimeAdvisor ta = null;
        // The timing advisor is skipped when the app id is 8. It is also skipped when no test has
        // started, because advisor is only set in startTestCommon and is nulled again in
        // endTestCommon.
        if (!isVrClient && advisor != null) {
            ta = TimeAdvisor.register(advisor, 20);
        }
        try {
            // The list update happens under the failureEvents lock before the event is pushed to
            // listeners. A listener that reacts to this event and then queries getErrorEvents or
            // hasTestErrorFired will therefore already see it.
            synchronized(failureEvents) {
                doTruncationWarning = handleFailureEvents(ev, failureEvents,
                        doTruncationWarning);
            }
            tem.pushEvent(ev);
        } finally {
            if (ta != null) {
                ta.end();
            }
        }
    }

    /**
     * This method is static and has no locking of its own. Callers must hold the failureEvents
     * monitor, as fireTestEvent does. It returns the updated warning flag because a static method
     * cannot change the instance field. Only event id 13 and abort-error ids are retained, and
     * each is stored in compressed form.
     */
    static final boolean handleFailureEvents(TestEvent ev, List<TestEvent> failureEvents,
            boolean doTruncationWarning) {
        // If an event more serious than a warning fired, keep track of it
        // so we can tell the user information afterwards.
        if (ev.getEventId() == TestEvent.EVENT_ABEND
                || TestEvent.isAbortErrorEventID(ev.getEventId())) {
            // Make a compressed test event so we don't take up all the memory
            failureEvents.add(new CompressedTestEvent(ev));
            // Once the list exceeds MAX_FAILURE_EVENTS, exactly one entry is removed per new
            // failure, so the size stays at MAX_FAILURE_EVENTS. The removed index is
            // KEEP_FIRST_N_FAILURE_EVENTS, so entries 0..4 are never evicted and the tail always
            // holds the newest events. Example with the default 256: the 257th failure is
            // appended, then index 5 is dropped, leaving 256 entries.
            if (failureEvents.size() > MAX_FAILURE_EVENTS) {
                // getting larger than the max then remve the KEEP_FIRST_N_FAILURE_EVENTS+ event
                // that's the one causing the growth, get rid of it
                failureEvents.remove(KEEP_FIRST_N_FAILURE_EVENTS);
                // The warning is logged at most once per coordinator instance, because the flag
                // returned here is stored back into doTruncationWarning. resetErrorEvents clears
                // the list but does not re-arm this flag, so later runs stay silent.
                if (doTruncationWarning) {
                    cat.warn("The Coordinator truncated the number of retained failure events to "
                            + MAX_FAILURE_EVENTS
                            + " to reduce memory footprint. If you need to increase this number change the '"
                            + LISA_COORD_FAILURE_LIST_SIZE + "' property ");
                    doTruncationWarning = false;
                }
            }
        }
        return doTruncationWarning;
    }

    /**
     * Script may batch events by calling this method instead. Each event is
     * fired in turn through {@link #fireTestEvent(TestEvent)}.
     * @throws RemoteException for a remote call when available
     */
    public void fireTestEvents(TestEvent[] ev) throws RemoteException {
        if (BaseCoordinator.eventLogger.isDebugEnabled()) {
            logEventArraySize(ev);
        }
        // Events are fired one at a time in array order. If one throws, the rest of the array is
        // not delivered.
        for (int i = 0; i < ev.length; i++) {
            fireTestEvent(ev[i]);
        }
    }

    private void logEventArraySize(TestEvent[] ev) {
        int sizeof = 0;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The serialized size is computed only at debug level because it serializes the whole
            // array. If serialization fails, the logged size is 0.
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(ev);
            oos.close();
            sizeof = out.toByteArray().length;
        } catch (Exception e) {
            BaseCoordinator.eventLogger.error("could not determine event size", e);
        }
        BaseCoordinator.eventLogger.debug("Coord received " + ev.length + " events approx " + sizeof + " bytes");
    }

    /**
     * Given the exception, take what ever action needed to stop the test (if
     * necessary).
     * 
     * @param  ex
     *         the exception to handle
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    public void raiseException(TestRunException ex) throws RemoteException {
        cat.fatal(ModuleLegacy.resources.get("coord.fatalEx"), ex);
        destroy();
    }

    /**
     * Returns the time when this coordinator's test was started.
     * 
     * @return  start time (in milliseconds); 0 = not started.
     */
    public long getStartTime() {
        return testStartedTS;
    }

    /**
     * Returns the total actual time of the test (the time taken to run the test).
     * 
     * @return  the actual time; -1 = test has not completed.
     */
    public long getActualTestTime() {
        // 3 = test has ended
        if (getStatus() != 3) {
            // This returns -1 until the status is 3, even if the end timestamp was already set.
            return -1;
        }
        return testEndedTS - testStartedTS;
    }

    /**
     * Returns the run information object associated with this coordinator.
     * 
     * @return  run information, or <code>null</code> if not setup
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    public RunInfo getRunInfo() throws RemoteException {
        return ri;
    }


    // ---
    // --- outlined methods
    // ---
    public void registerSyncPoint(String name) throws RemoteException {
        // A child coordinator forwards all sync-point calls to its parent, so only the root
        // coordinator keeps the map. Each registration with the same name counts one more party
        // that must wait before the point is released.
        if (parent != null) {
            parent.registerSyncPoint(name);
        } else {
            synchronized(this) {
                SyncPoint spi = syncPoints.get(name);
                if (spi == null) {
                    spi = new SyncPoint(name);
                    syncPoints.put(name, spi);
                }
                spi.incrementRegistered();
            }
        }
    }

    public void waitForSyncPoint(String name, long howLongMillis) throws RemoteException {
        if (parent != null) {
            parent.waitForSyncPoint(name, howLongMillis);
            return;
        }
        
        // This read is not synchronized on this. Concurrent waiters rely on the ConcurrentHashMap
        // and on SyncPoint itself.
        SyncPoint spi = syncPoints.get(name);
        if (spi == null) {
            cat.info("Unexpected request to wait on a sync point that does not exist: " + name);
            return;
        }

        // we want to make sure all the people register are pausing at the
        // sync point before we release.
        // Only hold for [howLongMillis] ms then give up.
        boolean allwaiting = spi.waitForAllToWait(howLongMillis);
        // On timeout the sync point is kept, so a later wait on the same name can still release
        // it. Once everyone is released, the entry is removed and the name must be registered
        // again to be reused.
        if (! allwaiting) {
            return;
        }
        else {
            spi.releaseAllWhoWait();
            syncPoints.remove(name);
        }
    }

    /**
     * Destroy this coordinator. Unregisteres from RMI and kills threads, and
     * frees up resources.
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    public abstract void destroy() throws RemoteException;

    /**
     * Called by the monitor and returns {@code boolean} indicating whether the coordinator
     * is considered alive (is running, or was created within the last {@code MAXUNRUNAGE} ms), in
     * which case return {@code true}, otherwise {@code false}.
     * 
     * @see com.obvelor.lisa.coordinator.BaseCoordinator#MAXUNRUNAGE BaseCoordinator.MAXUNRUNAGE
     */
    public boolean monitorAlert() throws Exception {
        // 2 = test is running
        if (getStatus() == 2)
            return true;
        
        // has the coordinator not been updated for a while?
        return ! (System.currentTimeMillis() > _ts + MAXUNRUNAGE);
    }

    /**
     * Code shared among all coordinator implementations that could be called
     * during the test document setup phase.
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    protected void runDocSetupCommon() throws RemoteException {
        // Before setRunInfo there is nothing to attach, so setup silently does nothing.
        if (ri == null) {
            return;
        }

        // add report generators
        ReportGenerator.attachEventConsumers(((Coordinator) this).getClient(),
            ri.getReportGenerators());

        // setup the metric controller
        MetricControllerClient mcontrollerCopy = mcontroller;
        if (mcontrollerCopy != null) {
            mcontrollerCopy.stopCollecting();
        }

        // only collect metrics when a sample rate is set
        if (ri.getSampleRate() > 0) {
            realMC = new MetricControllerImpl(this, ri.getSampleRate(), ri.getIntervalRate());
            mcontroller = mcontrollerCopy = realMC.getClient();
            mcontrollerCopy.pauseCollecting();
        }
    }

    /**
     * Code shared among all coordinator implementations that could be called
     * during the test start phase.
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    protected void startTestCommon() throws RemoteException, TestRunException {
        // 2 = test is running
        if (getStatus() == 2) {
            return;
        }
        setStatus(2);
        MetricControllerClient mcontrollerCopy = mcontroller;
        if (mcontrollerCopy != null) {
            mcontrollerCopy.startCollecting();
        }

        testStartedTS = System.currentTimeMillis();
        // The end time is set equal to the start time so that an interim duration reads 0 rather
        // than a negative value.
        testEndedTS = testStartedTS;

        advisor = new CoordinatorEventAdvisor(this);
    }

    /**
     * Code shared among all coordinator implementations that could be called
     * during the test end phase.
     * 
     * @param  immediateShutdown
     *         on TRUE, then kill all the engines during shutdown
     * @throws  RemoteException
     *          on internal communication errors
     */
    protected void endTestCommon(boolean immediateShutdown, long tsendTestAt) throws RemoteException {

        // we have ended so lets wrap up any advice
        synchronized(this) {
            if (advisor != null) {
                TimeAdvisor.deregister(advisor);
                advisor = null;
            }
        }

        // Cleanup metrics
        if (metricStepsPerSecName != null) {
            Environment.getMetricsRegistry().remove(metricStepsPerSecName);
        }
        if (metricVusersName != null) {
            Environment.getMetricsRegistry().remove(metricVusersName);
        }

        // 3 = test has ended
        if (getStatus() == 3) {
            return;
        }
        setStatus(3);

        // The end time comes from the caller rather than from the clock, so getActualTestTime
        // measures up to the moment the caller chose.
        testEndedTS = tsendTestAt;

        // shut down 
        MetricControllerClient mcontrollerCopy = mcontroller;
        if (mcontrollerCopy != null) {
            mcontrollerCopy.stopCollecting();
        }
        doArchiveCleanup();
    }

    /**
     * Code shared among all coordinator implementations that could be called
     * during the test destroy phase.
     * 
     * @throws  RemoteException
     *          on internal communication errors
     */
    protected void destroyCommon() throws RemoteException {
        // endTest runs first so that status becomes 3 and collection stops before the resources
        // are released.
        endTest(false);

        // The drain runs on a Pulse one-shot timer so that destroyCommon returns without blocking.
        // Deregistration and removal from the engine server below therefore happen before the
        // metric drain finishes.
        Pulse.addOneTimer(3, new PulseCallback() {
            public void pulse() {
                //wait for all data to be written before destroying
                MetricControllerClient mcontrollerCopy = mcontroller;
                // This polls every 250 ms until the controller reports no pending data, reports
                // that it is paused, or fails remotely. Only after that are mcontroller, the event
                // manager and the archive torn down, so late metric data can still be delivered.
                // Interruption restores the flag but does not end the loop.
                while (mcontrollerCopy != null) {
                    try {
                        mcontrollerCopy.setQuiet(true);

                        if (!mcontrollerCopy.pingServer() || mcontrollerCopy.isPaused()) {
                            //we have been told there is no data to receive or we are paused
                            break;
                        }

                        cat.debug("waiting for the metric collector to finish");
                        // relax the retry to every 1/4th of a second.
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                    } catch (RemoteException re) {
                        break;
                    }
                }
                mcontroller = null;
                cat.debug("Metric controller is done, cleaning up my test event manager");
                tem.destroy();
                doArchiveCleanup();
            }
        });

        if (DEBUG) {
            cat.debug(ModuleLegacy.resources.get("coord.gotDestroyMsg"));
        }
        deregister(false);

        // wash my name off
        if (cs != null) {
            cs.removeCoordinator(getName());
        }
    }

    /**
     * Removes the extracted model archive from the temp dir.
     */
    public void doArchiveCleanup() {
        // This is safe to call more than once. It runs from both endTestCommon and the destroy
        // drain, and after the first call mar is null so the second is a no-op.
        if (mar != null) {
            mar.removeFromTmp(uniqueId);
        }
        mar = null;
    }

    /**
     * Returns the data set manager; this implementation has none.
     * 
     * @throws  RemoteException
     *          RemoteException
     */
    public IDataSetManager getDataSetManager() throws RemoteException {
        return null;
    }

    /**
     * Returns the data sets; this implementation has none.
     * 
     * @throws  RemoteException
     *          RemoteException
     */
    public Map<String, DataSet> getDataSets() throws RemoteException {
        return null;
    }

    public static void unexportFromRMI(Object obj) {
        // do nothing
    }

    public ServiceName getServiceName() throws RemoteException {
        // Without an engine server the service name is the bare unique id; otherwise it is nested
        // under the server's name.
        if (cs == null) {
            return new ServiceName(uniqueId);
        } else {
            return cs.getServiceName().makeServiceNameFromParent(uniqueId);
        }
    }

    // ---
    // --- Load test support
    // ---

    /**
     * Get whether or not we are doing a load test.
     * @return whether or not we are doing a load test.
     * @throws RemoteException when needed
     * @see LoadTestSupport
     */
    public boolean isLoadTesting() throws RemoteException {
        return isLoadTesting; 
    }

    /**
     * Configure this coordinator as part of a load test. A check is
     * performed and recursion is handled.
     * @throws RemoteException when needed
     * @see LoadTestSupport
     */
    public void configureForLoadTest() throws RemoteException {

        // A VSE coordinator refuses load-test configuration. The exception is created only to log
        // a stack trace of the caller.
        if (getVse()) {
            cat.debug("VSE should never self configure for load test", new Exception());
            return;
        }

        // init 
        cat.info(ModuleCore.resources.get("autogen.coordinator.LoadTestSupport.str.0"));
        // The order matters: the flag is set and the event manager is reconfigured before the
        // filters are recomputed, and the marker event with id 75 is pushed last.
        isLoadTesting = true;
        tem.configureForLoadTest();
        updateDependentFilters();
        // config static part
        LoadTestSupport.configureForLoadTest(); 
        // mark
        TestEvent configureForLoadTestEvent =
                new TestEvent(getName(),
                              getRunName(),
                              "",
                              0,
                              0,
                              TestEvent.EVENT_CONFIGURED_FOR_LOAD_TEST,
                              getUniqueId(),
                              TestEvent.getNameFromID(75),
                              null,
                              null);
        // log event
        tem.pushEvent(configureForLoadTestEvent);
    }

    /**
     * Determine if this coordinator is being used by virtual service endpoint
     * users.
     * 
     * @return <tt>true</tt> if this coordinator is being used by VSE.
     */
    public boolean getVse() {
        return isVse;
    }

    /**
     * Let this coordinator know that it should support VSE requests.
     */
    public void setAsVse() {
        isVse = true;
    }

    /**
     * Let this coordinator know that VSE requests not supported.
     */
    public void setAsNotVse() {
        isVse = false;
    }
}
