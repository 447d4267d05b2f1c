/*
 * Maps one row of ACL_AUDIT_LOG as an EclipseLink JPA entity. Each row records which user, with an
 * optional role, attempted which activity, on what target, whether it was allowed, and when. Every
 * public getter and setter delegates to a _persistence_ accessor pair. The getter first runs the
 * fetch-group check, and the setter reads the current value, reports the change to a registered
 * listener, then stores the new value. The transient _persistence_ fields hold the session, cache
 * key, primary key and fetch group that the provider attaches to a managed instance, and
 * post-clone clears most of them on a copy.
 */
package com.obvelor.lisa.acl.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * The JPA annotations sit on the getters, so the provider uses property access and reads and
 * writes state through these getters and setters, not the fields directly.
 */
@Entity
@Table(name = "ACL_AUDIT_LOG")
public class DbAuditLog implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, FetchGroupTracker,
		PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {
	
	private static final long serialVersionUID = 6468231556617519277L;
	private int id;
	/**
	 * Stored with date and time precision because the getter is marked TemporalType.TIMESTAMP.
	 */
	private Calendar timestamp;
	private String userUniqueId;
	private String roleName; // this can be null
	private String activityName;
	private Boolean allowed;
	
	/**
	 * Limited to actedOnFieldLength characters by its column mapping.
	 */
	private String actedOn; 
	
	private String otherDetails;
	
	/**
	 * These public constants are the declared column lengths of ACTED_ON and OTHER_DETAILS, so
	 * other code can read the same limits the mapping uses.
	 */
	public static final int actedOnFieldLength = 200;
	public static final int otherDetailsFieldLength = 300;
	
	public DbAuditLog() { }

	
	@Id
    @GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name = "LOG_ID")
	public int getId() {
		return _persistence_getid();
	}
	/**
	 * Protected because the id is produced by the AUTO generation strategy rather than by
	 * application code.
	 */
	protected void setId(int id) {
		_persistence_setid(id);
	}
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "TIMESTAMP")
	public Calendar getTimestamp() {
		return _persistence_gettimestamp();
	}
	public void setTimestamp(Calendar created) {
		_persistence_settimestamp(created);
	}
	
	/**
	 * Mapped not-nullable with at most 100 characters, unlike ROLE_NAME, which may be null.
	 */
	@Column(name = "USER_UNIQUE_ID", length = 100, nullable=false)
	public String getUserUniqueId() {
		return _persistence_getuserUniqueId();
	}
	public void setUserUniqueId(String userUniqueId) {
		_persistence_setuserUniqueId(userUniqueId);
	}
	
	@Column(name = "ROLE_NAME", length = 50)
	public String getRoleName() {
		return _persistence_getroleName();
	}
	public void setRoleName(String roleName) {
		_persistence_setroleName(roleName);
	}
	
	@Column(name = "ACTIVITY_NAME", length = 200)
	public String getActivityName() {
		return _persistence_getactivityName();
	}
	public void setActivityName(String activityName) {
		_persistence_setactivityName(activityName);
	}
	
	/**
	 * A boxed Boolean, so the column can hold null besides true and false.
	 */
	@Column(name = "ALLOWED")
	public Boolean getAllowed() {
		return _persistence_getallowed();
	}
	public void setAllowed(Boolean allowed) {
		_persistence_setallowed(allowed);
	}
	
	@Column(name = "ACTED_ON", length = actedOnFieldLength)
	public String getActedOn() {
		return _persistence_getactedOn();
	}
	public void setActedOn(String actedOn) {
		_persistence_setactedOn(actedOn);
	}

	@Column(name = "OTHER_DETAILS", length = otherDetailsFieldLength)
	public String getOtherDetails() {
		return _persistence_getotherDetails();
	}
	public void setOtherDetails(String otherDetails) {
		_persistence_setotherDetails(otherDetails);
	}
	/**
	 * Runs on the copy made by _persistence_shallow_clone, which shares the original's references.
	 * It drops the listener, fetch group, session, primary-key vector and cache key so the copy
	 * carries none of the original's tracking state. It returns the copy itself.
	 */
	public Object _persistence_post_clone() {
		this._persistence_setPropertyChangeListener(null);
		this._persistence_setFetchGroup(null);
		this._persistence_setSession(null);
		this._persistence_setPKVector(null);
		this._persistence_setCacheKey(null);
		return this;
	}

	/**
	 * Object.clone throws CloneNotSupportedException only for classes that do not implement
	 * Cloneable, and this class does. The catch therefore just rethrows through sneakyThrow to
	 * satisfy the compiler.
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
		return  this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
		 this._persistence_cacheKey = cacheKey;
	}

	/**
	 * Primary-key vector, cache key, id object, session, listener and fetch group are all
	 * transient, so none of them travels with a serialized instance.
	 */
	protected transient java.util.Vector _persistence_primaryKey;

	/**
	 * Holds the primary key object the provider assigns. It is separate from the mapped int id
	 * field.
	 */
	protected transient Object _persistence_id;
	public Object _persistence_getId() { return _persistence_id; }
	public void _persistence_setId(Object primaryKey) { _persistence_id = primaryKey; }

	public java.util.Vector _persistence_getPKVector() {
		return  this._persistence_primaryKey;
	}

	public void _persistence_setPKVector(java.util.Vector pkVector) {
		 this._persistence_primaryKey = pkVector;
	}

	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;

	/**
	 * Example: with a fetch group holding only "id" and "timestamp", this call fails the check for
	 * "otherDetails", so JpaHelper.loadUnfetchedObject loads the object's unfetched state before
	 * the field is returned.
	 */
	public String _persistence_getotherDetails() {
		this._persistence_checkFetched("otherDetails");
		return otherDetails;
	}

	/**
	 * The getter runs first so the attribute is loaded before its current value is captured as the
	 * old value. The field is written only after listeners have been told.
	 */
	public void _persistence_setotherDetails(String otherDetails) {
		this._persistence_getotherDetails();
		this._persistence_propertyChange("otherDetails", this.otherDetails, otherDetails);
		this.otherDetails = otherDetails;
	}

	public Boolean _persistence_getallowed() {
		this._persistence_checkFetched("allowed");
		return allowed;
	}

	public void _persistence_setallowed(Boolean allowed) {
		this._persistence_getallowed();
		this._persistence_propertyChange("allowed", this.allowed, allowed);
		this.allowed = allowed;
	}

	public Calendar _persistence_gettimestamp() {
		this._persistence_checkFetched("timestamp");
		return timestamp;
	}

	public void _persistence_settimestamp(Calendar timestamp) {
		this._persistence_gettimestamp();
		this._persistence_propertyChange("timestamp", this.timestamp, timestamp);
		this.timestamp = timestamp;
	}

	public int _persistence_getid() {
		this._persistence_checkFetched("id");
		return id;
	}

	/**
	 * The int values are boxed because _persistence_propertyChange takes Objects. Each call
	 * creates two new Integer instances.
	 */
	public void _persistence_setid(int id) {
		this._persistence_getid();
		this._persistence_propertyChange("id", new Integer(this.id), new Integer(id));
		this.id = id;
	}

	public String _persistence_getuserUniqueId() {
		this._persistence_checkFetched("userUniqueId");
		return userUniqueId;
	}

	public void _persistence_setuserUniqueId(String userUniqueId) {
		this._persistence_getuserUniqueId();
		this._persistence_propertyChange("userUniqueId", this.userUniqueId, userUniqueId);
		this.userUniqueId = userUniqueId;
	}

	public String _persistence_getactedOn() {
		this._persistence_checkFetched("actedOn");
		return actedOn;
	}

	public void _persistence_setactedOn(String actedOn) {
		this._persistence_getactedOn();
		this._persistence_propertyChange("actedOn", this.actedOn, actedOn);
		this.actedOn = actedOn;
	}

	public String _persistence_getroleName() {
		this._persistence_checkFetched("roleName");
		return roleName;
	}

	public void _persistence_setroleName(String roleName) {
		this._persistence_getroleName();
		this._persistence_propertyChange("roleName", this.roleName, roleName);
		this.roleName = roleName;
	}

	public String _persistence_getactivityName() {
		this._persistence_checkFetched("activityName");
		return activityName;
	}

	public void _persistence_setactivityName(String activityName) {
		this._persistence_getactivityName();
		this._persistence_propertyChange("activityName", this.activityName, activityName);
		this.activityName = activityName;
	}

	/**
	 * The listener is set by the persistence provider. While it is null, setters still store
	 * values but raise no events.
	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return  this._persistence_listener;
	}
	 
	transient protected PropertyChangeListener _persistence_listener;

	@Transient
	public void _persistence_setPropertyChangeListener(PropertyChangeListener changeListener) {
		 this._persistence_listener = changeListener;
	}

	/**
     * INTERNAL:
     */
    public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
        // With no listener registered the method does nothing.
        if (_persistence_listener != null) {
            // The property must be changing to allow change events
            if(oldValue != newValue) {
                // The test compares references, not equals. Passing the very object already stored
                // raises no event, but a distinct object with equal content does.
                _persistence_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
            }
        }
    }
	 
	/**
	 * The session the instance is attached to. Post-clone resets it to null on copies.
	 */
	transient protected org.eclipse.persistence.sessions.Session _persistence_session;

	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
		return  this._persistence_session;
	}
	 
	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
		 this._persistence_session = session;
	}

    /**
     * INTERNAL:
     */
    public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
        return this._persistence_fetchGroup;
    }
	 
	transient protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
	 
	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}
	 
    /**
     * INTERNAL:
     */
	transient protected boolean  _persistence_shouldRefreshFetchGroup;	
	/**
	 * This flag is only stored and returned here. Nothing in this class reads it.
	 */
	public boolean  _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}
    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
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
        // A null fetch group means the whole object was loaded, so every attribute counts as
        // fetched. Otherwise only names in the group count.
        return (this._persistence_fetchGroup == null) || this._persistence_fetchGroup.containsAttribute(attributeName);
    }
    
    /**
     * INTERNAL:
     */
    public void _persistence_checkFetched(String attributeName) {
        // Every generated getter calls this with its attribute name before reading the field. A
        // miss makes JpaHelper load the rest of the object.
        if (!this._persistence_isAttributeFetched(attributeName)) {
            org.eclipse.persistence.jpa.JpaHelper.loadUnfetchedObject(this);
        }
    }

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The method always throws, so it never returns normally. Its RuntimeException return type
		// lets callers write "throw sneakyThrow(e)" and the compiler treats that branch as ending
		// there.
		throw (T) thrown;
	}
}
