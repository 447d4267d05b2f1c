/*
 * Coordinates one test case run across a set of simulators. Staging turns a model archive into a
 * test case plus a run document, and a run document set before the test case is held until the
 * test arrives. Simulators are added by name, as "local", or chosen automatically, and each is
 * initialised with the run before it is registered in the shared simulators map. startTest starts
 * every simulator and schedules a timer whose doPulse sums the simulators' instance counts and
 * calls testCleanup once that sum is zero. Statistics are gathered from live simulators in
 * parallel and merged with those saved from finished ones, and the merged totals can switch the
 * run into load-test settings.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.TestCoordinatorClient;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.EventAccumulator;
import com.obvelor.lisa.test.IDataSetManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.advice.Advice;
import com.obvelor.util.license.ILicense;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fields such as ri, tem, cat, statcat, runName, mar, cs, uniqueId, name and testStartedTS are
 * inherited from BaseCoordinator and used here. This class holds at most one TestCase at a time.
 */
@SuppressWarnings("unused")
public class CoordinatorImpl extends BaseCoordinator implements TestCoordinator
{

    @NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

    /**
     * Stays null until setTestCase runs. addSimulator, startTest, setupRunDoc and the data set
     * getters dereference it, so a test case must be set before any of them is called.
     */
    private TestCase test;
    /**
     * Defaults to 100. The value is pushed into the test by setThinking, addSimulator and
     * startTest, and setupRunDoc replaces it with the run document's think time.
     */
    private int thinking = 100;
    /**
     * Keyed by Simulator.getName(). A ConcurrentHashMap lets doPulse, refreshStatKeeper and
     * startTest iterate it while other threads add sims or getFinalStats removes them.
     * Iterator.remove on its views deletes the entry from the map itself.
     */
    private Map<String,Simulator> simulators = new ConcurrentHashMap<String,Simulator>();


    // Holds a run document that was set before the test case; it is applied
    // once the test case is set.
    private transient RunDocument runDocHolder;


    public static final String RUNDOCTAGNAME = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.0");
    /**
     * Poll interval used only by endTest, and only when it has to create a timer because none
     * exists.
     */
    private int SIM_CHECK_PULSE_INTERVAL_SECONDS_AFTER_TEST_ENDED_MS = 1000;
    /**
     * Poll interval used by startTest. configureForLoadTest raises it to 10000, which only affects
     * timers scheduled later. staticallyDetectLoadTest runs before startTest schedules its timer,
     * so its change is used. Detection during the run through refreshStatKeeper does not
     * reschedule the timer that already exists.
     */
    private int SIM_CHECK_PULSE_INTERVAL_MS = 500;

    /**
     * Replaced on each startTest, created by endTest if it is absent, and cancelled and nulled by
     * testCleanup.
     */
    private Timer simPollTimer = null;

    /**
     * Set from RunInfo.calculatePace() in both setupRunDoc and addSimulator, and passed to each
     * new simulator's initRun.
     */
    private long paceInMillis;

    /**
     * Assigned only in the synchronized createHistory. getTestRunHistory reads it but never
     * assigns it.
     */
    private TestRunHistory history = null;
    /**
     * Final StatKeepers keyed by simulator uid. Writes happen in getFinalStats under this object's
     * monitor, and refreshStatKeeper copies its values under the same monitor. A uid that is
     * already present is refused by getFinalStats and skipped by getSimStatsInParallel.
     */
    private Map<String,StatKeeper> statsFromFinishedSims = new HashMap<String,StatKeeper>();

    /**
     * Passed unchanged into every TestCoordinatorClient that getClient builds.
     */
    private String locator = null;

    /**
     * Set for the length of a refreshStatKeeper call. A call that arrives while it is set returns
     * lastKnownGoodStatKeeper instead of querying the simulators again.
     */
    private volatile boolean inTheMiddleOfStatRefresh = false;

    // cached so it can be returned while another refresh is still in progress
    private volatile StatKeeper lastKnownGoodStatKeeper = new StatKeeper();

    private static final long serialVersionUID = 795081554438335926L;

    /**
     * Read once per JVM from lisa.coordinator.kill.on.exception, defaulting to true. When it is
     * true, an unexpected exception in doPulse ends the test.
     */
    private static final boolean killTestOnException = StrUtil.safeBooleanValue(Environment.lisaProps.getProperty("lisa.coordinator.kill.on.exception"), true);

    /**
     * Only feeds the thread names given out by simCallExecutor's factory.
     */
    private static int simCallThreadCount = 0;

