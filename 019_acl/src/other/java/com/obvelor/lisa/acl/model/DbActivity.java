/*
 * Maps a row of ACL_ACTIVITIES to a JPA entity that forms a tree of activities through
 * parentActivity and childActivities. Each activity also links to list items, numeric limits,
 * roles and one custom-info record. This class owns the join tables ACL_ACTIVITIES_ITEMS and
 * ACL_ACTIVITY_NUMERIC_LIMITS and the PARENT_ACTIVITY_ID column, while children, roles and custom
 * info are mapped from the other side. hasSubActivity searches the subtree recursively by name,
 * and the add methods create their list on first use before appending. As in DbActivityListItem,
 * each public accessor goes through a _persistence_ accessor that checks the fetch group and loads
 * unfetched state before the field is read or written.
 */
package com.obvelor.lisa.acl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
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
 * The annotations on the getters give property access, so the provider goes through these
 * accessors and their fetch-group checks. Children and the collection links are fetched eagerly,
 * so loading one activity also loads its descendants and their linked rows.
 */
@Entity
@Table(name = "ACL_ACTIVITIES")
public class DbActivity implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, FetchGroupTracker, PersistenceWeavedFetchGroups
{
  private static final long serialVersionUID = -1347682978640531756L;

  private int id;
  
  private String name;
  
  private String description;
  
  private List<DbActivity> childActivities;
  
  private List<DbActivityListItem> activityItems;
  
  private List<DbNumericLimit> numericLimits;
  
  private List<DbRole> roles;
  
  private DbActivity parentActivity;
  
  private DbCustomActivityInfo customInfo;

