/*
 * Runs a model archive (or an already staged coordinator) and shows its live progress in a Swing
 * panel. The archive is staged onto a coordinator, and a listener chain is registered on it.
 * HandleOnEventThreadListener moves each filtered event onto the Swing event thread, and
 * ExecutionFlowEventListener turns event ids into RunListener calls on a display chosen by archive
 * type. Displays nest: SuiteRunDisplay opens a TestRunDisplay tab per test instance, and
 * TestRunDisplay opens a StepRunDisplay tab per step, filter or assertion. A reentrant lock guards
 * the coordinator and the running and stopped flags, and a start after a stop destroys the old
 * coordinator, clears the display and stages again.
 */
package com.ca.l2w.gui;

import com.ca.l2w.ModuleL2W;
import com.ca.l2w.TransactionBundleEditor;
import com.ca.lisa.gui.StageHandler;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.lisa.testing.suitemon.SuiteMonitorGuages;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.controls.LisaBaselineLabel;
import com.obvelor.util.swing.controls.LisaTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The panel used to run model archive files.
 */
public class ModelRunPanel extends LisaGuiPanel {
	/**
	 * Shared by every display; StepRunDisplay and AbstractRunDisplay pick one in their getIcon by
	 * priority.
	 */
	private static final ImageIcon runningIcon = ModuleL2W.resources.getIcon("dot.blue.icon", new Object[0]);
	private static final ImageIcon endedIcon = ModuleL2W.resources.getIcon("dot.green.icon", new Object[0]);
	private static final ImageIcon warnIcon = ModuleL2W.resources.getIcon("dot.yellow.icon", new Object[0]);
	private static final ImageIcon errorIcon = ModuleL2W.resources.getIcon("dot.red.icon", new Object[0]);

	/**
	 * Null before staging and after cleanUpCoordinator; stage replaces it, and every use is under
	 * lock except getCoordinator and the event listener.
	 */
	private Coordinator c = null;
	private TestRegistry tr;
	private String coordServer;
	private ModelArchive mar;
	private StageHandler stageHandler;
	/**
	 * True only between a successful startRun and runEnded; stopRun leaves it true until the end
	 * events arrive.
	 */
	private boolean running = false;
	/**
	 * Set by stopRun, closePanel and runEnded; when true, the next startRun tears down and
	 * restages before starting.
	 */
	private boolean stopped = false;
	/**
	 * Same object as listenerPanel, typed as RunDisplay so ExecutionFlowEventListener can read it
	 * on each event.
	 */
	private RunDisplay listener;

	/**
	 * Stages the archive through the stage handler and propagates any staging failure to the
	 * caller.
	 */
	public ModelRunPanel(TestRegistry tr, String coordServer, ModelArchive mar, StageHandler stageHandler) throws Exception {
		this.tr = tr;
		this.coordServer = coordServer;
		this.mar = mar;
		this.stageHandler = stageHandler;
		// Staging must come first because setup reads the coordinator's name.
		stage(null);
		setup();
	}

	/**
	 * Staging failures are rethrown here, so c is set before setup() calls c.getName(),
	 * which depends on stage having succeeded.
	 */
	public ModelRunPanel(Coordinator c) {
		// No archive is kept, so isSuite and isVS are false and a TestRunDisplay is built;
		// runEnded later leaves the start action disabled.
		try {
			stage(c);
		} catch (Exception e2) {
			throw new IllegalStateException(e2);
		}
		setup();
	}

	@Override
	public String getAppName() {
		return ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.0"); //$NON-NLS-1$
	}

	@Override
	public boolean hasChanged() {
		return false;
	}

	@Override
	public String getContextHelpPage() {
		return null;
	}

	@Override
	public boolean isRegistryDependent() {
		// True only when a coordinator server name was given; the Coordinator-only constructor
		// never sets one.
		return coordServer != null;
	}

	@Override
	public String getHelpString() {
		return null;
	}

