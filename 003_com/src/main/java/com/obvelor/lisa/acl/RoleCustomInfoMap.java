/*
 * Reads every DbRoleCustomActivityInfo row once into a map keyed by role id and activity id, so
 * RoleActivityCache can look up a role's custom value for each activity without further queries.
 * Each getInstance call builds and loads a new instance, and afterwards get only reads the map.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbRoleCustomActivityInfo;
import com.obvelor.lisa.acl.utils.AclJpaUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * Map of all DbRoleCustomActivityInfo objects, caches in memory.
 */
public class RoleCustomInfoMap {

    private static Logger log = Logger.getLogger(RoleCustomInfoMap.class);

    /**
     * Holds one row per key; if two rows share a role and an activity, the later one in the query
     * result replaces the earlier.
     */
    private Map<ItemKey, DbRoleCustomActivityInfo> roleActivityItems = new HashMap<>();

    private RoleCustomInfoMap() {
    }
    public static RoleCustomInfoMap getInstance(){
        RoleCustomInfoMap map = new RoleCustomInfoMap();
        map.loadRoleActivityCustomInfo();
        return map;
    }

    /**
     * Returns null when the pair had no row or when loading failed.
     */
    public DbRoleCustomActivityInfo get(int roleId, int activityId){
        ItemKey key = new ItemKey(roleId, activityId);
        return roleActivityItems.get(key);
    }

    private void loadRoleActivityCustomInfo() {

        EntityManager em = null;
        try {

            em = AclJpaUtil.getJpaUtil().getEm();

            String select = "SELECT info FROM DbRoleCustomActivityInfo info";
            TypedQuery<DbRoleCustomActivityInfo> query = em.createQuery(select, DbRoleCustomActivityInfo.class);

            List<DbRoleCustomActivityInfo> queryObjects = query.getResultList();

            for(DbRoleCustomActivityInfo info : queryObjects) {
                ItemKey key = new ItemKey(info.getRoleId(), info.getActivityId());
                roleActivityItems.put(key, info);
            }

        } catch (Exception e) {
            // The error is logged and swallowed, so the instance is returned holding whatever rows
            // were put before the failure, possibly none.
            log.error("Exception in query", e);
        }
    }

    /**
     * Value key over the two ids; the -1 defaults are always overwritten by the constructor.
     */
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
            // The hash is 31 * roleId + activityId, so role 2 with activity 5 gives 67; pairs such
            // as (0, 67) share that hash, but equals still tells them apart.
            int result = roleId;
            result = 31 * result + activityId;
            return result;
        }
    }
}
