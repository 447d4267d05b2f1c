/*
 * JPA entity for a role, with a unique name, a unique ordinal and an optional description. It
 * holds eagerly loaded many-to-many links to users and to activities. The user link is owned by
 * the DbUser side through its "roles" property, while the activity link is owned here through a
 * join table. Helper methods add and remove activities in memory and check whether the role covers
 * an activity name. A static, synchronized lookup finds or creates the default role named by the
 * system property lisa.acl.default.role, falling back to "Guest", and caches it across calls.
 */
package com.obvelor.lisa.acl.model;

import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.utils.AclJpaUtil;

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

/**
 * A role that groups users and the activities they may perform.
 */
@Entity
@Table(name = "ACL_ROLES")
public class DbRole implements Serializable {
	private static Logger log = Logger.getLogger("com.obvelor.lisa.acl.model.DbRole");

	/**
	 * Process-wide cache filled by the first successful getDefaultRole call. Later calls use only
	 * its id.
	 */
	private static DbRole defaultRole;

	private static final long serialVersionUID = -5503198552174916477L;

	private int id;

	private String name;

	private String description;

	private List<DbUser> users;

	private List<DbActivity> activities;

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

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This is the inverse side of the link, so the provider persists changes made here only when
	 * the matching DbUser's roles are updated as well.
	 */
	@ManyToMany(fetch = FetchType.EAGER, cascade = { CascadeType.ALL }, mappedBy = "roles")
	public List<DbUser> getUsers() {
		return users;
	}

	public void setUsers(List<DbUser> users) {
		this.users = users;
	}

	/**
	 * The list is created on first use, so the method works on a role that was never loaded or
	 * given a list.
	 */
	public void addUser(DbUser user) {
		if (users == null)
			users = new ArrayList<DbUser>();
		users.add(user);
	}
	
	public void addActivity(DbActivity activity) {
		if (activities == null)
			activities = new ArrayList<>();
		activities.add(activity);
	}

	/**
	 * Removal is tried first by equals. If no equal element exists, the first activity with the
	 * same getName is removed. Returning right after that remove stops the loop from iterating a
	 * list it has just changed. A null list leaves the role unchanged.
	 */
	public void removeActivity(DbActivity activity) {
		if (activities != null) {
			if(activities.contains(activity))
				activities.remove(activity);
			else {
				// fall back to matching by name
				for(DbActivity act : activities) {
					if(act.getName().equals(activity.getName())) {
						activities.remove(act);
						return;
					}
				}
			}
		}		
	}
	
	/**
	 * Owning side of the role-activity link, stored as ROLE_ID and ACTIVITY_ID pairs in
	 * ACL_ROLES_ACTIVITIES.
	 */
	@ManyToMany(fetch = FetchType.EAGER, cascade = { CascadeType.ALL })
	@JoinTable(name = "ACL_ROLES_ACTIVITIES", joinColumns = { @JoinColumn(name = "ROLE_ID") }, inverseJoinColumns = {
	@JoinColumn(name = "ACTIVITY_ID") })
	public List<DbActivity> getActivities() {
		return activities;
	}

	protected void setActivities(List<DbActivity> activities) {
		this.activities = activities;
	}

	/**
	 * Returns true if any activity matches the name directly or lists it as a sub-activity. It
	 * iterates getActivities() as is, so the list must already be set or loaded.
	 */
	public boolean canPerformActivity(String activityName) {
		
		for(DbActivity anActivity : getActivities()) {
			if(anActivity.getActivityName().equals(activityName) || anActivity.hasSubActivity(activityName)) {
				return true;
			}			
		}
		
		return false;
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot both create the role. Once the role is
	 * cached, em.find re-reads it by id, so the caller gets an instance from its own manager. On
	 * the first call, the cached instance itself is returned.
	 */
	public static synchronized DbRole getDefaultRole(EntityManager em) {
		if (defaultRole != null) {
			return em.find(DbRole.class, defaultRole.getId());
		} else {
			log.info("Users's role will be set to the default value \"" // $NON-NLS-1$
					+ System.getProperty("lisa.acl.default.role", "Guest") + "\""); // $NON-NLS-1$ // $NON-NLS-2$

			// ROLE_NAME is unique, so getSingleResult finds at most one row and throws
			// NoResultException when the role is missing.
			Query query = em.createQuery("SELECT OBJECT(r) FROM DbRole r WHERE r.name = :rName"); // $NON-NLS-1$
			query.setParameter("rName", System.getProperty("lisa.acl.default.role", "Guest")); // $NON-NLS-1$// $NON-NLS-2$
			try {
				defaultRole = (DbRole) query.getSingleResult();
				log.debug("Default role already exist in the DB"); // $NON-NLS-1$
			} catch (NoResultException e) {
				log.debug("Default role not found in the DB. So, we'll also be adding the default role \"" + // $NON-NLS-1$
						System.getProperty("lisa.acl.default.role", "Guest") // $NON-NLS-1$
						+ "\" to the DB"); // $NON-NLS-1$

				// The role is created in an isolated manager with its own transaction, so the
				// insert commits regardless of the caller's manager or transaction.
				EntityManager em1 = AclJpaUtil.getJpaUtil().getIsolatedEm();
				try {
					em1.getTransaction().begin();
					DbRole newRole = new DbRole();
					newRole.setName(System.getProperty("lisa.acl.default.role", "Guest")); // $NON-NLS-1$
					// ORDINALITY is unique and non-null, so the new role takes the next unique
					// ordinal.
					newRole.setOrdinal(AclDbUtility.getNextUniqueOrdinalValue());
					em1.persist(newRole);
					em1.getTransaction().commit();
					// This runs after the commit, so newRole.getId() holds the generated key.
					defaultRole = em1.find(DbRole.class, newRole.getId());
				} finally {
					// The transaction is still active only if persist or commit failed. It is
					// rolled back and the manager closed, the exception propagates, and
					// defaultRole stays null so the next call retries.
					if (em1.getTransaction().isActive())
						em1.getTransaction().rollback();
					em1.close();
				}
			}
			return defaultRole;
		}
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Column(name = "ORDINALITY", nullable = false, unique = true)
	public int getOrdinal() {
		return ordinal;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	@Column(name = "DESCRIPTION", nullable = true, length = 200)
	public String getDescription() {
		return description;
	}

	/**
	 * Only the name is included, which keeps the eagerly loaded user and activity lists out of the
	 * output.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("DbRole"); // $NON-NLS-1$
		sb.append("{name='").append(name).append('\''); // $NON-NLS-1$
		sb.append('}');
		return sb.toString();
	}
}
