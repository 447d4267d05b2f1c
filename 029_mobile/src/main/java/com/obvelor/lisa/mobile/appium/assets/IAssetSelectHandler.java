/*
 * Callback interface notified with the AssetInfo of a selected asset.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.asset.AssetInfo;

public interface IAssetSelectHandler {
    void onAssetSelect(AssetInfo assetInfo);
}
