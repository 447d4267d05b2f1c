package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the listeners of an {@link AssetRuntimeState} and passes each event on to all of them.
 */
public abstract class AbstractAssetRuntimeState implements AssetRuntimeState, AssetRuntimeState.Listener {

    private static final Log logger = LogFactory.getLog(AbstractAssetRuntimeState.class);

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void assetStatusChanged(AssetContext context, AssetRuntime runtime, Asset<?> asset, AssetState state) {
        for (Listener listener : listeners) {
            try {
                listener.assetStatusChanged(context, runtime, asset, state);
            } catch (RuntimeException e) {
                logger.warn("Asset runtime listener failed: " + e.getMessage(), e);
            }
        }
    }

    public void assetError(AssetContext context, AssetRuntime runtime, Asset<?> asset, AssetState state, LisaException error) {
        for (Listener listener : listeners) {
            try {
                listener.assetError(context, runtime, asset, state, error);
            } catch (RuntimeException e) {
                logger.warn("Asset runtime listener failed: " + e.getMessage(), e);
            }
        }
    }

    public void runtimeStopped(AssetContext context, AssetRuntime runtime) {
        for (Listener listener : listeners) {
            try {
                listener.runtimeStopped(context, runtime);
            } catch (RuntimeException e) {
                logger.warn("Asset runtime listener failed: " + e.getMessage(), e);
            }
        }
    }
}
