/*
 * Defines a fixed set of permission activities as a tree of enum constants. Each constant holds a
 * display name and description, keys for localized text, an optional license type, and in a few
 * cases a list of numeric limits. Each constant names its parent among its constructor arguments,
 * and the constructor appends the constant to that parent's children list, so the whole tree is
 * built during enum class initialization in declaration order. Constants with a null parent are
 * the roots. hasSubActivity walks the tree depth first by display name, and getActivityByName
 * finds a constant by its display name.
 */
package com.obvelor.lisa.acl.standards.permissions.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Every constant must be declared after its parent. The parent reference is a constructor
 * argument, and Java rejects forward references to later enum constants. The parent must also
 * already be constructed so that its children list can receive the new constant.
 */
public enum ITKOActivity implements IActivity {

	// root
	LISA_CONSOLE_ADMINISTRATION("LISA Console Administration", "", null, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.0",
			"", null),

	// first level activities under LISA_CONSOLE_ADMINISTRATION
	ACCESS_LISA_CONSOLE("Access LISA Console",
			"Log into LISA console web app", LISA_CONSOLE_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.1",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.2", ITKOLicenseType.ADMIN_USER),
	/**
	 * The two console-access activities next to this one differ from it only in license: this one
	 * and ACCESS_LISA_CONSOLE take ADMIN_USER, while ACCESS_PATHFINDER_CONSOLE takes
	 * PF_POWER_USER.
	 */
	ACCESS_SERVER_CONSOLE("Access Server Console",
			"Log into server console", LISA_CONSOLE_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.3",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.4", ITKOLicenseType.ADMIN_USER),
	ACCESS_PATHFINDER_CONSOLE("Access Pathfinder Console",
			"Log into pathfinder console", LISA_CONSOLE_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.5",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.6", ITKOLicenseType.PF_POWER_USER),
	VIEW_VS_EASY_CONSOLE("View VSEasy Console", "Log into vseasy console", LISA_CONSOLE_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.141",
			"", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * This root has a null parent but still carries a license type, as RESOURCE_ADMINISTRATION
	 * does. LISA_CONSOLE_ADMINISTRATION and the other group roots have a null license, so code
	 * reading getLicenseType on a root must handle both cases.
	 */
	USER_ROLE_ADMINISTRATION("User and Role Administration", "", null, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.7", "", ITKOLicenseType.ADMIN_USER),
	/**
	 * Its name key is a plain key rather than the numbered autogen form used by most other
	 * constants. The key is passed through unchanged.
	 */
	RESOURCE_ADMINISTRATION("Resource Administration", "", null, 
			"resource_administration", "", ITKOLicenseType.ADMIN_USER),
	/**
	 * This group root has a null license type. Each of its eight children, from STAGE_TEST to
	 * STAGE_LOCAL_SUITE, requires SVT_RUNTIME_USER.
	 */
	TEST_SUITE_ADMINISTRATION("Test/Suite Administration", "", null, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.8", "", null),

	// first level activities under TEST_SUITE_ADMINISTRATION
	STAGE_TEST("Stage Test", "Stage a Test", TEST_SUITE_ADMINISTRATION, new ITKOActivityNumericLimit[] { ITKOActivityNumericLimit.MAX_TESTS_STAGED}, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.9",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.10", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * Passing an ITKOActivityNumericLimit array selects the constructor that fills
	 * numericLimitslist. This constant and STAGE_TEST are therefore the only ones whose
	 * getNumericLimits result is non-null; each holds exactly one limit.
	 */
	STAGE_SUITE("Stage Suite", "Stage a Suite", TEST_SUITE_ADMINISTRATION, new ITKOActivityNumericLimit[] { ITKOActivityNumericLimit.MAX_SUITES_STAGED}, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.11",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.12", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * STOP_TEST and KILL_TEST are separate siblings under the same parent, so hasSubActivity on
	 * one never finds the other.
	 */
	STOP_TEST("Stop Test", "Stop a Running Test", TEST_SUITE_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.13",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.14", ITKOLicenseType.SVT_RUNTIME_USER),
	KILL_TEST("Kill Test", "Kill a Running Test", TEST_SUITE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.15",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.16", ITKOLicenseType.SVT_RUNTIME_USER),
	OPTIMIZE_TEST("Optimize Test", "Use Load Test Optimizer",
			TEST_SUITE_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.17",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.18", ITKOLicenseType.SVT_RUNTIME_USER),
	VIEW_TEST("View Test", "View a Running Test", TEST_SUITE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.19",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.20", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * QUICK_STAGE_TEST uses the six-argument constructor, so unlike STAGE_TEST it has no numeric
	 * limit attached.
	 */
	QUICK_STAGE_TEST("Quick Stage Test",
			"Quick Stage a Test", TEST_SUITE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.21",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.22", ITKOLicenseType.SVT_RUNTIME_USER),
	STAGE_LOCAL_SUITE("Stage Local Suite",
			"Stage a Local Suite", TEST_SUITE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.23",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.24", ITKOLicenseType.SVT_RUNTIME_USER),
	
	// Virtual Services
	VSE_ADMINISTRATION("Virtual Services Administration", "", null,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.25", "", null),
	// first level activities under VSE_ADMINISTRATION
	VIEW_VSE_DASHBOARD("View VSE Dashboard", "", VSE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.26", "", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * This is an intermediate node with a null license. The four constants after it name it as
	 * their parent, which puts them two levels below VSE_ADMINISTRATION. hasSubActivity on
	 * VSE_ADMINISTRATION reaches them only by recursing into this node.
	 */
	VSE_SERVER_ADMINISTRATION("VSE Server Administration", "", VSE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.27", "", null),
	// second level activities under VSE_SERVER_ADMINISTRATION
	CONFIGURE_VSE_TRACKING_DATA_CLEANUP("Configure VSE Tracking Data Cleanup", "",
			VSE_SERVER_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.28", "", ITKOLicenseType.ADMIN_USER),
	STOP_VSE_SERVER("Stop VSE Server", "",
			VSE_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.29", "", ITKOLicenseType.ADMIN_USER),
	RESET_VSE_SERVER("Reset VSE Server", "",
			VSE_SERVER_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.30", "", ITKOLicenseType.ADMIN_USER),
	MONITOR_VSE_SERVER("Monitor VSE Server", "",
			VSE_SERVER_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.31", "", ITKOLicenseType.ADMIN_USER),
	/**
	 * This second intermediate node under VSE_ADMINISTRATION collects seven direct children, two
	 * of which are themselves parents of further constants.
	 */
	VSE_SERVICE_ADMINISTRATION("VSE Service Administration", "", VSE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.32", "", null),
	// first level activities under VSE_SERVICE_ADMINISTRATION (second level from top)
	VSE_SERVICE_DEPLOYMENT("VSE Service Deployment", "", VSE_SERVICE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.33", "", ITKOLicenseType.SVT_RUNTIME_USER),
	RETRIEVE_VSE_SERVICE_ARCHIVE("VSE Service Archive Retrieval", "",
			VSE_SERVICE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.34", "", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * This is a third-level node with a null license. START_VSE_SERVICE and STOP_VSE_SERVICE name
	 * it as their parent and so sit three levels below VSE_ADMINISTRATION, which is the deepest
	 * point in this tree.
	 */
	VSE_SERVICE_EXECUTION("VSE Service Execution", "",
			VSE_SERVICE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.35", "", null),
	// second level activities under VSE_SERVICE_EXECUTION (third level from top)
	START_VSE_SERVICE("Start VSE Service", "",
			VSE_SERVICE_EXECUTION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.36", "", ITKOLicenseType.SVT_RUNTIME_USER),
	STOP_VSE_SERVICE("Stop VSE Service", "",
			VSE_SERVICE_EXECUTION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.37", "", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * Its parent is VSE_SERVICE_ADMINISTRATION, not VSE_SERVICE_EXECUTION, so it is a sibling of
	 * the node above rather than its child. The four update constants below hang from it.
	 */
	UPDATE_DEPLOYED_VSE_SERVICE("Update Deployed VSE Service", "",
			VSE_SERVICE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.38", "", null),
	// second level activities under UPDATE_DEPLOYED_VSE_SERVICE (third level from top)
	UPDATE_VS_CAPACITY("Update Virtual Service Capacity", "",
			UPDATE_DEPLOYED_VSE_SERVICE, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.39", "", ITKOLicenseType.SVT_RUNTIME_USER),
	UPDATE_VS_THINK_SCALE("Update Virtual Service Think Scale", "",
			UPDATE_DEPLOYED_VSE_SERVICE,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.40", "", ITKOLicenseType.SVT_RUNTIME_USER),
	UPDATE_VS_AUTO_RESTART("Update Virtual Service Auto-Restart", "",
			UPDATE_DEPLOYED_VSE_SERVICE, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.41", "", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * Its name key uses a descriptive form rather than the numbered autogen pattern of its
	 * siblings.
	 */
	UPDATE_VS_GROUP_TAG("Update Virtual Service Group Tag", "",
			UPDATE_DEPLOYED_VSE_SERVICE,
			"acl.standards.permissions.shared.ITKOActivity.update.virtual.service.grouptag", "", ITKOLicenseType.SVT_RUNTIME_USER),
	// remaining first level activities under VSE_SERVICE_ADMINISTRATION
	SET_VS_EXECUTION_MODE("Set Virtual Service Execution Mode", "",
			VSE_SERVICE_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.42", "", ITKOLicenseType.SVT_RUNTIME_USER),
	RESET_VS_TRANSACTION_COUNTS("Reset Virtual Service Transaction Counts", "",
			VSE_SERVICE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.43", "", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * This is the last of seven children of VSE_SERVICE_ADMINISTRATION, which are held in
	 * declaration order starting with VSE_SERVICE_DEPLOYMENT. It is the only one of them that
	 * requires SV_POWER_USER.
	 */
	HEAL_VS_SERVICE_IMAGE("Heal Virtual Service Image", "",
			VSE_SERVICE_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.44", "", ITKOLicenseType.SV_POWER_USER),

	// first level activities under LISA_SERVER_ADMINISTRATION
	LISA_SERVER_ADMINISTRATION("LISA Server Administration", "", null, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.45", "", null),
	
	/**
	 * Here and in the registry, coordinator and simulator constants below, the same key is passed
	 * for both the name and the description. Both localized texts therefore come from one entry.
	 */
	DEBUG_SERVER("Debug LISA Server", "Debug LISA Server",
			LISA_SERVER_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.46", "autogen.acl.standards.permissions.shared.ITKOActivity.str.46", ITKOLicenseType.ADMIN_USER),
	MONITOR_REGISTRY("Monitor Registry", "Monitor Registry",
			LISA_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.47", "autogen.acl.standards.permissions.shared.ITKOActivity.str.47", ITKOLicenseType.ADMIN_USER),
	RESET_REGISTRY("Reset Registry", "Reset Registry",
			LISA_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.48", "autogen.acl.standards.permissions.shared.ITKOActivity.str.48", ITKOLicenseType.ADMIN_USER),
	STOP_REGISTRY("Stop Registry", "",
			LISA_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.49", "autogen.acl.standards.permissions.shared.ITKOActivity.str.49", ITKOLicenseType.ADMIN_USER),
	MONITOR_COORDINATOR("Monitor Coordinator", "Monitor Coordinator",
			LISA_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.50", "autogen.acl.standards.permissions.shared.ITKOActivity.str.50", ITKOLicenseType.ADMIN_USER),
	RESET_COORDINATOR("Reset Coordinator", "Reset Coordinator",
			LISA_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.51", "autogen.acl.standards.permissions.shared.ITKOActivity.str.51", ITKOLicenseType.ADMIN_USER),
	STOP_COORDINATOR("Stop Coordinator", "Stop Coordinator",
			LISA_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.52", "autogen.acl.standards.permissions.shared.ITKOActivity.str.52", ITKOLicenseType.ADMIN_USER),
	MONITOR_SIMULATOR("Monitor Simulator", "Monitor Simulator",
			LISA_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.53", "autogen.acl.standards.permissions.shared.ITKOActivity.str.53", ITKOLicenseType.ADMIN_USER),
	RESET_SIMULATOR("Reset Simulator", "Reset Simulator",
			LISA_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.54", "autogen.acl.standards.permissions.shared.ITKOActivity.str.54", ITKOLicenseType.ADMIN_USER),
	STOP_SIMULATOR("Stop Simulator", "Stop Simulator",
			LISA_SERVER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.55", "autogen.acl.standards.permissions.shared.ITKOActivity.str.55", ITKOLicenseType.ADMIN_USER),
	/**
	 * This group root has a null license. All five CVS constants below require SVT_RUNTIME_USER.
	 */
	CVS_ADMINISTRATION("CVS Administration", "", null, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.56", "", null),
	// first level activities under CVS_ADMINISTRATION
	CVS_VIEW_DASHBOARD("View CVS Dashboard", "",
			CVS_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.57", "", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * Deploy, delete, run and activate are four distinct sibling activities. None of them implies
	 * another through the tree.
	 */
	CVS_DEPLOY_MONITOR("Deploy or re-deploy monitor to CVS", "",
			CVS_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.58", "", ITKOLicenseType.SVT_RUNTIME_USER),
	CVS_DELETE_MONITOR("Delete monitor from CVS", "",
			CVS_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.59", "", ITKOLicenseType.SVT_RUNTIME_USER),
	CVS_RUN_MONITOR_NOW("Run monitor immediately on CVS", "",
			CVS_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.60", "", ITKOLicenseType.SVT_RUNTIME_USER),
	CVS_ACTIVATE_DEACTIVATE_MONITOR("Activate/Deactivate monitor on CVS", "",
			CVS_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.61", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_ADMINISTRATION("Report Administration", "", null,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.62", "", null),
			// first level activities under REPORT_ADMINISTRATION
	VIEW_REPORTS("Access reporting console", "", REPORT_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.63", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_VIEW_DATA("View report data", "", REPORT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.64", "", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * Each "others" report variant is a separate sibling of its own-data counterpart under
	 * REPORT_ADMINISTRATION. hasSubActivity on one never finds the other, so each must be checked
	 * on its own.
	 */
	REPORT_VIEW_OTHERS_DATA("View other users' report data",
			"", REPORT_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.65", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_VIEW_PDF("View PDF report data", "",
			REPORT_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.66", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_VIEW_OTHERS_PDF("View other's PDF report data", "",
			REPORT_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.67", "", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * Import and export of XML data are separate activities. Export also has an "others" variant
	 * below, while import does not.
	 */
	REPORT_IMPORT_XML_DATA("Import XML report data", "", REPORT_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.68", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_EXPORT_XML_DATA("Export XML report data", "",
			REPORT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.69", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_EXPORT_OTHERS_XML_DATA("Export other's XML report data", "",
			REPORT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.70", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_EXPORT_EXCEL_DATA("Export Excel report data", "",
			REPORT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.71", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_EXPORT_OTHERS_EXCEL_DATA("Export other's Excel report data",
			"", REPORT_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.72", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_DELETE_DATA("Delete report data", "", REPORT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.73", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_DELETE_OTHERS_DATA("Delete other's report data", "",
			REPORT_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.74", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_CREATE_FILTER("Create report filter", "",
			REPORT_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.75", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_DELETE_FILTER("Delete report filter", "",
			REPORT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.76", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_DELETE_OTHERS_FILTER("Delete other's report filter", "",
			REPORT_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.77", "", ITKOLicenseType.SVT_RUNTIME_USER),
	REPORT_VIEW_ALL_FILTERS("View all filters", "", REPORT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.78", "", ITKOLicenseType.SVT_RUNTIME_USER),

	/**
	 * This is the root for runtime metric and event actions. All six of its children require
	 * TEST_POWER_USER, a stricter type than the report constants use.
	 */
	METRIC_EVENT_ADMINISTRATION("Metric/Event Administration", "", null,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.79", "", null),
			// first level activities under METRIC_EVENT_ADMINISTRATION
	ADD_METRIC("Add metric at runtime", "", METRIC_EVENT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.80", "", ITKOLicenseType.TEST_POWER_USER),
	REMOVE_METRIC("Remove metric at runtime", "", METRIC_EVENT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.81", "", ITKOLicenseType.TEST_POWER_USER),
	PAUSE_METRIC("Pause metrics collection", "", METRIC_EVENT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.82", "", ITKOLicenseType.TEST_POWER_USER), 
	SAVE_INTERVAL_DATA("Save interval data", "", METRIC_EVENT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.83", "", ITKOLicenseType.TEST_POWER_USER), 
	SAVE_METRIC_DATA("Save metric data", "", METRIC_EVENT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.84", "", ITKOLicenseType.TEST_POWER_USER), 
	SAVE_EVENT_DATA("Save event data", "", METRIC_EVENT_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.85", "", ITKOLicenseType.TEST_POWER_USER), 

	/**
	 * This group root has a null license. Every child below it, up to ANALYZE_DEFECTS, requires
	 * PF_POWER_USER.
	 */
	PATHFINDER_ADMINISTRATION("Pathfinder Administration", "", null, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.86", "", null),
	// first level activities under PATHFINDER_ADMINISTRATION
	VIEW_PATHS("View Paths", "", PATHFINDER_ADMINISTRATION, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.87", "", ITKOLicenseType.PF_POWER_USER),
	CREATE_BASELINES("Create Baselines", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.88", "", ITKOLicenseType.PF_POWER_USER),
	CREATE_VS_MODELS("Create Virtual Service Models", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.89", "", ITKOLicenseType.PF_POWER_USER),
	EXTRACT_DATA("Extract Data", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.90", "", ITKOLicenseType.PF_POWER_USER),
	/**
	 * The display name "View Cases" differs from the constant name, and getActivityByName matches
	 * display names. This constant is found by "View Cases", and a lookup of "VIEW_DEFECTS"
	 * returns null.
	 */
	VIEW_DEFECTS("View Cases", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.91", "", ITKOLicenseType.PF_POWER_USER),
	EDIT_DEFECT("Edit Cases", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.92", "", ITKOLicenseType.PF_POWER_USER),
	VIEW_AGENTS("View Agents", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.93", "", ITKOLicenseType.PF_POWER_USER),
	AGENT_ADMINISTRATION("Agent Administration", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.94", "", ITKOLicenseType.PF_POWER_USER),
	IMPORT_PATHS("Import Paths", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.95", "", ITKOLicenseType.PF_POWER_USER),
	EXPORT_PATHS("Export Paths", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.96", "", ITKOLicenseType.PF_POWER_USER),
	USE_DEV_CONSOLE("Use Dev Console", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.97", "", ITKOLicenseType.PF_POWER_USER),
	CREATE_DOCUMENT("Create Document", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.142", "", ITKOLicenseType.PF_POWER_USER),
	VIEW_MANUAL_CASE("View Manual Cases", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.143", "", ITKOLicenseType.PF_POWER_USER),
	CREATE_MANUAL_CASE("Create Manual Case", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.144", "", ITKOLicenseType.PF_POWER_USER),
	EDIT_POI("Edit Point of Interest", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.145", "", ITKOLicenseType.PF_POWER_USER),
	VIEW_POI("View Point of Interest", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.146", "", ITKOLicenseType.PF_POWER_USER),
	/**
	 * This constant's display name is "View Defects", so getActivityByName("View Defects") returns
	 * ANALYZE_DEFECTS rather than VIEW_DEFECTS.
	 */
	ANALYZE_DEFECTS("View Defects", "", PATHFINDER_ADMINISTRATION,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.147", "", ITKOLicenseType.PF_POWER_USER),

	// LISA Workstation
	WORKSTATION_ACTIVITIES("LISA Workstation", "", null,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.98", "", null),
			// first level activities under WORKSTATION_ACTIVITIES
	START_WORKSTATION("Start LISA Workstation", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.99", "", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * The workstation constants follow one pattern. Each view activity requires SVT_RUNTIME_USER,
	 * and each edit or create activity requires TEST_POWER_USER, except those for virtual service
	 * models and images, which require SV_POWER_USER.
	 */
	VIEW_CONFIGURATION("View a Configuration", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.100", "", ITKOLicenseType.SVT_RUNTIME_USER),
	EDIT_CONFIGURATION("Edit a Configuration", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.101", "", ITKOLicenseType.TEST_POWER_USER),
	NEW_CONFIGURATION("Create a New Configuration", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.102", "", ITKOLicenseType.TEST_POWER_USER),
	VIEW_STAGING_DOCUMENT("View a Staging Document", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.103", "", ITKOLicenseType.SVT_RUNTIME_USER),
	EDIT_STAGING_DOCUMENT("Edit a Staging Document", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.104", "", ITKOLicenseType.TEST_POWER_USER),
	NEW_STAGING_DOCUMENT("Create a New Staging Document", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.105", "", ITKOLicenseType.TEST_POWER_USER),
	VIEW_SUITE("View a Suite", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.106", "", ITKOLicenseType.SVT_RUNTIME_USER),
	EDIT_SUITE("Edit a Suite", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.107", "", ITKOLicenseType.TEST_POWER_USER),
	NEW_SUITE("Create a New Suite", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.108", "", ITKOLicenseType.TEST_POWER_USER),
	VIEW_TEST_CASE("View a Test Case", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.109", "", ITKOLicenseType.SVT_RUNTIME_USER),
	EDIT_TEST_CASE("Edit a Test Case", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.110", "", ITKOLicenseType.TEST_POWER_USER),
	NEW_TEST_CASE("Create a New Test Case", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.111", "", ITKOLicenseType.TEST_POWER_USER),
	VIEW_AUDIT_DOCUMENT("View an Audit Document", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.112", "", ITKOLicenseType.SVT_RUNTIME_USER),
	EDIT_AUDIT_DOCUMENT("Edit an Audit Document", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.113", "", ITKOLicenseType.TEST_POWER_USER),
	NEW_AUDIT_DOCUMENT("Create a New Audit Document", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.114", "", ITKOLicenseType.TEST_POWER_USER),
	/**
	 * VIEW_VSM keeps SVT_RUNTIME_USER, while the edit and create constants after it switch to
	 * SV_POWER_USER.
	 */
	VIEW_VSM("View Virtual Service Model", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.115", "", ITKOLicenseType.SVT_RUNTIME_USER),
	EDIT_VSM("Edit Virtual Service Model", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.116", "", ITKOLicenseType.SV_POWER_USER),
	NEW_VSM("Create a New Virtual Service Model", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.117", "", ITKOLicenseType.SV_POWER_USER),
	VIEW_VSI("View Virtual Service Image", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.118", "", ITKOLicenseType.SVT_RUNTIME_USER),
	EDIT_VSI("Edit Virtual Service Image", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.119", "", ITKOLicenseType.SV_POWER_USER),
	NEW_VSI("Create a New Virtual Service Image", "", WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.120", "", ITKOLicenseType.SV_POWER_USER),
	/**
	 * Unlike EXECUTE_INSTANT_REPLAY below, this constant has distinct keys for its name and its
	 * description.
	 */
	EXECUTE_ITR("Execute ITR", "Execute Interactive Test Run (ITR)",
			WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.121",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.122", ITKOLicenseType.TEST_POWER_USER),
	EXECUTE_INSTANT_REPLAY("Execute Instant Replay", "Execute Instant Replay",
			WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.123",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.123", ITKOLicenseType.TEST_POWER_USER),
	/**
	 * The two ITR panel view activities require only SVT_RUNTIME_USER, though executing ITR itself
	 * requires TEST_POWER_USER.
	 */
	VIEW_ITR_PROPERTIES("View ITR Properties", "View Properties Tab in ITR Panel",
			WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.124",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.125", ITKOLicenseType.SVT_RUNTIME_USER),
	VIEW_ITR_TEST_EVENTS("View ITR Test Events", "View Test Events Tab in ITR Panel",
			WORKSTATION_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.126",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.127", ITKOLicenseType.SVT_RUNTIME_USER),

	// Cloud services
	CLOUD_ACTIVITIES("Cloud Lab Integration", "Activities for managing access to cloud resources.", null, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.128",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.129", null),
		// first level activities under CLOUD_ACTIVITIES
	CLOUD_LIST_LABS("List Available Labs", "Can a user list available labs.", CLOUD_ACTIVITIES, 
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.130",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.131", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * The cloud children alternate license types: listing and expanding labs take
	 * SVT_RUNTIME_USER, while starting, stopping and killing other users' labs take
	 * TEST_POWER_USER.
	 */
	CLOUD_START_STOP_LABS("Start / Stop Labs", "Can a user start/stop labs.", CLOUD_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.132",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.133", ITKOLicenseType.TEST_POWER_USER),
	CLOUD_EXPAND_LABS("Expand Labs", "Can a user start additional resources.", CLOUD_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.134",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.135", ITKOLicenseType.SVT_RUNTIME_USER),
	/**
	 * The ",;" after this constant ends the constant list. Java permits a trailing comma before
	 * the semicolon.
	 */
	CLOUD_KILL_OTHER_LABS("Kill Other User's Labs", "Can a user kill someone else's labs.", CLOUD_ACTIVITIES,
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.136",
			"autogen.acl.standards.permissions.shared.ITKOActivity.str.137", ITKOLicenseType.TEST_POWER_USER),;

	/**
	 * This is null only for roots. It is set once in the constructor and read only by
	 * getParentActivity; the tree walk itself goes downward through children.
	 */
	private final ITKOActivity parent;
	/**
	 * Each child's constructor fills this list, not this constant's own constructor, because a
	 * child registers itself through addChildActivity on its parent. The list starts empty, so
	 * leaves return an empty list rather than null.
	 */
	private List<IActivity> children = new ArrayList<IActivity>();
	/**
	 * This is the display name, and it is the value compared by hasSubActivity and
	 * getActivityByName.
	 */
	private final String activityName;
	private final String description;
	/**
	 * This stays null unless the String[] constructor receives a non-empty array. getActivityItems
	 * returns it as it is, null included.
	 */
	private List<ActivityListItem> listItems;
	/**
	 * This stays null unless the IActivityNumericLimit[] constructor receives a non-empty array.
	 */
	private List<IActivityNumericLimit> numericLimitslist;
	/**
	 * The two key fields are stored exactly as declared; no localized text is looked up anywhere
	 * in this type.
	 */
	private final String i18nActivityNameKey;
	private final String i18nDescriptionKey;
	/**
	 * This is null for group nodes such as LISA_CONSOLE_ADMINISTRATION and
	 * VSE_SERVER_ADMINISTRATION, and set for most others.
	 */
	private final ILicenseType licenseType;

	/**
	 * Both other constructors delegate to this base constructor. Registration with the parent
	 * happens here, during enum initialization, so every parent's children list is complete before
	 * any code can call values() or a getter.
	 */
	ITKOActivity(String name, String description, ITKOActivity parent, String i18nActivityNameKey, String i18nDescriptionKey, ILicenseType licenseType) {
		this.activityName = name;
		this.description = description;
		this.parent = parent;
		// Roots pass null and are registered nowhere. They are reachable only through values() or
		// getActivityByName.
		if (parent != null) {
			// This calls a private method on another constant, which works because the parent was
			// constructed earlier and its children list initialized then. For example,
			// constructing STAGE_SUITE appends it to the already existing list of
			// TEST_SUITE_ADMINISTRATION.
			parent.addChildActivity(this);
		}
		this.i18nActivityNameKey = i18nActivityNameKey;
		this.i18nDescriptionKey = i18nDescriptionKey;
		this.licenseType = licenseType;
	}

	/**
	 * Wraps each string in an ActivityListItem, in array order. A null or empty array leaves
	 * listItems null rather than an empty list.
	 */
	ITKOActivity(String name, String description, ITKOActivity parent, String[] items, String i18nActivityNameKey, String i18nDescriptionKey, ILicenseType licenseType) {
		this(name, description, parent, i18nActivityNameKey, i18nDescriptionKey, licenseType);
		if (items != null && items.length > 0) {
			// listItems has no field initializer, and the delegated constructor does not set it,
			// so the list is created here on first use.
			if (listItems == null) {
				this.listItems = new ArrayList<>();
			}
			for (String item : items) {
				listItems.add(new ActivityListItem(item));
			}
		}
	}

	/**
	 * Copies the limits array element by element into a new list, in order. For STAGE_TEST the
	 * result is a single MAX_TESTS_STAGED entry. Null or empty input leaves numericLimitslist
	 * null.
	 */
	ITKOActivity(String name, String description, ITKOActivity parent, IActivityNumericLimit[] items, String i18nActivityNameKey, String i18nDescriptionKey, ILicenseType licenseType) {
		this(name, description, parent, i18nActivityNameKey, i18nDescriptionKey, licenseType);
		if (items != null && items.length > 0) {
			if (numericLimitslist == null) {
				this.numericLimitslist = new ArrayList<>();
			}
			for (IActivityNumericLimit item : items) {
				numericLimitslist.add(item);
			}
		}
	}

	@Override
	public String getName() {
		// Returns the display name, such as "Stage Test", not the enum constant name that name()
		// returns.
		return activityName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public String getI18nActivityNameKey() {
		return i18nActivityNameKey;
	}

	public String getI18nDescriptionKey() {
		return i18nDescriptionKey;
	}

	/**
	 * The return type is the interface even though the stored field is an ITKOActivity. The result
	 * is null for roots.
	 */
	public IActivity getParentActivity() {
		return parent;
	}

	/**
	 * Appends in call order, which is enum declaration order, so getChildActivities lists children
	 * in the order they are written above. Each constant calls this once, from its own
	 * constructor.
	 */
	private void addChildActivity(ITKOActivity child) {
		if (children == null) {
			children = new ArrayList<IActivity>();
		}
		children.add(child);
	}

	@Override
	public List<IActivity> getChildActivities() {
		// Returns the stored list itself rather than a copy. A caller that changes it changes what
		// hasSubActivity searches for everyone using this constant.
		return children;
	}

	/**
	 * Performs a depth-first search below this node, matching by getName equality rather than
	 * identity, and the node itself is not matched. For example, VSE_ADMINISTRATION searching for
	 * START_VSE_SERVICE checks VIEW_VSE_DASHBOARD, then the four leaves of
	 * VSE_SERVER_ADMINISTRATION, then enters VSE_SERVICE_ADMINISTRATION. There, the third child,
	 * VSE_SERVICE_EXECUTION, recurses and matches its first child, returning true.
	 */
	@Override
	public boolean hasSubActivity(IActivity activity) {
		// A null argument returns false before any getName call. A leaf's empty list skips the
		// loop and reaches the final false.
		if (children == null || activity == null) {
			return false;
		} else {
			for (IActivity childAct : children) {
				// Name equality means an activity of another IActivity type with the same display
				// name counts as found. An argument whose getName returns null never matches,
				// because every constant here has a literal name.
				if (childAct.getName().equals(activity.getName())) {
					return true;
				} else if (childAct.hasSubActivity(activity)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public List<ActivityListItem> getActivityItems() {
		// Returns null, not an empty list, when no list items were given, so callers must check
		// for null.
		return listItems;
	}

	@Override
	public List<IActivityNumericLimit> getNumericLimits() {
		// This is non-null only for STAGE_TEST and STAGE_SUITE; every other constant returns null.
		return numericLimitslist;
	}

	@Override
	public CustomActivityInfo getCustomActivityInfo() {
		// This is always null for these predefined activities.
		return null;
	}

	/**
	 * retrieve "standard" ready made activity from enumerator by name
	 * @param name
	 * @return ITKOActivity
	 */
	public static ITKOActivity getActivityByName(String name) {
		// Scans values() in declaration order and compares display names exactly, case included.
		// "Stage Test" returns STAGE_TEST, while "STAGE_TEST" or "stage test" returns null. A null
		// name also yields null, since equals(null) is false for each constant.
		ITKOActivity[] activities = values();
		for (ITKOActivity activity : activities) {
			if (activity.getName().equals(name)) {
				return activity;
			}
		}
		// When nothing matches, the method returns null instead of throwing, unlike Enum.valueOf.
		return null;
	}

	@Override
	public ILicenseType getLicenseType() {
		// The result may be null, as for group roots such as TEST_SUITE_ADMINISTRATION.
		return licenseType;
	}
}
