/*
 * Maps one row of ACL_ROLE_NUMERIC_LIMITS, an integer limit tied to a role, an activity and a
 * numeric-limit id, as a JPA entity managed by EclipseLink. Each public getter and setter passes
 * straight to a matching _persistence_ accessor. That accessor first calls
 * _persistence_checkFetched, which loads the whole object through JpaHelper when a fetch group is
 * set and lacks the attribute. Setters read the old value first, which may trigger that load, then
 * report old and new values to the attached property-change listener, and only then store the new
 * value. The other members hold EclipseLink bookkeeping such as cache key, primary key, session
 * and fetch group, and cloning clears most of it.
 */
package com.obvelor.lisa.acl.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
@Table(
    name="ACL_ROLE_NUMERIC_LIMITS"
)
public class DbRoleNumericLimit
    implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking
{
    private static final long serialVersionUID = -101262198100175186L;

    @Id 
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="ID")
    public int getId()
    {
        return _persistence_getid();
    }

    public void setId(int id)
    {
        _persistence_setid(id);
    }

    @Column(name="ROLE_ID", nullable=false, length=50)
    public int getRoleId()
    {
        return _persistence_getroleId();
    }

    public void setRoleId(int roleId)
    {
        _persistence_setroleId(roleId);
    }

    @Column(name="ACTIVITY_ID", nullable=false, length=50)
    public int getActivityId()
    {
        return _persistence_getactivityId();
    }

    public void setActivityId(int activityId)
    {
        _persistence_setactivityId(activityId);
    }

    /**
     * Stored in NUMERIC_LIMIT; the mapping annotation is on getLimit below, not on this setter.
     */
    public void setLimit(int limit)
    {
        _persistence_setlimit(limit);
    }

    @Column(name="NUMERIC_LIMIT", nullable=false, length=50)
    public int getLimit()
    {
        return _persistence_getlimit();
    }

    public void setNumericId(int numericId)
    {
        _persistence_setnumericId(numericId);
    }

    @Column(name="NUMERIC_LIMIT_ID", nullable=false, length=50)
    public int getNumericId()
    {
        return _persistence_getnumericId();
    }

    public DbRoleNumericLimit()
    {
    }

    /**
     * Backing state for the five mapped properties. Code should reach it through the accessors so
     * the fetch check and change notification run.
     */
    private int id;
    private int roleId;
    private int activityId;
    private int numericId;
    private int limit;

	/**
	 * Declared transient, so these fields are skipped by Java serialization and are not mapped as
	 * persistent state.
	 */
	protected transient Vector _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient PropertyChangeListener _persistence_listener;
	protected transient FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	/**
	 * Called on a copy made by _persistence_shallow_clone. It drops the listener, fetch group,
	 * session, primary key and cache key so the copy shares no change tracking or cache identity
	 * with the source. _persistence_id and the refresh flag are kept as copied.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		this._persistence_cacheKey = null;
		return this;
	}
	/**
	 * Object.clone copies every field value, including the bookkeeping fields that
	 * _persistence_post_clone then clears. The catch only turns the checked exception into an
	 * error, since the class implements Cloneable.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}
	public void _persistence_setCacheKey(CacheKey cacheKey) {
		_persistence_cacheKey = cacheKey;
	}
	protected transient Object _persistence_id;
	public Object _persistence_getId() { return _persistence_id; }
	public void _persistence_setId(Object primaryKey) { _persistence_id = primaryKey; }

	public Vector _persistence_getPKVector() {
		return _persistence_primaryKey;
	}
	public void _persistence_setPKVector(Vector primaryKey) {
		_persistence_primaryKey = primaryKey;
	}
	public int _persistence_getnumericId() {
		_persistence_checkFetched("numericId");
		return numericId;
	}
	/**
	 * All five setters share this order: read the old value, which may load the object, then
	 * notify, then assign. Without the read, an unfetched field's default 0 would be reported as
	 * the old value.
	 */
	public void _persistence_setnumericId(int numericId) {
		_persistence_getnumericId();
		// Both values are boxed so they can travel in a PropertyChangeEvent. For example, changing
		// numericId from 3 to 7 reports old 3 and new 7 under the name "numericId".
		_persistence_propertyChange("numericId", new Integer(this.numericId), new Integer(numericId));
		this.numericId = numericId;
	}
	public int _persistence_getactivityId() {
		_persistence_checkFetched("activityId");
		return activityId;
	}
	public void _persistence_setactivityId(int activityId) {
		_persistence_getactivityId();
		_persistence_propertyChange("activityId", new Integer(this.activityId), new Integer(activityId));
		this.activityId = activityId;
	}
	public int _persistence_getlimit() {
		_persistence_checkFetched("limit");
		return limit;
	}
	public void _persistence_setlimit(int limit) {
		_persistence_getlimit();
		_persistence_propertyChange("limit", new Integer(this.limit), new Integer(limit));
		this.limit = limit;
	}
	public int _persistence_getid() {
		_persistence_checkFetched("id");
		return id;
	}
	public void _persistence_setid(int id) {
		_persistence_getid();
		_persistence_propertyChange("id", new Integer(this.id), new Integer(id));
		this.id = id;
	}
	public int _persistence_getroleId() {
		_persistence_checkFetched("roleId");
		return roleId;
	}
	public void _persistence_setroleId(int roleId) {
		_persistence_getroleId();
		_persistence_propertyChange("roleId", new Integer(this.roleId), new Integer(roleId));
		this.roleId = roleId;
	}
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}
	@Transient
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}
	/**
	 * Events are sent only while a listener is attached. With no listener the call does nothing
	 * and the setter just assigns.
	 */
	public void _persistence_propertyChange(String attributeName, Object oldValue, Object newValue) {
		if ((_persistence_listener != null) && (oldValue != newValue)) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, attributeName, oldValue, newValue));
		}
	}
	public Session _persistence_getSession() {
		return _persistence_session;
	}
	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}
	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}
	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}
	/**
	 * Left empty; resetting the fetch group has no effect on this entity.
	 */
	public void _persistence_resetFetchGroup() {
	}
	/**
	 * A null fetch group means the object was loaded in full, so every attribute counts as
	 * fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attributeName) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttribute(attributeName);
	}
	/**
	 * When the attribute is missing from the current fetch group, JpaHelper loads the rest of the
	 * object before the caller reads the field.
	 */
	public void _persistence_checkFetched(String attributeName) {
		if(! _persistence_isAttributeFetched(attributeName)){
			JpaHelper.loadUnfetchedObject(this);
		}
	}
}
