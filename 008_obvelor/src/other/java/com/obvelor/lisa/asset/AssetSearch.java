/*
 * Walks an asset database from a start asset up through its parents and down through their
 * parameters, reporting assets whose type is among the requested types to a callback. It then
 * copies the assets it found into a separate discovery database, where auto-configurable asset
 * classes and discovery assets can produce further assets, which are also reported. run() drives
 * the phases in order: replay a cached result, searchDb, createDiscoveryContext,
 * addAutoConfigurableAssetListeners, saveToDb, runDiscoveryAssets, and finally store the result in
 * a static cache. The stopped flag is shared by the caller, the callbacks and the discovery
 * thread, and it is checked between phases. Discovery assets run on their own thread, which run()
 * joins, so stop() can interrupt it.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Searches an asset database for assets matching a given criterion or criteria. The search starts with a given asset
 * and then searches by parents of that asset. This is a thread runnable, so it can be launched in the background by a
 * new thread.
 */
public class AssetSearch implements Runnable {
    private static final Log logger = LogFactory.getLog(AssetSearch.class);

    /**
     * Either the context given to the constructor or, when that is null, the runtime-model-scope
     * context built from the test exec.
     */
    private final AssetContext baseContext;
    private final TestExec testExec;
    private final AssetInfo startAssetInfo;
    /**
     * Each callback method returns true to ask the search to stop.
     */
    private final AssetSearchCallback callback;
    private final ProgressCallback progress;
    /**
     * Requested types in insertion order with duplicates removed; also part of the cache key.
     */
    private final Set<String> types;
    /**
     * Appended by the discovery database's saveAsset whenever a saved asset dereferences to a
     * DiscoveryAsset, and read by index on the discovery thread.
     */
    private final List<DiscoveryAsset<?>> discoveryAssets = new LinkedList<DiscoveryAsset<?>>();
    /**
     * Non-null on a thread only while an AutoConfigEntry is saving an auto-configured asset, so
     * the discovery database can flag that save as autoConfigured; static, so all searches share
     * it, each thread seeing its own value.
     */
    private static final ThreadLocal<Boolean> autoConfiguringThreadLocal = new ThreadLocal<Boolean>();

    /**
     * Once set it is never cleared; all reads and writes go through the synchronized stop methods
     * and isStopped.
     */
    private boolean stopped;
    /**
     * Set when the discovery thread starts; from then on, assets saved to the discovery database
     * count as discovered, and a stop request from a callback also interrupts that thread.
     */
    private boolean discoveryStarted;
    /**
     * Non-null only while runDiscoveryAssets is waiting for the discovery thread.
     */
    private Thread runningThread;
    /**
     * Replaced by a fresh CacheResult before a new search and filled with every asset reported to
     * the callback, so a later search with an equal key can replay it.
     */
    private CacheResult cacheResult;

    /**
     * Creates a search.
     *
     * @param context        the context used by all the assets
     * @param startAssetInfo the asset from which to start the search
     * @param callback       the callback to notify of found assets
     * @param types          the asset types to search for
     */
    public AssetSearch(AssetContext context, AssetInfo startAssetInfo, AssetSearchCallback callback,
                       String... types) {
        this(context, null, startAssetInfo, callback, NoopProgressCallback.instance, types);
    }

    /**
     * Creates a search.
     *
     * @param testExec       a test exec to pass to discovery assets
     * @param context        the context used by all the assets, or null to use the standard context and the given test
     *                       exec
     * @param startAssetInfo the asset from which to start the search
     * @param callback       the callback to notify of found assets
     * @param types          the asset types to search for
     */
    public AssetSearch(@Nullable TestExec testExec, AssetContext context, AssetInfo startAssetInfo,
                       AssetSearchCallback callback, String... types) {
        this(context, testExec, startAssetInfo, callback, NoopProgressCallback.instance, types);
    }

    /**
     * Creates a search with a progress callback.
     *
     * @param context        the context used by all the assets
     * @param startAssetInfo the asset from which to start the search
     * @param callback       the callback to notify of found assets
     * @param progress       the callback to notify of progress
     * @param types          the asset types to search for
     */
    public AssetSearch(AssetContext context, AssetInfo startAssetInfo, AssetSearchCallback callback,
                       ProgressCallback progress, String... types) {
        this(context, null, startAssetInfo, callback, progress, types);
    }

