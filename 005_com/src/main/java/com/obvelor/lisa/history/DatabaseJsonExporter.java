/*
 * Reads suite, test, cycle and step run history from the HST_ tables over JDBC and builds nested
 * org.json objects from it. The static Export methods each create a fresh exporter, fill a report
 * object, wrap it under one fixed top-level key and hand the given connection to the inherited
 * close in a finally block. The internal methods each run one query and turn every row into a
 * history model object whose exportAsJson writes the fields. They attach the arrays to a parent
 * object, going from suite to tests, cycles and steps, and then to each step's messages, events,
 * properties and HTTP statistics. Cycle messages of types Q and A are buffered in two instance
 * maps keyed by an index and later merged by position into the step array, so on a given instance
 * the cycle-message export must run before the step export. Filter arguments are SQL fragments
 * joined into WHERE clauses with AND.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.test.DataSetManager;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports report data from the database and converts it to JSON format.
 */
public class DatabaseJsonExporter extends DatabaseExporter {
	
	/**
	 * Key under which message arrays are attached to suite, cycle and step objects.
	 */
	public static final String MESSAGE_TAG = "MESSAGE";
	public static final String NEW_LINE = System.getProperty("line.separator");

	private static final Log log = LogFactory.getLog(DatabaseJsonExporter.class
			.getName());

	/* Constants */
	public static final String WHERE = " WHERE ";
	/**
	 * Each fragment carries its own leading and trailing spaces, so fragments and filters can be
	 * concatenated with no extra spacing.
	 */
	public static final String AND = " AND ";
	public static final String DELETED_FILTER = " DELETED = 0 ";
	/**
	 * Selects standalone tests: rows that are not deleted and belong to no suite.
	 */
	public static final String TESTS_NOT_IN_SUITE = " DELETED = 0 AND SUITE_UNIQUE_ID IS NULL ";
	public static final String ORDER_BY_START_TIME = " ORDER BY START_TIME ";
	
	/**
	 * Key for the count of summary rows whose DONE column is 0.
	 */
	public static final String RUNNING_CNT_TAG = "RunningCount";
	/**
	 * Key for a screenshot encoded as a Base64 string.
	 */
	public static final String SCREENSHOT_TAG = "ScreenShot";
	public static final String SCREENSHOT_FORMAT_TAG = "ScreenShotFormat";
	/**
	 * Wrapper key used only by the single-step screenshot export.
	 */
	public static final String STEP_SCREENSHOTS_TAG = "StepScreenShots";

	/* Test SQLs */
	private static final String TERMINATED_MANUALLY_PROP_QUERY1 = ", " + "PI.PROP_VALUE ";
	/**
	 * Used together with TERMINATED_MANUALLY_PROP_QUERY1: the first adds PI.PROP_VALUE to the
	 * select list, and this LEFT JOIN matches only the hidden manual-termination property of each
	 * test run. Tests without that property still appear, with PROP_VALUE null, which
	 * setTerminatedManuallyProp treats as leaving the flag unchanged.
	 */
	private static final String TERMINATED_MANUALLY_PROP_QUERY2 = " LEFT JOIN HST_PROPERTY_INFO " + "PI ON PI.TEST_TEST_RUN_ID "
			+ "= TR.TEST_RUN_ID AND PI.PROP_NAME = 'lisa.hidden.test.terminated.manually' ";

	/**
	 * One undeleted test run by TEST_RUN_ID, plus the manual-termination PROP_VALUE from the left
	 * join.
	 */
	private static final String GET_TEST_DETAILS_QUERY = "SELECT " +
			"TEST_RUN_ID, SUITE_UNIQUE_ID, MODEL_ID, MODEL_NAME, STAGING_DOC_ID, "
			+ "COORD_SVR_NAME, HOST, USER_NAME, START_TIME, END_TIME, CONFIG, RUN_NAME, "
			+ "RUN_DOC, LOAD_PATTERN, PLAN_VUSERS, PLAN_DURATION, THINK_TIME, "
			+ "PACE_TXN, PACE_SECS, DIST_PATTERN, WARN_MSG_CNT, ERROR_MSG_CNT, "
			+ "ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, DELETED, TEST_CASE_XML, "
			+ "STAGING_DOC_XML, AUDIT_XML, IP_SPOOFING_ENABLED, USE_IPV4, "
			+ "USE_IPV6, IP_SPOOFING_ALGORITHM, SAMPLE_RATE " + TERMINATED_MANUALLY_PROP_QUERY1
			+ ",INTERVAL_RATE, USE_PATHFINDER, DONE FROM HST_TEST_RUN "
			+ "TR" + TERMINATED_MANUALLY_PROP_QUERY2 + WHERE + "DELETED = 0 AND TEST_RUN_ID = ?";
	
	/**
	 * One undeleted suite run by SUITE_RUN_ID; the bound id is set as a string.
	 */
	public static final String GET_SUITE_DETAILS_QUERY = "SELECT SUITE_RUN_ID, PARENT_SUITE, NAME, PATH, HOST, " +
			"USER_NAME, SUITE_DOC_ID, PARALLEL, START_TIME, END_TIME, CONFIG, STARTUP_TEST, TEARDOWN_TEST, SUITE_SKIP_MSG, " +
			"WARN_MSG_CNT, ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, DONE, DELETED, SUITE_XML, AUDIT_XML " +
			"FROM HST_SUITE_RUN WHERE DELETED = 0 AND SUITE_RUN_ID = ?";

	/**
	 * Ends with the WHERE clause, so callers append further conditions with AND. Only the count
	 * columns and DONE are selected, which is all exportResultSummaryAsJSON reads.
	 */
	public static final String SUITE_COUNT_QUERY = "SELECT SUITE_RUN_ID, WARN_MSG_CNT"
			+ ", ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, "
			+ "PASS_CNT, DONE FROM HST_SUITE_RUN"
			+ " WHERE DELETED = 0 ";

	/**
	 * Same shape as SUITE_COUNT_QUERY but over test runs, so a UNION of the two lines up column by
	 * column.
	 */
	public static final String TEST_COUNT_QUERY = "SELECT TEST_RUN_ID, WARN_MSG_CNT, "
			+ "ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, "
			+ "PASS_CNT, DONE FROM HST_TEST_RUN"
			+ " WHERE DELETED = 0 ";
	/**
	 * Maps an index to JSON text taken from type Q cycle messages. addQuiteStep fills it and
	 * exportQuietSteps reads it. Entries are only ever added, so they stay for the life of this
	 * instance.
	 */
	private Map<Integer, String> quiteSteps = new HashMap<Integer,String>();
	/**
	 * Maps an index to every type A action text recorded for it, in message order. addEventAction
	 * fills it and exportEventActions reads it.
	 */
	private Map<Integer, List<String>> eventActions = new HashMap<Integer, List<String>>();
	
	
	
	/************************************************* Main APIs **/

	/**
	 * Exports the suites and the tests not in a suite matching the filter as JSON.
	 */
	public static JSONObject ExportSuiteAndTestAsJsonWithFilter(Connection c, String filter) throws SQLException, JSONException {
		JSONObject jsonObj = null;
		try {
			DatabaseJsonExporter exp = new DatabaseJsonExporter();
			jsonObj = new JSONObject();
			JSONObject reportJo = new JSONObject();
			// Suites go into the report first, under SuiteHistory. The tests that follow go under
			// RunHistory in the same object.
			exp.exportSuiteAsJsonWithFilter(c, reportJo, filter);
			// For example, the filter "USER_NAME = 'x'" becomes " DELETED = 0 AND SUITE_UNIQUE_ID
			// IS NULL  AND USER_NAME = 'x'". This string is never empty, so
			// exportTestAsJsonWithFilter always appends its ORDER BY here.
			String testfilter = TESTS_NOT_IN_SUITE;
			if (!StringUtils.isEmpty(filter)) {
				testfilter += AND + filter;
			}
			exp.exportTestAsJsonWithFilter(c, reportJo, testfilter);
			jsonObj.put("iTKOReport", reportJo);
		} finally {
			// Runs whether or not the export throws, so the caller's connection is always handed
			// over here.
			close(c);
		}
		// toString(3) pretty-prints with an indent of three spaces per nesting level.
		log.debug("ExportSuiteAndTestAsJsonWithFilter() return : " + jsonObj.toString(3));
		return jsonObj;
	}

