/*
 * Holds a named numeric limit with an optional database id, which stays -1 when the limit is built
 * from a name and value only.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;

public class ActivityNumericLimit implements IActivityNumericLimit {
	private static final long serialVersionUID = 1L;
	private Integer id = -1;
	private String name;
	private Integer limit;

	public ActivityNumericLimit(String name, int limit) {
		super();
		this.name = name;
		this.limit = limit;
	}

	public ActivityNumericLimit(Integer id, String name, Integer limit) {
		super();
		this.id = id;
		this.name = name;
		this.limit = limit;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the limit
	 */
	@Override
	public int getLimit() {
		// Unboxes the stored Integer, so the limit must be non-null when it is read.
		return limit;
	}

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
