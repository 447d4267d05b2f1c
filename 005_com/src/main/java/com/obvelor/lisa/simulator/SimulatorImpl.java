/*
 * Runs a pool of virtual-user Instance threads for one test and relays their events to a
 * coordinator. initRun, or prepareToRunAgain for a repeat run, installs a fresh EventHandler,
 * stops and clears any earlier instances, prepares the test and creates the new instances;
 * startTest then starts them. modifyNumInstances grows the pool or shrinks it by moving instances
 * from the instances set to the stopping set. instanceFinished flushes events, and when the last
 * tracked instance finishes it runs simulatorCleanup and asks the coordinator for final stats,
 * while a periodic pulse polls the coordinator, detects load testing and prunes terminated
 * threads. Shared fields are guarded by this object's monitor, and most remote or blocking calls
 * use copies taken under it and are made outside it.
 */
package com.obvelor.lisa.simulator;

import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.Instance;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.LoadTestSupport;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.SimulatorServerImpl;
import com.obvelor.lisa.coordinator.SyncPoint;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.SuiteExecHistory;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.net.SuiteCoordinatorClient;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.HistogramEx;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.SlidingHourWindowReservoir;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.util.GUID;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.advice.Advice;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of Simulator.
 */
public class SimulatorImpl extends LisaServerObjectImpl implements Simulator, TestEventListener, PulseCallback {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";

	private static Log cat = LogFactory.getLog(SimulatorImpl.class);

    /**
     * Core threshold for load tests, read from a system property with 4 given to StrUtil as the
     * fallback; checkForLoadTest raises LowCoreCount when the machine has fewer processors, and
     * the advice text quotes this number.
     */
    private static final int MIN_LOAD_CORES = StrUtil.safeIntValue(System.getProperty("lisa.load.min.sim.cores"), 4);
    /**
     * When true, prepareToRunAgain puts its new event handler on TestEvent.loadTestFilter; it
     * defaults to false.
     */
    private static final boolean VSE_LOAD_ENABLED = StrUtil.safeBooleanValue(System.getProperty("lisa.vse.load.enabled"), false);

    private ModelArchive mar;

    private CoordinatorClient coord;
	private String stgUniqueId;
	private String suiteRunId;
	private String suiteDocId;
	private final SimulatorServer ss;
	private TestCase test;

	private final StatKeeper stats = new StatKeeper();
	private int runInstances;
	private int cycles;
	private String runName;
	private String simName;

	/**
	 * Running instances that have not been asked to stop; copy-on-write sets let
	 * modifyNumInstances remove members while iterating without a ConcurrentModificationException.
	 */
	private final Set<Instance> instances = new CopyOnWriteArraySet<>();
	/**
	 * Instances asked to stop whose removal has not happened yet; instanceFinished and
	 * removeTerminatedInstances take them out.
	 */
	private final Set<Instance> stopping = new CopyOnWriteArraySet<>();
	private int nextInstanceID = 0;
	/**
	 * Set by startTest and cleared by simulatorCleanup; while true, createInstances also starts
	 * each new instance, and stopOrCancelTest chooses stopping over cancelling.
	 */
	private boolean bStarted = false;
	/**
	 * Set only at the end of simulatorCleanup; afterwards cleanup and modifyNumInstances return
	 * early, pulse skips its status check and monitorAlert reports false.
	 */
	private boolean cleanedUp = false;

    private EventHandler eventHandler = null;
    private final String uid = GUID.newGUID();

    /**
     * One local SyncPoint per name, counting this simulator's registrations; waitForSyncPoint
     * removes the entry once the coordinator wait is done.
     */
    private ConcurrentHashMap<String, SyncPoint> syncPoints = new ConcurrentHashMap<String, SyncPoint>();

    private long pace = 0;

	private static final long serialVersionUID = -1648779067553870452L;

	/**
	 * Set only by configureForLoadTesting and not reset anywhere in this class, so load-test
	 * configuration happens at most once per simulator.
	 */
	private boolean isLoadTesting = false;
	/**
	 * Running count sent in instance start and end events: incremented per started instance and
	 * decremented per finished one.
	 */
	private int instanceCount;

	/**
	 * Static, so every simulator in the JVM records into the same sliding one-hour histogram;
	 * startTest adds the running instance count at each start.
	 */
	private static final HistogramEx vuserHistory = new HistogramEx(new SlidingHourWindowReservoir());

