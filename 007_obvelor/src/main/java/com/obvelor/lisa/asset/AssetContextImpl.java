package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.ui.EditorContext;

import java.util.Map;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The plain {@link AssetContext}: holds the parts it is given. A context made from a base context
 * takes every part given as null from the base, and shares the base's properties and editor.
 */
public class AssetContextImpl implements AssetContext {

    private final AssetDatabase assetDatabase;
    private final AssetClassRegistry assetClassRegistry;
    private final PayloadClassRegistry payloadClassRegistry;
    private final OperationClassRegistry operationClassRegistry;
    private final AssetRuntime assetRuntime;
    private final PrefixRegistry assetPrefixRegistry;
    private final PrefixRegistry operationPrefixRegistry;
    private final Map<String, Object> propertyMap;
    private final EditorContext editorContext;
    private final Map<Asset<?>, Asset<?>> addedAssets = new HashMap<Asset<?>, Asset<?>>();
    private final Map<Asset<?>, String> assetNames = new HashMap<Asset<?>, String>();
    private final Set<String> usedNames = new HashSet<String>();

    public AssetContextImpl(AssetDatabase assetDatabase, AssetClassRegistry assetClassRegistry, PayloadClassRegistry payloadClassRegistry,
            OperationClassRegistry operationClassRegistry, AssetRuntime assetRuntime, PrefixRegistry assetPrefixRegistry,
            PrefixRegistry operationPrefixRegistry) {
        this(null, assetDatabase, assetClassRegistry, payloadClassRegistry, operationClassRegistry, assetRuntime, assetPrefixRegistry,
                operationPrefixRegistry);
    }

    /**
     * A context that takes every part given as null from the base context (which may be null).
     */
    public AssetContextImpl(AssetContext base, AssetDatabase assetDatabase, AssetClassRegistry assetClassRegistry,
            PayloadClassRegistry payloadClassRegistry, OperationClassRegistry operationClassRegistry, AssetRuntime assetRuntime,
            PrefixRegistry assetPrefixRegistry, PrefixRegistry operationPrefixRegistry) {
        this(base, assetDatabase, assetClassRegistry, payloadClassRegistry, operationClassRegistry, assetRuntime, assetPrefixRegistry,
                operationPrefixRegistry, base != null ? base.getEditorContext() : null);
    }

    /**
     * A context like the base context, serving the given editor.
     */
    public AssetContextImpl(AssetContext base, EditorContext editorContext) {
        this(base, null, null, null, null, null, null, null, editorContext);
    }

    private AssetContextImpl(AssetContext base, AssetDatabase assetDatabase, AssetClassRegistry assetClassRegistry,
            PayloadClassRegistry payloadClassRegistry, OperationClassRegistry operationClassRegistry, AssetRuntime assetRuntime,
            PrefixRegistry assetPrefixRegistry, PrefixRegistry operationPrefixRegistry, EditorContext editorContext) {
        this.assetDatabase = assetDatabase != null || base == null ? assetDatabase : base.getAssetDatabase();
        this.assetClassRegistry = assetClassRegistry != null || base == null ? assetClassRegistry : base.getAssetClassRegistry();
        this.payloadClassRegistry = payloadClassRegistry != null || base == null ? payloadClassRegistry : base.getPayloadClassRegistry();
        this.operationClassRegistry = operationClassRegistry != null || base == null ? operationClassRegistry : base.getOperationClassRegistry();
        this.assetRuntime = assetRuntime != null || base == null ? assetRuntime : base.getAssetRuntime();
        this.assetPrefixRegistry = assetPrefixRegistry != null || base == null ? assetPrefixRegistry : base.getAssetPrefixRegistry();
        this.operationPrefixRegistry = operationPrefixRegistry != null || base == null ? operationPrefixRegistry : base.getOperationPrefixRegistry();
        this.propertyMap = base != null ? base.getPropertyMap() : Collections.synchronizedMap(new HashMap<String, Object>());
        this.editorContext = editorContext;
    }

    public AssetDatabase getAssetDatabase() {
        return assetDatabase;
    }

    public AssetClassRegistry getAssetClassRegistry() {
        return assetClassRegistry;
    }

    public PayloadClassRegistry getPayloadClassRegistry() {
        return payloadClassRegistry;
    }

    public OperationClassRegistry getOperationClassRegistry() {
        return operationClassRegistry;
    }

    public AssetRuntime getAssetRuntime() {
        return assetRuntime;
    }

    public PrefixRegistry getAssetPrefixRegistry() {
        return assetPrefixRegistry;
    }

    public PrefixRegistry getOperationPrefixRegistry() {
        return operationPrefixRegistry;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    /**
     * Merges equal assets: the one added first is kept when the content is the same too, and it
     * takes the merged description.
     */
    @SuppressWarnings("unchecked")
    public <C> Asset<C> addAsset(Asset<C> asset) {
        if (asset == null) {
            return null;
        }
        synchronized (addedAssets) {
            Asset<C> original = (Asset<C>) addedAssets.get(asset);
            if (original == null) {
                addedAssets.put(asset, asset);
                return asset;
            }
            Asset<C> result = original.equalsInstance(asset) ? original : asset;
            original.setDescription(AssetUtils.mergeDescriptions(original.getDescription(), asset.getDescription()));
            return result;
        }
    }

    /**
     * An added asset without stored information is named by its prefix and the first free number
     * (prefix1, prefix2, ...).
     */
    public String getAssetName(Asset<?> asset) {
        if (asset == null || asset.getInfo() != null) {
            return AssetContext.super.getAssetName(asset);
        }
        synchronized (addedAssets) {
            Asset<?> added = addedAssets.get(asset);
            if (added == null) {
                return asset.getNamePrefix(this);
            }
            String name = assetNames.get(added);
            if (name == null) {
                String base = added.getNamePrefix(this);
                int i = 1;
                while (usedNames.contains(name = base + i)) {
                    i++;
                }
                usedNames.add(name);
                assetNames.put(added, name);
            }
            return name;
        }
    }
}
