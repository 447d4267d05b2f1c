/*
 * JPA entity for one row of ACL_ROLE_CUSTOM_ACT_INFO, which attaches a free-text value to a role
 * and activity pair under a generated primary key. The mapping annotations are on the getters, so
 * the columns are accessed through the getter and setter pairs.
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
 * This class is used to store custom rights information to an activity
 *
 */
@Entity
@Table(name = "ACL_ROLE_CUSTOM_ACT_INFO")
public class DbRoleCustomActivityInfo implements Serializable {
	private static final long serialVersionUID = 3873069699886393014L;

	private int id;

	private int roleId;

	private int activityId;

	private String value;
	
	/**
	 * The provider assigns the key on persist, so a new instance holds 0 until then.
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

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * The column is declared non-null with at most 200 characters, so a value within that length
	 * must be set before the row is written.
	 */
	@Column(name = "VALUE", nullable = false, length = 200)
	public String getValue() {
		return value;
	}
	
}
