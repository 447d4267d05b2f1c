package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * Opens, shares and closes the live instances of {@link RuntimeAsset}s. Runtimes form a chain from
 * the narrowest {@link RuntimeScope} (a step) to the widest (global); an instance lives in the
 * runtime of its asset's scope and is shared there.
 */
public interface AssetRuntime extends AssetRuntimeState {

    String getName();

    /**
     * @return the runtime of the next wider scope, or null.
     */
    AssetRuntime getParent();

    RuntimeScope getRuntimeScope();

    /**
     * Opens (or reuses) an instance of the asset. Each call must be matched by a
     * {@link #closeAsset} of the returned instance.
     */
    <C> C openAsset(AssetContext context, Asset<C> asset, @Nullable ProgressCallback progress) throws LisaException;

    /**
     * Gives back an instance opened by {@link #openAsset}; the error, if any, tells that the
     * instance failed while it was used.
     */
    <C> void closeAsset(AssetContext context, Asset<? extends C> asset, C instance, @Nullable LisaException error, @Nullable ProgressCallback progress);

    /**
     * Gives back an instance opened by {@link #openAsset} that did not fail.
     */
    default <C> void closeAsset(AssetContext context, Asset<? extends C> asset, C instance, @Nullable ProgressCallback progress) {
        closeAsset(context, asset, instance, null, progress);
    }

    /**
     * Closes the identified instance, even while it is in use.
     */
    <C> void forceCloseAsset(AssetContext context, Asset<? extends C> asset, int id, @Nullable ProgressCallback progress);

    /**
     * Reports an error of an instance that stays in use.
     */
    <C> void onError(AssetContext context, Asset<? extends C> asset, C instance, LisaException error, @Nullable ProgressCallback progress);

    /**
     * Closes all instances of this runtime.
     */
    void closeAll(AssetContext context, @Nullable ProgressCallback progress);
}
