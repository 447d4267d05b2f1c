package com.obvelor.lisa.remote.utils;

import java.security.Permission;

/**
 * Keep a new security manager from getting set..
 * 
 * 
 */
public class AgentSecurityManager extends SecurityManager {

	private static final Permission s_noOverride = new RuntimePermission("setSecurityManager");

	private static final boolean s_useAgentSecurityManager = Boolean.getBoolean("lisa.security.manager");

	/**
	 * Check for new SecurityMangers, deny them w/ a SecurityException if
	 * lisa.security.manager is set to true
	 * 
	 * @param p
	 *            the permission to check
	 */
	@Override
	public void checkPermission(Permission p) {
		if (s_noOverride.equals(p)) {
			if (s_useAgentSecurityManager) {
				new Exception("AgentSecurityManager").printStackTrace();
				throw new SecurityException("Lisa enforces AgentSecurityManager");
			} else {
				super.checkPermission(p);
			}
		}
	}

	/**
	 * Check for new SecurityMangers, deny them w/ a SecurityException if
	 * lisa.security.manager is set to true
	 * 
	 * @param p
	 *            the permission to check
	 * @param aContext
	 *            the context
	 */
	@Override
	public void checkPermission(Permission p, Object aContext) {
		if (s_noOverride.equals(p)) {
			if (s_useAgentSecurityManager) {
				new Exception("AgentSecurityManager").printStackTrace();
				throw new SecurityException("Lisa enforces AgentSecurityManager");
			} else {
				super.checkPermission(p, aContext);
			}
		}
	}
}
