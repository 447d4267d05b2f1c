/*
 * Maps a named integer limit in ACL_NUMERIC_LIMITS as an EclipseLink JPA entity, linked
 * many-to-many with DbActivity objects. Public getters and setters delegate to _persistence_
 * accessors. Each getter first runs the fetch-group check that may load the rest of the object,
 * and each setter calls its getter before writing the field. This class keeps no change listener,
 * so its setters raise no property-change events. The transient fields hold the provider's
 * session, cache key, primary key and fetch group for a managed instance.
 */
package com.obvelor.lisa.acl.model;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroupTracker;

@Entity
@Table(name = "ACL_NUMERIC_LIMITS")
public class DbNumericLimit  implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, FetchGroupTracker,
		PersistenceWeavedFetchGroups {

	private static final long serialVersionUID = -101262198100175186L;

	public DbNumericLimit() { }
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "NUMERIC_LIMIT_ID")
	public int getId() {
		return _persistence_getid();
	}
	/**
	 * Public here, unlike DbAuditLog, so application code may assign the id even though it is also
	 * mapped as generated.
	 */
	public void setId(int id) {
		_persistence_setid(id);
	}
	
	/**
	 * Names are unique, required and at most 50 characters, so two limits cannot share a name.
	 */
	@Column(name = "NAME", unique = true, length = 50, nullable = false)
	public String getName() {
		return _persistence_getname();
	}
	public void setName(String name) {
		_persistence_setname(name);
	}
	
	public void setLimit(int limit) {
		_persistence_setlimit(limit);
	}
	/**
	 * Annotations are on getters, so the provider uses this getter and setLimit for property
	 * access.
	 */
	@Column(name = "NUMERIC_LIMIT", length = 50)
	public int getLimit() {
		return _persistence_getlimit();
	}
	
	
	/**
	 * This is the inverse side: mappedBy="numericLimits" means DbActivity's numericLimits list
	 * owns the join. Changing this list alone does not change stored links. The cascade set leaves
	 * out REMOVE, so removing a limit does not remove its activities, and the list is loaded
	 * eagerly with the limit.
	 */
	@ManyToMany(fetch=FetchType.EAGER, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH}, mappedBy="numericLimits")
	public List<DbActivity> getActivities() {
		return _persistence_getactivities();
	}
	/**
	 * Protected, so outside code reaches the list only through getActivities.
	 */
	protected void setActivities(List<DbActivity> activities) {
		_persistence_setactivities(activities);
	}

	/**
	 * Clears the tracking state the shallow copy shares with its original. There is no listener to
	 * clear because this class has none.
	 */
	public Object _persistence_post_clone() {
		this._persistence_setFetchGroup(null);
		this._persistence_setSession(null);
		this._persistence_setPKVector(null);
		this._persistence_setCacheKey(null);
		return this;
	}

	/**
	 * The class implements Cloneable, so super.clone does not throw here. The catch exists only
	 * because the exception is checked.
	 */
	public Object _persistence_shallow_clone() {
		Object object = null;
		try {
			object = super.clone();
		} catch (CloneNotSupportedException exception) {
			throw sneakyThrow(exception);
		}
		return object;
	}

	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(
			org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	protected transient java.util.Vector _persistence_primaryKey;

	/**
	 * Primary key object assigned by the provider, kept apart from the mapped int id.
	 */
	protected transient Object _persistence_id;
	public Object _persistence_getId() { return _persistence_id; }
	public void _persistence_setId(Object primaryKey) { _persistence_id = primaryKey; }

	public java.util.Vector _persistence_getPKVector() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setPKVector(java.util.Vector pkVector) {
		this._persistence_primaryKey = pkVector;
	}

	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;

	public int _persistence_getlimit() {
		this._persistence_checkFetched("limit");
		return limit;
	}

	/**
	 * Reading through the getter first forces any unfetched state to load before the new value is
	 * written.
	 */
	public void _persistence_setlimit(int limit) {
		this._persistence_getlimit();

		this.limit = limit;
	}
	
	private int id;

	public int _persistence_getid() {
		this._persistence_checkFetched("id");
		return this.id;
	}

	public void _persistence_setid(int id) {
		this._persistence_getid();
		this.id = id;
	}

	private String name;

	public String _persistence_getname() {
		this._persistence_checkFetched("name");
		return this.name;
	}

	public void _persistence_setname(String name) {
		this._persistence_getname();
		
		this.name = name;
	}
	
	private List<DbActivity> activities;

	/**
	 * A raw List is used in these accessors, while the public getter returns List<DbActivity>.
	 */
	public List _persistence_getactivities() {
		this._persistence_checkFetched("activities");
		return activities;
	}

	public void _persistence_setactivities(List activities) {
		this._persistence_getactivities();
		
		this.activities = activities;
	}
	
	private int limit;

	transient protected org.eclipse.persistence.sessions.Session _persistence_session;

	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
		return this._persistence_session;
	}

	public void _persistence_setSession(
			org.eclipse.persistence.sessions.Session session) {
		this._persistence_session = session;
	}

	/**
	 * INTERNAL:
	 */
	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	transient protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;

	public void _persistence_setFetchGroup(
			org.eclipse.persistence.queries.FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	/**
	 * INTERNAL:
	 */
	transient protected boolean _persistence_shouldRefreshFetchGroup;

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(
			boolean shouldRefreshFetchGroup) {
		_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	/**
	 * INTERNAL:
	 */
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * INTERNAL:
	 */
	public boolean _persistence_isAttributeFetched(String attributeName) {
		// Example: a fetch group containing only "id" and "name" makes "limit" count as unfetched.
		// A null group counts everything as fetched.
		return (this._persistence_fetchGroup == null)
				|| this._persistence_fetchGroup.containsAttribute(attributeName);
	}

	/**
	 * INTERNAL:
	 */
	public void _persistence_checkFetched(String attributeName) {
		// A miss makes JpaHelper load the object's unfetched attributes before the caller reads
		// the field.
		if (!this._persistence_isAttributeFetched(attributeName)) {
			org.eclipse.persistence.jpa.JpaHelper
					.loadUnfetchedObject(this);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Always throws, so callers can write "throw sneakyThrow(e)" and the compiler treats that
		// branch as finished.
		throw (T) thrown;
	}
}
