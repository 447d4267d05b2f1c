/*
 * Loads every resource group from the database into a map keyed by group id, filling each group
 * with the Resource objects held by a ResourceMap built at the same time. Each getInstance call
 * builds a fresh ResourceMap and reruns both queries, so instances are independent snapshots that
 * share no objects.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbResource;
import com.obvelor.lisa.acl.model.DbResourceGroup;
import com.obvelor.lisa.acl.utils.AclJpaUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

public class ResourceGroupMap {
	private static Logger log = Logger.getLogger(ResourceGroupMap.class);

	private Map<Integer, ResourceGroup> resourceGroups = new HashMap<Integer, ResourceGroup>();
	private ResourceMap resourceMap;

	private ResourceGroupMap() {
		resourceMap = ResourceMap.getInstance();
	}

	public static ResourceGroupMap getInstance() {
		ResourceGroupMap map = new ResourceGroupMap();
		map.loadResourceGroups();

		return map;
	}

	public int size() {
		return resourceGroups.size();
	}

	public boolean isEmpty() {
		return resourceGroups.isEmpty();
	}

	public ResourceGroup get(int id) {
		return resourceGroups.get(id);
	}

	private void loadResourceGroups() {
		EntityManager em = null;
		try {
			em = AclJpaUtil.getJpaUtil().getEm();
			em.clear();

			TypedQuery<DbResourceGroup> query = em.createQuery(
					"SELECT g FROM DbResourceGroup g",
					DbResourceGroup.class);
			// EclipseLink batch-reading hint, so the resources of all groups are fetched in one
			// extra query instead of one query per group.
			query.setHint("eclipselink.batch", "g.resources");
			List<DbResourceGroup> queryObjects = query.getResultList();

			ResourceGroup group;
			for(DbResourceGroup dbGroup : queryObjects) {
				group = new ResourceGroup();
				group.setName(dbGroup.getName());
				group.setDescription(dbGroup.getDescription());

				// copy resources
				if(dbGroup.getResources() != null && !dbGroup.getResources().isEmpty()) {
					for(DbResource dbRes : dbGroup.getResources()) {
						// A resource id missing from the ResourceMap yields null, which is added
						// to the group as is.
						group.addResource(resourceMap.get(dbRes.getId()));
					}
				}

				resourceGroups.put(dbGroup.getId(), group);
			}

		}  catch (Exception e) {
			// Any failure is logged and swallowed, leaving the map with whatever groups were put
			// before it.
			log.error("Exception in query", e);
		}
	}

}
