/*
 * JPA entity for the HST_CRITERIA table, holding an id, a name, a creator and a time stamp stored
 * both as epoch milliseconds and as a TIMESTAMP column. The public getters and setters go through
 * _persistence_get_ and _persistence_set_ accessors. These first make sure the attribute is loaded
 * when a fetch group is set, and the setters then report the change to any registered
 * PropertyChangeListener. The class implements EclipseLink's entity, fetch-group and
 * change-tracking interfaces itself, keeping the session, cache key, primary key and listener in
 * transient fields that _persistence_post_clone clears.
 */
package com.obvelor.lisa.history;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Named criteria record stored in HST_CRITERIA.
 */
@Entity
@Table(name = "HST_CRITERIA")
public class Criteria implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

	@Id
	@Column(name="CRITERIA_ID")
  private Long id;
	@Column(name="CRITERIA_NAME")
  private String name;
	@Column(name="CREATED_BY")
  private String createdBy;
	@Column(name="TIME_STAMP")
  private long timeStamp ;
	/**
	 * Mirrors timeStamp as a Date. Only setTimeStamp writes both fields together.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="TIME_STAMP_TS")
	private Date timeStampTS;

  /**
   * The no-arg constructor starts timeStamp at -1, whereas the PersistenceObject constructor
   * leaves it at 0.
   */
  public Criteria() {
    timeStamp = -1L;
  }

  public Long getId() {
    return _persistence_get_id();
  }

  public void setId(Long id) {
    _persistence_set_id(id);
  }

  public String getName() {
    return _persistence_get_name();
  }

  public void setName(String name) {
    _persistence_set_name(name);
  }

  public String getCreatedBy() {
    return _persistence_get_createdBy();
  }

  public void setCreatedBy(String createdBy) {
    _persistence_set_createdBy(createdBy);
  }

  public long getTimeStamp() {
    return _persistence_get_timeStamp();
  }

	public Date getTimeStampTS() {
		return _persistence_get_timeStampTS();
	}

  /**
   * Example: setTimeStamp(0) stores 0 and a Date at the epoch start, and each of the two writes
   * fires its own change event.
   */
  public void setTimeStamp(long t) {
    _persistence_set_timeStamp(t);
    _persistence_set_timeStampTS(new Date(t));
  }

	/**
	 * Clearing the tracking state keeps a clone from sharing the original's listener, fetch group,
	 * session or cache entry.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		this._persistence_cacheKey = null;
		return this;
	}
  	static final long serialVersionUID = 7090724295640017378L;

	/**
	 * Used by _persistence_new. It sets no fields, so timeStamp stays 0 here rather than -1.
	 */
	public Criteria(PersistenceObject _persistence_obj) {}

	/**
	 * Relies on Object.clone, which Cloneable permits. Any throwable raised here is rethrown
	 * without being declared.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable _persistence_t) {
			throw _persistence_rethrow(_persistence_t);
		}
	}

	public Object _persistence_new(PersistenceObject _persistence_obj) {
		return new Criteria(_persistence_obj);
	}

	/**
	 * Field names are compared with ==, so a name matches only when it is the same String instance
	 * as the literal, as interned constants are. Any other name returns null.
	 */
	public Object _persistence_get(String _persistence_field) {
		if (_persistence_field == "timeStamp")
			return timeStamp;
		else if (_persistence_field == "createdBy")
			return createdBy;
		else if (_persistence_field == "name")
			return name;
		else if (_persistence_field == "id")
			return id;
		else if (_persistence_field == "timeStampTS")
			return timeStampTS;
		return null;
	}

	/**
	 * Matching works as in _persistence_get. For timeStamp the value must be a Long, which is
	 * unboxed, so a null value throws NullPointerException, and a wrong type throws
	 * ClassCastException.
	 */
	public void _persistence_set(String _persistence_field, Object _persistence_value) {
		if (_persistence_field == "timeStamp") {
			timeStamp = (Long)_persistence_value;
		} else if (_persistence_field == "createdBy") {
			createdBy = (String)_persistence_value;
		} else if (_persistence_field == "name") {
			name = (String)_persistence_value;
		} else if (_persistence_field == "id") {
			id = (Long)_persistence_value;
		} else if (_persistence_field == "timeStampTS") {
			timeStampTS = (Date)_persistence_value;
		}
	}

	public long _persistence_get_timeStamp() {
		_persistence_checkFetched("timeStamp");
		return timeStamp;
	}

	/**
	 * The old and new values are boxed into new Long objects, which are never the same reference.
	 * So while a listener is set, an event fires on every call, even when the value does not
	 * change.
	 */
	public void _persistence_set_timeStamp(long timeStamp) {
		_persistence_checkFetchedForSet("timeStamp");
		_persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(timeStamp));
		this.timeStamp = timeStamp;
	}

	public String _persistence_get_createdBy() {
		_persistence_checkFetched("createdBy");
		return createdBy;
	}

	public void _persistence_set_createdBy(String createdBy) {
		_persistence_checkFetchedForSet("createdBy");
		_persistence_propertyChange("createdBy", this.createdBy, createdBy);
		this.createdBy = createdBy;
	}

	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return name;
	}

	public void _persistence_set_name(String name) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	public Long _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Long id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public Date _persistence_get_timeStampTS() {
		_persistence_checkFetched("timeStampTS");
		return timeStampTS;
	}

	public void _persistence_set_timeStampTS(Date timeStampTS) {
		_persistence_checkFetchedForSet("timeStampTS");
		_persistence_propertyChange("timeStampTS", this.timeStampTS, timeStampTS);
		this.timeStampTS = timeStampTS;
	}

	protected transient PropertyChangeListener _persistence_listener;
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * The != test compares references. An event fires only when a listener is set and the old and
	 * new objects are not the same instance.
	 */
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}

	protected transient Session _persistence_session;
	public Session _persistence_getSession() {
		return _persistence_session;
	}

	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}

	protected transient boolean _persistence_shouldRefreshFetchGroup;
	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group means the whole object is loaded, so every attribute counts as fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (_persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute));
	}

	/**
	 * Loading of an unfetched attribute is left to EntityManagerImpl; the set variant below does
	 * the same before a write.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker)this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker)this, attribute);
		}
	}

	/**
	 * This key is separate from the id column: _persistence_getId and _persistence_setId read and
	 * write this field, not id.
	 */
	protected transient Object _persistence_primaryKey;
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		_persistence_primaryKey = id;
	}
	
	/**
	 * The unchecked cast to T lets a checked Throwable be thrown without declaring it. The method
	 * never returns normally; its return type only lets callers write throw in front of the call.
	 */
	private static <T extends Throwable> RuntimeException _persistence_rethrow(final Throwable t) throws T {
		throw (T) t;
	}
}
