package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 *
 * A repository of all the icons and names used to depict transaction features,
 * such as features (stacks and definitions) or categories (instrumentation
 * points).
 *
 *
 */
public class TransactionResources {

	// General Call icons
	public static final Icon LISA_ICON = AgentConsole.getIcon("lisa.png");
	/**
	 * Icons are loaded once when the class initialises and are shared by every caller.
	 */
	public static final Icon CALL_DEFAULT = AgentConsole.getIcon("call_default.png");
	public static final Icon CALL_THROWABLE = AgentConsole.getIcon("error.png");

	// Call-type icons
	public static final Icon CALL_WEB_HTTP = AgentConsole.getIcon("call_web_http.png");
	public static final Icon CALL_WS_HTTP = AgentConsole.getIcon("call_ws_http.png");
	public static final Icon CALL_RMI = AgentConsole.getIcon("call_rmi.png");
	public static final Icon CALL_EJB = AgentConsole.getIcon("ejb.png");
	public static final Icon CALL_JMS = AgentConsole.getIcon("call_jms.png");
	public static final Icon CALL_WM = AgentConsole.getIcon("call_wm.png");
	public static final Icon CALL_MQ = AgentConsole.getIcon("call_mq.png");
	public static final Icon CALL_CICS = AgentConsole.getIcon("call_cics.png");
	public static final Icon CALL_WPS = AgentConsole.getIcon("call_wps.png");
	public static final Icon CALL_TIBCO = AgentConsole.getIcon("call_tibco.png");
	public static final Icon CALL_SAP = AgentConsole.getIcon("sap.png");
	public static final Icon CALL_JDBC = AgentConsole.getIcon("call_jdbc.png");
	/**
	 * JDBC and SQL share one image and therefore look the same in the UI.
	 */
	public static final Icon CALL_SQL = AgentConsole.getIcon("call_jdbc.png");
	public static final Icon CALL_JCA = AgentConsole.getIcon("call_jca.png");
	public static final Icon CALL_LOG = AgentConsole.getIcon("log.png");
	public static final Icon CALL_FWK = AgentConsole.getIcon("call_fwk.png");
	public static final Icon CALL_THREAD = AgentConsole.getIcon("call_thread.png");
	public static final Icon CALL_GUI = AgentConsole.getIcon("duke.png");
	public static final Icon CALL_SWT = AgentConsole.getIcon("eclipse.png");

	// DotNet call-type icons
	public static final Icon CALL_DN_DEFAULT = AgentConsole.getIcon("call_windows.png");
	public static final Icon CALL_DN_REMOTING = AgentConsole.getIcon("call_rmi.png");
	public static final Icon CALL_DN_SQL = AgentConsole.getIcon("call_jdbc.png");

	/**
	 * This map is keyed by feature name; its keys form the list returned by getFeatures.
	 */
	private static final Map<String, Icon> s_featureIcons = new HashMap<String, Icon>();

	/**
	 * The category keys are ints from instrumentation, and the same numbers are used as option
	 * keys in the filter pane.
	 */
	private static final Map<Integer, Icon> s_categoryIcons = new HashMap<Integer, Icon>();
	private static final Map<Integer, String> s_categoryNames = new HashMap<Integer, String>();

