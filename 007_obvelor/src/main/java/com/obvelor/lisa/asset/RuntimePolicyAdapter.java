package com.obvelor.lisa.asset;

/**
 * A {@link RuntimePolicy} without preferences of its own: it searches the runtime asked, allows any
 * number of shared instances and leaves the idle time to the runtime. Subclasses override what
 * they decide.
 */
public class RuntimePolicyAdapter implements RuntimePolicy {

    public RuntimeScope getReuseSearchDepth(AssetContext context, Asset<?> asset, RuntimeScope recommended) {
        return recommended;
    }

    public int getMaximumInstances(AssetContext context, Asset<?> asset, RuntimeScope runtimeScope) {
        return 0;
    }

    public <C> boolean canReuseInstance(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, int activeCount,
            AssetNode currentNode, AssetNode newParent) {
        return true;
    }

    /**
     * The runtime asks with a node when the instance is checked out, and without one (null) when
     * it has become idle; the idle case is handed to
     * {@link #getMaxIdleTimeWhenIdle(AssetContext, Asset, RuntimeScope, Object, int, long)}.
     */
    public <C> long getMaxIdleTime(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, AssetNode currentNode,
            int maxActiveCount, long lastMaxIdleTime) {
        if (currentNode == null) {
            return getMaxIdleTimeWhenIdle(context, asset, runtimeScope, instance, maxActiveCount, lastMaxIdleTime);
        }
        return lastMaxIdleTime;
    }

    /**
     * @return how long (ms) the instance, no longer used by anyone, is kept open; by default the
     *         previous answer.
     */
    protected <C> long getMaxIdleTimeWhenIdle(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance,
            int maxActiveCount, long lastMaxIdleTime) {
        return lastMaxIdleTime;
    }
}
