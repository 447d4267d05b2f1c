/*
 * Finds assets of the requested types and reports them to a callback, either by walking a
 * hierarchical asset database outward from a start asset or by auto-configuring new assets from
 * ones already known. run() first tries to replay a cached result keyed by database, start info
 * and type set, valid only while the database revision is unchanged; otherwise it picks one of
 * three search modes and stores the new result afterwards. The starting-point mode walks parents
 * and parameters from the start info and copies what it found into a discovery context. That
 * context's wrapped database sends every other saved asset through checkAssetAndNotify, and its
 * listeners build auto-configurable assets from combinations of parameter assets as they appear.
 * Discovery assets queued during those saves then run on a separate thread that stop() can
 * interrupt, while the stopped flag, the errors list and the discoveryAssets list are shared by
 * all these steps and checkErrors() reports the errors after the run.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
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
 * This class is used to perform asset searches. It searches hierarchically from a starting point
 * by means of asset URLs, and can also run discovery and auto-configuration to find new assets.
 */
public class AssetSearch implements Runnable {
	
	private static final Log logger = LogFactory.getLog(AssetSearch.class);
	
	/**
	 * Database context every search reads from; when no context is given it is derived from
	 * testExec in the private constructor, so it is never null after construction.
	 */
	private final AssetContext baseContext;
    private final TestExec testExec;
    private final AssetInfo startAssetInfo;
    private final Asset<?> startAsset;
    /**
     * When true, searchDb does not climb into parents whose own type is among the searched types.
     */
    private final boolean skipExistingSameType;
    private final AssetSearchCallback callback;
    private final ProgressCallback progress;
    /**
     * Searched asset.type values in caller order without duplicates; this same set object is also
     * placed in CacheKey.
     */
    private final Set<String> types;

    /**
     * DiscoveryAsset clones queued by the wrapped saveAsset of the discovery context, for both
     * copied and newly reported assets.
     */
    private final List<DiscoveryAsset<?>> discoveryAssets = new LinkedList<DiscoveryAsset<?>>();
    /**
     * Messages gathered by every mode and by the discovery thread, reported by checkErrors.
     */
    private final List<String> errors = new LinkedList<String>();

    /**
     * Holds true on the current thread only while AutoConfigEntry.buildAssets saves an asset, so
     * the wrapped saveAsset can mark that asset as auto-configured by a non-null value.
     */
    private static final ThreadLocal<Boolean> autoConfiguringThreadLocal = new ThreadLocal<Boolean>();
    /**
     * Once set it is never cleared; loops poll it through isStopped.
     */
    private boolean stopped;
    /**
     * Becomes true when runDiscoveryAssets starts its thread; from then on new saves count as
     * discovered, and a stop asked by the callback also interrupts that thread.
     */
    private boolean discoveryStarted;
    /**
     * Non-null only while runDiscoveryAssets waits on the discovery thread; read and written under
     * this object's lock except in the join handling.
     */
    private Thread runningThread;
    /**
     * Result recorded by the current run, or at first the cached result looked up by run.
     */
    private CacheResult cacheResult;

    /**
     * Creates an asset search without a {@link TestExec}.
     * 
     * @param context
     *            base context to use to poll the asset database
     * @param startAssetInfo
     *            asset info from {@code types} belonging to {@code context}
     * @param callback
     *            callback to notify along the way
     * @param types
     *            type parameters to consider ({@code asset.type} values)
     */
    public AssetSearch(AssetContext context, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, String... types) {
        // Passes null for testExec, so context must be non-null here or the private constructor
        // throws.
        this(context, null, startAssetInfo, null, false, callback, NoopProgressCallback.instance, types);
    }

    /**
     * Creates an asset search from a test exec.
     * 
     * @param testExec
     *            test exec to work against
     */
    public AssetSearch(@Nullable TestExec testExec, AssetContext context, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, String... types) {
        // Either testExec or context may be null, but not both.
        this(context, testExec, startAssetInfo, null, false, callback, NoopProgressCallback.instance, types);
    }

    /**
     * Creates an asset search without a {@link TestExec}.
     * 
     * @param context
     *            base context to use to poll the asset database
     * @param startAssetInfo
     *            asset info from {@code types} belonging to {@code context}
     * @param callback
     *            callback to notify along the way
     * @param progress
     *            progress callback
     * @param types
     *            type parameters to consider ({@code asset.type} values)
     */
    public AssetSearch(AssetContext context, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, ProgressCallback progress, String... types) {
        this(context, null, startAssetInfo, null, false, callback, progress, types);
    }

    /**
     * Creates an asset search from a test exec.
     * 
     * @param testExec
     *            test exec to work against
     */
    public AssetSearch(@Nullable TestExec testExec, AssetContext context, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, ProgressCallback progress, String... types) {
        this(context, testExec, startAssetInfo, null, false, callback, progress, types);
    }

    /**
     * Creates an asset search from a test exec.
     * 
     * @param testExec
     *            test exec to work against
     */
    public AssetSearch(AssetContext context, @Nullable TestExec testExec, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, ProgressCallback progress, String... types) {
        this(context, testExec, startAssetInfo, null, false, callback, progress, types);
    }

