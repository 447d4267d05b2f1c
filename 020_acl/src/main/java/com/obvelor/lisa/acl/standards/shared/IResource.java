package com.obvelor.lisa.acl.standards.shared;

import java.io.Serializable;
import java.util.List;

/** A base interface used to describe a resource (a lab, coordinator, simulator or
 * virtual service environment) that a resource group grants access to. A resource is
 * identified by its full name together with its type. */
public interface IResource extends Serializable {

	/** The kinds of resources; the database keeps the ordinal. */
	public static enum ResourceTypes {
		RESOURCE_TYPE_DCM,
		RESOURCE_TYPE_COORDINATOR,
		RESOURCE_TYPE_SIMULATOR,
		RESOURCE_TYPE_VSE,
		RESOURCE_TYPE_LAB
	}

	/** Get the short name of this resource.
	 * @return the resource name */
	public String getName();

	/** Get the full name of this resource.
	 * @return the full name */
	public String getFullName();

	/** Get the type of this resource.
	 * @return the resource type */
	public ResourceTypes getType();

	/** Get the id of the lab this resource belongs to.
	 * @return the lab id */
	public String getLabId();

	/** Get the name of the lab this resource belongs to.
	 * @return the lab name */
	public String getLabName();

	/** Get the service name of this resource.
	 * @return the service name */
	public String getServiceName();

	/** Tells whether this resource is deployed (active) at present.
	 * @return true when active */
	public boolean isActive();

	/** Marks this resource as deployed (active) or not.
	 * @param isActive the new state */
	public void setActive(boolean isActive);

	/** Get the resources below this one.
	 * @return the child resources, or null when there are none */
	public List<IResource> getChildResources();

	/** Tells whether the given resource (same full name and type) is somewhere below this one.
	 * @param resource the resource to look for
	 * @return true when found */
	public boolean hasSubResource(IResource resource);
}
