/*
 * Persists a single integer id in table HST_REPORT_SEQUENCE with the same EclipseLink hooks as
 * PropertyInfo. Each read or write of id goes through _persistence_get_id or _persistence_set_id.
 * These first let EclipseLink load id if a fetch group left it out, and then send a change event
 * to any registered listener. The remaining members hold EclipseLink's session, fetch group, cache
 * key and primary key, and support shallow cloning and access by attribute name.
 */
package com.obvelor.lisa.history;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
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

@Entity
@Table(name="HST_REPORT_SEQUENCE")
public class ReportSequence implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = 1423217424224169512L;
	/**
	 * No generator is declared, so the caller must set id before persisting; a new instance holds
	 * 0.
	 */
	@Id
	@Column(name="ID")
	private int id;
	/**
	 * EclipseLink's own primary key object, kept apart from the id field and cleared on a detached
	 * clone.
	 */
	protected transient Object _persistence_primaryKey;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;

	public int getId() {
		return _persistence_get_id();
	}

	public void setId(int id) {
		_persistence_set_id(id);
	}

	/**
	 * Clears the listener, fetch group, session and primary key on the copy, so it carries no
	 * EclipseLink identity and reports no changes.
	 */
	public Object _persistence_post_clone() {
		// ensure a clone of the entity is always detached
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			// Object.clone copies id and every other field as is, including the cache key.
			return super.clone();
		} catch (Throwable t) {
			// propagated unchanged, without declaring it
			throw sneakyThrow(t);
		}
	}

	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		_persistence_primaryKey = id;
	}

	public Object _persistence_new(PersistenceObject factory) {
		// The factory is ignored; the new instance has id 0.
		return new ReportSequence();
	}

	public Object _persistence_get(String attributeName) {
		// The name is matched by reference, so only the same String instance as the literal id
		// returns a value, boxed as an Integer; any other name returns null.
		if (attributeName == "id") {
			return id;
		}
		return null;
	}

	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "id") {
			// A null value throws NullPointerException on unboxing, and a non-Integer value throws
			// ClassCastException. The field is set directly, with no change event.
			id = (Integer) value;
		}
	}

	public int _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(int id) {
		_persistence_checkFetchedForSet("id");
		// Fresh Integer objects are always distinct references, so with a listener set every call
		// sends an event, even when setting 5 over 5.
		_persistence_propertyChange("id", new Integer(this.id), new Integer(id));
		this.id = id;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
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

	public void _persistence_setShouldRefreshFetchGroup(boolean refreshFG) {
		_persistence_shouldRefreshFetchGroup = refreshFG;
	}

	public void _persistence_resetFetchGroup() {}

	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group counts every attribute as loaded.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
