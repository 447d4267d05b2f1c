/*
 * Wraps a java.nio WatchService so that directory events reach their handlers in batches rather
 * than one by one. The first register call starts two task managers, a new watch service and a
 * pulse subscription. After that, a single-threaded WatchTask takes one signalled key and hands it
 * back to process, which turns each accepted event into a completion task on the pooled manager.
 * Those tasks feed a per-directory CompleteEventStore, and every pulse tells each store to notify
 * the handlers registered for its directory. When the last watch key is removed, everything is
 * stopped again, and mapSafety guards the maps shared by these threads.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.io.Closeables;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.concurrent.Task;
import com.obvelor.lisa.concurrent.TaskCompleter;
import com.obvelor.lisa.concurrent.TaskManager;
import com.obvelor.lisa.concurrent.TaskManagers;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watch service that only notifies callbacks after some action completes.
 */
class OnCompletionCallbackWatchService implements CallbackWatchService, WatchKeyProcessor, PulseCallback {

    private static final Logger log = LoggerFactory.getLogger(OnCompletionCallbackWatchService.class);
    @NonNls
    private static final String TASK_POOL_NAME = "completionWatchService";

    @NonNls
    private static final String DEF_UPDATE_INTERVAL_PROP = "lisa.watchService.callback.interval";
    /**
     * Read once per instance from the environment property, with 5 as the fallback given to
     * StrUtil.safeIntValue.
     */
    private final int defaultUpdateInterval = StrUtil.safeIntValue(
            Environment.getProperty(DEF_UPDATE_INTERVAL_PROP),
            5
    );
    /**
     * Only read by startPulse, so a change takes effect at the next startup, not on a pulse
     * already running.
     */
    private int updateInterval = defaultUpdateInterval;

    /**
     * Runs the completion tasks built from events, possibly on several threads.
     */
    private final TaskManager<CompletionTask> taskManager;
    /**
     * Runs one WatchTask at a time; each processed key queues the next one through resetKey.
     */
    private final TaskManager<WatchTask> watchThread;

    /**
     * Replaced by a new service on each startup and closed by stopServicesAndThreads.
     */
    private WatchService watchService;

    /**
     * One directory can have many handlers, and one handler can be on many directories.
     */
    private final SetMultimap<Path, DirectoryEventHandler> pathsToCallbacks;
    /**
     * Its emptiness is the signal used both to start up in register and to shut down in
     * stopWatchServiceIfDone.
     */
    private final Map<Path, WatchKey> watchKeys;
    /**
     * No eviction is configured, so entries leave only through invalidate or invalidateAll.
     */
    private final LoadingCache<Path, CompleteEventStore> stores;
    /**
     * Write lock for changes to the maps, read lock for pulse iteration and the shutdown check; it
     * is reentrant, which nested calls below rely on.
     */
    private final ReadWriteLock mapSafety = new ReentrantReadWriteLock();

    private boolean completeEventsImmediately = false;

    /**
     * Handed to each AwaitCompletionTask; it stays null unless setCompletionTest is called.
     */
    private Predicate<CompletionWatchEvent> completionTest;
    /**
     * Null accepts every event; otherwise an event is kept only when the predicate returns true
     * for its path.
     */
    private Predicate<Path> eventFilter;

    OnCompletionCallbackWatchService() {
        taskManager = TaskManagers.getConfiguredManager(TASK_POOL_NAME);
        watchThread = TaskManagers.getSingleThreadedManager();
        pathsToCallbacks = HashMultimap.create();
        watchKeys = Collections.synchronizedMap(new HashMap<Path, WatchKey>());
        stores = CacheBuilder.newBuilder().build(new CacheLoader<Path, CompleteEventStore>() {
            @Override
            public CompleteEventStore load(Path path) throws Exception {
                log.debug("Building a new event store.");
                return new CompleteEventStore();
            }
        });
    }

    /**
     * Sets the interval in pulse ticks between updates of the manager.
     *
     * @param updateInterval The numbers of pulse ticks between updates.
     */
    void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    void resetUpdateInterval() {
        updateInterval = defaultUpdateInterval;
    }

    /**
     * Alerts event listeners immediately on each further event, until {@link #setWaitForEventCompletion()} is called.
     */
    void setCompleteEventsImmediately() {
        this.completeEventsImmediately = true;
    }

