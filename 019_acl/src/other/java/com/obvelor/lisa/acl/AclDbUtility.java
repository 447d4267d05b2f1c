package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbActivity;
import com.obvelor.lisa.acl.model.DbActivityListItem;
import com.obvelor.lisa.acl.model.DbAuditLog;
import com.obvelor.lisa.acl.model.DbCustomActivityInfo;
import com.obvelor.lisa.acl.model.DbNumericLimit;
import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.acl.model.DbRoleActivityItem;
import com.obvelor.lisa.acl.model.DbRoleCustomActivityInfo;
import com.obvelor.lisa.acl.model.DbRoleNumericLimit;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.CustomActivityInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.utils.AclJpaUtil;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.SHA2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Utility class for helping out in operations with the acl database tables
 */
public class AclDbUtility {

    /** Static log for this class */
    private static Logger log = Logger.getLogger("com.obvelor.lisa.acl.model.AclDbUtility");
    
    /**
     * Creates a POJO User object for the provided database user object
     * 
     * @param dbUser User object retrieved from the database
     * @return Instance of User object, null if dbUser is null
     */
    public static User createPojoForUser(DbUser dbUser) {
        if (dbUser == null) {
            return null;
        }

        User user = new User();
        user.setUniqueId(dbUser.getUniqueId());
        user.setName(dbUser.getName());
        user.setMiscInfo(dbUser.getMiscInfo());
        user.setRoles(getRoles(dbUser.getRoles()));

        return user;
    }

    /**
     * Goes through list of roles from database user and creates the role object
     * for this user
     * 
     * @param dbRoles List of roles from database user
     * @return List of roles for the user
     */
    private static ArrayList<Role> getRoles(List<DbRole> dbRoles) {
        if (dbRoles == null) {
            return null;
        }

        // Roles are added in the order the database user returns them.
        ArrayList<Role> roles = new ArrayList<Role>(dbRoles.size());
        for (DbRole dbRole : dbRoles) {
            Role role = new Role();
            role.setName(dbRole.getName());
            role.setDescription(dbRole.getDescription());
            role.setOrdinal(dbRole.getOrdinal());
            roles.add(role);
            if (dbRole.getActivities() != null && dbRole.getActivities().size() > 0) {
                for (DbActivity dbAct : dbRole.getActivities()) {
                    Activity activity = new Activity();
                    activity.setName(dbAct.getActivityName());
                    activity.setDescription(dbAct.getDescription());
                    addNumericLimits(dbAct, activity, dbRole);
                    addListItems(dbAct, activity, dbRole);
                    addCustomInfo(dbAct, activity, dbRole);
                    role.addActivity(activity);
                    // The activity is added to the role before its children are built; children
                    // fill the same object afterwards, so the role ends up with the whole tree.
                    getChildActivities(dbAct, activity, dbRole);
                }
            }
        }

        return roles;
    }

    /**
     * Recursively goes through the child activity hierarchy and adds them to
     * the role's activity object
     * 
     * @param dbAct Database activity to get child activities from
     * @param activity Role activity object to add
     * @param dbRole Database role to get role specific object values for the
     *            activity
     */
    private static void getChildActivities(DbActivity dbAct, Activity activity, DbRole dbRole) {
        // Child activities only get numeric limits and list items; custom info is read for
        // top-level activities only.
        if (dbAct.getChildActivities() != null && !dbAct.getChildActivities().isEmpty()) {
            for (DbActivity childDbActivity : dbAct.getChildActivities()) {
                Activity childActivity = new Activity();
                childActivity.setName(childDbActivity.getActivityName());
                childActivity.setDescription(childDbActivity.getDescription());
                addNumericLimits(childDbActivity, childActivity, dbRole);
                addListItems(childDbActivity, childActivity, dbRole);
                activity.addChildActivity(childActivity);
                // The recursion stops only at a leaf, so a cycle in the parent and child links
                // would never end.
                getChildActivities(childDbActivity, childActivity, dbRole);
            }
        }
    }

