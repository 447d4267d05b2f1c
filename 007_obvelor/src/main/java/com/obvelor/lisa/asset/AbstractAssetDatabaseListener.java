package com.obvelor.lisa.asset;

/**
 * An {@link AssetDatabase.Listener} that ignores every change; subclasses override what they need.
 */
public abstract class AbstractAssetDatabaseListener implements AssetDatabase.Listener {

    public void assetAdded(AssetContext context, AssetInfo assetInfo) {
    }

    public void assetModified(AssetContext context, AssetInfo assetInfo) {
    }

    public void assetParameterModified(AssetContext context, AssetInfo assetInfo, AssetInfo parameterAssetInfo) {
    }

    public void assetDeleted(AssetContext context, AssetInfo assetInfo) {
    }
}
