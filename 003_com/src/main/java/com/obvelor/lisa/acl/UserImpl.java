/*
 * Holds one user's roles and answers access questions by scanning every role: whether an activity
 * is allowed, the most permissive numeric limit, merged list items, a custom activity value, and
 * granted resources or license types. The checks can build an AuditLog entry and pass it to
 * createAuditLogEntry, which sends it to the test registry and records the license type of each
 * allowed activity in a set shared for the object's lifetime. The class also serves as a Spring
 * Security UserDetails, delegating account status and authorities to a wrapped instance when there
 * is one. writeXML and fromXML convert the identity fields and roles to and from XML.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.acl.standards.shared.IRole;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Users have Role associations. There are methods to check user rights
 * against required access rights and one to check if user is in required role.
 */
public class UserImpl implements User
{
    private static final long serialVersionUID = 1L;
    /**
     * The logger uses the ACL manager's category name rather than this class's, so its messages
     * follow that category's logging setup.
     */
    private static Logger log = Logger.getLogger("com.obvelor.lisa.acl.ACLManager");
    
    private int id;
    private String uniqueId;
    private String name;
    private String miscInfo;
    private List<Role> roles;
    private UserDetails userDetails;
    /**
     * License type names are only ever added here, by createAuditLogEntry for allowed entries, so
     * the set grows over this object's lifetime.
     */
    private Set<String> utilizedLicenseTypes = new HashSet<String>();
    
    // Not XML serialized
    private String password;
    private String pwdSalt;
    
    public UserImpl()
    {
    }
    
    /**
     * Roles stay null until setRoles, addRole or fromXML supplies them; every role-scanning method
     * below checks for that null.
     */
    public UserImpl( int id, String uniqueId, String name, String miscInfo )
    {
        this.id = id;
        this.uniqueId = uniqueId;
        this.name = name;
        this.miscInfo = miscInfo;
    }
    
    /**
     * The username serves as both uniqueId and name, and the wrapped UserDetails is kept so that
     * getAuthorities and the account-status methods can delegate to it.
     */
    public UserImpl( UserDetails userDetails )
    {
        this.userDetails = userDetails;
        this.uniqueId = userDetails.getUsername();
        this.name = userDetails.getUsername();
        this.password = userDetails.getPassword();
    }
    
    public int getId()
    { return id; }
    
    public String getUniqueId()
    { return uniqueId; }
    
    protected void setUniqueId( String uniqueId )
    { this.uniqueId = uniqueId; }
    
    protected String getName()
    { return name; }
    
    protected void setName( String name )
    { this.name = name; }
    
    protected String getMiscInfo()
    { return miscInfo; }
    
    protected void setMiscInfo( String miscInfo )
    { this.miscInfo = miscInfo; }
    
    public List<Role> getRoles()
    { return roles; }
    
    protected void setRoles( List<Role> roles )
    { this.roles = roles; }
    
    protected void addRole( Role role )
    {
        // The list is created lazily on the first role, and a role that is already present is
        // added again.
        if ( roles == null )
            roles = new ArrayList<Role>();
        roles.add( role );
    }
    
    /** Equivalent to calling {@link #canPerformActivity(IActivity, boolean)} with audit log
     *  set to <code>true</code>. */
    public boolean canPerformActivity( IActivity permission )
    { return canPerformActivity(permission, true); }
    
    /** Returns true if this User may perform the given IActivity (using any Role this User may have).
     *  An AuditLog entry is created if requested. */
    public boolean canPerformActivity( IActivity permission, boolean auditLog )
    {
        boolean result = false;
        if ( getRoles() != null && getRoles().size() > 0 )
        {
            for ( Role role : getRoles() )
            {
                // After the first granting role, later roles are skipped by the result check;
                // without auditing the method returns at once. For example, with roles A (denies)
                // and B (grants) and auditLog false, the method returns true as soon as B is
                // checked.
                if ( !result && role.canPerformActivity( permission ) )
                {
                    result = true;
                    if (!auditLog)
                        return true;
                }
            }
        }
        
        // An entry is written even when the user has no roles, and it is then recorded as denied.
        if (auditLog)
            createAuditLogEntry(AuditLog.getAuditLog(this, permission, null, null, result), permission);
        
        return result;
    }
    