    /**
     * Waits to alert listeners on an event until no further events have been triggered.
     */
    void setWaitForEventCompletion() {
        this.completeEventsImmediately = false;
    }

    void setCompletionTest(Predicate<CompletionWatchEvent> completionTest) {
        this.completionTest = completionTest;
    }

    void setEventFilter(Predicate<Path> eventFilter) {
        this.eventFilter = eventFilter;
    }

    @Override
    public void register(Path toWatch, DirectoryEventHandler callback, WatchEvent.Kind<?>... eventKinds) throws IOException {
        log.debug("Registering {} for callback {} for events: {}", toWatch, callback, Arrays.toString(eventKinds));
        mapSafety.writeLock().lock();
        try {
            // Must run before registerPath, because the startup test looks for an empty watchKeys
            // and registerPath adds to it.
            startUpIfNeeded();
            try {
                registerPath(toWatch, eventKinds);
            } catch (IOException e) {
                // Taking the read lock while this thread holds the write lock is allowed.
                stopWatchServiceIfDone();
                throw e;
            }
            // The callback is recorded only after the path registered without error.
            pathsToCallbacks.put(toWatch, callback);
        } finally {
            mapSafety.writeLock().unlock();
        }
        // Outside the lock; each call queues one more WatchTask on the single watch thread.
        startANewWatchTask();
    }

    private void startUpIfNeeded() throws IOException {
        if (watchKeys.isEmpty()) {
            log.debug("Starting up the watcher.");
            taskManager.startProcessing();
            watchThread.startProcessing();
            // The fresh service is the one registerPath registers against and WatchTask takes
            // from.
            watchService = FileSystems.getDefault().newWatchService();
            startPulse();
        }
    }

    private void registerPath(Path toWatch, WatchEvent.Kind<?>[] eventKinds) throws IOException {
        WatchKey key = toWatch.register(watchService, eventKinds);
        log.debug("Got key {} for {} from watch service", key, toWatch);
        watchKeys.put(toWatch, key);
    }

    private void startANewWatchTask() {
        log.debug("Starting a watch task.");
        watchThread.submitTask(
                new WatchTask(watchService, this)
        );
    }

    @Override
    public void process(WatchKey key) {
        log.debug("Received key {} for processing", key);
        // Events must be polled before the reset, and the key is not signalled again until it is
        // reset.
        handleEventsForKey(key);
        resetKey(key);
    }

    private void handleEventsForKey(WatchKey key) {
        // A cancelled key yields nothing here, but process still resets it, and that reset then
        // shuts it down.
        if (! key.isValid()) {
            return;
        }
        for (WatchEvent<?> watchEvent : key.pollEvents()) {
            log.debug("Handling event {}", watchEvent);
            // The key's watchable is the watched directory, which is paired with the event so
            // tasks and stores can be keyed by it.
            @SuppressWarnings("unchecked") CompletionWatchEvent event = new CompletionWatchEvent((Path) key.watchable(), cast(watchEvent));
            handleOrIgnoreEvent(event);
        }
    }

    // Cast in a special method so we can strip warnings on one statement
    @SuppressWarnings("unchecked")
    WatchEvent<Path> cast(WatchEvent<?> event) {
        return (WatchEvent<Path>) event;
    }

    private void handleOrIgnoreEvent(CompletionWatchEvent event) {
        if (shouldIgnoreEvent(event)) {
            return;
        }
        // Each accepted event becomes its own task.
        taskManager.submitTask(getTask(event));
    }

    private boolean shouldIgnoreEvent(CompletionWatchEvent event) {
        if (eventFilter == null) {
            return false;
        }
        boolean ignore = ! eventFilter.apply(event.getPath());
        if (ignore) {
            log.trace("Ignoring event {} for path {}", event.getKind(), event.getPath());
        }
        return ignore;
    }

    @NonNls
    private CompletionTask getTask(CompletionWatchEvent event) {
        log.debug("Getting task for {} completion.", completeEventsImmediately ? "immediate" : "awaiting");
        if (completeEventsImmediately) {
            // Both task kinds share the store the cache holds for the watched directory, so all
            // events of a directory collect in the one store the pulse reads.
            return new ImmediateCompletionTask(
                    stores.getUnchecked(event.watched()),
                    event
            );
        } else {
            return new AwaitCompletionTask(
                    stores.getUnchecked(event.watched()),
                    event,
                    completionTest
            );
        }
    }

