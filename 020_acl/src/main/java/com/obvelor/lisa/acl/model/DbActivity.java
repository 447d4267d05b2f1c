/*
 * Persists a named, authorizable activity as a JPA entity whose mapping annotations sit on the
 * getters, so the provider reads and writes state through them. Activities form a tree through
 * parentActivity and childActivities. Each may carry list items and numeric limits through join
 * tables it owns, plus a custom info record and a license type. Roles link to an activity from the
 * DbRole side, and hasSubActivity searches the child tree by activity name.
 */
package com.obvelor.lisa.acl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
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
import javax.persistence.Transient;

/**
 * Represents an individual Activity that can be authorized for a DbUser.
 */
@Entity
@Table(name="ACL_ACTIVITIES")
@Cacheable(false)
public class DbActivity implements Serializable {
    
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
    private String licenseType;
    
    /**
     * Assigned by the provider on persist; it stays 0 until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ACTIVITY_ID")
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * Unique and non-null, so the name can identify an activity; both hasSubActivity methods rely
     * on this.
     */
    @Column(name = "ACTIVITY_NAME", nullable = false, length = 50, unique = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Marked transient so the provider does not map it as a second column; it only aliases
     * getName.
     */
    @Transient
    public String getActivityName() {
        return this.getName();
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    @Column(name = "DESCRIPTION", length = 200)
    public String getDescription() {
        return description;
    }
    
    /**
     * Inverse side of the relation owned by DbRole's activities, so changing this list alone does
     * not write the link rows.
     */
    @ManyToMany(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH}, mappedBy = "activities")
    public List<DbRole> getRoles() {
        return roles;
    }

    public void setRoles(List<DbRole> roles) {
        this.roles = roles;
    }
    
    /**
     * Depth-first search of all descendants by exact, case-sensitive name; it returns false when
     * there are no children or the argument is null. Example: if A has child B and B has child C,
     * A.hasSubActivity(C) finds that B's name differs, recurses into B, matches C and returns
     * true.
     */
    public boolean hasSubActivity(DbActivity activity) {
        if (childActivities != null && activity != null) {
            boolean hasSubAct = false;
            for ( DbActivity childAct : childActivities) {
                if (childAct.getActivityName().equals(activity.getActivityName())) {
                    hasSubAct = true;
                    break;
                } else if (childAct.hasSubActivity(activity)) {
                    hasSubAct = true;
                    break;
                }
            }
            
            return hasSubAct;
        }
        
        return false;
    }
    
    /**
     * The same depth-first search as the overload above, except that the name match ignores case,
     * so "Run" matches a child named "run".
     */
    public boolean hasSubActivity(String activityName) {
        if (childActivities != null && activityName != null) {
            boolean hasSubAct = false;
            for ( DbActivity childAct : childActivities) {
                if (childAct.getActivityName().equalsIgnoreCase(activityName)) {
                    hasSubAct = true;
                    break;
                } else if (childAct.hasSubActivity(activityName)) {
                    hasSubAct = true;
                    break;
                }
            }
            return hasSubAct;
        }
        return false;
    }
    
    public void addChildActivity(DbActivity activity) {
        if (childActivities == null) {
            childActivities = new ArrayList<DbActivity>();
        }
        
        // The child row holds the foreign key because this side is mappedBy parentActivity;
        // without the back link, the child's PARENT_ACTIVITY_ID would stay null when saved.
        activity.setParentActivity(this);
        childActivities.add(activity);
    }
    
    /**
     * Replaces the current list of Child Activities
     */
    public void setChildActivities(List<DbActivity> activities) {
        // Unlike addChildActivity, this leaves each child's parentActivity untouched.
        this.childActivities = activities;
    }
    
    /**
     * Cascade ALL means that persisting or removing this activity does the same to every child.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parentActivity", fetch = FetchType.LAZY)
    public List<DbActivity> getChildActivities() {
        return this.childActivities;
    }
    
    /**
     * Removing a child is not cascaded up to its parent.
     */
    @ManyToOne(optional = true, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name = "PARENT_ACTIVITY_ID", nullable = true)
    public DbActivity getParentActivity() {
        return parentActivity;
    }
    
    public void setParentActivity(DbActivity parentActivity) {
        this.parentActivity = parentActivity;
    }
    
    /**
     * This side owns the ACL_ACTIVITIES_ITEMS join table, and every operation cascades to the
     * items.
     */
    @ManyToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinTable(name = "ACL_ACTIVITIES_ITEMS",
               joinColumns = {
            @JoinColumn(name = "ACTIVITY_ID")
        },
        inverseJoinColumns = {
            @JoinColumn(name = "ACTIVITY_ITEM_ID")
        }
    )
    public List<DbActivityListItem> getActivityItems() {
        return activityItems;
    }

    /**
     * The list is created on first use, so a null list means no items have been added yet.
     */
    public void addActivityItem(DbActivityListItem activityItem) {
        if (activityItems == null) {
            activityItems = new ArrayList<DbActivityListItem>();
        }

        activityItems.add(activityItem);
    }
    
    protected void setActivityItems(List<DbActivityListItem> activityItems) {
        this.activityItems = activityItems;
    }

    @ManyToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinTable(name = "ACL_ACTIVITY_NUMERIC_LIMITS",
            joinColumns = {
            @JoinColumn(name = "ACTIVITY_ID")
        },
        inverseJoinColumns = {
            @JoinColumn(name = "NUMERIC_LIMIT_ID")
        }
    )
    public List<DbNumericLimit> getNumericLimits() {
        return numericLimits;
    }

    public void addNumericLimit(DbNumericLimit numericLimit) {
        if (numericLimits == null) {
            numericLimits = new ArrayList<DbNumericLimit>();
        }

        numericLimits.add(numericLimit);
    }

    protected void setNumericLimits(List<DbNumericLimit> numericLimits) {
        this.numericLimits = numericLimits;
    }
    
    public void setCustomInfo(DbCustomActivityInfo customInfo) {
        this.customInfo = customInfo;
    }
    
    /**
     * The foreign key lives in DbCustomActivityInfo's activity, so setCustomInfo alone does not
     * link the two in the database; the info's setActivity must also point back here.
     */
    @OneToOne(mappedBy = "activity", fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity=DbCustomActivityInfo.class)
    public DbCustomActivityInfo getCustomInfo() {
        return customInfo;
    }
    
    /**
     * Sets the license type of this activity.
     */
    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }
    
    @Column(name = "LICENSE_TYPE", length = 50)
    public String getLicenseType() {
        return licenseType;
    }
    
    public String toString() {
        // Reads only the name field, so printing never touches the lazily loaded collections.
        return "DbActivity {name='" + this.name + "'}";
    }
}
