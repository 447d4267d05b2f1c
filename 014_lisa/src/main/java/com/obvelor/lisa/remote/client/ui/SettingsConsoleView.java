/*
 * Builds a Swing settings window whose labeled controls each register themselves under a settings
 * key in the map returned by SettingsConsole.getSettings(); the controls are field initializers,
 * so this happens as soon as the view is constructed. setup() lays the controls out once into
 * titled two-column panels, and until it has run, update() does nothing. update() enables the
 * controls and loads the selected agent's values through the SettingsConsole, or disables and
 * clears them when no usable agent is selected. Apply pushes the values to the agent and reloads
 * them, and Revert only reloads. Any user edit raises the shared changed flag, which enables
 * Revert.
 */
package com.obvelor.lisa.remote.client.ui;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.dev.AgentConsole;
import com.obvelor.lisa.remote.client.dev.IConsole;
import com.obvelor.lisa.remote.client.dev.SettingsConsole;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The SettingsConsoleView is a list of controls which form the view over {@link SettingsConsole}.
 * Applying and reverting the values of the selected agent is delegated to the {@link SettingsConsole}.
 */
public class SettingsConsoleView extends JInternalFrame implements IConsole {

  /** This widget wraps a simple Swing control together with a label and registers it as a settings provider */
  private class LabeledControl extends JPanel implements SettingsConsole.ISettingsProvider {
    /**
     * The wrapped control; getValue, setValue and clear dispatch on its runtime type, so only
     * checkboxes, spinners, text fields and combo boxes take part in value transfer.
     */
    private JComponent m_control;
    /**
     * Routes user edits of any wrapped control to the outer view's setChanged(true), which enables
     * the Revert button.
     */
    private class RevertSettingsHandler implements ActionListener, ChangeListener {
      @Override
      public void actionPerformed(ActionEvent e) {
        setChanged(true);
      }
      @Override
      public void stateChanged(ChangeEvent e) {
        setChanged(true);
      }
    }
    
    /**
     * One handler per control serves both as its action listener and its change listener,
     * depending on the control type.
     */
    private RevertSettingsHandler settingsHandler = new RevertSettingsHandler();
    
    /**
     * A checkbox shows the label as its own text and fills the panel; any other control gets a
     * separate label on the left and sits on the right at a preferred 200x25 size.
     */
    public LabeledControl(String key, String label, JComponent control) {
      super(new BorderLayout());
      m_control = control;
      if (control instanceof JCheckBox) {
        ((JCheckBox)control).setText(label);
        add(control, BorderLayout.CENTER);
      }
      else {
        add(new JLabel(label), BorderLayout.WEST);
        add(control, BorderLayout.EAST);
        control.setPreferredSize(new Dimension(200, 25));
      }
      // JCheckBox is an AbstractButton, so checkboxes report edits through action events, and
      // spinners through change events; a JTextField gets no listener, so typing into one never
      // raises the changed flag.
      if (control instanceof AbstractButton) {
        ((AbstractButton)control).addActionListener(settingsHandler);
      }
      else if (control instanceof JComboBox<?>) {
        ((JComboBox<?>)control).addActionListener(settingsHandler);
      }
      else if (control instanceof JSpinner) {
        ((JSpinner)control).addChangeListener(settingsHandler);
      }
      // Registration happens in the constructor, so every control created below is in the settings
      // map before setup() lays anything out.
      SettingsConsole.getSettings().put(key, this);
    }
    