    private void resetKey(WatchKey key) {
        log.debug("Resetting key: {}", key);
        // WatchKey.reset returns false once the key is invalid, for example after cancel or when
        // the directory is gone; otherwise watching goes on with a new task.
        if (key.reset()) {
            startANewWatchTask();
        } else {
            shutdownKey(key);
        }
    }

    private void shutdownKey(WatchKey key) {
        log.debug("Shutting down key: {}", key);
        clearOutTrackingInfo((Path) key.watchable());
        stopWatchServiceIfDone();
        log.trace("Key successfully shut down.");
    }

    private void clearOutTrackingInfo(Path path) {
        log.debug("Clearing our tracking for {}", path);
        mapSafety.writeLock().lock();
        try {
            stores.invalidate(path);
            pathsToCallbacks.removeAll(path);
            watchKeys.remove(path);
        } finally {
            mapSafety.writeLock().unlock();
        }
        log.trace("Finished clearing.");
    }

    private void stopWatchServiceIfDone() {
        // Logged before taking the lock; watchKeys is a synchronized map, so size and toString are
        // still consistent on their own.
        log.trace("{} Watch keys remaining: {}", watchKeys.size(), watchKeys);
        mapSafety.readLock().lock();
        try {
            // Stopping runs under the read lock, so no register can start a new watch service
            // while the old one is being closed.
            if (watchKeys.isEmpty()) {
                stopServicesAndThreads();
            }
        } finally {
            mapSafety.readLock().unlock();
        }
        log.trace("Done stopping if necessary");
    }

    private void stopServicesAndThreads() {
        stopPulse();
        log.debug("Stopping watcher.");
        try {
            // Closing the service makes a take blocked in WatchTask throw
            // ClosedWatchServiceException, which ends that task.
            Closeables.close(watchService, true);
        } catch (IOException ignore) {
        }
        watchThread.stopAndCancelAllTasks();
        taskManager.stopAndCancelAllTasks();
        log.trace("Stopped");
    }

    @Override
    public void unregister(Path watched) {
        log.debug("Unregistering {}", watched);
        mapSafety.writeLock().lock();
        try {
            // An unknown path gives a null key and leaves everything unchanged.
            WatchKey key = watchKeys.get(watched);
            log.trace("Canceling key {} for {}", key, watched);
            if (key != null) {
                // Cancelling first makes the key invalid, so a WatchTask already holding it
                // handles no events and shuts it down too.
                key.cancel();
                // shutdownKey takes the write lock again, which the reentrant lock allows.
                shutdownKey(key);
            }
            log.trace("Key canceled.");
        } finally {
            mapSafety.writeLock().unlock();
        }
        log.trace("Successfully unregistered {}", watched);
    }

    @Override
    public void unregister(DirectoryEventHandler callback) {
        log.debug("Unregistering callback: {}", callback);
        // Returns early for a null or unknown callback so that no path is touched; an unknown
        // callback is one for which no path was removed.
        if (callback == null) {
            return;
        }
        // Removal and cleanup take the lock separately, so the empty-handler test is repeated in
        // clearAbandonedPaths under its own lock.
        Set<Path> potentiallyAbandonedPaths = removeHandlerFromMap(callback);
        if (potentiallyAbandonedPaths.isEmpty()) {
            return;
        }
        log.trace("Potentially abandoned paths: {}", potentiallyAbandonedPaths);
        clearAbandonedPaths(potentiallyAbandonedPaths);
    }

    private Set<Path> removeHandlerFromMap(DirectoryEventHandler callback) {
        mapSafety.writeLock().lock();
        try {
            return removeHandlerAndReportAbandonedPaths(callback);
        } finally {
            mapSafety.writeLock().unlock();
        }
    }

    private Set<Path> removeHandlerAndReportAbandonedPaths(DirectoryEventHandler callback) {
        Set<Path> abandonedPaths = new HashSet<>();
        Iterator<Map.Entry<Path, DirectoryEventHandler>> entryIterator = pathsToCallbacks.entries().iterator();
        while (entryIterator.hasNext()) {
            Path path = testIteratorAndRemoveOrIgnore(callback, entryIterator);
            if (path != null) {
                abandonedPaths.add(path);
            }
        }
        return abandonedPaths;
    }

