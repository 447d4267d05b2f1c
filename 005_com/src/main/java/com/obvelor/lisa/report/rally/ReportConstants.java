/*
 * Holds the property names, JSON payload keys and log messages shared by the Rally report code, as
 * static strings in a class that cannot be instantiated.
 */
package com.obvelor.lisa.report.rally;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Constants used for Rally Plug-ins
 *
 */
public class ReportConstants {

    // UI Names

    @NonNls
    public static final String UI_TEST_CASE = "testCase"; //$NON-NLS-1$

    @NonNls
    public static final String UI_BUILD_NUMBER = "buildNumber"; //$NON-NLS-1$

    // Properties

	public static final String RALLY_API_KEY = "rally.api.key"; //$NON-NLS-1$
	public static final String RALLY_API_URL = "rally.api.url"; //$NON-NLS-1$

	public static final String LISA_PORTAL_URL_PREFIX = "lisa.portal.url.prefix"; //$NON-NLS-1$
	public static final String DEVTEST_PORT = "devtest.port"; //$NON-NLS-1$

	/**
	 * Placed between the DevTest URL and the test run id in the PDF link written into the result
	 * notes.
	 */
	public static final String PORTAL_TEST_PDF_PATH = "devtest.report.test.pdf.path"; //$NON-NLS-1$

	public static final String RALLY_PROXY_HOST = "rally.proxy.host"; //$NON-NLS-1$
	public static final String RALLY_PROXY_PORT = "rally.proxy.port"; //$NON-NLS-1$
	public static final String RALLY_PROXY_USERNAME = "rally.proxy.username"; //$NON-NLS-1$
	public static final String RALLY_PROXY_PASSWORD = "rally.proxy.password"; //$NON-NLS-1$

	// Payload related parameters

	public static final String PAYLOAD_PARAMETER_TESTCASE = "TestCase"; //$NON-NLS-1$
	/**
	 * Keys inside the TestCaseResult object that sendTestResult posts; Notes holds the HTML built
	 * by getNotes or getErrorNotes.
	 */
	public static final String PAYLOAD_PARAMETER_BUILD = "Build"; //$NON-NLS-1$
	public static final String PAYLOAD_PARAMETER_DATE = "Date"; //$NON-NLS-1$
	public static final String PAYLOAD_PARAMETER_VERDICT = "Verdict"; //$NON-NLS-1$
	public static final String PAYLOAD_PARAMETER_NOTES = "Notes"; //$NON-NLS-1$

	public static final String ERROR_MSG_PREFIX = "Rally Report: Update test case result error: "; //$NON-NLS-1$
	/**
	 * Built once from the prefix and the property name, and logged when processResultAndSendReport
	 * finds the key or URL empty, before the event is examined.
	 */
	public static final String ERR_MSG_RALLY_API_KEY =
			ERROR_MSG_PREFIX + " Requires Rally API key value set for parameter : '" + RALLY_API_KEY + " ' in site.properties file"; //$NON-NLS-1$  //$NON-NLS-2$
	public static final String ERR_MSG_RALLY_API_URL =
			ERROR_MSG_PREFIX + " Requires Rally API URL value set for parameter : '" + RALLY_API_URL + " ' in site.properties file"; //$NON-NLS-1$  //$NON-NLS-2$

	public static final String ERR_MSG_TEST_CASE_TYPE = ERROR_MSG_PREFIX + " Test case type is not valid. Required values are - testCaseOid, testCaseName or testCaseId"; //$NON-NLS-1$
	public static final String ERR_MSG_NO_TEST_ID = ERROR_MSG_PREFIX + " No test case id provided"; //$NON-NLS-1$
	public static final String ERR_MSG_TEST_CASE_VALUE = ERROR_MSG_PREFIX + " Invalid Test case value"; //$NON-NLS-1$
	/**
	 * Logged as a warning when the launch state has no value under the build number key; no result
	 * is sent in that case.
	 */
	public static final String ERR_MSG_BUILD_NUMBER = ERROR_MSG_PREFIX + " Build number is blank, value is required"; //$NON-NLS-1$

	// Suppress default constructor for noninstantiability
    private ReportConstants() {}

}
