/*
 * JPA entity for the ACL_RESOURCE_GROUPS table that gives a group a unique name and links it
 * many-to-many to roles and to resources through two join tables, which this class owns. The add
 * and remove helpers change the in-memory lists, creating them on the first add. The
 * canPerformResource checks and the type filters only read the resources list. A static seeding
 * routine looks up each of five fixed sample names and persists any that are missing through a
 * separate entity manager with its own transaction.
 */
package com.obvelor.lisa.acl.model;

import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.app.helpers.ModuleUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;

import org.apache.log4j.Logger;

@Entity
@Table(name = "ACL_RESOURCE_GROUPS")
public class DbResourceGroup implements Serializable {
	
	/**
	 * Only createSampleGroups uses this, to get an entity manager separate from the caller's.
	 */
	private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);
	
	private static Logger log = Logger.getLogger(DbResourceGroup.class);
	
	private static final long serialVersionUID = -6661957293752340207L;
	
	private int id;
	private String name;
	private String description;
	private List<DbRole> roles;
	private List<DbResource> resources;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "GROUP_ID")
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	@Column(name = "GROUP_NAME", nullable = false, length = 100, unique = true)
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Column(name = "DESCRIPTION", nullable = true, length = 600)
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * This side owns ACL_RESOURCE_GROUPS_ROLES (DbRole maps it with mappedBy "roles"), so join
	 * rows follow this list; REMOVE is not cascaded, so deleting a group leaves its roles in
	 * place.
	 */
	@ManyToMany(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
	@JoinTable(name = "ACL_RESOURCE_GROUPS_ROLES", joinColumns = { @JoinColumn(name = "GROUP_ID") }, inverseJoinColumns = { @JoinColumn(name = "ROLE_ID") })
	public List<DbRole> getRoles() {
		return roles;
	}
	
	public void setRoles(List<DbRole> roles) {
		this.roles = roles;
	}
	
	/**
	 * A null role is ignored and duplicates are not checked.
	 */
	public void addRole(DbRole role) {
		if (roles == null)
			roles = new ArrayList<DbRole>();
		
		if (role != null)
			roles.add(role);
	}
	
	/**
	 * Tries equals first; if that finds nothing, for example for a role loaded in another context,
	 * removes the first role with the same name; returning right after removal stops the for-each,
	 * which would otherwise throw ConcurrentModificationException.
	 */
	public void removeRole(DbRole aRole) {
		if (roles != null) {
			if (roles.contains(aRole)) {
				roles.remove(aRole);
			} else {
				for (DbRole role : roles) {
					if (role.getName().equals(aRole.getName())) {
						roles.remove(role);
						return;
					}
				}
			}
		}
	}
	
	@ManyToMany(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
	@JoinTable(name = "ACL_RESOURCE_GROUPS_RESOURCES", joinColumns = { @JoinColumn(name = "GROUP_ID") }, inverseJoinColumns = { @JoinColumn(name = "RESOURCE_ID") })
	public List<DbResource> getResources() {
		return resources;
	}
	
	public void setResources(List<DbResource> resources) {
		this.resources = resources;
	}
	
	public void addResource(DbResource resource) {
		if (resources == null)
			resources = new ArrayList<DbResource>();
		
		if (resource != null)
			resources.add(resource);
	}
	
	/**
	 * Same pattern as removeRole, but the fallback matches on getId instead of the name.
	 */
	public void removeResource(DbResource aResource) {
		if (resources != null) {
			if (resources.contains(aResource)) {
				resources.remove(aResource);
			} else {
				for (DbResource resource : resources) {
					if (resource.getId() == aResource.getId()) {
						resources.remove(resource);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * True if a linked resource equals the argument or reports it as a sub-resource, so linking a
	 * parent also covers its children; expects getResources() to be non-null.
	 */
	public boolean canPerformResource(DbResource dbResource) {
		for (DbResource aResource : getResources()) {
			if (aResource.equals(dbResource) || aResource.hasSubResource(dbResource)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean canPerformResource(String resourceFullName) {
		for (DbResource aResource : getResources()) {
			if (aResource.equals(resourceFullName) || aResource.hasSubResource(resourceFullName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stored types are ints compared with enum ordinals, so a resource with type 0 matches the
	 * first constant, and reordering ResourceTypes would change which stored rows each getter
	 * returns.
	 */
	private List<DbResource> getResourcesByType(DbResource.ResourceTypes resType) {
		final List<DbResource> resources = new ArrayList<>();
		for(DbResource aResource : getResources()) {
			if(aResource.getType() == resType.ordinal()) {
				resources.add(aResource);
			}
		}
		return resources;
	}
	
	public List<DbResource> getVSEResources() {
		return getResourcesByType(DbResource.ResourceTypes.RESOURCE_TYPE_VSE);
	}
	
	public List<DbResource> getCoordinatorResources() {
		return getResourcesByType(DbResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR);
	}
	
	public List<DbResource> getSimulatorResources() {
		return getResourcesByType(DbResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR);
	}
	
	/**
	 * Each name is also used as the seeded group's description.
	 */
	private static final String[] sampleGroups = { "Super Group", "Guest", "VSE Group", "Coordinator Group", "Simulator Group" };
	
	/**
	 * The caller's entity manager is only queried; each missing group is committed in its own
	 * transaction on em1 before the next name is checked, so seeding does not depend on the
	 * caller's transaction.
	 */
	public static void createSampleGroups(EntityManager em) {
		DbResourceGroup resourceGroup = null;
		// make the sample resource groups that are not yet in the DB
		for (int i = 0; i < sampleGroups.length; i++) {
			log.info("Role's resource group will be set to the default value \"" + System.getProperty("lisa.acl.default.resourcegroup", "Guest") + "\"");
			Query query = em.createQuery("SELECT OBJECT(r) FROM DbResourceGroup r WHERE r.name = :rName");
			query.setParameter("rName", sampleGroups[i]);
			try {
				resourceGroup = (DbResourceGroup) query.getSingleResult();
				log.debug(sampleGroups[i] + " resource group already exists in the DB");
			} catch (NoResultException e) {
				log.debug("Default role not found in the DB. So, we'll also be adding the default role \"" + System.getProperty("lisa.acl.default.role", "Guest") + "\" to the DB");
				final EntityManager em1 = ACL_HELPER.getIsolatedEm();
				try {
					em1.getTransaction().begin();
					resourceGroup = new DbResourceGroup();
					resourceGroup.setName(sampleGroups[i]);
					resourceGroup.setDescription(sampleGroups[i]);
					em1.persist(resourceGroup);
					em1.getTransaction().commit();
					resourceGroup = em1.find(DbResourceGroup.class, resourceGroup.getId());
				} finally {
					// Rolls back only when commit did not complete; any exception from commit
					// still propagates after em1 is closed.
					if (em1.getTransaction().isActive())
						em1.getTransaction().rollback();
					em1.close();
				}
			}
		}
	}
	
}