    /**
     * Null return indicates we didn't remove this iterator.
     * @param callback The callback we're removing.
     * @param entryIterator The iterator we're testing and possibly removing from.
     * @return The associated path or null if we didn't remove the iterator.
     */
    private Path testIteratorAndRemoveOrIgnore(DirectoryEventHandler callback, Iterator<Map.Entry<Path, DirectoryEventHandler>> entryIterator) {
        Map.Entry<Path, DirectoryEventHandler> entry = entryIterator.next();
        // Matched with equals across all paths; for example, a handler on /a and /b is removed
        // from both, and both paths are returned.
        if (callback.equals(entry.getValue())) {
            entryIterator.remove();
            return entry.getKey();
        }
        return null;
    }

    private void clearAbandonedPaths(Set<Path> potentiallyAbandonedPaths) {
        mapSafety.writeLock().lock();
        try {
            for (Path path : potentiallyAbandonedPaths) {
                shutdownPathIfNoOtherCallbacks(path);
            }
        } finally {
            mapSafety.writeLock().unlock();
        }
    }

    private void shutdownPathIfNoOtherCallbacks(Path path) {
        // HashMultimap.get returns an empty collection, not null, for a path with no entries.
        if (pathsToCallbacks.get(path).isEmpty()) {
            log.debug("{} has no callbacks remaining, so removing it from watcher.", path);
            // Calls the public unregister while this thread already holds the write lock.
            unregister(path);
        }
    }

    @Override
    public void close() {
        log.debug("Closing.");
        // Unlike a per-key shutdown, this stops the threads first and clears every map afterwards.
        stopServicesAndThreads();
        clearOutTrackingInfo();
    }

    private void clearOutTrackingInfo() {
        log.debug("Abandoning all watched paths");
        mapSafety.writeLock().lock();
        try {
            watchKeys.clear();
            pathsToCallbacks.clear();
            stores.invalidateAll();
        } finally {
            mapSafety.writeLock().unlock();
        }
    }

    private void startPulse() {
        log.trace("Adding to pulse");
        // The interval is counted in pulse ticks.
        Pulse.addObject(this, updateInterval);
    }

    private void stopPulse() {
        log.trace("Removing from pulse");
        Pulse.removePulseCallback(this);
    }

    public void pulse() {
        log.trace("Pulse hit.");
        // The read lock keeps register and unregister from changing the maps while they are
        // iterated.
        mapSafety.readLock().lock();
        try {
            if (log.isTraceEnabled()) {
                log.trace("Stores: {}", stores.asMap());
            }
            if (log.isTraceEnabled()) {
                log.trace("Callbacks: {}", pathsToCallbacks);
            }
            // The cache builds stores lazily, so only directories that had at least one accepted
            // event since their last invalidation appear here.
            for (Map.Entry<Path, CompleteEventStore> storeEntry: stores.asMap().entrySet()) {
                tellStoreToNotifyRelevantCallbacks(storeEntry);
            }
        } finally {
            mapSafety.readLock().unlock();
        }
    }

    private void tellStoreToNotifyRelevantCallbacks(Map.Entry<Path, CompleteEventStore> storeEntry) {
        // May be an empty set when the handlers were removed but the store remains.
        Set<DirectoryEventHandler> handlers = pathsToCallbacks.get(storeEntry.getKey());
        storeEntry.getValue().notifyCallbacks(handlers);
    }

    /**
     * Handles exactly one key per run; resetKey submits the next task, which keeps the loop going.
     */
    private static class WatchTask extends Task<Void> {

        private final WatchService watchService;
        private final WatchKeyProcessor processor;

        private WatchTask(WatchService watchService, WatchKeyProcessor processor) {
            this.watchService = watchService;
            this.processor = processor;
        }

        @Override
        public Void call() throws Exception {
            try {
                // Blocks until a registered key is signalled.
                WatchKey key = watchService.take();
                log.trace("Got key {} for {}", key, key.watchable());
                processor.process(key);
            } catch (ClosedWatchServiceException | InterruptedException ignore) {
                log.debug("Watch was closed.");
            }
            return null;
        }

        public TaskCompleter<? extends Task<Void>, Void> getCompleter() {
            return null;
        }
    }

}
