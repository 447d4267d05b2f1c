/*
 * Loads all custom activity info rows in one query, fetching each row's activity with it, and
 * indexes them by that activity's id; each getInstance call runs a fresh load.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbCustomActivityInfo;
import com.obvelor.lisa.acl.utils.AclJpaUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Map of the custom activity info of all activities, keyed by activity id.
 *
 */
public class ActivityCustomInfoMap {
    private static Logger log = Logger.getLogger(ActivityCustomInfoMap.class);
    private Map<Integer, DbCustomActivityInfo> activityInfo = new HashMap<>();

    private ActivityCustomInfoMap(){}

    public static ActivityCustomInfoMap getInstance()  {
        ActivityCustomInfoMap map = new ActivityCustomInfoMap();
        map.loadActivityCustomInfo();
        return map;
    }

    /**
     * Gets the custom info of the given activity
     *
     * @return DbCustomActivityInfo or null if the activity has none.
     */
    public DbCustomActivityInfo get(int activityId) {
        // The int is boxed for the lookup, and an id with no row gives null.
        return activityInfo.get(activityId);
    }

    @SuppressWarnings("unchecked")
    private void loadActivityCustomInfo() {

        EntityManager em = null;
        try {
            em =  AclJpaUtil.getJpaUtil().getEm();
            Query query = em.createQuery("SELECT info FROM DbCustomActivityInfo info");
            // Join-fetching the activity saves a separate lookup per row when its id is read
            // below.
            query.setHint("eclipselink.join-fetch", "info.activity");
            List<DbCustomActivityInfo>  queryObjects = query.getResultList();
            for (DbCustomActivityInfo info : queryObjects) {
                // If two rows share an activity, the later one in the result replaces the earlier.
                activityInfo.put(info.getActivity().getId(), info);
            }
        }
        catch (Exception e) {
            log.error("Exception in query",e);
            // Wrapped unchecked so getInstance throws instead of returning an incomplete map.
            throw new IllegalStateException("Could not load custom activity info", e);
        }

    }

}
