/*
 * Defines the fixed set of standard roles as enum constants, each holding a display name, a
 * description and the activities it grants. Each constant's constructor runs once when the class
 * loads and copies its activity array into a list; the three getters then return those fields to
 * satisfy IRole. The roles overlap rather than strictly nest. For example, SUPER_USER differs from
 * LISA_ADMINISTRATOR only by LISA_CONSOLE_ADMINISTRATION and USER_ROLE_ADMINISTRATION, while every
 * one of GUEST's three activities also appears in USER.
 */
package com.obvelor.lisa.acl.standards;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard collection of Roles defined by this Authorization Module.
 */
public enum ITKORole implements IRole {

	/**
	 * Super User role.
	 */
	SUPER_USER(
		"Super User",
		"Super User",
		new ITKOActivity[] {
			ITKOActivity.LISA_CONSOLE_ADMINISTRATION,
			ITKOActivity.USER_ROLE_ADMINISTRATION,
			ITKOActivity.TEST_SUITE_ADMINISTRATION,
			ITKOActivity.VSE_ADMINISTRATION,
			ITKOActivity.LISA_SERVER_ADMINISTRATION,
			ITKOActivity.CVS_ADMINISTRATION,
			ITKOActivity.REPORT_ADMINISTRATION,
			ITKOActivity.METRIC_EVENT_ADMINISTRATION,
			ITKOActivity.PATHFINDER_ADMINISTRATION,
			ITKOActivity.WORKSTATION_ACTIVITIES,
			ITKOActivity.CAN_ACCESS_ANY_TARGET,
			ITKOActivity.CLOUD_ACTIVITIES
		}
	),

	/**
	 * LISA Administrator role.
	 */
	LISA_ADMINISTRATOR(
		"LISA Administrator",
		"LISA Administrator",
		new ITKOActivity[] {
			ITKOActivity.TEST_SUITE_ADMINISTRATION,
			ITKOActivity.VSE_ADMINISTRATION,
			ITKOActivity.LISA_SERVER_ADMINISTRATION,
			ITKOActivity.CVS_ADMINISTRATION,
			ITKOActivity.REPORT_ADMINISTRATION,
			ITKOActivity.METRIC_EVENT_ADMINISTRATION,
			ITKOActivity.PATHFINDER_ADMINISTRATION,
			ITKOActivity.WORKSTATION_ACTIVITIES,
			ITKOActivity.CAN_ACCESS_ANY_TARGET,
			ITKOActivity.CLOUD_ACTIVITIES
		}
	),

	/**
	 * Test Administrator role.
	 */
	TEST_ADMINISTRATOR(
		"Test Administrator",
		"Test Administrator",
		new ITKOActivity[] {
			ITKOActivity.TEST_SUITE_ADMINISTRATION,
			ITKOActivity.VSE_ADMINISTRATION,
			ITKOActivity.WORKSTATION_ACTIVITIES,
			ITKOActivity.CAN_ACCESS_ANY_TARGET,
			ITKOActivity.CLOUD_ACTIVITIES
		}
	),

	/**
	 * Test Runner role.
	 */
	TEST_RUNNER(
		"Test Runner",
		"Test Runner",
		new ITKOActivity[] {
			ITKOActivity.TEST_SUITE_ADMINISTRATION,
			ITKOActivity.WORKSTATION_ACTIVITIES,
			ITKOActivity.CAN_ACCESS_ANY_TARGET,
			ITKOActivity.CLOUD_ACTIVITIES
		}
	),

	/**
	 * Test Observer role.
	 */
	TEST_OBSERVER(
		"Test Observer",
		"Test Observer",
		new ITKOActivity[] {
			ITKOActivity.TEST_SUITE_ADMINISTRATION,
			ITKOActivity.START_WORKSTATION,
			ITKOActivity.VIEW_CONFIGURATION,
			ITKOActivity.VIEW_TEST_CASE,
			ITKOActivity.VIEW_SUITE,
			ITKOActivity.VIEW_STAGING_DOCUMENT,
			ITKOActivity.VIEW_AUDIT_DOCUMENT,
			ITKOActivity.VIEW_VSM,
			ITKOActivity.VIEW_VSI,
			ITKOActivity.VIEW_ITR_PROPERTIES,
			ITKOActivity.VIEW_ITR_TEST_EVENTS,
			ITKOActivity.QUICK_STAGE_TEST,
			ITKOActivity.CAN_ACCESS_SPECIFIC_TARGETS,
			ITKOActivity.CLOUD_ACTIVITIES
		}
	),

