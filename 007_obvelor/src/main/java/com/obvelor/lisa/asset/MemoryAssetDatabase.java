package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link HierarchicalAssetDatabase} held in memory. Assets are stored as copies under URLs of the
 * form {@code <name>://<prefix>-<number>}; parameter assets saved apart are replaced by
 * {@link RefAsset}s in the stored copy of their parent, which links parents and parameters.
 */
public class MemoryAssetDatabase implements HierarchicalAssetDatabase {

    private static final Log logger = LogFactory.getLog(MemoryAssetDatabase.class);

    private final String name;
    private final Map<String, Asset<?>> assets = new LinkedHashMap<String, Asset<?>>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private int revision;
    private int counter;

    /**
     * @param name the name of the database: the source of its infos and the scheme of its URLs.
     */
    public MemoryAssetDatabase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized int getRevision() {
        return revision;
    }

    // ............................................................................ saving

    public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException {
        if (asset == null) {
            throw new LisaException("Cannot save a null asset", null);
        }
        if (asset instanceof RefAsset<?>) {
            String url = asset.getInfo().getUrl();
            if (url == null || getAssetInfo(context, url) == null) {
                throw new LisaException("Referenced asset " + url + " is not stored in " + name, null);
            }
            return asset;
        }
        AssetInfo info = AssetUtils.getAssetInfo(asset);
        boolean added;
        AssetInfo storedInfo;
        synchronized (this) {
            String url = info.getUrl();
            added = url == null || !assets.containsKey(url);
            if (url == null) {
                url = newUrl(context, asset);
                info.setUrl(url);
            }
            info.setSource(this);
            Asset<C> copy = asset.deepClone();
            AssetInfo copyInfo = info.clone();
            copy.setInfo(copyInfo);
            assets.put(url, copy);
            revision++;
            storedInfo = copyInfo.clone();
        }
        fireChanged(context, storedInfo, added);
        return asset;
    }

    public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset, final SaveCallback callback) throws LisaException {
        if (asset == null) {
            throw new LisaException("Cannot save a null asset", null);
        }
        if (asset instanceof RefAsset<?>) {
            return saveAsset(context, asset);
        }
        final Asset<C> parent = asset;
        final boolean[] hasSeparateParameters = new boolean[1];
        asset.visitParameters(context, new AssetVisitor() {
            @Override
            public <T> Asset<T> visit(AssetContext ctx, Asset<T> parameter) throws LisaException {
                if (parameter == null || parameter instanceof RefAsset<?> || !callback.shouldSaveParameterSeparately(parent, parameter)) {
                    return parameter;
                }
                hasSeparateParameters[0] = true;
                Collection<AssetInfo> equivalents = findEquivalents(ctx, parameter);
                if (!equivalents.isEmpty()) {
                    AssetInfo equivalent = callback.getEquivalentParameter(parameter, equivalents);
                    if (equivalent != null) {
                        return new RefAsset<T>(equivalent);
                    }
                }
                Asset<T> saved = saveAsset(ctx, parameter, callback);
                return saved instanceof RefAsset<?> ? saved : new RefAsset<T>(AssetUtils.getAssetInfo(saved));
            }
        });
        boolean isLeaf = !hasSeparateParameters[0];

        AssetInfo info = AssetUtils.getAssetInfo(asset);
        AssetInfo existing = info.getUrl() == null ? null : getAssetInfo(context, info.getUrl());
        if (existing != null) {
            if (!callback.overwriteExisting(this, asset, existing, isLeaf) && !callback.overrideExisting(this, asset, existing, isLeaf)) {
                // the stored asset stays as it is: the new one is saved apart
                info.setUrl(null);
            }
        } else {
            Collection<AssetInfo> equivalents = findEquivalents(context, asset);
            if (!equivalents.isEmpty()) {
                AssetInfo equivalent = callback.getEquivalent(asset, equivalents);
                if (equivalent != null) {
                    return new RefAsset<C>(equivalent);
                }
            }
        }
        saveAsset(context, asset);
        return new RefAsset<C>(AssetUtils.getAssetInfo(asset));
    }

    /**
     * @return the infos of the stored assets of the same class that are equal to the asset.
     */
    private synchronized Collection<AssetInfo> findEquivalents(AssetContext context, Asset<?> asset) {
        List<AssetInfo> list = new ArrayList<AssetInfo>();
        String url = asset.getInfo() == null ? null : asset.getInfo().getUrl();
        for (Map.Entry<String, Asset<?>> entry : assets.entrySet()) {
            Asset<?> stored = entry.getValue();
            if (stored.getClass() == asset.getClass() && !entry.getKey().equals(url) && stored.equals(asset)) {
                list.add(stored.getInfo().clone());
            }
        }
        return list;
    }

    private String newUrl(AssetContext context, Asset<?> asset) {
        String prefix = null;
        if (context != null && context.getAssetPrefixRegistry() != null) {
            prefix = context.getAssetPrefixRegistry().getPrefix(context, asset);
        }
        if (prefix == null) {
            prefix = "asset";
        }
        String url;
        do {
            url = name + "://" + prefix + "-" + (++counter);
        } while (assets.containsKey(url));
        return url;
    }

    // ............................................................................ loading

    public Asset<?> loadAsset(AssetContext context, String url) throws LisaException {
        Asset<?> stored;
        synchronized (this) {
            stored = assets.get(url);
        }
        if (stored == null) {
            throw new LisaException("No asset is stored under " + url + " in " + name, null);
        }
        Asset<?> copy = stored.deepClone();
        copy.setInfo(stored.getInfo().clone());
        return copy;
    }

    public Asset<?> loadFullAsset(AssetContext context, String url) throws LisaException {
        Asset<?> asset = loadAsset(context, url);
        final Set<String> loading = new HashSet<String>();
        loading.add(url);
        asset.visitParameters(context, new AssetVisitor() {
            @Override
            @SuppressWarnings("unchecked")
            public <C> Asset<C> visit(AssetContext ctx, Asset<C> parameter) throws LisaException {
                if (parameter == null) {
                    return null;
                }
                Asset<C> result = parameter;
                if (parameter instanceof RefAsset<?>) {
                    String ref = parameter.getInfo().getUrl();
                    if (ref == null || !loading.add(ref) || getAssetInfo(ctx, ref) == null) {
                        return parameter;
                    }
                    result = (Asset<C>) loadAsset(ctx, ref);
                    result.visitParameters(ctx, this);
                    loading.remove(ref);
                    return result;
                }
                result.visitParameters(ctx, this);
                return result;
            }
        });
        return asset;
    }

    public synchronized AssetInfo getAssetInfo(AssetContext context, String url) {
        Asset<?> stored = url == null ? null : assets.get(url);
        return stored == null ? null : stored.getInfo().clone();
    }

    // ............................................................................ listing

    public Collection<AssetInfo> listAssetsByType(AssetContext context, String... types) {
        Set<String> wanted = new HashSet<String>(Arrays.asList(types));
        List<AssetInfo> list = new ArrayList<AssetInfo>();
        for (Asset<?> stored : snapshot()) {
            if (wanted.contains(stored.getInfo().getType()) || isOfType(context, stored, wanted)) {
                list.add(stored.getInfo().clone());
            }
        }
        return list;
    }

    /**
     * @return true if the asset's registered class also makes one of the types (sub types).
     */
    private static boolean isOfType(AssetContext context, Asset<?> asset, Set<String> types) {
        if (context == null || context.getAssetClassRegistry() == null) {
            return false;
        }
        AssetClassEntry entry = context.getAssetClassRegistry().getRegisteredEntryForAsset(asset);
        if (entry == null) {
            return false;
        }
        for (String type : entry.getTypes()) {
            if (types.contains(type)) {
                return true;
            }
        }
        return false;
    }

    public Collection<AssetInfo> findMatchingAssets(AssetContext context, AssetInfo[] infos) {
        List<AssetInfo> list = new ArrayList<AssetInfo>();
        for (Asset<?> stored : snapshot()) {
            AssetInfo info = stored.getInfo();
            for (AssetInfo match : infos) {
                if (matches(match.getUrl(), info.getUrl()) && matches(match.getName(), info.getName())
                        && matches(match.getType(), info.getType()) && matches(match.getClassName(), info.getClassName())) {
                    list.add(info.clone());
                    break;
                }
            }
        }
        return list;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    public Collection<AssetInfo> listParentAssetsForParameter(AssetContext context, AssetInfo parameterInfo) {
        Set<AssetInfo> parents = new LinkedHashSet<AssetInfo>();
        if (parameterInfo == null || parameterInfo.getUrl() == null) {
            return parents;
        }
        for (Asset<?> stored : snapshot()) {
            if (parameterUrls(context, stored).contains(parameterInfo.getUrl())) {
                parents.add(stored.getInfo().clone());
            }
        }
        return parents;
    }

    public Collection<AssetInfo> listParametersForParentAsset(AssetContext context, AssetInfo parentInfo) {
        Set<AssetInfo> parameters = new LinkedHashSet<AssetInfo>();
        Asset<?> parent;
        synchronized (this) {
            parent = parentInfo == null || parentInfo.getUrl() == null ? null : assets.get(parentInfo.getUrl());
        }
        if (parent == null) {
            return parameters;
        }
        for (String url : parameterUrls(context, parent)) {
            AssetInfo info = getAssetInfo(context, url);
            if (info != null) {
                parameters.add(info);
            }
        }
        return parameters;
    }

    /**
     * @return the URLs of the stored assets the asset refers to (directly, or through nested parts).
     */
    private static Set<String> parameterUrls(AssetContext context, Asset<?> asset) {
        final Set<String> urls = new LinkedHashSet<String>();
        try {
            asset.visitParameters(context, new AssetVisitor() {
                @Override
                public <C> Asset<C> visit(AssetContext ctx, Asset<C> parameter) throws LisaException {
                    if (parameter == null) {
                        return null;
                    }
                    if (parameter instanceof RefAsset<?>) {
                        if (parameter.getInfo().getUrl() != null) {
                            urls.add(parameter.getInfo().getUrl());
                        }
                    } else {
                        parameter.visitParameters(ctx, this);
                    }
                    return parameter;
                }
            });
        } catch (LisaException e) {
            logger.warn("Cannot list the parameters of " + asset.getInfo().getUrl() + ": " + e.getMessage(), e);
        }
        return urls;
    }

    private synchronized List<Asset<?>> snapshot() {
        return new ArrayList<Asset<?>>(assets.values());
    }

    // ............................................................................ listeners

    public void addListener(AssetContext context, Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AssetContext context, Listener listener) {
        listeners.remove(listener);
    }

    private void fireChanged(AssetContext context, AssetInfo info, boolean added) {
        for (Listener listener : listeners) {
            try {
                if (added) {
                    listener.assetAdded(context, info);
                } else {
                    listener.assetModified(context, info);
                }
            } catch (RuntimeException e) {
                logger.warn("Asset database listener failed: " + e.getMessage(), e);
            }
        }
        if (!added) {
            for (AssetInfo parent : listParentAssetsForParameter(context, info)) {
                for (Listener listener : listeners) {
                    try {
                        listener.assetParameterModified(context, parent, info);
                    } catch (RuntimeException e) {
                        logger.warn("Asset database listener failed: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