    /** Returns true if this user may perform the given IActivity (using any Role this User may have) and
     *  records the given AuditLog entry completed with the result of the ACL check. */
    public boolean canPerformActivity( IActivity permission,
                                       AuditLog  auditLog )
    {
        boolean result = false;
        if ( getRoles() != null && getRoles().size() > 0 )
        {
            for ( Role role : getRoles() )
            {
                if ( !result && role.canPerformActivity( permission ) )
                    result = true;
            }
        }
        // The caller's entry is always completed and sent, so no early return is possible in this
        // overload.
        auditLog.setAllowed(result);
        createAuditLogEntry(auditLog, permission);
        return result;
    }
    
    /** Equivalent to calling {@link #getNumericLimit(IActivityNumericLimit, IActivity, boolean)} with audit log
     *  set to <code>true</code>. */
    public int getNumericLimit( IActivityNumericLimit limitType,
                                IActivity             activity )
    { return getNumericLimit(limitType, activity, true); }
    
    /** Returns a number that is the most permissive limit for any Role attached to this User. */
    public int getNumericLimit( IActivityNumericLimit limitType,
                                IActivity             activity,
                                boolean               auditLog )
    {
        // A result of -1 or any positive value counts as allowed; 0 and Integer.MIN_VALUE, which
        // means no role defines this limit, count as denied.
        int result = getMaxNumericLimit( limitType );
        
        if (auditLog)
            createAuditLogEntry(AuditLog.getAuditLog(this, activity,
                    ModuleACL.resources.get("autogen.acl.User.str.1", limitType.getName()),
                    ModuleACL.resources.get("autogen.acl.User.str.2", result), (result == -1) || (result > 0)), activity);
        
        return result;
    }
    
    /** Returns a number that is the most permissive limit for any Role attached to this User and records
     *  the given AuditLog entry completed with the result of the ACL check. */
    public int getNumericLimit( IActivityNumericLimit limitType,
                                IActivity             activity,
                                AuditLog              auditLog )
    {
        int result = getMaxNumericLimit( limitType );
        auditLog.setAllowed((result == -1) || (result > 0));
        // Unlike the boolean overload, this detail text is built from the limit name and value
        // without going through the resource bundle.
        auditLog.setOtherDetails(limitType.getName() + " = " + result);
        createAuditLogEntry(auditLog, activity);
        return result;
    }
    
    private int getMaxNumericLimit( IActivityNumericLimit limitType )
    {
        // Integer.MIN_VALUE is the sentinel for "no limit of this type found" and is returned
        // unchanged when roles is null.
        int result = Integer.MIN_VALUE;
        if ( getRoles() == null )
            return result;
        for ( Role role : getRoles() )
        {
            // Unlike toString, this loop does not check getActivities for null, so every role must
            // supply an activity list.
            for ( IActivity perm : role.getActivities() )
            {
                int level = Activity.getNumericLimitForType( perm, limitType );
                // A -1 is treated as the most permissive value and ends the scan at once. For
                // example, limits 5 and 10 give 10, while 5 and -1 give -1 whatever follows.
                if ( level == -1 )
                    return -1;
                if ( level != Integer.MIN_VALUE && result < level )
                    result = level;
            }
        }
        return result;
    }
    
    /** Equivalent to calling {@link #getListItemsForActivity(IActivity, boolean)} with audit log
     *  set to <code>true</code>. */
    public List<ActivityListItem> getListItemsForActivity( IActivity activity )
    { return getListItemsForActivity( activity, true ); }
    
    /** Returns the list items of the given activity across all roles of the current user,
     *  or null if there are none. */
    public List<ActivityListItem> getListItemsForActivity( IActivity activity,
                                                           boolean   auditLog )
    {
        // Result stays null, not empty, when no activity matches, so callers must check for null.
        List<ActivityListItem> result = null;
        if ( getRoles() != null )
        {
            for ( Role role : getRoles() )
            {
                for ( IActivity perm : role.getActivities() )
                {
                    // Activities are matched by name, not by equality, and items from several
                    // roles are concatenated with duplicates kept.
                    if ( perm.getName().equals( activity.getName() ) && perm.getActivityItems() != null )
                    {
                        if ( result == null )
                            result = new ArrayList<ActivityListItem>();
                        result.addAll( perm.getActivityItems() );
                    }
                }
            }
        }
        
        if (auditLog)
            createAuditLogEntry(AuditLog.getAuditLog(this, activity, null, "Number of list items = " + (result != null ? result.size() : 0)), activity);
        
        return result;
    }
    