    /**
     * Creates an asset search from a test exec that can skip parents whose type is already being searched for.
     * 
     * @param testExec
     *            test exec to work against
     */
    public AssetSearch(AssetContext context, @Nullable TestExec testExec, @Nullable AssetInfo startAssetInfo, boolean skipExistingSameType, AssetSearchCallback callback, ProgressCallback progress, String... types) {
        this(context, testExec, startAssetInfo, null, skipExistingSameType, callback, progress, types);
    }

    /**
     * Creates an asset search from a test exec starting with an asset, which can skip parents whose type is already being searched for.
     * 
     * @param testExec
     *            test exec to work against
     */
    public AssetSearch(AssetContext context, @Nullable TestExec testExec, @Nullable Asset<?> startAsset, boolean skipExistingSameType, AssetSearchCallback callback, ProgressCallback progress, String... types) {
        // A start asset with a null startAssetInfo makes run choose the single-asset mode, and
        // such a search is never cached.
        this(context, testExec, null, startAsset, skipExistingSameType, callback, progress, types);
    }
    
    /**
     * Every public constructor ends here. It rejects a null context together with a null testExec,
     * derives the context from testExec when needed, and copies the varargs types into an ordered
     * set; an empty types array gives an empty set, so no found asset is ever reported.
     */
    private AssetSearch(AssetContext context, @Nullable TestExec testExec, @Nullable AssetInfo startAssetInfo, @Nullable Asset<?> startAsset, boolean skipExistingSameType, AssetSearchCallback callback, ProgressCallback progress, String... types) {
        if (context == null && testExec == null) {
            throw new NullPointerException("At least one of context or testExec must be non-null");
        }
        this.baseContext = context != null ? context : DefaultAssetContextFactory.getInstance().getRuntimeModelScopeAssetContext(testExec);
        this.testExec = testExec;
        this.startAssetInfo = startAssetInfo;
        this.startAsset = startAsset;
        this.skipExistingSameType = skipExistingSameType;
        this.callback = callback;
        this.progress = progress;
        this.types = new LinkedHashSet<String>(Arrays.asList(types));
    }
	
	/**
	 * Stops the asset search.
	 */
    public synchronized void stop() {
        // Holding the lock keeps runningThread from changing between the check and the interrupt,
        // so a blocked runDiscovery wakes up.
        stopInternal();
        if (runningThread != null) {
            runningThread.interrupt();
        }
    }
    
    /**
     * Stops the asset search (does not interrupt).
     */
    public synchronized void stopInternal() {
        // Only sets the flag; loops notice it at their next isStopped check, and a running
        // discovery thread is left uninterrupted.
        stopped = true;
    }

    private synchronized boolean isStopped() {
        // An interrupt of the discovery thread is turned into the flag, so the stop holds even
        // after that thread ends and runningThread is cleared.
        if (runningThread != null && runningThread.isInterrupted()) {
            stopped = true;
        }
        return stopped;
    }
    
    /**
     * Reports any errors that occurred during the asset search.
     * 
     * @throws LisaException
     *             if there were errors; a single error is reported on its own, several errors are listed on separate lines
     */
    public void checkErrors() throws LisaException {
        // errors is a plain list filled by run and by the discovery thread, which run joins, so
        // calling this after run returns sees every entry.
        if (!errors.isEmpty()) {
            if (errors.size() == 1) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.4", errors.get(0)), null);
            }
            // Two or more errors: a heading message followed by each error on its own line.
            StringBuilder buffer = new StringBuilder();
            buffer.append(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.5"));
            for (String error : errors) {
                buffer.append("\n").append(error);
            }
            throw new LisaException(buffer.toString(), null);
        }
    }
	
