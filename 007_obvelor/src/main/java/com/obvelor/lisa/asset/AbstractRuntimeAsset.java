/*
 * Gives runtime assets the shared default scope and, by default, no runtime policy.
 */
package com.obvelor.lisa.asset;

public abstract class AbstractRuntimeAsset<C> extends AbstractAsset<C> implements RuntimeAsset<C> {

    public RuntimeScope getDefaultRuntimeScope() {
        return DEFAULT_RUNTIME_SCOPE;
    }

    public RuntimePolicy getRuntimePolicy() {
        return null;
    }
}
