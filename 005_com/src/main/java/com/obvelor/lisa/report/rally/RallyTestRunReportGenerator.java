package com.obvelor.lisa.report.rally;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.report.rally.model.RallyReportModel;
import com.obvelor.lisa.report.rally.rest.client.ReportRestClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * RallyTestRunReportGenerator provides the ability to capture test run results and store them in Rally.
 * The plug-in uses a Rally REST API to accomplish this.
*/
public class RallyTestRunReportGenerator extends ReportGenerator {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$

	private static final String DEVTEST_TESTNAME = "devTestCaseName"; //$NON-NLS-1$

	public static final String BUILD_NUM = "BUILD_NUM"; //$NON-NLS-1$


	/**
	 * Test Result/verdict result types from rally
	 */
	private enum TEST_RESULT {
		Pass("Pass"), //$NON-NLS-1$
		Fail("Fail"), //$NON-NLS-1$
		Inconclusive("Inconclusive"), //$NON-NLS-1$
		Blocked("Blocked"); //$NON-NLS-1$

		public String result = ""; //$NON-NLS-1$

		TEST_RESULT(String result) {
			this.result = result;
		}

		public String value() {
		    return result;
		}
	}

	private static Log log = LogFactory.getLog(RallyTestRunReportGenerator.class);

	private String rallyApiKey = ""; //$NON-NLS-1$
	private String rallyApiUrl = ""; //$NON-NLS-1$


	protected String buildNumber = BUILD_NUM;
	private ParameterList editParams;
	private ReportRestClient restClient;
	private RallyReportModel reportModel = new RallyReportModel();
	private String username = "";