    /**
     * Used by setup() to reach the raw combo box so it can add the startup-mode items.
     */
    public JComponent getControl() { return m_control; }
    /**
     * Gives the value as text: a checkbox yields "true" or "false", a spinner the string form of
     * its current value, and a combo its selected item, e.g. "Recording", or "null" when nothing
     * is selected; other control types yield null.
     */
    @Override
    public String getValue() {
      if (m_control instanceof JCheckBox) return String.valueOf(((JCheckBox)m_control).isSelected());
      if (m_control instanceof JSpinner) return String.valueOf(((JSpinner)m_control).getValue());
      if (m_control instanceof JTextField) return String.valueOf(((JTextField)m_control).getText());
      if (m_control instanceof JComboBox) return String.valueOf(((JComboBox<?>)m_control).getSelectedItem());
      return null;
    }
    /**
     * Parses the text for the control type; for a spinner the text must be numeric, e.g. "5"
     * becomes 5.0, and anything else makes Double.valueOf throw.
     */
    @Override
    public void setValue(String value) {
      // Boolean.parseBoolean treats any text other than "true" (ignoring case) as false.
      if (m_control instanceof JCheckBox) ((JCheckBox)m_control).setSelected(Boolean.parseBoolean(value));
      else if (m_control instanceof JSpinner) ((JSpinner)m_control).setValue(Double.valueOf(value));
      else if (m_control instanceof JTextField) ((JTextField)m_control).setText(value);
      else if (m_control instanceof JComboBox) {
        // Numeric text selects by position, e.g. "2" selects "Playback" in the startup-mode combo,
        // while other text selects a matching item; getValue returns item text, so a value read
        // back from this control goes through the catch branch.
        try {
          int index = Integer.parseInt(value);
          ((JComboBox<?>)m_control).setSelectedIndex(index);
        }
        catch (NumberFormatException e) {
          ((JComboBox<?>)m_control).setSelectedItem(value);
        }
      }
    }
    /**
     * Resets each control to a neutral value: unchecked, 0, empty text, or the first combo entry.
     */
    @Override
    public void clear() {
      // For the startup-mode combo, index 0 is "Passthrough"; the combo only has items once
      // setup() has added them.
      if (m_control instanceof JCheckBox) ((JCheckBox)m_control).setSelected(false);
      else if (m_control instanceof JSpinner) ((JSpinner)m_control).setValue(Double.valueOf(0));
      else if (m_control instanceof JTextField) ((JTextField)m_control).setText("");
      else if (m_control instanceof JComboBox) ((JComboBox<?>)m_control).setSelectedIndex(0);
    }
  }
  
  /**
   * True after a user edit and false after setup, Apply or Revert; written only through setChanged
   * so the Revert button stays in step.
   */
  private boolean settingsChanged;

  private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
  private static final Icon SETTINGS_ICON = AgentConsole.getIcon("Settings_24.png");
  /**
   * Toolbar button handed out by getButton(); clicking it shows, raises and selects this frame.
   */
  private JButton m_viewSettings = new JButton(SETTINGS_ICON);
  
  /**
   * Scrollable body of the "General" tab that holds every property panel; update() enables or
   * disables everything inside it.
   */
  private JPanel m_general = new JPanel();
  
  private JButton m_apply = new JButton("Apply Settings");
  private JButton m_revert = new JButton("Revert Settings");
  
  /**
   * Each field below creates and registers one control; the first argument is the settings key,
   * the second the label shown.
   */
  private LabeledControl m_handlesMax = new LabeledControl("HANDLES_MAX", "Max Handles", new JSpinner());
  private LabeledControl m_handlesPref = new LabeledControl("HANDLES_PREF", "Preferred Handles", new JSpinner());
  private LabeledControl m_enableCapture = new LabeledControl("ENABLE_CAPTURE", "Enable Pathfinder Pro", new JCheckBox());
  private LabeledControl m_enableCaptureScreenshot = new LabeledControl("ENABLE_CAPTURE_SCREENSHOT", "Enable Pathfinder Pro screenshots", new JCheckBox());
  private LabeledControl m_enableSuperCapture = new LabeledControl("ENABLE_SUPER_CAPTURE", "Enable Pathfinder Screen Recording", new JCheckBox());
  private LabeledControl m_enableFlexCapture = new LabeledControl("ENABLE_FLEX_CAPTURE", "Enable Pathfinder Pro for Flex", new JCheckBox());
  private LabeledControl m_discoverExitPoints = new LabeledControl("DISCOVER_EXIT_POINTS", "Discover Exit Points", new JCheckBox());
  private LabeledControl m_enableDeadlockMonitor = new LabeledControl("DEADLOCK_MONITOR_ENABLED", "Enable Deadlock Monitoring", new JCheckBox());
  
  private LabeledControl m_jmsXmlSerialization = new LabeledControl("JMS_XML_SERIALIZATION", "Use XML Serialization", new JCheckBox());
  private LabeledControl m_jmsInvokeTimeout = new LabeledControl("JMS_INVOKE_TIMEOUT", "Invokation Timeout (ms)", new JSpinner());
  private LabeledControl m_jmsPollInt = new LabeledControl("JMS_POLL_INT", "Polling Interval (ms)", new JSpinner());
  
