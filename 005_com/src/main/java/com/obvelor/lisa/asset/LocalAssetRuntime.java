/*
 * Pools live instances of runtime assets across a chain of runtimes, one runtime per scope, each
 * linked to its parent. Each runtime maps an asset to a RuntimeEntry, which holds up to a
 * policy-given number of InstanceEntry objects; each of these wraps one live instance with its
 * status, checkout count, idle deadline and links to related instances. openAsset first searches
 * up the chain for a reusable instance, then opens one in the runtime whose scope fits the asset.
 * Close, error and state calls fall back to the parent when this runtime does not own the
 * instance. A shared single-thread daemon executor delivers status events, idle timeouts and
 * error-handler retries, while a per-thread stack turns nested opens into parameters that are
 * closed along with their parent.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.retry.RetryPolicy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TransientLisaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runtime for one scope. Lookups that miss here for close, force close, error, state and listing
 * calls are passed on to the parent runtime.
 */
class LocalAssetRuntime extends AbstractAssetRuntimeState implements AssetRuntime {

  private static final Log                logger       = LogFactory.getLog(LocalAssetRuntime.class);

  /**
   * One RuntimeEntry per asset, guarded by synchronizing on the map itself. An entry is unmapped
   * only when it is both dead and still the mapped object, so a replacement created meanwhile
   * survives. Insertion order makes getInstanceEntries list assets in the order they were first
   * opened here.
   */
  private final Map<Asset<?>, RuntimeEntry<?>> assetToEntry = new LinkedHashMap<>();

  /**
   * Next runtime up the chain, or null at the top. At the top, unresolved closes close the
   * instance directly, unresolved force closes are logged, and unresolved errors are dropped.
   */
  private final LocalAssetRuntime         parent;

  /**
   * Compared with asset scopes through compareTo. openAssetInScope opens here only once this scope
   * is not below the asset's scope, and searchAsset stops at a scope above the search depth.
   */
  private final RuntimeScope              scope;

  private final String                    name;

  /**
   * Fallback policy for assets that return no policy of their own. InstanceEntry also asks it for
   * the max idle time when the asset's policy gives a negative value.
   */
  private RuntimePolicy                   policy;

  /**
   * When set, checkOut and checkIn call isInstanceOpen even on instances that other callers still
   * have checked out, and closeIfIdle checks idle instances before deciding.
   */
  private boolean                         alwaysCheckOpen;

  public LocalAssetRuntime(LocalAssetRuntime parent, RuntimeScope scope, RuntimePolicy policy, String name) {
    this.name = name;
    this.parent = parent;
    this.scope = scope;
    this.policy = policy;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public AssetRuntime getParent() {
    return parent;
  }

  @Override
  public RuntimeScope getRuntimeScope() {
    return scope;
  }

  /**
   * Every status time, idle deadline and stable-status wait in InstanceEntry reads the clock
   * through this method, so a subclass overriding it controls all of them. The retry start time
   * and the not-idle log message use System.currentTimeMillis directly instead.
   */
  protected long getCurrentTime() {
    return System.currentTimeMillis();
  }

  public void setPolicy(RuntimePolicy policy) {
    this.policy = policy;
  }

  public void setAlwaysCheckOpen(boolean alwaysCheckOpen) {
    this.alwaysCheckOpen = alwaysCheckOpen;
  }

  private boolean isAlwaysCheckOpen() {
    return alwaysCheckOpen;
  }

  /**
   * Rejects a null asset or one that is not a RuntimeAsset, since only RuntimeAsset exposes the
   * policy, instance creation and closing used below. An existing instance found by searchAsset is
   * returned first; otherwise a new checkout happens in the runtime matching the scope from the
   * asset's info.
   */
  @Override
  public <C> C openAsset(AssetContext context, Asset<C> asset, ProgressCallback progress) throws LisaException {
    if (asset == null) {
      throw new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.1"), null);
    }

    if (!(asset instanceof RuntimeAsset<?>)) {
      throw new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.0", new String[] { AssetUtils.getAssetName(context, asset) }), null);
    }

    RuntimeAsset<C> runtimeAsset = (RuntimeAsset<C>) asset;
    RuntimePolicy runtimePolicy = getRuntimePolicy(runtimeAsset);

    // look for an instance we could reuse (if such exists at all)
    RuntimeScope reuseSearchDepth = runtimePolicy.getReuseSearchDepth(context, asset, scope);
    // A null depth from the policy disables reuse, so the call always goes straight to opening.
    if (reuseSearchDepth != null) {
      C instance = searchAsset(context, runtimeAsset, progress, reuseSearchDepth);
      if (instance != null)
        return instance;
    }
    // didn't find anything, open a new one
    return openAssetInScope(context, runtimeAsset, progress, AssetUtils.getAssetInfo(runtimeAsset).getRuntimeScope());
  }

  /**
   * Climbs parents while this runtime's scope compares below the asset's scope. The first runtime
   * whose scope is at or above it, or the top runtime if none is, creates or reuses the
   * RuntimeEntry there with search off.
   */
  protected <C> C openAssetInScope(AssetContext context, RuntimeAsset<C> asset, ProgressCallback progress, RuntimeScope assetScope) throws LisaException {
    if (parent != null && scope.compareTo(assetScope) < 0) {
      return parent.openAssetInScope(context, asset, progress, assetScope);
    }
    return doOpenAsset(context, asset, progress, false);
  }

  /**
   * Tries this runtime and then each parent in turn, and stops with null at the first runtime
   * whose scope is above searchDepth. Search mode only refuses to create a RuntimeEntry. An
   * existing live entry may still create a fresh instance if it is below its maximum, because
   * RuntimeEntry.checkOut does that whenever it finds nothing to reuse.
   */
  protected <C> C searchAsset(AssetContext context, RuntimeAsset<C> asset, ProgressCallback progress, RuntimeScope searchDepth) throws LisaException {
    if (searchDepth.compareTo(scope) < 0) {
      return null;
    }
    C instance = doOpenAsset(context, asset, progress, true);
    if (instance != null) {
      return instance;
    }
    if (parent != null)
      return parent.searchAsset(context, asset, progress, searchDepth);
    
    return null;
  }

  /**
   * RuntimeEntry.checkOut returns null only when the entry was already dead on entry. In that case
   * the finally block unmaps it and the loop retries with a fresh entry. Any exception also unmaps
   * a dead entry and then propagates, and a null result in search mode means no live entry
   * existed.
   */
  protected <C> C doOpenAsset(AssetContext context, RuntimeAsset<C> asset, ProgressCallback progress, boolean search) throws LisaException {
    // Store this for assets to get to parent
    AssetContext newContext = makeAssetContext(context);

    RuntimeEntry<C> runtimeEntry;
    while (true) {
      synchronized (assetToEntry) {
        runtimeEntry = (RuntimeEntry<C>) assetToEntry.get(asset);
        if (runtimeEntry == null || runtimeEntry.isDead()) {
          if (search) {
            return null;
          }
          // Created under the map lock so two threads opening the same asset share one entry. Its
          // maximum instance count is read from the caller's original context.
          runtimeEntry = new RuntimeEntry<C>(context, asset);
          assetToEntry.put(asset, runtimeEntry);
        }
      }
      boolean success = false;
      try {
        C instance = runtimeEntry.checkOut(newContext, progress);
        if (instance != null) {
          success = true;
          return instance;
        }
      } finally {
        // A live entry stays mapped even after a failed checkout, so only entries with no
        // instances and no waiting threads are dropped here.
        if (!success && runtimeEntry.isDead()) {
          removeEntry(runtimeEntry);
        }
      }
    }
  }

  /**
   * Finds the entry for the asset here, otherwise in the parent. When the entry exists but holds
   * no instance with that id, RuntimeEntry.forceCloseAsset returns quietly and the parent is not
   * consulted.
   */
  @Override
  public <C> void forceCloseAsset(AssetContext context, Asset<? extends C> asset, int id, @Nullable ProgressCallback progress) {
    RuntimeEntry<C> entry;

    synchronized (assetToEntry) {
      entry = (RuntimeEntry<C>) assetToEntry.get(asset);
    }

    if (entry != null) {
      if(logger.isDebugEnabled())
        logger.debug("Force closing: " + AssetUtils.getAssetName(context, entry.asset));
      entry.forceCloseAsset(context, asset, id, progress);
    }
    else if (parent != null) {
      parent.forceCloseAsset(context, asset, id, progress);
    }
    else {
      logger.warn("Asset " + asset + " was not part of any known runtime.");
    }
  }

  /**
   * Returns an instance through handleClose, which checks it in with its owning RuntimeEntry; it
   * is closed only if the check-in ends in CLOSED or ERROR.
   */
  @Override
  public <C> void closeAsset(AssetContext context, Asset<? extends C> asset,
      C instance, LisaException error, @Nullable ProgressCallback progress) {
    handleClose(context, asset, instance, error, progress);
  }

  /**
   * Sends the error to the instance entry that owns the instance; RuntimeEntry.onError returns
   * false when the instance is not one of its own. Because of the null check, an error cannot be
   * reported against no instance at all.
   */
  @Override
  public <C> void onError(AssetContext context, Asset<? extends C> asset,
      C instance, LisaException error, @Nullable ProgressCallback progress) {

    if (instance == null) {
      throw new NullPointerException("instance cannot be null");
    }

    RuntimeEntry<C> entry;

    synchronized (assetToEntry) {
      entry = (RuntimeEntry<C>) assetToEntry.get(asset);
    }

    if (entry != null) {
      if (entry.onError(instance, error, progress)) {
        return;
      }
    }

    // Reached when no entry here holds the instance, so the report moves one runtime up.
    if (parent != null) {
      // Error reports this runtime cannot handle are passed up to the parent, which reports the
      // error without checking the instance in.
      parent.onError(context, asset, instance, error, progress);
    }

    // There's no parent, so if we weren't handled, don't do anything.
  }

  /**
   * Instances are matched by reference identity inside RuntimeEntry.checkIn. A null status means
   * the instance belongs elsewhere, so the call moves to the parent; only the top runtime closes
   * an unknown instance itself.
   */
  private <C> void handleClose(AssetContext context, Asset<? extends C> asset, C instance, LisaException error, @Nullable ProgressCallback progress) {
    if (instance == null) {
      throw new NullPointerException("instance cannot be null");
    }

    RuntimeEntry<C> entry;

    synchronized (assetToEntry) {
      entry = (RuntimeEntry<C>) assetToEntry.get(asset);
    }

    if (entry != null) {
      AssetStatus status = entry.checkIn(instance, error, progress);
      if (status != null) {
        // RuntimeEntry.checkIn has already removed an instance that ended CLOSED or ERROR; this
        // second removal finds nothing in the list and just unmaps the RuntimeEntry if it is now
        // dead.
        if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
          removeEntry(entry);
        }
        return;
      }
    }

    if (parent != null) {
      parent.closeAsset(context, asset, instance, error, progress);
      return;
    }

    // Not known to any runtime, so close the instance directly
    if (error == null) {
      logger.warn("Asset instance " + instance + " for asset " + asset + " was not part of any known runtime.  Closing.");
    }
    else {
      logger.warn("Asset instance " + instance + " for asset " + asset + " with error: \"" + error.getMessage() + "\", was not part of any known runtime.  Closing.");
    }

    // Only a RuntimeAsset knows how to close its instance; any other asset is just logged above. A
    // failure during this close is logged as an error, or only at debug level when an error was
    // already being reported with the close.
    if (asset instanceof RuntimeAsset<?>) {
      try {
        ((RuntimeAsset<C>) asset).closeInstance(context, instance, ProgressUtils.wrapIndeterminate(progress));
      }
      catch (Exception ex) {
        if (error == null) {
          logger.error("Error while closing asset " + asset + ": " + ex.getMessage(), ex);
        }
        else if (logger.isDebugEnabled()) {
          logger.debug("Error while closing asset " + asset + ": " + ex.getMessage(), ex);
        }
      }
    }
  }

