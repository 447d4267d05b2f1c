package com.obvelor.lisa.history;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;

/**
 * A test event that carries a history object (a CycleExecHistory, NodeExecHistory,
 * SuiteExecHistory, test run history or metric value/alert) to the listeners that record it.
 */
public class HistoryEvent extends TestEvent {
	private static final long serialVersionUID = 1L;

	/** The history object this event carries. */
	private Object historyObject;

	/**
	 * An event of a running test, with the run data taken from the execution.
	 *
	 * @param ts the execution the event belongs to
	 * @param cycleUid unique id of the cycle, kept as the short description
	 * @param stepName name of the step, "" for the whole cycle
	 * @param stepUid uid of the step, "" for the whole cycle
	 * @param event event id
	 * @param historyObject the history carried
	 */
	public HistoryEvent(TestExec ts, String cycleUid, String stepName, String stepUid, int event, Object historyObject) {
		this(ts.getTestExecInfo(), cycleUid, stepName, stepUid, event, historyObject);
	}

	/**
	 * An event of a running test, with the run data taken from the execution's info.
	 */
	public HistoryEvent(TestExec.TestExecInfo ts, String cycleUid, String stepName, String stepUid, int event, Object historyObject) {
		super(ts.getTestCase() == null ? null : ts.getTestCase().getName(), ts.getRun(), ts.getSimName(),
				ts.getInstance(), ts.getRobot(), event, cycleUid, null, stepName, stepUid);
		this.historyObject = historyObject;
	}

	/**
	 * An event of a running test for its current step.
	 */
	public HistoryEvent(TestExec ts, int event, Object historyObject) {
		this(ts, ts.getUniqueId(), ts.getCurrentNodeName(), ts.getCurrentNodeUid(), event, historyObject);
	}

	/**
	 * An event outside a running cycle (test ended, metrics).
	 *
	 * @param test name of the test (or source)
	 * @param run name of the run
	 * @param event event id
	 * @param uid unique id of the run or staging the history belongs to, kept as the short description
	 * @param historyObject the history carried
	 */
	public HistoryEvent(String test, String run, int event, String uid, Object historyObject) {
		super(test, run, null, 0, 0, event, uid, null, null, null);
		this.historyObject = historyObject;
	}

	/**
	 * An event of a suite, identified by its unique id.
	 */
	public HistoryEvent(String uid, int event, Object historyObject) {
		this(null, null, event, uid, historyObject);
	}

	public Object getHistoryObject() {
		return historyObject;
	}

	public void setHistoryObject(Object historyObject) {
		this.historyObject = historyObject;
	}

	/**
	 * Makes the step history of a subprocess event belong to the parent execution: the step is
	 * marked as run inside the subprocess step of the parent, and the event is moved to the
	 * parent's test, run and cycle.
	 *
	 * @param parent the execution of the calling test
	 * @param subprocessName name of the subprocess step in the parent
	 * @param te a history event carrying a NodeExecHistory
	 */
	public static void reparentNodeExecHistory(TestExec parent, String subprocessName, TestEvent te) {
		if (!(te instanceof HistoryEvent)) {
			return;
		}
		Object o = ((HistoryEvent) te).getHistoryObject();
		if (o instanceof NodeExecHistory) {
			NodeExecHistory neh = (NodeExecHistory) o;
			neh.setParentSubprocess(subprocessName);
			neh.setCycleUniqueId(parent.getUniqueId());
		}
		if (parent.getTestCase() != null) {
			te.setTest(parent.getTestCase().getName());
		}
		te.setRun(parent.getRun());
		te.setSimName(parent.getSimName());
		te.setInstance(parent.getInstance());
		te.setRobot(parent.getRobot());
		te.setShortDesc(parent.getUniqueId());
	}
}
