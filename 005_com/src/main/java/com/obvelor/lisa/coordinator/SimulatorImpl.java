package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.util.GUID;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the simulator to handle the running of the test instances
 */
public class SimulatorImpl extends LisaServerObjectImpl implements Simulator, TestEventListener, PulseCallback {
  /**
   * log
   */
  private static Log cat = LogFactory.getLog(SimulatorImpl.class.getName());
  
  /**
   * is debug enabled
   */
  private static boolean DEBUG = cat.isDebugEnabled();

  /**
   * the archive
   */
  private ModelArchive mar;
  
  /**
   * the coordinator
   */
  private CoordinatorClient coord;
  
  /**
   * unique string to distinguish runs
   */
  private String stgUniqueId;
  
  /**
   * the simulator server
   */
  private SimulatorServer ss;
  
  /**
   * the test case
   */
  private TestCase test;
  
  /**
   * the stat keeper
   */
  private StatKeeper stats = new StatKeeper(false);
  
  /**
   * num instances to run
   */
  private int runInstances;
  
  /**
   * num cycles
   */
  private int cycles;
  
  /**
   * run name
   */
  private String runName;
  
  /**
   * simulator's name
   */
  private String simName;
  
  /**
   * list of instances running
   */
  private final List<Instance> instances = new CopyOnWriteArrayList<>();
  
  /**
   * list of instances stopping
   */
  private final List<Instance> stopping = new CopyOnWriteArrayList<>();

  /**
   * next instance ID
   */
  private int nextInstanceID = 0;
  
  /**
   * has been started
   */
  private boolean bStarted = false;
  
  /**
   * cleanup is done
   */
  private boolean cleanedUp = false;
  
  /**
   * event handler
   */
  private EventHandler eh = null;

  /**
   * our UID
   */
  private final String uid = GUID.newGUID();

  /**
   * hash map of sync points
   */
  private ConcurrentHashMap<String, SyncPoint> syncPoints = new ConcurrentHashMap<String, SyncPoint>();
  
  /**
   * lock for working on the syncPoints collection
   */
  private Object syncPointsLock = new Object();
  
  /**
   * pacing
   */
  private long pace = 0;

  private static final long serialVersionUID = -1648779067553870452L;

  /**
   * non-coordinator-driven constructor
   * 
   * @param simName the simulator name
   * @throws RemoteException on RMI error
   */
  public SimulatorImpl(String simName) throws RemoteException {
    this(simName, null);
  }
  
  /**
   * @return uid
   */
  @Override
  public String getUid() {
    return this.uid;
  }
  
  /**
   * coordinator-driven constructor
   * 
   * @param simName the simulator name
   * @param ss the simulator server
   * @throws RemoteException on RMI error
   */
  public SimulatorImpl(String simName, SimulatorServer ss) throws RemoteException {
    super();
    this.simName = simName;
    this.ss = ss;
    register();
  }

  /**
   * @return name
   */
  @Override
  public String getName() throws RemoteException {
    return this.simName;
  }
  
  /**
   * @return run name
   */
  public String getRunName() {
    return this.runName;
  }

  /**
   * @return simulator server
   */
  public SimulatorServer getSimulatorServer() throws RemoteException {
    return this.ss;
  }