	/**
	 * Calls the exportSuiteAsJson to export as JSON
	 */
	public static JSONObject ExportSuiteAsJson(String suiteId, Connection c) throws SQLException, JSONException {
		JSONObject jsonObj = null;
		try {
			DatabaseJsonExporter exp = new DatabaseJsonExporter();
			jsonObj = new JSONObject();
			JSONObject reportJo = new JSONObject();
			// Writes a single SuiteHistory object, not an array, carrying the suite's messages and
			// its tests. An unknown id leaves the report empty.
			exp.exportSuiteAsJson(suiteId, c, reportJo);
			jsonObj.put("iTKOReport", reportJo);
		} finally {
			close(c);
		}
		log.debug("ExportSuiteAsJson() return : " + jsonObj.toString(3));
		return jsonObj;
	}
	
	/**
	 * Calls the exportSuiteAsJsonWithFilter to export as JSON
	 */
	public static JSONObject ExportSuiteAsJsonWithFilter(Connection c, String filter) throws SQLException, JSONException {
		JSONObject jsonObj = null;
		try {
			DatabaseJsonExporter exp = new DatabaseJsonExporter();
			jsonObj = new JSONObject();
			JSONObject reportJo = new JSONObject();
			// Unlike ExportSuiteAsJson, each suite here has no messages and no tests attached.
			exp.exportSuiteAsJsonWithFilter(c, reportJo, filter);
			jsonObj.put("iTKOReport", reportJo);
		} finally {
			close(c);
		}
		log.debug("ExportSuiteAsJsonWithFilter() return : " + jsonObj.toString(3));
		return jsonObj;
	}

	/**
	 * Calls the exportTestAsJson to export as JSON
	 */
	public static JSONObject ExportTestAsJson(String testId, String cycleId, Connection c, boolean bScreenShots) throws SQLException, JSONException {
		JSONObject jsonObj = null;

		try {
			DatabaseJsonExporter exp = new DatabaseJsonExporter();
			jsonObj = new JSONObject();
			JSONObject reportJo = new JSONObject();
			// An empty cycleId exports summaries of all the test's cycles. A non-empty one exports
			// only that cycle, with its messages and steps, and the flag decides whether step
			// screenshots are embedded.
			exp.exportTestAsJson(testId, cycleId, c, reportJo, bScreenShots);
			jsonObj.put("iTKOReport", reportJo);
		} finally {
			close(c);
		}
		// The guard keeps the pretty-printing of a possibly large report from running when debug
		// logging is off.
		if (log.isDebugEnabled()) {
			
			log.debug("ExportTestAsJson() return : " + jsonObj.toString(3));
			
		}
		return jsonObj;
	}

	/**
	 * Calls the exportTestStepScreenShotAsJson to export as JSON
	 * 
	 * @param stepIdStr
	 *            step id as a string; parsed to a long for the SQL query
	 */
	public static JSONObject ExportTestStepScreenShotAsJson(String stepIdStr, Connection c) throws SQLException, JSONException {
		JSONObject jsonObj = null;

		try {
			DatabaseJsonExporter exp = new DatabaseJsonExporter();
			jsonObj = new JSONObject();
			JSONObject reportJo = new JSONObject();
			// A non-numeric id throws NumberFormatException here, inside the try, so the
			// connection is still handed to close.
			long stepId = Long.parseLong(stepIdStr);
			exp.exportTestStepScreenShotAsJson(stepId, c, reportJo);
			jsonObj.put("iTKOReport", reportJo);
		} finally {
			close(c);
		}
		log.debug("ExportTestStepScreenShotAsJson() return : " + jsonObj.toString(3));
		return jsonObj;
	}

	/**
	 * get all usernames
	 */
	public static List<String> listAllUserNames(Connection c) throws SQLException {
		List<String> names = null;
		try {
			DatabaseJsonExporter exp = new DatabaseJsonExporter();
			names = exp.fetchUserNames(c);
		} finally {
			close(c);
		}

		return names;
	}
	/**
	 * Calls the ExportResultSummaryAsJsonWithFilter instance method to export as JSON
	 */
	public static JSONObject ExportResultSummaryAsJsonWithFilter(Connection c, String filter) throws SQLException, JSONException {
		JSONObject jsonObj = null;
		try {
			DatabaseJsonExporter exp = new DatabaseJsonExporter();
			jsonObj = new JSONObject();
			JSONObject reportJo = new JSONObject();
			// Calls the private instance method of the same name, which takes a JSONObject to
			// fill.
			exp.ExportResultSummaryAsJsonWithFilter(c, reportJo, filter);
			jsonObj.put("iTKOReport", reportJo);
		} finally {
			close(c);
		}
		log.debug("ExportResultSummaryAsJsonWithFilter() return : " + jsonObj.toString(3));
		return jsonObj;
	}
	
	/**
	 * Calls the exportTestAsJsonWithFilter to export as JSON
	 */
	public static JSONObject ExportTestAsJsonWithFilter(Connection c, String filter) throws SQLException, JSONException {
		JSONObject jsonObj = null;
		try {
			DatabaseJsonExporter exp = new DatabaseJsonExporter();
			jsonObj = new JSONObject();
			JSONObject reportJo = new JSONObject();
			// Same combination as in ExportSuiteAndTestAsJsonWithFilter, so the filter only ever
			// narrows the set of standalone tests.
			String testfilter = TESTS_NOT_IN_SUITE;
			if (!StringUtils.isEmpty(filter)) {
				testfilter += AND + filter;
			}
			exp.exportTestAsJsonWithFilter(c, reportJo, testfilter);
			jsonObj.put("iTKOReport", reportJo);
		} finally {
			close(c);
		}
		log.debug("ExportTestAsJsonWithFilter() return : " + jsonObj.toString(3));
		return jsonObj;
	}

	/************************************************* Internals **/

