package com.obvelor.lisa.coordinator;

import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.coordinator.runpatterns.RunNTimesPattern;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.EventAccumulator;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This represents a single Virtual Service in the VSE.
 */
public final class VirtualServiceCoordinator extends CoordinatorImpl implements
    TestCoordinator, VSETransactionCounter {
  private static final int ONE_SECOND = 1000;
  /** Log. */
  private static final Logger log = LoggerFactory
      .getLogger(VirtualServiceCoordinator.class);

  /** The event id set we care about. */
  private static int[] vseEvents = { 13, 50, 41, 47, 48, 49 };
  /** Filter of all but the VSE events. */
  private static final int[] ALL_BUT_VSE = TestEvent
      .makeFilterGetOnly(vseEvents);
  
  private static final int[] ALL_BUT_METRICS = { 56, 57 };
  /** The buffer size for recording match events. */
  private static final int VSE_MATCH_EVENT_BUFFER_SIZE = Rules
      .getVseMatchEventBufferSize();
  /** The buffer size for recording request event sets. */
  private static final int VSE_REQUEST_EVENT_SET_BUFFER_SIZE = Rules
      .getVseRequestEventSetBufferSize();

  /** The buffer of VSE events. */
  private LinkedList<TestEvent> vseEventBuffer = new LinkedList<TestEvent>();
  /** The lock for the VSE event buffer. */
  private Lock vseEventBufferLock = new ReentrantLock();

  /** The mapping of instance to the current request event set being built. */
  private Map<Integer, LinkedList<TestEvent>> requestEventBuffer = new HashMap<Integer, LinkedList<TestEvent>>();
  /** The lock for requsting event sets. */
  private Lock requestEventBufferLock = new ReentrantLock();

  /** The buffer of successful request event sets. */
  private LinkedList<LinkedList<TestEvent>> requestEventSetData = new LinkedList<LinkedList<TestEvent>>();

  /** The buffer of event set error data. */
  private LinkedList<LinkedList<TestEvent>> requestErrorData = new LinkedList<LinkedList<TestEvent>>();

  private Lock txPerSecCounterLock = new ReentrantLock();

  /** The maximum count of failed requests before the error exceed listeners are notified. */
  private final long maxHardErrors = Rules.getMaxHardErrors();

  /** The count of the successful transactions. */
  private final AtomicLong transactionCount = new AtomicLong();
  /** The count of all failed transactions. */
  private final AtomicLong hardErrorCount = new AtomicLong();

  /** If the error count has been reached. */
  private final AtomicBoolean hardErrorCountReached = new AtomicBoolean(false);

  // Transactions Per Second
  private final AtomicLong tick = new AtomicLong(System.currentTimeMillis());
  private final AtomicLong transactionsInLastSecond = new AtomicLong();
  private final AtomicLong previousSample = new AtomicLong();
  private final AtomicLong peakTransactionsPerSecond = new AtomicLong();
  private final AtomicLong lastTransactionTime = new AtomicLong();

  /** The error exceed listeners we notify when max errors are exceeded. */
  private List<ErrorExceedListener> errorExceedListeners;
  private EventAccumulator transactionCountAccumulator = new EventAccumulator();
  private static EventAccumulator globalCountAccumulator = new EventAccumulator();
  
  static {
    Environment.registerMetric(MetricRegistry.name(VirtualServiceCoordinator.class, "global", "transactionsInLastHour"), globalCountAccumulator);
  }

  /**
   * Create a new Virtual Service Coordinator.
   * 
   * @param vseName the name of the VSE
   * @param vsName the name of the VS
   * @param name the instance name
   * 
   * @param entry of the {@link VSCatalogEntry}
   * @throws LisaException if bad
   * @throws RemoteException if exported object is bad
   */
  public VirtualServiceCoordinator(final String vseName, final String vsName,
      final String name, final VSCatalogEntry entry) throws LisaException,
      RemoteException {
    super(null, name + "_Coordinator");

    // Has to be before we load
    setAsVse();

    // Set the locator
    setLocator(CoordinatorLocator.createVSELocator(vseName, vsName,
        getUniqueId()).toString());

    // Grab the MAR
    stageModelArchive(entry.getModelArchive());

    // Ensure non-vse capabilities are not used - this additional
    // verification is done when a test is loaded (i.e. stageModelArchive)
    if (!getTestCase().canDeployToVSE()) {
      // cleanup and bail
      entry.getModelArchive().removeFromTmp(uniqueId);
      throw new IllegalArgumentException(ModuleVSE.resources.get(
          "autogen.coordinator.VirtualServiceCoordinator.str.2",
          new String[] {}));
    }

    // Set up run info
    ModelArchiveInfo marInfo = entry.getModelArchive().getMARInfo();
    RunNTimesPattern loadPattern = entry.isAutoRestart() ? (RunNTimesPattern) LoadPattern
        .makeSimpleRunForeverLoadPattern(1) : (RunNTimesPattern) LoadPattern
        .makeSimpleRunOnceLoadPattern(1);
    RunInfo runInfo = RunInfo.makeOneUserNoReportingRunInfo();

    // Grab the capacity and think time
    int capacity = 1;
    int thinking;
    String capacityOverrideText = entry.getCapacityOverride();
    String capacityText = StrUtil.isEmpty(capacityOverrideText) ? marInfo
        .getDeploymentParameter("ConcurrentCapacity") : capacityOverrideText;
    // Without load capability the capacity is forced to 1 whatever the archive or override asks;
    // an unparsable value also gives 1.
    if (StrUtil.isEmpty(capacityText) || !FeatureMatrix.canVseDoLoad()) {
      capacity = 1;
    } else {
      // We guard against any non-licensed capacity
        capacity = StrUtil.safeIntValue(capacityText, 1);
      
    }
    // Think time falls back to 100 percent when not set.
    String thinkingOverrideText = entry.getThinkScaleOverride();
    String thinkingText = StrUtil.isEmpty(thinkingOverrideText) ? marInfo
        .getDeploymentParameter("ThinkTimePercent") : thinkingOverrideText;
    if (StrUtil.isEmpty(thinkingText)) {
      thinking = 100;
    } else {
      // An unparsable think-time value falls back to 100 percent, the same as an unset one.
      thinking = StrUtil.safeIntValue(thinkingText, 100);
    }
    loadPattern.setInstances(capacity);
    runInfo.setSampleRate(60);
    runInfo.setIntervalRate(60);

    runInfo.setThinking(thinking);
    runInfo.setRunName(name + "_Run");
    runInfo.setLoadPattern(loadPattern);
    setRunDoc(runInfo);

    setupForBufferingVSEEvents();
    setupForBufferingRequestEvents();

    Environment.registerMetric(MetricRegistry.name(VirtualServiceCoordinator.class, name, "transactionsInLastHour"), transactionCountAccumulator);
  }

  /**
   * Set up for capturing VSE events.
   */
  private void setupForBufferingVSEEvents() {
    // With a size of zero or less no listener is registered and getVSEMatchEvents always returns
    // an empty list.
    if (VSE_MATCH_EVENT_BUFFER_SIZE > 0) {
      tem.addListener(new TestEventListener() {
        public void testEvent(final TestEvent event) {
          // Only events with a positive instance number are buffered; the buffer holds the most
          // recent VSE_MATCH_EVENT_BUFFER_SIZE of them, dropping the oldest first.
          if (event.getInstance() > 0) {
            vseEventBufferLock.lock();
            try {
              vseEventBuffer.addLast(event);
              while (vseEventBuffer.size() > VSE_MATCH_EVENT_BUFFER_SIZE) {
                vseEventBuffer.removeFirst();
              }

              if (log.isTraceEnabled()) {
                log.trace("Buffered VSE event , size now "
                    + vseEventBuffer.size() + " " + event);
              }
            } finally {
              vseEventBufferLock.unlock();
            }
          }
        }
      }, ALL_BUT_VSE);
    }
  }

  /**
   * Set up listeners to sniff the event list for request events.
   */
  private void setupForBufferingRequestEvents() {
    tem.addListener(new TestEventListener() {
      public void testEvent(final TestEvent event) {

        // An "Ending" event of id 62 is dropped entirely: it neither buffers nor settles the fate
        // of the request set.
        if (event.getEventId() == TestEvent.EVENT_VS_TRANSACTION_FINISHED
            && "Ending".equals(event.getLongDesc())) {
          return;
        }
        Integer key = event.getInstance();
        // Id 62 events are not buffered, but together with id 53 they close the set for this
        // instance below.
        if (event.getEventId() != TestEvent.EVENT_VS_TRANSACTION_FINISHED) {
          requestEventBufferLock.lock();
          try {
            LinkedList<TestEvent> list = requestEventBuffer.get(key);
            if (list == null) {
              requestEventBuffer.put(key, list = new LinkedList<TestEvent>());
            }
            // Only one inbound request is kept per set; a later one overwrites the latest earlier
            // one in place, keeping the set's order.
            if (event.getShortDesc().contains("Inbound Request")) {
              // replace the most recent inbound request
              boolean found = false;
              for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getShortDesc().contains("Inbound Request")) {
                  list.set(i, event.lite());
                  found = true;
                  break;
                }
              }
              if (!found) {
                list.addLast(event.lite());
              }
            } else {
              list.addLast(event.lite());
            }

            // Trimming removes from the tail, so the oldest events of a set survive and the newest
            // are dropped once the limit is hit.
            while (list.size() > VSE_REQUEST_EVENT_SET_BUFFER_SIZE) {
              if (log.isTraceEnabled()) {
                log.trace("Trimming request list to make it size="
                    + VSE_REQUEST_EVENT_SET_BUFFER_SIZE);
              }
              list.removeLast();
            }

            if (log.isTraceEnabled()) {
              log.trace("Buffered request event , size now "
                  + requestEventBuffer.size() + " " + event);
            }
          } finally {
            requestEventBufferLock.unlock();
          }
        }

        // Fate is decided after the buffer lock is released; handleEventSetFate takes the same
        // lock itself.
        if ((event.getEventId() == TestEvent.EVENT_CYCLE_HISTORY)
            || (event.getEventId() == TestEvent.EVENT_VS_TRANSACTION_FINISHED)) {
          // Set the fate of the test
          handleEventSetFate(key);
        }
      }
    }, ALL_BUT_METRICS);
  }

  /**
   * Add an event exceed listener.
   * 
   * @param listener to add
   */
  void addErrorExceedListener(final ErrorExceedListener listener) {
    // The list is created lazily and is not synchronized, so listeners must be added before errors
    // can fire.
    if (errorExceedListeners == null) {
      errorExceedListeners = new ArrayList<ErrorExceedListener>();
    }
    errorExceedListeners.add(listener);
  }

  /**
   * Set the test case.
   * 
   * @param test the test case
   * @throws RemoteException if the object is bad
   * @throws TestDefException if the test case is invalid
   */
  @Override
  public void setTestCase(final TestCase test)
      throws RemoteException, TestDefException {
    super.setTestCase(test);
    // Both setTestCase variants attach the licensing manager after the parent call, so it is
    // present whichever way the test is loaded.
    getTestCase().setTransactionLicensingManager(
        new VSETransactionLicensingManager(this));
  }

  /**
   * Set the test case.
   * 
   * @param doc the document
   * @param config the config
   * @throws RemoteException if the object is bad
   * @throws TestDefException if something is horrendously, horrendously foul
   *           with the test case
   */
  @Override
  public void setTestCase(final TestCaseDocument doc, final String config)
      throws RemoteException, TestDefException {
    super.setTestCase(doc, config);
    getTestCase().setTransactionLicensingManager(
        new VSETransactionLicensingManager(this));
  }

  /**
   * Gets the concurrent capacity of the Virtual Service.
   * 
   * @return the concurrent capacity
   * @throws RemoteException if the remote object is bad
   */
  int getConcurrentCapacity() throws RemoteException {
    return ((RunNTimesPattern) getRunInfo().getLoadPattern()).getInstances();
  }

  /**
   * Modify the concurrent capacity.
   * 
   * @param newConcurrentCapacity the new capacity
   * @param isVSRunning if the service is currently running.
   * @return the number of instances.
   * @throws RemoteException if the object is bad
   * @throws TestDefException when bad
   */
  int setConcurrentCapacity(final int newConcurrentCapacity,
      final boolean isVSRunning) throws TestDefException, RemoteException {

    // Without load capability any requested capacity becomes 1.
    int validatedCapacity = FeatureMatrix.canVseDoLoad() ? newConcurrentCapacity
        : 1;
    Simulator simulator = getSimulators().get("local");
    // A running simulator is resized by the difference, so this must run before the pattern is
    // updated; going from 4 to 6 adds 2 instances, from 6 to 4 removes 2.
    if (isVSRunning) {
      simulator
          .modifyNumInstances(
              validatedCapacity - getConcurrentCapacity(),
              true);
    }
    ((RunNTimesPattern) getRunInfo().getLoadPattern())
        .setInstances(validatedCapacity);
    return validatedCapacity;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvelor.lisa.coordinator.VSETransactionCounter#getTransactionCount()
   */
  public long getTransactionCount() {
    return transactionCount.get();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvelor.lisa.coordinator.VSETransactionCounter#resetTransaction
   * Counts()
   */
  public void resetTransactionCounts() throws RemoteException {
    resetErrorEvents();

    transactionCount.set(0L);
    hardErrorCount.set(0L);
    hardErrorCountReached.set(false);
    peakTransactionsPerSecond.set(0L);
    transactionsInLastSecond.set(0L);
    previousSample.set(0L);
    tick.set(System.currentTimeMillis());
  }

  public void fireTestEvent(final TestEvent event) throws RemoteException {
    super.fireTestEvent(event);
    handleErrorEventIfNeeded(event.getEventId());
  }

  /**
   * Only ids 13 and 50 count as hard errors; every other event leaves the count alone.
   */
  private void handleErrorEventIfNeeded(final int eventId)
      throws RemoteException {
    if (!isErrorEvent(eventId)) {
      // Not a failure - no our problem
      return;
    }

    // Increment the error count
    hardErrorCount.incrementAndGet();

    if (exceededMaxHardErrors() && shouldProceedWithErrorExceededEvent()) {
      // Send the fail event
      fireErrorExceedEvent();
    }
  }

  private boolean isErrorEvent(final int eventId) {
    return eventId == 13
        || eventId == 50;
  }

  private boolean exceededMaxHardErrors() {
    // A negative maximum disables the error limit. With a maximum of 5 the event fires on the
    // sixth error.
    return maxHardErrors >= 0 && hardErrorCount.get() > maxHardErrors;
  }

  /**
   * getAndSet makes the exceed event fire only once until resetTransactionCounts clears the flag,
   * even when several threads pass the limit together.
   */
  private boolean shouldProceedWithErrorExceededEvent() {
    // Set the error count reached to true - if we pass
    // another error event... we do nothing
    return !hardErrorCountReached.getAndSet(true);
  }

  public void bumpTransactionCount() {
    transactionCountAccumulator.increment();
    if (log.isDebugEnabled()) {
      log.debug("Incremented transaction count to " + transactionCountAccumulator);
    }

    globalCountAccumulator.increment();
    long now = System.currentTimeMillis();
    transactionCount.getAndIncrement();
    lastTransactionTime.set(now);
    txPerSecCounterLock.lock();
    try {
      transactionsInLastSecond.getAndIncrement();
      // The window rolls only when a transaction arrives more than one second after the tick, so a
      // sample can cover longer than a second; previousSample then holds the count of that whole
      // window, including the transaction that closed it.
      if (now - tick.get() > ONE_SECOND) {
        previousSample.set(transactionsInLastSecond.get());
        transactionsInLastSecond.set(0L);
        tick.set(now);
      }
    } finally {
      txPerSecCounterLock.unlock();
    }

    // The peak check runs outside the lock, so two threads may race on the set; the peak is a
    // best-effort maximum of completed samples only.
    if (previousSample.get() > peakTransactionsPerSecond.get()) {
      peakTransactionsPerSecond.set(previousSample.get());
      // Passing the threshold switches to load-test configuration only once, because later calls
      // see isLoadTesting() as true.
      if (peakTransactionsPerSecond.get() > STEPS_PER_SECOND_THRESHOLD
          && !LoadTestSupport.isLoadTesting()
          && LoadTestSupport.canReconfigureForLoadTesting()) {
        LoadTestSupport.configureForLoadTest();
      }
    }
  }

  /**
   * Archive the buffered request event set of an instance as error or
   * successful data, or discard it.
   * 
   * @param key to record the test by
   */
  private void handleEventSetFate(final Integer key) {
    // Decides where an instance's request set goes: any event of id 13 or 50 makes it error data
    // capped at MAX_FAILURE_EVENTS; otherwise it is kept as successful data only when that buffer
    // size is positive, else it is cleared and left in the map for reuse.
    boolean wasError;
    LinkedList<TestEvent> keeper = null;
    int max = 0;

    // Scan for the fate of the test
    wasError = false;
    max = 0;

    requestEventBufferLock.lock();
    try {
      LinkedList<TestEvent> list = requestEventBuffer.get(key);
      if (list != null) {
        for (TestEvent event : list) {
          int id = event.getEventId();
          if (id == 13
              || id == 50 ) {
            // Test event was an error
            keeper = requestEventBuffer.remove(key);
            wasError = true;
            max = MAX_FAILURE_EVENTS;
            // Nulling the list marks that it was removed from the map, so it is not cleared below.
            list = null; // Kill used list
            break;
          }
        }

        if (list != null) {
          // Only kept if successful event sets are buffered.
          if (VSE_REQUEST_EVENT_SET_BUFFER_SIZE > 0) {
            keeper = requestEventBuffer.remove(key);
            max = VSE_REQUEST_EVENT_SET_BUFFER_SIZE;
            list = null;
          }
        }
      }

      // Check for unused list
      if (list != null) {
        list.clear();
      }

      // Archive any test actions
      LinkedList<LinkedList<TestEvent>> target;
      if (wasError) {
        target = requestErrorData;
      } else {
        target = requestEventSetData;
      }
      if (keeper != null) {
        // Newest sets go to the front and the oldest are polled from the back until the cap holds;
        // with a cap of zero the set just added is removed again.
        target.addFirst(keeper);
        while (target.size() > max) {
          if (!target.isEmpty()) {
            target.pollLast();
            if (log.isTraceEnabled()) {
              log.trace("Removed last, size now " + target.size() + " max = "
                  + max);
            }
          }
        }
      }
    } finally {
      requestEventBufferLock.unlock();
    }
  }

  /**
   * Gets the VSE match events as an unmodifiable list.
   * 
   * @return the list
   */
  List<TestEvent> getVSEMatchEvents() {
    vseEventBufferLock.lock();
    try {
      return Collections.unmodifiableList(new ArrayList<TestEvent>(vseEventBuffer));
    } finally {
      vseEventBufferLock.unlock();
    }
  }

  /**
   * Gets recorded request event set data successful and failed.
   * 
   * @return the array of data
   */
  LinkedList<LinkedList<TestEvent>> getRequestEventSets() {
    return copyOf(requestEventSetData);
  }

  /**
   * Gets the number of times request had failed.
   * 
   * @return the number of times request had failed
   */
  int getRequestErrorCount() {
    return (int) hardErrorCount.get();
  }

  /**
   * Gets recorded request event set data for failed requests.
   * 
   * @return the array of data
   */
  LinkedList<LinkedList<TestEvent>> getErrorEventSets() {
    return copyOf(requestErrorData);
  }

  /**
   * Creates a shallow copy of the Event Sets this Coordinator collects.
   * 
   * @param eventSets the sets to shallow copy
   * @return the shallow copy of the Event Sets
   */
  private LinkedList<LinkedList<TestEvent>> copyOf(
      final LinkedList<LinkedList<TestEvent>> eventSets) {

    LinkedList<LinkedList<TestEvent>> result = new LinkedList<LinkedList<TestEvent>>();
    requestEventBufferLock.lock();
    try {
      for (LinkedList<TestEvent> set : eventSets) {
        // Each set is cloned so callers can change the returned lists, but the events inside are
        // shared; the outer lists are read under the buffer lock.
        LinkedList<TestEvent> copy = (LinkedList<TestEvent>) set.clone();
        result.add(copy);

      }
    } finally {
      requestEventBufferLock.unlock();
    }
    return result;
  }

  /**
   * Fire the event exceed event.
   * 
   * @throws RemoteException if the object is bad
   */
  private void fireErrorExceedEvent() throws RemoteException {
    // Each listener is called in turn and a failing one is logged so the rest are still notified.
    if (errorExceedListeners != null) {
      for (ErrorExceedListener listener : errorExceedListeners) {
        try {
          listener.onErrorExceed();
        } catch (Exception e) {
          log.error("An error occurred trying to note "
              + "a hard error count exceeded problem.", e);
        }
      }
    }
  }

  /**
   * Ensure the project tree exists on disk - extract it if we need to.
   * 
   * @throws TestRunException if the exception
   */
  void ensureProjectTree() throws TestRunException {
    final File projectRoot = new File(ModelArchive.asProjectRoot(uniqueId));
    // The archive is extracted only when the project root is not already a directory.
    if (!projectRoot.isDirectory()) {
      try {
        mar.extractToTmp(uniqueId);
      } catch (LisaException le) {
        throw new TestRunException(ModuleVSE.resources.get(
            "autogen.coordinator.VirtualServiceCoordinator.str.5",
            new String[] {}), le);
      }
    }
  }

  @Override
  public void startTest() throws TestRunException, RemoteException {
    ensureProjectTree();
    // Counters are reset before the parent starts the run so no counts carry over from an earlier
    // run.
    resetTransactionCounts();
    super.startTest();
  }

  @Override
  public void endTest(boolean immediately) throws RemoteException {
    // The per-service accumulator is destroyed on every end of test; the global one, registered
    // once per class, is kept.
    transactionCountAccumulator.destroy();
    super.endTest(immediately);
  }

  public long getPeakTransactionsPerSecond() {
    return peakTransactionsPerSecond.get();
  }

  public long getCurrentTransactionsPerSecond() {
    // With no transaction in the last second, the running window is folded into the sample and
    // cleared, so an idle service reads its last partial count once and then zero.
    txPerSecCounterLock.lock();
    try {
      if (System.currentTimeMillis() - lastTransactionTime.get() > ONE_SECOND) {
        previousSample.set(transactionsInLastSecond.get());
        transactionsInLastSecond.set(0L);
      }
      return previousSample.get();
    } finally {
      txPerSecCounterLock.unlock();
    }
  }
}
