package com.obvelor.lisa.acl.standards.shared;

import java.io.Serializable;
import java.util.List;

/** A base interface used to describe an item that is grouping a list of
 * resources or has mapping rules to a set of resources. */
public interface IResourceGroup extends Serializable {
	
	/** Get the name of this resource group.
	 * @return the resource group name */
	public String getName();
	
	/** Get the human description of this resource group.
	 * @return the description of the resource group */
	public String getDescription();
	
	/** Get a list of all resources for this group.  A resource is just an IResource
	 * object.
	 * @return the list of resources available for attaching to this group */
	public List<IResource> getResources();
}
