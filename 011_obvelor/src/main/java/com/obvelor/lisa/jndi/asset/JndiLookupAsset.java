/*
 * Declares an asset that looks up a name in a JNDI context supplied by another asset.
 */
package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.asset.Asset;

import javax.naming.Context;

/**
 * JNDI Lookup Asset interface.
 *
 */
public interface JndiLookupAsset<C> extends Asset<C> {
    public void setJndiContextAsset(Asset<? extends Context> contextAsset);
    public Asset<? extends Context> getJndiContextAsset();

    public void setLookupName(String lookupName);
    public String getLookupName();
}