    /**
     * Gets the role-specific activity list items for the provided activity
     * object and adds them to the role's activity object
     * 
     * @param dbAct Database activity to get list items from
     * @param activity Role activity object
     * @param dbRole Role to get specific list item values for
     */
    private static void addListItems(DbActivity dbAct, Activity activity, DbRole dbRole) {
        List<DbRoleActivityItem> dbRoleActivityItems = getRoleActivityItems(dbRole, dbAct);

        if (dbRoleActivityItems != null) {
            EntityManager em = AclJpaUtil.getJpaUtil().getEm();
            for (DbRoleActivityItem dbRoleItem : dbRoleActivityItems) {
                // List items are resolved through the shared manager, not the isolated one used
                // for the query, so the returned entities stay attached after the isolated manager
                // is closed.
                DbActivityListItem dbListItem = em.find(DbActivityListItem.class, dbRoleItem.getItemId());
                activity.addActivityItem(new ActivityListItem(dbListItem.getName(), dbListItem.getDescription()));
            }
        }
    }

    /**
     * Gets role activity items associated with the passed in role and activity
     * 
     * @param dbRole Role to get activity items for
     * @param dbAct Activity object to get values for
     * @return List of DbRoleActivityItem objects
     */
    public static List<DbRoleActivityItem> getRoleActivityItems(DbRole dbRole, DbActivity dbAct) {
        if (dbRole == null || dbAct == null) {
            return null;
        }

        List<DbRoleActivityItem> roleActivityItems = Collections.emptyList();
        // The lookup runs on its own manager so that the role and activity passed in need not be
        // attached to it; only their ids are bound.
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();
        Query query = em
                .createQuery("SELECT OBJECT(u) FROM DbRoleActivityItem u WHERE u.roleId = :roleId AND u.activityId = :activityId");
        query.setParameter("roleId", dbRole.getId());
        query.setParameter("activityId", dbAct.getId());

        try {
            // The result is copied into a new list so the caller gets a list that does not depend
            // on the query or on a manager that may be closed in the finally block.
            roleActivityItems = new ArrayList<DbRoleActivityItem>(query.getResultList());
        }
        catch (NoResultException e) {
            log.debug("No entry exist for activity list item for role \"" + dbRole.getName() + "\" and activity \""
                    + dbAct.getName() + "\"");
        }
        finally {
            // getIsolatedEm() can return the shared manager from getEm(); only a separate instance
            // is closed here, so the shared one stays usable for callers that hold entities loaded
            // through it.
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        return roleActivityItems;
    }

    /**
     * Gets all numeric limits for the provided activity object for a
     * specific role and adds them to the role's activity object. A
     * role-specific limit value is used where one exists, otherwise the
     * limit's default value
     * 
     * @param dbAct Database activity to get numeric limits from
     * @param activity Role activity object
     * @param dbRole Role to get specific numeric limit values for
     */
    private static void addNumericLimits(DbActivity dbAct, Activity activity, DbRole dbRole) {
        if (dbAct.getNumericLimits() != null) {
            List<DbRoleNumericLimit> dbRoleLimits = getRoleActivityNumericLimits(dbRole, dbAct);

            // Every limit defined on the activity gets exactly one entry; the role list only
            // supplies override values and never adds or removes entries.
            for (DbNumericLimit dbLimit : dbAct.getNumericLimits()) {
                activity.addNumericLimit(new ActivityNumericLimit(dbLimit.getName(), getActivityLimitForRole(
                        dbRoleLimits, dbLimit)));
            }
        }
    }

    /**
     * Goes through list DbRoleNumericLimits for a specific role and tries to
     * find a match for the passed in numeric limit for this role. If none is
     * found, the default limit is returned.
     * 
     * @param dbRoleLimits Limits specific to a role
     * @param dbLimit Default role limit
     * @return Role specific limit if found, otherwise the default role limit
     */
    public static int getActivityLimitForRole(List<DbRoleNumericLimit> dbRoleLimits, DbNumericLimit dbLimit) {
        if (dbRoleLimits != null && !dbRoleLimits.isEmpty()) {
            for (DbRoleNumericLimit dbRoleLimit : dbRoleLimits) {
                // Ids are compared with ==, so the match depends on both getters returning
                // primitive ids.
                if (dbRoleLimit.getNumericId() == dbLimit.getId()) {
                    return dbRoleLimit.getLimit();
                }
            }
        }

        // When the role has no override for this limit, or the list is null or empty, the limit's
        // own default value is used.
        return dbLimit.getLimit();
    }

    /**
     * Gets role numeric limits associated with the passed in role and activity
     * 
     * @param dbRole Role to get limits for
     * @param dbAct Activity object to get values for
     * @return List of DbRoleNumericLimit objects
     */
    public static List<DbRoleNumericLimit> getRoleActivityNumericLimits(DbRole dbRole, DbActivity dbAct) {
        if (dbRole == null || dbAct == null) {
            return null;
        }

        List<DbRoleNumericLimit> roleNumericLimits = Collections.emptyList();
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();
        Query query = em
                .createQuery("SELECT OBJECT(u) FROM DbRoleNumericLimit u WHERE u.roleId = :roleId AND u.activityId = :activityId");
        query.setParameter("roleId", dbRole.getId());
        query.setParameter("activityId", dbAct.getId());

        try {
            roleNumericLimits = new ArrayList<DbRoleNumericLimit>(query.getResultList());
        }
        catch (NoResultException e) {
            log.debug("No entry exist for numeric limit for role \"" + dbRole.getName() + "\" and activity \""
                    + dbAct.getName() + "\"");
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        return roleNumericLimits;
    }

    /**
     * Adds custom info for the provided activity object for a specific role and
     * adds them to the role's activity object. If a role-specific custom info
     * value exists, add this value, otherwise add the custom info's default
     * value
     * 
     * @param dbAct Database activity to get custom info from
     * @param activity Role activity object
     * @param dbRole Role to get specific custom info value for
     */
    private static void addCustomInfo(DbActivity dbAct, Activity activity, DbRole dbRole) {
        if (dbAct.getCustomInfo() != null) {
            DbRoleCustomActivityInfo dbRoleCustInfo = getRoleCustomActivityInfo(dbRole, dbAct);
            // A role value that is present but null falls back to the activity default, the same
            // as having no role row; the password flag always comes from the activity.
            activity.setCustomActivityInfo(new CustomActivityInfo(dbAct.getCustomInfo().getDescription(),
                    dbRoleCustInfo != null && dbRoleCustInfo.getValue() != null ? dbRoleCustInfo.getValue() : dbAct
                            .getCustomInfo().getValue(), dbAct.getCustomInfo().isPassword()));
        }
    }

    /**
     * Gets the role specific custom activity info
     * 
     * @param dbRole Role to get activity for
     * @param dbAct Activity object to get values for
     * @return Role specific custom activity info
     */
    public static DbRoleCustomActivityInfo getRoleCustomActivityInfo(DbRole dbRole, DbActivity dbAct) {
        if (dbRole == null || dbAct == null) {
            return null;
        }

        DbRoleCustomActivityInfo dbRoleCustInfo = null;
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();
        Query query = em
                .createQuery("SELECT OBJECT(u) FROM DbRoleCustomActivityInfo u WHERE u.roleId = :roleId AND u.activityId = :activityId");
        query.setParameter("roleId", dbRole.getId());
        query.setParameter("activityId", dbAct.getId());

        try {
            // getSingleResult() throws NoResultException when there is no row, which is caught so
            // the method returns null. A NonUniqueResultException from duplicate rows is not
            // caught and reaches the caller.
            dbRoleCustInfo = (DbRoleCustomActivityInfo) query.getSingleResult();
        }
        catch (NoResultException e) {
            log.debug("No entry exist for custom activity info for role \"" + dbRole.getName() + "\" and activity \""
                    + dbAct.getName() + "\"");
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        return dbRoleCustInfo;
    }

    /**
     * Creates a custom activity item and adds it to each role in the system. If
     * the parent item is provided, add it as a child activity of the parent.
     * Otherwise create a top level acl item.
     * 
     * @param name Unique name of the activity
     * @param description Descriptive text for the activity
     * @param defaultValue Default value for the activity
     * @param isPassword True if the default value is a password to be stored
     *            encrypted
     * @param parentItem Name of the parent activity in the acl tree. If null,
     *            top level activity is created.
     */
    public static void createCustomActivity(String name, String description, String defaultValue, boolean isPassword,
            String parentItem) {
        // The whole creation runs in one transaction on this manager and is committed at the end,
        // so the activity, its custom info and its role links are stored together.
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();

        try {
            em.getTransaction().begin();

            DbActivity parentAct = null;

            if (parentItem != null) {
                Query query = em.createQuery("SELECT OBJECT(a) FROM DbActivity a WHERE a.name=:name");
                query.setParameter("name", parentItem);

                try {
                    parentAct = (DbActivity) query.getSingleResult();
                    log.debug("Get parent activity " + parentItem + " query executed successfully");
                }
                catch (NoResultException e) {
                    log.debug("Get parent activity " + parentItem + " query", e);
                    // When the parent name does not match, the exception is rethrown; the finally
                    // block below rolls back and closes the manager.
                    throw e;
                }
            }

            DbActivity dbAct = new DbActivity();
            dbAct.setName(name);
            // The parent is loaded again through this manager so that the new activity refers to a
            // managed instance.
            dbAct.setParentActivity(parentAct != null ? em.find(DbActivity.class, parentAct.getId()) : null);
            em.persist(dbAct);
            // The activity is found again by the id that persist assigned, so the custom info below
            // points to the managed copy.
            dbAct = em.find(DbActivity.class, dbAct.getId());

            DbCustomActivityInfo dbCustInfo = new DbCustomActivityInfo();
            dbCustInfo.setDescription(description);
            dbCustInfo.setActivity(dbAct);
            if(isPassword){
                try {
                    // If encryption fails, the value is stored in plain text and the password flag
                    // stays unset, so readers treat it as an ordinary value.
                    dbCustInfo.setValue(AESCrypto.encrypt(defaultValue));
                    dbCustInfo.setIsPassword(true);
                }
                catch (Exception e) {
                    log.error("Unable to encrypt the password. Storing unencrypted.", e);
                    dbCustInfo.setValue(defaultValue);
                }
            }
            else{
                dbCustInfo.setValue(defaultValue);
            }
            
            em.persist(dbCustInfo);

            // getAllRoles() uses its own manager, so each role is found again here by id before the
            // activity is added, letting this transaction track the change.
            List<DbRole> roles = AclDbUtility.getAllRoles();

            for (DbRole dbRole : roles) {
                dbRole = em.find(DbRole.class, dbRole.getId());
                dbRole.addActivity(dbAct);
            }

            em.getTransaction().commit();
            em.close();
        }
        finally {
            // On any failure the open transaction is rolled back and a separate manager closed.
            if (em.isOpen()) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                if (em != AclJpaUtil.getJpaUtil().getEm()) {
                    em.close();
                }
            }
        }
    }

    /**
     * Returns a boolean for the existence of a custom activity item with the
     * provided unique name.
     * 
     * @param name Unique name of the activity
     * @return true if the activity exists and the activity's custom activity
     *         info entry exists, else false
     */
    public static boolean hasCustomActivityItem(String name) {

        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();

        Query query = em.createQuery("SELECT OBJECT(a) FROM DbActivity a WHERE a.name=:name");
        query.setParameter("name", name);
        DbActivity act = null;
        try {
            act = (DbActivity) query.getSingleResult();
            log.debug("Get parent activity " + name + " query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Get parent activity " + name + " query failed", e);
        }
        finally {
            // The manager is closed at this point only when no activity was found; otherwise it
            // stays open for the second query below.
            if (act == null) {
                if (em != AclJpaUtil.getJpaUtil().getEm()) {
                    em.close();
                }
            }
        }

        // Only a missing activity is reported as false; other lookup errors reach the caller.
        if (act == null) {
            return false;// act doesn't exist
        }

        query = em.createQuery("SELECT OBJECT(a) FROM DbCustomActivityInfo a WHERE a.activity.id=:id");
        query.setParameter("id", act.getId());

        try {
            // Any result means the custom info exists. A NonUniqueResultException is not caught
            // and reaches the caller.
            query.getSingleResult();
            log.debug("Get custom activity info for " + act.getId() + " query executed successfully");
            // No error means activity was found
            return true;
        }
        catch (NoResultException e) {
            log.debug("Get custom activity " + name + " query failed", e);
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }

        }

        return false;
    }

    /**
     * Removes a custom activity item from the database.
     * 
     * @param name Name of the activity to remove
     */
    public static void removeCustomActivityItem(String name) {
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();

        Query query = em.createQuery("SELECT OBJECT(a) FROM DbActivity a WHERE a.name=:name");
        query.setParameter("name", name);
        DbActivity act = null;

        try {
            act = (DbActivity) query.getSingleResult();
            log.debug("Get activity " + name + " query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Get activity " + name + " query failed", e);
            throw e;
        }
        finally {
            // The manager is closed here only when the lookup failed; otherwise it stays open for
            // the next query below.
            if (act == null && em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        query = em.createQuery("SELECT OBJECT(a) FROM DbCustomActivityInfo a WHERE a.activity.id=:id");
        query.setParameter("id", act.getId());
        DbCustomActivityInfo custInfo = null;

        try {
            custInfo = (DbCustomActivityInfo) query.getSingleResult();
            log.debug("Get custom activity info for " + act.getId() + " query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Get custom activity " + name + " query failed", e);
            // If result not found, abort removal
            throw e;
        }
        finally {
            if (custInfo == null && em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        if (custInfo != null) {
            em.getTransaction().begin();
            act = em.find(DbActivity.class, act.getId());

            // Detach the parent and all children
            if (act.getParentActivity() != null) {
                act.setParentActivity(null);
                em.persist(act);
            }
            if (act.getChildActivities() != null) {
                for (DbActivity dbChAct : act.getChildActivities()) {
                    dbChAct.setParentActivity(null);
                    em.persist(dbChAct);
                }
                act.setChildActivities(null);
                em.persist(act);
            }
            act.setCustomInfo(null);
            em.persist(act);

            // The work is committed in three separate steps. A failure in a later step leaves the
            // earlier ones committed: the activity stays unlinked, or stays unlinked and removed
            // from roles.
            em.getTransaction().commit();
            em.getTransaction().begin();
            act = em.find(DbActivity.class, act.getId());

            // Remove it from the roles
            List<DbRole> roles = getAllRoles();

            for (DbRole dbRole : roles) {
                // Roles are checked by name on the copies returned by getAllRoles(); only roles
                // that hold the activity are loaded again through this manager and changed.
                if (dbRole.canPerformActivity(name)) {
                    dbRole = em.find(DbRole.class, dbRole.getId());
                    dbRole.removeActivity(act);
                }
            }

            em.getTransaction().commit();
            em.getTransaction().begin();

            // Finally remove the custom info
            custInfo = em.find(DbCustomActivityInfo.class, custInfo.getId());
            // Removing the custom info row also removes its activity row (the cascade on its activity).
            em.remove(custInfo);
            
            em.getTransaction().commit();
            em.close();
        }
    }

    /**
     * Gets the specified custom activity item object from the database.
     * 
     * @param name Unique name of the activity to retrieve
     * @return Attached DbActivity object, null if not found
     */
    public static DbActivity getCustomActivityItem(String name) {
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();

        // get activity
        Query query = em.createQuery("SELECT OBJECT(a) FROM DbActivity a WHERE a.name=:name");
        DbActivity act = null;
        query.setParameter("name", name);

        try {
            act = (DbActivity) query.getSingleResult();
            log.debug("Get activity " + name + " query executed successfully");
        }
        catch (Exception e) {
            log.debug("Get activity " + name + " query failed", e);
            return null; // act doesn't exist
        }
        if (act == null) {
            return null;
        }
        // The activity is found again by id, so the object returned belongs to this manager, which
        // is left open.
        act = em.find(DbActivity.class, act.getId());

        // get custom activity info
        query = em.createQuery("SELECT OBJECT(a) FROM DbCustomActivityInfo a WHERE a.activity.id=:id");
        query.setParameter("id", act.getId());
        DbCustomActivityInfo custAct = null;

        try {
            custAct = (DbCustomActivityInfo) query.getSingleResult();
            log.debug("Get custom activity " + name + " query executed successfully");
        }
        catch (Exception e) {
            log.debug("Get custom activity " + name + " query failed", e);
        }

        // The custom info is set on the returned activity, or cleared when there is none, so
        // callers see the stored state.
        act.setCustomInfo(custAct != null ? em.find(DbCustomActivityInfo.class, custAct.getId()) : null);

        return act;
    }

    /**
     * Returns a list of all activities in the system.
     * 
     * @return List of all activity objects
     */
    public static List<DbActivity> getAllPermissions() {
        List<DbActivity> activities = null;
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();

        // Results are ordered by id, so parents are likely to come before the children created
        // after them.
        Query query = em.createQuery("SELECT OBJECT(a) FROM DbActivity a ORDER BY a.id");
        try {
            activities = new ArrayList<DbActivity>(query.getResultList());
            log.debug("Get all activities query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all activites query", e);
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        return activities;
    }

    /**
     * Returns a list of all activity list items in the system.
     * 
     * @return List of all activity list item objects
     */
    public static List<DbActivityListItem> getAllPermissionListItems() {
        List<DbActivityListItem> listItems = null;
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();

        Query query = em.createQuery("SELECT OBJECT(a) FROM DbActivityListItem a");

        try {
            listItems = new ArrayList<DbActivityListItem>(query.getResultList());
            log.debug("Get all activity list items query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all activity list items query", e);
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        return listItems;
    }

    /**
     * Returns activity list item with the specified id.
     * 
     * @param id Id of the activity list item
     * @return Activity list item with the provided id
     */
    public static DbActivityListItem getActivityListItemWithId(int id) {
        // This uses the shared manager with no isolated copy, so the entity returned stays
        // attached to it.
        EntityManager em = AclJpaUtil.getJpaUtil().getEm();
        return em.find(DbActivityListItem.class, id);
    }

    /**
     * Returns a list of all numeric limits in the system.
     * 
     * @return List of all numeric limit objects
     */
    public static List<DbNumericLimit> getAllNumericLimits() {
        List<DbNumericLimit> numericLimits = null;
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();

        Query query = em.createQuery("SELECT OBJECT(a) FROM DbNumericLimit a");

        try {
            numericLimits = new ArrayList<DbNumericLimit>(query.getResultList());
            log.debug("Get all numeric limits query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all numeric limits query", e);
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        return numericLimits;
    }

    /**
     * Returns a list of all roles in the system.
     * 
     * @return List of all role objects
     */
    public static List<DbRole> getAllRoles() {
        List<DbRole> roles = null;
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();

        // Roles come back from the highest ordinal to the lowest.
        Query query = em.createQuery("SELECT OBJECT(r) FROM DbRole r ORDER BY r.ordinal DESC");

        try {
            roles = new ArrayList<DbRole>(query.getResultList());
            log.debug("Get all roles query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all roles query", e);
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        return roles;
    }

    /**
     * Returns a list of all users in the system.
     * 
     * @return List of all dbUser objects
     */
    public static List<DbUser> getAllUsers() {
        // The empty list default, unlike the null used by the other getAll methods, lets callers
        // loop over the result without a null check.
        List<DbUser> dbUsers = Collections.emptyList();
        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();

        Query query = em.createQuery("SELECT OBJECT(u) FROM DbUser u");

        try {
            dbUsers = new ArrayList<DbUser>(query.getResultList());
            log.debug("Get all users query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all users query", e);
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }

        }

        return dbUsers;
    }

    /**
     * Returns the specified user object with the provided unique user identity
     * 
     * @param userName Unique user identity of the user to retrieve
     * @return Attached DbUser matching the provided user identity, null if not
     *         found
     */
    public static DbUser getUser(String userName) {
        if (userName == null) {
            return null;
        }

        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();
        Query query = em.createQuery("SELECT OBJECT(u) FROM DbUser u WHERE u.uniqueId=:id");
        query.setParameter("id", userName);
        DbUser user = null;

        try {
            user = (DbUser) query.getSingleResult();
            log.debug("Get user with uniqueId = " + userName + " query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get user query for uniqueId " + userName, e);
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        return user;
    }

    /**
     * Returns the specified permission object with the provided name
     * 
     * @param name Name of the permission to retrieve
     * @return Attached DbActivity matching the name, null if not found
     */
    public static DbActivity getPermission(String name) {
        if (name == null) {
            return null;
        }

        EntityManager em = AclJpaUtil.getJpaUtil().getIsolatedEm();
        Query query = em.createQuery("SELECT OBJECT(u) FROM DbActivity u WHERE u.name=:name");
        query.setParameter("name", name);
        DbActivity permission = null;

        try {
            permission = (DbActivity) query.getSingleResult();
            log.debug("Get permission with name = " + name + " query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get permission query for name " + name, e);
        }
        finally {
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }

        return permission;
    }

    /**
     * Gets the next ordinal value which can be assigned to a new role. It looks
     * at the database to find the current lowest ordinal value for a role and
     * deducts one from it.
     * 
     * @return Lowest ordinal value for a role in the database minus one, -1 if
     *         there are no roles
     */
    public static int getNextUniqueOrdinalValue() {
        return getNextUniqueOrdinalValue(getAllRoles());
    }

    /**
     * Gets the next ordinal value which can be assigned to a new role. It looks
     * through the provided list of roles to find the current lowest ordinal
     * value for a role and deducts one from it.
     * 
     * @param dbRoles List of roles to consider
     * @return Lowest ordinal value for a role in the list provided minus one,
     *         -1 if the list is null or empty
     */
    public static int getNextUniqueOrdinalValue(List<DbRole> dbRoles) {
        // MAX_VALUE marks that no role was seen. For example, ordinals 5, 2 and 0 give 0 - 1 = -1,
        // and no roles also give -1.
        int value = Integer.MAX_VALUE;

        if (dbRoles != null) {
            for (DbRole dbRole : dbRoles) {
                value = (value > dbRole.getOrdinal() ? dbRole.getOrdinal() : value);
            }
        }

        // A role whose ordinal is really MAX_VALUE cannot be told apart from no roles, and a
        // minimum of MIN_VALUE wraps around to MAX_VALUE when one is subtracted.
        return value != Integer.MAX_VALUE ? value - 1 : -1;
    }

    /**
     * Creates a log entry for the database to keep track of acl activity.
     * 
     * @param userId Id of the user for which the activity is being monitored
     * @param role Name of the role for which the activity is being monitored
     * @param activity Activity object being called
     * @param allowed True if activity was granted, false otherwise
     */
    public static void createAuditLogEntry(String userId, String role, IActivity activity, boolean allowed) {
        EntityManager em = null;

        try {
            // Audit failures are caught and logged only at debug level, so the action being
            // audited never fails because its log entry could not be written.
            em = AclJpaUtil.getJpaUtil().getIsolatedEm();
            em.getTransaction().begin();
            DbAuditLog auditLog = new DbAuditLog();
            auditLog.setTimestamp(Calendar.getInstance());
            auditLog.setUserUniqueId(userId);
            auditLog.setRoleName(role);
            auditLog.setActivityName(activity.getName());
            auditLog.setAllowed(allowed);
            em.persist(auditLog);
            em.getTransaction().commit();
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to add audit log entry for user " + userId + " to the DB for activity "
                        + activity.getName(), e);
            }
        }
        finally {
            // If the manager could not be created, em is still null and nothing is closed.
            if (em != null && em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }
    }

    /**
     * Creates a log entry for the database to keep track of acl activity. This
     * method is used internally by the acl module to provide details about the
     * actions performed.
     * 
     * @param auditLog Audit log details to store, including the user, role,
     *            activity, whether it was allowed, the item acted on and other
     *            details
     */
    public static void createAuditLogEntry(AuditLog auditLog) {
        EntityManager em = null;

        try {
            em = AclJpaUtil.getJpaUtil().getIsolatedEm();
            em.getTransaction().begin();
            DbAuditLog dbAuditLog = new DbAuditLog();
            dbAuditLog.setTimestamp(Calendar.getInstance());
            dbAuditLog.setUserUniqueId(auditLog.getUserUniqueId());
            dbAuditLog.setRoleName(auditLog.getRoleName());
            dbAuditLog.setActivityName(auditLog.getActivityName());
            dbAuditLog.setAllowed(auditLog.getAllowed());
            dbAuditLog.setActedOn(auditLog.getActedOn());
            dbAuditLog.setOtherDetails(auditLog.getOtherDetails());
            em.persist(dbAuditLog);
            em.getTransaction().commit();
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to add audit log entry for user " + auditLog.getUserUniqueId()
                        + " to the DB for activity " + auditLog.getActivityName(), e);
            }
        }
        finally {
            if (em != null && em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }
    }

    /**
     * Creates a new user in the internal datastore with the provided details
     * 
     * @param userId Unique id of the user. Cannot be null
     * @param password password for the user. Cannot be null. Stored as a
     *            SHA-2 hash
     * @param roleName Names of the roles to assign to the user
     * @return Newly created user, null if unable to create
     */
    public static DbUser addUser(String userId, String password, String... roleName) {
        if (userId == null) {
            log.error("User Id is required for adding a user");
            return null;
        }

        if (password == null) {
            log.error("Password is required for adding a user");
            return null;
        }

        AclJpaUtil aclJpaUtil = AclJpaUtil.getJpaUtil();
        DbRole[] roles = null;
        // A role name that does not exist leaves a null in the array at that position; it is
        // logged and passed to addUser as it is.
        if (roleName != null && roleName.length > 0) {
            roles = new DbRole[roleName.length];
            for (int i = 0; i < roles.length; i++) {
                roles[i] = aclJpaUtil.findRole(roleName[i]);
                if (roles[i] == null) {
                    log.error("Role name " + roleName[i] + "does not exist.  User " + userId
                            + " will not be assigned this role");
                }
            }
        }

        String hashedPassword;
        try {
            // Only the SHA-2 hash of the UTF-8 password is passed on, never the plain text; if
            // hashing fails, no user is created.
            hashedPassword = SHA2.createHash(password, "UTF-8");
        }
        catch (Exception e) {
            log.error("Error creating hash of the password for user " + userId, e);
            return null;
        }

        return aclJpaUtil.addUser(userId, hashedPassword, roles);
    }

    /**
     * Deletes a user from the internal database with the provided unique user
     * id.
     * 
     * @param userId Unique user id of the user to delete
     */
    public static void deleteUser(String userId) {
        if (userId == null) {
            return;
        }

        EntityManager em = null;

        try {
            // getUser() returns null for an unknown id; the NullPointerException that follows is
            // caught below and logged as a failed delete.
            DbUser dbUser = getUser(userId);
            em = AclJpaUtil.getJpaUtil().getIsolatedEm();
            em.getTransaction().begin();
            dbUser = em.find(DbUser.class, dbUser.getId());
            if (dbUser.getRoles() != null) {
                // The user's role links are cleared before removal so the join rows go before the
                // user row.
                dbUser.getRoles().clear();
            }
            em.remove(dbUser);
            em.getTransaction().commit();
            em.close();
        }
        catch (Throwable e) {
            log.error("There was an error in deleting the user " + userId, e);
        }
        finally {
            // On any failure the open transaction is rolled back and the manager closed; after a
            // successful delete the manager is already closed and is skipped.
            if (em != null && em.isOpen()) {
                if (em.getTransaction() != null && em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
    }
}