	public RallyTestRunReportGenerator() {
		// Only events 25 and 5 are delivered, matching the cases in pushEvent; users cannot change
		// this filter.
		setFilter(TestEvent.makeFilterGetOnly(new int[] { 25, 5 }));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTypeName() throws Exception {
		return ModuleLegacy.resources.get("perfmgr.rallyTstRunRpt.titleMsg", new String[0]); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(ParameterList pl) throws TestDefException {

		// Adds the build parameter with its current default only if the caller's list lacks it, so
		// a value already set is kept.
		if (!pl.hasMatchingParameter(new Parameter("buildNumber"))) { //$NON-NLS-1$
			Parameter buildParam = new Parameter(
					ModuleLegacy.resources.get("autogen.report.rallyTstRunRpt.str.6", new String[0]), //$NON-NLS-1$
					"buildNumber", buildNumber, String.class, true); //$NON-NLS-1$
			pl.addParameter(buildParam);
		}

		buildNumber = pl.getParameterValue("buildNumber"); //$NON-NLS-1$

		// Missing settings are only logged here. Events are then dropped in
		// processResultAndSendReport rather than failing initialization.
		rallyApiKey = StrUtil.safeString(Environment.loadEncryptedProp("rally.api.key", "rally.api.key_enc", null)); //$NON-NLS-1$ //$NON-NLS-2$
		rallyApiUrl = StrUtil.safeString(
				Environment.getProperty("rally.api.url"), ""); //$NON-NLS-1$ //$NON-NLS-2$

		if (StringUtils.isEmpty(rallyApiKey)) {
			log.error(ReportConstants.ERROR_MSG_PREFIX + " Requires Rally API key value set for property 'rally.api.key', usually in site.properties file"); //$NON-NLS-1$
		}

		if (StringUtils.isEmpty(rallyApiUrl)) {
			log.error(ReportConstants.ERROR_MSG_PREFIX + " Requires Rally API URL value set for property 'rally.api.url', usually in site.properties file"); //$NON-NLS-1$
		}

		if (!StringUtils.isEmpty(rallyApiKey) && !StringUtils.isEmpty(rallyApiUrl)) {
			restClient = new ReportRestClient(rallyApiUrl);
		}

		// Get user name.
		User currentUser = LisaSecurityManager.getCurrentUser();
		// The user is captured once, at initialize, and used for all later notes. Without a
		// current user it stays empty.
		if (currentUser != null) {
			username = currentUser.getUsername();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ParameterList getParameters() {
		// The list is built once and reused. Later edits to buildNumber are not reflected in the
		// default it shows.
		if (editParams == null) {
			editParams = new ParameterList();
			editParams.addParameter(new Parameter(
					ModuleLegacy.resources.get("autogen.report.rallyTstRunRpt.str.6", new String[0]), //$NON-NLS-1$
					"buildNumber", buildNumber, String.class, true)); //$NON-NLS-1$
		} else {
		    rallyApiKey = StrUtil.safeString(rallyApiKey, ""); //$NON-NLS-1$
		}

		return editParams;
	}


	/**
	 * Query for Test case id
	 * @param devTestTestName : DevTest Test Name
	 * @return matching test case ids
	 */
	private String[] queryTestCaseId(String devTestTestName) {
		String[] testCaseId = null;

		// DEVTEST_TESTNAME has a value of "devTestCaseName" - this is reserved for Rally lookup
		// So the user should have a devtestCaseName field having a value equal to the following pattern: "rally id + (- , space key or _) followed by the rest of the test name"
		// For example: "us12345 - Sample Test" or "us123 Sample Test" or "us123_Sample Test" are all set to be
		// used to find "us12345" an appropriate rally test case id.

		Pattern p = Pattern.compile("^(.*?)[-_\\s]"); //$NON-NLS-1$
		Matcher m = p.matcher(devTestTestName);

		// With no separator in the name, nothing is looked up and null is returned.
		if (m.find()) {
		    try {
    		    // This gets the first occurrence of anything matching "^(.*?)[-_\\s]" in a given test name.
    		    String tcMatchVal = m.group(0);

                // The match ends in its separator, so it is never empty. Removing the last
                // character of "us123_" gives "us123"; a name starting with a separator gives an
                // empty id.
                if (!StringUtils.isEmpty(tcMatchVal)) {
    			    // Remove the last character/space/underscore to get the "rally id" and use it to query rally.
    			    String id = tcMatchVal.substring(0, tcMatchVal.length() - 1);
    			    String testQuery = "(FormattedID = " + id + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    			    testCaseId = getTestCaseId(testQuery, DEVTEST_TESTNAME, id);
    			}

    		} catch (IllegalStateException ise) {
    			String testQuery = "(FormattedID = " + devTestTestName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    			testCaseId = getTestCaseId(testQuery, DEVTEST_TESTNAME, devTestTestName);
    		}
		}

		return testCaseId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDocumentation() {
		return ModuleLegacy.resources.get("perfmgr.rally.report.doco", new String[0]); //$NON-NLS-1$
	}

	/**
	 * Query for Test case id
	 * @param testQuery : Query parameter
	 * @param paramName : Parameter Name
	 * @param paramValue : Parameter Value
	 * @return matching test case ids
	 */
	private String[] getTestCaseId(String testQuery, String paramName, String paramValue) {
		// Null when the key or URL was missing at initialize, so no request is sent.
		if (restClient == null) {
			return null;
		}

		Map<String, String> caseIdParams = new HashMap<String, String>();
		caseIdParams.put("query", testQuery); //$NON-NLS-1$

		return restClient.getTestCaseId(rallyApiKey, caseIdParams, paramName, paramValue);
	}

	/**
	 * Process test result and send result to Rally
	 * @param devTestTestName : DevTest Test case name
	 * @param result : Test result came from LISA.
	 * @param testRunId
	 * @param cycleId
	 * @param error : if set to true, then send an error message
	 * @return Object
	 */
	private JSONObject sendTestResult(String devTestTestName, String result, String testRunId, String cycleId, String suiteUniqueId, boolean error) {
        JSONObject response = new JSONObject();

        if (restClient == null) {
			return response;
		}

		Date rptDate = new Date();

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); //$NON-NLS-1$

		// buildNumber holds the launch-state key, "BUILD_NUM" unless edited, so the build value is
		// looked up from that run's launch state.
		String bn = StrUtil.safeString(this.getLaunchState().get(buildNumber));

		// Without a build value nothing is posted and an empty response is returned.
		if (StringUtils.isEmpty(bn)) {
			log.warn(ReportConstants.ERR_MSG_BUILD_NUMBER);
			return response;
		}

		String[] testIds = queryTestCaseId(devTestTestName);

		if (testIds != null && testIds.length > 0) {
			Map<String, String> params = new HashMap<String, String>();

			JSONObject testRunRef= new JSONObject();

			testRunRef.put(ReportConstants.PAYLOAD_PARAMETER_BUILD, bn);
			testRunRef.put(ReportConstants.PAYLOAD_PARAMETER_DATE, df.format(rptDate));
			testRunRef.put(ReportConstants.PAYLOAD_PARAMETER_VERDICT, result);

			JSONObject requestJson = new JSONObject();
			requestJson.put("TestCaseResult", testRunRef); //$NON-NLS-1$

			try {
				if (error) {
					testRunRef.put(ReportConstants.PAYLOAD_PARAMETER_NOTES, getErrorNotes());
				} else {
					testRunRef.put(ReportConstants.PAYLOAD_PARAMETER_NOTES, getNotes(testRunId, cycleId, suiteUniqueId));
				}
			} catch (Exception e) {
				log.error("Unable to generate notes for Rally case", e); //$NON-NLS-1$
			}

			// The same request object is reused for every matching id. Only its TestCase reference
			// changes, and only the response of the last post is returned.
			for (String testCaseId : testIds) {
				testRunRef.put("TestCase", "/testcase/" + testCaseId); //$NON-NLS-1$ //$NON-NLS-2$
				response = restClient.createTestResult(rallyApiKey, params, requestJson.toString());
			}
		} else {
			log.error(ReportConstants.ERR_MSG_NO_TEST_ID);
		}

		return response;
	}

	@Override
	public boolean isUserAllowedToSetEventFilter() {
		return false;
	}

	/**
	 * @param ev
	 */
	private void processResultAndSendReport(TestEvent ev) {
		// Checked again for each event, because initialize does not stop on missing settings.
		if (StringUtils.isEmpty(rallyApiKey)) {
			log.error(ReportConstants.ERR_MSG_RALLY_API_KEY);
			return;
		}

		if (StringUtils.isEmpty(rallyApiUrl)) {
			log.error(ReportConstants.ERR_MSG_RALLY_API_URL);
			return;
		}

		if (ev instanceof HistoryEvent) {
			HistoryEvent he = (HistoryEvent) ev;

			Object hist = he.getHistoryObject();

			if (hist instanceof TestRunHistory) {
				TestRunHistory trh = (TestRunHistory) hist;

				long failCount = trh.getFailedCount();
				long abortCount = trh.getAbortCount();
				long passCount = trh.getPassingCount();

				String modelName = trh.getModelName();
				String testCaseId = trh.getRunUniqueId();
				// The run's unique id is used both as the testRunId in the notes link and as the
				// key for the cycle lookup.
				String cycleId = reportModel.getCycleRunId(testCaseId);
				String suiteUniqueId = trh.getSuiteUniqueId();

				// Any failure gives Fail. Otherwise any abort gives Inconclusive, and a run with
				// no passes also gives Inconclusive.
				String verdict = failCount > 0 ? TEST_RESULT.Fail.value() : (abortCount > 0 ? TEST_RESULT.Inconclusive.value() : (passCount > 0 ? TEST_RESULT.Pass.value() : TEST_RESULT.Inconclusive.value()));

				sendTestResult(modelName, verdict, testCaseId, cycleId, suiteUniqueId, false);
			}
		}
	}

	private String getErrorNotes() {
		String userName = getUserName();

		String notes = "<div style='margin:5px;'>Test executed by: " + (StringUtils.isEmpty(userName) ? "" : userName) + "</div>"; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
		notes += "<div>" + ModuleLegacy.resources.get("perfmgr.rallyTstRunRpt.errorMsg", new String[0]) + "</div>"; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$

		return notes;
	}

	private String getUserName() {
		return username;
	}

	/**
	 * Get notes associated with test case. The note will contain a link to a PDF report available from Devtest.
	 * @param testRunId : testrun id
	 * @param cycleId : cycle id
	 * @param suiteUniqueId
	 * @return notes (formatted message)
	 * @throws RemoteException
	 */
	private String getNotes(String testRunId, String cycleId, String suiteUniqueId) throws RemoteException {
		String reportPdfPath = Environment.getProperty(ReportConstants.PORTAL_TEST_PDF_PATH);

		String userName = getUserName();
		String devTestUrl = getDevtestUrl();

		if (StringUtils.isEmpty(devTestUrl)) {
			log.error(ReportConstants.ERROR_MSG_PREFIX + "Cannot construct DevTest URL. Missing parameter values in lisa.properties "); //$NON-NLS-1$
		}

		String notes = "<div style='margin:5px;'>Test executed by: " + (StringUtils.isEmpty(userName) ? "" : userName) + "</div>"; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$

		// A null URL from getDevtestUrl also skips the link, leaving only the executed-by line.
		if (StringUtils.isEmpty(reportPdfPath) || StringUtils.isEmpty(devTestUrl)) {
			log.error(ReportConstants.ERROR_MSG_PREFIX + "Cannot construct report PDF path. Missing parameter values in lisa.properties "); //$NON-NLS-1$
		} else {
	        // The run id is appended straight after the configured path, so the path must end
	        // where the id begins.
	        notes += "<div style='margin:0px 5px 5px 5px;'>Click <a style='color:blue;' target=\"_blank\" href='" + devTestUrl + reportPdfPath + testRunId + "'>" + "here</a> for test result PDF document.</div>"; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
		}

		return notes;
	}

	/**
	 * Get complete Devtest URL from LISA properties.
	 * @return DevTest URL
	 * @throws RemoteException
	 */
	private String getDevtestUrl() throws RemoteException {
		String host = Environment.getPortalHostname();

		String preFix = Environment.getProperty(ReportConstants.LISA_PORTAL_URL_PREFIX, "http://"); //$NON-NLS-1$
		String port = Environment.getProperty(ReportConstants.DEVTEST_PORT, "1507"); //$NON-NLS-1$

		if (StringUtils.isEmpty(preFix)) {
			log.error(ReportConstants.ERROR_MSG_PREFIX + " Devtest URL host port not provided in lisa.properties"); //$NON-NLS-1$
			return null;
		}

		StringBuilder buffer = new StringBuilder(80);
		buffer.append(preFix);
		buffer.append(host);
		if (!StrUtil.isEmpty(port)) {
		    buffer.append(':');
		    buffer.append(port);
		}

		return buffer.toString();
	}

	/**
	 * process error
	 * @param ev TestEvent
	 */
	private void processError(TestEvent ev) {
		// Uses the enum name, which equals its value for every constant. Empty run, cycle and
		// suite ids are fine because error notes never use them.
		this.sendTestResult(ev.getTestName(), TEST_RESULT.Inconclusive.name(), "", "", "", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void pushEvent(TestEvent ev) {
		// Any error is logged and swallowed, so one bad event does not stop later reports.
		try {
			switch (ev.getEventId()) {
				case TestEvent.EVENT_TESTENDED:
					processResultAndSendReport(ev);
					break;
				case TestEvent.EVENT_TESTRUNERROR:
					processError(ev);
					break;
			}
		} catch (Throwable ex) {
			log.error(ModuleLegacy.resources.get("perfmgr.rptgenfullrpt.ex", new String[0]), ex); //$NON-NLS-1$
		}
	}

	@Override
	protected void finished() {
		log.debug("Rally Report Capture Finished"); //$NON-NLS-1$
	}
}
