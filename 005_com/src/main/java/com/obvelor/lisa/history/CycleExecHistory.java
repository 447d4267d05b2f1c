/*
 * Records one simulation cycle run: its identity, warning and error counts, start and end times,
 * end state, and the dataset, companion, quiet-step and event-action messages, persisted through
 * JPA to HST_CYCLE_RUN and exportable as XML or JSON. During a live run the executor calls
 * notifyNewStep for each model node, which stages a NodeExecHistory as nextStep. The event
 * processor then feeds notifyEventFired, where a node-exec event runs switchSteps to close the
 * current step and promote the staged one; other events update counters, become cycle messages, or
 * go to the current step. notifyModelDone closes the last step and fixes the end state and done
 * flag. Subprocess events park the current step on a stack so nested nodes do not switch steps.
 * Instances can also be rebuilt from SAX attributes, a DOM element or a JDBC row; those carry no
 * execution info and no live step tracking.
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
import com.obvelor.util.QueueUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.log4j.Logger;
import org.eclipse.persistence.annotations.ExistenceChecking;
import org.eclipse.persistence.annotations.ExistenceType;
import org.eclipse.persistence.annotations.PrivateOwned;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Collects execution related info about particular simulation cycle
 */
@Entity
@ExistenceChecking(ExistenceType.ASSUME_EXISTENCE)
@Table(name = "HST_CYCLE_RUN")
public class CycleExecHistory implements Serializable, Cloneable {
  private final static VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
  
	private static Logger LOGGER = Logger.getLogger(CycleExecHistory.class.getName());
	/**
	 * Execution info given to the live-run constructors; it is null in instances built by the
	 * other constructors, yet findConfig, step creation and step closing all read it.
	 */
	private transient TestExec.TestExecInfo ts;
	/**
	 * Step that receives forwarded events; null before the first node-exec event, while a
	 * subprocess runs, and after notifyModelDone.
	 */
	private transient NodeExecHistory currentStep;
	/**
	 * Name and end flag of the most recent node given to notifyNewStep; notifyModelDone passes
	 * them when closing the final step or to evaluateStepEndState when no step is open.
	 */
	private transient String lastStepName;
  private transient boolean lastStepIsEnd;
	/**
	 * Staged by notifyNewStep and promoted to currentStep by the next switchSteps; until then its
	 * name and end flag are what the closing step is told comes next.
	 */
	private transient NodeExecHistory nextStep;
	/**
	 * Synthetic step built by addAggregateStep; it is closed alongside the step that was flagged
	 * as aggregate-ending.
	 */
	private transient NodeExecHistory aggregateStep;
	/**
	 * Steps suspended by subprocess-start events. While it is non-empty, node-exec events do not
	 * switch steps and dataset and companion events are not recorded, though event actions, errors
	 * and warnings still are.
	 */
	private transient Stack<NodeExecHistory> execSubProcessStepStack = new Stack<NodeExecHistory>();
  /**
   * Set by an aggregate-start event and cleared when the aggregate-ending step is closed; while
   * set, closing steps add no quiet-step message.
   */
  private transient boolean withinAggregateStep = false;

	/**
	 * Read once at class load, default 32. It caps the step ring buffer and the datasetEvents and
	 * datasets lists; a non-numeric property value makes class initialisation fail.
	 */
	private static int MAX_SIZE = Integer.valueOf(System.getProperty("lisa.CycleExecHistory.buffer.size", "32")); //Number of step per cycle to keep
	/**
	 * Replaces MAX_SIZE for the step ring buffer only, and only when the execution runs inside a
	 * VSE server; default 2.
	 */
	private static int MAX_VSE_SIZE = Integer.valueOf(System.getProperty("lisa.vse.CycleExecHistory.buffer.size", "2"));
	/**
	 * Bounded FIFO of NodeExecHistory objects: adding to a full queue evicts the oldest, so with
	 * capacity 32 the 33rd step drops the first. This initialiser serves the default, attribute,
	 * XML and JDBC constructors; the live constructor replaces it.
	 */
	@Transient
	private Queue stepHistory = QueueUtils
	    .synchronizedQueue(new CircularFifoQueue(MAX_SIZE));

	/**
	 * Tag names shared by the XML writers, the XML and SAX readers and the JSON export; renaming
	 * one stops older output from being read back.
	 */
	public static final String CYCLEHISTORY_TAG = "CycleHistory";
	public static final String ENDED_TAG = "EndedState";
	public static final String CYCLEUNIQUE_TAG = "CycleUniqueId";
	public static final String STAGINGUNIQUE_TAG = "StagingId";
	public static final String MODELUNIQUE_TAG = "ModelUniqueId";
	public static final String RUN_TAG = "Run";
	public static final String SIM_TAG = "Sim";
	public static final String INSTANCE_TAG = "Instance";
	public static final String CYCLE_TAG = "Cycle";
	public static final String CONFIG_TAG = "Configuration";
	public static final String WORKFLOW_TAG = "Workflow";
	public static final String DATASETS_TAG = "DataSets";
	public static final String COMPANIONS_TAG = "Companions";
	public static final String QUIET_STEPS_TAG = "QuietSteps";
	public static final String EVENT_ACTIONS_TAG = "EventActions";
	public static final String START_TAG = "Start";
	public static final String END_TAG = "End";
	public static final String START_TS_TAG = "StartTime";
	public static final String END_TS_TAG = "EndTime";
	public static final String END_DSM_TAG = "EndedByDSM";

