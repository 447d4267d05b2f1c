/*
 * Defines the fixed set of roles as enum constants, each bundling a display name, a description,
 * an ordered list of activity permissions and two i18n keys. The constructor copies each
 * constant's activity array into a list once, during class initialization, and the getters expose
 * those stored values through the IRole interface. getRoleByName maps a display name such as "Test
 * Runner" back to its constant by scanning values(). Because enum constants are process-wide
 * singletons, the two i18n setters change state shared by every caller holding a role.
 */
package com.obvelor.lisa.acl.standards.shared;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;

import java.util.ArrayList;
import java.util.List;

public enum ITKORole implements IRole {

	/**
	 * The arguments, in order, are display name, description, activity array, and the i18n keys
	 * for name and description; every constant passes the same key string for both. Activities are
	 * stored exactly as listed, with no inheritance between roles, so granting an activity to
	 * several roles means editing each array.
	 */
	SUPER_USER("Super User",
				"Super User",
				new ITKOActivity[] {
					ITKOActivity.LISA_CONSOLE_ADMINISTRATION,
					ITKOActivity.USER_ROLE_ADMINISTRATION,
					ITKOActivity.RESOURCE_ADMINISTRATION,
					ITKOActivity.TEST_SUITE_ADMINISTRATION,
					ITKOActivity.VSE_ADMINISTRATION,
					ITKOActivity.LISA_SERVER_ADMINISTRATION,
					ITKOActivity.CVS_ADMINISTRATION,
					ITKOActivity.REPORT_ADMINISTRATION,
					ITKOActivity.METRIC_EVENT_ADMINISTRATION,
					ITKOActivity.PATHFINDER_ADMINISTRATION,
					ITKOActivity.WORKSTATION_ACTIVITIES,
					ITKOActivity.CLOUD_ACTIVITIES
				},
				"autogen.acl.standards.ITKORole.str.0",
				"autogen.acl.standards.ITKORole.str.0"),
	/**
	 * Keeps SUPER_USER's list except LISA_CONSOLE_ADMINISTRATION, USER_ROLE_ADMINISTRATION and
	 * RESOURCE_ADMINISTRATION, and adds ACCESS_LISA_CONSOLE and VIEW_VS_EASY_CONSOLE.
	 */
	LISA_ADMINISTRATOR( 
				"LISA Administrator",
				"LISA Administrator",
				new ITKOActivity[] {
					ITKOActivity.ACCESS_LISA_CONSOLE,
					ITKOActivity.TEST_SUITE_ADMINISTRATION,
					ITKOActivity.VSE_ADMINISTRATION,
					ITKOActivity.VIEW_VS_EASY_CONSOLE,
					ITKOActivity.LISA_SERVER_ADMINISTRATION,
					ITKOActivity.CVS_ADMINISTRATION,
					ITKOActivity.REPORT_ADMINISTRATION,
					ITKOActivity.METRIC_EVENT_ADMINISTRATION,
					ITKOActivity.PATHFINDER_ADMINISTRATION,
					ITKOActivity.WORKSTATION_ACTIVITIES,
					ITKOActivity.CLOUD_ACTIVITIES					
				},
				"autogen.acl.standards.ITKORole.str.1",
				"autogen.acl.standards.ITKORole.str.1"),
	TEST_ADMINISTRATOR( 
				"Test Administrator",
				"Test Administrator",
				new ITKOActivity[] {
					ITKOActivity.ACCESS_LISA_CONSOLE,
					ITKOActivity.TEST_SUITE_ADMINISTRATION,
					ITKOActivity.VSE_ADMINISTRATION,
					ITKOActivity.VIEW_VS_EASY_CONSOLE,
					ITKOActivity.WORKSTATION_ACTIVITIES,
					ITKOActivity.MONITOR_COORDINATOR,
					ITKOActivity.CLOUD_ACTIVITIES
				} ,
				"autogen.acl.standards.ITKORole.str.2",
				"autogen.acl.standards.ITKORole.str.2"),
	/**
	 * Only this constant and SUPER_USER list USER_ROLE_ADMINISTRATION and RESOURCE_ADMINISTRATION.
	 * The key suffixes run out of declaration order, with .str.0 through .str.12 each used once,
	 * so a new role that takes an unused suffix keeps every key distinct.
	 */
	SYSTEM_ADMINISTRATION( 
			"System Administration",
			"System Administration",
			new ITKOActivity[] {
				ITKOActivity.ACCESS_LISA_CONSOLE,
				ITKOActivity.ACCESS_SERVER_CONSOLE,
				ITKOActivity.USER_ROLE_ADMINISTRATION,
				ITKOActivity.RESOURCE_ADMINISTRATION,
				ITKOActivity.VSE_SERVER_ADMINISTRATION,
				ITKOActivity.LISA_SERVER_ADMINISTRATION,
			} ,
			"autogen.acl.standards.ITKORole.str.12" ,
			"autogen.acl.standards.ITKORole.str.12" ),
	/**
	 * Holds TEST_POWER's activities plus ACCESS_PATHFINDER_CONSOLE and PATHFINDER_ADMINISTRATION.
	 * The three power roles share a long common list, so a change meant for all of them must be
	 * made in each array. The description differs from the name only in case, and getRoleByName
	 * matches the name, "PF Power".
	 */
	PF_POWER( 
		"PF Power",
		"PF POWER",
		new ITKOActivity[] {
				ITKOActivity.ACCESS_LISA_CONSOLE,
				ITKOActivity.ACCESS_PATHFINDER_CONSOLE,
				ITKOActivity.PATHFINDER_ADMINISTRATION,
				ITKOActivity.METRIC_EVENT_ADMINISTRATION,
				ITKOActivity.MONITOR_COORDINATOR,
				ITKOActivity.EDIT_CONFIGURATION,
				ITKOActivity.NEW_CONFIGURATION,
				ITKOActivity.EDIT_STAGING_DOCUMENT,
				ITKOActivity.NEW_STAGING_DOCUMENT,
				ITKOActivity.EDIT_SUITE,
				ITKOActivity.NEW_SUITE,
				ITKOActivity.EDIT_TEST_CASE,
				ITKOActivity.NEW_TEST_CASE,
				ITKOActivity.EDIT_AUDIT_DOCUMENT,
				ITKOActivity.NEW_AUDIT_DOCUMENT,
				ITKOActivity.EXECUTE_ITR,
				ITKOActivity.EXECUTE_INSTANT_REPLAY,
				ITKOActivity.CLOUD_START_STOP_LABS,
				ITKOActivity.CLOUD_KILL_OTHER_LABS,
				ITKOActivity.VIEW_VS_EASY_CONSOLE,
				ITKOActivity.TEST_SUITE_ADMINISTRATION,
				ITKOActivity.VIEW_VSE_DASHBOARD,
				ITKOActivity.VSE_SERVICE_DEPLOYMENT,
				ITKOActivity.RETRIEVE_VSE_SERVICE_ARCHIVE,
				ITKOActivity.START_VSE_SERVICE,
				ITKOActivity.STOP_VSE_SERVICE,
				ITKOActivity.UPDATE_DEPLOYED_VSE_SERVICE,
				ITKOActivity.UPDATE_VS_CAPACITY,
				ITKOActivity.UPDATE_VS_THINK_SCALE,
				ITKOActivity.UPDATE_VS_AUTO_RESTART,
				ITKOActivity.UPDATE_VS_GROUP_TAG,
				ITKOActivity.SET_VS_EXECUTION_MODE,
				ITKOActivity.RESET_VS_TRANSACTION_COUNTS,
				ITKOActivity.CVS_ADMINISTRATION,
				ITKOActivity.REPORT_ADMINISTRATION,
				ITKOActivity.START_WORKSTATION,
				ITKOActivity.VIEW_CONFIGURATION,
				ITKOActivity.VIEW_STAGING_DOCUMENT,
				ITKOActivity.VIEW_SUITE,
				ITKOActivity.VIEW_TEST_CASE,
				ITKOActivity.VIEW_AUDIT_DOCUMENT,
				ITKOActivity.VIEW_VSM,
				ITKOActivity.VIEW_VSI,
				ITKOActivity.VIEW_ITR_PROPERTIES,
				ITKOActivity.VIEW_ITR_TEST_EVENTS,
				ITKOActivity.CLOUD_LIST_LABS,
				ITKOActivity.CLOUD_EXPAND_LABS
				},
				"autogen.acl.standards.ITKORole.str.8",
				"autogen.acl.standards.ITKORole.str.8"	),
	/**
	 * Equals TEST_POWER's list plus seven entries: ACCESS_SERVER_CONSOLE, HEAL_VS_SERVICE_IMAGE,
	 * EDIT_VSM, NEW_VSM, EDIT_VSI, NEW_VSI and MONITOR_VSE_SERVER.
	 */
	SV_POWER( 
			"SV Power",
			"SV POWER",
			new ITKOActivity[] {
				ITKOActivity.ACCESS_LISA_CONSOLE,
				ITKOActivity.ACCESS_SERVER_CONSOLE,
				ITKOActivity.MONITOR_COORDINATOR,
				ITKOActivity.HEAL_VS_SERVICE_IMAGE,
				ITKOActivity.EDIT_VSM,
				ITKOActivity.NEW_VSM,
				ITKOActivity.EDIT_VSI,
				ITKOActivity.NEW_VSI,
				ITKOActivity.METRIC_EVENT_ADMINISTRATION,
				ITKOActivity.EDIT_CONFIGURATION,
				ITKOActivity.NEW_CONFIGURATION,
				ITKOActivity.EDIT_STAGING_DOCUMENT,
				ITKOActivity.NEW_STAGING_DOCUMENT,
				ITKOActivity.EDIT_SUITE,
				ITKOActivity.NEW_SUITE,
				ITKOActivity.EDIT_TEST_CASE,
				ITKOActivity.NEW_TEST_CASE,
				ITKOActivity.EDIT_AUDIT_DOCUMENT,
				ITKOActivity.NEW_AUDIT_DOCUMENT,
				ITKOActivity.EXECUTE_ITR,
				ITKOActivity.EXECUTE_INSTANT_REPLAY,
				ITKOActivity.CLOUD_START_STOP_LABS,
				ITKOActivity.CLOUD_KILL_OTHER_LABS,
				ITKOActivity.VIEW_VS_EASY_CONSOLE,
				ITKOActivity.MONITOR_VSE_SERVER,
				ITKOActivity.TEST_SUITE_ADMINISTRATION,
				ITKOActivity.VIEW_VSE_DASHBOARD,
				ITKOActivity.VSE_SERVICE_DEPLOYMENT,
				ITKOActivity.RETRIEVE_VSE_SERVICE_ARCHIVE,
				ITKOActivity.START_VSE_SERVICE,
				ITKOActivity.STOP_VSE_SERVICE,
				ITKOActivity.UPDATE_DEPLOYED_VSE_SERVICE,
				ITKOActivity.UPDATE_VS_CAPACITY,
				ITKOActivity.UPDATE_VS_THINK_SCALE,
				ITKOActivity.UPDATE_VS_AUTO_RESTART,
				ITKOActivity.UPDATE_VS_GROUP_TAG,
				ITKOActivity.SET_VS_EXECUTION_MODE,
				ITKOActivity.RESET_VS_TRANSACTION_COUNTS,
				ITKOActivity.CVS_ADMINISTRATION,
				ITKOActivity.REPORT_ADMINISTRATION,
				ITKOActivity.START_WORKSTATION,
				ITKOActivity.VIEW_CONFIGURATION,
				ITKOActivity.VIEW_STAGING_DOCUMENT,
				ITKOActivity.VIEW_SUITE,
				ITKOActivity.VIEW_TEST_CASE,
				ITKOActivity.VIEW_AUDIT_DOCUMENT,
				ITKOActivity.VIEW_VSM,
				ITKOActivity.VIEW_VSI,
				ITKOActivity.VIEW_ITR_PROPERTIES,
				ITKOActivity.VIEW_ITR_TEST_EVENTS,
				ITKOActivity.CLOUD_LIST_LABS,
				ITKOActivity.CLOUD_EXPAND_LABS
			},
			"autogen.acl.standards.ITKORole.str.9",
			"autogen.acl.standards.ITKORole.str.9"	),
	/**
	 * Compared with RUNTIME, this list adds METRIC_EVENT_ADMINISTRATION, the ten EDIT_ and NEW_
	 * entries, EXECUTE_ITR, EXECUTE_INSTANT_REPLAY, CLOUD_START_STOP_LABS and
	 * CLOUD_KILL_OTHER_LABS. It omits RUNTIME's last six entries.
	 */
	TEST_POWER( 
					"Test Power",
					"Test POWER",
					new ITKOActivity[] {
					ITKOActivity.ACCESS_LISA_CONSOLE,
					ITKOActivity.METRIC_EVENT_ADMINISTRATION,
					ITKOActivity.MONITOR_COORDINATOR,
					ITKOActivity.EDIT_CONFIGURATION,
					ITKOActivity.NEW_CONFIGURATION,
					ITKOActivity.EDIT_STAGING_DOCUMENT,
					ITKOActivity.NEW_STAGING_DOCUMENT,
					ITKOActivity.EDIT_SUITE,
					ITKOActivity.NEW_SUITE,
					ITKOActivity.EDIT_TEST_CASE,
					ITKOActivity.NEW_TEST_CASE,
					ITKOActivity.EDIT_AUDIT_DOCUMENT,
					ITKOActivity.NEW_AUDIT_DOCUMENT,
					ITKOActivity.EXECUTE_ITR,
					ITKOActivity.EXECUTE_INSTANT_REPLAY,
					ITKOActivity.CLOUD_START_STOP_LABS,
					ITKOActivity.CLOUD_KILL_OTHER_LABS,
					ITKOActivity.VIEW_VS_EASY_CONSOLE,
					ITKOActivity.TEST_SUITE_ADMINISTRATION,
					ITKOActivity.VIEW_VSE_DASHBOARD,
					ITKOActivity.VSE_SERVICE_DEPLOYMENT,
					ITKOActivity.RETRIEVE_VSE_SERVICE_ARCHIVE,
					ITKOActivity.START_VSE_SERVICE,
					ITKOActivity.STOP_VSE_SERVICE,
					ITKOActivity.UPDATE_DEPLOYED_VSE_SERVICE,
					ITKOActivity.UPDATE_VS_CAPACITY,
					ITKOActivity.UPDATE_VS_THINK_SCALE,
					ITKOActivity.UPDATE_VS_AUTO_RESTART,
					ITKOActivity.UPDATE_VS_GROUP_TAG,
					ITKOActivity.SET_VS_EXECUTION_MODE,
					ITKOActivity.RESET_VS_TRANSACTION_COUNTS,
					ITKOActivity.CVS_ADMINISTRATION,
					ITKOActivity.REPORT_ADMINISTRATION,
					ITKOActivity.START_WORKSTATION,
					ITKOActivity.VIEW_CONFIGURATION,
					ITKOActivity.VIEW_STAGING_DOCUMENT,
					ITKOActivity.VIEW_SUITE,
					ITKOActivity.VIEW_TEST_CASE,
					ITKOActivity.VIEW_AUDIT_DOCUMENT,
					ITKOActivity.VIEW_VSM,
					ITKOActivity.VIEW_VSI,
					ITKOActivity.VIEW_ITR_PROPERTIES,
					ITKOActivity.VIEW_ITR_TEST_EVENTS,
					ITKOActivity.CLOUD_LIST_LABS,
					ITKOActivity.CLOUD_EXPAND_LABS
				} ,
					"autogen.acl.standards.ITKORole.str.10" ,
					"autogen.acl.standards.ITKORole.str.10" ),
	/**
	 * The last six entries, from VIEW_PATHS to VIEW_AGENTS, appear in no other constant. Otherwise
	 * the list is the view and virtual-service part of TEST_POWER, without any edit, new or
	 * execute activity.
	 */
	RUNTIME( 
				"Runtime",
				"Runtime",
				new ITKOActivity[] {
					ITKOActivity.ACCESS_LISA_CONSOLE,
					ITKOActivity.VIEW_VS_EASY_CONSOLE,
					ITKOActivity.TEST_SUITE_ADMINISTRATION,
					ITKOActivity.VIEW_VSE_DASHBOARD,
					ITKOActivity.VSE_SERVICE_DEPLOYMENT,
					ITKOActivity.RETRIEVE_VSE_SERVICE_ARCHIVE,
					ITKOActivity.START_VSE_SERVICE,
					ITKOActivity.STOP_VSE_SERVICE,
					ITKOActivity.UPDATE_DEPLOYED_VSE_SERVICE,
					ITKOActivity.UPDATE_VS_CAPACITY,
					ITKOActivity.UPDATE_VS_THINK_SCALE,
					ITKOActivity.UPDATE_VS_AUTO_RESTART,
					ITKOActivity.UPDATE_VS_GROUP_TAG,
					ITKOActivity.SET_VS_EXECUTION_MODE,
					ITKOActivity.RESET_VS_TRANSACTION_COUNTS,
					ITKOActivity.CVS_ADMINISTRATION,
					ITKOActivity.REPORT_ADMINISTRATION,
					ITKOActivity.START_WORKSTATION,
					ITKOActivity.VIEW_CONFIGURATION,
					ITKOActivity.VIEW_STAGING_DOCUMENT,
					ITKOActivity.VIEW_SUITE,
					ITKOActivity.VIEW_TEST_CASE,
					ITKOActivity.VIEW_AUDIT_DOCUMENT,
					ITKOActivity.VIEW_VSM,
					ITKOActivity.VIEW_VSI,
					ITKOActivity.VIEW_ITR_PROPERTIES,
					ITKOActivity.VIEW_ITR_TEST_EVENTS,
					ITKOActivity.MONITOR_COORDINATOR,
					ITKOActivity.CLOUD_LIST_LABS,
					ITKOActivity.CLOUD_EXPAND_LABS,
					ITKOActivity.VIEW_PATHS,
					ITKOActivity.VIEW_POI,
					ITKOActivity.VIEW_DEFECTS,
					ITKOActivity.VIEW_MANUAL_CASE,
					ITKOActivity.ANALYZE_DEFECTS,
					ITKOActivity.VIEW_AGENTS
					
				} ,
					 "autogen.acl.standards.ITKORole.str.11",
					 "autogen.acl.standards.ITKORole.str.11" ),
	/**
	 * Same as TEST_ADMINISTRATOR minus VSE_ADMINISTRATION.
	 */
	TEST_RUNNER( 
					"Test Runner",
					"Test Runner",
					new ITKOActivity[] {
					ITKOActivity.ACCESS_LISA_CONSOLE,
					ITKOActivity.TEST_SUITE_ADMINISTRATION,
					ITKOActivity.WORKSTATION_ACTIVITIES,
					ITKOActivity.VIEW_VS_EASY_CONSOLE,
					ITKOActivity.MONITOR_COORDINATOR,
					ITKOActivity.CLOUD_ACTIVITIES
					}, 
					"autogen.acl.standards.ITKORole.str.3",
					"autogen.acl.standards.ITKORole.str.3" ),
	TEST_OBSERVER(  "Test Observer",
					"Test Observer",
					new ITKOActivity[] {
					ITKOActivity.ACCESS_LISA_CONSOLE,
					ITKOActivity.TEST_SUITE_ADMINISTRATION,
					ITKOActivity.START_WORKSTATION,
					ITKOActivity.VIEW_CONFIGURATION,
					ITKOActivity.VIEW_TEST_CASE,
					ITKOActivity.VIEW_SUITE,
					ITKOActivity.VIEW_STAGING_DOCUMENT,
					ITKOActivity.VIEW_AUDIT_DOCUMENT,
					ITKOActivity.VIEW_VS_EASY_CONSOLE,
					ITKOActivity.VIEW_VSM,
					ITKOActivity.VIEW_VSI,
					ITKOActivity.VIEW_ITR_PROPERTIES,
					ITKOActivity.VIEW_ITR_TEST_EVENTS,
					ITKOActivity.QUICK_STAGE_TEST,
					ITKOActivity.CLOUD_ACTIVITIES
				} , 
					"autogen.acl.standards.ITKORole.str.4",
					"autogen.acl.standards.ITKORole.str.4" ),
	
