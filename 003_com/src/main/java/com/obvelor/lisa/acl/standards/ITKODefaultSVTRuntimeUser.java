/*
 * A runtime default user that narrows ITKODefaultUser: an activity is allowed only when its
 * license type equals SVT_RUNTIME_USER, and that is the only license type it reports. Its unique
 * id is "__runtime_" plus the given component or test id, or plus the inherited id when none was
 * given.
 */
package com.obvelor.lisa.acl.standards;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOLicenseType;
import com.obvelor.lisa.acl.standards.shared.IRole;

import java.util.Arrays;
import java.util.List;

public class ITKODefaultSVTRuntimeUser extends ITKODefaultUser 
{
	private String userId = null;
	
	public ITKODefaultSVTRuntimeUser()
	{
	}
	
	public ITKODefaultSVTRuntimeUser(String componentOrTestUniqueId)
	{
		this.userId = componentOrTestUniqueId;
	}
	
	@Override
	public String getUniqueId() 
	{
		// The inherited id is the user.name system property, so with no id given the result is
		// "__runtime_" followed by that name.
		if (this.userId == null) 
		{
			return "__runtime_" + super.getUniqueId();
		} 
		else return "__runtime_" + userId;
	}

	
	@Override
	public boolean canPerformActivity(IActivity activity, AuditLog auditLog) 
	{
		boolean retVal = activity.getLicenseType().equals(
				ITKOLicenseType.SVT_RUNTIME_USER);

		auditLog.setAllowed(retVal);
		createAuditLogEntry(auditLog, activity);
		return retVal;
	}

	@Override
	public boolean canPerformActivity(IActivity activity) 
	{
		// Logging defaults to on.
		return canPerformActivity(activity, true);
	}
	
	@Override
	public boolean canPerformActivity(IActivity activity, boolean log) 
	{
		boolean retVal = activity.getLicenseType().equals(
				ITKOLicenseType.SVT_RUNTIME_USER);

		if (log) 
		{
			createAuditLogEntry(AuditLog.getAuditLog(this, activity, null, null, retVal), activity);
		}
		return retVal;
	}

	@Override
	public boolean isInRole(IRole role) 
	{
		return super.isInRole(role);
	}
	
	@Override
	public List<String> getGrantedLicenseTypes() 
	{
		return Arrays.asList(ITKOLicenseType.SVT_RUNTIME_USER.name());
	}
}