  /**
   * prepare for a run
   * 
   * @param runName the run name
   * @param mar the archive
   * @param coord the coordinator
   * @param test the test case
   * @param numInstances number of instances
   * @param cycles number of cycles
   * 
   * @throws RemoteException on RMI error
   * @throws LisaException if test case has a problem
   */
  @Override
  public synchronized void initRun(String runName,
                      ModelArchive mar,
                      CoordinatorClient coord,
                      TestCase test,
                      int numInstances,
                      int cycles)
  throws RemoteException, LisaException {
    this.runName = runName;
    this.mar = mar;
    this.coord = coord;
    // The staging directory is keyed by the coordinator's unique id, so cleanup must remove the
    // same id from the archive's temp area.
    this.stgUniqueId = coord.getUniqueId();
    this.test = test;
    this.runInstances = numInstances;
    this.cycles = cycles;
    
    // Pacing is only known for an in-process TestCoordinator; any other coordinator client leaves
    // pace at 0.
    if(coord instanceof TestCoordinator)
      this.pace = ((TestCoordinator)coord).getPaceInMillis();
    
    // Launch-state paths are rewritten before the new project root is set, because doProjectMove
    // needs the old root to find the prefix.
    if(mar != null) {
      String oldRoot = test.getProjectRoot();
      String projectRoot = mar.extractToTmp(this.stgUniqueId);
      Map<String,Object> state = test.getLaunchState();
      doProjectMove(oldRoot, projectRoot, state, "LISA_DOC_PATH");
      doProjectMove(oldRoot, projectRoot, state, "LISA_DOC_URL");
      doProjectMove(oldRoot, projectRoot, state, "LISA_TC_PATH");
      doProjectMove(oldRoot, projectRoot, state, "LISA_TC_URL");

      test.setProjectRoot(projectRoot);
    }

    // A previous run's handler is destroyed first so two handlers never deliver events for the
    // same simulator.
    if(this.eh != null) {
      this.eh.destroy();
    }
    
    // set up a non-DB event handler for app 8
    boolean writeEventsToDB = (Environment.getAppId() != 8);
    this.eh = new EventHandler(coord, writeEventsToDB, this.stats);

    // Stops any instances left from an earlier run before the lists are cleared, so no live thread
    // is dropped untracked.
    stopTest(false);

    instances.clear();
    stopping.clear();

    // if using hot deploy, make sure that we add any cars in the deploy
    // directory before loading the models
    ClassLoader classLoader = Environment.getClassLoader();
    if(classLoader instanceof HotDeployClassLoader) {
      HotDeployClassLoader hotDeployClassLoader = ((HotDeployClassLoader)classLoader);
      hotDeployClassLoader.forceScanHotDeployDirectory();
    }
    
    test.prepare();

    Environment.setCurrentThreadContextClassLoader();
    // A failure to reach the coordinator here is only logged; the run still proceeds with the
    // references unchanged.
    try {
      // make sure the test case contains correct remote references
      // if we know how to fix them
      Coordinator c = getCoordinator();
      if(c != null) {
        test.fixupRemoteReferences(c);
      }
    } catch (RemoteException rex) {
      cat.info("We had trouble accessing the Coordinator: " + rex.getMessage(), rex);
    }
    
    // Instances are created after prepare so each one sees the prepared test; they start now only
    // if startTest already ran.
    createInstances(numInstances);

    // Registers with Pulse at a period of 5, so pulse() later cleans up dead instances and checks
    // coordinator status.
    Pulse.addObject(this, 5);
  }

  /**
   * move files from old project path to new staging path
   * 
   * @param oldProjRoot the old project path
   * @param newProjRoot the new, staging path
   * @param state the project properties
   * @param key the key we are looking for to modify
   */
  private void doProjectMove(String oldProjRoot, String newProjRoot, Map<String,Object> state, String key) {
    if(oldProjRoot != null) {
      String path = (String)state.get(key);
      if(path != null) {
        // Only the first occurrence of the old root is replaced. Text before it is kept, and
        // separators in the remainder are converted to the local one. For example, with old root
        // "C:\p" and new "/tmp/x", "file:C:\p\a\b.tst" becomes "file:/tmp/x/a/b.tst" on a '/'
        // system.
        int p = path.indexOf(oldProjRoot);
        if(p >= 0) {
          String otherSep = File.separator.equals("/") ? "\\" : "/";
          String prefix = path.substring(0, p);
          path = path.substring(p + oldProjRoot.length()).replace(otherSep, File.separator);
          state.put(key, prefix + newProjRoot + path);
        }
      }
    }
  }

  /**
   * prepare to run again, create more instances
   * 
   * @param numInstances the number of instances to create
   * 
   * @throws LisaException if the test case is bad
   * @throws RemoteException on RMI error
   */
  @Override
  public synchronized void prepareToRunAgain(int numInstances) throws LisaException, RemoteException {
    if(this.eh != null) {
      this.eh.destroy();
    }
    // Unlike initRun, this handler is built without the stat keeper and always writes events to
    // the database.
    this.eh = new EventHandler(coord, true);

    stopTest(false);

    instances.clear();
    stopping.clear();
    this.runInstances = numInstances;
    test.prepare();
    
    createInstances(this.runInstances);

    Pulse.addObject(this, 5);
  }

