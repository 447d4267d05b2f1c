/*
 * Defines the fixed tree of permission activities, where each constant names its parent and the
 * constructor adds the new constant to that parent's child list. The whole tree is therefore built
 * once, during enum class initialization, in declaration order, and a parent must be declared
 * above its children because Java rejects forward references to enum constants in constructor
 * arguments. Constants with a null parent are roots of separate branches. Some constants also
 * carry extra data through an overloaded constructor: a list of string items or a list of numeric
 * limits. Lookups walk the tree downward by name through hasSubActivity.
 */
package com.obvelor.lisa.acl.standards.permissions.shared;

import java.util.ArrayList;
import java.util.List;

public enum ITKOActivity implements IActivity {

	/**
	 * Each branch root passes a null parent, so it registers with no one and getParentActivity
	 * returns null for it; most roots also use an empty description.
	 */
	LISA_CONSOLE_ADMINISTRATION("LISA Console Administration", 			"", 											null),
	ACCESS_LISA_CONSOLE("Access LISA Console", 							"Log into lisa console web app", 				LISA_CONSOLE_ADMINISTRATION),
	ACCESS_SERVER_CONSOLE("Access Server Console", 						"Log into server console", 						LISA_CONSOLE_ADMINISTRATION),
	ACCESS_PATHFINDER_CONSOLE("Access Pathfinder Console", 				"Log into pathfinder console", 					LISA_CONSOLE_ADMINISTRATION),
	USER_ROLE_ADMINISTRATION("User and Role Administration", 			"", 											null),
	TEST_SUITE_ADMINISTRATION("Test/Suite Administration",				"",												null),
	/**
	 * Passing an ITKOActivityNumericLimit array selects the numeric-limit constructor, because
	 * Java arrays are covariant and this array fits IActivityNumericLimit[] but not String[];
	 * STAGE_TEST ends up with a one-element limits list holding MAX_TESTS_STAGED.
	 */
	STAGE_TEST("Stage Test",                                            "Stage a Test",                                 TEST_SUITE_ADMINISTRATION, 
			new ITKOActivityNumericLimit[] {ITKOActivityNumericLimit.MAX_TESTS_STAGED}),
	STAGE_SUITE("Stage Suite",                                          "Stage a Suite",                                TEST_SUITE_ADMINISTRATION,
			new ITKOActivityNumericLimit[] {ITKOActivityNumericLimit.MAX_SUITES_STAGED}),
	STOP_TEST("Stop Test",                                              "Stop a Running Test",                          TEST_SUITE_ADMINISTRATION ),
	KILL_TEST("Kill Test",                                              "Kill a Running Test",                          TEST_SUITE_ADMINISTRATION ),
	OPTIMIZE_TEST("Optimize Test",                                      "Use Load Test Optimizer",                      TEST_SUITE_ADMINISTRATION ),
	VIEW_TEST("View Test",                                              "View a Running Test",                          TEST_SUITE_ADMINISTRATION ),
	QUICK_STAGE_TEST("Quick Stage Test",                                "Quick Stage a Test",                           TEST_SUITE_ADMINISTRATION ),
	STAGE_LOCAL_SUITE("Stage Local Suite",	                            "Stage a Local Suite",                          TEST_SUITE_ADMINISTRATION ),
    //VSE activities
	VSE_ADMINISTRATION("Virtual Services Administration",				"",												null),
	VIEW_VSE_DASHBOARD("View VSE Dashboard",                            "",                                             VSE_ADMINISTRATION ),
	VSE_SERVER_ADMINISTRATION("VSE Server Administration",				"",												VSE_ADMINISTRATION),
	CONFIGURE_VSE_TRACKING_DATA_CLEANUP("Configure VSE Tracking Data Cleanup",		"",										VSE_SERVER_ADMINISTRATION ),
    STOP_VSE_SERVER("Stop VSE Server",                      		 	"",                                             VSE_SERVER_ADMINISTRATION ),
	RESET_VSE_SERVER("Reset VSE Server",                             	"",                                             VSE_SERVER_ADMINISTRATION ),
	MONITOR_VSE_SERVER("Monitor VSE Server",                          	"",                                             VSE_SERVER_ADMINISTRATION ),
	VSE_SERVICE_ADMINISTRATION("VSE Service Administration",			"",												VSE_ADMINISTRATION),
	VSE_SERVICE_DEPLOYMENT("VSE Service Deployment",					"",												VSE_SERVICE_ADMINISTRATION),
	RETRIEVE_VSE_SERVICE_ARCHIVE("VSE Service Archive Retrieval",               "",      VSE_SERVICE_ADMINISTRATION),
	VSE_SERVICE_EXECUTION("VSE Service Execution",               		"",      VSE_SERVICE_ADMINISTRATION),
	/**
	 * START_VSE_SERVICE sits three levels below a root: VSE_ADMINISTRATION, then
	 * VSE_SERVICE_ADMINISTRATION, then VSE_SERVICE_EXECUTION, then this entry.
	 */
	START_VSE_SERVICE("Start VSE Service",                   			"",      VSE_SERVICE_EXECUTION),
	STOP_VSE_SERVICE("Stop VSE Service",                    			"",      VSE_SERVICE_EXECUTION),
	UPDATE_DEPLOYED_VSE_SERVICE("Update Deployed VSE Service",                  "",      VSE_SERVICE_ADMINISTRATION),
	/**
	 * The UPDATE_VS entries hang under UPDATE_DEPLOYED_VSE_SERVICE, one of the deepest chains:
	 * VSE_ADMINISTRATION > VSE_SERVICE_ADMINISTRATION > UPDATE_DEPLOYED_VSE_SERVICE >
	 * UPDATE_VS_CAPACITY.
	 */
	UPDATE_VS_CAPACITY("Update Virtual Service Capacity",				"",      UPDATE_DEPLOYED_VSE_SERVICE),
	UPDATE_VS_THINK_SCALE("Update Virtual Service Think Scale",			"",      UPDATE_DEPLOYED_VSE_SERVICE),
	UPDATE_VS_AUTO_RESTART("Update Virtual Service Auto-Restart",			"",      UPDATE_DEPLOYED_VSE_SERVICE),
	SET_VS_EXECUTION_MODE("Set Virtual Service Execution Mode",			"",      VSE_SERVICE_ADMINISTRATION),
	RESET_VS_TRANSACTION_COUNTS("Reset Virtual Service Transaction Counts",				"",      VSE_SERVICE_ADMINISTRATION),
	HEAL_VS_SERVICE_IMAGE("Heal Virtual Service Image",					"",      VSE_SERVICE_ADMINISTRATION),
    //end vse
	LISA_SERVER_ADMINISTRATION("LISA Server Administration",            "",                                             null),
	DEBUG_SERVER("Debug Lisa Server",                        		 	"Debug Lisa Server",                            LISA_SERVER_ADMINISTRATION ),
	MONITOR_REGISTRY("Monitor Registry",                                "Monitor Registry",                             LISA_SERVER_ADMINISTRATION),
	RESET_REGISTRY("Reset Registry",                                    "Reset Registry",                               LISA_SERVER_ADMINISTRATION ),
	STOP_REGISTRY("Stop Registry",                                      "",                                             LISA_SERVER_ADMINISTRATION ),
	MONITOR_COORDINATOR("Monitor Coordinator",                          "Monitor Coordinator",                          LISA_SERVER_ADMINISTRATION ),
	RESET_COORDINATOR("Reset Coordinator",                              "Reset Coordinator",                            LISA_SERVER_ADMINISTRATION ),
	STOP_COORDINATOR("Stop Coordinator",                                "Stop Coordinator",                             LISA_SERVER_ADMINISTRATION ),
	MONITOR_SIMULATOR("Monitor Simulator",                              "Monitor Simulator",                            LISA_SERVER_ADMINISTRATION ),
	RESET_SIMULATOR("Reset Simulator",                                 "Reset Simulator",                             LISA_SERVER_ADMINISTRATION ),
	STOP_SIMULATOR("Stop Simulator",                                   "Stop Simulator",                              LISA_SERVER_ADMINISTRATION ),
	
