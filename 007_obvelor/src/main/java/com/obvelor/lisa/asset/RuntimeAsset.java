package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * An asset that can open live instances. Instances are opened and closed through the
 * {@link AssetRuntime} of the {@link AssetContext}, which shares them within their
 * {@link RuntimeScope}.
 *
 * @param <C> the type of the live instances.
 */
public interface RuntimeAsset<C> extends Asset<C> {

    /**
     * The scope of an asset that does not name one.
     */
    RuntimeScope DEFAULT_RUNTIME_SCOPE = RuntimeScope.MODEL;

    /**
     * Opens a new live instance.
     */
    C createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException;

    /**
     * @return true if the instance can still be used.
     */
    boolean isInstanceOpen(AssetContext context, C instance, @Nullable ProgressCallback progress) throws LisaException;

    /**
     * Closes a live instance.
     */
    void closeInstance(AssetContext context, C instance, @Nullable ProgressCallback progress) throws LisaException;

    /**
     * @return the scope the instances of this asset live in when the asset info names none.
     */
    RuntimeScope getDefaultRuntimeScope();

    /**
     * @return the policy for sharing and closing instances, or null for the runtime's own.
     */
    RuntimePolicy getRuntimePolicy();

    Asset<C> deepClone();
}
