package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.acl.standards.shared.IRole;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Provides base methods for User-specific information and access
 */
public interface User extends Serializable, UserDetails {
    /**
     * Package-private key, unlike the public tag constants below.
     */
    static final String USER_ROLE_INFO_KEY = "LISA_USER_ROLE_INFO";
    
    /**
     * These names are the element and attribute tags used by writeXML.
     */
    public static final String DOC_TAG              = "UserInfo";
    public static final String UID_TAG              = "uniqueId";
    public static final String NAME_TAG             = "name";
    public static final String MISC_TAG             = "miscInfo";
    public static final String ROLES_TAG            = "roles";
    
    /**
     * This method will be used to get the unique id of the user. The unique
     * id may or may not be different from the user name.
     *
     * @return The unique id of the user
     */
    public String getUniqueId();
    
    /**
     * The overloads differ only in auditing: no flag, a boolean audit flag, or a prepared AuditLog
     * that identifies the transaction.
     */
    public boolean canPerformActivity(IActivity activity);
    /**
     * @param audit True states that this is a monitored check (expected/normal)
     * @see #canPerformActivity(IActivity activity)
     */
    public boolean canPerformActivity(IActivity activity, boolean audit);
    /**
     * @see #canPerformActivity(IActivity activity)
     * @param auditLog The data used to identify this transaction
     */
    public boolean canPerformActivity(IActivity activity, AuditLog auditLog);
    
    /**
     * Same audit pattern as canPerformActivity, returning an int limit for the activity instead of
     * a yes or no.
     */
    public int getNumericLimit(IActivityNumericLimit limit, IActivity activity);
    /**
     * @param audit True states that this is a monitored check (expected/normal)
     * @see #getNumericLimit(IActivityNumericLimit limit, IActivity activity)
     */
    public int getNumericLimit(IActivityNumericLimit limit, IActivity activity, boolean audit);
    /**
     * @see #getNumericLimit(IActivityNumericLimit limit, IActivity activity)
     * @param auditLog The data used to identify this transaction
     */
    public int getNumericLimit(IActivityNumericLimit limit, IActivity activity, AuditLog auditLog);
    
    /**
     * Audit overloads follow the same pattern as canPerformActivity.
     */
    public List<ActivityListItem> getListItemsForActivity(IActivity activity);
    /**
     * @param audit True states that this is a monitored check (expected/normal)
     * @see #getListItemsForActivity(IActivity activity)
     */
    public List<ActivityListItem> getListItemsForActivity(IActivity activity, boolean audit);
    
    public String getCustomActivityValue(String name, boolean isPassword);
    
    public boolean isInRole(IRole role);
    
    /**
     * Password and salt are set separately, and isPasswordMatch checks a candidate against the
     * stored values.
     */
    public void setPassword(String password);
    public void setPasswordSalt(String passwordSalt);
    public boolean isPasswordMatch(String password);
    
    public List<? extends IRole> getRoles();
    
    @Override
    public String toString();
    public void writeXML(PrintWriter out);
    
    /**
     * Returns a List of the Resources of the specified type that is granted to the User.
     * @param resourceType The type of resource required
     * @return List of IResource objects
     */
    public List<IResource> getGrantedResourcesByType(IResource.ResourceTypes resourceType);
    
    public List<IResourceGroup> getGrantedResourceGroups();
    
    /**
     * Returns the List of Granted License Types to the User
     * @return List of Strings
     */
    public List<String> getLicenseTypes();
    
    
    /**
     * @deprecated Replaced with getLicenseTypes()
     */
    @Deprecated
    public List<String> getGrantedLicenseTypes();
    
    /**
     * Return the set containing the license types the user has used
     */
    public Set<String> getUtilizedLicenseTypes();
}
