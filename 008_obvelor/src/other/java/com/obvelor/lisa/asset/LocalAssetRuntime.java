/*
 * Pools opened instances of assets per runtime scope, with each runtime chained to a parent that
 * serves wider scopes. openAsset may first search existing instances up to a policy-given depth,
 * then opens in the runtime whose scope matches the asset; each asset maps to a RuntimeEntry that
 * hands out InstanceEntry objects up to a maximum count, queueing waiting threads through
 * per-caller blocking queues. Each InstanceEntry runs its own status life cycle, an active count
 * and an idle timeout. A thread-local open/close stack links assets opened during another asset's
 * creation as its parameters, so they are closed with it. Status changes, errors and runtime stops
 * go to listeners on one shared daemon event thread.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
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
 * Runtime for one scope; lookups, closes and state queries that find nothing here fall through to
 * the parent runtime, and only the root logs or closes unknown instances itself.
 */
class LocalAssetRuntime extends AbstractAssetRuntimeState implements AssetRuntime {
   private static final Log logger = LogFactory.getLog(LocalAssetRuntime.class);

   /**
    * Maps each asset to its pool entry. Insertion order is kept, so getInstanceEntries lists
    * instances in the order their assets were first pooled, which closeAll walks backwards. Most
    * updates lock this runtime, while closeAsset and getInstanceEntry lock the map object itself.
    */
   private final Map<Asset<?>,RuntimeEntry<?>> assetToEntry = new LinkedHashMap<Asset<?>,RuntimeEntry<?>>();

   /**
    * Next wider runtime; null at the root, where every chained lookup ends.
    */
   private final LocalAssetRuntime parent;
   private final RuntimeScope scope;
   private final String name;

   /**
    * Fallback policy for assets that return none of their own; replaceable through setPolicy.
    */
   private RuntimePolicy policy;

   /**
    * Milliseconds (one minute), used both as the limit for waiting on a transitional status and
    * for waiting on event-thread termination in flushEvents.
    */
   private static final int STABLE_TIMEOUT = 60000;

   /**
    * Only stores its arguments; the parent and scope are fixed for the runtime's life, while the
    * policy can be replaced later.
    */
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
    * Overridable clock for idle timing, access stamps, close stamps and status-wait deadlines;
    * describeTime and one log message read the system clock directly instead.
    */
   protected long getCurrentTime() {
      return System.currentTimeMillis();
   }

   /**
    * Entries and instance entries read the policy once when they are created, but checkOut and
    * checkIn read runtime.policy directly for the idle-time fallback, so a new policy reaches
    * those calls at once.
    */
   public void setPolicy(RuntimePolicy policy) {
      this.policy = policy;
   }

   @Override
   public <C> C openAsset(AssetContext context, Asset<C> asset, ProgressCallback progress) throws LisaException {
      if (asset == null) {
         throw new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.1"), null);
      } else if (!(asset instanceof RuntimeAsset)) {
         throw new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.0", AssetUtils.getAssetName(context, asset)), null);
      }
      RuntimeAsset<C> runtimeAsset = (RuntimeAsset<C>)asset;
      RuntimePolicy runtimePolicy = getRuntimePolicy(runtimeAsset);

      // A null depth means the policy forbids reuse search, so a new check-out in the asset's own
      // scope follows directly.
      RuntimeScope searchDepth = runtimePolicy.getReuseSearchDepth(context, asset, scope);
      if (searchDepth != null) {
         C instance = searchAsset(context, runtimeAsset, progress, searchDepth);
         if (instance != null) {
            return instance;
         }
      }

      return openAssetInScope(context, runtimeAsset, progress, AssetUtils.getAssetInfo(runtimeAsset).getRuntimeScope());
   }

   /**
    * Climbs to the parent while this runtime's scope compares below the asset's scope; the root,
    * having no parent, opens the asset whatever the comparison says.
    */
   protected <C> C openAssetInScope(AssetContext context, RuntimeAsset<C> asset, ProgressCallback progress, RuntimeScope assetScope) throws LisaException {
      if (parent != null && scope.compareTo(assetScope) < 0) {
         return parent.openAssetInScope(context, asset, progress, assetScope);
      }

      return doOpenAsset(context, asset, progress, false);
   }

   /**
    * Search mode never creates an entry: each runtime from here upward tries only an existing live
    * entry, and the climb stops once the search depth compares below the current runtime's scope.
    */
   protected <C> C searchAsset(AssetContext context, RuntimeAsset<C> asset, ProgressCallback progress, RuntimeScope searchDepth) throws LisaException {
      if (searchDepth.compareTo(scope) < 0) {
         return null;
      }

      C instance = doOpenAsset(context, asset, progress, true);
      if (instance != null) {
         return instance;
      } else if (parent != null) {
         return parent.searchAsset(context, asset, progress, searchDepth);
      } else {
         return null;
      }
   }

