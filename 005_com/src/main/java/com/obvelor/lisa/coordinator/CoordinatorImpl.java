/*
 * Runs one staged test case across one or more simulators. It loads the test and its run document,
 * either directly or from a model archive, adds simulators and their instances, starts and stops
 * them, and merges their statistics. Each simulator has a SimulatorEntry holding per-instance
 * cycle counts, which fireTestEvent updates from start and end events. After startTest or endTest,
 * a Timer calls doPulse on a fixed period; doPulse adds up live and pending instances and, when
 * the sum is zero, calls testCleanup to finish the history and cancel the timer. The run history
 * and timer are guarded by a ReentrantLock, the simulators map by its own monitor, and
 * finished-simulator stats by this object's monitor; a run document given before any test case is
 * held until setTestCase applies it.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.history.LaunchPropertyInfo;
import com.obvelor.lisa.history.SuiteExecHistory;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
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

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

public class CoordinatorImpl
  extends BaseCoordinator
  implements TestCoordinator
{
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
  
  /**
   * Returns without change when LoadTestSupport forbids reconfiguration or getVse() is true.
   * Otherwise it raises the pulse period to ten seconds before the base reconfiguration; only
   * timers scheduled after this call use the new period.
   */
  public void configureForLoadTest()
    throws RemoteException
  {
    if ((!LoadTestSupport.canReconfigureForLoadTesting()) || (getVse())) {
      return;
    }
    this.SIM_CHECK_PULSE_INTERVAL_MS = 10000;
    super.configureForLoadTest();
    // getRunName stores the composed name in runName when both the test and the run info are set,
    // so the asterisk is then appended to that stored name.
    getRunName();
    this.runName += "*";
  }
  
  /**
   * Builds a label from the class name, the coordinator name and, if run info is set, its run
   * name, with separator text taken from the resource bundle.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("CoordinatorImpl");
    sb.append(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.3", new String[0])).append(super.name);
    if (this.ri != null) {
      sb.append(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.4", new String[0])).append(this.ri.getRunName());
    }
    return sb.toString();
  }
  
  private TestCase test;
  private String projectRoot;
  /**
   * Think time pushed to the test case by setThinking, the new-simulator path of addSimulator, and
   * startTest; starts at 100 until a run document sets it.
   */
  private int thinking = 100;
  /**
   * Maps simulator names to entries in insertion order, guarded by synchronizing on the map
   * itself. An entry stays after its simulator is unset, so its pending cycle counts can still be
   * checked by doPulse.
   */
  private final Map<String, SimulatorEntry> simulators = new LinkedHashMap();
  /**
   * Run document stored by setRunDoc while no test case is set; setTestCase later turns it into
   * run info.
   */
  private RunDocument runDocHolder;
  
  /**
   * Tracks one named simulator and the remaining expected cycles of each of its instances; every
   * method is synchronized on the entry. The simulator reference may be cleared while the entry
   * remains, and simulatorClearTime records when, which bounds how long countPendingInstances
   * keeps waiting for end events.
   */
  private class SimulatorEntry
  {
    private final String name;
    private Simulator simulator;
    /**
     * Zero until unsetSimulator clears the simulator; a positive value means the simulator has
     * gone and starts the wait timeout.
     */
    private long simulatorClearTime;
    /**
     * -1 means the cycle count is not known yet. Instances created meanwhile start at 0, and
     * normal end events push them below zero until setCycles adds the total.
     */
    private int cycles = -1;
    /**
     * The list index is the instance number carried by simulator events.
     */
    private final List<CoordinatorImpl.InstanceEntry> instanceEntries = new ArrayList(1);
    
    public SimulatorEntry(String name)
    {
      this.name = name;
    }
    
    public synchronized Simulator getSimulator()
    {
      return this.simulator;
    }
    
    /**
     * Returns the simulator already held, or null after installing the given one and its cycle
     * count; addSimulator uses a null result to tell a new registration from an existing one.
     */
    public synchronized Simulator setSimulatorIfNotSet(Simulator simulator, int cycles)
    {
      if (this.simulator != null) {
        return this.simulator;
      }
      this.simulator = simulator;
      setCycles(cycles);
      return null;
    }
    
    /**
     * Clears the reference only if the given simulator is the very object held, and stamps the
     * clear time; returns false otherwise so removeSimulator can keep searching other entries.
     */
    public synchronized boolean unsetSimulator(Simulator simulator)
    {
      if (this.simulator == simulator)
      {
        this.simulator = null;
        this.simulatorClearTime = System.currentTimeMillis();
        return true;
      }
      return false;
    }
    
    public synchronized int getCycles()
    {
      return this.cycles;
    }
    
    public synchronized void setCycles(int cycles)
    {
      // Only the first call takes effect; a second call once cycles is set is ignored.
      if (this.cycles != -1) {
        return;
      }
      this.cycles = cycles;
      // Instances created before the count was known hold minus the normal ends already received,
      // so adding cycles gives what is left. Example: cycles 5 and an instance with three early
      // ends goes from -3 to 2.
      for (int instance = 0; instance < this.instanceEntries.size(); instance++)
      {
        CoordinatorImpl.InstanceEntry instanceEntry = this.instanceEntries.get(instance);
        int cyclesLeft = instanceEntry.cyclesLeft;
        cyclesLeft += cycles;
        // More ends than cycles, such as cycles 2 against -3, would give -1, so it is clamped to
        // 0.
        if (cyclesLeft < 0)
        {
          if (BaseCoordinator.cat.isDebugEnabled()) {
            BaseCoordinator.cat.debug("Simulator instance " + this.name + ":" + instance + " ran more cycles than expected");
          }
          cyclesLeft = 0;
        }
        instanceEntry.cyclesLeft = cyclesLeft;
      }
    }
    
    /**
     * Grows the list up to num entries, each starting at the known cycle count or at 0 while the
     * count is unknown; the list never shrinks.
     */
    private synchronized void ensureInstances(int num)
    {
      while (this.instanceEntries.size() < num) {
        this.instanceEntries.add(new CoordinatorImpl.InstanceEntry(this.cycles == -1 ? 0 : this.cycles));
      }
    }
    
    public synchronized void addInstances(int by)
    {
      ensureInstances(this.instanceEntries.size() + by);
    }
    
    /**
     * Applies a start, normal-end, abnormal-end or abort event to one instance's remaining cycles,
     * creating entries up to that instance index on demand. Other event ids only create the entry.
     */
    public synchronized void instanceCycleEvent(int instance, int eventId)
    {
      // With a cycle count of 0 once a simulator has been set or cleared, no counting is done;
      // countPendingInstances reports nothing pending in the same state, so the two stay
      // consistent.
      if (((this.simulator != null) || (this.simulatorClearTime > 0L)) && (this.cycles == 0)) {
        return;
      }
      ensureInstances(instance + 1);
      CoordinatorImpl.InstanceEntry instanceEntry = this.instanceEntries.get(instance);
      // Event ids are recorded only under trace logging, for the dump countPendingInstances writes
      // when it times out.
      if (BaseCoordinator.cat.isTraceEnabled()) {
        instanceEntry.events.add(Integer.valueOf(eventId));
      }
      if (eventId == 11)
      {
        if (BaseCoordinator.cat.isTraceEnabled()) {
          BaseCoordinator.cat.trace("Simulator instance " + this.name + ":" + instance + ": received started event");
        }
      }
      else if (eventId == 12)
      {
        if (BaseCoordinator.cat.isTraceEnabled()) {
          BaseCoordinator.cat.trace("Simulator instance " + this.name + ":" + instance + ": received normal end event");
        }
        // A normal end uses up one cycle. Once the cycle count is known, it never drops the count
        // below zero.
        if ((instanceEntry.cyclesLeft > 0) || (this.cycles == -1)) {
          instanceEntry.cyclesLeft -= 1;
        }
      }
      else if (eventId == 13)
      {
        if (BaseCoordinator.cat.isTraceEnabled()) {
          BaseCoordinator.cat.trace("Simulator instance " + this.name + ":" + instance + ": received abnormal end event");
        }
        // An abnormal end leaves nothing pending for this instance, whatever cycles remained.
        instanceEntry.cyclesLeft = 0;
      }
      else if (eventId == 50)
      {
        if (BaseCoordinator.cat.isTraceEnabled()) {
          BaseCoordinator.cat.trace("Simulator instance " + this.name + ":" + instance + ": received abort event");
        }
        // An abort likewise leaves nothing pending for this instance.
        instanceEntry.cyclesLeft = 0;
      }
    }
    
    /**
     * Counts instances that still owe cycles. doPulse uses this when a simulator reports no live
     * instances, so the test does not end before outstanding end events arrive.
     */
    public synchronized int countPendingInstances()
    {
      if (((this.simulator != null) || (this.simulatorClearTime > 0L)) && (this.cycles == 0)) {
        return 0;
      }
      int count = 0;
      for (CoordinatorImpl.InstanceEntry entry : this.instanceEntries) {
        if (entry.cyclesLeft > 0) {
          count++;
        }
      }
      // Once the simulator has been cleared for longer than
      // HistoryWriteSupport.EVENT_WAIT_TIMEOUT, the stuck count is logged with the staging id and
      // 0 is returned, letting the pulse end the test instead of waiting further.
      if ((count > 0) && (this.simulatorClearTime > 0L) && (System.currentTimeMillis() - this.simulatorClearTime > HistoryWriteSupport.EVENT_WAIT_TIMEOUT))
      {
        BaseCoordinator.cat.error("Coordinator timed out waiting for end event from " + count + " instance(s) on simulator " + this.name + ", Staging ID: " + CoordinatorImpl.getStagingUniqueId(CoordinatorImpl.this));
        if (BaseCoordinator.cat.isTraceEnabled()) {
          for (int i = 0; i < this.instanceEntries.size(); i++)
          {
            CoordinatorImpl.InstanceEntry instanceEntry = this.instanceEntries.get(i);
            BaseCoordinator.cat.trace("Events from simulator instance " + this.name + ":" + i + " [" + instanceEntry.events.size() + "]: " + instanceEntry.events);
          }
        }
        return 0;
      }
      return count;
    }
  }
  
  /**
   * Remaining cycle count for one instance, plus the raw event ids when trace logging was on at
   * creation.
   */
  private static class InstanceEntry
  {
    private int cyclesLeft;
    private List<Integer> events;
    
    public InstanceEntry(int cyclesLeft)
    {
      this.cyclesLeft = cyclesLeft;
      if (BaseCoordinator.cat.isTraceEnabled()) {
        // Initial capacity is three ids per expected cycle with a minimum of three; for example, 4
        // cycles gives 12.
        this.events = new ArrayList(3 * Math.max(cyclesLeft, 1));
      }
    }
  }
  
  /**
   * Walks up the parent chain to the nearest SuiteCoordinator and returns its execution history's
   * staging id. It returns fixed text when no suite is found, when the suite has no history, or
   * when a remote call fails; this class uses it in the timeout log message.
   */
  public static String getStagingUniqueId(Coordinator c)
  {
    try
    {
      while ((c != null) && (!(c instanceof SuiteCoordinator))) {
        c = c.getParent();
      }
      if (c == null) {
        return "unknown";
      }
      SuiteExecHistory seh = ((SuiteCoordinator)c).getSuiteExecHistory();
      if (seh == null) {
        return "cannot determine";
      }
      return seh.getStagingUniqueId();
    }
    catch (RemoteException e) {}
    return "error";
  }
  
  public static final String RUNDOCTAGNAME = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.0", new String[0]);
  /**
   * Pulse period in milliseconds for the timer endTest creates when none is running.
   */
  private int SIM_CHECK_PULSE_INTERVAL_SECONDS_AFTER_TEST_ENDED_MS = 1000;
  /**
   * Pulse period used by startTest; configureForLoadTest raises it to 10000.
   */
  private int SIM_CHECK_PULSE_INTERVAL_MS = 500;
  @GuardedBy("lock")
  private Timer simPollTimer = null;
  private long paceInMillis;
  @GuardedBy("lock")
  private TestRunHistory history = null;
  private final ReentrantLock lock = new ReentrantLock();
  /**
   * Final stats of simulators that have been finalised, keyed by simulator UID; guarded by this
   * object's monitor and merged into every refresh.
   */
  private Map<String, StatKeeper> statsFromFinishedSims = new HashMap();
  private String locator = null;
  /**
   * Together with lastKnownGoodStatKeeper, lets an overlapping refreshStatKeeper call return the
   * previous total instead of starting a second parallel fetch.
   */
  private volatile boolean inTheMiddleOfStatRefresh = false;
  private volatile StatKeeper lastKnownGoodStatKeeper = new StatKeeper();
  private static final long serialVersionUID = 795081554438335926L;
  
  public String getLocator()
  {
    return this.locator;
  }
  
  public void setLocator(String locator)
  {
    this.locator = locator;
  }
  
  /**
   * Composes "test [run]", using a resource placeholder for a missing test or run info. The result
   * is stored only when both are present, so an early call does not fix a placeholder name; a test
   * Login with run Nightly gives "Login [Nightly]".
   */
  public String getRunName()
    throws RemoteException
  {
    if (this.runName != null) {
      return this.runName;
    }
    String t = this.test == null ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5", new String[0]) : this.test.getName();
    String r = this.ri == null ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5", new String[0]) : this.ri.getRunName();
    String rn = t + " [" + r + "]";
    if ((this.test != null) && (this.ri != null)) {
      this.runName = rn;
    }
    return rn;
  }
  
  public CoordinatorImpl(CoordinatorServerClient cs, String name)
    throws RemoteException
  {
    super(cs, name);
    // Announces the new coordinator on the event manager as soon as the base class is set up.
    this.tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_NEWCOORDINATOR, name, null, null, null));
  }
  
  public TestCoordinatorClient getClient()
    throws RemoteException
  {
    // Builds a new client descriptor from the coordinator server's service name (null without a
    // server), this coordinator's unique id and its locator; new simulators receive it in initRun.
    TestCoordinatorClient tc = new TestCoordinatorClient(this.cs == null ? null : this.cs.getServiceName(), this.uniqueId, this.locator);
    return tc;
  }
  
  public TestCase getTestCase()
    throws RemoteException
  {
    return this.test;
  }
  
  /**
   * Holds zero or one test, depending on whether a test case has been set.
   */
  public List<TestCase> getCurrentTests()
  {
    ArrayList<TestCase> list = new ArrayList();
    if (this.test != null) {
      list.add(this.test);
    }
    return list;
  }
  
  public List<TestCase> getAllTests()
  {
    return getCurrentTests();
  }
  
  protected void updateDependentFilters()
    throws RemoteException
  {
    // The full filter goes to each simulator; the get-only form is computed only for the debug
    // message.
    int[] eventFilter = getEventFilter();
    int[] onlyGet = TestEvent.makeFilterGetOnly(eventFilter);
    Iterator<Simulator> i = getSimulators().values().iterator();
    while (i.hasNext())
    {
      Simulator s = i.next();
      try
      {
        if (cat.isDebugEnabled()) {
          cat.info("Setting sim " + s + " CS filter to only get " + TestEventMgr.filterToStringList(onlyGet));
        }
        if (cat.isTraceEnabled()) {
          // The exception is created only to log the calling stack at trace level.
          cat.trace("not an error, just showing who called", new Exception());
        }
        s.setCoordinatorEventFilter(eventFilter);
      }
      catch (RemoteException nsoe)
      {
        // A simulator that fails remotely is unregistered, and the loop continues with the rest.
        removeSimulator(s);
      }
    }
  }
  
  public void setThinking(int thinking)
    throws RemoteException
  {
    // Stored for simulators added later and passed to the current test case if one exists.
    this.thinking = thinking;
    TestCase testCase = getTestCase();
    if (testCase != null) {
      testCase.setThinking(thinking);
    }
  }
  
  public void setPaceInMillis(long millis)
    throws RemoteException
  {
    this.paceInMillis = millis;
  }
  
  public long getPaceInMillis()
    throws RemoteException
  {
    return this.paceInMillis;
  }
  
  /**
   * Under lock, a running history is returned as a shallow copy and a finished one as is. With no
   * history yet, a new TestRunHistory is built outside the lock and not stored, so each such call
   * gets a separate object.
   */
  public TestRunHistory getTestRunHistory()
    throws RemoteException
  {
    this.lock.lock();
    try
    {
      if (this.history != null)
      {
        if (!this.history.isDone()) {
          return this.history.makeShallowCopy();
        }
        return this.history;
      }
    }
    finally
    {
      this.lock.unlock();
    }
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
  
  /**
   * Snapshot of names to live simulators; entries whose simulator was cleared are left out, and
   * callers can iterate the copy without holding the map lock.
   */
  public Map<String, Simulator> getSimulators()
    throws RemoteException
  {
    Map<String, Simulator> mapCopy = new LinkedHashMap();
    synchronized (this.simulators)
    {
      for (Map.Entry<String, SimulatorEntry> entry : this.simulators.entrySet())
      {
        Simulator simulator = entry.getValue().getSimulator();
        if (simulator != null) {
          mapCopy.put(entry.getKey(), simulator);
        }
      }
    }
    return mapCopy;
  }
  
  /**
   * Scans entries until one holds this exact simulator and clears it. The entry itself stays, so
   * its pending cycles still count. Returns whether a match was found.
   */
  private boolean removeSimulator(Simulator s)
  {
    synchronized (this.simulators)
    {
      Iterator<SimulatorEntry> iter = this.simulators.values().iterator();
      SimulatorEntry next;
      do
      {
        if (!iter.hasNext()) {
          return false;
        }
        next = iter.next();
      } while (!next.unsetSimulator(s));
      return true;
    }
  }
  
  public void addSimulator(String simName, int instances)
    throws RemoteException, LisaException
  {
    // Cycles default to 0 here.
    addSimulator(simName, instances, 0);
  }
  
  public void addSimulator(String simName, int instances, int cycles)
    throws RemoteException, LisaException
  {
    if (cat.isDebugEnabled()) {
      cat.debug("(addSimulator) adding simulator: " + simName);
    }
    // "auto" hands the choice of simulators and instance split to processAutoSimulator.
    if (simName.equalsIgnoreCase("auto"))
    {
      processAutoSimulator(instances, cycles);
      return;
    }
    // addInstancesToSimulator returns 0 for a name with no entry, so falling through leads to
    // creating a new simulator; it throws if the entry exists with its simulator cleared.
    if (addInstancesToSimulator(simName, instances) > 0) {
      return;
    }
    Simulator sim = null;
    // "local" builds an in-process simulator. Any other name is looked up in the test registry as
    // name@lab and started for this coordinator's unique id; a missing server or a null result
    // throws TestRunException.
    if (simName.equalsIgnoreCase("local"))
    {
      Environment.setCurrentThreadContextClassLoader();
      sim = new SimulatorImpl("local");
    }
    else
    {
      SimulatorServer sims = Environment.getTestRegistry().getSimulator(simName + '@' + getSafeLabName());
      if (sims != null) {
        sim = sims.startSimulator(this.uniqueId);
      }
      if (sim == null) {
        throw new TestRunException(ModuleLegacy.resources.get("coord.simNotfound", new String[0]), null);
      }
    }
    addSimulator(sim, instances, cycles);
  }
  
  public String getSafeLabName()
    throws RemoteException
  {
    return getCoordinatorServer() != null ? getCoordinatorServer().getLabName() : "Default";
  }
  
  /**
   * Registers a simulator object under its own name. If the entry already held a simulator, the
   * instance count is added to the entry and passed to sim.modifyNumInstances. Otherwise the run
   * is initialised on the simulator with fresh think time and pace, its event filter is set, and
   * it is started at once if the test is already running.
   */
  private void addSimulator(Simulator sim, int instances, int cycles)
    throws RemoteException, LisaException
  {
    String simulatorName = sim.getName();
    addInstancesToSimulator(simulatorName, instances);
    SimulatorEntry simulatorEntry = getSimulatorEntry(simulatorName, true);
    Simulator existing = simulatorEntry.setSimulatorIfNotSet(sim, cycles);
    if (existing != null)
    {
      if (cat.isDebugEnabled()) {
        cat.debug("(addSimulator) Adding " + instances + " to simulator " + simulatorName);
      }
      simulatorEntry.addInstances(instances);
      sim.modifyNumInstances(instances, false);
    }
    else
    {
      if (cat.isDebugEnabled()) {
        cat.debug("(addSimulator) Adding new Simulator " + simulatorName);
      }
      // The model archive is sent only to a remote simulator; a server on the local machine gets
      // null.
      ModelArchive toPass = NetConstants.isServerLocal(sim.getServiceName()) ? null : this.mar;
      this.test.setThinking(this.thinking);
      // Needs run info to be set; pace is recomputed from it for each new simulator.
      setPaceInMillis(this.ri.calculatePace());
      if (cat.isDebugEnabled()) {
        cat.debug("(addSimulator) - pace=" + getPaceInMillis());
      }
      simulatorEntry.addInstances(instances);
      sim.initRun(getRunName(), toPass, getClient(), this.test, instances, cycles, getPaceInMillis());
      sim.setCoordinatorEventFilter(getEventFilter());
      // Status 2 is the value startTest treats as already started, so a simulator added mid-run
      // starts immediately.
      if (getStatus() == 2) {
        sim.startTest();
      }
    }
  }
  
  /**
   * Without a coordinator server, all instances go to "local". Otherwise the registry chooses
   * simulators for the load using the real-time configuration, falling back to the default one,
   * and each chosen simulator is added with its share and the same cycle count.
   */
  private void processAutoSimulator(int instances, int cycles)
    throws RemoteException, LisaException
  {
    if (this.cs == null)
    {
      if (cat.isDebugEnabled()) {
        cat.debug("(processAutoSimulator) AutoSim: adding to local " + instances);
      }
      addSimulator("local", instances, cycles);
    }
    else
    {
      String csName = "" + this.cs.getName() + "@" + this.cs.getLabName() + "";
      
      TestRegistry tr = Environment.getTestRegistry();
      Configuration config = this.test.getRealTimeConfig();
      if (config == null) {
        config = this.test.getDefaultConfig();
      }
      Map<String, Integer> newSims = null;
      
      MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
      // Mobile tests under capacity validation use findAppropriateMobileSimulator, which ignores
      // the requested instance count and assigns one instance.
      if ((helper.isValidatingMobileCapacity()) && (helper.isMobileTest(this.test))) {
        newSims = findAppropriateMobileSimulator(helper);
      } else {
        newSims = tr.findSimulatorsForLoad(instances, csName, config);
      }
      if (cat.isDebugEnabled()) {
        cat.debug("(processAutoSimulator): adding a set: " + newSims.toString());
      }
      for (Map.Entry<String, Integer> entry : newSims.entrySet()) {
        addSimulator(entry.getKey(), entry.getValue().intValue(), cycles);
      }
    }
  }
  
  /**
   * Looks up simulators in the coordinator server's lab, or with a null lab when there is no
   * server. It validates the attached devices of the first simulator and assigns it one instance;
   * a non-empty validation message is thrown as LisaException, and an empty map is returned when
   * no simulator is registered.
   */
  private Map<String, Integer> findAppropriateMobileSimulator(MobileHelper helper)
    throws RemoteException, LisaException
  {
    Map<String, Integer> result = new HashMap();
    
    CoordinatorServerClient csclient = getClient().getCoordinatorServer();
    
    Map<String, SimulatorServer> sims = null;
    if (csclient != null)
    {
      String labName = csclient.getLabName();
      sims = Environment.getTestRegistry().getSimulators(labName);
    }
    else
    {
      sims = Environment.getTestRegistry().getSimulators(null);
    }
    // Only the first simulator server is considered
    Iterator iterator = sims.values().iterator();
    SimulatorServer s;
    if (iterator.hasNext())
    {
      s = (SimulatorServer)iterator.next();
      Map<String, MobileDeviceInfo> devices = s.getAttachedMobileDevices();
      MobileCapacityValidatorHelper cvh = helper.createCapacityValidator(this.projectRoot, this.mar);
      String err = cvh.validateMobileCapacity(devices);
      if ((err != null) && (!err.isEmpty())) {
        throw new LisaException(err, null);
      }
      result.put(s.getName(), Integer.valueOf(1));
      return result;
    }
    return result;
  }
  
  /**
   * Returns 0 when no entry exists, letting callers go on to create one, and throws when the
   * entry's simulator was cleared. Otherwise the entry grows first and the simulator's own
   * modifyNumInstances result is returned.
   */
  public int addInstancesToSimulator(String simName, int newInstances)
    throws RemoteException, TestRunException
  {
    SimulatorEntry simulatorEntry = getSimulatorEntry(simName, false);
    if (simulatorEntry == null) {
      return 0;
    }
    Simulator s = simulatorEntry.getSimulator();
    if (s == null) {
      throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.7", new String[] { simName }), new RuntimeException());
    }
    simulatorEntry.addInstances(newInstances);
    if (cat.isDebugEnabled()) {
      cat.debug("(addInstancesToSimulator) About to modify instances on " + simName + " by " + newInstances + " instances.");
    }
    return s.modifyNumInstances(newInstances, false);
  }
  
  /**
   * Returns at once if status is already 2. It counts the start in the process-wide metrics,
   * checks whether the run looks like a load test, and runs the common start, which creates the
   * history and records its start time. It then starts each live simulator; one that fails
   * remotely is removed and, if it was registered, an abend event is pushed.
   */
  public void startTest()
    throws RemoteException, TestRunException
  {
    if (getStatus() == 2) {
      return;
    }
    testStartAccumulator.increment();
    totalTestsStarted.incrementAndGet();
    if (cat.isDebugEnabled()) {
      cat.debug("(startTest) --- Starting test " + getTestCase().getName() + "', number of tests started now " + totalTestsStarted.get());
    }
    staticallyDetectLoadTest();
    
    getTestCase().setThinking(this.thinking);
    startTestCommon();
    Iterator<Simulator> e = getSimulators().values().iterator();
    while (e.hasNext())
    {
      Simulator sim = e.next();
      try
      {
        sim.startTest();
      }
      catch (RemoteException nsoe)
      {
        if (removeSimulator(sim)) {
          this.tem.pushEvent(new TestEvent(getTestCase().getName(), getRunName(), null, 0, 0, TestEvent.EVENT_ABEND, getUniqueId(), ModuleLegacy.resources.get("coord.simNotfound", new String[0]), null, null));
        }
      }
    }
    this.lock.lock();
    try
    {
      // A previous timer is cancelled so only one pulse loop runs per coordinator.
      if (this.simPollTimer != null)
      {
        this.simPollTimer.cancel();
        this.simPollTimer = null;
      }
      this.simPollTimer = new Timer(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.8", new String[0]));
    }
    finally
    {
      this.lock.unlock();
    }
    try
    {
      LoadPattern lp = this.ri.getLoadPattern();
      lp.startRun();
      createHistory();
      this.tem.pushEvent(new TestEvent(getTestCase().getName(), getRunName(), null, 0, 0, TestEvent.EVENT_TESTSTARTED, getUniqueId(), null, null, null));
    }
    finally
    {
      // Scheduling sits in finally, so the pulse starts even if the load pattern or history step
      // fails. The first pulse runs without delay, and doPulse can end the test once no instances
      // remain.
      this.lock.lock();
      try
      {
        this.simPollTimer.schedule(new TimerTask()
        {
          public void run()
          {
            CoordinatorImpl.this.doPulse();
          }
        }, 0L, this.SIM_CHECK_PULSE_INTERVAL_MS);
      }
      finally
      {
        this.lock.unlock();
      }
    }
  }
  
  /**
   * Creates the history once and subscribes a listener that forwards matching events to it under
   * the same lock. Later calls find the history set and do nothing, so only one listener is ever
   * added.
   */
  private void createHistory()
    throws RemoteException
  {
    try
    {
      this.lock.lock();
      if (this.history == null)
      {
        try
        {
          this.history = new TestRunHistory(this);
        }
        catch (TestRunException tre)
        {
          // A creation failure is rethrown as RemoteException, leaving history null so a later
          // call tries again.
          throw new RemoteException("Couldn't create TestRunHistory", tre);
        }
        this.tem.addListener(new TestEventListener()
        {
          public void testEvent(TestEvent te)
            throws Exception
          {
            try
            {
              CoordinatorImpl.this.lock.lock();
              CoordinatorImpl.this.history.notifyEventFired(te);
            }
            finally
            {
              CoordinatorImpl.this.lock.unlock();
            }
          }
        }, TestRunHistory.getEventFilter());
      }
    }
    finally
    {
      this.lock.unlock();
    }
  }
  
  /**
   * Returns the entry for the name, creating and storing an empty one only when create is true;
   * otherwise it returns null for an unknown name.
   */
  private SimulatorEntry getSimulatorEntry(String simName, boolean create)
  {
    synchronized (this.simulators)
    {
      SimulatorEntry entry = this.simulators.get(simName);
      if ((entry == null) && (create))
      {
        entry = new SimulatorEntry(simName);
        this.simulators.put(simName, entry);
      }
      return entry;
    }
  }
  
  public void fireTestEvent(TestEvent ev)
    throws RemoteException
  {
    super.fireTestEvent(ev);
    int eventId = ev.getEventId();
    // After base handling, start, normal-end, abnormal-end and abort events update the pending
    // cycles of the named simulator; events from simulators with no entry are ignored.
    if ((eventId == 11) || (eventId == 12) || (eventId == 13) || (eventId == 50))
    {
      SimulatorEntry simulatorEntry = getSimulatorEntry(ev.getSimulator(), false);
      if (simulatorEntry != null) {
        simulatorEntry.instanceCycleEvent(ev.getInstance(), eventId);
      }
    }
  }
  
  /**
   * Adds the load pattern's estimated length, in seconds converted to milliseconds, to the start
   * timestamp. For example, a start at 1,000,000 ms with 60 s estimated gives 1,060,000. It
   * returns -1 when run info, a positive length or a start time is missing.
   */
  public long getEstimatedEndTime()
    throws RemoteException
  {
    if (this.ri == null)
    {
      if (cat.isDebugEnabled()) {
        cat.debug("(getEstimatedEndTime) We have a null RunInfo and that shouldn't be if we are running!");
      }
      return -1L;
    }
    LoadPattern lp = this.ri.getLoadPattern();
    int lengthOfTest = lp.getEstimatedLengthOfTest();
    if ((lengthOfTest > 0) && (getTestStartedTS() > 0L)) {
      return getTestStartedTS() + lengthOfTest * 1000;
    }
    return -1L;
  }
  
  /**
   * Finalises one simulator's stats: fetches them, saves them under its UID for later merges, and
   * unregisters the simulator. A repeat call for the same UID is rejected with RemoteException.
   * The monitor is held only around the map checks and updates, not during remote calls, and null
   * is returned when no live simulator matches or the fetch fails.
   */
  public StatKeeper getFinalStats(String uidToSave)
    throws RemoteException
  {
    if (uidToSave == null)
    {
      cat.warn("Need a non-null uid", new NullPointerException());
      throw new NullPointerException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.9", new String[0]));
    }
    boolean didSave = false;
    StatKeeper stats = null;
    Collection<Simulator> sims;
    synchronized (this)
    {
      if (statcat.isDebugEnabled()) {
        statcat.debug("(getFinalStats) Final call for " + uidToSave);
      }
      if (this.statsFromFinishedSims.containsKey(uidToSave))
      {
        String msg = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.10", new String[] { uidToSave });
        statcat.warn(msg);
        throw new RemoteException(msg);
      }
      sims = getSimulators().values();
    }
    
    if (statcat.isDebugEnabled()) {
      statcat.debug("(getFinalStats) refreshing from " + sims.size() + " simulators");
    }
    Iterator<Simulator> i = sims.iterator();
    while (i.hasNext())
    {
      Simulator s = i.next();
      try
      {
        // The first simulator with a matching UID ends the loop; remote failures on other
        // simulators are logged and skipped.
        if (uidToSave.equals(s.getUid()))
        {
          stats = s.getStats();
          synchronized (this)
          {
            this.statsFromFinishedSims.put(uidToSave, stats);
          }
          didSave = true;
          removeSimulator(s);
          cat.info("Simulator " + uidToSave + " saying goodbye");
          break;
        }
      }
      catch (RemoteException re)
      {
        statcat.info("Could not fetch stats for a finalized simulator due to network issues. " + s.getServiceName(), re);
      }
    }
    if (!didSave) {
      statcat.warn("Looked for sim with UID " + uidToSave + " but didn't find it in the list of running sims");
    }
    synchronized (this)
    {
      statcat.info("final stats: (" + this.statsFromFinishedSims.size() + ") " + this.statsFromFinishedSims);
    }
    return stats;
  }
  
  /**
   * Merges current stats from all live simulators, fetched in parallel, with the saved final stats
   * of finished ones. The total is cached as last known good and may switch the run to load-test
   * mode. Only one refresh runs at a time; an overlapping call returns the cached total, which is
   * an empty StatKeeper before the first refresh.
   */
  public StatKeeper refreshStatKeeper()
    throws RemoteException
  {
    synchronized (this)
    {
      if (this.inTheMiddleOfStatRefresh)
      {
        if (statcat.isDebugEnabled()) {
          statcat.debug("(refreshStatKeeper) called refresh but we are already refreshing - returning last known good stats: " + this.lastKnownGoodStatKeeper);
        }
        return this.lastKnownGoodStatKeeper;
      }
      this.inTheMiddleOfStatRefresh = true;
    }
    try
    {
      Set<StatKeeper> stats = new HashSet();
      Collection<Simulator> sims = getSimulators().values();
      if (statcat.isDebugEnabled()) {
        statcat.debug("(refreshStatKeeper) refreshing from " + sims.size() + " simulators");
      }
      getSimStatsInParallel(stats, sims);
      
      synchronized (this)
      {
        stats.addAll(this.statsFromFinishedSims.values());
        if (statcat.isDebugEnabled()) {
          statcat.debug("(refreshStatKeeper) Merging: " + this.statsFromFinishedSims.size() + " + " + (stats.size() - this.statsFromFinishedSims.size()) + " " + stats);
        }
      }
      StatKeeper total = StatKeeper.mergeStatKeepers(stats);
      if (statcat.isDebugEnabled()) {
        statcat.debug("(refreshStatKeeper) after merge, sk.instances=" + total.getTestRunInfo().getInstances());
      }
      synchronized (this)
      {
        this.lastKnownGoodStatKeeper = total;
      }
      dynamicallyDetectLoadTest(total);
      return total;
    }
    finally
    {
      // Cleared in finally so a failed refresh does not leave later callers stuck on the cached
      // total.
      synchronized (this)
      {
        this.inTheMiddleOfStatRefresh = false;
      }
    }
  }
  
  /**
   * Once merged steps per second exceed STEPS_PER_SECOND_THRESHOLD, a run that is not yet load
   * testing and not getVse() is handled in one of two ways. It gets advice if it uses the default
   * report, and is reconfigured for load testing otherwise.
   */
  private void dynamicallyDetectLoadTest(StatKeeper total)
    throws RemoteException
  {
    if ((isLoadTesting()) || (getVse())) {
      return;
    }
    if (total.getTestRunInfo().getStepsPerSecond() > STEPS_PER_SECOND_THRESHOLD)
    {
      cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.15", new Object[] { this, getTestCase().getName() }));
      if (LoadTestSupport.hasDefaultReport(this.ri.getReportGenerators())) {
        DefaultReportInLoadTest.observe(this.ri, getTestCase());
      } else {
        configureForLoadTest();
      }
    }
  }
  
  /**
   * Decides before start whether the run is a load test, skipping getVse() and runs named
   * setup_teardown_runinfo. With lisa.loadtest.aggressive.detection on, zero think time or zero
   * think on all steps counts. Separately, steady-state instances at or above VUSER_THRESHOLD, or
   * a load report, count too.
   */
  private void staticallyDetectLoadTest()
    throws RemoteException
  {
    if (getVse()) {
      return;
    }
    if (this.ri.getRunName().equals("setup_teardown_runinfo")) {
      return;
    }
    boolean loadTest = false;
    int vuserCount = this.ri.getLoadPattern().getSteadStateInstances();
    if (StrUtil.safeBooleanValue(Environment.getProperty("lisa.loadtest.aggressive.detection"), false)) {
      if (this.thinking == 0)
      {
        cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.16", new String[0]));
        loadTest = true;
      }
      else if (LoadTestSupport.allStepsHaveZeroThink(getTestCase()))
      {
        cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.17", new String[0]));
        loadTest = true;
      }
    }
    // With the default threshold of 150, 150 steady-state instances trigger detection; 149 does so
    // only if a load report is configured.
    if (vuserCount >= VUSER_THRESHOLD)
    {
      cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.18", new Object[] { Integer.valueOf(VUSER_THRESHOLD) }));
      loadTest = true;
    }
    else if (LoadTestSupport.hasLoadReport(this.ri.getReportGenerators()))
    {
      cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.19", new String[0]));
      loadTest = true;
    }
    else
    {
      cat.debug(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.20", new Object[] { this }));
    }
    // A detected load test that keeps the default report only raises advice; otherwise the
    // coordinator is reconfigured.
    if (loadTest) {
      if (LoadTestSupport.hasDefaultReport(this.ri.getReportGenerators())) {
        DefaultReportInLoadTest.observe(this.ri, getTestCase());
      } else {
        configureForLoadTest();
      }
    }
  }
  
  /**
   * Calls getStats on each live simulator through the shared pool, skipping simulators whose UID
   * already has final stats and those whose UID lookup fails. invokeAll waits for every call.
   * Calls that throw are logged and left out, so the set may hold fewer stats than there are
   * simulators.
   */
  private void getSimStatsInParallel(Set<StatKeeper> stats, Collection<Simulator> sims)
  {
    Collection<Callable<StatKeeper>> calls = new ArrayList();
    for (final Simulator s : sims) {
      try
      {
        String uid = s.getUid();
        synchronized (this)
        {
          if (this.statsFromFinishedSims.containsKey(uid))
          {
            if (statcat.isDebugEnabled()) {
              statcat.debug("(getSimStatsInParallel) We were told to refresh stats for " + uid + " after it has been finalized, so ignoring that refresh request.");
            }
          }
          else {
            calls.add(new Callable()
            {
              public StatKeeper call()
                throws Exception
              {
                return s.getStats();
              }
            });
          }
        }
      }
      catch (RemoteException e)
      {
        statcat.debug("(getSimStatsInParallel) Could not fetch stats for a simulator (it's no longer there)");
      }
    }
    List<Future<StatKeeper>> results = null;
    try
    {
      results = simCallExecutor.invokeAll(calls);
    }
    catch (InterruptedException e)
    {
      statcat.debug("(getSimStatsInParallel) Could not fetch stats for a simulator (it's no longer there)");
      // On interrupt, the thread's interrupt flag is restored and no results are added.
      Thread.currentThread().interrupt();
    }
    if (results != null) {
      for (Future<StatKeeper> result : results) {
        try
        {
          stats.add(result.get());
        }
        catch (Exception e)
        {
          statcat.debug("(getSimStatsInParallel) Could not fetch stats for a simulator (it's no longer there)");
        }
      }
    }
  }
  
  protected void startTestCommon()
    throws RemoteException, TestRunException
  {
    // Records the start time in the history once the common start logic has set it.
    super.startTestCommon();
    createHistory();
    this.lock.lock();
    try
    {
      this.history.setStartTime(getStartTime());
    }
    finally
    {
      this.lock.unlock();
    }
  }
  
  public void endTest(boolean immediately)
    throws RemoteException
  {
    endTest(immediately, false);
  }
  
  /**
   * Marks the load pattern as ending, then, unless status is 3, asks each live simulator to stop
   * or cancel. A manual end adds a hidden launch property to the history for each simulator
   * stopped. A failure with one simulator becomes a run-error event and the loop continues.
   */
  public void endTest(boolean immediately, boolean manually)
    throws RemoteException
  {
    // Done before the status check, so it happens even when status is already 3.
    if ((this.ri != null) && (this.ri.getLoadPattern() != null)) {
      this.ri.getLoadPattern().setTestEnding(true);
    } else {
      cat.warn("Test set to end but we have no load pattern (yet?).");
    }
    if (getStatus() == 3) {
      return;
    }
    for (Map.Entry<String, Simulator> es : getSimulators().entrySet())
    {
      String simName = es.getKey();
      Simulator sim = es.getValue();
      try
      {
        sim.stopOrCancelTest(immediately);
        if (manually)
        {
          LaunchPropertyInfo p = new LaunchPropertyInfo("lisa.hidden.test.terminated.manually", "1");
          this.lock.lock();
          try
          {
            p.setTest(this.history);
            this.history.addLaunchProperty(p);
          }
          finally
          {
            this.lock.unlock();
          }
        }
      }
      catch (Exception sime)
      {
        this.tem.pushEvent(new TestEvent(getTestCase().getName(), getRunName(), simName, 0, 0, TestEvent.EVENT_TESTRUNERROR, ModuleLegacy.resources.get("coord.unable2StopSim", new String[0]), LisaException.exceptionToString(ModuleLegacy.resources.get("coord.unable2StopSim", new String[0]), "", sime.getMessage(), sime, true), null, null));
      }
    }
    this.lock.lock();
    try
    {
      // If no pulse timer is running, one starts with the after-end period, so doPulse can see the
      // instances drain and clean up.
      if (this.simPollTimer == null)
      {
        this.simPollTimer = new Timer(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.8", new String[0]));
        
        this.simPollTimer.schedule(new TimerTask()
        {
          public void run()
          {
            CoordinatorImpl.this.doPulse();
          }
        }, 0L, this.SIM_CHECK_PULSE_INTERVAL_SECONDS_AFTER_TEST_ENDED_MS);
      }
    }
    finally
    {
      this.lock.unlock();
    }
  }
  
  /**
   * Finishing step reached from doPulse when no instances remain, returning early if status is
   * already 3. It unstages the test, marks the history finished with the start and current times,
   * pushes a history event carrying it, runs the common end logic, and cancels the pulse timer.
   */
  private void testCleanup(boolean immediately)
    throws RemoteException
  {
    if (getStatus() == 3) {
      return;
    }
    if (this.test != null) {
      this.test.prepareToUnStage();
    }
    long curTime = System.currentTimeMillis();
    // Ensures a history exists even if the test never started.
    createHistory();
    this.lock.lock();
    try
    {
      this.history.finished(getTestStartedTS(), curTime);
    }
    finally
    {
      this.lock.unlock();
    }
    TestCase tc = getTestCase();
    String tcName = tc != null ? tc.getName() : ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5", new String[0]);
    
    this.lock.lock();
    try
    {
      TestEvent te = new HistoryEvent(tcName, getRunName(), 5, getUniqueId(), this.history);
      this.tem.pushEvent(te, false);
    }
    finally
    {
      this.lock.unlock();
    }
    endTestCommon(immediately, curTime);
    this.lock.lock();
    try
    {
      // testCleanup usually runs inside the timer's own task; Timer allows cancel there, and the
      // running task becomes the last one.
      if (this.simPollTimer != null)
      {
        this.simPollTimer.cancel();
        this.simPollTimer = null;
      }
    }
    finally
    {
      this.lock.unlock();
    }
  }
  
  public void destroy()
    throws RemoteException
  {
    // Announces removal and runs the common teardown; a RemoteException is swallowed without
    // logging and any other exception is logged.
    try
    {
      this.tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_REMOVECOORDINATOR, this.name, null, null, null));
      
      destroyCommon();
    }
    catch (RemoteException e) {}catch (Exception ex)
    {
      cat.error(ModuleLegacy.resources.get("coord.unexpectedEx", new String[0]), ex);
    }
  }
  
  public void setRunName(String runName)
    throws RemoteException
  {
    this.runName = runName;
  }
  
  /**
   * Turns a model archive into a staged test. After base staging, it derives the project root from
   * this coordinator's unique id, opens the primary asset as the test case document, and resolves
   * the optional configuration and staging document against that root. It then loads the test
   * case. Any failure ends the test immediately, cleans up the archive, and is rethrown as
   * TestDefException.
   */
  public void stageModelArchive(ModelArchive modelArchive)
    throws LisaException
  {
    // Trace level logs the whole archive; info level logs only its display name.
    if (cat.isTraceEnabled()) {
      cat.trace("(stageModelArchive) Staging MAR: " + modelArchive + " UUID: " + getUniqueId());
    } else if (cat.isInfoEnabled()) {
      cat.info("Staging MAR: " + modelArchive.getMARInfo().getDisplayName() + " UUID: " + getUniqueId());
    }
    super.stageModelArchive(modelArchive);
    if (cat.isDebugEnabled()) {
      cat.debug("(stageModelArchive) super.stageModelArchive returned ok");
    }
    try
    {
      ModelArchiveInfo marInfo = modelArchive.getMARInfo();
      
      this.projectRoot = ModelArchive.asProjectRoot(this.uniqueId, marInfo.getProjectRoot());
      
      String testCaseDoc = ModelArchiveUtils.asFileName(this.projectRoot, marInfo.getDeploymentParameter("PrimaryAsset"));
      String config = marInfo.getDeploymentParameter("Configuration");
      String stagingDoc = marInfo.getDeploymentParameter("StagingDocument");
      // Only the presence of the IsQuickStaged parameter matters, not its value.
      boolean wasQuickStaged = marInfo.getDeploymentParameter("IsQuickStaged") != null;
      
      TestCaseDocument tcd = TestCase.openTestCaseDoc(testCaseDoc);
      if (cat.isDebugEnabled()) {
        cat.debug("(stageModelArchive) mar looks ok");
      }
      if (!StrUtil.isEmpty(config)) {
        config = ModelArchiveUtils.asFileName(this.projectRoot, config);
      }
      Map<String, Object> additionalConfigState = new HashMap();
      marInfo.getDeploymentAttributes(additionalConfigState);
      if (!StrUtil.isEmpty(stagingDoc))
      {
        // A staging path containing state references is expanded with the project root available
        // as both LISA_RELATIVE_PROJ_ROOT and LISA_PROJ_ROOT.
        if (TestExec.hasState(stagingDoc))
        {
          Map<String, Object> launchState = new HashMap();
          launchState.put("LISA_RELATIVE_PROJ_ROOT", this.projectRoot);
          if (!launchState.containsKey("LISA_PROJ_ROOT")) {
            launchState.put("LISA_PROJ_ROOT", this.projectRoot);
          }
          stagingDoc = TestExec.parseInState(stagingDoc, launchState);
        }
        // Names starting with "com." and absolute paths are kept as given; other relative paths
        // are resolved under the project root.
        if ((!stagingDoc.startsWith("com.")) && (StreamHelp.isRelativeOnFileSystem(stagingDoc))) {
          stagingDoc = ModelArchiveUtils.asFileName(this.projectRoot, stagingDoc);
        }
        // When no test case is set yet, setRunDoc only stores the document, and the setTestCase
        // call below applies it.
        setRunDoc(new RunDocument(stagingDoc, ".stg"), additionalConfigState);
      }
      if (cat.isDebugEnabled()) {
        cat.debug("(stageModelArchive) Setting TestCase");
      }
      setTestCase(tcd, config, wasQuickStaged, additionalConfigState);
      if (cat.isDebugEnabled()) {
        cat.debug("(stageModelArchive) Done");
      }
    }
    catch (Throwable ex)
    {
      cat.error("Failed to stage MAR", ex);
      try
      {
        endTest(true);
      }
      catch (RemoteException re)
      {
        cat.warn("Failed to end test", re);
      }
      doArchiveCleanup();
      throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.12", new String[] { ex.getMessage() }), ex);
    }
  }
  
  /**
   * Requires a test case and a non-null RunInfo, throwing IllegalArgumentException otherwise, then
   * applies it with no extra launch state.
   */
  public void setRunDoc(RunInfo runInfo)
    throws RemoteException, TestDefException
  {
    if (this.test == null) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.13", new String[0]));
    }
    if (runInfo == null) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.14", new String[0]));
    }
    this.ri = runInfo;
    setupRunDoc();
  }
  
  public void setRunDoc(RunDocument runDoc)
    throws RemoteException, TestDefException
  {
    setRunDoc(runDoc, null);
  }
  
  /**
   * Rejects documents that are not run documents. With no test case yet, the document and extra
   * state are held for setTestCase; otherwise run info is built and applied now.
   */
  public void setRunDoc(RunDocument runDoc, @Nullable Map<String, Object> additionalConfigState)
    throws RemoteException, TestDefException
  {
    if (!DocTypes.isValidRunDoc(runDoc.getDoc())) {
      throw new TestDefException(DocTypes.getWrongTypeMsg(runDoc.getDoc(), DocTypes.RUNDOCTYPE), null);
    }
    if (this.test == null)
    {
      this.runDocHolder = runDoc;
      this.additionalConfigStateHolder = additionalConfigState;
    }
    else
    {
      this.ri = new RunInfo(runDoc);
      setupRunDoc(additionalConfigState);
    }
  }
  
  /**
   * Extra launch state held with runDocHolder until setTestCase applies it.
   */
  private Map<String, Object> additionalConfigStateHolder;
  
  void setupRunDoc()
    throws TestDefException
  {
    setupRunDoc(null);
  }
  
  /**
   * Copies the run info's pathfinder version, think time, IP spoofing info and staging document
   * into the test, and merges any extra launch state into the run info. It then initialises the
   * load pattern with this coordinator's client, computes the pace, runs the shared run-doc setup
   * and creates the history. Any exception, including one from a missing ri, is logged and
   * rethrown as TestDefException.
   */
  void setupRunDoc(Map<String, Object> additionalConfigState)
    throws TestDefException
  {
    if (this.test == null) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.13", new String[0]));
    }
    try
    {
      this.test.setPathfinderVersion(this.ri.getPathfinderVersion());
      setThinking(this.ri.getThinking());
      this.test.setIPSpoofingInfo(this.ri.getIPSpoofingInfo());
      this.test.getLaunchState().put("STAGING_DOC", this.ri.getLaunchState().get("STAGING_DOC"));
      if (additionalConfigState != null) {
        this.ri.addToLaunchState(additionalConfigState);
      }
      LoadPattern lp = this.ri.getLoadPattern();
      lp.initRun(getClient());
      
      setPaceInMillis(this.ri.calculatePace());
      
      runDocSetupCommon();
      
      createHistory();
    }
    catch (Exception ex)
    {
      cat.info("Error in setupRunDoc() " + ex.getMessage(), ex);
      throw new TestDefException(ModuleLegacy.resources.get("coord.badInitRun", new String[0]) + " " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Installs the test. When its project root maps to a project name and a model archive is staged,
   * the root is rewritten to the archive's per-coordinator root and the test's launch state is
   * passed to the archive. Then the test is staged, status is set to 1, and any held run document
   * is applied.
   */
  public void setTestCase(TestCase test)
    throws RemoteException, TestDefException
  {
    try
    {
      this.test = test;
      if (test.getProjectRoot() != null)
      {
        String projectName = ProjectManager.getProjectNameFromPath(test.getProjectRoot());
        if (projectName != null) {
          if (this.mar != null)
          {
            test.setProjectRoot(ModelArchive.asProjectRoot(this.uniqueId, this.mar.getMARInfo().getProjectRoot()));
            this.mar.addToLaunchState(test.getLaunchState());
          }
          else
          {
            cat.error("We did not find the project file for the project name \"" + projectName + "\" in the test case: " + test.getName());
          }
        }
      }
      test.prepareToStage();
      setStatus(1);
      if (this.runDocHolder != null)
      {
        this.ri = new RunInfo(this.runDocHolder);
        setupRunDoc(this.additionalConfigStateHolder);
      }
    }
    catch (TestDefException e)
    {
      // A TestDefException unstages the test before it is rethrown.
      test.prepareToUnStage();
      cat.error("Failed to set test case", e);
      throw e;
    }
  }
  
  public void setTestCase(TestCaseDocument testDoc, String config)
    throws RemoteException, TestDefException
  {
    setTestCase(testDoc, config, false, null);
  }
  
  /**
   * Loads the document as a test case of the type named by its root element tag, sets the project
   * root derived from the document path, and marks quick staging in launch state when requested
   * before installing it.
   */
  private void setTestCase(TestCaseDocument testDoc, String config, boolean wasQuickStaged, Map<String, Object> additionalConfigState)
    throws RemoteException, TestDefException
  {
    try
    {
      TestCaseTypeData.Type type = TestCaseTypeData.getTestCaseTypeForXMLDocTag(testDoc.getDoc().getDocumentElement().getTagName());
      
      String projectRoot = ProjectManager.getProjectRoot(testDoc.getPathAndFile());
      
      TestCase t = TestCase.loadTestCase(testDoc, config, additionalConfigState, type);
      
      t.setProjectRoot(projectRoot);
      if (wasQuickStaged) {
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
   * Timer task body. For each entry it counts a live simulator's own instance count or, when that
   * is 0 or the simulator is gone, the instances still owed end events. When the total is 0, the
   * test is cleaned up. Unexpected exceptions are logged and, when
   * lisa.coordinator.kill.on.exception is true (the default), reported as a run error and the test
   * is ended.
   */
  private void doPulse()
  {
    String simName = null;
    try
    {
      int nRunning = 0;
      Map<String, SimulatorEntry> simsCopy;
      synchronized (this.simulators)
      {
        // The copy is taken under the map lock so the remote calls below do not hold it.
        simsCopy = new LinkedHashMap(this.simulators);
      }
      if (cat.isDebugEnabled()) {
        cat.debug("(doPulse) About to poll " + String.valueOf(simsCopy.size()) + " simulators for their instances.");
      }
      for (Map.Entry<String, SimulatorEntry> entry : simsCopy.entrySet())
      {
        simName = entry.getKey();
        SimulatorEntry simulatorEntry = entry.getValue();
        
        Simulator s = simulatorEntry.getSimulator();
        int num = 0;
        if (s != null)
        {
          try
          {
            num = s.getAllInstanceCount();
          }
          catch (RemoteException e)
          {
            if (simName != null)
            {
              cat.trace("(doPulse) Caught remote exception during CoordinatorImpl pulse trying to interact with simulator " + simName);
              // A simulator that fails remotely is unset and contributes 0 here, so the pending
              // count below decides its share.
              simulatorEntry.unsetSimulator(s);
            }
          }
          if (cat.isTraceEnabled()) {
            cat.trace(String.valueOf(num) + " instances found for " + simName);
          }
        }
        // Example: a simulator reporting 0 instances whose two instances still owe a normal end
        // contributes 2, keeping the test alive until those events arrive or the wait times out.
        if (num == 0)
        {
          num = simulatorEntry.countPendingInstances();
          if (cat.isTraceEnabled()) {
            cat.trace(String.valueOf(num) + " instances with pending cycle events found for " + simName);
          }
        }
        nRunning += num;
        // Reset so the error handler names a simulator only when the failure happened inside the
        // loop.
        simName = null;
      }
      if (cat.isDebugEnabled()) {
        cat.debug("(doPulse) Test " + this.name + " has " + nRunning + " running instances.");
      }
      // Zero running instances across all entries, including an empty map, ends the test.
      if (nRunning == 0) {
        testCleanup(false);
      }
    }
    catch (Exception e)
    {
      try
      {
        cat.error("An unknown error has occured. " + e.getMessage(), e);
        if (killTestOnException)
        {
          this.tem.pushEvent(new TestEvent(this.test.getName(), getRunName(), simName, 0, 0, TestEvent.EVENT_TESTRUNERROR, ModuleLegacy.resources.get("coord.simDied", new String[0]), LisaException.exceptionToString(ModuleLegacy.resources.get("coord.simDied", new String[0]), "", e.getMessage(), e, true), null, null));
          
          endTest(false);
        }
      }
      catch (Exception x2)
      {
        cat.debug(x2);
      }
    }
  }
  
  public IDataSetManager getDataSetManager()
    throws RemoteException
  {
    return this.test.getDataSetManager();
  }
  
  public Map<String, DataSet> getDataSets()
    throws RemoteException
  {
    return this.test.getGlobalDataSets();
  }
  
  /**
   * Without a coordinator server, the module helper supplies local devices. Otherwise the devices
   * of every simulator in the lab are merged, and a later simulator overwrites entries with the
   * same key.
   */
  public Map<String, MobileDeviceInfo> getAttachedMobileDevices()
    throws RemoteException
  {
    Map<String, MobileDeviceInfo> result = new HashMap();
    
    CoordinatorServerClient csclient = getClient().getCoordinatorServer();
    if (csclient == null)
    {
      MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
      
      return helper.getAttachedMobileDevices();
    }
    String labName = csclient.getLabName();
    Map<String, SimulatorServer> sims = Environment.getTestRegistry().getSimulators(labName);
    for (SimulatorServer s : sims.values())
    {
      Map<String, MobileDeviceInfo> devices = s.getAttachedMobileDevices();
      result.putAll(devices);
    }
    return result;
  }
  
  /**
   * Defaults to true when the property is absent.
   */
  private static final boolean killTestOnException = StrUtil.safeBooleanValue(Environment.lisaProps.getProperty("lisa.coordinator.kill.on.exception"), true);
  /**
   * Numbers the pool threads in creation order for their names.
   */
  private static int simCallThreadCount = 0;
  /**
   * Shared by all coordinators for parallel stat fetches; a cached pool creates threads on demand
   * and reuses idle ones.
   */
  private static final ExecutorService simCallExecutor = Executors.newCachedThreadPool(new ThreadFactory()
  {
    public Thread newThread(Runnable arg0)
    {
      Thread t = Executors.defaultThreadFactory().newThread(arg0);
      t.setName(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.1", new Object[] { Integer.valueOf(CoordinatorImpl.simCallThreadCount++) }));
      return t;
    }
  });
  /**
   * Defaults to 100 steps per second when the property is absent.
   */
  public static final int STEPS_PER_SECOND_THRESHOLD = StrUtil.safeIntValue(Environment.lisaProps.getProperty("lisa.coordinator.step.per.sec.load.threshold"), 100);
  /**
   * Defaults to 150 steady-state instances when the property is absent.
   */
  private static final int VUSER_THRESHOLD = StrUtil.safeIntValue(Environment.lisaProps.getProperty("lisa.coordinator.vuser.load.threshold"), 150);
  /**
   * Process-wide start counters, registered as metrics only when the application id is 2.
   */
  private static EventAccumulator testStartAccumulator;
  private static AtomicLong totalTestsStarted;
  
  static
  {
    testStartAccumulator = new EventAccumulator();
    totalTestsStarted = new AtomicLong();
    if (Environment.getAppId() == 2)
    {
      Environment.registerMetric(MetricRegistry.name(CoordinatorImpl.class, new String[] { "global", "testsStartedInLastHour" }), testStartAccumulator);
      Environment.registerMetric(MetricRegistry.name(CoordinatorImpl.class, new String[] { "global", "totalTestsStarted" }), new Gauge()
      {
        public Long getValue()
        {
          return Long.valueOf(CoordinatorImpl.totalTestsStarted.get());
        }
      });
    }
  }
  
  /**
   * Advice raised instead of reconfiguring when a load test keeps the default report;
   * setCanAutoFix(false) marks it as not automatically correctable. observe builds a new instance
   * and raises it with the run and test names.
   */
  private static class DefaultReportInLoadTest
    extends Advice
  {
    public DefaultReportInLoadTest()
    {
      super("DefaultReportInLoadTest");
      setCanAutoFix(false);
    }
    
    public String getRecommendation()
    {
      return ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.DefaultReportInLoadTest.str.1", new String[0]);
    }
    
    public static void observe(RunInfo ri, TestCase tc)
    {
      new DefaultReportInLoadTest().raise(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.DefaultReportInLoadTest.str.0", new String[] { ri.getRunName(), tc.getName() }));
    }
  }
  
  /**
   * Registers a prebuilt simulator with cycle count 0, replacing any entry of the same name,
   * without calling initRun on it.
   */
  void addSimulator(String name, Simulator sim)
  {
    synchronized (this)
    {
      SimulatorEntry entry = new SimulatorEntry(name);
      entry.setSimulatorIfNotSet(sim, 0);
      this.simulators.put(name, entry);
    }
  }
}
