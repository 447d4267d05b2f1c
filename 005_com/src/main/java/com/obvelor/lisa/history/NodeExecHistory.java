/*
 * Records one run of a test step as a JPA entity mapped to HST_STEP_RUN, and collects the step's
 * used and set properties, kept events, warnings, errors and HTTP statistics while the step
 * executes. A runner builds it from a TestExec or TestExecInfo plus a TestNode, feeds it through
 * notifyPropUsed, notifyPropSet and notifyEventFired, then calls notifyStepDone, which either
 * returns a JSON string or pushes a HistoryEvent that carries this object. Other constructors
 * rebuild it from SAX attributes, a DOM element or a JDBC row, and writeXML/readXML and
 * exportAsXML/exportAsJson turn it back into text. Field reads and writes go through the
 * _persistence_get_/_persistence_set_ accessors, which load unfetched attributes and report each
 * change to the EclipseLink listener. The property queues and the event list also serve as the
 * locks for code that adds to them or copies them.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.ImageConverter;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.Base64;
import com.obvelor.util.CircularFifoQueue;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.properties.PropertyUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.annotations.PrivateOwned;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Implements the EclipseLink tracking interfaces directly, so the persistence provider reads and
 * writes fields, fetch groups, session, cache key and change listener through the methods near the
 * end of the class instead of by reflection.
 */
@Entity
@Table(name = "HST_STEP_RUN")
public class NodeExecHistory implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {
  private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
  /**
   * Element and attribute names for the XML and JSON forms. The methods below use string literals
   * equal to these values, so editing a constant here alone does not change what is written or
   * read.
   */
  public static final String NODEHISTORY_TAG = "StepExecHistory";
  public static final String CYCLEUNIQUE_TAG = "CycleUniqueId";
  public static final String STEPNAME_TAG = "StepName";
  public static final String STEPUID_TAG = "StepGUID";
  public static final String PARENT_SUB_TAG = "ParentSubProc";
  public static final String TIME_TAG = "Time";
  public static final String TIME_TS_TAG = "Timestamp";
  public static final String ENDED_TAG = "EndedState";
  public static final String PROPSSET_TAG = "PropsSet";
  public static final String PROPSUSED_TAG = "PropsUsed";
  public static final String EVENTS_TAG = "Events";
  public static final String WARNINGS_TAG = "Warnings";
  public static final String ERRORS_TAG = "Errors";
  public static final String TYPENAME_TAG = "TypeName";
  public static final String TARGET_TAG = "Target";
  public static final String ASSERT_FIRED_TAG = "AssertFired";
  public static final String RESPONSETIME_TAG = "RespTime";
  public static final String BANDWIDTH_TAG = "Bandwidth";
  public static final String REQUEST_TAG = "Request";
  public static final String RESPONSE_TAG = "Response";
  public static final String TEST_RUN_TAG = "TestRunId";
  public static final String QUIET_TAG = "Quiet";
  public static final String IGNORE_TAG = "Ignore";
  public static final String STEPRUNID_TAG = "StepRunId";
  public static final String BASE64_TAG = "IsBase64Encoded";
  public static final String REQ_BASE64_TAG = "IsRequestBase64Encoded";
  /**
   * System property read once, at class load, to size the propsUsed queue of every instance
   * created afterwards.
   */
  public static final String LISA_REPORTING_STEP_MAX_PROPSUSED_BUFFERSIZE = "lisa.reporting.step.max.propsused.buffersize";
  /**
   * A configured size below the minimum is replaced by 100 in getMaxBufferSize, not by this
   * default.
   */
  public static final int DEFAULT_MAX_PROPSUSED_BUFFER_SIZE = 100;
  public static final int MIN_PROPSUSED_BUFFER_SIZE = 10;
  public static final String LISA_REPORTING_STEP_MAX_PROPSSET_BUFFERSIZE = "lisa.reporting.step.max.propsset.buffersize";
  public static final int DEFAULT_MAX_PROPSSET_BUFFER_SIZE = 100;
  public static final int MIN_PROPSSET_BUFFER_SIZE = 10;
  // Must be initialized before the buffer sizes below, whose computation may log errors
  private static final Log logger = LogFactory.getLog("com.obvelor.lisa.history.NodeExecHistory");
  /**
   * Static and computed during class initialisation, after logger, so a bad value can be logged;
   * for example -Dlisa.reporting.step.max.propsused.buffersize=5 is under the minimum of 10 and
   * becomes 100.
   */
  private static int maxPropsUsedBufferSize = getMaxBufferSize("lisa.reporting.step.max.propsused.buffersize", DEFAULT_MAX_PROPSUSED_BUFFER_SIZE, MIN_PROPSUSED_BUFFER_SIZE);
  private static int maxPropsSetBufferSize = getMaxBufferSize("lisa.reporting.step.max.propsset.buffersize", DEFAULT_MAX_PROPSSET_BUFFER_SIZE, MIN_PROPSSET_BUFFER_SIZE);
  /**
   * Lower-cased once at class load, with "jpg" when the property is absent; prePersist converts
   * PNG screenshots to JPEG only when this value is exactly "jpg".
   */
  private static final String SCREENSHOT_IMAGE_FORMAT_IN_DATABASE = StrUtil.safeString(System.getProperty("lisa.report.screenshot.image.format"), "jpg").toLowerCase();
  /**
   * Keys come from the HST_SEQUENCE row named HST_NODE_SEQ; an allocation size of 200 lets the
   * provider hand out 200 ids per update of that row.
   */
  @Id
  @GeneratedValue(generator = "NodeSeq")
  @TableGenerator(name = "NodeSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_NODE_SEQ", allocationSize = 200)
  @Column(name = "STEP_RUN_ID")
  private Long id;
  @Column(
      name = "STEP_NAME",
      nullable = false
  )
  private String stepName;
  @Column(
      name = "STEP_UID",
      nullable = false
  )
  private String stepUid;
  @Column(
      name = "PAR_SUB_NAME",
      nullable = true
  )
  private String parentSubprocess;
  /**
   * Holds -1 until a positive time arrives, because setStartTime ignores values that are zero or
   * negative; startTimeTS is always set together with it.
   */
  @Column(
      name = "START_TIME",
      nullable = true
  )
  private long startTime;
  @Temporal(TemporalType.TIMESTAMP)
  @Column(
      name = "START_TIME_TS",
      nullable = true
  )
  private Date startTimeTS;
  /**
   * Limited to 50 characters; prePersist also copies it into testRunId when that is empty.
   */
  @Column(
      name = "CYCLE_RUN_ID",
      nullable = false,
      length = 50
  )
  private String cycleUniqueId;
  /**
   * End states 1 and 2 make isFailed true, and shouldIgnore requires 0; the value is first
   * computed in the private constructor and may be recomputed by notifyStepDone.
   */
  @Column(
      name = "END_STATE",
      nullable = false
  )
  private int endState;
  @Column(
      name = "TYPE_NAME",
      nullable = false
  )
  private String typeName;
  @Column(
      name = "TARGET",
      length = 255
  )
  private String target;
  /**
   * readXML stores -1 when RespTime is missing or not a number, while event handling stores 0 for
   * an unparseable value.
   */
  @Column(name = "EXEC_MILLIS")
  private int responseTimeMillis;
  @Column(name = "BANDWIDTH")
  private int bandwidthConsumed;
  /**
   * Lazily fetched, so the first read through _persistence_get_request may trigger a load when a
   * fetch group excludes it.
   */
  @Lob
  @Basic(fetch = FetchType.LAZY)
  @Column(name = "REQUEST",
      length = Integer.MAX_VALUE
  )
  private String request;
  @Lob
  @Basic(fetch = FetchType.LAZY)
  @Column(name = "RESPONSE",
      length = Integer.MAX_VALUE
  )
  private String response;
  /**
   * Set only with the screenshot bytes in setScreenshot and cleared with them in clearReqResp.
   */
  @Column(
      name = "SCREENSHOT_FORMAT",
      nullable = true
  )
  private String screenshotFormat;
  @Lob
  @Basic(fetch = FetchType.LAZY)
  @Column(name = "SCREENSHOT",
      length = Integer.MAX_VALUE
  )
  private byte[] screenshot;
  /**
   * Column is 2048 characters, and prePersist truncates to that length before each insert or
   * update.
   */
  @Column(
      name = "ASSERT",
      length = 2048
  )
  private String assertFired;
  /**
   * Counter kept next to the warnings list: setWarnings, the warning event and readXML keep it
   * equal to the list size, while the SAX constructor fills only the counter from the Warnings
   * attribute.
   */
  @Column(name = "WARN_MSG_CNT")
  private int warningCount;
  @Column(name = "ERROR_MSG_CNT")
  private int errorCount;
  @Column(
      name = "TEST_RUN_ID",
      nullable = false,
      length = 50
  )
  private String testRunId;
  /**
   * Private ownership with cascade ALL means events removed from this list are deleted from the
   * database, not only unlinked.
   */
  @PrivateOwned
  @OneToMany(
      cascade = {CascadeType.ALL},
      mappedBy = "stepHistory"
  )
  private List<EventInfo> events;
  /**
   * Created as a CircularFifoQueue with the configured maximum size; notifyPropUsed and
   * copyUnderLock synchronise on this object.
   */
  @PrivateOwned
  @OneToMany(
      cascade = {CascadeType.ALL},
      mappedBy = "step"
  )
  private Collection<UsePropertyInfo> propsUsed;
  @PrivateOwned
  @OneToMany(
      cascade = {CascadeType.ALL},
      mappedBy = "step"
  )
  private Collection<SetPropertyInfo> propsSet;
  @PrivateOwned
  @OneToMany(
      cascade = {CascadeType.ALL},
      mappedBy = "step"
  )
  private List<StepMessage> warnings;
  @PrivateOwned
  @OneToMany(
      cascade = {CascadeType.ALL},
      mappedBy = "step"
  )
  private List<StepMessage> errors;
  @PrivateOwned
  @OneToMany(
      cascade = {CascadeType.ALL},
      mappedBy = "step"
  )
  private List<CommTransStats> httpPerfs;
  /**
   * Set only by the private constructor; processProp skips launch-state keys through it, and when
   * it is null that check is left out.
   */
  private transient TestCase tc;
  private static final long serialVersionUID = 8317132970640296116L;
  /**
   * Neither persisted nor serialised to XML; it comes from the node or setQuiet and only affects
   * shouldIgnore.
   */
  @Transient
  private boolean quiet;
  /**
   * Passed with the step name to CycleExecHistory.evaluateStepEndState in the private constructor.
   */
  private transient boolean endStep;
  /**
   * Last entry added to propsUsed, compared with each new one so a repeat of the same name and
   * value in a row is not stored twice.
   */
  private transient UsePropertyInfo lastPropUsed;
  private transient boolean aggregateEndingStep;
  /**
   * Provider-owned tracking state: primary key, change listener, fetch group (null means every
   * attribute is loaded), refresh flag and session.
   */
  protected transient Object _persistence_primaryKey;
  protected transient PropertyChangeListener _persistence_listener;
  @Transient
  @XmlTransient
  protected FetchGroup _persistence_fetchGroup;
  protected transient boolean _persistence_shouldRefreshFetchGroup;
  protected transient Session _persistence_session;

