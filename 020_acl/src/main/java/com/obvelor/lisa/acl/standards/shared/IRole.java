package com.obvelor.lisa.acl.standards.shared;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;

import java.io.Serializable;
import java.util.List;

/** Base interface used to represent a role.  A role is metadata about an
 * entity that needs to be protected in the system. */
public interface IRole extends Serializable {
	
	/** Get the name of this role, as represented to the user.
	 * @return the role name */
	public String getName();

	/** Get a longer description of this role, as represented to the user.
	 * @return the role description */
	public String getDescription();
	
	/** Get a list of all activities this role can perform.
	 * @return the list of possible activities this role could perform. */
	public List<IActivity> getActivities();
	
	/** Get a list of all resource groups that are available to this role.
	 * @return the list of IResourceGroup instances of this role. */
	public List<IResourceGroup> getResourceGroups();
}
