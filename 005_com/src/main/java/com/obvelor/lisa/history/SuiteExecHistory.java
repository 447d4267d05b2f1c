/*
 * Records one test-suite run (identity, host and user, config, start and end times, five outcome
 * counters, flags, and optional suite and audit XML) and persists it through JPA as a row of
 * HST_SUITE_RUN. An instance is built from a live StagedSuite when a run starts, or rebuilt from
 * SAX attributes, a DOM element or a JDBC ResultSet. While the run is going, notifyEventFired and
 * the addTest* methods update the counters, the end time and the list of staging failures. Every
 * read and write goes through the _persistence_* accessors, which load unfetched attributes and
 * report changes to an EclipseLink listener. Output is an element-form XML document (writeXML), an
 * attribute-form open tag that exportAsXMLClose must later close, or a JSON object.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.annotations.ExistenceChecking;
import org.eclipse.persistence.annotations.ExistenceType;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Everything we want to track about a test suite as it is running, and when
 * finished.
 */
@Entity
@ExistenceChecking(ExistenceType.ASSUME_EXISTENCE)
@Table(name="HST_SUITE_RUN")
public class SuiteExecHistory implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking {
	/**
	 * These names serve as child-element names in writeXML and the DOM constructor, and as
	 * attribute or JSON keys in the export methods and the Attributes constructor. The five
	 * counter keys ("WarningCount", "AbortCount" and the rest) are literals repeated in each of
	 * those places, so renaming one means changing every reader and writer.
	 */
	public static final String SUITEHISTORY_TAG		= "SuiteHistory";
	public static final String NAME_TAG				= "Name";
	public static final String PATH_TAG				= "Path";
	public static final String HOST_TAG				= "Host";
	public static final String USER_TAG				= "User";
	public static final String DOCUNIQUEID_TAG		= "SuiteDocUniqueId";
	public static final String STGUNIQUEID_TAG		= "SuiteRunId";
	public static final String PARALLEL_TAG			= "Parallel";
	public static final String CONFIGSPEC_TAG		= "ConfigSpec";
	public static final String START_TAG			= "Start";
	public static final String END_TAG				= "End";
	public static final String STARTUP_TAG			= "Startup";
	public static final String TEARDOWN_TAG			= "Teardown";
	public static final String SKIPPED_TAG			= "Skipped";
	public static final String BADSTAGES_TAG 		= "BadStages";
	public static final String DONE_TAG				= "Done";
	public static final String PARENT_TAG			= "Parent";
	public static final String PIN_TAG				= "Pin";
	public static final String DELETED_TAG			= "Deleted";
	public static final String SUITE_XML_TAG		= "SuiteXML";
	public static final String AUDIT_XML_TAG		= "AuditXML";
	public static final String MANUALLY_TERMINATED_TAG = "ManuallyTerminated";

	
	/**
	 * Primary key: the id of this staged run, taken from StagedSuite.getUniqueId or the
	 * SUITE_RUN_ID column. Changing it through setStagingUnique or setStagingUniqueId changes the
	 * row's identity.
	 */
	@Id
	@Column(name="SUITE_RUN_ID", length = 50)	
	private String stagingUnique;
	/**
	 * Id of a parent run. Only the Attributes and ResultSet constructors fill it, and only the two
	 * export methods write it out.
	 */
	@Column(name="PARENT_SUITE", length = 50)	
	private String parentUnique;
	
	@Column(name="NAME")	
	private String name;
	@Column(name="PATH", length = 2048 )	
	private String path;
	@Column(name="HOST")	
	private String host;
	@Column(name="USER_NAME")	
	private String user;
	/**
	 * Id of the suite document. It is separate from stagingUnique, so many runs can share one
	 * suite document.
	 */
	@Column(name="SUITE_DOC_ID", length = 50) 
	private String uniqueId;	// suite document
	@Column(name="PARALLEL")
	private boolean parallel;
	/**
	 * Epoch milliseconds. -1 means unset, and setStartTime never writes a value of 0 or less, so
	 * -1 lasts until a positive time arrives.
	 */
	@Column(name="START_TIME", nullable = false)
	private long startTime = -1;
	/**
	 * Date copy of startTime, written only together with it by setStartTime. It stays null while
	 * startTime is -1.
	 */
	@Temporal(TemporalType.TIMESTAMP) @Column(name="START_TIME_TS", nullable = false)
	private Date startTimeTS;
	
	@Column(name="CONFIG", length = 255)	
	private String config;
	@Column(name="STARTUP_TEST")	
	private String startupTest;
	@Column(name="TEARDOWN_TEST")	
	private String teardownTest;
	@Column(name="SUITE_SKIP_MSG", length = 2048)	
	private String suiteSkippedMsg;
	
	@Column(name="WARN_MSG_CNT")	
	private int warningCount;
	@Column(name="ERROR_MSG_CNT")	
	private int errorCount;
	@Column(name="ABORT_CNT")	
	private int endAbortCount;
	@Column(name="FAIL_CNT")	
	private int endFailCount;
	@Column(name="PASS_CNT")	
	private int endPassingCount;
	
	/**
	 * Same -1 rule as startTime; endTimeTS is kept in step by setEndTime.
	 */
	@Column(name="END_TIME")
	private long endTime = -1;
	@Temporal(TemporalType.TIMESTAMP) @Column(name="END_TIME_TS")
	private Date endTimeTS;
	
	@Column(name="PINNED")
	private boolean pinned = false;
	@Column(name="DELETED")
	private boolean deleted = false;
	@Column(name="DONE")
	private boolean done = false;

	/**
	 * Suite document XML stored as a LOB with no practical length limit; prePersist does not trim
	 * it.
	 */
	@Lob
	@Column(name="SUITE_XML", length=Integer.MAX_VALUE, nullable=true)
	private String suiteXml;
	
	@Lob
	@Column(name="AUDIT_XML", length=Integer.MAX_VALUE, nullable=true)
	private String auditXml;

	/**
	 * Staging failures for this run. The owning side is SuiteMessage.suite, and CascadeType.ALL
	 * persists and removes the messages along with this row.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy="suite")
	private List<SuiteMessage> stagingErrorList = new ArrayList<SuiteMessage>();
	
	private static final long serialVersionUID = 4416367110935659856L;

	private static final Log logger = LogFactory.getLog(SuiteExecHistory.class.getName());
	
	/**
	 * Not persisted. Every instance gets a fresh GUID when it is built, including JPA-loaded rows
	 * and makeShallowCopy results, so it tells in-memory objects apart, not database rows.
	 */
	@Transient
	private String guid = GUID.newGUID();


	public String getGUID() {
		return guid;
	}

	/**
	 * Java-transient and not mapped, so it is neither stored nor serialized. It reaches output
	 * only through the export methods.
	 */
	private transient boolean manuallyTerminated = false;

