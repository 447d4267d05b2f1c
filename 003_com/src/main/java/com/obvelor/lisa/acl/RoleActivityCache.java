/*
 * Builds an in-memory view of every role from the database, each holding its own copies of the
 * activities it grants plus its resource groups, with role-specific values applied. loadRoles
 * first reads all DbRole rows and copies each granted activity out of an ActivityCache. It then
 * loads the item, limit and custom-info maps and walks every role's activity tree depth first,
 * writing limits, list items and custom info into that role's copies. Every getInstance call
 * queries the database again and returns a fresh, fully loaded instance.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbActivity;
import com.obvelor.lisa.acl.model.DbActivityListItem;
import com.obvelor.lisa.acl.model.DbResourceGroup;
import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.acl.model.DbRoleActivityItem;
import com.obvelor.lisa.acl.model.DbRoleCustomActivityInfo;
import com.obvelor.lisa.acl.model.DbRoleNumericLimit;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.CustomActivityInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.utils.AclJpaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.eclipse.persistence.annotations.BatchFetchType;
import org.eclipse.persistence.config.QueryHints;

/**
 * Map of current Role Activities, caches in memory. This cache needs to call all other cache
 * since it's inheriting other caches components.
 */
public class RoleActivityCache {

    private static Logger log = Logger.getLogger(RoleActivityCache.class);

    /**
     * Keyed by role id, filled once during loading and only read afterwards by get and
     * getAllRoles; being a HashMap, it does not keep the ordinal order the query returns.
     */
    private Map<Integer, Role> roles = new HashMap<>();

    private RoleActivityCache() {
    }
    /**
     * Loads against a freshly built ActivityCache and ResourceGroupMap, so each call does the full
     * set of database reads.
     */
    public static RoleActivityCache getInstance(){
        RoleActivityCache map = new RoleActivityCache();
        map.loadRoles();
        return map;
    }

    /**
     * In case we already have current activities cache
     *
     * @param activityCache current activity cache
     * @return a new cache loaded with the given activities
     */
    public static RoleActivityCache getInstance(ActivityCache activityCache) {
        // The given activity cache supplies the activities; each role gets its own copy of them, so
        // role-specific values written below stay with that role.
        RoleActivityCache map = new RoleActivityCache();
        map.loadRoles(activityCache, ResourceGroupMap.getInstance());
        return map;
    }

    /**
     * Returns null for an id that no role row had.
     */
    public Role get(Integer roleId) {
        return roles.get(roleId);
    }

    /**
     * Returns a new set on each call, so callers can change it without touching the cache, though
     * the Role objects in it are the cached ones.
     */
    public Set<Role> getAllRoles(){
        Set<Role> allRoles = new HashSet<>(roles.values());
        return allRoles;
    }

    private void loadRoles() {
        loadRoles(ActivityCache.getInstance(), ResourceGroupMap.getInstance());
    }

