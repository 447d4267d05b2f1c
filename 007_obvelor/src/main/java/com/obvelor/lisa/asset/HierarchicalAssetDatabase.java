package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.Collection;

/**
 * An {@link AssetDatabase} that also stores the parameter assets of an asset as assets of their
 * own, and knows which asset uses which.
 */
public interface HierarchicalAssetDatabase extends AssetDatabase {

    /**
     * Decides how {@link #saveAsset(AssetContext, Asset, SaveCallback)} stores an asset tree.
     */
    interface SaveCallback {

        /**
         * @return true if the parameter asset is stored as an asset of its own.
         */
        boolean shouldSaveParameterSeparately(Asset<?> parentAsset, Asset<?> parameterAsset);

        /**
         * @return true if the asset stored under the new asset's URL is replaced by it.
         */
        boolean overwriteExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf);

        /**
         * @return true if an equal stored asset found for the new asset is taken in its place.
         */
        boolean overrideExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf);

        /**
         * @return the stored asset to take for the new asset, from the equal ones found, or null to
         *         store the new asset.
         */
        AssetInfo getEquivalent(Asset<?> newAsset, Collection<AssetInfo> equivalentAssetInfos);

        /**
         * @return the stored asset to take for the new parameter asset, from the equal ones found,
         *         or null to store the new one.
         */
        AssetInfo getEquivalentParameter(Asset<?> newParameterAsset, Collection<AssetInfo> equivalentParameterAssetInfos);
    }

    /**
     * Stores the asset and, as the callback decides, its parameter assets.
     *
     * @return the asset kept for it.
     */
    <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset, SaveCallback callback) throws LisaException;

    /**
     * @return a copy of the stored asset with its stored parameter assets in place.
     */
    Asset<?> loadFullAsset(AssetContext context, String url) throws LisaException;

    /**
     * @return the infos of the stored assets that use the given asset as a parameter.
     */
    Collection<AssetInfo> listParentAssetsForParameter(AssetContext context, AssetInfo parameterInfo);

    /**
     * @return the infos of the stored parameter assets of the given asset.
     */
    Collection<AssetInfo> listParametersForParentAsset(AssetContext context, AssetInfo parentInfo);
}