	/**
	 * Used by JPA
	 */
	protected SuiteExecHistory() {

	}

	/**
	 * Rebuilds a run from the attributes that exportAsXML writes. Blank start or end gives -1;
	 * blank pin or deleted gives false; blank done gives true.
	 */
	public SuiteExecHistory(final Attributes attr) {
		stagingUnique		= attr.getValue(STGUNIQUEID_TAG);
		parentUnique		= attr.getValue(PARENT_TAG);
		name				= attr.getValue(NAME_TAG);
		path 				= attr.getValue(PATH_TAG);
		host 				= attr.getValue(HOST_TAG);
		user 				= attr.getValue(USER_TAG);
		uniqueId			= attr.getValue(DOCUNIQUEID_TAG);
		parallel			= Boolean.parseBoolean(attr.getValue(PARALLEL_TAG));
		String v			= attr.getValue(START_TAG);
		// A present but non-numeric value makes Long.parseLong throw. A value of 0 or less is
		// ignored by setStartTime, so startTime stays -1 and startTimeTS stays null.
		setStartTime((v == null || v.length() == 0) ? -1 : Long.parseLong(v));
		v					= attr.getValue(END_TAG);
		setEndTime((v == null || v.length() == 0) ? -1 : Long.parseLong(v));
		config				= attr.getValue(CONFIGSPEC_TAG);
		startupTest			= attr.getValue(STARTUP_TAG);
		teardownTest		= attr.getValue(TEARDOWN_TAG);
		suiteSkippedMsg		= attr.getValue(SKIPPED_TAG);
		
		// The counters have no default: a missing or non-numeric attribute makes Integer.parseInt
		// throw NumberFormatException and abort the whole constructor.
		warningCount		= Integer.parseInt(attr.getValue("WarningCount"));
		errorCount			= Integer.parseInt(attr.getValue("ErrorCount"));
		endAbortCount		= Integer.parseInt(attr.getValue("AbortCount"));
		endFailCount		= Integer.parseInt(attr.getValue("FailedCount"));
		endPassingCount		= Integer.parseInt(attr.getValue("PassCount"));
		
		v					= attr.getValue(PIN_TAG);
		pinned				= (v == null || v.length() == 0) ? false : Boolean.parseBoolean(v);
		v					= attr.getValue(DELETED_TAG);
		deleted				= (v == null || v.length() == 0) ? false : Boolean.parseBoolean(v);
		v					= attr.getValue(DONE_TAG);
		// Unlike the other flags, a missing Done attribute counts as finished.
		done				= (v == null || v.length() == 0) ? true : Boolean.parseBoolean(v);
	}


	/**
	 * Rebuilds a run from the element form produced by writeXML. Counters and booleans go through
	 * StrUtil safe parsers with defaults of 0 and false.
	 */
	public SuiteExecHistory(final Element see) {
		name 			= XMLUtils.findChildGetItsText(see, NAME_TAG);
		path 			= XMLUtils.findChildGetItsText(see, PATH_TAG);
		host			= XMLUtils.findChildGetItsText(see, HOST_TAG);
		user			= XMLUtils.findChildGetItsText(see, USER_TAG);
		stagingUnique	= XMLUtils.findChildGetItsText(see, STGUNIQUEID_TAG);
		uniqueId		= XMLUtils.findChildGetItsText(see, DOCUNIQUEID_TAG);
		parallel		= StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(see, PARALLEL_TAG), false);
		config			= XMLUtils.findChildGetItsText(see, CONFIGSPEC_TAG);
	    endAbortCount	= StrUtil.safeIntValue(XMLUtils.findChildGetItsText(see, "AbortCount"), 0);
	    endPassingCount	= StrUtil.safeIntValue(XMLUtils.findChildGetItsText(see, "PassCount"), 0);
	    endFailCount	= StrUtil.safeIntValue(XMLUtils.findChildGetItsText(see, "FailedCount"), 0);
	    warningCount	= StrUtil.safeIntValue(XMLUtils.findChildGetItsText(see, "WarningCount"), 0);
	    errorCount		= StrUtil.safeIntValue(XMLUtils.findChildGetItsText(see, "ErrorCount"), 0);
		// Start and end have no default, so child text that Long.valueOf cannot parse throws. A
		// parsed value of 0 or less is dropped by the setter.
		setStartTime(Long.valueOf(XMLUtils.findChildGetItsText(see, START_TAG)));
		setEndTime(Long.valueOf(XMLUtils.findChildGetItsText(see, END_TAG)));
		startupTest 	=  XMLUtils.findChildGetItsText(see, STARTUP_TAG);
		teardownTest	=  XMLUtils.findChildGetItsText(see, TEARDOWN_TAG);
		suiteSkippedMsg	=  XMLUtils.findChildGetItsText(see, SKIPPED_TAG);
		
