package com.obvelor.lisa.acl.standards.permissions.shared;

import java.io.Serializable;
import java.util.List;

/** A base interface use to describe user activities.  For example, there might
 * be an activity called Test that lets a user do testing stuff. */
public interface IActivity extends Serializable {
	
	/** Get the name of the activity.  The is the name that will be shown in the
	 * list of avaialble activities.
	 * @return the name of the activity */
	public String getName();
	
	/** Get a longer description of the activity.  This is present to help
	 * explain to a user the consequences of what can happen if they have this
	 * permission.
	 * @return the description of the activity or null */
	public String getDescription();
	
	/** Returns a list of child activities or null.
	 * @return the list of child activities or null if there are none
	 */
	public List<IActivity> getChildActivities();
	
	/** Checks whether the given activity is a sub activity of this one.
	 * @param activity the activity to look for
	 * @return true if the activity is a sub activity */
	public boolean hasSubActivity(IActivity activity);
	
	
	/** Returns a list of additional information that can be attached to the
	 * activity.
	 * @return a list of additional information that can be attached to the activity or null */
	public List<ActivityListItem> getActivityItems();

	/** Returns a list of numeric limits that can be attached to the activity.
	 * @return a list of numeric limits attached to the activity */
	public List<IActivityNumericLimit> getNumericLimits();
	
	/**
	 * @return custom activity info or null if not a custom action
	 */
	public CustomActivityInfo getCustomActivityInfo();
	
	/** Returns the type of license this activity belongs to
	 * @return the type, null is a valid value and means any license works */
	public ILicenseType getLicenseType();
}
