package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.Collection;

/**
 * Stores assets under URLs and lists them by their {@link AssetInfo}s.
 */
public interface AssetDatabase {

    /**
     * Receives the changes of a database.
     */
    interface Listener {

        void assetAdded(AssetContext context, AssetInfo assetInfo);

        void assetModified(AssetContext context, AssetInfo assetInfo);

        /**
         * A parameter asset of a stored asset changed.
         */
        void assetParameterModified(AssetContext context, AssetInfo assetInfo, AssetInfo parameterAssetInfo);

        void assetDeleted(AssetContext context, AssetInfo assetInfo);
    }

    /**
     * Stores the asset; an asset without URL gets one (set in its info).
     *
     * @return the asset kept for it: the given one, or an equal one stored before.
     */
    <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException;

    /**
     * @return a copy of the asset stored under the URL.
     * @throws LisaException if nothing is stored under it.
     */
    Asset<?> loadAsset(AssetContext context, String url) throws LisaException;

    /**
     * @return the info of the asset stored under the URL, or null.
     */
    AssetInfo getAssetInfo(AssetContext context, String url);

    /**
     * @return the infos of the stored assets of any of the given types.
     */
    Collection<AssetInfo> listAssetsByType(AssetContext context, String... types);

    /**
     * @return the infos of the stored assets that match one of the given infos in every field the
     *         given info sets (URL, name, type, class name).
     */
    Collection<AssetInfo> findMatchingAssets(AssetContext context, AssetInfo[] infos);

    void addListener(AssetContext context, Listener listener);

    void removeListener(AssetContext context, Listener listener);

    /**
     * @return a number that changes with every change of the stored assets.
     */
    int getRevision();
}