		// Each message under BadStages is appended to stagingErrorList, which the field
		// initializer has already created empty.
		Element badstages = XMLUtils.findChildElement(see, BADSTAGES_TAG);
    	if (badstages != null)
    		SuiteMessage.readAllMessages(badstages, stagingErrorList);
    	done			= StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(see, DONE_TAG), false);
    	deleted			= StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(see, DELETED_TAG), false);
    	suiteXml		=  XMLUtils.findChildGetItsText(see, SUITE_XML_TAG);
    	auditXml		=  XMLUtils.findChildGetItsText(see, AUDIT_XML_TAG);
	}

	/**
	 * Starts the record for a run that is beginning. The start time is the current clock, the host
	 * comes from OSUtils, and the user is the current security-manager user.
	 */
	public SuiteExecHistory(final StagedSuite ss) {
		name 			= ss.getRunName();
		path 			= ss.getPath();
		// Without suite info, the document id falls back to a string from ModuleCore.resources.
		uniqueId 		= (ss.getSuiteInfo() != null) ? ss.getSuiteInfo().getId() 
		        : ModuleCore.resources.get("autogen.history.SuiteExecHistory.str.0");
		stagingUnique 	= ss.getUniqueId();
		setStartTime(System.currentTimeMillis());
		// End equals start at first, so a run with no completed tests still has positive, matching
		// times. addTestCompleted and addTestFailedToStage move it forward later.
		setEndTime(getStartTime());
		// Only the exact, case-sensitive run type "concurrent" counts as parallel.
		parallel		= ss.getRunType().equals("concurrent"); 
		setConfig(ss.getConfigFile());
		host			= OSUtils.getHostName();
		User userObject	= LisaSecurityManager.getCurrentUser();
		// With no current user, a resource string stands in for the user name.
		user			= (userObject == null) ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5") : userObject.getUniqueId();
		done			= false;
		
	    // Captures the suite definition as XML through a 1024-char growable buffer. If there is no
	    // suite info, suiteXml stays null.
	    if (ss.getSuiteInfo() != null) {
	      StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024); 
	      ss.getSuiteInfo().writeXML(bw.getPW()); 
	      suiteXml = bw.close();
	    }
		
	
	}
	
	/**
	 * Builds a new detached instance through the protected JPA constructor and copies scalar
	 * fields through the accessors, so unfetched attributes are loaded first. The staging message
	 * list is not carried over, and the copy gets its own GUID.
	 */
	public SuiteExecHistory makeShallowCopy() {
		SuiteExecHistory copy = new SuiteExecHistory();
		copy._persistence_set_name(this._persistence_get_name());
		copy._persistence_set_path(this._persistence_get_path());
		copy._persistence_set_host(this._persistence_get_host());
		copy._persistence_set_user(this._persistence_get_user());
		copy._persistence_set_stagingUnique(this._persistence_get_stagingUnique());
		copy._persistence_set_uniqueId(this._persistence_get_uniqueId());
		copy._persistence_set_parallel(this._persistence_get_parallel());
		copy._persistence_set_config(this._persistence_get_config());
		copy._persistence_set_endAbortCount(this._persistence_get_endAbortCount());
		copy._persistence_set_endPassingCount( this._persistence_get_endPassingCount());
		copy._persistence_set_endFailCount( this._persistence_get_endFailCount());
		copy._persistence_set_warningCount( this._persistence_get_warningCount());
		copy._persistence_set_errorCount( this._persistence_get_errorCount());
		// Times go through the public setters so each Date field is rebuilt. A source time of -1
		// leaves the copy at -1 with a null Date.
		copy.setStartTime(this._persistence_get_startTime());
		copy.setEndTime(this._persistence_get_endTime());
		copy._persistence_set_startupTest(this._persistence_get_startupTest());
		copy._persistence_set_teardownTest(this._persistence_get_teardownTest());
		copy._persistence_set_suiteSkippedMsg(this._persistence_get_suiteSkippedMsg());
		copy._persistence_set_done(this._persistence_get_done());
		copy._persistence_set_deleted(this._persistence_get_deleted());
		copy._persistence_set_suiteXml(this._persistence_get_suiteXml());
		copy._persistence_set_auditXml(this._persistence_get_auditXml());
		
		return copy;
	}

	public SuiteExecHistory(ResultSet rs) throws SQLException {
		stagingUnique 	= rs.getString("SUITE_RUN_ID");
		parentUnique	= rs.getString("PARENT_SUITE");
		name			= rs.getString("NAME");
		path			= rs.getString("PATH");
		host			= rs.getString("HOST");
		user			= rs.getString("USER_NAME");
		uniqueId		= rs.getString("SUITE_DOC_ID");
		parallel		= rs.getBoolean("PARALLEL");
		// ResultSet.getLong returns 0 for SQL NULL. setStartTime ignores 0, so a NULL END_TIME
		// leaves endTime at -1 rather than 0.
		setStartTime(rs.getLong("START_TIME"));
		setEndTime(rs.getLong("END_TIME"));
		config			= rs.getString("CONFIG");

		startupTest		= rs.getString("STARTUP_TEST");
		teardownTest	= rs.getString("TEARDOWN_TEST");
		suiteSkippedMsg	= rs.getString("SUITE_SKIP_MSG");
		
		warningCount	= rs.getInt("WARN_MSG_CNT");
		errorCount		= rs.getInt("ERROR_MSG_CNT");
		endAbortCount	= rs.getInt("ABORT_CNT");
		endFailCount	= rs.getInt("FAIL_CNT");
		endPassingCount	= rs.getInt("PASS_CNT");
		pinned			= rs.getBoolean("PINNED");
		deleted			= rs.getBoolean("DELETED");
		done			= rs.getBoolean("DONE");
		suiteXml		= rs.getString("SUITE_XML");
		auditXml		= rs.getString("AUDIT_XML");
	}

	/**
	 * Synchronized so counters bumped from several event threads do not lose updates. Each
	 * read-then-set below is one increment. For example, two threads that both read a failed count
	 * of 3 would otherwise both write 4.
	 */
	public synchronized void notifyEventFired(final TestEvent ev) throws Exception {
		int id = ev.getEventId();
		boolean processed = true;
		switch (id) {
			case 41:
				setWarningCount(getWarningCount() + 1);
				break;
			case 32:
				setFailedCount(getFailedCount() + 1);
				break;
			case 31:
				setPassingCount(getPassingCount() + 1);
				break;
			case 20:
				setErrorCount(getErrorCount() + 1);
				break;
			// Accepted and counted as processed, so it is debug-logged, but no counter changes.
			case 59:
				break;
			case 64:
				setAbortCount(getAbortCount() + 1);
				break;
			// Ids outside the switch are ignored without logging.
			default:
				processed = false;
				break;
		}
		if (processed && logger.isDebugEnabled())
			logger.debug("notifyEventFired: (" + ev + ") " + this);
	}

	/**
	 * Builds a filter from the same six ids the switch in notifyEventFired handles. Adding a case
	 * there also means adding its id here, or the event is never delivered.
	 */
	public static int[] getEventFilter() {
		int[] OUR_EVENTS = TestEvent.makeFilterGetOnly(
			new int[] {41, 20, 64, 32, 31, 59});
		return OUR_EVENTS;
	}

	public String getName() {
		return _persistence_get_name();
	}
	public String getPath() {
		return _persistence_get_path();
	}
	public String getHost() {
		return _persistence_get_host();
	}
	public String getUser() {
		return _persistence_get_user();
	}
	public String getUniqueId() {
		return _persistence_get_uniqueId();
	}
	/**
	 * Get the unique id for the suite document associated to this execution
	 * @return a uguid 
	 */
	public String getSuiteDocId() {
		// Same value as getUniqueId.
		return _persistence_get_uniqueId();
	}

	/**
	 * Same effect as setStagingUnique; both replace the primary key.
	 */
	public void setStagingUniqueId(final String uniqueId) {
		_persistence_set_stagingUnique(uniqueId);
	}
	public String getStagingUniqueId() {
		return _persistence_get_stagingUnique();
	}
	public String getStartupTest() {
		return _persistence_get_startupTest();
	}
	public void setStartupTest(final String startupTest) {
		_persistence_set_startupTest(startupTest);
	}
	public String getTeardownTest() {
		return _persistence_get_teardownTest();
	}
	
	public void setTeardownTest(final String teardownTest) {
		_persistence_set_teardownTest(teardownTest);
	}
	public String getSuiteSkippedMsg() {
		return _persistence_get_suiteSkippedMsg();
	}
	public void setSuiteSkippedMsg(final String suiteSkippedMsg) {
		// Passes the message through JpaUtil.MakeSafeLength with a limit of 2047, one below the
		// 2048 column length. prePersist applies 2048 again before writing.
		this._persistence_set_suiteSkippedMsg(JpaUtil.MakeSafeLength(suiteSkippedMsg, 2047));
	}
	public String getStagingUnique() {
		return _persistence_get_stagingUnique();
	}
	public void setStagingUnique(final String stagingUnique) {
		_persistence_set_stagingUnique(stagingUnique);
	}
	public boolean isParallel() {
		return _persistence_get_parallel();
	}
	public void setParallel(final boolean parallel) {
		_persistence_set_parallel(parallel);
	}
	public long getStartTime() {
		return _persistence_get_startTime();
	}

	public Date getStartTimeTS() {
		return _persistence_get_startTimeTS();
	}

	/**
	 * Values of 0 or less are ignored and the old value stays, so callers cannot reset to -1 this
	 * way. startTime and startTimeTS always change together.
	 */
	public void setStartTime(final long startTime) {
		if( startTime > 0 ) {
			_persistence_set_startTime(startTime);
			_persistence_set_startTimeTS(new Date(startTime));
		}

	}
	public String getConfig() {
		return _persistence_get_config();
	}
	/**
	 * Returns the live mapped list, not a copy; adding to it changes what cascades on the next
	 * persist.
	 */
	public List<SuiteMessage> getStagingErrorList() {
		return _persistence_get_stagingErrorList();
	}
	public void setStagingErrorList(final List<SuiteMessage> stagingErrorList) {
		_persistence_set_stagingErrorList(stagingErrorList);
	}
	public long getEndTime() {
		return _persistence_get_endTime();
	}

	public Date getEndTimeTS() {
		return _persistence_get_endTimeTS();
	}

	/**
	 * Same positive-only rule as setStartTime, applied to endTime and endTimeTS.
	 */
	public void setEndTime(final long endTime) {
		if( endTime > 0 ) {
			_persistence_set_endTime(endTime);
			_persistence_set_endTimeTS(new Date(endTime));
		}

	}
	
	public int getWarningCount() {
		return _persistence_get_warningCount();
	}
	public int getErrorCount() {
		return _persistence_get_errorCount();
	}
	public int getAbortCount() {
		return _persistence_get_endAbortCount();
	}
	public int getPassingCount() {
		return _persistence_get_endPassingCount();
	}
	public int getFailedCount() {
		return _persistence_get_endFailCount();
	}
	
	public void setWarningCount(final int c) {
		_persistence_set_warningCount(c);
	}	
	public void setErrorCount(final int c) {
		_persistence_set_errorCount(c);
	}
	public void setAbortCount(final int c) {
		_persistence_set_endAbortCount(c);
	}
	public void setPassingCount(final int c) {
		_persistence_set_endPassingCount(c);
	}
	public void setFailedCount(final int c) {
		_persistence_set_endFailCount(c);
	}
	
	public boolean isManuallyTerminated() {
		return manuallyTerminated;
	}

	public void setManuallyTerminated(boolean manuallyTerminated) {
		this.manuallyTerminated = manuallyTerminated;
	}

	public boolean isPinned() {
		return _persistence_get_pinned();
	}
	public void setPinned(final boolean pinned) {
		_persistence_set_pinned(pinned);
	}
	public boolean isDeleted() {
		return _persistence_get_deleted();
	}
	public void setDeleted( final boolean deleted) {
		_persistence_set_deleted(deleted);
	}

	public void setDone( final boolean done) {
		_persistence_set_done(done);
	}
	public boolean isDone() {
		return _persistence_get_done();
	}
	public String getSuiteXml() {
		return _persistence_get_suiteXml();
	}
	public void setSuiteXml(String val) {
		this._persistence_set_suiteXml(val);
	}

	public String getAuditXml() {
		return _persistence_get_auditXml();
	}

	public void setAuditXml(String val) {
		this._persistence_set_auditXml(val);
	}

	/**
	 * Record the end time of the run
	 */
	public void addTestCompleted(final Coordinator c) {
		// The coordinator argument is not used. Each call moves the end time to now, so the last
		// completed test sets the final value.
		setEndTime(System.currentTimeMillis());
	}

	/**
	 * Logs a failed staging as a SuiteMessage of type "S" that points back to this run, so the
	 * cascade saves it. It also moves the end time. It shares the monitor with notifyEventFired,
	 * so list appends and counter updates do not interleave.
	 */
	public synchronized void addTestFailedToStage(final String runName) {
		SuiteMessage m = new SuiteMessage(runName, "S", this);
		_persistence_get_stagingErrorList().add(m);
		setEndTime(System.currentTimeMillis());
	}

	/**
	 * Private, so config changes only in the StagedSuite constructor, makeShallowCopy and
	 * prePersist.
	 */
	private void setConfig(final String config) {
		_persistence_set_config(config);
	}

	/**
	 * Renders writeXML into a growable buffer and returns the text.
	 */
	public String toXML(final boolean complete) {
		StreamHelp.BufferWriter b = new StreamHelp.BufferWriter(1024);
		writeXML(b.getPW(), complete);
		return b.close();
	}

	/**
	 * Write ourselves out
	 * @pw writer
	 * @complete if true, then also write xml header
	 */
	public void writeXML(final java.io.PrintWriter pw, final boolean complete) {
		// Element form, one child per field, in the order the DOM constructor reads them. Times
		// are written even when -1. parentUnique and manuallyTerminated are not written here.
		if (complete)
			XMLUtils.streamXMLHeader(pw);
		XMLUtils.streamOpenTag(pw, SUITEHISTORY_TAG);
		XMLUtils.streamTagAndChild(pw, NAME_TAG, _persistence_get_name());
		XMLUtils.streamTagAndChild(pw, PATH_TAG, _persistence_get_path());
		XMLUtils.streamTagAndChild(pw, HOST_TAG, _persistence_get_host());
		XMLUtils.streamTagAndChild(pw, USER_TAG, _persistence_get_user());
		XMLUtils.streamTagAndChild(pw, DOCUNIQUEID_TAG, _persistence_get_uniqueId());
		XMLUtils.streamTagAndChild(pw, STGUNIQUEID_TAG, _persistence_get_stagingUnique());
		XMLUtils.streamTagAndChild(pw, PARALLEL_TAG, String.valueOf(_persistence_get_parallel()));
		
		XMLUtils.streamTagAndChild(pw, CONFIGSPEC_TAG, _persistence_get_config());
		XMLUtils.streamTagAndChild(pw, START_TAG, Long.toString(_persistence_get_startTime()));
		XMLUtils.streamTagAndChild(pw, END_TAG, Long.toString(_persistence_get_endTime()));
		
		XMLUtils.streamTagAndChild(pw, "AbortCount", String.valueOf(_persistence_get_endAbortCount()));
		XMLUtils.streamTagAndChild(pw, "PassCount", String.valueOf(_persistence_get_endPassingCount()));
		XMLUtils.streamTagAndChild(pw, "FailedCount", String.valueOf(_persistence_get_endFailCount()));
		XMLUtils.streamTagAndChild(pw, "WarningCount", String.valueOf(_persistence_get_warningCount()));
		XMLUtils.streamTagAndChild(pw, "ErrorCount", String.valueOf(_persistence_get_errorCount()));
		
		XMLUtils.streamTagAndChild(pw, STARTUP_TAG, _persistence_get_startupTest());
		XMLUtils.streamTagAndChild(pw, TEARDOWN_TAG, _persistence_get_teardownTest());
		XMLUtils.streamTagAndChild(pw, SKIPPED_TAG, _persistence_get_suiteSkippedMsg());
		
		// BadStages is always written, even when empty, so readers can treat it as present.
		XMLUtils.streamOpenTag(pw, BADSTAGES_TAG);
		SuiteMessage.writeAllMessages(pw, _persistence_get_stagingErrorList());
		XMLUtils.streamCloseTag(pw, BADSTAGES_TAG);
		XMLUtils.streamTagAndChild(pw, PIN_TAG, String.valueOf(_persistence_get_pinned()));
		XMLUtils.streamTagAndChild(pw, DONE_TAG, String.valueOf(_persistence_get_done()));
		XMLUtils.streamTagAndChild(pw, DELETED_TAG, String.valueOf(_persistence_get_deleted()));
		// The XML payloads go in CDATA sections so their markup is not parsed as part of this
		// document.
		XMLUtils.streamCDATA(pw, SUITE_XML_TAG, _persistence_get_suiteXml());
		XMLUtils.streamCDATA(pw, AUDIT_XML_TAG, _persistence_get_auditXml());
		XMLUtils.streamCloseTag(pw, SUITEHISTORY_TAG);
	}

	/**
	 * Export suite run
	 */
	public void exportAsXML(final PrintWriter w) {
		exportAsXML(w, true, true);
	}

	/**
	 * Export suite run
	 */
	public void exportAsJson(final JSONObject jo) throws JSONException {
		exportAsJson(jo, false, true);
	}
	

	/**
	 * Attribute form: every scalar field becomes one attribute of a SuiteHistory open tag,
	 * followed by optional CDATA children. Start and end are written only when positive, which
	 * matches the Attributes constructor turning a missing value into -1.
	 */
	public void exportAsXML(final PrintWriter w, Boolean exportSuiteXML, Boolean exportAuditXML) {
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put(STGUNIQUEID_TAG, getStagingUnique());
		attrs.put(PARENT_TAG, _persistence_get_parentUnique());
		attrs.put(NAME_TAG, _persistence_get_name());
		attrs.put(PATH_TAG, _persistence_get_path());
		attrs.put(HOST_TAG, _persistence_get_host());
		attrs.put(USER_TAG, _persistence_get_user());
		attrs.put(DOCUNIQUEID_TAG, _persistence_get_uniqueId());
		attrs.put(PARALLEL_TAG, Boolean.toString(_persistence_get_parallel()));
	    if (_persistence_get_startTime() > 0) attrs.put(START_TAG, Long.toString(_persistence_get_startTime()));
	    if (_persistence_get_endTime() > 0) attrs.put(END_TAG, Long.toString(_persistence_get_endTime()));
	    attrs.put(CONFIGSPEC_TAG, _persistence_get_config());
		attrs.put(STARTUP_TAG, _persistence_get_startupTest());
		attrs.put(TEARDOWN_TAG, _persistence_get_teardownTest());
		attrs.put(SKIPPED_TAG, _persistence_get_suiteSkippedMsg());
		attrs.put("WarningCount", Integer.toString(_persistence_get_warningCount()));
		attrs.put("ErrorCount", Integer.toString(_persistence_get_errorCount()));
		attrs.put("AbortCount", Integer.toString(_persistence_get_endAbortCount()));
		attrs.put("FailedCount", Integer.toString(_persistence_get_endFailCount()));
		attrs.put("PassCount", Integer.toString(_persistence_get_endPassingCount()));
		
		attrs.put(PIN_TAG, Boolean.toString(_persistence_get_pinned()));
		attrs.put(DELETED_TAG, Boolean.toString(_persistence_get_deleted()));
		attrs.put(DONE_TAG, Boolean.toString(_persistence_get_done()));
		attrs.put(MANUALLY_TERMINATED_TAG, Boolean.toString(this.manuallyTerminated));
	    // The tag is left open so callers can stream nested content; exportAsXMLClose must follow,
	    // or the output is not well-formed.
	    XMLUtils.streamOpenTag(w, SUITEHISTORY_TAG, attrs);
	    
	    if (exportSuiteXML) {
	      XMLUtils.streamCDATA(w, SUITE_XML_TAG, _persistence_get_suiteXml());
	    }
	    
	    if (exportAuditXML) {
	      XMLUtils.streamCDATA(w, AUDIT_XML_TAG, _persistence_get_auditXml());
	    }
	}
	
	/**
	 * Fills the caller's JSONObject with the same keys as the XML export. The one-argument form
	 * leaves out suite XML and keeps audit XML.
	 */
	public void exportAsJson(final JSONObject attrs, Boolean exportSuiteXML, Boolean exportAuditXML) throws JSONException {
		attrs.put(STGUNIQUEID_TAG, getStagingUnique());
		attrs.put(PARENT_TAG, _persistence_get_parentUnique());
		attrs.put(NAME_TAG, _persistence_get_name());
		attrs.put(PATH_TAG, _persistence_get_path());
		attrs.put(HOST_TAG, _persistence_get_host());
		// The user key is left out entirely when empty, whereas the XML export always writes it.
		if (!StrUtil.isEmpty(_persistence_get_user())) {
			attrs.put(USER_TAG, _persistence_get_user());
		}
		attrs.put(DOCUNIQUEID_TAG, _persistence_get_uniqueId());
		attrs.put(PARALLEL_TAG, Boolean.toString(_persistence_get_parallel()));
	    if (_persistence_get_startTime() > 0) {
	    	attrs.put(START_TAG, Long.toString(_persistence_get_startTime()));
	    }
	    if (_persistence_get_endTime() > 0) {
	    	attrs.put(END_TAG, Long.toString(_persistence_get_endTime()));
	    }
	    attrs.put(CONFIGSPEC_TAG, _persistence_get_config());
		attrs.put(STARTUP_TAG, _persistence_get_startupTest());
		attrs.put(TEARDOWN_TAG, _persistence_get_teardownTest());
		attrs.put(SKIPPED_TAG, _persistence_get_suiteSkippedMsg());
		attrs.put("WarningCount", Integer.toString(_persistence_get_warningCount()));
		attrs.put("ErrorCount", Integer.toString(_persistence_get_errorCount()));
		attrs.put("AbortCount", Integer.toString(_persistence_get_endAbortCount()));
		attrs.put("FailedCount", Integer.toString(_persistence_get_endFailCount()));
		attrs.put("PassCount", Integer.toString(_persistence_get_endPassingCount()));
		
		attrs.put(PIN_TAG, Boolean.toString(_persistence_get_pinned()));
		attrs.put(DELETED_TAG, Boolean.toString(_persistence_get_deleted()));
		attrs.put(DONE_TAG, Boolean.toString(_persistence_get_done()));
		attrs.put(MANUALLY_TERMINATED_TAG, Boolean.toString(this.manuallyTerminated));
	    
	    if (exportSuiteXML && !StrUtil.isEmpty(_persistence_get_suiteXml())) {
	    	// Nested XML becomes a JSON object through org.json's XML.toJSONObject. Malformed XML
	    	// makes it throw JSONException, which propagates to the caller.
	    	JSONObject suiteJo = XML.toJSONObject(_persistence_get_suiteXml());
	    	attrs.put(SUITE_XML_TAG, suiteJo);
	    }
	    
	    if (exportAuditXML && !StrUtil.isEmpty(_persistence_get_auditXml())) {
	    	JSONObject auditJo = XML.toJSONObject(_persistence_get_auditXml());
	    	attrs.put(AUDIT_XML_TAG,auditJo);
	    }
	    
	}

	/**
	 * Close out the Export
	 */
	public void exportAsXMLClose(final PrintWriter w) {
		// Closes the tag opened by exportAsXML. For each open call it must be called exactly once.
		XMLUtils.streamCloseTag(w, SUITEHISTORY_TAG);
	}

	@Override
	public String toString () {
		// Produces the full element-form XML, so every call reads all attributes and may load
		// unfetched ones.
		return (toXML(false));
	}
	
	/**
	 * Runs before both insert and update and trims the string fields to their column limits. A
	 * change to any column length must be made here as well.
	 */
	@PrePersist
	@PreUpdate
	private void prePersist(){
		this._persistence_set_name(JpaUtil.MakeSafeLength(this._persistence_get_name(),255));
		this._persistence_set_path(JpaUtil.MakeSafeLength(this._persistence_get_path(),2048));
		this._persistence_set_host(JpaUtil.MakeSafeLength(this._persistence_get_host(),255));
		this._persistence_set_user(JpaUtil.MakeSafeLength(this._persistence_get_user(),255));
		this._persistence_set_uniqueId(JpaUtil.MakeSafeLength(this._persistence_get_uniqueId(),255));
		this._persistence_set_config(JpaUtil.MakeSafeLength(this._persistence_get_config(),255));
		this._persistence_set_startupTest(JpaUtil.MakeSafeLength(this._persistence_get_startupTest(),255));
		this._persistence_set_teardownTest(JpaUtil.MakeSafeLength(this._persistence_get_teardownTest(),255));
		this._persistence_set_suiteSkippedMsg(JpaUtil.MakeSafeLength(this._persistence_get_suiteSkippedMsg(),2048));
	}
	/**
	 * Clears listener, fetch group, session and primary key on a copy so it starts out unattached
	 * to any session and is not tracked.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}
	/**
	 * Object.clone gives a field-by-field copy. Cloneable is implemented, so the catch exists only
	 * to satisfy the checked exception; sneakyThrow rethrows anything as is.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	/**
	 * Not serialized; EclipseLink keeps its identity-map entry for this object here.
	 */
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
	/**
	 * Primary key cached on the object for EclipseLink. It is separate from the stagingUnique
	 * field, and post-clone clears it.
	 */
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}
	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}
	/**
	 * Returns a blank instance from the protected constructor; the original argument is not used.
	 */
	public Object _persistence_new(PersistenceObject original) {
		return new SuiteExecHistory();
	}
	/**
	 * Reads a field directly by attribute name, without fetch checks or change events. Unknown
	 * names return null.
	 */
	public Object _persistence_get(String attributeName) {
		if (attributeName == "pinned") {
			return this.pinned;
		}
		if (attributeName == "endTimeTS") {
			return this.endTimeTS;
		}
		if (attributeName == "endFailCount") {
			return this.endFailCount;
		}
		if (attributeName == "suiteSkippedMsg") {
			return this.suiteSkippedMsg;
		}
		if (attributeName == "endAbortCount") {
			return this.endAbortCount;
		}
		if (attributeName == "path") {
			return this.path;
		}
		if (attributeName == "auditXml") {
			return this.auditXml;
		}
		if (attributeName == "startTimeTS") {
			return this.startTimeTS;
		}
		if (attributeName == "parallel") {
			return this.parallel;
		}
		if (attributeName == "host") {
			return this.host;
		}
		if (attributeName == "startTime") {
			return this.startTime;
		}
		if (attributeName == "warningCount") {
			return this.warningCount;
		}
		if (attributeName == "errorCount") {
			return this.errorCount;
		}
		if (attributeName == "teardownTest") {
			return this.teardownTest;
		}
		if (attributeName == "suiteXml") {
			return this.suiteXml;
		}
		if (attributeName == "stagingUnique") {
			return this.stagingUnique;
		}
		if (attributeName == "parentUnique") {
			return this.parentUnique;
		}
		if (attributeName == "startupTest") {
			return this.startupTest;
		}
		if (attributeName == "done") {
			return this.done;
		}
		if (attributeName == "deleted") {
			return this.deleted;
		}
		if (attributeName == "name") {
			return this.name;
		}
		if (attributeName == "endPassingCount") {
			return this.endPassingCount;
		}
		if (attributeName == "endTime") {
			return this.endTime;
		}
		if (attributeName == "user") {
			return this.user;
		}
		if (attributeName == "config") {
			return this.config;
		}
		if (attributeName == "uniqueId") {
			return this.uniqueId;
		}
		if (attributeName == "stagingErrorList") {
			return this.stagingErrorList;
		}
		return null;
	}
	/**
	 * Writes a field directly by name, without change events. Unknown names are ignored.
	 */
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "pinned") {
			// Unboxing casts: a null value for a primitive field throws NullPointerException, and
			// a value of the wrong type throws ClassCastException.
			this.pinned = ((Boolean) value);
			return;
		}
		if (attributeName == "endTimeTS") {
			this.endTimeTS = ((Date) value);
			return;
		}
		if (attributeName == "endFailCount") {
			this.endFailCount = ((Integer) value);
			return;
		}
		if (attributeName == "suiteSkippedMsg") {
			this.suiteSkippedMsg = ((String) value);
			return;
		}
		if (attributeName == "endAbortCount") {
			this.endAbortCount = ((Integer) value);
			return;
		}
		if (attributeName == "path") {
			this.path = ((String) value);
			return;
		}
		if (attributeName == "auditXml") {
			this.auditXml = ((String) value);
			return;
		}
		if (attributeName == "startTimeTS") {
			this.startTimeTS = ((Date) value);
			return;
		}
		if (attributeName == "parallel") {
			this.parallel = ((Boolean) value);
			return;
		}
		if (attributeName == "host") {
			this.host = ((String) value);
			return;
		}
		if (attributeName == "startTime") {
			this.startTime = ((Long) value);
			return;
		}
		if (attributeName == "warningCount") {
			this.warningCount = ((Integer) value);
			return;
		}
		if (attributeName == "errorCount") {
			this.errorCount = ((Integer) value);
			return;
		}
		if (attributeName == "teardownTest") {
			this.teardownTest = ((String) value);
			return;
		}
		if (attributeName == "suiteXml") {
			this.suiteXml = ((String) value);
			return;
		}
		if (attributeName == "stagingUnique") {
			this.stagingUnique = ((String) value);
			return;
		}
		if (attributeName == "parentUnique") {
			this.parentUnique = ((String) value);
			return;
		}
		if (attributeName == "startupTest") {
			this.startupTest = ((String) value);
			return;
		}
		if (attributeName == "done") {
			this.done = ((Boolean) value);
			return;
		}
		if (attributeName == "deleted") {
			this.deleted = ((Boolean) value);
			return;
		}
		if (attributeName == "name") {
			this.name = ((String) value);
			return;
		}
		if (attributeName == "endPassingCount") {
			this.endPassingCount = ((Integer) value);
			return;
		}
		if (attributeName == "endTime") {
			this.endTime = ((Long) value);
			return;
		}
		if (attributeName == "user") {
			this.user = ((String) value);
			return;
		}
		if (attributeName == "config") {
			this.config = ((String) value);
			return;
		}
		if (attributeName == "uniqueId") {
			this.uniqueId = ((String) value);
			return;
		}
		if (attributeName == "stagingErrorList") {
			this.stagingErrorList = ((List) value);
			return;
		}
	}
	/**
	 * Each get accessor first makes sure the attribute is loaded when a fetch group is active,
	 * then returns the field.
	 */
	public boolean _persistence_get_pinned() {
		this._persistence_checkFetched("pinned");
		return pinned;
	}
	/**
	 * Each set accessor loads the attribute if needed, reports the change, then assigns. The
	 * freshly boxed old and new objects are never the same reference, so primitive setters notify
	 * even when the value does not change.
	 */
	public void _persistence_set_pinned(boolean pinned) {
		this._persistence_checkFetchedForSet("pinned");
		this._persistence_propertyChange("pinned", new Boolean(this.pinned), new Boolean(pinned));
		this.pinned = pinned;
	}
	public Date _persistence_get_endTimeTS() {
		this._persistence_checkFetched("endTimeTS");
		return endTimeTS;
	}
	public void _persistence_set_endTimeTS(Date endTimeTS) {
		this._persistence_checkFetchedForSet("endTimeTS");
		this._persistence_propertyChange("endTimeTS", this.endTimeTS, endTimeTS);
		this.endTimeTS = endTimeTS;
	}
	public int _persistence_get_endFailCount() {
		this._persistence_checkFetched("endFailCount");
		return endFailCount;
	}
	public void _persistence_set_endFailCount(int endFailCount) {
		this._persistence_checkFetchedForSet("endFailCount");
		this._persistence_propertyChange("endFailCount", new Integer(this.endFailCount), new Integer(endFailCount));
		this.endFailCount = endFailCount;
	}
	public String _persistence_get_suiteSkippedMsg() {
		this._persistence_checkFetched("suiteSkippedMsg");
		return suiteSkippedMsg;
	}
	public void _persistence_set_suiteSkippedMsg(String suiteSkippedMsg) {
		this._persistence_checkFetchedForSet("suiteSkippedMsg");
		this._persistence_propertyChange("suiteSkippedMsg", this.suiteSkippedMsg, suiteSkippedMsg);
		this.suiteSkippedMsg = suiteSkippedMsg;
	}
	public int _persistence_get_endAbortCount() {
		this._persistence_checkFetched("endAbortCount");
		return endAbortCount;
	}
	public void _persistence_set_endAbortCount(int endAbortCount) {
		this._persistence_checkFetchedForSet("endAbortCount");
		this._persistence_propertyChange("endAbortCount", new Integer(this.endAbortCount), new Integer(endAbortCount));
		this.endAbortCount = endAbortCount;
	}
	public String _persistence_get_path() {
		this._persistence_checkFetched("path");
		return path;
	}
	public void _persistence_set_path(String path) {
		this._persistence_checkFetchedForSet("path");
		this._persistence_propertyChange("path", this.path, path);
		this.path = path;
	}
	public String _persistence_get_auditXml() {
		this._persistence_checkFetched("auditXml");
		return auditXml;
	}
	public void _persistence_set_auditXml(String auditXml) {
		this._persistence_checkFetchedForSet("auditXml");
		this._persistence_propertyChange("auditXml", this.auditXml, auditXml);
		this.auditXml = auditXml;
	}
	public Date _persistence_get_startTimeTS() {
		this._persistence_checkFetched("startTimeTS");
		return startTimeTS;
	}
	public void _persistence_set_startTimeTS(Date startTimeTS) {
		this._persistence_checkFetchedForSet("startTimeTS");
		this._persistence_propertyChange("startTimeTS", this.startTimeTS, startTimeTS);
		this.startTimeTS = startTimeTS;
	}
	public boolean _persistence_get_parallel() {
		this._persistence_checkFetched("parallel");
		return parallel;
	}
	public void _persistence_set_parallel(boolean parallel) {
		this._persistence_checkFetchedForSet("parallel");
		this._persistence_propertyChange("parallel", new Boolean(this.parallel), new Boolean(parallel));
		this.parallel = parallel;
	}
	public String _persistence_get_host() {
		this._persistence_checkFetched("host");
		return host;
	}
	public void _persistence_set_host(String host) {
		this._persistence_checkFetchedForSet("host");
		this._persistence_propertyChange("host", this.host, host);
		this.host = host;
	}
	public long _persistence_get_startTime() {
		this._persistence_checkFetched("startTime");
		return startTime;
	}
	public void _persistence_set_startTime(long startTime) {
		this._persistence_checkFetchedForSet("startTime");
		this._persistence_propertyChange("startTime", new Long(this.startTime), new Long(startTime));
		this.startTime = startTime;
	}
	public int _persistence_get_warningCount() {
		this._persistence_checkFetched("warningCount");
		return warningCount;
	}
	public void _persistence_set_warningCount(int warningCount) {
		this._persistence_checkFetchedForSet("warningCount");
		this._persistence_propertyChange("warningCount", new Integer(this.warningCount), new Integer(warningCount));
		this.warningCount = warningCount;
	}
	public int _persistence_get_errorCount() {
		this._persistence_checkFetched("errorCount");
		return errorCount;
	}
	public void _persistence_set_errorCount(int errorCount) {
		this._persistence_checkFetchedForSet("errorCount");
		this._persistence_propertyChange("errorCount", new Integer(this.errorCount), new Integer(errorCount));
		this.errorCount = errorCount;
	}
	public String _persistence_get_teardownTest() {
		this._persistence_checkFetched("teardownTest");
		return teardownTest;
	}
	public void _persistence_set_teardownTest(String teardownTest) {
		this._persistence_checkFetchedForSet("teardownTest");
		this._persistence_propertyChange("teardownTest", this.teardownTest, teardownTest);
		this.teardownTest = teardownTest;
	}
	public String _persistence_get_suiteXml() {
		this._persistence_checkFetched("suiteXml");
		return suiteXml;
	}
	public void _persistence_set_suiteXml(String suiteXml) {
		this._persistence_checkFetchedForSet("suiteXml");
		this._persistence_propertyChange("suiteXml", this.suiteXml, suiteXml);
		this.suiteXml = suiteXml;
	}
	public String _persistence_get_stagingUnique() {
		this._persistence_checkFetched("stagingUnique");
		return stagingUnique;
	}
	public void _persistence_set_stagingUnique(String stagingUnique) {
		this._persistence_checkFetchedForSet("stagingUnique");
		this._persistence_propertyChange("stagingUnique", this.stagingUnique, stagingUnique);
		this.stagingUnique = stagingUnique;
	}
	public String _persistence_get_parentUnique() {
		this._persistence_checkFetched("parentUnique");
		return parentUnique;
	}
	public void _persistence_set_parentUnique(String parentUnique) {
		this._persistence_checkFetchedForSet("parentUnique");
		this._persistence_propertyChange("parentUnique", this.parentUnique, parentUnique);
		this.parentUnique = parentUnique;
	}
	public String _persistence_get_startupTest() {
		this._persistence_checkFetched("startupTest");
		return startupTest;
	}
	public void _persistence_set_startupTest(String startupTest) {
		this._persistence_checkFetchedForSet("startupTest");
		this._persistence_propertyChange("startupTest", this.startupTest, startupTest);
		this.startupTest = startupTest;
	}
	public boolean _persistence_get_done() {
		this._persistence_checkFetched("done");
		return done;
	}
	public void _persistence_set_done(boolean done) {
		this._persistence_checkFetchedForSet("done");
		this._persistence_propertyChange("done", new Boolean(this.done), new Boolean(done));
		this.done = done;
	}
	public boolean _persistence_get_deleted() {
		this._persistence_checkFetched("deleted");
		return deleted;
	}
	public void _persistence_set_deleted(boolean deleted) {
		this._persistence_checkFetchedForSet("deleted");
		this._persistence_propertyChange("deleted", new Boolean(this.deleted), new Boolean(deleted));
		this.deleted = deleted;
	}
	public String _persistence_get_name() {
		this._persistence_checkFetched("name");
		return name;
	}
	public void _persistence_set_name(String name) {
		this._persistence_checkFetchedForSet("name");
		this._persistence_propertyChange("name", this.name, name);
		this.name = name;
	}
	public int _persistence_get_endPassingCount() {
		this._persistence_checkFetched("endPassingCount");
		return endPassingCount;
	}
	public void _persistence_set_endPassingCount(int endPassingCount) {
		this._persistence_checkFetchedForSet("endPassingCount");
		this._persistence_propertyChange("endPassingCount", new Integer(this.endPassingCount), new Integer(endPassingCount));
		this.endPassingCount = endPassingCount;
	}
	public long _persistence_get_endTime() {
		this._persistence_checkFetched("endTime");
		return endTime;
	}
	public void _persistence_set_endTime(long endTime) {
		this._persistence_checkFetchedForSet("endTime");
		this._persistence_propertyChange("endTime", new Long(this.endTime), new Long(endTime));
		this.endTime = endTime;
	}
	public String _persistence_get_user() {
		this._persistence_checkFetched("user");
		return user;
	}
	public void _persistence_set_user(String user) {
		this._persistence_checkFetchedForSet("user");
		this._persistence_propertyChange("user", this.user, user);
		this.user = user;
	}
	public String _persistence_get_config() {
		this._persistence_checkFetched("config");
		return config;
	}
	public void _persistence_set_config(String config) {
		this._persistence_checkFetchedForSet("config");
		this._persistence_propertyChange("config", this.config, config);
		this.config = config;
	}
	public String _persistence_get_uniqueId() {
		this._persistence_checkFetched("uniqueId");
		return uniqueId;
	}
	public void _persistence_set_uniqueId(String uniqueId) {
		this._persistence_checkFetchedForSet("uniqueId");
		this._persistence_propertyChange("uniqueId", this.uniqueId, uniqueId);
		this.uniqueId = uniqueId;
	}
	/**
	 * Raw List type; the typed public getter narrows it to SuiteMessage.
	 */
	public List _persistence_get_stagingErrorList() {
		this._persistence_checkFetched("stagingErrorList");
		return stagingErrorList;
	}
	public void _persistence_set_stagingErrorList(List stagingErrorList) {
		this._persistence_checkFetchedForSet("stagingErrorList");
		this._persistence_propertyChange("stagingErrorList", this.stagingErrorList, stagingErrorList);
		this.stagingErrorList = stagingErrorList;
	}

	/**
	 * Not serialized; EclipseLink attaches it to record attribute changes. While it is null, the
	 * setters report nothing.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}
	/**
	 * Compares by reference, so a String setter fires unless the very same object is passed again.
	 */
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		if (this._persistence_listener != null) {
			if (oldValue != newValue) {
				this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
			}
		}
	}
	/**
	 * Session that loaded this object; not serialized, and cleared on clone.
	 */
	protected transient Session _persistence_session;
	public Session _persistence_getSession() {
		return this._persistence_session;
	}
	public void _persistence_setSession(Session session) {
		this._persistence_session = session;
	}
	/**
	 * When null, every attribute counts as fetched. When set, only the attributes it names are
	 * loaded until one is touched.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	public FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		 this._persistence_fetchGroup = fetchGroup;
	}
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	public boolean _persistence_shouldRefreshFetchGroup() {
		 return this._persistence_shouldRefreshFetchGroup;
	}
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}
	/**
	 * Does nothing; reset requests leave the fetch group as it is.
	 */
	public void _persistence_resetFetchGroup() {
	}
	public boolean _persistence_isAttributeFetched(String attribute) {
		return ((this._persistence_fetchGroup == null) || this._persistence_fetchGroup.containsAttributeInternal(attribute));
	}
	/**
	 * Delegates to EntityManagerImpl to load a missing attribute before it is read.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, attribute);
		}
	}
	/**
	 * Same check as for reads, using the variant that handles loading an attribute before it is
	 * overwritten.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, attribute);
		}
	}
	/**
	 * Not serialized; see _persistence_getId.
	 */
	protected transient Object _persistence_primaryKey;

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown
		// without being declared. The RuntimeException return type exists only so callers can
		// write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
