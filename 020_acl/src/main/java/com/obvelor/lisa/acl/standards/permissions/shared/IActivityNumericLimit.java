package com.obvelor.lisa.acl.standards.permissions.shared;

import java.io.Serializable;

/**
 * A numeric limit that belongs to a permission (for example the maximum number of virtual users),
 * with its name and value.
 */
public interface IActivityNumericLimit extends Serializable {

	/**
	 * get the name of this limit
	 */
	public String getName();

	/**
	 * get the maximum number allowed
	 */
	public int getLimit();
}