	// ENDSTATE
	public static final int ENDED = 0;
	public static final int FAILED = 1;
	public static final int ABORT = 2;

	/**
	 * Read when this class loads; each thread's formatter uses the value current when that thread
	 * first formats a date.
	 */
	public static String DATE_FORMAT = StrUtil.safeString(
	    Environment.getProperty("lisa.reporting.date.format"),
	    "yyyy-MM-dd HH:mm:ss");

	/**
	 * Primary key; also written and read as CYCLEUNIQUE_TAG in every export form.
	 */
	@Id
	@Column(name = "CYCLE_RUN_ID", length = 50)
	private String execUnique; // link to cycle step executions
	
	@Column(name = "END_STATE")
	private int endState;
	
	@Column(name = "MODEL_UNIQUE", length = 50)                   /* cycle model unique id */
	private String modelUnique;
	
  @Column(name = "STAGING_UNIQUE", length = 50)                 /* staging unique id */
	private String stagingUnique;
	
	@Column(name = "RUN")                                         /* cycle run name */
	private String run;
	
	@Column(name = "SIM_NAME", nullable = false)                  /* sim name */
	private String simName;
	
	@Column(name = "INSTANCE", nullable = false)                  /* instance num */
	private int instance;
	
	@Column(name = "CYCLE_NUM", nullable = false)                 /* cycle num */
	private int cycle;
	
	@Column(name = "WARN_MSG_CNT")                                /* amount of warning messages */
	private int warningCount;
	
	@Column(name = "ERROR_MSG_CNT")                               /* amount of error messages */
	private int errorCount;

	/**
	 * -1 means unset. setStartTime ignores non-positive values, so startTimeTS stays null until a
	 * positive time arrives; endTime follows the same rule.
	 */
	@Column(name = "START_TIME", nullable = false)                /* cycle exec start time, milliseconds since Epoch */
	private long startTime = -1;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME_TS", nullable = false)             /* cycle exec start time as JDBC timestamp  */
	private Date startTimeTS;
	