  /**
   * Close order matters. Each pass closes what is idle, then rolls back checkouts that no parent
   * instance accounts for, repeating while any rollback happened, since released checkouts can
   * free further instances. Whatever is left is then force closed, and the stopped event is posted
   * last.
   */
  @Override
  public void closeAll(AssetContext context, ProgressCallback progress) {
    progress = ProgressUtils.wrapIndeterminate(progress);

    do {
      closeAllIdle(progress);
    }
    while (rollbackNonParentCheckouts() != 0);

    closeAll(Long.MAX_VALUE, true, progress);

    // The single event thread runs tasks in submission order, so this event follows every status
    // event queued by the closes above.
    runOnEventThread(new Runnable() {
      @Override
      public void run() {
        try {
          runtimeStopped(null, LocalAssetRuntime.this);
        }
        catch (Exception ex) {
          logger.error("Error processing runtime stopped event: " + ex.getMessage(), ex);
        }
      }

      @Override
      public String toString() {
        return "Close all";
      }
    });
  }

  /**
   * Closing one instance closes its parameters, which can make other instances closable, so passes
   * repeat on fresh snapshots until one closes nothing.
   */
  void closeAllIdle(ProgressCallback progress) {

    while (closeAll(Long.MAX_VALUE, false, progress) != 0) {
    }
  }

  /**
   * With force, every snapshot entry is force closed, counted and unlinked. Without it,
   * closeIfIdle decides: a currentTime of Long.MAX_VALUE passes any positive idle deadline, so
   * only instances with no deadline or with checkouts survive.
   */
  private int closeAll(long currentTime, boolean force, ProgressCallback progress) {
    List<InstanceEntry<?>> entries = getInstanceEntries();

    int total = 0;
    for (InstanceEntry<?> entry : entries) {
      if (force) {
        entry.forceClose(progress);
      }

      if (force || entry.closeIfIdle(currentTime, progress)) {
        total++;
        removeEntry(entry);
      }
    }

    return total;
  }

  /**
   * Counts entries that released at least one checkout, not the number of checkouts released.
   */
  private int rollbackNonParentCheckouts() {
    List<InstanceEntry<?>> entries = getInstanceEntries();

    int total = 0;
    for (InstanceEntry<?> entry : entries) {
      if (entry.rollbackNonParentCheckouts()) {
        total++;
      }
    }

    return total;
  }

  /**
   * Snapshot taken under the map lock, with each RuntimeEntry locked in turn by addInstancesTo.
   * Callers iterate it without locks, so entries in it may be closed concurrently.
   */
  private List<InstanceEntry<?>> getInstanceEntries() {
    LinkedList<InstanceEntry<?>> list = new LinkedList<>();

    synchronized (assetToEntry) {
      for (RuntimeEntry<?> runtimeEntry : assetToEntry.values()) {
        runtimeEntry.addInstancesTo(list);
      }
    }

    return list;
  }

  /**
   * Looks the RuntimeEntry up by the instance's asset. An unknown asset is ignored; otherwise the
   * instance is unlinked and its RuntimeEntry is unmapped once dead.
   */
  private void removeEntry(InstanceEntry<?> entry) {
    RuntimeEntry<?> runtimeEntry;

    synchronized (assetToEntry) {
      runtimeEntry = assetToEntry.get(entry.asset);

      if (runtimeEntry == null) {
        return;
      }
    }

    if (runtimeEntry.removeEntry(entry)) {
      removeEntry(runtimeEntry);
    }
  }

  /**
   * The identity check keeps a stale entry from unmapping its replacement.
   */
  private void removeEntry(RuntimeEntry<?> entry) {
    synchronized (assetToEntry) {
      RuntimeEntry<?> get = assetToEntry.get(entry.asset);
      if (get != entry) {
        // This implies something else
        // has already called removeEntry()
        return;
      }

      if (entry.isDead()) {
        assetToEntry.remove(entry.asset);
      }
    }
  }

  /**
   * A single pass with the real time: closes instances whose idle deadline is at or before
   * currentTime, and drops those already CLOSED, ERROR or never opened.
   */
  void closeInactiveAssets(long currentTime, ProgressCallback progress) {
    closeAll(currentTime, false, progress);
  }

  /**
   * Copies every registry from the base context but substitutes this runtime, so work done through
   * the new context resolves back here.
   */
  private AssetContext makeAssetContext(AssetContext base) {
    return new AssetContextImpl(base.getAssetDatabase(), base.getAssetClassRegistry(), base.getPayloadClassRegistry(), base.getOperationClassRegistry(), this, base.getAssetPrefixRegistry(), base.getOperationPrefixRegistry());
  }

  /**
   * Reports only this runtime's instances, not those of its parents, each with a state snapshot
   * built at the moment it is listed.
   */
  @Override
  public void listAssets(AssetContext context, AssetRuntimeState.Listener listener) {
    List<InstanceEntry<?>> entryList = getInstanceEntries();
    for (InstanceEntry<?> entry : entryList) {
      listener.assetStatusChanged(context, this, entry.asset, entry.buildState());
    }
  }

  /**
   * An id unknown here is looked up in the parent; if no runtime knows it, the listener is never
   * called.
   */
  @Override
  public void listParentAssets(AssetContext context, Asset<?> child, int id, AssetRuntimeState.Listener listener) {
    InstanceEntry<?> instanceEntry = getInstanceEntry(child, id);
    if (instanceEntry == null) {
      if (parent != null) {
        parent.listParentAssets(context, child, id, listener);
      }
      return;
    }
    instanceEntry.listParents(context, listener);
  }

  /**
   * Children are the parameters this instance checked out while opening, closing or handling an
   * error, and each child's state is read from the child's own runtime.
   */
  @Override
  public void listChildAssets(AssetContext context, Asset<?> child, int id, AssetRuntimeState.Listener listener) {
    InstanceEntry<?> instanceEntry = getInstanceEntry(child, id);

    if (instanceEntry == null) {
      if (parent != null) {
        parent.listChildAssets(context, child, id, listener);
      }
      return;
    }

    instanceEntry.listChildren(context, listener);
  }

  /**
   * The id is the InstanceEntry's identity hash; the first instance in list order with that id
   * wins.
   */
  private InstanceEntry<?> getInstanceEntry(Asset<?> asset, int id) {
    RuntimeEntry<?> entry;

    synchronized (assetToEntry) {
      entry = assetToEntry.get(asset);
    }

    return entry != null ? entry.getInstanceEntry(id) : null;
  }

  /**
   * Matches the instance object by reference, not by equals.
   */
  private InstanceEntry<?> getInstanceEntry(Asset<?> asset, Object instance) {
    RuntimeEntry<Object> entry;

    synchronized (assetToEntry) {
      entry = (RuntimeEntry<Object>) assetToEntry.get(asset);
    }

    return entry != null ? entry.getInstanceEntry(instance) : null;
  }

  /**
   * Walks up the chain and returns null when no runtime holds an instance with that id.
   */
  @Override
  public AssetState getAssetState(AssetContext context, Asset<?> asset, int id) {
    InstanceEntry<?> instanceEntry = getInstanceEntry(asset, id);
    if (instanceEntry != null) {
      return instanceEntry.buildState();
    }

    if (parent != null) {
      return parent.getAssetState(context, asset, id);
    }

    return null;
  }

  /**
   * Same walk as the id-based lookup, but matches by the instance object.
   */
  public AssetState getAssetState(Asset<?> asset, Object instance) {
    InstanceEntry<?> instanceEntry = getInstanceEntry(asset, instance);
    if (instanceEntry != null) {
      return instanceEntry.buildState();
    }

    if (parent != null) {
      return parent.getAssetState(asset, instance);
    }

    return null;
  }

  // .........................................................................Event
  // and
  // Timeout
  // Thread
  // Management..........................................................................

  static boolean idleTimeoutEnabled        = true;
  /**
   * When set, zero-delay tasks (the first error-handler run and the auto-close after an error) run
   * synchronously on the caller's thread and return a null future.
   */
  static boolean runNoDelayTimeoutsImmediately = false;

  /**
   * 60000 ms, that is 60 seconds: the longest time waitForStableStatus waits, and the per-round
   * bound flushEvents waits for the executor.
   */
  private static final int STABLE_TIMEOUT = 60000;

  /**
   * Shared by every runtime in the JVM and guarded by the class lock. It is null until first use
   * and again after each flush.
   */
  private static ScheduledExecutorService eventThread;