	/**
	 * Runs the asset search.
	 */
    public void run() {
        try {
            // Revision is read before any searching, so a cached result is reused only while the
            // database has not changed since it was recorded.
            int revision = baseContext.getAssetDatabase().getRevision();
            // Null for a start-asset search or when nothing is cached for this database, start
            // info and type set.
            cacheResult = getCacheResult();

            if (cacheResult != null && cacheResult.dbRevision == revision) {
                // A stop during replay ends the run here without noMoreNewAssets and without
                // saving, so the cached entry stays as it was.
                if (cacheResult.playback(baseContext, startAssetInfo, callback)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Used cache result for asset search.");
                    }
                    return;
                }
                // A result from a search that ran to the end holds everything, so no fresh search
                // follows it.
                if (cacheResult.complete) {
                    callback.noMoreNewAssets(baseContext, startAssetInfo);
                    return;
                }
            }

            try {
                // A fresh result replaces the stale or partial one; the inner finally stores it
                // even when the search throws or stops early, with complete false unless the
                // starting-point search finished unstopped.
                cacheResult = new CacheResult(revision);
                // startAssetInfo takes precedence over startAsset; with neither, only
                // parameterless auto-configurable classes of the searched types are tried.
                if (startAssetInfo != null) {
                    runStartingPointSearch();
                } else if (startAsset != null) {
                    runOneArgAutoconfigureSearch();
                } else {
                    runNoArgAutoconfigureSearch();
                }
            } finally {
                saveCacheResult();
            }
        } finally {
            // Progress is finished on every path, including cache replay and exceptions.
            if (progress != null) {
                progress.setFinished();
            }
        }
    }
    
    /**
     * Runs a hierarchical search starting from a known starting point.
     */
    private void runStartingPointSearch() {
		// Reports existing assets of the searched types as it walks and returns every asset it
		// visited, or null when the database is not hierarchical or the callback asked to stop.
		List<AssetInfo> foundAssetInfos = searchDb(startAssetInfo);
		// A true answer sets the stop flag, so the checks below return before any discovery work.
		if (callback.noMoreExistingAssets(baseContext, startAssetInfo)) {
			stopInternal();
		}
		if (foundAssetInfos == null) {
			return; // non-HAD
		}
		
		if (isStopped()) {
			return;
		}
		
		// Found URLs become the existing set of the discovery database, so copying those assets in
		// below does not report them again as new.
		AssetContext discoveryContext = createDiscoveryContext(foundAssetInfos);
		// Listeners go in before the copy, so each copied asset can feed auto-configuration as it
		// lands.
		addAutoConfigurableAssetListeners(discoveryContext);
		
		if (isStopped()) {
			return;
		}
		
		// Copying takes the first half of the progress range and discovery the second.
		saveToDb(discoveryContext, foundAssetInfos, ProgressUtils.wrap(progress, 0.0, 0.5));
		if (isStopped()) {
			return;
		}
		
		// Discovery assets are evaluated against a TestExec, so without one the queued ones are
		// not run.
		if (!discoveryAssets.isEmpty() && testExec != null) {
			runDiscoveryAssets(discoveryContext, testExec, ProgressUtils.wrap(progress, 0.5, 1.0));
		}
		
		// Only a run never stopped marks its result complete, which lets a later run with the same
		// key and revision skip searching entirely.
		cacheResult.complete = !isStopped();
		callback.noMoreNewAssets(baseContext, startAssetInfo);
	}
    
    /**
     * Runs a search starting from a single asset.
     */
    private void runOneArgAutoconfigureSearch() {
        // Unlike the starting-point mode, a true answer here returns at once without
        // noMoreNewAssets.
        if (callback.noMoreExistingAssets(baseContext, startAssetInfo)) {
            return;
        }

        // With no existing URLs every asset saved into this context, the start asset included,
        // goes through checkAssetAndNotify, so the start asset is reported as existing if its type
        // is searched.
        AssetContext discoveryContext = createDiscoveryContext(Collections.<AssetInfo>emptyList());
        addAutoConfigurableAssetListeners(discoveryContext);

        if (isStopped()) {
            return;
        }

        try {
            // Saving the start asset gives the auto-configuration listeners their first parameter,
            // and assets they build and save may trigger further listeners in turn.
            discoveryContext.getAssetDatabase().saveAsset(discoveryContext, startAsset);
        } catch (LisaException e) {
            logger.warn("Failed to save asset to discovery database: " + e.getMessage(), e);
        }

        if (isStopped()) {
            return;
        }

        if (!discoveryAssets.isEmpty() && testExec != null) {
            runDiscoveryAssets(discoveryContext, testExec, ProgressUtils.wrap(progress, 0.5, 1.0));
        }

        callback.noMoreNewAssets(baseContext, startAssetInfo);
    }
    
    /**
     * Runs a search with no assets as a starting point, auto-configuring assets of the searched types that take no parameters.
     */
    private void runNoArgAutoconfigureSearch() {
        // No database walk and no discovery context: each registered class of a searched type that
        // is marked AUTOCONFIGURABLE and whose annotation lists no parameter types is created and
        // configured against the base context.
        if (callback.noMoreExistingAssets(baseContext, startAssetInfo)) {
            return;
        }

        for (String type : types) {
            List<AssetClassEntry> entries = baseContext.getAssetClassRegistry().getRegisteredEntriesForType(type);
            for (AssetClassEntry entry : entries) {
                if (entry.getUsages().contains(AssetClassUsage.AUTOCONFIGURABLE)) {
                    Class<? extends Asset<?>> assetClass = entry.getTypeModelClass();
                    String[] parameterTypes = assetClass.getAnnotation(AutoConfigurableAssetClass.class).parameterTypes();
                    if (parameterTypes.length == 0) {
                        try {
                            Asset<?> asset = entry.newInstance();
                            // An asset is reported only if autoConfigure returns true, always as
                            // auto-configured and not discovered; a true answer from the callback
                            // ends the search without noMoreNewAssets.
                            if (((AutoConfigurableAsset<?>)asset).autoConfigure(baseContext, Collections.<Asset<?>>emptyList())
                                    && callback.foundNewAsset(baseContext, startAssetInfo, asset, false, true)) {
                                return;
                            }
                        } catch (LisaException e) {
                            // A failing class is logged and recorded, and the loop goes on with
                            // the next entry.
                            if (logger.isDebugEnabled()) {
                                logger.debug("Error autoconfiguring asset " + entry + ": " + e.getMessage(), e);
                            }
                            errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.6", entry, e.getMessage()));
                        }
                    }
                }
            }
        }

        // startAssetInfo is always null in this mode, so passing null changes nothing.
        callback.noMoreNewAssets(baseContext, null);
    }

	/**
	 * Handles a single result and notifies listeners.
	 * 
	 * @param context
	 *            the context that the asset was added to
	 * @param db
	 *            the database to save the asset to
	 * @param asset
	 *            the asset to process
	 * @param discovered
	 *            true if this was discovered
	 * @param autoConfigured
	 *            true if the asset was created via auto-configuration
	 * @return the asset to reference (may be the one returned by the database)
	 */
	private <C> Asset<C> checkAssetAndNotify(AssetContext context, AssetDatabase db, Asset<C> asset, boolean discovered, boolean autoConfigured) {
		// Reached for assets whose URL searchDb did not find. Another asset of the start asset's
		// type at a different URL is returned without being saved or reported.
		if (startAssetInfo != null
				&& startAssetInfo.getType().equals(asset.getType())
				&& !startAssetInfo.getUrl().equals(AssetUtils.getAssetInfo(asset).getUrl())) {
			// other assets of the start asset's type are passed through untouched
			return asset;
		}
		Asset<C> savedAsset = null;
		try {
			// A save failure is only logged; savedAsset then stays null, which differs from asset,
			// so null is returned and nothing is reported.
			savedAsset = db.saveAsset(context, asset);
		} catch (LisaException e) {
			logger.warn("Failed to add asset " + AssetUtils.getAssetName(context, asset) + " to discovery database: " + e.getMessage());
		}
		// When the database returns a different object than the one given, that object is returned
		// and no callback fires.
		if (savedAsset != asset) {
			return savedAsset;
		}
		// Only searched types are recorded and reported; other types are still saved, where
		// listeners can use them as parameters.
		if (types.contains(asset.getType())) {
			boolean stop;
			// Discovered or auto-configured assets are reported as new through a clone without
			// temporary URLs, while the rest are reported by their info as existing.
			if (discovered || autoConfigured) {
				Asset<C> newAsset = cloneAndRemoveTempUrls(context, asset);
				// CacheResult deep-clones newAsset again, so the callback changing newAsset does
				// not alter the cached copy.
				cacheResult.foundNewAsset(newAsset, discovered, autoConfigured);
				stop = callback.foundNewAsset(baseContext, startAssetInfo, newAsset, discovered, autoConfigured);
			} else {
				cacheResult.foundExistingAsset(asset.getInfo());
				stop = callback.foundExistingAsset(baseContext, startAssetInfo, asset.getInfo());
			}
			if (stop) {
				// After discovery has started, the stop must also interrupt the discovery thread;
				// before that, the flag alone is enough.
				if (discoveryStarted) {
					stop();
				} else {
					stopInternal();
				}
			}
		}
		return asset;
	}

	private static <C> Asset<C> cloneAndRemoveTempUrls(AssetContext context, Asset<C> asset) {
		// Only the clone is cleaned, so the asset stored in the discovery database keeps its URLs
		// for later lookups.
		Asset<C> clonedAsset = asset.deepClone();
		try {
			clonedAsset.visitParameters(context, URL_CLEANUP_VISITOR);
		} catch (LisaException e) {
			// ignored, the clone is returned as far as it was cleaned up
		}
		return clonedAsset;
	}

	/**
	 * Clears the URL of each visited asset, except a RefAsset whose info has a source, which keeps
	 * its URL.
	 */
	private static final AssetVisitor URL_CLEANUP_VISITOR = new AssetVisitor() {
		public <C> Asset<C> visit(AssetContext context, Asset<C> asset) {
			if (asset instanceof RefAsset && asset.getInfo().getSource() != null) {
				// keep the URL on a RefAsset
			} else {
				asset.getInfo().setUrl(null);
			}
			return asset;
		}
	};

	/**
	 * Copies every found asset, fully loaded from the hierarchical base database, into the
	 * discovery context; their URLs are in the existing set, so they are saved without going
	 * through checkAssetAndNotify.
	 */
	private void saveToDb(AssetContext discContext, List<AssetInfo> foundAssetInfos, ProgressCallback progress) {
		if (!(baseContext.getAssetDatabase() instanceof HierarchicalAssetDatabase))
			return;

		HierarchicalAssetDatabase db = (HierarchicalAssetDatabase) baseContext.getAssetDatabase();
		int count = 0;
		for (AssetInfo info : foundAssetInfos) {
			if (isStopped()) {
				return;
			}
			try {
				if (progress != null) {
					// Fraction uses the count before increment: with 4 infos the values are 0,
					// 0.25, 0.5 and 0.75 within the range the caller passed in.
					progress.setDeterminate(((double)count++) / foundAssetInfos.size());
				}
				if (logger.isDebugEnabled()) {
					logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.0",
							AssetUtils.getAssetName(baseContext, info), AssetUtils.getAssetClassName(baseContext, info)));
				}
				Asset<?> asset = db.loadFullAsset(baseContext, info.getUrl());
				discContext.getAssetDatabase().saveAsset(discContext, asset);
			} catch (LisaException e) {
				// A failing asset is logged and skipped, and the rest are still copied.
				logger.warn("Failed to transfer asset " + AssetUtils.getAssetName(info) + " from original database to discovery database: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Wraps a fresh discovery context so that every save into it is screened: assets found by
	 * searchDb are stored directly, all others go through checkAssetAndNotify, and any saved asset
	 * whose dereferenced clone is a DiscoveryAsset is queued for runDiscoveryAssets.
	 */
	private AssetContext createDiscoveryContext(List<AssetInfo> existingInfos) {
		final Set<String> existingUrls = new HashSet<String>();
		for (AssetInfo info : existingInfos) {
			existingUrls.add(info.getUrl());
		}
        AssetContext baseDiscContext = DefaultAssetContextFactory.getInstance().createDiscoveryAssetContext(baseContext);
        return new AssetContextImpl(baseDiscContext, new AbstractDelegatingAssetDatabase(baseDiscContext.getAssetDatabase()) {

			@Override
			public void addListener(AssetContext context, Listener listener) {
				// The listener is registered before it is initialized, so assets built during
				// initialization also reach it. Initialization offers it the assets already in the
				// discovery database.
				super.addListener(context, listener);
				// Assets built inside initialize are saved through this same wrapper, so they are
				// screened and queued like any other save.
				if (listener instanceof AbstractDiscoveryListener) {
					((AbstractDiscoveryListener) listener).initialize(context);
				}
			}

			@Override
			public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException {
				if (!existingUrls.contains(AssetUtils.getAssetInfo(asset).getUrl())) {
					// An asset counts as discovered when saved after discovery started and as
					// auto-configured when saved inside AutoConfigEntry.buildAssets on this
					// thread; both can hold at once.
					asset = checkAssetAndNotify(context, getDelegate(), asset, discoveryStarted, autoConfiguringThreadLocal.get() != null);
				} else {
					asset = super.saveAsset(context, asset);
				}
				// Copied assets are checked as well as new ones, so a found asset that is a
				// DiscoveryAsset is also run.
				Asset<C> discoveryAsset = AssetUtils.<C>cloneAndDereferenceAsset(context, asset);
				if (discoveryAsset instanceof DiscoveryAsset) {
					discoveryAssets.add((DiscoveryAsset<?>) discoveryAsset);
				}
				return asset;
			}

        }, null, null, null, null, null, null);
    }

    /**
     * Walks the hierarchy from the start info in two alternating phases: parentward visits climb
     * to each asset that uses the current one as a parameter, and each asset climbed is later
     * visited parameterward, where it is reported if its type is searched and its parameters are
     * queued for climbing. Parentward work always drains first, so the chain above an asset is
     * collected before its parameters are expanded.
     */
    private List<AssetInfo> searchDb(AssetInfo startAssetInfo) {
        if (!(baseContext.getAssetDatabase() instanceof HierarchicalAssetDatabase)) {
            // The caller takes null as nothing to discover.
            return null; // hierarchical search requires a HAD
        }
        if (progress != null) {
            progress.setIndeterminate();
        }

        HierarchicalAssetDatabase db = (HierarchicalAssetDatabase) baseContext.getAssetDatabase();
        List<AssetInfo> foundAssets = new ArrayList<AssetInfo>();
        List<AssetInfo> assetsToVisitParentward = new LinkedList<AssetInfo>();
        // Two visited sets let each URL be climbed once and expanded once, which also ends the
        // walk on cycles.
        Set<String> visitedParentwardAssets = new HashSet<String>();
        List<AssetInfo> assetsToVisitParameterward = new LinkedList<AssetInfo>();
        Set<String> visitedParameterwardAssets = new HashSet<String>();
        assetsToVisitParentward.add(startAssetInfo);
        // Example: start S, parent P, and P's other parameter Q. Visits run S up, P up, S down, P
        // down (queues S and Q up), S skipped, Q up (queues P up and Q down), P skipped, Q down,
        // so foundAssets is S, P, Q.
        while ((!assetsToVisitParentward.isEmpty() || !assetsToVisitParameterward.isEmpty()) && !isStopped()) {
            if (!assetsToVisitParentward.isEmpty()) {
                AssetInfo info = assetsToVisitParentward.remove(0);
                if (logger.isTraceEnabled()) {
                    logger.trace("Asset Search: Parent: " + info.getUrl() + "(" + AssetUtils.getAssetName(baseContext, info) + ")");
                }
                if (visitedParentwardAssets.add(info.getUrl())) {
                    assetsToVisitParameterward.add(info);
                    Collection<AssetInfo> parentAssets = db.listParentAssetsForParameter(baseContext, info);
                    for (AssetInfo parentAsset : parentAssets) {
                        // Such a parent is not climbed through this edge. Parents go to the front
                        // of the queue, which makes the climb depth-first and reverses sibling
                        // order.
                        if (skipExistingSameType && types.contains(parentAsset.getType())) {
                            continue; // skip parents of existing types
                        }
                        if (logger.isTraceEnabled()) {
                            logger.trace("Asset Search: Parent: " + info.getUrl() + "(" + AssetUtils.getAssetName(baseContext, info) + ") -> " + parentAsset.getUrl() + "(" + AssetUtils.getAssetName(baseContext, parentAsset) + ")");
                        }
                        // process these next (they are closest to the source asset)
                        assetsToVisitParentward.add(0, parentAsset);
                    }
                }
            } else if (!assetsToVisitParameterward.isEmpty()) {
                AssetInfo info = assetsToVisitParameterward.remove(0);
                if (logger.isTraceEnabled()) {
                    logger.trace("Asset Search: Parameter: " + info.getUrl() + "(" + AssetUtils.getAssetName(baseContext, info) + ")");
                }
                if (visitedParameterwardAssets.add(info.getUrl())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.1", AssetUtils.getAssetName(baseContext, info), AssetUtils.getAssetClassName(baseContext, info)));
                    }
					if (types.contains(info.getType())) {
						cacheResult.foundExistingAsset(info);
						// A true answer sets the stop flag and returns null, so the caller returns
						// before any discovery work.
						if (callback.foundExistingAsset(baseContext, startAssetInfo, info)) {
							stopInternal();
							return null;
						}
					}
                    // Every visited asset is collected whatever its type, since all of them are
                    // copied into the discovery context.
                    foundAssets.add(info);
                    for (AssetInfo parameterAsset : db.listParametersForParentAsset(baseContext, info)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Asset Search: Parameter: " + info.getUrl() + "(" + AssetUtils.getAssetName(baseContext, info) + ") -> " + parameterAsset.getUrl() + "(" + AssetUtils.getAssetName(baseContext, parameterAsset) + ")");
                        }
                        // parameters are searched parentward as well
                        assetsToVisitParentward.add(parameterAsset);
                    }
                }
            }
        }
        return foundAssets;
    }

    /**
     * Runs the queued discovery assets in order on a new thread and blocks until it ends, so
     * stop() called from another thread can interrupt the work while the searching thread only
     * waits.
     */
    private void runDiscoveryAssets(final AssetContext discoveryContext, final TestExec testExec, final ProgressCallback progress) {
        Runnable runnable = new Runnable() {
            public void run() {
                ProgressCallback iProgress = ProgressUtils.wrapIndeterminate(progress);
                // Indexed loop that re-reads size each pass, so discovery assets queued while
                // discovery runs are processed too and no iterator is invalidated.
                for (int i = 0; i < discoveryAssets.size(); i++) {
                    DiscoveryAsset<?> asset = discoveryAssets.get(i);
                    if (isStopped()) {
                        return;
                    }
                    runDiscovery(discoveryContext, testExec, asset, ProgressUtils.wrap(iProgress, i, discoveryAssets.size()));
                }
                if (iProgress != null) {
                    iProgress.setFinished();
                }
            }
        };
        // Creating the thread, setting discoveryStarted and starting it under the lock means
        // stop() either sees no thread and only sets the flag, or interrupts one already started.
        synchronized (this) {
            runningThread = new Thread(runnable);
            discoveryStarted = true;
            runningThread.start();
        }
        try {
            runningThread.join();
        } catch (InterruptedException e) {
            // The interrupt status is restored so callers of run can see it, and the discovery
            // thread is interrupted so it does not keep running unobserved.
            errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.7"));
            logger.info("Interrupted while running discovery");
            Thread.currentThread().interrupt();
            if (runningThread.isAlive()) {
                runningThread.interrupt();
            }
        } finally {
            // Cleared under the lock so a later stop() does not interrupt a finished thread.
            synchronized (this) {
                runningThread = null;
            }
        }
    }

	/**
	 * Evaluates a copy of the asset against testExec, opens it, runs its discovery and closes it,
	 * giving the steps the progress ranges 0 to 0.1, 0.1 to 0.2, 0.2 to 0.9 and 0.9 to 1. Any
	 * asset saved into context meanwhile is reported as discovered, since discoveryStarted is
	 * already true.
	 */
	private <C> void runDiscovery(AssetContext context, TestExec testExec, DiscoveryAsset<C> asset, ProgressCallback progress) {
		if (logger.isDebugEnabled()) {
			logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.2", AssetUtils.getAssetName(context, asset), AssetUtils.getAssetClassName(baseContext, asset)));
		}
		DiscoveryAsset<C> runAsset;
		try {
			runAsset = (DiscoveryAsset<C>) AssetUtils.cloneAndEvaluateAsset(context, testExec, asset, ProgressUtils.wrap(progress, 0, .1));
		} catch (LisaException e) {
			// Failing to evaluate or open skips this asset with an error, and later assets still
			// run.
			logger.warn("Failed to clone and evaluate asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage(), e);
			errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.8", AssetUtils.getAssetName(context, asset), e.getMessage()));
			return;
		}
		C instance;
		try {
			instance = context.getAssetRuntime().openAsset(context, runAsset, ProgressUtils.wrap(progress, .1, .2));
		} catch (LisaException e) {
			logger.warn("Failed to create instance of asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage(), e);
			errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.9", AssetUtils.getAssetName(context, asset), e.getMessage()));
			return;
		}
		// error is passed to closeAsset so the runtime learns how discovery ended; it stays null
		// after an interrupt.
		LisaException error = null;
		try {
			runAsset.runDiscovery(context, ProgressUtils.wrap(progress, .2, .9), instance);
		} catch (LisaException e) {
			error = e;
			logger.warn("Failed to run discovery with asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// An interrupt caused by stop() adds no error; any other interrupt is recorded and
			// stops the search.
			if (isStopped()) {
				// interrupted due to the stop method, ignore and move on
			} else {
				logger.warn("Interrupted while running discovery with asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage(), e);
				errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.10", AssetUtils.getAssetName(context, asset), e.getMessage()));
				stopInternal();
			}
		} finally {
			// Close runs on every path once the instance has been opened.
			context.getAssetRuntime().closeAsset(context, runAsset, instance, error, ProgressUtils.wrap(progress, .9, 1));
		}
	}

    /**
     * Registers an AutoConfigEntry for each auto-configurable class of a searched type, then for
     * classes of each parameter type those classes need, transitively. Example: searched type A
     * has a class needing B, and B has a class needing C, so listeners for A's, B's and C's
     * classes are added. addedTypes keeps a type from being handled twice, so cycles end.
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
            Collection<AssetClassEntry> assetClasses = searchContext.getAssetClassRegistry().getRegisteredEntriesForType(type);
            for (AssetClassEntry assetClass : assetClasses) {
                // Classes not implementing AutoConfigurableAsset get no listener, and their
                // parameter types are not followed.
                if (!AutoConfigurableAsset.class.isAssignableFrom(assetClass.getTypeModelClass())) {
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.3", assetClass.getClassName()));
                }
                AutoConfigEntry entry = new AutoConfigEntry(searchContext, assetClass);
                // The wrapped addListener also runs initialize, so the new listener can build
                // assets from parameters already saved.
                searchContext.getAssetDatabase().addListener(searchContext, entry);
                // Parameter types are queued so classes able to produce them get listeners too.
                Collections.addAll(typesToAdd, entry.getParameterTypes());
            }
        }
    }

    /**
     * Builds one asset of its class for each complete parameter combination and saves it back into
     * the database it listens to, where the wrapped saveAsset reports it as auto-configured.
     */
    private static class AutoConfigEntry extends AbstractDiscoveryListener {

        private final AssetClassEntry assetClass;

        private AutoConfigEntry(AssetContext context, AssetClassEntry assetClass) {
            // Slot order comes from the annotation and is the order of the parameters list handed
            // to autoConfigure.
            super(assetClass.getTypeModelClass().getAnnotation(AutoConfigurableAssetClass.class).parameterTypes());
            this.assetClass = assetClass;
        }

        protected void buildAssets(AssetContext context, List<Asset<?>> parameters) {
            AutoConfigurableAsset<?> asset;

            try {
                asset = (AutoConfigurableAsset<?>) assetClass.newInstance();
            } catch (LisaException e) {
                logger.warn("Failed to create instance of asset class " + assetClass.getClassName() + ": " + e.getMessage());
                return;
            }

            try {
                if (asset.autoConfigure(context, parameters)) {
                    // Only the outermost save clears the flag: a save can trigger listeners that
                    // save again on the same thread, and clearing at the inner level would make
                    // the rest of the outer save look not auto-configured.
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
                // Failures in autoConfigure or the save are logged only and do not reach errors.
                logger.warn("Failed to automatically configure asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage());
            }
        }

    }

    /**
     * A base class to make traversing trees of assets easier in a callback ({@link AssetDatabase.Listener}).
     */
    public static abstract class AbstractDiscoveryListener extends AssetDatabaseListenerAdapter {

        /**
         * parameterLists.get(i) holds every asset seen so far whose type equals parameterTypes[i];
         * a type repeated in several slots fills each of those lists.
         */
        private final String[] parameterTypes;
        private final List<List<Asset<?>>> parameterLists;

        /**
         * Creates a listener for the given parameter types.
         * 
         * @param parameterTypes
         *            asset types of discoverable parameters (permutations will be made for all of these)
         */
        protected AbstractDiscoveryListener(String... parameterTypes) {
            // The adapter gets the types as a set, so an added asset is loaded once even if its
            // type fills several slots.
            super(new HashSet<String>(Arrays.asList(parameterTypes)));
            this.parameterTypes = parameterTypes;
            this.parameterLists = new ArrayList<List<Asset<?>>>(parameterTypes.length);
            // One empty list per slot; zero parameter types gives no lists.
            while (parameterLists.size() < parameterTypes.length) {
                parameterLists.add(new LinkedList<Asset<?>>());
            }
        }

        /**
         * The new (discovered) asset and its parameters should be transformed into new assets.
         * 
         * @param context
         *            the context that holds the asset
         * @param parameters
         *            a list of assets corresponding to the types specified to the constructor
         */
        protected abstract void buildAssets(AssetContext context, List<Asset<?>> parameters);

        /**
         * Should be called after registration to build assets based on any parameters that are already in the database.
         * 
         * @param context
         *            context to apply to
         */
        protected void initialize(AssetContext context) {
            for (AssetInfo existingInfo : context.getAssetDatabase().listAssetsByType(context, parameterTypes)) {
                try {
                    Asset<?> existingAsset = context.getAssetDatabase().loadAsset(context, existingInfo.getUrl());
                    // An asset that fails to load is logged and left out of every combination.
                    assetAdded(context, existingAsset);
                } catch (LisaException e) {
                    logger.error("Error while loading asset " + existingInfo + ": " + e.getMessage(), e);
                }
            }
        }

        public String[] getParameterTypes() {
            return parameterTypes;
        }

        /**
         * Example: slots (X, Y) with the X list holding x1 and x2 and the Y list empty; adding y1
         * builds (x1, y1) and (x2, y1), then y1 joins the Y list.
         */
        protected void assetAdded(AssetContext context, Asset<?> asset) {
            String type = asset.getType();
            for (int i = 0; i < parameterTypes.length; i++) {
                if (parameterTypes[i].equals(type)) {
                    // Combinations are built before the asset is recorded in any slot list. An
                    // asset whose type fills several slots is therefore never paired with itself.
                    // Each new asset triggers only the combinations that include it, so no
                    // combination is built twice.
                    doInstantiate(context, new ArrayList<Asset<?>>(parameterTypes.length), asset, i);
                }
            }
            for (int i = 0; i < parameterTypes.length; i++) {
                if (parameterTypes[i].equals(type)) {
                    parameterLists.get(i).add(asset);
                }
            }
        }

        /**
         * Fills slots left to right: the slot at newAssetIndex takes the new asset, every other
         * slot loops over its recorded list, and a full list goes to buildAssets. An empty list in
         * any other slot yields no combination. buildAssets receives this shared list itself,
         * which the finally blocks change right after it returns, so it must not keep the list.
         */
        private void doInstantiate(AssetContext context, List<Asset<?>> parameters, Asset<?> newAsset, int newAssetIndex) {
            if (parameters.size() == parameterTypes.length) {
                buildAssets(context, parameters);
            } else if (parameters.size() == newAssetIndex) {
                parameters.add(newAsset);
                try {
                    doInstantiate(context, parameters, newAsset, newAssetIndex);
                } finally {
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
     * Filters add events by type and loads the full asset before handing it to the abstract
     * overload.
     */
    private static abstract class AssetDatabaseListenerAdapter extends AbstractAssetDatabaseListener {

        private final Set<String> types;

        protected AssetDatabaseListenerAdapter(Set<String> types) {
            this.types = types;
        }

        protected abstract void assetAdded(AssetContext context, Asset<?> asset);

        @Override
        public final void assetAdded(AssetContext context, AssetInfo assetInfo) {
            // Events for other types are ignored; a load failure drops the event with a warning.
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
     * Shared by every search and guarded by its own lock. Keys are held weakly, so an entry may be
     * dropped by garbage collection, after which the next run searches afresh.
     */
    private static final Map<CacheKey, CacheResult> cache = new WeakHashMap<CacheKey, CacheResult>();
    
    private CacheResult getCacheResult() {
        // The key has no place for a start asset, so such searches are never looked up or stored.
        if (startAsset != null) {
            return null;
        }
        // The database is compared by identity, so results are shared only by searches on the same
        // database object.
        CacheKey key = new CacheKey(baseContext.getAssetDatabase(), startAssetInfo, types);
        CacheResult result;
        synchronized (cache) {
            result = cache.get(key);
        }
        return result;
    }

    private void saveCacheResult() {
        if (startAsset != null) {
            return;
        }
        CacheKey key = new CacheKey(baseContext.getAssetDatabase(), startAssetInfo, types);
        // Replaces any earlier result for the key, complete or not.
        synchronized (cache) {
            cache.put(key, cacheResult);
        }
    }
    
    /**
     * Equality uses database identity plus equality of start info and type set; hashCode mirrors
     * this with identityHashCode, so equal keys hash alike.
     */
    private static class CacheKey {
        
        private final AssetDatabase db;
        private final AssetInfo startAssetInfo;
        private final Set<String> types;
        
        private CacheKey(AssetDatabase db, AssetInfo startAssetInfo, Set<String> types) {
            this.db = db;
            this.startAssetInfo = startAssetInfo;
            this.types = types;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            CacheKey cacheKey = (CacheKey) o;

            if (db != cacheKey.db)
                return false;

            // A null start info, as in the parameterless mode, matches only another null.
            if (startAssetInfo == null ? cacheKey.startAssetInfo != null : !startAssetInfo.equals(cacheKey.startAssetInfo))
                return false;
            if (!types.equals(cacheKey.types))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = System.identityHashCode(db);
            result = 31 * result + (startAssetInfo == null ? 0 : startAssetInfo.hashCode());
            result = 31 * result + types.hashCode();
            return result;
        }
    }
    
    /**
     * Recorded output of one search together with the database revision it was made against; both
     * lists stay null until their first entry, and isEmpty reports a result with nothing recorded.
     */
    private static class CacheResult {
        
        private List<AssetInfo> existingAssets;
        private List<NewAssetEntry> newAssets;
        private final int dbRevision;
        /**
         * Set only by a starting-point search that finished without being stopped.
         */
        private boolean complete;
        
        private CacheResult(int dbRevision) {
            this.dbRevision = dbRevision;
        }
        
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
            // Stores a deep clone so later changes to the reported asset do not alter the cache.
            newAssets.add(new NewAssetEntry(newAsset.deepClone(), discovered, autoConfigured));
        }
        
        /**
         * Replays recorded results in recording order, existing assets first and then new ones.
         * Returns true as soon as the callback asks to stop, and run() then returns without a
         * fresh search. If playback of a partial result finishes without a stop, run() searches
         * again from scratch.
         * Each new asset is deep-cloned again, so callers cannot change the cached copy.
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
                    if (callback.foundNewAsset(context, startAsset, entry.asset.deepClone(), entry.discovered, entry.autoConfigured)) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        /**
         * Keeps a cached new asset with the two flags it was reported with, so playback repeats
         * the same callback arguments.
         */
        private static class NewAssetEntry {
            
            private final Asset<?> asset;
            private final boolean discovered;
            private final boolean autoConfigured;
            
            private NewAssetEntry(Asset<?> asset, boolean discovered, boolean autoConfigured) {
                this.asset = asset;
                this.discovered = discovered;
                this.autoConfigured = autoConfigured;
            }
        }
    }

}
