/*
 * Builds audit-trail entries that record who checked which activity, under what role, on what
 * target, and whether it was allowed. Two factories take a User and an IActivity and pass a fresh
 * entry to the module's ACLHelper, which fills it and returns the result. A third factory fills
 * the entry directly from plain names. The private constructor leaves these factories as the only
 * way to create an entry.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.app.helpers.ModuleUtils;

import java.io.Serializable;

public class AuditLog implements Serializable {
    
    /**
     * Looked up once when the class loads and shared by every entry the User-based factories
     * build.
     */
    private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);
    
    private static final long serialVersionUID = 5408010193596112633L;

    private String userUniqueId;
    private String roleName;
    private String activityName;
    /**
     * A Boolean rather than a boolean, so it stays null until a factory or setter assigns it.
     */
    private Boolean allowed;
    private String actedOn;
    private String otherDetails;
    
    public static AuditLog getAuditLog(User user, IActivity permission, String actedOn, String otherDetails) {
        // Passes false for allowed, so the entry records a denial unless the helper changes it.
        return getAuditLog(user, permission, actedOn, otherDetails, false);
    }
    
    public static AuditLog getAuditLog(User user, IActivity permission, String actedOn, String otherDetails, boolean allowed) {
        AuditLog aLog = new AuditLog();
        
        // The helper's return value is passed back unchanged, so callers get whatever entry the
        // helper returns, which need not be aLog.
        return ACL_HELPER.configureAuditLog(aLog, user, permission, actedOn, otherDetails, allowed);
    }
    
    /**
     * Builds an entry from names alone (user id, role and activity name), for a check whose user
     * object is not at hand.
     */
    public static AuditLog getAuditLog(String userUniqueId, String roleName, String activityName, String actedOn, boolean allowed) {
        // otherDetails is never set here, so it stays null in entries built this way.
        AuditLog aLog = new AuditLog();
        aLog.setUserUniqueId(userUniqueId);
        aLog.setRoleName(roleName);
        aLog.setActivityName(activityName);
        aLog.setActedOn(actedOn);
        aLog.setAllowed(allowed);
        return aLog;
    }

    private AuditLog() {}

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public void setUserUniqueId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Boolean getAllowed() {
        return allowed;
    }

    public void setAllowed(Boolean allowed) {
        this.allowed = allowed;
    }

    public String getActedOn() {
        return actedOn;
    }

    public void setActedOn(String actedOn) {
        this.actedOn = actedOn;
    }

    public String getOtherDetails() {
        return otherDetails;
    }

    public void setOtherDetails(String otherDetails) {
        this.otherDetails = otherDetails;
    }
}