  /**
   * set the coordinator event filter for this run
   * 
   * @param filter the event filter
   * 
   * @throws RemoteException on RMI error
   */
  @Override
  public synchronized void setCoordinatorEventFilter(int[] filter) throws RemoteException {
    if(this.eh == null) return;
    this.eh.setFilter(filter);
  }

  /**
   * @return coordinator client
   */
  public CoordinatorClient getCoordinator() throws RemoteException {
    return this.coord;
  }

  /**
   * create num instances
   * @param numInstances number of instances to create
   */
  private synchronized void createInstances(int numInstances) {
    cat.debug("Creating " + numInstances + " new instances");

    for(int i = 0; i < numInstances; i++) {
      if(cat.isDebugEnabled()) {
        cat.debug("Creating new instance " + i + " of " + numInstances);
      }
      
      long startTime = System.currentTimeMillis();
      Instance it = createNewInstance();
      long finishTime = System.currentTimeMillis();
      
      if(cat.isDebugEnabled()) {
        cat.debug("Instance " + i + " created.  Time: " + (finishTime - startTime) + " ms");
      }
      
      instances.add(it);
      
      if(this.bStarted) {
        if(cat.isDebugEnabled()) {
          cat.debug("Starting new instance " + i + " of " + numInstances);
        }
        
        startTime = System.currentTimeMillis();
        startInstance(it);
        finishTime = System.currentTimeMillis();

        if(cat.isDebugEnabled()) {
          cat.debug("Instance " + i + " started.  Time: " + (finishTime - startTime) + " ms");
        }
      }
    }
  }

  /**
   * @return new instance
   */
  private Instance createNewInstance() {
    // Instance ids keep increasing across runs because nextInstanceID is never reset.
    Instance it = new Instance(this.test,
                               this.runName,
                               this, 
                               this.eh, 
                               eh.getFilter(), 
                               this.nextInstanceID++,
                               this.cycles,
                               this.pace,
                               this.stgUniqueId);
    // Daemon threads so running instances do not keep the JVM alive.
    it.setDaemon(true);
    return it;
  }

  /**
   * set started and start all instances
   * 
   * @throws RemoteException on RMI error
   */
  @Override
  public synchronized void startTest() throws RemoteException {
    // Set before starting so instances added later by createInstances are started immediately.
    this.bStarted = true;
    
    List<Instance> copyOfInstances = new ArrayList<Instance>();
    // iterate over a copy, since a started instance may remove itself from the list
    copyOfInstances.addAll(instances);
    for (Instance instance : copyOfInstances) {
      startInstance(instance);
    }
  }

  /**
   * start instance
   * @param i instance to start
   */
  private void startInstance(Instance i) {
    i.start();
  }  

  /**
   * when an instance is finished, remove it from our list
   * @param i the instance
   * @throws RemoteException on RMI error
   */
  @Override
  public void instanceFinished(Instance i) throws RemoteException {
    // Flushes pending events before the instance is removed, so the final stats request sees them
    // delivered.
    try {
      this.eh.dump();
    } catch(Throwable t) {
      if (DEBUG) {
        cat.debug("Error in delivering events: " + t.getMessage(), t);
      }
    }
    cat.info("Instance (vuser) is finishing up....");
    if (DEBUG) {
      cat.debug("Instance has finished, we should have delivered all the events but we will have a little kindy nap to make sure they all go thru");
    }
    
    // Waits in 250 ms steps until the handler queue drains, then once more; an interrupt just ends
    // the wait.
    try {
      while(this.eh != null && this.eh.size() > 0) {
        Thread.sleep(250);
        cat.debug("The instance has finished and there are still " + this.eh.size() + " events to deliver");
      }
      
      Thread.sleep(250);
    } catch (InterruptedException e) {
    }

    boolean needToTellCoord = false;
    synchronized (instances) {
    try {
      // The count is taken before removal: the instance that brings the total from 1 to 0 is the
      // one that asks the coordinator for final stats.
      if(instances.size() + stopping.size() == 1) {
        needToTellCoord = true;
      }
    } finally {
      // An instance sits in exactly one of the two lists, so it is removed from stopping only if
      // it was not running.
      if(!instances.remove(i)) {
        stopping.remove(i);
      }
    }
    }
    
    if(needToTellCoord) {
      // this will cause the Coordinator to go get our final statcount
      this.coord.getFinalStats(getUid());
    }
    cat.info("Instance (vuser) all done....");
  }
  