	static {

		// feature types
		s_featureIcons.put("Exception", CALL_THROWABLE);
		s_featureIcons.put("Thread", CALL_THREAD);
		s_featureIcons.put("WPS", CALL_WPS);
		s_featureIcons.put("JCA", CALL_JCA);
		s_featureIcons.put("JMS", CALL_JMS);
		s_featureIcons.put("Framework", CALL_FWK);
		s_featureIcons.put("MQ", CALL_MQ);
		s_featureIcons.put("WebMethods", CALL_WM);
		s_featureIcons.put("JDBC", CALL_SQL);
		s_featureIcons.put("HTTP Client", CALL_WEB_HTTP);
		s_featureIcons.put("HTTP Server", CALL_WEB_HTTP);
		s_featureIcons.put("RMI", CALL_RMI);
		s_featureIcons.put("Logging", CALL_LOG);
		s_featureIcons.put("GUI", CALL_GUI);
		s_featureIcons.put("Category", CALL_DEFAULT);
		s_featureIcons.put("SAP", CALL_SAP);
		s_featureIcons.put("Tibco", CALL_TIBCO);
		s_featureIcons.put("RCP", CALL_GUI);
		s_featureIcons.put("EJB", CALL_EJB);

		// Category icons
		s_categoryIcons.put(TransactionFrame.CATEGORY_ALL, null);
		s_categoryIcons.put(TransactionFrame.CATEGORY_CLIENT, LISA_ICON);
		s_categoryIcons.put(TransactionFrame.CATEGORY_THREAD, CALL_THREAD);
		s_categoryIcons.put(TransactionFrame.CATEGORY_GUI, CALL_GUI);
		s_categoryIcons.put(TransactionFrame.CATEGORY_GUI_SWT, CALL_SWT);
		s_categoryIcons.put(TransactionFrame.CATEGORY_THROWABLE, CALL_THROWABLE);
		s_categoryIcons.put(TransactionFrame.CATEGORY_WEB_HTTP, CALL_WEB_HTTP);
		s_categoryIcons.put(TransactionFrame.CATEGORY_REST_HTTP, CALL_WEB_HTTP);
		s_categoryIcons.put(TransactionFrame.CATEGORY_WS_HTTP, CALL_WS_HTTP);
		s_categoryIcons.put(TransactionFrame.CATEGORY_RMI, CALL_RMI);
		s_categoryIcons.put(TransactionFrame.CATEGORY_EJB, CALL_EJB);
		s_categoryIcons.put(TransactionFrame.CATEGORY_JMS, CALL_JMS);
		s_categoryIcons.put(TransactionFrame.CATEGORY_WM, CALL_WM);
		s_categoryIcons.put(TransactionFrame.CATEGORY_WPS, CALL_WPS);
		s_categoryIcons.put(TransactionFrame.CATEGORY_MQ, CALL_MQ);
		s_categoryIcons.put(TransactionFrame.CATEGORY_CICS, CALL_CICS);
		s_categoryIcons.put(TransactionFrame.CATEGORY_AMX, CALL_TIBCO);
		s_categoryIcons.put(TransactionFrame.CATEGORY_TIBCO, CALL_TIBCO);
		s_categoryIcons.put(TransactionFrame.CATEGORY_SAP, CALL_SAP);
		s_categoryIcons.put(TransactionFrame.CATEGORY_JDBC, CALL_JDBC);
		s_categoryIcons.put(TransactionFrame.CATEGORY_JCA, CALL_JCA);
		s_categoryIcons.put(TransactionFrame.CATEGORY_LOGGING, CALL_LOG);
		s_categoryIcons.put(TransactionFrame.CATEGORY_FRAMEWORK, CALL_FWK);

		// Categories of 1000 and above are kept for the .NET agents.
		s_categoryIcons.put(TransactionFrame.CATEGORY_DN_DEFAULT, CALL_DN_DEFAULT);
		s_categoryIcons.put(TransactionFrame.CATEGORY_DN_REMOTING, CALL_DN_REMOTING);
		s_categoryIcons.put(TransactionFrame.CATEGORY_DN_SQL, CALL_DN_SQL);

		// Category names
		s_categoryNames.put(TransactionFrame.CATEGORY_ALL, "All");
		s_categoryNames.put(TransactionFrame.CATEGORY_CLIENT, "Client");
		s_categoryNames.put(TransactionFrame.CATEGORY_THREAD, "Thread");
		s_categoryNames.put(TransactionFrame.CATEGORY_GUI, "GUI");
		s_categoryNames.put(TransactionFrame.CATEGORY_GUI_SWT, "SWT");
		s_categoryNames.put(TransactionFrame.CATEGORY_THROWABLE, "Throwable");
		s_categoryNames.put(TransactionFrame.CATEGORY_LOGGING, "Logging");
		s_categoryNames.put(TransactionFrame.CATEGORY_FRAMEWORK, "Framework");
		s_categoryNames.put(TransactionFrame.CATEGORY_WEB_HTTP, "Web");
		s_categoryNames.put(TransactionFrame.CATEGORY_WS_HTTP, "Web Service");
		s_categoryNames.put(TransactionFrame.CATEGORY_REST_HTTP, "REST");
		s_categoryNames.put(TransactionFrame.CATEGORY_RMI, "RMI");
		s_categoryNames.put(TransactionFrame.CATEGORY_EJB, "EJB");
		s_categoryNames.put(TransactionFrame.CATEGORY_JMS, "JMS");
		s_categoryNames.put(TransactionFrame.CATEGORY_WM, "WebMethods");
		s_categoryNames.put(TransactionFrame.CATEGORY_MQ, "MQ");
		s_categoryNames.put(TransactionFrame.CATEGORY_CICS, "CICS");
		s_categoryNames.put(TransactionFrame.CATEGORY_WPS, "WPS");
		// 70 and 64 both use the Tibco icon but keep distinct names.
		s_categoryNames.put(TransactionFrame.CATEGORY_AMX, "Tibco AMX SG");
		s_categoryNames.put(TransactionFrame.CATEGORY_SAP, "SAP");
		s_categoryNames.put(TransactionFrame.CATEGORY_TIBCO, "Tibco");
		s_categoryNames.put(TransactionFrame.CATEGORY_JDBC, "JDBC");
		s_categoryNames.put(TransactionFrame.CATEGORY_JCA, "JCA");

		s_categoryNames.put(TransactionFrame.CATEGORY_DN_DEFAULT, ".NET");
		s_categoryNames.put(TransactionFrame.CATEGORY_DN_REMOTING, ".NET Remoting");
		s_categoryNames.put(TransactionFrame.CATEGORY_DN_SQL, ".NET Data");

		// POJO that had no name or service
		s_categoryNames.put(TransactionFrame.CATEGORY_DEFAULT, "POJO");
	}