    private void loadRoles(ActivityCache activityCache, ResourceGroupMap resourceGroupMap) {

        EntityManager em = null;
        try {

            em = AclJpaUtil.getJpaUtil().getEm();

            String select = "SELECT r FROM DbRole r ORDER BY r.ordinal DESC";
            TypedQuery<DbRole> query = em.createQuery(select, DbRole.class);
            // These hints make EclipseLink fetch the activities and resource groups of all
            // returned roles with IN queries, instead of one query per role, when the loop below
            // touches them.
            query.setHint(QueryHints.BATCH, "r.activities");
            query.setHint(QueryHints.BATCH, "r.resourceGroups");
            query.setHint(QueryHints.BATCH_TYPE, BatchFetchType.IN);
            List<DbRole> queryObjects = query.getResultList();

            for (DbRole dbRole : queryObjects) {
                Role role = new Role(dbRole.getId(), dbRole.getName(), dbRole.getDescription(), dbRole.getOrdinal());

                // add the activities
                if (dbRole.getActivities() != null && !dbRole.getActivities().isEmpty()) {

                    for (DbActivity dbAct : dbRole.getActivities()) {
                        // Activities missing from the activity cache are dropped without a log
                        // entry, unlike missing resource groups below.
                        Activity cachedActivity = activityCache.get(dbAct.getId());
                        if (cachedActivity != null) {
                            // The copy is made here, before any role-specific step runs, so the
                            // processing loop below only ever writes into this role's objects.
                            role.addActivity(copyForRole(cachedActivity));
                        }
                    }
                }

                // add the resource groups
                if (dbRole.getResourceGroups() != null && !dbRole.getResourceGroups().isEmpty()) {

                    for (DbResourceGroup dbGroup : dbRole.getResourceGroups()) {
                        ResourceGroup group = resourceGroupMap.get(dbGroup.getId());
                        if (group != null) {
                            // Resource groups are added as the shared objects from the map and are
                            // not copied; nothing in this class changes them.
                            role.addResourceGroup(group);
                        } else {
                            log.info("Unable to find resource group: " + dbGroup.getId());
                        }
                    }
                }

                this.roles.put(dbRole.getId(), role);
            }


            // These three maps are loaded only after all roles are built, and each reads its whole
            // table; a failed read there leaves that map empty or partial instead of throwing, so
            // the affected roles keep the activity defaults.
            RoleItemMap itemMap = RoleItemMap.getInstance();
            RoleLimitMap limitMap = RoleLimitMap.getInstance();
            RoleCustomInfoMap customInfoMap = RoleCustomInfoMap.getInstance();

            for (Role role : roles.values()) {

                if (role.getActivities() != null && !role.getActivities().isEmpty()) {

                    // Each top-level activity is processed before its children; the casts rely on
                    // the role holding only Activity instances, which copyForRole provides.
                    for (IActivity activity : role.getActivities()) {
                        processRoleNumericLimits(role, (Activity)activity, limitMap);
                        processRoleActivityListItems(role, (Activity)activity, itemMap);
                        processRoleCustomInfo(role, (Activity)activity, customInfoMap);
                        processChildActivities(role, activity, itemMap, limitMap, customInfoMap);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is logged and rethrown, so a partly filled or empty cache is never
            // returned.
            log.error("Exception in query", e);
            throw new IllegalStateException("Unable to load role activities", e);
        }
    }

    /**
     * Walks the child tree depth first, so each child gets its limits, items and custom info
     * before its own children are visited and activities at any depth are treated like top-level
     * ones; recursion stops at a child with a null or empty child list.
     */
    private void processChildActivities(Role role, IActivity activity, RoleItemMap itemMap, RoleLimitMap limitMap, RoleCustomInfoMap customInfoMap) {

        if (activity.getChildActivities() != null && !activity.getChildActivities().isEmpty()) {

            for (IActivity childActivity : activity.getChildActivities()) {
                processRoleNumericLimits(role, (Activity)childActivity, limitMap);
                processRoleActivityListItems(role, (Activity)childActivity, itemMap);
                processRoleCustomInfo(role, (Activity)childActivity, customInfoMap);
                processChildActivities(role, childActivity, itemMap, limitMap, customInfoMap);
            }
        }
    }

    /**
     * Replaces the CustomActivityInfo rather than editing it, because copyForRole shares that
     * object with the cached activity and with other roles' copies. The new object keeps the
     * description and password flag and takes the role's value unless that value is null.
     * Activities without custom info are skipped even when a role row exists.
     */
    private void processRoleCustomInfo(Role role, Activity activity, RoleCustomInfoMap customInfoMap) {

        if (activity.getCustomActivityInfo() != null) {
            DbRoleCustomActivityInfo dbRoleCustomInfo = getRoleCustomActivityInfo(role, activity, customInfoMap);
            if (dbRoleCustomInfo != null) {
                activity.setCustomActivityInfo(new CustomActivityInfo(activity.getCustomActivityInfo().getDescription(),
                    dbRoleCustomInfo != null && dbRoleCustomInfo.getValue() != null ? dbRoleCustomInfo.getValue() : activity.getCustomActivityInfo().getValue(),
                    activity.getCustomActivityInfo().isPassword()));
            }
        }
    }

    /**
     * Appends one list item per role row for this role and activity, looked up by item id; with no
     * rows the activity keeps only its default items. A row whose id has no DbActivityListItem
     * makes find return null, and the next call then throws, which fails the whole load through
     * the catch in loadRoles.
     */
    private void processRoleActivityListItems(Role role, Activity activity, RoleItemMap itemMap) {

        // make sure there is a value for custom list items
        Set<DbRoleActivityItem> dbRoleActivityItems = itemMap.get(role.getId(), activity.getId());
        if (dbRoleActivityItems != null && !dbRoleActivityItems.isEmpty()) {

            EntityManager em = AclJpaUtil.getJpaUtil().getEm();

            for (DbRoleActivityItem dbRoleItem : dbRoleActivityItems) {
                DbActivityListItem dbListItem = em.find(DbActivityListItem.class, dbRoleItem.getItemId());
                // Items are added to the role's own copy of the activity.
                activity.addActivityItem(new ActivityListItem(dbListItem.getName(), dbListItem.getDescription()));
            }
        }
    }

    /**
     * Overwrites each limit of the activity with the role's value where one exists; activities
     * without limits are skipped before any lookup. The cast relies on copyForRole having filled
     * the list with ActivityNumericLimit copies.
     */
    private void processRoleNumericLimits(Role role, Activity activity, RoleLimitMap limitMap) {

        if (activity.getNumericLimits() != null && !activity.getNumericLimits().isEmpty()) {

            List<DbRoleNumericLimit> dbRoleLimits = limitMap.get(role.getId(), activity.getId());
            for (IActivityNumericLimit iLimit : activity.getNumericLimits()) {

                ActivityNumericLimit limit = (ActivityNumericLimit)iLimit;
                // The limit object is the role's own copy, so it is changed in place.
                limit.setLimit(getActivityLimitForRole(dbRoleLimits, limit));
            }
        }
    }

    /**
     * Copies an activity, its limits, list items and child activities for one role, so values set
     * for that role do not reach other roles granting the same activity, nor the activity's defaults.
     */
    private static Activity copyForRole(Activity activity) {
        Activity copy = new Activity(activity.getId(), activity.getName(), activity.getDescription(), activity.getLicenseType());
        if (activity.getActivityItems() != null) {
            // List items are added as the same objects, not copied; nothing here changes an item
            // once it is built.
            for (ActivityListItem item : activity.getActivityItems()) {
                copy.addActivityItem(item);
            }
        }
        if (activity.getNumericLimits() != null) {
            for (IActivityNumericLimit iLimit : activity.getNumericLimits()) {
                ActivityNumericLimit limit = (ActivityNumericLimit)iLimit;
                // Limits are new objects because processRoleNumericLimits changes them in place.
                copy.addNumericLimit(new ActivityNumericLimit(limit.getId(), limit.getName(), limit.getLimit()));
            }
        }
        // Custom info is shared by reference; processRoleCustomInfo only replaces it on the copy
        // and never edits it.
        copy.setCustomActivityInfo(activity.getCustomActivityInfo());
        if (activity.getChildActivities() != null) {
            List<IActivity> children = new ArrayList<>();
            for (IActivity child : activity.getChildActivities()) {
                // Children are copied recursively, so the whole tree below the activity belongs to
                // this role.
                children.add(copyForRole((Activity)child));
            }
            copy.setChildActivities(children);
        }
        return copy;
    }

    /**
     * Returns null when either argument is null or when the role has no row for the activity;
     * processRoleCustomInfo treats null as keeping the default.
     */
    public DbRoleCustomActivityInfo getRoleCustomActivityInfo(Role role, Activity activity, RoleCustomInfoMap customInfoMap) {

        if (role!=null && activity!=null) {
            return customInfoMap.get(role.getId(), activity.getId());
        }
        return null;
    }

    /**
     * Returns the limit value of the first role row whose numeric id matches the limit's id, else
     * the limit's current value. Example: rows [(numericId 3, limit 10)] with a limit of id 3 and
     * value 5 give 10, while a limit of id 4 keeps 5. A null or empty list always yields the
     * current value.
     */
    public int getActivityLimitForRole(List<DbRoleNumericLimit> dbRoleLimits, ActivityNumericLimit limit) {

        if (dbRoleLimits != null && !dbRoleLimits.isEmpty()) {

            for (DbRoleNumericLimit dbRoleLimit : dbRoleLimits) {
                if (dbRoleLimit.getNumericId() == limit.getId().intValue()) {
                    return dbRoleLimit.getLimit();
                }
            }
        }

        return limit.getLimit();
    }
}