  /**
   * modify the number of instances that are running
   * 
   * @param by the delta
   * @param stopImmediately are we to stop all currently running instances
   * @return new number of instances
   * @throws RemoteException on RMI error
   */
  @Override
  public synchronized int modifyNumInstances(int by, boolean stopImmediately) throws RemoteException {
    cat.info("Modify instances by: " + by + " stop immmediately: " + stopImmediately);

    // After cleanup the instance count is frozen; neither adding nor stopping is done.
    if(!this.cleanedUp) {
      if(by < 0) {
        int instancesStopped = 0;
        // User has asked to remove some instances
        // First, get all instances we're going to
        // remove until we get the specified amount
        List<Instance> instancesToStop = new ArrayList<Instance>();
        // Picks up to |by| instances in list order; fewer are stopped if fewer are running.
        for (Instance instance : instances) {
          instancesToStop.add(instance);
          
          instancesStopped++;
          if(instancesStopped >= Math.abs(by)) {
            break;
          }
        }

        // Now, actually remove the instances
        for (Instance instance : instancesToStop) {
          // Stopped instances move to the stopping list until their thread finishes and
          // instanceFinished or pulse removes them.
          instance.stopInstance(stopImmediately);
          stopping.add(instance);
          instances.remove(instance);
        }
      } else if(by > 0) {
        // User has asked to add instances
        createInstances(by);
      }
    }

    return getNumInstances();
  }

  /**
   * get number of instances
   * @return number of instances
   */
  @Override
  public int getNumInstances() throws RemoteException  {
    int count = instances.size();
    if (cat.isDebugEnabled()) {
      cat.debug("Num instances: " + count);
    }
    return count;
  }

  /**
   * number of instances that are in stopping state
   * @return num stopping
   */
  @Override
  public int getNumStopping() throws RemoteException {
    return stopping.size();
  }

  /**
   * number of instance, including the stopping ones
   * @return instance count
   */
  @Override
  public int getAllInstanceCount() throws RemoteException {
    return getNumInstances() + getNumStopping();
  }

  /**
   * stop the test
   * @param immediately do all the instances immediately die?
   */
  @Override
  public synchronized void stopTest(boolean immediately) throws RemoteException {
    if (cat.isDebugEnabled()) {
      cat.debug("stopTest called with immediately = " + String.valueOf(immediately));
    }

    // Stops every running instance by passing the negated running count; returns nothing about the
    // result.
    modifyNumInstances(getNumInstances() * -1, immediately);
  }

  /**
   * @return stat keeper
   */
  @Override
  public StatKeeper getStats() throws RemoteException {
    return stats;
  }

  /**
   * cleanup routine
   */
  private synchronized void simulatorCleanup() throws RemoteException {
    // Runs at most once; the flag is set only at the end, so a failure part way leaves it
    // retryable.
    if(this.cleanedUp) return;
    
    try {
      stopTest(true);
    } catch (RemoteException e) {
      if(DEBUG) {
        cat.debug("Couldn't execute stop test.", e);
      }
    }

    this.bStarted = false;
    
    try {
      if(this.eh != null) {
        this.eh.destroy();
      }
      // The handler is cleared even if destroy throws, and Pulse removal still follows.
      this.eh = null;
    } catch(Throwable th) {
      cat.warn("Error trying to destroy an event handler, removing us from the pulse list anyway. " , th);
    }

    Pulse.removeObject(this);
    
    if(this.ss != null) {
      this.ss.removeSimulator(this.uid);
    }
    
    if(this.mar != null) {
      this.mar.removeFromTmp(this.stgUniqueId);
    }
    this.mar = null;
    
    deregister();
    
    this.cleanedUp = true;
  } 

  /**
   * @param ev send test event to coordinator
   */
  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS",justification="we are not synchronized on coord here by design")
  public void testEvent(TestEvent ev) {
    try {
      if(this.coord != null) {
        this.coord.fireTestEvent(ev);
      } else {
        if (DEBUG) {
          cat.debug(ev.toString());
        }
      }
    } catch(Exception ex) {
      cat.warn(Strings.get("sim.badSendEvent"), ex);
    }
  }