	CVS_ADMINISTRATION("CVS Administration", "", null),
	CVS_VIEW_DASHBOARD("View CVS Dashboard", "", CVS_ADMINISTRATION),
	CVS_DEPLOY_MONITOR("Deploy or re-deploy monitor to CVS", "", CVS_ADMINISTRATION),
	CVS_DELETE_MONITOR("Delete monitor from CVS", "", CVS_ADMINISTRATION),
	CVS_RUN_MONITOR_NOW("Run monitor immediately on CVS", "", CVS_ADMINISTRATION),
	CVS_ACTIVATE_DEACTIVATE_MONITOR("Activate/Deactivate monitor on CVS", "", CVS_ADMINISTRATION),
	
	
	REPORT_ADMINISTRATION("Report Administration", "", null),
	VIEW_REPORTS("Access reporting console", "", REPORT_ADMINISTRATION),
	REPORT_VIEW_DATA("View report data", "", REPORT_ADMINISTRATION),
	REPORT_VIEW_OTHERS_DATA("View other users' report data", "", REPORT_ADMINISTRATION),
	REPORT_VIEW_PDF("View PDF report data", "", REPORT_ADMINISTRATION),
	REPORT_VIEW_OTHERS_PDF("View other's PDF report data", "", REPORT_ADMINISTRATION),
	REPORT_IMPORT_XML_DATA("Import XML report data", "", REPORT_ADMINISTRATION),
	REPORT_EXPORT_XML_DATA("Export XML report data", "", REPORT_ADMINISTRATION),
	REPORT_EXPORT_OTHERS_XML_DATA("Export other's XML report data", "", REPORT_ADMINISTRATION),
	REPORT_EXPORT_EXCEL_DATA("Export Excel report data", "", REPORT_ADMINISTRATION),
	REPORT_EXPORT_OTHERS_EXCEL_DATA("Export other's Excel report data", "", REPORT_ADMINISTRATION),
	REPORT_DELETE_DATA("Delete report data", "", REPORT_ADMINISTRATION),
	REPORT_DELETE_OTHERS_DATA("Delete other's report data", "", REPORT_ADMINISTRATION),
	REPORT_CREATE_FILTER("Create report filter", "", REPORT_ADMINISTRATION),
	REPORT_DELETE_FILTER("Delete report filter", "", REPORT_ADMINISTRATION),
	REPORT_DELETE_OTHERS_FILTER("Delete other's report filter", "", REPORT_ADMINISTRATION),
	REPORT_VIEW_ALL_FILTERS("View all filters", "", REPORT_ADMINISTRATION),
	
	
	METRIC_EVENT_ADMINISTRATION("Metric/Event Administration", "", null),
	ADD_METRIC("Add metric at runtime", "", METRIC_EVENT_ADMINISTRATION),
	REMOVE_METRIC("Remove metric at runtime",  "", METRIC_EVENT_ADMINISTRATION),
	PAUSE_METRIC("Pause metrics collection", "", METRIC_EVENT_ADMINISTRATION),
	SAVE_INTERVAL_DATA("Save interval data", "", METRIC_EVENT_ADMINISTRATION),
	SAVE_METRIC_DATA("Save metric data", "", METRIC_EVENT_ADMINISTRATION),
	SAVE_EVENT_DATA("Save event data","", METRIC_EVENT_ADMINISTRATION),
	
	
	PATHFINDER_ADMINISTRATION("Pathfinder Administration", "", null),
	VIEW_PATHS("View Paths", "", PATHFINDER_ADMINISTRATION),
	CREATE_DATASETS("Create Data Sets", "", PATHFINDER_ADMINISTRATION),
	CREATE_BASELINES("Create Baselines", "", PATHFINDER_ADMINISTRATION),
	CREATE_VS_MODELS("Create Virtual Service Models", "", PATHFINDER_ADMINISTRATION),
	VIEW_DEFECTS("View Cases", "", PATHFINDER_ADMINISTRATION),
	EDIT_DEFECT("Edit Cases", "", PATHFINDER_ADMINISTRATION),
	VIEW_AGENTS("View Agents", "", PATHFINDER_ADMINISTRATION),
	AGENT_ADMINISTRATION("Agent Administration", "", PATHFINDER_ADMINISTRATION),
	IMPORT_PATHS("Import Paths", "", PATHFINDER_ADMINISTRATION),
	EXPORT_PATHS("Export Paths", "", PATHFINDER_ADMINISTRATION),
	USE_DEV_CONSOLE("Use Dev Console", "", PATHFINDER_ADMINISTRATION),
	
	
	WORKSTATION_ACTIVITIES("LISA Workstation", "", null),
	START_WORKSTATION("Start LISA Workstation", "", WORKSTATION_ACTIVITIES),
	VIEW_CONFIGURATION("View a Configuration", "",  WORKSTATION_ACTIVITIES),
	EDIT_CONFIGURATION("Edit a Configuration", "",  WORKSTATION_ACTIVITIES),
	NEW_CONFIGURATION("Create a New Configuration", "",  WORKSTATION_ACTIVITIES),
	VIEW_STAGING_DOCUMENT("View a Staging Document", "",  WORKSTATION_ACTIVITIES),
	EDIT_STAGING_DOCUMENT("Edit a Staging Document", "",  WORKSTATION_ACTIVITIES),
	NEW_STAGING_DOCUMENT("Create a New Staging Document", "",  WORKSTATION_ACTIVITIES),
	VIEW_SUITE("View a Suite", "",  WORKSTATION_ACTIVITIES),
	EDIT_SUITE("Edit a Suite", "",  WORKSTATION_ACTIVITIES),
	NEW_SUITE("Create a New Suite",  "", WORKSTATION_ACTIVITIES),
	VIEW_TEST_CASE("View a Test Case", "",  WORKSTATION_ACTIVITIES),
	EDIT_TEST_CASE("Edit a Test Case", "",  WORKSTATION_ACTIVITIES),
	NEW_TEST_CASE("Create a New Test Case", "",  WORKSTATION_ACTIVITIES),
	VIEW_AUDIT_DOCUMENT("View an Audit Document", "",  WORKSTATION_ACTIVITIES),
	EDIT_AUDIT_DOCUMENT("Edit an Audit Document", "",  WORKSTATION_ACTIVITIES),
	NEW_AUDIT_DOCUMENT("Create a New Audit Document", "",  WORKSTATION_ACTIVITIES),
	VIEW_VSM("View Virtual Service Model", "",  WORKSTATION_ACTIVITIES),
	EDIT_VSM("Edit Virtual Service Model", "",  WORKSTATION_ACTIVITIES),
	NEW_VSM("Create a New Virtual Service Model", "",  WORKSTATION_ACTIVITIES),
	VIEW_VSI("View Virtual Service Image", "",  WORKSTATION_ACTIVITIES),
	EDIT_VSI("Edit Virtual Service Image", "",  WORKSTATION_ACTIVITIES),
	NEW_VSI("Create a New Virtual Service Image", "",  WORKSTATION_ACTIVITIES),
	EXECUTE_ITR("Execute ITR",                  "Execute Interactive Test Run (ITR)", WORKSTATION_ACTIVITIES ),
	EXECUTE_INSTANT_REPLAY("Execute Instant Replay",     "Execute Instant Replay",   WORKSTATION_ACTIVITIES ),
	VIEW_ITR_PROPERTIES("View ITR Properties",           "View Properties Tab in ITR Panel", WORKSTATION_ACTIVITIES ),
	VIEW_ITR_TEST_EVENTS("View ITR Test Events",         "View Test Events Tab in ITR Panel", WORKSTATION_ACTIVITIES ),
	