	/**
	 * Same as TEST_OBSERVER plus CVS_ADMINISTRATION.
	 */
	LOAD_TESTER( "Load Tester",
			"Load Tester",
			new ITKOActivity[] {
				ITKOActivity.ACCESS_LISA_CONSOLE,
				ITKOActivity.TEST_SUITE_ADMINISTRATION,
				ITKOActivity.CVS_ADMINISTRATION,
				ITKOActivity.START_WORKSTATION,
				ITKOActivity.VIEW_CONFIGURATION,
				ITKOActivity.VIEW_TEST_CASE,
				ITKOActivity.VIEW_SUITE,
				ITKOActivity.VIEW_STAGING_DOCUMENT,
				ITKOActivity.VIEW_AUDIT_DOCUMENT,
				ITKOActivity.VIEW_VS_EASY_CONSOLE,
				ITKOActivity.VIEW_VSM,
				ITKOActivity.VIEW_VSI,
				ITKOActivity.VIEW_ITR_PROPERTIES,
				ITKOActivity.VIEW_ITR_TEST_EVENTS,
				ITKOActivity.QUICK_STAGE_TEST,
				ITKOActivity.CLOUD_ACTIVITIES
			} , 
				"autogen.acl.standards.ITKORole.str.5",
				"autogen.acl.standards.ITKORole.str.5" ),
	/**
	 * Follows TEST_OBSERVER's view entries, but replaces CLOUD_ACTIVITIES with three specific lab
	 * entries: list, expand and start/stop.
	 */
	USER(  "User",
				"User",
				new ITKOActivity[] {
					ITKOActivity.ACCESS_LISA_CONSOLE,
					ITKOActivity.TEST_SUITE_ADMINISTRATION,
					ITKOActivity.START_WORKSTATION,
					ITKOActivity.VIEW_ITR_PROPERTIES,
					ITKOActivity.VIEW_ITR_TEST_EVENTS,
					ITKOActivity.VIEW_CONFIGURATION,
					ITKOActivity.VIEW_TEST_CASE,
					ITKOActivity.VIEW_SUITE,
					ITKOActivity.VIEW_STAGING_DOCUMENT,
					ITKOActivity.VIEW_AUDIT_DOCUMENT,
					ITKOActivity.VIEW_VS_EASY_CONSOLE,
					ITKOActivity.VIEW_VSM,
					ITKOActivity.VIEW_VSI,
					ITKOActivity.QUICK_STAGE_TEST,
					ITKOActivity.CLOUD_LIST_LABS,
					ITKOActivity.CLOUD_EXPAND_LABS,
					ITKOActivity.CLOUD_START_STOP_LABS
				},
					"autogen.acl.standards.ITKORole.str.6",
					"autogen.acl.standards.ITKORole.str.6"  ),
	/**
	 * Smallest list, with three entries.
	 */
	GUEST(  "Guest",
				"Guest",
				new ITKOActivity[] {
					ITKOActivity.START_WORKSTATION,
					ITKOActivity.VIEW_TEST_CASE,
					ITKOActivity.VIEW_SUITE
				},
					"autogen.acl.standards.ITKORole.str.7" ,
					"autogen.acl.standards.ITKORole.str.7" ),
					/**
					 * This semicolon ends the constant list; Java requires it before the fields
					 * and methods that follow.
					 */
					;

