package com.obvelor.lisa.acl;

/**
 * Client side helper functions for plugin tools that keep custom permissions in the ACL store.
 */
public interface ISecurityHelper
{
	/**
	 * Tells whether a custom permission of this name exists.
	 */
	public boolean hasCustomPermission(String activityName);

	/**
	 * Creates a custom permission below the item named by parentItem.
	 */
	public void createCustomPermission(String name, String description, String defaultValue, boolean isPassword, String parentItem);

	/**
	 * Removes the custom permission of this name.
	 */
	public void removeCustomPermission(String activityName);
}
