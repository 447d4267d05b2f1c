/*
 * Declares an asset that provides a JNDI naming Context and reports whether it is remotely
 * accessible.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.Asset;
import javax.naming.Context;

public interface JndiContextAsset extends Asset<Context> {
	boolean isRemotelyAccessible();
}