	static{
		// The metric name is built from SimulatorServerImpl rather than this class, so all
		// simulators report under the server's name.
		Environment.registerMetric(MetricRegistry.name(SimulatorServerImpl.class, "vuser", "maxInLastHour"), vuserHistory);
	}


	/**
	 * In the normal case where the simulator is running in a simulator server,
	 * we know our simulator server. In the simlet case we don't so we will pass
	 * in null.
	 *
	 * @param simName
	 *            name of this simulator
	 * @throws RemoteException
	 */
	public SimulatorImpl(String simName) throws RemoteException {
		this(simName, null);
	}

    /* (non-Javadoc)
     * @see com.obvelor.lisa.simulator.Simulator#getUid()
     */
    @Override
    public String getUid() {
        return uid;
    }

	/**
	 * register() here is balanced by deregister() in the finally block at the end of
	 * simulatorCleanup.
	 */
	public SimulatorImpl(String simName, SimulatorServer ss) throws RemoteException {
		this.simName = simName;
		this.ss = ss;
        register();
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.Simulator#getName()
	 */
	@Override
    public String getName() throws RemoteException {
		return simName;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.Simulator#getRunName()
	 */
	@Override
    public synchronized String getRunName() {
		return runName;
	}

    /* (non-Javadoc)
     * @see com.obvelor.lisa.simulator.Simulator#getSimulatorServer()
     */
    @Override
    public SimulatorServer getSimulatorServer() throws RemoteException {
        return ss;
    }

	/**
	 * Synchronized so pulse threads see the flag written under the monitor by
	 * configureForLoadTesting.
	 */
	private synchronized boolean isLoadTesting(){
		return isLoadTesting;
	}

	/**
	 * Extracts the MAR, if any, into a tmp directory using the coordinator's
	 * unique ID and moves the launch state paths to the new project root.
	 * Then prepares the test and creates the instances.
	 *
	 * @param runName
	 * @param mar
	 * @param coord
	 * @param test
	 * @param numInstances
	 * @param cycles
	 * @param pace
	 * @throws RemoteException
	 * @throws LisaException
	 */
	@Override
    public void initRun(String runName, ModelArchive mar, CoordinatorClient coord, TestCase test, int numInstances, int cycles,
			long pace) throws RemoteException, LisaException {

		// The coordinator and suite ids are fetched before taking the lock because they are remote
		// calls; the coord field is set first so getSuiteRunId and getSuiteDocId read the new
		// coordinator.
		synchronized (this) {
			this.coord = coord;
		}
		String stgUniqueIdCopy = coord.getUniqueId();
		String suiteRunIdCopy = getSuiteRunId();
		String suiteDocIdCopy = getSuiteDocId();

		EventHandler eventHandlerCopy;

		synchronized (this) {

			this.runName = runName;
			this.mar = mar;
			this.coord = coord;
			this.stgUniqueId = stgUniqueIdCopy;
			this.suiteRunId = suiteRunIdCopy;
			this.suiteDocId = suiteDocIdCopy;
			this.test = test;
			this.runInstances = numInstances;
			this.cycles = cycles;
			this.pace = pace;

            if ( cat.isDebugEnabled() ) cat.debug("initRun() - pace="+pace);

			// Only with a MAR: the archive is extracted under the coordinator's unique id, which
			// simulatorCleanup later passes to removeFromTmp, and the four launch-state paths are
			// rewritten from the old project root to the extracted one before the test is pointed
			// at it.
			if (mar != null) {
				String oldRoot = test.getProjectRoot();
				mar.extractToTmp(stgUniqueId);
				String projectRoot = ModelArchive.asProjectRoot(stgUniqueId, mar.getMARInfo().getProjectRoot());
				Map<String, Object> state = test.getLaunchState();
				doProjectMove(oldRoot, projectRoot, state, "LISA_DOC_PATH");
				doProjectMove(oldRoot, projectRoot, state, "LISA_DOC_URL");
				doProjectMove(oldRoot, projectRoot, state, "LISA_TC_PATH");
				doProjectMove(oldRoot, projectRoot, state, "LISA_TC_URL");
				test.getLaunchState().remove("LISA_PROJ_ROOT");
				test.setProjectRoot(projectRoot);
			}

			eventHandlerCopy = eventHandler;

		}

		// The previous run's handler is destroyed before a new one replaces it, so the new run's
		// instances report only to the new handler.
		if (eventHandlerCopy != null) {
            eventHandlerCopy.destroy();
        }

		synchronized (this) {

			// Events are not written to the database for the application id compared here or when
			// Environment.isL2w() is true; the handler also receives this simulator's StatKeeper.
			boolean writeEventsToDB = (Environment.getAppId() != 8 && !Environment.isL2w());
			eventHandler = new EventHandler(coord, writeEventsToDB, stats);

		}

		// Runs after the new handler exists: leftover instances are asked to stop, not
		// immediately, and then both sets are cleared so the new run starts from an empty pool.
		stopTest(false);

		synchronized (this) {

			instances.clear();
			stopping.clear();

		}

		// The hot-deploy directory is rescanned before test.prepare so classes deployed since the
		// last scan are visible when the test is prepared.
		ClassLoader classLoader = Environment.getClassLoader();
		if (classLoader instanceof HotDeployClassLoader) {
			HotDeployClassLoader hotDeployClassLoader = (HotDeployClassLoader) classLoader;
			hotDeployClassLoader.forceScanHotDeployDirectory();
		}

		test.prepare();
		Environment.setCurrentThreadContextClassLoader();

        // A RemoteException here is only logged, so initRun still creates the instances.
        try {
            Coordinator c = getCoordinator();
            if (c != null) {
                test.fixupRemoteReferences(c);
            }
        } catch (RemoteException rex) {
            cat.info("We had trouble accessing the Coordinator: " + rex.getMessage(), rex);
        }

		createInstances(numInstances);
        // Registers this object for pulse callbacks; simulatorCleanup removes it again.
        Pulse.addObject(this, 5);
	}

	/**
	 * Rewrites the first occurrence of the old root in one state value. Example: old root C:\proj,
	 * new root /tmp/x/proj, value file:C:\proj\Tests\a.tst on a system whose separator is / gives
	 * prefix file:, rest \Tests\a.tst turned into /Tests/a.tst, result
	 * file:/tmp/x/proj/Tests/a.tst. Only the rest's separators are converted; nothing changes when
	 * the old root is null, the key is missing or the root is not found.
	 */
	private void doProjectMove(String oldProjRoot, String newProjRoot, Map<String, Object> state, String key) {
		if (oldProjRoot != null) {
			String path = (String) state.get(key);
			if (path != null) {
				int p = path.indexOf(oldProjRoot);
				if (p >= 0) {
					String otherSep = File.separator.equals("/") ? "\\" : "/";
					String prefix = path.substring(0, p);
					path = path.substring(p + oldProjRoot.length()).replace(otherSep, File.separator);
					state.put(key, prefix + newProjRoot + path);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.Simulator#prepareToRunAgain(int)
	 */
	@Override
    public void prepareToRunAgain(int numInstances) throws LisaException, RemoteException {

		EventHandler eventHandlerCopy;

		synchronized (this) {
			eventHandlerCopy = eventHandler;
		}

		if (eventHandlerCopy != null) {
            eventHandlerCopy.destroy();
        }

		synchronized (this) {
			eventHandler = new EventHandler(coord, true);
		}

		stopTest(false);

		synchronized (this) {

			instances.clear();
			stopping.clear();

			runInstances = numInstances;

		}

		test.prepare();
		createInstances(runInstances);

        // The load-test filter is applied only when VSE_LOAD_ENABLED is set.
        if ( VSE_LOAD_ENABLED ) eventHandler.setFilter(TestEvent.loadTestFilter);


        Pulse.addObject(this, 5);
	}

	/* (non-Javadoc)
     * @see com.obvelor.lisa.simulator.Simulator#setCoordinatorEventFilter(int[])
     */
	@Override
    public void setCoordinatorEventFilter(int[] filter) throws RemoteException {

		EventHandler eventHandlerCopy;

		synchronized (this) {
			eventHandlerCopy = eventHandler;
		}

		if (eventHandlerCopy == null) {
            return;
        }
		if (cat.isDebugEnabled()) {
			cat.debug("(setCoordinatorEventFilter) Sim setting CS filter to get these events: " + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
		}
		eventHandlerCopy.setFilter(filter);
	}

	/**
	 * Get a coordinator client
	 */
	@Override
    public synchronized CoordinatorClient getCoordinator() throws RemoteException {
		return coord;
	}

	/**
	 * Creates instances
	 *
	 * @param numInstances
	 */
	private void createInstances(int numInstances) {

		if (cat.isDebugEnabled()) {
			cat.debug("Creating " + numInstances + " new instances");
		}

		for (int i=0; i<numInstances; i++) {
			if (cat.isDebugEnabled()) {
				cat.debug("(createInstances) Creating new instance " + i + " of " + numInstances);
			}
			long startTime = System.currentTimeMillis();
			Instance it = createNewInstance();
			long finishTime = System.currentTimeMillis();
			if (cat.isDebugEnabled()) {
				cat.debug("(createInstances) Instance " + i + " created.  Time: " + (finishTime - startTime) + " ms");
			}

			synchronized (this) {
				instances.add(it);
			}

			if (bStarted) {
				if (cat.isDebugEnabled()) {
					cat.debug("(createInstances) Starting new instance " + i + " of " + numInstances);
				}
				startTime = System.currentTimeMillis();
				startInstance(it);
				finishTime = System.currentTimeMillis();
				if (cat.isDebugEnabled()) {
					cat.debug("(createInstances) Instance " + i + " started.  Time: " + (finishTime - startTime) + " ms");
				}
			}
		}
	}

	/**
	 * The handler is read once so the instance gets that handler and its current filter; it needs
	 * a handler installed by initRun or prepareToRunAgain. Daemon threads do not keep the JVM
	 * alive on their own.
	 */
	private Instance createNewInstance() {
		EventHandler eventHandlerCopy;
		int instanceId;

		synchronized (this) {
			eventHandlerCopy = eventHandler;
			instanceId = nextInstanceID++;
		}

		// nextInstanceID keeps increasing across runs, so instance ids are never reused within one
		// simulator; the increment is taken under the lock.
		Instance it = new Instance(test, runName, this, eventHandlerCopy, eventHandlerCopy.getFilter(), instanceId, cycles, pace, stgUniqueId, suiteRunId, suiteDocId,
				LisaSecurityManager.getCurrentSecurityToken());
		it.setDaemon(true);
		return it;
	}

	/**
	 * Starts all instances that are in generated instances vector.
	 * @throws RemoteException
	 */
	@Override
    public void startTest() throws RemoteException {

		List<Instance> copyOfInstances = new ArrayList<>();

		synchronized (this) {
			vuserHistory.update(getNumInstances());
			checkForLoadTest();
			bStarted = true;
			copyOfInstances.addAll( instances);
		}

		for (Instance instance : copyOfInstances) {
			startInstance(instance);
		}

	}

	/**
	 * The thread is started before its start event is built, and the event's sequence value is the
	 * incremented instanceCount.
	 */
	private void startInstance(Instance instance) {

		instance.start();

		TestEvent te;

		synchronized (this) {
			// event type 6: virtual user started
			te = new TestEvent(test.getName(), runName, simName, ++instanceCount, 0, TestEvent.EVENT_INSTANCESTART, null, null, null, null);
		}

		eventHandler.testEvent(te);
		cat.debug("(startInstance) testName: " + test.getName());
	}

    /**
     * Sends the end event, flushes the handler, waits for its queue to drain, then drops the
     * instance from both sets; if it was the last tracked instance and a coordinator is known, it
     * cleans up and asks the coordinator for final stats under this simulator's uid.
     */
    public void instanceFinished(Instance instance) throws RemoteException {

		TestEvent te = null;
		EventHandler eventHandlerCopy;

		synchronized (this) {

			eventHandlerCopy = eventHandler;

			if (eventHandlerCopy != null) {
				// event type 7: virtual user done
				te = new TestEvent(test.getName(), runName, simName, --instanceCount, 0, TestEvent.EVENT_INSTANCEEND, null, null, null, null);
			}

		}

		if (eventHandlerCopy != null) {

			// send off last event that signals the end
			eventHandlerCopy.testEvent(te);

			// dump 2x
			try {
                eventHandlerCopy.dump();
                eventHandlerCopy.dump();

			} catch (Throwable t) {
                if ( cat.isDebugEnabled() ) cat.debug("(instanceFinished) Error in delivering events: " + t.getMessage(), t);
				// nothing we can do!! LOSE THE EVENT!!
			}

		}

		cat.info("Instance (virtual user) is finishing up....");

		if (cat.isDebugEnabled()) {
			cat.debug("Instance has finished, we should have delivered all the events but we will have a little bitty nap to make sure they all go thru");
		}

		try {
			boolean didWait = false;
			// Polls every 250 ms until the handler's queue is empty, with one extra 250 ms sleep
			// if it waited at all; an interrupt ends the wait early.
			while (eventHandlerCopy != null && eventHandlerCopy.size() > 0) {
				didWait = true;
				Thread.sleep(250);
				if (cat.isDebugEnabled()) {
					cat.debug("The instance has finished and there are still " + eventHandlerCopy.size() + " events to deliver");
				}
			}
			// one last sleep... just in case
			if (didWait) {
                Thread.sleep(250);
            }
		} catch (InterruptedException ignore) {
            // ignore
		}

		boolean needToTellCoord = false;
		CoordinatorClient coordCopy = null;

		synchronized (this) {

			// Checked before the removal below: one running and none stopping, or none running and
			// one stopping, gives a total of 1, meaning this is the last instance this simulator
			// tracks.
			if (instances.size() + stopping.size() == 1 && coord != null) {
                needToTellCoord = true;
            }

			coordCopy = coord;

			instances.remove(instance);
			stopping.remove(instance);

		}

		cat.info("Instance (vuser) all done.... running instances: " + instances.size() + " stopping instances: " + stopping.size());

		if (needToTellCoord) {

            try {

				this.simulatorCleanup();
				coordCopy.getFinalStats(getUid());

			} catch (RemoteException ex) {
				if (cat.isDebugEnabled()) {
                    cat.debug("Failed to notify coordinator that simulator is finished: "+ex.getMessage(), ex);
                }
			} finally {
				// simulatorCleanup returns at once when cleanedUp is already set, so this call
				// only does work if the first one did not finish.
				this.simulatorCleanup();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.SimulatorRemote#modifyNumInstances(int, boolean)
	 */
	@Override
    public int modifyNumInstances(int by, boolean stopImmediately) throws RemoteException {
		cat.info("Modify instances by: " + by + " stop immediately: " + stopImmediately);

		synchronized (this) {
			if (cleanedUp) {

				return getNumInstances();

			}
		}

		if (by < 0) {

			int instancesStopped = 0;
			List<Instance> instancesToStop = new ArrayList<>();

			synchronized (this) {

				for (Instance instance : instances) {

					// A stopped instance moves from instances to stopping, so it is never asked to stop
					// twice; already-stopping instances do not count towards "by".
					instancesToStop.add(instance);
					instancesStopped++;
					stopping.add(instance);
					instances.remove(instance);

					// The count is checked after adding, so any negative value stops at least one
					// instance when any is running, and a value larger than the pool stops all of
					// them.
					if (instancesStopped >= Math.abs(by)) {
                        break;
                    }
				}
			}

			for (Instance instance : instancesToStop) {
				instance.stopInstance(stopImmediately);
			}

		} else if (by > 0) {

			createInstances(by);
		}

		if (cat.isInfoEnabled()) {
			synchronized (this) {
				cat.info("Done modifying instances, running: " + instances.size() + " stopping:" + getNumStopping());
			}
		}

		return getNumInstances();
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.SimulatorRemote#getNumInstances()
	 */
	@Override
    public synchronized int getNumInstances() throws RemoteException {
        // Counts running instances only; stopping ones are excluded.
        int count = instances.size();
        if ( cat.isDebugEnabled() ) cat.debug("Num instances: " + count);
        return count;
    }

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.SimulatorRemote#getNumStopping()
	 */
	@Override
    public synchronized int getNumStopping() throws RemoteException {
		int stillStopping = 0;

		for (Instance instance : stopping) {
            if (instance.getState() != Thread.State.TERMINATED) {
                stillStopping++;
            }
        }

		return stillStopping;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.Simulator#getAllInstanceCount()
	 */
	@Override
    public synchronized int getAllInstanceCount() throws RemoteException {
		return getNumInstances() + getNumStopping();
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.SimulatorRemote#stopTest(boolean)
	 */
	@Override
    public void stopTest(boolean immediately) throws RemoteException {
		cat.info("(stopTest) immediately = " + String.valueOf(immediately));
		if (cat.isDebugEnabled()) {
			cat.debug("stopTest called with immediately = " + String.valueOf(immediately));
		}
		modifyNumInstances(getNumInstances() * -1, immediately);
	}

	/**
	 * Stop or cancel a test.  If the test was never started, the instances are
	 * dropped and the simulator is cleaned up.
	 * @param immediately
	 * @throws RemoteException
	 */
	@Override
    public void stopOrCancelTest(boolean immediately) throws RemoteException {

		boolean bStartedCopy;

		synchronized (this) {

			bStartedCopy = bStarted;
			cat.info("(stopOrCancelTest) bStarted=" + bStartedCopy);

			if (!bStartedCopy) {
				instances.clear();
				stopping.clear();
			}
		}

		if (bStartedCopy) {
			stopTest(immediately);
		} else {
			simulatorCleanup();
		}
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.Simulator#getStats()
	 */
	@Override
    public StatKeeper getStats() throws RemoteException {
		return stats;
	}

	/**
	 * We need to explicitly get our pulse removed when we go away
	 *
	 * @throws RemoteException
	 */
	private void simulatorCleanup() throws RemoteException {
		synchronized (this) {
			cat.debug("(simulatorCleanup) starting cleanup for " + this);
			if (cleanedUp) {
				cat.debug("(simulatorCleanup) Already cleaned up. returning");
	            return;
            }
		}

        try {

			cat.debug("(simulatorCleanup) Attempting to stop test if it's still running");
			stopTest(true);

		} catch (RemoteException ex) {
			cat.warn("Couldn't execute stop test.", ex);
		}

		EventHandler eventHandlerCopy;

		synchronized (this) {

			bStarted = false;
			eventHandlerCopy = eventHandler;
			eventHandler = null;

		}

		try {

			if (eventHandlerCopy != null) {

				// Keeps dumping until the queue is empty, with no upper bound on the number of
				// passes.
				while (eventHandlerCopy.size() > 0) {
                    cat.debug("(simulatorCleanup) Dumping eventHandler events. Current size is " + eventHandlerCopy.size());
                    eventHandlerCopy.dump();
                    eventHandlerCopy.dump();
                }

				cat.debug("(simulatorCleanup) Scheduling event handler destroy " + eventHandlerCopy);

				// The handler is destroyed 10 seconds later on a daemon timer, which cancels
				// itself after the task runs so its thread ends.
				final Timer timer = new Timer(true);
				timer.schedule(new EventHandlerKiller(eventHandlerCopy) {
					@Override
					public void run() {
						try {
							super.run();
						} finally {
							timer.cancel();
						}
					}
				}, 10000);

			}

		} catch (Throwable th) {
			cat.warn("Error trying to destroy an event handler, removing us from the pulse list anyway. ", th);
		}

		cat.debug("(simulatorCleanup) Removing this simulator's pulse");
		boolean didRemove = Pulse.removePulseCallback(this);
		cat.debug("(simulatorCleanup) Removed simulator from pulse: " + didRemove);

		if (ss != null) {
			ss.removeSimulator(uid);
		}

		try {

			synchronized (this) {
				if (mar != null) {
					mar.removeFromTmp(stgUniqueId);
				}
				mar = null;
				cleanedUp = true;
			}

		}finally{
			deregister();
		}
	}

	/**
	 * TimerTask that destroys the one handler it was given when it runs.
	 */
	private class EventHandlerKiller extends TimerTask {

		private EventHandler eh;

		public EventHandlerKiller(EventHandler eh) {
			this.eh = eh;
		}

		@Override
        public void run() {
			cat.debug("Event handler destroy " + eh);
			eh.destroy();
		}

	}

	/**
	 * Dispatches event to our coordinator, where it is then passed on
	 *
	 * @param ev
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "we are not synchronized on coord here by design")
    public void testEvent(TestEvent ev) {
		CoordinatorClient coordCopy;
		synchronized (this) {
			coordCopy = coord;
		}

		try {
			if (coordCopy != null) {
				coordCopy.fireTestEvent(ev);
			} else {
				if (cat.isDebugEnabled()) {
					cat.debug("(testEvent) No coordinator available to receive event: " + ev.toString());
                }
			}
		} catch (Exception ex) {
			cat.warn(ModuleLegacy.resources.get("sim.badSendEvent"), ex);
		}
	}

	/**
	 * Monitors death.
	 */
	@Override
    public synchronized boolean monitorAlert() throws Exception {
		if (cleanedUp) {
            return false;
        }
		if (!bStarted) {
            return true;
        }
		return instances == null || instances.size() != 0 || stopping == null || stopping.size() != 0;
	}

	/**
	 * Monitors for coordinator death. If coordinator dies, closes up shop.
	 */
	@Override
    public void pulse() {
		try {
			CoordinatorClient coordCopy;
			boolean cleanedUpCopy;

			synchronized (this) {
				coordCopy = coord;
				cleanedUpCopy = cleanedUp;
			}

			if (!cleanedUpCopy) {

				// status 3 means the run is over; without a coordinator we assume that
				int status = 3;

				if (coordCopy != null) {
					status = coordCopy.getStatus();
	                if (!isLoadTesting()) {
	                    this.checkForLoadTest();
	                }
                }

				if (cat.isDebugEnabled()) {
					cat.debug(this + ": our status is " + status);
                }

				if (status == 3) {
                    simulatorCleanup();
                }
			}
		} catch (Exception e) {
			cat.error("Got exception in pulse(), Coordinator died?", e);
			try {
				simulatorCleanup();
			} catch (Exception x2) {
				cat.error("Problem cleaning up simulator.", x2);
			}
		}

		removeTerminatedInstances();

	}

	/**
	 * Works on a snapshot of both sets and removes TERMINATED threads; every pass that finds one
	 * schedules another pass, so pruning repeats until a pass finds none.
	 */
	private synchronized void removeTerminatedInstances() {

		List<Instance> instanceCopy = new ArrayList<>(instances);
		instanceCopy.addAll(stopping);

		boolean didFindDeadInstance = false;

		for (Instance instance : instanceCopy) {

            if (instance.getState() == Thread.State.TERMINATED) {

				cat.debug("Removing finished virtual user thread " + instance.getName());

				instances.remove(instance);
				stopping.remove(instance);
				didFindDeadInstance = true;
			}
        }

		if (didFindDeadInstance) {
			scheduleRemovalOfTerminatedInstances();
		}
	}

	private void scheduleRemovalOfTerminatedInstances() {
		Pulse.addOneTimer(1, new PulseCallback() {

			@Override
            public void pulse() {
				removeTerminatedInstances();
			}

		});
	}

	/**
	 * Needs coord to be set, as initRun does before startTest or pulse reach here. If
	 * reconfiguration is not allowed the flag stays false, so later pulses repeat this check.
	 * Example: 2 processors against the default threshold of 4 raises LowCoreCount.
	 */
	private void checkForLoadTest() throws RemoteException {
		if (!isLoadTesting()) {
			boolean isLoadTestingCopy;
			synchronized (this) {
				isLoadTestingCopy = coord.isLoadTesting();
			}
			if (isLoadTestingCopy) {
				cat.info(ModuleCore.resources.get("autogen.coordinator.LoadTestSupport.str.0"));
				configureForLoadTesting();

                if ( Runtime.getRuntime().availableProcessors() < MIN_LOAD_CORES ) LowCoreCount.observe(getCoordinator().getRunInfo(), test);
			}
		}
	}

	/**
	 * Runs only when LoadTestSupport allows it. A filter failure is logged, but the global
	 * configuration still happens and the flag is still set.
	 */
	private void configureForLoadTesting() {
		if (LoadTestSupport.canReconfigureForLoadTesting()) {

			try {
				setCoordinatorEventFilter(TestEvent.loadTestFilter);
				cat.info("After configuring for load testing, the simulator event filter will only get :" + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(eventHandler.getFilter())));
			} catch (RemoteException e) {
				cat.error("Couldn't configure filters for load test??", e);
			}

			LoadTestSupport.configureForLoadTest();

			synchronized (this) {
				isLoadTesting = true;
			}
		}
	}

	/**
	 * Returns the unique id of the coordinator's parent, or null when there is no coordinator, no
	 * parent or a remote failure.
	 */
	private String getSuiteRunId() {
		String id = null;

		CoordinatorClient coordCopy;

		synchronized (this) {
			coordCopy = coord;
		}

		try {
			if (coordCopy != null) {
				Coordinator parent = coordCopy.getParent();
				if (parent != null) {
                    id = parent.getUniqueId();
                }
			}
		} catch (RemoteException re) {
			id = null;
		}

		return id;
	}

	/**
	 * Only a parent that is a SuiteCoordinatorClient with an execution history yields an id; every
	 * other case and any remote failure give null.
	 */
	private String getSuiteDocId() {
		String id = null;
		CoordinatorClient coordCopy;

		synchronized (this) {
			coordCopy = coord;
		}

		try {
			if (coordCopy != null) {
				Coordinator parent = coordCopy.getParent();
				if (parent != null && parent instanceof SuiteCoordinatorClient) {
					SuiteExecHistory hist = ((SuiteCoordinatorClient) parent).getSuiteExecHistory();
					if (hist != null) {
                        id = hist.getSuiteDocId();
                    }
				}
			}
		} catch (RemoteException re) {
			id = null;
		}
		return id;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.Simulator#registerSyncPoint(java.lang.String)
	 */
	@Override
    public void registerSyncPoint(String name) throws RemoteException {
		CoordinatorClient coordCopy;
		SyncPoint spi;
		boolean created = false;

		synchronized (this) {
			coordCopy = coord;
			spi = syncPoints.get(name);
			if (spi == null) {
				spi = new SyncPoint(name);
				// putIfAbsent under the lock keeps one SyncPoint per name; the remote registration
				// happens afterwards without the lock, once per simulator, as this simulator waits
				// on the coordinator only once for all its instances.
				syncPoints.putIfAbsent(name, spi);
				created = true;
			}
		}

        if (created) {
            coordCopy.registerSyncPoint(name);
        }
        spi.incrementRegistered();

	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.simulator.Simulator#waitForSyncPoint(java.lang.String, long)
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "we are not synchronized on coord here by design")
    public void waitForSyncPoint(String name, long howLongMillis) throws RemoteException {
		SyncPoint spi;
		CoordinatorClient coordCopy;

		synchronized (this) {
			spi = syncPoints.get(name);
			coordCopy = coord;
		}

		if (spi == null) {
			cat.info("Unexpected request to wait on a sync point that does not exist: " + name);
			return;
		}

		boolean allWaiting = spi.waitForAllToWait(howLongMillis);

		if (! allWaiting) {
			if (cat.isDebugEnabled()) {
                cat.debug("(waitForSyncPoint) !allWaiting, so returning");
            }
			return;
		} else {

            coordCopy.waitForSyncPoint(name, howLongMillis);
            spi.releaseAllWhoWait();

        }

		synchronized (this) {
			syncPoints.remove(name);
		}

		if (cat.isDebugEnabled()) {
			cat.debug("(waitForSyncPoint) exit");
		}

	}

    /**
     * Both sets are copied, but only instances is cleared; each instance is stopped immediately on
     * its own thread so slow stops run in parallel, and then the coordinator is told to end the
     * test.
     */
    public void crashStop() {

		List<Instance> copyOfInstances = new ArrayList<>();

		synchronized (this) {
			copyOfInstances.addAll(instances);
			copyOfInstances.addAll(stopping);
			instances.clear();
		}

		for (final Instance i : copyOfInstances) {
			Thread t = new Thread(new Runnable() {

				@Override
                public void run() {
					i.stopInstance(true);
				}

			});

			t.start();
		}

		try {
			this.getCoordinator().endTest(true);
		} catch (RemoteException e) {
			cat.error("crashStop cs.endTest error", e);
		}
	}

	/**
	 * The service name comes from a new SimulatorClient built from the server and this simulator's
	 * uid.
	 */
	@Override
	public ServiceName getServiceName() throws RemoteException {
		return getClient().getServiceName();
	}

	@Override
	public SimulatorClient getClient() throws RemoteException {

		return new SimulatorClient(getSimulatorServer(), this.uid);

	}

	/**
	 * Identity rests on the uid alone, generated per object, so two simulators with the same name
	 * are still unequal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
            return true;
        }
		if (obj == null) {
            return false;
        }
		if (getClass() != obj.getClass()) {
            return false;
        }
		SimulatorImpl other = (SimulatorImpl) obj;
		if (uid == null) {
			if (other.uid != null) {
                return false;
            }
		} else if (!uid.equals(other.uid)) {
            return false;
        }
		return true;
	}



	/**
	 * Advice that cannot be fixed automatically; its recommendation quotes MIN_LOAD_CORES, and
	 * observe raises a new instance with the test name and run name.
	 */
	private static class LowCoreCount extends Advice {
        public LowCoreCount() { super("LowCoreCount"); setCanAutoFix(false); }
        public String getRecommendation() { return ModuleCore.resources.get("lowCoreCount.0", new Object[] { MIN_LOAD_CORES }); }

        public static void observe(final RunInfo ri, final TestCase tc) {
            new LowCoreCount().raise(ModuleCore.resources.get("lowCoreCount.1", new String[] { tc.getName(), ri.getRunName() }));
        }
    }

}
