package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.List;

/**
 * An asset that can configure itself from other assets, whose types the class names in
 * {@link com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass#parameterTypes()}.
 *
 * @param <C> the type of the live instances.
 */
public interface AutoConfigurableAsset<C> extends Asset<C> {

    /**
     * Configures this asset from the given assets (one per parameter type, in order).
     *
     * @return true if the asset could be configured from them.
     */
    boolean autoConfigure(AssetContext context, List<Asset<?>> parameters) throws LisaException;
}