	/** start button listener */
	private final Action startAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			startRun();
		}
	};
	/** stop button listener */
	private final Action stopAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			stopRun();
		}
	};

	/**
	 * Reads the archive's declared type; false whenever there is no archive.
	 */
	private boolean isSuite() {
		return mar != null && ModelArchiveInfoType.SUITE.equals(mar.getMARInfo().getType());
	}

	private boolean isVS() {
		return mar != null && ModelArchiveInfoType.VIRTUAL_SERVICE.equals(mar.getMARInfo().getType());
	}

	/**
	 * create components and add them to panel
	 */
	private void setup() {
		// Drops any earlier display so setup can rebuild the panel's content.
		removeAll(); // reset in case of second run init

		setLayout(new BorderLayout(0, 0));
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		String name;
		try {
			// c must be non-null here; a failed remote call falls back to a resource string for
			// the title.
			name = c.getName();
		} catch (RemoteException e) {
			name = ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.1"); //$NON-NLS-1$
		}

		// Suite archives get a per-test tabbed display, virtual services a test display with a
		// tracking tab, and everything else, including the no-archive case, a plain test display.
		if (isSuite()) {
			listenerPanel = new SuiteRunDisplay(name);
		} else if (isVS()) { // Virtual services
			listenerPanel = new VsRunDisplay(name);
		} else {
			listenerPanel = new TestRunDisplay(name);
		}

		add(listenerPanel.getComponent(), BorderLayout.CENTER);

		// Both fields refer to one object; listenerPanel is used for clearing, listener for event
		// dispatch.
		listener = listenerPanel;

		// A freshly built panel can be started but not stopped.
		startAction.setEnabled(true);
		stopAction.setEnabled(false);
	}

	/** Start abstraction over {@link #setup()} so that we can add errors externally */
	private final List<Component> errorList = new LinkedList<Component>();

	/**
	 * Records the component under the list's own monitor so clear() can remove it later;
	 * BorderLayout keeps one component per region, so the newest error is the one laid out at the
	 * top.
	 */
	protected void addError(Component error) {
		synchronized (errorList) {
			errorList.add(error);
		}
		add(error, BorderLayout.NORTH);
	}

	/**
	 * Empties the display, then takes a snapshot of the error components and empties the list
	 * under its monitor, so the Swing removals run outside that monitor.
	 */
	private void clear() {
		listenerPanel.clear();
		List<Component> errorListCopy;
		synchronized (errorList) {
			errorListCopy = new ArrayList<Component>(errorList);
			errorList.clear();
		}
		errorListCopy.stream().forEach(this::remove);
	}

	/** End abstraction over {@link #setup()} */

	public Action getStartAction() {
		return startAction;
	}

	public Action getStopAction() {
		return stopAction;
	}

	/**
	 * Reentrant because closePanel holds it while calling stopRun, and startRun holds it while
	 * calling cleanUpCoordinator and stage, all of which lock again.
	 */
	private final Lock lock = new ReentrantLock();
	private AbstractRunDisplay listenerPanel;

	/**
	 * With a null argument the stage handler stages the stored registry, server and archive; the
	 * resulting coordinator gets a new listener chain, so each staging starts with fresh
	 * event-flow state.
	 */
	private void stage(Coordinator c) throws Exception {
		lock.lock();
		try {
			if (c == null) {
				//stage
				c = stageHandler.stageToCoordinator(tr, coordServer, mar);
			}
			this.c = c;
			// The filter limits delivery to the event ids ExecutionFlowEventListener asks for; the
			// wrapper queues each one onto the Swing thread.
			this.c.addTestEventListener(new HandleOnEventThreadListener(new ExecutionFlowEventListener(this)),
					ExecutionFlowEventListener.getEventFilter());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Null when nothing is staged or the remote call fails.
	 */
	public String getRunName() {
		lock.lock();
		try {
			return c == null ? null : c.getRunName();
		} catch (RemoteException e) {
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Ignored while running; any failure is shown in an error dialog and leaves the flags and
	 * actions as they were.
	 */
	public void startRun() {
		lock.lock();
		try {
			if (running) {
				return;
			}

			// After a stop the old coordinator is destroyed and a new one staged; setup is not
			// rerun, so the same display object is cleared and reused.
			if (stopped) {
				cleanUpCoordinator();
				clear();
				stage(null);
			}

			// The gauge tab is added only for a suite with more than one test; a virtual service
			// gets the tracking tab instead.
			if (c instanceof StagedSuite && listener instanceof SuiteRunDisplay && ((StagedSuite) c).getAllTests().size() > 1) {
				((SuiteRunDisplay) listener).addGuagePanel((StagedSuite) c);
			} else if (isVS()) {
				((VsRunDisplay) listener).addTrackingPanel(c);
			}

			// start
			stageHandler.startCoordinator(c);
			// Flags and actions change only after startCoordinator returns without throwing.
			running = true;
			stopped = false;
			startAction.setEnabled(false);
			stopAction.setEnabled(true);
		} catch (Exception ex) {
			String msg = ModuleLegacy.resources.get("trp.start.errorex") + " " + ex.getMessage();
			LisaGuiPanel.errorMsg(this, ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.3"), msg, ex);
			return;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Ignored unless running; the handler receives the current stopped flag, which closePanel sets
	 * to true just before calling this.
	 */
	public void stopRun() {
		lock.lock();
		try {
			if (!running) {
				return;
			}

			// running stays true and the actions are untouched; runEnded flips them when the end
			// events arrive.
			stageHandler.stopCoordinator(c, stopped);
			stopped = true;
		} catch (Exception ex) {
			String msg = ModuleLegacy.resources.get("trp.stop.errorex") + " " + ex.getMessage();
			LisaGuiPanel.errorMsg(this, ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.3"), msg, ex);
			return;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Called from the event listener on the Swing thread; may run more than once per run, each
	 * time setting the same state.
	 */
	private void runEnded() {
		lock.lock();
		try {
			running = false;
			stopped = true;
			// Restarting needs an archive to restage from, so without one the start action stays
			// disabled.
			startAction.setEnabled(mar != null);
			stopAction.setEnabled(false);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Used when closing a panel whose run never started; a remote failure is only logged.
	 */
	private void shutdownUnstartedTests() {
		lock.lock();
		try {
			if (c != null) {
				try {
					// The end request is sent only when the coordinator reports this status value.
					if (c.getStatus() == 1) {
						c.endTest(false);
					}
				} catch (RemoteException e) {
					cat.warn("Couldn't tell the coord to end the test", e);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The field is nulled even when the remote destroy fails, so a second call does nothing.
	 */
	private void cleanUpCoordinator() {
		lock.lock();
		try {
			if (c != null) {
				try {
					c.destroy();
				} catch (RemoteException e) {
					cat.debug("The remote instance of the coordinator does not exist. Ignoring the NoSuchObjectException."); //$NON-NLS-1$
				}
				c = null;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returning false keeps the panel open; that happens only when a run is active, closing is
	 * optional and the user answers no.
	 */
	@Override
	public boolean closePanel(boolean mustClose) {
		lock.lock();
		try {
			if (running) {
				if (!mustClose && !LisaGuiPanel.askYesNo(this, ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.1"), ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.2"))) { //$NON-NLS-1$
					return false;
				}
				// Set before stopRun so the stop handler receives true.
				stopped = true;
				stopRun();
			} else {
				// end the test ourselves if it was staged but never started
				shutdownUnstartedTests();
			}
		} finally {
			lock.unlock();
		}
		// Done after unlocking; destroy reaches cleanUpCoordinator, which takes the lock again.
		destroy();

		return true;
	}

	@Override
	protected void destroy() {
		cleanUpCoordinator();
		super.destroy();
	}

	/**
	 * Returns null for null content; otherwise a read-only editor with the caret at the start, so
	 * the view opens at the top.
	 */
	private static Component makeContentViewer(String content) {
		if (content == null) {
			return null;
		}

		// no file extension to go by, so just pick the default
		NetBeansEditorPanel editor = new NetBeansEditorPanel(TransactionBundleEditor.DEFAULT_EDITOR_TYPE);
		editor.setEditable(false);
		editor.setText(content);
		editor.setCaretPosition(0);
		return editor.getEditorPane();
	}

	/**
	 * Read-only text area of 5 rows by 25 columns for error and message text.
	 */
	private static Component makeTextArea(String error) {
		LisaTextArea area = new LisaTextArea(5, 25);
		area.setText(error);
		area.setEditable(false);
		return area;
	}

	public Coordinator getCoordinator() {
		return c;
	}

	public TestRegistry getTr() {
		return tr;
	}

	public void setTr(TestRegistry tr) {
		this.tr = tr;
	}

	public String getCoordServer() {
		return coordServer;
	}

	public void setCoordServer(String coordServer) {
		this.coordServer = coordServer;
	}

	public ModelArchive getMAR() {
		return mar;
	}

	public void setMAR(ModelArchive MAR) {
		mar = MAR;
	}

	/**
	 * Hands each event to the Swing thread and counts events queued but not yet run; past the
	 * limit, new events are dropped for good rather than deferred.
	 */
	private class HandleOnEventThreadListener implements TestEventListener {
		private static final int maxPending = 500;

		private final TestEventListener listener;
		private boolean maxPendingHit;
		private int pendingCount;

		public HandleOnEventThreadListener(TestEventListener listener) {
			this.listener = listener;
		}

		@Override
		public void testEvent(TestEvent e) throws Exception {
			// Inside the lambdas below this still means the listener instance, so both
			// synchronized blocks share one monitor.
			synchronized (this) {
				// The check is strict: at 500 pending one more is queued (501), and the next event
				// sees 501 > 500 and is dropped.
				if (pendingCount > maxPending) {
					// maxPendingHit is never reset, so the red throttling label is added at most
					// once per listener chain.
					if (!maxPendingHit) {
						maxPendingHit = true;
						cat.warn("Too many run events on " + mar.getMARInfo().getDisplayName() + ", throttling UI events");
						SwingUtilities.invokeLater(() -> {
							JLabel label = new LisaBaselineLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.HandleOnEventThreadListener.str.0")); //$NON-NLS-1$
							label.setForeground(Color.RED);
							label.setToolTipText(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.HandleOnEventThreadListener.str.1")); //$NON-NLS-1$
							label.setHorizontalAlignment(SwingConstants.RIGHT);
							ModelRunPanel.this.addError(label);
						});
					}
					return;
				}
				++pendingCount;
			}
			SwingUtilities.invokeLater(() -> {
				try {
					synchronized (this) {
						// Decremented on the Swing thread just before dispatch, so the count
						// covers only tasks still waiting in the queue.
						--pendingCount;
					}
					listener.testEvent(e);
				} catch (Exception e1) {
					// Logged here so a failing display update stays in this class's log.
					cat.error(e1.getMessage(), e1);
				}
			});
		}
	}

	/**
	 * Translates coordinator events into RunListener calls on the panel's current display and
	 * decides when the run has ended.
	 */
	private static class ExecutionFlowEventListener implements TestEventListener {
		/**
		 * Event ids handed to TestEvent.makeFilterGetOnly when the listener is registered.
		 */
		private static final int[] filter = new int[] {
				11, 82, 81, 83, 84, 86, 85, 47, 48, 13, 50, 20, 25, 23, 16, 24, 29, 64, 32, 33, 5
		};

		public static int[] getEventFilter() {
			return TestEvent.makeFilterGetOnly(filter);
		}

		private final ModelRunPanel modelRunPanel;
		/**
		 * Becomes true the first time the display reports running; end detection waits for it.
		 */
		private boolean hasStarted = false;
		/**
		 * Null until the first wire event arrives.
		 */
		private Boolean lastWasReceive; // direction of the last wire event
		private boolean lastWasResponse; // this is the active state

		public ExecutionFlowEventListener(ModelRunPanel modelRunPanel) {
			this.modelRunPanel = modelRunPanel;
		}

		public void reset() {
			hasStarted = false;
			lastWasReceive = null;
			lastWasResponse = false;
		}

		@Override
		public void testEvent(TestEvent e) throws Exception {
			// Read on every event so it always targets the display built by setup.
			RunDisplay listener = modelRunPanel.listener;

			switch (e.getEventId()) {
			// Only the end of this panel's own run, matched by run name, ends it; ended events
			// carrying other run names fall through to the checks below.
			case TestEvent.EVENT_TESTENDED:
				if (modelRunPanel.getCoordinator().getRunName().equals(e.getTestRun())) {
					listener.setEnded();
					modelRunPanel.runEnded();
				}
				break;
			case TestEvent.EVENT_START:
				listener.testStarted(e, e.getTestName());
				break;
			case TestEvent.EVENT_ABEND:
			case TestEvent.EVENT_ERROR:
			case TestEvent.EVENT_TESTDEFERROR:
			case TestEvent.EVENT_TESTRUNERROR:
			case TestEvent.EVENT_ABORT:
				// Descriptions that are null or begin with an XML header are not shown as errors.
				if (e.getLongDesc() != null && !e.getLongDesc().startsWith("<?xml")) {
					// if not starting with xml then probably an error message
					listener.error(e, e.getLongDesc());
				}
				break;
			// Both this and the assertion-start event parse the long description into an
			// AssertionInfo.
			case TestEvent.EVENT_CHECKRESULT: {
				AssertionInfo assertionInfo = parseAssertionInfo(e);
				listener.assertionFired(e, assertionInfo);
				break;
			}
			// The stop-test signal is what ends the current test display.
			case TestEvent.EVENT_STOPTESTSIGNAL:
				listener.testEnded(e, e.getTestName());
				break;
			case TestEvent.EVENT_SUITE_STARTING:
				listener.suiteStarted(e, e.getTestRun());
				break;
			case TestEvent.EVENT_SUITE_FINISHED:
				listener.suiteEnded(e, e.getTestRun());
				break;
			case TestEvent.EVENT_VSE_TRANS_MATCH:
				listener.vseMatch(e, "");
				break;
			case TestEvent.EVENT_VSE_NO_TRANS_MATCH:
				// no match
				listener.vseNoMatch(e, "");
				break;
			case TestEvent.EVENT_START_FILTER_PRE:
				listener.prefilterStarted(e, e.getShortDesc());
				break;
			case TestEvent.EVENT_START_STEP:
				listener.stepStarted(e, e.getShortDesc());
				break;
			case TestEvent.EVENT_START_FILTER_POST:
				listener.postfilterStarted(e, e.getShortDesc());
				break;
			case TestEvent.EVENT_START_ASSERTION:
				listener.assertionFired(e, parseAssertionInfo(e));
				break;
			case TestEvent.EVENT_WIRE_RECEIVED:
				handleWireEvent(e, true, e.getLongDesc());
				break;
			case TestEvent.EVENT_WIRE_SENDING:
				handleWireEvent(e, false, e.getLongDesc());
				break;
			default:
				break;
			}

			// Example: a TestRunDisplay reports running once a step tab is open, which sets
			// hasStarted; after the stop signal closes that tab it reports not running, and
			// runEnded fires.
			boolean running = listener.isRunning();
			if (running && !hasStarted) {
				// if not started, wait for it to start
				hasStarted = true;
			} else if (hasStarted && !running) {
				// if not running but we started, then we are done
				modelRunPanel.runEnded();
			} else if (hasStarted && modelRunPanel.getCoordinator().getStatus() == 3) {
				// also treat the coordinator's ended status as the end of the run
				modelRunPanel.runEnded();
			}
		}

		/**
		 * First wire event counts as a request whatever its direction, and each change of
		 * direction flips between request and response; send, send, receive, send gives request,
		 * request, response, request.
		 */
		private void handleWireEvent(TestEvent e, boolean receive, String data) {
			if (lastWasReceive == null) {
				lastWasReceive = receive;
				lastWasResponse = false; // first is always request
			} else if (lastWasReceive != receive) {
				// swapped state so new direction... so we always switch the
				// response to request and back again
				lastWasReceive = receive;
				lastWasResponse = !lastWasResponse;
			}

			if (lastWasResponse) {
				modelRunPanel.listener.response(e, data);
			} else {
				modelRunPanel.listener.request(e, data);
			}
		}
	}

	/**
	 * Immutable result of one assertion event; the one-argument constructor means a failed result
	 * with no actual or expected values.
	 */
	public static class AssertionInfo {
		private final String message;
		private final Boolean result;
		private final String actual;
		private final String expected;

		public AssertionInfo(String message) {
			this(message, false, null, null);
		}

		public AssertionInfo(String message, boolean result, String actual, String expected) {
			this.message = message;
			this.result = result;
			this.actual = actual;
			this.expected = expected;
		}

		public String getMessage() {
			return message;
		}

		public Boolean isResult() {
			return result;
		}

		public String getActual() {
			return actual;
		}

		public String getExpected() {
			return expected;
		}

		/**
		 * result is boxed from a boolean in both constructors, so the result line always appears;
		 * actual and expected lines appear only when present.
		 */
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();

			buffer.append(message).append("\n");
			if (result != null) {
				buffer.append(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.AssertionInfo.str.0")).append(result).append("\n"); //$NON-NLS-1$
			}
			if (actual != null) {
				buffer.append(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.AssertionInfo.str.1")).append("\n").append(actual).append("\n"); //$NON-NLS-1$
			}
			if (expected != null) {
				buffer.append(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.AssertionInfo.str.2")).append("\n").append(expected).append("\n"); //$NON-NLS-1$
			}

			return buffer.toString();
		}
	}

	/**
	 * @param e
	 *            the test event to parse.
	 * @return the assertion data out of the test event.
	 */
	private static AssertionInfo parseAssertionInfo(TestEvent e) {
		// The description is parsed into label-to-value pairs; the labels come from the core
		// module's resources, so they must match what the assertion wrote.
		String longDesc = e.getLongDesc();
		Map<String, String> map = StrUtil.parseEventDataArray(longDesc);

		String evalResultLabel = ModuleCore.resources.get("autogen.test.Assert.evalResultLabel");
		String actualValueLabel = ModuleCore.resources.get("autogen.test.Assert.actualValLabel");
		String expectedValueLabel = ModuleCore.resources.get("autogen.test.Assert.expectedValLabel");

		// The free text message is stored under the null key.
		String message = map.get(null);
		// Boolean.valueOf yields true only for the text true in any case, so a missing result
		// reads as false.
		boolean result = Boolean.valueOf(map.get(evalResultLabel));
		String actual = map.get(actualValueLabel);
		String expected = map.get(expectedValueLabel);
		return new AssertionInfo(message, result, actual, expected);
	}

	/**
	 * Leaf display for one step, filter or assertion: each event appends a labelled row to a
	 * scrolling grid. running starts true and only turns false through setEnded and the ended
	 * callbacks.
	 */
	private static class StepRunDisplay implements RunDisplay {
		private final String name;
		private MutableGrid<Component> grid;
		private Component component;
		private boolean running = true;
		/**
		 * Set by error() and by steps named abort or fail.
		 */
		private boolean error;
		/**
		 * Set by failed assertions and unmatched virtual service requests; the icon shows it only
		 * when there is no error.
		 */
		private boolean warn;
		private JTabbedPane requestResponsePane;

		public StepRunDisplay(String name) {
			this.name = name;
			init();
		}

		private void init() {
			MutableGridPanel gp = new MutableGridPanel();
			grid = (MutableGrid) gp;
			component = new JScrollPane(gp.getPanel(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}

		@Override
		public String getName() {
			return name;
		}

		public void clear() {
			grid.clear();
		}

		@Override
		public Component getComponent() {
			return component;
		}

		@Override
		public boolean isRunning() {
			return running;
		}

		@Override
		public boolean hasError() {
			return error;
		}

		@Override
		public Icon getIcon() {
			// Priority is error, then warning, then running, then ended.
			if (hasError()) {
				return errorIcon;
			} else if (warn) {
				return warnIcon;
			} else if (isRunning()) {
				return runningIcon;
			} else {
				return endedIcon;
			}
		}

		@Override
		public void setEnded() {
			this.running = false;
		}

		@Override
		public void suiteStarted(TestEvent e, String name) {
			grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.0"), new LisaBaselineLabel(name));
		}

		@Override
		public void suiteEnded(TestEvent e, String name) {
			setEnded();
		}

		@Override
		public void testStarted(TestEvent e, String name) {
			grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.1"), new LisaBaselineLabel(name));
		}

		@Override
		public void testEnded(TestEvent e, String name) {
			setEnded();
		}

		@Override
		public void stepStarted(TestEvent e, String name) {
			// Steps named abort or fail mark the display as errored before their row is added.
			if ("abort".equals(name) || "fail".equals(name)) {
				error = true;
			}

			grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.2"), new LisaBaselineLabel(name));
		}

		@Override
		public void stepEnded(TestEvent e, String name) {
			setEnded();
		}

		@Override
		public void prefilterStarted(TestEvent e, String name) {
			grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.3"), new LisaBaselineLabel(name));
		}

		@Override
		public void postfilterStarted(TestEvent e, String name) {
			// nothing is shown for postfilters
		}

		@Override
		public void assertionStarted(TestEvent e, String name) {
			grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.4"), new LisaBaselineLabel(name));
		}

		@Override
		public void error(TestEvent e, String error) {
			this.error = true;
			grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.5"), makeTextArea(error));
		}

		@Override
		public void assertionFired(TestEvent e, AssertionInfo assertion) {
			// With both values present the row shows actual and expected side by side in tabs;
			// otherwise a non-empty message other than N/A is shown as text, and in either case a
			// false result sets warn.
			if (assertion.getExpected() != null && assertion.getActual() != null) {
				Component expected = makeContentViewer(assertion.getExpected());
				Component actual = makeContentViewer(assertion.getActual());

				JTabbedPane tabs = new JTabbedPane(SwingConstants.TOP);
				tabs.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.6"), actual);
				tabs.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.7"), expected);
				grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.8"), tabs);

				if (!assertion.isResult()) {
					warn = true; // assertion failure
				}
			} else if (!StrUtil.isEmpty(assertion.getMessage()) && !"N/A".equals(assertion.getMessage())) { //$NON-NLS-1$
				grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.4"), makeTextArea(assertion.getMessage()));

				if (!assertion.isResult()) {
					warn = true; // assertion failure
				}
			}
			// else we just got an empty screen, so don't add anything
		}

		@Override
		public void request(TestEvent e, String request) {
			requestResponse(request, ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.9"));
		}

		@Override
		public void response(TestEvent e, String response) {
			requestResponse(response, ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.10"));
		}

		/**
		 * The first request or response adds one tabbed row; later calls add tabs to that same
		 * row, so all wire traffic for a step stays together in arrival order.
		 */
		private void requestResponse(String content, String title) {
			if (requestResponsePane == null) {
				requestResponsePane = new JTabbedPane(SwingConstants.TOP);
				grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.11"), requestResponsePane);
			}
			Component viewer = makeContentViewer(content);
			requestResponsePane.add(title, viewer);
		}

		@Override
		public void vseMatch(TestEvent e, String something) {
			// Both match and no-match rows share one label key and differ only in the fixed text.
			grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.12"), new LisaBaselineLabel("Match"));
		}

		@Override
		public void vseNoMatch(TestEvent e, String something) {
			warn = true;
			grid.add(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.12"), new LisaBaselineLabel("No Match"));
		}
	}

	/**
	 * Holds at most one current StepRunDisplay tab: each step, filter or assertion start closes
	 * the current tab and opens a new one, and the display counts as running only while a tab is
	 * current.
	 */
	private static class TestRunDisplay extends AbstractRunDisplay {
		private final String name;
		private SideTabEntry<RunDisplay> currentStepRunDisplay;
		private boolean error;

		public TestRunDisplay(String name) {
			super();
			this.name = name;
			super.init();
			currentStepRunDisplay = null;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		protected synchronized SideTabEntry<RunDisplay> getRunDisplay(TestEvent e) {
			return currentStepRunDisplay;
		}

		@Override
		public synchronized boolean isRunning() {
			return currentStepRunDisplay != null;
		}

		@Override
		public boolean hasError() {
			return error;
		}

		private RunDisplay newStepRunDisplay(String name) {
			return new StepRunDisplay(name);
		}

		/**
		 * Marks the tab's display ended before dropping it, so its icon leaves the running state.
		 */
		protected void endCurrentStep() {
			if (currentStepRunDisplay != null) {
				if (currentStepRunDisplay.getSideTab() != null) {
					currentStepRunDisplay.getSideTab().setEnded();
				}
				currentStepRunDisplay = null;
			}
		}

		@Override
		public void setEnded() {
			endCurrentStep();
		}

		@Override
		public void suiteEnded(TestEvent e, String name) {
			super.suiteEnded(e, name);
			endCurrentStep();
		}

		/**
		 * Forwards a step end to the current tab, then drops it, so isRunning turns false.
		 */
		@Override
		public synchronized void testEnded(TestEvent e, String name) {
			super.stepEnded(e, name);
			endCurrentStep();
		}

		@Override
		public void stepStarted(TestEvent e, String name) {
			// The new tab must exist before forwarding so super.stepStarted delivers to it rather
			// than to the previous step.
			tabStarted(newStepRunDisplay(name));
			super.stepStarted(e, name);
			if ("abort".equals(name) || "fail".equals(name)) {
				error = true;
			}
		}

		@Override
		public void prefilterStarted(TestEvent e, String name) {
			tabStarted(newStepRunDisplay(name));
			super.prefilterStarted(e, name);
		}

		@Override
		public void postfilterStarted(TestEvent e, String name) {
			tabStarted(newStepRunDisplay(name));
			super.postfilterStarted(e, name);
		}

		@Override
		public void assertionStarted(TestEvent e, String name) {
			tabStarted(newStepRunDisplay(name));
			super.assertionStarted(e, name);
		}

		protected void tabStarted(RunDisplay display) {
			endCurrentStep();
			currentStepRunDisplay = addSideTab(display);
		}
	}

	/**
	 * Test display that can also carry a virtual service tracking tab supplied by the VSE helper
	 * for the coordinator.
	 */
	private static class VsRunDisplay extends TestRunDisplay {
		public VsRunDisplay(String name) {
			super(name);
		}

		@Override
		protected void init() {
			super.init();
		}

		public void addTrackingPanel(Coordinator c) {
			Component trackingPanel = ModuleUtils.getModuleHelper(VSEHelper.class).getVseTrackingPanel(c);
			addSideTab("Tracking", trackingPanel);
		}
	}

	/**
	 * Top-level display for suites: one TestRunDisplay tab per test instance, plus a stack of open
	 * suite names. It counts as running while any suite or test is open.
	 */
	private static class SuiteRunDisplay extends AbstractRunDisplay {
		private final String name;
		private final List<String> suiteStack = new LinkedList<String>();
		private final Map<String, SideTabEntry<RunDisplay>> testInstanceToDisplay = new LinkedHashMap<String, SideTabEntry<RunDisplay>>();
		private boolean running;
		private boolean error;

		public SuiteRunDisplay(String name) {
			super();
			this.name = name;
			super.init();

			if (suiteStack != null) {
				synchronized (suiteStack) {
					suiteStack.clear();
				}
			}
			if (testInstanceToDisplay != null) {
				synchronized (testInstanceToDisplay) {
					testInstanceToDisplay.clear();
				}
			}
		}

		@Override
		public String getName() {
			return name;
		}

		public void addGuagePanel(StagedSuite ss) {
			SuiteMonitorGuages guages = new SuiteMonitorGuages(ss);
			addSideTab(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.SuiteRunDisplay.str.0"), guages);
		}

		/**
		 * Example: staging uid u1 and instance 2 give the key u1:2, so repeated runs of one test
		 * get separate tabs.
		 */
		private static String getTestInstanceKey(TestEvent e) {
			return e.getStagingUid() + ":" + e.getInstance();
		}

		@Override
		protected synchronized SideTabEntry<RunDisplay> getRunDisplay(TestEvent e) {
			return testInstanceToDisplay.get(getTestInstanceKey(e));
		}

		@Override
		public boolean isRunning() {
			return running;
		}

		@Override
		public boolean hasError() {
			return error;
		}

		@Override
		public void setEnded() {
			this.running = false;
		}

		private synchronized void setRunning() {
			// Recomputed after every push, pop, put and remove, so it follows both collections.
			running = !suiteStack.isEmpty() || !testInstanceToDisplay.isEmpty();
		}

		@Override
		protected void sideTabChanged(SideTabEntry<RunDisplay> entry) {
			super.sideTabChanged(entry);

			if (entry.getSideTab() != null) {
				error |= entry.getSideTab().hasError();
			}
		}

		@Override
		public void suiteStarted(TestEvent e, String name) {
			synchronized (this) {
				// Newest suite sits at index 0.
				suiteStack.add(0, name);
				setRunning();
			}
			super.suiteStarted(e, name);
		}

		@Override
		public void suiteEnded(TestEvent e, String name) {
			synchronized (this) {
				// Pops only when the name matches the innermost open suite; with stack [B, A],
				// ending B leaves [A], while ending A first logs a mismatch and leaves the stack
				// unchanged.
				if (!suiteStack.isEmpty() && suiteStack.get(0).equals(name)) {
					suiteStack.remove(0);
					setRunning();
				} else {
					cat.error("Suite name mismatch: " + name + ", expected " + (suiteStack.isEmpty() ? "none" : suiteStack.get(0)));
				}
			}
			super.suiteEnded(e, name);
		}

		@Override
		public void testStarted(TestEvent e, String name) {
			// The new test's tab is registered before forwarding, so super.testStarted finds it
			// through getRunDisplay and runs sideTabChanged.
			SideTabEntry<RunDisplay> entry = addSideTab(new TestRunDisplay(name));
			synchronized (this) {
				testInstanceToDisplay.put(getTestInstanceKey(e), entry);
				setRunning();
			}
			entry.getSideTab().testStarted(e, name);
			super.testStarted(e, name);
		}

		@Override
		public void testEnded(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry;
			synchronized (this) {
				// The mapping is removed first, so super.testEnded finds nothing and the child is
				// told directly; an unknown key only recomputes running.
				entry = testInstanceToDisplay.remove(getTestInstanceKey(e));
				setRunning();
			}

			if (entry != null) {
				entry.getSideTab().testEnded(e, name);
			}

			super.testEnded(e, name);
		}
	}

	/**
	 * Base for the tabbed displays: every RunListener call looks up a child tab with
	 * getRunDisplay, drops the event when there is none, and otherwise forwards it and reports the
	 * change through sideTabChanged.
	 */
	private abstract static class AbstractRunDisplay extends AbstractSideTabContainer<RunDisplay> implements RunDisplay {
		protected abstract SideTabEntry<RunDisplay> getRunDisplay(TestEvent e);

		@Override
		protected boolean isAutoSwitchTabs() {
			return true;
		}

		@Override
		public Icon getIcon() {
			// Unlike StepRunDisplay there is no warning level; an error outranks running.
			if (hasError()) {
				return errorIcon;
			} else if (isRunning()) {
				return runningIcon;
			} else {
				return endedIcon;
			}
		}

		@Override
		public void suiteStarted(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().suiteStarted(e, name);
				sideTabChanged(entry);
			}
		}

		@Override
		public void suiteEnded(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().suiteEnded(e, name);
				sideTabChanged(entry);
			}
		}

		@Override
		public void testStarted(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().testStarted(e, name);
				sideTabChanged(entry);
			}
		}

		@Override
		public void testEnded(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().testEnded(e, name);
				sideTabChanged(entry);
			}
		}

		@Override
		public void stepStarted(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().stepStarted(e, name);
				sideTabChanged(entry);
			}
		}

		@Override
		public void stepEnded(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().stepEnded(e, name);
				sideTabChanged(entry);
			}
		}

		@Override
		public void prefilterStarted(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().prefilterStarted(e, name);
				sideTabChanged(entry);
			}
		}

		@Override
		public void postfilterStarted(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().postfilterStarted(e, name);
				sideTabChanged(entry);
			}
		}

		@Override
		public void assertionStarted(TestEvent e, String name) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().assertionStarted(e, name);
				sideTabChanged(entry);
			}
		}

		@Override
		public void error(TestEvent e, String error) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().error(e, error);
				sideTabChanged(entry);
			}
		}

		@Override
		public void assertionFired(TestEvent e, AssertionInfo assertion) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().assertionFired(e, assertion);
				sideTabChanged(entry);
			}
		}

		@Override
		public void request(TestEvent e, String request) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().request(e, request);
				sideTabChanged(entry);
			}
		}

		@Override
		public void response(TestEvent e, String response) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().response(e, response);
				sideTabChanged(entry);
			}
		}

		@Override
		public void vseMatch(TestEvent e, String something) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().vseMatch(e, something);
				sideTabChanged(entry);
			}
		}

		@Override
		public void vseNoMatch(TestEvent e, String something) {
			SideTabEntry<RunDisplay> entry = getRunDisplay(e);
			if (entry != null) {
				entry.getSideTab().vseNoMatch(e, something);
				sideTabChanged(entry);
			}
		}
	};

	/**
	 * A RunListener that is also a side tab and reports running, error and ended state for the
	 * icons and for end detection.
	 */
	private interface RunDisplay extends RunListener, AbstractSideTabContainer.SideTab {
		boolean isRunning();

		boolean hasError();

		void setEnded();
	}

	/**
	 * One callback per kind of run event, each given the source event plus a name or payload taken
	 * from it.
	 */
	public interface RunListener {
		void suiteStarted(TestEvent e, String name);

		void suiteEnded(TestEvent e, String name);

		void testStarted(TestEvent e, String name);

		void testEnded(TestEvent e, String name);

		void stepStarted(TestEvent e, String name);

		void stepEnded(TestEvent e, String name);

		void prefilterStarted(TestEvent e, String name);

		void postfilterStarted(TestEvent e, String name);

		void assertionStarted(TestEvent e, String name);

		void error(TestEvent e, String error);

		void assertionFired(TestEvent e, AssertionInfo assertion);

		void request(TestEvent e, String request);

		void response(TestEvent e, String response);

		void vseMatch(TestEvent e, String something);

		void vseNoMatch(TestEvent e, String something);
	}
}
