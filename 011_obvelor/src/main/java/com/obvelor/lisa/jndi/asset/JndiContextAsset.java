package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.asset.DiscoveryAsset;

import javax.naming.Context;

/**
 * Represents a JNDI context
 *
 */
public interface JndiContextAsset extends DiscoveryAsset<Context> {

    /**
     * Indicates whether this is a remote connection or a local connection
     *
     * @return {@code true} if remote, {@code false} otherwise
     */
    boolean isRemotelyAccessible();

}