  /**
   * Needed by JPA and used by _persistence_new. Every constructor repeats this same
   * initialisation, so collections start empty but non-null and startTime starts at -1.
   */
  protected NodeExecHistory() {
    this.events = new ArrayList();
    this.propsUsed = new CircularFifoQueue(maxPropsUsedBufferSize);
    this.propsSet = new CircularFifoQueue(maxPropsSetBufferSize);
    this.warnings = new ArrayList();
    this.errors = new ArrayList();
    this.httpPerfs = new ArrayList();
    this.endStep = false;
    this.lastPropUsed = null;
    this.aggregateEndingStep = false;
    this.startTime = -1L;
  }

  /**
   * Builds a summary record from SAX attributes. Bandwidth, EndedState, RespTime, Warnings and
   * Errors must be present and numeric or Integer.parseInt throws NumberFormatException; an empty
   * or missing Time leaves startTime at -1. Only the counts are read, so the message lists stay
   * empty.
   */
  public NodeExecHistory(Attributes attr) {
    this.events = new ArrayList();
    this.propsUsed = new CircularFifoQueue(maxPropsUsedBufferSize);
    this.propsSet = new CircularFifoQueue(maxPropsSetBufferSize);
    this.warnings = new ArrayList();
    this.errors = new ArrayList();
    this.httpPerfs = new ArrayList();
    this.endStep = false;
    this.lastPropUsed = null;
    this.aggregateEndingStep = false;
    this.startTime = -1L;
    this.bandwidthConsumed = Integer.parseInt(attr.getValue("Bandwidth"));
    this.endState = Integer.parseInt(attr.getValue("EndedState"));
    this.responseTimeMillis = Integer.parseInt(attr.getValue("RespTime"));
    String v = attr.getValue("Time");
    this.setStartTime(v != null && v.length() != 0 ? Long.parseLong(v) : -1L);
    this.stepName = attr.getValue("StepName");
    this.stepUid = attr.getValue("StepGUID");
    this.target = attr.getValue("Target");
    this.typeName = attr.getValue("TypeName");
    this.warningCount = Integer.parseInt(attr.getValue("Warnings"));
    this.errorCount = Integer.parseInt(attr.getValue("Errors"));
    this.testRunId = attr.getValue("TestRunId");
  }

  /**
   * The staging unique id of the execution becomes the test run id, and the cycle id comes from
   * the execution's unique id.
   */
  public NodeExecHistory(TestExec ts, TestNode node) throws Exception {
    this(node.getName(), node.getUid(), node.getTypeName(), ts.getUniqueId(), ts.getTestCase(), node.isEndNode(), ts.getStagingUniqueId(), node);
  }

  public NodeExecHistory(TestExec.TestExecInfo ts, TestNode node) throws Exception {
    this(node.getName(), node.getUid(), node.getTypeName(), ts.getUniqueId(), ts.getTestCase(), node.isEndNode(), ts.getStagingUniqueId(), node);
  }

  /**
   * endStep is assigned before endState is computed because evaluateStepEndState reads it through
   * isEndStep; reversing those lines would always pass false. node must be non-null for the quiet
   * flag.
   */
  private NodeExecHistory(String stepName, String stepUid, String typeName, String cycleUniqueId, TestCase tc, boolean endStep, String testRunId, TestNode node) {
    this.events = new ArrayList();
    this.propsUsed = new CircularFifoQueue(maxPropsUsedBufferSize);
    this.propsSet = new CircularFifoQueue(maxPropsSetBufferSize);
    this.warnings = new ArrayList();
    this.errors = new ArrayList();
    this.httpPerfs = new ArrayList();
    this.endStep = false;
    this.lastPropUsed = null;
    this.aggregateEndingStep = false;
    this.startTime = -1L;
    this.stepName = stepName;
    this.stepUid = stepUid;
    this.typeName = typeName;
    this.cycleUniqueId = cycleUniqueId;
    this.tc = tc;
    this.endStep = endStep;
    this.testRunId = testRunId;
    this.endState = CycleExecHistory.evaluateStepEndState(stepName, this.isEndStep());
    this.quiet = node.isQuiet();
  }

  /**
   * Reads every part of the element, like the four-flag constructor with all flags true.
   */
  public NodeExecHistory(Element e) {
    this.events = new ArrayList();
    this.propsUsed = new CircularFifoQueue(maxPropsUsedBufferSize);
    this.propsSet = new CircularFifoQueue(maxPropsSetBufferSize);
    this.warnings = new ArrayList();
    this.errors = new ArrayList();
    this.httpPerfs = new ArrayList();
    this.endStep = false;
    this.lastPropUsed = null;
    this.aggregateEndingStep = false;
    this.startTime = -1L;
    this.readXML(e);
  }

  /**
   * The flags let a caller skip properties, drop some event ids through pruneEventList, or replace
   * request and response with empty strings to save memory.
   */
  public NodeExecHistory(Element e, boolean readProps, boolean readAllEvents, boolean readReqResp) {
    this.events = new ArrayList();
    this.propsUsed = new CircularFifoQueue(maxPropsUsedBufferSize);
    this.propsSet = new CircularFifoQueue(maxPropsSetBufferSize);
    this.warnings = new ArrayList();
    this.errors = new ArrayList();
    this.httpPerfs = new ArrayList();
    this.endStep = false;
    this.lastPropUsed = null;
    this.aggregateEndingStep = false;
    this.startTime = -1L;
    this.readXML(e, readProps, readAllEvents, readReqResp);
  }

  /**
   * Reads the columns by the names used in the mappings. START_TIME passes through setStartTime,
   * so START_TIME_TS is rebuilt from it and a stored 0 leaves startTime at -1.
   */
  public NodeExecHistory(ResultSet rs) throws SQLException {
    this.events = new ArrayList();
    this.propsUsed = new CircularFifoQueue(maxPropsUsedBufferSize);
    this.propsSet = new CircularFifoQueue(maxPropsSetBufferSize);
    this.warnings = new ArrayList();
    this.errors = new ArrayList();
    this.httpPerfs = new ArrayList();
    this.endStep = false;
    this.lastPropUsed = null;
    this.aggregateEndingStep = false;
    this.startTime = -1L;
    this.id = rs.getLong("STEP_RUN_ID");
    this.stepName = rs.getString("STEP_NAME");
    this.stepUid = rs.getString("STEP_UID");
    this.parentSubprocess = rs.getString("PAR_SUB_NAME");
    this.setStartTime(rs.getLong("START_TIME"));
    this.endState = rs.getInt("END_STATE");
    this.typeName = rs.getString("TYPE_NAME");
    this.target = rs.getString("TARGET");
    this.responseTimeMillis = rs.getInt("EXEC_MILLIS");
    this.bandwidthConsumed = rs.getInt("BANDWIDTH");
    this.warningCount = rs.getInt("WARN_MSG_CNT");
    this.errorCount = rs.getInt("ERROR_MSG_CNT");
    this.request = rs.getString("REQUEST");
    this.response = rs.getString("RESPONSE");
    this.assertFired = rs.getString("ASSERT");
  }

  /**
   * Package-private so code in this package can set the key while the change listener still sees
   * the update.
   */
  void setId(Long newId) {
    this._persistence_set_id(newId);
  }

  public boolean isEndStep() {
    return this.endStep;
  }

  public void setStepName(String stepName) {
    this._persistence_set_stepName(stepName);
  }

  public String getStepName() {
    return this._persistence_get_stepName();
  }

  public String getStepUid() {
    return this._persistence_get_stepUid();
  }

  public void setStepUid(String stepUid) {
    this._persistence_set_stepUid(stepUid);
  }

  public void setEndState(int endState) {
    this._persistence_set_endState(endState);
  }

  public int getEndState() {
    return this._persistence_get_endState();
  }

  public String getParentSubprocess() {
    return this._persistence_get_parentSubprocess();
  }

  /**
   * Prepends instead of replacing: with "Inner" already stored, calling with "Outer" stores "Outer
   * / Inner", so calls made from the innermost subprocess outwards build the path outermost first.
   */
  public void setParentSubprocess(String parentSubprocess) {
    if (!StrUtil.isEmpty(this._persistence_get_parentSubprocess())) {
      this._persistence_set_parentSubprocess(parentSubprocess + " / " + StrUtil.safeString(this._persistence_get_parentSubprocess()));
    } else {
      this._persistence_set_parentSubprocess(parentSubprocess);
    }

  }

