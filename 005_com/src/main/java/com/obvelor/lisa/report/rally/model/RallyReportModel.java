package com.obvelor.lisa.report.rally.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Rally test cycle runs the report knows, by DevTest test run id.
 */
public class RallyReportModel {

	private final Map<String, String> cycleRunIds = new ConcurrentHashMap<String, String>();

	/** The cycle run of a test run, or null if none is known. */
	public String getCycleRunId(String testRunId) {
		return testRunId == null ? null : cycleRunIds.get(testRunId);
	}
}
