/*
 * Loads every activity row from the database into Activity objects keyed by id, in one query with
 * batch-fetch hints for limits, list items, parent and custom info. Each call to getInstance
 * builds and fills a fresh cache, and get then reads from the map without going back to the
 * database. Parent links in the rows become child lists on the parents, so callers walk the tree
 * downwards.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbActivity;
import com.obvelor.lisa.acl.model.DbActivityListItem;
import com.obvelor.lisa.acl.model.DbCustomActivityInfo;
import com.obvelor.lisa.acl.model.DbNumericLimit;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.CustomActivityInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOLicenseType;
import com.obvelor.lisa.acl.utils.AclJpaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.eclipse.persistence.annotations.BatchFetchType;

/**
 * Map of all of the activities. This method of loading will create references for the parents and children
 * in a flat list.
 *
 */
public class ActivityCache {
    private static Logger log = Logger.getLogger(ActivityCache.class);
    /**
     * Holds every loaded activity, including children, which also appear in their parent's child
     * list.
     */
    private Map<Integer, Activity> activities = new HashMap<>();

    /**
     * Private, so a cache can only be obtained fully loaded through getInstance.
     */
    private ActivityCache(){}

    public static ActivityCache getInstance()  {
        ActivityCache map = new ActivityCache();
        map.loadActivities();
        return map;
    }

    /**
     * Gets the activity with the given id
     *
     * @return the Activity or null if there is none with this id.
     */
    public Activity get(Integer activityId) {
        return activities.get(activityId);
    }

    /**
     * Does the actual loading of the activities. A flat list of activities will be populated with
     * children (getChildActivities)
     */
    @SuppressWarnings("unchecked")
    private void loadActivities() {

        EntityManager em = null;
        try {
            em =  AclJpaUtil.getJpaUtil().getEm();
            TypedQuery<DbActivity> query = em.createQuery("SELECT a FROM DbActivity a", DbActivity.class);
            // These EclipseLink hints load the related data for all results in batched IN queries
            // instead of one query per activity.
            query.setHint("eclipselink.batch", "a.numericLimits");
            query.setHint("eclipselink.batch", "a.activityItems");
            query.setHint("eclipselink.batch", "a.parentActivity");
            query.setHint("eclipselink.batch", "a.customInfo");
            query.setHint("eclipselink.batch.type", BatchFetchType.IN);
            List<DbActivity> queryObjects = query.getResultList();
            // Maps each parent id to its children and is filled during the first pass. A child may
            // come before its parent in the results, so linking waits until every activity exists.
            // Example: child 7 with parent 3, read before 3, is stored under key 3 and attached
            // once 3 is in the map.
            HashMap<Integer, List<IActivity>> tmpParentChild =  new HashMap<Integer, List<IActivity>>();
            for(DbActivity dbAct:queryObjects) {
                Activity activity = new Activity(dbAct.getId(), dbAct.getName(), dbAct.getDescription(),
                        ITKOLicenseType.fromString(dbAct.getLicenseType()));
                List<DbActivityListItem> dbListItems = dbAct.getActivityItems();
                for(DbActivityListItem dbListItem:dbListItems) {
                    activity.addActivityItem(new ActivityListItem(dbListItem.getName(),dbListItem.getDescription()));
                }

                List<DbNumericLimit> dbLimits = dbAct.getNumericLimits();
                for(DbNumericLimit dbLimit:dbLimits) {
                    // Limits from the database keep their row id, unlike limits parsed from XML.
                    activity.addNumericLimit(new ActivityNumericLimit(dbLimit.getId(),dbLimit.getName(),(Integer)dbLimit.getLimit()));
                }

                DbCustomActivityInfo dbCustomInfo = dbAct.getCustomInfo();
                if (dbCustomInfo != null) {
                    activity.setCustomActivityInfo(new CustomActivityInfo(
                            dbCustomInfo.getDescription(),
                            dbCustomInfo.getValue(),
                            dbCustomInfo.isPassword()));
                }

                activities.put(dbAct.getId(), activity);

                if (dbAct.getParentActivity() != null) {
                    int parentId = dbAct.getParentActivity().getId();

                    List<IActivity> children = tmpParentChild.get(parentId);
                    if (children == null) {
                        children = new ArrayList<IActivity>();
                        tmpParentChild.put(parentId, children);
                    }
                    children.add(activity);
                }

            }
            // The second pass attaches each grouped list to its parent. A child whose parent id is
            // not in the map stays a standalone entry, and activities with no children keep a null
            // child list.
            for (Map.Entry<Integer, Activity> actEntry : activities.entrySet()) {
                List<IActivity> children = tmpParentChild.get(actEntry.getKey());
                if (children != null && !children.isEmpty()) {
                    actEntry.getValue().setChildActivities(children);
                }
            }
        }
        catch (Exception e) {
            // Logged and rethrown unchecked, so getInstance throws rather than return a partly
            // filled cache.
            log.error("Exception in query",e);
            throw new IllegalStateException("Exception in query", e);
        }
    }

}