    /** Returns a String that is the custom value set for the given
     *  custom activity associated with this User. The option is provided
     *  that the custom activity value of interest is encrypted. */
    public String getCustomActivityValue( String activityName,
                                          boolean encrypted )
    {
        String result = null;
        // Among roles that define a value, the one with the highest ordinal wins, and a tie keeps
        // the earlier role. For example, values from roles with ordinals 2 then 5 yield the value
        // of the ordinal-5 role.
        int theBestOrdinal = Integer.MIN_VALUE;
        if ( getRoles() != null && getRoles().size() > 0 )
        {
            for ( Role role : getRoles() )
            {
                IActivity act = role.getActivityWithName( activityName );
                if ( act != null && act.getCustomActivityInfo() != null && act.getCustomActivityInfo().getValue() != null )
                {
                    if ( role.getOrdinal() > theBestOrdinal )
                    {
                        result = act.getCustomActivityInfo().getValue();
                        if ( encrypted )
                        {
                            try
                            {
                                // When decryption throws, the error is logged and the
                                // still-encrypted value stays as the result.
                                result = AESCrypto.decrypt( result );
                            }
                            catch ( Exception e )
                            {
                                log.error( "Unable to decrypt the password", e );
                            }
                        }
                        theBestOrdinal = role.getOrdinal();
                    }
                }
            }
        }
        
        return result;
    }
    
    /** Returns whether or not this User has the given ACL role. */
    public boolean isInRole( IRole role )
    {
        // Membership relies on the equals of the role objects in the list.
        return roles != null && roles.contains( role );
    }
    
    /** Sends the entry to the registry and remembers the license type of an allowed activity. */
    protected void createAuditLogEntry( AuditLog auditLog, IActivity activity )
    {
        // Boolean.TRUE.equals treats a null allowed flag as not allowed, so only granted checks
        // mark a license type as used.
        if ( activity != null && activity.getLicenseType() != null && Boolean.TRUE.equals( auditLog.getAllowed() ) )
            utilizedLicenseTypes.add( activity.getLicenseType().name() );
        // With no registry, or on a RemoteException, the entry is dropped after an error is
        // logged, and the caller is never told.
        TestRegistry testRegistry = Environment.getTestRegistry();
        if (testRegistry != null) {
            try {
                testRegistry.createAuditLogEntry(auditLog);
            } catch (RemoteException e) {
                log.error("Couldn't create audit log entry.", e);
            }
        } else {
            log.error("Couldn't create audit log entry: no connection to registry.");
        }
    }
    
    /**
     * Set the password for the user. This will be set from outside authorization
     * mechanisms and is neither saved in XML nor returned in accessor methods.
     */
    public void setPassword( String password )
    { this.password = password; }
    
    public void setPasswordSalt( String pwdSalt )
    { this.pwdSalt = pwdSalt; }
    
    /**
     * A null stored password never matches, and the comparison is an exact string match.
     */
    public boolean isPasswordMatch( String password )
    { return this.password != null && this.password.equals( password ); }
    
    public List<IResource> getGrantedResourcesByType( IResource.ResourceTypes resourceType )
    {
        List<IResource> result = new ArrayList<IResource>();
        // Resources are deduplicated with contains, which uses equals, and they keep the order of
        // their first appearance. Groups with a null resource list are skipped.
        for ( IResourceGroup group : getGrantedResourceGroups() )
        {
            if ( group.getResources() == null )
                continue;
            for ( IResource res : group.getResources() )
            {
                if ( res.getType() == resourceType && !result.contains( res ) )
                    result.add( res );
            }
        }
        return result;
    }
    
    public List<IResourceGroup> getGrantedResourceGroups()
    {
        List<IResourceGroup> result = new ArrayList<IResourceGroup>();
        if ( getRoles() != null )
        {
            for ( Role role : getRoles() )
            {
                // Roles whose resource group list is null contribute nothing, and a group shared
                // by several roles appears once.
                if ( role.getResourceGroups() == null )
                    continue;
                for ( IResourceGroup group : role.getResourceGroups() )
                {
                    if ( !result.contains( group ) )
                        result.add( group );
                }
            }
        }
        return result;
    }
    