    CLOUD_ACTIVITIES("Cloud Lab Integration", "Activities for managing access to cloud resources.", null),
    CLOUD_LIST_LABS("List Available Labs", "Can a user list available labs.", CLOUD_ACTIVITIES),
    CLOUD_START_STOP_LABS("Start / Stop Labs", "Can a user start/stop labs.", CLOUD_ACTIVITIES),
    CLOUD_EXPAND_LABS("Expand Labs", "Can a user start additional resources.", CLOUD_ACTIVITIES),
    CLOUD_KILL_OTHER_LABS("Kill Other User's Labs", "Can a user kill someone else's labs.", CLOUD_ACTIVITIES),
	
    //Target access activities
    CAN_ACCESS_ANY_TARGET("Can access any target", "", null),
    				
    /**
     * The String array selects the list-item constructor, so this root starts with one
     * ActivityListItem built from the regex ".*", a pattern that matches any string.
     */
    CAN_ACCESS_SPECIFIC_TARGETS("Can only access a given list of targets",  "List of regexes for things they can access", null, new String[] {".*"})

	;

	/**
	 * Set once in the constructor; null only for root activities.
	 */
	private final ITKOActivity parent;
	/**
	 * Initialized by the field initializer before any constructor body runs, so a parent declared
	 * earlier always has a non-null list when a child calls addChildActivity on it.
	 */
	private List<IActivity> children = new ArrayList<IActivity>();
	private final String activityName;
	private final String description;
	/**
	 * Stays null unless the String[] constructor receives a non-empty array, so callers of
	 * getActivityItems must handle null.
	 */
	private List<ActivityListItem> listItems;
	/**
	 * Stays null unless the numeric-limit constructor receives a non-empty array; every constant
	 * other than STAGE_TEST and STAGE_SUITE leaves it null.
	 */
	private List<IActivityNumericLimit> numericLimitslist;

	
	/**
	 * Registering with the parent here means each constant joins the tree as soon as it is
	 * created, with no separate wiring step.
	 */
	ITKOActivity(String sName, String sDescription, ITKOActivity sParent) {
		activityName=sName;
		description=sDescription;
		parent=sParent;
		
		if ( parent != null ) {
			// Adds this constant to the end of the parent's children, so child order follows
			// declaration order.
			parent.addChildActivity(this);
		}
	}

