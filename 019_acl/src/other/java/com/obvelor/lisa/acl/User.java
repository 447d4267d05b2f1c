package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.IRole;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Users have Role associations. There are methods to check user rights
 * against required access rights and one to check if user is in required role.
 */
public class User implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger("com.obvelor.lisa.acl.ACLManager");
    
    public static final String USER_ROLE_INFO = "LISA_USER_ROLE_INFO";
    
    public static final String DOC_TAG = "UserInfo";
    public static final String UID_TAG = "uniqueId";
    public static final String NAME_TAG = "name";
    public static final String MISC_TAG = "miscInfo";
    public static final String ROLES_TAG = "roles";
    
    private String uniqueId;
    private String name;
    private String miscInfo;
    private List<Role> roles;
    
    // Not XML serialized
    private String password;
    private String pwdSalt;
    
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
    
    protected List<Role> getRoles()
    { return roles; }
    
    protected void setRoles( List<Role> roles )
    { this.roles = roles; }
    
    protected void addRole( Role role )
    {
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
                if ( !result && role.canPerformActivity( permission ) )
                {
                    result = true;
                    if (!auditLog)
                        return true;
                }
            }
        }
        
        if (auditLog)
            createAuditLogEntry(AuditLog.getAuditLog(this, permission, null, null, result));
        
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
        auditLog.setAllowed(result);
        createAuditLogEntry(auditLog);
        return result;
    }
    
    /** Equivalent to calling {@link #getNumericLimit(IActivityNumericLimit, IActivity, boolean)} with audit log
     *  set to <code>true</code>. */
    public int getNumericLimit( IActivityNumericLimit limitType,
                                IActivity             activity )
    { return getNumericLimit(limitType, activity, true); }
    
    /** Returns a number that is the most permissive limit for any Role attached to this User.
     * <br>
     * 
     * @param limitType IActivityNumericLimits type of limit requested
     * @param activity  The IActivity we use to get the limit
     * @param auditLog  Whether or not to log this call in the audit log
     * @return int numeric limit
     */
    public int getNumericLimit( IActivityNumericLimit limitType,
                                IActivity             activity,
                                boolean               auditLog )
    {
        int result = Integer.MIN_VALUE;
        for ( Role role : getRoles() )
        {
            for ( IActivity perm : role.getActivities() )
            {
                int level = Activity.getNumericLimitForType( perm, limitType );
                if ( level != Integer.MIN_VALUE )
                {
                    if ( result < level )
                        result = level;
                }
            }// for permissions
        }
        
        if (auditLog)
            createAuditLogEntry(AuditLog.getAuditLog(this, activity, "Numeric Limit Type: " + limitType.getName(), "Max Limit Value = " + result, (result == -1) || (result > 0)));
        
        return result;
    }
    
    /** Returns a number that is the most permissive limit for any Role attached to this User and records
     *  the given AuditLog entry completed with the result of the ACL check. */
    public int getNumericLimit( IActivityNumericLimit limitType,
                                IActivity             activity,
                                AuditLog              auditLog )
    {
        int result = Integer.MIN_VALUE;
        for ( Role role : getRoles() )
        {
            for ( IActivity perm : role.getActivities() )
            {
                int level = Activity.getNumericLimitForType( perm, limitType );
                if ( level != Integer.MIN_VALUE )
                {
                    if ( result < level )
                        result = level;
                }
            }// for permissions
        }
        auditLog.setAllowed((result == -1) || (result > 0));
        auditLog.setOtherDetails(limitType.getName() + " = " + result);
        createAuditLogEntry(auditLog);

        return result;
    }
    
    /** Equivalent to calling {@link #getListItemsForActivity(IActivity, boolean)} with audit log
     *  set to <code>true</code>. */
    public List<ActivityListItem> getListItemsForActivity( IActivity activity )
    { return getListItemsForActivity( activity, true ); }
    
    /** Returns the list items of the given activity across all roles of the current user.
     * <br>
     * 
     * @param activity  The IActivity whose list items are collected
     * @param auditLog  Whether or not to log this call in the audit log
     * @return List<ActivityListItem> list items for this activity, or null if there are none
     */
    public List<ActivityListItem> getListItemsForActivity( IActivity activity,
                                                           boolean   auditLog )
    {
        List<ActivityListItem> result = null;
        for ( Role role : getRoles() )
        {
            for ( IActivity perm : role.getActivities() )
            {
                if ( perm.getName().equals( activity.getName() ) )
                {
                    if ( perm.getActivityItems() != null )
                    {
                        if ( result == null )
                            result = new ArrayList<ActivityListItem>();
                        result.addAll( perm.getActivityItems() );
                    }
                }
            }
        }
        
        if (auditLog)
            createAuditLogEntry(AuditLog.getAuditLog(this, activity, null, "Number of list items = " + (result != null ? result.size() : 0)));
        
        return result;
    }
    
    /** Returns a String that is the custom value set for the given
     *  custom activity associated with this User. The option is provided
     *  that the custom activity value of interest is encrypted. */
    public String getCustomActivityValue( String activityName,
                                          boolean encrypted )
    {
        String result = null;
        int theBestOrdinal = Integer.MIN_VALUE;
        if ( getRoles() != null && getRoles().size() > 0 )
        {
            for ( Role role : getRoles() )
            {
                IActivity act = role.getActivityWithName( activityName );
                if ( act != null )
                {
                    if ( act.getCustomActivityInfo() != null && act.getCustomActivityInfo().getValue() != null )
                    {
                        if ( role.getOrdinal() > theBestOrdinal )
                        {
                            result = act.getCustomActivityInfo().getValue();
                            if ( encrypted )
                            {
                                try
                                {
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
        }
        
        return result;
    }
    
    /** Returns whether or not this User has the given ACL role. */
    public boolean isInRole( IRole role )
    {
        boolean result = false;
        if ( roles != null && roles.contains( role ) )
            result = true;        
        return result;
    }
    
    private void createAuditLogEntry(String rolePerformingActivity, IActivity activity, boolean allowed) {
		TestRegistry testRegistry = Environment.getTestRegistry();
		if (testRegistry != null) {
	    	try {
				testRegistry.createAuditLogEntry(this.getUniqueId(), rolePerformingActivity, activity, allowed);
			} catch (RemoteException e) {
				log.error("Couldn't create audit log entry.", e);
			}
    	} else {
	    	log.error("Couldn't create audit log entry: no connection to registry.");
    	}
	}
    
    private void createAuditLogEntry(AuditLog auditLog) {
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
     * @param password
     */
    public void setPassword(String password) {
    	this.password = password;
    }
    
    public void setPasswordSalt(String pwdSalt) {
    	this.pwdSalt = pwdSalt;
    }
    
    public boolean isPasswordMatch(String password) {
    	return true;
    }
    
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
                res.append( "   " + role.getName() + "\n" );
                res.append( "----------------" );
                if ( role.getActivities() != null )
                {
                    res.append( "      Activities:\n" );
                    for ( IActivity act : role.getActivities() )
                    {
                        res.append( "         " + act.toString() + "\n" );
                    }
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
        XMLUtils.streamOpenTag( out, DOC_TAG );
        XMLUtils.streamTagAndChild( out, UID_TAG, uniqueId );
        XMLUtils.streamTagAndChild( out, NAME_TAG, name );
        XMLUtils.streamTagAndChild( out, MISC_TAG, miscInfo );
        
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
        User result = new User();
        
        result.uniqueId = XMLUtils.findChildGetItsText( element, UID_TAG );
        result.name = XMLUtils.findChildGetItsText( element, NAME_TAG );
        result.miscInfo = XMLUtils.findChildGetItsText( element, MISC_TAG );
        
        NodeList nl = element.getElementsByTagName( ROLES_TAG );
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
