package com.obvelor.lisa.asset;

/**
 * Receives the results of an {@link AssetSearch}. Each method returns true to end the search.
 */
public interface AssetSearchCallback {

    /**
     * A stored asset of a searched type was found.
     */
    boolean foundExistingAsset(AssetContext context, AssetInfo startAsset, AssetInfo foundAsset);

    /**
     * All stored assets have been reported.
     */
    boolean noMoreExistingAssets(AssetContext context, AssetInfo startAsset);

    /**
     * A new asset of a searched type was discovered or configured automatically.
     */
    boolean foundNewAsset(AssetContext context, AssetInfo startAsset, Asset<?> foundAsset, boolean discovered, boolean autoConfigured);

    /**
     * All new assets have been reported.
     */
    boolean noMoreNewAssets(AssetContext context, AssetInfo startAsset);
}