	@Column(name = "END_TIME")                                    /* cycle exec end time, milliseconds since Epoch */
	private long endTime = -1;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "END_TIME_TS", nullable = false)               /* cycle exec end time as JDBC timestamp  */
	private Date endTimeTS;
	
	@Column(name = "CONFIG", nullable = false, length = 2048)                   /* real-time configuration */
	private String config;
	
	/**
	 * Owned dataset messages, removed with the cycle. notifyEventFired keeps them at MAX_SIZE, but
	 * readXML appends without that bound.
	 */
	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "cycle")     /* cycle datasets messages */
	private List<CycleMessage> datasets = new ArrayList<CycleMessage>();
	
	/**
	 * Set by notifyModelDone, or on load when a positive end time is present; once true,
	 * notifyModelDone does nothing.
	 */
	@Column(name = "DONE")
	private boolean done;
	
	/**
	 * Not persisted; set only through the setter or readXML, and isRecordable returns its
	 * negation.
	 */
	@Transient
	private boolean endedByDSM = false;
	
	/**
	 * Dataset-read events held until the next step switch, then replayed to the new current step
	 * and cleared.
	 */
	@Transient
	private transient List<TestEvent> datasetEvents = new ArrayList<TestEvent>();
	
	/**
	 * Incremented by every switchSteps; quiet-step and event-action messages are prefixed with it,
	 * so after the first switch they start with "1`: ".
	 */
	@Transient
	private transient int stepIndex = 0;

	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "cycle")     /* cycle companion steps messages */
  private List<CycleMessage> companions = new ArrayList<CycleMessage>();

  @PrivateOwned
  @OneToMany(cascade = CascadeType.ALL, mappedBy = "cycle")     /* cycle quiet steps messages */
  private List<CycleMessage> quiteSteps = new ArrayList<CycleMessage>();
  
  @PrivateOwned
  @OneToMany(cascade = CascadeType.ALL, mappedBy = "cycle")     /* cycle event action steps */
  private List<CycleMessage> eventActions = new ArrayList<CycleMessage>();

	private static final long serialVersionUID = -9082984191499539872L;

	/**
	 * Default constructor for persistence framework
	 */
	protected CycleExecHistory() {
	}

	public CycleExecHistory(TestExec ts) {
		// Delegates to the TestExecInfo constructor with the executor's info object.
		this(ts.getTestExecInfo());
	}
	
	public CycleExecHistory(TestExec.TestExecInfo ts) {
		this.ts = ts;
	  
	  // The VSE limit applies to this history only.
	  int size = MAX_SIZE;
	  // The ring buffer is rebuilt here, so the VSE cap affects this instance's step history only;
	  // dataset lists still use MAX_SIZE.
	  if (ts.isInVSEServer()) {
	    LOGGER.debug("VSE never keeps more than "  + MAX_VSE_SIZE + " cycle exec history");
	    size = MAX_VSE_SIZE;
	  }

	  stepHistory = QueueUtils
        .synchronizedQueue(new CircularFifoQueue(size));
	  
		// A cycle with no test case is keyed to the model "unknown".
		modelUnique = (ts.getTestCase() != null) ? ts.getTestCase().getId() : "unknown";
		execUnique = ts.getUniqueId();
		stagingUnique = ts.getStagingUniqueId();
		run = ts.getRun();
		simName = ts.getSimName();
		instance = ts.getInstance();
		// The cycle number comes from the execution's robot number.
		cycle = ts.getRobot();
		
		// findConfig reads ts, so it must come after the ts assignment.
		config = findConfig();
	}

	public CycleExecHistory(Attributes attr) {
		execUnique = attr.getValue(CYCLEUNIQUE_TAG);
		// Integer.parseInt throws NumberFormatException on a missing or empty value, so the ended,
		// instance, cycle, ErrorCount and WarningCount attributes must be present; exportAsXML
		// always writes them.
		endState = Integer.parseInt(attr.getValue(ENDED_TAG));
		modelUnique = attr.getValue(MODELUNIQUE_TAG);
		run = attr.getValue(RUN_TAG);
		instance = Integer.parseInt(attr.getValue(INSTANCE_TAG));
		cycle = Integer.parseInt(attr.getValue(CYCLE_TAG));
		config = attr.getValue(CONFIG_TAG);
		simName = attr.getValue(SIM_TAG);
		errorCount = Integer.parseInt(attr.getValue("ErrorCount"));
		warningCount = Integer.parseInt(attr.getValue("WarningCount"));
	  stagingUnique = attr.getValue(CycleExecHistory.STAGINGUNIQUE_TAG);

		String v = attr.getValue(END_TAG);
		// Missing or empty times become -1, which the setters ignore, leaving the fields at -1.
		setEndTime(v == null || v.length() == 0 ? -1 : Long.parseLong(v));
		v = attr.getValue(START_TAG);
    setStartTime(v == null || v.length() == 0 ? -1 : Long.parseLong(v));

		// A cycle counts as done only if a positive end time was loaded.
		done = endTime > 0;
	}

	public CycleExecHistory(Element e, boolean includeDataSetAccess) {
	 
		// Field initialisers run first, so the message lists exist and the step buffer has
		// capacity MAX_SIZE before readXML fills them.
		readXML(e, includeDataSetAccess);
	}

	public CycleExecHistory(ResultSet rs) throws SQLException {
		// Reads the HST_CYCLE_RUN columns directly; no message lists are loaded here.
		execUnique = rs.getString("CYCLE_RUN_ID");
		endState = rs.getInt("END_STATE");
		modelUnique = rs.getString("MODEL_UNIQUE");
		run = rs.getString("RUN");
		simName = rs.getString("SIM_NAME");
		instance = rs.getInt("INSTANCE");
		cycle = rs.getInt("CYCLE_NUM");
		warningCount = rs.getInt("WARN_MSG_CNT");
		errorCount = rs.getInt("ERROR_MSG_CNT");
		// A zero or NULL time column reads as 0, which the setters ignore, so the field stays -1.
		setStartTime(rs.getLong("START_TIME"));
		setEndTime(rs.getLong("END_TIME"));
		config = rs.getString("CONFIG");
		done = rs.getBoolean("DONE");
	}

	/**
	 * Creates shallow clone of a current object
	 * 
	 * @return - Shallow clone of object
	 */
	@SuppressWarnings("synthetic-access")
  public CycleExecHistory makeShallowCopy() {
		// Copies only scalar fields; the copy starts with empty message lists, an empty step
		// buffer, no execution info, endedByDSM false and all step-tracking state reset.
		CycleExecHistory n1 = new CycleExecHistory();
		n1.setExecUnique(getExecUnique());
		n1.endState = endState;
		n1.modelUnique = getModelUnique();
		n1.setStagingUnique(getStagingUnique());
		n1.run = getRun();
		n1.setSimName(getSimName());
		n1.instance = getInstance();
		n1.cycle = getCycle();
		n1.setWarningCount(getWarningCount());
		n1.setErrorCount(getErrorCount());
		n1.setStartTime(getStartTime());
		n1.setEndTime(getEndTime());
		n1.config = getConfig();
		n1.done = isDone();
		return n1;
	}

	public boolean isSuccessful() {
		// Compares against the ENDED, FAILED and ABORT codes; a cycle not yet done still holds 0
		// and so reads as successful.
		return endState == ENDED;
	}

	public boolean isFailed() {
		return endState == FAILED;
	}

	public boolean isAborted() {
		return endState == ABORT;
	}

	public String getModelUnique() {
		return modelUnique;
	}

	public void setStagingUnique(String unique) {
	  stagingUnique = unique;
	}

	public String getStagingUnique() {
		return stagingUnique;
	}
	
	public String getExecUnique() {
		return execUnique;
	}

	public void setExecUnique(String execUnique) {
		this.execUnique = execUnique;
	}

	public String getRun() {
		return run;
	}

	public void setSimName(String simName) {
		this.simName = simName;
	}

	public String getSimName() {
		return simName;
	}

	public int getInstance() {
		return instance;
	}

	public int getCycle() {
		return cycle;
	}

	public String getConfig() {
		return config;
	}

	public Collection<CycleMessage> getDatasets() {
		return datasets;
	}

  public Collection<CycleMessage> getCompanions() {
    return companions;
  }

  public Collection<CycleMessage> getQuiteSteps() {
    return quiteSteps;
  }

	public List<TestEvent> getDatasetEvents() {
		return datasetEvents;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int count) {
		errorCount = count;
	}

	public int getWarningCount() {
		return warningCount;
	}

	public void setWarningCount(int count) {
		warningCount = count;
	}

	public long getStartTime() {
		return startTime;
	}

  public Date getStartTimeTS() {
    return startTimeTS;
  }

	public void setStartTime(long startTime) {
	  // Non-positive values such as -1 or 0 are ignored, so a set time is never cleared, though a
	  // later positive value replaces it.
	  if (startTime > 0) {
	    this.startTime = startTime;
	    startTimeTS = new Date(startTime);
	  }
	}

	public long getEndTime() {
		return endTime;
	}
	

  public Date getEndTimeTS() {
    return endTimeTS;
  }

	public void setEndTime(long endTime) {
	  if (endTime > 0) {
	    this.endTime = endTime;
	    endTimeTS = new Date(endTime);
	  }
	}

	public boolean isDone() {
		return done;
	}

	public boolean isEndedByDSM() {
		return endedByDSM;
	}

	public void setEndedByDSM(boolean end) {
		endedByDSM = end;
	}

	/**
	 * Cycles ended by DSM are reported as not recordable.
	 */
	public boolean isRecordable() {
		return !isEndedByDSM();
	}
	
	private boolean isSubProcessExecuting(){
	  return !execSubProcessStepStack.isEmpty();
	}

	/**
	 * Event processor calls this to add event to current step
	 */
	public synchronized void notifyEventFired(TestEvent te) {
		if (startTime <= 0 && te.getTimestamp() != null) {
			// The first timestamped event fixes the start time when none was set; later events do
			// not move it.
			setStartTime(te.getTimestamp().getTime());
		}

		switch (te.getEventId()) {
		case TestEvent.EVENT_NODEEXEC: // step starting
			// Nodes run inside a subprocess must not replace the outer step, so their start events
			// are ignored here.
			if (!isSubProcessExecuting() )
			  switchSteps();
			break;
		case TestEvent.EVENT_ERROR: // error
			errorCount++;
			break;
    case TestEvent.EVENT_SUBPROCESS: // subprocess starts
      //push previous step
      execSubProcessStepStack.push(currentStep);
      currentStep = null;
      break;
      
    case TestEvent.EVENT_SUBPROCESS_ENDED: // subprocess ends
			// An end event without a matching start leaves currentStep unchanged.
			if (!execSubProcessStepStack.isEmpty()){
  			//pop in the previous step
			  currentStep = execSubProcessStepStack.pop();
			}
      break;
      
		case TestEvent.EVENT_WARNING: // warning
			warningCount++;
			break;
		case TestEvent.EVENT_DATA_SET_READ: // dataset event
			// Dataset events are held back and replayed by switchSteps, so they attach to the step
			// that follows the read, not the one running now.
			if (!isSubProcessExecuting()) {
			  //note the last executed dataset event
				datasetEvents.add(te);
				// Bounded to MAX_SIZE by dropping the oldest entry.
				if (datasetEvents.size() > MAX_SIZE) {
					datasetEvents.remove(0);
				}
			  //add dataset message to the cycle
				datasets.add(new CycleMessage(te.getShortDesc() + ": "
				    + StrUtil.getMsgOnlyInEvent(te.getLongDesc()), "D", this));
	      // Same bound as datasetEvents: the oldest dataset message is removed once the list
	      // exceeds MAX_SIZE.
	      if (datasets.size() > MAX_SIZE) {
          datasets.remove(0);
        }

			}
			// Returning skips the forwarding at the end of the method.
			return; // we do not want to pass datasets to current steps
		  
	  case TestEvent.EVENT_COMPANION_EXECUTED: // companion event
			if (!isSubProcessExecuting() ) {
			  // Stored as type "C"; exportAsJson later splits these into pre- and post-companion
			  // arrays.
			  companions.add(new CycleMessage(te.getShortDesc() + "`: " + te.getLongDesc(), "C", this));
			}
			return; // we do not want to pass event to current steps
			
    case TestEvent.EVENT_LISTENER_CALLED: // event action
      // Recorded as type "A" even inside a subprocess; with stepIndex 4 the text begins "4`: ".
      eventActions.add(new CycleMessage(String.valueOf(stepIndex) + "`: " + te.getShortDesc() + "`: " + te.getLongDesc() , "A", this));
      return; // we do not want to pass event to current steps
		
    case TestEvent.EVENT_AGGREGATE_START: // aggregate starts
      withinAggregateStep = true;
      break;

    case TestEvent.EVENT_AGGREGATE_ENDED: // aggregate ends
      // The aggregate step is built from the end event; it is closed later, in switchSteps, when
      // the flagged step finishes.
      addAggregateStep(te);
      break;

    default:
			break;
		}

		// pass this event to current step
		if (currentStep != null)
			currentStep.notifyEventFired(te);
	}

	/**
	 * Add steps to the list of "quiet steps" (always called when
	 * switching steps)
	 */
	private void setQuietSteps(String s) {
	  // With stepIndex 3 and returned text "X", the stored message reads "3`: X" with type "Q".
	  CycleMessage m = new CycleMessage(String.valueOf(stepIndex) + "`: " + s, "Q", this);
	  quiteSteps.add(m);
	}

	/**
	 * Closes the current step, telling it the staged step's name and end flag, then promotes the
	 * staged step, bumps stepIndex and replays buffered dataset events to it.
	 */
	private synchronized void switchSteps() {
		if (currentStep != null) {
			String s = currentStep.notifyStepDone(ts, 
			    (nextStep == null?null:nextStep.getStepName()), (nextStep == null?false:nextStep.isEndStep()));
      // When the closing step ended an aggregate, the synthetic aggregate step is closed with the
      // same successor info and the quiet-step text is dropped.
      if (currentStep.isAggregateEndingStep()) {
        aggregateStep.notifyStepDone(ts,
            (nextStep == null?null:nextStep.getStepName()), (nextStep == null?false:nextStep.isEndStep()));
        s = null;
        withinAggregateStep = false;
      }
			if (s != null && ! withinAggregateStep) {
				setQuietSteps(s);
			}
		}

		// If no notifyNewStep came since the last switch, nextStep is null and the cycle has no
		// current step until the next switch.
		currentStep = nextStep;
		stepIndex++;

		// release any data events
		if (currentStep != null) {
			// Dataset events are replayed only when a step becomes current; otherwise they stay
			// buffered for a later switch.
			Iterator<TestEvent> i = datasetEvents.iterator();
			while (i.hasNext())
				currentStep.notifyEventFired(i.next());
			datasetEvents.clear();
		}
		// Cleared so the same staged step cannot be promoted twice.
		nextStep = null;
	}

	// Create a dummy step to clock aggregate call time
  private synchronized void addAggregateStep(TestEvent te) {
    // Does nothing without a current step, because the synthetic step's uid and the
    // aggregate-ending flag both hang on it.
    if (currentStep != null) {
      try {
        aggregateStep = new NodeExecHistory(ts, ts.getCurrentNode());
        aggregateStep.setStepName(te.getShortDesc());
        // The uid is the current step's uid, a hyphen and the event's short description, so a step
        // "A" and aggregate "B" give "A-B".
        aggregateStep.setStepUid(currentStep.getStepUid() + "-" + aggregateStep.getStepName());
        aggregateStep.setQuiet(false);
        aggregateStep.setStartTime(te.getTimestamp().getTime());
        // The response time is the event's long description parsed as an int, falling back to 0
        // when it is not numeric.
        aggregateStep.setResponseTimeMillis(StrUtil.safeIntValue(te.getLongDesc(), 0));
        currentStep.setAggregateEndingStep(true);
      } catch (Exception e) {
        // Any exception, such as a null event timestamp, is logged; if it occurs before the flag
        // is set, the current step is not marked as aggregate-ending.
        LOGGER.warn("Could not create NodeExecHistory for aggregate step: " + e.getMessage(), e);
      }
    }
  }

	/**
	 * Executor calls this method whenever it switches to a new model node
	 */
	public synchronized void notifyNewStep(TestNode node) {
	  // The name and end flag are recorded before the step object is built, so notifyModelDone
	  // sees them even if construction fails.
	  lastStepName = node.getName();
		lastStepIsEnd = node.isEndNode();
		try {
			nextStep = new NodeExecHistory(ts, node);
			// Every staged step enters the ring buffer, including nodes inside a subprocess that
			// never become current.
			stepHistory.add(nextStep);
		} catch (Exception e) {
			LOGGER.warn("Could not create NodeExecHistory: " + e.getMessage(), e);
		}
	}

	/**
	 * Event processor notifies about property used
	 */
	public synchronized void notifyPropUsed(String sKey, Object o) {
		// seems like there's a possibility for currentStep to be null
		if (currentStep != null)
			currentStep.notifyPropUsed(sKey, o);
	}

	/**
	 * Event processor notifies about property set
	 */
	public synchronized void notifyPropSet(String sKey, Object vValue) {
	  if (currentStep != null)
	    currentStep.notifyPropSet(sKey, vValue);
	}

	public synchronized void notifyStepDone(String nextStepToExec) {
	}

	/**
	 * Event processor notifies that the model has done
	 */
	public synchronized void notifyModelDone() {
		// Repeat calls are ignored, keeping the first end time and end state.
		if (done)
			return;
		setEndTime(System.currentTimeMillis());
		if (currentStep != null) {
		  
			// The final step has no successor, so it is closed with its own name and end flag in
			// that place.
			String s = currentStep.notifyStepDone(ts, lastStepName, lastStepIsEnd);
      if (s != null && ! withinAggregateStep) {
        setQuietSteps(s);
      }
			// The cycle's end state is taken from the final step.
			endState = currentStep.getEndState();
		} else {
			// no current step: derive the end state from the last step seen
			endState = evaluateStepEndState(lastStepName, lastStepIsEnd);
		}
		// Clearing both steps stops later events from reaching any step.
		nextStep = currentStep = null;
		done = true;
 
	}

	/**
	 * Only an end step named exactly "fail" or "abort" gives FAILED or ABORT; ("fail", true)
	 * yields FAILED, ("fail", false) and a null name yield ENDED.
	 */
	public static int evaluateStepEndState(final String stepName, boolean endStep) {

	  int endState = ENDED;
		
		if (endStep) {
			if ("fail".equals(stepName)) {
				endState = FAILED;
			} else if ("abort".equals(stepName)) {
				endState = ABORT;
			}
		}		
		return endState;
	}


	private void readXML(Element e, boolean readDataSetAccess) {
    // A missing or non-numeric end state reads as 0, that is ENDED; missing instance and cycle
    // read as -1, missing counts as 0.
    endState = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, ENDED_TAG), 0);
		modelUnique = XMLUtils.findChildGetItsText(e, MODELUNIQUE_TAG);
		execUnique = XMLUtils.findChildGetItsText(e, CYCLEUNIQUE_TAG);
		stagingUnique = XMLUtils.findChildGetItsText(e, STAGINGUNIQUE_TAG);
		run = XMLUtils.findChildGetItsText(e, RUN_TAG);
		simName = XMLUtils.findChildGetItsText(e, SIM_TAG);
		instance = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, INSTANCE_TAG), -1);
		cycle = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, CYCLE_TAG), -1);
		config = XMLUtils.findChildGetItsText(e, CONFIG_TAG);
    warningCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, "WarningCount"), 0);
    errorCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, "ErrorCount"), 0);

		// Times read as -1 when missing, and the setters ignore -1, so the fields keep their -1
		// defaults.
		setStartTime(StrUtil.safeLongValue(XMLUtils.findChildGetItsText(e, START_TAG), -1));
		setEndTime(StrUtil.safeLongValue(XMLUtils.findChildGetItsText(e, END_TAG), -1));
		
		if (getEndTime() > 0) {
			done = true;
		}
		
		// endedByDSM is restored only from this element form; the attribute and JDBC readers leave
		// it false.
		endedByDSM = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, END_DSM_TAG), false);

		Element workflowEl = XMLUtils.findChildElement(e, WORKFLOW_TAG);	
		// The buffer still has capacity MAX_SIZE here, so a workflow with 40 StepExecHistory
		// children keeps only the last 32 under the default.
		stepHistory.clear();
		if (workflowEl != null) {

		  List<Element> nodeHistory = XMLUtils.getChildNodeList(workflowEl, 
		      "StepExecHistory", true);
		  for (Element nodeEl : nodeHistory){
		    NodeExecHistory neh = new NodeExecHistory(nodeEl);
	      stepHistory.add(neh);
		  }
		}
		
		Element dse = XMLUtils.findChildElement(e, DATASETS_TAG);

		// Dataset messages load only when requested; companions, quiet steps and event actions
		// always load, and each message is pointed back at this cycle.
		if (dse != null && readDataSetAccess) {
		  CycleMessage.readAllMessages(dse, datasets);
		  for (CycleMessage m : datasets){
		    m.setCycle(this);
		  }
		}
		
    Element ce = XMLUtils.findChildElement(e, COMPANIONS_TAG);
    if (ce != null) {
      CycleMessage.readAllMessages(ce, companions);
      for (CycleMessage m : companions){
        m.setCycle(this);
      }
    }
    
    Element cq = XMLUtils.findChildElement(e, QUIET_STEPS_TAG);
    if (cq != null) {
      CycleMessage.readAllMessages(cq, quiteSteps);
      for (CycleMessage m : quiteSteps){
        m.setCycle(this);
      }
    }
    
    Element ca = XMLUtils.findChildElement(e, EVENT_ACTIONS_TAG);
    if (ca != null) {
      CycleMessage.readAllMessages(ca, eventActions);
      for (CycleMessage m : eventActions){
        m.setCycle(this);
      }
    }
	}

	public void exportAsJson(JSONObject jo) throws JSONException {
		// Exports identity and times with exportMessages set to false.
		exportAsJson(jo, false);
	}
	
	public void exportAsXML(PrintWriter w) {
		// Writes the attribute form read by the Attributes constructor, leaving the element open
		// for the messages that follow; callers must finish with exportAsXMLClose. Step history is
		// not written here.
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put(CYCLEUNIQUE_TAG, execUnique);
		attrs.put(ENDED_TAG, Integer.toString(endState));
		attrs.put(MODELUNIQUE_TAG, modelUnique);
		attrs.put(RUN_TAG, run);
		attrs.put(SIM_TAG, simName);
		attrs.put(INSTANCE_TAG, Integer.toString(instance));
		attrs.put(CYCLE_TAG, Integer.toString(cycle));
    attrs.put("WarningCount", Integer.toString(warningCount));
    attrs.put("ErrorCount", Integer.toString(errorCount));

    String dt = null;

		// Unset times are left out, and the Attributes constructor turns a missing time back into
		// -1.
		if (startTime > 0) {
			attrs.put(START_TAG, Long.toString(startTime));
      dt = new Date(startTime).toString();
      attrs.put(START_TS_TAG, dt);
		}
		if (endTime > 0) {
      attrs.put(END_TAG, Long.toString(endTime));
      dt = new Date(endTime).toString();
      attrs.put(END_TS_TAG, dt);
		}
		attrs.put(CONFIG_TAG, config);
		attrs.put(STAGINGUNIQUE_TAG, stagingUnique);
		XMLUtils.streamOpenTag(w, CYCLEHISTORY_TAG, attrs);

		// write out datasets
		Collection<CycleMessage> messages = this.getDatasets();
		Iterator<CycleMessage> itr = messages.iterator();
		while (itr.hasNext()) {
			CycleMessage msg = itr.next();
			msg.exportAsXML(w);
		}

    // write out companions
    itr = companions.iterator();
    while (itr.hasNext()) {
      CycleMessage msg = itr.next();
      msg.exportAsXML(w);
    }

    // write out quiet steps
    itr = quiteSteps.iterator();
    while (itr.hasNext()) {
      CycleMessage msg = itr.next();
      msg.exportAsXML(w);
    }
    
    // write out event actions
    itr = eventActions.iterator();
    while (itr.hasNext()) {
      CycleMessage msg = itr.next();
      msg.exportAsXML(w);
    }
	}

	public void exportAsJson(JSONObject attrs, boolean exportMessages) throws JSONException {
		// Numbers are written as strings. Companion messages are split by the tag
		// exportCompanionAsJson returns; tags other than the pre- and post-companion ones are
		// dropped, and empty arrays are not added.
		attrs.put(CYCLEUNIQUE_TAG, execUnique);
		attrs.put(ENDED_TAG, Integer.toString(endState));
		attrs.put(MODELUNIQUE_TAG, modelUnique);
		attrs.put(RUN_TAG, run);
		attrs.put(SIM_TAG, simName);
		attrs.put(INSTANCE_TAG, Integer.toString(instance));
		attrs.put(CYCLE_TAG, Integer.toString(cycle));
		attrs.put("WarningCount", Integer.toString(warningCount));
		attrs.put("ErrorCount", Integer.toString(errorCount));

		String dt = null;
		
		if (startTime > 0) {
		  attrs.put(START_TAG, Long.toString(startTime));
			dt = new Date(startTime).toString();
		  attrs.put(START_TS_TAG, dt);
		}
		if (endTime > 0) {
		  attrs.put(END_TAG, Long.toString(endTime));
			dt = new Date(endTime).toString();
		  attrs.put(END_TS_TAG, dt);
		}
		attrs.put(CONFIG_TAG, config);
		attrs.put(STAGINGUNIQUE_TAG, stagingUnique);
	
		if (companions.size() > 0) {

			// write out companions
			Iterator<CycleMessage> itr = companions.iterator();
			
			JSONArray preCompJa = new JSONArray();
	    JSONArray postCompJa = new JSONArray();  
	    
	    while (itr.hasNext()) {
				CycleMessage msg = itr.next();
				JSONObject compJo = new JSONObject();
				String tag = msg.exportCompanionAsJson(compJo);
				
				if (tag.equals("PreCompanion"))
				  preCompJa.put(compJo);
				else if (tag.equals("PostCompanion"))
				  postCompJa.put(compJo);
			}

			if (preCompJa.length() > 0) {
				attrs.put("PreCompanion", preCompJa);
			}
			
			if (postCompJa.length() > 0) {
				attrs.put("PostCompanion", postCompJa);
			}
		}
	}

	public void exportAsXMLClose(PrintWriter w) {
		// Closes the element opened by exportAsXML and ends the line.
		XMLUtils.streamCloseTag(w, CYCLEHISTORY_TAG);
		w.println();
	}

	public Queue getStepHistories() {
    // Returns the live queue, not a copy, typed as a raw Queue of NodeExecHistory.
    return stepHistory;
  }

	private String findConfig() {
		TestCase tc = ts.getTestCase();
		// A single space stands in when there is no test case or real-time configuration, keeping
		// the non-null CONFIG column filled.
		String config = " ";
		if(tc != null && tc.getRealTimeConfig() != null) {
			Configuration c = tc.getRealTimeConfig();
			config = c.getName();
		}
		return config;
	}

	public String toXML(boolean header, boolean nodeHistoryToo) {
		// Writes into an in-memory buffer; the header is optional so the output can be embedded in
		// a larger document.
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
		PrintWriter pw = bw.getPW();
		if (header) {
			XMLUtils.streamXMLHeader(pw);
		}
		writeXML(pw, nodeHistoryToo);
		// The result is passed through the formatter that applies only when the text looks like
		// XML.
		return XMLUtils.formatAsXMLIfItLooksLikeXML(bw.close());
	}


	public void writeXML(PrintWriter pw, boolean nodeHistoryToo) {
		// Writes the element-per-field form that readXML reads. Unlike exportAsXML, unset times
		// are written as -1, and their formatted form shows the instant just before the epoch.
		XMLUtils.streamOpenTag(pw, CYCLEHISTORY_TAG);
		XMLUtils.streamTagAndChild(pw, ENDED_TAG, String.valueOf(endState));
		XMLUtils.streamTagAndChild(pw, MODELUNIQUE_TAG, modelUnique);
		XMLUtils.streamTagAndChild(pw, CYCLEUNIQUE_TAG, execUnique);
	  XMLUtils.streamTagAndChild(pw, STAGINGUNIQUE_TAG, stagingUnique);
		XMLUtils.streamTagAndChild(pw, RUN_TAG, run);
		XMLUtils.streamTagAndChild(pw, SIM_TAG, simName);
		XMLUtils.streamTagAndChild(pw, INSTANCE_TAG, String.valueOf(instance));
		XMLUtils.streamTagAndChild(pw, CYCLE_TAG, String.valueOf(cycle));
		XMLUtils.streamTagAndChild(pw, "WarningCount", String.valueOf(warningCount));
		XMLUtils.streamTagAndChild(pw, "ErrorCount", String.valueOf(errorCount));
		XMLUtils.streamTagAndChild(pw, CONFIG_TAG, config);
		
		XMLUtils.streamOpenTag(pw, DATASETS_TAG);
		CycleMessage.writeAllMessages(pw, datasets);
		XMLUtils.streamCloseTag(pw, DATASETS_TAG);
    
		XMLUtils.streamOpenTag(pw, COMPANIONS_TAG);
		CycleMessage.writeAllMessages(pw, companions);
    XMLUtils.streamCloseTag(pw, COMPANIONS_TAG);

    XMLUtils.streamOpenTag(pw, QUIET_STEPS_TAG);
    CycleMessage.writeAllMessages(pw, quiteSteps);
    XMLUtils.streamCloseTag(pw, QUIET_STEPS_TAG);

    XMLUtils.streamOpenTag(pw, EVENT_ACTIONS_TAG);
    CycleMessage.writeAllMessages(pw, eventActions);
    XMLUtils.streamCloseTag(pw, EVENT_ACTIONS_TAG);

		XMLUtils.streamTagAndChild(pw, START_TAG, String.valueOf(startTime));
		XMLUtils.streamTagAndChild(pw, START_TS_TAG, localDateFormatterRef.get().format(new Date(startTime)));
		XMLUtils.streamTagAndChild(pw, END_TAG, String.valueOf(endTime));
		XMLUtils.streamTagAndChild(pw, END_TS_TAG, localDateFormatterRef.get().format(new Date(endTime)));
		XMLUtils.streamTagAndChild(pw, END_DSM_TAG, String.valueOf(endedByDSM));

		if (nodeHistoryToo) {
	    XMLUtils.streamOpenTag(pw, WORKFLOW_TAG);
			// Copies the queue into a list and writes from that snapshot rather than iterating the
			// queue itself; the cast holds because only NodeExecHistory objects are added.
			List<NodeExecHistory> nodeExecHistoryList = new ArrayList<NodeExecHistory>(stepHistory);
			for (NodeExecHistory neh  : nodeExecHistoryList) {
				neh.writeXML(pw);
			}
      XMLUtils.streamCloseTag(pw, WORKFLOW_TAG);
		}
		XMLUtils.streamCloseTag(pw, CYCLEHISTORY_TAG);
	}
	
	// One date format per thread, since SimpleDateFormat is not thread safe
  @SuppressWarnings("synthetic-access")
  static ThreadLocal<SimpleDateFormat> localDateFormatterRef = new ThreadLocal<SimpleDateFormat>() {
    // The pattern is read on each thread's first use, so DATE_FORMAT changes reach only threads
    // that have not formatted yet.
    @Override
    protected synchronized SimpleDateFormat initialValue() {
      return new SimpleDateFormat(CycleExecHistory.DATE_FORMAT);
    }
  };

	/**
	 * Truncates strings to their column lengths before every insert and update, so over-long run,
	 * sim or config values are shortened rather than rejected.
	 */
	@PrePersist
	@PreUpdate
	private void prePersist() {
		run = JpaUtil.MakeSafeLength(run, 255);
		simName = JpaUtil.MakeSafeLength(simName, 255);
		config = JpaUtil.MakeSafeLength(config, 2048);
	}

	/**
	 * Empties the dataset, companion and quiet-step lists before the cycle row is removed.
	 */
	@PreRemove
	private void preRemove() {
		getDatasets().clear();
		getCompanions().clear();
		getQuiteSteps().clear();
	}

	@Override
	public String toString() {
		// Produces the full element form including step history, without an XML header.
		return toXML(false, true);
	}
}
