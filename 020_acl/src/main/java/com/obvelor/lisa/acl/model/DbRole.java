/*
 * JPA entity for the ACL_ROLES table, holding a unique name and a unique ordinal. It owns its link
 * to activities through ACL_ROLES_ACTIVITIES and is the inverse side, via mappedBy "roles", of its
 * links to users and resource groups. hasActivity and canPerformActivity scan the lazily loaded
 * activity list, so that list must be initialised. getDefaultRole finds or creates the role named
 * by the lisa.acl.default.role system property (default "Guest") and keeps it in a static field
 * shared by all callers.
 */
package com.obvelor.lisa.acl.model;

import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.app.helpers.ModuleUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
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
import javax.persistence.Table;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

@Entity
@Table(name = "ACL_ROLES")
@Cacheable(false)
public class DbRole implements Serializable {
	
	private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);
	
	private static Logger log = Logger.getLogger(DbRole.class);
	
	/**
	 * Set by the first successful getDefaultRole; later calls reuse only its id.
	 */
	private static DbRole defaultRole;
	
	private static final long serialVersionUID = -5503198552174916477L;
	
	private int id;
	private String name;
	private String description;
	private List<DbUser> users;
	private List<DbActivity> activities;
	private List<DbResourceGroup> resourceGroups;
	private int ordinal;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ROLE_ID")
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	@Column(name = "ROLE_NAME", nullable = false, length = 50, unique = true)
	public String getName() {
		return name;
	}
	
	public void setDescription(String desc) {
		description = desc;
	}
	
	@Column(name = "DESCRIPTION", length = 200)
	public String getDescription() {
		return description;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * DbUser owns this join, so addUser changes only this in-memory list, and the join rows come
	 * from the user's roles list.
	 */
	@ManyToMany(fetch = FetchType.LAZY, cascade = { CascadeType.MERGE, CascadeType.PERSIST, CascadeType.REFRESH }, mappedBy = "roles")
	public List<DbUser> getUsers() {
		return users;
	}
	
	public void setUsers(List<DbUser> users) {
		this.users = users;
	}
	
	/**
	 * Unlike DbResourceGroup.addRole, a null user is added as is.
	 */
	public void addUser(DbUser user) {
		if (users == null) {
			users = new ArrayList<DbUser>();
		}
		
		users.add(user);
	}
	
	public void addActivity(DbActivity activity) {
		if (activities == null)
			activities = new ArrayList<DbActivity>();
		
		activities.add(activity);
	}
	
	/**
	 * Falls back to the first activity with the same name when equals finds no match, returning at
	 * once so that iteration never continues after a removal.
	 */
	public void removeActivity(DbActivity activity) {
		if (activities != null) {
			if (activities.contains(activity)) {
				activities.remove(activity);
			} else {
				for (DbActivity act : activities) {
					if (act.getName().equals(activity.getName())) {
						activities.remove(act);
						return;
					}
				}
			}
		}
	}
	
	protected void setActivities(List<DbActivity> activities) {
		this.activities = activities;
	}
	
	@ManyToMany(fetch = FetchType.LAZY, cascade = { CascadeType.MERGE, CascadeType.PERSIST, CascadeType.REFRESH })
	@JoinTable(name = "ACL_ROLES_ACTIVITIES", joinColumns = { @JoinColumn(name = "ROLE_ID") }, inverseJoinColumns = { @JoinColumn(name = "ACTIVITY_ID") })
	public List<DbActivity> getActivities() {
		return activities;
	}
	
	/**
	 * Exact, case-sensitive comparison of activity names that ignores sub-activities.
	 */
	public boolean hasActivity(DbActivity dbActivity) {
		for (DbActivity anActivity : getActivities()) {
			if (anActivity.getActivityName().equals(dbActivity.getActivityName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Case-insensitive and also accepts sub-activities: an assigned activity "Deploy" grants
	 * "deploy", and so does any assigned activity whose hasSubActivity reports it.
	 */
	public boolean canPerformActivity(String activityName) {
		boolean canPerform = false;
		for (DbActivity anActivity : getActivities()) {
			if (anActivity.getActivityName().equalsIgnoreCase(activityName) || anActivity.hasSubActivity(activityName)) {
				canPerform = true;
				break;
			}
		}
		return canPerform;
	}
	
	/**
	 * Synchronized so that two threads cannot both find the cache empty and each create the role.
	 */
	public static synchronized DbRole getDefaultRole(EntityManager em) {
		if (defaultRole != null) {
			// Reloading by id returns an instance managed by the caller's entity manager rather
			// than the cached one.
			return em.find(DbRole.class, defaultRole.getId());
		}
		
		log.info("Users's role will be set to the default value \"" + System.getProperty("lisa.acl.default.role", "Guest") + "\"");
		TypedQuery<DbRole> query = null;
		try {
			// case-insensitive match on the role name
			query = em.createQuery("SELECT r FROM DbRole r WHERE LOWER(r.name) = LOWER(:rName)", DbRole.class);
			query.setParameter("rName", System.getProperty("lisa.acl.default.role", "Guest"));
			defaultRole = query.getSingleResult();
			log.debug("Default role already exist in the DB");
		} catch (NoResultException e) {
			log.debug("Default role not found in the DB. So, we'll also be adding the default role \"" + System.getProperty("lisa.acl.default.role", "Guest") + "\" to the DB");
			final EntityManager em1 = ACL_HELPER.getIsolatedEm();
			try {
				em1.getTransaction().begin();
				DbRole newRole = new DbRole();
				newRole.setName(System.getProperty("lisa.acl.default.role", "Guest"));
				// ORDINALITY is non-null and unique, so the new role takes the helper's next
				// unique ordinal.
				newRole.setOrdinal(ACL_HELPER.getNextUniqueOrdinalValue());
				em1.persist(newRole);
				em1.getTransaction().commit();
				// Reloads after commit, when the generated id is set.
				defaultRole = em1.find(DbRole.class, newRole.getId());
			} finally {
				// If commit failed, the exception propagates after this rollback and defaultRole
				// stays null, so the next call tries again.
				if (em1.getTransaction().isActive()) {
					em1.getTransaction().rollback();
				}
				em1.close();
			}
		}
		
		return defaultRole;
	}
	
	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}
	
	@Column(name = "ORDINALITY", nullable = false, unique = true)
	public int getOrdinal() {
		return ordinal;
	}
	
	@Override
	public String toString() {
		return "DbRole {name=\'" + name + "\'}";
	}
	
	/**
	 * Inverse side of DbResourceGroup.getRoles; join rows change only when the group's roles list
	 * changes.
	 */
	@ManyToMany(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH }, mappedBy = "roles")
	public List<DbResourceGroup> getResourceGroups() {
		return resourceGroups;
	}
	
	public void setResourceGroups(List<DbResourceGroup> resourceGroups) {
		this.resourceGroups = resourceGroups;
	}
	
	public void addResourceGroup(DbResourceGroup resourceGroup) {
		if (resourceGroups == null)
			resourceGroups = new ArrayList<DbResourceGroup>();
		resourceGroups.add(resourceGroup);
	}
	
	/**
	 * Falls back to matching by group name when equals finds nothing.
	 */
	public void removeResourceGroup(DbResourceGroup resourceGroup) {
		if (resourceGroups != null) {
			if (resourceGroups.contains(resourceGroup)) {
				resourceGroups.remove(resourceGroup);
			} else {
				for (DbResourceGroup rp : resourceGroups) {
					if (rp.getName().equals(resourceGroup.getName())) {
						resourceGroups.remove(rp);
						return;
					}
				}
			}
		}
	}
}
