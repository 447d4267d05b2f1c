/*
 * Records one cycle run of a test execution: its identity, error and warning counts, start and end
 * times, final state, a capped list of cycle messages and a bounded buffer of per-step histories.
 * During a run, callers feed it notifyNewStep, notifyEventFired, notifyPropUsed and notifyPropSet,
 * then notifyModelDone. A step is staged in nextStep and becomes currentStep on event 15.
 * currentStep is saved on a stack by event 40 and restored by event 61. The same data can be
 * rebuilt from SAX attributes, a DOM element or a JDBC row, and written back either as an
 * attribute-style open tag or as nested elements. As a JPA entity it is stored in HST_CYCLE_RUN,
 * and its persistent fields go through EclipseLink accessors that load unfetched attributes and
 * notify a change listener.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.Logger;
import org.eclipse.persistence.annotations.ExistenceChecking;
import org.eclipse.persistence.annotations.ExistenceType;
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
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * JPA entity keyed by execUnique that also implements EclipseLink's weaving, fetch-group and
 * change-tracking interfaces. Its state is meant to be read and written through the _persistence_
 * accessors, since a direct field write skips both the fetch check and the change listener.
 * Instances built from a TestExec are changed from notification callbacks, and most of those are
 * synchronized on this object.
 */
@Entity
@ExistenceChecking(ExistenceType.ASSUME_EXISTENCE)
@Table(name = "HST_CYCLE_RUN")
public class CycleExecHistory implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

    /**
     * Resolved once when the class loads; only the TestExec constructor uses it, to pick the step
     * buffer capacity.
     */
    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
    private static Logger LOGGER = Logger.getLogger(CycleExecHistory.class.getName());
    
    // do not fully serialize this class
    private transient TestExec ts;

    /**
     * Step that receives forwarded events and property notifications. It is null before the first
     * switch, while a nested execution runs, and after notifyModelDone.
     */
    private transient NodeExecHistory currentStep;
    /**
     * Name and end-node flag of the node most recently passed to notifyNewStep; notifyModelDone
     * uses both to close the last step or to derive the end state.
     */
    private transient String lastStepName;
    private transient boolean lastStepIsEnd;

    /**
     * Step created by notifyNewStep but not yet active; switchSteps promotes it to currentStep.
     */
    private transient NodeExecHistory nextStep;
    /**
     * Holds currentStep values saved by event 40 and popped by event 61. While it is nonempty,
     * currentStep stays null, so events go to no step, step switches are skipped and cycle
     * messages are dropped.
     */
    private transient Stack<NodeExecHistory> execSubProcessStepStack = new Stack<NodeExecHistory>();

    /**
     * Parsed from system properties when the class loads; a non-numeric value makes
     * Integer.valueOf throw, which fails class initialization. MAX_SIZE also caps the cycle
     * message list in notifyEventFired.
     */
    private static int MAX_SIZE = Integer.valueOf(System.getProperty("lisa.CycleExecHistory.buffer.size", "32"));
    private static int MAX_VSE_SIZE = Integer.valueOf(System.getProperty("lisa.vse.CycleExecHistory.buffer.size", "2"));

    /**
     * Synchronized circular FIFO of NodeExecHistory; once full, each add evicts the oldest entry,
     * so with capacity 2, adding A, B and C leaves B and C. The TestExec constructor replaces this
     * buffer with one sized for its context, and it is not mapped to a column.
     */
    @Transient
    private Buffer stepHistory = BufferUtils.synchronizedBuffer
            (new CircularFifoBuffer(MAX_SIZE));

    /**
     * Names shared by both XML forms: exportAsXML writes them as attributes that the Attributes
     * constructor reads back, and writeXML writes them as child elements that readXML reads back.
     */
    public static final String CYCLEHISTORY_TAG = "CycleHistory";
    static final String ENDED_TAG = "EndedState";
    static final String CYCLEUNIQUE_TAG = "CycleUniqueId";
    static final String STAGINGUNIQUE_TAG = "StagingId";
    static final String MODELUNIQUE_TAG = "ModelUniqueId";
    static final String RUN_TAG = "Run";
    static final String SIM_TAG = "Sim";
    static final String INSTANCE_TAG = "Instance";
    static final String CYCLE_TAG = "Cycle";
    static final String CONFIG_TAG = "Configuration";
    static final String WORKFLOW_TAG = "Workflow";
    static final String DATASETS_TAG = "DataSets";
    static final String START_TAG = "Start";
    static final String END_TAG = "End";
    static final String START_TS_TAG = "StartTime";
    static final String END_TS_TAG = "EndTime";
    static final String END_DSM_TAG = "EndedByDSM";

    /**
     * Values of endState, set from the last step or by evaluateStepEndState.
     */
    public static final int ENDED = 0;
    public static final int FAILED = 1;
    public static final int ABORT = 2;

    /**
     * Read once when the class loads; writeXML formats StartTime and EndTime with it through
     * localDateFormatterRef.
     */
    public static String DATE_FORMAT = StrUtil.safeString
            (Environment.getProperty("lisa.reporting.date.format"), "yyyy-MM-dd HH:mm:ss");

    /**
     * Primary key, copied from the TestExec unique id. The column is declared 50 long, and
     * prePersist does not shorten this value.
     */
    @Id
    @Column(name = "CYCLE_RUN_ID", length = 50)
    private String execUnique;

    @Column(name = "END_STATE")
    private int endState;

    @Column(name = "MODEL_UNIQUE", length = 50)
    private String modelUnique;

    @Column(name = "STAGING_UNIQUE", length = 50)
    private String stagingUnique;

    @Column(name = "RUN")
    private String run;

    @Column(name = "SIM_NAME", nullable = false)
    private String simName;

    @Column(name = "INSTANCE", nullable = false)
    private int instance;

    @Column(name = "CYCLE_NUM", nullable = false)
    private int cycle;

    @Column(name = "WARN_MSG_CNT")
    private int warningCount;

    @Column(name = "ERROR_MSG_CNT")
    private int errorCount;

    /**
     * Epoch milliseconds, or -1 when unset, because setStartTime ignores zero and negative values;
     * startTimeTS mirrors it as a Date.
     */
    @Column(name = "START_TIME", nullable = false)
    private long startTime = -1;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_TIME_TS", nullable = false)
    private Date startTimeTS;

    /**
     * Stays -1 until a positive time is set; when loading from XML or attributes, a positive end
     * time marks the run as done.
     */
    @Column(name = "END_TIME")
    private long endTime = -1;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "END_TIME_TS", nullable = false)
    private Date endTimeTS;

    /**
     * Name of the test case's real-time configuration, or empty; prePersist limits it to the
     * declared 2048 length.
     */
    @Column(name = "CONFIG", nullable = false, length = 2048)
    private String config;

    /**
     * Cycle messages, each pointing back at this record through its cycle property; cascade ALL
     * carries persistence operations to them. notifyEventFired keeps at most MAX_SIZE of them.
     */
    @PrivateOwned
    @OneToMany(cascade = CascadeType.ALL, mappedBy="cycle")
    private List<CycleMessage> datasets = new ArrayList<CycleMessage>();

    /**
     * Set by notifyModelDone, or derived from a positive end time when loaded from XML or
     * attributes. It keeps notifyModelDone from finishing the run twice.
     */
    @Column(name = "DONE")
    private boolean done;

    /**
     * Not mapped to a column, so it is kept only by the element form that writeXML writes and
     * readXML reads.
     */
    @Transient
    private boolean endedByDSM = false;

	private static final long serialVersionUID = -9082984191499539872L;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own, built from DATE_FORMAT on
     * that thread's first use. A later change to DATE_FORMAT reaches only threads that have not
     * formatted yet.
     */
    static ThreadLocal<SimpleDateFormat> localDateFormatterRef = new ThreadLocal<SimpleDateFormat>() {
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat(CycleExecHistory.DATE_FORMAT);
        }
    };

    /**
     * EclipseLink tracking state: cached primary key, change listener, the fetch group that
     * records which attributes were loaded, a refresh flag and the owning session. The fetch group
     * is also kept out of JAXB output.
     */
    protected transient Object _persistence_primaryKey;
    protected transient PropertyChangeListener _persistence_listener;
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;

    // Used by JPA
    protected CycleExecHistory() {
        super();
    }

    /**
     * Starts a live record for a running execution. The buffer holds MAX_VSE_SIZE entries when the
     * helper reports the execution runs in a VSE server and MAX_SIZE otherwise, so 2 against 32
     * with the defaults. Identity fields are copied from the TestExec; modelUnique becomes
     * "unknown" when there is no test case, and cycle comes from getRobot(). The start time stays
     * -1 until the first timestamped event.
     */
    public CycleExecHistory(TestExec ts) {
        this.ts = ts;

        int size = MAX_SIZE;
        if (VSE_HELPER.isInVSEServer(ts)) {
            LOGGER.debug("VSE never keeps more than " + MAX_VSE_SIZE + " cycle exec history");
            size = MAX_VSE_SIZE;
        }

        // Replaces the default-capacity buffer that the field initializer created.
        this.stepHistory = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(size));
        this.modelUnique = ts.getTestCase() != null ? ts.getTestCase().getId() : "unknown";
        this.execUnique = ts.getUniqueId();
        this.stagingUnique = ts.getStagingUniqueId();
        this.run = ts.getRun();
        this.simName = ts.getSimName();
        this.instance = ts.getInstance();
        this.cycle = ts.getRobot();
        this.config = findConfig();
    }

    /**
     * Rebuilds a record from the attributes that exportAsXML writes. EndedState, Instance, Cycle,
     * ErrorCount and WarningCount must be present and numeric, because Integer.parseInt throws on
     * null or bad text. Start and End may be absent or empty; they then become -1, which the
     * setters ignore. done is true only when a positive end time was read.
     */
    public CycleExecHistory(Attributes attr) {
        this.execUnique = attr.getValue(CYCLEUNIQUE_TAG);
        this.endState = Integer.parseInt(attr.getValue(ENDED_TAG));
        this.modelUnique = attr.getValue(MODELUNIQUE_TAG);
        this.run = attr.getValue(RUN_TAG);
        this.instance = Integer.parseInt(attr.getValue(INSTANCE_TAG));
        this.cycle = Integer.parseInt(attr.getValue(CYCLE_TAG));
        this.config = attr.getValue(CONFIG_TAG);
        this.simName = attr.getValue(SIM_TAG);
        this.errorCount = Integer.parseInt(attr.getValue("ErrorCount"));
        this.warningCount = Integer.parseInt(attr.getValue("WarningCount"));
        this.stagingUnique = attr.getValue(STAGINGUNIQUE_TAG);
        String v = attr.getValue(END_TAG);
        setEndTime((v == null || v.length() == 0) ? -1 : Long.parseLong(v));
        v = attr.getValue(START_TAG);
        setStartTime((v == null || v.length() == 0) ? -1 : Long.parseLong(v));

        this.done = endTime > 0;
    }

    /**
     * Rebuilds a record from a writeXML element; the flag decides whether the DataSets messages
     * are loaded as well.
     */
    public CycleExecHistory(Element e, boolean includeDataSetAccess) {
        readXML(e, includeDataSetAccess);
    }

    /**
     * Loads the scalar columns of one row; messages and step history are not read. JDBC returns 0
     * for a NULL time, which the setters ignore, so the time stays -1.
     */
    public CycleExecHistory(ResultSet rs) throws SQLException {
        this.execUnique = rs.getString("CYCLE_RUN_ID");
        this.endState = rs.getInt("END_STATE");
        this.modelUnique = rs.getString("MODEL_UNIQUE");
        this.run = rs.getString("RUN");
        this.simName = rs.getString("SIM_NAME");
        this.instance = rs.getInt("INSTANCE");
        this.cycle = rs.getInt("CYCLE_NUM");
        this.warningCount = rs.getInt("WARN_MSG_CNT");
        this.errorCount = rs.getInt("ERROR_MSG_CNT");
        setStartTime(rs.getLong("START_TIME"));
        setEndTime(rs.getLong("END_TIME"));
        this.config = rs.getString("CONFIG");
        this.done = rs.getBoolean("DONE");
    }

    /**
     * Copies only the scalar persistent fields into a new instance; messages, step history and
     * tracking state keep their defaults. Times go through the public setters, so the Date mirrors
     * are rebuilt, and a non-positive source time leaves -1 in the copy.
     */
    public CycleExecHistory makeShallowCopy() {
        CycleExecHistory copy = new CycleExecHistory();
        copy._persistence_set_execUnique(this._persistence_get_execUnique());
        copy._persistence_set_endState(this._persistence_get_endState());
        copy._persistence_set_modelUnique(this._persistence_get_modelUnique());
        copy._persistence_set_stagingUnique(this._persistence_get_stagingUnique());
        copy._persistence_set_run(this._persistence_get_run());
        copy._persistence_set_simName(this._persistence_get_simName());
        copy._persistence_set_instance(this._persistence_get_instance());
        copy._persistence_set_cycle(this._persistence_get_cycle());
        copy._persistence_set_warningCount(this._persistence_get_warningCount());
        copy._persistence_set_errorCount(this._persistence_get_errorCount());
        copy.setStartTime(this._persistence_get_startTime());
        copy.setEndTime(this._persistence_get_endTime());
        copy._persistence_set_config(this._persistence_get_config());
        copy._persistence_set_done(this._persistence_get_done());
        return copy;
    }

    /**
     * Also true for a run that was never finished, because endState starts at 0, the value of
     * ENDED.
     */
    public boolean isSuccessful() {
        return _persistence_get_endState() == ENDED;
    }

    public boolean isFailed() {
        return _persistence_get_endState() == FAILED;
    }

    public boolean isAborted() {
        return _persistence_get_endState() == ABORT;
    }

    public String getModelUnique() {
        return _persistence_get_modelUnique();
    }

    public void setStagingUnique(String unique) {
        _persistence_set_stagingUnique(unique);
    }

    public String getStagingUnique() {
        return _persistence_get_stagingUnique();
    }

    public String getExecUnique() {
        return _persistence_get_execUnique();
    }

    public void setExecUnique(String execUnique) {
        _persistence_set_execUnique(execUnique);
    }

    public String getRun() {
        return _persistence_get_run();
    }

    public void setSimName(String simName) {
        _persistence_set_simName(simName);
    }

    public String getSimName() {
        return _persistence_get_simName();
    }

    public int getInstance() {
        return _persistence_get_instance();
    }

    public int getCycle() {
        return _persistence_get_cycle();
    }

    public String getConfig() {
        return _persistence_get_config();
    }

    /**
     * Returns the live list, so changes made by callers affect what is persisted.
     */
    public Collection<CycleMessage> getDatasets() {
        return _persistence_get_datasets();
    }

    public void setDatasets(List<CycleMessage> datasets) {
        _persistence_set_datasets(datasets);
    }

    public int getErrorCount() {
        return _persistence_get_errorCount();
    }

    public void setErrorCount(int count) {
        _persistence_set_errorCount(count);
    }

    public int getWarningCount() {
        return _persistence_get_warningCount();
    }

    public void setWarningCount(int count) {
        _persistence_set_warningCount(count);
    }

    public long getStartTime() {
        return _persistence_get_startTime();
    }

    public Date getStartTimeTS() {
        return _persistence_get_startTimeTS();
    }

    /**
     * Only positive values are stored, each with a matching Date. setStartTime(0) is ignored,
     * leaving -1 and a null startTimeTS, which lets the loaders pass -1 for a missing time.
     */
    public void setStartTime(long startTime) {
        if (startTime > 0) {
            _persistence_set_startTime(startTime);
            _persistence_set_startTimeTS(new Date(startTime));
        }
    }

    public long getEndTime() {
        return _persistence_get_endTime();
    }

    public Date getEndTimeTS() {
        return _persistence_get_endTimeTS();
    }

    /**
     * Same rule as setStartTime, applied to the end time and endTimeTS.
     */
    public void setEndTime(long endTime) {
        if (endTime > 0) {
            _persistence_set_endTime(endTime);
            _persistence_set_endTimeTS(new Date(endTime));
        }
    }

    public boolean isDone() {
        return _persistence_get_done();
    }

    public boolean isEndedByDSM() {
        return endedByDSM;
    }

    public void setEndedByDSM(boolean end) {
        endedByDSM = end;
    }

    /**
     * A run ended by DSM is reported as not recordable; the flag changes only through
     * setEndedByDSM or readXML.
     */
    public boolean isRecordable() {
        return !isEndedByDSM();
    }

    private boolean isSubProcessExecuting() {
        return !execSubProcessStepStack.isEmpty();
    }

    /**
     * Routes one test event. If no start time is set yet, the first event that carries a timestamp
     * sets it. Events 20 and 41 add one to the error and warning counts. 40 saves currentStep and
     * clears it, 61 restores it, and 15 switches to the staged step unless the stack is nonempty.
     * 58 becomes a cycle message. Every event except 58 is then forwarded to currentStep, if there
     * is one.
     */
    public synchronized void notifyEventFired(TestEvent te) {
        if (_persistence_get_startTime() <= 0 && te.getTimestamp() != null) {
            setStartTime(te.getTimestamp().getTime());
        }

        switch (te.getEventId()
        ) {
            case 20:
                _persistence_set_errorCount(_persistence_get_errorCount() + 1);
                break;
            case 41:
                _persistence_set_warningCount(_persistence_get_warningCount() + 1);
                break;
            case 40:
                // remember the calling step while the subprocess runs
                execSubProcessStepStack.push(currentStep);
                currentStep = null;
                break;
            case 15:
                // During nested execution the switch is skipped; nextStep stays staged and can be
                // replaced by the next notifyNewStep.
                if (!isSubProcessExecuting()) {
                    switchSteps();
                }
                    break;
            case 61:
                // A 61 without a matching 40 leaves currentStep unchanged.
                if (!execSubProcessStepStack.isEmpty()) {
                    currentStep = execSubProcessStepStack.pop();
                }
                break;
            // This message is stored on the cycle, not on a step. The early return keeps it from
            // also being forwarded to currentStep. The list size is checked against the
            // MAX_SIZE limit.
            case 58:
                if (!isSubProcessExecuting()) {
                    // The message text is the short and long descriptions joined by ": " and
                    // tagged "D". Messages that arrive while the stack is nonempty are discarded.
                    _persistence_get_datasets().add(new CycleMessage(te.getShortDesc() + ": " + te.getLongDesc(), "D", this));
                    // With MAX_SIZE 32, the 33rd message makes the size 33, so index 0, the
                    // oldest, is removed and 32 remain.
                    if (_persistence_get_datasets().size() > MAX_SIZE) {
                        _persistence_get_datasets().remove(0);
                    }
                }
                return;
            default:
                    break;
        }
        // Forwarding comes after the counters change, so the step also sees events 20 and 41.
        if (currentStep != null) {
            currentStep.notifyEventFired(te);
        }
    }

    /**
     * Closes the active step, passing it the staged step's name and end flag, or null and false
     * when nothing is staged, then activates the staged step. With nothing staged, currentStep
     * ends up null.
     */
    private synchronized void switchSteps() {
        if (currentStep != null) {
            currentStep.notifyStepDone
                    (ts, nextStep == null ? null : nextStep.getStepName(), nextStep == null ? false : nextStep.isEndStep());
        }
        currentStep = nextStep;
        nextStep = null;
    }

    /**
     * Records the node's name and end flag and stages a new NodeExecHistory, which becomes active
     * only at the next event 15. The step enters stepHistory as soon as it is staged and may evict
     * the oldest entry. If construction throws, a warning is logged and nextStep keeps its
     * previous value.
     */
    public synchronized void notifyNewStep(TestNode node) {
        this.lastStepName = node.getName();
        this.lastStepIsEnd = node.isEndNode();

        try {
            nextStep = new NodeExecHistory(ts, node);
            stepHistory.add(nextStep);

        } catch (Exception e) {
            LOGGER.warn("Could not create NodeExecHistory: " + e.getMessage(), e);
        }
    }

    /**
     * Property notifications reach only the active step; with none, for example during nested
     * execution, they are dropped.
     */
    public synchronized void notifyPropUsed(String sKey, Object value) {
        if (currentStep != null) {
            currentStep.notifyPropUsed(sKey, value);
        }
    }

    public synchronized void notifyPropSet(String sKey, Object vValue) {
        if (currentStep != null) {
            currentStep.notifyPropSet(sKey, vValue);
        }
    }

    /**
     * Does nothing; steps are closed by switchSteps and notifyModelDone.
     */
    public synchronized void notifyStepDone(String nextStepToExec) {
        // ignored
    }

    /**
     * Finishes the run; later calls return early because done is set. The end time is the wall
     * clock at this call. An active step is closed with the last announced name and end flag, and
     * its end state becomes the cycle's; with no active step, the state is derived from those two
     * values. Clearing ts, currentStep and nextStep drops the references to the execution.
     */
    public synchronized void notifyModelDone() {
        if (_persistence_get_done()) {
            return;
        }

        setEndTime(System.currentTimeMillis());
        if (currentStep != null) {
            currentStep.notifyStepDone(ts, lastStepName, lastStepIsEnd);
            _persistence_set_endState(currentStep.getEndState());
        } else {
            _persistence_set_endState(evaluateStepEndState(lastStepName, lastStepIsEnd));
        }
        currentStep = nextStep = null;
        ts = null;
        _persistence_set_done(true);
    }

    /**
     * Only an end node named exactly "fail" or "abort" gives FAILED or ABORT. Anything else gives
     * ENDED, including a node named "fail" that is not an end node, so ("fail", false) returns 0.
     */
    public static int evaluateStepEndState(String stepName, boolean endStep) {
        int endState = CycleExecHistory.ENDED;
        if (endStep) {
            if ("fail".equals(stepName)) {
                endState = CycleExecHistory.FAILED;
            } else if ("abort".equals(stepName)) {
                endState = CycleExecHistory.ABORT;
            }
        }
        return endState;
    }

	/**
	 * Fills this instance from a writeXML element, with ENDED, -1 for instance and cycle, and 0
	 * for both counts given as fallbacks for their numbers.
	 */
	private void readXML(Element e, boolean readDataSetAccess) {
        _persistence_set_endState(StrUtil.safeIntValue((XMLUtils.findChildGetItsText(e, ENDED_TAG)), ENDED));
        _persistence_set_modelUnique(XMLUtils.findChildGetItsText(e, MODELUNIQUE_TAG));
        _persistence_set_execUnique(XMLUtils.findChildGetItsText(e, CYCLEUNIQUE_TAG));
        _persistence_set_stagingUnique(XMLUtils.findChildGetItsText(e, STAGINGUNIQUE_TAG));
        _persistence_set_run(XMLUtils.findChildGetItsText(e, RUN_TAG));
        _persistence_set_simName(XMLUtils.findChildGetItsText(e, SIM_TAG));
        _persistence_set_instance(StrUtil.safeIntValue((XMLUtils.findChildGetItsText(e, INSTANCE_TAG)), -1));
        _persistence_set_cycle(StrUtil.safeIntValue((XMLUtils.findChildGetItsText(e, CYCLE_TAG)), -1));
        _persistence_set_config(XMLUtils.findChildGetItsText(e, CONFIG_TAG));
        _persistence_set_warningCount(StrUtil.safeIntValue((XMLUtils.findChildGetItsText(e, "WarningCount")), 0));
        _persistence_set_errorCount(StrUtil.safeIntValue((XMLUtils.findChildGetItsText(e, "ErrorCount")), 0));
        // writeXML emits -1 for an unset time and the setters ignore it, so an unset time reads
        // back as -1.
        setStartTime(StrUtil.safeLongValue((XMLUtils.findChildGetItsText(e, START_TAG)), -1));
        setEndTime(StrUtil.safeLongValue((XMLUtils.findChildGetItsText(e, END_TAG)), -1));
        if (getEndTime() > 0) {
            _persistence_set_done(true);
        }
        endedByDSM = StrUtil.safeBooleanValue((XMLUtils.findChildGetItsText(e, END_DSM_TAG)), false);

        Element workflowEl = XMLUtils.findChildElement(e, WORKFLOW_TAG);
        // Emptied first so the loaded steps replace any existing ones. The buffer keeps its
        // current capacity, so when the element lists more steps than that, only the last ones in
        // document order remain.
        stepHistory.clear();
        if (workflowEl != null) {
            List<Element> nodeHistory = XMLUtils.getChildNodeList(workflowEl, "StepExecHistory", true);
            for (Element nodeEl : nodeHistory) {
                NodeExecHistory neh = new NodeExecHistory(nodeEl);
                stepHistory.add(neh);
            }
        }
        // read messages
        Element dse = XMLUtils.findChildElement(e, DATASETS_TAG);
        // Messages load only when asked, and each is pointed back at this record so its cycle
        // property refers to this instance.
        if (dse != null && readDataSetAccess) {
            CycleMessage.readAllMessages(dse, _persistence_get_datasets());
            for (CycleMessage m : (List<CycleMessage>) _persistence_get_datasets()) {
                m.setCycle(this);
            }
        }
    }

    /**
     * Writes only the opening CycleHistory tag with its attributes; the caller must close it with
     * exportAsXMLClose.
     */
    public void exportAsXML(PrintWriter w) {
        exportAsXML(w, false);
    }

    /**
     * Collects the fields into attributes of a single open tag and leaves the element open, so
     * nested content can be streamed before exportAsXMLClose. Start and End, with Date.toString
     * renderings, are written only when positive. EndedByDSM is not part of this form. When
     * exportMessages is true, each message is written directly after the open tag.
     */
    public void exportAsXML(PrintWriter w, boolean exportMessages) {
        HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put(CYCLEUNIQUE_TAG, getExecUnique());
        attrs.put(ENDED_TAG, Integer.toString(_persistence_get_endState()));
        attrs.put(MODELUNIQUE_TAG, getModelUnique());
        attrs.put(RUN_TAG, getRun());
        attrs.put(SIM_TAG, getSimName());
        attrs.put(INSTANCE_TAG, Integer.toString(getInstance()));
        attrs.put(CYCLE_TAG, Integer.toString(getCycle()));
        attrs.put("WarningCount", Integer.toString(getWarningCount()));
        attrs.put("ErrorCount", Integer.toString(getErrorCount()));
        if (getStartTime() > 0) {
            attrs.put(START_TAG, Long.toString(getStartTime()));
            attrs.put(START_TS_TAG, new Date(getStartTime()).toString());
        }
        if (getEndTime() > 0) {
            attrs.put(END_TAG, Long.toString(getEndTime()));
            attrs.put(END_TS_TAG, new Date(getEndTime()).toString());
        }
        attrs.put(CONFIG_TAG, getConfig());
        attrs.put(STAGINGUNIQUE_TAG, getStagingUnique());
        XMLUtils.streamOpenTag(w, CYCLEHISTORY_TAG, attrs);

        if (exportMessages) {
            Collection<CycleMessage> messages = getDatasets();
            for (CycleMessage msg : messages) {
                msg.exportAsXML(w);
            }
        }
    }

    /**
     * Closes the tag opened by exportAsXML and ends the line.
     */
    public void exportAsXMLClose(PrintWriter w) {
        XMLUtils.streamCloseTag(w, CYCLEHISTORY_TAG);
        w.println();
    }

    /**
     * Returns the live buffer itself, so callers see later additions and evictions.
     */
    public Buffer getStepHistories() {
        return stepHistory;
    }

    /**
     * Returns the real-time configuration name, or an empty string when there is no test case or
     * no such configuration. It needs ts to be set, which holds when the TestExec constructor
     * calls it.
     */
    private String findConfig() {
        TestCase tc = ts.getTestCase();
        String config = "";
        if (tc != null && tc.getRealTimeConfig() != null) {
            Configuration c = tc.getRealTimeConfig();
            config = c.getName();
        }
        return config;
    }

    /**
     * Serializes into an in-memory writer that starts at 1024 characters, optionally after the XML
     * header, then passes the text through XMLUtils formatting.
     */
    public String toXML(boolean header, boolean nodeHistoryToo) {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
        PrintWriter pw = bw.getPW();
        if (header) {
            XMLUtils.streamXMLHeader(pw);
        }
        writeXML(pw, nodeHistoryToo);
        return XMLUtils.formatAsXMLIfItLooksLikeXML(bw.close());
    }

    /**
     * Writes the element form that readXML reads. Unlike exportAsXML, it always writes Start and
     * End, -1 included, and still formats that value through the date formatter. It also writes
     * the messages and EndedByDSM. With nodeHistoryToo, the step buffer goes under Workflow.
     */
    public void writeXML(PrintWriter pw, boolean nodeHistoryToo) {
        XMLUtils.streamOpenTag(pw, CYCLEHISTORY_TAG);
        XMLUtils.streamTagAndChild(pw, ENDED_TAG, String.valueOf(_persistence_get_endState()));
        XMLUtils.streamTagAndChild(pw, MODELUNIQUE_TAG, _persistence_get_modelUnique());
        XMLUtils.streamTagAndChild(pw, CYCLEUNIQUE_TAG, _persistence_get_execUnique());
        XMLUtils.streamTagAndChild(pw, STAGINGUNIQUE_TAG, _persistence_get_stagingUnique());
        XMLUtils.streamTagAndChild(pw, RUN_TAG, _persistence_get_run());
        XMLUtils.streamTagAndChild(pw, SIM_TAG, _persistence_get_simName());
        XMLUtils.streamTagAndChild(pw, INSTANCE_TAG, String.valueOf(_persistence_get_instance()));
        XMLUtils.streamTagAndChild(pw, CYCLE_TAG, String.valueOf(_persistence_get_cycle()));
        XMLUtils.streamTagAndChild(pw, "WarningCount", String.valueOf(_persistence_get_warningCount()));
        XMLUtils.streamTagAndChild(pw, "ErrorCount", String.valueOf(_persistence_get_errorCount()));
        XMLUtils.streamTagAndChild(pw, CONFIG_TAG, _persistence_get_config());
        XMLUtils.streamOpenTag(pw, DATASETS_TAG);
        CycleMessage.writeAllMessages(pw, _persistence_get_datasets());
        XMLUtils.streamCloseTag(pw, DATASETS_TAG);
        XMLUtils.streamTagAndChild(pw, START_TAG, String.valueOf(_persistence_get_startTime()));
        XMLUtils.streamTagAndChild(pw, START_TS_TAG, localDateFormatterRef.get().format(new Date(_persistence_get_startTime())));
        XMLUtils.streamTagAndChild(pw, END_TAG, String.valueOf(_persistence_get_endTime()));
        XMLUtils.streamTagAndChild(pw, END_TS_TAG, localDateFormatterRef.get().format(new Date(_persistence_get_endTime())));
        XMLUtils.streamTagAndChild(pw, END_DSM_TAG, String.valueOf(endedByDSM));

        if (nodeHistoryToo) {
            XMLUtils.streamOpenTag(pw, WORKFLOW_TAG);
            // Copying first leaves the buffer's own order untouched. CircularFifoBuffer iterates
            // oldest first, so the reversed copy writes the newest step first.
            List<NodeExecHistory> oldestLast = new ArrayList<NodeExecHistory>(stepHistory);
            Collections.reverse(oldestLast);

            for (NodeExecHistory neh : oldestLast) {
                neh.writeXML(pw);
            }
            XMLUtils.streamCloseTag(pw, WORKFLOW_TAG);
        }

        XMLUtils.streamCloseTag(pw, CYCLEHISTORY_TAG);
    }

    /**
     * Runs before insert: run, simName and config pass through JpaUtil.MakeSafeLength with limits
     * of 255, 255 and 2048; 2048 is the declared length of CONFIG.
     */
    @PrePersist
    private void prePersist() {
        _persistence_set_run(JpaUtil.MakeSafeLength(_persistence_get_run(), 255));
        _persistence_set_simName(JpaUtil.MakeSafeLength(_persistence_get_simName(), 255));
        _persistence_set_config(JpaUtil.MakeSafeLength(_persistence_get_config(), 2048));
    }

    /**
     * Empties the owned message list before this row is removed.
     */
    @PreRemove
    private void preRemove() {
        getDatasets().clear();
    }

    /**
     * Returns the full element form, including step history, without the XML header.
     */
    public String toString() {
        return toXML(false, true);
    }

    /**
     * Applied to a clone: it clears the listener, fetch group, session and cached key so the copy
     * shares no tracking state with the source, then returns the same object.
     */
    public Object _persistence_post_clone() {
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * Object.clone copies fields one by one, so lists and buffers are shared with the original.
     * The class is Cloneable, so the catch can only pass another throwable on unchanged through
     * rethrow.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (java.lang.Throwable _x) {
            throw rethrow(_x);
        }
    }

    /**
     * Returns the primary key cached by the persistence layer, held apart from execUnique.
     */
    public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }

    public void _persistence_setId(Object id) {
        this._persistence_primaryKey = id;
    }

    /**
     * Ignores the factory and returns a blank instance from the no-arg constructor.
     */
    public Object _persistence_new(PersistenceObject factory) {
        return new CycleExecHistory();
    }

    /**
     * Reads a persistent field by attribute name, boxing primitives; an unmatched name returns
     * null. Unlike the typed getters, it does no fetch check.
     */
    public Object _persistence_get(String attribute) {
        if (attribute == "cycle") {
                return this.cycle;
            } else if (attribute == "modelUnique") {
                    return this.modelUnique;
                } else
                    if (attribute == "simName") {
                        return this.simName;
                    } else if (attribute == "datasets") {
                            return this.datasets;
                        } else if (attribute == "done") {
                                return this.done;
                            } else if (attribute == "warningCount") {
                                    return this.warningCount;
                                } else if (attribute == "errorCount") {
                                        return this.errorCount;
                                    } else if (attribute == "run") {
                                            return this.run;
                                        } else if (attribute == "endTime") {
                                                return this.endTime;
                                            } else if (attribute == "startTime") {
                                                    return this.startTime;
                                                } else if (attribute == "stagingUnique") {
                                                        return this.stagingUnique;
                                                    } else if (attribute == "endTimeTS") {
                                                            return this.endTimeTS;
                                                        } else if (attribute == "execUnique") {
                                                                return this.execUnique;
                                                            } else if (attribute == "config") {
                                                                    return this.config;
                                                                } else if (attribute == "instance") {
                                                                        return this.instance; 
                                                                    } else if (attribute == "startTimeTS") {
                                                                            return this.startTimeTS;
                                                                        } else if (attribute == "endState") {
                                                                                return this.endState;
                                                                            } else {
                                                                                return null;
                                                                            }
    }

    /**
     * Writes a persistent field by attribute name with no fetch check or change event. Primitive
     * fields need the matching wrapper type, so a wrong type throws ClassCastException and null
     * throws NullPointerException. Unknown names are ignored.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "cycle") {
                this.cycle = ((java.lang.Integer) value).intValue();
                return;
            }
        if (attribute == "modelUnique") {
                this.modelUnique = (java.lang.String) value;
                return;
            }
        if (attribute == "simName") {
                this.simName = (java.lang.String) value;
                return;
            }
        if (attribute == "datasets") {
                this.datasets = (java.util.List) value;
                return ;
            }
        if (attribute == "done") {
                this.done = ((java.lang.Boolean) value).booleanValue();
                return ;
            }
        if (attribute == "warningCount") {
                this.warningCount = ((java.lang.Integer) value).intValue();
                return ;
            }
        if (attribute == "errorCount") {
                this.errorCount = ((java.lang.Integer) value).intValue();
                return ;
            }
        if (attribute == "run") {
                this.run = (java.lang.String) value;
                return ;
            }
        if (attribute == "endTime") {
                this.endTime = ((java.lang.Long) value).longValue();
                return ;
            }
        if (attribute == "startTime") {
                this.startTime = ((java.lang.Long) value).longValue();
                return ;
            }
        if (attribute == "stagingUnique") {
                this.stagingUnique = (java.lang.String) value;
                return ;
            }
        if (attribute == "endTimeTS") {
                this.endTimeTS = (java.util.Date) value;
                return ;
            }
        if (attribute == "execUnique") {
                this.execUnique = (java.lang.String) value;
                return ;
            }
        if (attribute == "config") {
                this.config = (java.lang.String) value;
                return ;
            }
        if (attribute == "instance") {
                this.instance = ((java.lang.Integer) value).intValue();
                return ;
            }
        if (attribute == "startTimeTS") {
                this.startTimeTS = (java.util.Date) value;
                return ;
            }
        if (attribute == "endState") {
                this.endState = ((java.lang.Integer) value).intValue();
                return ;
            }
    }

    /**
     * Every typed accessor follows one pattern: the getter first makes sure the attribute is
     * loaded; the setter does the same check, reports old and new values to the change listener,
     * then assigns. Primitive values are boxed into new wrapper objects before they are reported.
     */
    public int _persistence_get_cycle() {
        this._persistence_checkFetched("cycle");
        return cycle;
    }

    public void _persistence_set_cycle(int cycle) {
        this._persistence_checkFetchedForSet("cycle");
        this._persistence_propertyChange("cycle", new Integer(this.cycle), new Integer(cycle));
        this.cycle = cycle;
    }

    public String _persistence_get_modelUnique() {
        this._persistence_checkFetched("modelUnique");
        return modelUnique;
    }

    public void _persistence_set_modelUnique(String modelUnique) {
        this._persistence_checkFetchedForSet("modelUnique");
        this._persistence_propertyChange("modelUnique", this.modelUnique, modelUnique);
        this.modelUnique = modelUnique;
    }

    public String _persistence_get_simName() {
        this._persistence_checkFetched("simName");
        return simName;
    }

    public void _persistence_set_simName(String simName) {
        this._persistence_checkFetchedForSet("simName");
        this._persistence_propertyChange("simName", this.simName, simName);
        this.simName = simName;
    }

    public java.util.List _persistence_get_datasets() {
        this._persistence_checkFetched("datasets");
        return datasets;
    }

    public void _persistence_set_datasets(java.util.List datasets) {
        this._persistence_checkFetchedForSet("datasets");
        this._persistence_propertyChange("datasets", this.datasets, datasets);
        this.datasets = datasets;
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

    public String _persistence_get_run() {
        this._persistence_checkFetched("run");
        return run;
    }

    public void _persistence_set_run(String run) {
        this._persistence_checkFetchedForSet("run");
        this._persistence_propertyChange("run", this.run, run);
        this.run = run;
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

    public long _persistence_get_startTime() {
        this._persistence_checkFetched("startTime");
        return startTime;
    }

    public void _persistence_set_startTime(long startTime) {
        this._persistence_checkFetchedForSet("startTime");
        this._persistence_propertyChange("startTime", new Long(this.startTime), new Long(startTime));
        this.startTime = startTime;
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

    public java.util.Date _persistence_get_endTimeTS() {
        this._persistence_checkFetched("endTimeTS");
        return endTimeTS;
    }

    public void _persistence_set_endTimeTS(java.util.Date endTimeTS) {
        this._persistence_checkFetchedForSet("endTimeTS");
        this._persistence_propertyChange("endTimeTS", this.endTimeTS, endTimeTS);
        this.endTimeTS = endTimeTS;
    }

    public String _persistence_get_execUnique() {
        this._persistence_checkFetched("execUnique");
        return execUnique;
    }

    public void _persistence_set_execUnique(String execUnique) {
        this._persistence_checkFetchedForSet("execUnique");
        this._persistence_propertyChange("execUnique", this.execUnique, execUnique);
        this.execUnique = execUnique;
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

    public int _persistence_get_instance() {
        this._persistence_checkFetched("instance");
        return instance;
    }

    public void _persistence_set_instance(int instance) {
        this._persistence_checkFetchedForSet("instance");
        this._persistence_propertyChange("instance", new Integer(this.instance), new Integer(instance));
        this.instance = instance;
    }

    public java.util.Date _persistence_get_startTimeTS() {
        this._persistence_checkFetched("startTimeTS");
        return startTimeTS;
    }

    public void _persistence_set_startTimeTS(java.util.Date startTimeTS) {
        this._persistence_checkFetchedForSet("startTimeTS");
        this._persistence_propertyChange("startTimeTS", this.startTimeTS, startTimeTS);
        this.startTimeTS = startTimeTS;
    }

    public int _persistence_get_endState() {
        this._persistence_checkFetched("endState");
        return endState;
    }

    public void _persistence_set_endState(int endState) {
        this._persistence_checkFetchedForSet("endState");
        this._persistence_propertyChange("endState", new Integer(this.endState), new Integer(endState));
        this.endState = endState;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }

    /**
     * Sends an event only when a listener is attached and the two values are different references.
     * With the fresh wrappers from the primitive setters, the references always differ; passing
     * the same String instance sends nothing.
     */
    public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue) {
        if (this._persistence_listener != null) {
            if (oldValue != newValue) {
                this._persistence_listener.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
            }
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

    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return this._persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    public void _persistence_resetFetchGroup() {
    }

    /**
     * With no fetch group, every attribute counts as loaded; otherwise only the attributes the
     * group contains.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /**
     * Hands an unloaded attribute to EntityManagerImpl before the caller reads the field.
     */
    public void _persistence_checkFetched(String attribute) {
        if (!this._persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /**
     * Same check before a write, using the handler meant for sets.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (!this._persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    /**
     * Throws any Throwable without declaring a checked exception: the cast to T is erased, so the
     * original object is thrown as is. The RuntimeException return type lets callers write throw
     * rethrow(x), but the method never returns.
     */
    private static <T extends Throwable> java.lang.RuntimeException rethrow(Throwable _x) throws T {
        throw (T) _x;
    }



}
