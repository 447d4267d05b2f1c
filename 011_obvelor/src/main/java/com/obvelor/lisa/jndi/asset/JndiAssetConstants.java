package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Constants for use in JNDI assets
 */
public class JndiAssetConstants {

    /**
     * Compared as a type name string, so it must match the fully qualified interface name exactly.
     */
    @NonNls
    public static final String TYPE_CONTEXT = "javax.naming.Context";

    private JndiAssetConstants() {
        // no instances
    }

}
