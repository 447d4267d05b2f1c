/*
 * Reads and writes the access-control tables through JPA and turns the stored rows into in-memory
 * user, role, activity and resource objects. Most read methods take the EntityManager from
 * AclJpaUtil.getEm(). Several others take one from getIsolatedEm() and pass it to
 * closeIsolatedEntityManager, which rolls back any open transaction and closes the manager only
 * when it is not the one getEm() returns. Conversion starts at createPojoForUser: each role's
 * activities are filled with role-specific numeric limits, list items and custom info, looked up
 * by role and activity id, and resource groups are rebuilt as trees. Write paths such as user
 * creation, audit logging and custom activity handling run their own begin/commit sequences on
 * these managers.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbActivity;
import com.obvelor.lisa.acl.model.DbActivityListItem;
import com.obvelor.lisa.acl.model.DbAuditLog;
import com.obvelor.lisa.acl.model.DbCustomActivityInfo;
import com.obvelor.lisa.acl.model.DbNumericLimit;
import com.obvelor.lisa.acl.model.DbResource;
import com.obvelor.lisa.acl.model.DbResourceGroup;
import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.acl.model.DbRoleActivityItem;
import com.obvelor.lisa.acl.model.DbRoleCustomActivityInfo;
import com.obvelor.lisa.acl.model.DbRoleNumericLimit;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.CustomActivityInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOLicenseType;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.acl.standards.shared.ITKORole;
import com.obvelor.lisa.acl.utils.AclJpaUtil;
import com.obvelor.lisa.acl.utils.Utils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.SHA2;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.eclipse.persistence.annotations.BatchFetchType;
import org.eclipse.persistence.config.QueryHints;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DB layer that is a utility class to provide utility methods to access and
 * modify ACL DB
 *
 */
public class AclDbUtility {

    @NonNls
    public static final String		copyrightNotice = "Copyright 2013 Example Software Ltd.  All rights reserved";
    /**
     * ADMIN is also the user name that resetAdminUser deletes and re-creates.
     */
    @NonNls
    public static final String		ADMIN			= "admin";
    
    public static final String		GUEST			= "guest";
    
    public static final String		PFPOWER			= "pfpower";
    
    public static final String		SVPOWER			= "svpower";
    
    public static final String		TPOWER			= "tpower";
    
    public static final String		DEVTEST			= "devtest";

    public static final String		SYSADMIN		= "sysadmin";
    
    /**
     * Holds each of the seven user-name constants declared above, in the same order.
     */
    public static final String[]    PRE_DEFINED_USERS = {
                                                        ADMIN,
                                                        GUEST,
                                                        PFPOWER,
                                                        SVPOWER,
                                                        TPOWER,
                                                        DEVTEST,
														SYSADMIN
    													};

    private static Logger log = LoggerFactory.getLogger(AclDbUtility.class);

    /**
     * Builds a UserImpl by copying the stored unique id, name and misc info and converting the
     * roles with getRoles. A null input gives null, and a null role list gives a user whose roles
     * were set to null. Unlike convertDbUser, the roles here are rebuilt from the database on
     * every call instead of being taken from RoleActivityCache.
     */
    public static User createPojoForUser(DbUser dbUser) {
        if (dbUser == null) {
            return null;
        }

        UserImpl user = new UserImpl();
        user.setUniqueId(dbUser.getUniqueId());
        user.setName(dbUser.getName());
        user.setMiscInfo(dbUser.getMiscInfo());
        user.setRoles(getRoles(dbUser.getRoles()));

        return user;
    }