	/**
	 * Load Tester role.
	 */
	LOAD_TESTER(
		"Load Tester",
		"Load Tester",
		new ITKOActivity[] {
			ITKOActivity.TEST_SUITE_ADMINISTRATION,
			ITKOActivity.CVS_ADMINISTRATION,
			ITKOActivity.START_WORKSTATION,
			ITKOActivity.VIEW_CONFIGURATION,
			ITKOActivity.VIEW_TEST_CASE,
			ITKOActivity.VIEW_SUITE,
			ITKOActivity.VIEW_STAGING_DOCUMENT,
			ITKOActivity.VIEW_AUDIT_DOCUMENT,
			ITKOActivity.VIEW_VSM,
			ITKOActivity.VIEW_VSI,
			ITKOActivity.VIEW_ITR_PROPERTIES,
			ITKOActivity.VIEW_ITR_TEST_EVENTS,
			ITKOActivity.QUICK_STAGE_TEST,
			ITKOActivity.CAN_ACCESS_SPECIFIC_TARGETS,
			ITKOActivity.CLOUD_ACTIVITIES
		}
	),

	/**
	 * User role.
	 */
	USER(
		"User",
		"User",
		new ITKOActivity[] {
			ITKOActivity.TEST_SUITE_ADMINISTRATION,
			ITKOActivity.START_WORKSTATION,
			ITKOActivity.VIEW_ITR_PROPERTIES,
			ITKOActivity.VIEW_ITR_TEST_EVENTS,
			ITKOActivity.VIEW_CONFIGURATION,
			ITKOActivity.VIEW_TEST_CASE,
			ITKOActivity.VIEW_SUITE,
			ITKOActivity.VIEW_STAGING_DOCUMENT,
			ITKOActivity.VIEW_AUDIT_DOCUMENT,
			ITKOActivity.VIEW_VSM,
			ITKOActivity.VIEW_VSI,
			ITKOActivity.QUICK_STAGE_TEST,
			ITKOActivity.CAN_ACCESS_ANY_TARGET,
			ITKOActivity.CAN_ACCESS_SPECIFIC_TARGETS,
			ITKOActivity.CLOUD_LIST_LABS,
			ITKOActivity.CLOUD_EXPAND_LABS,
			ITKOActivity.CLOUD_START_STOP_LABS
		}
	),

	/**
	 * Guest role.
	 */
	GUEST(
		"Guest",
		"Guest",
		new ITKOActivity[] {
			ITKOActivity.START_WORKSTATION,
			ITKOActivity.VIEW_TEST_CASE,
			ITKOActivity.VIEW_SUITE
		}
	);

	/**
	 * The Role name.
	 */
	private String roleName;

	/**
	 * The Role description.
	 */
	private String description;

	/**
	 * The list of Activities for this Role.
	 */
	private List<IActivity> activities;

	/**
	 * The constructor.
	 * 
	 * @param roleName 		The Role name.
	 * @param description 	The Role description.
	 * @param activities 	The list of Activities for this Role.
	 */
	ITKORole(String roleName, String description, ITKOActivity[] activities) {
		// Name and description are stored as given; every constant passes the same string for
		// both, so getName and getDescription return equal text for all of them.
		this.roleName = roleName;
		this.description = description;

		// A null or empty array skips this whole block and leaves activities null rather than an
		// empty list, so getActivities would then return null. None of the constants above passes
		// one; GUEST's three entries are the smallest list.
		if ((activities != null) && (activities.length > 0)) {
			// The field is still null at this point in construction, so the list is created here,
			// and only for a role with at least one activity.
			if (this.activities == null) {
				this.activities = new ArrayList<IActivity>();
			}

			// Entries are copied in array order into the IActivity-typed list; a repeated constant
			// would be kept and would appear twice in getActivities.
			for (ITKOActivity item : activities) {
				this.activities.add(item);
			}
		}
	}

	/**
	 * @see com.obvelor.lisa.acl.standards.IRole#getName()
	 */
	public String getName() {
		// Returns the text fixed by the constant's declaration; it never changes after class
		// loading.
		return roleName;
	}

	/**
	 * @see com.obvelor.lisa.acl.standards.IRole#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @see com.obvelor.lisa.acl.standards.IRole#getActivities()
	 */
	public List<IActivity> getActivities() {
		// Returns the field itself, not a copy, so every caller of this constant shares one list
		// and sees any change another caller makes to it; it is null only for a role built from a
		// null or empty array.
		return activities;
	}
}