	/**
	 * Delegates to the base constructor first, so the parent link and child registration happen
	 * before the list items are filled in.
	 */
	ITKOActivity(String sName, String sDescription, ITKOActivity sParent, String[] listValues) {
		this(sName, sDescription, sParent);
		// A null or empty array leaves listItems null rather than creating an empty list.
		if ( listValues != null && listValues.length > 0) {
			if ( listItems == null) {
				listItems = new ArrayList<ActivityListItem>();
			}
			// Wraps each string in its own ActivityListItem in array order; duplicate strings
			// produce duplicate items.
			for ( String val: listValues ) {
				listItems.add(new ActivityListItem ( val));
			}
		}
		
	}

	//constructor for activities carrying numeric limits
	ITKOActivity(String sName, String sDescription, ITKOActivity sParent, IActivityNumericLimit[] numericLimitVals ) {
		// Same pattern as the list-item constructor: register with the parent first, then copy
		// each limit reference into a new list.
		this(sName, sDescription, sParent);
		// A null or zero-length array leaves numericLimitslist null.
		if ( numericLimitVals != null && numericLimitVals.length > 0) {
			if ( numericLimitslist == null) {
				numericLimitslist = new ArrayList<IActivityNumericLimit>();
			}
			// Copies only the references, so the list holds the shared enum limit constants
			// themselves.
			for ( IActivityNumericLimit val: numericLimitVals ) {
				numericLimitslist.add( val );
			}
		}
		
	}
	
