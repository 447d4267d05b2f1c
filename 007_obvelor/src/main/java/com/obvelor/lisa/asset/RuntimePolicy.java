package com.obvelor.lisa.asset;

import java.util.List;

/**
 * Decides how an {@link AssetRuntime} shares and keeps the instances of an asset. An asset can name
 * its own policy ({@link RuntimeAsset#getRuntimePolicy()}); otherwise the runtime's policy applies.
 */
public interface RuntimePolicy {

    /**
     * An open instance as seen by a policy: its asset, runtime scope and the instances using it.
     */
    interface AssetNode {

        int getId();

        Asset<?> getAsset();

        RuntimeScope getRuntimeScope();

        /**
         * @return the instances that currently use this one.
         */
        List<? extends AssetNode> getParents();
    }

    /**
     * @return the widest scope searched for an instance to reuse, or null to always open a new one.
     *         {@code recommended} is the scope of the runtime asked.
     */
    RuntimeScope getReuseSearchDepth(AssetContext context, Asset<?> asset, RuntimeScope recommended);

    /**
     * @return the most instances of the asset a runtime may hold at once, 0 for no limit.
     */
    int getMaximumInstances(AssetContext context, Asset<?> asset, RuntimeScope runtimeScope);

    /**
     * @return true if the open instance (used {@code activeCount} times) may also be handed to
     *         {@code newParent}.
     */
    <C> boolean canReuseInstance(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, int activeCount,
            AssetNode currentNode, AssetNode newParent);

    /**
     * @return how long (ms) an idle instance is kept open: 0 or less closes it at once, -1 means no
     *         preference. {@code lastMaxIdleTime} is the previous answer, or -1.
     */
    <C> long getMaxIdleTime(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, AssetNode currentNode,
            int maxActiveCount, long lastMaxIdleTime);
}
