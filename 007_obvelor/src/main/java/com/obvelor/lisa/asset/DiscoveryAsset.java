package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * A runtime asset whose open instance can find further assets (for example the keys of a key
 * store). Found assets are saved to the database of the given context.
 *
 * @param <C> the type of the live instances.
 */
public interface DiscoveryAsset<C> extends Asset<C> {

    /**
     * Finds assets with the open instance and saves them to {@code context.getAssetDatabase()}.
     */
    void runDiscovery(AssetContext context, ProgressCallback progress, C instance) throws LisaException, InterruptedException;
}
