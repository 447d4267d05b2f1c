package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.editor.ListEditor;
import com.obvelor.lisa.editor.ListEditorHandler;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.swing.SwingTestNode;
import com.obvelor.lisa.swing.SwingTestNodeController;
import com.obvelor.lisa.swing.SwingTestNodeEditor;
import com.obvelor.lisa.swing.applet.server.testactions.LaunchAppletTestAction;
import com.obvelor.lisa.swing.applet.server.ui.LaunchAppletTestActionEditor;
import com.obvelor.lisa.swing.common.TestingMode;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.TestProgramAdapter;
import com.obvelor.lisa.swing.server.exceptions.SwingTestDefinitionException;
import com.obvelor.lisa.swing.server.testactions.LaunchProgramSwingTestAction;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.swing.server.utils.ServerUtils;
import com.obvelor.lisa.swing.server.utils.SwingTestListEditor;
import com.obvelor.lisa.swing.server.utils.SwingWorker;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.web.replay.ReplayEngine;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The dialog that shows a list view of recorded actions.
 */
public class SwingTestRecorderDialog extends AutoSizeJDialog {

	/**
	 * The logger.
	 */
	private static final Log logger =
		LogFactory.getLog("com.obvelor.lisa.swing.server.ui.SwingTestRecorderDialog");

	/**
	 * The minimum size of the dialog.
	 */
	private static final Dimension MINIMUM_SIZE = new Dimension(800, 600);

	/**
	 * The static instance of this class for the GUI codebase.
	 */
	private static SwingTestRecorderDialog instance;

	/**
	 * The logo to show in the bottom leftish. 
	 */
	public static final ImageIcon logoImageIcon = ResourceLoader.loadIcon("anilogo5-40x40.gif");

	/**
	 * The launch program panel.
	 */
	private LaunchProgramPanel launchProgramPanel;

	/**
	 * The recording panel.
	 */
	private RecordingPanel recordingPanel;

	/**
	 * The content pane. 
	 */
	private JPanel contentPane;

	/**
	 * @return the static instance.
	 */
	public static SwingTestRecorderDialog getInstance() {
		// The dialog is created once and reused; after dispose the same instance is shown again,
		// and its panels are rebuilt in setVisible and in showRecordingPanel.
		if (null == instance) {
			//Need to ensure at least the min size before trying to center it
			instance = new SwingTestRecorderDialog(LisaFrame.getMe(), false);
			//Pack so that the panel fits the dialog better as it is displayed
			instance.pack();
			//Set it to the min size
			instance.setSize(MINIMUM_SIZE);
			//Now center it
			Utils.centerWindow(LisaFrame.getMe(), instance);
		}
		return instance;
	}

	/**
	 * Ctor.
	 */
	private SwingTestRecorderDialog(Frame owner, boolean modal) {
		super(owner, modal);
		initialize();
	}

