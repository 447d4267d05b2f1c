package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.Collection;

/**
 * Forwards every database call unchanged to the wrapped database; subclasses override single
 * methods to alter behaviour.
 */
public abstract class AbstractDelegatingAssetDatabase implements AssetDatabase {

    private final AssetDatabase delegate;

    protected AbstractDelegatingAssetDatabase(AssetDatabase delegate) {
        this.delegate = delegate;
    }

    public AssetDatabase getDelegate() {
        return delegate;
    }

    public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException {
        return delegate.saveAsset(context, asset);
    }

    public Asset<?> loadAsset(AssetContext context, String url) throws LisaException {
        return delegate.loadAsset(context, url);
    }

    public AssetInfo getAssetInfo(AssetContext context, String url) {
        return delegate.getAssetInfo(context, url);
    }

    public Collection<AssetInfo> listAssetsByType(AssetContext context, String... types) {
        return delegate.listAssetsByType(context, types);
    }

    public Collection<AssetInfo> findMatchingAssets(AssetContext context, AssetInfo[] infos) {
        return delegate.findMatchingAssets(context, infos);
    }

    public void addListener(AssetContext context, Listener listener) {
        delegate.addListener(context, listener);
    }

    public void removeListener(AssetContext context, Listener listener) {
        delegate.removeListener(context, listener);
    }

    public int getRevision() {
        return delegate.getRevision();
    }
}