  private LabeledControl m_transAutoStartMaxDelay = new LabeledControl("TRANSACTION_AUTO_START_MAX_DELAY", "Auto Start Max Delay (ms)", new JSpinner());
  private LabeledControl m_transAutoStart = new LabeledControl("TRANSACTION_AUTO_START", "Auto Start Pathfinder", new JCheckBox());
  /**
   * The four TRANSACTION_WEIGHT keys map to the merge and capture options shown by their labels.
   */
  private LabeledControl m_transMergeCalls = new LabeledControl("TRANSACTION_WEIGHT0", "Merge Transaction Frames", new JCheckBox());
  private LabeledControl m_transCaptureArgsRet = new LabeledControl("TRANSACTION_WEIGHT1", "Capture Args/Return", new JCheckBox());
  private LabeledControl m_transCaptureReqResp = new LabeledControl("TRANSACTION_WEIGHT2", "Capture Request/Response", new JCheckBox());
  private LabeledControl m_transCaptureAll = new LabeledControl("TRANSACTION_WEIGHT3", "Capture All information", new JCheckBox());
  private LabeledControl m_transMinDepth = new LabeledControl("TRANSACTION_MIN_DEPTH", "Min Depth", new JSpinner());
  private LabeledControl m_transAutoExitPoints = new LabeledControl("TRANSACTION_AUTO_EXIT_POINTS", "Auto Capture Exit Points", new JCheckBox());
  private LabeledControl m_transMaxObjectDepth = new LabeledControl("TRANSACTION_MAX_OBJECT_DEPTH", "Max Object Depth", new JSpinner());
  private LabeledControl m_transMaxGraphSize = new LabeledControl("TRANSACTION_MAX_GRAPH_SIZE", "Max Graph Size (bytes)", new JSpinner());
  private LabeledControl m_transCompressionThreshold = new LabeledControl("TRANSACTION_COMPRESSION_THRESHOLD", "Compression Threshold (bytes)", new JSpinner());
  private LabeledControl m_transMergeThreadSpawns = new LabeledControl("TRANSACTION_MERGE_THREAD_SPAWNS", "Merge Thread Spawns", new JCheckBox());
  private LabeledControl m_transMergeSwingSpawns = new LabeledControl("TRANSACTION_MERGE_SWING_SPAWNS", "Merge Event Queue Spawns", new JCheckBox());
  
  private LabeledControl m_vseStartupMode = new LabeledControl("VIRTUALIZE_STARTUP_MODE", "Startup Mode", new JComboBox<String>());
  private LabeledControl m_vseShallowRecording = new LabeledControl("VIRTUALIZE_SHALLOW_RECORDING", "Use Shallow Recording", new JCheckBox());
  private LabeledControl m_vseMaxGraphSize = new LabeledControl("VIRTUALIZE_MAX_GRAPH_SIZE", "Max Graph Size (bytes)", new JSpinner());
  private LabeledControl m_vseAutoExitPoints = new LabeledControl("VIRTUALIZE_AUTO_EXIT_POINTS", "Auto Record Exit Points", new JCheckBox());
  private LabeledControl m_vseJavaSerialize = new LabeledControl("VIRTUALIZE_SERIALIZE_OBJECTS", "Use Java serialization", new JCheckBox());
  private LabeledControl m_vsePersistRecording = new LabeledControl("VIRTUALIZE_PERSIST_RECORDING", "Persist Recording", new JCheckBox());
  private LabeledControl m_vseReplyTimeout = new LabeledControl("VIRTUALIZE_REPLY_TIMEOUT", "Reply Timeout (ms)", new JSpinner());
  private LabeledControl m_vseCacheResponses = new LabeledControl("VIRTUALIZE_CACHE_RESPONSES", "Cache Responses", new JCheckBox());
  private LabeledControl m_vseOmitByRef = new LabeledControl("VIRTUALIZE_OMIT_BY_REF", "Omit by ref arguments", new JCheckBox());
  private LabeledControl m_vseStreamReuse = new LabeledControl("VIRTUALIZE_STREAM_REUSE", "Reuse Marshallers", new JCheckBox());
  private LabeledControl m_vseJitEnabled = new LabeledControl("VIRTUALIZE_JIT_ENABLED", "Enable VSE JIT", new JCheckBox());
  private LabeledControl m_vseJitThreshold = new LabeledControl("VIRTUALIZE_JIT_THRESHOLD", "VSE JIT Threshold", new JSpinner());
  