  public long getStartTime() {
    return this._persistence_get_startTime();
  }

  public Date getStartTimeTS() {
    return this._persistence_get_startTimeTS();
  }

  /**
   * Values of zero or less are ignored, so an unset time never overwrites a real one and
   * startTimeTS never holds the epoch.
   */
  public void setStartTime(long startTime) {
    if (startTime > 0L) {
      this._persistence_set_startTime(startTime);
      this._persistence_set_startTimeTS(new Date(startTime));
    }

  }

  /**
   * Only end states 1 and 2 count as failed; any other value, 0 included, does not.
   */
  public boolean isFailed() {
    return this._persistence_get_endState() == 1 || this._persistence_get_endState() == 2;
  }

  public Collection<UsePropertyInfo> getPropsUsed() {
    return this._persistence_get_propsUsed();
  }

  public Collection<SetPropertyInfo> getPropsSet() {
    return this._persistence_get_propsSet();
  }

  /**
   * Empties both queues but leaves lastPropUsed, so a property equal to the last one used is still
   * dropped afterwards.
   */
  public void clearProps() {
    this._persistence_get_propsSet().clear();
    this._persistence_get_propsUsed().clear();
  }

  public List<EventInfo> getEvents() {
    return this._persistence_get_events();
  }

  /**
   * Collects the monitoring events first and then calls retainAll, which keeps every element that
   * equals one of them and removes the rest in place, so the same list object stays attached to
   * the entity.
   */
  public void clearEventsButRetainMonitoredEvents() {
    List<EventInfo> retain = new ArrayList();
    Iterator iterator = this._persistence_get_events().iterator();

    while(iterator.hasNext()) {
      EventInfo evt = (EventInfo)iterator.next();
      if (evt.isMonitoringEvent()) {
        retain.add(evt);
      }
    }

    this._persistence_get_events().retainAll(retain);
  }

  public void clearEvents() {
    this._persistence_get_events().clear();
  }

  public void setEvents(List<EventInfo> events) {
    this._persistence_set_events(events);
  }

  /**
   * A list cleared to null by setEvents(null) is recreated here before adding, unlike
   * notifyEventFired, which adds to the existing list directly.
   */
  public void addEvent(EventInfo event) {
    if (this._persistence_get_events() == null) {
      this._persistence_set_events(new ArrayList());
    }

    this._persistence_get_events().add(event);
  }

  public void setCycleUniqueId(String cycleUniqueId) {
    this._persistence_set_cycleUniqueId(cycleUniqueId);
  }

  public String getCycleUniqueId() {
    return this._persistence_get_cycleUniqueId();
  }

  public void setTypeName(String typeName) {
    this._persistence_set_typeName(typeName);
  }

  public String getTypeName() {
    return this._persistence_get_typeName();
  }

  public String getAssertFired() {
    return this._persistence_get_assertFired();
  }

  public void setAssertFired(String s) {
    this._persistence_set_assertFired(s);
  }

  public List<StepMessage> getErrors() {
    return this._persistence_get_errors();
  }

  /**
   * Keeps errorCount equal to the new list's size; a null list gives a count of 0.
   */
  public void setErrors(List<StepMessage> errors) {
    this._persistence_set_errors(errors);
    this._persistence_set_errorCount(errors == null ? 0 : errors.size());
  }

  public List<StepMessage> getWarnings() {
    return this._persistence_get_warnings();
  }

  public List<CommTransStats> getHttpStats() {
    return this._persistence_get_httpPerfs();
  }

  /**
   * Unlike the EVENT_HTTP_PERFSTATS path in notifyEventFired, this does not call setStep on the
   * statistic.
   */
  public void addHttpPerf(CommTransStats perf) {
    this._persistence_get_httpPerfs().add(perf);
  }

  /**
   * Keeps warningCount equal to the new list's size; a null list gives a count of 0.
   */
  public void setWarnings(List<StepMessage> warnings) {
    this._persistence_set_warnings(warnings);
    this._persistence_set_warningCount(warnings == null ? 0 : warnings.size());
  }

  public int getResponseTimeMillis() {
    return this._persistence_get_responseTimeMillis();
  }

  public void setResponseTimeMillis(int responseTimeMillis) {
    this._persistence_set_responseTimeMillis(responseTimeMillis);
  }

  public int getBandwidthConsumed() {
    return this._persistence_get_bandwidthConsumed();
  }

  public void setBandwidthConsumed(int bandwidthConsumed) {
    this._persistence_set_bandwidthConsumed(bandwidthConsumed);
  }

  public String getRequest() {
    return this._persistence_get_request();
  }

  public void setRequest(String request) {
    this._persistence_set_request(request);
  }

  public String getResponse() {
    return this._persistence_get_response();
  }

  public void setResponse(String response) {
    this._persistence_set_response(response);
  }

  public String getScreenshotFormat() {
    return this._persistence_get_screenshotFormat();
  }

  public byte[] getScreenshot() {
    return this._persistence_get_screenshot();
  }

  public void setScreenshot(String screenshotFormat, byte[] screenshot) {
    this._persistence_set_screenshotFormat(screenshotFormat);
    this._persistence_set_screenshot(screenshot);
  }

  /**
   * Request and response become empty strings, not null, while the screenshot and its format
   * become null.
   */
  public void clearReqResp() {
    this._persistence_set_request("");
    this._persistence_set_response("");
    this._persistence_set_screenshotFormat((String)null);
    this._persistence_set_screenshot((byte[])null);
  }

  public String getTarget() {
    return this._persistence_get_target();
  }

  public int getWarningCount() {
    return this._persistence_get_warningCount();
  }

  public int getErrorCount() {
    return this._persistence_get_errorCount();
  }

  public void setTarget(String target) {
    this._persistence_set_target(target);
  }

