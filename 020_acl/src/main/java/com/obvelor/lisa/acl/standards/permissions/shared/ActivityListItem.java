package com.obvelor.lisa.acl.standards.permissions.shared;

import java.io.Serializable;

/**
 * One item of a permission's list (for example a name or a pattern such as ".*") that a role is
 * granted, with its description.
 */
public class ActivityListItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;

	public ActivityListItem(String name) {
		this(name, null);
	}

	public ActivityListItem(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
