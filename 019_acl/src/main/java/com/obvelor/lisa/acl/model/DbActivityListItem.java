/*
 * Maps one row of ACL_ACTIVITY_LIST_ITEMS to a JPA entity with an id, a unique name, a description
 * and the activities that refer to it. Each public getter and setter calls a matching
 * _persistence_ accessor. That accessor first asks _persistence_checkFetched whether the attribute
 * is in the current fetch group, and if it is not, has JpaHelper load the object before the field
 * is read or written. The transient _persistence_ fields hold per-instance EclipseLink state
 * (session, cache key, primary key, fetch group); this state is not serialized and is cleared on a
 * clone.
 */
package com.obvelor.lisa.acl.model;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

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
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * The mapping annotations sit on the getters, so JPA uses property access: the provider reads and
 * writes state through these getters and setters, and each such access passes through the
 * fetch-group check.
 */
@Entity
@Table(name = "ACL_ACTIVITY_LIST_ITEMS")
public class DbActivityListItem implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, FetchGroupTracker, PersistenceWeavedFetchGroups
{
  private static final long serialVersionUID = -101262198100175186L;

  private int id;
  
  private String name;
  
  private String description;
  
  private List<DbActivity> activities;

  public DbActivityListItem()
  {
  }
  
  /**
   * The provider generates the key under the AUTO strategy, so a new item is normally persisted
   * without calling setId.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "ACTIVITY_ITEM_ID")
  public int getId()
  {
    return _persistence_getid();
  }

  public void setId(int id)
  {
    _persistence_setid(id);
  }

  /**
   * The database requires a name that is non-null, at most 50 characters long and unique across
   * all list items.
   */
  @Column(name = "NAME", nullable = false, length = 50, unique = true)
  public String getName()
  {
    return _persistence_getname();
  }

  public void setName(final String name)
  {
    _persistence_setname(name);
  }

  public void setDescription(String description)
  {
    _persistence_setdescription(description);
  }

  @Column(name = "DESCRIPTION", length = 200)
  public String getDescription()
  {
    return _persistence_getdescription();
  }

  /**
   * Inverse side of the many-to-many owned by DbActivity.activityItems, so join-table rows are
   * written only from the activity side and adding to this list alone stores no link. The list is
   * loaded with the item, and every operation cascades to the linked activities.
   */
  @ManyToMany(fetch=FetchType.EAGER, cascade={CascadeType.ALL}, mappedBy="activityItems")
  public List<DbActivity> getActivities()
  {
    return _persistence_getactivities();
  }
  
  /**
   * Protected, so code outside the package and its subclasses changes the links through the
   * returned list, while the provider can still set the list under property access.
   */
  protected void setActivities(List<DbActivity> activities)
  {
    _persistence_setactivities(activities);
  }

  // EclipseLink weaving support

  public Object _persistence_shallow_clone() {
    try {
      // Object.clone makes a shallow copy, so the copy shares the activities list and the String
      // fields with this instance. CloneNotSupportedException cannot occur here because the class
      // implements Cloneable.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Clears the per-instance persistence state that the shallow copy carried over, so the copy is
   * not bound to this instance's session or cache entry. With a null fetch group,
   * _persistence_isAttributeFetched reports every attribute of the copy as fetched.
   */
  public Object _persistence_post_clone() {
    this._persistence_fetchGroup = null;
    this._persistence_session = null;
    this._persistence_primaryKey = null;
    this._persistence_cacheKey = null;
    return this;
  }

  protected transient CacheKey _persistence_cacheKey;

  public CacheKey _persistence_getCacheKey() {
    return _persistence_cacheKey;
  }

  public void _persistence_setCacheKey(CacheKey cacheKey) {
    this._persistence_cacheKey = cacheKey;
  }

  protected transient Vector _persistence_primaryKey;

  /**
   * Object form of the primary key, held separately from the vector form in
   * _persistence_primaryKey.
   */
  protected transient Object _persistence_id;
  public Object _persistence_getId() { return _persistence_id; }
  public void _persistence_setId(Object primaryKey) { _persistence_id = primaryKey; }

  public Vector _persistence_getPKVector() {
    return _persistence_primaryKey;
  }

  public void _persistence_setPKVector(Vector pkVector) {
    _persistence_primaryKey = pkVector;
  }

  // attribute accessors that load unfetched state on demand

  public int _persistence_getid() {
    _persistence_checkFetched("id");
    return this.id;
  }

  public void _persistence_setid(int id) {
    // Reads through the getter first so that any pending load of unfetched state runs before the
    // assignment rather than after it; the other _persistence_set methods follow the same pattern.
    _persistence_getid();
    this.id = id;
  }

  public String _persistence_getdescription() {
    _persistence_checkFetched("description");
    return this.description;
  }

  public void _persistence_setdescription(String description) {
    _persistence_getdescription();
    this.description = description;
  }

  public String _persistence_getname() {
    _persistence_checkFetched("name");
    return this.name;
  }

  public void _persistence_setname(String name) {
    _persistence_getname();
    this.name = name;
  }

  public java.util.List _persistence_getactivities() {
    _persistence_checkFetched("activities");
    return this.activities;
  }

  public void _persistence_setactivities(java.util.List activities) {
    _persistence_getactivities();
    this.activities = activities;
  }

  public Session _persistence_getSession() {
    return _persistence_session;
  }

  public void _persistence_setSession(Session session) {
    this._persistence_session = session;
  }

  protected transient Session _persistence_session;

  protected transient FetchGroup _persistence_fetchGroup;

  protected transient boolean _persistence_shouldRefreshFetchGroup;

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
    this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
  }

  public boolean _persistence_isAttributeFetched(String attribute) {
    // A null fetch group means the object was loaded in full, so every attribute counts as
    // fetched. For example, with a fetch group that holds only "name", getDescription() finds
    // "description" missing and triggers a load.
    return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttribute(attribute);
  }

  public void _persistence_resetFetchGroup() {
  }

  public void _persistence_checkFetched(String attribute){
    if (!_persistence_isAttributeFetched(attribute)){
      // The attribute name is not passed on; the load is requested for the object as a whole.
      JpaHelper.loadUnfetchedObject(this);
    }
  }

  
}
