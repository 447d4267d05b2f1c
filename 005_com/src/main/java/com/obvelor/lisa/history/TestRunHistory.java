package com.obvelor.lisa.history;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * The history of one test run (one staged test case): what ran where and by whom, how it was
 * staged, and how its cycles ended (passed, failed, aborted, warnings and errors). The steps,
 * cycles and properties recorded during the run refer to it by its test run id.
 */
@Entity
@Table(name = "HST_TEST_RUN")
public class TestRunHistory implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** tag of the exported run history (XML element, JSON array) */
	public static final String RUNHISTORY_TAG = "RunHistory";
	public static final String RUNID_TAG = "TestRunId";
	public static final String SUITE_TAG = "SuiteRunId";
	public static final String MODELID_TAG = "ModelId";
	public static final String MODELNAME_TAG = "ModelName";
	public static final String STAGINGDOC_TAG = "StagingDocId";
	public static final String COORD_TAG = "Coordinator";
	public static final String HOST_TAG = "Host";
	public static final String USER_TAG = "User";
	public static final String START_TAG = "Start";
	public static final String END_TAG = "End";
	public static final String CONFIG_TAG = "ConfigSpec";
	public static final String RUNNAME_TAG = "RunName";
	public static final String LOADPATTERN_TAG = "LoadPattern";
	public static final String DISTPATTERN_TAG = "DistPattern";
	public static final String TESTCASE_XML_TAG = "TestCaseXML";
	public static final String RUNDOC_TAG = "RunDoc";
	public static final String STAGINGDOC_XML_TAG = "StagingDocXML";
	public static final String AUDIT_XML_TAG = "AuditXML";
	public static final String LAUNCH_TAG = "LaunchProps";
	public static final String PIN_TAG = "Pin";
	public static final String DELETED_TAG = "Deleted";
	public static final String DONE_TAG = "Done";
	public static final String LOADTEST_TAG = "LoadTest";
	public static final String MANUALLY_TERMINATED_TAG = "ManuallyTerminated";

	/** the events whose counts the history keeps */
	private static final int[] EVENT_FILTER = TestEvent.makeFilterGetOnly(new int[] { 12, 13, 20, 41, 50 });

	@Id
	@Column(name = "TEST_RUN_ID", length = 50)
	private String testRunId;
	@Column(name = "SUITE_UNIQUE_ID", length = 50)
	private String suiteUniqueId;
	@Column(name = "MODEL_ID", length = 50)
	private String modelId;
	@Column(name = "MODEL_NAME")
	private String modelName;
	@Column(name = "STAGING_DOC_ID", length = 50)
	private String stagingDocId;
	@Column(name = "COORD_SVR_NAME")
	private String coordinatorName;
	@Column(name = "HOST")
	private String host;
	@Column(name = "USER_NAME")
	private String user;
	@Column(name = "START_TIME", nullable = false)
	private long startTime = -1;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME_TS")
	private Date startTimeTS;
	@Column(name = "END_TIME")
	private long endTime = -1;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "END_TIME_TS")
	private Date endTimeTS;
	@Column(name = "CONFIG", length = 255)
	private String config;
	@Column(name = "RUN_NAME")
	private String runName;
	@Lob
	@Column(name = "RUN_DOC", length = Integer.MAX_VALUE)
	private String runDoc;
	@Column(name = "LOAD_PATTERN", length = 2048)
	private String loadPattern;
	@Column(name = "PLAN_VUSERS")
	private int planVusers;
	@Column(name = "PLAN_DURATION")
	private long planDuration;
	@Column(name = "THINK_TIME")
	private int thinkTime;
	@Column(name = "PACE_TXN")
	private int paceTransactions;
	@Column(name = "PACE_SECS")
	private int paceSecs;
	@Column(name = "DIST_PATTERN", length = 2048)
	private String distPattern;
	@Column(name = "WARN_MSG_CNT")
	private int warningCount;
	@Column(name = "ERROR_MSG_CNT")
	private int errorCount;
	@Column(name = "ABORT_CNT")
	private int abortCount;
	@Column(name = "FAIL_CNT")
	private int failedCount;
	@Column(name = "PASS_CNT")
	private int passingCount;
	@Column(name = "PINNED")
	private boolean pinned;
	@Column(name = "DELETED")
	private boolean deleted;
	@Lob
	@Column(name = "TEST_CASE_XML", length = Integer.MAX_VALUE)
	private String testCaseXml;
	@Lob
	@Column(name = "STAGING_DOC_XML", length = Integer.MAX_VALUE)
	private String stagingDocXml;
	@Lob
	@Column(name = "AUDIT_XML", length = Integer.MAX_VALUE)
	private String auditXml;
	@Column(name = "IP_SPOOFING_ENABLED")
	private boolean ipSpoofingEnabled;
	@Column(name = "USE_IPV4")
	private boolean useIPv4;
	@Column(name = "USE_IPV6")
	private boolean useIPv6;
	@Column(name = "IP_SPOOFING_ALGORITHM")
	private String ipSpoofingAlgorithm;
	@Column(name = "SAMPLE_RATE")
	private int sampleRate;
	@Column(name = "INTERVAL_RATE")
	private int intervalRate;
	@Column(name = "USE_PATHFINDER")
	private int usePathfinder;
	@Column(name = "DONE")
	private boolean done;

	/** the properties the test was launched with */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "test")
	private List<LaunchPropertyInfo> launchState = new ArrayList<LaunchPropertyInfo>();

	@Transient
	private boolean manuallyTerminated;
	@Transient
	private boolean loadTest;

	public TestRunHistory() {
	}

	public TestRunHistory(String testRunId) {
		this.testRunId = testRunId;
	}

	/**
	 * The history of the run the coordinator stages: its ids, names, test case, run document and
	 * launch properties.
	 */
	public TestRunHistory(TestCoordinator c) throws TestRunException {
		try {
			testRunId = c.getUniqueId();
			runName = c.getRunName();
			coordinatorName = c.getName();
			setStartTime(c.getStartTime());
			host = localHost();
			TestCase tc = c.getTestCase();
			if (tc != null) {
				modelId = tc.getId();
				modelName = tc.getName();
				try {
					testCaseXml = tc.toXML();
				} catch (IllegalArgumentException e) {
					// a step that writes no XML of its own (RMI, web service): its controller writes it, as the editor saves
					testCaseXml = TestCaseInfo.createTestCaseInfo(tc).getTestCaseXML();
				}
				user = tc.hasUser() ? tc.getUserFromLaunchState() : System.getProperty("user.name");
				if (tc.getRealTimeConfig() != null)
					config = tc.getRealTimeConfig().getName();
				for (Map.Entry<String, Object> e : tc.getLaunchState().entrySet())
					addLaunchProperty(new LaunchPropertyInfo(e.getKey(), StrUtil.safeString(e.getValue())));
			}
			RunInfo ri = c.getRunInfo();
			if (ri != null) {
				stagingDocId = ri.getId();
				thinkTime = ri.getThinking();
				paceTransactions = ri.getPaceTransactions();
				paceSecs = ri.getPaceTimeInSecs();
				sampleRate = ri.getSampleRate();
				intervalRate = ri.getIntervalRate();
				usePathfinder = ri.getPathfinderVersion();
				if (ri.getLoadPattern() != null)
					loadPattern = ri.getLoadPattern().toString();
				if (ri.getDistributionPattern() != null)
					distPattern = ri.getDistributionPattern().toString();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ri.writeXML(pw);
				pw.flush();
				runDoc = sw.toString();
			}
		} catch (Exception e) {
			throw new TestRunException("Cannot read the run of the coordinator", e);
		}
	}

	/** Reads a row of HST_TEST_RUN (the columns the exporters select). */
	public TestRunHistory(ResultSet rs) throws SQLException {
		testRunId = rs.getString("TEST_RUN_ID");
		suiteUniqueId = rs.getString("SUITE_UNIQUE_ID");
		modelId = rs.getString("MODEL_ID");
		modelName = rs.getString("MODEL_NAME");
		stagingDocId = rs.getString("STAGING_DOC_ID");
		coordinatorName = rs.getString("COORD_SVR_NAME");
		host = rs.getString("HOST");
		user = rs.getString("USER_NAME");
		setStartTime(rs.getLong("START_TIME"));
		setEndTime(rs.getLong("END_TIME"));
		config = rs.getString("CONFIG");
		runName = rs.getString("RUN_NAME");
		runDoc = rs.getString("RUN_DOC");
		loadPattern = rs.getString("LOAD_PATTERN");
		planVusers = rs.getInt("PLAN_VUSERS");
		planDuration = rs.getLong("PLAN_DURATION");
		thinkTime = rs.getInt("THINK_TIME");
		paceTransactions = rs.getInt("PACE_TXN");
		paceSecs = rs.getInt("PACE_SECS");
		distPattern = rs.getString("DIST_PATTERN");
		warningCount = rs.getInt("WARN_MSG_CNT");
		errorCount = rs.getInt("ERROR_MSG_CNT");
		abortCount = rs.getInt("ABORT_CNT");
		failedCount = rs.getInt("FAIL_CNT");
		passingCount = rs.getInt("PASS_CNT");
		pinned = rs.getBoolean("PINNED");
		deleted = rs.getBoolean("DELETED");
		testCaseXml = rs.getString("TEST_CASE_XML");
		stagingDocXml = rs.getString("STAGING_DOC_XML");
		auditXml = rs.getString("AUDIT_XML");
		ipSpoofingEnabled = rs.getBoolean("IP_SPOOFING_ENABLED");
		useIPv4 = rs.getBoolean("USE_IPV4");
		useIPv6 = rs.getBoolean("USE_IPV6");
		ipSpoofingAlgorithm = rs.getString("IP_SPOOFING_ALGORITHM");
		sampleRate = rs.getInt("SAMPLE_RATE");
		intervalRate = rs.getInt("INTERVAL_RATE");
		usePathfinder = rs.getInt("USE_PATHFINDER");
		done = rs.getBoolean("DONE");
	}

	private static String localHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	/** the events to give to {@link #notifyEventFired(TestEvent)} */
	public static int[] getEventFilter() {
		return EVENT_FILTER;
	}

	/**
	 * Counts the event: a cycle that ended normally passed, a failed cycle failed, an abort
	 * aborted; step errors and warnings are counted as such.
	 */
	public synchronized void notifyEventFired(TestEvent te) {
		switch (te.getEventId()) {
		case TestEvent.EVENT_NORMALEND:
			passingCount++;
			break;
		case TestEvent.EVENT_ABEND:
			failedCount++;
			break;
		case TestEvent.EVENT_ABORT:
			abortCount++;
			break;
		case TestEvent.EVENT_ERROR:
			errorCount++;
			break;
		case TestEvent.EVENT_WARNING:
			warningCount++;
			break;
		default:
			break;
		}
	}

	/** Marks the run done, with the time it started and ended. */
	public synchronized void finished(long started, long ended) {
		setStartTime(started);
		setEndTime(ended);
		done = true;
	}

	/** A copy that later events do not change (the launch properties are shared). */
	public synchronized TestRunHistory makeShallowCopy() {
		try {
			TestRunHistory copy = (TestRunHistory) super.clone();
			copy.launchState = new ArrayList<LaunchPropertyInfo>(launchState);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void addLaunchProperty(LaunchPropertyInfo p) {
		p.setTest(this);
		launchState.add(p);
	}

	public List<LaunchPropertyInfo> getLaunchState() {
		return launchState;
	}

	public String getTestRunId() {
		return testRunId;
	}

	public void setTestRunId(String testRunId) {
		this.testRunId = testRunId;
	}

	/** the unique id of the run (the test run id) */
	public String getRunUniqueId() {
		return testRunId;
	}

	public String getSuiteUniqueId() {
		return suiteUniqueId;
	}

	public void setSuiteUniqueId(String suiteUniqueId) {
		this.suiteUniqueId = suiteUniqueId;
	}

	public String getModelId() {
		return modelId;
	}

	public String getModelName() {
		return modelName;
	}

	public String getRunName() {
		return runName;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getConfig() {
		return config;
	}

	public long getStartTime() {
		return startTime;
	}

	/** Ignores values that are not positive, so -1 ("not set") stays until a real time comes. */
	public void setStartTime(long startTime) {
		if (startTime > 0) {
			this.startTime = startTime;
			this.startTimeTS = new Date(startTime);
		}
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		if (endTime > 0) {
			this.endTime = endTime;
			this.endTimeTS = new Date(endTime);
		}
	}

	public int getWarningCount() {
		return warningCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getAbortCount() {
		return abortCount;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public int getPassingCount() {
		return passingCount;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isManuallyTerminated() {
		return manuallyTerminated;
	}

	public void setManuallyTerminated(boolean manuallyTerminated) {
		this.manuallyTerminated = manuallyTerminated;
	}

	public boolean isLoadTest() {
		return loadTest;
	}

	public void setLoadTest(boolean loadTest) {
		this.loadTest = loadTest;
	}

	public String getTestCaseXml() {
		return testCaseXml;
	}

	public String getRunDoc() {
		return runDoc;
	}

	public String getStagingDocXml() {
		return stagingDocXml;
	}

	public void setStagingDocXml(String stagingDocXml) {
		this.stagingDocXml = stagingDocXml;
	}

	public String getAuditXml() {
		return auditXml;
	}

	public void setAuditXml(String auditXml) {
		this.auditXml = auditXml;
	}

	private Map<String, String> attributes() {
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put(RUNID_TAG, testRunId);
		attrs.put(SUITE_TAG, suiteUniqueId);
		attrs.put(MODELID_TAG, modelId);
		attrs.put(MODELNAME_TAG, modelName);
		attrs.put(STAGINGDOC_TAG, stagingDocId);
		attrs.put(COORD_TAG, coordinatorName);
		attrs.put(HOST_TAG, host);
		if (!StrUtil.isEmpty(user))
			attrs.put(USER_TAG, user);
		if (startTime > 0)
			attrs.put(START_TAG, Long.toString(startTime));
		if (endTime > 0)
			attrs.put(END_TAG, Long.toString(endTime));
		attrs.put(CONFIG_TAG, config);
		attrs.put(RUNNAME_TAG, runName);
		attrs.put(LOADPATTERN_TAG, loadPattern);
		attrs.put(DISTPATTERN_TAG, distPattern);
		attrs.put("PlanVusers", Integer.toString(planVusers));
		attrs.put("PlanDuration", Long.toString(planDuration));
		attrs.put("ThinkTime", Integer.toString(thinkTime));
		attrs.put("PaceTxn", Integer.toString(paceTransactions));
		attrs.put("PaceSecs", Integer.toString(paceSecs));
		attrs.put("WarningCount", Integer.toString(warningCount));
		attrs.put("ErrorCount", Integer.toString(errorCount));
		attrs.put("AbortCount", Integer.toString(abortCount));
		attrs.put("FailedCount", Integer.toString(failedCount));
		attrs.put("PassCount", Integer.toString(passingCount));
		attrs.put("IPSpoofing", Boolean.toString(ipSpoofingEnabled));
		attrs.put("UseIPv4", Boolean.toString(useIPv4));
		attrs.put("UseIPv6", Boolean.toString(useIPv6));
		attrs.put("IPSpoofingAlgorithm", ipSpoofingAlgorithm);
		attrs.put("SampleRate", Integer.toString(sampleRate));
		attrs.put("IntervalRate", Integer.toString(intervalRate));
		attrs.put("UsePathfinder", Integer.toString(usePathfinder));
		attrs.put(PIN_TAG, Boolean.toString(pinned));
		attrs.put(DELETED_TAG, Boolean.toString(deleted));
		attrs.put(DONE_TAG, Boolean.toString(done));
		attrs.put(LOADTEST_TAG, Boolean.toString(loadTest));
		attrs.put(MANUALLY_TERMINATED_TAG, Boolean.toString(manuallyTerminated));
		attrs.values().removeAll(java.util.Collections.singleton((String) null));
		return attrs;
	}

	/**
	 * Writes an open run history element with the test case and run document; the element is
	 * left open for the cycles and steps, and is closed by {@link #exportAsXMLClose(PrintWriter)}.
	 */
	public void exportAsXML(PrintWriter w) {
		XMLUtils.streamOpenTag(w, RUNHISTORY_TAG, new HashMap<String, String>(attributes()));
		if (!StrUtil.isEmpty(testCaseXml))
			XMLUtils.streamCDATA(w, TESTCASE_XML_TAG, testCaseXml);
		if (!StrUtil.isEmpty(runDoc))
			XMLUtils.streamCDATA(w, RUNDOC_TAG, runDoc);
	}

	public void exportAsXMLClose(PrintWriter w) {
		XMLUtils.streamCloseTag(w, RUNHISTORY_TAG);
	}

	/** The run history with its run document and launch properties. */
	public void exportAsJson(JSONObject jo) throws JSONException {
		exportAsJson(jo, false, true, false, false, true);
	}

	/**
	 * Puts the run history into the object, with the documents and launch properties asked for.
	 * The XML documents are given as JSON.
	 */
	public void exportAsJson(JSONObject jo, boolean exportTestCaseXml, boolean exportRunDoc, boolean exportStagingDocXml,
			boolean exportAuditXml, boolean exportLaunchState) throws JSONException {
		for (Map.Entry<String, String> e : attributes().entrySet())
			jo.put(e.getKey(), e.getValue());
		if (exportTestCaseXml && !StrUtil.isEmpty(testCaseXml))
			jo.put(TESTCASE_XML_TAG, XML.toJSONObject(testCaseXml));
		if (exportRunDoc && !StrUtil.isEmpty(runDoc))
			jo.put(RUNDOC_TAG, XML.toJSONObject(runDoc));
		if (exportStagingDocXml && !StrUtil.isEmpty(stagingDocXml))
			jo.put(STAGINGDOC_XML_TAG, XML.toJSONObject(stagingDocXml));
		if (exportAuditXml && !StrUtil.isEmpty(auditXml))
			jo.put(AUDIT_XML_TAG, XML.toJSONObject(auditXml));
		if (exportLaunchState && !launchState.isEmpty()) {
			org.json.JSONArray ja = new org.json.JSONArray();
			for (LaunchPropertyInfo p : launchState) {
				JSONObject pj = new JSONObject();
				p.exportAsJson(pj);
				ja.put(pj);
			}
			jo.put(LAUNCH_TAG, ja);
		}
	}

	@PrePersist
	@PreUpdate
	private void prePersist() {
		modelName = JpaUtil.MakeSafeLength(modelName, 255);
		runName = JpaUtil.MakeSafeLength(runName, 255);
		config = JpaUtil.MakeSafeLength(config, 255);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TestRunHistory)) {
			return false;
		}
		String other = ((TestRunHistory) o).testRunId;
		return testRunId == null ? other == null : testRunId.equals(other);
	}

	@Override
	public int hashCode() {
		return testRunId == null ? 0 : testRunId.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(testRunId);
	}
}
