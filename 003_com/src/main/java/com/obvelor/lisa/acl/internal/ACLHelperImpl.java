/*
 * Implements the ACL helper contract by forwarding calls to static utilities. User lookup,
 * creation and conversion, audit-log writes and resource queries go to AclDbUtility; isolated
 * entity managers and persistence startup go to AclJpaUtil; preference schema migration goes to
 * PreferenceSchema. The one method with its own logic is configureAuditLog, which fills an
 * existing audit record from a user and an activity. Default users are built from the ITKO
 * standard user classes, and two getters return the authentication-module and security-helper
 * classes rather than instances. No fields are kept, so every call is independent.
 */
package com.obvelor.lisa.acl.internal;

import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.Role;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.UserImpl;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.acl.standards.ITKOAuthenticationModule;
import com.obvelor.lisa.acl.standards.ITKODefaultSVTRuntimeUser;
import com.obvelor.lisa.acl.standards.ITKODefaultUser;
import com.obvelor.lisa.acl.standards.ITKOSecurityHelper;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.acl.utils.AclJpaUtil;
import com.obvelor.lisa.acl.utils.PreferenceSchema;

import java.util.List;

import javax.persistence.EntityManager;

import org.w3c.dom.Element;

/**
 * The default implementation of {@link ACLHelper}.  It delegates to the
 * ITKO standard users, the ACL database utilities and the JPA utilities.
 */
public class ACLHelperImpl implements ACLHelper
{
	
	/**
	 * Role names are joined with ", " in list order, so roles admin and tester give "admin,
	 * tester". A user that is not a UserImpl, or whose role list is null or empty, gets an empty
	 * role name. The given log is changed in place and the same object is returned.
	 */
	@Override
	public AuditLog configureAuditLog(AuditLog auditLog, User user, IActivity activity, String actedOn, String otherDetails, boolean allowed) 
	{
		StringBuilder sb = new StringBuilder();
		List<Role> roles = null;
		if (user instanceof UserImpl)
		{
			roles = ((UserImpl)user).getRoles();
			if ((roles != null) && (roles.size() > 0))
			{
				for (Role role : roles)
				{
					if (sb.length() != 0)
					{
						sb.append(", ");
					}
					sb.append(role.getName());
				}
			}
		}
		// user and activity are dereferenced here with no null check, so a null for either throws
		// NullPointerException.
		auditLog.setUserUniqueId(user.getUniqueId());
		auditLog.setRoleName(sb.toString());
		auditLog.setActivityName(activity.getName());
		auditLog.setActedOn(actedOn);
		auditLog.setOtherDetails(otherDetails);
		auditLog.setAllowed(allowed);
		
		return auditLog;
	}

	@Override
	public User createDefaultUser() 
	{
		return new ITKODefaultUser();
	}

	@Override
	public User createDefaultRuntimeUser()
	{
		return new ITKODefaultSVTRuntimeUser();
	}

	@Override
	public User createDefaultRuntimeUser(String componentId)
	{
		return new ITKODefaultSVTRuntimeUser(componentId);
	}

	@Override
	public EntityManager getIsolatedEm() 
	{
		return AclJpaUtil.getJpaUtil().getIsolatedEm();
	}

	@Override
	public int getNextUniqueOrdinalValue() 
	{
		return AclDbUtility.getNextUniqueOrdinalValue();
	}

	/**
	 * Because this is an instanceof test, an ITKODefaultSVTRuntimeUser also counts as a default
	 * user, since it extends ITKODefaultUser.
	 */
	@Override
	public boolean isDefaultUser(User user) 
	{
		return user instanceof ITKODefaultUser;
	}

	@Override
	public User createPojoForUser(DbUser dbUser) 
	{
		return AclDbUtility.convertDbUser(dbUser);
	}

	@Override
	public DbUser getUser(String userName)
	{
		return AclDbUtility.loadDbUser(userName);
	}

	@Override
	public DbUser addUser(String userName, String password, String... roleNames)
	{
		return AclDbUtility.addUser(userName, password, roleNames);
	}

	@Override
	public void createAuditLogEntry(AuditLog log)
	{
		AclDbUtility.createAuditLogEntry(log);		
	}

	@Override
	public void createAuditLogEntry(String userId, String role, IActivity activity, boolean allowed)
	{
		AclDbUtility.createAuditLogEntry(userId, role, activity, allowed);		
	}

	/**
	 * Returns the class object, not an instance.
	 */
	public Class<?> getITKOAuthenticationModuleClass() 
	{
		return ITKOAuthenticationModule.class;
	}

	@Override
	public void startSecurityPersistenceFramework() 
	{
		AclJpaUtil.startSecurityPersistenceFramework();
	}

	@Override
	public User getUserFromXML(Element parent) 
	{
		return UserImpl.fromXML(parent);
	}

	@Override
	public User createUser() 
	{
		return new UserImpl();
	}
	
	public List<IResourceGroup> getAvailableResourceGroups()
	{
		return AclDbUtility.getResourceGroups();		
	}
	
	@Override
	public List<IResource> getResourcesForGroups(List<String> groupUniqueIds, IResource.ResourceTypes type)
	{
		return AclDbUtility.getResourcesByType(groupUniqueIds, type);
	}

    public void createPreferenceSchema() 
    {
    	PreferenceSchema.migrateSchema();
    }

	public Class<?> getSecurityHelperClass() 
	{
		return ITKOSecurityHelper.class;
	}
}
