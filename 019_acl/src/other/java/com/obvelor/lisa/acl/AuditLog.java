package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;

import java.io.Serializable;
import java.util.List;

/**
 * Provide a log of auditing information
 */
public class AuditLog implements Serializable {
	
  private static final long     serialVersionUID = 5408010193596112633L;
  
  private String userUniqueId;
  private String roleName;
  private String activityName;
  private Boolean allowed;
  private String actedOn;
  private String otherDetails;

  /**
   * Get the {@link AuditLog}.
   * 
   * @param user {@link User}.
   * @param permission {@link IActivity}.
   * @param actedOn Entity that action is performed on. 
   * @param otherDetails Details of action.
   * 
   * @return A new {@link AuditLog}.
   */
  public static AuditLog getAuditLog(User user, IActivity permission, String actedOn, String otherDetails) {
    // This overload always records the action as not allowed.
    return getAuditLog(user, permission, actedOn, otherDetails, false);
  }

  /**
   * Get the {@link AuditLog}.
   * 
   * @param user {@link User}.
   * @param permission {@link IActivity}.
   * @param actedOn Entity that action is performed on. 
   * @param otherDetails Details of action.
   * @param allowed If the action is allowed.
   * 
   * @return A new {@link AuditLog}.
   */
  public static AuditLog getAuditLog(User user, IActivity permission, String actedOn, String otherDetails, boolean allowed) {
    // Role names are joined with ", "; a user with a null or empty role list gets an empty string
    // rather than null.
    final AuditLog aLog = new AuditLog();
    	StringBuilder stringBuilder = new StringBuilder();
    	List<Role> roles = user.getRoles();
    	if ((roles != null)&&(roles.size()>0)) {
    		for(Role role : roles) {
    			if (stringBuilder.length()!=0) {
    				stringBuilder.append(", ");
    			}
    			stringBuilder.append(role.getName());
    		}
    	}
    // Needs a non-null user and permission; the activity is stored only by name.
    aLog.setUserUniqueId(user.getUniqueId());
    aLog.setRoleName(stringBuilder.toString());
    aLog.setActivityName(permission.getName());
    aLog.setActedOn(actedOn);
    aLog.setOtherDetails(otherDetails);
    aLog.setAllowed(allowed);
    return aLog;
  }

  /**
   * Constructor - set up a log for auditing
   */
  private AuditLog() {
    // EMPTY
  }

  /**
   * Get the unique ID of the user
   * 
   * @return unique ID of the user
   */
	public String getUserUniqueId() {
		return userUniqueId;
	}

  /**
   * Set the unique ID of the user
   * 
   * @param userUniqueId - user unique ID
   */
	public void setUserUniqueId(String userUniqueId) {
		this.userUniqueId = userUniqueId;
	}

  /**
   * Get the name of the role
   * 
   * @return role name
   */
	public String getRoleName() {
		return roleName;
	}

  /**
   * Set the name of the role
   * 
   * @param roleName - role name
   */
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

  /**
   * Get the name of the activity
   * 
   * @return - activity name
   */
	public String getActivityName() {
		return activityName;
	}

  /**
   * Set the name of the activity
   * 
   * @param activityName - activity name
   */
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

  /**
   * Is the action allowed?
   * 
   * @return true if action allowed, otherwise false
   */
	public Boolean getAllowed() {
		return allowed;
	}

  /**
   * Set the option for the action allowed
   * 
   * @param allowed - logic on whether or not the action is allowed
   */
	public void setAllowed(Boolean allowed) {
		this.allowed = allowed;
	}

  /**
   * Get the name/ID of the value acted on
   * 
   * @return name/ID of the value acted on
   */
	public String getActedOn() {
		return actedOn;
	}

  /**
   * Set the value acted on
   * 
   * @param actedOn - value acted on
   */
	public void setActedOn(String actedOn) {
		this.actedOn = actedOn;
	}

  /**
   * Get additional details
   * 
   * @return additional details
   */
	public String getOtherDetails() {
		return otherDetails;
	}

  /**
   * Set additional details
   * 
   * @param otherDetails - additional details
   */
	public void setOtherDetails(String otherDetails) {
		this.otherDetails = otherDetails;
	}
    
}
