/*
 * Provides the editor for a launch-applet test step. It is a two-tab Swing form: the Basic tab
 * picks either an applet class (with size and parameters) or an HTML URL, plus a policy file, JVM
 * parameters and a JVM, and the Advanced tab holds the close-previous option and output viewers.
 * setTestAction tears down and rebuilds the panels from the given action, and getTestAction copies
 * the current field values into a fresh LaunchAppletTestAction, so the form exists only after the
 * first setTestAction. The Basic panel stores the applet-class radio button and both mode panels
 * in fields of the enclosing editor, and getTestAction reads them there. The Launch button
 * snapshots the form through getTestAction and starts the applet on a SwingWorker, while listeners
 * on the shared SwingTestProgramManager keep Launch and Close enabled opposite to whether a test
 * program process is running.
 */
package com.obvelor.lisa.swing.applet.server.ui;

import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.swing.applet.server.testactions.LaunchAppletTestAction;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.TestProgramAdapter;
import com.obvelor.lisa.swing.server.ui.CloseTestProgramAction;
import com.obvelor.lisa.swing.server.ui.ComponentBrowserDialog;
import com.obvelor.lisa.swing.server.ui.JVMSelectionPanel;
import com.obvelor.lisa.swing.server.ui.SwingTestActionEditor;
import com.obvelor.lisa.swing.server.ui.SwingTestRecorderDialog;
import com.obvelor.lisa.swing.server.utils.JVMConfiguration;
import com.obvelor.lisa.swing.server.utils.SwingWorker;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LaunchAppletTestActionEditor extends SwingTestActionEditor {
	private static final Log logger = LogFactory.getLog(LaunchAppletTestActionEditor.class.getName()); 

  /**
   * Prefix for every preference key in this editor. Each combo appends its own suffix (.jvmargs,
   * .policyFile, .appletClass, .htmlURL), so each one keeps a separate saved history.
   */
  private static final String LAUNCH_APPLET_SETTINGS_PANEL_KEY = LaunchAppletTestActionEditor.class.getName();

  /**
   * Assigned by initialize on each rebuild and null until setTestAction first runs, which is why
   * the record-mouse accessors below check for null.
   */
  private BasicSettingsPanel basicSettingsPanel;
  /**
   * This field and htmlURLSettingsPanel are created by BasicSettingsPanel.initialize, not by the
   * editor, and are replaced each time that panel is rebuilt.
   */
  private AppletClassSettingsPanel appletClassSettingsPanel;
  private HTMLURLSettingsPanel htmlURLSettingsPanel;
  private AdvancedSettingsPanel advancedSettingsPanel;
  /**
   * Also assigned by BasicSettingsPanel; its selection decides which mode panel is shown.
   */
  private JRadioButton appletClassRadioButton;

  static {
    // Just force class initialization
	  try {
		  // Loading the dialog class runs its static initialization before any editor is used. A
		  // failure is only logged, so this class still initializes.
		  Class.forName(ComponentBrowserDialog.class.getName());
	  } catch (ClassNotFoundException cnfe) {
		  logger.error("An unexpected exception occurred loading " +
				  "ComponentBrowserDialog class.", cnfe);
	  }
  }

  /**
   * Constructs a LaunchAppletTestActionEditor with the specified owner.
   *
   * @param owner the owner Window
   */
  public LaunchAppletTestActionEditor(Window owner) {
    // Passes a null test exec. Building the Basic tab later throws if getTestExec then yields
    // null.
    this(owner, null);
  }

  /**
   * Builds no panels; the form appears only when setTestAction is called.
   */
  public LaunchAppletTestActionEditor(Window owner, TestExec testExec) {
    super(owner, testExec);
  }

  /**
   * Builds a new action on every call, so the caller gets a snapshot that later edits do not
   * change. Only the fields of the selected mode are copied. In URL mode the class name, size and
   * parameters keep the new action's defaults; in class mode the URL does. Requires setTestAction
   * to have built the panels first.
   */
  public SwingTestAction getTestAction() {
    LaunchAppletTestAction appletTestAction = new LaunchAppletTestAction();
    appletTestAction.setUseHTMLURL(basicSettingsPanel.isUseHTMLURL());
    if (appletTestAction.isUseHTMLURL()) {
      appletTestAction.setHTMLURL(htmlURLSettingsPanel.getHTMLURL());
    } else {
      appletTestAction.setAppletClassName(appletClassSettingsPanel.getAppletClassName());
      appletTestAction.setWidth(appletClassSettingsPanel.getAppletWidth());
      appletTestAction.setHeight(appletClassSettingsPanel.getAppletHeight());
      appletTestAction.setAppletParameters(appletClassSettingsPanel.getAppletParameters());
    }
    // Policy file, JVM parameters, JVM choice and close-previous apply to both modes and are
    // always copied.
    appletTestAction.setPolicyFile(basicSettingsPanel.getPolicyFile());
    appletTestAction.setJVMParameters(basicSettingsPanel.getJVMParameters());
    appletTestAction.setJVMConfiguration(basicSettingsPanel.getJVMConfiguration());
    appletTestAction.setClosePreviousTestProgram(advancedSettingsPanel.isClosePreviousTestProgram());
    return appletTestAction;
  }

  /**
   * Any other action type, or null, is treated as null. That builds the form with defaults: class
   * mode, 400 by 300, and close-previous on.
   */
  public void setTestAction(SwingTestAction swingTestAction) {
    LaunchAppletTestAction launchAppletTestAction = null;
    if (swingTestAction instanceof LaunchAppletTestAction) {
      launchAppletTestAction = (LaunchAppletTestAction) swingTestAction;
    }
    // Rebuilds rather than updating fields, so the listeners and children of the previous form are
    // released first.
    reinitialize(launchAppletTestAction);
  }

  /**
   * Only reached through reinitialize. Constructing the Basic panel also sets
   * appletClassSettingsPanel, htmlURLSettingsPanel and appletClassRadioButton as a side effect.
   */
  private void initialize(LaunchAppletTestAction swingTestAction) {
    setLayout(new GridBagLayout());

    JTabbedPane tabbedPane = new JTabbedPane();
    basicSettingsPanel = new BasicSettingsPanel(swingTestAction, this, getOwner());
    advancedSettingsPanel = new AdvancedSettingsPanel(swingTestAction);
    tabbedPane.addTab("Basic Settings", new JScrollPane(basicSettingsPanel));
    tabbedPane.addTab("Advanced Settings", advancedSettingsPanel);

    // A single cell that fills both directions with full weight lets the tab pane take all the
    // space in the editor.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.weightx = 1;
    constraints.weighty = 1;
    add(tabbedPane, constraints);
  }

  /**
   * The null checks allow a call before the first initialize. The panels' uninitialize removes
   * their listeners from the shared SwingTestProgramManager, which would otherwise keep notifying
   * discarded panels.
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

  private void reinitialize(LaunchAppletTestAction swingTestAction) {
    // Order matters: old listeners are detached and children removed before new panels are added,
    // otherwise the layout would hold both the old and the new tab pane.
    uninitialize();
    initialize(swingTestAction);
  }

  /**
   * Returns null when the form is valid, otherwise a message; the message comes from the applet
   * class panel.
   */
  public String isEditorValid() {
  	return appletClassSettingsPanel.isEditorValid();
  }

  /**
   * Before the first setTestAction there is no Basic panel, so this reports false, and the setters
   * below do nothing then.
   */
  public boolean isShowRecordMouseMovementsCheckbox() {
    if (basicSettingsPanel == null) {
      return false;
    }
    return basicSettingsPanel.isShowRecordMouseMovementsCheckbox();
  }

  /**
   * Setting this rebuilds the Basic panel, which creates a new, unselected record-mouse checkbox.
   * Set this flag before calling setRecordMouseMovements.
   */
  public void setShowRecordMouseMovementsCheckbox(boolean showRecordMouseMovementsCheckbox) {
    if (basicSettingsPanel != null) {
      basicSettingsPanel.setShowRecordMouseMovementsCheckbox(showRecordMouseMovementsCheckbox);
    }
  }

  /**
   * Reads the checkbox even while it is hidden, because the Basic panel always creates it.
   */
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
   * Puts the first entry of the combo's saved history into its text. For example, the list
   * ["-Xmx512m", "-ea"] gives "-Xmx512m". A null or empty list leaves the text as the combo set
   * it.
   */
  private static void initializePrefillCombo(PrefillCombo prefillCombo) {
    ArrayList itemList = prefillCombo.getItemList();
    if ((itemList != null) && (itemList.size() > 0)) {
      prefillCombo.setText(itemList.get(0).toString());
    }
  }

  /**
   * Non-static inner class. It writes the enclosing editor's appletClassRadioButton,
   * appletClassSettingsPanel and htmlURLSettingsPanel fields, and its radio buttons decide which
   * mode panel sits in nestedContentPanel.
   */
  private class BasicSettingsPanel extends JPanel implements ActionListener {
    /**
     * Keys passed to PrefillCombo together with the LisaPrefs object, one per combo.
     */
    private final String JVM_ARGS_PREFERENCES_KEY = LAUNCH_APPLET_SETTINGS_PANEL_KEY + ".jvmargs";
    private final String POLICY_FILE_PREFERENCES_KEY = LAUNCH_APPLET_SETTINGS_PANEL_KEY + ".policyFile";

    private LaunchAppletTestAction testAction;
    private LaunchAppletTestActionEditor editor;
    private Window owner;

    private PrefillCombo policyFileComboBox;
    private PrefillCombo jvmParametersComboBox;
    private JVMSelectionPanel jvmSelectionPanel;
    private ButtonPanel buttonPanel;
    /**
     * Starts false, so a newly built panel omits the checkbox until
     * setShowRecordMouseMovementsCheckbox(true) rebuilds it.
     */
    private boolean showRecordMouseMovementsCheckbox;
    private JCheckBox recordMouseMovesCheckBox;
    private JPanel nestedContentPanel;
    private JRadioButton htmlURLRadioButton;

    public BasicSettingsPanel(LaunchAppletTestAction testAction, LaunchAppletTestActionEditor testActionEditor, Window owner) {
      this.testAction = testAction;
      this.editor = testActionEditor;
      this.owner = owner;
      initialize();
    }

    /**
     * Both radio buttons share this listener, so a click on either re-checks which mode panel
     * should be shown.
     */
    public void actionPerformed(ActionEvent event) {
      updateNestedContentPanel();
    }

    /**
     * Swaps only when the panel for the selected mode is not attached; its getParent is null while
     * it is outside nestedContentPanel, because removeAll detaches the other panel. Example:
     * clicking URL while the class panel shows finds htmlURLSettingsPanel parentless, so it
     * replaces the contents and revalidates. Clicking URL again finds it attached and does
     * nothing.
     */
    private void updateNestedContentPanel() {
      boolean componentHierarchyUpdated = false;
      if (appletClassRadioButton.isSelected()) {
        if (appletClassSettingsPanel.getParent() == null) {
          nestedContentPanel.removeAll();
          nestedContentPanel.add(appletClassSettingsPanel, BorderLayout.CENTER);
          componentHierarchyUpdated = true;
        }
      } else {
        if (htmlURLSettingsPanel.getParent() == null) {
          nestedContentPanel.removeAll();
          nestedContentPanel.add(htmlURLSettingsPanel, BorderLayout.CENTER);
          componentHierarchyUpdated = true;
        }
      }
      // revalidate makes the layout account for the new child's size; repaint clears what the old
      // panel drew.
      if (componentHierarchyUpdated) {
        revalidate();
        repaint();
      }
    }

    private void initialize() {
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      // Stored in the enclosing editor's field, which is replaced on each rebuild.
      appletClassRadioButton = new JRadioButton("Applet class");
      htmlURLRadioButton = new JRadioButton("URL");
      // The group keeps the two choices exclusive, so isUseHTMLURL can read just the URL button.
      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(appletClassRadioButton);
      buttonGroup.add(htmlURLRadioButton);

      // With no saved action the form starts in applet class mode.
      if (testAction != null) {
        if (testAction.isUseHTMLURL()) {
          htmlURLRadioButton.setSelected(true);
        } else {
          appletClassRadioButton.setSelected(true);
        }
      } else {
        appletClassRadioButton.setSelected(true);
      }

      // setSelected does not fire action events, so the explicit updateNestedContentPanel call
      // further down is what shows the first panel.
      appletClassRadioButton.addActionListener(this);
      htmlURLRadioButton.addActionListener(this);

      JPanel radioButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      radioButtonPanel.add(appletClassRadioButton);
      radioButtonPanel.add(Box.createHorizontalStrut(5));
      radioButtonPanel.add(htmlURLRadioButton);
      // One constraints object is reused for every add. GridBagLayout copies the constraints when
      // a component is added, so each later change affects only the components added after it.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      add(radioButtonPanel, constraints);
      add(Box.createVerticalStrut(14), constraints);

      // Both mode panels are built from the same action, so switching modes keeps the values
      // loaded for either one.
      appletClassSettingsPanel = new AppletClassSettingsPanel(testAction);
      htmlURLSettingsPanel = new HTMLURLSettingsPanel(testAction);

      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1;
      nestedContentPanel = new JPanel(new BorderLayout());
      add(nestedContentPanel, constraints);
      // Must follow the creation of nestedContentPanel and both mode panels, which it
      // dereferences.
      updateNestedContentPanel();
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0;

      add(Box.createVerticalStrut(14), constraints);

      JLabel policyFileLabel = new JLabel("Policy file:", SwingConstants.RIGHT);
      // Row layout: right-aligned label, 5-pixel gap, stretching combo, then the browse button,
      // which ends the row with REMAINDER.
      constraints.gridwidth = 1;
      constraints.fill = GridBagConstraints.BOTH;
      add(policyFileLabel, constraints);
      constraints.fill = GridBagConstraints.NONE;
      add(Box.createHorizontalStrut(5), constraints);
      policyFileComboBox = new PrefillCombo(POLICY_FILE_PREFERENCES_KEY,
                                            System.getProperties(),
                                            null,
                                            LisaPrefs.getLisaPrefsObj(),
                                            true,
                                            null);
      // A saved action's policy file is used as is; the default below applies only to new steps.
      if (testAction != null) {
        policyFileComboBox.setText(testAction.getPolicyFile());
      } else {
        // No policy file has been saved yet, so the default is built from LISA_HOME. If the
        // property is unset, the bare file name is used.
        policyFileComboBox.setText(new File(System.getProperty("LISA_HOME", null), "appletviewer.policy").getPath());
      }
      JButton policyFileChooserButton = new JButton("...");
      policyFileChooserButton.setMargin(new Insets(0, 2, 0, 2));
      policyFileChooserButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
          SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] { "policy" },
                                                             "Policy Files");
          // A null return means the chooser was cancelled and the text stays unchanged. A chosen
          // path is written into the combo and saved into its history.
          String policyFile = LisaBrowseForStreamButton.browseFilesystem(true,
                                                                         "Select Applet Policy File",
                                                                         fileFilter,
                                                                         policyFileComboBox.getComponent());
          if (policyFile == null) {
            return;
          }
          policyFileComboBox.setText(policyFile);
          policyFileComboBox.saveCurrentEntry();
        }
      });
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(policyFileComboBox.getComponent(), constraints);
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      add(policyFileChooserButton, constraints);
      add(Box.createVerticalStrut(14), constraints);

      constraints.gridwidth = 1;
      JLabel jvmParametersLabel = new JLabel("JVM parameters:", SwingConstants.RIGHT);
      constraints.fill = GridBagConstraints.BOTH;
      add(jvmParametersLabel, constraints);
      add(Box.createHorizontalStrut(5), constraints);
      jvmParametersComboBox = new PrefillCombo(JVM_ARGS_PREFERENCES_KEY,
                                               System.getProperties(),
                                               null,
                                               LisaPrefs.getLisaPrefsObj(),
                                               true,
                                               null);
      // As with the other combos, a saved value is shown as is, and a new step takes the newest
      // history entry.
      if (testAction != null) {
        jvmParametersComboBox.setText(testAction.getJVMParameters());
      } else {
        initializePrefillCombo(jvmParametersComboBox);
      }
      // The JVM parameters combo spans the rest of the row because it has no browse button.
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(jvmParametersComboBox.getComponent(), constraints);
      add(Box.createVerticalStrut(14), constraints);

      // JVMSelectionPanel needs the editor's test exec. Without it the build aborts with a
      // RuntimeException that propagates out of setTestAction.
      TestExec testExec = editor.getTestExec();
      if (testExec == null) {
        throw new RuntimeException("Current test state is not available.");
      }
      jvmSelectionPanel = new JVMSelectionPanel(owner, testExec);
      // For a new step the JVM panel keeps its own default selection.
      if (testAction != null) {
        jvmSelectionPanel.setSelectedJVMConfiguration(testAction.getJVMConfiguration());
      }
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(jvmSelectionPanel, constraints);
      add(Box.createVerticalStrut(14), constraints);

      // The ButtonPanel registers a manager listener when constructed; uninitialize removes it.
      buttonPanel = new ButtonPanel(owner, editor);
      add(buttonPanel, constraints);
      add(Box.createVerticalStrut(14), constraints);

      // The checkbox is always created, so its getter and setter work even when it is not added to
      // the panel.
      recordMouseMovesCheckBox = new JCheckBox("Record mouse movements");
      if (isShowRecordMouseMovementsCheckbox()) {
        add(recordMouseMovesCheckBox, constraints);
        add(Box.createVerticalStrut(1), constraints);
      }

      // A weighted, zero-height strut in the last row absorbs spare height, which keeps the rows
      // above it pinned to the top.
      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.fill = GridBagConstraints.VERTICAL;
      add(Box.createVerticalStrut(0), constraints);
    }

    /**
     * Checks the class panel first, then the URL panel, and returns the first message found, or
     * null when both pass.
     */
    public String isEditorValid() {
    	String returnValue = appletClassSettingsPanel.isEditorValid();
    	if ( returnValue != null )
    		return returnValue;
    	returnValue = htmlURLSettingsPanel.isEditorValid();
    	if ( returnValue != null )
    		return returnValue;
    	return null;
    }
    
    /**
     * The ButtonPanel is the only part of this panel that registers a manager listener.
     */
    public void uninitialize() {
      buttonPanel.uninitialize();
    }

    public JVMConfiguration getJVMConfiguration() {
      return jvmSelectionPanel.getSelectedJVMConfiguration();
    }

    public String getJVMParameters() {
      return jvmParametersComboBox.getText();
    }

    public boolean isShowRecordMouseMovementsCheckbox() {
      return showRecordMouseMovementsCheckbox;
    }

    /**
     * Rebuilding the whole panel is what adds or drops the checkbox, because initialize reads the
     * flag only once. The rebuild also creates new settings panels, radio buttons and combos from
     * the original testAction, so unsaved edits in this tab are lost. The old ButtonPanel's
     * listener is removed before the fresh ButtonPanel registers its own.
     */
    public void setShowRecordMouseMovementsCheckbox(boolean showRecordMouseMovementsCheckbox) {
      this.showRecordMouseMovementsCheckbox = showRecordMouseMovementsCheckbox;
      uninitialize();
      removeAll();
      initialize();
      revalidate();
      repaint();
    }

    public boolean isRecordMouseMovements() {
      if (recordMouseMovesCheckBox != null) {
        return recordMouseMovesCheckBox.isSelected();
      }
      return false;
    }

    public void setRecordMouseMovements(boolean recordMouseMovements) {
      if (recordMouseMovesCheckBox != null) {
        recordMouseMovesCheckBox.setSelected(recordMouseMovements);
      }
    }

    /**
     * initialize always selects one radio button and the group keeps them exclusive, so false here
     * means applet class mode.
     */
    public boolean isUseHTMLURL() {
      return htmlURLRadioButton.isSelected();
    }

    public String getPolicyFile() {
      return policyFileComboBox.getText();
    }
  }

  /**
   * Static, so it sees only the action passed in. getTestAction reads its values only in applet
   * class mode.
   */
  private static class AppletClassSettingsPanel extends JPanel {
    private static final String MAIN_CLASS_PREFERENCES_KEY = LAUNCH_APPLET_SETTINGS_PANEL_KEY + ".appletClass";

    private LaunchAppletTestAction testAction;
    private PrefillCombo appletClassComboBox;
    private ITKOTextField heightTextField;
    private ITKOTextField widthTextField;
    private ParametersJTablePanel appletParametersTablePanel;

    public AppletClassSettingsPanel(LaunchAppletTestAction testAction) {
      this.testAction = testAction;
      initialize();
    }

    private void initialize() {
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Applet Class"),
                                                   BorderFactory.createEmptyBorder(10, 10, 10, 10)));

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.BOTH;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridwidth = 1;
      JLabel appletClassLabel = new JLabel("Applet class:", SwingConstants.RIGHT);
      add(appletClassLabel, constraints);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(Box.createHorizontalStrut(5), constraints);
      appletClassComboBox = new PrefillCombo(MAIN_CLASS_PREFERENCES_KEY,
                                             System.getProperties(),
                                             null,
                                             LisaPrefs.getLisaPrefsObj(),
                                             true,
                                             null);
      // A saved class name is used as is; a new step starts from the newest history entry.
      if (testAction != null) {
        appletClassComboBox.setText(testAction.getAppletClassName());
      } else {
        initializePrefillCombo(appletClassComboBox);
      }
      JButton appletClassChooserButton = new JButton("...");
      appletClassChooserButton.setMargin(new Insets(0, 2, 0, 2));
      appletClassChooserButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
          // Browses the classpath starting from the current text. Null means cancelled; a chosen
          // class is written into the combo and saved into its history.
          String appletClass = LisaBrowseForStreamButton.browseClasspath("Select Applet Class",
                                                                         appletClassComboBox.getText(),
                                                                         appletClassComboBox.getComponent());
          if (appletClass == null) {
            return;
          }
          appletClassComboBox.setText(appletClass);
          appletClassComboBox.saveCurrentEntry();
        }
      });
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(appletClassComboBox.getComponent(), constraints);
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      add(appletClassChooserButton, constraints);
      add(Box.createVerticalStrut(14), constraints);

      JLabel widthLabel = new JLabel("Width:", SwingConstants.RIGHT);
      widthTextField = new ITKOTextField(4);
      JLabel heightLabel = new JLabel("Height:", SwingConstants.RIGHT);
      heightTextField = new ITKOTextField(4);
      JPanel nestedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      nestedPanel.add(widthLabel);
      nestedPanel.add(Box.createHorizontalStrut(5));
      nestedPanel.add(widthTextField);
      nestedPanel.add(Box.createHorizontalStrut(7));
      nestedPanel.add(heightLabel);
      nestedPanel.add(Box.createHorizontalStrut(5));
      nestedPanel.add(heightTextField);

      // Non-positive saved sizes fall back to 400 by 300. For example, width 0 and height 250
      // display as 400 and 250.
      if (testAction != null) {
        if (testAction.getWidth() > 0) {
          widthTextField.setText(String.valueOf(testAction.getWidth()));
        } else {
          widthTextField.setText("400");
        }
        if (testAction.getHeight() > 0) {
          heightTextField.setText(String.valueOf(testAction.getHeight()));
        } else {
          heightTextField.setText("300");
        }
      } else {
        widthTextField.setText("400");
        heightTextField.setText("300");
      }
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.HORIZONTAL;

      add(nestedPanel, constraints);
      constraints.fill = GridBagConstraints.NONE;

      add(Box.createVerticalStrut(14), constraints);

      JLabel appletParametersLabel = new JLabel("Applet parameters:");

      JPanel appletParametersPanel = new JPanel(new BorderLayout());

      appletParametersTablePanel = new ParametersJTablePanel(false);
      appletParametersTablePanel.setPopupCommandsEnabled(true);
      // Column 0 becomes an editable combo seeded with Configuration.SPECIAL_KEYS, so a key can be
      // picked from that list or typed in.
      JComboBox specialKeys = new JComboBox(Configuration.SPECIAL_KEYS);
      specialKeys.setEditable(true);
      SwingMisc.insertComboAsColumn(appletParametersTablePanel.getTable(), 0, specialKeys);

      appletParametersPanel.add(appletParametersTablePanel, BorderLayout.CENTER);

      // Each saved row is read with the key at index 0 and the value at index 1, so every row
      // needs at least two entries. A null array leaves the table empty.
      if (testAction != null) {
        String appletParameters[][] = testAction.getAppletParameters();
        if (appletParameters != null) {
          for (int i = 0; i < appletParameters.length; i++) {
            String key = appletParameters[i][0];
            String value = appletParameters[i][1];
            Parameter parameter = new Parameter(key, value);
            appletParametersTablePanel.getTableModel().addRow(parameter);
          }
        }
      }

      // Doubles the parameter area's minimum height; for example, 60 becomes 120.
      Dimension minimumSize = appletParametersPanel.getMinimumSize();
      minimumSize.height *= 2;
      appletParametersPanel.setMinimumSize(minimumSize);

      constraints.gridwidth = GridBagConstraints.REMAINDER;
      add(appletParametersLabel, constraints);
      add(Box.createVerticalStrut(5), constraints);
      // The parameter table takes all spare space in both directions.
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.gridheight = 5;
      add(appletParametersPanel, constraints);
    }

    /**
     * Any text that is not a plain integer, such as " 400" with a leading space or "abc", yields
     * 0. Negative numbers pass through, and a saved non-positive size shows as the default when
     * the step is reopened.
     */
    public int getAppletHeight() {
      try {
        return Integer.parseInt(heightTextField.getText());
      } catch (NumberFormatException e) {
        return 0;
      }
    }

    /**
     * Follows the same parsing rule as getAppletHeight.
     */
    public int getAppletWidth() {
      try {
        return Integer.parseInt(widthTextField.getText());
      } catch (NumberFormatException ex) {
        return 0;
      }
    }

    /**
     * Turns the table into an n-by-2 array of key and value, in the order of getKeyArray, looking
     * up each value by its key. An empty table gives a zero-length array.
     */
    public String[][] getAppletParameters() {
      ParameterList parameterList = appletParametersTablePanel.getTableModel().getParameters();
      String[] keys = parameterList.getKeyArray();
      String[][] appletParameters = new String[keys.length][2];
      for (int i = 0; i < keys.length; i++) {
        String key = keys[i];
        String value = parameterList.get(key);
        appletParameters[i][0] = key;
        appletParameters[i][1] = value;
      }
      return appletParameters;
    }

    public String getAppletClassName() {
      return appletClassComboBox.getText();
    }
    
    /**
     * Returns null to mean valid; a message is returned only when the class name text is null.
     */
    public String isEditorValid() {
    	if ( getAppletClassName() == null )
    		return "The fully qualified Java class name for the test applet must be specified.";
    	else
    		return null;
    }
  }

  /**
   * Static. It holds one combo for an HTML URL or file path, which getTestAction reads only in URL
   * mode.
   */
  private static class HTMLURLSettingsPanel extends JPanel {
    private static final String HTML_URL_PREFERENCES_KEY = LAUNCH_APPLET_SETTINGS_PANEL_KEY + ".htmlURL";

    private LaunchAppletTestAction testAction;
    private PrefillCombo htmlURLComboBox;

    public HTMLURLSettingsPanel(LaunchAppletTestAction testAction) {
      this.testAction = testAction;
      initialize();
    }

    private void initialize() {
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("URL"),
                                                   BorderFactory.createEmptyBorder(10, 10, 10, 10)));

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridwidth = 1;
      JLabel htmlURLLabel = new JLabel("HTML URL or file:");
      add(htmlURLLabel, constraints);
      add(Box.createHorizontalStrut(5), constraints);
      htmlURLComboBox = new PrefillCombo(HTML_URL_PREFERENCES_KEY,
                                         System.getProperties(),
                                         null,
                                         LisaPrefs.getLisaPrefsObj(),
                                         true,
                                         null);
      // A saved URL is shown as is; a new step starts from the newest history entry.
      if (testAction != null) {
        htmlURLComboBox.setText(testAction.getHTMLURL());
      } else {
        initializePrefillCombo(htmlURLComboBox);
      }
      JButton htmlFileChooserButton = new JButton("...");
      htmlFileChooserButton.setMargin(new Insets(0, 2, 0, 2));
      htmlFileChooserButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
          SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] { "html" }, "HTML Files");
          // Choosing a file puts its path in the combo and saves it to the history; a cancelled
          // chooser returns null and nothing changes.
          String htmlFile = LisaBrowseForStreamButton.browseFilesystem(true,
                                                                       "Choose HTML File",
                                                                       fileFilter,
                                                                       htmlURLComboBox.getComponent());
          if (htmlFile == null) {
            return;
          }
          htmlURLComboBox.setText(htmlFile);
          htmlURLComboBox.saveCurrentEntry();
        }
      });
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(htmlURLComboBox.getComponent(), constraints);
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      add(htmlFileChooserButton, constraints);
    }

    public String getHTMLURL() {
      return htmlURLComboBox.getText();
    }

		/**
		 * Never reports a problem.
		 */
		public String isEditorValid() {
    	return null;
    }
	    
  }

  /**
   * Static. Its checkbox feeds isClosePreviousTestProgram, and its buttons show the test program
   * output held by the shared manager.
   */
  private static class AdvancedSettingsPanel extends JPanel {
    private JCheckBox closePreviousTestProgramCheckBox; 
    private SwingTestProgramManager swingTestProgramManager;
    private TestProgramAdapter testProgramAdapter;

    public AdvancedSettingsPanel(LaunchAppletTestAction testAction) {
      initialize(testAction);
    }

    private void initialize(LaunchAppletTestAction testAction) {
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridwidth = GridBagConstraints.REMAINDER;

      closePreviousTestProgramCheckBox = new JCheckBox("Close previously opened test program instance when executed");
      // New steps default to closing the previous instance.
      if (testAction != null) {
        closePreviousTestProgramCheckBox.setSelected(testAction.isClosePreviousTestProgram());
      } else {
        closePreviousTestProgramCheckBox.setSelected(true);
      }
      add(closePreviousTestProgramCheckBox, constraints);
      add(Box.createVerticalStrut(14), constraints);

      JPanel testProgramOutputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      JLabel testProgramOutputLabel = new JLabel("Test program output:");
      testProgramOutputPanel.add(testProgramOutputLabel);
      // The shared manager supplies the output; each button reads it when clicked.
      swingTestProgramManager = SwingTestProgramManager.getInstance();
      JButton viewTestProgramStdoutButton = new JButton(new AbstractAction("View Stdout") {
        public void actionPerformed(ActionEvent event) {
          // The stdout text is fetched at click time, so each view shows what the manager returns
          // at that moment.
          PopoutTextView.launchExtendedView(LisaFrame.getMe(),
                                            "Test Program Stdout",
                                            swingTestProgramManager.getTestProgramProcessStdout(),
                                            true,
                                            false,
                                            null,
                                            false,
                                            10); 
        }
      });
      testProgramOutputPanel.add(Box.createHorizontalStrut(5));
      testProgramOutputPanel.add(viewTestProgramStdoutButton);
      JButton viewTestProgramStderrButton = new JButton(new AbstractAction("View Stderr") {
        public void actionPerformed(ActionEvent event) {
          // Same as the stdout view, but for the process's stderr.
          PopoutTextView.launchExtendedView(LisaFrame.getMe(),
                                            "Test Program Stderr",
                                            swingTestProgramManager.getTestProgramProcessStderr(),
                                            true,
                                            false,
                                            null,
                                            false,
                                            10);
        }
      });
      testProgramOutputPanel.add(Box.createHorizontalStrut(5));
      testProgramOutputPanel.add(viewTestProgramStderrButton);
      add(testProgramOutputPanel, constraints);
      add(Box.createVerticalStrut(14), constraints);

      constraints.weightx = 1;
      constraints.weighty = 1;
      add(Box.createVerticalStrut(0), constraints);

      // The adapter captures this panel, so while it is registered the singleton manager keeps the
      // panel reachable. uninitialize must unregister it when the form is rebuilt.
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
      updateActions();
    }

    private void updateActions() {
    }

    /**
     * Returns false only if the checkbox does not exist yet.
     */
    public boolean isClosePreviousTestProgram() {
      if (closePreviousTestProgramCheckBox == null) {
        return false;
      }
      return closePreviousTestProgramCheckBox.isSelected();
    }

    public void uninitialize() {
      swingTestProgramManager.removeTestProgramListener(testProgramAdapter);
    }
  }

  /**
   * Static. It lets the user start or stop the test program from the editor and keeps the two
   * buttons in step with the manager's process state.
   */
  private static class ButtonPanel extends JPanel {
    private Window owner;
    private SwingTestProgramManager swingTestProgramManager;
    private Action closeTestProgramAction;
    private Action launchTestProgramAction;
    private TestProgramAdapter testProgramAdapter;

    public ButtonPanel(Window owner, LaunchAppletTestActionEditor testActionEditor) {
      this.owner = owner;
      initialize(testActionEditor);
    }

    private void initialize(LaunchAppletTestActionEditor testActionEditor) {
      setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      JLabel testProgramLabel = new JLabel("Test program:");
      add(testProgramLabel);
      add(Box.createHorizontalStrut(5));
      // The launch action keeps the editor so it can snapshot the form when clicked.
      launchTestProgramAction = new LaunchTestProgramButtonAction(owner, testActionEditor);
      JButton launchTestAppButton = new JButton(launchTestProgramAction);
      add(launchTestAppButton);
      add(Box.createHorizontalStrut(5));
      closeTestProgramAction = new CloseTestProgramAction(owner);
      JButton closeTestAppButton = new JButton(closeTestProgramAction);
      add(closeTestAppButton);
      swingTestProgramManager = SwingTestProgramManager.getInstance();
      // Every process or program start and exit event refreshes both buttons.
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

      // Called once directly so the buttons reflect a process that is already running when the
      // panel is built.
      updateActions();
    }

    /**
     * Launch and Close are set to opposite states. For example, while a process runs, Launch is
     * disabled and Close is enabled.
     */
    public void updateActions() {
      launchTestProgramAction.setEnabled(!swingTestProgramManager.isTestProgramProcessRunning());
      closeTestProgramAction.setEnabled(swingTestProgramManager.isTestProgramProcessRunning());
    }

    /**
     * Must be called before the panel is discarded, otherwise the manager keeps notifying it.
     */
    public void uninitialize() {
      swingTestProgramManager.removeTestProgramListener(testProgramAdapter);
    }
  }

  /**
   * Static. It holds the editor so the form is read when the button is pressed, not when it is
   * built.
   */
  private static class LaunchTestProgramButtonAction extends AbstractAction {
    private Window owner;
    private LaunchAppletTestActionEditor testActionEditor;

    public LaunchTestProgramButtonAction(Window owner, LaunchAppletTestActionEditor testActionEditor) {
      super("Launch");
      this.owner = owner;
      this.testActionEditor = testActionEditor;
      SwingTestProgramManager swingTestProgramManager = SwingTestProgramManager.getInstance();
      // Starts disabled when a process is already running, matching ButtonPanel.updateActions.
      setEnabled(!swingTestProgramManager.isTestProgramProcessRunning());
    }

    public void actionPerformed(ActionEvent e) {
      // Disabled first so a second click cannot start another launch while the worker runs. It is
      // enabled again by ButtonPanel.updateActions on process events, or by the worker after a
      // false launch result.
      setEnabled(false);
      // The cast holds because this editor's getTestAction always builds a LaunchAppletTestAction.
      LaunchAppletTestAction testAction = (LaunchAppletTestAction) testActionEditor.getTestAction();
      // Launch the test program in a SwingWorker, off the AWT event thread.
      SwingWorker swingWorker = new LaunchTestProgramSwingWorker(owner, testAction, this);
      swingWorker.start();
    }
  }

  /**
   * Public, and also usable without a button action; in that case it finds the test exec through
   * the showing TestCaseEditor.
   */
  public static class LaunchTestProgramSwingWorker extends SwingWorker {
    private Window owner;
    private LaunchAppletTestAction testAction;
    private LaunchTestProgramButtonAction launchTestProgramButtonAction;

    public LaunchTestProgramSwingWorker(Window owner,
                                        LaunchAppletTestAction testAction,
                                        LaunchTestProgramButtonAction action) {
      this.owner = owner;
      this.testAction = testAction;
      this.launchTestProgramButtonAction = action;
    }

    public LaunchTestProgramSwingWorker(Window owner, LaunchAppletTestAction testAction) {
      this(owner, testAction, null);
    }

    /**
     * Runs on the SwingWorker's background thread. The test exec is reached through the button
     * action, or, with no button action as the two-argument constructor gives, from the showing
     * test case editor.
     */
    public Object construct() {
      TestCaseEditor testCaseEditor = TestCaseEditor.getShowingInstance();
    	// A button action wins; otherwise the showing editor's test exec is used; otherwise it is
    	// null. For example, when created with the two-argument constructor while no test case
    	// editor is showing, testExec is null and a RuntimeException is thrown.
    	TestExec testExec = launchTestProgramButtonAction != null ? launchTestProgramButtonAction.testActionEditor.getTestExec()
          : testCaseEditor != null ? testCaseEditor.getTestCaseInfo().getTestExec() : null;
      if (testExec == null) {
        throw new RuntimeException("Current test state is not available.");
      }
      // On a false result the button is re-enabled for another try. On success it stays disabled
      // until a process event re-enables it through ButtonPanel.
      if (!SwingTestRecorderDialog.launchTestApplet(owner, testAction, testExec)) {
        if (launchTestProgramButtonAction != null) {
          launchTestProgramButtonAction.setEnabled(true);
        }
      }
      return null;
    }
  }
}
