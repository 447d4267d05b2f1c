package com.obvelor.lisa.acl.standards;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;

import java.io.Serializable;
import java.util.List;

/**
 * IRole defines methods required for all Roles.
 */
public interface IRole extends Serializable {

    /**
     * Returns the role name.
     * 
     * @return The role name.
     */
	String getName();
	
    /**
     * Returns the role description.
     * 
     * @return The role description.
     */
	String getDescription();
	
    /**
     * Returns the list of IActivity associated to this Role.
     * 
     * @return The list of IActivity associated to this Role.
     */
	List<IActivity> getActivities();
}