   /**
    * Loops because RuntimeEntry.checkOut returns null when the entry died between the map lookup
    * and the check-out; the next pass then finds the dead entry and, unless searching, replaces it
    * with a fresh one. The new context names this runtime, so nested opens made by the asset come
    * back here.
    */
   protected <C> C doOpenAsset(AssetContext context, RuntimeAsset<C> asset, ProgressCallback progress, boolean search) throws LisaException {
      AssetContext newContext = makeAssetContext(context);

      while (true) {
         // if the thread is interrupted we need to throw an ILE immediately, otherwise we could deadlock
         if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedLisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.10", AssetUtils.getAssetName(context, asset)), null);
         }

         RuntimeEntry<C> runtimeEntry;
         // Stays false on exceptions and null results, so the finally block knows whether to look
         // for a dead entry to purge.
         boolean success = false;
         synchronized (this) {
            runtimeEntry = (RuntimeEntry<C>)assetToEntry.get(asset);
            // isDead can latch the entry as dead as a side effect, so an entry that was used and
            // then emptied is never revived.
            if (runtimeEntry == null || runtimeEntry.isDead()) {
               // if we can't find it or we can but it's dead, then we can't use it
               if (search) {
                  return null;
               }
               // The entry reads its maximum instance count from the caller's context, not from
               // newContext.
               runtimeEntry = new RuntimeEntry<C>(context, asset);
               assetToEntry.put(asset, runtimeEntry);
            }
         }

         try {
            C instance = runtimeEntry.checkOut(newContext, progress);
            if (instance != null) {
               success = true;
               return instance;
            }
         } finally {
            // if we failed and the entry is now dead -- purge!
            if (!success && runtimeEntry.isDead()) {
               removeEntry(runtimeEntry);
            }
         }
      }
   }

   @Override
   public <C> void forceCloseAsset(AssetContext context, Asset<? extends C> asset, int id, @Nullable ProgressCallback progress) {
      RuntimeEntry<C> entry;
      // Locks this, as the other map updates do.
      synchronized (this) {
         entry = (RuntimeEntry<C>)assetToEntry.remove(asset);
      }
      if (entry != null) {
         if (logger.isDebugEnabled()) {
            logger.debug("Force closing: " + AssetUtils.getAssetName(context, entry.asset));
         }
         entry.forceCloseAsset(context, asset, id, progress);
      } else if (parent != null) {
         parent.forceCloseAsset(context, asset, id, progress);
      } else {
         logger.warn("Asset " + asset + " was not part of any known runtime.");
      }
   }

   @Override
   public <C> void closeAsset(AssetContext context, Asset<? extends C> asset, C instance, @Nullable ProgressCallback progress) {
      if (instance == null) {
         throw new NullPointerException("instance cannot be null");
      }
      RuntimeEntry<C> entry;
      synchronized (assetToEntry) {
         entry = (RuntimeEntry<C>)assetToEntry.get(asset);
      }
      if (entry != null) {
         AssetStatus status = entry.checkIn(instance, progress);
         if (status != null) {
            // A closed or failed instance leaves the pool; the entry is dropped from the map only
            // if that left it dead.
            if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
               removeEntry(entry);
            }
            return;
         }
      }
      if (parent != null) {
         parent.closeAsset(context, asset, instance, progress);
      } else {
         logger.warn("Asset instance " + instance + " for asset " + asset + " was not part of any known runtime.  Closing.");
         // Only a RuntimeAsset offers closeInstance, so other asset kinds are just logged.
         if (asset instanceof RuntimeAsset) {
            @SuppressWarnings("unchecked")
            RuntimeAsset<C> raw = (RuntimeAsset<C>)asset;
            try {
               raw.closeInstance(context, instance, ProgressUtils.wrapIndeterminate(progress));
            } catch (Exception e) {
               logger.error("Error while closing asset " + asset + ": " + e.getMessage(), e);
            }
         }
      }
   }

   @Override
   public void closeAll(AssetContext context, ProgressCallback progress) {
      ProgressCallback indeterminateProgress = ProgressUtils.wrapIndeterminate(progress);
      closeAllIdle(indeterminateProgress);
      closeAll(Long.MAX_VALUE, true, indeterminateProgress);
      getEventThread().execute(new Runnable() {
         @Override
         public void run() {
            runtimeStopped(null, LocalAssetRuntime.this);
         }
      });
   }

   /**
    * Repeats because each pass works on a snapshot: closing one instance closes its parameters
    * through closeAsset, which can leave other instances idle only for the next pass.
    */
   void closeAllIdle(ProgressCallback indeterminateProgress) {
      // we close as many as we can to get down to only active assets
      while (closeAll(Long.MAX_VALUE, false, indeterminateProgress) != 0) {
         // do nothing
      }
   }

   /*
    * Closes idle assets, or all of them when forced.  Assets are closed
    * in reverse order so that parents are closed before their children.
    */

   private int closeAll(long currentTime, boolean force, ProgressCallback progress) {
      // The snapshot is taken under the runtime lock, but closing runs outside it, because closing
      // can block on status waits and asset calls.
      List<InstanceEntry<?>> entries = getInstanceEntries();
      int total = 0;
      ListIterator<InstanceEntry<?>> iter = entries.listIterator(entries.size());
      while (iter.hasPrevious()) {
         InstanceEntry<?> entry = iter.previous();
         // A forced close counts the instance whether or not the close succeeded, and then removes
         // it from its entry.
         if (force) {
            entry.forceClose(progress);
         }
         if (force || entry.closeIfIdle(currentTime, progress)) {
            ++total;
            removeEntry(entry);
         }
      }
      return total;
   }

   /**
    * Flattens every entry's instance list into one new list, so callers can iterate without
    * holding any lock.
    */
   private synchronized List<InstanceEntry<?>> getInstanceEntries() {
      LinkedList<InstanceEntry<?>> list = new LinkedList<InstanceEntry<?>>();
      for (RuntimeEntry<?> runtimeEntry : assetToEntry.values()) {
         runtimeEntry.addInstancesTo(list);
      }
      return list;
   }

   /**
    * Finds the owning entry by the instance's asset, removes the instance from it, and drops the
    * entry from the map if that left it dead; an asset with no entry here is ignored.
    */
   private void removeEntry(InstanceEntry<?> entry) {
      RuntimeEntry<?> runtimeEntry;
      synchronized (this) {
         runtimeEntry = assetToEntry.get(entry.asset);
         if (runtimeEntry == null) {
            return;
         }
      }
      if (runtimeEntry.removeEntry(entry)) {
         removeEntry(runtimeEntry);
      }
   }

   // purge a dead entry if it is still in the map
   private void removeEntry(RuntimeEntry<?> entry) {
      // The identity check keeps a replacement entry, created by a concurrent open after the old
      // one died, from being removed by mistake.
      synchronized (this) {
         RuntimeEntry<?> current = assetToEntry.get(entry.asset);
         if (current != entry) {
            return;
         }
         if (entry.isDead()) {
            assetToEntry.remove(entry.asset);
         }
      }
   }

   /**
    * One pass only: an instance closes if it is idle and either no longer open or past its idle
    * deadline at currentTime; active instances are left alone.
    */
   void closeInactiveAssets(long currentTime, ProgressCallback progress) {
      closeAll(currentTime, false, progress);
   }

   /**
    * Copies every registry from the base context but substitutes this runtime, so anything opened
    * under the new context resolves against this runtime and its parents.
    */
   private AssetContext makeAssetContext(AssetContext base) {
      return new AssetContextImpl(base.getAssetDatabase(), base.getAssetClassRegistry(), base.getPayloadClassRegistry(), base.getOperationClassRegistry(),
              this,
              base.getAssetPrefixRegistry(), base.getOperationPrefixRegistry());
   }

   @Override
   public void listAssets(AssetContext context, Listener listener) {
      List<InstanceEntry<?>> entryList = getInstanceEntries();
      for (InstanceEntry<?> entry : entryList) {
         listener.assetStatusChanged(context, this, entry.asset, entry.buildState());
      }
   }

   @Override
   public void listParentAssets(AssetContext context, Asset<?> child, int id, Listener listener) {
      InstanceEntry<?> instanceEntry = getInstanceEntry(child, id);
      if (instanceEntry == null) {
         if (parent != null) {
            parent.listParentAssets(context, child, id, listener);
         }
         return;
      }
      instanceEntry.listParents(context, listener);
   }

   @Override
   public void listChildAssets(AssetContext context, Asset<?> child, int id, Listener listener) {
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
    * Two-step lookup: map lock for the entry, then the entry's own lock to match the id against
    * each instance's identity hash.
    */
   private InstanceEntry<?> getInstanceEntry(Asset<?> asset, int id) {
      RuntimeEntry<?> entry;
      synchronized (assetToEntry) {
         entry = assetToEntry.get(asset);
      }
      return entry != null ? entry.getInstanceEntry(id) : null;
   }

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
    * Static switch; when false, scheduleForTimeout still records the idle deadline but schedules
    * no task, so idle instances close only through passes such as closeInactiveAssets or closeAll.
    */
   static boolean idleTimeoutEnabled = true;

   /**
    * Detaches the shared executor, shuts it down and waits up to STABLE_TIMEOUT for queued events
    * to run; the next getEventThread call builds a new executor. Under the executor's default
    * shutdown policy, idle-timeout tasks already scheduled still run, so the wait can last until
    * they fire or the limit passes.
    */
   static synchronized void flushEvents() throws InterruptedException {
      ScheduledExecutorService flushEventThread = eventThread;
      eventThread = null;
      if (flushEventThread != null) {
         flushEventThread.shutdown();
         //noinspection ResultOfMethodCallIgnored
         flushEventThread.awaitTermination(STABLE_TIMEOUT, TimeUnit.MILLISECONDS);
      }
   }

   /**
    * Single-threaded executor shared by every runtime in the class; it carries status events,
    * error events, runtimeStopped notices and idle-timeout tasks.
    */
   private static ScheduledExecutorService eventThread;

   /**
    * Created lazily under the class lock; the thread is a daemon, so a live executor never keeps
    * the JVM from exiting.
    */
   private static synchronized ScheduledExecutorService getEventThread() {
      if (eventThread == null) {
         eventThread = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
               Thread thread = new Thread(r, "LocalAssetRuntime event thread");
               thread.setDaemon(true);
               return thread;
            }
         });
      }
      return eventThread;
   }

   /**
    * Timeouts share the event thread, so a slow listener delays idle closes and a slow close
    * delays event delivery.
    */
   private static synchronized ScheduledExecutorService getTimeoutThread() {
      return getEventThread();
   }

   /**
    * Per-thread stack, with index 0 as the top, of instance entries currently inside open or
    * close. checkOut takes the top as the parent of whatever is checked out beneath it, and
    * checkIn takes it to undo that parent and parameter link.
    */
   private static final ThreadLocal<List<InstanceEntry<?>>> openCloseStackTl = new ThreadLocal<List<InstanceEntry<?>>>() {
      @Override
      protected List<InstanceEntry<?>> initialValue() {
         return new LinkedList<InstanceEntry<?>>();
      }
   };

   /**
    * Transitional statuses; waitForStableStatus waits them out, and setStatus wakes waiters only
    * on leaving them.
    */
   private static boolean isUnstable(AssetStatus status) {
      return status == AssetStatus.OPENING || status == AssetStatus.INACTIVATING || status == AssetStatus.CLOSING;
   }

   /**
    * The asset's own policy takes priority; the runtime policy applies only when the asset returns
    * null.
    */
   private RuntimePolicy getRuntimePolicy(RuntimeAsset<?> asset) {
      RuntimePolicy runtimePolicy = asset.getRuntimePolicy();
      return runtimePolicy != null ? runtimePolicy : policy;
   }

   /**
    * Pool of instances of one asset in this runtime. waitingThreads holds one queue per thread
    * inside checkOut, in arrival order, and a freed, rejected or newly created instance is offered
    * to the head queue or to the queue behind the rejecting thread. The entry is dead once it has
    * been used and has no instances and no waiters, and a dead entry is never reused.
    */
   private class RuntimeEntry<C> {

      private List<InstanceEntry<C>> instances = new LinkedList<InstanceEntry<C>>();
      private final RuntimeAsset<C> asset;
      /**
       * A configured maximum of zero means unlimited, stored as Integer.MAX_VALUE.
       */
      private final int maxInstances;
      private final List<BlockingQueue<InstanceEntry<C>>> waitingThreads = new LinkedList<BlockingQueue<InstanceEntry<C>>>();
      /**
       * Set on the first checkOut, so a freshly created entry that is still empty is not judged
       * dead before its first caller arrives.
       */
      private boolean used;
      private boolean dead;

      private RuntimeEntry(AssetContext context, RuntimeAsset<C> asset) {
         this.asset = asset;
         int configured = getRuntimePolicy(asset).getMaximumInstances(context, asset, scope);
         maxInstances = configured == 0 ? Integer.MAX_VALUE : configured;
      }

      /**
       * Latches: once dead is set it stays set, even if instances were added later.
       */
      public synchronized boolean isDead() {
         if (used && !dead && isEmpty()) {
            dead = true;
         }
         return dead;
      }

      /**
       * Registers a private queue seeded with every current instance, then tries candidates in
       * turn, first without blocking and then with take. An empty poll or a NULL_INSTANCE marker
       * either creates a new instance, if below the maximum, or switches to waiting. Each
       * candidate goes through InstanceEntry.checkOut: SUCCESS returns the instance, CLOSED drops
       * it from the pool, and any other result passes it to the queue behind this one.
       */
      public C checkOut(AssetContext context, ProgressCallback progress) throws LisaException {
         BlockingQueue<InstanceEntry<C>> queue = new LinkedBlockingQueue<InstanceEntry<C>>();
         int initialEntries;
         boolean wait = false;
         synchronized (this) {
            if (dead) {
               return null;
            }
            used = true;
            queue.addAll(instances);
            // Counts seeded entries still in the queue; they also sit in other callers' seeds, so
            // the finally block discards them rather than handing them on.
            initialEntries = queue.size();
            waitingThreads.add(queue);
         }
         try {
            for (; ; ) {
               InstanceEntry<C> instance;

               // if the thread is interrupted we need to throw an ILE immediately, otherwise we could deadlock in BlockingQueue.take
               if (Thread.currentThread().isInterrupted()) {
                  throw new InterruptedException();
               }

               // Only the first empty poll leads to waiting; from then on take blocks until a
               // check-in, a removal marker or a passed-on instance arrives.
               instance = wait ? queue.take() : queue.poll();
               synchronized (this) {
                  // NULL_INSTANCE is queued when an instance leaves the pool, waking the head
                  // waiter so it can recheck whether a new instance may be created.
                  if (instance == null || instance == NULL_INSTANCE) {
                     if (instances.size() < maxInstances) {
                        // if we haven't created enough instances yet, then create one
                        instance = new InstanceEntry<C>(LocalAssetRuntime.this, asset);
                        instances.add(instance);
                        // The new instance goes to the head queue, which is this thread's own only
                        // if it arrived first. If threads A then B are waiting and B creates an
                        // instance, it lands in A's queue, and B loops to create another or to
                        // wait.
                        waitingThreads.get(0).add(instance);
                        continue;
                     } else if (!wait) {
                        // we weren't interrupted, update the progress if necessary and wait
                        if (progress != null) {
                           progress.setIndeterminate();
                           progress.setStatus("Waiting for a free instance of " + AssetUtils.getAssetName(context, asset));
                        }
                        // Progress turns indeterminate once, on the first switch from polling to
                        // waiting.
                        wait = true;
                     }
                     continue;
                  } else if (initialEntries > 0) {
                     // it's one of our initial entries or an entry that was
                     // immediately returned by a call to check in
                     --initialEntries;
                  }
               }
               // Starts as CLOSED so that if the instance's checkOut throws, the finally block
               // drops that instance from this pool instead of passing it on.
               CheckOutResult result = CheckOutResult.CLOSED;
               try {
                  result = instance.checkOut(context, progress);
                  if (result == CheckOutResult.SUCCESS) {
                     return instance.getInstance();
                  }
               } finally {
                  // A rejected instance goes only to the queue directly behind this caller's; with
                  // three waiters A, B and C, one rejected by B is offered to C, and one rejected
                  // by C goes nowhere.
                  if (result != CheckOutResult.CLOSED) {
                     // pass the entry along to the next waiting thread
                     synchronized (this) {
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
                  } else {
                     // it's closed, remove it
                     removeEntry(instance);
                  }
               }
               // Later attempts report through an indeterminate wrapper around the caller's
               // progress.
               progress = ProgressUtils.wrapIndeterminate(progress);
            }
         } catch (InterruptedException e) {
            // Covers both an interrupted take and the explicit interrupt check; the caller sees an
            // interrupted asset error.
            throw new InterruptedLisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.10", AssetUtils.getAssetName(context, asset)), null);
         } finally {
            // Runs on success, failure and interrupt alike: it unregisters this caller's queue,
            // hands leftover instances to the next waiter, and with no next waiter closes those
            // that are idle. Taking the runtime lock only after this entry's lock is released
            // keeps the lock order that doOpenAsset uses, runtime before entry.
            boolean dead;
            synchronized (this) {
               // get rid of any initial entries that we didn't get to
               for (; initialEntries > 0; --initialEntries) {
                  queue.poll();
               }
               // pass any remaining entries to the next waiting thread;
               // if there is none, close the idle ones
               boolean foundNext = false;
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
               if (!foundNext) {
                  if (!queue.isEmpty()) {
                     InstanceEntry<C> instance;
                     while ((instance = queue.poll()) != null) {
                        // With time 0, an idle deadline never counts as passed, so only idle
                        // instances that are no longer open, or are already closed, are closed and
                        // removed here.
                        if (instance.closeIfIdle(0L, null)) {
                           removeEntry(instance);
                        }
                     }
                  }
               }
               dead = isDead();
            }
            if (dead) {
               LocalAssetRuntime.this.removeEntry(this);
            }
         }
      }

      /**
       * Matches the instance by identity; null means it is not pooled here, so the runtime tries
       * its parent. After check-in, a closed or failed instance leaves the pool, and any other is
       * offered to the head waiter even if still active, where reuse may then be rejected.
       */
      public AssetStatus checkIn(C instance, ProgressCallback progress) {
         InstanceEntry<C> instanceEntry = getInstanceEntry(instance);
         // if the instance entry is no longer in the list, it was closed and we
         // shouldn't be here
         if (instanceEntry == null) {
            return null;
         }
         AssetStatus status = instanceEntry.checkIn(instance, progress);
         boolean dead = false;
         synchronized (this) {
            if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
               dead = removeEntry(instanceEntry);
            } else if (!waitingThreads.isEmpty()) {
               waitingThreads.get(0).add(instanceEntry);
            }
         }
         if (dead) {
            LocalAssetRuntime.this.removeEntry(this);
         }
         return status;
      }

      /**
       * Identity comparison, so distinct but equal instances are never confused.
       */
      private synchronized InstanceEntry<C> getInstanceEntry(C instance) {
         for (InstanceEntry<C> entry : instances) {
            if (entry.getInstance() == instance) {
               return entry;
            }
         }
         return null;
      }

      /**
       * Ids are the instance entries' identity hash codes, as returned by InstanceEntry.getId.
       */
      private synchronized InstanceEntry<C> getInstanceEntry(int id) {
         for (InstanceEntry<C> entry : instances) {
            if (entry.getId() == id) {
               return entry;
            }
         }
         return null;
      }

      public synchronized boolean isEmpty() {
         return instances.isEmpty() && waitingThreads.isEmpty();
      }

      public synchronized List<InstanceEntry<?>> addInstancesTo(List<InstanceEntry<?>> list) {
         list.addAll(instances);
         return list;
      }

      /**
       * Returns whether the entry is now dead. A real removal queues NULL_INSTANCE to the head
       * waiter, because a slot below the maximum has just opened.
       */
      public synchronized boolean removeEntry(InstanceEntry<?> entry) {
         if (instances.remove(entry)) {
            if (!waitingThreads.isEmpty()) {
               waitingThreads.get(0).add(NULL_INSTANCE);
            }
         }
         return isDead();
      }

      /**
       * Drops this entry from the runtime map when removing the instance left it dead.
       */
      private void removeEntryAndCheckDead(InstanceEntry<?> entry) {
         if (removeEntry(entry)) {
            LocalAssetRuntime.this.removeEntry(this);
         }
      }

      /**
       * Same reverse-order idle or forced close as the runtime-level closeAll, but limited to this
       * entry's instances, and it purges the entry once it becomes dead.
       */
      public int closeAll(long currentTime, boolean force, ProgressCallback progress) {
         List<InstanceEntry<?>> entries = addInstancesTo(new LinkedList<InstanceEntry<?>>());
         int total = 0;
         ListIterator<InstanceEntry<?>> iter = entries.listIterator(entries.size());
         while (iter.hasPrevious()) {
            InstanceEntry<?> entry = iter.previous();
            if (force) {
               entry.forceClose(progress);
            }
            if (force || entry.closeIfIdle(currentTime, progress)) {
               ++total;
               removeEntryAndCheckDead(entry);
            }
         }
         return total;
      }

      /**
       * Has the side effect of closing and removing every instance that reports itself no longer
       * open, returning states only for the survivors.
       */
      public List<AssetState> getAssetState() {
         List<InstanceEntry<?>> entries = addInstancesTo(new LinkedList<InstanceEntry<?>>());
         if (entries.isEmpty()) {
            return Collections.emptyList();
         }
         final ArrayList<AssetState> list = new ArrayList<AssetState>(entries.size());
         for (InstanceEntry<?> entry : entries) {
            if (entry.closeIfInvalid(null)) {
               removeEntryAndCheckDead(entry);
            } else {
               list.add(entry.buildState());
            }
         }
         return list;
      }

      /**
       * Closes the instance with the given id even if it is active; the finally block removes it
       * from the pool even when the close throws.
       */
      public void forceCloseAsset(AssetContext context, Asset<? extends C> asset, int id, ProgressCallback progress) {
         final InstanceEntry<C> instanceEntry = getInstanceEntry(id);
         if (instanceEntry == null) {
            return;
         }
         if (logger.isDebugEnabled()) {
            logger.debug("Force closing: " + AssetUtils.getAssetName(context, asset));
         }
         try {
            instanceEntry.forceClose(progress);
         } finally {
            removeEntryAndCheckDead(instanceEntry);
         }
      }
   }

   /**
    * Marker queued to wake a waiter; it has no asset and no policy, is only compared by identity,
    * and is never checked out.
    */
   private final InstanceEntry NULL_INSTANCE = new InstanceEntry(this);

   /**
    * One instance of an asset. Its fields are guarded by its own monitor, while slow work such as
    * creating, probing and closing the instance runs with the status set to a transitional value
    * that other callers wait out. It also serves as the policy's view of the instance through
    * AssetNode.
    */
   private static class InstanceEntry<C> implements RuntimePolicy.AssetNode {
      private final LocalAssetRuntime runtime;
      private final RuntimeAsset<C> asset;
      /**
       * Hash of the asset when this entry was built; comparing it after asset calls detects an
       * asset mutated mid-operation.
       */
      int originalHashCode;
      private final RuntimePolicy policy;

      private C instance;
      private AssetContext context;
      private int activeCount;
      /**
       * Peak active count since the last reset, passed to the policy when it chooses the idle
       * time.
       */
      private int maxActiveCount;
      private long firstAccessed;
      private long lastAccessed;
      private long closed;
      /**
       * Starts at -1 and is passed back to the policy as the previous value each time it is
       * recomputed.
       */
      private long maxIdleTime = -1;
      /**
       * Absolute time at which an idle instance expires, or 0 when none is set.
       */
      private long idleTimeoutTime;
      /**
       * Currently scheduled timeout; a TimeoutTask whose own future no longer matches knows it is
       * stale.
       */
      private ScheduledFuture<?> timeoutFuture;

      /**
       * Assets this instance checked out while it was being created, keyed by asset, so at most
       * one parameter per asset is kept.
       */
      private Map<Asset<?>,ParameterEntry> parameters = new LinkedHashMap<Asset<?>,ParameterEntry>();
      /**
       * Keyed by identity, counting how many check-outs of this instance each parent made during
       * the parent's own open or close.
       */
      private IdentityHashMap<InstanceEntry<?>,Integer> parents = new IdentityHashMap<InstanceEntry<?>,Integer>(1);

      /**
       * Null until the first setStatus; closeIfIdle treats null as already closed.
       */
      private AssetStatus status;

      private InstanceEntry(LocalAssetRuntime runtime, RuntimeAsset<C> asset) {
         this.runtime = runtime;
         this.asset = asset;
         this.originalHashCode = asset.hashCode();
         this.policy = runtime.getRuntimePolicy(asset);
      }

      private InstanceEntry(LocalAssetRuntime runtime) {
         this.runtime = runtime;
         this.asset = null;
         this.originalHashCode = 0;
         this.policy = null;
      }

      /**
       * Waits on this monitor while the status is transitional, up to STABLE_TIMEOUT from the
       * start; a status set to OPENING at time 1000 is waited on until 61000 at most. Timing out
       * or being interrupted forces ERROR, and an interrupt is re-asserted so that callers'
       * interrupt checks still see it.
       */
      private synchronized AssetStatus waitForStableStatus() {
         try {
            long end = runtime.getCurrentTime() + STABLE_TIMEOUT;
            while (isUnstable(status)) {
               long now = runtime.getCurrentTime();
               if (now >= end) {
                  break;
               }
               wait(end - now);
            }
            if (isUnstable(status)) {
               logger.error("Waited longer than " + STABLE_TIMEOUT + "ms for asset status to stabilize: " + toString());
               setStatus(AssetStatus.ERROR);
            }
         } catch (InterruptedException e) {
            logger.error("Interrupted while waiting for asset status to stabilize: " + toString());
            setStatus(AssetStatus.ERROR);
            Thread.currentThread().interrupt();
         }
         return status;
      }

      /**
       * Ignores repeated statuses and stamps the close time on CLOSED. notifyAll wakes
       * waitForStableStatus only on leaving a transitional status.
       */
      private synchronized void setStatus(AssetStatus status) {
         if (status != this.status) {
            this.status = status;
            if (status == AssetStatus.CLOSED) {
               closed = runtime.getCurrentTime();
            }
            // The snapshot is taken now because delivery happens later on the event thread, so
            // listeners see the values as they were at this change.
            final AssetStateImpl state = buildState();
            getEventThread().execute(new Runnable() {
               @Override
               public void run() {
                  runtime.assetStatusChanged(null, runtime, asset, state);
               }
            });
            if (!isUnstable(status)) {
               notifyAll();
            }
         }
      }

      /**
       * Unlike setStatus, the state here is built on the event thread at delivery time, so it can
       * show a later status than the one in force when the error arose.
       */
      private void sendError(final LisaException e) {
         getEventThread().execute(new Runnable() {
            @Override
            public void run() {
               runtime.assetError(null, runtime, asset, buildState(), e);
            }

         });
      }

      /**
       * Copies all fields under this monitor into a new AssetStateImpl; the fields are written
       * directly, without setters.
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

      @Override
      public int getId() {
         return System.identityHashCode(this);
      }

      @Override
      public RuntimeScope getRuntimeScope() {
         return runtime.getRuntimeScope();
      }

      /**
       * A probe failure becomes false plus an asynchronous error event, so callers treat the
       * instance as closed rather than failing.
       */
      private synchronized boolean isOpen(ProgressCallback progress) {
         try {
            boolean instanceOpen = asset.isInstanceOpen(context, instance, progress);
            checkAssetHashCode();
            return instanceOpen;
         } catch (LisaException e) {
            sendError(e);
            return false;
         }
      }

      /**
       * Updates the stored hash before throwing, so the same change is reported only once.
       */
      private synchronized void checkAssetHashCode() throws LisaException {
         int hashCode = asset.hashCode();
         if (originalHashCode != hashCode) {
            // update our hash code to avoid sending this error again
            originalHashCode = hashCode;
            throw new LisaException("Asset was changed during an operation: " + AssetUtils.getAssetName(asset), null);
         }
      }

      /**
       * Under the lock it waits for a stable status, rejects closed or failed entries, asks the
       * policy about sharing an active instance, records the parent from the thread stack and sets
       * OPENING. Outside the lock it revalidates an idle instance or creates one, then counts the
       * use and cancels any idle timeout. Finally it links itself as the parent's parameter and
       * picks an idle time. On any path other than SUCCESS, the finally block undoes the parent
       * link and sets the status, ERROR unless it became ACTIVE.
       */
      public CheckOutResult checkOut(AssetContext context, final ProgressCallback progress) throws LisaException {
         InstanceEntry<?> parent;
         synchronized (this) {
            waitForStableStatus();
            if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
               return CheckOutResult.CLOSED;
            }

            List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
            parent = openCloseStack.isEmpty() ? null : openCloseStack.get(0);
            // The reuse policy is consulted only for an instance already in use; an idle open
            // instance is always reused.
            if (activeCount > 0 && !policy.canReuseInstance(context, asset, runtime.getRuntimeScope(),
                    instance,
                    activeCount,
                    this, parent)) {
               return CheckOutResult.REJECTED;
            }
            if (parent != null) {
               addParent(parent);
            }
            setStatus(AssetStatus.OPENING);
         }
         boolean close = false;
         boolean open = false;
         C instance = null;
         AssetStatus newStatus = AssetStatus.ERROR;
         try {
            synchronized (this) {
               instance = this.instance;
               // Only an idle instance is probed; one already active is assumed open.
               if (instance != null && activeCount == 0) {
                  // it's open, check to see if it's still open
                  if (!isOpen(ProgressUtils.wrap(progress, 0.0, .1))) {
                     close = true;
                  }
               } else if (instance == null) {
                  resetInstanceState();
                  open = true;
               }
            }
            if (close) {
               // we need to close it first
               close(ProgressUtils.wrap(progress, 0.1, .2));
               // Here newStatus stays ERROR, so the finally block marks this entry ERROR and the
               // next check-out attempt on it reports CLOSED.
               return null;
            } else if (open) {
               // create the instance
               instance = open(context, progress);
            }
            // we opened or it's still open
            synchronized (this) {
               if (open) {
                  this.instance = instance;
                  this.context = context;
               }
               // Example: from 1 to 2 active uses raises a peak of 1 to 2, and the peak stays at 2
               // after later check-ins.
               if (++activeCount > maxActiveCount) {
                  maxActiveCount = activeCount;
               }
               lastAccessed = runtime.getCurrentTime();
               if (firstAccessed == 0) {
                  firstAccessed = lastAccessed;
               }
               // Clearing the deadline together with the cancel keeps a pending timeout task from
               // closing an instance that is in use again.
               idleTimeoutTime = 0;
               cancelTimeout();
            }

            if (parent != null) {
               // this is for a temporary reference and will be unset on exiting
               parent.addParameter(this, instance);
            }

            synchronized (this) {
               // get an instance-specific timeout if necessary
               this.maxIdleTime = policy.getMaxIdleTime(context, asset, runtime.scope, instance, this, maxActiveCount, maxIdleTime);
               // The asset's own policy has priority; any negative answer defers to the runtime
               // policy.
               if (this.maxIdleTime < 0) {
                  this.maxIdleTime = runtime.policy.getMaxIdleTime(context, asset, runtime.scope, instance, this, maxActiveCount, maxIdleTime);
               }

               newStatus = AssetStatus.ACTIVE;
               return CheckOutResult.SUCCESS;
            }
         } catch (LisaException e) {
            // Only LisaException gets an error event here; any exception still reaches the finally
            // block, which sets ERROR.
            sendError(e);
            throw e;
         } finally {
            try {
               if (newStatus != AssetStatus.ACTIVE) {
                  removeParent(parent);
               }
            } finally {
               setStatus(newStatus);
            }
         }
      }

      protected synchronized C getInstance() {
         return instance;
      }

      /**
       * Returns null if the instance is not this entry's. Drops one use; at zero uses the policy
       * decides between closing now and scheduling an idle timeout, and the instance is probed
       * unless it is already closing. The finally block unlinks this entry from the parent on top
       * of the thread stack and sets the final status.
       */
      public AssetStatus checkIn(C instance, ProgressCallback progress) {
         synchronized (this) {
            if (instance != this.instance) {
               return null;
            }

            waitForStableStatus();
            if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
               return status;
            }

            setStatus(AssetStatus.INACTIVATING);
         }
         boolean close = false;
         AssetStatus newStatus = AssetStatus.ERROR;
         try {
            synchronized (this) {
               // Example: 2 uses become 1 and the status stays ACTIVE; 1 becomes 0 and the idle
               // handling below runs.
               if (--activeCount > 0) {
                  newStatus = AssetStatus.ACTIVE;
               } else {
                  // Pins the count at zero, so an extra check-in cannot leave it negative.
                  activeCount = 0;
                  final long currentTime = runtime.getCurrentTime();
                  // close the asset if there's no timeout, otherwise tell the
                  // timeout thread we need to be closed at the timeout
                  this.maxIdleTime = policy.getMaxIdleTime(context, asset, runtime.scope, instance, null, maxActiveCount, maxIdleTime);
                  if (this.maxIdleTime == -1) {
                     this.maxIdleTime = runtime.policy.getMaxIdleTime(context, asset, runtime.scope, instance, null, maxActiveCount, maxIdleTime);
                  }
                  // An idle time of zero or less after both policies closes at once; 30000 instead
                  // sets the deadline to now plus 30000 and schedules a task for then.
                  if (this.maxIdleTime <= 0) {
                     close = true;
                     newStatus = AssetStatus.CLOSED;
                  } else {
                     scheduleForTimeout(currentTime, this.maxIdleTime);
                  }
               }
               if (!close) {
                  // Probed even while still active; a probe failure closes the instance with
                  // ERROR.
                  if (!isOpen(ProgressUtils.wrap(progress, 0.0, 0.5))) {
                     close = true;
                     newStatus = AssetStatus.ERROR;
                  }
               }
            }
            if (close) {
               synchronized (this) {
                  // first set it as open in case somebody is waiting for the transition from opening to open
                  setStatus(AssetStatus.OPEN);
                  setStatus(AssetStatus.CLOSING);
               }

               // close reports CLOSED or ERROR, and that becomes the status returned to the
               // caller.
               newStatus = close(ProgressUtils.wrap(progress, 0.5, 1.0));
            } else {
               // if still in use we stay active, otherwise the instance is idle but open
               if (newStatus != AssetStatus.ACTIVE) {
                  newStatus = AssetStatus.OPEN;
               }
            }
         } finally {
            try {
               // A check-in made while another entry is opening or closing on this thread, for
               // example when close returns its parameters, removes the link to that entry.
               List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
               if (!openCloseStack.isEmpty()) {
                  InstanceEntry<?> parent = openCloseStack.get(0);
                  parent.removeParameter(this);
                  removeParent(parent);
               }
            } finally {
               setStatus(newStatus);
            }
         }
         return newStatus;
      }

      /**
       * schedule can run the task before its future is stored, so the task first waits on its own
       * monitor until myFuture is set here. There is no deadlock, because the task takes this
       * entry's monitor only after that handoff.
       */
      private synchronized void scheduleForTimeout(long currentTime, long maxIdleTime) {
         // remember when the idle instance expires and schedule a task to close it then
         idleTimeoutTime = currentTime + maxIdleTime;
         if (idleTimeoutEnabled) {
            TimeoutTask timeoutTask = new TimeoutTask();
            timeoutFuture = getTimeoutThread().schedule(timeoutTask, maxIdleTime, TimeUnit.MILLISECONDS);
            synchronized (timeoutTask) {
               timeoutTask.myFuture = timeoutFuture;
               timeoutTask.notify();
            }
         }
      }

      /**
       * cancel(false) does not interrupt a running task; that task then finds timeoutFuture no
       * longer matches its own and returns.
       */
      private synchronized void cancelTimeout() {
         if (timeoutFuture != null) {
            if (!timeoutFuture.cancel(false)) {
               if (logger.isDebugEnabled()) {
                  logger.debug("Timeout task could not be cancelled");
               }
            }
            timeoutFuture = null;
         }
      }

      /**
       * Closes the instance when its idle deadline arrives, unless a newer timeout or cancellation
       * replaced it first.
       */
      private class TimeoutTask implements Runnable {

         private ScheduledFuture<?> myFuture;

         @Override
         public void run() {
            synchronized (this) {
               // Waits for the handoff in scheduleForTimeout; an interrupt abandons the timeout.
               while (myFuture == null) {
                  try {
                     wait();
                  } catch (InterruptedException e) {
                     return;
                  }
               }
            }
            synchronized (InstanceEntry.this) {
               // Stale if a later check-out cancelled it or a newer timeout replaced it.
               if (timeoutFuture != myFuture) {
                  return;
               }
               timeoutFuture = null;
            }
            // Long.MAX_VALUE makes any set deadline count as passed, so only an instance that is
            // in use again survives.
            if (closeIfIdle(Long.MAX_VALUE, null)) {
               if (logger.isDebugEnabled()) {
                  logger.debug("Timing out idle asset: " + AssetUtils.getAssetName(asset));
               }
               runtime.removeEntry(InstanceEntry.this);
            } else {
               synchronized (InstanceEntry.this) {
                  // Elapsed time is measured with the system clock, not getCurrentTime.
                  logger.info("Asset was not idle when scheduled to be removed, open for "
                          + (System.currentTimeMillis() - lastAccessed) + " ms, "
                          + activeCount + " usages: " + AssetUtils.getAssetName(asset));
               }
            }
         }
      }

      /**
       * Returns true when the instance is already closed, failed or never started, or when this
       * call closed it. Only idle instances close, either because they are no longer open or
       * because currentTime has reached the deadline; with a deadline of 5000, a time of 4999
       * keeps the instance and 5000 closes it.
       */
      public boolean closeIfIdle(long currentTime, ProgressCallback progress) {
         boolean close = false;
         synchronized (this) {
            waitForStableStatus();
            if (status == null || status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
               if (status == null) {
                  // Set directly, without setStatus, so no event is sent for an entry that never
                  // started.
                  status = AssetStatus.CLOSED;
               }
               return true;
            }
            if (activeCount == 0) {
               if (!isOpen(ProgressUtils.wrap(progress, 0.0, .5))) {
                  close = true;
               } else if (idleTimeoutTime > 0 && currentTime >= idleTimeoutTime) {
                  close = true;
               }
            }
            if (close) {
               setStatus(AssetStatus.CLOSING);
            }
         }
         if (close) {
            AssetStatus newStatus = AssetStatus.ERROR;
            try {
               newStatus = close(ProgressUtils.wrap(progress, 0.5, 1.0));
            } finally {
               setStatus(newStatus);
            }
         }
         return close;
      }

      /**
       * Closes whenever the probe fails, even if the instance is in use; returns true also when it
       * was already closed or failed.
       */
      public boolean closeIfInvalid(ProgressCallback progress) {
         boolean close = false;
         synchronized (this) {
            waitForStableStatus();
            if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
               return true;
            }
            if (!isOpen(ProgressUtils.wrap(progress, 0.0, .5))) {
               close = true;
               setStatus(AssetStatus.CLOSING);
            }
         }
         if (close) {
            AssetStatus newStatus = AssetStatus.ERROR;
            try {
               newStatus = close(ProgressUtils.wrap(progress, 0.5, 1.0));
            } finally {
               setStatus(newStatus);
            }
         }
         return close;
      }

      /**
       * Closes even an active instance; close only logs a warning for that case.
       */
      public void forceClose(ProgressCallback progress) {
         synchronized (this) {
            waitForStableStatus();
            if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
               return;
            }
            setStatus(AssetStatus.CLOSING);
         }
         AssetStatus newStatus = AssetStatus.ERROR;
         try {
            newStatus = close(progress);
         } finally {
            setStatus(newStatus);
         }
      }

      /**
       * Pushes itself on the thread stack, so check-outs made by createInstance become this
       * entry's parameters. On failure, close releases those parameters, and the original
       * exception still propagates.
       */
      private C open(AssetContext context, ProgressCallback progress) throws LisaException {
         boolean success = false;
         C instance = null;
         List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
         openCloseStack.add(0, this);
         try {
            instance = asset.createInstance(context, ProgressUtils.wrap(progress, .2, 1));
            checkAssetHashCode();
            success = true;
            return instance;
         } finally {
            openCloseStack.remove(0);
            if (!success) {
               close(ProgressUtils.wrapIndeterminate(progress));
            }
         }
      }

      /**
       * Pushes itself on the thread stack, takes the instance and resets the counters under the
       * lock, then closes the instance outside the lock. Any exception yields ERROR plus an error
       * event. The finally block always returns the parameters to their runtime, so children are
       * closed after their parent and even when the parent's close failed.
       */
      private AssetStatus close(ProgressCallback progress) {
         AssetStatus newStatus = AssetStatus.ERROR;
         AssetContext context = null;
         List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
         openCloseStack.add(0, this);
         try {
            C instanceCopy = null;
            synchronized (this) {
               cancelTimeout();
               context = this.context;
               if (instance == null) {
                  resetInstanceState();
               } else {
                  if (activeCount > 0) {
                     logger.warn("Asset " + asset + " is being closed while it's still active.");
                  }
                  instanceCopy = instance;
                  resetInstanceState();
               }
            }
            if (instanceCopy != null) {
               // close the actual instance if it wasn't null
               asset.closeInstance(context, instanceCopy, ProgressUtils.wrap(progress, 0.0, 0.5));
               checkAssetHashCode();
            }
            newStatus = AssetStatus.CLOSED;
         } catch (Exception e) {
            // Wraps non-LisaException errors, keeping their message and cause.
            LisaException error = e instanceof LisaException ? (LisaException)e : new LisaException(e.getMessage(), e);
            sendError(error);
            return newStatus;
         } finally {
            Map<Asset<?>,Object> parameters = getAndClearParameters();
            if (!parameters.isEmpty()) {
               // The second half of the progress range is split evenly across the parameters, one
               // step per close.
               progress = ProgressUtils.wrapCounter(ProgressUtils.wrap(progress, 0.5, 1.0), parameters.size());
               for (Map.Entry<Asset<?>,Object> parameterEntry : parameters.entrySet()) {
                  runtime.closeAsset(context, parameterEntry.getKey(), parameterEntry.getValue(), ProgressUtils.nextCounter(progress));
               }
            }
            openCloseStack.remove(0);
         }
         return newStatus;
      }

      /**
       * Leaves context, access stamps and close time as they were, so a state built later still
       * shows the history.
       */
      private synchronized void resetInstanceState() {
         instance = null;
         activeCount = 0;
         maxActiveCount = 0;
         idleTimeoutTime = 0;
      }

      /**
       * Listening lets the parameter's closure or failure make this entry check whether it is
       * still valid.
       */
      public synchronized void addParameter(InstanceEntry<?> instanceEntry, Object instance) {
         ParameterEntry entry = new ParameterEntry(this, instanceEntry, instance);
         parameters.put(entry.parameter.asset, entry);
         entry.startListening();
      }

      /**
       * Removes the link only if the asset maps to this exact instance entry; a different instance
       * of the same asset is left alone.
       */
      public synchronized boolean removeParameter(InstanceEntry<?> instanceEntry) {
         ParameterEntry parameterEntry = parameters.get(instanceEntry.asset);
         if (parameterEntry == null) {
            logger.warn("Tried to remove nonexistent parameter " + AssetUtils.getAssetName(instanceEntry.asset) + " from asset " + AssetUtils.getAssetName(asset));
            return false;
         } else if (parameterEntry.parameter != instanceEntry) {
            return false;
         } else {
            parameterEntry.stopListening();
            parameters.remove(instanceEntry.asset);
            return true;
         }
      }

      /**
       * Snapshot of asset to instance in insertion order, after which all listeners stop and the
       * map empties, so each parameter is returned once.
       */
      public synchronized Map<Asset<?>,Object> getAndClearParameters() {
         if (parameters.isEmpty()) {
            return Collections.emptyMap();
         }
         Map<Asset<?>,Object> map = new LinkedHashMap<Asset<?>,Object>();
         for (ParameterEntry entry : parameters.values()) {
            map.put(entry.parameter.asset, entry.parameterInstance);
            entry.stopListening();
         }
         parameters.clear();
         return map;
      }

      /**
       * Copies the parameters under the lock, then asks each parameter's own runtime for a current
       * state outside it, reporting only those that still exist.
       */
      public void listChildren(AssetContext context, Listener listener) {
         List<ParameterEntry> parameterCopy;
         synchronized (this) {
            if (parameters.isEmpty()) {
               return;
            }
            parameterCopy = new ArrayList<ParameterEntry>(parameters.values());
         }

         for (ParameterEntry parameterEntry : parameterCopy) {
            // in order to use the context for the parameter itself, we have to fetch the current state for the
            // parameter instance
            AssetState state = parameterEntry.parameter.runtime.getAssetState(context, parameterEntry.parameter.asset, parameterEntry.parameter.getId());
            if (state != null) {
               listener.assetStatusChanged(context, parameterEntry.parameter.runtime, parameterEntry.parameter.asset, state);
            }
         }
      }

      /**
       * Example: two check-outs of this instance during one parent's open count 2 for that parent.
       */
      private synchronized void addParent(InstanceEntry<?> parent) {
         Integer count = parents.get(parent);
         count = count == null ? 1 : count + 1;
         parents.put(parent, count);
      }

      /**
       * A count of 2 drops to 1, and 1 removes the key. A null parent, as checkOut passes with no
       * parent, finds no count, and removing it changes nothing.
       */
      private synchronized void removeParent(InstanceEntry<?> parent) {
         Integer count = parents.get(parent);
         if (count != null && count > 1) {
            parents.put(parent, count - 1);
         } else {
            parents.remove(parent);
         }
      }

      @Override
      public synchronized String toString() {
         // Falls back to the asset type when the asset has no info.
         AssetInfo info = asset.getInfo();
         if (info == null) {
            return status + ": " + asset.getType();
         }
         return status + ": " + info.getName() + " (" + info.getType() + ")";
      }

      @Override
      public Asset<?> getAsset() {
         return asset;
      }

      @Override
      public synchronized List<? extends InstanceEntry<?>> getParents() {
         // Returns a copy, so callers can iterate without holding this monitor.
         return parents.isEmpty() ? Collections.<InstanceEntry<?>>emptyList() : new ArrayList<InstanceEntry<?>>(parents.keySet());
      }

      public void listParents(AssetContext context, Listener listener) {
         for (InstanceEntry parent : getParents()) {
            listener.assetStatusChanged(context, parent.runtime, parent.asset, parent.buildState());
         }
      }

      /**
       * Snapshots the fields under the lock and formats outside it. Uses not explained by parents
       * are counted as unknown: 3 active uses with one parent counting 2 print 1 unknown parent.
       */
      void toDebugString(StringBuilder buffer) {
         int activeCount;
         LinkedHashMap<InstanceEntry<?>,Integer> parents;
         List<ParameterEntry> parameterEntries;
         synchronized (this) {
            buffer.append("\t");
            appendDebugIdentityString(buffer);
            activeCount = this.activeCount;
            parents = new LinkedHashMap<InstanceEntry<?>,Integer>(this.parents);
            parameterEntries = new ArrayList<ParameterEntry>(parameters.values());
         }
         if (activeCount > 0) {
            buffer.append(", active count: ").append(activeCount);
         }
         if (!parents.isEmpty()) {
            buffer.append("\n\t\tParents:");
            for (Map.Entry<InstanceEntry<?>,Integer> entry : parents.entrySet()) {
               buffer.append("\n\t\t\t");
               InstanceEntry<?> parent = entry.getKey();
               parent.appendDebugIdentityString(buffer);
               buffer.append(" (").append(entry.getValue()).append(")");
               // Scopes are compared by reference; the parent's scope is printed only when it
               // differs.
               if (parent.getRuntimeScope() != getRuntimeScope()) {
                  // if this scope is different than ourselves, add it also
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
               if (parameterEntry.parameter.runtime != runtime) {
                  // if the child scope is different, add it also
                  buffer.append(" (").append(parameterEntry.parameter.runtime.getRuntimeScope()).append(")");
               }
            }
         }
      }

      /**
       * Asset, type, identity id and status, all read under this monitor.
       */
      private synchronized void appendDebugIdentityString(StringBuilder buffer) {
         buffer.append(asset).append(" (").append(asset.getType()).append(") (")
                 .append(getId())
                 .append(") (").append(status).append(")");
      }
   }

   /**
    * Listens on the parameter's runtime for that parameter's asset, and on a close, an error or a
    * runtime stop re-checks the parent, removing it from its runtime's pool if it is no longer
    * open.
    */
   private static class ParameterEntry implements Listener {

      private final InstanceEntry<?> parent;
      private final InstanceEntry<?> parameter;
      private final Object parameterInstance;

      private ParameterEntry(InstanceEntry<?> parent, InstanceEntry<?> parameter, Object parameterInstance) {
         this.parent = parent;
         this.parameter = parameter;
         this.parameterInstance = parameterInstance;
      }

      public void startListening() {
         parameter.runtime.addListener(parameter.context, this, parameter.asset);
      }

      public void stopListening() {
         parameter.runtime.removeListener(parameter.context, this, parameter.asset);
      }

      /**
       * closeIfInvalid closes the parent only if its probe fails; a still-open parent is kept.
       */
      private void checkStatus() {
         if (parent.closeIfInvalid(null)) {
            parent.runtime.removeEntry(parent);
         }
      }

      @Override
      public void assetStatusChanged(AssetContext context, AssetRuntime source, Asset<?> asset, AssetState state) {
         // Other status changes of the parameter are ignored.
         if (state.getStatus() == AssetStatus.CLOSED) {
            checkStatus();
         }
      }

      @Override
      public void assetError(AssetContext context, AssetRuntime source, Asset<?> asset, AssetState state, LisaException error) {
         checkStatus();
      }

      @Override
      public void runtimeStopped(AssetContext context, AssetRuntime source) {
         checkStatus();
      }

      private void appendDebugIdentityString(StringBuilder buffer) {
         buffer.append(parameter.asset).append(" (").append(parameter.asset.getType()).append(") (").append(parameter.getId()).append(")");
         // Appends the status only when the parameter's runtime still knows the instance.
         AssetState assetState = parameter.runtime.getAssetState(parameter.context, parameter.asset, parameter.getId());
         if (assetState != null) {
            buffer.append(" (").append(assetState.getStatus()).append(")");
         }
      }
   }

   /**
    * This method is not meant to be parsed for data. It's intended
    * to help developers fix problems.
    *
    * @return a debugging string for this runtime.
    */
   public String toDebugString() {
      StringBuilder buffer = new StringBuilder();
      // Starts with the scope, then adds one indented block per instance, or "empty".
      buffer.append(scope);
      List<InstanceEntry<?>> entryList = getInstanceEntries();
      if (entryList.isEmpty()) {
         buffer.append("\n\tempty");
      } else {
         for (InstanceEntry<?> instanceEntry : entryList) {
            buffer.append("\n");
            instanceEntry.toDebugString(buffer);
         }
      }
      return buffer.toString();
   }

   /**
    * SUCCESS returns the instance, CLOSED drops the candidate from the pool, and REJECTED passes
    * it to the next waiter.
    */
   enum CheckOutResult {
      SUCCESS, CLOSED, REJECTED
   }

   /**
    * Immutable to callers once built: buildState fills the fields directly and then only getters
    * read them.
    */
   private static class AssetStateImpl implements AssetState {

      /**
       * The resource texts serve both as display labels and as the property names that the lookups
       * below compare with equals.
       */
      private static final String EXTRA_PROP_FIRST_ACCESSED = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.1");
      private static final String EXTRA_PROP_LAST_ACCESSED = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.2");
      private static final String EXTRA_PROP_REFERENCE_COUNT = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.3");
      private static final String EXTRA_PROP_IDLE_TIMEOUT = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.4");
      private static final String EXTRA_PROP_CLOSED = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.5");

      private final int id;
      private final AssetRuntime source;
      private final Asset<?> asset;
      private AssetStatus status;
      private int referenceCount;
      private long firstAccessed;
      private long lastAccessed;
      private long idleTimeout;
      private long closedTime;

      private AssetStateImpl(int id, AssetRuntime source, Asset<?> asset) {
         this.id = id;
         this.source = source;
         this.asset = asset;
      }

      @Override
      public int getId() {
         return id;
      }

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
       * A zero value means unset, so only non-zero timestamps, counts and deadlines are listed.
       */
      @Override
      public Collection<String> getExtraPropertyNames() {
         List<String> list = new LinkedList<String>();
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

      /**
       * Gives relative times for the timestamps and the plain count for references; an unknown
       * name yields null.
       */
      @Override
      public String getExtraPropertyValue(String name) {
         if (EXTRA_PROP_FIRST_ACCESSED.equals(name)) {
            return describeTime(firstAccessed);
         } else if (EXTRA_PROP_LAST_ACCESSED.equals(name)) {
            return describeTime(lastAccessed);
         } else if (EXTRA_PROP_REFERENCE_COUNT.equals(name)) {
            return Integer.toString(referenceCount);
         } else if (EXTRA_PROP_IDLE_TIMEOUT.equals(name)) {
            return describeTime(idleTimeout);
         } else if (EXTRA_PROP_CLOSED.equals(name)) {
            return describeTime(closedTime);
         }
         return null;
      }

      /**
       * Tooltips show the absolute date for times and a formatted count for references; an unknown
       * name yields null.
       */
      @Override
      public String getExtraPropertyTooltip(String name) {
         if (EXTRA_PROP_FIRST_ACCESSED.equals(name)) {
            return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Date(firstAccessed));
         } else if (EXTRA_PROP_LAST_ACCESSED.equals(name)) {
            return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Date(lastAccessed));
         } else if (EXTRA_PROP_REFERENCE_COUNT.equals(name)) {
            return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.6", referenceCount);
         } else if (EXTRA_PROP_IDLE_TIMEOUT.equals(name)) {
            return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Date(idleTimeout));
         } else if (EXTRA_PROP_CLOSED.equals(name)) {
            return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Date(closedTime));
         }
         return null;
      }
   }

   /**
    * Relative to the system clock at call time, so the same state reads differently later.
    */
   private static String describeTime(long time) {
      return describeInterval(time - System.currentTimeMillis());
   }

   /**
    * Largest unit first, so describeInterval picks the largest unit with a non-zero value.
    */
   private static final TimeUnit[] timeUnitOrder = {
           TimeUnit.DAYS,
           TimeUnit.HOURS,
           TimeUnit.MINUTES,
           TimeUnit.SECONDS
   };

   /**
    * Zero or negative intervals read as past. Units are tried from days down, truncating;
    * 5,400,000 ms is 0 days and 1 hour, so it prints as 1 hour. Below one second the loop ends on
    * SECONDS with 0.
    */
   private static String describeInterval(long interval) {
      boolean ago = interval <= 0;
      interval = Math.abs(interval);
      TimeUnit describeTimeUnit = TimeUnit.SECONDS;
      long describeAbsInterval = 0;
      for (int i = 0, timeUnitOrderLength = timeUnitOrder.length; i < timeUnitOrderLength; i++) {
         TimeUnit timeUnit = timeUnitOrder[i];
         long converted = timeUnit.convert(interval, TimeUnit.MILLISECONDS);
         describeTimeUnit = timeUnit;
         describeAbsInterval = converted;
         // After DAYS, a zero in the larger unit already bounds the next one below 100 (under 24
         // hours, under 60 minutes or seconds), so each later unit stops at its first non-zero
         // value.
         if (converted > 0 && (converted < 100 || i == 0)) {
            break;
         }
      }
      // Picks a message key by past or future and by singular or plural, where a value of exactly
      // 1 counts as singular.
      switch (describeTimeUnit) {
         case DAYS:
            return ago ? describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.5") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.5", describeAbsInterval)
                    : describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.9") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.9", describeAbsInterval);
         case HOURS:
            return ago ? describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.4") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.4", describeAbsInterval)
                    : describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.8") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.8", describeAbsInterval);
         case MINUTES:
            return ago ? describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.3") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.3", describeAbsInterval)
                    : describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.7") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.7", describeAbsInterval);
         case SECONDS:
            return ago ? describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.2") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.2", describeAbsInterval)
                    : describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.6") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.6", describeAbsInterval);
      }
      return null;
   }
}