	@Override
	public String getName() {
		return activityName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public IActivity getParentActivity() {
		return parent;
	}

	/**
	 * Called only from the constructor of a child whose parent is this constant; private so the
	 * tree cannot be extended after initialization through this method.
	 */
	private void addChildActivity(ITKOActivity child) {
		// The field initializer has already created the list by the time a child registers, so
		// this branch only guards against a null list.
		if ( children == null ) {
			children = new ArrayList<IActivity>();
		}
		
		children.add(child);
	}
	
	/**
	 * Returns the internal list itself rather than a copy, so any change a caller makes alters the
	 * tree seen by every other user of the enum.
	 */
	@Override
	public List<IActivity> getChildActivities() {
		return children;
	}

	/**
	 * Depth-first search through all descendants, comparing by name rather than identity. For
	 * example, VSE_ADMINISTRATION.hasSubActivity(START_VSE_SERVICE) checks VIEW_VSE_DASHBOARD and
	 * VSE_SERVER_ADMINISTRATION with their subtrees, then descends into
	 * VSE_SERVICE_ADMINISTRATION, then VSE_SERVICE_EXECUTION, where the name matches and true is
	 * returned.
	 */
	@Override
	public boolean hasSubActivity(IActivity child) {
		// A null child, or a missing child list, answers false instead of throwing.
		if ( children == null || child == null) {
			return false;
		}
		for ( IActivity childAct : children) {
			// Any activity with an equal name counts as a match, including an IActivity from
			// another implementation that happens to share the name.
			if ( childAct.getName().equals( child.getName()) ) {
				return true;
			}
			// Recursion through IActivity.hasSubActivity lets the search continue into children of
			// any implementation, not only ITKOActivity.
			if ( childAct.hasSubActivity(child) ) {
				return true;
			}
			
		}
		// Reached when no descendant matches, which includes asking an activity about itself,
		// since the search never compares against this constant's own name.
		return false;
	}

	/**
	 * Returns the live list, or null when the constant was built without list values; only
	 * CAN_ACCESS_SPECIFIC_TARGETS gets a list.
	 */
	@Override
	public List<ActivityListItem> getActivityItems() {
		return listItems;
	}

	/**
	 * Returns the live list, or null when the constant was built without limits.
	 */
	@Override
	public List<IActivityNumericLimit> getNumericLimits() {
		return numericLimitslist;
	}

	/**
	 * Returns null for every constant.
	 */
	@Override
	public CustomActivityInfo getCustomActivityInfo() {
		return null;
	}
	
}
