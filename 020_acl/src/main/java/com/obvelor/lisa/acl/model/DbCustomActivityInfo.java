/*
 * Stores one custom value and description for an activity, with a flag that marks the value as a
 * password. It owns the one-to-one link to DbActivity through its ACTIVITY_ID column.
 */
package com.obvelor.lisa.acl.model;

import java.io.Serializable;

import javax.persistence.Cacheable;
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

/**
 * This class represents custom activity information. A custom value associated
 * with an <code>Activity</code> can be assigned via this class.
 */
@Entity
@Table(name="ACL_CUSTOM_ACTIVITY_INFO")
@Cacheable(false)
public class DbCustomActivityInfo implements Serializable {
    private static final long serialVersionUID = 213598761778197938L;
    
    private int id;
    private String description;
    private String value;
    private boolean isPassword;
    private DbActivity activity;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID")
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * The value and the description are each limited to 200 characters in their columns.
     */
    @Column(name = "DESCRIPTION", length = 200)
    public String getDescription() {
        return description;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Column(name = "VALUE", length = 200)
    public String getValue() {
        return value;
    }

    /**
     * Not optional, so an activity must be set before this record is persisted; every operation
     * cascades to that activity.
     */
    @OneToOne(optional = false, fetch = FetchType.LAZY, cascade=CascadeType.ALL)
    @JoinColumn(name = "ACTIVITY_ID")
    public DbActivity getActivity() {
        return activity;
    }

    public void setActivity(DbActivity activity) {
        this.activity = activity;
    }
    
    public void setIsPassword(boolean isPassword) {
        this.isPassword = isPassword;
    }

    /**
     * Under JavaBeans naming, isPassword() and this setter form the persisted property, so a
     * provider using property access writes the column through this method. Application code uses
     * setIsPassword instead.
     */
    private void setPassword(boolean isPassword) {
        this.isPassword = isPassword;
    }
    
    @Column(name = "IS_PASSWORD")
    public boolean isPassword() {
        return isPassword;
    }
}