  private LabeledControl m_statsSamplingInterval = new LabeledControl("STATS_SAMPLING_INTERVAL", "Sampling Interval", new JSpinner());
  private LabeledControl m_statsAutoStartMaxDelay = new LabeledControl("STATS_AUTO_START_MAX_DELAY", "Auto Start Max Delay", new JSpinner());
  private LabeledControl	m_statsCpuIdleThreshold = new LabeledControl("STATS_CPU_IDLE_THRESHOLD", "CPU Idle Threshold", new JSpinner());
  
  private LabeledControl m_profCpuAutoStart = new LabeledControl("PROFILER_CPU_AUTO_START", "Auto Start CPU Profiling", new JCheckBox());
  private LabeledControl m_profCpuLocalInterval = new LabeledControl("PROFILER_CPU_LOCAL_INTERVAL", "Thread SamplingInterval", new JSpinner());
  private LabeledControl m_profCpuGlobalInterval = new LabeledControl("PROFILER_CPU_GLOBAL_INTERVAL", "Global Sampling Interval", new JSpinner());
  
  private LabeledControl m_superStackEnabled = new LabeledControl("SUPERSTACK_ENABLED", "Enable Superstacks", new JCheckBox());
  private LabeledControl m_superStackMaxDepth = new LabeledControl("SUPERSTACK_MAX_DEPTH", "Max Depth", new JSpinner());
  private LabeledControl m_superStackSerializationDepth = new LabeledControl("SUPERSTACK_SERIALIZATION_DEPTH", "Max Serialization Depth", new JSpinner());
  private LabeledControl m_superStackSerializationDecay = new LabeledControl("SUPERSTACK_SERIALIZATION_DECAY", "Serialization Decay Rate", new JSpinner());
  
  /**
   * Keeps the Revert button's enabled state equal to the flag, so Revert can only be clicked after
   * an edit.
   */
  protected void setChanged(boolean value) {
    settingsChanged = value;
    m_revert.setEnabled(value);
  }
  
  protected boolean isChanged() {
    return settingsChanged;
  }
  
  /**
   * Guards setup() so the layout is built only once, and tells update() whether there are controls
   * to fill.
   */
  private boolean m_setup;
  private Dimension m_dimension;
  private Point m_location;
  private AgentConsole m_mainConsole;
  private SettingsConsole console;
  