    /**
     * populate Roles from DbRole's
     * 
     * @param dbRoles
     * @return
     */
    private static ArrayList<Role> getRoles(List<DbRole> dbRoles) {
        if (dbRoles == null) {
            return null;
        }

        // Each DbRole becomes a Role carrying its name, description and ordinal, so the result
        // keeps the order of dbRoles. Top-level activities get numeric limits, list items, custom
        // info and a license type parsed with ITKOLicenseType.fromString, and their descendants
        // are then added by getChildActivities. The add* helpers query by role and activity, so
        // each activity can cost up to three queries plus one find per list item.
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
                    activity.setLicenseType(ITKOLicenseType.fromString(dbAct.getLicenseType()));
                    role.addActivity(activity);
                    getChildActivities(dbAct, activity, dbRole);
                }
            }
            // Resource groups are converted independently of the activities; a null or empty group
            // list leaves the role without groups.
            if (dbRole.getResourceGroups() != null && dbRole.getResourceGroups().size() > 0) {
                for (DbResourceGroup dbRGroup : dbRole.getResourceGroups()) {
                    ResourceGroup rGroup = getResourceGroup(dbRGroup);
                    role.addResourceGroup(rGroup);
                }
            }

        }
        return roles;
    }

    /**
     * populate ResourceGroup from DbResourceGroup
     * 
     * @param dbRGroup
     * @return
     */
    private static ResourceGroup getResourceGroup(DbResourceGroup dbRGroup) {

        // Copies name and description, then adds only the top-level resources that getResources
        // returns. Nested resources arrive as children of those entries, not as direct members of
        // the group.
        ResourceGroup rGroup = new ResourceGroup();
        rGroup.setName(dbRGroup.getName());
        rGroup.setDescription(dbRGroup.getDescription());

        List<Resource> resources = getResources(dbRGroup.getResources());
        for (Resource res : resources) {
            rGroup.addResource(res);
        }
        return rGroup;
    }

    /**
     * is this resource an orphan in the resources list
     * @param dbRes
     * @param resources
     * @return
     */
    private static boolean isOrphanResourceInGroup(DbResource dbRes, List<DbResource> resources) {
        // Returns false as soon as any resource in the list has the id of dbRes's parent, so a
        // resource counts as orphaned only when its parent lies outside this group. The caller
        // checks getParentResource() for null first, because this loop dereferences it. Example:
        // for list [A(id 1), B(parent 1)] the result for B is false; for list [B(parent 1)] alone
        // it is true.
        for (DbResource dbRes1 : resources) {
            if (dbRes1.getId() == dbRes.getParentResource().getId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * convert DbResource to Resource
     * 
     * @param dbResources
     * @return
     */
    private static List<Resource> getResources(List<DbResource> dbResources) {
        List<Resource> resources = new ArrayList<Resource>();
        if (dbResources != null) {
            for (DbResource dbRes : dbResources) {
                // A resource becomes a top-level entry when it has no parent or its parent is not
                // in the same group. Example: a group holding A and A's child B yields only A
                // here, and B is reached through A's children; a group holding only B yields B at
                // top level. A null list gives an empty list.
                if (dbRes.getParentResource() == null || isOrphanResourceInGroup(dbRes, dbResources)) {
                    resources.add(getChildResources(dbRes));
                }
            }
        }
        return resources;
    }

    /**
     * Copies one DbResource, and recursively its whole subtree of child resources, into Resource
     * objects. The type is mapped through Resource.getResourceTypeByOrdinal, and the full name is
     * passed both to the constructor and to setFullName.
     */
    private static Resource getChildResources(DbResource dbRes) {
        Resource parent = new Resource(dbRes.getFullName(), Resource.getResourceTypeByOrdinal(dbRes.getType()));
        parent.setLabId(dbRes.getLabId());

        parent.setName(dbRes.getName());
        parent.setLabName(dbRes.getLabName());
        parent.setLabFullName(dbRes.getLabFullName());
        parent.setFullName(dbRes.getFullName());

        parent.setDescription(dbRes.getDescription());
        parent.setHost(dbRes.getHost());
        parent.setPort(dbRes.getPort());
        parent.setServiceName(dbRes.getServiceName());
        parent.setLabOwner(dbRes.getLabOwner());

        List<DbResource> childDbRess = dbRes.getChildResources();
        if (childDbRess != null && childDbRess.size() > 0) {
            for (DbResource childRes : childDbRess) {
                parent.addChildResource(getChildResources(childRes));
            }
        }

        return parent;
    }

    /**
     * Walks iRes and all its descendants depth-first and appends each resource of the requested
     * type whose full name is not already in resources, so the list ends up with one entry per
     * full name in first-seen order. Children are visited even when their parent is not of the
     * requested type. Example: root(type X, "r") with child c(type X, "r") adds only root.
     */
    private static void getResourceByType(IResource iRes, IResource.ResourceTypes type, List<IResource> resources) {

        if (iRes.getType() == type) {
            boolean bFound = false;
            for (IResource item : resources) {
                if (item.getFullName().equals(iRes.getFullName())) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                resources.add(iRes);
            }
        }

        if (iRes.getChildResources() != null) {
            for (IResource childRes : iRes.getChildResources()) {

                getResourceByType(childRes, type, resources);

            }
        }
    }

    /**
     * Builds a WHERE clause that selects groups by name, loads those groups, and collects matching
     * resources from every group's resource trees through getResourceByType, dropping duplicate
     * full names across groups. Example: names ["A", "it's"] give " WHERE rg.name IN ('A',
     * 'it''s')". The list is created only when some selected group has a resource, so the result
     * is null when none has any, and empty when resources exist but none has the requested type.
     */
    public static List<IResource> getResourcesByType(List<String> resourceGroups, IResource.ResourceTypes type) {
        String whereClause = "";
        for (String name : resourceGroups) {
            if (!whereClause.isEmpty()) {
                whereClause += ", ";
            }
            // quotes inside the name are doubled to keep it a single string literal
            whereClause += "'" + String.valueOf(name).replace("'", "''") + "'";
        }
        whereClause = " WHERE rg.name IN (" + whereClause + ")";

        List<IResourceGroup> iResourceGroups = getResourceGroups(whereClause);

        List<IResource> resources = null;

        for (IResourceGroup resourceGroup : iResourceGroups) {
            if (resourceGroup.getResources() != null) {
                for (IResource iRes : resourceGroup.getResources()) {
                    if (resources == null) {
                        resources = new ArrayList<IResource>();
                    }
                    getResourceByType(iRes, type, resources);
                }
            }
        }

        return resources;
    }

    /**
     * Same as getResourceGroups(String) with no filter, so every stored group is returned.
     */
    public static List<IResourceGroup> getResourceGroups() {
        return getResourceGroups(null);
    }

    /**
     * Loads DbResourceGroup rows through getAllResourceGroups with the given clause and converts
     * each with getResourceGroup. The result is an empty list, not null, when nothing matches.
     */
    public static List<IResourceGroup> getResourceGroups(String whereClause) {
        List<IResourceGroup> resourceGroups = new ArrayList<IResourceGroup>();
        List<DbResourceGroup> allDbResourceGroups = getAllResourceGroups(whereClause);

        for (DbResourceGroup dbRGroup : allDbResourceGroups) {
            resourceGroups.add(getResourceGroup(dbRGroup));
        }

        return resourceGroups;
    }

    /**
     * creates POJO object for all child activities
     * 
     * @param dbAct
     * @param activity
     */
    private static void getChildActivities(DbActivity dbAct, Activity activity, DbRole dbRole) {
        // Recursively mirrors the child activity tree under activity. The same role is passed down
        // at every depth, so limits and list items are looked up for that role. Child activities
        // receive numeric limits and list items; custom info and license type are set only on
        // top-level activities in getRoles.
        if (dbAct.getChildActivities() == null || dbAct.getChildActivities().isEmpty()) {
            return;
        }

        for (DbActivity childDbActivity : dbAct.getChildActivities()) {
            Activity childActivity = new Activity();
            childActivity.setName(childDbActivity.getActivityName());
            childActivity.setDescription(childDbActivity.getDescription());
            addNumericLimits(childDbActivity, childActivity, dbRole);
            addListItems(childDbActivity, childActivity, dbRole);
            activity.addChildActivity(childActivity);
            getChildActivities(childDbActivity, childActivity, dbRole);
        }
    }

    /**
     * A role-activity item row stores only an item id, so the matching DbActivityListItem is
     * fetched with em.find to get its name and description. getRoleActivityItems returns null only
     * when the role or activity is null, and then nothing is added.
     */
    private static void addListItems(DbActivity dbAct, Activity activity, DbRole dbRole) {
        List<DbRoleActivityItem> dbRoleActivityItems = getRoleActivityItems(dbRole, dbAct);
        if (dbRoleActivityItems != null) {
            EntityManager em = AclJpaUtil.getJpaUtil().getEm();
            for (DbRoleActivityItem dbRoleItem : dbRoleActivityItems) {
                DbActivityListItem dbListItem = em.find(DbActivityListItem.class, dbRoleItem.getItemId());
                activity.addActivityItem(new ActivityListItem(dbListItem.getName(), dbListItem.getDescription()));
            }
        }
    }

    /**
     * Returns the list-item rows that link this role to this activity, as a new list. The result
     * is null when either argument is null and an empty list when there are no rows. Runs on the
     * manager from getEm() and leaves it open.
     */
    public static List<DbRoleActivityItem> getRoleActivityItems(DbRole dbRole, DbActivity dbAct) {
        if (dbRole == null || dbAct == null) {
            return null;
        }
        List<DbRoleActivityItem> roleActivityItems = new ArrayList<DbRoleActivityItem>();
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbRoleActivityItem> query = em
                .createQuery(
                    "SELECT ai FROM DbRoleActivityItem ai WHERE ai.roleId = :roleId AND ai.activityId = :activityId",
                    DbRoleActivityItem.class);
            query.setParameter("roleId", dbRole.getId());
            query.setParameter("activityId", dbAct.getId());
            roleActivityItems = new ArrayList<DbRoleActivityItem>(query.getResultList());
        }
        catch (NoResultException e) {
            log.debug("No entry exist for activity list item for role \"{}\" and activity \"{}\"", dbRole.getName(),
                dbAct.getName());
        }
        return roleActivityItems;
    }

    /**
     * Each numeric limit defined on the activity is added with the value chosen for this role by
     * getActivityLimitForRole. Role overrides are queried once per activity, not once per limit.
     */
    private static void addNumericLimits(DbActivity dbAct, Activity activity, DbRole dbRole) {
        if (dbAct.getNumericLimits() != null) {
            List<DbRoleNumericLimit> dbRoleLimits = getRoleActivityNumericLimits(dbRole, dbAct);
            for (DbNumericLimit dbLimit : dbAct.getNumericLimits()) {
                activity.addNumericLimit(new ActivityNumericLimit(dbLimit.getName(), getActivityLimitForRole(
                    dbRoleLimits, dbLimit)));
            }
        }
    }

    /**
     * Picks the role's override for one numeric limit by matching getNumericId() against the
     * limit's id, and otherwise falls back to the limit's own default. Example: default 10 with an
     * override row whose numericId equals the limit id and whose limit is 3 yields 3; no matching
     * row, or a null or empty override list, yields 10. If several rows match, the first one wins.
     */
    public static int getActivityLimitForRole(List<DbRoleNumericLimit> dbRoleLimits, DbNumericLimit dbLimit) {
        if (dbRoleLimits != null && !dbRoleLimits.isEmpty()) {
            for (DbRoleNumericLimit dbRoleLimit : dbRoleLimits) {
                if (dbRoleLimit.getNumericId() == dbLimit.getId()) {
                    return dbRoleLimit.getLimit();
                }
            }
        }
        // If not specified use the default value
        return dbLimit.getLimit();
    }

    /**
     * Fetches the per-role override rows for one activity's numeric limits. The result is null
     * when either argument is null, and otherwise a fresh list that is empty when the role has no
     * overrides.
     */
    public static List<DbRoleNumericLimit> getRoleActivityNumericLimits(DbRole dbRole, DbActivity dbAct) {
        if (dbRole == null || dbAct == null) {
            return null;
        }
        List<DbRoleNumericLimit> roleNumericLimits = new ArrayList<DbRoleNumericLimit>();
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbRoleNumericLimit> query = em.createQuery(
                "SELECT nl FROM DbRoleNumericLimit nl WHERE nl.roleId = :roleId AND nl.activityId = :activityId",
                DbRoleNumericLimit.class);
            query.setParameter("roleId", dbRole.getId());
            query.setParameter("activityId", dbAct.getId());
            roleNumericLimits = new ArrayList<DbRoleNumericLimit>(query.getResultList());
        }
        catch (NoResultException e) {
            log.debug("No entry exist for numeric limit for role \"{}\" and activity \"{}\"", dbRole.getName(),
                dbAct.getName());
        }
        return roleNumericLimits;
    }

    /**
     * The activity's custom info supplies the description and the password flag. The value comes
     * from the role's own row when that row exists and holds a non-null value, and otherwise from
     * the activity's default. Example: default "x" with a role row whose value is null keeps "x";
     * a role value "y" replaces it.
     */
    private static void addCustomInfo(DbActivity dbAct, Activity activity, DbRole dbRole) {
        if (dbAct.getCustomInfo() != null) {
            DbRoleCustomActivityInfo dbRoleCustInfo = getRoleCustomActivityInfo(dbRole, dbAct);
            activity.setCustomActivityInfo(new CustomActivityInfo(dbAct.getCustomInfo().getDescription(),
                (dbRoleCustInfo != null && dbRoleCustInfo.getValue() != null ? dbRoleCustInfo.getValue() : dbAct
                    .getCustomInfo().getValue()), dbAct.getCustomInfo().isPassword()));
        }
    }

    /**
     * Uses getSingleResult, so a missing row gives null after a debug log. More than one row for
     * the same role and activity raises NonUniqueResultException to the caller.
     */
    public static DbRoleCustomActivityInfo getRoleCustomActivityInfo(DbRole dbRole, DbActivity dbAct) {
        if (dbRole == null || dbAct == null) {
            return null;
        }
        DbRoleCustomActivityInfo dbRoleCustInfo = null;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbRoleCustomActivityInfo> query = em
                .createQuery(
                    "SELECT cai FROM DbRoleCustomActivityInfo cai WHERE cai.roleId = :roleId AND cai.activityId = :activityId",
                    DbRoleCustomActivityInfo.class);
            query.setParameter("roleId", dbRole.getId());
            query.setParameter("activityId", dbAct.getId());
            dbRoleCustInfo = query.getSingleResult();
        }
        catch (NoResultException e) {
            log.debug("No entry exist for custom activity info for role \"{}\" and activity \"{}\"", dbRole.getName(),
                dbAct.getName());
        }
        return dbRoleCustInfo;
    }

    /**
     * Runs in the shared EntityManager and commits once at the end. An exception after begin()
     * rolls the transaction back, so the shared manager is not left with an active transaction.
     */
    public static void createCustomActivity(String name, String description, String defaultValue, boolean isPassword,
        String parentItem) {
        // Runs these steps in one transaction: find the parent by name, persist the new activity,
        // persist its custom info, then attach the activity to every role. A parentItem that
        // matches no activity aborts before anything is persisted. When isPassword is set, the
        // default value goes through AESCrypto.encrypt before storage and the password flag is
        // set; otherwise the plain value is stored.
        EntityManager em = AclJpaUtil.getJpaUtil().getEm();
        try {
            em.getTransaction().begin();

            DbActivity parentAct = null;
            if (parentItem != null) {
                try {
                    TypedQuery<DbActivity> query = em.createQuery("SELECT a FROM DbActivity a WHERE a.name = :name",
                        DbActivity.class);
                    query.setParameter("name", parentItem);
                    parentAct = query.getSingleResult();
                    log.debug("Get parent activity {} query executed successfully", parentItem);
                }
                catch (NoResultException e) {
                    log.debug("Get parent activity {} query", parentItem, e);
                    // re-throw the noresultexception; the finally below rolls back and closes
                    throw e;
                }
            }

            DbActivity dbAct = new DbActivity();
            dbAct.setName(name);
            // The parent is re-found in em so that the link points at an instance managed by this
            // transaction's manager. A null parentItem stores the activity with no parent.
            dbAct.setParentActivity(parentAct != null ? em.find(DbActivity.class, parentAct.getId()) : null);

            em.persist(dbAct);
            // Re-finding by id after persist yields the managed instance that the custom info and
            // role links below refer to.
            dbAct = em.find(DbActivity.class, dbAct.getId());

            DbCustomActivityInfo dbCustInfo = new DbCustomActivityInfo();
            dbCustInfo.setDescription(description);
            dbCustInfo.setActivity(dbAct);
            if (isPassword) {
                try {
                    dbCustInfo.setValue(AESCrypto.encrypt(defaultValue));
                    dbCustInfo.setIsPassword(true);
                }
                catch (Exception e) {
                    log.error("Unable to encrypt the password. Storing unencrypted.", e);
                    dbCustInfo.setValue(defaultValue);
                }
            }
            else {
                dbCustInfo.setValue(defaultValue);
            }
            em.persist(dbCustInfo);

            // loadAllDbRoles reads through the getEm() manager. Each role is re-found by id before
            // addActivity, so the change applies to the instance managed by em and is written at
            // commit.
            List<DbRole> roles = loadAllDbRoles();
            for (DbRole dbRole : roles) {
                dbRole = em.find(DbRole.class, dbRole.getId());
                dbRole.addActivity(dbAct);
            }

            em.getTransaction().commit();
        }
        finally {
            closeIsolatedEntityManager(em);
        }
    }

    /**
     * Returns false for both an unknown activity name and an ordinary activity with no custom
     * info. Other query errors on the first lookup reach the caller.
     */
    public static boolean hasCustomActivityItem(String name) {
        // Runs two lookups: first the activity by exact name, then the custom info row whose
        // activity id matches it. Both use getSingleResult, so true means exactly one custom info
        // row was found; duplicate rows raise NonUniqueResultException instead.
        DbActivity act = null;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbActivity> query = em.createQuery("SELECT a FROM DbActivity a WHERE a.name = :name",
                DbActivity.class);
            query.setParameter("name", name);
            act = query.getSingleResult();
            log.debug("Get parent activity {} query executed successfully", name);
        }
        catch (NoResultException e) {
            log.debug("Get parent activity {} query failed", name, e);
        }
        if (act == null) {
            return false;
        }

        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbCustomActivityInfo> query = em.createQuery(
                "SELECT a FROM DbCustomActivityInfo a WHERE a.activity.id = :id", DbCustomActivityInfo.class);
            query.setParameter("id", act.getId());
            query.getSingleResult();
            log.debug("Get custom activity info for {} query executed successfully", act.getId());
            return true;
        }
        catch (NoResultException e) {
            log.debug("Get custom activity {} query failed", name, e);
        }

        return false;
    }

    /**
     * Removes the custom part of an activity in three separate transactions. The first detaches
     * the activity from its parent and children and clears its custom info link; the second
     * removes it from every role that can perform it; the third deletes the DbCustomActivityInfo
     * row. The DbActivity row itself is kept. An unknown name, or an activity without a custom
     * info row, rethrows NoResultException before any transaction begins.
     */
    public static void removeCustomActivityItem(String name) {

        DbActivity act = null;
        DbCustomActivityInfo custInfo = null;
        EntityManager em = AclJpaUtil.getJpaUtil().getEm();

        try {
            TypedQuery<DbActivity> query = em.createQuery("SELECT a FROM DbActivity a WHERE a.name = :name",
                DbActivity.class);
            query.setParameter("name", name);
            act = query.getSingleResult();
            log.debug("Get activity {} query executed successfully", name);
        }
        catch (NoResultException e) {
            log.debug("Get activity {} query failed", name, e);
            throw e;
        }

        try {
            TypedQuery<DbCustomActivityInfo> query = em.createQuery(
                "SELECT a FROM DbCustomActivityInfo a WHERE a.activity.id = :id", DbCustomActivityInfo.class);
            query.setParameter("id", act.getId());
            custInfo = query.getSingleResult();
            log.debug("Get custom activity info for {} query executed successfully", act.getId());
        }
        catch (NoResultException e) {
            log.debug("Get custom activity {} query failed", name, e);
            throw e;
        }

        if (custInfo != null) {
            em.getTransaction().begin();
            act = em.find(DbActivity.class, act.getId());
            if (act.getParentActivity() != null) {
                act.setParentActivity(null);
                em.persist(act);
            }

            // Children are detached, not deleted: each child loses its parent link, and this
            // activity's child list is cleared, so neither side keeps the relationship.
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
            em.getTransaction().commit();
            // A new transaction starts after the first commit, and the activity is re-found so
            // that the role updates below work on the managed instance.
            em.getTransaction().begin();
            act = em.find(DbActivity.class, act.getId());

            // Roles are filtered with canPerformActivity(name) on the loaded copies. Each matching
            // role is then re-found in em, so that removeActivity changes the managed instance
            // written by the commit.
            List<DbRole> roles = loadAllDbRoles();
            for (DbRole dbRole : roles) {
                if (dbRole.canPerformActivity(name)) {
                    dbRole = em.find(DbRole.class, dbRole.getId());
                    dbRole.removeActivity(act);
                }
            }
            em.getTransaction().commit();

            em.getTransaction().begin();
            // em.remove needs a managed entity, so the row is fetched again by id inside this last
            // transaction.
            custInfo = em.find(DbCustomActivityInfo.class, custInfo.getId());

            em.remove(custInfo);
            em.getTransaction().commit();
        }
    }

    /**
     * Returns the activity with its custom info attached, or null when the name query fails for
     * any reason. A missing or failing custom info lookup is only logged, and the activity's
     * custom info is then set to null. Both the activity and the custom info are re-found by id,
     * so the returned object and its link are instances managed by the getEm() manager.
     */
    public static DbActivity getCustomActivityItem(String name) {
        DbActivity act = null;
        EntityManager em = AclJpaUtil.getJpaUtil().getEm();

        try {
            TypedQuery<DbActivity> query = em.createQuery("SELECT a FROM DbActivity a WHERE a.name = :name",
                DbActivity.class);
            query.setParameter("name", name);
            act = query.getSingleResult();
            log.debug("Get activity {} query executed successfully", name);
        }
        catch (Exception e) {
            log.debug("Get activity {} query failed", name, e);
            return null;
        }
        if (act == null) {
            return null;
        }

        act = em.find(DbActivity.class, act.getId());
        DbCustomActivityInfo custAct = null;
        try {
            TypedQuery<DbCustomActivityInfo> query = em.createQuery(
                "SELECT a FROM DbCustomActivityInfo a WHERE a.activity.id = :id", DbCustomActivityInfo.class);
            query.setParameter("id", act.getId());
            custAct = query.getSingleResult();
            log.debug("Get custom activity {} query executed successfully", name);
        }
        catch (Exception e) {
            log.debug("Get custom activity {} query failed", name, e);
        }
        act.setCustomInfo(custAct != null ? em.find(DbCustomActivityInfo.class, custAct.getId()) : null);
        return act;
    }

    /**
     * Returns the activities from loadAllDbActivities reordered by sortActivities: id order,
     * except that resource administration comes right after user/role administration.
     */
    public static List<DbActivity> getAllPermissions() {

        List<DbActivity> activities = null;
        try {
            activities = AclDbUtility.loadAllDbActivities();
            log.debug("Get all activities query executed successfully");
            sortActivities(activities);
        }
        catch (NoResultException e) {
            log.debug("Error executing get all permissions query", e);
        }
        return activities;
    }

    /**
     * Loads every activity list item as a new list, which is empty when the table has none.
     */
    public static List<DbActivityListItem> getAllPermissionListItems() {

        List<DbActivityListItem> listItems = null;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbActivityListItem> query = em.createQuery("SELECT a FROM DbActivityListItem a",
                DbActivityListItem.class);
            listItems = new ArrayList<DbActivityListItem>(query.getResultList());
            log.debug("Get all activity list items query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all activity list items query", e);
        }
        return listItems;
    }

    /**
     * Loads all activities ordered by id. The BATCH hint with BatchFetchType.IN tells EclipseLink
     * to read the customInfo relation for all results together through an IN-list query, instead
     * of one query per activity.
     */
    public static List<DbActivity> loadAllDbActivities() {

        List<DbActivity> activities = null;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbActivity> query = em.createQuery("SELECT a FROM DbActivity a ORDER BY a.id", DbActivity.class);
            query.setHint(QueryHints.BATCH, "a.customInfo");
            query.setHint(QueryHints.BATCH_TYPE, BatchFetchType.IN);
            activities = new ArrayList<DbActivity>(query.getResultList());
            log.debug("Get all activities query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all activities query", e);
        }
        return activities;
    }

    /**
     * Direct primary-key lookup; em.find returns null when no list item has this id.
     */
    public static DbActivityListItem getActivityListItemWithId(int id) {
        EntityManager em = AclJpaUtil.getJpaUtil().getEm();
        return em.find(DbActivityListItem.class, id);
    }

    /**
     * Loads every numeric limit definition, with its default value, as a new list.
     */
    public static List<DbNumericLimit> getAllNumericLimits() {
        List<DbNumericLimit> numericLimits = null;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbNumericLimit> query = em.createQuery("SELECT a FROM DbNumericLimit a", DbNumericLimit.class);
            numericLimits = new ArrayList<DbNumericLimit>(query.getResultList());
            log.debug("Get all numeric limits query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all numeric limits query", e);
        }
        return numericLimits;
    }

    /**
     * Loads all roles ordered by ordinal, highest first, and batch-reads their activities through
     * the BATCH hint. getAllRoles runs the same query without that hint.
     */
    public static List<DbRole> loadAllDbRoles() {

        List<DbRole> roles = null;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbRole> query = em.createQuery("SELECT r FROM DbRole r ORDER BY r.ordinal DESC", DbRole.class);
            query.setHint(QueryHints.BATCH, "r.activities");
            roles = new ArrayList<DbRole>(query.getResultList());
            log.debug("Get all roles query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all roles query", e);
        }
        return roles;
    }

    /**
     * Same ordering as loadAllDbRoles, highest ordinal first, but the activities are not
     * batch-fetched.
     */
    public static List<DbRole> getAllRoles() {
        List<DbRole> roles = null;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbRole> query = em.createQuery("SELECT r FROM DbRole r ORDER BY r.ordinal DESC", DbRole.class);
            roles = new ArrayList<DbRole>(query.getResultList());
            log.debug("Get all roles query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all roles query", e);
        }
        return roles;
    }

    /**
     * Returns one less than the smallest stored role ordinal, so the value is lower than every
     * existing ordinal and comes last in the descending order used by loadAllDbRoles. Example:
     * ordinals 5 and 2 give 1. The value -1 is returned when the minimum read stays
     * Integer.MAX_VALUE. The query runs on an isolated manager that is closed in finally.
     */
    public static int getNextUniqueOrdinalValue() {
        int value = Integer.MAX_VALUE;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getIsolatedEm();
            Query query = em.createQuery("SELECT MIN(role.ordinal) FROM DbRole role");
            Integer minOrdinal = Integer.valueOf(query.getSingleResult().toString());
            if (minOrdinal != null) {
                value = minOrdinal.intValue();
            }
        }
        catch (NoResultException e) {
            log.debug("Error executing get min role ordinal", e);
        }
        finally {
            closeIsolatedEntityManager(em);
        }
        return value != Integer.MAX_VALUE ? value - 1 : -1;
    }

    /**
     * Loads every user; the list is empty rather than null when there are none.
     */
    public static List<DbUser> loadAllDbUsers() {
        List<DbUser> dbUsers = new ArrayList<DbUser>();
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbUser> query = em.createQuery("SELECT u FROM DbUser u", DbUser.class);
            dbUsers.addAll(query.getResultList());
            log.debug("Get all users query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all users query", e);
        }
        return dbUsers;
    }

    /**
     * Matches the unique id case-insensitively by lowering both sides, so "Admin" and "admin" find
     * the same user. A null input or no match returns null. Because em.clear() detaches everything
     * the getEm() manager holds, instances loaded earlier are no longer managed after this call.
     * Two users differing only in case raise NonUniqueResultException.
     */
    public static DbUser loadDbUser(String uniqueId) {
        if (uniqueId == null) {
            return null;
        }
        DbUser user = null;
        EntityManager em = null;
        try {
            // If we don't clear the EM cache before a read, we may get a stale
            // read. If someone has a long running transaction and makes a change
            // to the DB, ACL does not know about this change. So, if we have a
            // stale ACL object, we can get an exception from eclipselink when
            // it
            // tries to persist it.
            em = AclJpaUtil.getJpaUtil().getEm();
            em.clear();
            Query query = em.createQuery("SELECT u FROM DbUser u WHERE LOWER(u.uniqueId) = LOWER(:id)");
            query.setParameter("id", uniqueId);
            user = (DbUser) query.getSingleResult();
            log.debug("User \"{}\" exists in the DB", uniqueId);
        }
        catch (NoResultException e) {
            log.warn("User \"{}\" doesn't exist in the ACL DB", uniqueId);
            return user;
        }
        return user;
    }

    /**
     * Builds the user from the stored columns but takes each role from RoleActivityCache by role
     * id instead of converting it, so the roles are whatever that cache holds for those ids.
     */
    public static User convertDbUser(DbUser dbUser) {
        if (dbUser == null) {
            return null;
        }
        UserImpl user = new UserImpl(dbUser.getId(), dbUser.getUniqueId(), dbUser.getName(), dbUser.getMiscInfo());
        RoleActivityCache rac = RoleActivityCache.getInstance();
        for (DbRole dbRole : dbUser.getRoles()) {
            user.addRole(rac.get(dbRole.getId()));
        }
        return user;
    }

    /**
     * Exact-name lookup of one activity; null for a null name or when no activity has that name.
     */
    public static DbActivity getPermission(String name) {
        if (name == null) {
            return null;
        }
        DbActivity permission = null;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbActivity> query = em.createQuery("SELECT a FROM DbActivity a WHERE a.name = :name",
                DbActivity.class);
            query.setParameter("name", name);
            permission = query.getSingleResult();
            log.debug("Get permission with name = {} query executed successfully", name);
        }
        catch (NoResultException e) {
            log.debug("Error executing get permission query for name {}", name, e);
        }
        return permission;
    }

    /**
     * Writes one audit row stamped with the current time, in its own transaction on an isolated
     * manager, so it does not take part in any transaction open on the getEm() manager. Failures
     * are logged at debug level and not rethrown, and the manager is rolled back if needed and
     * closed in finally.
     */
    public static void createAuditLogEntry(String userId, String role, IActivity activity, boolean allowed) {
        EntityManager em = null;
        try {
            DbAuditLog auditLog = new DbAuditLog();
            auditLog.setTimestamp(Calendar.getInstance());
            auditLog.setUserUniqueId(userId);
            auditLog.setRoleName(role);
            auditLog.setActivityName(activity.getName());
            auditLog.setAllowed(allowed);
            em = AclJpaUtil.getJpaUtil().getIsolatedEm();
            em.getTransaction().begin();
            em.persist(auditLog);
            em.getTransaction().commit();
        }
        catch (Exception e) {
            log.debug("Unable to add audit log entry for user {} to the DB for activity {}", userId, activity.getName(),
                e);
        }
        finally {
            closeIsolatedEntityManager(em);
        }
    }

    /**
     * Same flow as the other overload, but also copies the acted-on and other-details fields. The
     * timestamp is always the current time, not a value taken from auditLog.
     */
    public static void createAuditLogEntry(AuditLog auditLog) {
        EntityManager em = null;
        try {
            DbAuditLog dbAuditLog = new DbAuditLog();
            dbAuditLog.setTimestamp(Calendar.getInstance());
            dbAuditLog.setUserUniqueId(auditLog.getUserUniqueId());
            dbAuditLog.setRoleName(auditLog.getRoleName());
            dbAuditLog.setActivityName(auditLog.getActivityName());
            dbAuditLog.setAllowed(auditLog.getAllowed());
            dbAuditLog.setActedOn(auditLog.getActedOn());
            dbAuditLog.setOtherDetails(auditLog.getOtherDetails());

            em = AclJpaUtil.getJpaUtil().getIsolatedEm();
            em.getTransaction().begin();
            em.persist(dbAuditLog);
            em.getTransaction().commit();
        }
        catch (Exception e) {
            log.debug("Unable to add audit log entry for user {}  to the DB for activity {}",
                auditLog.getUserUniqueId(), auditLog.getActivityName(), e);
        }
        finally {
            closeIsolatedEntityManager(em);
        }
    }

    /**
     * Rejects a null user id or a null password with a RuntimeException carrying a localized
     * message. Otherwise it hashes the password with SHA2 using UTF-8 and stores the user through
     * addUserWithHashPassword. A hashing failure is wrapped in a RuntimeException.
     */
    public static DbUser addUser(String userId, String password, String... roleNames) {
        if (userId == null) {
            throw new RuntimeException(ModuleACL.resources.get("autogen.acl.AclDbUtility.str.5")); //$NON-NLS-1$
        }
        if (password == null) {
            throw new RuntimeException(ModuleACL.resources.get("autogen.acl.AclDbUtility.str.6")); // Password cannot be null. //$NON-NLS-1$
        }

        String hashedPassword;
        try {
            hashedPassword = SHA2.createHash(password, "UTF-8");
        }
        catch (Exception e) {
            throw new RuntimeException(ModuleACL.resources.get("autogen.acl.AclDbUtility.str.7", //$NON-NLS-1$
                new String[] {password }), e);
        }
        return addUserWithHashPassword(userId, hashedPassword, roleNames);
    }

    /**
     * 
     * @param userId
     * @param hashedPassword
     *            the password that has been hashed
     * @param roleNames
     * @return
     */
    public static DbUser addUserWithHashPassword(String userId, String hashedPassword, String... roleNames) {
        // Resolves each role name with findRole. A null or unknown name leaves a null slot, which
        // the DbRole[] overload skips. Example: ["a", "missing"] becomes [role a, null], so the
        // user gets only role a and one error is logged. No names gives a null array and a user
        // without roles.
        DbRole[] roles = null;
        if (roleNames != null && roleNames.length > 0) {
            roles = new DbRole[roleNames.length];
            for (int i = 0; i < roles.length; i++) {
                if (roleNames[i] != null) {
                    roles[i] = AclDbUtility.findRole(roleNames[i]);
                    if (roles[i] == null) {
                        log.error("Role name {}does not exist.  User {} will not be assigned this role", roleNames[i],
                            userId);
                    }
                }
            }
        }
        return addUserWithHashPassword(userId, hashedPassword, roles);
    }

    /**
     * 
     * @param userId
     * @param hashedPassword
     *            set this to be the password that has been hashed
     * @param roles
     * @return
     */
    public static DbUser addUserWithHashPassword(String userId, String hashedPassword, DbRole[] roles) {
        // Refuses a user id that already exists, compared case-insensitively through loadDbUser.
        // Roles are re-found in the same manager so the new user links to managed instances, and
        // null entries are skipped. The user is merged and committed in one transaction, and the
        // inner finally rolls back when the commit was not reached. The result is read back with
        // loadDbUser.
        DbUser user = loadDbUser(userId);
        if (user != null) {
            throw new RuntimeException(ModuleACL.resources.get("autogen.acl.AclDbUtility.str.8", //$NON-NLS-1$
                new String[] {userId }));
        }
        EntityManager entityManager = AclJpaUtil.getJpaUtil().getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                user = new DbUser();
                user.setUniqueId(userId);
                user.setSecurePassword(hashedPassword);
                if (roles != null && roles.length > 0) {
                    for (DbRole dbRole : roles) {
                        if (dbRole != null) {
                            user.addRole(entityManager.find(DbRole.class, dbRole.getId()));
                        }
                    }
                }
                entityManager.merge(user);
                entityTransaction.commit();
            }
            finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        }
        finally {
            entityManager.close();
        }
        return loadDbUser(userId);
    }

    /**
     * Exact-name role lookup on an isolated manager. Returns the first match or null, and the
     * manager is closed in finally.
     */
    public static DbRole findRole(String roleName) {
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getIsolatedEm();
            TypedQuery<DbRole> query = em.createQuery("SELECT r FROM DbRole AS r WHERE r.name = :roleName",
                DbRole.class);
            query.setParameter("roleName", roleName);
            List<DbRole> roles = query.getResultList();
            if (roles.isEmpty()) {
                return null;
            }
            return roles.get(0);
        }
        finally {
            closeIsolatedEntityManager(em);
        }
    }

    /**
     * use this method to delete an ACL user from the acl_user table and not
     * from the user repository
     * 
     * @param userId
     */
    public static void deleteUser(String userId) {
        // Looks up the user case-insensitively, then clears its role collection and removes it in
        // one transaction, so the user-role links go together with the user. A null id returns
        // silently, an unknown id is only logged, and any Throwable is logged rather than thrown.
        if (userId == null) {
            return;
        }
        EntityManager em = null;
        try {
            DbUser dbUser = loadDbUser(userId);
            if (dbUser == null) {
                log.error("User with id {} doesn't exist. Delete user call failed.", userId);
                return;
            }

            em = AclJpaUtil.getJpaUtil().getEm();
            em.getTransaction().begin();

            dbUser = em.find(DbUser.class, dbUser.getId());
            if (dbUser.getRoles() != null) {
                dbUser.getRoles().clear();
            }

            em.remove(dbUser);
            em.getTransaction().commit();
        }
        catch (Throwable e) {
            log.error("There was an error in deleting the user {}", userId, e);
        }
    }

    /**
     * Requires the super-user role to exist and throws a RuntimeException otherwise. Any existing
     * admin user is deleted and then re-created with Utils.hashPassword applied to the ADMIN
     * constant as its stored password and the super-user role as its only role. The newly stored
     * user is returned.
     */
    public static DbUser resetAdminUser() throws NoSuchAlgorithmException, UnsupportedEncodingException {

        DbRole adminRole = findAdminRole();
        if (adminRole == null) {
            throw new RuntimeException(ModuleACL.resources.get("autogen.acl.AclDbUtility.str.11")); //$NON-NLS-1$
        }
        DbUser adminUser = loadDbUser(AclDbUtility.ADMIN);
        if (adminUser != null) {
            deleteUser(AclDbUtility.ADMIN);
        }

        adminUser = addUserWithHashPassword(AclDbUtility.ADMIN, Utils.hashPassword(AclDbUtility.ADMIN),
            new DbRole[] {adminRole });

        return adminUser;
    }

    /**
     * Looks up the role named by ITKORole.SUPER_USER on an isolated manager and returns the first
     * match or null. It works like findRole, but with a fixed name.
     */
    private static DbRole findAdminRole() {
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getIsolatedEm();
            TypedQuery<DbRole> query = em.createQuery("SELECT r FROM DbRole AS r WHERE r.name = :name", DbRole.class);
            query.setParameter("name", ITKORole.SUPER_USER.getName());
            List<DbRole> roles = query.getResultList();
            if (roles.isEmpty()) {
                return null;
            }
            return roles.get(0);
        }
        finally {
            closeIsolatedEntityManager(em);
        }
    }

    /**
     * Unfiltered form; returns every resource group.
     */
    public static List<DbResourceGroup> getAllResourceGroups() {
        return getAllResourceGroups(null);
    }

    /**
     * whereClause is appended verbatim after "SELECT rg FROM DbResourceGroup rg", so it must be
     * JPQL that uses the alias rg, for example " WHERE rg.name IN ('A')" as built by
     * getResourcesByType. A null or empty clause loads all groups, and the result is empty rather
     * than null when nothing matches.
     */
    public static List<DbResourceGroup> getAllResourceGroups(String whereClause) {

        List<DbResourceGroup> dbResourceGroups = new ArrayList<DbResourceGroup>();
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            String strQuery = "SELECT rg FROM DbResourceGroup rg";
            if (whereClause != null && !whereClause.isEmpty()) {
                strQuery += " " + whereClause;
            }
            TypedQuery<DbResourceGroup> query = em.createQuery(strQuery, DbResourceGroup.class);
            dbResourceGroups = new ArrayList<DbResourceGroup>(query.getResultList());
            log.debug("Get all resourcegroups query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all resourcegroups query", e);
        }
        return dbResourceGroups;

    }

    /**
     * Loads every resource, nested ones included, as one flat list, which is empty when there are
     * none.
     */
    public static List<DbResource> getAllResources() {
        List<DbResource> dbResources = new ArrayList<DbResource>();
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbResource> query = em.createQuery("SELECT r FROM DbResource r", DbResource.class);
            dbResources = new ArrayList<DbResource>(query.getResultList());
            log.debug("Get all resources query executed successfully");
        }
        catch (NoResultException e) {
            log.debug("Error executing get all resources query", e);
        }

        return dbResources;

    }

    /**
     * Case-insensitive name match; null for a null name or no match. Several groups whose names
     * differ only in case raise NonUniqueResultException.
     */
    public static DbResourceGroup getResourceGroupByName(String name) {
        if (name == null) {
            return null;
        }
        DbResourceGroup rgroup = null;
        EntityManager em = null;
        try {
            em = AclJpaUtil.getJpaUtil().getEm();

            TypedQuery<DbResourceGroup> query = em.createQuery(
                "SELECT rg FROM DbResourceGroup rg WHERE LOWER(rg.name) = LOWER(:name)", DbResourceGroup.class);
            query.setParameter("name", name);
            rgroup = query.getSingleResult();
            log.debug("Resource Group \"{}\" exists in the DB", name);
        }
        catch (NoResultException e) {
            log.warn("Resource Group \"{}\" doesn't exist in the DB", name);
            return rgroup;
        }
        return rgroup;
    }

    /**
     * Applies LOWER to both the id column and the string argument, so the id is compared as text.
     * A null input or no match returns null.
     */
    public static DbResourceGroup getResourceGroupById(String id) {
        if (id == null) {
            return null;
        }
        EntityManager em = null;
        DbResourceGroup rGroup = null;
        try {

            em = AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbResourceGroup> query = em.createQuery(
                "SELECT rg FROM DbResourceGroup rg WHERE LOWER(rg.id) = LOWER(:id)", DbResourceGroup.class);
            query.setParameter("id", id);
            rGroup = query.getSingleResult();
            log.debug("Resource Group \"{}\" exists in the DB", id);
        }
        catch (NoResultException e) {
            log.warn("Resource Group \"{}\" doesn't exist in the DB", id);
            return rGroup;
        }
        return rGroup;
    }

    /**
     * get a resource by name, and lab ID, that is a resource
     * 
     * @param resourceName
     * @param labId
     * @return
     */
    public static DbResource getResourceByNameAndLabId(String resourceName, String labId) {
        // Passes no EntityManager, so the three-argument form picks and closes its own manager.
        return getResourceByNameAndLabId(null, resourceName, labId);
    }

    /**
     * get a resource by name, and lab ID, that is a resource
     * 
     * @param resourceName
     * @param labId
     * @return
     */
    public static DbResource getResourceByNameAndLabId(EntityManager emIn, String resourceName, String labId) {
        // A null labId drops the lab condition and matches by name alone, so a name used in
        // several labs raises NonUniqueResultException. Example: ("svc", null) queries by name
        // only, while ("svc", "L1") also binds :labId. When emIn is given it is used and left
        // open; otherwise an isolated manager is used and closed in finally.
        if (resourceName == null) {
            return null;
        }
        DbResource resource = null;
        EntityManager em = null;
        try {

            em = emIn != null ? emIn : AclJpaUtil.getJpaUtil().getIsolatedEm();
            String strQuery = "SELECT r FROM DbResource r WHERE r.name  = :name"
                + (labId != null ? " AND r.labId = :labId" : "");
            TypedQuery<DbResource> query = em.createQuery(strQuery, DbResource.class);
            query.setParameter("name", resourceName);
            if (labId != null) {
                query.setParameter("labId", labId);
            }

            resource = query.getSingleResult();
            log.debug("Resource \"{}{}\" exists in the DB", resourceName, (labId != null ? "@" + labId : ""));

        }
        catch (NoResultException e) {
            log.warn("Resource \"{}{}\" doesn't exist in the DB", resourceName, (labId != null ? "@" + labId : ""));
            return resource;
        }
        finally {
            // The check against getEm() keeps the getEm() manager open even when it is the one
            // this method used.
            if (emIn == null && em != AclJpaUtil.getJpaUtil().getEm()) {
                closeIsolatedEntityManager(em);
            }
        }
        return resource;
    }

    /**
     * Rolls back any transaction still active on the manager. It then closes the manager only when
     * it is not the one getEm() returns, which stays open for reuse. A null manager is ignored.
     */
    public static void closeIsolatedEntityManager(EntityManager em) {
        if (em != null) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            if (em != AclJpaUtil.getJpaUtil().getEm()) {
                em.close();
            }
        }
    }

    /**
     * Moves resource administration to just after user/role administration and keeps every other
     * activity in id order. The comparator treats resource administration as if its id sat just
     * above the user/role administration id. Example: ids 1 to 5, with user/role administration at
     * 2 and resource administration at 5, sort as 1, 2, 5, 3, 4. If no user/role administration
     * activity exists, the reference id stays 0 and resource administration sorts before every
     * activity with a positive id.
     */
    private static void sortActivities(List<DbActivity> activityList) {
        /**
         * order by id, but place resource administration right after user/role administration
         */
        int _id = 0;
        for (DbActivity dbAct : activityList) {
            if (dbAct.getName().equals(ITKOActivity.USER_ROLE_ADMINISTRATION.getName())) {
                _id = dbAct.getId();
            }
        }
        final int id = _id;

        Collections.sort(activityList, new Comparator<DbActivity>() {
            public int compare(DbActivity a1, DbActivity a2) {
                if (a1.getName().equals(ITKOActivity.RESOURCE_ADMINISTRATION.getName())
                    && !a2.getName().equals(ITKOActivity.RESOURCE_ADMINISTRATION.getName())) {
                    return id >= a2.getId() ? 1 : -1;
                }
                else if (a2.getName().equals(ITKOActivity.RESOURCE_ADMINISTRATION.getName())
                    && !a1.getName().equals(ITKOActivity.RESOURCE_ADMINISTRATION.getName())) {
                    return id >= a1.getId() ? -1 : 1;
                }
                else {
                    // The plain id difference gives ascending id order as long as the difference
                    // fits in an int.
                    return a1.getId() - a2.getId();
                }
            }
        });
    }

}
