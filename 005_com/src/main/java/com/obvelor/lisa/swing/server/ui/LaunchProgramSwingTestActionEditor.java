/*
 * Builds the Swing editor for a test step that launches a Java test program, and turns what the
 * user enters into a new LaunchProgramSwingTestAction whose main method is always "main". Two tabs
 * hold the inputs: a basic tab for main class, JVM and program parameters, working directory, JVM
 * configuration and the launch buttons, and an advanced tab for launch options, the bootstrap
 * classpath and output viewers. setTestAction must run before the other calls, because it builds
 * both panels through reinitialize, which first detaches the old panels' listeners. The Launch
 * button hands a snapshot of the settings to a SwingWorker that starts the program off the event
 * thread. Listeners on the shared SwingTestProgramManager singleton keep the Launch and Close
 * buttons in step with the program process.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.TestProgramAdapter;
import com.obvelor.lisa.swing.server.testactions.LaunchProgramSwingTestAction;
import com.obvelor.lisa.swing.server.utils.JVMConfiguration;
import com.obvelor.lisa.swing.server.utils.SwingWorker;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LaunchProgramSwingTestActionEditor extends SwingTestActionEditor {

    /**
     * Logger shared by the static initializer below and the rest of the class.
     */
    private static final Log logger = LogFactory.getLog(LaunchProgramSwingTestActionEditor.class.getName());

    static {
        // force loading of the ComponentBrowserDialog class
        try {
            // Class.forName both loads and initializes the named class; a failure is only logged,
            // not rethrown, so this editor class still finishes its own static initialization.
            Class.forName(ComponentBrowserDialog.class.getName());
        } catch (ClassNotFoundException cnfe) {
            logger.error("An unexpected exception occurred loading ComponentBrowserDialog class.", cnfe);
        }
    }

    /**
     * Prefix for every preference key in this file, so each combo's history is stored under this
     * class's fully qualified name plus a suffix such as ".mainClass".
     */
    private static final String LAUNCH_APP_SETTINGS_PANEL_KEY = LaunchProgramSwingTestActionEditor.class.getName();

    /**
     * Both panels stay null until setTestAction first runs; the constructors build no components.
     */
    private BasicSettingsPanel basicSettingsPanel;
    private AdvancedSettingsPanel advancedSettingsPanel;

    /**
     * Passes a null TestExec; BasicSettingsPanel.initialize throws a RuntimeException when
     * editor.getTestExec() returns null, so panels can be built only once a TestExec is available.
     */
    public LaunchProgramSwingTestActionEditor(Window owner) {
        this(owner, null);
    }

    public LaunchProgramSwingTestActionEditor(Window owner, TestExec testExec) {
        super(owner, testExec);
    }

    /**
     * Builds a new action on every call from the current field values instead of editing the
     * action passed to setTestAction. Both panels must already exist, so setTestAction has to have
     * run first or this dereferences null.
     */
    public SwingTestAction getTestAction() {
        LaunchProgramSwingTestAction testAction = new LaunchProgramSwingTestAction();
        testAction.setMainClassName(basicSettingsPanel.getMainClassName());
        testAction.setMainMethodName("main");
        testAction.setProgramParameters(basicSettingsPanel.getProgramParameters());
        testAction.setJVMParameters(basicSettingsPanel.getJVMParameters());
        testAction.setWorkingDir(basicSettingsPanel.getWorkingDir());
        testAction.setJVMConfiguration(basicSettingsPanel.getJVMConfiguration());
        testAction.setClosePreviousTestProgram(advancedSettingsPanel.isClosePreviousTestProgram());
        testAction.setStartTestProgramInAWTEventQueueThread(advancedSettingsPanel.isStartTestProgramInAWTEventQueueThread());
        testAction.setBootstrapClasspath(advancedSettingsPanel.getBootstrapClasspath());
        return testAction;
    }

    /**
     * Any other SwingTestAction subtype, or null, is turned into null here, and the panels then
     * fill themselves from preference history and fixed defaults instead.
     */
    public void setTestAction(SwingTestAction swingTestAction) {
        LaunchProgramSwingTestAction launchProgramSwingTestAction = null;
        if (swingTestAction instanceof LaunchProgramSwingTestAction) {
            launchProgramSwingTestAction = (LaunchProgramSwingTestAction) swingTestAction;
        }
        // Rebuilding replaces every component, so values typed into the old panels are discarded.
        reinitialize(launchProgramSwingTestAction);
    }

    /**
     * Expects an empty container, which reinitialize guarantees by calling uninitialize first. The
     * basic panel is built first and its constructor throws when no TestExec is available, in
     * which case the advanced panel is not rebuilt.
     */
    private void initialize(LaunchProgramSwingTestAction swingTestAction) {
        setLayout(new GridBagLayout());

        JTabbedPane tabbedPane = new JTabbedPane();
        basicSettingsPanel = new BasicSettingsPanel(swingTestAction, this, getOwner());
        advancedSettingsPanel = new AdvancedSettingsPanel(swingTestAction);

        tabbedPane.addTab("Basic Settings", basicSettingsPanel);
        tabbedPane.addTab("Advanced Settings", advancedSettingsPanel);

        // One cell that ends its row, fills both ways and has weight 1 on both axes, so the tabbed
        // pane takes all space in the editor.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        add(tabbedPane, constraints);
    }

    /**
     * Detaches both panels' listeners from the singleton manager before dropping the components;
     * otherwise the discarded panels would go on receiving start and exit events. The null checks
     * cover the first call from reinitialize, before any panel exists.
     */
    public void uninitialize() {
        if (basicSettingsPanel != null) {
            basicSettingsPanel.uninitialize();
        }

        if (advancedSettingsPanel != null) {
            advancedSettingsPanel.uninitialize();
        }

        removeAll();
    }

    private void reinitialize(LaunchProgramSwingTestAction swingTestAction) {
        uninitialize();
        initialize(swingTestAction);
    }

    /**
     * Returns null when valid or else a message; only the basic panel is checked, and nothing on
     * the advanced tab is validated.
     */
    public String isEditorValid() {
        return basicSettingsPanel.isEditorValid();
    }

    /**
     * Before setTestAction builds the panel this reads false, and the setter below does nothing,
     * so the flag has effect only once the panels exist.
     */
    public boolean isShowRecordMouseMovementsCheckbox() {
        if (basicSettingsPanel == null) {
            return false;
        }
        return basicSettingsPanel.isShowRecordMouseMovementsCheckbox();
    }

    /**
     * The basic panel rebuilds all its components when this flag changes.
     */
    public void setShowRecordMouseMovementsCheckbox(boolean showRecordMouseMovementsCheckbox) {
        if (basicSettingsPanel != null) {
            basicSettingsPanel.setShowRecordMouseMovementsCheckbox(showRecordMouseMovementsCheckbox);
        }
    }

    public boolean isRecordMouseMovements() {
        if (basicSettingsPanel != null) {
            return basicSettingsPanel.isRecordMouseMovements();
        }
        return false;
    }

    public void setRecordMouseMovements(boolean recordMouseMovements) {
        if (basicSettingsPanel != null) {
            basicSettingsPanel.setRecordMouseMovements(recordMouseMovements);
        }
    }

    /**
     * When preference history holds entries, the first one becomes the field text; with a null or
     * empty list the combo keeps whatever text it started with. For example, a history of
     * ["a.Main", "b.Main"] sets the text to "a.Main".
     */
    private static void initializePrefillCombo(PrefillCombo prefillCombo) {
        ArrayList arrayList = prefillCombo.getItemList();
        if (arrayList != null && arrayList.size() > 0) {
            prefillCombo.setText(arrayList.get(0).toString());
        }
    }

    /**
     * Launch button action. Its enabled state is taken from the manager once here; after that
     * ButtonPanel.updateActions and the worker change it.
     */
    private static class LaunchTestProgramButtonAction extends AbstractAction {
        private Window owner;
        private LaunchProgramSwingTestActionEditor testActionEditor;

        public LaunchTestProgramButtonAction(Window owner, LaunchProgramSwingTestActionEditor testActionEditor) {
            super("Launch");
            this.owner = owner;
            this.testActionEditor = testActionEditor;

            SwingTestProgramManager swingTestProgramManager = SwingTestProgramManager.getInstance();
            setEnabled(!swingTestProgramManager.isTestProgramProcessRunning());
        }

        /**
         * Disabling first stops a second click from starting another launch while the worker runs.
         * It is re-enabled by the worker only when the launch returns false, or by ButtonPanel's
         * listener when the process state changes.
         */
        public void actionPerformed(ActionEvent e) {
            // disable the action and start the test program on a worker thread
            setEnabled(false);
            // The settings are read on the event thread before the worker starts, so the worker
            // thread uses a fixed snapshot and never reads live Swing components.
            LaunchProgramSwingTestAction testAction = (LaunchProgramSwingTestAction) testActionEditor.getTestAction();
            SwingWorker swingWorker = new LaunchTestProgramSwingWorker(owner, testAction, this);
            swingWorker.start();
        }
    }

    /**
     * Public and usable without a button: the two-argument constructor leaves the button action
     * null, and construct then takes its TestExec from the showing test case editor.
     */
    public static class LaunchTestProgramSwingWorker extends SwingWorker {
        private Window owner;
        private LaunchProgramSwingTestAction testAction;
        private LaunchTestProgramButtonAction launchTestProgramButtonAction;

        public LaunchTestProgramSwingWorker(Window owner, LaunchProgramSwingTestAction testAction, LaunchTestProgramButtonAction action) {
            this.owner = owner;
            this.testAction = testAction;
            launchTestProgramButtonAction = action;
        }

        /**
         * With no button action, a failed launch re-enables nothing.
         */
        public LaunchTestProgramSwingWorker(Window owner, LaunchProgramSwingTestAction testAction) {
            this(owner, testAction, null);
        }

        /**
         * Runs on the worker thread. The TestExec is read through the owning button action's
         * editor, or, with no button action, from the showing test case editor, and the launch
         * fails with a RuntimeException when there is none.
         */
        public Object construct() {
            TestCaseEditor testCaseEditor = TestCaseEditor.getShowingInstance();
            // A button action takes precedence, so the editor's TestExec is used even when a test
            // case editor is also showing.
            TestExec testExec = launchTestProgramButtonAction != null ? launchTestProgramButtonAction.testActionEditor.getTestExec()
                    : testCaseEditor != null ? testCaseEditor.getTestCaseInfo().getTestExec() : null;
            if (testExec == null) {
                throw new RuntimeException("Current test state is not available.");
            }

            // A false result means the program was not launched; only then, and only when a button
            // started this worker, is Launch enabled again. After a successful launch it stays
            // disabled until the manager's listener events update it.
            if (!SwingTestRecorderDialog.launchTestProgram(owner, testAction, testExec) && launchTestProgramButtonAction != null) {
                launchTestProgramButtonAction.setEnabled(true);
            }

            // The result is not used, so null is returned.
            return null;
        }
    }

    /**
     * Launch and Close buttons. Its constructor registers a listener on the singleton manager,
     * which stays registered until uninitialize is called.
     */
    private static class ButtonPanel extends JPanel {
        private Window owner;
        private SwingTestProgramManager swingTestProgramManager;
        private Action closeTestProgramAction;
        private Action launchTestProgramAction;
        private TestProgramAdapter testProgramAdapter;

        public ButtonPanel(Window owner, LaunchProgramSwingTestActionEditor testActionEditor) {
            this.owner = owner;
            initialize(testActionEditor);
        }

        private void initialize(LaunchProgramSwingTestActionEditor testActionEditor) {
            // Zero gaps in the flow layout; the explicit 5-pixel struts set the spacing between
            // label and buttons.
            setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            JLabel testProgramLabel = new JLabel("Test program:");
            add(testProgramLabel);
            add(Box.createHorizontalStrut(5));
            launchTestProgramAction = new LaunchTestProgramButtonAction(owner, testActionEditor);
            JButton launchTestAppButton = new JButton(launchTestProgramAction);
            add(launchTestAppButton);
            add(Box.createHorizontalStrut(5));
            closeTestProgramAction = new CloseTestProgramAction(owner);
            JButton closeTestAppButton = new JButton(closeTestProgramAction);
            add(closeTestAppButton);
            swingTestProgramManager = SwingTestProgramManager.getInstance();
            // Each of the four events re-derives both actions from isTestProgramProcessRunning, so
            // which event fired does not matter.
            testProgramAdapter = new TestProgramAdapter() {
                public void testProgramProcessStarted() {
                    updateActions();
                }

                public void testProgramStarted() {
                    updateActions();
                }

                public void testProgramExited() {
                    updateActions();
                }

                public void testProgramProcessExited() {
                    updateActions();
                }
            };
            swingTestProgramManager.addTestProgramListener(testProgramAdapter);
            // Syncs the buttons with the current process state, since no event may arrive if a
            // program is already running.
            updateActions();
        }

        /**
         * The two actions always take opposite states: while a process runs, Close is enabled and
         * Launch disabled, and the reverse when none runs.
         */
        public void updateActions() {
            launchTestProgramAction.setEnabled(!swingTestProgramManager.isTestProgramProcessRunning());
            closeTestProgramAction.setEnabled(swingTestProgramManager.isTestProgramProcessRunning());
        }

        /**
         * Must be called before the panel is dropped, or the singleton keeps a reference to this
         * panel's listener.
         */
        public void uninitialize() {
            swingTestProgramManager.removeTestProgramListener(testProgramAdapter);
        }
    }

    /**
     * Advanced options tab. It registers its own manager listener, which uninitialize removes.
     */
    private static class AdvancedSettingsPanel extends JPanel {
        private JCheckBox closePreviousTestProgramCheckBox;
        private JCheckBox startTestProgramInAWTEventQueueThreadCheckBox;

        private SwingTestProgramManager swingTestProgramManager;
        private TestProgramAdapter testProgramAdapter;
        private PrefillCombo bootstrapClasspathComboBox;

        /**
         * Stored as the editor class name plus ".bootstrapClasspath".
         */
        private static final String BOOTSTRAP_CLASSPATH_PREFERENCES_KEY = LAUNCH_APP_SETTINGS_PANEL_KEY + ".bootstrapClasspath";

        public AdvancedSettingsPanel(LaunchProgramSwingTestAction testAction) {
            initialize(testAction);
        }

        private void initialize(LaunchProgramSwingTestAction testAction) {
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            closePreviousTestProgramCheckBox = new JCheckBox("Close previously opened test program instance when executed");
            // With no action, closing the previous program defaults to on and launching on the AWT
            // event queue thread defaults to off.
            if (testAction != null) {
                closePreviousTestProgramCheckBox.setSelected(testAction.isClosePreviousTestProgram());
            } else {
                closePreviousTestProgramCheckBox.setSelected(true);
            }
            add(closePreviousTestProgramCheckBox, constraints);
            add(Box.createVerticalStrut(14), constraints);
            startTestProgramInAWTEventQueueThreadCheckBox = new JCheckBox("Launch test program in AWT event queue thread");
            if (testAction != null) {
                startTestProgramInAWTEventQueueThreadCheckBox.setSelected(testAction.isStartTestProgramInAWTEventQueueThread());
            } else {
                startTestProgramInAWTEventQueueThreadCheckBox.setSelected(false);
            }
            add(startTestProgramInAWTEventQueueThreadCheckBox, constraints);
            add(Box.createVerticalStrut(14), constraints);

            // Label row: the label and a strut take one cell each, then the combo's cell ends the
            // row with gridwidth REMAINDER.
            constraints.gridwidth = 1;
            constraints.fill = GridBagConstraints.BOTH;
            JLabel bootstrapClasspathLabel = new JLabel("Test program bootstrap classpath:");
            add(bootstrapClasspathLabel, constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            add(Box.createHorizontalStrut(5), constraints);
            bootstrapClasspathComboBox = new PrefillCombo(BOOTSTRAP_CLASSPATH_PREFERENCES_KEY,
                                                          System.getProperties(),
                                                          null, LisaPrefs.getLisaPrefsObj(),
                                                          true, null);
            // A given action's classpath overrides history; otherwise the first history entry, if
            // any, is used.
            if (testAction != null) {
                bootstrapClasspathComboBox.setText(testAction.getBootstrapClasspath());
            } else {
                initializePrefillCombo(bootstrapClasspathComboBox);
            }
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            add(bootstrapClasspathComboBox.getComponent(), constraints);
            add(Box.createVerticalStrut(14), constraints);
            JPanel testProgramOutputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            JLabel testProgramOutputLabel = new JLabel("Test program output:");
            testProgramOutputPanel.add(testProgramOutputLabel);
            swingTestProgramManager = SwingTestProgramManager.getInstance();
            // The stdout text is read from the manager at click time, so it reflects the output
            // collected up to that moment.
            JButton viewTestProgramStdoutButton = new JButton(new AbstractAction("View Stdout") {
                public void actionPerformed(ActionEvent event) {
                    PopoutTextView.launchExtendedView(LisaFrame.getMe(),
                                                      "Test Program Stdout",
                                                      swingTestProgramManager.getTestProgramProcessStdout(),
                                                      true, false, null, false, 10);
                }
            });
            testProgramOutputPanel.add(Box.createHorizontalStrut(5));
            testProgramOutputPanel.add(viewTestProgramStdoutButton);
            // Same as the stdout button, but for the process's stderr.
            JButton viewTestProgramStderrButton = new JButton(new AbstractAction("View Stderr") {
                public void actionPerformed(ActionEvent event) {
                    PopoutTextView.launchExtendedView(LisaFrame.getMe(),
                                                      "Test Program Stderr",
                                                      swingTestProgramManager.getTestProgramProcessStderr(),
                                                      true, false, null, false, 10);
                }
            });
            testProgramOutputPanel.add(Box.createHorizontalStrut(5));
            testProgramOutputPanel.add(viewTestProgramStderrButton);
            add(testProgramOutputPanel, constraints);
            add(Box.createVerticalStrut(14), constraints);

            // A final zero-height strut with weight 1 on both axes absorbs spare space, keeping
            // the rows above packed to the top.
            constraints.weightx = 1;
            constraints.weighty = 1;
            add(Box.createVerticalStrut(0), constraints);

            testProgramAdapter = new TestProgramAdapter() {
                public void testProgramProcessStarted() {
                    updateActions();
                }

                public void testProgramStarted() {
                    updateActions();
                }

                public void testProgramExited() {
                    updateActions();
                }

                public void testProgramProcessExited() {
                    updateActions();
                }
            };
            // This listener stays registered on the singleton until uninitialize removes it.
            swingTestProgramManager.addTestProgramListener(testProgramAdapter);
            updateActions();
        }

        private void updateActions() {
        }

        /**
         * The null checks matter only before initialize; afterwards both checkboxes and the combo
         * always exist.
         */
        public boolean isClosePreviousTestProgram() {
            if (closePreviousTestProgramCheckBox == null) {
                return false;
            }
            return closePreviousTestProgramCheckBox.isSelected();
        }

        public boolean isStartTestProgramInAWTEventQueueThread() {
            if (startTestProgramInAWTEventQueueThreadCheckBox == null) {
                return false;
            }
            return startTestProgramInAWTEventQueueThreadCheckBox.isSelected();
        }

        public String getBootstrapClasspath() {
            if (bootstrapClasspathComboBox == null) {
                return null;
            }
            return bootstrapClasspathComboBox.getText();
        }

        /**
         * Removes the listener added in initialize so the singleton does not keep this panel
         * alive.
         */
        public void uninitialize() {
            swingTestProgramManager.removeTestProgramListener(testProgramAdapter);
        }
    }

    /**
     * Basic settings tab. It rebuilds all its components whenever the record-mouse-movements flag
     * changes.
     */
    private static class BasicSettingsPanel extends JPanel {
        private LaunchProgramSwingTestAction testAction;
        private LaunchProgramSwingTestActionEditor editor;
        private Window owner;

        private PrefillCombo mainClassComboBox;
        private PrefillCombo jvmParametersComboBox;
        private PrefillCombo programParametersComboBox;
        private PrefillCombo workingDirComboBox;
        private JVMSelectionPanel jvmSelectionPanel;
        private ButtonPanel buttonPanel;
        /**
         * Defaults to false, so the first build leaves the checkbox out of the layout.
         */
        private boolean showRecordMouseMovementsCheckbox;
        private JCheckBox recordMouseMovesCheckBox;

        private static final String MAIN_CLASS_PREFERENCES_KEY = LAUNCH_APP_SETTINGS_PANEL_KEY + ".mainClass";
        private static final String JVM_ARGS_PREFERENCES_KEY = LAUNCH_APP_SETTINGS_PANEL_KEY + ".jvmargs";
        private static final String APP_ARGS_PREFERENCES_KEY = LAUNCH_APP_SETTINGS_PANEL_KEY + ".appargs";
        private static final String WORKING_DIR_PREFERENCES_KEY = LAUNCH_APP_SETTINGS_PANEL_KEY + ".workingDir";

        public BasicSettingsPanel(LaunchProgramSwingTestAction testAction,
                                  LaunchProgramSwingTestActionEditor editor,
                                  Window owner) {
            this.testAction = testAction;
            this.editor = editor;
            this.owner = owner;
            initialize();
        }

        private void initialize() {
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            // Each text row follows one pattern: a label and a strut with gridwidth 1, the combo
            // with gridwidth REMAINDER to end the row, then a vertical strut as a spacer row, and
            // gridwidth reset to 1 for the next row.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = 1;

            // main class
            JLabel mainClassLabel = new JLabel("Main class:", SwingConstants.RIGHT);
            add(mainClassLabel, constraints);
            add(Box.createHorizontalStrut(5), constraints);
            mainClassComboBox = new PrefillCombo(MAIN_CLASS_PREFERENCES_KEY,
                                                 System.getProperties(),
                                                 null, LisaPrefs.getLisaPrefsObj(),
                                                 true, null);
            // A given action's main class overrides history; with no action the first history
            // entry is used.
            if (testAction != null) {
                mainClassComboBox.setText(testAction.getMainClassName());
            } else {
                initializePrefillCombo(mainClassComboBox);
            }
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            add(mainClassComboBox.getComponent(), constraints);
            add(Box.createVerticalStrut(14), constraints);

            constraints.gridwidth = 1;

            // JVM parameters
            JLabel jvmParametersLabel = new JLabel("JVM parameters:", SwingConstants.RIGHT);
            add(jvmParametersLabel, constraints);
            add(Box.createHorizontalStrut(5), constraints);
            jvmParametersComboBox = new PrefillCombo(JVM_ARGS_PREFERENCES_KEY,
                                                     System.getProperties(),
                                                     null, LisaPrefs.getLisaPrefsObj(),
                                                     true, null);
            if (testAction != null) {
                jvmParametersComboBox.setText(testAction.getJVMParameters());
            } else {
                initializePrefillCombo(jvmParametersComboBox);
            }
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            add(jvmParametersComboBox.getComponent(), constraints);
            add(Box.createVerticalStrut(14), constraints);

            constraints.gridwidth = 1;

            // program parameters
            JLabel programParametersLabel = new JLabel("Program parameters:", SwingConstants.RIGHT);
            add(programParametersLabel, constraints);
            add(Box.createHorizontalStrut(5), constraints);
            programParametersComboBox = new PrefillCombo(APP_ARGS_PREFERENCES_KEY,
                                                         System.getProperties(),
                                                         null, LisaPrefs.getLisaPrefsObj(),
                                                         true, null);
            if (testAction != null) {
                programParametersComboBox.setText(testAction.getProgramParameters());
            } else {
                initializePrefillCombo(programParametersComboBox);
            }
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            add(programParametersComboBox.getComponent(), constraints);
            add(Box.createVerticalStrut(14), constraints);

            constraints.gridwidth = 1;

            // working directory
            JLabel workingDirLabel = new JLabel("Working directory:", SwingConstants.RIGHT);
            add(workingDirLabel, constraints);
            add(Box.createHorizontalStrut(5), constraints);
            workingDirComboBox = new PrefillCombo(WORKING_DIR_PREFERENCES_KEY,
                                                  System.getProperties(),
                                                  null, LisaPrefs.getLisaPrefsObj(),
                                                  true, null);
            if (testAction != null) {
                workingDirComboBox.setText(testAction.getWorkingDir());
            } else {
                initializePrefillCombo(workingDirComboBox);
            }
            // Small margins keep the browse button narrow beside the working-directory field.
            JButton workingDirectoryFileChooserButton = new JButton("...");
            workingDirectoryFileChooserButton.setMargin(new Insets(0, 2, 0, 2));
            workingDirectoryFileChooserButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    File dir = LisaBrowseForStreamButton.browseForDirectory("Working Directory",
                                                                            workingDirComboBox.getText(),
                                                                            workingDirComboBox.getComponent());
                    // A null result means no directory was chosen, so the field is left unchanged.
                    if (dir == null) {
                        return;
                    }
                    // The absolute path is converted into the ProjectManager property-string form
                    // before it is shown, and saveCurrentEntry then adds it to the combo's
                    // history.
                    String completeTxt = ProjectManager.convertPathToPropertyString(dir.getAbsolutePath(), (String) null);
                    workingDirComboBox.setText(completeTxt);
                    workingDirComboBox.saveCurrentEntry();
                }
            });
            // In this row the combo takes all extra width (weightx 1), the browse button ends the
            // row with no fill and no weight, and fill is set back to HORIZONTAL for the rows that
            // follow.
            constraints.weightx = 1;
            add(workingDirComboBox.getComponent(), constraints);
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            add(workingDirectoryFileChooserButton, constraints);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            add(Box.createVerticalStrut(14), constraints);

            // test program test action context
            TestExec testExec = editor.getTestExec();
            if (testExec == null) {
                throw new RuntimeException("Current test state is not available.");
            }

            // jvm selection panel
            jvmSelectionPanel = new JVMSelectionPanel(owner, testExec);
            // With no action, the JVM selection panel keeps its own default selection.
            if (testAction != null) {
                jvmSelectionPanel.setSelectedJVMConfiguration(testAction.getJVMConfiguration());
            }
            add(jvmSelectionPanel, constraints);
            add(Box.createVerticalStrut(14), constraints);

            // Each build creates a new ButtonPanel, which registers another manager listener;
            // uninitialize and the rebuild in setShowRecordMouseMovementsCheckbox remove the
            // previous one.
            buttonPanel = new ButtonPanel(owner, editor);
            add(buttonPanel, constraints);
            add(Box.createVerticalStrut(14), constraints);

            // The checkbox object is always created, even when it is not added to the layout, so
            // isRecordMouseMovements can read it while hidden.
            recordMouseMovesCheckBox = new JCheckBox("Record mouse movements");
            if (isShowRecordMouseMovementsCheckbox()) {
                add(recordMouseMovesCheckBox, constraints);
                add(Box.createVerticalStrut(14), constraints);
            }

            // Trailing filler strut that pushes all rows to the top of the tab.
            constraints.weightx = 1;
            constraints.weighty = 1;
            add(Box.createVerticalStrut(0), constraints);
        }

        public String getMainClassName() {
            return mainClassComboBox.getText();
        }

        public String getJVMParameters() {
            return jvmParametersComboBox.getText();
        }

        public String getProgramParameters() {
            return programParametersComboBox.getText();
        }

        public String getWorkingDir() {
            return workingDirComboBox.getText();
        }

        public JVMConfiguration getJVMConfiguration() {
            return jvmSelectionPanel.getSelectedJVMConfiguration();
        }

        /**
         * Only a null main class is rejected; any non-null text, including an empty one, passes.
         */
        public String isEditorValid() {
            if (getMainClassName() == null) {
                return "The fully qualified Java class name containing the \"public static void main()\" method " +
                       "for the test program must be specified.";
            }
            return null;
        }

        /**
         * Only the button panel holds a manager listener in this tab, so it is the only one
         * detached here.
         */
        public void uninitialize() {
            buttonPanel.uninitialize();
        }

        public boolean isShowRecordMouseMovementsCheckbox() {
            return showRecordMouseMovementsCheckbox;
        }

        /**
         * The rebuild reads values again from the action passed to the constructor or from
         * history, not from the fields being replaced. revalidate and repaint are needed because
         * the components change after the panel may already be on screen.
         */
        public void setShowRecordMouseMovementsCheckbox(boolean showRecordMouseMovementsCheckbox) {
            this.showRecordMouseMovementsCheckbox = showRecordMouseMovementsCheckbox;
            // detach the old button panel's listener before the panel is rebuilt
            if (buttonPanel != null) {
                buttonPanel.uninitialize();
            }
            removeAll();
            initialize();
            revalidate();
            repaint();
        }

        /**
         * The null check matters only before the first initialize; afterwards the checkbox exists
         * whether or not it is shown.
         */
        public boolean isRecordMouseMovements() {
            if (recordMouseMovesCheckBox != null) {
                return recordMouseMovesCheckBox.isSelected();
            }
            return false;
        }

        /**
         * Sets the selection even while the checkbox is hidden, and the value is read back through
         * isRecordMouseMovements.
         */
        public void setRecordMouseMovements(boolean recordMouseMovements) {
            if (recordMouseMovesCheckBox != null) {
                recordMouseMovesCheckBox.setSelected(recordMouseMovements);
            }
        }
    }
}
