/*
 * Records one test step's execution as a JPA entity mapped to HST_STEP_RUN, and converts it to and
 * from XML elements, SAX attributes and JDBC rows. During a run, the (TestExec, TestNode)
 * constructor fills the identity fields. notifyPropUsed and notifyPropSet filter property accesses
 * and buffer them in bounded collections. notifyEventFired sends each event into a field, a
 * message list, the HTTP stats list or the kept-event list. notifyStepDone then recomputes the end
 * state and pushes a history event that carries this object. The transient test case, quiet flag
 * and last-used property exist only during that run. Before a save, prePersist truncates strings,
 * fills a missing test run id and may convert a png screenshot to jpg.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.ImageConverter;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.Base64;
import com.obvelor.util.CircularFifoBuffer;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.properties.PropertyUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.eclipse.persistence.annotations.PrivateOwned;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

@Entity
@Table(name="HST_STEP_RUN")
public class NodeExecHistory implements Serializable, Cloneable {
	/**
	 * Looked up once per class; notifyStepDone asks it whether the run is inside a VSE server and,
	 * if so, pushes no history event.
	 */
	private static final VSEHelper VSE_HELPER =
        ModuleUtils.getModuleHelper(VSEHelper.class);
    /**
     * These tag names serve as child element names in writeXML and readXML, and as attribute keys
     * in exportAsXML and the Attributes constructor, so renaming one stops previously written
     * documents from being read back.
     */
    public static final String NODEHISTORY_TAG = "StepExecHistory";
	static final String CYCLEUNIQUE_TAG = "CycleUniqueId";
	static final String STEPNAME_TAG = "StepName";
	static final String STEPUID_TAG = "StepGUID";
	static final String PARENT_SUB_TAG = "ParentSubProc";
	static final String TIME_TAG = "Time";
	static final String TIME_TS_TAG = "Timestamp";
	static final String ENDED_TAG = "EndedState";
	
	static final String PROPSSET_TAG = "PropsSet";
	static final String PROPSUSED_TAG = "PropsUsed";
	static final String EVENTS_TAG = "Events";
	static final String WARNINGS_TAG = "Warnings";
	static final String ERRORS_TAG = "Errors";
	static final String TYPENAME_TAG = "TypeName";
	static final String TARGET_TAG = "Target";
	static final String ASSERT_TAG = "AssertFired";
	static final String RESPONSETIME_TAG = "RespTime";
	static final String BANDWIDTH_TAG = "Bandwidth";
	static final String REQUEST_TAG = "Request";
	static final String RESPONSE_TAG = "Response";
	static final String TEST_RUN_TAG = "TestRunId";

	/**
	 * The system property named here is read only once, at class initialization, through
	 * getMaxBufferSize.
	 */
	public static final String LISA_REPORTING_STEP_MAX_PROPSUSED_BUFFERSIZE = "lisa.reporting.step.max.propsused.buffersize";
	public static final int DEFAULT_MAX_PROPSUSED_BUFFER_SIZE = 100;
	public static final int MIN_PROPSUSED_BUFFER_SIZE = 10;
	
	public static final String LISA_REPORTING_STEP_MAX_PROPSSET_BUFFERSIZE = "lisa.reporting.step.max.propsset.buffersize";
	public static final int DEFAULT_MAX_PROPSSET_BUFFER_SIZE = 100;
	public static final int MIN_PROPSSET_BUFFER_SIZE = 10;
	
	private static final org.apache.commons.logging.Log logger =
		org.apache.commons.logging.LogFactory.getLog("com.obvelor.lisa.history.NodeExecHistory");

	/**
	 * Both capacities are fixed when the class loads, so changing the system property later does
	 * not affect instances created afterward.
	 */
	private static int maxPropsUsedBufferSize = getMaxBufferSize(LISA_REPORTING_STEP_MAX_PROPSUSED_BUFFERSIZE, DEFAULT_MAX_PROPSUSED_BUFFER_SIZE, MIN_PROPSUSED_BUFFER_SIZE);
	private static int maxPropsSetBufferSize = getMaxBufferSize(LISA_REPORTING_STEP_MAX_PROPSSET_BUFFERSIZE, DEFAULT_MAX_PROPSSET_BUFFER_SIZE, MIN_PROPSSET_BUFFER_SIZE);
	
	/**
	 * The value is lowercased and defaults to "jpg"; prePersist converts png screenshots only when
	 * this value equals "jpg".
	 */
	private static final String SCREENSHOT_IMAGE_FORMAT_IN_DATABASE = 
		StrUtil.safeString(System.getProperty("lisa.report.screenshot.image.format"), "jpg").toLowerCase();

	/**
	 * Ids come from the HST_SEQUENCE row keyed HST_NODE_SEQ, and the provider reserves them in
	 * blocks of 200.
	 */
	@Id
	@GeneratedValue(generator="NodeSeq")
	@TableGenerator(name="NodeSeq", table="HST_SEQUENCE", pkColumnName="ID_NAME", valueColumnName="ID_VAL", pkColumnValue="HST_NODE_SEQ", allocationSize = 200)
	@Column(name = "STEP_RUN_ID")
	private Long id;
	@Column(name = "STEP_NAME", nullable=false)
	private String stepName;
	@Column(name = "STEP_UID", nullable=false)
	private String stepUid;
	@Column(name = "PAR_SUB_NAME", nullable=true)
	private String parentSubprocess;
	/**
	 * -1 means no start time is known yet; setStartTime accepts only positive values, and
	 * notifyEventFired treats any value of zero or below as unset.
	 */
	@Column(name = "START_TIME", nullable=true)
	private long startTime = -1;
	/**
	 * Only setStartTime assigns this field, and it always does so together with startTime, so both
	 * describe the same instant.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME_TS", nullable=true)
	private Date startTimeTS;
	@Column(name = "CYCLE_RUN_ID", nullable=false, length=50)
	private String cycleUniqueId;
	@Column(name = "END_STATE", nullable=false)
	private int endState;
	@Column(name = "TYPE_NAME", nullable=false)
	private String typeName;
	@Column(name = "TARGET", length=255)
	private String target;
	@Column(name = "EXEC_MILLIS")
	private int responseTimeMillis;
	@Column(name = "BANDWIDTH")
	private int bandwidthConsumed;
	@Lob
	@Basic(fetch=FetchType.LAZY)
	@Column(name = "REQUEST", length=2147483647)
	private String request;
	@Lob
	@Basic(fetch=FetchType.LAZY)
	@Column(name = "RESPONSE", length=2147483647)
	private String response;
	@Column(name = "SCREENSHOT_FORMAT", nullable=true)
	private String screenshotFormat;
	@Lob
	@Basic(fetch=FetchType.LAZY)
	@Column(name = "SCREENSHOT", length=2147483647)
	private byte[] screenshot;
	@Column(name = "ASSERT", length=2048)
	private String assertFired;
	@Column(name = "WARN_MSG_CNT")
	private int warningCount;
	@Column(name = "ERROR_MSG_CNT")
	private int errorCount;
	@Column(name = "TEST_RUN_ID", nullable=false, length=50)
	private String testRunId;

	/**
	 * PrivateOwned means an EventInfo removed from this list is deleted rather than left orphaned;
	 * mappedBy names the owning field on the child side.
	 */
	@PrivateOwned
	@OneToMany(cascade=CascadeType.ALL, mappedBy="stepHistory")
	private List<EventInfo> events = new ArrayList<EventInfo>();

	/**
	 * The buffer is bounded by the capacity computed at class load, which caps how many property
	 * records a single step keeps.
	 */
	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy="step")
	private Collection<UsePropertyInfo> propsUsed = new CircularFifoBuffer<UsePropertyInfo>(maxPropsUsedBufferSize);
	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy="step")
	private Collection<SetPropertyInfo> propsSet = new CircularFifoBuffer<SetPropertyInfo>(maxPropsSetBufferSize);
	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy="step")
	private List<StepMessage> warnings = new ArrayList<StepMessage>();
	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy="step")
	private List<StepMessage> errors = new ArrayList<StepMessage>();
	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy="step")
	private List<CommTransStats> httpPerfs = new ArrayList<CommTransStats>();
	
	/**
	 * Set only by the run-time constructor; processProp uses it to skip launch-state keys, and in
	 * every other constructor it stays null, so that filter does not apply there.
	 */
	private transient TestCase tc;
	
    private static final long serialVersionUID=8317132970640296116L;
    /**
     * Taken from the node by the run-time constructor; shouldIgnore combines it with the counts
     * and the end state.
     */
    private transient boolean quiet;

	/**
	 * Only the run-time constructor sets this, so instances built from XML, attributes or rows
	 * always report false.
	 */
	private transient boolean endStep = false;

	/**
	 * Holds the last property record that notifyPropUsed accepted; comparing against it drops a
	 * repeat of the same name and value immediately after the previous one.
	 */
	private transient UsePropertyInfo lastPropUsed = null;

	/** Default constructor for persistence. */
	protected NodeExecHistory() {
	}

	/**
	 * Constructs an instance of NodeExecHistory
	 * 
	 * @param attr attributes (of {@link #NODEHISTORY_TAG})
	 */
	public NodeExecHistory(Attributes attr) {
		// Each Integer.parseInt throws NumberFormatException when its attribute is absent or not
		// numeric. The keys match those written by exportAsXML. Neither the cycle id nor the
		// parent subprocess is read here.
		bandwidthConsumed = Integer.parseInt(attr.getValue(BANDWIDTH_TAG));
		endState = Integer.parseInt(attr.getValue(ENDED_TAG));
		responseTimeMillis = Integer.parseInt(attr.getValue(RESPONSETIME_TAG));
		String v = attr.getValue(NodeExecHistory.TIME_TAG);
		// A missing or empty time yields -1, which setStartTime ignores, so startTime stays -1 and
		// startTimeTS stays null.
		setStartTime((v != null && v.length() != 0) ? Long.parseLong(v) : -1);
		stepName = attr.getValue(STEPNAME_TAG);
		stepUid = attr.getValue(STEPUID_TAG);
		target = attr.getValue(TARGET_TAG);
		typeName = attr.getValue(TYPENAME_TAG);
		warningCount = Integer.parseInt(attr.getValue(WARNINGS_TAG));
		errorCount = Integer.parseInt(attr.getValue(ERRORS_TAG));
		testRunId = attr.getValue(TEST_RUN_TAG);
	}

	public NodeExecHistory(TestExec ts, TestNode node) throws Exception {
		stepName = node.getName();
		stepUid = node.getUid();
		typeName = node.getTypeName();
		cycleUniqueId = ts.getUniqueId();
		tc = ts.getTestCase();
		endStep = node.isEndNode();
		testRunId = ts.getStagingUniqueId();
		// The initial end state is evaluated with this step's own name; notifyStepDone replaces it
		// later using the name of the next step.
		endState = CycleExecHistory.evaluateStepEndState(stepName, isEndStep());
		quiet = node.isQuiet();
	}

	/** Construct from XML tag. */
	public NodeExecHistory(Element e) {
		readXML(e);
	}
	
	/**
	 * Constructor for a NodeExecHistory object based on an XML
	 * one in the {@link #NODEHISTORY_TAG} tag.
	 * 
	 * @param e					tag to build from
	 * @param upDownloadVars	read the set and used properties?
	 * @param allEvents			read and keep all events?
	 * @param reqRespVar		read request/response vars?
	 */
	public NodeExecHistory(Element e, boolean upDownloadVars, boolean allEvents, boolean reqRespVar) {
		readXML(e, upDownloadVars, allEvents, reqRespVar);
	}

	/**
	 * Constructs an instance of NodeExecHistory
	 * 
	 * @param rs result set to build from
	 * @throws SQLException db exception
	 */
	public NodeExecHistory(ResultSet rs) throws SQLException {
		// Reads one HST_STEP_RUN row without the cycle id, the test run id or the screenshot.
		// getLong returns 0 for SQL NULL, and setStartTime ignores 0, leaving startTime at -1.
		id = rs.getLong("STEP_RUN_ID");
		stepName = rs.getString("STEP_NAME");
		stepUid = rs.getString("STEP_UID");
		parentSubprocess = rs.getString("PAR_SUB_NAME");
		setStartTime(rs.getLong("START_TIME"));
		endState = rs.getInt("END_STATE");
		typeName = rs.getString("TYPE_NAME");
		target = rs.getString("TARGET");
		responseTimeMillis = rs.getInt("EXEC_MILLIS");
		bandwidthConsumed = rs.getInt("BANDWIDTH");
		warningCount = rs.getInt("WARN_MSG_CNT");
		errorCount = rs.getInt("ERROR_MSG_CNT");
		request = rs.getString("REQUEST");
		response = rs.getString("RESPONSE");
		assertFired = rs.getString("ASSERT");
	}
	

	void setId(Long newId) {
		this.id = newId;
	}

	public boolean isEndStep() {
		return endStep;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public String getStepName() {
		return stepName;
	}

	public String getStepUid() {
		return stepUid;
	}

	public void setStepUid(String stepUid) {
		this.stepUid = stepUid;
	}

	public void setEndState(int endState) {
		this.endState = endState;
	}

	public int getEndState() {
		return endState;
	}

	public String getParentSubprocess() {
		return parentSubprocess;
	}

	public void setParentSubprocess(String parentSubprocess) {
		// prepend the newest name to any already stored one
		if( !StrUtil.isEmpty(this.parentSubprocess)){
			// Example: if "Inner" is stored and "Outer" is passed, the result is "Outer / Inner";
			// if nothing is stored, the value is kept as given.
			this.parentSubprocess = parentSubprocess +" / "+StrUtil.safeString(this.parentSubprocess); 
		}else{
			this.parentSubprocess=parentSubprocess;
		}
	}

	public long getStartTime() {
		return startTime;
	}
	
	public Date getStartTimeTS() {
		return startTimeTS;
	}

	public void setStartTime(long startTime) {
		// Zero or negative input is ignored, so setStartTime(0) leaves both startTime and
		// startTimeTS unchanged.
		if (startTime > 0) {
			this.startTime = startTime;
			this.startTimeTS = new Date(startTime);
		}
	}

	public boolean isFailed() {
		// Only end states 1 and 2 count as failure; 0 and every other value do not.
		return endState == 1
				|| endState == 2;
	}

	public Collection<UsePropertyInfo> getPropsUsed() {
		return propsUsed;
	}
	public Collection<SetPropertyInfo> getPropsSet() {
		return propsSet;
	}
	public void clearProps() {
		propsSet.clear();
		propsUsed.clear();
	}
	public List<EventInfo> getEvents() {
		return events;
	}
	public void clearEvents() {
		events.clear();
	}
	public void setEvents(List<EventInfo> events) {
		this.events = events;
	}
	public void addEvent(EventInfo event) {
		// setEvents can install null, so the list is rebuilt before adding.
		if (events == null) {
			events = new ArrayList<EventInfo>();
		}
		events.add(event);
	}

	public void setCycleUniqueId(String cycleUniqueId) {
		this.cycleUniqueId = cycleUniqueId;
	}

	public String getCycleUniqueId() {
		return cycleUniqueId;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getAssertFired() {
		return assertFired;
	}

	public void setAssertFired(String s) {
		this.assertFired = s;
	}

	public List<StepMessage> getErrors() {
		return errors;
	}

	public void setErrors(List<StepMessage> errors) {
		this.errors = errors;
		// The count is kept equal to the list size; a null list gives a count of 0.
		errorCount = (errors == null) ? 0 : errors.size();
	}

	public List<StepMessage> getWarnings() {
		return warnings;
	}
	
	public List<CommTransStats> getHttpStats() {
		return httpPerfs;
	}
	public void addHttpPerf(CommTransStats perf) {
		httpPerfs.add(perf);
	}

	public void setWarnings(List<StepMessage> warnings) {
		this.warnings = warnings;
		warningCount = (warnings == null) ? 0 : warnings.size();
	}

	public int getResponseTimeMillis() {
		return responseTimeMillis;
	}

	public void setResponseTimeMillis(int responseTimeMillis) {
		this.responseTimeMillis = responseTimeMillis;
	}

	public int getBandwidthConsumed() {
		return bandwidthConsumed;
	}

	public void setBandwidthConsumed(int bandwidthConsumed) {
		this.bandwidthConsumed = bandwidthConsumed;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getResponse() {
		return response;
	}
	
	public void setResponse(String response) {
		this.response = response;
	}
	
	public String getScreenshotFormat() {
		return screenshotFormat;
	}
	
	public byte[] getScreenshot() {
		return this.screenshot;
	}
	
	/**
	 * Sets the screenshot image and its format.
	 * 
	 * @param screenshotFormat image format of the screenshot
	 * @param screenshot image bytes
	 */
	public void setScreenshot(String screenshotFormat, byte[] screenshot) {
		this.screenshotFormat = screenshotFormat;
		this.screenshot = screenshot;
	}
	
	public void clearReqResp(){
		// Request and response become empty strings rather than null, while screenshotFormat keeps
		// its previous value.
		this.request = "";
		this.response = "";
		this.screenshot = null;
	}

	public String getTarget() {
		return target;
	}
	
	public int getWarningCount() {
		return warningCount;
	}
	
	public int getErrorCount() {
		return errorCount;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Build up usePropertyInfo from the key and value.
	 * 
	 * @key = key 
	 * @v = value
	 */
	public void notifyPropUsed(String key, Object v) {
		// processProp leaves the name null when it filters the key out, so filtered keys are never
		// added. Example: using A=1, then A=1 again, records one entry; using A=1, B=2, A=1
		// records three entries.
		UsePropertyInfo p = new UsePropertyInfo();
		p.setStep(this);
		// Each record links to the test run through a new TestRunHistory built from this step's
		// testRunId.
		p.setTest(new TestRunHistory(testRunId));
		processProp(tc, key, v, p);
		if(p.getName() != null) {
			if(logger.isDebugEnabled())
				logger.debug("notifyPropUsed: " + key + " value "  + v);
			// The duplicate check and the add happen under the same lock, so they act as one step
			// for any thread that also locks propsUsed.
			synchronized (propsUsed) {
				if(lastPropUsed == null || !lastPropUsed.getName().equals(p.getName()) || !lastPropUsed.getValue().equals(p.getValue())) {
					propsUsed.add(p);
					lastPropUsed = p;
				}
			}
		}
	}

	/**
	 * Build up setPropertyInfo from the key and value.
	 * 
	 * @key = key 
	 * @v = value
	 */
	public void notifyPropSet(String key, Object v) {
		// Unlike notifyPropUsed, this method does no consecutive-duplicate check, so every
		// unfiltered set is recorded, up to the buffer's bound.
		SetPropertyInfo p = new SetPropertyInfo();
		p.setStep(this);
		p.setTest(new TestRunHistory(testRunId));
		processProp(tc, key, v, p);
		if(p.getName() != null) {
			synchronized (propsSet) {
				if(logger.isDebugEnabled())
					logger.debug("notifyPropSet: " + key + " to "  + v);
				propsSet.add(p);
			}
		}
	}
	/**
	 * Returning early leaves prop without a name, and callers treat that as "skip". Example:
	 * "lisa.vse.x" is dropped by prefix, "a.lisaint" by suffix, and "LISA.x.returnedProps" only
	 * because it matches both the prefix and the suffix.
	 */
	private void processProp(TestCase tc, String key, Object obj, PropertyInfo prop) {
		// if the launch state contains the property, don't set it.
		if(tc != null && tc.getLaunchState() != null && tc.getLaunchState().containsKey(key)) {
			return;
		}
		
		if(key.equals("LASTRESPONSE")) {
			return;
		}
		String svsname = "LISA_VIRTUAL_SERVICE";
		if(key.equals(svsname)) {
			return;
		}

		String hideName = "lisa.hidden";
		if(key.startsWith(hideName)) {
			return;
		}
		
		hideName = "lisa.scriptEngine";
		if(key.startsWith(hideName)) {
			return;
		}
		
		hideName = "lisa.vse.";
		if(key.startsWith(hideName)) {
			return;
		}
		
		hideName = "ONE_STEP_MODE";
		if(key.startsWith(hideName)) {
			return;
		}
		
		hideName = "lisa_last_pftxn";
		if(key.startsWith(hideName)) {
			return;
		}
		
		if (key.endsWith(".lisaint")) {
			return;
		}
		if (key.startsWith("LISA.")  && 
				key.endsWith(".returnedProps")) {
			return;
		}
		
		if (key.endsWith(".lisaint.xml")){
			return;
		}
		hideName = "screen.start";
		if(key.startsWith(hideName)) {
			return;
		}
		hideName = "screen.end";
		if(key.startsWith(hideName)) {
			return;
		}
		// The name is set before the value, and callers test only the name to decide whether to
		// keep the record.
		prop.setName(key);
		prop.setValue(PropertyUtils.getStringForProperty(obj));
	}

	/**
	 * Records a fired test event. Some events update the fields of this step;
	 * all events not handled explicitly are kept in the event list.
	 * 
	 * @param te the event fired
	 */
	public void notifyEventFired(TestEvent te) {
		// Only the default branch sets keep, so events with the listed ids update fields or are
		// dropped, and every other id is stored as an EventInfo.
		boolean keep = false;
		// The first event that carries a timestamp supplies the start time when none is known yet;
		// later events do not change it.
		if (startTime <= 0 && te.getTimestamp() != null) {
			setStartTime(te.getTimestamp().getTime());
		}
		switch (te.getEventId()) {
			// these events are neither recorded nor kept
			case 14:
			case 15:
			case 37:
			case 38:
			case 39:
			case 52:
			case 63:
				break;
			case 16:
				// Builds the assert text as "short : long" through makeStringFromTestEvent.
				assertFired = makeStringFromTestEvent(te);
				break;
			case 17:
				setResponse(te.getLongDesc());
				break;
			case 18:
				// A non-numeric long description yields 0 through the safeIntValue default.
				setResponseTimeMillis(StrUtil.safeIntValue(te.getLongDesc(), 0));
				break;
			case 19:
				setBandwidthConsumed(StrUtil.safeIntValue(te.getLongDesc(), 0));
				break;
			case 20:
				errors.add(new StepMessage(makeStringFromTestEvent(te), "E", this));
				// Counters are incremented next to each list add, so they stay equal to the list
				// sizes, as setErrors and setWarnings would compute them.
				errorCount++;
				break;
			case 26:
				setRequest(te.getLongDesc());
				break;
			case 41:
				warnings.add(new StepMessage(makeStringFromTestEvent(te), "W", this));
				warningCount++;
				break;
			case 51:
				setTarget(te.getLongDesc());
				break;
			case 60: {
				// An id-60 event that is not a HistoryEvent carrying CommTransStats returns at
				// once, so it is neither applied nor kept.
				if (!(te instanceof HistoryEvent)) {
					return;
				}
				HistoryEvent he = (HistoryEvent) te;
				if (!(he.getHistoryObject() instanceof CommTransStats)) {
					return;
				}
				CommTransStats cts = (CommTransStats) he.getHistoryObject();
				cts.setStep(this);
				httpPerfs.add(cts);
				break;
			}
			case 65:
				// The short description becomes the image format, and the long description is
				// Base64-decoded into the image bytes.
				setScreenshot(te.getShortDesc(), Base64.decode(te.getLongDesc()));
				break;
			default:
				keep = true;
				break;
		}
		if (!keep) {
			return;
		}
		// Adding under the events lock matches the lock that streamListOfEvents holds while it
		// iterates.
		synchronized (events) {
			EventInfo ei = new EventInfo(te, this);
			events.add(ei);
		}
	}

	private String makeStringFromTestEvent(TestEvent te) {
		// Example: short "Bad" and long "x" give "Bad : x"; an empty short description gives just
		// "x".
		if (StrUtil.isEmpty(te.getShortDesc())) {
			return te.getLongDesc();
		}
		return te.getShortDesc() + " : " + te.getLongDesc();
	}

	/**
	 * signal that the step is done
	 * 
	 * @ts = testexec
	 * @nextStepToExec = the next Test Node to run
	 * @endStep = whether this is an end step
	 */
	public void notifyStepDone(TestExec ts, String nextStepToExec, boolean endStep) {
		// An empty next-step name leaves the end state as it already was.
		if (!StrUtil.isEmpty(nextStepToExec)) {
			endState = CycleExecHistory.evaluateStepEndState(nextStepToExec, endStep);
		}
		if (VSE_HELPER.isInVSEServer(ts)) {
			return;
		}
		// A quiet step with no errors, no warnings and end state 0 produces no history event.
		if (shouldIgnore()) {
			return;
		}
		// The pushed event has id 52, which notifyEventFired drops, so if it reaches a step
		// history it is not recorded as an event.
		TestEvent te=new HistoryEvent(ts, cycleUniqueId,
                stepName, stepUid,
                52, this);
		ts.getTestEventMgr().pushEvent(te, false);
	}

	/** Convert to a string with XML formatting. */
	public String toXML() {
		// The XML header is written before the body; close returns the buffered text.
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
		XMLUtils.streamXMLHeader(bw.getPW());
		writeXML(bw.getPW());
		return bw.close();
	}

	/**
	 * Writes the NodeExecHistory object to XML to the print writing
	 * 
	 * @param ps print writer to be written to
	 */
	public void writeXML(PrintWriter ps) {
		XMLUtils.streamOpenTag(ps, NODEHISTORY_TAG);
		XMLUtils.streamTagAndChild(ps, STEPNAME_TAG, stepName);
		XMLUtils.streamTagAndChild(ps, STEPUID_TAG, stepUid);
		XMLUtils.streamTagAndChild(ps, PARENT_SUB_TAG, parentSubprocess);
		// When no start time is known, the current time is written instead and the Timestamp child
		// is omitted, so a later readXML takes the write time as the start time.
		if (startTime > 0) {
			XMLUtils.streamTagAndChild(ps, TIME_TAG, String.valueOf(startTime));
			XMLUtils.streamTagAndChild(ps, TIME_TS_TAG, CycleExecHistory.localDateFormatterRef.get().format(new Date(startTime)));
		} else {
			XMLUtils.streamTagAndChild(ps, TIME_TAG, String.valueOf(System.currentTimeMillis())); 
		}
        XMLUtils.streamTagAndChild(ps, TEST_RUN_TAG, testRunId);
		XMLUtils.streamTagAndChild(ps, TYPENAME_TAG, typeName);
		XMLUtils.streamTagAndChild(ps, TARGET_TAG, target);
		XMLUtils.streamTagAndChild(ps, CYCLEUNIQUE_TAG, cycleUniqueId);
		if (!StrUtil.isEmpty(assertFired)) {
			XMLUtils.streamCDATA(ps, ASSERT_TAG, assertFired);
		}
		XMLUtils.streamTagAndChild(ps, ENDED_TAG, String.valueOf(endState));
		XMLUtils.streamTagAndChild(ps, RESPONSETIME_TAG, String
				.valueOf(responseTimeMillis));
		XMLUtils.streamTagAndChild(ps, BANDWIDTH_TAG, String
				.valueOf(bandwidthConsumed));
		// The bounded property collections are copied into ArrayLists because streamPropList
		// accepts only a List.
		streamPropList(ps, PROPSSET_TAG, new ArrayList<PropertyInfo>(propsSet));
		streamPropList(ps, PROPSUSED_TAG, new ArrayList<PropertyInfo>(propsUsed));
		streamListOfEvents(ps, events, EVENTS_TAG);
		streamMessList(ps, WARNINGS_TAG, warnings);
		streamMessList(ps, ERRORS_TAG, errors);
		// Text that looks like XML is reformatted and wrapped in CDATA. Text that already contains
		// "CDATA" goes through the plain-child path, because CDATA sections cannot nest.
		if (request != null 
				&& XMLUtils.looksMoreLikeXMLThanHTML(request) 
				&& (!request.contains("CDATA"))) {
			XMLUtils.streamCDATA(ps, REQUEST_TAG,
            		XMLUtils.formatAsXMLIfItLooksLikeXML(request));
		} else {
			XMLUtils.streamTagAndChild(ps, REQUEST_TAG, request);
		}
        if (response != null 
				&& XMLUtils.looksMoreLikeXMLThanHTML(response) 
				&& (!response.contains("CDATA"))) {
        	XMLUtils.streamCDATA(ps, RESPONSE_TAG,
                                 XMLUtils.formatAsXMLIfItLooksLikeXML(response));
        } else {
        	XMLUtils.streamTagAndChild(ps, RESPONSE_TAG, response);
        }
		XMLUtils.streamCloseTag(ps, NODEHISTORY_TAG);
	}

	/**
	 * Reads this object from an XML {@link #NODEHISTORY_TAG} tag.
	 * 
	 * @param e tag to build from
	 */
	private void readXML(Element e) {
		// Reads everything: properties, all events, and the request and response.
		readXML(e, true, true, true);		
	}
	
	/**
	 * Reads this object from an XML {@link #NODEHISTORY_TAG} tag.
	 * 
	 * @param e					tag to build from
	 * @param upDownloadVars	read the set and used properties?
	 * @param allEvents			read and keep all events?
	 * @param reqRespVar		read request/response vars?
	 */
	private void readXML(Element e, boolean upDownloadVars, boolean allEvents, boolean reqRespVar) {
		// The Time child is parsed with Long.valueOf, so it must be present and numeric; writeXML
		// always writes it.
		cycleUniqueId = XMLUtils.findChildGetItsText(e, CYCLEUNIQUE_TAG);
		stepName = XMLUtils.findChildGetItsText(e, STEPNAME_TAG);
		// Only stepUid is wrapped in StrUtil.safeString; the other text fields keep whatever
		// findChildGetItsText returns.
		stepUid = StrUtil.safeString(XMLUtils.findChildGetItsText(e, STEPUID_TAG));
		parentSubprocess = XMLUtils.findChildGetItsText(e, PARENT_SUB_TAG);
		setStartTime(Long.valueOf(XMLUtils.findChildGetItsText(e, TIME_TAG)));
        testRunId = XMLUtils.findChildGetItsText(e, TEST_RUN_TAG);
		typeName = XMLUtils.findChildGetItsText(e, TYPENAME_TAG);
		target = XMLUtils.findChildGetItsText(e, TARGET_TAG);
		assertFired = XMLUtils.findChildGetItsText(e, ASSERT_TAG);
		// When a value is missing or not numeric, endState defaults to 0, while response time and
		// bandwidth default to -1.
		endState = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, ENDED_TAG), 0);
		responseTimeMillis = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, RESPONSETIME_TAG), -1);
		bandwidthConsumed = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, BANDWIDTH_TAG), -1);
		if (reqRespVar) {
			this.request = XMLUtils.findChildGetItsText(e, REQUEST_TAG);
			this.response = XMLUtils.findChildGetItsText(e, RESPONSE_TAG);
		} else {
			// Skipped request and response become empty strings rather than null.
			this.request = "";
			this.response = "";
		}
		if(upDownloadVars) {
			// Properties are read into the existing bounded buffers, so the capacity set at class
			// load applies to loaded data too.
			SetPropertyInfo.readPropList(e, PROPSSET_TAG, propsSet, this);
			UsePropertyInfo.readPropList(e, PROPSUSED_TAG, propsUsed, this);
		}
		readListOfEvents(e, events, EVENTS_TAG);
		// Pruning runs after the full read and replaces the list with a filtered copy.
		if(!allEvents) {
			events = pruneEventList(events);
		}
		readMessList(e, WARNINGS_TAG, warnings);
		for(StepMessage m:warnings) {
			m.setStep(this);
		}
		// The counts are derived from the lists just read, because writeXML stores no count
		// values.
		warningCount = (warnings == null) ? 0 : warnings.size(); 
		readMessList(e, ERRORS_TAG, errors);
		for(StepMessage m:errors) {
			m.setStep(this);
		}
		errorCount = (errors == null) ? 0 : errors.size(); 
	}

	/** Write XML for a history elem to the writer provided. */
	public void exportAsXML(PrintWriter w) {
		// With every flag false, only the attributes and the request, response and assert CDATA
		// are written.
		exportAsXML(w, false, false, false, false);
	}
	
	public void exportAsXML(PrintWriter w, boolean exportMessages, boolean exportEvents, boolean exportProps, boolean exportHttpStats) {
		// The keys match the Attributes constructor. Time and Timestamp are omitted when the start
		// is unknown, which that constructor turns into -1. The open tag is left unclosed, so
		// callers finish with exportAsXMLClose.
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put(STEPNAME_TAG, this.stepName);
		attrs.put(STEPUID_TAG, this.stepUid);
		attrs.put(PARENT_SUB_TAG, this.parentSubprocess);
		if(this.startTime > 0) {
			attrs.put(TIME_TAG, Long.toString(this.startTime));
			attrs.put(TIME_TS_TAG, CycleExecHistory.localDateFormatterRef.get().format(new Date(startTime)));
		}
		attrs.put(ENDED_TAG, Integer.toString(this.endState));
		attrs.put(TYPENAME_TAG, this.typeName);
		attrs.put(TARGET_TAG, this.target);
		attrs.put(TEST_RUN_TAG, this.testRunId);
		attrs.put(RESPONSETIME_TAG, Long.toString(this.responseTimeMillis));
		attrs.put(BANDWIDTH_TAG, Long.toString(this.bandwidthConsumed));
		attrs.put(WARNINGS_TAG, Integer.toString(this.warningCount));
		attrs.put(ERRORS_TAG, Integer.toString(this.errorCount));
		
		XMLUtils.streamOpenTag(w, NODEHISTORY_TAG, attrs);
		w.println();
		if(this.request != null && this.request.length()>0 ) {
			XMLUtils.streamCDATA(w, REQUEST_TAG, this.request);

		}
		if(this.response != null && this.response.length()>0)
			XMLUtils.streamCDATA(w, RESPONSE_TAG, this.response);
		if(this.assertFired != null && this.assertFired.length()>0)
			XMLUtils.streamCDATA(w, ASSERT_TAG, this.assertFired);
		
		if (exportMessages) {
			// Errors are written before warnings, as one combined sequence.
			Collection<StepMessage> msgList = new ArrayList<StepMessage>(this.getErrors());
			msgList.addAll(this.getWarnings());
			for(StepMessage msg : msgList)
				msg.exportAsXML(w);
		}
		if (exportEvents)
			for(EventInfo evt : this.getEvents())
				evt.exportAsXML(w);
		if (exportProps) {
			for (SetPropertyInfo p : this.getPropsSet())
				p.exportAsXML(w);
			for (UsePropertyInfo p : this.getPropsUsed())
				p.exportAsXML(w);
		}
		if (exportHttpStats) 
			for (CommTransStats stat : this.getHttpStats()) 
				stat.exportAsXML(w);
	}

	/** Write XML for a history elem to the writer provided. Close the tag. */
	public void exportAsXMLClose(PrintWriter w) {
		XMLUtils.streamCloseTag(w, NODEHISTORY_TAG);
	}
	
	private List<EventInfo> pruneEventList(List<EventInfo> events) {
		// keep only the events whose ids are not in the ignored set
		List<EventInfo> neList = new ArrayList<EventInfo>(events.size());
		for (EventInfo ev : events) {
			int eid = ev.getEventId();

			boolean ignore = (eid == 21
					|| eid == 22
					|| eid == 27
					|| eid == 28
					|| eid == 38
					|| eid == 39 || eid == 55);

			if (!ignore) {
				neList.add(ev);
			}
		}
		return neList;
	}

	/** Write list of events tag. */
	void streamListOfEvents(PrintWriter ps, List<EventInfo> events, String tag) {
		XMLUtils.streamOpenTag(ps, tag);
		if (events != null) {
			// Iterating under the list lock keeps writers such as notifyEventFired from adding to
			// the list while it is being streamed.
			synchronized (events) {
				for (EventInfo te : events) {
					te.writeXML(ps);
				}
			}
		}
		XMLUtils.streamCloseTag(ps, tag);
	}

	/** Read events element into running list about this history obj. */
	void readListOfEvents(Element e, List<EventInfo> events, String tag) {
		// Only children named "Event" inside the tag are read; each is linked back to this step so
		// that the mappedBy relation holds.
		Element eventsTag = XMLUtils.findChildElement(e, tag);
		if (eventsTag != null) {
			Element[] eventtags = XMLUtils.findChildElements(eventsTag,
					"Event");
			if (eventtags != null) {
				synchronized (events) {
					for (Element eventtag : eventtags) {
						EventInfo te = new EventInfo(eventtag);
						te.setStepHistory(this);
						events.add(te);
					}
				}
			}
		}
	}

	/** Read props and add to the list found. */
	static void readPropList(Element e, String tag, List<PropertyInfo> list) {
		// Looks up the named child of e and hands it to PropertyInfo.readAllProperties to fill the
		// list.
		Element props = XMLUtils.findChildElement(e, tag);
		PropertyInfo.readAllProperties(props, list);
	}

	/** Stream the list of properties with the tag given. */
	static void streamPropList(PrintWriter ps, String tag, List<PropertyInfo> list) {
		XMLUtils.streamOpenTag(ps, tag);
		PropertyInfo.writeAllProperties(ps, list);
		XMLUtils.streamCloseTag(ps, tag);
	}

	/** Read messages tag and add to list. */
	static void readMessList(Element e, String tag, List<StepMessage> list) {
		// Looks up the named child of e and hands it to StepMessage.readAllMessages to fill the
		// list.
		Element props = XMLUtils.findChildElement(e, tag);
		StepMessage.readAllMessages(props, list);
	}

	/** Stream the list of messages with the tag given. */
	static void streamMessList(PrintWriter ps, String tag, List<StepMessage> list) {
		XMLUtils.streamOpenTag(ps, tag);
		StepMessage.writeAllMessages(ps, list);
		XMLUtils.streamCloseTag(ps, tag);
	}

	/**
	 * Method to convert the object to XML
	 * 
	 * @return XML of NodeExecHistory object
	 */
	public String toString() {
		// Produces the full XML document, header included, with request and response, so the
		// result grows with those texts.
		return toXML();
	}
	
	@PrePersist @SuppressWarnings("unused")
	private void prePersist() {
		// Strings are cut to their limits before every insert or update: 255 for names and target,
		// 2048 for the assert column, and Integer.MAX_VALUE for the LOB texts.
		stepName = JpaUtil.MakeSafeLength(stepName, 255);
		stepUid = JpaUtil.MakeSafeLength(stepUid, 255);
		parentSubprocess = JpaUtil.MakeSafeLength(parentSubprocess, 255);
		typeName = JpaUtil.MakeSafeLength(typeName, 255);
		target = JpaUtil.MakeSafeLength(target, 255);
		request = JpaUtil.MakeSafeLength(request, Integer.MAX_VALUE);
		response = JpaUtil.MakeSafeLength(response, Integer.MAX_VALUE);
		assertFired = JpaUtil.MakeSafeLength(assertFired, 2048);
		
		// TEST_RUN_ID is a non-null column, so an empty value falls back to the cycle id.
		if (StrUtil.isEmpty(testRunId)) {
			testRunId = cycleUniqueId;
		}
		
		// Example: a stored format of "png" with the database format "jpg" converts the bytes and
		// records "jpg"; if the system property is "png", the image is kept as it is.
		if (StrUtil.isNotEmpty(screenshotFormat) && screenshot != null &&
			SCREENSHOT_IMAGE_FORMAT_IN_DATABASE.equals("jpg") &&
			"png".equals(screenshotFormat)) { 
			screenshot = ImageConverter.pngToJpg(screenshot);
			screenshotFormat = "jpg";
		}
	}

	@PreRemove
	private void preRemove() {
		// Clearing the owned collections before removal lets PrivateOwned delete those children
		// along with the step.
		this.getWarnings().clear();
		this.getErrors().clear();
		this.propsSet.clear();
		this.propsUsed.clear();
		this.getEvents().clear();
	}

    /**
	 * Gets the max buffer size.
	 * 
	 * @param maxBufferSizePropertyName the max buffer size property name
	 * @param defaultMaxBufferSize the default max buffer size
	 * @param minBufferSize the min buffer size
	 * @return the max buffer size
	 */
	public static int getMaxBufferSize(String maxBufferSizePropertyName, int defaultMaxBufferSize, int minBufferSize) {
		// Example: "500" gives 500; "abc" fails to parse, logs, and keeps the default; "5" is
		// below the minimum of 10, so 100 is used and logged.
		String maxSizeString = System.getProperty(maxBufferSizePropertyName, String.valueOf(defaultMaxBufferSize));

		int maxSize = defaultMaxBufferSize;
		try {
			maxSize = Integer.parseInt(maxSizeString);
		} catch (NumberFormatException e) {
			logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.15", new String[0]), maxSizeString),
							e);
			logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.16", new String[0]), maxBufferSizePropertyName, maxSize));
		}

		if(maxSize < minBufferSize) {
			maxSize = DEFAULT_MAX_PROPSUSED_BUFFER_SIZE;
			logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.17", new String[0]), maxBufferSizePropertyName, minBufferSize));
			logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.16", new String[0]), maxBufferSizePropertyName, maxSize));
		}
		return maxSize;
	}

	private boolean shouldIgnore() {
		// Returns true only for a quiet step with no errors, no warnings and end state 0;
		// notifyStepDone then skips pushing the event.
		return quiet
				&& errorCount == 0
				&& warningCount == 0
				&& endState == 0;
	}

	public String getTestRunId() {
		return testRunId;
	}

	public void setTestRunId(String testRunId) {
		this.testRunId = testRunId;
	}

}
