/*
 * Maps one row of the HST_FILTER table to an object through JPA. Each row holds an id, name, host,
 * creator, active flag and a timestamp kept both as epoch milliseconds and as a Date. Every public
 * getter and setter goes through a matching _persistence_get_ or _persistence_set_ method. That
 * method first runs the fetch-group check and, on set, reports the old and new value to the
 * registered PropertyChangeListener before writing the field. The other members hold EclipseLink
 * state for the instance (session, cache key, primary key object, listener, fetch group) and
 * provide reflective access by attribute name and cloning hooks.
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
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * The EclipseLink interfaces let the library read and write attributes by name, attach a change
 * listener and a fetch group, and copy instances.
 */
@Entity
@Table(name = "HST_FILTER")
public class Filter implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

	/**
	 * Fixed stream identifier, so serialized instances stay readable as long as this value is
	 * unchanged.
	 */
	static final long serialVersionUID = -5187468728456756060L;
	
	/**
	 * No generation strategy is declared, so callers must set the id before the entity is
	 * persisted.
	 */
	@Id 
	@Column(name="FILTER_ID")
	private String id;

	@Column(name="FILTER_NAME")
    private String name;
		
	@Column(name="HOST")
    private String host;
   	
	@Column(name="CREATED_BY")
    private String createdBy;
	
	@Column(name="IS_ACTIVE")
    private boolean active;

	/**
	 * Epoch milliseconds; setTimeStamp keeps timeStampTS equal to new Date(timeStamp), so both
	 * columns describe the same instant.
	 */
	@Column(name="TIME_STAMP")
    private long timeStamp;

	@Column(name="TIME_STAMP_TS")
    @Temporal(TemporalType.TIMESTAMP)
    private Date timeStampTS;
		
	
    /**
     * JPA needs this no-argument constructor to build instances when it loads rows.
     */
    public Filter() {
	}
	
	/**
	 * Getters read through the fetch-group check, so a field left out of a partial fetch is
	 * handled before its value is returned.
	 */
	public String getId() {
		return _persistence_get_id();
	}

	/**
	 * Setters report the change to the listener before assigning, so the event's old value is the
	 * field as it was.
	 */
	public void setId(String id) {
		_persistence_set_id(id);
	}

	public String getName() {
		return _persistence_get_name();
	}
	
	public void setName(String name) {
		_persistence_set_name(name);
	}
	
	public String getHost() {
		return _persistence_get_host();
	}
	
	public void setHost(String host) {
		_persistence_set_host(host);
	}
	
	public String getCreatedBy() {
		return _persistence_get_createdBy();
	}
	
	public void setCreatedBy(String createdBy) {
		_persistence_set_createdBy(createdBy);
	}

	public boolean isActive() {
		return _persistence_get_active();
	}

	public void setActive(boolean active) {
		_persistence_set_active(active);
	}

	public long getTimeStamp() {
		return _persistence_get_timeStamp();
	}

	public Date getTimeStampTS() {
		return _persistence_get_timeStampTS();
	}

	/**
	 * Writes both timestamp forms: setTimeStamp(1000) stores 1000 in timeStamp and a Date one
	 * second after the epoch in timeStampTS. When a listener is set, it fires a change event for
	 * each field. No public setter writes timeStampTS on its own.
	 */
	public void setTimeStamp(long t) {
		_persistence_set_timeStamp(t);
		_persistence_set_timeStampTS(new Date(t));
	}
	/**
	 * Reflective read by attribute name for the library. It returns the raw field without the
	 * fetch-group check, boxes timeStamp as Long and active as Boolean, and returns null for any
	 * name it does not list.
	 */
	public Object _persistence_get(String attribute) {
		if (attribute == "timeStamp") {
			return Long.valueOf(this.timeStamp);
		} else if (attribute == "createdBy") {
			return this.createdBy;
		} else if (attribute == "name") {
			return this.name;
		} else if (attribute == "host") {
			return this.host;
		} else if (attribute == "active") {
			return this.active;
		} else if (attribute == "id") {
			return this.id;
		} else if (attribute == "timeStampTS") {
			return this.timeStampTS;
		} else {
			return null;
		}
	}

	/**
	 * Reflective write by attribute name that skips both the fetch-group check and change events.
	 * The value must match the field type: a null or non-Long for timeStamp, or a null or
	 * non-Boolean for active, fails at the cast or unboxing. Unknown names are ignored, and
	 * writing timeStamp here leaves timeStampTS unchanged.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "timeStamp") {
			this.timeStamp = ((Long)value).longValue();
		} else if (attribute == "createdBy") {
			this.createdBy = ((String)value);
		} else if (attribute == "name") {
			this.name = ((String)value);
		} else if (attribute == "host") {
			this.host = ((String)value);
		} else if (attribute == "active") {
			this.active = ((Boolean)value).booleanValue();
		} else if (attribute == "id") {
			this.id = ((String)value);
		} else if (attribute == "timeStampTS") {
			this.timeStampTS = ((Date)value);
		}
	}

	/**
	 * Primary key object that the library assigns through _persistence_setId. It is kept apart
	 * from the id field and is transient, so it is not serialized.
	 */
	protected transient Object _persistence_primaryKey;
	
	/**
	 * Run on a shallow copy so the copy starts without the original's listener, fetch group,
	 * session and primary key object; it returns the same instance it was called on.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Field-by-field copy through Object.clone, so object fields such as timeStampTS are shared
	 * with the original.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException cloneNotSupported) {
			// Object.clone throws this only for classes that do not implement Cloneable; it is
			// rethrown unchecked because this method declares no exception.
			throw sneakyThrow(cloneNotSupported);
		}
	}

	/**
	 * Cache entry the library associates with this instance; it is transient, so it is dropped on
	 * serialization.
	 */
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object primaryKey) {
		this._persistence_primaryKey = primaryKey;
	}

	/**
	 * Factory the library uses for a blank Filter; the constructor it calls ignores its argument.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new Filter(object);
	}

	/**
	 * Leaves every field at its Java default: null strings, false, 0.
	 */
	public Filter(PersistenceObject object) {
	}

	
	public long _persistence_get_timeStamp() {
		_persistence_checkFetched("timeStamp");
		return this.timeStamp;
	}

	public void _persistence_set_timeStamp(long timeStamp) {
		_persistence_checkFetchedForSet("timeStamp");
		// The primitives are boxed into new Long objects, which are always distinct references, so
		// the reference check in _persistence_propertyChange passes whenever a listener is set.
		_persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(timeStamp));
		this.timeStamp = timeStamp;
	}

	public String _persistence_get_createdBy() {
		_persistence_checkFetched("createdBy");
		return this.createdBy;
	}

	public void _persistence_set_createdBy(String parameterString) {
		_persistence_checkFetchedForSet("createdBy");
		_persistence_propertyChange("createdBy", this.createdBy, parameterString);
		this.createdBy = parameterString;
	}

	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return this.name;
	}

	public void _persistence_set_name(String parameterString) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, parameterString);
		this.name = parameterString;
	}

	public String _persistence_get_host() {
		_persistence_checkFetched("host");
		return this.host;
	}

	public void _persistence_set_host(String parameterString) {
		_persistence_checkFetchedForSet("host");
		_persistence_propertyChange("host", this.host, parameterString);
		this.host = parameterString;
	}
	
	public boolean _persistence_get_active() {
		_persistence_checkFetched("active");
		return this.active;
	}

	public void _persistence_set_active(boolean active) {
		_persistence_checkFetchedForSet("active");
		_persistence_propertyChange("active", new Boolean(this.active), new Boolean(active));
		this.active = active;
	}

	public String _persistence_get_id() {
		_persistence_checkFetched("id");
		return this.id;
	}

	public void _persistence_set_id(String parameterString) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, parameterString);
		this.id = parameterString;
	}


	public Date _persistence_get_timeStampTS() {
		_persistence_checkFetched("timeStampTS");
		return this.timeStampTS;
	}

	public void _persistence_set_timeStampTS(Date parameterDate) {
		_persistence_checkFetchedForSet("timeStampTS");
		_persistence_propertyChange("timeStampTS", this.timeStampTS, parameterDate);
		this.timeStampTS = parameterDate;
	}


	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}
	
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Receives one PropertyChangeEvent per setter call that passes the reference check; null means
	 * changes are not reported.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	
	/**
	 * Builds an event with this entity as its source only when a listener is set and the two
	 * values are not the same reference. Equal strings held in different objects still produce an
	 * event.
	 */
	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		if ((this._persistence_listener != null) && (oldValue != newValue)) {
			this._persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
		}
	}

	/**
	 * Session the instance belongs to, set and read by the library; transient.
	 */
	protected transient org.eclipse.persistence.sessions.Session _persistence_session;
	
	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
		return this._persistence_session;
	}
	
	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
		this._persistence_session = session;
	}

	/**
	 * Not mapped to a column and left out of XML binding; null means every attribute counts as
	 * fetched.
	 */
	@Transient
	@XmlTransient
	protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;

	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}
   
	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	public void _persistence_resetFetchGroup() {
	}

	
	/**
	 * Flag that the library sets and reads; nothing in this class acts on it.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		this._persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	
	/**
	 * True when no fetch group is set or the group lists the attribute. For example, with a group
	 * holding only id and name, asking for host returns false.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(attribute));
	}


	/**
	 * Before reading an attribute outside the fetch group, it passes this entity and the attribute
	 * name to EntityManagerImpl.processUnfetchedAttribute.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			org.eclipse.persistence.internal.jpa.EntityManagerImpl
					.processUnfetchedAttribute(this, attribute);
		}
	}
	
	/**
	 * Same check before a write, which uses processUnfetchedAttributeForSet instead.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			org.eclipse.persistence.internal.jpa.EntityManagerImpl
					.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	// Rethrows the given throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