  /**
   * Detaches and shuts down the shared executor, then waits up to 60 seconds for it. A task that
   * runs during the flush finds its cached executor shut down and creates a new one, so the loop
   * repeats until no executor was created since the last round.
   */
  static void flushEvents() throws InterruptedException {
    while (true) {
      ScheduledExecutorService flushEventThread;

      synchronized (LocalAssetRuntime.class) {
        flushEventThread = eventThread;
        eventThread = null;
      }

      if (flushEventThread == null) {
        return;
      }

      flushEventThread.shutdown();
      flushEventThread.awaitTermination(STABLE_TIMEOUT, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Timeouts and retries share the event executor, so flushing events flushes them too.
   */
  static void flushTimeouts() throws InterruptedException {
    // Just flush events...
    flushEvents();
  }

  private static void runOnEventThread(Runnable runnable) {
    getEventThread().execute(runnable);
  }

  /**
   * The delay is in milliseconds. A zero delay runs inline only when runNoDelayTimeoutsImmediately
   * is set, and callers storing the returned future then get null.
   */
  private static ScheduledFuture<?> runOnTimeoutThread(Runnable runnable, long delay) {
    if (runNoDelayTimeoutsImmediately && delay == 0) {
      runnable.run();
      return null;
    }
    return getEventThread().schedule(runnable, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Lets each thread skip the class lock after its first lookup; a cached executor that has since
   * been shut down is discarded below.
   */
  private static final ThreadLocal<ScheduledExecutorService> eventThreadCache = new ThreadLocal<>();

  private static ScheduledExecutorService getEventThread() {
    ScheduledExecutorService eventThreadRef = eventThreadCache.get();

    if (eventThreadRef != null && eventThreadRef.isShutdown()) {
      eventThreadRef = null;
    }

    if (eventThreadRef == null) {
      synchronized (LocalAssetRuntime.class) {
        if (eventThread == null) {
          // One daemon thread, so all event, timeout and retry tasks run one at a time in
          // scheduled order, and the thread never keeps the JVM alive.
          eventThread = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
              Thread thread = new Thread(r, "LocalAssetRuntime event thread");
              thread.setDaemon(true);
              return thread;
            }
          });
        }
        eventThreadRef = eventThread;
        // Cache the executor for this thread
        eventThreadCache.set(eventThreadRef);
      }
    }

    return eventThreadRef;
  }

  // ...................................................................Parallel
  // Open/Close
  // Management.........................................................................

  private static final ThreadLocal<List<LocalAssetRuntime.InstanceEntry<?>>> openCloseStackTl = new ThreadLocal<List<InstanceEntry<?>>>() {
    // Per-thread stack of the InstanceEntry objects currently opening, closing or handling an
    // error on this thread, with the newest at index 0. checkOut reads index 0 as the parent of
    // whatever gets checked out, which is how nested opens become parameters that close with their
    // parent.
    @Override
    protected List<InstanceEntry<?>> initialValue() {
      return new LinkedList<>();
    }
  };

  /**
   * Transient statuses held while one thread is working on the instance. Other threads block in
   * waitForStableStatus until the status leaves this set.
   */
  private static boolean isUnstable(AssetStatus status) {
    return status == AssetStatus.OPENING 
        || status == AssetStatus.INACTIVATING 
        || status == AssetStatus.CLOSING
        || status == AssetStatus.ERROR_HANDLING;
  }

  private RuntimePolicy getRuntimePolicy(RuntimeAsset<?> asset) {
    RuntimePolicy runtimePolicy = asset.getRuntimePolicy();
    return runtimePolicy != null ? runtimePolicy : policy;
  }

  /**
   * SUCCESS hands over the instance. CLOSED means the entry is closed or errored and gets
   * unlinked. REJECTED means it is alive but unusable for this caller right now, so it is passed
   * to the next waiting thread.
   */
  enum CheckOutResult {
    SUCCESS, CLOSED, REJECTED
  }

  // ......................................................................................................................................
  // Container of asset entries
  // ......................................................................................................................................

  private class RuntimeEntry<C> {
    /**
     * All instances of this asset in this runtime, never more than maxInstances. Guarded by the
     * RuntimeEntry's monitor, as are waitingThreads, used and dead.
     */
    private List<InstanceEntry<C>>                     instances      = new LinkedList<>();

    private final RuntimeAsset<C> asset;

    private final int                                         maxInstances;

    /**
     * One queue per thread currently inside checkOut, in arrival order. Checked-in instances and
     * slot-freed signals go to the first queue, and an instance a thread rejects moves to the
     * queue after its own.
     */
    private final List<BlockingQueue<InstanceEntry<C>>> waitingThreads = new LinkedList<>();

    /**
     * Set on the first checkout. An entry that was never used cannot be dead, so a freshly created
     * entry survives until its creator checks out.
     */
    private boolean                                           used;

    private boolean                                           dead;

    private RuntimeEntry(AssetContext context, RuntimeAsset<C> asset) {
      this.asset = asset;
      int mi = getRuntimePolicy(asset).getMaximumInstances(context, asset, scope);
      maxInstances = mi == 0 ? Integer.MAX_VALUE : mi;
    }

    /**
     * Once used, an entry with no instances and no waiting threads becomes dead for good, and
     * checkOut on it returns null from then on.
     */
    public synchronized boolean isDead() {
      if (used && !dead && isEmpty()) {
        dead = true;
      }
      return dead;
    }

    /**
     * Each thread gets a private queue seeded with the current instances and tries them in order.
     * A thread that finds nothing usable creates a new instance if below the maximum, and
     * otherwise blocks. Example with maximum 1: thread A creates E and checks it out; thread B
     * tries E and gets REJECTED, finds the entry full and blocks; when A checks E in, A's queue is
     * already gone, so E lands in B's queue, now the first one.
     */
    public C checkOut(AssetContext context, ProgressCallback progress) throws LisaException {

      BlockingQueue<InstanceEntry<C>> queue = new LinkedBlockingQueue<>();
      int initialEntries;

      boolean wait = false;
      boolean interrupted = false;

      synchronized (this) {
        if (dead)
          return null;
        used = true;
        // initialEntries records how many of these snapshot entries are still unconsumed, so the
        // finally block can discard the rest instead of passing them on.
        queue.addAll(instances);
        initialEntries = queue.size();
        waitingThreads.add(queue);
      }

      try {
        while (true) {
          InstanceEntry<C> instance;
          // Non-blocking until the entry is full; after that, the thread waits for a check-in, a
          // rejected handoff or a NULL_INSTANCE signal.
          if (!wait) {
            instance = queue.poll();
          }
          else {
            try {
              instance = queue.take();
            }
            catch (InterruptedException e) {
              // An interrupt does not abort the wait; it is remembered and the interrupt flag is
              // restored on exit.
              interrupted = true;
              continue;
            }
          }

          synchronized (this) {
            // NULL_INSTANCE is a signal placed when an instance was removed and a slot freed; like
            // an empty queue, it means try to create.
            if (instance == null || instance == NULL_INSTANCE) {
              if (instances.size() < maxInstances) {
                instance = new InstanceEntry<>(LocalAssetRuntime.this, asset);

                instances.add(instance);

                // Hand the new instance to the first empty waiting queue,
                // or to the first queue if none is empty
                boolean added = false;
                // The new instance may go to another thread's empty queue, not this one's. This
                // thread then loops, and if the entry is now full it switches to waiting.
                for (BlockingQueue<InstanceEntry<C>> next : waitingThreads) {
                  if (next.size() == 0) {
                    next.add(instance);
                    added = true;
                    break;
                  }
                }

                if (!added) {
                  waitingThreads.get(0).add(instance);
                }
              }
              else if (!wait) {
                if (progress != null) {
                  progress.setIndeterminate();
                  progress.setStatus("Waiting for a free instance of " + AssetUtils.getAssetName(context, asset));
                }
                wait = true;
              }
              continue;
            }
            else if (initialEntries > 0) {
              initialEntries--;
            }
          }

          // Starts as CLOSED so that an exception from instance.checkOut unlinks that instance,
          // signalling the next waiter, before the exception propagates.
          CheckOutResult result = CheckOutResult.CLOSED;
          try {
            result = instance.checkOut(context, progress);
            if (result == CheckOutResult.SUCCESS) {
              // Success, yay!
              return instance.getInstance();
            }
          }
          finally {
            if (result == CheckOutResult.CLOSED) {
              removeEntry(instance);
            }
            else {
              // A rejected instance moves to the queue registered right after this one. If this
              // queue is last, it is simply not passed on, because it is still in the instances
              // list.
              synchronized (this) {
                // We'll move it onto the
                // next queue
                Iterator<BlockingQueue<InstanceEntry<C>>> iter = waitingThreads.iterator();
                while (iter.hasNext()) {
                  BlockingQueue<InstanceEntry<C>> next = iter.next();
                  if (next == queue) {
                    if (iter.hasNext()) {
                      iter.next().add(instance);
                    }
                    break;
                  }
                }
              }
            }
          }

          // After the first attempt, progress switches to indeterminate.
          progress = ProgressUtils.wrapIndeterminate(progress);
        }
      }
      finally {
        boolean dead;
        synchronized (this) {
          // Drops snapshot entries never taken so they are not handed to the next thread as if
          // they had been checked in.
          while (initialEntries > 0) {
            queue.poll();
            initialEntries--;
          }

          boolean foundNext = false;

          // We need to move it onto the
          // next queue
          Iterator<BlockingQueue<InstanceEntry<C>>> iter = waitingThreads.iterator();
          while (iter.hasNext()) {
            BlockingQueue<InstanceEntry<C>> next = iter.next();
            if (next == queue) {
              iter.remove();
              if (iter.hasNext()) {
                foundNext = true;
                queue.drainTo(iter.next());
              }
              break;
            }
          }

          // When no thread is next, leftovers are checked with closeIfIdle at time 0. That removes
          // only instances already CLOSED, ERROR or never opened, or ones that fail the open check
          // when alwaysCheckOpen is set.
          if (!foundNext) {
            if (!queue.isEmpty()) {
              InstanceEntry<C> instance;

              while ((instance = queue.poll()) != null) {
                if (instance.closeIfIdle(0, null)) {
                  removeEntry(instance);
                }
              }
            }
          }

          dead = isDead();
        }

        // The map is unmapped outside this monitor because doOpenAsset takes the map lock and then
        // this monitor through isDead, so taking them in the other order could block both threads.
        if (dead) {
          LocalAssetRuntime.this.removeEntry(this);
        }

        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }

    /**
     * Returns false when the instance is not one of this entry's, so LocalAssetRuntime.onError
     * tries the parent.
     */
    public boolean onError(C instance, LisaException error, @Nullable ProgressCallback progress) {
      InstanceEntry<C> instanceEntry = getInstanceEntry(instance);
      if (instanceEntry == null) {
        return false;
      }

      instanceEntry.sendError(error, progress);
      return true;
    }

    /**
     * Returns null when the instance is not one of this entry's. A still-open result hands the
     * entry to the first waiting thread; a CLOSED or ERROR result unlinks it, and the map is
     * updated outside this monitor.
     */
    public AssetStatus checkIn(C instance, LisaException error, ProgressCallback progress) {
      InstanceEntry<C> instanceEntry = getInstanceEntry(instance);
      if (instanceEntry == null) {
        return null;
      }

      AssetStatus status = instanceEntry.checkIn(instance, error, progress);
      boolean dead = false;
      synchronized (this) {
        if (status != AssetStatus.CLOSED && status != AssetStatus.ERROR) {
          if (!waitingThreads.isEmpty()) {
            waitingThreads.get(0).add(instanceEntry);
          }
        }
        else {
          dead = removeEntry(instanceEntry);
        }
      }

      if (dead) {
        LocalAssetRuntime.this.removeEntry(this);
      }

      return status;
    }

    private synchronized InstanceEntry<C> getInstanceEntry(C instance) {
      for (InstanceEntry<C> entry : instances) {
        if (entry.getInstance() == instance) {
          return entry;
        }
      }
      return null;
    }

    private synchronized InstanceEntry<C> getInstanceEntry(int id) {
      for (InstanceEntry<C> entry : instances) {
        if (entry.getId() == id) {
          return entry;
        }
      }
      return null;
    }

    /**
     * Waiting threads keep an entry alive even when it has no instances, since they will create
     * one.
     */
    public synchronized boolean isEmpty() {
      return instances.isEmpty() && waitingThreads.isEmpty();
    }

    public synchronized List<InstanceEntry<?>> addInstancesTo(List<InstanceEntry<?>> list) {
      list.addAll(instances);
      return list;
    }

    /**
     * Freeing a slot wakes the first waiting thread with NULL_INSTANCE so it can create a
     * replacement. Returns whether the entry is now dead.
     */
    public synchronized boolean removeEntry(InstanceEntry<?> entry) {
      if (instances.remove(entry)) {
        if (!waitingThreads.isEmpty()) {
          waitingThreads.get(0).add(NULL_INSTANCE);
        }
      }

      return isDead();
    }

    private void removeEntryAndCheckDead(InstanceEntry<?> entry) {
      if (removeEntry(entry)) {
        LocalAssetRuntime.this.removeEntry(this);
      }
    }

    /**
     * Walks a snapshot newest instance first. With force, every instance is closed and unlinked;
     * otherwise only those closeIfIdle accepts for currentTime.
     */
    public int closeAll(long currentTime, boolean force, ProgressCallback progress) {
      List<InstanceEntry<?>> entries = addInstancesTo(new LinkedList<>());

      int total = 0;
      ListIterator<InstanceEntry<?>> iter = entries.listIterator(entries.size());
      while (iter.hasPrevious()) {
        InstanceEntry<?> entry = iter.previous();
        if (force) {
          entry.forceClose(progress);
        }

        if (force || entry.closeIfIdle(currentTime, progress)) {
          total++;
          removeEntryAndCheckDead(entry);
        }
      }

      return total;
    }

    /**
     * Prunes instances that closeIfInvalid closes or finds already closed before reporting, so the
     * list holds states of live instances only.
     */
    public List<AssetState> getAssetState() {
      List<InstanceEntry<?>> entries = addInstancesTo(new LinkedList<>());
      if (entries.isEmpty()) {
        return Collections.emptyList();
      }

      ArrayList<AssetState> list = new ArrayList<>(entries.size());
      for (InstanceEntry<?> entry : entries) {
        if (entry.closeIfInvalid(null)) {
          removeEntryAndCheckDead(entry);
        }
        else {
          list.add(entry.buildState());
        }
      }

      return list;
    }

    /**
     * An unknown id is ignored. Unlinking runs in finally, so the instance leaves the pool even
     * when closing it throws.
     */
    public void forceCloseAsset(AssetContext context, Asset<? extends C> asset, int id, ProgressCallback progress) {
      InstanceEntry<C>  instanceEntry  = getInstanceEntry(id);
      if (instanceEntry == null)
        return;
      if(logger.isDebugEnabled())
        logger.debug("Force closing: " + AssetUtils.getAssetName(context, asset));
      try {
        instanceEntry.forceClose(progress);
      }
      finally {
        removeEntryAndCheckDead(instanceEntry);
      }
    }

    @Override
    public String toString() {
      synchronized (this) {
        return instances.toString();
      }
    }
  }

  // .................................................................Asset
  // Instance Management.........................................................................

  private final InstanceEntry NULL_INSTANCE = new InstanceEntry(this);

  /**
   * One pooled instance of an asset: the live object, its status, checkout count, idle deadline,
   * pending timeout and retry tasks, plus counted links to parents and parameters. Fields are
   * guarded by this entry's monitor. Long calls into the asset run outside it, while an unstable
   * status makes other threads wait.
   */
  private static class InstanceEntry<C> implements RuntimePolicy.AssetNode {
    /**
     * Recorded at construction and refreshed by checkAssetHashCode after opening, checking and
     * closing.
     */
    int                originalHashCode;

    private final LocalAssetRuntime    runtime;

    private final RuntimeAsset<C>      asset;

    private final RuntimePolicy        policy;

    private C                 instance;

    private AssetContext              context;

    /**
     * activeCount is the number of current checkouts. maxActiveCount is its peak since the last
     * reset, and the policy receives that peak when computing the idle time.
     */
    private int                       activeCount;

    private int                       maxActiveCount;

    private long                      firstAccessed;

    private long                      lastAccessed;

    private long                      closed;

    /**
     * Starts at -1. A negative value from the asset's policy means it has no opinion, and the
     * runtime's policy is then asked.
     */
    private long                      maxIdleTime          = -1;

    /**
     * Absolute time at which an idle instance may close, or 0 while checked out or with no
     * deadline.
     */
    private long                      idleTimeoutTime;

    private ScheduledFuture<?>             timeoutFuture;

    private ScheduledFuture<?>             retryFuture;

    /**
     * Instances this entry checked out while on top of the open/close stack, each with a count and
     * the instance it handed over; closeParameters checks them all back in.
     */
    private final Map<InstanceEntry<?>, ParameterEntry> parameters           = new LinkedHashMap<>();

    /**
     * Parents that checked this entry out, mapped to how many times. rollbackNonParentCheckouts
     * treats checkouts beyond this total as unowned.
     */
    private final Map<InstanceEntry<?>, Integer>        parents              = new LinkedHashMap<>(1);

    private AssetStatus       status;

    /**
     * The thread that set the current unstable status. waitForStableStatus lets it through, since
     * only it can end that status and waiting would just time out.
     */
    private Thread                    unstableStatusThread;

    /**
     * Once set, further errors are ignored and checkOut rejects the instance. Only runErrorHandler
     * clears it.
     */
    private LisaException             error;

    /**
     * The policy is resolved once here, from the asset or else from the runtime.
     */
    private InstanceEntry(LocalAssetRuntime runtime, RuntimeAsset<C> asset) {
      this.runtime = runtime;
      this.asset = asset;
      originalHashCode = asset.hashCode();
      this.policy = runtime.getRuntimePolicy(asset);
    }

    /**
     * Used only for the NULL_INSTANCE signal: it has no asset, policy or instance and is never
     * checked out.
     */
    private InstanceEntry(LocalAssetRuntime runtime) {
      this.runtime = runtime;
      this.asset = null;
      this.originalHashCode = 0;
      this.policy = null;
    }

    /**
     * Waits at most 60 seconds, woken by setStatus, and then returns whatever status holds, even
     * an unstable one. Callers must test the result again; an interrupt ends the wait early and
     * restores the flag.
     */
    private synchronized AssetStatus waitForStableStatus() {
      try {
        long end = runtime.getCurrentTime() + STABLE_TIMEOUT;
        while (isUnstable(status)) {
          if (Thread.currentThread() == unstableStatusThread) {
            return status;
          }

          long now = runtime.getCurrentTime();
          if (now >= end) {
            break;
          }

          wait(end - now);
        }
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }

      return status;
    }

    /**
     * Each change builds its state snapshot under the lock and publishes it through the event
     * thread, so listeners see changes in order without holding the lock. Entering CLOSED stamps
     * the closed time, and reaching a stable status wakes every waiter.
     */
    private synchronized void setStatus(final AssetStatus status) {
      if (status != this.status) {
        this.status = status;

        if (status == AssetStatus.CLOSED) {
          closed = runtime.getCurrentTime();
        }

        if (isUnstable(status)) {
          unstableStatusThread = Thread.currentThread();
        }
        else {
          unstableStatusThread = null;
        }

        final AssetStateImpl state = buildState();
        runOnEventThread(new Runnable() {
          @Override
          public void run() {
            try {
              runtime.assetStatusChanged(null, runtime, asset, state);
            }
            catch (Exception ex) {
              logger.error("Error processing status event: " + ex.getMessage(), ex);
            }
          }

          @Override
          public String toString() {
            return "Status Event for " + AssetUtils.getAssetName(asset) + ": " + state.toString();
          }
        });

        // If we are now stable, notify any threads waiting
        if (!isUnstable(status)) {
          notifyAll();
        }
      }
    }

    // ..........................................................................Error
    // Management..........................................................................

    protected void sendError(LisaException e, @Nullable ProgressCallback progress) {
      // The public error path: this asset is the source, an error handler may run, and an idle
      // instance is closed automatically.
      sendError(e, asset, false, true, true, progress);
    }

    /**
     * Same as the above, but the caller chooses whether the error handler runs and whether an idle
     * instance is closed.
     */
    private void sendError(LisaException e, boolean runErrorHandler, boolean autoClose, @Nullable ProgressCallback progress) {
      sendError(e, asset, false, runErrorHandler, autoClose, progress);
    }

    /**
     * The first recorded error wins, and later calls return at once. When the asset can handle the
     * error, a handler task is scheduled and nothing is recorded. Otherwise the error is recorded,
     * published, and passed outside the lock to parents with sourceIsParent false and to
     * parameters with sourceIsParent true. An error that hits itself again returns at the
     * recorded-error check, which stops cycles.
     */
    private void sendError(LisaException e, Asset<?> source, boolean sourceIsParent, boolean runErrorHandler, boolean autoclose, @Nullable ProgressCallback progress) {
      List<InstanceEntry<?>> parents;
      List<InstanceEntry<?>> parameters;
      synchronized (this) {
        if (error != null) {
          return;
        }

        if (runErrorHandler && asset instanceof ErrorHandlingRuntimeAsset<?> && ((ErrorHandlingRuntimeAsset<C>) asset).canHandleError(instance, e, source, sourceIsParent)) {
          // A handler already running or waiting to retry is not started a second time; the new
          // error is dropped.
          if (status != AssetStatus.ERROR_HANDLING && status != AssetStatus.ERROR_WAITING) {
            ProgressCallback justStatusProgress = ProgressUtils.wrapJustStatus(progress);
            RetryPolicy retryPolicy = ((ErrorHandlingRuntimeAsset<?>) asset).getRetryPolicy();
            // Each handling episode works on a deep clone, not on the asset's own policy object.
            if (retryPolicy != null)
              retryPolicy = (RetryPolicy) retryPolicy.deepClone();
            long retryStartTime = System.currentTimeMillis();
            retryFuture = runOnTimeoutThread(new ErrorHandlerTask(e, source, sourceIsParent, retryPolicy, 0, retryStartTime, justStatusProgress), 0);
          }
          return;
        }

        error = e;

        AssetStateImpl state = buildState();
        runOnEventThread(new Runnable() {
          @Override
          public void run() {
            try {
              runtime.assetError(null, runtime, asset, state, e);
            }
            catch (Exception ex) {
              logger.error("Error processing status event: " + ex.getMessage(), ex);
            }
          }

          @Override
          public String toString() {
            return "Error Event for " + AssetUtils.getAssetName(asset) + ": " + state.toString();
          }
        });

        // If we have no active connections, close it
        if (activeCount == 0) {
          if (autoclose) {
            Runnable runnable = new Runnable() {
              @Override
              public void run() {
                if (closeIfIdle(Long.MAX_VALUE, null)) {
                  runtime.removeEntry(InstanceEntry.this);
                }
              }

              @Override
              public String toString() {
                return "Close for " + AssetUtils.getAssetName(asset);
              }
            };
            runOnTimeoutThread(runnable, 0);
          }
        }

        parents = getParents();
        parameters = getParameters();
      }

      if (!parents.isEmpty()) {
        for (InstanceEntry<?> parent : parents) {
          parent.sendError(e, source, false, true, true, progress);
        }
      }

      if (!parameters.isEmpty()) {
        for (InstanceEntry<?> parameter : parameters) {
          parameter.sendError(e, source, true, true, true, progress);
        }
      }
    }

    private synchronized boolean hasError() {
      return error != null;
    }

    /**
     * Snapshot taken under the lock so its fields match one moment in time; listeners and
     * AssetState callers only ever see copies.
     */
    private synchronized AssetStateImpl buildState() {
      AssetStateImpl state = new AssetStateImpl(getId(), runtime, asset);
      state.status = status;
      state.referenceCount = activeCount;
      state.firstAccessed = firstAccessed;
      state.lastAccessed = lastAccessed;
      state.idleTimeout = idleTimeoutTime;
      state.closedTime = closed;
      return state;
    }

    // ..........................................................................Check
    // Out / In Management..........................................................................

    @Override
    public int getId() {
      return System.identityHashCode(this);
    }

    @Override
    public RuntimeScope getRuntimeScope() {
      return runtime.getRuntimeScope();
    }

    /**
     * Calls isInstanceOpen outside the lock with values copied under it. A false result becomes a
     * LisaException, any other LisaException is wrapped as transient, and a TransientLisaException
     * passes through. A hash-check failure is reported only when nothing was thrown first.
     */
    private void checkOpen(ProgressCallback progress) throws LisaException {
      LisaException error = null;
      RuntimeAsset<C> asset;
      AssetContext context;
      C instance;
      synchronized (this) {
        asset = this.asset;
        context = this.context;
        instance = this.instance;
      }
      try {
        try {
          if (!asset.isInstanceOpen(context, instance, progress)) {
            error = new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.0", new String[] { AssetUtils.getAssetName(this.context, this.asset) }), null);
          }
        }
        catch (TransientLisaException ex) {
          error = ex;
        }
        catch (LisaException ex) {
          error = new TransientLisaException(ex.getMessage(), ex);
        }
      }
      finally {
        try {
          checkAssetHashCode();
        }
        catch (LisaException ex) {
          // Only set error if it hasn't been set already, this way isInstanceOpen
          // exceptions won't get clobbered.
          if (error == null) {
            error = ex;
          }
        }
      }

      if (error != null) {
        throw error;
      }
    }

    private synchronized void checkAssetHashCode() throws LisaException {
      int hashCode = asset.hashCode();
      if (originalHashCode != hashCode) {
        // Track the changed hash code
        originalHashCode = hashCode;
      }
    }

    /**
     * Waits for a stable status, rejects closed, errored or retry-waiting entries, and asks the
     * policy whether an already checked-out instance can be shared. It then opens or checks the
     * instance outside the lock. activeCount rises only in finally, after success, so a check-in
     * racing with OPENING sees the old count.
     */
    public CheckOutResult checkOut(AssetContext context, ProgressCallback progress) throws LisaException {
      InstanceEntry<?> parent = null;
      ParameterEntry parentParameterEntry = null;

      synchronized (this) {
        waitForStableStatus();

        if (this.status == AssetStatus.CLOSED || this.status == AssetStatus.ERROR) {
          return CheckOutResult.CLOSED;
        }

        if (isUnstable(this.status)) {
          return CheckOutResult.REJECTED;
        }

        if (this.error != null) {
          return CheckOutResult.REJECTED;
        }

        if (this.status == AssetStatus.ERROR_WAITING) {
          return CheckOutResult.REJECTED;
        }

        List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
        // Whatever instance this thread is opening, closing or error-handling becomes the parent
        // of this checkout.
        parent = openCloseStack.isEmpty() ? null : openCloseStack.get(0);

        // A parent already linked to this entry may check it out again without asking the policy.
        if (activeCount > 0) {
          boolean repeat = false;
          // check in parent list
          for (InstanceEntry<?> entry : getParents()) {
            if (entry == parent) {
              repeat = true;
              break;
            }
          }

          if (!repeat && !policy.canReuseInstance(context, asset, runtime.getRuntimeScope(), instance, activeCount, this, parent)) {
            // Can't reuse the instance
            return CheckOutResult.REJECTED;
          }
        }

        setStatus(AssetStatus.OPENING);
      }

      // Links are added before opening and removed in finally unless the checkout ends ACTIVE with
      // the count raised.
      if (parent != null) {
        addParent(parent);
        parentParameterEntry = parent.addParameter(this);
      }

      // Starts as ERROR so any exception leaves the entry in ERROR status.
      AssetStatus newStatus = AssetStatus.ERROR;
      boolean increment = false;
      try {
        boolean close = false;
        boolean open = false;
        boolean error = false;

        // Check an existing instance if needed, or open one if there is none
        C instance;
        boolean isActive;
        synchronized (this) {
          instance = this.instance;
          isActive = activeCount > 0;
        }

        // Checked only on the first checkout of an existing instance, or on every checkout with
        // alwaysCheckOpen.
        if (instance != null && (!isActive || runtime.isAlwaysCheckOpen())) {
          // This is either the first time, or we are going to check
          // if it's still open
          try {
            checkOpen(ProgressUtils.wrap(progress, 0, .1));
          }
          catch (LisaException ex) {
            // Since there was an error, we should close or rollback when we're
            // done with the check out
            sendError(ex, progress);
            // A failed check closes the instance only when nobody else has it checked out;
            // otherwise this caller is rejected and the instance stays ACTIVE for its current
            // users.
            close = !isActive;
            error = true;
          }
        }
        else if (instance == null) {
          resetInstanceState();

          // We definitely need to open it
          open = true;
        }

        if (close) {
          newStatus = close(true, ProgressUtils.wrap(progress, .1, .2));
          return CheckOutResult.CLOSED;
        }
        else if (error) {
          newStatus = AssetStatus.ACTIVE;
          return CheckOutResult.REJECTED;
        }

        if (open) {
          // The instance is created outside the lock; other threads see OPENING and wait.
          instance = open(context, progress);
        }

        synchronized (this) {
          if (open) {
            // Now we have an instance
            this.instance = instance;
            this.context = context;
          }

          increment = true;

          if (activeCount + 1 > maxActiveCount) {
            maxActiveCount = activeCount + 1;
          }

          lastAccessed = runtime.getCurrentTime();
          if (firstAccessed == 0) {
            firstAccessed = lastAccessed;
          }

          // Let's cancel our timeout job
          idleTimeoutTime = 0;
          // An instance being checked out must not time out, so both the deadline and the task go.
          cancelTimeout();
        }

        // Gives the parent the actual instance, so closeParameters can check this one back in.
        if (parentParameterEntry != null) {
          parentParameterEntry.setParameterInstance(instance);
        }
        synchronized (this) {
          // Let's re-test our max idle time
          maxIdleTime = policy.getMaxIdleTime(context, asset, runtime.scope, instance, this, maxActiveCount, maxIdleTime);
          if (maxIdleTime < 0) {
            maxIdleTime = runtime.policy.getMaxIdleTime(context, asset, runtime.scope, instance, this, maxActiveCount, maxIdleTime);
          }
          newStatus = AssetStatus.ACTIVE;
          return CheckOutResult.SUCCESS;
        }
      }
      finally {
        try {
          // If the check out didn't succeed, then we need to remove the parents
          if (newStatus != AssetStatus.ACTIVE || !increment) {
            if (parent != null) {
              parent.removeParameter(this);
              removeParent(parent);
            }
          }
        }
        finally {
          synchronized (this) {
            // The count and the final status change together under the lock, so waiters woken by
            // setStatus see the new count.
            if (increment) {
              activeCount++;
            }
            setStatus(newStatus);
          }
        }
      }
    }

    protected synchronized C getInstance() {
      return instance;
    }

    /**
     * Returns null for an instance that is not this entry's, or the status the instance ends in. A
     * check-in while another thread is opening or checking in is handled inline without waiting. A
     * normal check-in decrements the count and either keeps the instance ACTIVE, schedules its
     * idle timeout, or closes it.
     */
    public AssetStatus checkIn(C instance, @Nullable LisaException error, ProgressCallback progress) {
      try {
        synchronized (this) {
          if (instance != this.instance) {
            // Not our instance
            return null;
          }

          waitForStableStatus();

          if (this.status == AssetStatus.CLOSED || this.status == AssetStatus.ERROR) {
            return this.status;
          }

          if (isUnstable(this.status)) {
            switch (this.status) {
            // The status is left OPENING so the thread still opening keeps ownership and sets the
            // final status itself, while listeners see one complete checkout and check-in cycle.
            case OPENING:
              // Checked in while another checkout is still opening it
              if (activeCount == 0) {
                throw new IllegalStateException("Asset checked in while it was still opening", null);
              }
              activeCount--;

              setStatus(AssetStatus.ACTIVE);
              setStatus(AssetStatus.INACTIVATING);
              setStatus(AssetStatus.ACTIVE);
              setStatus(AssetStatus.INACTIVATING);

              // We've got one less parent, indicate that
              removeParentLink();

              AssetStatus returnStatusOpening = activeCount == 0 ? AssetStatus.OPEN : AssetStatus.ACTIVE;

              setStatus(returnStatusOpening);
              // Send OPENING so that we just pretend we had an OPENING ->
              // ACTIVE/OPEN and INACTIVATING -> ACTIVE/OPEN
              setStatus(AssetStatus.OPENING);
              return returnStatusOpening;
            case CLOSING:
              // The instance was closed while we had it!?!
              throw new IllegalStateException("Asset checked in while it was already closing", null);
            // Like the OPENING case, but the status is left INACTIVATING for the thread already
            // checking in.
            case INACTIVATING:
              // Checked in while another check in is in progress
              if (activeCount == 0) {
                throw new IllegalStateException("Asset checked in too many times", null);
              }
              activeCount--;

              setStatus(AssetStatus.ACTIVE);
              setStatus(AssetStatus.INACTIVATING);

              // We've got one less parent, indicate that
              removeParentLink();

              AssetStatus returnStatusInactivating = activeCount == 0 ? AssetStatus.OPEN : AssetStatus.ACTIVE;

              setStatus(returnStatusInactivating);
              // Send OPENING so that we just pretend we had an OPENING ->
              // ACTIVE/OPEN and INACTIVATING -> ACTIVE/OPEN
              setStatus(AssetStatus.OPENING);
              setStatus(AssetStatus.ACTIVE);
              setStatus(AssetStatus.INACTIVATING);

              return returnStatusInactivating;
            }
          }

          setStatus(AssetStatus.INACTIVATING);

          activeCount--;
        }
      }
      finally {
        // An error passed with the check-in is recorded without running the handler or
        // auto-closing; the loop below decides whether to close.
        if (error != null) {
          sendError(error, false, false, progress);
        }
      }

      AssetStatus newStatus = AssetStatus.ERROR;
      try {
        boolean close;

        while (true) {
          newStatus = AssetStatus.ERROR;

          int prevActiveCount;
          boolean isActive;
          synchronized (this) {
            prevActiveCount = activeCount;

            if (activeCount > 0) {
              isActive = true;

              // A pending retry keeps a still-used instance in ERROR_WAITING instead of ACTIVE.
              newStatus = retryFuture != null ? AssetStatus.ERROR_WAITING : AssetStatus.ACTIVE;
              close = false;
            }
            else if (hasError() || retryFuture != null) {
              isActive = false;
              close = true;
              newStatus = AssetStatus.ERROR;
            }
            else {
              isActive = false;

              activeCount = 0;

              long currentTime = runtime.getCurrentTime();

              maxIdleTime = policy.getMaxIdleTime(context, asset, runtime.scope, instance, null, maxActiveCount, maxIdleTime);
              if (maxIdleTime == -1) {
                maxIdleTime = runtime.policy.getMaxIdleTime(context, asset, runtime.scope, instance, null, maxActiveCount, maxIdleTime);
              }

              // Example: with maxIdleTime 30000 at time 1000, the idle deadline becomes 31000 and
              // a TimeoutTask runs 30 seconds later. Zero or a negative value closes the instance
              // at once.
              if (maxIdleTime <= 0) {
                close = true;
                newStatus = AssetStatus.CLOSED;
              }
              else {
                if (retryFuture != null) {
                  close = true;
                  newStatus = AssetStatus.CLOSED;
                  cancelRetry();
                }
                else {
                  close = false;

                  scheduleForTimeout(currentTime, maxIdleTime);
                }
              }
            }
          }

          // Only if active and always check open or inactive do we need to
          // check open (other than when there's an error)
          if ((!isActive || runtime.isAlwaysCheckOpen()) && !close) {
            // We need to check open
            try {
              checkOpen(ProgressUtils.wrap(progress, 0, .5));
            }
            catch (LisaException ex) {
              // Since there was an error, we should close or rollback when we're
              // done with the check out
              sendError(ex, progress);
              // If we're inactive, close it if there's an error
              if (!isActive) {
                close = true;
                newStatus = AssetStatus.ERROR;
              }
            }

            synchronized (this) {
              // The open check ran outside the lock; if another checkout or check-in changed the
              // count meanwhile, the decision is made again.
              if (activeCount != prevActiveCount) {
                // Something changed our active count, restart
                continue;
              }
            }
          }

          break;
        } // while(true)

        // OPEN and then CLOSING are published first, so listeners see the instance go idle before
        // it closes.
        if (close) {
          synchronized (this) {
            setStatus(AssetStatus.OPEN);
            setStatus(AssetStatus.CLOSING);
          }
          newStatus = close(true, ProgressUtils.wrap(progress, .5, 1));
          return newStatus;
        }

        // Any remaining status other than ACTIVE, including ERROR_WAITING, is reported as OPEN.
        if (newStatus != AssetStatus.ACTIVE) {
          newStatus = AssetStatus.OPEN;
        }
        return newStatus;
      }
      finally {
        try {
          // We no longer have this parent
          removeParentLink();
        }
        finally {
          setStatus(newStatus);
        }
      }
    }

    /**
     * Drops one link to the instance on top of this thread's open/close stack, which is how
     * closing or handling that instance releases its parameters.
     */
    private void removeParentLink() {
      List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
      if (!openCloseStack.isEmpty()) {
        InstanceEntry<?> parent = openCloseStack.get(0);
        // We've got one less parent, indicate that
        parent.removeParameter(this);
        removeParent(parent);
      }
    }

    /**
     * Runs on the event thread. It skips closed or instance-less entries, reports an unstable
     * status as a plain error, clears the recorded error, and calls handleError. On failure it
     * asks the retry policy for a delay: zero or more schedules another run and sets
     * ERROR_WAITING; a negative value, or no policy, records the failure as an ordinary error.
     */
    private void runErrorHandler(final LisaException e, Asset<?> source, boolean sourceIsParent, @Nullable RetryPolicy retryPolicy, int retryCount, long retryStartTime, @Nullable ProgressCallback progress) {
      LisaException error;
      synchronized (this) {
        AssetStatus status = waitForStableStatus();
        if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR || instance == null) {
          return;
        }

        if (isUnstable(status)) {
          sendError(new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.2"), null), false, false, progress);
          return;
        }

        // Clearing error lets a repeat of the same failure during handling be recorded or retried.
        setStatus(AssetStatus.ERROR_HANDLING);
        retryFuture = null;
        error = null;
      }

      boolean errorWaiting = false;
      try {
        try {
          if (progress != null)
            if (retryCount == 0)
              progress.setStatus(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.3", new String[] { e.getMessage() }));
            else
              progress.setStatus(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.4", new String[] { e.getMessage() }));
          // Let's run the error handler now
          handleError(e, source, sourceIsParent, progress);
          if (progress != null)
            switch (retryCount) {
            case 0:
              progress.setStatus(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.5"));
              break;
            case 1:
              progress.setStatus(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.6"));
              break;
            default:
              progress.setStatus(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.7", new Object[] { retryCount }));
              break;
            }
        }
        catch (Exception ex) {
          // Remember the failure so it can be retried or reported below
          error = ex instanceof LisaException ? (LisaException) ex : new LisaException(ex.getMessage(), ex);
          if (progress != null)
            progress.setStatus(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.8", new String[] { error.getMessage() }));
        }
      }
      finally {
        // Example: on the second failure retryCount becomes 2 and the policy gives the delay for
        // try 2, counted from the first run.
        if (error != null && retryPolicy != null) {
          retryCount++;
          long retryDelay = retryPolicy.getRetryDelay(context, retryCount, retryStartTime, error);
          if (retryDelay >= 0) {
            if (progress != null)
              if (retryDelay == 0)
                progress.setStatus(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.9"));
              else
                progress.setStatus(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.10", new Object[] { retryDelay }));
            synchronized (this) {
              // Won't run now, but in the future
              this.retryFuture = runOnTimeoutThread(new ErrorHandlerTask(error, source, sourceIsParent, retryPolicy, retryCount, retryStartTime, progress), retryDelay);
              setStatus(AssetStatus.ERROR_WAITING);
              errorWaiting = true;
            }
          }
        }

        // Don't do the final work if we are still waiting for error retry
        if (!errorWaiting) {
          synchronized (this) {
            setStatus(activeCount > 0 ? AssetStatus.ACTIVE : AssetStatus.OPEN);
          }

          if (error != null) {
            // Since this wasn't a retry, it's just a normal error
            sendError(error, false, true, progress);
          }
        }
      }
    }

    /**
     * The deadline is recorded even with idle timeouts disabled, so a later closeIfIdle with a
     * later time can still close the instance. setFuture runs after scheduling because the task
     * may start before the future is stored.
     */
    private synchronized void scheduleForTimeout(long currentTime, long maxIdleTime) {
      idleTimeoutTime = currentTime + maxIdleTime;

      if (idleTimeoutEnabled) {
        TimeoutTask timeoutTask = new TimeoutTask();
        this.timeoutFuture = runOnTimeoutThread(timeoutTask, maxIdleTime);
        timeoutTask.setFuture(timeoutFuture);
      }
      // No else since they won't expire ever
    }

    /**
     * cancel(false) does not interrupt a task already running; such a task sees that timeoutFuture
     * no longer matches and returns.
     */
    private synchronized void cancelTimeout() {
      if (timeoutFuture != null) {
        if (!timeoutFuture.cancel(false)) {
          if(logger.isDebugEnabled())
            logger.debug("Timeout task could not be cancelled");
        }
        timeoutFuture = null;
      }
    }

    private synchronized void cancelRetry() {
      if (retryFuture != null) {
        if (!retryFuture.cancel(false)) {
          if(logger.isDebugEnabled())
            logger.debug("Retry task could not be cancelled");
        }
        retryFuture = null;
      }
    }

    /**
     * Waits until setFuture has stored its own future, then acts only if that future is still the
     * current timeout. A cancelled or replaced timeout therefore never closes the instance.
     */
    private class TimeoutTask implements Runnable {
      private ScheduledFuture<?> future;

      public synchronized void setFuture(ScheduledFuture<?> future) {
        this.future = future;
        notify();
      }

      @Override
      public void run() {
        try {
          synchronized (this) {
            while (future == null) {
              try {
                wait();
              }
              catch (InterruptedException e1) {
                // Don't continue
                return;
              }
            }
          }

          synchronized (InstanceEntry.this) {
            if (timeoutFuture != future) {
              return;
            }
            timeoutFuture = null;
          }

          if (closeIfIdle(Long.MAX_VALUE, null)) {
            if(logger.isDebugEnabled())
              logger.debug("Timing out idle asset: " + AssetUtils.getAssetName(asset));
            runtime.removeEntry(InstanceEntry.this);
          }
          else {
            synchronized (InstanceEntry.this) {
              logger.info("Asset was not idle when scheduled to be removed, open for " + (System.currentTimeMillis() - lastAccessed) + " ms, " + activeCount + " usages: " + AssetUtils.getAssetName(asset));
            }
          }
        }
        catch (Exception ex) {
          logger.error("Error processing timeout: " + ex.getMessage(), ex);
        }
      }

      @Override
      public String toString() {
        return "Timeout for " + AssetUtils.getAssetName(asset);
      }
    }

    /**
     * Returns true when the entry should be unlinked: either it is closed, errored or never
     * opened, or this call closed it. Example: with idleTimeoutTime 31000, a currentTime of 30999
     * keeps the instance and 31000 closes it; an active or unstable instance is never closed here.
     */
    public boolean closeIfIdle(long currentTime, @Nullable ProgressCallback progress) {
      AssetStatus newStatus;
      boolean close = false;

      LisaException error = null;
      synchronized (this) {
        newStatus = waitForStableStatus();

        // A null status means the instance was never opened; it is set to CLOSED so threads
        // waiting on it do not wait for a change that never comes.
        if (status == null || status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
          // We don't want anyone waiting on a status that might never happen
          if (status == null) {
            status = AssetStatus.CLOSED;
          }

          // Return true since we should be removed either way
          return true;
        }

        if (isUnstable(status)) {
          return false;
        }

        // Instances checked out by anyone are never closed here, even with an expired deadline.
        if (activeCount == 0) {
          try {
            if (runtime.isAlwaysCheckOpen()) {
              checkOpen(ProgressUtils.wrap(progress, 0, .5));
            }

            if (idleTimeoutTime > 0 && currentTime >= idleTimeoutTime) {
              newStatus = AssetStatus.CLOSING;
              close = true;
            }
          }
          catch (LisaException e) {
            error = e;
            newStatus = AssetStatus.ERROR;
            close = true;
          }
        }

        // Set the status now (we'll update it at the end, of course) to
        // indicate that it's stopping
        if (close) {
          setStatus(AssetStatus.CLOSING);
        }
      }

      // If we still have an error, we already have
      // set it above and just need to send it, so we
      // don't lose the trace
      if (error != null) {
        // Sent with the handler allowed, so an asset that can handle the failed open check starts
        // its handler before the close below.
        sendError(error, progress);
      }

      if (close) {
        try {
          newStatus = close(true, ProgressUtils.wrap(progress, .5, 1));
          return true;
        }
        finally {
          setStatus(newStatus);
        }
      }

      return false;
    }

    /**
     * A time of 0 never reaches a positive deadline, so only closed, errored or never-opened
     * entries, or ones failing the open check with alwaysCheckOpen, are dropped.
     */
    public boolean closeIfInvalid(@Nullable ProgressCallback progress) {
      return closeIfIdle(0, progress);
    }

    /**
     * Closes even while the instance is checked out; close then logs that it was still active.
     * Timeout and retry tasks are cancelled first. Afterward, an instance that was OPEN takes the
     * close result; from any other status the previous status is restored, and a status changed
     * meanwhile is left alone.
     */
    public void forceClose(ProgressCallback progress) {
      AssetStatus newStatus;
      AssetStatus previousStatus;

      synchronized (this) {
        waitForStableStatus();

        if (this.status == AssetStatus.CLOSED || this.status == AssetStatus.ERROR) {
          return;
        }

        if (instance == null) {
          // hm, where did it go?
          return;
        }

        previousStatus = status;
        newStatus = AssetStatus.ERROR;

        cancelTimeout();
        cancelRetry();

        setStatus(AssetStatus.CLOSING);
      }

      try {
        newStatus = close(true, progress);
      }
      finally {
        removeAllParents();
        if (status == AssetStatus.CLOSING) {
          if (AssetStatus.OPEN == previousStatus) {
            setStatus(newStatus);
          }
          else {
            setStatus(previousStatus);
          }
        }
      }
    }

    /**
     * Releases checkouts that no parent link accounts for, publishing each step. Example:
     * activeCount 3 with parents {P: 1} gives two steps, 3 to 2 and 2 to 1, both ACTIVE, and
     * returns true.
     */
    public boolean rollbackNonParentCheckouts() {
      int parentRefTotal = 0;
      synchronized (this) {
        waitForStableStatus();

        if (this.status == null || this.status == AssetStatus.CLOSED || this.status == AssetStatus.ERROR) {
          // We don't want anyone waiting on a status that might never happen
          if (this.status == null) {
            this.status = AssetStatus.CLOSED;
          }

          return false;
        }

        if (isUnstable(status)) {
          return false;
        }

        parentRefTotal = 0;
        for (Integer parentRef : parents.values()) {
          parentRefTotal += parentRef;
        }

        if (activeCount > parentRefTotal) {
          while (activeCount > parentRefTotal) {
            setStatus(AssetStatus.INACTIVATING);
            activeCount--;
            setStatus(activeCount > 0 ? AssetStatus.ACTIVE : AssetStatus.OPEN);
          }
          return true;
        }
      }

      return false;
    }

    /**
     * Pushes this entry on the open/close stack so checkouts made while creating the instance
     * become its parameters. A null instance becomes an exception. On failure, close runs without
     * reporting, so any parameters already checked out are released.
     */
    private C open(AssetContext context, ProgressCallback progress) throws LisaException {
      boolean success = false;
      C instance = null;

      List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();

      openCloseStack.add(0, this);
      try {
        instance = asset.createInstance(context, ProgressUtils.wrap(progress, .2, 1));

        if (instance == null) {
          // If we got a null instance, it should have thrown an exception.
          // Let's always throw a LisaException here since instance won't be set at
          // all.
          throw new LisaException("Asset " + AssetUtils.getAssetName(asset) + " returned a null instance", null);
        }

        checkAssetHashCode();

        success = true;
      }
      finally {
        openCloseStack.remove(0);

        if (!success) {
          close(false, ProgressUtils.wrapIndeterminate(progress));
        }
      }

      return instance;
    }

    /**
     * Returns CLOSED, or ERROR when closing failed or the instance was still checked out; that
     * case is logged and thrown only after the close itself. Parameters are always released in
     * finally with the entry's recorded error, and failures are reported transient without handler
     * or auto-close.
     */
    private AssetStatus close(boolean sendError, ProgressCallback progress) {
      AssetStatus newStatus = AssetStatus.ERROR;
      C instanceCopy = null;
      AssetContext context = null;
      LisaException stillActiveError = null;

      List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
      openCloseStack.add(0, this);
      try {
        synchronized (this) {
          cancelTimeout();
          cancelRetry();

          context = this.context;

          if (instance == null) {
            // If we have no instance, we don't care about anything else
            resetInstanceState();
          }
          else {
            if (activeCount > 0) {
              stillActiveError = new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.1", new String[] { AssetUtils.getAssetName(context, asset) }), null);
              // We want to log this
              logger.warn(stillActiveError.getMessage(), stillActiveError);
              // But not yet throw it, so we'll continue closing
            }

            // Set the instance copy and do this inside the synch so that others won't
            // see
            // something going on and not know it's closing
            instanceCopy = instance;
          }
        }

        // If we had an instance, then close it.
        if (instanceCopy != null) {
          try {
            asset.closeInstance(context, instanceCopy, ProgressUtils.wrap(progress, 0, .5));
          }
          finally {
            resetInstanceState();
          }
          checkAssetHashCode();
        }

        if (stillActiveError != null) {
          // We had an instance but it was still being actively used, throw an
          // error
          throw stillActiveError;
        }

        newStatus = AssetStatus.CLOSED;
      }
      catch (Exception e) {
        if (sendError) {
          LisaException error = e instanceof TransientLisaException ? (LisaException) e : new TransientLisaException(e.getMessage(), e);
          // We'll show this after closing (so it doesn't grey out the asset)
          sendError(error, false, false, progress);
        }
        else {
          if(logger.isDebugEnabled())
            logger.debug("Error closing asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage(), e);
        }
      }
      finally {
        // It's possible that a parameter couldn't be opened, but it was still opened
        // correctly if it was cached or from another group.  This means we have to
        // close all the parameters that were ever opened with this asset before now.
        closeParameters(context, error, ProgressUtils.wrap(progress, .5, 1));

        openCloseStack.remove(0);
      }

      return newStatus;
    }

    /**
     * Each closeAsset call ends in a check-in that removes one parameter link, because this entry
     * is on top of the stack. Copies of the map are processed until it is empty. Example: a
     * parameter with count 2 gets two close calls.
     */
    private void closeParameters(AssetContext context, LisaException error, ProgressCallback progress) {
      Map<InstanceEntry<?>, ParameterEntry> parameters;
      while (true) {
        synchronized (this) {
          if (this.parameters.isEmpty()) {
            // We've assured after every iteration that we've closed everything
            return;
          }

          parameters = new LinkedHashMap<InstanceEntry<?>, ParameterEntry>(this.parameters);
        }

        progress = ProgressUtils.wrapCounter(progress, parameters.size());
        for (Map.Entry<InstanceEntry<?>, ParameterEntry> entry : parameters.entrySet()) {
          ParameterEntry parameterEntry = entry.getValue();
          for (int i = 0; i < parameterEntry.count; i++) {
            runtime.closeAsset(context, entry.getKey().asset, parameterEntry.getParameterInstance(), error, ProgressUtils.nextCounter(progress));
          }
        }
      }
    }

    /**
     * Requires an error-handling asset and a live instance, and pushes this entry so instances
     * opened by the handler become parameters. If the handler fails, those parameters are released
     * with its error before the failure propagates.
     */
    private void handleError(LisaException error, Asset<?> source, boolean sourceIsParent, @Nullable ProgressCallback progress) throws LisaException {

      if (!(asset instanceof ErrorHandlingRuntimeAsset<?>)) {
        throw new LisaException("Asset cannot handle error", error);
      }

      ErrorHandlingRuntimeAsset<C> asset = (ErrorHandlingRuntimeAsset<C>) this.asset;

      C instance;
      synchronized (this) {
        instance = this.instance;
        if (instance == null) {
          throw new LisaException("Asset instance is null", error);
        }
      }

      List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
      openCloseStack.add(0, this);
      LisaException error2 = null;
      try {
        asset.handleError(context, ProgressUtils.wrap(progress, 0, .75), instance, error, source, sourceIsParent);
      }
      catch (Exception e) {
        error2 = e instanceof LisaException ? (LisaException) e : new LisaException(e.getMessage(), e);
        throw error2;
      }
      finally {
        if (error2 != null) {
          closeParameters(context, error2, ProgressUtils.wrap(progress, .75, 1));
        }
        openCloseStack.remove(0);
      }
    }

    /**
     * Clears the instance and counts but keeps the times and parent/parameter links.
     */
    private synchronized void resetInstanceState() {
      instance = null;
      activeCount = 0;
      maxActiveCount = 0;
      idleTimeoutTime = 0;
    }

    // .........................................................................Maintain
    // Parameter
    // List..........................................................................

    public synchronized ParameterEntry addParameter(InstanceEntry<?> instanceEntry) {
      // Called on the parent when this entry is its child; a repeated child only raises the count.
      ParameterEntry entry = parameters.get(instanceEntry);
      if (entry != null) {
        entry.count++;
      }
      else {
        entry = new ParameterEntry(instanceEntry);
        entry.count = 1;
        parameters.put(entry.parameter, entry);
      }
      return entry;
    }

    /**
     * Returns false when the child is not linked; the link is dropped when its count reaches zero.
     */
    private synchronized boolean removeParameter(InstanceEntry<?> instanceEntry) {
      ParameterEntry parameterEntry = parameters.get(instanceEntry);
      if (parameterEntry == null) {
        return false;
      }
      if (parameterEntry.parameter != instanceEntry) {
        return false;
      }

      if (--parameterEntry.count == 0) {
        parameters.remove(instanceEntry);
      }

      return true;
    }

    private synchronized List<InstanceEntry<?>> getParameters() {
      if (parameters.isEmpty()) {
        return Collections.emptyList();
      }
      return new ArrayList<>(parameters.keySet());
    }

    /**
     * Copies the entries under the lock and builds each state outside it through the child's
     * runtime, which may search that runtime's parents.
     */
    public void listChildren(AssetContext context, AssetRuntimeState.Listener listener) {
      List<ParameterEntry> parameterCopy;
      synchronized (this) {
        if (parameters.isEmpty()) {
          return;
        }
        parameterCopy = new ArrayList<>(parameters.values());
      }

      for (ParameterEntry parameterEntry : parameterCopy) {
        AssetState state = parameterEntry.parameter.runtime.getAssetState(context, parameterEntry.parameter.asset, parameterEntry.parameter.getId());
        if (state != null) {
          listener.assetStatusChanged(context, parameterEntry.parameter.runtime, parameterEntry.parameter.asset, state);
        }
      }
    }

    // .........................................................................Maintain
    // Parent
    // List........................................................................

    private synchronized void addParent(InstanceEntry<?> parent) {
      // Counts how often the parent checked this entry out, so each check-in removes one link.
      Integer count = parents.get(parent);
      count = count == null ? 1 : count + 1;
      parents.put(parent, count);
    }

    private synchronized void removeParent(InstanceEntry<?> parent) {
      Integer count = parents.get(parent);
      if (count != null) {
        if (count <= 1) {
          parents.remove(parent);
        }
        else {
          parents.put(parent, count - 1);
        }
      }
    }

    /**
     * Undoes every link in both directions, as often as each was counted, working from a copy so
     * removeParent can change the live map.
     */
    private void removeAllParents() {
      Map<InstanceEntry<?>, Integer> parents;

      synchronized (this) {
        parents = new LinkedHashMap<InstanceEntry<?>, Integer>(this.parents);
      }

      for (Map.Entry<InstanceEntry<?>, Integer> entry : parents.entrySet()) {
        InstanceEntry<?> parent = entry.getKey();
        Integer count = entry.getValue();
        for (int i = 0; i < count; i++) {
          // Remove this entry from the parent's list of parameters
          parent.removeParameter(this);
          // Remove this parent from his list of parents
          removeParent(parent);
        }
      }
    }

    // ..........................................................................Generic
    // Stuff..........................................................................

    @Override
    public synchronized String toString() {
      // A null asset marks the NULL_INSTANCE signal.
      if (asset == null) {
        return status + ": null";
      }

      AssetInfo info = asset.getInfo();

      if (info == null) {
        return status + ": " + asset.getType() + " [" + getId() + "]";
      }

      return status + ": " + info.getName() + " (" + info.getType() + ") [" + getId() + "]";
    }

    @Override
    public Asset<?> getAsset() {
      return asset;
    }

    @Override
    public synchronized List<InstanceEntry<?>> getParents() {
      return parents.isEmpty() ? Collections.<InstanceEntry<?>> emptyList() : new ArrayList<InstanceEntry<?>>(parents.keySet());
    }

    public void listParents(AssetContext context, AssetRuntimeState.Listener listener) {
      for (InstanceEntry<?> parent : getParents()) {
        listener.assetStatusChanged(context, parent.runtime, parent.asset, parent.buildState());
      }
    }

    /**
     * Checkouts not matched by parent counts appear as unknown parents. Example: active count 3
     * with parents {P: 2} prints 1 unknown parents.
     */
    @SuppressWarnings("deprecation")
    void toDebugString(StringBuilder buffer) {
      int activeCount;
      LinkedHashMap<InstanceEntry<?>, Integer> parents;
      List<ParameterEntry> parameterEntries;

      synchronized (this) {
        buffer.append("\t");
        appendDebugIdentityString(buffer);

        activeCount = this.activeCount;
        parents = new LinkedHashMap<InstanceEntry<?>, Integer>(this.parents);
        parameterEntries = new ArrayList<ParameterEntry>(parameters.values());
      }

      if (activeCount > 0) {
        buffer.append(", active count: ").append(activeCount);
      }

      if (!parents.isEmpty()) {
        buffer.append("\n\t\tParents:");
        for (Map.Entry<InstanceEntry<?>, Integer> entry : parents.entrySet()) {
          buffer.append("\n\t\t\t");
          InstanceEntry<?> parent = entry.getKey();

          parent.appendDebugIdentityString(buffer);

          buffer.append(" (").append(entry.getValue()).append(")");
          if (parent.getRuntimeScope() != this.getRuntimeScope()) {
            buffer.append(" (").append(parent.getRuntimeScope()).append(")");
          }

          activeCount -= entry.getValue();
        }
      }

      if (activeCount != 0) {
        buffer.append("\n\t\t").append(activeCount).append(" unknown parents");
      }

      if (!parameterEntries.isEmpty()) {
        buffer.append("\n\t\tParameters:");
        for (ParameterEntry parameterEntry : parameterEntries) {
          buffer.append("\n\t\t\t");
          parameterEntry.appendDebugIdentityString(buffer);

          if (parameterEntry.parameter.runtime != this.runtime) {
            buffer.append(" (").append(parameterEntry.parameter.runtime.getRuntimeScope()).append(")");
          }
        }
      }
    }

    @SuppressWarnings("deprecation")
    private synchronized void appendDebugIdentityString(StringBuilder buffer) {
      buffer.append(asset).append(" (").append(asset.getType()).append(") (").append(getId()).append(") (").append(status).append(")");
    }

    // .................................................................................................................................................
    // Tasks
    // .................................................................................................................................................

    private class ErrorHandlerTask implements Runnable {
      private final LisaException      e;
      private final Asset<?>           source;
      private final boolean            sourceIsParent;
      private final RetryPolicy        retryPolicy;
      private final int                retryCount;
      private final long               retryStartTime;
      private final ProgressCallback   justStatusProgress;

      public ErrorHandlerTask(LisaException e, Asset<?> source, boolean sourceIsParent, RetryPolicy retryPolicy, int retryCount, long retryStartTime, ProgressCallback justStatusProgress) {
        this.e = e;
        this.source = source;
        this.sourceIsParent = sourceIsParent;
        this.retryPolicy = retryPolicy;
        this.retryCount = retryCount;
        this.retryStartTime = retryStartTime;
        this.justStatusProgress = justStatusProgress;
      }

      /**
       * Runs the error handler with the values captured when the task was scheduled, on the event
       * thread.
       */
      @Override
      public void run() {
        runErrorHandler(e, source, sourceIsParent, retryPolicy, retryCount, retryStartTime, justStatusProgress);
      }

      @Override
      public String toString() {
        return "Error Handler for " + AssetUtils.getAssetName(asset);
      }
    }
  }

  /**
   * One parameter link held by a parent: the child entry, the instance it handed over, and how
   * many times it was checked out.
   */
  private static class ParameterEntry {
    private final InstanceEntry<?> parameter;

    private Object                             parameterInstance;
    
    /**
     * Raised by addParameter and lowered by removeParameter, which drops the link when it reaches
     * zero.
     */
    private int                      count;

    private ParameterEntry(InstanceEntry<?> parameter) {
      this.parameter = parameter;
    }

    public synchronized Object getParameterInstance() {
      return parameterInstance;
    }

    public synchronized void setParameterInstance(Object parameterInstance) {
      this.parameterInstance = parameterInstance;
    }

    /**
     * Reads the status through the child's runtime, so a child unknown to that runtime and its
     * parents gets no status.
     */
    @SuppressWarnings("deprecation")
    private void appendDebugIdentityString(StringBuilder buffer) {
      buffer.append(parameter.asset).append(" (").append(parameter.asset.getType()).append(") (").append(parameter.getId()).append(")");

      AssetState assetState = parameter.runtime.getAssetState(parameter.context, parameter.asset, parameter.getId());
      if (assetState != null) {
        buffer.append(" (").append(assetState.getStatus()).append(")");
      }
    }

  }

  /**
   * Lists this runtime's instances with their parents and parameters, one per line, or "empty"
   * when it has none.
   */
  public String toDebugString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append(scope);

    List<InstanceEntry<?>> entryList = getInstanceEntries();
    if (entryList.isEmpty()) {
      buffer.append("\n\tempty");
    }
    else {
      for (InstanceEntry<?> instanceEntry : entryList) {
        buffer.append("\n");
        instanceEntry.toDebugString(buffer);
      }
    }

    return buffer.toString();
  }

  // ......................................................................................................................................
  // Asset State Implementation
  // ......................................................................................................................................

  private static class AssetStateImpl implements AssetState {
    /**
     * These names double as keys for getExtraPropertyValue and getExtraPropertyTooltip, matched
     * with equals.
     */
    private static final String EXTRA_PROP_FIRST_ACCESSED    = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.1");
    private static final String EXTRA_PROP_LAST_ACCESSED     = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.2");
    private static final String EXTRA_PROP_REFERENCE_COUNT   = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.3");
    private static final String EXTRA_PROP_IDLE_TIMEOUT      = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.4");
    private static final String EXTRA_PROP_CLOSED  = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.5");

    private final int             id;
    private final AssetRuntime    source;
    private final Asset<?>        asset;
    private AssetStatus status;
    private int                   referenceCount;
    private long                  firstAccessed;
    private long                  lastAccessed;
    private long                  idleTimeout;
    private long                  closedTime;

    // id must be unique for this asset instance for this runtime (compared by
    // object identity)
    private AssetStateImpl(int id, AssetRuntime source, Asset<?> asset) {
      this.id = id;
      this.source = source;
      this.asset = asset;
    }

    @Override
    public int getId() {
      return id;
    }
    
    /**
     * Throws if no status was set or the asset has no info.
     */
    @Override
    public String toString() {
      return status.toString() + ": " + asset.getInfo().getName() + "(" + asset.getType() + ")";
    }

    public Asset<?> getAsset() {
      return asset;
    }

    @Override
    public AssetStatus getStatus() {
      return status;
    }

    public int getReferenceCount() {
      return referenceCount;
    }

    public long getFirstAccessed() {
      return firstAccessed;
    }

    public long getLastAccessed() {
      return lastAccessed;
    }

    public long getIdleTimeout() {
      return idleTimeout;
    }

    public AssetRuntime getSource() {
      return source;
    }

    /**
     * A zero field counts as unset and its property is omitted.
     */
    @Override
    public Collection<String> getExtraPropertyNames() {
      List<String> list = new LinkedList<>();
      // The extra properties that exist
      if (firstAccessed > 0) {
        list.add(EXTRA_PROP_FIRST_ACCESSED);
      }
      if (lastAccessed > 0) {
        list.add(EXTRA_PROP_LAST_ACCESSED);
      }
      if (referenceCount > 0) {
        list.add(EXTRA_PROP_REFERENCE_COUNT);
      }
      if (idleTimeout > 0) {
        list.add(EXTRA_PROP_IDLE_TIMEOUT);
      }
      if (closedTime > 0) {
        list.add(EXTRA_PROP_CLOSED);
      }
      return list;
    }

    @Override
    public String getExtraPropertyValue(String name) {
      if (EXTRA_PROP_FIRST_ACCESSED.equals(name)) {
        return describeTime(firstAccessed);
      }
      if (EXTRA_PROP_LAST_ACCESSED.equals(name)) {
        return describeTime(lastAccessed);
      }
      if (EXTRA_PROP_REFERENCE_COUNT.equals(name)) {
        return Integer.toString(referenceCount);
      }
      if (EXTRA_PROP_IDLE_TIMEOUT.equals(name)) {
        return describeTime(idleTimeout);
      }
      if (EXTRA_PROP_CLOSED.equals(name)) {
        return describeTime(closedTime);
      }
      return null;
    }

    @Override
    public String getExtraPropertyTooltip(String name) {
      if (EXTRA_PROP_FIRST_ACCESSED.equals(name)) {
        return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Object[] { new Date(firstAccessed) });
      }
      if (EXTRA_PROP_LAST_ACCESSED.equals(name)) {
        return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Object[] { new Date(lastAccessed) });
      }
      if (EXTRA_PROP_REFERENCE_COUNT.equals(name)) {
        return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.6", new Object[] { referenceCount });
      }
      if (EXTRA_PROP_IDLE_TIMEOUT.equals(name)) {
        return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Object[] { new Date(idleTimeout) });
      }
      if (EXTRA_PROP_CLOSED.equals(name)) {
        return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Object[] { new Date(closedTime) });
      }
      return null;
    }
  }

  /**
   * Relative to the current wall-clock time, so past times give a negative interval.
   */
  private static String describeTime(long time) {
    return describeInterval(time - System.currentTimeMillis());
  }

  /**
   * Largest to smallest; describeInterval uses the first unit that yields a non-zero value.
   */
  private static final TimeUnit[] timeUnitOrder = new TimeUnit[] { TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS, };

  /**
   * Examples: 150000 ms is 0 days and 0 hours but 2 minutes, so minutes are used. An interval of 0
   * yields 0 in every unit and ends on seconds, reported as past. -90000 ms is 1 minute ago, which
   * takes the singular key.
   */
  private static String describeInterval(long interval) {
    boolean ago = interval <= 0;
    long absInterval = Math.abs(interval);

    TimeUnit describeTimeUnit = TimeUnit.SECONDS;
    long describeAbsInterval = 0;

    for (int i = 0, j = timeUnitOrder.length; i < j; i++) {
      describeTimeUnit = timeUnitOrder[i];
      describeAbsInterval = describeTimeUnit.convert(absInterval, TimeUnit.MILLISECONDS);
      // Use the first unit with a non-zero value below 100; days are used
      // whenever they are non-zero
      if(describeAbsInterval > 0) {
        if(describeAbsInterval < 100 || i == 0) {
          break;
        }
      }
    }

    // Each unit has four keys: past or future, and singular for a value of 1 or formatted with the
    // value otherwise.
    switch(describeTimeUnit) {
      case SECONDS:
        return ago ? describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.2") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.2", new Object[] { describeAbsInterval }) : describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.6") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.6", new Object[] { describeAbsInterval });
      case MINUTES:
        return ago ? describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.3") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.3", new Object[] { describeAbsInterval }) : describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.7") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.7", new Object[] { describeAbsInterval });
      case HOURS:
        return ago ? describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.4") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.4", new Object[] { describeAbsInterval }) : describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.8") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.8", new Object[] { describeAbsInterval });
      case DAYS:
        return ago ? describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.5") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.5", new Object[] { describeAbsInterval }) : describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.9") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.9", new Object[] { describeAbsInterval });
      default:
        return null;
    }
  }
}
