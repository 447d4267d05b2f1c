/*
 * Groups every DbRoleActivityItem row in memory by role id and activity id, so RoleActivityCache
 * can find the list items chosen for a role's activity without querying each pair. Each
 * getInstance call builds and loads a new instance, and get, size and isEmpty only read the map
 * afterwards.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbRoleActivityItem;
import com.obvelor.lisa.acl.utils.AclJpaUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * Map of all DbRoleActivityItem objects, caches in memory.
 */
public class RoleItemMap {

    private static Logger log = Logger.getLogger(RoleItemMap.class);

    /**
     * Each pair maps to a set of rows; a set exists only for a pair with at least one row, so no
     * value here is empty.
     */
    private Map<ItemKey, Set<DbRoleActivityItem>> roleActivityItems = new HashMap<>();

    private RoleItemMap() {
    }
    
    public static RoleItemMap getInstance(){
        RoleItemMap map = new RoleItemMap();
        map.loadRoleActivityItems();
        return map;
    }

    /**
     * Counts distinct role and activity pairs, not rows.
     */
    public int size() {
        return roleActivityItems.size();
    }

    public boolean isEmpty() {
        return roleActivityItems.isEmpty();
    }

    public Set<DbRoleActivityItem> get(int roleId, int activityId){
        ItemKey key = new ItemKey(roleId, activityId);
        // Returns null when the pair has no rows or loading failed; callers check for both null
        // and empty.
        return roleActivityItems.get(key);
    }

    private void loadRoleActivityItems() {

        EntityManager em = null;
        try {

            em = AclJpaUtil.getJpaUtil().getEm();

            String select = "SELECT item FROM DbRoleActivityItem item";
            TypedQuery<DbRoleActivityItem> query = em.createQuery(select, DbRoleActivityItem.class);

            List<DbRoleActivityItem> queryObjects = query.getResultList();

            for(DbRoleActivityItem item : queryObjects) {
                ItemKey key = new ItemKey(item.getRoleId(), item.getActivityId());
                // The set is created on the first row for a pair and reused for later rows; being
                // a HashSet, it keeps no query order.
                Set<DbRoleActivityItem> mapItems = roleActivityItems.get(key);
                if (mapItems == null) {
                    mapItems = new HashSet<>();
                    roleActivityItems.put(key, mapItems);
                }
                mapItems.add(item);
            }

        } catch (Exception e) {
            // The error is logged and swallowed, so the map may be empty or hold only the rows
            // read before the failure.
            log.error("Exception in query", e);
        }
    }

    private class ItemKey{

        int  roleId     = -1;
        int  activityId = -1;

        ItemKey(int roleId, int activityId){
            this.roleId = roleId;
            this.activityId = activityId;
        }

        @Override
        public boolean equals(Object o){
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ItemKey itemKey = (ItemKey)o;
            if (roleId != itemKey.roleId) return false;
            if (activityId != itemKey.activityId) return false;
            return true;
        }

        @Override
        public int hashCode(){
            // Uses the same scheme as the other maps' keys: 31 * roleId + activityId, with equals
            // settling any collision.
            int result = roleId;
            result = 31 * result + activityId;
            return result;
        }
    }
}
