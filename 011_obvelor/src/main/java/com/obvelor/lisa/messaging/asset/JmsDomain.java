/*
 * Lists the JMS messaging domains, and toString prints each one as a localized display name.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.messaging.ModuleMessaging;

public enum JmsDomain {
	POINT_TO_POINT(ModuleMessaging.resources.get("autogen.messaging.asset.JmsDomain.str.0")), 
	COMMON(ModuleMessaging.resources.get("autogen.messaging.asset.JmsDomain.str.1")), 
	PUB_SUB(ModuleMessaging.resources.get("autogen.messaging.asset.JmsDomain.str.2"));

	/**
	 * ALL puts COMMON first, unlike values(), which follows declaration order.
	 */
	public final static JmsDomain[] ALL = new JmsDomain[]{COMMON, POINT_TO_POINT, PUB_SUB};
	private final String displayName;
	JmsDomain(String displayName) {
		this.displayName = displayName;
	}
	public String toString() {
		return displayName;
	}
}