	/**
	 * Display name returned by getName and matched by getRoleByName. It is not the enum's name():
	 * SUPER_USER.getName() is "Super User", while SUPER_USER.name() is "SUPER_USER".
	 */
	private String                      roleName;
	/**
	 * Usually equal to the name, but the three power roles give it in a different case, for
	 * example "SV POWER".
	 */
	private String                      description;
	private List<IResourceGroup>        resourceGroups;
	private String	                    i18nRoleNameKey;
	private String 	                    i18nDescriptionKey;

	public String getI18nRoleNameKey() {
		return i18nRoleNameKey;
	}

	/**
	 * Each enum constant is a single shared instance, so this setter changes the key for every
	 * holder of the role for the rest of the run. The constructor value is not kept anywhere to
	 * restore.
	 */
	public void setI18nRoleNameKey(String i18nRoleNameKey) {
		this.i18nRoleNameKey = i18nRoleNameKey;
	}

	public String getI18nDescriptionKey() {
		return i18nDescriptionKey;
	}

	public void setI18nDescriptionKey(String i18nDescriptionKey) {
		this.i18nDescriptionKey = i18nDescriptionKey;
	}

	/**
	 * Filled once by the constructor in array order, with any duplicates kept. It stays null when
	 * a constant passes a null or empty array.
	 */
	private List<IActivity>             activities;