    /**
     * Creates a search with a progress callback.
     *
     * @param testExec       a test exec to pass to discovery assets
     * @param context        the context used by all the assets, or null to use the standard context and the given test
     *                       exec
     * @param startAssetInfo the asset from which to start the search
     * @param callback       the callback to notify of found assets
     * @param progress       the callback to notify of progress
     * @param types          the asset types to search for
     */
    public AssetSearch(@Nullable TestExec testExec, AssetContext context, AssetInfo startAssetInfo,
                       AssetSearchCallback callback, ProgressCallback progress, String... types) {
        this(context, testExec, startAssetInfo, callback, progress, types);
    }

    private AssetSearch(AssetContext context, @Nullable TestExec testExec, AssetInfo startAssetInfo,
                        AssetSearchCallback callback, ProgressCallback progress, String... types) {
        // Either the context or the test exec must be given, because the context is derived from
        // the test exec when it is absent.
        if (context == null && testExec == null) {
            throw new NullPointerException("At least one of context or testExec must be non-null");
        }
        this.baseContext = context != null ? context :
                DefaultAssetContextFactory.getInstance().getRuntimeModelScopeAssetContext(testExec);
        this.testExec = testExec;
        this.startAssetInfo = startAssetInfo;
        this.callback = callback;
        this.progress = progress;
        // Copying the varargs into a LinkedHashSet drops duplicate types and keeps their order;
        // with no types nothing is ever reported, but the walk still runs.
        this.types = new LinkedHashSet<String>(Arrays.asList(types));
    }

    /**
     * Synchronized, so runningThread cannot be cleared between the null check and the interrupt.
     */
    public synchronized void stop() {
        stopInternal();
        if (runningThread != null) {
            runningThread.interrupt();
        }
    }

    /**
     * Only sets the flag and leaves any discovery thread running; used where the stop comes from
     * the search's own thread or before discovery starts.
     */
    public synchronized void stopInternal() {
        stopped = true;
    }

    /**
     * An interrupt on the discovery thread also counts as a stop; isInterrupted leaves the
     * thread's flag set, so later checks see it too.
     */
    private synchronized boolean isStopped() {
        if (runningThread != null && runningThread.isInterrupted()) {
            stopped = true;
        }
        return stopped;
    }

