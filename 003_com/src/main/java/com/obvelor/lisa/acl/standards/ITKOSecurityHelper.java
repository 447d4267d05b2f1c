/*
 * Gives plugin tools custom-permission checks, creation and removal by passing each call straight
 * to the matching AclDbUtility method, keeping no state of its own.
 */
package com.obvelor.lisa.acl.standards;

import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.ISecurityHelper;

/**
 * Helpers client side functions for plugin tools using ITKO's version of ACL
 */
public class ITKOSecurityHelper implements ISecurityHelper
{
	@Override
	public boolean hasCustomPermission(String activityName)
	{
		return AclDbUtility.hasCustomActivityItem(activityName);}

	@Override
	public void createCustomPermission(String name, String description, String defaultValue, boolean isPassword, String parentItem)
	{
		AclDbUtility.createCustomActivity(name, description, defaultValue, isPassword, parentItem);
	}

	@Override
	public void removeCustomPermission(String activityName)
	{
		AclDbUtility.removeCustomActivityItem(activityName);
	}
}