  /**
   * Filters the key with processProp and stores it in the bounded propsUsed queue, skipping an
   * exact repeat of the previous entry: the sequence x=1, x=1 stores one entry, while x=1, y=2,
   * x=1 stores three. Any exception is logged as a warning and not thrown on.
   */
  public void notifyPropUsed(String key, Object v) {
    try {
      UsePropertyInfo p = new UsePropertyInfo();
      p.setStep(this);
      // Each entry gets its own TestRunHistory built from the test run id, tying the property row
      // to its run.
      p.setTest(new TestRunHistory(this._persistence_get_testRunId()));
      this.processProp(this.tc, key, v, p);
      // A null name means processProp filtered the key out, so nothing is logged or stored.
      if (p.getName() != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("notifyPropUsed: " + key + " value " + v);
        }

        // Locks the queue itself, the same monitor copyUnderLock holds, so writeXML never copies a
        // queue while an entry is being added and the duplicate check and the add happen as one
        // step.
        synchronized(this._persistence_get_propsUsed()) {
          if (this.lastPropUsed != null) {
            String lastPropUsedName = this.lastPropUsed.getName();
            String lastPropUsedValue = this.lastPropUsed.getValue();
            if (lastPropUsedName != null && lastPropUsedName.equals(p.getName()) && lastPropUsedValue != null && lastPropUsedValue.equals(p.getValue())) {
              return;
            }
          }

          this._persistence_get_propsUsed().add(p);
          this.lastPropUsed = p;
        }
      }
    } catch (Exception e) {
      logger.warn("Error notifying propUsed", e);
    }

  }

  /**
   * Same filtering as notifyPropUsed, but without the duplicate check and without catching
   * exceptions, so a failure reaches the caller.
   */
  public void notifyPropSet(String key, Object v) {
    SetPropertyInfo p = new SetPropertyInfo();
    p.setStep(this);
    p.setTest(new TestRunHistory(this._persistence_get_testRunId()));
    this.processProp(this.tc, key, v, p);
    if (p.getName() != null) {
      synchronized(this._persistence_get_propsSet()) {
        if (logger.isDebugEnabled()) {
          logger.debug("notifyPropSet: " + key + " to " + v);
        }

        this._persistence_get_propsSet().add(p);
      }
    }

  }

  // Fills in name and value only for properties that are not launch-state or internal ones
  private void processProp(TestCase tc, String key, Object v, PropertyInfo p) {
    // Launch-state keys are checked first and only when a test case is attached; key must be
    // non-null because the later checks call methods on it.
    if (tc != null && tc.getLaunchState() != null && tc.getLaunchState().containsKey(key)) {
      return;
    }

    if (key.equals("LASTRESPONSE")) {
      return;
    }

    if (key.equals("LISA_VIRTUAL_SERVICE")) {
      return;
    }

    // The prefix and suffix tests below are case-sensitive, so a key that differs only in case is
    // still recorded.
    if (key.startsWith("lisa.hidden")) {
      return;
    }

    if (key.startsWith("lisa.scriptEngine")) {
      return;
    }

    if (key.startsWith("lisa.vse.")) {
      return;
    }

    if (key.startsWith("ONE_STEP_MODE")) {
      return;
    }

    if (key.startsWith("lisa_last_pftxn")) {
      return;
    }

    if (key.endsWith(".lisaint")) {
      return;
    }

    // Both conditions must hold: a key that only starts with "LISA." or only ends with
    // ".returnedProps" is still recorded.
    if (key.startsWith("LISA.") && key.endsWith(".returnedProps")) {
      return;
    }

    if (key.endsWith(".lisaint.xml")) {
      return;
    }

    if (key.startsWith("screen.start")) {
      return;
    }

    if (key.startsWith("screen.end")) {
      return;
    }

    // Name and value are set only when no rule above returned early; the caller reads a null name
    // as filtered.
    p.setName(key);
    p.setValue(PropertyUtils.getStringForProperty(v));
  }

  /**
   * Turns a test event into step data. The first event carrying a timestamp sets the start time
   * when none is known. Most ids only update a field; only EVENT_CHECKRESULT and ids not listed in
   * the switch are also stored as EventInfo, and ids that reach a bare break are dropped.
   */
  public void notifyEventFired(TestEvent te) {
    boolean keep = false;
    if (this._persistence_get_startTime() <= 0L && te.getTimestamp() != null) {
      this.setStartTime(te.getTimestamp().getTime());
    }

    switch(te.getEventId()) {
    // These ids are deliberately neither stored nor applied to any field.
    case TestEvent.EVENT_SETPROP:
    case TestEvent.EVENT_NODEEXEC:
    case TestEvent.EVENT_INTEGRATION:
    case TestEvent.EVENT_REQUEST_BANDWIDTH:
    case TestEvent.EVENT_RESPONSE_BANDWIDTH:
    case TestEvent.EVENT_NODE_HISTORY:
    case TestEvent.EVENT_PROFILE:
      break;
    // The assertion text replaces any earlier one, and the event itself is also kept.
    case TestEvent.EVENT_CHECKRESULT:
      this._persistence_set_assertFired(this.makeStringFromTestEvent(te));
      keep = true;
      break;
    case TestEvent.EVENT_NODERESPONSE:
      this.setResponse(te.getLongDesc());
      break;
    // StrUtil.safeIntValue falls back to 0, so an unparseable value records 0 ms rather than
    // failing.
    case TestEvent.EVENT_EXECTIME:
      this.setResponseTimeMillis(StrUtil.safeIntValue(te.getLongDesc(), 0));
      break;
    case TestEvent.EVENT_BANDWIDTH:
      this.setBandwidthConsumed(StrUtil.safeIntValue(te.getLongDesc(), 0));
      break;
    // Adds the message tagged "E" and raises errorCount by one, keeping the counter equal to the
    // list size.
    case TestEvent.EVENT_ERROR:
      this._persistence_get_errors().add(new StepMessage(this.makeStringFromTestEvent(te), "E", this));
      this._persistence_set_errorCount(this._persistence_get_errorCount() + 1);
      break;
    case TestEvent.EVENT_REQUEST:
      this.setRequest(te.getLongDesc());
      break;
    // Same as the error case, with the tag "W" and warningCount.
    case TestEvent.EVENT_WARNING:
      this._persistence_get_warnings().add(new StepMessage(this.makeStringFromTestEvent(te), "W", this));
      this._persistence_set_warningCount(this._persistence_get_warningCount() + 1);
      break;
    case TestEvent.EVENT_NODE_TARGET:
      this.setTarget(te.getLongDesc());
      break;
    // Returns without storing anything when the event is not a HistoryEvent or does not carry
    // CommTransStats; otherwise the statistic is linked back to this step before it is added.
    case TestEvent.EVENT_HTTP_PERFSTATS:
      if (!(te instanceof HistoryEvent)) {
        return;
      }

      HistoryEvent he = (HistoryEvent)te;
      if (!(he.getHistoryObject() instanceof CommTransStats)) {
        return;
      }

      CommTransStats cts = (CommTransStats)he.getHistoryObject();
      cts.setStep(this);
      this._persistence_get_httpPerfs().add(cts);
      break;
    // The short description gives the image format, and the long description holds data that
    // Base64.decodeAndUnzip turns into bytes.
    case TestEvent.EVENT_SCREEN_CAPTURE:
      this.setScreenshot(te.getShortDesc(), Base64.decodeAndUnzip(te.getLongDesc()));
      break;
    case TestEvent.EVENT_AGGREGATE_START:
      this.setTarget(te.getLongDesc());
      break;
    case TestEvent.EVENT_AGGREGATE_ENDED:
      this.setBandwidthConsumed(StrUtil.safeIntValue(te.getLongDesc(), 0));
      break;
    // Any id not handled above is kept as a plain event.
    default:
      keep = true;
      break;
    }

    if (keep) {
      // Synchronises on the event list, the monitor streamListOfEvents holds while it writes the
      // events out.
      synchronized(this._persistence_get_events()) {
        EventInfo ei = new EventInfo(te, this);
        this._persistence_get_events().add(ei);
      }

    }
  }

  /**
   * Joins the short description and the message part of the long description: short "Assert" and
   * message "x failed" give "Assert : x failed", and an empty short description gives the message
   * alone.
   */
  private String makeStringFromTestEvent(TestEvent te) {
    String longDesc = te.getLongDesc();
    longDesc = StrUtil.getMsgOnlyInEvent(longDesc);
    return StrUtil.isEmpty(te.getShortDesc()) ? longDesc : te.getShortDesc() + " : " + longDesc;
  }

  /**
   * Finishes the step. A non-empty next step name recomputes the end state. Inside a
   * virtual-service server nothing is emitted and null is returned. A quiet step with no errors,
   * warnings or non-zero end state is exported as a JSON string, or null when its name is
   * invisible; any other step is pushed as a HistoryEvent and the method returns null.
   */
  public String notifyStepDone(TestExec.TestExecInfo ts, String nextStepToExec, boolean endStep) {
    if (!StrUtil.isEmpty(nextStepToExec)) {
      this._persistence_set_endState(CycleExecHistory.evaluateStepEndState(nextStepToExec, endStep));
    }

    if (ts.isInVSEServer()) {
      return null;
    } else if (this.shouldIgnore()) {
      if (!TestCaseInfo.isInvisibleNode(this.getStepName())) {
        logger.debug("exporting NodeExecHistory");
        StringWriter sw = null;
        PrintWriter w = null;

        String result;
        try {
          sw = new StringWriter();
          w = new PrintWriter(sw);
          JSONObject nodeHistoryJo = new JSONObject();

          try {
            // isQuiet is true here, so request and response are left out; a JSONException is only
            // logged, and whatever was put before the failure is still returned.
            this.exportAsJson(nodeHistoryJo, false, false, false, false, true);
          } catch (JSONException e) {
            logger.error("JSON exception occurred : " + e.getMessage(), e);
          }

          w.print(nodeHistoryJo.toString());
          result = sw.toString();
          return result;
        } finally {
          if (w != null) {
            w.close();
          }

          try {
            if (sw != null) {
              sw.close();
            }
          } catch (IOException e) {
            logger.error("Fail to close StringWriter since exception occurred : " + e.getMessage(), e);
          }

        }
      } else {
        return null;
      }
    } else {
      // The event wraps this object, so listeners receive this live history record rather than a
      // copy.
      TestEvent te = new HistoryEvent(ts, this._persistence_get_cycleUniqueId(), this._persistence_get_stepName(), this._persistence_get_stepUid(), 52, this);
      ts.getTestEventMgr().pushEvent(te, false);
      return null;
    }
  }

  /**
   * Prepends the XML header to writeXML's output in a 1024-character buffer that grows as needed;
   * request and response are included, so the string can be large.
   */
  public String toXML() {
    StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
    XMLUtils.streamXMLHeader(bw.getPW());
    this.writeXML(bw.getPW());
    return bw.close();
  }

  /**
   * Writes the element-per-field form that readXML parses, unlike exportAsXML, which writes an
   * attribute form.
   */
  public void writeXML(PrintWriter ps) {
    XMLUtils.streamOpenTag(ps, "StepExecHistory");
    XMLUtils.streamTagAndChild(ps, "StepName", this._persistence_get_stepName());
    XMLUtils.streamTagAndChild(ps, "StepGUID", this._persistence_get_stepUid());
    XMLUtils.streamTagAndChild(ps, "ParentSubProc", this._persistence_get_parentSubprocess());
    // A step without a start time is written with the current time, so readXML always finds a
    // number in Time.
    if (this._persistence_get_startTime() > 0L) {
      XMLUtils.streamTagAndChild(ps, "Time", String.valueOf(this._persistence_get_startTime()));
      XMLUtils.streamTagAndChild(ps, "Timestamp", CycleExecHistory.localDateFormatterRef.get().format(new Date(this._persistence_get_startTime())));
    } else {
      XMLUtils.streamTagAndChild(ps, "Time", String.valueOf(System.currentTimeMillis()));
    }

    XMLUtils.streamTagAndChild(ps, "TestRunId", this._persistence_get_testRunId());
    XMLUtils.streamTagAndChild(ps, "TypeName", this._persistence_get_typeName());
    XMLUtils.streamTagAndChild(ps, "Target", this._persistence_get_target());
    XMLUtils.streamTagAndChild(ps, "CycleUniqueId", this._persistence_get_cycleUniqueId());
    // AssertFired is written only when non-empty; readXML then gets null for it.
    if (!StrUtil.isEmpty(this._persistence_get_assertFired())) {
      XMLUtils.streamCDATA(ps, "AssertFired", this._persistence_get_assertFired());
    }

    XMLUtils.streamTagAndChild(ps, "EndedState", String.valueOf(this._persistence_get_endState()));
    XMLUtils.streamTagAndChild(ps, "RespTime", String.valueOf(this._persistence_get_responseTimeMillis()));
    XMLUtils.streamTagAndChild(ps, "Bandwidth", String.valueOf(this._persistence_get_bandwidthConsumed()));
    // Copies are taken so the writers get Lists.
    List setCopy = copyUnderLock(this._persistence_get_propsSet());
    List usedCopy = copyUnderLock(this._persistence_get_propsUsed());
    streamPropList(ps, "PropsSet", setCopy);
    streamPropList(ps, "PropsUsed", usedCopy);
    // Events are written while streamListOfEvents holds the list's lock; the warning and error
    // lists are written without a lock.
    streamListOfEvents(ps, this._persistence_get_events(), "Events");
    streamMessList(ps, "Warnings", this._persistence_get_warnings());
    streamMessList(ps, "Errors", this._persistence_get_errors());
    // Request text goes into CDATA only when it looks like XML and does not already contain
    // "CDATA", because a CDATA section cannot hold another one; all other text goes through
    // streamTagAndChild.
    if (this._persistence_get_request() != null && XMLUtils.looksMoreLikeXMLThanHTML(this._persistence_get_request()) && !this._persistence_get_request().contains("CDATA")) {
      XMLUtils.streamCDATA(ps, "Request", XMLUtils.formatAsXMLIfItLooksLikeXML(this._persistence_get_request()));
    } else {
      XMLUtils.streamTagAndChild(ps, "Request", this._persistence_get_request());
    }

    if (this._persistence_get_response() != null && XMLUtils.looksMoreLikeXMLThanHTML(this._persistence_get_response()) && !this._persistence_get_response().contains("CDATA")) {
      XMLUtils.streamCDATA(ps, "Response", XMLUtils.formatAsXMLIfItLooksLikeXML(this._persistence_get_response()));
    } else {
      XMLUtils.streamTagAndChild(ps, "Response", this._persistence_get_response());
    }

    XMLUtils.streamCloseTag(ps, "StepExecHistory");
  }

  private void readXML(Element e) {
    this.readXML(e, true, true, true);
  }

  /**
   * Time must be present and numeric, because Long.valueOf throws on null or bad text. A missing
   * EndedState gives 0, and missing RespTime or Bandwidth give -1.
   */
  private void readXML(Element e, boolean readProperties, boolean allEvents, boolean reqResp) {
    this._persistence_set_cycleUniqueId(XMLUtils.findChildGetItsText(e, "CycleUniqueId"));
    this._persistence_set_stepName(XMLUtils.findChildGetItsText(e, "StepName"));
    this._persistence_set_stepUid(StrUtil.safeString(XMLUtils.findChildGetItsText(e, "StepGUID")));
    this._persistence_set_parentSubprocess(XMLUtils.findChildGetItsText(e, "ParentSubProc"));
    this.setStartTime(Long.valueOf(XMLUtils.findChildGetItsText(e, "Time")));
    this._persistence_set_testRunId(XMLUtils.findChildGetItsText(e, "TestRunId"));
    this._persistence_set_typeName(XMLUtils.findChildGetItsText(e, "TypeName"));
    this._persistence_set_target(XMLUtils.findChildGetItsText(e, "Target"));
    this._persistence_set_assertFired(XMLUtils.findChildGetItsText(e, "AssertFired"));
    this._persistence_set_endState(StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, "EndedState"), 0));
    this._persistence_set_responseTimeMillis(StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, "RespTime"), -1));
    this._persistence_set_bandwidthConsumed(StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, "Bandwidth"), -1));
    // When request and response are skipped they become empty strings, not null.
    if (reqResp) {
      this._persistence_set_request(XMLUtils.findChildGetItsText(e, "Request"));
      this._persistence_set_response(XMLUtils.findChildGetItsText(e, "Response"));
    } else {
      this._persistence_set_request("");
      this._persistence_set_response("");
    }

    // Entries are added to the bounded queues created by the constructor.
    if (readProperties) {
      SetPropertyInfo.readPropList(e, "PropsSet", this._persistence_get_propsSet(), this);
      UsePropertyInfo.readPropList(e, "PropsUsed", this._persistence_get_propsUsed(), this);
    }

    // Events are read in full and then replaced by a pruned copy, so the entity ends up with a new
    // list object when allEvents is false.
    this.readListOfEvents(e, this._persistence_get_events(), "Events");
    if (!allEvents) {
      this._persistence_set_events(this.pruneEventList(this._persistence_get_events()));
    }

    // Each message gets its back-reference to this step, and the counters are set from the list
    // sizes so they match what was read.
    readMessList(e, "Warnings", this._persistence_get_warnings());
    Iterator iterator = this._persistence_get_warnings().iterator();

    while(iterator.hasNext()) {
      StepMessage m = (StepMessage)iterator.next();
      m.setStep(this);
    }

    this._persistence_set_warningCount(this._persistence_get_warnings() == null ? 0 : this._persistence_get_warnings().size());
    readMessList(e, "Errors", this._persistence_get_errors());
    iterator = this._persistence_get_errors().iterator();

    while(iterator.hasNext()) {
      StepMessage m = (StepMessage)iterator.next();
      m.setStep(this);
    }

    this._persistence_set_errorCount(this._persistence_get_errors() == null ? 0 : this._persistence_get_errors().size());
  }

  /**
   * Writes only the opening tag with attributes and the request, response and assertion sections;
   * exportAsXMLClose must follow.
   */
  public void exportAsXML(PrintWriter w) {
    this.exportAsXML(w, false, false, false, false);
  }

  /**
   * Exports the summary without messages, events, properties or HTTP statistics, and with request
   * and response included.
   */
  public void exportAsJson(JSONObject jo) throws JSONException {
    this.exportAsJson(jo, false, false, false, false, false);
  }

  /**
   * Opens a StepExecHistory element with the summary as attributes and writes the chosen child
   * sections in a fixed order: request, response, assertion, errors then warnings, events,
   * properties set then used, and HTTP statistics. The element is left open, so the caller must
   * call exportAsXMLClose after adding any content of its own.
   */
  public void exportAsXML(PrintWriter w, boolean exportMessages, boolean exportEvents, boolean exportProps, boolean exportHttpStats) {
    HashMap<String, String> attrs = new HashMap();
    attrs.put("StepName", this._persistence_get_stepName());
    attrs.put("StepGUID", this._persistence_get_stepUid());
    attrs.put("ParentSubProc", this._persistence_get_parentSubprocess());
    // Unlike writeXML, Time and Timestamp are left out entirely when no start time is known.
    if (this._persistence_get_startTime() > 0L) {
      attrs.put("Time", Long.toString(this._persistence_get_startTime()));
      attrs.put("Timestamp", CycleExecHistory.localDateFormatterRef.get().format(new Date(this._persistence_get_startTime())));
    }

    attrs.put("EndedState", Integer.toString(this._persistence_get_endState()));
    attrs.put("TypeName", this._persistence_get_typeName());
    attrs.put("Target", this._persistence_get_target());
    attrs.put("TestRunId", this._persistence_get_testRunId());
    attrs.put("RespTime", Long.toString((long)this._persistence_get_responseTimeMillis()));
    attrs.put("Bandwidth", Long.toString((long)this._persistence_get_bandwidthConsumed()));
    attrs.put("Warnings", Integer.toString(this._persistence_get_warningCount()));
    attrs.put("Errors", Integer.toString(this._persistence_get_errorCount()));
    // Ignore carries shouldIgnore, which lets a reader skip quiet steps that ended cleanly.
    attrs.put("Ignore", String.valueOf(this.shouldIgnore()));
    XMLUtils.streamOpenTag(w, "StepExecHistory", attrs);
    XMLUtils.streamLineFeed(w);
    if (this._persistence_get_request() != null && this._persistence_get_request().length() > 0) {
      XMLUtils.streamCDATA(w, "Request", this._persistence_get_request());
    }

    if (this._persistence_get_response() != null && this._persistence_get_response().length() > 0) {
      XMLUtils.streamCDATA(w, "Response", this._persistence_get_response());
    }

    if (this._persistence_get_assertFired() != null && this._persistence_get_assertFired().length() > 0) {
      XMLUtils.streamCDATA(w, "AssertFired", this._persistence_get_assertFired());
    }

    Iterator iterator;
    StepMessage msg;
    if (exportMessages) {
      // Copies the errors into a new list and adds the warnings after them, so errors always come
      // first and neither entity list is changed.
      Collection<StepMessage> msgList = new ArrayList<>(this.getErrors());
      msgList.addAll(this.getWarnings());
      iterator = msgList.iterator();

      while(iterator.hasNext()) {
        msg = (StepMessage)iterator.next();
        msg.exportAsXML(w);
      }
    }

    EventInfo evt;
    if (exportEvents) {
      iterator = this.getEvents().iterator();

      while(iterator.hasNext()) {
        evt = (EventInfo)iterator.next();
        evt.exportAsXML(w);
      }
    }

    if (exportProps) {
      iterator = this.getPropsSet().iterator();

      while(iterator.hasNext()) {
        SetPropertyInfo p = (SetPropertyInfo)iterator.next();
        p.exportAsXML(w);
      }

      iterator = this.getPropsUsed().iterator();

      while(iterator.hasNext()) {
        UsePropertyInfo p = (UsePropertyInfo)iterator.next();
        p.exportAsXML(w);
      }
    }

    if (exportHttpStats) {
      iterator = this.getHttpStats().iterator();

      while(iterator.hasNext()) {
        CommTransStats stat = (CommTransStats)iterator.next();
        stat.exportAsXML(w);
      }
    }

  }

  /**
   * Fills the given object with the summary and the chosen sections. When isQuiet is true, request
   * and response are left out; a request or response that StrUtil.isJsonFriendlyValue rejects is
   * stored as Base64 of its UTF-8 bytes, with a flag telling the reader to decode it.
   */
  public void exportAsJson(JSONObject attrs, boolean exportMessages, boolean exportEvents, boolean exportProps, boolean exportHttpStats, boolean isQuiet) throws JSONException {
    attrs.put("StepRunId", this._persistence_get_id());
    attrs.put("StepName", this._persistence_get_stepName());
    attrs.put("StepGUID", this._persistence_get_stepUid());
    attrs.put("ParentSubProc", this._persistence_get_parentSubprocess());
    if (this._persistence_get_startTime() > 0L) {
      attrs.put("Time", Long.toString(this._persistence_get_startTime()));
      attrs.put("Timestamp", CycleExecHistory.localDateFormatterRef.get().format(new Date(this._persistence_get_startTime())));
    }

    attrs.put("EndedState", Integer.toString(this._persistence_get_endState()));
    attrs.put("TypeName", this._persistence_get_typeName());
    attrs.put("Target", this._persistence_get_target());
    attrs.put("TestRunId", this._persistence_get_testRunId());
    attrs.put("RespTime", Long.toString((long)this._persistence_get_responseTimeMillis()));
    attrs.put("Bandwidth", Long.toString((long)this._persistence_get_bandwidthConsumed()));
    attrs.put("Warnings", Integer.toString(this._persistence_get_warningCount()));
    attrs.put("Errors", Integer.toString(this._persistence_get_errorCount()));
    // Quiet reflects the parameter, not the quiet field.
    attrs.put("Quiet", String.valueOf(isQuiet));
    String tmpRequest;
    if (!isQuiet && this._persistence_get_request() != null && this._persistence_get_request().length() > 0) {
      tmpRequest = this._persistence_get_request();
      if (!StrUtil.isJsonFriendlyValue(tmpRequest)) {
        tmpRequest = Base64.encodeBytes(tmpRequest.getBytes(Charset.forName("UTF-8")));
        attrs.put("IsRequestBase64Encoded", Boolean.TRUE);
      } else {
        attrs.put("IsRequestBase64Encoded", Boolean.FALSE);
      }

      attrs.put("Request", tmpRequest);
    }

    if (!isQuiet && this._persistence_get_response() != null && this._persistence_get_response().length() > 0) {
      // The variable named tmpRequest is reused here for the response text.
      tmpRequest = this._persistence_get_response();
      logger.debug("(exportAsJson) checking if response is JSON-friendly...");
      if (!StrUtil.isJsonFriendlyValue(tmpRequest)) {
        tmpRequest = Base64.encodeBytes(tmpRequest.getBytes(Charset.forName("UTF-8")));
        attrs.put("IsBase64Encoded", Boolean.TRUE);
      } else {
        attrs.put("IsBase64Encoded", Boolean.FALSE);
      }

      attrs.put("Response", tmpRequest);
    }

    // Monitoring events are exported every time through DatabaseJsonExporter, whatever
    // exportEvents says; the exportEvents loop below skips them, so none appears twice.
    DatabaseJsonExporter.exportStepMonitorEventsAsJson(this.getEvents(), attrs, true);
    if (exportMessages) {
      Collection<StepMessage> msgList = new ArrayList<>(this.getErrors());
      msgList.addAll(this.getWarnings());
      JSONArray msgJa = new JSONArray();
      Iterator msgIterator = msgList.iterator();

      while(msgIterator.hasNext()) {
        StepMessage msg = (StepMessage)msgIterator.next();
        JSONObject msgJo = new JSONObject();
        msg.exportAsJson(msgJo);
        msgJa.put(msgJo);
      }

      // Msg, Event and Prop are added only when non-empty, while HTTP_PERF is added even when
      // empty whenever exportHttpStats is true.
      if (msgJa.length() > 0) {
        attrs.put("Msg", msgJa);
      }
    }

    Iterator iterator;
    if (exportEvents) {
      JSONArray envJa = new JSONArray();
      iterator = this.getEvents().iterator();

      while(iterator.hasNext()) {
        EventInfo evt = (EventInfo)iterator.next();
        if (evt.isMonitoringEvent()) {
          continue;
        }

        JSONObject envJo = new JSONObject();
        evt.exportAsJson(envJo);
        envJa.put(envJo);
      }

      if (envJa.length() > 0) {
        attrs.put("Event", envJa);
      }
    }

    // Set and used properties go into one Prop array, set ones first.
    if (exportProps) {
      JSONArray propJa = new JSONArray();
      iterator = this.getPropsSet().iterator();

      JSONObject propJo;
      while(iterator.hasNext()) {
        SetPropertyInfo p = (SetPropertyInfo)iterator.next();
        propJo = new JSONObject();
        p.exportAsJson(propJo);
        propJa.put(propJo);
      }

      iterator = this.getPropsUsed().iterator();

      while(iterator.hasNext()) {
        UsePropertyInfo p = (UsePropertyInfo)iterator.next();
        propJo = new JSONObject();
        p.exportAsJson(propJo);
        propJa.put(propJo);
      }

      if (propJa.length() > 0) {
        attrs.put("Prop", propJa);
      }
    }

    if (exportHttpStats) {
      JSONArray statsJa = new JSONArray();
      iterator = this.getHttpStats().iterator();

      while(iterator.hasNext()) {
        CommTransStats stat = (CommTransStats)iterator.next();
        JSONObject statsJo = new JSONObject();
        stat.exportAsJson(statsJo);
        statsJa.put(statsJo);
      }

      attrs.put("HTTP_PERF", statsJa);
    }

  }

  /**
   * Closes the element opened by exportAsXML.
   */
  public void exportAsXMLClose(PrintWriter w) {
    XMLUtils.streamCloseTag(w, "StepExecHistory");
  }

  /**
   * Returns a new list without events whose ids are 21, 22, 27, 28, 38 or 39, keeping the order of
   * the rest; the input list is not changed.
   */
  private List<EventInfo> pruneEventList(List<EventInfo> events) {
    List<EventInfo> neList = new ArrayList(events.size());
    Iterator iterator = events.iterator();

    while(iterator.hasNext()) {
      EventInfo ev = (EventInfo)iterator.next();
      int eid = ev.getEventId();
      boolean ignore = eid == 21 || eid == 22 || eid == 27 || eid == 28 || eid == 38 || eid == 39;
      if (!ignore) {
        neList.add(ev);
      }
    }

    return neList;
  }

  /**
   * A null list still produces an empty element, so readListOfEvents finds the tag.
   */
  void streamListOfEvents(PrintWriter ps, List<EventInfo> events, String tag) {
    XMLUtils.streamOpenTag(ps, tag);
    if (events != null) {
      synchronized(events) {
        Iterator iterator = events.iterator();

        while(iterator.hasNext()) {
          EventInfo te = (EventInfo)iterator.next();
          te.writeXML(ps);
        }
      }
    }

    XMLUtils.streamCloseTag(ps, tag);
  }

  /**
   * Appends to the given list rather than replacing it, and links each event back to this step; a
   * missing tag or missing Event children leave the list as it was.
   */
  void readListOfEvents(Element e, List<EventInfo> events, String tag) {
    Element eventsTag = XMLUtils.findChildElement(e, tag);
    if (eventsTag != null) {
      Element[] eventtags = XMLUtils.findChildElements(eventsTag, "Event");
      if (eventtags != null) {
        synchronized(events) {
          for (Element eventtag : eventtags) {
            EventInfo te = new EventInfo(eventtag);
            te.setStepHistory(this);
            events.add(te);
          }
        }
      }
    }

  }

  /**
   * Looks up the child element and passes it on, even when not found, to
   * PropertyInfo.readAllProperties.
   */
  static void readPropList(Element e, String tag, List<PropertyInfo> list) {
    Element props = XMLUtils.findChildElement(e, tag);
    PropertyInfo.readAllProperties(props, list);
  }

  // The copy is made while holding the queue's own lock, the same one the notify methods hold
  // when adding.
  private static List copyUnderLock(Collection q) {
    synchronized(q) {
      return new ArrayList(q);
    }
  }

  /**
   * Wraps the properties in the given tag; the element is written even when the list is empty.
   */
  static void streamPropList(PrintWriter ps, String tag, List<PropertyInfo> list) {
    XMLUtils.streamOpenTag(ps, tag);
    PropertyInfo.writeAllProperties(ps, list);
    XMLUtils.streamCloseTag(ps, tag);
  }

  /**
   * Passes the named child, even when not found, to StepMessage.readAllMessages, which fills the
   * list.
   */
  static void readMessList(Element e, String tag, List<StepMessage> list) {
    Element props = XMLUtils.findChildElement(e, tag);
    StepMessage.readAllMessages(props, list);
  }

  /**
   * Wraps the messages in the given tag; an empty list still gives an empty element.
   */
  static void streamMessList(PrintWriter ps, String tag, List<StepMessage> list) {
    XMLUtils.streamOpenTag(ps, tag);
    StepMessage.writeAllMessages(ps, list);
    XMLUtils.streamCloseTag(ps, tag);
  }

  /**
   * Returns the full XML document, request and response included, so printing or logging an
   * instance can produce very long text.
   */
  @Override
  public String toString() {
    return this.toXML();
  }

  /**
   * Runs before each insert and update: truncates strings to their column lengths, fills an empty
   * testRunId from cycleUniqueId, and converts a PNG screenshot to JPEG when the configured
   * database format is "jpg", updating its format so the conversion happens only once.
   */
  @PrePersist
  @PreUpdate
  private void prePersist() {
    this._persistence_set_stepName(JpaUtil.MakeSafeLength(this._persistence_get_stepName(), 255));
    this._persistence_set_stepUid(JpaUtil.MakeSafeLength(this._persistence_get_stepUid(), 255));
    this._persistence_set_parentSubprocess(JpaUtil.MakeSafeLength(this._persistence_get_parentSubprocess(), 255));
    this._persistence_set_typeName(JpaUtil.MakeSafeLength(this._persistence_get_typeName(), 255));
    this._persistence_set_target(JpaUtil.MakeSafeLength(this._persistence_get_target(), 255));
    this._persistence_set_request(JpaUtil.MakeSafeLength(this._persistence_get_request(), Integer.MAX_VALUE));
    this._persistence_set_response(JpaUtil.MakeSafeLength(this._persistence_get_response(), Integer.MAX_VALUE));
    this._persistence_set_assertFired(JpaUtil.MakeSafeLength(this._persistence_get_assertFired(), 2048));
    if (StrUtil.isEmpty(this._persistence_get_testRunId())) {
      this._persistence_set_testRunId(this._persistence_get_cycleUniqueId());
    }

    if (StrUtil.isNotEmpty(this._persistence_get_screenshotFormat()) && this._persistence_get_screenshot() != null && SCREENSHOT_IMAGE_FORMAT_IN_DATABASE.equals("jpg") && "png".equals(this._persistence_get_screenshotFormat())) {
      this._persistence_set_screenshot(ImageConverter.pngToJpg(this._persistence_get_screenshot()));
      this._persistence_set_screenshotFormat("jpg");
    }

  }

  /**
   * Empties the child collections before removal; because they are private-owned, the provider
   * then deletes their rows as well.
   */
  @PreRemove
  private void preRemove() {
    this.getWarnings().clear();
    this.getErrors().clear();
    this._persistence_get_propsSet().clear();
    this._persistence_get_propsUsed().clear();
    this.getEvents().clear();
  }

  /**
   * Reads a size from a system property. An absent property gives the default. Non-numeric text
   * such as "abc" logs two errors and keeps the default, and any result under the minimum becomes
   * 100: with minimum 10, "5" gives 100 and "50" gives 50.
   */
  public static int getMaxBufferSize(String maxBufferSizePropertyName, int defaultMaxBufferSize, int minBufferSize) {
    String maxSizeString = System.getProperty(maxBufferSizePropertyName, String.valueOf(defaultMaxBufferSize));
    int maxSize = defaultMaxBufferSize;

    try {
      maxSize = Integer.parseInt(maxSizeString);
    } catch (NumberFormatException e) {
      logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.15", new String[0]), maxSizeString), e);
      logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.16", new String[0]), maxBufferSizePropertyName, maxSize));
    }

    if (maxSize < minBufferSize) {
      maxSize = 100;
      logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.17", new String[0]), maxBufferSizePropertyName, minBufferSize));
      logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.16", new String[0]), maxBufferSizePropertyName, maxSize));
    }

    return maxSize;
  }

  /**
   * True only for a quiet step that has no errors, no warnings and end state 0.
   */
  private boolean shouldIgnore() {
    return this.quiet && this._persistence_get_errorCount() == 0 && this._persistence_get_warningCount() == 0 && this._persistence_get_endState() == 0;
  }

  public String getTestRunId() {
    return this._persistence_get_testRunId();
  }

  public void setTestRunId(String testRunId) {
    this._persistence_set_testRunId(testRunId);
  }

  public void setQuiet(boolean state) {
    this.quiet = state;
  }

  public boolean isAggregateEndingStep() {
    return this.aggregateEndingStep;
  }

  public void setAggregateEndingStep(boolean aggregateEndingStep) {
    this.aggregateEndingStep = aggregateEndingStep;
  }

  /**
   * Clears the listener, fetch group, session and primary key on a copy so it does not share
   * tracking state with the object it was cloned from.
   */
  public Object _persistence_post_clone() {
    this._persistence_listener = null;
    this._persistence_fetchGroup = null;
    this._persistence_session = null;
    this._persistence_primaryKey = null;
    return this;
  }

  /**
   * Object.clone copies fields shallowly, so the clone shares every collection with the source;
   * sneakyThrow rethrows CloneNotSupportedException without declaring it.
   */
  public Object _persistence_shallow_clone() {
    try {
      return super.clone();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Cache entry the provider sets and reads through the two accessors next to it.
   */
  protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
  public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
  public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
  public Object _persistence_getId() {
    return this._persistence_primaryKey;
  }

  public void _persistence_setId(Object primaryKey) {
    this._persistence_primaryKey = primaryKey;
  }

  /**
   * Ignores its argument and returns an instance built by the no-arg constructor, with empty
   * collections and startTime -1.
   */
  public Object _persistence_new(PersistenceObject original) {
    return new NodeExecHistory();
  }

  /**
   * Returns a field by attribute name without fetch checks or events. Names are compared with ==,
   * so the caller must pass the same interned String as these literals; an equal but different
   * String object, or an unknown name, returns null. Primitive fields come back boxed.
   */
  public Object _persistence_get(String name) {
    if (name == "request") {
      return this.request;
    } else if (name == "propsSet") {
      return this.propsSet;
    } else if (name == "stepUid") {
      return this.stepUid;
    } else if (name == "endState") {
      return this.endState;
    } else if (name == "typeName") {
      return this.typeName;
    } else if (name == "screenshotFormat") {
      return this.screenshotFormat;
    } else if (name == "screenshot") {
      return this.screenshot;
    } else if (name == "cycleUniqueId") {
      return this.cycleUniqueId;
    } else if (name == "parentSubprocess") {
      return this.parentSubprocess;
    } else if (name == "bandwidthConsumed") {
      return this.bandwidthConsumed;
    } else if (name == "startTimeTS") {
      return this.startTimeTS;
    } else if (name == "stepName") {
      return this.stepName;
    } else if (name == "startTime") {
      return this.startTime;
    } else if (name == "id") {
      return this.id;
    } else if (name == "warningCount") {
      return this.warningCount;
    } else if (name == "httpPerfs") {
      return this.httpPerfs;
    } else if (name == "errorCount") {
      return this.errorCount;
    } else if (name == "events") {
      return this.events;
    } else if (name == "testRunId") {
      return this.testRunId;
    } else if (name == "warnings") {
      return this.warnings;
    } else if (name == "propsUsed") {
      return this.propsUsed;
    } else if (name == "responseTimeMillis") {
      return this.responseTimeMillis;
    } else if (name == "target") {
      return this.target;
    } else if (name == "response") {
      return this.response;
    } else if (name == "assertFired") {
      return this.assertFired;
    } else {
      return name == "errors" ? this.errors : null;
    }
  }

  /**
   * Sets a field by attribute name without fetch checks or change events. Names are compared by
   * reference as in _persistence_get; a null value for a primitive field throws
   * NullPointerException on unboxing, and an unknown name does nothing.
   */
  public void _persistence_set(String name, Object value) {
    if (name == "request") {
      this.request = (String)value;
    } else if (name == "propsSet") {
      this.propsSet = (Collection)value;
    } else if (name == "stepUid") {
      this.stepUid = (String)value;
    } else if (name == "endState") {
      this.endState = (Integer)value;
    } else if (name == "typeName") {
      this.typeName = (String)value;
    } else if (name == "screenshotFormat") {
      this.screenshotFormat = (String)value;
    } else if (name == "screenshot") {
      this.screenshot = (byte[])value;
    } else if (name == "cycleUniqueId") {
      this.cycleUniqueId = (String)value;
    } else if (name == "parentSubprocess") {
      this.parentSubprocess = (String)value;
    } else if (name == "bandwidthConsumed") {
      this.bandwidthConsumed = (Integer)value;
    } else if (name == "startTimeTS") {
      this.startTimeTS = (Date)value;
    } else if (name == "stepName") {
      this.stepName = (String)value;
    } else if (name == "startTime") {
      this.startTime = (Long)value;
    } else if (name == "id") {
      this.id = (Long)value;
    } else if (name == "warningCount") {
      this.warningCount = (Integer)value;
    } else if (name == "httpPerfs") {
      this.httpPerfs = (List)value;
    } else if (name == "errorCount") {
      this.errorCount = (Integer)value;
    } else if (name == "events") {
      this.events = (List)value;
    } else if (name == "testRunId") {
      this.testRunId = (String)value;
    } else if (name == "warnings") {
      this.warnings = (List)value;
    } else if (name == "propsUsed") {
      this.propsUsed = (Collection)value;
    } else if (name == "responseTimeMillis") {
      this.responseTimeMillis = (Integer)value;
    } else if (name == "target") {
      this.target = (String)value;
    } else if (name == "response") {
      this.response = (String)value;
    } else if (name == "assertFired") {
      this.assertFired = (String)value;
    } else if (name == "errors") {
      this.errors = (List)value;
    }

  }

  /**
   * Each getter first makes sure the attribute is loaded, since a fetch group may have left it
   * out, and then returns the field.
   */
  public String _persistence_get_request() {
    this._persistence_checkFetched("request");
    return this.request;
  }

  /**
   * Each setter ensures the attribute is loaded, reports old and new values to the listener, and
   * only then assigns the field, so the listener sees the value being replaced.
   */
  public void _persistence_set_request(String request) {
    this._persistence_checkFetchedForSet("request");
    this._persistence_propertyChange("request", this.request, request);
    this.request = request;
  }

  public Collection _persistence_get_propsSet() {
    this._persistence_checkFetched("propsSet");
    return this.propsSet;
  }

  public void _persistence_set_propsSet(Collection propsSet) {
    this._persistence_checkFetchedForSet("propsSet");
    this._persistence_propertyChange("propsSet", this.propsSet, propsSet);
    this.propsSet = propsSet;
  }

  public String _persistence_get_stepUid() {
    this._persistence_checkFetched("stepUid");
    return this.stepUid;
  }

  public void _persistence_set_stepUid(String stepUid) {
    this._persistence_checkFetchedForSet("stepUid");
    this._persistence_propertyChange("stepUid", this.stepUid, stepUid);
    this.stepUid = stepUid;
  }

  public int _persistence_get_endState() {
    this._persistence_checkFetched("endState");
    return this.endState;
  }

  /**
   * Primitive values are wrapped with new Integer, which always makes distinct objects, so the
   * reference test in _persistence_propertyChange reports a change even when the number is the
   * same.
   */
  public void _persistence_set_endState(int endState) {
    this._persistence_checkFetchedForSet("endState");
    this._persistence_propertyChange("endState", new Integer(this.endState), new Integer(endState));
    this.endState = endState;
  }

  public String _persistence_get_typeName() {
    this._persistence_checkFetched("typeName");
    return this.typeName;
  }

  public void _persistence_set_typeName(String typeName) {
    this._persistence_checkFetchedForSet("typeName");
    this._persistence_propertyChange("typeName", this.typeName, typeName);
    this.typeName = typeName;
  }

  public String _persistence_get_screenshotFormat() {
    this._persistence_checkFetched("screenshotFormat");
    return this.screenshotFormat;
  }

  public void _persistence_set_screenshotFormat(String screenshotFormat) {
    this._persistence_checkFetchedForSet("screenshotFormat");
    this._persistence_propertyChange("screenshotFormat", this.screenshotFormat, screenshotFormat);
    this.screenshotFormat = screenshotFormat;
  }

  public byte[] _persistence_get_screenshot() {
    this._persistence_checkFetched("screenshot");
    return this.screenshot;
  }

  public void _persistence_set_screenshot(byte[] screenshot) {
    this._persistence_checkFetchedForSet("screenshot");
    this._persistence_propertyChange("screenshot", this.screenshot, screenshot);
    this.screenshot = screenshot;
  }

  public String _persistence_get_cycleUniqueId() {
    this._persistence_checkFetched("cycleUniqueId");
    return this.cycleUniqueId;
  }

  public void _persistence_set_cycleUniqueId(String cycleUniqueId) {
    this._persistence_checkFetchedForSet("cycleUniqueId");
    this._persistence_propertyChange("cycleUniqueId", this.cycleUniqueId, cycleUniqueId);
    this.cycleUniqueId = cycleUniqueId;
  }

  public String _persistence_get_parentSubprocess() {
    this._persistence_checkFetched("parentSubprocess");
    return this.parentSubprocess;
  }

  public void _persistence_set_parentSubprocess(String parentSubprocess) {
    this._persistence_checkFetchedForSet("parentSubprocess");
    this._persistence_propertyChange("parentSubprocess", this.parentSubprocess, parentSubprocess);
    this.parentSubprocess = parentSubprocess;
  }

  public int _persistence_get_bandwidthConsumed() {
    this._persistence_checkFetched("bandwidthConsumed");
    return this.bandwidthConsumed;
  }

  public void _persistence_set_bandwidthConsumed(int bandwidthConsumed) {
    this._persistence_checkFetchedForSet("bandwidthConsumed");
    this._persistence_propertyChange("bandwidthConsumed", new Integer(this.bandwidthConsumed), new Integer(bandwidthConsumed));
    this.bandwidthConsumed = bandwidthConsumed;
  }

  public Date _persistence_get_startTimeTS() {
    this._persistence_checkFetched("startTimeTS");
    return this.startTimeTS;
  }

  public void _persistence_set_startTimeTS(Date startTimeTS) {
    this._persistence_checkFetchedForSet("startTimeTS");
    this._persistence_propertyChange("startTimeTS", this.startTimeTS, startTimeTS);
    this.startTimeTS = startTimeTS;
  }

  public String _persistence_get_stepName() {
    this._persistence_checkFetched("stepName");
    return this.stepName;
  }

  public void _persistence_set_stepName(String stepName) {
    this._persistence_checkFetchedForSet("stepName");
    this._persistence_propertyChange("stepName", this.stepName, stepName);
    this.stepName = stepName;
  }

  public long _persistence_get_startTime() {
    this._persistence_checkFetched("startTime");
    return this.startTime;
  }

  /**
   * Same wrapping as the int setters, with new Long.
   */
  public void _persistence_set_startTime(long startTime) {
    this._persistence_checkFetchedForSet("startTime");
    this._persistence_propertyChange("startTime", new Long(this.startTime), new Long(startTime));
    this.startTime = startTime;
  }

  public Long _persistence_get_id() {
    this._persistence_checkFetched("id");
    return this.id;
  }

  public void _persistence_set_id(Long id) {
    this._persistence_checkFetchedForSet("id");
    this._persistence_propertyChange("id", this.id, id);
    this.id = id;
  }

  public int _persistence_get_warningCount() {
    this._persistence_checkFetched("warningCount");
    return this.warningCount;
  }

  public void _persistence_set_warningCount(int warningCount) {
    this._persistence_checkFetchedForSet("warningCount");
    this._persistence_propertyChange("warningCount", new Integer(this.warningCount), new Integer(warningCount));
    this.warningCount = warningCount;
  }

  public List _persistence_get_httpPerfs() {
    this._persistence_checkFetched("httpPerfs");
    return this.httpPerfs;
  }

  public void _persistence_set_httpPerfs(List httpPerfs) {
    this._persistence_checkFetchedForSet("httpPerfs");
    this._persistence_propertyChange("httpPerfs", this.httpPerfs, httpPerfs);
    this.httpPerfs = httpPerfs;
  }

  public int _persistence_get_errorCount() {
    this._persistence_checkFetched("errorCount");
    return this.errorCount;
  }

  public void _persistence_set_errorCount(int errorCount) {
    this._persistence_checkFetchedForSet("errorCount");
    this._persistence_propertyChange("errorCount", new Integer(this.errorCount), new Integer(errorCount));
    this.errorCount = errorCount;
  }

  public List _persistence_get_events() {
    this._persistence_checkFetched("events");
    return this.events;
  }

  public void _persistence_set_events(List events) {
    this._persistence_checkFetchedForSet("events");
    this._persistence_propertyChange("events", this.events, events);
    this.events = events;
  }

  public String _persistence_get_testRunId() {
    this._persistence_checkFetched("testRunId");
    return this.testRunId;
  }

  public void _persistence_set_testRunId(String testRunId) {
    this._persistence_checkFetchedForSet("testRunId");
    this._persistence_propertyChange("testRunId", this.testRunId, testRunId);
    this.testRunId = testRunId;
  }

  public List _persistence_get_warnings() {
    this._persistence_checkFetched("warnings");
    return this.warnings;
  }

  public void _persistence_set_warnings(List warnings) {
    this._persistence_checkFetchedForSet("warnings");
    this._persistence_propertyChange("warnings", this.warnings, warnings);
    this.warnings = warnings;
  }

  public Collection _persistence_get_propsUsed() {
    this._persistence_checkFetched("propsUsed");
    return this.propsUsed;
  }

  public void _persistence_set_propsUsed(Collection propsUsed) {
    this._persistence_checkFetchedForSet("propsUsed");
    this._persistence_propertyChange("propsUsed", this.propsUsed, propsUsed);
    this.propsUsed = propsUsed;
  }

  public int _persistence_get_responseTimeMillis() {
    this._persistence_checkFetched("responseTimeMillis");
    return this.responseTimeMillis;
  }

  public void _persistence_set_responseTimeMillis(int responseTimeMillis) {
    this._persistence_checkFetchedForSet("responseTimeMillis");
    this._persistence_propertyChange("responseTimeMillis", new Integer(this.responseTimeMillis), new Integer(responseTimeMillis));
    this.responseTimeMillis = responseTimeMillis;
  }

  public String _persistence_get_target() {
    this._persistence_checkFetched("target");
    return this.target;
  }

  public void _persistence_set_target(String target) {
    this._persistence_checkFetchedForSet("target");
    this._persistence_propertyChange("target", this.target, target);
    this.target = target;
  }

  public String _persistence_get_response() {
    this._persistence_checkFetched("response");
    return this.response;
  }

  public void _persistence_set_response(String response) {
    this._persistence_checkFetchedForSet("response");
    this._persistence_propertyChange("response", this.response, response);
    this.response = response;
  }

  public String _persistence_get_assertFired() {
    this._persistence_checkFetched("assertFired");
    return this.assertFired;
  }

  public void _persistence_set_assertFired(String assertFired) {
    this._persistence_checkFetchedForSet("assertFired");
    this._persistence_propertyChange("assertFired", this.assertFired, assertFired);
    this.assertFired = assertFired;
  }

  public List _persistence_get_errors() {
    this._persistence_checkFetched("errors");
    return this.errors;
  }

  public void _persistence_set_errors(List errors) {
    this._persistence_checkFetchedForSet("errors");
    this._persistence_propertyChange("errors", this.errors, errors);
    this.errors = errors;
  }

  public PropertyChangeListener _persistence_getPropertyChangeListener() {
    return this._persistence_listener;
  }

  public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
    this._persistence_listener = listener;
  }

  /**
   * Fires only when a listener is attached and the two values are different references; two equal
   * but separate String objects still count as a change.
   */
  public void _persistence_propertyChange(String attributeName, Object oldValue, Object newValue) {
    if (this._persistence_listener != null && oldValue != newValue) {
      this._persistence_listener.propertyChange(new PropertyChangeEvent(this, attributeName, oldValue, newValue));
    }

  }

  public Session _persistence_getSession() {
    return this._persistence_session;
  }

  public void _persistence_setSession(Session session) {
    this._persistence_session = session;
  }

  public FetchGroup _persistence_getFetchGroup() {
    return this._persistence_fetchGroup;
  }

  public void _persistence_setFetchGroup(FetchGroup group) {
    this._persistence_fetchGroup = group;
  }

  public boolean _persistence_shouldRefreshFetchGroup() {
    return this._persistence_shouldRefreshFetchGroup;
  }

  public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
    this._persistence_shouldRefreshFetchGroup = shouldRefresh;
  }

  /**
   * Does nothing; fetch group state changes only through the setters above.
   */
  public void _persistence_resetFetchGroup() {
  }

  /**
   * A null fetch group means the whole object was loaded, so every attribute counts as fetched.
   */
  public boolean _persistence_isAttributeFetched(String attributeName) {
    return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attributeName);
  }

  /**
   * Asks EntityManagerImpl to load an attribute that the current fetch group left out before it is
   * read.
   */
  public void _persistence_checkFetched(String attributeName) {
    if (!this._persistence_isAttributeFetched(attributeName)) {
      EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, attributeName);
    }

  }

  /**
   * Asks EntityManagerImpl to handle an unloaded attribute before it is overwritten.
   */
  public void _persistence_checkFetchedForSet(String attributeName) {
    if (!this._persistence_isAttributeFetched(attributeName)) {
      EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, attributeName);
    }

  }

  /**
   * The cast to T is erased at runtime, so t is thrown unchanged and unwrapped; the
   * RuntimeException return type only lets callers write throw sneakyThrow(t).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