    public void run() {
        try {
            // A cached result for the same database instance, start asset and types is replayed
            // first; playback returns true only if a callback asked to stop, which ends the search
            // here.
            cacheResult = getCacheResult();
            if (cacheResult != null && cacheResult.playback(baseContext, startAssetInfo, callback)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Used cache result for asset search.");
                }
                return;
            }
            // A result from a search that ran to the end holds everything, so no fresh search
            // follows it.
            if (cacheResult != null && cacheResult.complete) {
                callback.noMoreNewAssets(baseContext, startAssetInfo);
                return;
            }
            try {
                // A partial cached result, or none, leads to a full fresh search that records into
                // a new result.
                cacheResult = new CacheResult();
                // Returns null when the database is not hierarchical or a callback stopped the
                // walk.
                List<AssetInfo> foundAssetInfos = searchDb();
                // The callback hears noMoreExistingAssets even when searchDb returned null; a true
                // answer prevents any discovery.
                if (callback.noMoreExistingAssets(baseContext, startAssetInfo)) {
                    stopInternal();
                }
                if (foundAssetInfos == null) {
                    return;
                }
                if (isStopped()) {
                    return;
                }
                AssetContext discoveryContext = createDiscoveryContext(foundAssetInfos);
                addAutoConfigurableAssetListeners(discoveryContext);
                if (isStopped()) {
                    return;
                }
                // Copying found assets fills the first half of the progress range and running
                // discovery assets fills the second half.
                saveToDb(discoveryContext, foundAssetInfos, ProgressUtils.wrap(progress, 0.0, 0.5));
                if (isStopped()) {
                    return;
                }
                // Discovery assets run only if at least one was saved and a test exec is available
                // to evaluate them.
                if (!discoveryAssets.isEmpty() && testExec != null) {
                    runDiscoveryAssets(discoveryContext, testExec, ProgressUtils.wrap(progress, 0.5, 1.0));
                }
                // Only a search that was not stopped marks its result complete, which lets a later
                // search end right after replaying it.
                cacheResult.complete = !isStopped();
                callback.noMoreNewAssets(baseContext, startAssetInfo);
            } finally {
                // Runs on every exit, including early returns, so a partial result with complete
                // false is cached as well.
                saveCacheResult();
            }
        } finally {
            // Progress is marked finished on every exit, including a successful replay of a cached
            // result.
            if (progress != null) {
                progress.setFinished();
            }
        }
    }

    /**
     * Called by the discovery database for assets whose URL was not among those found by searchDb.
     */
    private <C> Asset<C> checkAssetAndNotify(AssetContext context, AssetDatabase db, Asset<C> asset,
                                             boolean discovered, boolean autoConfigured) {
        // An asset of the start asset's own type at a different URL is returned without being
        // saved or reported.
        if (startAssetInfo.getType().equals(asset.getType()) &&
                !startAssetInfo.getUrl().equals(AssetUtils.getAssetInfo(asset).getUrl())) {
            return asset;
        }
        Asset<C> savedAsset = null;
        try {
            // A failed save is logged and leaves savedAsset null.
            savedAsset = db.saveAsset(context, asset);
        } catch (LisaException e) {
            logger.warn("Failed to add asset " + AssetUtils.getAssetName(context, asset) + " to discovery database: " +
                    e.getMessage());
        }
        // Reporting happens only when the database returns the very object passed in; any other
        // result, including null after a failed save, is returned unreported.
        if (savedAsset != asset) {
            return savedAsset;
        }
        if (types.contains(asset.getType())) {
            boolean stop;
            // Assets saved after discovery started, or while an auto-configured asset is being
            // saved, are reported as new, as a clone with temporary URLs removed; otherwise only
            // the info is reported as existing.
            if (discovered || autoConfigured) {
                Asset<C> newAsset = cloneAndRemoveTempUrls(context, asset);
                cacheResult.foundNewAsset(newAsset, discovered, autoConfigured);
                stop = callback.foundNewAsset(baseContext, startAssetInfo, newAsset, discovered, autoConfigured);
            } else {
                cacheResult.foundExistingAsset(asset.getInfo());
                stop = callback.foundExistingAsset(baseContext, startAssetInfo, asset.getInfo());
            }
            // After discovery has started, stop() also interrupts the discovery thread; before
            // that, only the flag is set.
            if (stop) {
                if (discoveryStarted) {
                    stop();
                } else {
                    stopInternal();
                }
            }
        }
        return asset;
    }

    /**
     * Clones first so the saved asset keeps its URLs, then clears them throughout the clone's
     * parameters.
     */
    private static <C> Asset<C> cloneAndRemoveTempUrls(AssetContext context, Asset<C> asset) {
        Asset<C> clonedAsset = asset.deepClone();
        try {
            clonedAsset.visitParameters(context, URL_CLEANUP_VISITOR);
        } catch (LisaException e) {
            // A LisaException shouldn't occur.  Never mind.
        }
        return clonedAsset;
    }

    /**
     * Clears the URL of each visited asset except a RefAsset that has a source.
     */
    private static final AssetVisitor URL_CLEANUP_VISITOR = new AssetVisitor() {
        public <C> Asset<C> visit(AssetContext context, Asset<C> asset) {
            if (!(asset instanceof RefAsset) || asset.getInfo().getSource() == null) {
                asset.getInfo().setUrl(null);
            }
            return asset;
        }
    };

    /**
     * Copies each found asset in full from the original database into the discovery database.
     * Their URLs are in the discovery database's existing set, so they are saved through without
     * being reported. Each one also passes the DiscoveryAsset check in saveAsset. A transfer
     * failure is logged and the loop moves on.
     */
    private void saveToDb(AssetContext discContext, List<AssetInfo> foundAssetInfos, ProgressCallback progress) {
        if (!(baseContext.getAssetDatabase() instanceof HierarchicalAssetDatabase)) {
            return;
        }
        HierarchicalAssetDatabase db = (HierarchicalAssetDatabase) baseContext.getAssetDatabase();
        int count = 0;
        for (AssetInfo info : foundAssetInfos) {
            if (isStopped()) {
                return;
            }
            try {
                if (progress != null) {
                    // Progress is the share of assets already handled: before the third of four
                    // assets it is 2 / 4 = 0.5 of this step's range.
                    progress.setDeterminate((double) count++ / (double) foundAssetInfos.size());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.0",
                            AssetUtils.getAssetName(baseContext, info),
                            AssetUtils.getAssetClassName(baseContext, info)));
                }
                Asset<?> asset = db.loadFullAsset(baseContext, info.getUrl());
                discContext.getAssetDatabase().saveAsset(discContext, asset);
            } catch (LisaException e) {
                logger.warn("Failed to transfer asset " + AssetUtils.getAssetName(info) +
                        " from original database to discovery database: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Wraps the discovery database so every save and every listener registration made by this
     * search passes through the overrides below.
     */
    private AssetContext createDiscoveryContext(List<AssetInfo> existingInfos) {
        Set<String> existingUrls = new HashSet<String>();
        for (AssetInfo info : existingInfos) {
            existingUrls.add(info.getUrl());
        }
        AssetContext baseDiscContext = DefaultAssetContextFactory.getInstance().createDiscoveryAssetContext(
                baseContext);
        return new AssetContextImpl(baseDiscContext, new AbstractDelegatingAssetDatabase(
                baseDiscContext.getAssetDatabase()) {
            @Override
            public void addListener(AssetContext context, Listener listener) {
                // An AbstractDiscoveryListener is first fed the assets already in the database, so
                // its combinations include them.
                if (listener instanceof AbstractDiscoveryListener) {
                    ((AbstractDiscoveryListener) listener).initialize(context);
                }
                super.addListener(context, listener);
            }

            @Override
            public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException {
                // URLs found by searchDb are saved directly; any other asset goes through
                // checkAssetAndNotify, flagged as discovered once discovery has started and as
                // auto-configured while the thread-local is set.
                if (!existingUrls.contains(AssetUtils.getAssetInfo(asset).getUrl())) {
                    asset = checkAssetAndNotify(context, getDelegate(), asset, discoveryStarted,
                            autoConfiguringThreadLocal.get() != null);
                } else {
                    asset = super.saveAsset(context, asset);
                }
                // The dereferenced clone is checked, so an asset that refers to a DiscoveryAsset
                // also queues it to run.
                Asset<C> discoveryAsset = AssetUtils.cloneAndDereferenceAsset(context, asset);
                if (discoveryAsset instanceof DiscoveryAsset) {
                    discoveryAssets.add((DiscoveryAsset<?>) discoveryAsset);
                }
                return asset;
            }
        }, null, null, null, null, null, null);
    }

    /**
     * Returns the assets reachable from the start asset, in the order reported, or null if the
     * walk was stopped. For example, take start S with parent P, where P has parameters S and Q.
     * Pass one visits S and then P, and the parameterward queue becomes [P, S]. Popping P reports
     * it and queues S and Q parentward. S was already seen; Q is pushed in front to give [Q, S].
     * The result is P, Q, S.
     */
    private List<AssetInfo> searchDb() {
        if (!(baseContext.getAssetDatabase() instanceof HierarchicalAssetDatabase)) {
            return null;
        }
        if (progress != null) {
            progress.setIndeterminate();
        }
        HierarchicalAssetDatabase db = (HierarchicalAssetDatabase) baseContext.getAssetDatabase();
        List<AssetInfo> foundAssets = new ArrayList<AssetInfo>();
        // The assetsToVisitParentward queue gets filled with parents and their parameters.  This performs the
        // topological sort that ensures each asset is visited before its parent(s).
        List<AssetInfo> assetsToVisitParentward = new LinkedList<AssetInfo>();
        // The visitedParentwardAssets set keeps us from revisiting an asset in the topological sort.
        Set<String> visitedParentwardAssets = new HashSet<String>();
        // The assetsToVisitParameterward queue gets filled with assets that are found in the first pass.
        List<AssetInfo> assetsToVisitParameterward = new LinkedList<AssetInfo>();
        // The visitedParameterwardAssets set keeps us from revisiting an asset while collecting the found assets.
        Set<String> visitedParameterwardAssets = new HashSet<String>();
        assetsToVisitParentward.add(startAssetInfo);

        // Parentward work always takes priority, so every parent of a queued asset is reached
        // before that asset is popped parameterward.
        while ((!assetsToVisitParentward.isEmpty() || !assetsToVisitParameterward.isEmpty()) && !isStopped()) {
            if (!assetsToVisitParentward.isEmpty()) {
                AssetInfo info = assetsToVisitParentward.remove(0);
                if (visitedParentwardAssets.add(info.getUrl())) {
                    assetsToVisitParameterward.add(0, info);
                    assetsToVisitParentward.addAll(0, db.listParentAssetsForParameter(baseContext, info));
                }
            } else if (!assetsToVisitParameterward.isEmpty()) {
                AssetInfo info = assetsToVisitParameterward.remove(0);
                if (visitedParameterwardAssets.add(info.getUrl())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.1",
                                AssetUtils.getAssetName(baseContext, info),
                                AssetUtils.getAssetClassName(baseContext, info)));
                    }
                    if (types.contains(info.getType())) {
                        cacheResult.foundExistingAsset(info);
                        // A stop request from the callback ends the walk with null, so run() skips
                        // discovery; the result recorded so far is still cached.
                        if (callback.foundExistingAsset(baseContext, startAssetInfo, info)) {
                            stopInternal();
                            return null;
                        }
                    }
                    foundAssets.add(info);
                    // The parameters of each found asset are walked parentward in turn, which
                    // reaches siblings and their other parents.
                    assetsToVisitParentward.addAll(db.listParametersForParentAsset(baseContext, info));
                }
            }
        }
        return foundAssets;
    }

    /**
     * Runs each queued discovery asset on a new thread while the calling thread waits in join.
     */
    private void runDiscoveryAssets(final AssetContext discoveryContext, final TestExec testExec,
                                    final ProgressCallback progress) {
        Runnable runnable = new Runnable() {
            public void run() {
                ProgressCallback iProgress = ProgressUtils.wrapIndeterminate(progress);
                // The size is read again on each pass, so discovery assets appended while the loop
                // runs are run as well.
                for (int i = 0; i < discoveryAssets.size(); ++i) {
                    DiscoveryAsset<?> asset = discoveryAssets.get(i);
                    if (isStopped()) {
                        return;
                    }
                    // Each asset's progress is scoped by its index and the list's current size.
                    runDiscovery(discoveryContext, testExec, asset,
                            ProgressUtils.wrap(iProgress, i, discoveryAssets.size()));
                }
                if (iProgress != null) {
                    iProgress.setFinished();
                }
            }
        };
        // Thread creation, the discoveryStarted flag and the start happen under the monitor, so
        // stop() either sees the thread or runs before discovery begins.
        synchronized (this) {
            runningThread = new Thread(runnable);
            discoveryStarted = true;
            runningThread.start();
        }
        try {
            runningThread.join();
        } catch (InterruptedException e) {
            logger.info("Interrupted while running discovery");
            Thread.currentThread().interrupt();
            if (runningThread.isAlive()) {
                runningThread.interrupt();
            }
        } finally {
            // Cleared so that a later stop() has no finished thread to interrupt.
            synchronized (this) {
                runningThread = null;
            }
        }
    }

    /**
     * Evaluates a clone of the asset, opens an instance, runs discovery and closes it, using 10,
     * 10, 70 and 10 percent of the progress range. A failure in the first two steps is logged and
     * skips only this asset.
     */
    @SuppressWarnings("unchecked")
    private <C> void runDiscovery(AssetContext context, TestExec testExec, DiscoveryAsset<C> asset,
                                  ProgressCallback progress) {
        if (logger.isDebugEnabled()) {
            logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.2",
                    AssetUtils.getAssetName(context, asset), AssetUtils.getAssetClassName(baseContext, asset)));
        }
        DiscoveryAsset<C> runAsset;
        try {
            runAsset = (DiscoveryAsset<C>) AssetUtils.cloneAndEvaluateAsset(context, testExec, asset,
                    ProgressUtils.wrap(progress, 0.0, 0.1));
        } catch (LisaException e) {
            logger.warn("Failed to clone and evaluate asset " + AssetUtils.getAssetName(context, asset) + ": " +
                    e.getMessage());
            return;
        }
        C instance;
        try {
            instance = context.getAssetRuntime().openAsset(context, runAsset, ProgressUtils.wrap(progress, 0.1, 0.2));
        } catch (LisaException e) {
            logger.warn("Failed to create instance of asset " + AssetUtils.getAssetName(context, asset) + ": " +
                    e.getMessage());
            return;
        }
        try {
            runAsset.runDiscovery(context, ProgressUtils.wrap(progress, 0.2, 0.9), instance);
        } catch (LisaException e) {
            logger.warn("Failed to run discovery with asset " + AssetUtils.getAssetName(context, asset) + ": " +
                    e.getMessage(), e);
        } catch (InterruptedException e) {
            // An interrupt caused by stop() is expected and stays quiet; any other interrupt is
            // logged and stops the search.
            if (!isStopped()) {
                logger.warn("Interrupted while running discovery with asset " +
                        AssetUtils.getAssetName(context, asset) + ": " + e.getMessage());
                stopInternal();
            }
        } finally {
            // The instance is closed whenever it was opened, even when discovery failed or was
            // interrupted.
            context.getAssetRuntime().closeAsset(context, runAsset, instance, ProgressUtils.wrap(progress, 0.9, 1.0));
        }
    }

    /**
     * Registers a listener for each auto-configurable asset class of a requested type and then
     * queues that class's parameter types, so classes able to build those parameters are
     * registered too. For example, if A is built from B and B from C, entries for A and B are
     * registered and C is queued. The addedTypes set skips types already handled, which also ends
     * cycles.
     */
    private void addAutoConfigurableAssetListeners(AssetContext searchContext) {
        if (progress != null) {
            progress.setIndeterminate();
        }
        List<String> typesToAdd = new LinkedList<String>();
        Set<String> addedTypes = new HashSet<String>();
        typesToAdd.addAll(types);
        while (!typesToAdd.isEmpty() && !isStopped()) {
            String type = typesToAdd.remove(0);
            if (!addedTypes.add(type)) {
                continue;
            }
            Collection<AssetClassEntry> assetClasses =
                    searchContext.getAssetClassRegistry().getRegisteredEntriesForType(type);
            for (AssetClassEntry assetClass : assetClasses) {
                if (!AutoConfigurableAsset.class.isAssignableFrom(assetClass.getTypeModelClass())) {
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.3",
                            assetClass.getClassName()));
                }
                AutoConfigEntry entry = new AutoConfigEntry(searchContext, assetClass);
                searchContext.getAssetDatabase().addListener(searchContext, entry);
                Collections.addAll(typesToAdd, entry.getParameterTypes());
            }
        }
    }

    /**
     * The type model class must carry AutoConfigurableAssetClass; getAnnotation returns null
     * otherwise and the constructor throws.
     */
    private static class AutoConfigEntry extends AbstractDiscoveryListener {
        private final AssetClassEntry assetClass;

        /**
         * Constructor
         *
         * @param context    the asset context
         * @param assetClass the asset class that wants auto-configuring
         */
        private AutoConfigEntry(AssetContext context, AssetClassEntry assetClass) {
            super(assetClass.getTypeModelClass().getAnnotation(AutoConfigurableAssetClass.class).parameterTypes());
            this.assetClass = assetClass;
        }

        /**
         * Creates a fresh instance of the class for each combination and saves it only if
         * autoConfigure accepts the parameters.
         */
        @SuppressWarnings("unchecked")
        protected void buildAssets(AssetContext context, List<Asset<?>> parameters) {
            AutoConfigurableAsset<Object> asset;
            try {
                asset = (AutoConfigurableAsset<Object>) assetClass.newInstance();
            } catch (LisaException e) {
                logger.warn("Failed to create instance of asset class " + assetClass.getClassName() + ": " +
                        e.getMessage());
                return;
            }
            try {
                if (asset.autoConfigure(context, parameters)) {
                    // Only the outermost save clears the mark, so nested auto-configured saves
                    // triggered by this one keep it until it finishes.
                    boolean clear = autoConfiguringThreadLocal.get() == null;
                    autoConfiguringThreadLocal.set(true);
                    try {
                        context.getAssetDatabase().saveAsset(context, asset);
                    } finally {
                        if (clear) {
                            autoConfiguringThreadLocal.set(null);
                        }
                    }
                }
            } catch (LisaException e) {
                logger.warn("Failed to automatically configure asset " + AssetUtils.getAssetName(context, asset) +
                        ": " + e.getMessage());
            }
        }
    }

    /**
     * For listeners that need all combinations of a given set of assets to compute new assets.
     */
    public static abstract class AbstractDiscoveryListener extends AssetDatabaseListenerAdapter {
        /**
         * Positions of the parameters passed to buildAssets; a type may appear at more than one
         * position.
         */
        private final String[] parameterTypes;
        /**
         * One list per position, holding the assets of that position's type that have already been
         * combined.
         */
        private final List<List<Asset<?>>> parameterLists;

        /**
         * Constructor
         *
         * @param parameterTypes the asset types to instantiate from
         */
        protected AbstractDiscoveryListener(String... parameterTypes) {
            // The adapter gets the types as a set for filtering, while the array keeps their
            // positions.
            super(new HashSet<String>(Arrays.asList(parameterTypes)));
            this.parameterTypes = parameterTypes;
            parameterLists = new ArrayList<List<Asset<?>>>(parameterTypes.length);
            while (parameterLists.size() < parameterTypes.length) {
                parameterLists.add(new LinkedList<Asset<?>>());
            }
        }

        protected abstract void buildAssets(AssetContext context, List<Asset<?>> parameters);

        /**
         * Initializes the listener with all existing assets.
         *
         * @param context the asset context
         */
        protected void initialize(AssetContext context) {
            // Replays existing assets of the parameter types through assetAdded; a load failure is
            // logged and that asset is skipped.
            for (AssetInfo existingInfo : context.getAssetDatabase().listAssetsByType(context, parameterTypes)) {
                try {
                    Asset<?> existingAsset = context.getAssetDatabase().loadAsset(context, existingInfo.getUrl());
                    assetAdded(context, existingAsset);
                } catch (LisaException e) {
                    logger.error("Error while loading asset " + existingInfo + ": " + e.getMessage(), e);
                }
            }
        }

        /**
         * Returns the asset types to instantiate from.
         *
         * @return the asset types to instantiate from
         */
        public String[] getParameterTypes() {
            return parameterTypes;
        }

        /**
         * For each matching position, builds every combination that puts the new asset at that
         * position, then records it there. Recording only after building means each combination is
         * built exactly once. For two slots of one type, adding X builds (X, X); adding Y then
         * builds (Y, X), (X, Y) and (Y, Y).
         */
        @Override
        protected void assetAdded(AssetContext context, Asset<?> asset) {
            String type = asset.getType();
            for (int i = 0; i < parameterTypes.length; ++i) {
                if (parameterTypes[i].equals(type)) {
                    doInstantiate(context, new ArrayList<Asset<?>>(parameterTypes.length), asset, i);
                    parameterLists.get(i).add(asset);
                }
            }
        }

        /**
         * Recursive method that calls buildAssets with all combinations of parameters.
         *
         * @param context       the asset context
         * @param parameters    the parameter list being built; empty (not null) on first call
         * @param newAsset      the new asset to instantiate with
         * @param newAssetIndex the index of the new asset with respect to parameterTypes
         */
        private void doInstantiate(AssetContext context, List<Asset<?>> parameters, Asset<?> newAsset,
                                   int newAssetIndex) {
            // Slots before and after the new asset's index are filled from parameterLists. For
            // example, with lists [a, b] at 0 and [c] at 2 and the new asset at 1, this builds (a,
            // new, c) and (b, new, c). An empty list at any other slot builds nothing.
            if (parameters.size() == parameterTypes.length) {
                buildAssets(context, parameters);
            } else if (parameters.size() == newAssetIndex) {
                parameters.add(newAsset);
                try {
                    doInstantiate(context, parameters, newAsset, newAssetIndex);
                } finally {
                    // The shared list is restored even if buildAssets throws; buildAssets must not
                    // keep it, because its contents change after it returns.
                    parameters.remove(parameters.size() - 1);
                }
            } else {
                for (Asset<?> asset : parameterLists.get(parameters.size())) {
                    parameters.add(asset);
                    try {
                        doInstantiate(context, parameters, newAsset, newAssetIndex);
                    } finally {
                        parameters.remove(parameters.size() - 1);
                    }
                }
            }
        }

    }

    /**
     * For convenience of an implementation of AssetListener that only needs to add.
     */
    private static abstract class AssetDatabaseListenerAdapter extends AbstractAssetDatabaseListener {
        /**
         * Only database events for these types are passed on.
         */
        private final Set<String> types;

        /**
         * Constructor
         *
         * @param types the types of assets for which to receive notifications
         */
        protected AssetDatabaseListenerAdapter(Set<String> types) {
            this.types = types;
        }

        protected abstract void assetAdded(AssetContext context, Asset<?> asset);

        /**
         * Loads the full asset for a matching event; a load failure is logged and the event is
         * dropped.
         */
        public final void assetAdded(AssetContext context, AssetInfo assetInfo) {
            if (types.contains(assetInfo.getType())) {
                Asset<?> asset;
                try {
                    asset = context.getAssetDatabase().loadAsset(context, assetInfo.getUrl());
                } catch (LisaException e) {
                    logger.warn("Failed to load asset " + AssetUtils.getAssetName(assetInfo) + ": " + e.getMessage());
                    return;
                }
                assetAdded(context, asset);
            }
        }
    }

    /**
     * Shared by all searches and guarded by synchronizing on the map; as a WeakHashMap, it can
     * drop an entry once its key object is no longer strongly reachable, so a lookup may miss.
     */
    private static final Map<CacheKey, CacheResult> cache = new WeakHashMap<CacheKey, CacheResult>();

    private CacheResult getCacheResult() {
        // A new key equals a stored one when it has the same database instance, an equal start
        // asset and equal types.
        CacheKey key = new CacheKey(baseContext.getAssetDatabase(), startAssetInfo, types);
        CacheResult result;
        synchronized (cache) {
            result = cache.get(key);
        }
        return result;
    }

    private void saveCacheResult() {
        // Overwrites any earlier result for an equal key.
        CacheKey key = new CacheKey(baseContext.getAssetDatabase(), startAssetInfo, types);
        synchronized (cache) {
            cache.put(key, cacheResult);
        }
    }

    private static class CacheKey {
        private final AssetDatabase db;
        private final AssetInfo startAssetInfo;
        private final Set<String> types;

        private CacheKey(AssetDatabase db, AssetInfo startAssetInfo, Set<String> types) {
            this.db = db;
            this.startAssetInfo = startAssetInfo;
            this.types = types;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CacheKey cacheKey = (CacheKey) o;

            // The database is compared by identity, and hashCode uses identityHashCode to match,
            // so distinct database objects never share results.
            if (db != cacheKey.db) {
                return false;
            }
            if (!startAssetInfo.equals(cacheKey.startAssetInfo)) {
                return false;
            }
            // Set equality ignores order, so types "a","b" and "b","a" share an entry.
            if (!types.equals(cacheKey.types)) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            int result = System.identityHashCode(db);
            result = 31 * result + startAssetInfo.hashCode();
            result = 31 * result + types.hashCode();
            return result;
        }
    }

    private static class CacheResult {
        /**
         * Null until something is recorded; isEmpty reports true while both lists are null.
         */
        private List<AssetInfo> existingAssets;
        private List<NewAssetEntry> newAssets;
        /**
         * True only for a search that ran to the end without a stop request.
         */
        private boolean complete;

        public boolean isEmpty() {
            return existingAssets == null && newAssets == null;
        }

        public void foundExistingAsset(AssetInfo foundAsset) {
            if (existingAssets == null) {
                existingAssets = new ArrayList<AssetInfo>(2);
            }
            existingAssets.add(foundAsset);
        }

        public void foundNewAsset(Asset<?> newAsset, boolean discovered, boolean autoConfigured) {
            if (newAssets == null) {
                newAssets = new ArrayList<NewAssetEntry>(2);
            }
            // Stores a deep clone, so changes the callback makes to the asset it received do not
            // reach the cache.
            newAssets.add(new NewAssetEntry(newAsset.deepClone(), discovered, autoConfigured));
        }

        /**
         * Replays all existing assets before all new ones and hands out a fresh clone of each new
         * asset. It returns true as soon as a callback asks to stop, and false after a full
         * replay, including an empty one.
         */
        public boolean playback(AssetContext context, AssetInfo startAsset, AssetSearchCallback callback) {
            if (existingAssets != null) {
                for (AssetInfo assetInfo : existingAssets) {
                    if (callback.foundExistingAsset(context, startAsset, assetInfo)) {
                        return true;
                    }
                }
            }
            if (newAssets != null) {
                for (NewAssetEntry entry : newAssets) {
                    if (callback.foundNewAsset(context, startAsset, entry.asset.deepClone(), entry.discovered,
                            entry.autoConfigured)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static class NewAssetEntry {
            private final Asset<?> asset;
            private final boolean discovered;
            private final boolean autoConfigured;

            /**
             * Keeps the cloned asset together with the flags it was first reported with.
             */
            private NewAssetEntry(Asset<?> asset, boolean discovered, boolean autoConfigured) {
                this.asset = asset;
                this.discovered = discovered;
                this.autoConfigured = autoConfigured;
            }
        }
    }
}