	/**
	 * Initializes this dialog.
	 */
	private void initialize() {
		this.setTitle("Swing Test Program Recorder");
		this.setMinimumSize(MINIMUM_SIZE);

		contentPane = new JPanel(new BorderLayout());
		//Create both panels; the panels are given a reference to this class so
		//that they can switch to the other panel
		launchProgramPanel = new LaunchProgramPanel(this);
		recordingPanel = new RecordingPanel(this);
		contentPane.add(launchProgramPanel, BorderLayout.CENTER);
		setContentPane(contentPane);

		//Set the default close action to do nothing so that closing can be
		//confirmed while the recording panel is showing
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The recording panel only has a parent while it is showing, so closing asks for
				// confirmation only during recording; from the start panel it closes at once.
				if (null != recordingPanel &&
					null != recordingPanel.getParent()) {
					showConfirmDialog();
				} else {
					setVisible(false);
					dispose();
				}
			}
		});

		//Register the Escape key to close the window
		Utils.registerEscapeKeyAction(this, "CloseSwingTestRecorderDialog", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (null != recordingPanel &&
					null != recordingPanel.getParent()) {
					showConfirmDialog();
				} else {
					setVisible(false);
					dispose();
				}
			}
		});
	}

	public void showStartPanel() {
		//Remove any existing components
		contentPane.remove(recordingPanel);
		//And add the panel for launching the program
		contentPane.add(launchProgramPanel, BorderLayout.CENTER);
		//And reinitialize the panel
		launchProgramPanel.reinitialize();
		contentPane.revalidate();
		//Reset the size to default for this panel
		setSize(MINIMUM_SIZE);
		contentPane.repaint();
	}

	/**
	 * Shows the recording panel.
	 */
	public void showRecordingPanel() {
		//Remove any existing components
		contentPane.remove(launchProgramPanel);

		recordingPanel.reinitialize();

		//And add the panel with the list of recorded items.
		contentPane.add(recordingPanel, BorderLayout.CENTER);

		contentPane.revalidate();
		//Reset the size to default for this panel
		setSize(MINIMUM_SIZE);
		contentPane.repaint();
	}

	@Override
	public void dispose() {
		if (null != launchProgramPanel) {
			launchProgramPanel.uninitialize();
		}

		if (null != recordingPanel) {
			recordingPanel.uninitialize();
		}

		// Disposing the dialog also closes the launched test program in the background so that it
		// does not outlive the recorder.
		SwingWorker swingWorker = new CloseTestProgramAction.CloseTestProgramActionSwingWorker();
		swingWorker.start();

		super.dispose();
	}

	@Override
	public void setVisible(boolean b) {
		// Only on the hidden-to-shown transition: the user may replay the existing steps up to the
		// last non-end, non-failure node before recording continues.
		if (b && !isVisible()) {
			TestCaseInfo testCaseInfo = getTestCaseInfo();
			if (testCaseHasNodes(testCaseInfo) &&
				LisaGuiPanel.askYesNo(getOwner(), "Instant Replay", "Would you like to replay your existing steps and continue from there?")) {
				TestNodeInfo lastTestNodeInfo = getLastTestNode(testCaseInfo);
				if (lastTestNodeInfo != null) {
					String lastTestNodeName = lastTestNodeInfo.getName();
					ReplayEngine.doInstantReplay(getTestCaseEditor(), getTestCaseEditor(), lastTestNodeName);
				}
			}

			showStartPanel();

			// An existing launch node's action is loaded into the matching editor so that recording
			// reuses its settings; the cast relies on getFirstLaunchNode only returning
			// SwingTestNodeController instances.
			TestNodeInfo firstLaunchNodeInfo = getFirstLaunchNode(testCaseInfo);
			if (firstLaunchNodeInfo != null) {
				SwingTestNodeController controller =
					(SwingTestNodeController) firstLaunchNodeInfo;
				SwingTestNode swingTestNode = controller.getSwingTestNode();
				if (swingTestNode.getSwingTestAction() instanceof LaunchAppletTestAction) {
					launchProgramPanel.launchAppletActionEditor.setTestAction(
						(LaunchAppletTestAction) swingTestNode.getSwingTestAction());
					launchProgramPanel.launchAppletActionEditor.setShowRecordMouseMovementsCheckbox(true);
				} else {
					launchProgramPanel.launchProgramActionEditor.setTestAction(swingTestNode.getSwingTestAction());
					launchProgramPanel.launchProgramActionEditor.setShowRecordMouseMovementsCheckbox(true);
				}
			}
		}
		super.setVisible(b);
	}

	/**
	 * @return <code>true</code> if the argument test case has at least one 
	 *         node that isn't a end or failure node
	 */
	private static boolean testCaseHasNodes(TestCaseInfo testCaseInfo) {
		if (null == testCaseInfo) {
			return false;
		}
		for (TestNodeInfo testNodeInfo : testCaseInfo.getNodes()) {
			if (testNodeInfo.isNodeEndType() ||
				testNodeInfo.isNodeFailedType()) {
				//These nodes are ignored when checking for anything to be played back
				continue;
			} else {
				//At least one node that wasn't a end or failure node
				return true;
			}
		}
		//No nodes that needed to be played back
		return false;
	}

	/**
	 * @return The last applicable node for playback. There could be nodes at the
	 *         end for end and failure. Consider them unimportant when finding the
	 *         last node to play back.
	 * @param testCaseInfo The test case to find the last node in.
	 */
	public static TestNodeInfo getLastTestNode(TestCaseInfo testCaseInfo) {
		if (null == testCaseInfo) {
			return null;
		}
		// The node list is copied before reversing so that the test case's own order is not
		// changed.
		List<TestNodeInfo> nodesList = new ArrayList<TestNodeInfo>(testCaseInfo.getNodes());
		Collections.reverse(nodesList);
		for (TestNodeInfo testNodeInfo : nodesList) {
			//The first item should represent the last node in the list.
			//Simply check if the node is not a end or failure node and return
			//it if it is not.
			if (testNodeInfo.isNodeEndType() || testNodeInfo.isNodeFailedType()) {
				continue;
			}
			return testNodeInfo;
		}
		return null;
	}

	/**
	 * @return The first launch node
	 */
	public static TestNodeInfo getFirstLaunchNode(TestCaseInfo testCaseInfo) {
		if (null == testCaseInfo) {
			return null;
		}
		List<TestNodeInfo> nodesList = new ArrayList<TestNodeInfo>(testCaseInfo.getNodes());
		for (TestNodeInfo testNodeInfo : nodesList) {
			//If its not a Swing Test Node then it is not what we are looking for.
			if (!(testNodeInfo instanceof SwingTestNodeController)) {
				continue;
			}
			SwingTestNodeController swingTestNodeController = 
				(SwingTestNodeController) testNodeInfo;
			SwingTestNode swingTestNode = swingTestNodeController.getSwingTestNode();
			// Both program launch and applet launch actions count as launch nodes; the first one
			// in test case order is returned.
			if (swingTestNode.getSwingTestAction() instanceof LaunchProgramSwingTestAction) {
				return testNodeInfo;
			} else if (swingTestNode.getSwingTestAction() instanceof LaunchAppletTestAction) {
				return testNodeInfo;
			}
		}
		return null;
	}

	/**
	 * @return The test action that will launch the program.
	 */
	public SwingTestAction getLaunchTestAction() {
		return launchProgramPanel.getTestAction();
	}

	/**
	 * @return The test case editor.
	 */
	public TestCaseEditor getTestCaseEditor() {
		return TestCaseEditor.getShowingInstance();
	}

	/**
	 * @return The test case info to save the recorded actions to.
	 */
	private TestCaseInfo getTestCaseInfo() {
		return getTestCaseEditor().getTestCaseInfo();
	}

	/**
	 * @param applet true if the applet panel should be shown or the program panel
	 *               should be shown when starting the record dialog.
	 */
	public void setApplet(boolean applet) {
		launchProgramPanel.setApplet(applet);
	}

	/**
	 * @return true if the applet panel should be shown or the program panel
	 *         should be shown when starting the record dialog 
	 */
	public boolean isApplet() {
		return launchProgramPanel.isApplet();
	}

	/**
	 * The start panel for launching the program.
	 */
	private static class LaunchProgramPanel extends JPanel {

		/**
		 * The bridge in and out of this class.
		 */
		private SwingTestRecorderDialog testRecorderDialog;

		/**
		 * The panel for editing the properties of the test action.
		 */
		private LaunchProgramSwingTestActionEditor launchProgramActionEditor;

		/**
		 * The launch test applet action editor
		 */
		private LaunchAppletTestActionEditor launchAppletActionEditor;

		/**
		 * The start recording action.
		 */
		private StartRecordingAction startRecordingAction;

		/**
		 * true if the applet panel should be shown or the program panel
		 * should be shown when starting the record dialog.
		 */
		private boolean isApplet;

		/**
		 * Ctor.
		 */
		public LaunchProgramPanel(SwingTestRecorderDialog testRecorderDialog) {
			this.testRecorderDialog = testRecorderDialog;
			initialize();
		}

		/**
		 * Initializes this panel.
		 */
		private void initialize() {
			setLayout(new BorderLayout());

			// isApplet is still false during the constructor's first call, so the applet editor is
			// only shown after setApplet followed by reinitialize, as showStartPanel does.
			String title = isApplet() ? "Launch Test Applet Action Editor" : "Launch Test Application Action Editor";
			JPanel titlePanel = ClientUtils.getTitlePanel(title);
			add(titlePanel, BorderLayout.NORTH);

			// The test exec is read from the currently showing test case editor, so that editor
			// must exist whenever this panel is built or rebuilt.
			TestExec testExec = TestCaseEditor.getShowingInstance().getTestCaseInfo().getTestExec();
			launchProgramActionEditor = new LaunchProgramSwingTestActionEditor(testRecorderDialog, testExec);
			launchProgramActionEditor.setShowRecordMouseMovementsCheckbox(true);
			launchProgramActionEditor.setRecordMouseMovements(false);

			launchAppletActionEditor = new LaunchAppletTestActionEditor(testRecorderDialog, testExec);
			launchAppletActionEditor.setShowRecordMouseMovementsCheckbox(true);
			launchAppletActionEditor.setRecordMouseMovements(false);


			if (isApplet()) {
				add(launchAppletActionEditor, BorderLayout.CENTER);
			} else {
				add(launchProgramActionEditor, BorderLayout.CENTER);
			}

			JPanel bottomPanel = new JPanel(new BorderLayout());
			bottomPanel.setBorder(Borders.createGroupBox(null));

			JPanel buttonPanel = new JPanel();

			JLabel logoLabel = new JLabel(logoImageIcon);
			bottomPanel.add(logoLabel, BorderLayout.WEST);
			bottomPanel.add(Box.createRigidArea(new Dimension(40, 40)), BorderLayout.EAST);

			startRecordingAction = new StartRecordingAction(testRecorderDialog);
			JButton startRecordingButton = new JButton(startRecordingAction);
			buttonPanel.add(startRecordingButton);

			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					testRecorderDialog.dispose();
				}
			});
			buttonPanel.add(cancelButton);
			bottomPanel.add(buttonPanel, BorderLayout.CENTER);
			add(bottomPanel, BorderLayout.SOUTH);
		}

		/**
		 * @return The test action that will launch the program.
		 */
		public SwingTestAction getTestAction() {
			if (isApplet()) {
				return launchAppletActionEditor.getTestAction();
			} else {
				return launchProgramActionEditor.getTestAction();
			}
		}

		/**
		 * Uninitializes this panel.
		 */
		public void uninitialize() {
			removeAll();

			if (null != launchProgramActionEditor) {
				launchProgramActionEditor.uninitialize();
			}
			if (null != launchAppletActionEditor) {
				launchAppletActionEditor.uninitialize();
			}
			if (null != startRecordingAction) {
				startRecordingAction.uninitialize();
			}

		}

		/**
		 * Reinitializes this panel.
		 */
		public void reinitialize() {
			// uninitialize removes listeners and all child components, so initialize can rebuild
			// the panel without keeping duplicates.
			uninitialize();
			initialize();
		}

		/**
		 * @return true if movement of the mouse should be recorded
		 */
		public boolean isRecordMouseMovements() {
			// The checkbox of the editor that is showing is read.
			if (isApplet()) {
				return ((null != launchAppletActionEditor) &&
					launchAppletActionEditor.isRecordMouseMovements());
			}
			return ((null != launchProgramActionEditor) &&
				launchProgramActionEditor.isRecordMouseMovements());
		}

		/**
		 * @return true if the applet panel should be shown or the program panel 
		 *         should be shown when starting the record dialog 
		 */
		public boolean isApplet() {
			return isApplet;
		}

		/**
		 * @param applet true if the applet panel should be shown or the program panel
		 *               should be shown when starting the record dialog.
		 */
		public void setApplet(boolean applet) {
			isApplet = applet;
		}

	}

	/**
	 * The action that launches the test program on the server. After the test 
	 * program launches it will start recording its actions.
	 */
	private static class StartRecordingAction extends AbstractAction {

		private static final Log logger =
			LogFactory.getLog("com.obvelor.lisa.swing.server.ui.StartRecordingAction");

		/**
		 * The call back into the UI.
		 */
		private SwingTestRecorderDialog testRecorderDialog;

		/**
		 * Used to manage the test program when it is launched or closed.
		 */
		private SwingTestProgramManager swingTestProgramManager;

		/**
		 * Tracks state changes on the client test program.
		 */
		private TestProgramAdapter testProgramAdapter;

		/**
		 * Ctor.
		 */
		public StartRecordingAction(SwingTestRecorderDialog testRecorderDialog) {
			super("Start Recording");
			this.testRecorderDialog = testRecorderDialog;

			/** 
			 * Used to manage the test program when it is launched or closed.
			 */
			swingTestProgramManager = SwingTestProgramManager.getInstance();

			/**
			 * Added to keep track of the application testing mode.
			 * When the application mode property changes then update the enabled
			 * state of the actions.
			 */
			testProgramAdapter = new TestProgramAdapter() {
				@Override
				public void testProgramPropertyChanged(String propertyName,
					Serializable oldValue,
					Serializable newValue) {
					if ("TestingMode".equals(propertyName)) {
						updateEnabled();
					}
				}

				@Override
				public void testProgramExited() {
					updateEnabled();
				}

				@Override
				public void testProgramStarted() {
					updateEnabled();
				}
			};
			swingTestProgramManager.addTestProgramListener(testProgramAdapter);
			updateEnabled();
		}

		/**
		 * Updates the enabled state of this action by asking the remote client
		 */
		public void updateEnabled() {
			if (swingTestProgramManager.isTestProgramRunning()) {
				// If the testing mode cannot be read, the action assumes recording is in progress
				// and stays disabled.
				boolean isRecording = true;
				try {
					isRecording = (swingTestProgramManager.getTestProgramTestingMode() == TestingMode.RECORDING);
				} catch (RemoteException re) {
					logger.error("An unexpected exception occurred getting client test mode.", re);
				}
				setEnabled(!isRecording);
			} else {
				//No client running yet so we must enable the action
				setEnabled(true);
			}
		}

		public void actionPerformed(ActionEvent e) {
			// Disabled at once so a second click cannot launch twice while the background work
			// runs.
			setEnabled(false);
			SwingWorker swingWorker = new SwingWorker() {
				public Object construct() {
					// A program that is already running is reused and just switched into recording
					// mode.
					if (swingTestProgramManager.isTestProgramRunning()) {
						//If the client is running then we don't start it
					} else {
						//Launch the client
						TestExec testExec = testRecorderDialog.getTestCaseInfo().getTestExec();
						SwingTestAction launchTestAction = testRecorderDialog.getLaunchTestAction();
						// Any launch action that is not a program launch is treated as an applet
						// launch; another type would fail the cast.
						if (launchTestAction instanceof LaunchProgramSwingTestAction) {
							if (!launchTestProgram(testRecorderDialog,
								(LaunchProgramSwingTestAction) launchTestAction,
								testExec)) {
								//If a automation program was not launched for any reason
								//don't start recording
								updateEnabled();
								return null;
							}
						} else {
							if (!launchTestApplet(testRecorderDialog,
								(LaunchAppletTestAction) launchTestAction,
								testExec)) {
								//If a automation program was not launched for any reason
								//don't start recording
								updateEnabled();
								return null;
							}
						}
					}
					try {
						swingTestProgramManager.setTestProgramTestingMode(TestingMode.RECORDING);
					} catch (Exception ex) {
						logger.error("An unexpected exception occurred trying to start recording.", ex);
						// Error dialogs are shown on the event thread because this code runs in a
						// background worker.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								LisaGuiPanel.errorMsg(testRecorderDialog,
									"Launch Test Program",
									"Couldn't start recording.", ex);
								updateEnabled();
							}
						});
						return null;
					}
					if (null != testRecorderDialog) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								testRecorderDialog.showRecordingPanel();
							}
						});
					}
					updateEnabled();

					return null;
				}
			};
			swingWorker.start();
		}

		public void uninitialize() {
			//Remove the program adapter so that this object can be garbage collected
			swingTestProgramManager.removeTestProgramListener(testProgramAdapter);
		}
	}

	/**
	 * Stops the recording of test actions on the server.
	 */
	private static class StopRecordingAction extends AbstractAction {

		private static final Log logger =
			LogFactory.getLog("com.obvelor.lisa.swing.server.ui.StopRecordingAction");

		/**
		 * Needed as the parent component to show the warning dialog if trying to
		 * stop recording of test actions when the client server is not in a recording
		 * state.
		 */
		private Component testRecorderDialog;

		/**
		 * Used to manage the test program when it is launched or closed.
		 */
		private SwingTestProgramManager swingTestProgramManager;

		/**
		 * Tracks state changes on the client test program.
		 */
		private TestProgramAdapter testProgramAdapter;

		public StopRecordingAction(SwingTestRecorderDialog testRecorderDialog) {
			super("Stop Recording");

			this.testRecorderDialog = testRecorderDialog;

			/** 
			 * Used to manage the test program when it is launched or closed.
			 */
			swingTestProgramManager = SwingTestProgramManager.getInstance();

			/**
			 * Added to keep track of the application testing mode.
			 * When the application mode property changes then update the enabled
			 * state of the actions.
			 */
			testProgramAdapter = new TestProgramAdapter() {
				@Override
				public void testProgramPropertyChanged(String propertyName,
					Serializable oldValue,
					Serializable newValue) {
					if ("TestingMode".equals(propertyName)) {
						updateEnabled();
					}
				}

				@Override
				public void testProgramExited() {
					updateEnabled();
				}

				@Override
				public void testProgramStarted() {
					updateEnabled();
				}
			};
			swingTestProgramManager.addTestProgramListener(testProgramAdapter);
			updateEnabled();
		}

		/**
		 * Updates the enabled state of this action by asking the remote client
		 */
		private void updateEnabled() {
			if (swingTestProgramManager.isTestProgramRunning()) {
				// If the mode cannot be read, the stop action is assumed to be usable and stays
				// enabled.
				boolean isRecording = true;
				try {
					isRecording = (swingTestProgramManager.getTestProgramTestingMode() == TestingMode.RECORDING);
				} catch (RemoteException re) {
					logger.error("An unexpected exception occurred getting client test mode.", re);
				}
				setEnabled(isRecording);
			} else {
				//If the client is not running then we certainly can't stop it 
				setEnabled(false);
			}
		}

		public void actionPerformed(ActionEvent event) {
			setEnabled(false);
			try {
				TestingMode currentMode = swingTestProgramManager.getTestProgramTestingMode();
				if (currentMode == TestingMode.RECORDING) {
					swingTestProgramManager.stopRecordingTestProgramEvents();
				} else {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							LisaGuiPanel.errorMsg(testRecorderDialog,
								"Swing Recorder",
								"The test client is not currently in recording mode.");
						}
					});
				}
			} catch (Exception ex) {
				logger.error("An unexpected exception occurred trying to stop recording.", ex);
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						LisaGuiPanel.errorMsg(testRecorderDialog,
							"Swing Recorder",
							"Couldn't stop recording on the test client.");
					}
				});
				// Both this call and the one after the catch run on failure, so updateEnabled
				// happens twice then, which leaves the same state.
				updateEnabled();
			}
			updateEnabled();
		}

		/**
		 * Uninitializes this action.
		 */
		public void uninitialize() {
			//Remove the program adapter so that this object can be garbage collected
			swingTestProgramManager.removeTestProgramListener(testProgramAdapter);
		}
	}

	/**
	 * @param component The component to show dialogs over. It can be <code>null</code>.
	 * @param testAction The test action to run on the server.
	 * @param testExec The test exec to start the test program with.
	 * @return <code>true</code> if the test program was launched
	 */
	public static boolean launchTestProgram(Component component, 
		LaunchProgramSwingTestAction testAction,
		TestExec testExec) {
		final SwingTestProgramManager swingTestProgramManager = SwingTestProgramManager.getInstance();
		if (null != component) {
			component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		try {
			if (swingTestProgramManager.isTestProgramRunning()) {
				// Launching while a program is already running is refused rather than starting a
				// second one.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						LisaGuiPanel.errorMsg(component,
							"Launch Test Program", 
							"Test program is already running.");
					}
				});
				return false;
			} else {
				try {
					//Call to start the test program
					swingTestProgramManager.startTestProgram(testAction, 
						testExec);
				} catch (final SwingTestDefinitionException stde) {
					// Stderr is read when the dialog is shown, so output written after the failure
					// is included too.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							String stderr = swingTestProgramManager.getTestProgramProcessStderr();
							LisaGuiPanel.errorMsg(component,
								"Launch Test Program",
								"Couldn't launch test program: " + stderr,
								stde);
						}
					});
					return false;
				} catch (final Exception e) {
					logger.error("An unexpected exception occurred starting test program.", e);
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							LisaGuiPanel.errorMsg(component,
								"Launch Test Program",
								"Couldn't launch test program.", e);
						}
					});
					return false;
				}
			}
		} finally {
			// The wait cursor is restored on every return path, including the early failure
			// returns.
			if (null != component) {
				component.setCursor(Cursor.getDefaultCursor());
			}
		}
		//Nothing went wrong
		return true;
	}

	/**
	 * @param component The component to show and dialogs over, if any (can be null).
	 * @param testAction The action needed to launch the applet.
	 * @param testExec The test exec to start the applet with.
	 * @return true if the applet was launched, otherwise false
	 */
	public static boolean launchTestApplet(Component component,
		LaunchAppletTestAction testAction,
		TestExec testExec) {
		final SwingTestProgramManager swingTestProgramManager = SwingTestProgramManager.getInstance();
		if (null != component) {
			component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		try {
			if (swingTestProgramManager.isTestProgramRunning()) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						LisaGuiPanel.errorMsg(component,
							"Launch Test Applet",
							"Test applet is already running.");
					}
				});
				return false;
			} else {
				try {
					swingTestProgramManager.startTestProgram(testAction, 
						testExec);
				} catch (final SwingTestDefinitionException stde) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							String stderr = swingTestProgramManager.getTestProgramProcessStderr();
							LisaGuiPanel.errorMsg(component,
								"Launch Test Applet",
								"Couldn't launch test applet: " + stderr,
								stde);
						}
					});
					return false;
				} catch (final Exception e) {
					logger.error("An unexpected exception occurred starting test applet.", e);
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							LisaGuiPanel.errorMsg(component,
								"Launch Test Applet",
								"Couldn't launch test applet.", e);
						}
					});
					return false;
				}
			}
		} finally {
			if (null != component) {
				component.setCursor(Cursor.getDefaultCursor());
			}
		}
		//Nothing went wrong
		return true;
	}

	/**
	 * The panel that displays the recorded actions.
	 */
	private static class RecordingPanel extends JPanel implements ListEditorHandler {

		/**
		 * The bridge in and out of this class.
		 */
		private SwingTestRecorderDialog swingTestRecorderDialog;

		/**
		 * Used to manage the test program when it is launched or closed.
		 */
		private SwingTestProgramManager swingTestProgramManager;

		/**
		 * The recorded test actions.
		 */
		private List<SwingTestNode> recordedSwingTestNodeList = new ArrayList<SwingTestNode>();

		/**
		 * The list editor for the recorded actions.
		 */
		private ListEditor listEditor;

		/**
		 * The editor panel for recorded actions.
		 */
		private SwingTestNodeEditor nodeEditor;

		/**
		 * The progress bar that shows the number of queued up events on the server.
		 */
		private TestProgramQueuedEventsProgressBar testProgramQueuedEventsProgressBar;

		/**
		 * The action used to stop the recording of actions.
		 */
		private StopRecordingAction stopRecordingAction;

		/**
		 * The client listener that listens for dispatched actions from the server.
		 */
		private RecordingPanelTestProgramListener clientListener;

		/**
		 * Ctor.
		 * @param swingTestRecorderDialog Bridge in and out of this class.
		 */
		public RecordingPanel(SwingTestRecorderDialog swingTestRecorderDialog) {
			// The dialog is needed to reach the test case and launch action while building the
			// panel.
			if (null == swingTestRecorderDialog) {
				throw new NullPointerException("swingTestRecorderDialog");
			}
			this.swingTestRecorderDialog = swingTestRecorderDialog;
			/** 
			 * Used to manage the test program when it is launched or closed.
			 */
			swingTestProgramManager = SwingTestProgramManager.getInstance();
			testProgramQueuedEventsProgressBar = new TestProgramQueuedEventsProgressBar();
			initialize();
		}

		/**
		 * Uninitializes this panel.
		 */
		public void uninitialize() {
			removeAll();
			//Remove the program adapter so that this object can be garbage collected
			removeClientListener();
			if (null != stopRecordingAction) {
				stopRecordingAction.uninitialize();
			}
		}

		/**
		 * Reinitializes this object.
		 */
		public void reinitialize() {
			uninitialize();
			initialize();
		}

		/**
		 * Initializes this panel.
		 */
		private void initialize() {
			setLayout(new BorderLayout());

			//Create a node editor
			JPanel editorPanel = new JPanel(new BorderLayout());
			nodeEditor = new SwingTestNodeEditor(swingTestRecorderDialog);
			nodeEditor.setNodeNameEditable(true);
			editorPanel.add(nodeEditor, BorderLayout.CENTER);

			//Create a list editor and specify this class as the handler to get
			//callbacks for edits. 
			listEditor = new TooltipListEditor(this, // The ListEditorHandler implementation
				"Recorded Steps", // The title of the list editor
				editorPanel);
			//Start with an empty list
			recordedSwingTestNodeList.clear();
			listEditor.setList(recordedSwingTestNodeList);
			editorPanel.setVisible(true);

			// The launch node is added only when the test case has none yet, so a saved test case
			// never gets a second launch step.
			createLaunchProgramNode();

			JSplitPane splitPane = new JSplitPane(
				JSplitPane.HORIZONTAL_SPLIT,
				listEditor,
				editorPanel);
			add(splitPane, BorderLayout.CENTER);

			splitPane.setOneTouchExpandable(true);
			// The list keeps a quarter of any extra width when the dialog is resized; the divider
			// starts 225 pixels from the left.
			splitPane.setResizeWeight(0.25);
			splitPane.setDividerLocation(225);

			JPanel bottomPanel = new JPanel(new GridBagLayout());
			bottomPanel.setBorder(Borders.createGroupBox(null));

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.WEST;
			JLabel logoLabel = new JLabel(logoImageIcon);
			bottomPanel.add(logoLabel, constraints);

			JPanel buttonPanel = new JPanel(new FlowLayout());
			//Add stop recording button
			stopRecordingAction = new StopRecordingAction(swingTestRecorderDialog);
			JButton stopRecordingButton = new JButton(stopRecordingAction);
			buttonPanel.add(stopRecordingButton);

			//Add close and save button
			JButton saveButton = new JButton(new SaveAction());
			buttonPanel.add(saveButton);

			WindowCancelAction cancelAction = new WindowCancelAction();
			JButton cancelButton = new JButton(cancelAction);
			buttonPanel.add(cancelButton);



			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.anchor = GridBagConstraints.CENTER;
			bottomPanel.add(buttonPanel, constraints);

			constraints.anchor = GridBagConstraints.EAST;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			bottomPanel.add(testProgramQueuedEventsProgressBar, constraints);

			add(bottomPanel, BorderLayout.SOUTH);

			// A new listener is made on each initialize; uninitialize removes the previous one
			// first, so events are never delivered twice.
			clientListener = new RecordingPanelTestProgramListener();
			addClientListener();
		}

		/**
		 * Adds the client listener to the client.
		 */
		public void addClientListener() {
			swingTestProgramManager.addTestProgramListener(clientListener);
		}

		/**
		 * Removes the current client listener from the client.
		 */
		public void removeClientListener() {
			swingTestProgramManager.removeTestProgramListener(clientListener);
		}

		/**
		 * Adds a node that launches the program to the recorded list if the
		 * test case doesn't have a launch node yet.
		 */
		public void createLaunchProgramNode() {
			if (SwingTestRecorderDialog.getFirstLaunchNode(swingTestRecorderDialog.getTestCaseInfo()) == null) {
				SwingTestNode launchProgramNode = new SwingTestNode(swingTestRecorderDialog.getLaunchTestAction());
				createUniqueNodeName(launchProgramNode);
				listEditor.addElement(launchProgramNode);
			}
		}

		private void updateActions() {
			TestingMode currentMode = null;
			try {
				currentMode = swingTestProgramManager.getTestProgramTestingMode();
			} catch (Exception e) {
				logger.error("An unexpected exception occurred getting client testing mode.", e);
			}
			// A mode that cannot be read leaves currentMode null, which disables the stop action.
			stopRecordingAction.setEnabled((currentMode == TestingMode.RECORDING));
		}

		public String isEditorValid() {
			return nodeEditor.isEditorValid();
		}

		/**
		 * The click handler.
		 * This implementation simply sets the test node info to be displayed by the
		 * node editor.
		 * @param object The test node info to be displayed in the node editor.
		 */
		public void displayInEditor(Object object) {
			SwingTestNode swingTestNode = (SwingTestNode) object;
			nodeEditor.setSwingTestNode(swingTestNode);

			//Set the list of node names.
			nodeEditor.setSavedTestNodeNames(getSavedTestNodeNames());
			nodeEditor.setUnsavedTestNodeNames(getUnsavedTestNodeNames());

			nodeEditor.display();
		}

		/**
		 * Creates the display string for the list editor.
		 * @param object The SwingTestNode.
		 * @return The name of the test node info.
		 */
		public String makeLE(Object object) {
			SwingTestNode testNode = (SwingTestNode) object;
			return testNode.getName();
		}

		/**
		 * @return A new test node made by cloning the currently selected item.
		 *         Without a selection it will clone the last item in the list.
		 *         If there are no items in the list a new launch program node
		 *         is created.
		 */
		public Object newOne() {
			//Using the current selection
			SwingTestNode originalNode = (SwingTestNode) listEditor.getCurrElement();
			// Without a selection the last recorded node is cloned; with an empty list a new
			// program launch node is made.
			if (null == originalNode) {
				//No current selection so it will be based on the last item on the list
				if (recordedSwingTestNodeList.size() > 0) {
					originalNode = (SwingTestNode) listEditor.getElementAtIndex(recordedSwingTestNodeList.size() - 1);
				}
			}
			SwingTestNode newNode = null;
			if (null != originalNode) {
				try {
					// If cloning fails newNode stays null; createUniqueNodeName ignores null, so
					// null is returned.
					newNode = (SwingTestNode) originalNode.clone();
				} catch (CloneNotSupportedException ignore) {
					//Shouldn't happen
				}
			} else {
				//Nothing to clone so start with a launch program node
				newNode = new SwingTestNode(new LaunchProgramSwingTestAction());
			}
			createUniqueNodeName(newNode);
			return newNode;
		}

		/**
		 * Saves the current Swing node editor.
		 * @param object The object that will be saved from the editor.
		 */
		public void saveFromEditor(Object object) {
			nodeEditor.save();
		}

		/**
		 * @return An array of test node names of saved and unsaved (in the list) 
		 *         test nodes.
		 */
		private String[] getAllTestNodes() {
			List<String> allTestNodesList = new ArrayList<String>();
			// Names from both the saved test case and the unsaved list are gathered so that a
			// generated name clashes with neither.
			allTestNodesList.addAll(Arrays.asList(getSavedTestNodeNames()));
			allTestNodesList.addAll(Arrays.asList(getUnsavedTestNodeNames()));
			String[] allTestNodes = new String[allTestNodesList.size()];
			return allTestNodesList.toArray(allTestNodes);
		}

		/**
		 * @return An array of the names of test nodes that have already been 
		 *         saved to the test case.
		 */
		private String[] getSavedTestNodeNames() {
			TestCaseInfo testCaseInfo = swingTestRecorderDialog.getTestCaseInfo();
			List<TestNodeInfo> testNodesList = null != testCaseInfo ?
				new ArrayList<TestNodeInfo>(testCaseInfo.getNodes()) :
				new ArrayList<TestNodeInfo>();
			String[] savedTestNodeNames = new String[testNodesList.size()];
			for (int i = 0; i < savedTestNodeNames.length; i++) {
				TestNodeInfo testNodeInfo = testNodesList.get(i);
				savedTestNodeNames[i] = testNodeInfo.getName();
			}
			return savedTestNodeNames;
		}

		/**
		 * @return An array of the names of test nodes that are not saved to the
		 *         test case.
		 */
		private String[] getUnsavedTestNodeNames() {
			String[] unsavedTestNodeNames = new String[recordedSwingTestNodeList.size()];
			for (int i = 0; i < unsavedTestNodeNames.length; i++) {
				TestNode testNode = recordedSwingTestNodeList.get(i);
				unsavedTestNodeNames[i] = testNode.getName();
			}
			return unsavedTestNodeNames;
		}

		/**
		 * Creates a unique name for the argument test node.
		 * @param swingTestNode The test node to create a unique name for.
		 */
		private void createUniqueNodeName(SwingTestNode swingTestNode) {
			if (null == swingTestNode) {
				return;
			}
			SwingTestAction testAction = swingTestNode.getSwingTestAction();
			// A node without an action keeps its current name.
			if (null != testAction) {
				String uniqueNodeName = ServerUtils.generateUniqueNodeName(testAction, getAllTestNodes());
				swingTestNode.setName(uniqueNodeName);
			}
		}

		/**
		 * The client listener.
		 */
		private class RecordingPanelTestProgramListener extends TestProgramAdapter {

			@Override
			public void testProgramEventDispatched(final InputSwingTestAction newTestAction) {
				if (null == newTestAction) {
					logger.debug("Event dispatched, newTestAction=null");
					return;
				}

				logger.debug("Event dispatched, newTestAction=" + newTestAction.toDebugString());

				final SwingTestNode swingTestNode = new SwingTestNode(newTestAction);

				// A click arrives after its press and release, so the matching release, then
				// press, then (for multi-clicks) the previous click are pulled from the end of the
				// list and replaced by this one node; only events with the same modifiers are
				// grouped.
				try {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							if (newTestAction.getId() == MouseEvent.MOUSE_CLICKED) {
								logger.debug("Grouping together events, newTestAction=" + newTestAction.toDebugString());
								MouseSwingTestAction newMouseTestAction = (MouseSwingTestAction) newTestAction;
								boolean lookingForLastMouseReleased = true;
								boolean lookingForLastMousePressed = false;
								// A single click has no earlier click to absorb; for a click count of n, the
								// click with count n-1 is removed, so a double click swallows the first single
								// click.
								boolean lookingForLastMouseClicked = newMouseTestAction.getClickCount() > 1;

								// Walking backwards finds the most recent matching events first; removing at
								// index i is safe because the loop moves to lower indexes only.
								for (int i = recordedSwingTestNodeList.size() - 1; i >= 0; i--) {
									SwingTestNode recordedTestNode = recordedSwingTestNodeList.get(i);
									if (recordedTestNode.getSwingTestAction() instanceof MouseSwingTestAction) {
										MouseSwingTestAction recordedMouseTestAction = (MouseSwingTestAction) 
											recordedTestNode.getSwingTestAction();

										// The release is searched first; only after one is removed does the
										// loop start looking for a press, so a press newer than the last
										// release is never taken.
										if (recordedMouseTestAction.getId() == MouseEvent.MOUSE_RELEASED
											&& lookingForLastMouseReleased
											&& newTestAction.getModifiers() == recordedMouseTestAction.getModifiers()) {
											logger.debug("Moving mouse test action to new group, recordedMouseTestAction="
												+ recordedMouseTestAction.toDebugString());
											recordedSwingTestNodeList.remove(i);
											lookingForLastMouseReleased = false;
											lookingForLastMousePressed = true;
										}

										if (recordedMouseTestAction.getId() == MouseEvent.MOUSE_PRESSED
											&& lookingForLastMousePressed
											&& newTestAction.getModifiers() == recordedMouseTestAction.getModifiers()) {
											logger.debug("Moving mouse test action to new group, recordedMouseTestAction="
												+ recordedMouseTestAction.toDebugString());
											recordedSwingTestNodeList.remove(i);
											lookingForLastMousePressed = false;
											lookingForLastMouseClicked = newMouseTestAction.getClickCount() > 1;
										}

										if (recordedMouseTestAction.getId() == MouseEvent.MOUSE_CLICKED
											&& lookingForLastMouseClicked
											&& newTestAction.getModifiers() == recordedMouseTestAction.getModifiers()
											&& recordedMouseTestAction.getClickCount() == newMouseTestAction.getClickCount() - 1) {
											logger.debug("Moving mouse test action to new group, recordedMouseTestAction="
												+ recordedMouseTestAction.toDebugString());
											recordedSwingTestNodeList.remove(i);
											lookingForLastMouseClicked = false;
										}

										// Once every awaited event has been found the list editor is refreshed
										// to show the removals; if the scan ends without finding them all, the
										// list is not refreshed here.
										if (!lookingForLastMouseReleased &&
											!lookingForLastMousePressed &&
											!lookingForLastMouseClicked) {
											//We are pretty much done getting all of the mouse events
											listEditor.updateList();
											break;
										}
									}
								}
							}
						}
					});
				} catch (Exception e) {
					logger.error("An unexpected exception occurred grouping mouse events.", e);
				}

				//Ignore mouse moves unless they are to be recorded
				if ((newTestAction.getId() == MouseEvent.MOUSE_MOVED) &&
					(!swingTestRecorderDialog.launchProgramPanel.isRecordMouseMovements())) {
					logger.debug("Ignoring mouse move test action, newTestAction=" + newTestAction);
					return;
				}

				//Create a unique name based on all test nodes currently defined in 
				//the recorded list and save test nodes for the current test case.
				try {
					// Events arrive from the test program listener, off the event thread, so the
					// list is changed on the event thread and this call waits so that nodes are
					// added in arrival order.
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							createUniqueNodeName(swingTestNode);
							listEditor.addElement(swingTestNode);
						}
					});
				} catch (Exception e) {
					logger.error("An unexpected exception occurred adding a new list editor element.", e);
				}
			}

			@Override
			public void testProgramPropertyChanged(String propertyName,
				Serializable oldValue,
				Serializable newValue) {
				if ("TestingMode".equals(propertyName)) {
					updateActions();
				}
			}

			@Override
			public void testProgramExited() {
				updateActions();
			}
		}

		/**
		 * Hides and disposes the dialog.
		 */
		private class WindowCancelAction extends AbstractAction {

			public WindowCancelAction() {
				super("Cancel");
			}

			public void actionPerformed(ActionEvent e) {
				disposeWindow();
			}

			public void disposeWindow() {
				if (null != swingTestRecorderDialog) {
					swingTestRecorderDialog.setVisible(false);
					swingTestRecorderDialog.dispose();
				}
			}
		}

		/**
		 * The save action.
		 */
		private class SaveAction extends AbstractAction {

			public SaveAction() {
				super("Save and Close");
			}

			public void actionPerformed(final ActionEvent event) {
				// The recorded list is changed on the event thread, so the nodes to save are copied
				// here before the save runs on the processing dialog's thread.
				final List<SwingTestNode> savedSwingTestNodeList = new ArrayList<SwingTestNode>(recordedSwingTestNodeList);
				try {
					LisaGuiPanel.doProcessingDialog("Processing...",
						swingTestRecorderDialog.getOwner(),
						"Saving Recorded Actions",
						new ProcessingCallback() {
							public void doCallback(Object o) {
								TestCaseInfo testCaseInfo = swingTestRecorderDialog.getTestCaseInfo();
								// With nothing recorded the test case is left untouched and the
								// editor is not refreshed.
								if (savedSwingTestNodeList.size() == 0) {
									//No recorded actions to save
									return;
								}

								TestNodeInfo lastNodeInfo = SwingTestRecorderDialog.getLastTestNode(testCaseInfo);
								TestNodeInfo endNodeInfo = TestNodeInfo.makeFinalNode(testCaseInfo);

								// Each recorded node is chained after the previous one: it points
								// at the end node for both next and else, and the node before it
								// is repointed at it, so the saved steps run in recorded order and
								// end at the end node.
								Iterator iterator = savedSwingTestNodeList.iterator();
								while (iterator.hasNext()) {
									final SwingTestNode swingTestNode = (SwingTestNode) iterator.next();
									try {
										//Convert the recorded node to the type that will let 
										//us edit the application path
										SwingTestNodeController swingTestNodeInfo = new SwingTestNodeController();
										swingTestNodeInfo.migrate(swingTestNode, testCaseInfo);

										//Point the next node of the new node at the end node
										swingTestNodeInfo.setNextNode(endNodeInfo);
										//Point the else node of the new node at the end node
										swingTestNodeInfo.setElseNode(endNodeInfo.getName());
										if (null != lastNodeInfo) {
											//Set the next node to this newly created node
											lastNodeInfo.setNextNode(swingTestNodeInfo);
											//Set the else node to this newly created node
											lastNodeInfo.setElseNode(swingTestNodeInfo.getName());
										}
										//Add the node to the test case
										testCaseInfo.addNode(swingTestNodeInfo, -1);
										//Remember the last node created
										lastNodeInfo = swingTestNodeInfo;
									} catch (Exception e) {
										logger.warn("An unexpected exception occurred saving recorded actions.", e);
									}
								}
								swingTestRecorderDialog.getTestCaseEditor().refresh();
							}
						});
				} catch (Throwable t) {
					LisaGuiPanel.errorMsg(swingTestRecorderDialog,
						"Error",
						"An unexpected error occurred while building the test case.", t);
				}
				// The window is closed even if saving threw, once the error has been shown.
				WindowCancelAction cancelAction = new WindowCancelAction();
				cancelAction.disposeWindow();
			}

		}

	}

	/**
	 * The list editor that will create a tooltip for the 
	 * SwingTestActionsListEditor implementation.
	 */
	private static class TooltipListEditor extends SwingTestListEditor {

		/**
		 * Ctor.
		 * @param leh The ListEditorHandler implementation.
		 * @param name The title of the list editor.
		 * @param editor The editor component to show on the right side of
		 *               the list editor.
		 */
		public TooltipListEditor(ListEditorHandler leh,
			String name, 
			Component editor) {
			super(leh, name, editor);

			list.addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(final MouseEvent event) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							// locationToIndex gives -1 only for an empty list; for a point below
							// the last row it returns the nearest index, so the tooltip shows the
							// last node.
							int index = list.locationToIndex(event.getPoint());
							if (index > -1) {
								SwingTestNode testNode =
									(SwingTestNode) TooltipListEditor.this.
										getElementAtIndex(index);
								if (null != testNode) {
									list.setToolTipText(testNode.getName());
								} else {
									list.setToolTipText(null);
								}
							}
						}
					});
				}
			});
		}

	}

	/** Asks the user to confirm closing and closes the dialog if confirmed. */
	public void showConfirmDialog() {
		String strMsg1Button = Strings.get("lisa.SwingTestRecorderDialog.askYesNo.button1");
		String strMsg2Button = Strings.get("lisa.SwingTestRecorderDialog.askYesNo.button2");
		// The two resource strings are passed as the title and message of the yes/no prompt.
		if (LisaGuiPanel.askYesNo(getOwner(), strMsg1Button, strMsg2Button)) {
			setVisible(false);
			dispose();
		}
	}
}