	private void exportSuiteAsJson(String suiteId, Connection c, JSONObject jo) throws SQLException, JSONException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin exportSuite");
		try {
			ps = c.prepareStatement(GET_SUITE_DETAILS_QUERY);
			ps.setString(1, suiteId);
			rs = ps.executeQuery();
			// The fetch size is only a hint for how many rows each round trip brings. Setting it
			// after executeQuery affects the fetches that follow.
			rs.setFetchSize(50);
			// Only the first row is used; at most one row is expected for a suite id.
			if (rs.next()) {
				SuiteExecHistory seh = new SuiteExecHistory(rs);
				JSONObject suiteHistoryJo = new JSONObject();
				// Runs a separate query on the same connection while this result set is still
				// open.
				seh.setManuallyTerminated(anyManuallyTerminatedTestsInSuite(suiteId, c));
				// Order of writes onto the same object: suite fields first, then the MESSAGE
				// array, then the RunHistory array of the suite's tests.
				seh.exportAsJson(suiteHistoryJo);
				exportSuiteMessagesAsJson(suiteId, c, suiteHistoryJo);
				exportTestsInSuiteAsJson(suiteId, c, suiteHistoryJo);
				jo.put("SuiteHistory", suiteHistoryJo);
			}
		} finally {
			close(ps, rs);
		}
		log.debug("exportSuite took: " + (System.currentTimeMillis() - begin) + "(ms)");
	}
	
	/**
	 * Builds and returns a new object with the suite fields and messages but no tests. It uses the
	 * three-argument exportAsJson, whose flags are defined by SuiteExecHistory.
	 */
	private JSONObject exportSuiteDetailsAsJson(String suiteId, Connection c) throws SQLException, JSONException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		JSONObject jo = new JSONObject();
		long begin = System.currentTimeMillis();
		log.debug("begin exportSuite");
		try {
			ps = c.prepareStatement(GET_SUITE_DETAILS_QUERY);
			ps.setString(1, suiteId);
			rs = ps.executeQuery();
			// A fetch size of 1 fits the single row expected for one suite id.
			rs.setFetchSize(1);
			if (rs.next()) {
				SuiteExecHistory seh = new SuiteExecHistory(rs);
				JSONObject suiteHistoryJo = new JSONObject();
				seh.setManuallyTerminated(anyManuallyTerminatedTestsInSuite(suiteId, c));
				seh.exportAsJson(suiteHistoryJo,true,false);
				exportSuiteMessagesAsJson(suiteId, c, suiteHistoryJo);
				
				jo.put("SuiteHistory", suiteHistoryJo);
			}
			
		} finally {
			close(ps, rs);
		}
		log.debug("exportSuite took: " + (System.currentTimeMillis() - begin) + "(ms)");
		return jo;
	}

	/**
	 * JSONException is rewrapped as SQLException, keeping the cause, so callers only have to deal
	 * with SQL failures.
	 */
	private void exportTestAsJson(String testId, String cycleId, Connection c, JSONObject jo, boolean bScreenShots) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin exportTest");
		try {
			ps = c.prepareStatement(GET_TEST_DETAILS_QUERY);
			ps.setString(1, testId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);

			exportTestsAsJson(rs, cycleId, c, jo, bScreenShots);
		} catch (JSONException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			close(ps, rs);
		}
		log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
	}
	
	/**
	 * Returns a fresh object with the test fields, the manual-termination flag, test-level
	 * properties under Prop, and cycle summaries under CycleHistory.
	 */
	public JSONObject exportTestDetailsAsJson(String testId, Connection c) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin exportTestDetailsAsJson");
		JSONObject historyJo = new JSONObject();
		try {
			ps = c.prepareStatement(GET_TEST_DETAILS_QUERY);
			ps.setString(1, testId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			while (rs.next()) {
				TestRunHistory trh = new TestRunHistory(rs);
				setTerminatedManuallyProp(rs, trh);
				trh.exportAsJson(historyJo);
				exportTestPropertiesAsJson(testId, c, historyJo);
				exportTestCyclesAsJson(testId, c, historyJo);
				
			}
		} catch (JSONException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			close(ps, rs);
			// Logged inside finally, so the timing is reported even when the export fails.
			log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
		}
		return historyJo;
	}

	private void exportTestAsJsonWithFilter(Connection c, JSONObject jo, String filter) throws SQLException, JSONException {
		String sqlAll = "SELECT TEST_RUN_ID, SUITE_UNIQUE_ID, MODEL_ID, MODEL_NAME, STAGING_DOC_ID, " +
				"COORD_SVR_NAME, HOST, USER_NAME, START_TIME, END_TIME, CONFIG, RUN_NAME, " +
				"RUN_DOC, LOAD_PATTERN, PLAN_VUSERS, PLAN_DURATION, THINK_TIME, " +
				"PACE_TXN, PACE_SECS, DIST_PATTERN, WARN_MSG_CNT, ERROR_MSG_CNT, " +
				"ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, DELETED, TEST_CASE_XML, " +
				"STAGING_DOC_XML, AUDIT_XML, IP_SPOOFING_ENABLED, USE_IPV4, " +
				"USE_IPV6, IP_SPOOFING_ALGORITHM, SAMPLE_RATE, " +
				"INTERVAL_RATE, USE_PATHFINDER, DONE " + TERMINATED_MANUALLY_PROP_QUERY1 + "FROM HST_TEST_RUN "
				+ "TR " + TERMINATED_MANUALLY_PROP_QUERY2 + "WHERE DELETED = 0 ";
		// ORDER BY START_TIME is appended only together with a non-empty filter. With an empty
		// filter, rows come back in whatever order the database returns them.
		String sql = sqlAll;
		if (!StringUtils.isEmpty(filter)) {
			sql += AND + filter + ORDER_BY_START_TIME;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin exportTest");
		try {
			ps = c.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray testJa = new JSONArray();
			while (rs.next()) {
				TestRunHistory trh = new TestRunHistory(rs);
				setTerminatedManuallyProp(rs, trh);
				JSONObject testJo = new JSONObject();
				// Flag meanings belong to TestRunHistory. This call differs from
				// exportTestsInSuiteAsJson only in its last argument.
				trh.exportAsJson(testJo, false, true, true, false, true);
				// Runs one extra cycle-summary query for every test row.
				exportTestCyclesAsJson(trh.getRunUniqueId(), c, testJo);
				testJa.put(testJo);
			}
			// Always written; it is an empty array when no test matches.
			jo.put("RunHistory", testJa);
		} finally {
			close(ps, rs);
		}
		log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
	}
	
	private void exportSuiteAsJsonWithFilter(Connection c, JSONObject jo, String filter) throws SQLException, JSONException {
		String sqlAll = "SELECT SUITE_RUN_ID, PARENT_SUITE, NAME, PATH, HOST, USER_NAME, SUITE_DOC_ID, " +
				"PARALLEL, START_TIME, END_TIME, CONFIG, STARTUP_TEST, TEARDOWN_TEST, " +
				"SUITE_SKIP_MSG, WARN_MSG_CNT, ERROR_MSG_CNT, " +
				"ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, DONE, DELETED, SUITE_XML, " +
				"AUDIT_XML FROM HST_SUITE_RUN WHERE DELETED = 0 ";
		String sql = sqlAll;
		if (!StringUtils.isEmpty(filter)) {
			sql += AND + filter;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin exportSuite");
		try {
			ps = c.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray suiteJa = new JSONArray();
			while (rs.next()) {
				SuiteExecHistory seh = new SuiteExecHistory(rs);
				// The suite id is read from the current row to run the nested termination query
				// before moving to the next row.
				seh.setManuallyTerminated(anyManuallyTerminatedTestsInSuite(rs.getString("SUITE_RUN_ID"), c));
				JSONObject suiteHistoryJo = new JSONObject();
				seh.exportAsJson(suiteHistoryJo,true,false);
				suiteJa.put(suiteHistoryJo);
			}
			// Here SuiteHistory is an array, whereas exportSuiteAsJson stores a single object
			// under the same key, so consumers must accept both shapes.
			jo.put("SuiteHistory", suiteJa);
		} finally {
			close(ps, rs);
		}
		log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
	}
	
	private void exportTestsAsJson(ResultSet rs, String cycleId, Connection c, JSONObject reportJo, boolean bScreenShots) throws SQLException, JSONException {
		while (rs.next()) {
			String testId = rs.getString("TEST_RUN_ID");
			TestRunHistory trh = new TestRunHistory(rs);
			JSONObject historyJo = new JSONObject();
			trh.exportAsJson(historyJo);
			// The cycle overload is chosen by whether a cycle id was supplied. Properties are
			// added after the cycles in both cases.
			if (StringUtils.isEmpty(cycleId)) {
				exportTestCyclesAsJson(testId, c, historyJo);
			} else {
				exportTestCyclesAsJson(testId, cycleId, c, historyJo, bScreenShots);
			}
			exportTestPropertiesAsJson(testId, c, historyJo);
			// RunHistory is overwritten for each row, so with more than one row only the last
			// survives. The query matches a single id.
			reportJo.put("RunHistory", historyJo);
		}
	}

	/**
	 * Lists the suite's undeleted tests with their manual-termination flag but without cycles or
	 * properties, as a RunHistory array on the given object.
	 */
	public void exportTestsInSuiteAsJson(String suiteId, Connection c, JSONObject jo) throws SQLException, JSONException {
		String sql = "SELECT TEST_RUN_ID, SUITE_UNIQUE_ID, MODEL_ID, MODEL_NAME, STAGING_DOC_ID," +
				" COORD_SVR_NAME, HOST, USER_NAME, START_TIME, END_TIME, CONFIG, RUN_NAME," +
				" RUN_DOC, LOAD_PATTERN, PLAN_VUSERS, PLAN_DURATION, THINK_TIME," +
				" PACE_TXN, PACE_SECS, DIST_PATTERN, WARN_MSG_CNT, ERROR_MSG_CNT," +
				" ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, DELETED, TEST_CASE_XML," +
				" STAGING_DOC_XML, AUDIT_XML, IP_SPOOFING_ENABLED, USE_IPV4," +
				" USE_IPV6, IP_SPOOFING_ALGORITHM, SAMPLE_RATE, INTERVAL_RATE, USE_PATHFINDER, DONE " +
				TERMINATED_MANUALLY_PROP_QUERY1 +
				"FROM HST_TEST_RUN " + "TR " + TERMINATED_MANUALLY_PROP_QUERY2 +
				"WHERE DELETED = 0 AND SUITE_UNIQUE_ID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin exportTest");
		try {
			ps = c.prepareStatement(sql);
			ps.setString(1, suiteId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray testJa = new JSONArray();
			while (rs.next()) {
				TestRunHistory trh = new TestRunHistory(rs);
				setTerminatedManuallyProp(rs, trh);
				JSONObject testJo = new JSONObject();
				trh.exportAsJson(testJo, false, true, true, false, false);
				testJa.put(testJo);
			}
			jo.put("RunHistory", testJa);
		} finally {
			close(ps, rs);
		}
		log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
	}
	
	/**
	 * Cycles are linked to a test through STAGING_UNIQUE holding the test run id, and are ordered
	 * by start time. Only summary fields are written, and CycleHistory is always added, even when
	 * empty.
	 */
	public void exportTestCyclesAsJson(String testId, Connection c, JSONObject jo) throws SQLException, JSONException {
		String sql = "SELECT CYCLE_RUN_ID"
				+ ", END_STATE"
				+ ", MODEL_UNIQUE"
				+ ", RUN, SIM_NAME"
				+ ", INSTANCE, CYCLE_NUM"
				+ ", WARN_MSG_CNT, ERROR_MSG_CNT"
				+ ", START_TIME, END_TIME"
				+ ", CONFIG, DONE"
				+ " FROM HST_CYCLE_RUN WHERE STAGING_UNIQUE = ?"
				+ " ORDER BY START_TIME";

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = c.prepareStatement(sql);
			ps.setString(1, testId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray cycleHistoryJa = new JSONArray();
			while (rs.next()) {
				CycleExecHistory ceh = new CycleExecHistory(rs);
				JSONObject cycleHistoryJo = new JSONObject();
				ceh.exportAsJson(cycleHistoryJo);
				cycleHistoryJa.put(cycleHistoryJo);
			}
			jo.put("CycleHistory", cycleHistoryJa);
		} finally {
			close(ps, rs);
		}

	}
	
	/**
	 * Narrows the query to one cycle of the test and adds its details. Messages must be exported
	 * before steps, because exportCycleMessagesAsJson fills the quiet-step and event-action maps
	 * that exportCycleStepsAsJson merges into the step list.
	 */
	public void exportTestCyclesAsJson(String testId, String cycleId, Connection c, JSONObject jo, boolean bScreenShots)
			throws SQLException, JSONException {
		String sql = "SELECT CYCLE_RUN_ID"
				+ ", END_STATE"
				+ ", MODEL_UNIQUE"
				+ ", RUN, SIM_NAME"
				+ ", INSTANCE, CYCLE_NUM"
				+ ", WARN_MSG_CNT, ERROR_MSG_CNT"
				+ ", START_TIME, END_TIME"
				+ ", CONFIG, DONE"
				+ " FROM HST_CYCLE_RUN WHERE STAGING_UNIQUE = ?"
				+ " AND CYCLE_RUN_ID = ? ORDER BY START_TIME";

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = c.prepareStatement(sql);
			ps.setString(1, testId);
			ps.setString(2, cycleId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray cycleHistoryJa = new JSONArray();
			while (rs.next()) {
				CycleExecHistory ceh = new CycleExecHistory(rs);
				JSONObject cycleHistoryJo = new JSONObject();
				ceh.exportAsJson(cycleHistoryJo);
				exportCycleMessagesAsJson(cycleId, c, cycleHistoryJo);
				exportCycleStepsAsJson(cycleId, c, cycleHistoryJo, bScreenShots);
				cycleHistoryJa.put(cycleHistoryJo);
			}
			jo.put("CycleHistory", cycleHistoryJa);
		} finally {
			close(ps, rs);
		}

	}

	/**
	 * Only test-level properties are read, meaning rows with no step id. Only type L is exported;
	 * other types are logged and skipped, and Prop is always written, even when empty.
	 */
	private void exportTestPropertiesAsJson(String testId, Connection c, JSONObject jo) throws SQLException, JSONException {
		String sql = "SELECT PROP_ID"
				+ ", TEST_TEST_RUN_ID"
				+ ", PROP_NAME"
				+ ", PTYPE"
				+ ", TIME_STAMP"
				+ ", PROP_VALUE"
				+ " FROM HST_PROPERTY_INFO"
				+ " WHERE STEP_STEP_RUN_ID IS NULL AND"
				+ " TEST_TEST_RUN_ID = ? ORDER BY PROP_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = c.prepareStatement(sql);
			ps.setString(1, testId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray propJa = new JSONArray();
			while (rs.next()) {
				String type = rs.getString("PTYPE");
				if ("L".equalsIgnoreCase(type)) {
					PropertyInfo prop = new LaunchPropertyInfo(rs);
					JSONObject propJo = new JSONObject();
					prop.exportAsJson(propJo);
					propJa.put(propJo);
				} else {
					log.warn("unable to process test property of type: " + type);
				}
			}
			jo.put("Prop", propJa);
		} finally {
			close(ps, rs);
		}

	}

	private void exportCycleMessagesAsJson(String cycleId, Connection c, JSONObject jo) throws SQLException, JSONException {
		String sql = "SELECT MESSAGE_ID"
				+ ", CYCLE_CYCLE_RUN_ID"
				+ ", TIME_STAMP"
				+ ", MESSAGE_TXT"
				+ ", TYPE"
				+ ", TEST_RUN_ID"
				+ " FROM "
				+ "HST_CYCLE_MESSAGE"
				+ " WHERE "
				+ "CYCLE_CYCLE_RUN_ID = ?"
				+ " ORDER BY "
				+ "MESSAGE_ID";

		PreparedStatement ps = null;
		ResultSet rs = null;
		// Three buckets: pre-companion, post-companion and general messages, each written only if
		// it received entries.
		JSONArray cycleHMessagesJa = new JSONArray();
		JSONArray preCompJa = new JSONArray();
		JSONArray postCompJa = new JSONArray();
		try {
			ps = c.prepareStatement(sql);
			ps.setString(1, cycleId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			while (rs.next()) {
				CycleMessage msg = new CycleMessage(rs);
				JSONObject msgJo = new JSONObject();
					// For companion messages, the tag returned by exportCompanionAsJson selects
					// the bucket. A tag that is neither PreCompanion nor PostCompanion leaves
					// msgJo unused.
					if(msg.getType().equals("C")){
						String tag = msg.exportCompanionAsJson(msgJo);
						if(tag.equals("PreCompanion")){
							preCompJa.put(msgJo);
						}
						else if(tag.equals("PostCompanion")){
							postCompJa.put(msgJo);
						}
					}
					else if (msg.getType().equals("Q")) {
						// Q and A messages are not written here. They are buffered on the instance
						// for the step export that follows.
						addQuiteStep(msg);
					} else if (msg.getType().equals("A")) {
						addEventAction(msg);
					} else {
						// Send to MESSAGE tag all other messages type
						msg.exportAsJson(msgJo);
						cycleHMessagesJa.put(msgJo);
					}
					
				

			}
			// Unlike step and suite messages, these keys are left out entirely when their bucket
			// is empty.
			if (preCompJa.length() > 0) {
				jo.put("PreCompanion", preCompJa);
			}
			if (postCompJa.length() > 0) {
				jo.put("PostCompanion", postCompJa);
			}
			if (cycleHMessagesJa.length() > 0) {
				jo.put(MESSAGE_TAG, cycleHMessagesJa);
			}
		} finally {
			close(ps, rs);
		}

	}

	/**
	 * Expects the message as "<index>`: <text>"; for example "3`: {...}" stores "{...}" under key
	 * 3. A message without the separator is ignored. A non-numeric index is logged and dropped,
	 * and a repeated index replaces the earlier text.
	 */
	private void addQuiteStep(CycleMessage msg) {
		String message = msg.getMessage();
		int idx1 = message.indexOf("`: ");
		if (idx1 > -1) {
			String idxStr = message.substring(0, idx1);
			String text = message.substring(idx1 + "`: ".length());
			Integer idxInt = 0;
			try {
				idxInt = Integer.valueOf(idxStr);
			} catch (NumberFormatException e) {
				log.error("Invalid index number for quiet step", e);
				return;
			}
			quiteSteps.put(idxInt, text);
		}
	}

	/**
	 * Emits the quiet steps stored at idx, idx+1 and onward until the first missing index, and
	 * returns the next index after them. For example, with keys {2,3}, idx=2 emits 2 then 3 and
	 * returns 4. With idx=1 and no key 1, it returns 1 and emits nothing, even if key 2 exists.
	 */
	private int exportQuietSteps(int idx, JSONArray nodeHistoryJa) throws JSONException {
		if (nodeHistoryJa == null) {
			log.error("nodeHistoryJa is null.");
			return idx;
		}
		String quiteStep = quiteSteps.get(idx);
		while (quiteStep != null) {
			// Empty text still uses up its index but adds nothing. Non-empty text must parse as a
			// JSON object, or the JSONObject constructor throws JSONException.
			if (StrUtil.isNotEmpty(quiteStep)) {
				JSONObject obj = new JSONObject(quiteStep);
				nodeHistoryJa.put(obj);
			}
			// Actions stored at the same index follow directly after the quiet step.
			exportEventActions(idx, nodeHistoryJa);// event actions index could match quiet step index.
			idx++;
			quiteStep = quiteSteps.get(idx);
		}

		return idx;
	}

	/**
	 * Splits at the first "`: " only, so the stored text keeps any later separator. For example,
	 * "5`: Stop`: detail" adds "Stop`: detail" to the list for key 5. Several actions for the same
	 * index are appended in arrival order.
	 */
	private void addEventAction(CycleMessage msg) {
		String message = msg.getMessage();
		int idx1 = message.indexOf("`: ");
		if (idx1 > -1) {
			String idxStr = message.substring(0, idx1);
			String text = message.substring(idx1 + "`: ".length());
			Integer idxInt = 0;
			try {
				idxInt = Integer.valueOf(idxStr);
			} catch (NumberFormatException e) {
				log.error("Invalid index number for event action", e);
				return;
			}
			List<String> actions = eventActions.get(idxInt);
			if (actions == null) {
				actions = new ArrayList<String>();
			}
			actions.add(text);
			eventActions.put(idxInt, actions);
		}
	}

	/**
	 * Splits each action at its first "`: " into ShortMessage and LongMessage, marked with
	 * ExecHistoryType EventAction. Empty entries are skipped and entries without the separator are
	 * logged. Nothing is removed from the map, so calling this twice for the same index emits the
	 * actions twice.
	 */
	private void exportEventActions(int idx, JSONArray nodeHistoryJa) throws JSONException {
		if (nodeHistoryJa == null) {
			log.error("nodeHistoryJa is null.");
			return;
		}
		List<String> values = eventActions.get(idx);
		if (values != null) {
			for (String s : values) {
				if (StrUtil.isEmpty(s)) {
					continue;
				}
				int idx1 = s.indexOf("`: ");
				if (idx1 > -1) {
					String shortMsg = s.substring(0, idx1);
					String longMsg = s.substring(idx1 + "`: ".length());
					JSONObject obj = new JSONObject();
					obj.put("ExecHistoryType", "EventAction");
					obj.put("ShortMessage", shortMsg);
					obj.put("LongMessage", longMsg);
					nodeHistoryJa.put(obj);
				} else {
					log.error("Invalid format in event action message : " + s);
				}
			}
		}
	}

	public void exportCycleStepsAsJson(String cycleId, Connection c, JSONObject jo, boolean bScreenShots) throws SQLException, JSONException {
		String sql = "SELECT STEP_RUN_ID"
				+ ", STEP_NAME"
				+ ", STEP_UID"
				+ ", START_TIME"
				+ ", END_STATE"
				+ ", TYPE_NAME"
				+ ", TARGET"
				+ ", EXEC_MILLIS"
				+ ", BANDWIDTH"
				+ ", REQUEST"
				+ ", RESPONSE, ASSERT"
				+ ", WARN_MSG_CNT, ERROR_MSG_CNT"
				+ ", PAR_SUB_NAME"
				+ ", SCREENSHOT_FORMAT"
				+ " FROM HST_STEP_RUN WHERE CYCLE_RUN_ID = ? ORDER BY STEP_RUN_ID";

		// Identical to sql except for the extra SCREENSHOT column, so blob data is fetched only
		// when screenshots are requested.
		String sql_screenShots = "SELECT STEP_RUN_ID"
				+ ", STEP_NAME"
				+ ", STEP_UID"
				+ ", START_TIME"
				+ ", END_STATE"
				+ ", TYPE_NAME"
				+ ", TARGET"
				+ ", EXEC_MILLIS"
				+ ", BANDWIDTH"
				+ ", REQUEST"
				+ ", RESPONSE"
				+ ", ASSERT"
				+ ", WARN_MSG_CNT"
				+ ", ERROR_MSG_CNT"
				+ ", PAR_SUB_NAME"
				+ ", SCREENSHOT"
				+ ", SCREENSHOT_FORMAT"
				+ " FROM HST_STEP_RUN WHERE CYCLE_RUN_ID = ? ORDER BY STEP_RUN_ID";

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			if (bScreenShots) {
				ps = c.prepareStatement(sql_screenShots);
			} else {
				ps = c.prepareStatement(sql);
			}
			ps.setString(1, cycleId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray nodeHistoryJa = new JSONArray();
			// Index 0 holds actions that come before the first step. Quiet steps and database
			// steps then share one index sequence starting at 1, and each consumes one index.
			exportEventActions(0, nodeHistoryJa);
			int idx = 1;
			while (rs.next()) {
				Long stepId = rs.getLong("STEP_RUN_ID");
				String imgFormat = rs.getString("SCREENSHOT_FORMAT");
				Blob screenShot = null;
				if (bScreenShots) {
					// the SCREENSHOT column is only selected by the screenshot query
					screenShot = rs.getBlob("SCREENSHOT");
				}
				// Example trace with steps S1 and S2, quiet key {2}, and actions at 0 and 3:
				// action 0 is emitted first. Index 1 has no quiet step, so S1 follows and idx
				// becomes 2. Quiet step 2 is emitted and idx moves to 3, then S2 and action 3
				// follow. The final array is action0, S1, Q2, S2, action3.
				idx = exportQuietSteps(idx, nodeHistoryJa);
				NodeExecHistory neh = new NodeExecHistory(rs);
				JSONObject nodeHistoryJo = new JSONObject();
				neh.exportAsJson(nodeHistoryJo);
				// In org.json, putting a null value removes the key, so a step without a format
				// simply has no format key.
				nodeHistoryJo.put(SCREENSHOT_FORMAT_TAG, imgFormat);

				if (bScreenShots) {
					// Null or zero-length blobs are skipped, so such steps carry no ScreenShot
					// key.
					if (screenShot != null && screenShot.length() > 0) {
						this.exportScreenShotAsJson(screenShot, nodeHistoryJo);
					}
				}
				// Four more queries run for every step row, each adding its own keys to the step
				// object.
				exportStepMessagesAsJson(stepId, c, nodeHistoryJo);// Export step messages
				exportStepEventsAsJson(stepId, c, nodeHistoryJo);// Export step events
				exportStepPropertiesAsJson(stepId, c, nodeHistoryJo);// Export step properties
				exportStepHttpDataAsJson(stepId, c, nodeHistoryJo);// Export step HTTP performance data
				nodeHistoryJa.put(nodeHistoryJo);
				exportEventActions(idx, nodeHistoryJa);
				idx++;
			}
			// Emits trailing quiet steps that follow the last database step, then any actions at
			// the first index after them.
			idx = exportQuietSteps(idx, nodeHistoryJa);
			exportEventActions(idx, nodeHistoryJa);
			jo.put("StepExecHistory", nodeHistoryJa);
		} finally {
			close(ps, rs);
		}

	}

	/**
	 * Gathers all events of the step before bucketing. Passing false keeps non-monitoring events
	 * under the Event key.
	 */
	private void exportStepEventsAsJson(long stepId, Connection c, JSONObject jo) throws SQLException, JSONException {
		String sql = "SELECT EVENT_INFO_ID"
				+ ", EVENT_ID"
				+ ", STEP_RUN_ID"
				+ ", TIME_STAMP"
				+ ", SHORT_MSG"
				+ ", LONG_MSG"
				+ ", TEST_RUN_ID"
				+ " FROM HST_EVENT_INFO"
				+ " WHERE STEP_RUN_ID"
				+ " = ? ORDER BY EVENT_INFO_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = c.prepareStatement(sql);
			ps.setLong(1, stepId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			List<EventInfo> events = new ArrayList<EventInfo>();
			while (rs.next()) {
				EventInfo evt = new EventInfo(rs);
				events.add(evt);
			}

			exportStepMonitorEventsAsJson(events, jo,false);
		} finally {
			close(ps, rs);
		}

	}

	/**
	 * Static and connection-free, so callers can bucket events loaded elsewhere. Monitoring events
	 * go to the Assert, PreFilter, PostFilter or DataSet array by the tag their parser returns,
	 * and those that yield no tag are dropped. Other events go under Event unless skipOtherEvents
	 * is set. Each array is written only when non-empty and keeps the order of the input list.
	 */
	public static void exportStepMonitorEventsAsJson(List<EventInfo> events, JSONObject jo,boolean skipOtherEvents) throws JSONException {
		JSONArray assertJa = new JSONArray();
		JSONArray preFilterJa = new JSONArray();
		JSONArray postFilterJa = new JSONArray();
		JSONArray datasetJa = new JSONArray();
		JSONArray otherEventJa = new JSONArray();
		for (EventInfo evt : events) {
			String eventTag;
			JSONObject eventJo = new JSONObject();
			if (evt.isMonitoringEvent()) {
				eventTag = exportMonitorEventsAsJson(evt, eventJo);
				if (eventTag == null) {
					continue;
				}
			} else {
				// Other events are just set with the generic format
				if(! skipOtherEvents){
					evt.exportAsJson(eventJo);
					otherEventJa.put(eventJo);
				}
				continue;
			}
			if (eventTag.equals("Assert")) {
				assertJa.put(eventJo);
			} else if (eventTag.equals("PreFilter")) {
				preFilterJa.put(eventJo);
			} else if (eventTag.equals("PostFilter")) {
				postFilterJa.put(eventJo);
			} else if (eventTag.equals("DataSet")) {
				datasetJa.put(eventJo);
			}
		}
		if (assertJa.length() > 0) {
			jo.put("Assert", assertJa);
		}
		if (preFilterJa.length() > 0) {
			jo.put("PreFilter", preFilterJa);
		}
		if (postFilterJa.length() > 0) {
			jo.put("PostFilter", postFilterJa);
		}
		if (datasetJa.length() > 0) {
			jo.put("DataSet", datasetJa);
		}
		if (otherEventJa.length() > 0) {
			jo.put("Event", otherEventJa);
		}
	}

	/**
	 * Parses a long message of the form "[<type>] <body>"; for example "[GLOBAL] body" gives idx
	 * 7, type "GLOBAL" and body "body". Event ids 16 and 55 are asserts, 73 is a filter and 58 is
	 * a dataset. Any other id returns null, and so does a message that is empty or lacks "] ".
	 */
	private static String exportMonitorEventsAsJson(EventInfo evt, JSONObject jo) throws JSONException {
		int eid = evt.getEventId();
		String longMsg = evt.getLongMsg() == null ? "" : evt.getLongMsg();
		int idx = longMsg.indexOf("] ");
		if (idx == -1) {
			log.error("Unable to find event type info, long message : " + longMsg);
		}
		if (!StrUtil.isEmpty(longMsg) && idx != -1) {
			// 16: assertion fired, 55: assertion not fired
			if (eid == 16 || eid == 55) {
				String type = longMsg.substring(("[").length(), idx);
				// Enum valueOf throws IllegalArgumentException for a type name that is not a
				// constant, and nothing here catches it.
				Boolean isGlobal = TestNode.ASSERT_FILTER_TYPE.GLOBAL.equals(TestNode.ASSERT_FILTER_TYPE.valueOf(type));
				Boolean isFired = eid == 16;
				longMsg = longMsg.substring(idx + "] ".length());
				String assertName = evt.getShortMsg();
				// asserts display short messages as [name] message, revert to
				// default name format
				int idx1 = assertName.indexOf('[');
				int idx2 = assertName.indexOf(']');
				if (idx1 > -1 && idx2 > -1) {
					assertName = (evt.getShortMsg()).substring(idx1 + 1, idx2);
				}
				return parseAssertLongMsgAsJson(longMsg, assertName, isFired, isGlobal, jo);
			} else if (eid == 73) {
				// The bracket holds two tokens, for example "[GLOBAL PRE] ...", giving isGlobal
				// true and isPre true, which yields the PreFilter tag. Any other token count is
				// logged and the method returns null.
				String keys = longMsg.substring(("[").length(), idx);
				longMsg = longMsg.substring(idx + "] ".length());
				String[] tokens = keys.split(" ");
				if (tokens.length == 2) {
					TestNode.ASSERT_FILTER_TYPE assertFilterType = TestNode.ASSERT_FILTER_TYPE.valueOf(tokens[0]);
					TestNode.FILTER_RUN_TYPE filterRunType = TestNode.FILTER_RUN_TYPE.valueOf(tokens[1]);
					Boolean isGlobal = TestNode.ASSERT_FILTER_TYPE.GLOBAL.equals(assertFilterType);
					Boolean isPre = TestNode.FILTER_RUN_TYPE.PRE.equals(filterRunType);
					return parseFilterLongMsgAsJson(longMsg, evt.getShortMsg(), isGlobal, isPre, jo);
				} else {
					log.error("Unable to find filter's type (global/step and pre/post), long message : " + longMsg);
				}
			} else if (eid == 58) {
				// Same bracket parsing as for asserts, but the type is checked against the dataset
				// type enum.
				String type = longMsg.substring(("[").length(), idx);
				Boolean isGlobal = DataSetManager.DATASET_TYPE.GLOBAL.equals(DataSetManager.DATASET_TYPE.valueOf(type));
				longMsg = longMsg.substring(idx + "] ".length());
				return parseDatasetLongMsgAsJson(longMsg, evt.getShortMsg(), isGlobal, jo);
			}
		}
		return null;
	}

	/**
	 * parseLongMsg supplies the message and fills recs. A null message yields a null tag, so the
	 * event is dropped. Only the first record is used, and its first three fields become Result,
	 * ActualValue and Expectation. The booleans are stored as the strings "true" or "false".
	 */
	private static String parseAssertLongMsgAsJson(String longMsg, String name, Boolean isFired, Boolean isGlobal, JSONObject jo) throws JSONException {
		List<List<String>> recs = new ArrayList<List<String>>();
		String message = parseLongMsg(longMsg, recs);
		if (message != null) {
			jo.put("Name", name);
			jo.put("IsFired", isFired.toString());
			jo.put("IsGlobal", isGlobal.toString());
			jo.put("Message", message);
			List<String> strings = recs.get(0);
			jo.put("Result", strings.get(0));
			jo.put("ActualValue", strings.get(1));
			jo.put("Expectation", strings.get(2));
			return "Assert";
		}
		return null;
	}

	/**
	 * The pre/post flag chooses the returned tag. Every parsed record becomes a Name, OldValue and
	 * NewValue entry under Property. The event's short message is stored as TypeName.
	 */
	private static String parseFilterLongMsgAsJson(String longMsg, String filterType, Boolean isGlobal, Boolean isPre, JSONObject jo)
			throws JSONException {
		List<List<String>> props = new ArrayList<List<String>>();
		String message = parseLongMsg(longMsg, props);
		if (message != null) {
			String tag;
			if (isPre.booleanValue()) {
				tag = "PreFilter";
			} else {
				tag = "PostFilter";
			}
			jo.put("TypeName", filterType);
			jo.put("IsGlobal", isGlobal.toString());
			jo.put("Message", message);
			JSONArray propertyJa = new JSONArray();
			for (List<String> strings : props) {
				JSONObject propJo = new JSONObject();
				propJo.put("Name", strings.get(0));
				propJo.put("OldValue", strings.get(1));
				propJo.put("NewValue", strings.get(2));
				propertyJa.put(propJo);
			}
			jo.put("Property", propertyJa);
			return tag;
		}
		return null;
	}

	/**
	 * Every parsed record becomes a Name and CDATA pair under Property, and the returned tag is
	 * always DataSet when parsing succeeds.
	 */
	private static String parseDatasetLongMsgAsJson(String longMsg, String name, Boolean isGlobal, JSONObject jo) throws JSONException {
		List<List<String>> props = new ArrayList<List<String>>();
		String message = parseLongMsg(longMsg, props);
		if (message != null) {
			jo.put("Name", name);
			jo.put("IsGlobal", isGlobal.toString());
			jo.put("Message", message);
			JSONArray propertyJa = new JSONArray();
			for (List<String> strings : props) {
				JSONObject propJo = new JSONObject();
				propJo.put("Name", strings.get(0));
				propJo.put("CDATA", strings.get(1));
				propertyJa.put(propJo);
			}
			jo.put("Property", propertyJa);
			String tag = "DataSet";
			return tag;
		}
		return null;
	}
	
	/**
	 * Each HST_HTTP_PERF row for the step becomes one entry, in id order. HTTP_PERF is written
	 * even when empty.
	 */
	private void exportStepHttpDataAsJson(Long stepId, Connection c, JSONObject jo) throws SQLException, JSONException {
		String sql = "SELECT HTTP_PERF_ID, STEP_STEP_RUN_ID, URL_HOST"
				+ ", URL_PORT, URL_FILE, HTTP_METHOD, "
				+ "RESULT_CODE, TOTAL_MILLIS, THROUGHPUT, "
				+ "SERVER_MILLIS, NETWORK_MILLIS, BYTES_SENT, "
				+ "BYTES_READ, TEST_RUN_ID FROM HST_HTTP_PERF WHERE"
				+ " STEP_STEP_RUN_ID = ? ORDER BY HTTP_PERF_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = c.prepareStatement(sql);
			ps.setLong(1, stepId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray statsJa = new JSONArray();
			while (rs.next()) {
				CommTransStats stats = new CommTransStats(rs);
				JSONObject statsJo = new JSONObject();
				stats.exportAsJson(statsJo);
				statsJa.put(statsJo);
			}
			jo.put("HTTP_PERF", statsJa);
		} finally {
			close(ps, rs);
		}
	}

	private void exportStepPropertiesAsJson(Long stepId, Connection c, JSONObject jo) throws SQLException, JSONException {
		String sql = "SELECT PROP_ID, PROP_NAME, PTYPE, "
				+ "TIME_STAMP, PROP_VALUE FROM HST_PROPERTY_INFO WHERE"
				+ " STEP_STEP_RUN_ID = ? ORDER BY PROP_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = c.prepareStatement(sql);
			ps.setLong(1, stepId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray propJa = new JSONArray();
			while (rs.next()) {
				String type = rs.getString("PTYPE");
				PropertyInfo prop = null;
				// S and U rows map to different PropertyInfo subclasses. Other types are logged
				// and skipped, and Prop is only added when at least one entry was exported.
				if ("S".equalsIgnoreCase(type)) {
					prop = new SetPropertyInfo(rs);
					JSONObject propJo = new JSONObject();
					prop.exportAsJson(propJo);
					propJa.put(propJo);
				} else if ("U".equalsIgnoreCase(type)) {
					prop = new UsePropertyInfo(rs);
					JSONObject propJo = new JSONObject();
					prop.exportAsJson(propJo);
					propJa.put(propJo);
				} else {
					log.warn("Unable to process step property of type: " + type);
				}
			}
			if (propJa.length() > 0) {
				jo.put("Prop", propJa);
			}
		} finally {
			close(ps, rs);
		}
	}

	private void exportStepMessagesAsJson(Long stepId, Connection c, JSONObject jo) throws SQLException, JSONException {
		String sql = "SELECT MESSAGE_ID, STEP_STEP_RUN_ID, TIME_STAMP"
				+ ", MESSAGE_TXT, TYPE, TEST_RUN_ID FROM"
				+ " HST_STEP_MESSAGE WHERE STEP_STEP_RUN_ID = ? ORDER BY MESSAGE_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = c.prepareStatement(sql);
			ps.setLong(1, stepId.longValue());
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray msgJa = new JSONArray();
			while (rs.next()) {
				StepMessage msg = new StepMessage(rs);
				JSONObject msgJo = new JSONObject();
				msg.exportAsJson(msgJo);
				msgJa.put(msgJo);
			}
			// Always written, unlike the cycle message buckets, so a step with no messages gets an
			// empty MESSAGE array.
			jo.put(MESSAGE_TAG, msgJa);
		} finally {
			close(ps, rs);
		}
	}

	private void exportSuiteMessagesAsJson(String suiteId, Connection c, JSONObject jo) throws SQLException, JSONException {
		String sql = "SELECT MESSAGE_ID, SUITE_SUITE_RUN_ID, "
				+ "TIME_STAMP, MESSAGE_TXT, TYPE"
				+ " FROM HST_SUITE_MESSAGE WHERE SUITE_SUITE_RUN_ID = ?"
				+ " ORDER BY MESSAGE_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(sql);
			ps.setString(1, suiteId);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			JSONArray msgJa = new JSONArray();
			while (rs.next()) {
				SuiteMessage msg = new SuiteMessage(rs);
				JSONObject msgJo = new JSONObject();
				msg.exportAsJson(msgJo);
				msgJa.put(msgJo);
			}
			// Always written, so a suite with no messages carries an empty array.
			jo.put(MESSAGE_TAG, msgJa);
		} finally {
			close(ps, rs);
		}

	}

	private List<String> fetchUserNames(Connection c) throws SQLException {
		// UNION removes duplicate names across both tables, so each name appears once, sorted.
		String sql = "(SELECT DISTINCT (USER_NAME) FROM HST_TEST_RUN"
				+ ") UNION (SELECT DISTINCT ("
				+ "USER_NAME) FROM HST_SUITE_RUN) ORDER BY USER_NAME";
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> names = new ArrayList<String>();
		long begin = System.currentTimeMillis();
		log.debug("begin fetchUserNames");
		try {
			ps = c.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			while (rs.next()) {
				names.add(rs.getString("USER_NAME"));
			}
		} finally {
			close(ps, rs);
		}

		log.debug("fetchUserNames took: " + (System.currentTimeMillis() - begin) + "(ms)");

		return names;
	}

	private void ExportResultSummaryAsJsonWithFilter(Connection c, JSONObject jo, String filter)
			throws SQLException, JSONException {
		// The two count queries have the same columns, so the UNION feeds suites and standalone
		// tests into one summation pass.
		String sql = "(" + getSuitesCountQueryWithFilter(filter) + ")" 
				+ " UNION " 
				+ "(" + getTestsCountQueryWithFilter(filter) + ")";
		exportResultSummaryAsJSON(c, jo, sql);
	}
	
	public void exportTestsResultSummaryAsJsonWithFilter(Connection c, JSONObject jo, String filter) throws SQLException, JSONException {
		exportResultSummaryAsJSON(c, jo, getTestsCountQueryWithFilter(filter));
	}
	
	public void exportSuitesResultSummaryAsJsonWithFilter(Connection c, JSONObject jo, String filter)
			throws SQLException, JSONException {
		exportResultSummaryAsJSON(c, jo, getSuitesCountQueryWithFilter(filter));
	}
	
	/**
	 * Adds up each count column over all rows and counts the rows whose DONE is 0. For example,
	 * rows (W2,E0,A0,F1,P3,DONE 1) and (W1,E1,A0,F0,P0,DONE 0) give WarningCount "3", ErrorCount
	 * "1", AbortCount "0", FailedCount "1", PassCount "3" and RunningCount "1". JDBC getInt
	 * returns 0 for SQL NULL, so null counts add nothing. Totals are stored as strings.
	 */
	private void exportResultSummaryAsJSON(Connection c, JSONObject jo, String sql) throws SQLException {
		int warningCount=0;
		int errorCount=0;
		int endAbortCount=0;
		int endFailCount=0;
		int endPassingCount=0;
		int endRunningCount=0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin ExportResultSummaryAsJsonWithFilter");
		try {
			ps = c.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			while (rs.next()) {
				warningCount += rs.getInt("WARN_MSG_CNT");
				errorCount += rs.getInt("ERROR_MSG_CNT");
				endAbortCount += rs.getInt("ABORT_CNT");
				endFailCount += rs.getInt("FAIL_CNT");
				endPassingCount += rs.getInt("PASS_CNT");
				if (rs.getInt("DONE") == 0) {
					endRunningCount++;
				}
			}
			jo.put("WarningCount", Integer.toString(warningCount));
			jo.put("ErrorCount", Integer.toString(errorCount));
			jo.put("AbortCount", Integer.toString(endAbortCount));
			jo.put("FailedCount", Integer.toString(endFailCount));
			jo.put("PassCount", Integer.toString(endPassingCount));
			jo.put(RUNNING_CNT_TAG, Integer.toString(endRunningCount));

		} finally {
			close(ps, rs);
		}

		log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");

	}

	/**
	 * With an empty filter this gives "... WHERE DELETED = 0  AND  DELETED = 0 AND SUITE_UNIQUE_ID
	 * IS NULL ". The repeated condition does not change the result. A filter is appended after one
	 * more AND.
	 */
	private String getTestsCountQueryWithFilter(String filter) {
		String sqlTest = TEST_COUNT_QUERY;
		if (!StringUtils.isEmpty(filter)) {
			sqlTest += AND + TESTS_NOT_IN_SUITE + AND + filter;
		} else {
			sqlTest += AND + TESTS_NOT_IN_SUITE;
		}
		return sqlTest;
	}

	private String getSuitesCountQueryWithFilter(String filter) {
		String sqlSuite = SUITE_COUNT_QUERY;
		if (!StringUtils.isEmpty(filter)) {
			sqlSuite += AND + filter;
		}
		return sqlSuite;
	}
	
	private void exportScreenShotAsJson(
			Blob screenShot, JSONObject jo) throws JSONException, SQLException {
		log.debug("begin exportScreenShotAsJson");
		// Blob.getBytes positions start at 1, so this reads the whole blob. The length is cast to
		// int, so the blob must fit in an int-sized array.
		String encodedScreen = Base64.encodeBytes(screenShot.getBytes(1l, (int) screenShot.length()));
		jo.put(SCREENSHOT_TAG, encodedScreen);
	}

	/**
	 * Writes the format and Base64 image under StepScreenShots only when the step exists and its
	 * blob is non-empty. Otherwise the given object is left unchanged.
	 */
	private void exportTestStepScreenShotAsJson(long stepId, Connection c, JSONObject jo)
			throws SQLException, JSONException {

		String sql = "SELECT SCREENSHOT, SCREENSHOT_FORMAT"
				+ " FROM HST_STEP_RUN WHERE STEP_RUN_ID = "
				+ "? ";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = c.prepareStatement(sql);
			ps.setLong(1, stepId);
			rs = ps.executeQuery();
			if (rs.next()) {
				Blob screenShot = rs.getBlob("SCREENSHOT");
				if (screenShot != null && screenShot.length() > 0) {
					
					JSONObject screenshotJo = new JSONObject();
					String format = rs.getString("SCREENSHOT_FORMAT");
					screenshotJo.put(SCREENSHOT_FORMAT_TAG, format);
					exportScreenShotAsJson(screenShot, screenshotJo);
					jo.put(STEP_SCREENSHOTS_TAG, screenshotJo);
				}
			}
		} finally {
			close(ps, rs);
		}

    }
	/**
	 * Returns distinct property names across all runs, sorted by name. The connection is handed to
	 * close after the statement, in the same finally block.
	 */
	public static List<String> fetchProperties(Connection c, String filter) throws SQLException, JSONException {
		String sql = "SELECT DISTINCT PROP_NAME FROM HST_PROPERTY_INFO"
				+ " ORDER BY PROP_NAME";

		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> props = new ArrayList<String>();
		try {
			ps = c.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.setFetchSize(50);
			while (rs.next()) {
				String propname = rs.getString("PROP_NAME");
				// Keeps each name once in the returned list. Each check scans the whole list.
				if(!props.contains(propname)){
				props.add(propname);
				}
			}
		} finally {
			close(ps, rs);
			close(c);
		}
		return props;
	}
	
	/**
	 * PROP_VALUE comes from the left join, so null means the property is absent and the flag is
	 * left unchanged. A value of "1" sets it true, and any other value sets it false.
	 */
	private void setTerminatedManuallyProp(ResultSet rs, TestRunHistory trh) throws SQLException {
		if(null != rs.getString("PROP_VALUE")) {
			trh.setManuallyTerminated(rs.getString("PROP_VALUE").equals("1")); 
		}
	}
	
	/**
	 * Looks at every manual-termination property row of the tests in the suite. It returns true at
	 * the first value of "1", and finally still releases the statement. With no matching rows it
	 * returns false.
	 */
	private boolean anyManuallyTerminatedTestsInSuite(String suiteId, Connection c) throws SQLException, JSONException {
		String sql = "SELECT PROP_ID,PROP_VALUE FROM HST_PROPERTY_INFO PI"
				+ " INNER JOIN HST_TEST_RUN TR ON PI.TEST_TEST_RUN_ID = TR.TEST_RUN_ID" 
				+ " WHERE PI.PROP_NAME = 'lisa.hidden.test.terminated.manually' AND TR.SUITE_UNIQUE_ID =? ";

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(sql);
			ps.setString(1, suiteId);
			rs = ps.executeQuery();
			while (rs.next()) {
				if(rs.getString("PROP_VALUE").equals("1"))
					return true;
			}
		} finally {
			close(ps, rs);
		}
		return false;
	}

}