    /**
     * Runs once per constant during class initialization. Enum constructors cannot be public, so
     * roles can only be added as constants above.
     */
    ITKORole(String name, 
             String description, 
             ITKOActivity[] activities, 
             String i18nRoleNameKey, 
             String i18nDescriptionKey) {
        this.roleName = name;
        this.description = description;
        this.i18nRoleNameKey = i18nRoleNameKey;
        this.i18nDescriptionKey = i18nDescriptionKey;
        // This guard leaves activities null rather than empty for a null or zero-length array.
        // Every constant above passes a non-empty array, so getActivities returns a list for each
        // of them.
        if (activities != null && activities.length > 0) {
            // The field has no initializer, so it is always null here. The check only decides when
            // the list is created.
            if (this.activities == null) {
                this.activities = new ArrayList<IActivity>();
            }
            // Each ITKOActivity is widened to IActivity as it is added.
            for (ITKOActivity item : activities) {
                this.activities.add(item);
            }
        }
    }

    /**
     * Scans the 13 constants and compares each display name with String.equals, so matching is
     * exact and case-sensitive. "Test Runner" returns TEST_RUNNER, while "TEST_RUNNER" or "test
     * runner" returns null. A null argument also returns null, because equals(null) is false. All
     * display names are distinct, so at most one constant can match.
     */
    public static ITKORole getRoleByName(String name) {
        for(ITKORole role: ITKORole.values()){
            if (role.getName().equals(name)){
                    return role;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return roleName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<IActivity> getActivities() {
        // Returns the stored list itself, not a copy, so a caller that modifies it changes the
        // role's activities for every user.
        return activities;
    }

    @Override
    public List<IResourceGroup> getResourceGroups() {
        return resourceGroups;
    }
}