    /**
     * One cached pool is shared by every coordinator in the JVM for the parallel getStats calls.
     * Threads are created on demand, and each one is named from a resource string with the running
     * counter.
     */
    private static final ExecutorService simCallExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable arg0) {
			Thread t = Executors.defaultThreadFactory().newThread(arg0);
			t.setName(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.1",simCallThreadCount++));
			return t;
		}
    });


    // a test whose steps per second exceed this is treated as a load test
    public static final int STEPS_PER_SECOND_THRESHOLD = StrUtil.safeIntValue(Environment.lisaProps.getProperty("lisa.coordinator.step.per.sec.load.threshold"), 100);
    
    // anything this many vusers or taller is considered a load test..
    private static final int VUSER_THRESHOLD = StrUtil.safeIntValue(Environment.lisaProps.getProperty("lisa.coordinator.vuser.load.threshold"), 20);

    /**
     * Static, so it counts starts of all coordinators in the process. startTest increments it and
     * the static block exposes it as a metric.
     */
    private static EventAccumulator testStartAccumulator = new EventAccumulator();
    /**
     * Process-wide count of startTest calls that got past the early return.
     */
    private static AtomicLong totalTestsStarted = new AtomicLong();

    /**
     * Registers the two global metrics only when Environment.getAppId() returns 2. In any other
     * application the counters still change but are not published.
     */
    static //metric registration
    {
	    if (Environment.getAppId() == 2)
	    {
	    	Environment.registerMetric(MetricRegistry.name(CoordinatorImpl.class, "global", "testsStartedInLastHour"), testStartAccumulator);
	    	// The gauge reads the AtomicLong at each poll, so it always reports the current total
	    	// rather than a snapshot.
	    	Environment.registerMetric(MetricRegistry.name(CoordinatorImpl.class, "global", "totalTestsStarted"),
					    	   new Gauge<Long>()
					   		   {
		
				    	   	   @Override
							   public Long getValue()
				    	   	   {
				    	   		return totalTestsStarted.get();	
				    	   	   }
		    
					   		   });
	    }
    }

    /**
     * Runs only when LoadTestSupport allows reconfiguration and the run is not a VSE run. Calling
     * getRunName first makes it cache the composed name once both test and ri exist, so the marker
     * lands on, for example, "Login [Smoke]", giving "Login [Smoke]*".
     */
    @Override
	public void configureForLoadTest() throws RemoteException
    {
    	// Poll the simulators less often during a load test.
		if (LoadTestSupport.canReconfigureForLoadTesting() && !getVse())
		{
			SIM_CHECK_PULSE_INTERVAL_MS = 10000;
			super.configureForLoadTest();
			getRunName(); // we need to force our run name to include the *
			runName += "*";
			
		}
	}

	/**
     * Returns the name as it's appearing so far.
     *
     */
    public String toString()
    {
        // Always starts with "CoordinatorImpl" and the coordinator name. The run name is added
        // only once a RunInfo exists.
        StringBuilder sb = new StringBuilder();
        sb.append("CoordinatorImpl");
        sb.append(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.3")).append(name);

        if(ri != null)
        {
            sb.append(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.4")).append(ri.getRunName());
        }

        return sb.toString();
    }

    /**
     * The base constructor has to run first, because the event pushed here goes through the tem
     * manager it provides.
     */
    public CoordinatorImpl(CoordinatorServerClient cs, String name) throws RemoteException
    {
        super(cs,name);
        tem.pushEvent(new TestEvent(null,
                                    null,
                                    null,
                                    0,
                                    0,
                                    2,
                                    name,
                                    null,
                                    null,
                                    null));
    }

    /**
     * Returns the client to use to access this server
     * @return TestCoordinatorClient
     * @throws RemoteException
     */
    public TestCoordinatorClient getClient() throws RemoteException
    {
        // cs is null for a run without a coordinator server, and the client is then built with a
        // null service name.
        TestCoordinatorClient tc = new TestCoordinatorClient(cs == null ? null : cs.getServiceName(),
                                                             uniqueId,
                                                             locator);
        return tc;
    }

    public String getLocator()
    {
        return locator;
    }
    public void setLocator(String locator)
    {
        this.locator = locator;
    }

    /**
     * The composed name "TestName [RunName]" is cached in runName only when both the test and the
     * RunInfo exist. An early call with either one missing returns a placeholder-based name but
     * leaves runName null, so a later call can still compose the real one. A name set through
     * setRunName is returned as is.
     */
    public String getRunName() throws RemoteException
    {
        if (runName != null)
            return runName;

        String t = test == null ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5") : test.getName();
        String r = ri == null ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5") : ri.getRunName();
        String rn = t + " [" + r + "]";
        
        if(test != null && ri != null)
        {
        	runName = rn;
        }
        
        return rn;
    }

    public TestCase getTestCase() throws RemoteException
    {
        return test;
    }

    /**
     * Returns all tests in the current run (there is at most one).
     * @return List of TestCases
     */
    public List<TestCase> getCurrentTests()
    {
        // Returns a new list each call, holding either zero or one element.
        ArrayList<TestCase> list = new ArrayList<TestCase>();
        if (test != null)
            list.add(test);
        return list;
    }
    /**
     * Returns the same tests as {@link #getCurrentTests()}.
     * @return List of TestCases
     * @see com.obvelor.lisa.coordinator.BaseCoordinator#getAllTests
     */
    public List<TestCase> getAllTests()
    {
        return getCurrentTests();
    }


    /**
     * Pushes the current event filter to every registered simulator. A simulator that throws
     * RemoteException is removed from the map through the iterator. onlyGet is computed only for
     * the debug log.
     */
    protected void updateDependentFilters() throws RemoteException
    {
        if (simulators == null)
            return;

        int eventFilter[] = getEventFilter();
        int onlyGet[] = TestEvent.makeFilterGetOnly(eventFilter);
        Iterator<Simulator> i = simulators.values().iterator();
        while (i.hasNext())
        {
            Simulator s = i.next();
            try
            {
                if (cat.isDebugEnabled())
                    cat.info("Setting sim " + s + " CS filter to only get "
                             + TestEventMgr.filterToStringList(onlyGet));
                if (cat.isTraceEnabled())
                    cat.trace("not an error, just showing who called", new Exception());
                s.setCoordinatorEventFilter(eventFilter);
            }
            catch (RemoteException nsoe)
            {
                i.remove();
            }
        }
    }

    /**
     * Set think time on this test.
     * @param thinking think time
     * @throws RemoteException
     */
    public void setThinking(int thinking) throws RemoteException
    {
        // Also applied to the current test if one exists. Simulators that are already running are
        // not updated here.
        this.thinking = thinking;
        TestCase testCase = getTestCase();
        if (testCase != null)
            testCase.setThinking(thinking);
    }

    /**
     *	Set the length of time in between instances
     * @param millis 
     * @throws RemoteException
     */
    public void setPaceInMillis(long millis) throws RemoteException
    {
    	paceInMillis = millis;
    }

    public long getPaceInMillis() throws RemoteException
    {
    	return paceInMillis;
    }

    /**
     * Has three outcomes. With no stored history it builds a fresh TestRunHistory for this
     * coordinator on every call, and storing one is createHistory's job. While the stored history
     * is not done, callers get history.makeShallowCopy(). Once it is done, they get the stored
     * object itself.
     */
    public TestRunHistory getTestRunHistory()
        throws RemoteException
    {
        if (history == null)
        {
            try
            {
            	return new TestRunHistory(this);
            }
            catch (TestRunException e)
            {
                cat.error("Couldn't create TestRunHistory", e);
                throw new RemoteException("Couldn't create TestRunHistory", e);
            }
        }
        else if (!history.isDone())
        {
            return history.makeShallowCopy();
        }
        else
        {
            return history;
        }
    }

    /**
     * Returns a HashMap snapshot, so adding to or removing from the result does not touch the
     * coordinator's registry.
     */
    public Map<String,Simulator> getSimulators() throws RemoteException
    {
        if (simulators == null)
            return null;
        Map<String,Simulator> mapCopy = new HashMap<String,Simulator>();
        mapCopy.putAll(simulators);
        return mapCopy;
    }

    /**
     * Adds a Simulator to test.
     * <p>
     * It will automatically kick off the test if it has been started already.
     *
     * @param simName Existing is okay
     * @param instances number of instances on that simulator
     * @throws RemoteException
     * @throws LisaException
     */
    public void addSimulator(String simName, int instances)
        throws RemoteException, LisaException
    {
    	// A cycle count of 0 is passed to the three-argument form.
    	addSimulator (simName, instances, 0);
    }

	/**
	 * Dispatches on the name. "auto" (case-insensitive) lets processAutoSimulator choose the
	 * simulators. A name already registered only gains instances. "local" builds an in-process
	 * SimulatorImpl. Any other name is looked up in the test registry as name@labName and started
	 * for this coordinator's uniqueId.
	 */
	public void addSimulator(String simName, int instances, int cycleCount)
	throws RemoteException, LisaException
	{
		if (cat.isDebugEnabled())
		    cat.debug("addSimulator called with name " + simName);
		
		if (simName.equalsIgnoreCase("auto"))
		{
		    processAutoSimulator(instances, cycleCount);
		    
		    return; //this will add all instances that are required
		}
		
		if (simulators.containsKey(simName))
		{
		    if (cat.isTraceEnabled())
		        cat.trace("Adding "+instances+" to simulator "+simName);
		    addInstancesToSimulator(simName, instances);
		}
		else
		{
		    Simulator sim = null;
		    if (simName.equalsIgnoreCase("local"))
		    {
		        // Sets the current thread's context class loader before the in-process simulator
		        // is constructed.
		        Environment.setCurrentThreadContextClassLoader();
		        sim = new SimulatorImpl("local");
		    }
		    else
		    {
		        SimulatorServer sims = Environment.getTestRegistry().getSimulator(simName+'@'+getCoordinatorServer().getLabName());
		        if (sims != null)
		            sim = sims.startSimulator(uniqueId);
		        // Throws when the registry has no such simulator server or when startSimulator
		        // returns null.
		        if (sim == null)
		            throw new TestRunException(ModuleLegacy.resources.get("coord.simNotfound"), null);
		    }
		    addSimulator(sim, instances, cycleCount);
		}
	}
    /**
     * The license check comes first, so a request over the limit throws before anything changes. A
     * simulator with a name not yet registered is initialised with the run and then registered.
     * One already registered only has its instance count changed. A new simulator needs test and
     * ri to be set.
     */
    private void addSimulator(Simulator sim, int instances, int cycleCount)
		throws RemoteException, LisaException
	{
		checkForLicenseRoom(instances);
		Simulator s = simulators.get(sim.getName());
		
		if( s == null)
		{
		    if (cat.isDebugEnabled())
		        cat.debug("Adding new Simulator " + sim.getName());
		    // The model archive is sent only to simulators whose service NetConstants does not
		    // report as local. Local ones get null.
		    ModelArchive toPass = NetConstants.isServerLocal(sim.getServiceName()) ? null : mar;
		    test.setThinking(thinking);
		    
		    setPaceInMillis(ri.calculatePace());
		    
		    if (cat.isDebugEnabled())
		        cat.debug("addSimulator() - pace="+getPaceInMillis());
		    
		    // initRun runs before the put, so a simulator whose initialisation throws is never
		    // registered, and doPulse and the stat refresh never see it.
		    sim.initRun(getRunName(), toPass, getClient(), test, instances, cycleCount, getPaceInMillis());//got to init the run 
		    simulators.put(sim.getName(), sim);
		    sim.setCoordinatorEventFilter(getEventFilter());
		    
		    // Status 2 is the value startTest treats as already started. A simulator added at that
		    // point is started at once, because startTest's loop has already run.
		    if (getStatus() == 2)
		        sim.startTest();
		}
		else
		{
		    if (cat.isDebugEnabled())
		        cat.debug("Adding "+instances+" to simulator "+sim.getName());
		    // The false flag and the return value of modifyNumInstances are passed through
		    // untouched, and the return value is discarded here.
		    s.modifyNumInstances(instances, false);
		} 
	}
    
    
    /**
     * A non-null cs means a coordinator-server run. The registry then splits the requested
     * instances over simulators in this server's lab, keyed as name@lab. The test's real-time
     * configuration takes priority and its default configuration is the fallback. Each entry of
     * the returned map goes back through the public addSimulator, so a name already registered
     * only gains instances.
     */
    private void processAutoSimulator (int instances, int cycleCount) throws RemoteException, LisaException 
	{
    	// Remote Coordinator
    	if ( cs != null)
    	{
    		String csName = cs.getName();
    		String labName = cs.getLabName();
    		String uniqueCS = csName + "@" + labName +"";
    		
    		TestRegistry tr = Environment.getTestRegistry();
    		//try the realtime configuration first
    	    Configuration config = test.getRealTimeConfig();
    	    if (config == null)
    	    	config = test.getDefaultConfig();
    	    
    		Map<String, Integer> newSims = tr.findSimulatorsForLoad(instances, uniqueCS, config);
    		
    		if(cat.isDebugEnabled())
    			cat.debug("(processAutoSimulator): adding a set: "+ newSims.toString());
    		
    		for(String thisSim : newSims.keySet())
    		{
    			addSimulator(thisSim, newSims.get(thisSim).intValue(), cycleCount);
    		}
    	}
    	// LISA Run
    	else	
    	{
			// With no coordinator server, every requested instance goes to the in-process "local"
			// simulator.
			if (cat.isDebugEnabled())
			    cat.debug("AutoSim: adding to local " + instances);
		    addSimulator("local", instances, cycleCount);
    	}
	}

	/**
     * Adds the passed number of instances to the named simulator.
     *
     * @param simName
     * @param newInstances
     * @return the value returned by the simulator when modifying its instances
     * @throws TestRunException
     */
    public int addInstancesToSimulator(String simName, int newInstances) throws RemoteException, TestRunException
    {
        // Only positive additions are license-checked. A negative value reduces instances without
        // any check. An unknown simulator name throws TestRunException.
        if(newInstances > 0)
        	checkForLicenseRoom(newInstances);
        Simulator s = simulators.get(simName);
        if( s == null)
        {
            throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.7",new String[]{simName}), new RuntimeException());
        }
        if (cat.isDebugEnabled())
            cat.debug("About to modify instances on "+simName+" by "+newInstances+" instances.");
        return s.modifyNumInstances(newInstances, false);
    }

    /**
     * With a coordinator server, the registry decides. Locally, running instances plus the request
     * must not exceed the license maximum. For example, max 50 with 45 running and 10 requested
     * gives 55 > 50, which throws. Missing stats count as 0 running and a missing license as a
     * maximum of 0, so then any positive request throws.
     */
    protected void checkForLicenseRoom(int instances)
        throws RemoteException, TestRunException
    {
        if (getCoordinatorServer() != null)
        {
            // Remote CS run
            Environment.getTestRegistry().confirmLicenseRoom(instances);
        }
        else
        {
            // local run
            TestRunInfo tr = getTestStats();
            ILicense lic = Environment.getLicense();
            long cRunning = tr == null ? 0 : tr.getInstances();
            long maxInstances = lic == null ? 0 : lic.getMaxResources();
            if (maxInstances < cRunning + instances)
                throw new TestRunException(ModuleLegacy.resources.get("coord.badLicense1") + " "
                                           + maxInstances
                                           + " "
                                           + ModuleLegacy.resources.get("coord.badLicense2"),
                                           null);
        }
    }

    /**
     * Returns at once when the status is already 2, so a second call does not restart simulators
     * or count twice. Load-test detection runs before the poll timer is created, so a raised
     * interval applies to that timer.
     */
    public void startTest() throws RemoteException, TestRunException
    {
        if (getStatus() == 2)
            return;

        testStartAccumulator.increment();
        totalTestsStarted.incrementAndGet();

        if (cat.isDebugEnabled())
            cat.debug("(startTest) --- Starting test "+getTestCase().getName()+"', number of tests started now "+totalTestsStarted.get());

        staticallyDetectLoadTest();
        getTestCase().setThinking(thinking);
        startTestCommon();

        // Each simulator is started in turn. One that throws RemoteException is dropped from the
        // map, and the event is pushed only when that drop leaves the map empty. The other
        // simulators are still started.
        Iterator<Simulator> e = simulators.values().iterator();
        while (e.hasNext())
        {
            Simulator sim = e.next();
            try
            {
                sim.startTest();
            }
            catch (RemoteException nsoe)
            {
                // a simulator that fails to start is dropped from the run
                e.remove();
                if (simulators.isEmpty())
                {
                    tem.pushEvent(new TestEvent(getTestCase().getName(),
                                                getRunName(),
                                                null,
                                                0,
                                                0,
                                                13,
                                                getUniqueId(),
                                                ModuleLegacy.resources.get("coord.simNotfound"),
                                                null,
                                                null));
                }
            }
        }
        // Any earlier timer is cancelled so that only one poll timer exists per coordinator.
        if (simPollTimer != null)
        {
            simPollTimer.cancel();
            simPollTimer = null;
        }
        simPollTimer = new Timer(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.8"));
        TimerTask timerTask = new TimerTask()
	    {
		public void run()
		{
		    doPulse();
		}
            };  
        // The first pulse runs immediately, then the pulses repeat at the interval in effect at
        // this moment.
        simPollTimer.schedule(timerTask, 0, SIM_CHECK_PULSE_INTERVAL_MS);
        
        // The load pattern is started only after the simulators have been told to start.
        LoadPattern lp = ri.getLoadPattern();
        lp.startRun();

        // Stores the history and registers its listener if startTestCommon has not already caused
        // that.
        createHistory();

        // The event is pushed last, after the simulators, the timer, the load pattern and the
        // history are all in place.
        tem.pushEvent(new TestEvent(getTestCase().getName(),
                                    getRunName(),
                                    null,
                                    0,
                                    0,
                                    4,
                                    getUniqueId(),
                                    null,
                                    null,
                                    null));
    }

    /**
     * Synchronized so that concurrent callers create exactly one stored history and register
     * exactly one listener. Later calls find history set and do nothing.
     */
    private synchronized void createHistory()
        throws RemoteException
    {
        if (history == null)
        {
            try {
                history = new TestRunHistory(this);
            } catch(TestRunException tre) {
                throw new RemoteException("Couldn't create TestRunHistory",tre);
            }


            // we can now add ourselves as a listener
            tem.addListener(new TestEventListener()
		            {
		                public void testEvent(TestEvent te) throws Exception
		                {
		                    history.notifyEventFired(te);
		                }
		            }, TestRunHistory.getEventFilter());
        }
    }
    /**
     * Returns -1 without a RunInfo, without a positive estimated length or before the start
     * timestamp is set. For example, a start of 1,000,000 ms with a 600-second pattern gives
     * 1,600,000.
     */
    public long getEstimatedEndTime()
        throws RemoteException
    {
        if (ri == null)
        {
            if (cat.isDebugEnabled())
                cat.debug("We have a null RunInfo and that shouldn't be if we are running!");
            return -1L;
        }

        LoadPattern lp = ri.getLoadPattern();
        int lengthOfTest = lp.getEstimatedLengthOfTest(); // in seconds
        if (lengthOfTest > 0 && testStartedTS > 0)
        {
            return testStartedTS + (lengthOfTest * 1000);
        }
        return -1L;
    }

    /**
     * Get the final stats from the final simulator
     *
     * @param uidToSave 
     * @return the simulator's final StatKeeper, or null if no running simulator has that uid
     * @throws RemoteException
     */
    public synchronized StatKeeper getFinalStats(String uidToSave) throws RemoteException
    {
        if (uidToSave == null)
        {
            cat.warn("Need a non-null uid",new NullPointerException());
            throw new NullPointerException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.9"));
        }
        boolean didSave = false;
        StatKeeper stats = null;

        if (statcat.isDebugEnabled())
            statcat.debug("(getFinalStats) Final call for "+uidToSave);

        // A second final call for the same uid is refused with a RemoteException, so saved stats
        // are never overwritten.
        if (statsFromFinishedSims.containsKey(uidToSave))
        {
            String msg = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.10",new String[]{uidToSave});
            statcat.warn(msg);
            throw new RemoteException(msg);
        }
        Collection<Simulator> sims = simulators.values();
        if (statcat.isDebugEnabled())
            statcat.debug("(getFinalStats) refreshing from "+sims.size()+" simulators");

        Iterator<Simulator> i = sims.iterator();
        while (i.hasNext())
        {
            Simulator s = i.next();
            try {
                // Each simulator is asked for its uid remotely, so one unreachable simulator is
                // only logged and the search goes on.
                if (uidToSave.equals(s.getUid()))
                {
                    stats = s.getStats();
                    statsFromFinishedSims.put(uidToSave, stats);
                    didSave = true;

                    //This UID is the 'final call' for the Simulator and he is saying goodbye.  Nix them now... not at the end..
                    i.remove();
                    simulators.remove(s.getName());

                    cat.info("Simulator "+uidToSave+" saying goodbye");

                    break;
                }
            } catch (RemoteException re) {
                statcat.info("Could not fetch stats for a finalized simulator due to network issues. " + s.getServiceName(), re);
            }
        }
        if (!didSave)
            statcat.warn("Looked for sim with UID "+uidToSave+" but didn't find it in the list of running sims");

        statcat.info("final stats: ("+statsFromFinishedSims.size()+") "+statsFromFinishedSims);

        return stats;
    }

    /**
     * Returns rolled up stats for all instances running in this CS
     * (consolidated over all instances in all children).
     *
     * @return the merged StatKeeper, or the last known good one if a refresh is already running
     */
    public StatKeeper refreshStatKeeper()
        throws RemoteException
    {
        if (inTheMiddleOfStatRefresh)
        {
           if (statcat.isDebugEnabled())
                statcat.debug("(refreshStatKeeper) called refresh but we are already refreshing" +
                              " - returning last known good stats: "+lastKnownGoodStatKeeper);
            return lastKnownGoodStatKeeper;
        }
        try {
        inTheMiddleOfStatRefresh = true;
        Set<StatKeeper> stats = new HashSet<StatKeeper>();

        Collection<Simulator> sims = new HashSet<Simulator>();
        sims.addAll(simulators.values());

        if (statcat.isDebugEnabled())
            statcat.debug("(refreshStatKeeper) refreshing from "+sims.size()+" simulators");

        // Runs without the coordinator's lock, so slow remote getStats calls do not block
        // getFinalStats or doPulse.
        getSimStatsInParallel(stats, sims);

        // Holds the same monitor that getFinalStats writes under, so this copy never sees the map
        // in the middle of a put.
        synchronized (this)
        {
            stats.addAll(statsFromFinishedSims.values());
        }
        if (statcat.isDebugEnabled())
            statcat.debug("(refreshStatKeeper) Merging: "+statsFromFinishedSims.size()+" + "+(stats.size()-statsFromFinishedSims.size())+" "+stats);
        StatKeeper total = StatKeeper.mergeStatKeepers(stats);

        if (statcat.isDebugEnabled())
            statcat.debug("(refreshStatKeeper) after merge, sk.instances="+total.getTestRunInfo().getInstances());

        // Cached before detection runs, so concurrent callers get these totals even if detection
        // later throws.
        lastKnownGoodStatKeeper = total;
        
        dynamicallyDetectLoadTest(total);

        return total;
        } finally {
            inTheMiddleOfStatRefresh = false;
        }
    }

	/**
	 * Does nothing once the run is already a load test or is a VSE run. Otherwise a step rate
	 * above STEPS_PER_SECOND_THRESHOLD (default 100), say 150 steps per second, switches the run
	 * to load-test settings in the middle of the run.
	 */
	private void dynamicallyDetectLoadTest(StatKeeper total)
			throws RemoteException
    {
	    if( isLoadTesting() || getVse() )
	    	return;

	    if( total.getTestRunInfo().getStepsPerSecond() > STEPS_PER_SECOND_THRESHOLD )
	    {
	        cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.15",new Object []{this,getTestCase().getName()}));

	        // the default report only makes sense outside a load test
	        if( LoadTestSupport.hasDefaultReport(ri.getReportGenerators()))
	        {	        
	            // Raises an advice (which cannot be auto-fixed) naming the run and the test when a
	            // default report is configured. The reports themselves are left unchanged.
	            DefaultReportInLoadTest.observe(ri, getTestCase());
	        }
	        
	        	        
	        // now make the settings
	        configureForLoadTest();

	    }
    }

	/**
	 * Configures the coordinator for a load test when the vuser count,
	 * think time or report settings of the run indicate one.
	 * 
	 * @throws RemoteException
	 */
	private void staticallyDetectLoadTest() throws RemoteException
	{
		if (getVse())
		{
			return;
		}
		
		if(ri.getRunName().equals("setup_teardown_runinfo")) //do nothing when we do the setup and teardown..
			return;

		boolean loadTest = false;
		// Steady-state instances are compared with VUSER_THRESHOLD (default 20). For example, 25
		// vusers makes a load test. With 5 vusers, only a load report or aggressive think-time
		// detection can make one.
		int vuserCount = ri.getLoadPattern().getSteadStateInstances();

        
        // optional detection based on think time
        if( StrUtil.safeBooleanValue(Environment.getProperty("lisa.loadtest.aggressive.detection"), false))
		{
            // if it is on zero think we know it is a load test
            if (thinking == 0)
            {
                // Used only when lisa.loadtest.aggressive.detection is true. A coordinator think
                // time of zero alone marks a load test.
                cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.16"));
                loadTest = true;
            }
            else
            {
                // With a non-zero coordinator think time, the run still counts as a load test when
                // every step of the test has zero think.
                if (LoadTestSupport.allStepsHaveZeroThink(getTestCase()))
                {
                    cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.17"));
                    loadTest = true;
                }
            }
		}
		
		// if we are above a certain number of vusers we automatically
		// assume this is a load test
		if (vuserCount >= VUSER_THRESHOLD )
		{
			// Checked independently of the think-time result, so either one can set the flag.
			cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.18",new Object[]{VUSER_THRESHOLD}));
			loadTest = true;
		}
		// if we are configured to do a load report, we assume we are a
		// loadtest
		else if (LoadTestSupport.hasLoadReport(ri.getReportGenerators()))
		{
			// Reached only below the vuser threshold. A configured load report marks the run as a
			// load test.
			cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.19"));
			loadTest = true;
		}
		// current default. nothing special about this test
		else
		{
			cat.debug(ModuleCore
					.resources.get("autogen.coordinator.CoordinatorImpl.str.20",new Object[]{this}));
		}

		// configureForLoadTest is called at most once from here, even when several rules matched.
		if (loadTest)
		{
			// optimize for load test
			configureForLoadTest();
		}
	}

	/**
     * Extract stat info from the sims into the specified collection (ASSUMED THREAD-SAFETY from the caller)
     * @param stats where the StatKeepers will be thrown.
     * @param sims
     */
    private void getSimStatsInParallel(Set<StatKeeper> stats, Collection<Simulator> sims)
    {
        Collection<Callable<StatKeeper>> calls = new ArrayList<Callable<StatKeeper>>();
        for (final Simulator s : sims)
        {
            try {
                // getUid is itself a remote call. A simulator that throws here is skipped and gets
                // no task.
                String uid = s.getUid();
                // A simulator that has already delivered final stats is skipped. Otherwise its
                // numbers would be counted a second time beside its saved final copy.
                if (statsFromFinishedSims.containsKey(uid)) {
                    if (statcat.isDebugEnabled())
                        statcat.debug("We were told to refresh stats for "+uid+" after it has been finalized?? ignoring..");
                    continue;
                }
                calls.add(new Callable<StatKeeper>(){

                    public StatKeeper call() throws Exception
                    {
                        return s.getStats();
                    }
                });
            }
            catch (RemoteException e) {
                statcat.debug("Could not fetch stats for a simulator (it's no longer there)");
            }
        }

        List<Future<StatKeeper>> results = null;
        try {
            // invokeAll blocks until every task has finished or failed. An interrupt leaves
            // results null, so nothing is added.
            results = simCallExecutor.invokeAll(calls);
        } catch (InterruptedException e) {
            statcat.debug("Could not fetch stats for a simulator (it's no longer there)");
        }
        if (results != null)
        {
            for (Future<StatKeeper> result : results) {
                try {
                    // get() rethrows a task's failure, for example a RemoteException from
                    // getStats. That simulator is left out and the others are still collected.
                    stats.add(result.get());
                } catch (Exception e) {
                    statcat.debug("Could not fetch stats for a simulator (it's no longer there)");
                }
            }
        }
    }

    /**
     * The history's start time is set before the superclass's common start logic runs.
     */
    protected void startTestCommon()
	    throws RemoteException, TestRunException
    {
        getTestRunHistory().setStartTime(getStartTime());
        super.startTestCommon();
    }

    /**
     * Returns when the status is already 3. Otherwise it marks the load pattern as ending and asks
     * every simulator to stop, or to cancel when immediately is true. A failure on one simulator
     * becomes an event and the loop continues.
     */
    public void endTest(boolean immediately) throws RemoteException
    {	
        if (getStatus() == 3)
            return;
        
        if(ri != null && ri.getLoadPattern() != null)
	        ri.getLoadPattern().setTestEnding(true);
        else
    	   cat.warn("Test set to end but we have no load pattern (yet?).");
        
    
        // and now loop over sims to end test
        for (Map.Entry<String,Simulator> es : simulators.entrySet())
        {
            String simName = es.getKey();
            Simulator sim = es.getValue();
            try
            {
                sim.stopOrCancelTest(immediately);
            }
            catch (Exception sime)
            {
                tem.pushEvent(new TestEvent(getTestCase().getName(),
                                            getRunName(),
                                            simName,
                                            0,
                                            0,
                                            25,
                                            ModuleLegacy.resources.get("coord.unable2StopSim"),
                                            LisaException
						    .exceptionToString(ModuleLegacy.resources.get("coord.unable2StopSim"),
								       "",
								       sime.getMessage(),
								       sime,
								       true),
                                            null,
                                            null));

            }
        }

        // The actual cleanup happens in doPulse once no instances remain, so a timer must be
        // running. If startTest's timer still exists, it is kept at its own interval. Otherwise a
        // new one polls every 1000 ms.
        if (simPollTimer == null){
            simPollTimer = new Timer(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.8"));
            TimerTask timerTask = new TimerTask()
	        {
	            public void run()
	            {
	                doPulse();
	            }
	        };  
            simPollTimer.schedule(timerTask, 0,
                                  SIM_CHECK_PULSE_INTERVAL_SECONDS_AFTER_TEST_ENDED_MS);
        }
    }
    // we only want to run this method from the doPulse method.
    private void testCleanup(boolean immediately) throws RemoteException
    {
        if (getStatus() == 3)
            return;

        if (test != null)
        {
            test.prepareToUnStage();
        }

        long curTime = System.currentTimeMillis();
        // Makes sure a stored history exists, so finished() never runs on null even if the run
        // ended before startTest created one.
        createHistory();
        history.finished(testStartedTS, curTime);

        TestCase tc = getTestCase();
        String tcName = tc != null ? tc.getName() : ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5");
        TestEvent te = new HistoryEvent(tcName,
                                        getRunName(),
                                        5,
                                        getUniqueId(),
                                        history);
        tem.pushEvent(te, false); // push this before we do endTestCommon()

        // The same curTime given to history.finished is passed here, so both record the same end
        // time.
        endTestCommon(immediately, curTime);

        if (simPollTimer != null)
        {
            simPollTimer.cancel();
            simPollTimer = null;
        }
    }

    /**
     * Pushes the event and runs the common teardown. A RemoteException is ignored, and any other
     * exception is logged rather than thrown.
     */
    public void destroy() throws RemoteException
    {
        try
        {
            tem.pushEvent(new TestEvent(null,
                                        null,
                                        null,
                                        0,
                                        0,
                                        3,
                                        name,
                                        null,
                                        null,
                                        null));
            destroyCommon();
        }
        catch (RemoteException ignored)
        {
            // rmi
        }
        catch (Exception ex)
        {
            cat.error(ModuleLegacy.resources.get("coord.unexpectedEx"),ex);
        }
    }
    /**
     * Sets the name directly, skipping the composition and caching done in getRunName.
     */
    @Override
	public void setRunName(String runName) throws RemoteException
	{
		this.runName = runName;
	}

	/**
  	 * @param modelArchive
  	 * @throws LisaException
  	 */
    public void stageModelArchive(ModelArchive modelArchive) throws LisaException
    {
        cat.info("Staging MAR: " + modelArchive);
        super.stageModelArchive(modelArchive);
        if (cat.isDebugEnabled())
            cat.debug("super.stageModelArchive returned ok");
        try
        {
            ModelArchiveInfo marInfo = modelArchive.getMARInfo();
            String projectDir = ModelArchive.asProjectRoot(uniqueId,marInfo.getProjectRoot());
            String testCaseDoc = ModelArchiveUtils.asFileName(projectDir,marInfo.getDeploymentParameter("PrimaryAsset"));
            String config = marInfo.getDeploymentParameter("Configuration");
            String stagingDoc = marInfo.getDeploymentParameter("StagingDocument");
            // Only the presence of IsQuickStaged matters. Any non-null value counts as
            // quick-staged.
            boolean wasQuickStaged = marInfo.getDeploymentParameter("IsQuickStaged") != null;
            TestCaseDocument tcd = TestCase.openTestCaseDoc(testCaseDoc);
            if (cat.isDebugEnabled())
                cat.debug("stageModelArchive - mar looks ok");
            if (!StrUtil.isEmpty(config))
                config = ModelArchiveUtils.asFileName(projectDir,config);
            if (!StrUtil.isEmpty(stagingDoc))
            {
                // A staging path that contains state expressions is expanded with LISA_PROJ_ROOT
                // bound to the staged project directory.
                if (TestExec.hasState(stagingDoc))
                {
                    Map<String, Object> launchState = new HashMap<String, Object>();
                    launchState.put("LISA_PROJ_ROOT", projectDir);
                    stagingDoc = TestExec.parseInState(stagingDoc, launchState);
                }
                
                // A relative path such as "Configs/run.stg" is joined to the project directory. A
                // name starting with "com." or an absolute path is kept as given.
                if(!stagingDoc.startsWith("com.") && StreamHelp.isRelativeOnFileSystem(stagingDoc))
                	// don't always assume we have a path, some things might just be
                	// in the classpath.
                	stagingDoc = ModelArchiveUtils.asFileName(projectDir,stagingDoc);
                setRunDoc(new RunDocument(stagingDoc, ".stg"));
            }
            if (cat.isDebugEnabled())
                cat.debug("stageModelArchive - setting TestCase");
            
            setTestCase(tcd, config, wasQuickStaged);
            if (cat.isDebugEnabled())
                cat.debug("stageModelArchive - done");
        }
        catch (Throwable ex)
        {
            // Any failure, even an Error, ends the test immediately and cleans up the archive. It
            // is then rethrown as a TestDefException that wraps the cause and includes its
            // message.
            cat.error("Failed to stage MAR",ex);
            try
            {
                endTest(true);
            }
            catch (RemoteException re)
            {
                cat.warn("Failed to end test", re);
            }
            doArchiveCleanup();
            throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.12",new String[]{ex.getMessage()}), ex);
        }
    }

    /**
     * Unlike the RunDocument overload, this one cannot hold the run for later. It throws
     * IllegalArgumentException when no test is set or runInfo is null.
     */
    public void setRunDoc(RunInfo runInfo) throws RemoteException, TestDefException
    {
        if(test == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.13"));

        if(runInfo == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.14"));

        this.ri = runInfo;
        setupRunDoc();
    }
    /**
     * Rejects a document of the wrong type first. Without a test the document is only held, and
     * setTestCase later builds the RunInfo from it.
     */
    public void setRunDoc(RunDocument runDoc) throws RemoteException, TestDefException
    {
        if (!DocTypes.isValidRunDoc(runDoc.getDoc()))
            throw new TestDefException(DocTypes.getWrongTypeMsg(runDoc.getDoc(),DocTypes.RUNDOCTYPE),null);
        
        if (test == null)
        {
            runDocHolder = runDoc;
        }
        else
        {
            ri = new RunInfo(runDoc);
            setupRunDoc();
        }
    }

    /**
     * The run document's settings are applied to the test, then the load pattern is initialised
     * with a fresh client, then the pace and the common setup, and the history last. Any exception
     * along the way is wrapped as a TestDefException carrying the badInitRun message.
     */
    void setupRunDoc() throws TestDefException {

        if (test == null)
        {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.13"));
        }

        try
        {

            test.setPathfinderVersion(ri.getPathfinderVersion());
            // Goes through setThinking, so the run document's think time replaces the field and is
            // also applied to the test.
            setThinking(ri.getThinking());

            test.setIPSpoofingInfo(ri.getIPSpoofingInfo());
            // pass the staging document on to the test's launch state
            test.getLaunchState().put("STAGING_DOC", ri.getLaunchState().get("STAGING_DOC"));

            LoadPattern lp = ri.getLoadPattern();

            lp.initRun(getClient());
            setPaceInMillis(ri.calculatePace());
            runDocSetupCommon();
            createHistory();
        }
        catch (Exception ex)
        {
            cat.info("Error in setupRunDoc() "+ex.getMessage(),ex);
            throw new TestDefException(ModuleLegacy.resources.get("coord.badInitRun") + " "
                                       + ex.getMessage(),
                                       ex);
        }

    }
    /**
     * The test is assigned before anything can fail, so the field is already set if staging
     * throws. When the project root maps to a known project and an archive is staged, the root is
     * moved to the archive's staged copy and the archive's values are added to the launch state.
     */
    public void setTestCase(TestCase test) throws RemoteException, TestDefException
    {
	try {
            this.test = test;
            if (test.getProjectRoot() != null)
            {
                String projectName = ProjectManager.getProjectNameFromPath(test.getProjectRoot());
                if (projectName != null)
                {
                    if (mar != null)
                    {
			test.setProjectRoot(ModelArchive.asProjectRoot(uniqueId,
								       mar.getMARInfo().getProjectRoot()));
			mar.addToLaunchState(test.getLaunchState());
                    }
                    else
                    {
                        // No staged archive was found for a recognised project, so the root is
                        // left unchanged and only an error is logged.
                        cat.error("We did not find the project file for the project name \""
				  + projectName+"\" in the test case: "+test.getName());
                    }
                }
            }

	    test.prepareToStage();

            // Status becomes 1 before the held run document is applied, so setupRunDoc runs after
            // the test is staged.
            setStatus(1);
            
            // apply a run document that was set before the test case
            if (runDocHolder != null)
            {
                ri = new RunInfo(runDocHolder);
                setupRunDoc();
            }
        }
        catch (TestDefException e)
        {
            // A TestDefException from staging or from the run document unstages the test before it
            // is rethrown.
            test.prepareToUnStage();
            cat.error("Failed to set test case", e);
            throw e;
        }
    }

    public void setTestCase(TestCaseDocument testDoc, String config) 
		    throws RemoteException, TestDefException
    {
        setTestCase(testDoc, config, false);
    }
    
    /**
     * The test case type comes from the document's root element tag name, and the project root
     * from the document's file path. A quick-staged archive adds a Boolean flag to the launch
     * state before the public setTestCase runs.
     */
    private void setTestCase(TestCaseDocument testDoc, String config, boolean wasQuickStaged) 
		    throws RemoteException, TestDefException
    {
        try
        {
            TestCaseTypeData.Type type = TestCaseTypeData.getTestCaseTypeForXMLDocTag(testDoc.getDoc().getDocumentElement().getTagName());
            String projectRoot = ProjectManager.getProjectRoot(testDoc.getPathAndFile());
            TestCase t = TestCase.loadTestCase(testDoc, config, type);
            t.setProjectRoot(projectRoot);
            if(wasQuickStaged)
            {
                // mark the test as quick staged
                t.getLaunchState().put("lisa.test.quick.staged", Boolean.TRUE);
            }
	    
	    setTestCase(t);
        }
        catch (TestDefException e)
        {
            cat.error("Failed to set test case", e);
            throw e;
        }
    }

    /**
     * Polls the simulators for their instance counts and cleans up the test
     * once none are running.
     */
    private synchronized void doPulse()
    {
        String simName = null;
        try
        {
            int nRunning = 0;
            Map<String,Simulator> simsCopy = new HashMap<String,Simulator>(simulators);
            if (cat.isDebugEnabled())
                cat.debug("About to poll "+String.valueOf(simsCopy.size())+" simulators for their instances.");
            
            for(String key : simsCopy.keySet())
            {
                // simName names the simulator being queried and is reset after each one, so the
                // RemoteException handler only removes the simulator whose call failed.
                simName = key;
                Simulator s = simsCopy.get(key);
                if(s != null)
                {
                    int num = s.getAllInstanceCount();
                    if (cat.isTraceEnabled())
                        cat.trace(String.valueOf(num)+" instances found for "+simName);
                    nRunning += num;
                }
                else
                {
                    if (cat.isDebugEnabled())
                        cat.debug("Did not find Simulator "+simName+" in collection.  ???");
                }
                simName = null;
            }

            if (cat.isDebugEnabled())
                cat.debug("Test "+name+" has "+nRunning+" running instances.");

            if (nRunning == 0)
            {
                testCleanup(false); // need to end the test if it's running or we'll never know..
            }
        }
        catch (RemoteException e)
        {
            if (simName != null)
            {
                cat.debug("Caught remote exception during CoordinatorImpl pulse trying to interact with simulator " + simName);
                // The unreachable simulator is dropped from the live map. Its instances no longer
                // count, so a later pulse can reach zero and clean up.
                simulators.remove(simName);
            }
        }
        catch (Exception e)
		{
			try
			{
				cat.error("An unknown error has occured. " + e.getMessage(), e);
				// Any other exception is logged. When killTestOnException is set, the failure is
				// also reported as an event and the test is ended, and errors from that reporting
				// are only logged at debug level.
				if (killTestOnException)
				{
					tem.pushEvent(new TestEvent(test.getName(), getRunName(), simName,
							0, 0,
							25, ModuleLegacy.resources
									.get("coord.simDied"), LisaException
									.exceptionToString(ModuleLegacy.resources
											.get("coord.simDied"), "", e
											.getMessage(), e, true), null, null));
					endTest(false);
				}
			}
			catch (Exception x2)
			{
				cat.debug(x2);
			}
		}
    }

    /**
     * Delegates to the current test, so a test case must be set.
     */
    public IDataSetManager getDataSetManager() throws RemoteException
    {
        return test.getDataSetManager();
    }

    public Map<String,DataSet> getDataSets() throws RemoteException
    {
        return test.getGlobalDataSets();
    }

    /**
     * Advice raised when a run with a default report is detected as a load test during the run. It
     * cannot be auto-fixed.
     */
    private static class DefaultReportInLoadTest extends Advice
    {
        public DefaultReportInLoadTest()
        {
            super("DefaultReportInLoadTest");
            setCanAutoFix(false);
        }

        public String getRecommendation()
        {
            return ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.DefaultReportInLoadTest.str.1");
        }

        public static void observe(RunInfo ri, TestCase tc)
        {
            // Each call creates a new advice instance and raises it with the run name and the test
            // name filled into the message.
            new DefaultReportInLoadTest().raise(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.DefaultReportInLoadTest.str.0",new String [] {ri.getRunName(),tc.getName()}));
        }

    }
}
