/*
 * A user that passes every permission test: each activity and role check returns true without
 * writing an audit entry, and each numeric limit returns -1. authenticateUser hands this user out
 * when the registry has security disabled. Its unique id is the JVM's user.name system property,
 * and it reports the PF and SV power-user and admin license types. Only the numeric-limit methods
 * write audit records.
 */
package com.obvelor.lisa.acl.standards;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.ModuleACL;
import com.obvelor.lisa.acl.UserImpl;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOLicenseType;
import com.obvelor.lisa.acl.standards.shared.IRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ITKODefaultUser extends UserImpl 
{
	private List<ActivityListItem> activityItems;

	private static final long serialVersionUID = 1L;
	
	@Override
	public String getUniqueId() 
	{
		return ITKOAuthenticationModule.getDefaultUserName();
	}
	
	@Override
	public boolean canPerformActivity(IActivity activity) 
	{
		return true;
	}
	
	@Override
	public boolean canPerformActivity(IActivity activity, boolean log) 
	{
		return true;
	}

	@Override
	public boolean canPerformActivity(IActivity activity, AuditLog auditLog) 
	{
		return true;
	}

	@Override
	public boolean isInRole(IRole role) 
	{
		return true;
	}

	@Override
	public int getNumericLimit(IActivityNumericLimit nonActionPermission, IActivity activity)
	{
		// Logging defaults to on for numeric limits.
		return getNumericLimit(nonActionPermission, activity, true);
	}

	@Override
	public int getNumericLimit(IActivityNumericLimit nonActionPermission, IActivity activity, boolean log)
	{
		if (log)
		{
			createAuditLogEntry(AuditLog.getAuditLog(this, activity,
					ModuleACL.resources.get("autogen.acl.User.str.1", nonActionPermission.getName()),
					ModuleACL.resources.get("autogen.acl.User.str.2", -1), true), activity);
		}
		return -1;
	}
	
	@Override
	public int getNumericLimit(IActivityNumericLimit nonActionPermission, IActivity activity, AuditLog auditLog)
	{
		auditLog.setAllowed(true);
		// Details read "<limit name> = -1", and the caller's log is marked allowed before it is
		// written.
		auditLog.setOtherDetails(nonActionPermission.getName() + " = " + -1);
		createAuditLogEntry(auditLog, activity);
		return -1;
	}

	@Override
	public List<ActivityListItem> getListItemsForActivity(IActivity activity)
	{
		return getListItemsForActivity(activity, false);
	}
	
	@Override
	public List<ActivityListItem> getListItemsForActivity(IActivity activity, boolean log)
	{
		// Built once and cached, so every call returns the same mutable list holding the single
		// item ".*". The log flag has no effect here.
		if(activityItems == null)
		{
			activityItems = new ArrayList<ActivityListItem>();
			activityItems.add(new ActivityListItem(".*"));
		}
		return activityItems;
	}

	@Override
	public String getCustomActivityValue(String activityUniqueId, boolean isPassword)
	{
		return null;
	}

	@Override
	public List<String> getGrantedLicenseTypes() 
	{
		// Arrays.asList gives a fixed-size list, so adding to or removing from the result throws
		// UnsupportedOperationException.
		List<String> retList = Arrays.asList(
				ITKOLicenseType.PF_POWER_USER.name(),
				ITKOLicenseType.SV_POWER_USER.name(),
				ITKOLicenseType.ADMIN_USER.name());
		return retList;
	}
}