  /**
   * The frame is resizable, closable and maximizable but not iconifiable; hiding on close keeps
   * the built controls and their values for the next time the button is clicked.
   */
  public SettingsConsoleView(AgentConsole mainConsole, Dimension dimension, Point location) {
    super("Settings", true, true, true, false);
    setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
    m_mainConsole = mainConsole;
    m_dimension = dimension;
    m_location = location;
    // The SettingsConsole is built here, before setup(), because the Apply and Revert handlers and
    // update() all delegate to it.
    console = new SettingsConsole(m_mainConsole);
    
    m_viewSettings.setToolTipText("Show Settings Window");
    // In standalone mode the button also shows a caption, centered below the icon.
    if (mainConsole.isStandalone()) {
      m_viewSettings.setText("Settings");
      m_viewSettings.setVerticalTextPosition(SwingConstants.BOTTOM);
      m_viewSettings.setHorizontalTextPosition(SwingConstants.CENTER);
    }
    
    m_viewSettings.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // setVisible comes before setSelected because selection can be vetoed; a veto is ignored,
        // leaving the frame shown and in front but not selected.
        try {
          setVisible(true);
          toFront();
          setSelected(true);
        }
        catch (PropertyVetoException e1) {
          // ignore
        }
      }
    });
  }
  /**
   * Runs its body only on the first call; the size and location passed to the constructor are
   * applied here rather than at construction.
   */
  public void setup() {
    if (!m_setup) {
      setFrameIcon(NO_ICON);
      setSize(m_dimension);
      setVisible(true);
      setLocation(m_location);
      
      Box commandPanel = Box.createHorizontalBox();
      commandPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 4));
      commandPanel.add(Box.createHorizontalGlue());
      commandPanel.add(m_revert);
      commandPanel.add(Box.createRigidArea(new Dimension(4, 4)));
      commandPanel.add(m_apply);
      commandPanel.add(Box.createRigidArea(new Dimension(4, 4)));
      // Starts with the changed flag cleared, so Revert is disabled until the user edits
      // something.
      setChanged(false);
      m_apply.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The target agent is looked up at click time, so Apply always acts on whichever agent
          // is selected now.
          IAgentInfo info = m_mainConsole.getSelectedAgent();
          console.setValues(info);
          console.getValues(info); // Reload the values from the agent
          // Clearing the flag after the reload leaves it false even if loading values into the
          // controls fired their listeners.
          setChanged(false);
        }
      });
      m_revert.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Revert discards edits by reading the agent's current values back into the controls.
          IAgentInfo info = m_mainConsole.getSelectedAgent();
          console.getValues(info); // Force Revert
          setChanged(false);
        }
      });
      
      JTabbedPane tabs = new JTabbedPane();
      tabs.add("General", new JScrollPane(m_general));
      m_general.setLayout(new BoxLayout(m_general, BoxLayout.Y_AXIS));
      
      // A two-column grid fills row by row, so controls alternate between left and right; each
      // empty JLabel keeps a left cell blank so the next control lands in the right column, e.g.
      // the fourth row holds a blank and "Preferred Handles".
      JPanel generalPanel = new JPanel(new GridLayout(0, 2, 10, 0));
      generalPanel.setBorder(BorderFactory.createTitledBorder("General Properties"));
      
      generalPanel.add(m_jmsXmlSerialization);
      generalPanel.add(m_jmsInvokeTimeout);
      generalPanel.add(m_discoverExitPoints);
      generalPanel.add(m_jmsPollInt);
      generalPanel.add(m_enableDeadlockMonitor);
      generalPanel.add(m_handlesMax);
      generalPanel.add(new JLabel());
      generalPanel.add(m_handlesPref);
      
      JPanel transPanel = new JPanel(new GridLayout(0, 2, 10, 0));
      transPanel.setBorder(BorderFactory.createTitledBorder("Pathfinder Properties"));
      
      transPanel.add(m_transAutoStart);
      transPanel.add(m_transAutoStartMaxDelay);
      transPanel.add(m_transMergeCalls);
      transPanel.add(m_transMaxGraphSize);
      transPanel.add(m_transCaptureArgsRet);
      transPanel.add(m_transMinDepth);
      transPanel.add(m_transCaptureReqResp);
      transPanel.add(m_transCompressionThreshold);
      transPanel.add(m_transCaptureAll);
      transPanel.add(m_transMaxObjectDepth);
      transPanel.add(m_transAutoExitPoints);
      transPanel.add(new JLabel());
      transPanel.add(m_transMergeThreadSpawns);
      transPanel.add(new JLabel());
      transPanel.add(m_transMergeSwingSpawns);
      transPanel.add(new JLabel());
      transPanel.add(m_enableCapture);
      transPanel.add(new JLabel());
      transPanel.add(m_enableCaptureScreenshot);
      transPanel.add(new JLabel());
      transPanel.add(m_enableSuperCapture);
      transPanel.add(new JLabel());
      transPanel.add(m_enableFlexCapture);
      
      // The cast matches the JComboBox<String> given to m_vseStartupMode; the order of addItem
      // calls fixes the indexes 0 to 3 that a numeric value selects in setValue.
      @SuppressWarnings("unchecked")
      JComboBox<String> vseStartup = (JComboBox<String>)m_vseStartupMode.getControl();
      vseStartup.addItem("Passthrough");
      vseStartup.addItem("Recording");
      vseStartup.addItem("Playback");
      vseStartup.addItem("Validating");
      
      JPanel vsePanel = new JPanel(new GridLayout(0, 2, 10, 0));
      vsePanel.setBorder(BorderFactory.createTitledBorder("VSE Properties"));
      
      vsePanel.add(m_vseShallowRecording);
      vsePanel.add(m_vseStartupMode);
      vsePanel.add(m_vseAutoExitPoints);
      vsePanel.add(m_vseMaxGraphSize);
      vsePanel.add(m_vseJavaSerialize);
      vsePanel.add(m_vseReplyTimeout);
      vsePanel.add(m_vseJitEnabled);
      vsePanel.add(m_vseJitThreshold);
      vsePanel.add(m_vseStreamReuse);
      vsePanel.add(new JLabel());
      vsePanel.add(m_vseOmitByRef);
      vsePanel.add(new JLabel());
      vsePanel.add(m_vseCacheResponses);
      vsePanel.add(new JLabel());
      vsePanel.add(m_vsePersistRecording);
      
      JPanel statsPanel = new JPanel(new GridLayout(0, 2, 10, 0));
      statsPanel.setBorder(BorderFactory.createTitledBorder("Stats Properties"));
      
      // The stats panel has no checkbox, so every left cell is blank and all three spinners sit in
      // the right column.
      statsPanel.add(new JLabel());
      statsPanel.add(m_statsSamplingInterval);
      statsPanel.add(new JLabel());
      statsPanel.add(m_statsAutoStartMaxDelay);
      statsPanel.add(new JLabel());
      statsPanel.add(m_statsCpuIdleThreshold);
      
      JPanel profilingPanel = new JPanel(new GridLayout(0, 2, 10, 0));
      profilingPanel.setBorder(BorderFactory.createTitledBorder("CPU Profiling Properties"));
      profilingPanel.add(m_profCpuAutoStart);
      profilingPanel.add(m_profCpuLocalInterval);
      profilingPanel.add(new JLabel());
      profilingPanel.add(m_profCpuGlobalInterval);
      
      JPanel stackPanel = new JPanel(new GridLayout(0, 2, 10, 0));
      stackPanel.setBorder(BorderFactory.createTitledBorder("Superstack Properties"));
      stackPanel.add(m_superStackEnabled);
      stackPanel.add(m_superStackMaxDepth);
      stackPanel.add(new JLabel());
      stackPanel.add(m_superStackSerializationDepth);
      stackPanel.add(new JLabel());
      stackPanel.add(m_superStackSerializationDecay);
      
      m_general.add(generalPanel);
      m_general.add(transPanel);
      m_general.add(vsePanel);
      m_general.add(statsPanel);
      m_general.add(profilingPanel);
      m_general.add(stackPanel);
      
      // AFTER_LAST_LINE puts the Revert/Apply bar under the tabs.
      JPanel root = new JPanel(new BorderLayout(5, 5));
      root.add(tabs, BorderLayout.CENTER);
      root.add(commandPanel, BorderLayout.AFTER_LAST_LINE);
      
      setContentPane(root);
      // The flag must be set before update(), because update() does nothing while it is false;
      // this first call fills the controls for the agent already selected.
      m_setup = true;
      IAgentInfo info = m_mainConsole.getSelectedAgent();
      update(info);
    }
  }
  
  public JButton getButton() {
    return m_viewSettings;
  }
  
  /**
   * Nothing to do here; clearing the controls happens in update() when no usable agent is
   * selected.
   */
  @Override
  public void clear() {
    // Do Nothing
  }
  
  /**
   * Controls are enabled only for a selected agent that is not a console; otherwise every control
   * is disabled and cleared. Revert starts disabled because the loaded values match the agent.
   */
  @Override
  public void update(IAgentInfo info) {
    if (m_setup) {
      boolean enabled = (info != null && !info.isConsole());      
      recursiveEnable(m_general, enabled);
      m_apply.setEnabled(enabled);
      m_revert.setEnabled(false);
      if (enabled) {
        console.getValues(info);
      }
      else {
        console.clearValues();
      }
    }
  }
  /**
   * Depth-first walk that sets the enabled state on the component and everything inside it; every
   * Swing component is a Container, so inner parts such as a spinner's editor and arrow buttons
   * are reached too.
   */
  private void recursiveEnable(Component c, boolean enable) {
    c.setEnabled(enable);
    if (c instanceof Container) {
      Container cc = (Container)c;
      for (int i = 0; i < cc.getComponentCount(); i++) {
        recursiveEnable(cc.getComponent(i), enable);
      }
    }
  }
}
