/*
 * Declares the services the ACL module exposes through ModuleUtils.getModuleHelper. These cover
 * filling and storing audit entries, building User objects from defaults, XML or DbUser rows,
 * looking up and adding DbUser records, and querying resources and resource groups. AuditLog,
 * ACLManager and DbResource each hold one instance, fetched this way into a static field.
 */
package com.obvelor.lisa.acl.internal.api;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.app.helpers.ModuleHelper;

import java.util.List;

import javax.persistence.EntityManager;

import org.w3c.dom.Element;

public interface ACLHelper extends ModuleHelper {

    /**
     * AuditLog.getAuditLog creates an empty entry and returns this method's result directly to its
     * callers.
     */
    public AuditLog configureAuditLog(AuditLog aLog, User user, IActivity permission, String actedOn, String otherDetails, boolean allowed);

    public User getUserFromXML(Element element);

    public User createUser();

    /**
     * ACLManager.getDefaultUser returns this method's result unchanged.
     */
    public User createDefaultUser();

    public User createDefaultRuntimeUser();

    public User createDefaultRuntimeUser(String systemUser);

    public EntityManager getIsolatedEm();

    public int getNextUniqueOrdinalValue();

    public boolean isDefaultUser(User user);

    public User createPojoForUser(DbUser dbUser);

    public DbUser getUser(String systemDefaultUserUniqueId);

    public DbUser addUser(String uniqueId, String name, String... roleNames);

    public void createAuditLogEntry(AuditLog createLog);

    public void createAuditLogEntry(String userUniqueId, String roleName, IActivity activity, boolean allowed);

    public Class<?> getITKOAuthenticationModuleClass();

    public Class<?> getSecurityHelperClass();

    public void startSecurityPersistenceFramework();

    public List<IResourceGroup> getAvailableResourceGroups();

    public List<IResource> getResourcesForGroups(List<String> aclResourceGroupNames, IResource.ResourceTypes resourceType);

    public void createPreferenceSchema();
}