  public DbActivity()
  {
  }

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "ACTIVITY_ID")
  public int getId()
  {
    return _persistence_getid();
  }

  public void setId(int id)
  {
    _persistence_setid(id);
  }

  /**
   * Activity names are non-null, at most 50 characters long and unique; hasSubActivity relies on
   * names to identify activities.
   */
  @Column(name = "ACTIVITY_NAME", nullable = false, length = 50, unique = true)
  public String getName()
  {
    return _persistence_getname();
  }

  public void setName(final String name)
  {
    _persistence_setname(name);
  }
  
  /**
   * Returns the same value as getName; hasSubActivity compares children through this method.
   */
  public String getActivityName()
  {
    return this.getName();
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
   * Inverse side owned by DbRole.activities, so role links are stored from the role side. The
   * cascade leaves out REMOVE, so deleting an activity does not delete its roles.
   */
  @ManyToMany(fetch=FetchType.EAGER, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH}, mappedBy="activities")
  public List<DbRole> getRoles()
  {
    return _persistence_getroles();
  }
  
  public void setRoles(List<DbRole> roles)
  {
    _persistence_setroles(roles);
  }
  
  /**
   * Depth-first search in which each child is compared by name and then searched in turn, so any
   * descendant counts, not only direct children. Example: for A with child B, and B with child C,
   * A.hasSubActivity(C) compares B with C, finds no match, then B.hasSubActivity(C) finds C and
   * returns true. A.hasSubActivity(A) is false unless an activity named A sits below A.
   */
  public boolean hasSubActivity(DbActivity activity)
  {
    if ((_persistence_getchildActivities() == null) || (activity == null))
    {
      return false;
    }

    for (DbActivity childAct: (List<DbActivity>) _persistence_getchildActivities())
    {
      if ((childAct.getActivityName().equals(activity.getActivityName())) || (childAct.hasSubActivity(activity)))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Same search as the overload above, but against a bare name, so no target entity is needed.
   */
  public boolean hasSubActivity(String activityName)
  {
    if ((_persistence_getchildActivities() == null) || (activityName == null))
    {
      return false;
    }

    for (DbActivity childAct: (List<DbActivity>) _persistence_getchildActivities())
    {
      if ((childAct.getActivityName().equals(activityName)) || (childAct.hasSubActivity(activityName)))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Links both sides. The child's parentActivity is the owning side that sets PARENT_ACTIVITY_ID,
   * so without setParentActivity the child would appear in this list in memory but be stored
   * without a parent.
   */
  public void addChildActivity(DbActivity activity)
  {
    if (_persistence_getchildActivities() == null)
    {
      // A fresh list is created here when the provider or constructor left the field null.
      _persistence_setchildActivities(new ArrayList<DbActivity>());
    }
    activity.setParentActivity(this);
    _persistence_getchildActivities().add(activity);
  }
  
  public void setChildActivities(List<DbActivity> childActivities)
  {
    _persistence_setchildActivities(childActivities);
  }

  /**
   * Inverse of parentActivity; with cascade ALL, persisting or removing a parent does the same to
   * each of its children.
   */
  @OneToMany(cascade = CascadeType.ALL, mappedBy="parentActivity", fetch=FetchType.EAGER)
  public List<DbActivity> getChildActivities()
  {
    return _persistence_getchildActivities();
  }
  
  /**
   * Optional and nullable, so a root activity stores no parent id. The cascade leaves out REMOVE,
   * so removing a child leaves its parent in place.
   */
  @ManyToOne(optional = true, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "PARENT_ACTIVITY_ID", nullable = true)
  public DbActivity getParentActivity()
  {
    return _persistence_getparentActivity();
  }
  
  public void setParentActivity(DbActivity parentActivity)
  {
    _persistence_setparentActivity(parentActivity);
  }
  

  /**
   * Owning side of the link to DbActivityListItem.activities; rows of ACL_ACTIVITIES_ITEMS are
   * written from this list.
   */
  @ManyToMany(fetch=FetchType.EAGER, cascade={CascadeType.ALL})
  @JoinTable(
      name="ACL_ACTIVITIES_ITEMS",
      joinColumns = {@JoinColumn( name ="ACTIVITY_ID")},
      inverseJoinColumns = @JoinColumn( name="ACTIVITY_ITEM_ID")
  )
  public List<DbActivityListItem> getActivityItems()
  {
    return _persistence_getactivityItems();
  }
  
  /**
   * Updates only this side. Because this side owns the join table, the link is stored when the
   * activity is persisted, but the item's activities list is not updated in memory.
   */
  public void addActivityItem(DbActivityListItem activityItem)
  {
    if (_persistence_getactivityItems() == null)
    {
      _persistence_setactivityItems(new ArrayList<DbActivityListItem>());
    }
    _persistence_getactivityItems().add(activityItem);
  }
  
  protected void setActivityItems(List<DbActivityListItem> activityItems)
  {
    _persistence_setactivityItems(activityItems);
  }
  
  
  /**
   * Owning side of the link to numeric limits, stored in ACL_ACTIVITY_NUMERIC_LIMITS. With cascade
   * ALL, the linked limits are also removed when the activity is removed.
   */
  @ManyToMany(fetch=FetchType.EAGER, cascade={CascadeType.ALL})
  @JoinTable(
      name="ACL_ACTIVITY_NUMERIC_LIMITS",
      joinColumns = {@JoinColumn( name ="ACTIVITY_ID")},
      inverseJoinColumns = @JoinColumn( name="NUMERIC_LIMIT_ID")
  )
  public List<DbNumericLimit> getNumericLimits()
  {
    return _persistence_getnumericLimits();
  }

  /**
   * Creates the list on first use, then appends; a limit added twice appears twice.
   */
  public void addNumericLimit(DbNumericLimit numericLimit)
  {
    if (_persistence_getnumericLimits() == null)
    {
      _persistence_setnumericLimits(new ArrayList<DbNumericLimit>());
    }
    _persistence_getnumericLimits().add(numericLimit);
  }
  
  protected void setNumericLimits(List<DbNumericLimit> numericLimits)
  {
    _persistence_setnumericLimits(numericLimits);
  }
  
  /**
   * Sets only this side. The relationship is mapped by the custom info's activity field, so that
   * field must also be set for the link to be stored.
   */
  public void setCustomInfo(DbCustomActivityInfo customActivityInfo)
  {
    _persistence_setcustomInfo(customActivityInfo);
  }
  
  /**
   * One-to-one relationship whose foreign key is held by DbCustomActivityInfo; cascade ALL
   * persists and removes the info together with the activity.
   */
  @OneToOne(targetEntity = DbCustomActivityInfo.class, fetch = FetchType.EAGER, cascade=CascadeType.ALL, mappedBy = "activity")
  public DbCustomActivityInfo getCustomInfo()
  {
    return _persistence_getcustomInfo();
  }
  
  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("DbActivity");
    // Reads the name through the accessor, so printing an activity whose name is not yet fetched
    // triggers a load.
    sb.append("{name='").append(_persistence_getname()).append('\'');
    sb.append('}');
    return sb.toString();
  }

  // EclipseLink weaving support

  public Object _persistence_shallow_clone() {
    try {
      // Object.clone makes a shallow copy, so the copy shares every relationship list and the
      // parent reference with this instance.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Clears the copied session, cache and key state, so the copy is not bound to this instance's
   * persistence context. With a null fetch group, every attribute of the copy counts as fetched.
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
    // Reads through the getter first so that a pending load runs before the assignment rather than
    // after it; the other _persistence_set methods do the same.
    _persistence_getid();
    this.id = id;
  }

  public java.util.List _persistence_getnumericLimits() {
    _persistence_checkFetched("numericLimits");
    return this.numericLimits;
  }

  public void _persistence_setnumericLimits(java.util.List numericLimits) {
    _persistence_getnumericLimits();
    this.numericLimits = numericLimits;
  }

  public java.util.List _persistence_getactivityItems() {
    _persistence_checkFetched("activityItems");
    return this.activityItems;
  }

  public void _persistence_setactivityItems(java.util.List activityItems) {
    _persistence_getactivityItems();
    this.activityItems = activityItems;
  }

  public java.util.List _persistence_getchildActivities() {
    _persistence_checkFetched("childActivities");
    return this.childActivities;
  }

  public void _persistence_setchildActivities(java.util.List childActivities) {
    _persistence_getchildActivities();
    this.childActivities = childActivities;
  }

  public String _persistence_getdescription() {
    _persistence_checkFetched("description");
    return this.description;
  }

  public void _persistence_setdescription(String description) {
    _persistence_getdescription();
    this.description = description;
  }

  public java.util.List _persistence_getroles() {
    _persistence_checkFetched("roles");
    return this.roles;
  }

  public void _persistence_setroles(java.util.List roles) {
    _persistence_getroles();
    this.roles = roles;
  }

  public String _persistence_getname() {
    _persistence_checkFetched("name");
    return this.name;
  }

  public void _persistence_setname(String name) {
    _persistence_getname();
    this.name = name;
  }

  public DbCustomActivityInfo _persistence_getcustomInfo() {
    _persistence_checkFetched("customInfo");
    return this.customInfo;
  }

  public void _persistence_setcustomInfo(DbCustomActivityInfo customInfo) {
    _persistence_getcustomInfo();
    this.customInfo = customInfo;
  }

  public DbActivity _persistence_getparentActivity() {
    _persistence_checkFetched("parentActivity");
    return this.parentActivity;
  }

  public void _persistence_setparentActivity(DbActivity parentActivity) {
    _persistence_getparentActivity();
    this.parentActivity = parentActivity;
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
    // A null fetch group means the object was loaded in full. For example, with a fetch group that
    // holds only "name", getRoles() finds "roles" missing and triggers a load.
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
