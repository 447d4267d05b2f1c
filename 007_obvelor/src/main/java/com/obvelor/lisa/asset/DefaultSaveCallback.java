package com.obvelor.lisa.asset;

import java.util.Collection;

/**
 * The usual way of storing an asset tree: stored parameter assets (with URL) are kept apart, an
 * asset is never replaced by another, and an equal stored asset is reused.
 */
public class DefaultSaveCallback implements HierarchicalAssetDatabase.SaveCallback {

    public boolean shouldSaveParameterSeparately(Asset<?> parentAsset, Asset<?> parameterAsset) {
        AssetInfo info = parameterAsset.getInfo();
        return info != null && info.getUrl() != null;
    }

    public boolean overwriteExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf) {
        return false;
    }

    public boolean overrideExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf) {
        return false;
    }

    public AssetInfo getEquivalent(Asset<?> newAsset, Collection<AssetInfo> equivalentAssetInfos) {
        return equivalentAssetInfos.isEmpty() ? null : equivalentAssetInfos.iterator().next();
    }

    public AssetInfo getEquivalentParameter(Asset<?> newParameterAsset, Collection<AssetInfo> equivalentParameterAssetInfos) {
        return equivalentParameterAssetInfos.isEmpty() ? null : equivalentParameterAssetInfos.iterator().next();
    }
}
