package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * The observable state of an {@link AssetRuntime}: the open instances and their links, and events
 * when they change.
 */
public interface AssetRuntimeState {

    /**
     * Receives the changes of a runtime's instances.
     */
    interface Listener {

        /**
         * An instance changed state (or is being listed).
         */
        void assetStatusChanged(AssetContext context, AssetRuntime runtime, Asset<?> asset, AssetState state);

        /**
         * An instance failed.
         */
        void assetError(AssetContext context, AssetRuntime runtime, Asset<?> asset, AssetState state, LisaException error);

        /**
         * The runtime closed all its instances.
         */
        void runtimeStopped(AssetContext context, AssetRuntime runtime);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * Reports every instance of this runtime to the listener.
     */
    void listAssets(AssetContext context, Listener listener);

    /**
     * Reports the instances that use the given instance.
     */
    void listParentAssets(AssetContext context, Asset<?> child, int id, Listener listener);

    /**
     * Reports the instances the given instance uses.
     */
    void listChildAssets(AssetContext context, Asset<?> child, int id, Listener listener);

    /**
     * @return the state of the given instance, or null if this runtime and its parents do not know
     *         it.
     */
    AssetState getAssetState(AssetContext context, Asset<?> asset, int id);
}