	/**
	 * @return a sorted list of features (and stacks)
	 */
	public static List<String> getFeatures() {
		// A fresh copy is returned, so callers may change the list without touching the map.
		List<String> features = new ArrayList<String>(s_featureIcons.keySet());
		Collections.sort(features);
		return features;
	}

	/**
	 * A feature (stack) is equivalent to the first category in a stack. For
	 * example, a stack with an exception has a feature of type "Exception"
	 * 
	 * @param feature
	 *            the feature to find icon, such as "Exception"
	 * @return the single icon to represent a feature, such as "Category"
	 */
	public static Icon getFeatureIcon(String feature) {
		return s_featureIcons.get(feature);
	}

	/**
	 * @return the sorted list of categories
	 */
	public static List<Integer> getCategories() {
		// The sort places -1 ("All") first, then 0, then ascending, for example -1, 0, 5, 7, 9,
		// 10, and this order sets the order of the filter rows.
		List<Integer> categories = new ArrayList<Integer>(s_categoryNames.keySet());
		Collections.sort(categories);
		return categories;
	}

	/**
	 * Find an icon to be rendered in the tree for the given category of
	 * instrumentation (e.g., 30 = RMI).
	 * 
	 * @param category
	 *            number to identify the likely source of instrumentation in the
	 *            tree, such as 40 = EJB
	 * @return the single icon to represent that category, such as "EJB"
	 */
	public static Icon getCategoryIcon(int category) {
		Icon icon = s_categoryIcons.get(category);
		// The icon is never null, since unknown categories fall back to the default icon.
		return icon != null ? icon : CALL_DEFAULT;
	}

	/**
	 * Find a user-visible name for a category of instrumentation that can be
	 * rendered in the tree or in other filter options, such as RMI (for cat =
	 * 30).
	 * 
	 * @param category
	 *            number to identify the likely source of instrumentation in the
	 *            tree, such as 40 = EJB
	 * @return the user-visible name/string to represent an rendered category,
	 *         such as "RMI"
	 */
	public static String getCategoryName(int category) {
		String name = s_categoryNames.get(category);
		// The name is never null, and unknown categories display as "???".
		return name != null ? name : "???";
	}
}
