/*
 * Loads every resource row from the database into a map keyed by id, converting each row with
 * loadResource. loadResource recurses into the row's child rows to build a full Resource tree. A
 * child row is converted again under each parent and again for its own key, so one row can become
 * several separate objects. Each getInstance call reruns the query.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.model.DbResource;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.utils.AclJpaUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

public class ResourceMap {
	private static Logger log = Logger.getLogger(ResourceMap.class);

	private Map<Integer, Resource> resources = new HashMap<Integer, Resource>();

	private ResourceMap() {
	}

	public static ResourceMap getInstance() {
		ResourceMap map = new ResourceMap();
		map.loadResources();

		return map;
	}

	public int size() {
		return resources.size();
	}

	public boolean isEmpty() {
		return resources.isEmpty();
	}

	public Resource get(int id) {
		return resources.get(id);
	}

	private void loadResources() {
		EntityManager em = null;
		try {
			em = AclJpaUtil.getJpaUtil().getEm();
			em.clear();

			TypedQuery<DbResource> query = em.createQuery(
					"SELECT r FROM DbResource r",
					DbResource.class);
			List<DbResource> queryObjects = query.getResultList();

			for(DbResource dbRes : queryObjects) {
				resources.put(dbRes.getId(), loadResource(dbRes));
			}

		}  catch (Exception e) {
			log.error("Exception in query", e);
		}
	}

	private Resource loadResource(DbResource dbRes) {
		// The stored integer is used as an index into ResourceTypes.values(), so it must be a
		// valid ordinal. An out-of-range value throws, which loadResources catches and logs,
		// ending the load with only the entries put so far.
		Resource r = new Resource(dbRes.getFullName(), IResource.ResourceTypes.values()[dbRes.getType()]);
		r.setName(dbRes.getName());
		r.setDescription(dbRes.getDescription());
		r.setHost(dbRes.getHost());
		r.setLabFullName(dbRes.getLabFullName());
		r.setLabId(dbRes.getLabId());
		r.setLabName(dbRes.getLabName());
		r.setLabOwner(dbRes.getLabOwner());
		r.setPort(dbRes.getPort());
		r.setServiceName(dbRes.getServiceName());

		if(dbRes.getChildResources() != null && !dbRes.getChildResources().isEmpty()) {
			for(DbResource childRes : dbRes.getChildResources()) {
				// Children go through addChildResource, so sibling rows with equal full name and
				// type keep only the first.
				r.addChildResource(loadResource(childRes));
			}
		}

		return r;
	}


}