    public List<String> getLicenseTypes()
    {
        // Every license type named by any activity of any role is listed, whether or not it was
        // ever used; getUtilizedLicenseTypes reports only those seen in allowed audit entries.
        List<String> result = new ArrayList<String>();
        if ( getRoles() != null )
        {
            for ( Role role : getRoles() )
            {
                for ( IActivity act : role.getActivities() )
                {
                    if ( act.getLicenseType() != null && !result.contains( act.getLicenseType().name() ) )
                        result.add( act.getLicenseType().name() );
                }
            }
        }
        return result;
    }
    
    @Deprecated
    public List<String> getGrantedLicenseTypes()
    { return getLicenseTypes(); }
    
    public Set<String> getUtilizedLicenseTypes()
    { return utilizedLicenseTypes; }
    
    public Collection<? extends GrantedAuthority> getAuthorities()
    {
        // A user built without UserDetails reports no authorities.
        if ( userDetails != null )
            return userDetails.getAuthorities();
        return Collections.<GrantedAuthority>emptyList();
    }
    
    public String getPassword()
    { return password; }
    
    public String getUsername()
    { return uniqueId; }
    
    public boolean isAccountNonExpired()
    { return userDetails == null || userDetails.isAccountNonExpired(); }
    
    public boolean isAccountNonLocked()
    { return userDetails == null || userDetails.isAccountNonLocked(); }
    
    public boolean isCredentialsNonExpired()
    { return userDetails == null || userDetails.isCredentialsNonExpired(); }
    
    public boolean isEnabled()
    { return userDetails == null || userDetails.isEnabled(); }
    
    @Override
    public String toString()
    {
        StringBuilder res = new StringBuilder();
        res.append( "UniqueId = " + uniqueId + "\n" );
        res.append( "Roles: \n" );
        
        if ( getRoles() != null )
        {
            for ( Role role : getRoles() )
            {
                // Each role name is followed by a dashed separator and its activities, each on its
                // own line using the activity's toString.
                res.append( "   " + role.getName() + "\n" );
                res.append( "----------------" );
                if ( role.getActivities() != null )
                {
                    res.append( "      Activities:\n" );
                    for ( IActivity act : role.getActivities() )
                        res.append( "         " + act.toString() + "\n" );
                }
                res.append( "----------------" );
            }
        }
        return res.toString();
    }
    
    /** Preforms an XML serialization of this User object and sends it
     *  to the given stream writer. */
    public void writeXML( PrintWriter out )
    {
        // Only uniqueId, name, miscInfo and roles are written; id, password, salt and license
        // types are left out.
        XMLUtils.streamOpenTag( out, DOC_TAG );
        XMLUtils.streamTagAndChild( out, UID_TAG, uniqueId );
        XMLUtils.streamTagAndChild( out, NAME_TAG, name );
        XMLUtils.streamTagAndChild( out, MISC_TAG, miscInfo );
        
        // The roles element is always written and stays empty when there are no roles.
        XMLUtils.streamOpenTag( out, ROLES_TAG );
        
        if ( getRoles() != null && getRoles().size() > 0 )
            for ( Role role : getRoles() )
                role.writeXML( out );
        
        XMLUtils.streamCloseTag( out, ROLES_TAG );
        XMLUtils.streamCloseTag( out, DOC_TAG );
    }
    
    /** Returns an initialized User object created from the given
     *  XML data. */
    public static User fromXML( Element element )
    {
        // A user read from XML keeps id 0 and has no password until setPassword is called.
        UserImpl result = new UserImpl();
        
        result.uniqueId = XMLUtils.findChildGetItsText( element, UID_TAG );
        result.name = XMLUtils.findChildGetItsText( element, NAME_TAG );
        result.miscInfo = XMLUtils.findChildGetItsText( element, MISC_TAG );
        
        // getElementsByTagName searches all descendants, so the first roles element anywhere below
        // is used, and every role element nested within it is read.
        NodeList nl = element.getElementsByTagName( ROLES_TAG );
        // When no roles element exists, roles stay null instead of becoming an empty list.
        if ( nl != null && nl.item(0) != null )
        {
            Element rolesN = (Element)nl.item(0);
            NodeList rnl = rolesN.getElementsByTagName( "role" );
            if ( rnl != null && rnl.getLength() > 0 )
            {
                for ( int i=0; i<rnl.getLength(); i++ )
                {
                    Node cn = rnl.item(i);
                    result.addRole( Role.fromXML((Element)cn) );
                }
            }
        }
        
        return result;
    }
    
}
