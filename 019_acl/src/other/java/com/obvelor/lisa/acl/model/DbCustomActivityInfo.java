/*
 * Maps a row of ACL_CUSTOM_ACTIVITY_INFO as an EclipseLink JPA entity. The row holds a description
 * and a value string tied one-to-one to a DbActivity, plus a flag marking the value as a password.
 * Most public accessors delegate to _persistence_ pairs: the getter runs the fetch-group check,
 * and the setter reads the old value, reports the change to a registered listener, then stores the
 * new one. The password flag is handled directly in isPassword and setIsPassword under the
 * attribute name "password". The transient fields carry the provider's session, cache key, primary
 * key, fetch group and listener, and post-clone clears them on a copy.
 */
package com.obvelor.lisa.acl.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroupTracker;

@Entity
@Table(name = "ACL_CUSTOM_ACTIVITY_INFO")
public class DbCustomActivityInfo implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

	private static final long serialVersionUID = 213598761778197938L;

	public DbCustomActivityInfo() { }

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID")
	public int getId() {
		return _persistence_getid();
	}
	public void setId(int id) {
		_persistence_setid(id);
	}

	/**
	 * Stores at most 200 characters, as mapped on getDescription.
	 */
	public void setDescription(String description) {
		_persistence_setdescription(description);
	}
	@Column(name = "DESCRIPTION", length = 200)
	public String getDescription() {
		return _persistence_getdescription();
	}

	/**
	 * Its column allows 200 characters, and IS_PASSWORD marks whether it holds a password.
	 */
	public void setValue(String value) {
		_persistence_setvalue(value);
	}
	@Column(name = "VALUE", length = 200)
	public String getValue() {
		return _persistence_getvalue();
	}

	/**
	 * This side owns the link through the ACTIVITY_ID join column. optional=false requires an
	 * activity, and CascadeType.ALL means persist, merge, remove, refresh and detach on this
	 * entity also apply to the linked DbActivity.
	 */
	@OneToOne(optional = false, fetch = FetchType.EAGER, cascade = { CascadeType.ALL })
	@JoinColumn(name = "ACTIVITY_ID")
	public DbActivity getActivity() {
		return _persistence_getactivity();
	}
	public void setActivity(DbActivity activity) {
		_persistence_setactivity(activity);
	}
	
	/**
	 * The getter named isPassword gives the property name "password", which is the name passed to
	 * the fetch check and the change event.
	 */
	@Column(name = "IS_PASSWORD")
	public boolean isPassword() {
		this._persistence_checkFetched("password");
		return isPassword;
	}
	
	/**
	 * Protected setter matching the "password" property, so property access has a setter to call.
	 * It delegates to setIsPassword, so provider writes also raise change events.
	 */
	protected void setPassword(boolean p) {
		setIsPassword(p);
	}
	
	/**
	 * The old value is taken through isPassword, not the field, so the fetch check runs and any
	 * unfetched state loads before the flag is overwritten.
	 */
	public void setIsPassword(boolean p) {
		// the change event is fired after the new value is stored
		Boolean oldValue = new Boolean(isPassword());
		this.isPassword = p;
		this._persistence_propertyChange("password", oldValue, new Boolean(p));
	}

	/**
	 * Drops the listener, fetch group, session, primary-key vector and cache key that the shallow
	 * copy shares with its original, and returns the copy.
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
	 * The class implements Cloneable, so super.clone does not raise the checked exception. The
	 * catch only satisfies the compiler.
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

	/**
	 * Transient like the other provider fields, so serialization does not carry it.
	 */
	protected transient java.util.Vector _persistence_primaryKey;

	public java.util.Vector _persistence_getPKVector() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setPKVector(java.util.Vector pkVector) {
		this._persistence_primaryKey = pkVector;
	}

	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;

	private int id;

	public int _persistence_getid() {
		this._persistence_checkFetched("id");
		return this.id;
	}

	/**
	 * The int values are boxed so they can be passed as Objects. Each call builds two new Integer
	 * instances for the event.
	 */
	public void _persistence_setid(int id) {
		this._persistence_getid();
		this._persistence_propertyChange("id", (Integer) new Integer(
				this.id), (Integer) new Integer(id));
						this.id = id;
	}

	private String description;

	public String _persistence_getdescription() {
		this._persistence_checkFetched("description");
		return description;
	}

	public void _persistence_setdescription(String description) {
		this._persistence_getdescription();
		this._persistence_propertyChange("description",
				this.description, description);
						this.description = description;
	}

	private String value;

	public String _persistence_getvalue() {
		this._persistence_checkFetched("value");
		return value;
	}

	public void _persistence_setvalue(String value) {
		this._persistence_getvalue();
		this._persistence_propertyChange("value", this.value,
				value);
						this.value = value;
	}

	private DbActivity activity;

	public DbActivity _persistence_getactivity() {
		this._persistence_checkFetched("activity");
		return activity;
	}

	/**
	 * Only changes the field and raises an event. Because this side owns ACTIVITY_ID, the stored
	 * link follows this field.
	 */
	public void _persistence_setactivity(DbActivity activity) {
		this._persistence_getactivity();
		this._persistence_propertyChange("activity", this.activity,
				activity);
						this.activity = activity;
	}
	
	/**
	 * The backing field for the password flag, read and written directly by isPassword and
	 * setIsPassword rather than through _persistence_ accessors.
	 */
	private boolean isPassword;
	
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	transient protected PropertyChangeListener _persistence_listener;

	@Transient
	public void _persistence_setPropertyChangeListener(
			PropertyChangeListener changeListener) {
		this._persistence_listener = changeListener;
	}

	/**
	 * INTERNAL:
	 */
	public void _persistence_propertyChange(String name, Object oldValue,
			Object newValue) {
		// With no listener, setters only store their value.
		if (_persistence_listener != null) {
			// The property must be changing to allow change events
			if (oldValue != newValue) {
				_persistence_listener
				.propertyChange(new PropertyChangeEvent(this,
						name, oldValue, newValue));
			}
		}
	}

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
		// A null fetch group means everything was loaded. Otherwise only attributes named in the
		// group, such as "password" or "activity", count as fetched.
		return (this._persistence_fetchGroup == null)
				|| this._persistence_fetchGroup.containsAttribute(attributeName);
	}

	/**
	 * INTERNAL:
	 */
	public void _persistence_checkFetched(String attributeName) {
		// Each getter calls this before reading its field. A miss makes JpaHelper load the
		// unfetched state first.
		if (!this._persistence_isAttributeFetched(attributeName)) {
			org.eclipse.persistence.jpa.JpaHelper
			.loadUnfetchedObject(this);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the unchecked type T lets a checked exception leave without a throws clause.
		// The body always throws.
		throw (T) thrown;
	}
}
