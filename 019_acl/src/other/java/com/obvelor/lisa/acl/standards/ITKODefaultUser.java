/*
 * Models a user that is granted everything. Every canPerformActivity and isInRole overload answers
 * true, every getNumericLimit overload answers -1, and the list-item lookup returns the single
 * pattern ".*". Its identity is the operating-system account name obtained through
 * ITKOAuthenticationModule.getDefaultUserName. authenticateUser hands out this user when the
 * registry has security turned off, so these fixed answers take the place of any role or activity
 * lookup.
 */
package com.obvelor.lisa.acl.standards;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;

import java.util.ArrayList;
import java.util.List;

/**
 * The default LISA User implementation.
 */
public class ITKODefaultUser extends User {	
	/**
	 * A list of Activities.
	 */
	private List<ActivityListItem> activityItems;
	
    /**
     * The serialVersionUID of this class.
     */
	private static final long serialVersionUID = 1L;		

	/**
	 * @see com.obvelor.lisa.acl.User#getUniqueId()
	 */
	@Override
	public String getUniqueId() {
		// Computed on each call rather than stored, so it always reflects the current user.name
		// property.
		return ITKOAuthenticationModule.getDefaultUserName();
	}	
	
	/**
	 * @see com.obvelor.lisa.acl.User#canPerformActivity(com.obvelor.lisa.acl.standards.permissions.shared.IActivity)
	 */
	@Override
	public boolean canPerformActivity(IActivity permission) {
		// Answers true for any activity, including null, without recording anything.
		return true;
	}	

	/**
	 * @see com.obvelor.lisa.acl.User#canPerformActivity(com.obvelor.lisa.acl.standards.permissions.shared.IActivity, boolean)
	 */
	@Override
	public boolean canPerformActivity(IActivity permission, boolean logIt) {
		// logIt is ignored; no entry is logged.
		return true;
	}	

	/**
	 * @see com.obvelor.lisa.acl.User#canPerformActivity(com.obvelor.lisa.acl.standards.permissions.shared.IActivity, com.obvelor.lisa.acl.AuditLog)
	 */
	@Override
	public boolean canPerformActivity(IActivity permission, AuditLog auditLog) {
		// The audit log is neither checked nor written.
		return true;
	}
	
	/**
	 * @see com.obvelor.lisa.acl.User#isInRole(com.obvelor.lisa.acl.standards.IRole)
	 */
	@Override
	public boolean isInRole(IRole role) {
		// True for every role, including ones whose activity lists this user never looks at.
		return true;
	}

	/**
	 * @see com.obvelor.lisa.acl.User#getNumericLimit(com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit, 
	 * 	com.obvelor.lisa.acl.standards.permissions.shared.IActivity)
	 */
	@Override
	public int getNumericLimit(IActivityNumericLimit limitType, IActivity permission) {
		// Gives -1 for every limit type and activity; the logIt and auditLog overloads return the
		// same value without logging.
		return -1;
	}

	/**
	 * @see com.obvelor.lisa.acl.User#getNumericLimit(com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit, 
	 * 	com.obvelor.lisa.acl.standards.permissions.shared.IActivity, boolean)
	 */
	@Override
	public int getNumericLimit(IActivityNumericLimit limitType, IActivity permission, boolean logIt) {
		return -1;
	}
	
	/**
	 * @see com.obvelor.lisa.acl.User#getNumericLimit(com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit, 
	 * 	com.obvelor.lisa.acl.standards.permissions.shared.IActivity, com.obvelor.lisa.acl.AuditLog)
	 */
	@Override
	public int getNumericLimit(IActivityNumericLimit limitType, IActivity permission, AuditLog auditLog){
		return -1;
	}

	/**
	 * @see com.obvelor.lisa.acl.User#getListItemsForActivity(com.obvelor.lisa.acl.standards.permissions.shared.IActivity)
	 */
	@Override
	public List<ActivityListItem> getListItemsForActivity(IActivity permission) {
		// Delegates with logIt false, so both overloads share one cached list.
		return getListItemsForActivity(permission, false);
	}	

	/**
	 * @see com.obvelor.lisa.acl.User#getListItemsForActivity(com.obvelor.lisa.acl.standards.permissions.shared.IActivity, boolean)
	 */
	@Override
	public List<ActivityListItem> getListItemsForActivity(IActivity permission, boolean logIt) {		
		// The list is built on the first call and then kept, so every permission gets the same
		// list instance, and a caller that changes it changes what later calls see.
		if (activityItems == null) {
			activityItems = new ArrayList<ActivityListItem>();
			// everything allowed
			activityItems.add(new ActivityListItem(".*"));
		}
		
		return activityItems;		
	}	

	/**
	 * @see com.obvelor.lisa.acl.User#getCustomActivityValue(java.lang.String, boolean)
	 */
	@Override
	public String getCustomActivityValue(String activity, boolean isPassword) {
		// Always null, whatever the activity name and whether or not isPassword is set.
		return null;
	}
	
}
