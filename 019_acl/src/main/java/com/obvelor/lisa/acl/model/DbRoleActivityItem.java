/*
 * JPA entity for one row of ACL_ROLE_ACTIVITY_ITEM, which links a role id, an activity id and an
 * item id under a generated primary key. The mapping annotations sit on the getters, so the
 * provider reads and writes each column through these getter and setter pairs.
 */
package com.obvelor.lisa.acl.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * This class is used to store rights to an item in the system
 *
 */
@Entity
@Table(name = "ACL_ROLE_ACTIVITY_ITEM")
public class DbRoleActivityItem implements Serializable {
	private static final long serialVersionUID = -101262198100175186L;

	private int id;

	private int roleId;

	private int activityId;

	private int itemId;
	
	/**
	 * The provider generates the key when the entity is persisted. Until then a new instance
	 * reports the int default of 0.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID")
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Column(name = "ROLE_ID", nullable = false, length = 50)
	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	@Column(name = "ACTIVITY_ID", nullable = false, length = 50)
	public int getActivityId() {
		return activityId;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	
	/**
	 * The item id is mapped to column ACTIVITY_ITEM_ID, so queries against the table must use that
	 * name rather than ITEM_ID.
	 */
	@Column(name = "ACTIVITY_ITEM_ID", nullable = false, length = 50)
	public int getItemId() {
		return itemId;
	}
}