  /**
   * monitorAlert reports whether the simulator still has work outstanding
   * 
   * @return does the simulator indicate that the Coordinator should wait?
   * @throws Exception on error
   */
  public synchronized boolean monitorAlert() throws Exception {
    if(this.cleanedUp) return false;
    
    // Before start the coordinator is told to keep waiting; after start it waits while any
    // instance is running or stopping.
    if(!this.bStarted) return true;
    
    return instances == null || instances.size() != 0 ||
           stopping == null || stopping.size() != 0;
  }

  /**
   * health checker
   */
  @Override
  public synchronized void pulse() {
    try {
      // clean up when the coordinator reports status 3 or is absent
      int status = 3;
      if(this.coord != null) {
        status = this.coord.getStatus();
      }
      
      if(cat.isDebugEnabled()) {
        cat.debug("Our status is " + status);
      }

      if(status == 3) {
        simulatorCleanup();
      }
    } catch (Exception e) {
      if(DEBUG) {
        cat.debug("Got exception in pulse(), Coordinator died?", e);
      }
      
      try {
        simulatorCleanup();
      } catch(Exception x2) {
        if(DEBUG) {
          cat.debug("Problem cleaning up simulator.", x2);
        }
      }
    }

    // Sweeps both lists for threads that terminated without reaching instanceFinished.
    List<Instance> instanceCopy = new ArrayList<Instance>(instances);
    instanceCopy.addAll(stopping);
    for (Instance instance : instanceCopy) {
      if(instance.getState() == Thread.State.TERMINATED) {
        cat.info("Found a dead vuser " + instance.getName() + " ; removing from list");
        if(!instances.remove(instance)) {
          stopping.remove(instance);
        }
      } 
    }
  }

  /**
   * Register a sync point
   * @param name the name of the point
   * @throws RemoteException on RMI error
   */
  @Override
  public synchronized void registerSyncPoint(String name) throws RemoteException {
    SyncPoint spi = syncPoints.get(name);
    // The coordinator is told about a point only the first time it is registered here; later calls
    // only raise the local count.
    if(spi == null) {
      spi = new SyncPoint(name);
      syncPoints.put(name, spi);
      coord.registerSyncPoint(name);
    }
    spi.incrementRegistered();
  }

  /**
   * Wait for a synchronization point<br>
   * Waits until all local instances are waiting, then waits on the coordinator
   * before releasing them
   * 
   * @param name the name of the point
   * @param timeoutInMillis - length of time to wait, in milliseconds
   * @throws RemoteException on RMI error
   */
  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS",justification="we are not synchronized on coord here by design")
  public void waitForSyncPoint(String name, long timeoutInMillis) throws RemoteException {
    SyncPoint spi = null;
    synchronized(syncPointsLock) {
      spi = syncPoints.get(name);
    }
    
    if(spi == null) {
      cat.info("Unexpected request to wait on a sync point that does not exist: " + name);
      return;
    }
    
    boolean allWaiting = spi.waitForAllToWait(timeoutInMillis);
    // If not all local instances arrive before the timeout, the coordinator is never contacted and
    // waiters are not released here.
    if(!allWaiting) {
      if (DEBUG) {
        cat.debug("(waitForSyncPoint) !allWaiting, so returning");
      }
      return;
    }

    // let the Coordinator wait while all the other Simulators get their respective users in the WAITing state
    coord.waitForSyncPoint(name, timeoutInMillis);
    
    // once we get the done waiting trip, we can free up our Instances so that they continue processing
    spi.releaseAllWhoWait();

    // The point is removed after release, so the next use of this name must register again.
    synchronized (syncPointsLock) {
      syncPoints.remove(name);
    }
    if (DEBUG) {
      cat.debug("(waitForSyncPoint) exit");
    }
  }

  /**
   * @return service name
   * @throws RemoteException on RMI error
   */
  @Override
  public ServiceName getServiceName() throws RemoteException {
    return getClient().getServiceName();
  }

  /**
   * @return the simulator client
   * @throws RemoteException on RMI error
   */
  @Override
  public SimulatorClient getClient() throws RemoteException {
    // A new client is built on every call, from the server and this simulator's uid.
    return new SimulatorClient(getSimulatorServer(), this.uid);
  }
  
}
