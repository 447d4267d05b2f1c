/*
 * Groups every DbRoleNumericLimit row in memory by role id and activity id, so RoleActivityCache
 * can override an activity's numeric limits for a role without querying each pair. Each
 * getInstance call builds and loads a new instance, and get only reads the map afterwards.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbRoleNumericLimit;
import com.obvelor.lisa.acl.utils.AclJpaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * Map of all the DbRoleNumericLimits, caches in memory.
 */
public class RoleLimitMap {

    private static Logger log = Logger.getLogger(RoleLimitMap.class);

    /**
     * The lists keep the query result order; getActivityLimitForRole uses the first row that
     * matches a numeric id, so with two rows for the same limit the earlier one wins.
     */
    private Map<ItemKey, List<DbRoleNumericLimit>> roleActivityLimits = new HashMap<>();

    private RoleLimitMap() {
    }

    public static RoleLimitMap getInstance() {
        RoleLimitMap map = new RoleLimitMap();
        map.loadRoleActivityLimits();
        return map;
    }

    public List<DbRoleNumericLimit> get(int roleId, int activityId) {
        ItemKey key = new ItemKey(roleId, activityId);
        // Returns null when no row names this pair or loading failed; getActivityLimitForRole then
        // keeps the default limit.
        return roleActivityLimits.get(key);
    }

    private void loadRoleActivityLimits() {

        EntityManager em = null;
        try {

            em = AclJpaUtil.getJpaUtil().getEm();

            String select = "SELECT limit FROM DbRoleNumericLimit limit";
            TypedQuery<DbRoleNumericLimit> query = em.createQuery(select, DbRoleNumericLimit.class);

            List<DbRoleNumericLimit> queryObjects = query.getResultList();

            for (DbRoleNumericLimit limit : queryObjects) {
                ItemKey key = new ItemKey(limit.getRoleId(), limit.getActivityId());
                // The list is created on the first row for a pair and appended to for later rows,
                // so no stored list is empty.
                List<DbRoleNumericLimit> mapLimits = roleActivityLimits.get(key);
                if (mapLimits == null) {
                    mapLimits = new ArrayList<>();
                    roleActivityLimits.put(key, mapLimits);
                }
                mapLimits.add(limit);
            }

        } catch (Exception e) {
            // The error is logged and swallowed, so the instance is returned with whatever rows
            // were grouped before the failure.
            log.error("Exception in query", e);
        }
    }

    private class ItemKey {
        int roleId = -1;
        int activityId = -1;

        ItemKey(int roleId, int activityId) {
            this.roleId = roleId;
            this.activityId = activityId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ItemKey itemKey = (ItemKey)o;
            if (roleId != itemKey.roleId) return false;
            if (activityId != itemKey.activityId) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // The hash is 31 * roleId + activityId, so role 1 with activity 4 gives 35; equals
            // separates pairs that collide.
            int result = roleId;
            result = 31 * result + activityId;
            return result;
        }
    }
}
