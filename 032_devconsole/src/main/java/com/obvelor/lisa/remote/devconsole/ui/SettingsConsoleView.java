/*
 * Builds an internal settings window whose labeled controls each stand for one agent rule, keyed
 * by Rules entries, and keeps them in step with the agent chosen in the main console. Every
 * LabeledControl registers itself with OldSettingsConsole when it is constructed, converts its
 * widget state to and from a string, and marks the view as changed when the user edits it. The
 * layout is built once, lazily, in setup(). Apply calls the console's setValues and then getValues
 * for the selected agent, while Revert calls only getValues. onAgentOnline enables or disables the
 * form and reloads or clears it, but only after setup() has run.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.devconsole.AbstractConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.management.OldSettingsConsole;
import com.obvelor.lisa.remote.instrument.Rules;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsConsoleView extends AbstractConsole {
    /**
     * Wraps one widget with its label and adapts it to the string-based ISettingsProvider
     * contract: getValue, setValue and clear each switch on the widget's runtime type, checking
     * JCheckBox, JSpinner, JTextField and JComboBox in that order.
     */
    private class LabeledControl extends JPanel implements OldSettingsConsole.ISettingsProvider {
        /**
         * Forwards any user action or spinner change to the enclosing view's setChanged(true),
         * which marks the form as edited and enables the Revert button.
         */
        private class RevertSettingsHandler implements ActionListener, ChangeListener {
            public void actionPerformed(ActionEvent e) {
                setChanged(true);
            }
        
            public void stateChanged(ChangeEvent e) {
                setChanged(true);
            }
        }

        /**
         * The wrapped widget; its class decides how every value conversion below behaves.
         */
        private JComponent m_control;
        private RevertSettingsHandler settingsHandler = new RevertSettingsHandler();

        /**
         * Lays out the label and control, wires change notification, and registers this wrapper
         * under key, so building the wrapper is all it takes to make it known to the settings
         * console.
         */
        public LabeledControl(String key, String label, JComponent control) {
            super(new BorderLayout());
            m_control = control;
            // A check box carries its own text, so it fills the panel alone; any other control
            // gets a JLabel on the left and sits on the right with a fixed 200 by 25 preferred
            // size.
            if(control instanceof JCheckBox) {
                ((JCheckBox)control).setText(label);
                add(control, BorderLayout.CENTER);
            } else {
                add(new JLabel(label), BorderLayout.WEST);
                add(control, BorderLayout.EAST);
                control.setPreferredSize(new Dimension(200,25));
            }
            // JCheckBox is an AbstractButton, so check boxes take the first branch; combo boxes
            // report through action events and spinners through change events.
            if(control instanceof AbstractButton) {
                ((AbstractButton)control).addActionListener(settingsHandler);
            } else if (control instanceof JComboBox) {
                ((JComboBox<?>)control).addActionListener(settingsHandler);
            } else if (control instanceof JSpinner) {
                ((JSpinner)control).addChangeListener(settingsHandler);
            }
            // Makes this wrapper reachable by its rule key through the map returned by
            // OldSettingsConsole.getSettings().
            OldSettingsConsole.getSettings().put(key, this);
        }

        public JComponent getControl() {
            return m_control;
        }
        
        /**
         * Returns the widget state as text: a check box gives "true" or "false", a spinner the
         * string form of its model value, and a combo box its selected index rather than the item
         * (Recording in the startup list gives "1", no selection gives "-1"). Any other widget
         * type gives null.
         */
        public String getValue() {
            if(m_control instanceof JCheckBox) {
                return String.valueOf(((JCheckBox)m_control).isSelected());
            } else if(m_control instanceof JSpinner) {
                return String.valueOf(((JSpinner)m_control).getValue());
            } else if(m_control instanceof JTextField) {
                return String.valueOf(((JTextField)m_control).getText());
            } else if(m_control instanceof JComboBox) {
                return String.valueOf(((JComboBox<?>)m_control).getSelectedIndex());
            } else {
                return null;
            }
        }
        
        /**
         * Parses value according to the widget type. For a check box only "true", in any letter
         * case, selects it; every other string, null included, clears it. For a spinner the text
         * must parse as a double, otherwise Double.valueOf throws NumberFormatException out of
         * this method.
         */
        public void setValue(String value) {
            if(m_control instanceof JCheckBox) {
                ((JCheckBox)m_control).setSelected(Boolean.parseBoolean(value));
            } else if(m_control instanceof JSpinner) {
                ((JSpinner)m_control).setValue(Double.valueOf(value));
            } else if(m_control instanceof JTextField) {
                ((JTextField)m_control).setText(value);
            } else if(m_control instanceof JComboBox) {
                // A combo box accepts either form: "2" selects the third item, while text that is
                // not an integer, such as "Playback", is matched against the items instead.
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
         * Resets the widget to a neutral value: unchecked, zero, empty text or the first combo
         * item. setSelectedIndex(0) needs at least one item, which the startup combo has once
         * setup() has filled it; in this view console.clearValues() is called only after setup()
         * has run.
         */
        public void clear() {
            if(m_control instanceof JCheckBox) {
                ((JCheckBox)m_control).setSelected(false);
            } else if(m_control instanceof JSpinner) {
                ((JSpinner)m_control).setValue(0.);
            } else if(m_control instanceof JTextField) {
                ((JTextField)m_control).setText("");
            } else if(m_control instanceof JComboBox) {
                ((JComboBox<?>)m_control).setSelectedIndex(0);
            }            
        }
    }

    /**
     * Frame icon applied in setup(); the settings icon is shown on the toolbar button.
     */
    private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
    private static final Icon SETTINGS_ICON = AgentConsole.getIcon("Settings_24.png");
    
    /**
     * Dirty flag for the form; setChanged keeps the Revert button's enabled state equal to it.
     */
    private boolean settingsChanged;
    /**
     * Button handed out by getButton(); clicking it calls display().
     */
    private JButton m_viewSettings = new JButton(SETTINGS_ICON);
    /**
     * Body of the General tab that holds every group panel; recursiveEnable walks it to turn the
     * whole form on or off.
     */
    private JPanel m_general = new JPanel();
    private JButton m_apply = new JButton("Apply Settings");
    private JButton m_revert = new JButton("Revert Settings");
    /**
     * Each wrapper below registers itself under its rule key as its field is initialized, so all
     * these widgets exist and are registered before the constructor body runs, even though they
     * are placed on screen only in setup().
     */
    private LabeledControl m_handlesMax = new LabeledControl(Rules.handles_max.getKey(), "Max Handles", new JSpinner());
    private LabeledControl m_enableCapture = new LabeledControl(Rules.enable_capture.getKey(), "Enable Pathfinder Pro", new JCheckBox());
    private LabeledControl m_enableCaptureScreenshot = new LabeledControl(Rules.enable_capture_screenshot.getKey(), "Enable Pathfinder Pro screenshots", new JCheckBox());
    private LabeledControl m_enableSuperCapture = new LabeledControl(Rules.enable_super_capture.getKey(), "Enable Pathfinder Screen Recording", new JCheckBox());
    private LabeledControl m_enableFlexCapture = new LabeledControl(Rules.enable_flex_capture.getKey(), "Enable Pathfinder Pro for Flex", new JCheckBox());
    private LabeledControl m_discoverExitPoints = new LabeledControl(Rules.discover_exit_points.getKey(), "Discover Exit Points", new JCheckBox());
    private LabeledControl m_enableDeadlockMonitor = new LabeledControl(Rules.deadlock_monitor_enabled.getKey(), "Enable Deadlock Monitoring", new JCheckBox());
    private LabeledControl m_jmsXmlSerialization = new LabeledControl(Rules.jms_xml_serialization.getKey(), "Use XML Serialization", new JCheckBox());
    private LabeledControl m_jmsInvokeTimeout = new LabeledControl(Rules.jms_invoke_timeout.getKey(), "Invokation Timeout (ms)", new JSpinner());
    private LabeledControl m_jmsPollInt = new LabeledControl(Rules.jms_poll_int.getKey(), "Polling Interval (ms)", new JSpinner());
    private LabeledControl m_transAutoStartMaxDelay = new LabeledControl(Rules.transaction_auto_start_max_delay.getKey(), "Auto Start Max Delay (ms)", new JSpinner());
    private LabeledControl m_transAutoStart = new LabeledControl(Rules.transaction_auto_start.getKey(), "Auto Start Pathfinder", new JCheckBox());
    private LabeledControl m_transMinDepth = new LabeledControl(Rules.transaction_min_depth.getKey(), "Min Depth", new JSpinner());
    private LabeledControl m_transAutoExitPoints = new LabeledControl(Rules.transaction_auto_exit_points.getKey(), "Auto Capture Exit Points", new JCheckBox());
    private LabeledControl m_transMaxObjectDepth = new LabeledControl(Rules.transaction_max_object_depth.getKey(), "Max Object Depth", new JSpinner());
    private LabeledControl m_transMaxGraphSize = new LabeledControl(Rules.transaction_max_graph_size.getKey(), "Max Graph Size (bytes)", new JSpinner());
    private LabeledControl m_transCompressionThreshold = new LabeledControl(Rules.transaction_compression_threshold.getKey(), "Compression Threshold (bytes)", new JSpinner());
    private LabeledControl m_transMergeThreadSpawns = new LabeledControl(Rules.transaction_merge_thread_spawns.getKey(), "Merge Thread Spawns", new JCheckBox());
    private LabeledControl m_transMergeSwingSpawns = new LabeledControl(Rules.transaction_merge_swing_spawns.getKey(), "Merge Event Queue Spawns", new JCheckBox());
    private LabeledControl m_vseStartupMode = new LabeledControl(Rules.virtualize_startup_mode.getKey(), "Startup Mode", new JComboBox<Object>());
    private LabeledControl m_vseShallowRecording = new LabeledControl(Rules.virtualize_shallow_recording.getKey(), "Use Shallow Recording", new JCheckBox());
    private LabeledControl m_vseMaxGraphSize = new LabeledControl(Rules.virtualize_max_graph_size.getKey(), "Max Graph Size (bytes)", new JSpinner());
    private LabeledControl m_vseAutoExitPoints = new LabeledControl(Rules.virtualize_auto_exit_points.getKey(), "Auto Record Exit Points", new JCheckBox());
    private LabeledControl m_vseJavaSerialize = new LabeledControl(Rules.virtualize_serialize_objects.getKey(), "Use Java serialization", new JCheckBox());
    private LabeledControl m_vsePersistRecording = new LabeledControl(Rules.virtualize_persist_recording.getKey(), "Persist Recording", new JCheckBox());
    private LabeledControl m_vseReplyTimeout = new LabeledControl(Rules.virtualize_reply_timeout.getKey(), "Reply Timeout (ms)", new JSpinner());
    private LabeledControl m_vseCacheResponses = new LabeledControl(Rules.virtualize_cache_responses.getKey(), "Cache Responses", new JCheckBox());
    private LabeledControl m_vseOmitByRef = new LabeledControl(Rules.virtualize_omit_by_ref.getKey(), "Omit by ref arguments", new JCheckBox());
    private LabeledControl m_vseStreamReuse = new LabeledControl(Rules.virtualize_stream_reuse.getKey(), "Reuse Marshallers", new JCheckBox());
    private LabeledControl m_vseJitEnabled = new LabeledControl(Rules.virtualize_jit_enabled.getKey(), "Enable VSE JIT", new JCheckBox());
    private LabeledControl m_vseJitThreshold = new LabeledControl(Rules.virtualize_jit_threshold.getKey(), "VSE JIT Threshold", new JSpinner());
    private LabeledControl m_vseJDBCExceptsOnNoMatch = new LabeledControl(Rules.virtualize_jdbc_exceptions_on_no_match.getKey(), "JDBC excepts on no match", new JCheckBox());
    
    private LabeledControl m_statsSamplingInterval = new LabeledControl(Rules.stats_sampling_interval.getKey(), "Sampling Interval", new JSpinner());
    private LabeledControl m_statsCpuIdleThreshold = new LabeledControl(Rules.stats_cpu_idle_threshold.getKey(), "CPU Idle Threshold", new JSpinner());
    private LabeledControl m_profCpuAutoStart = new LabeledControl(Rules.profiler_cpu_auto_start.getKey(), "Auto Start CPU Profiling",new JCheckBox());
    private LabeledControl m_profCpuLocalInterval = new LabeledControl(Rules.profiler_cpu_local_interval.getKey(), "Thread SamplingInterval", new JSpinner());
    private LabeledControl m_profCpuGlobalInterval = new LabeledControl(Rules.profiler_cpu_global_interval.getKey(), "Global Sampling Interval", new JSpinner());
    
    private LabeledControl m_superStackEnabled = new LabeledControl(Rules.superstack_enabled.getKey(), "Enable Superstacks", new JCheckBox());
    private LabeledControl m_superStackSerializationDepth = new LabeledControl(Rules.superstack_serialization_depth.getKey(), "Max Serialization Depth", new JSpinner());
    private LabeledControl m_superStackSerializationDecay = new LabeledControl(Rules.superstack_serialization_decay.getKey(), "Serialization Decay Rate", new JSpinner());
    
    /**
     * Set at the end of setup() so the layout is built only once; onAgentOnline ignores agents
     * until it is true.
     */
    private boolean m_setup;
    /**
     * Size and position given to the constructor and applied in setup().
     */
    private Dimension m_dimension;
    private Point m_location;
    private AgentConsole m_mainConsole;
    /**
     * Settings console bound to the main console; Apply, Revert and onAgentOnline delegate their
     * loading and storing of values to it.
     */
    private OldSettingsConsole console;

    public SettingsConsoleView(AgentConsole mainConsole, Dimension dimension, Point location) {
        super("Settings", true, true, true, false);
        // Closing only hides the frame, so its controls and values survive and display() can show
        // it again.
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        m_mainConsole = mainConsole;
        m_dimension = dimension;
        m_location = location;
        
        console = new OldSettingsConsole(m_mainConsole);
        
        m_viewSettings.setToolTipText("Show Settings Window");
        
        // In a standalone console the toolbar button also shows the word Settings, centered under
        // the icon.
        if(mainConsole.isStandalone()) {
            m_viewSettings.setText("Settings");
            m_viewSettings.setVerticalTextPosition(JButton.BOTTOM);
            m_viewSettings.setHorizontalTextPosition(JButton.CENTER);
        }
        
        m_viewSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                display();
            }
        });
    }
    
    /**
     * Called with true by the control handlers, and with false by setup, Apply and Revert.
     */
    protected void setChanged(boolean value) {
        settingsChanged = value;
        m_revert.setEnabled(value);
    }
    
    protected boolean isChanged() {
        return settingsChanged;
    }
    
    /**
     * Builds the window on the first call; later calls do nothing. The frame is sized and shown
     * before it is positioned. The command row is glue, Revert, a 4 pixel gap, Apply and another
     * gap, which pushes both buttons to the right edge.
     */
    public void setup() {
        if(!m_setup) {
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
            
            // Starts clean, which also disables Revert until something is edited.
            setChanged(false);
            
            // Apply asks the console to set values for the selected agent and then to get them
            // again, so the form ends up showing what was read back; then the dirty flag is
            // cleared.
            m_apply.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    IAgentInfo info = m_mainConsole.getSelectedAgent();
                    console.setValues(info);
                    console.getValues(info);
                    setChanged(false);
                }
            });
            
            // Revert only reloads from the selected agent, discarding edits, and clears the dirty
            // flag.
            m_revert.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    IAgentInfo info = m_mainConsole.getSelectedAgent();
                    console.getValues(info);
                    setChanged(false);
                }
            });
            
            JTabbedPane tabs = new JTabbedPane();
            tabs.add("General", new JScrollPane(m_general));
            
            m_general.setLayout(new BoxLayout(m_general, BoxLayout.Y_AXIS));
            
            // Each group is a two-column grid with any number of rows and 10 pixels between
            // columns. Controls fill it left to right, so a blank JLabel pushes the next control
            // into the left column.
            JPanel generalPanel = new JPanel(new GridLayout(0, 2, 10, 0));
            generalPanel.setBorder(BorderFactory.createTitledBorder("General Properties"));
            
            generalPanel.add(m_jmsXmlSerialization);
            generalPanel.add(m_jmsInvokeTimeout);
            generalPanel.add(m_discoverExitPoints);
            generalPanel.add(m_jmsPollInt);
            generalPanel.add(m_enableDeadlockMonitor);
            generalPanel.add(m_handlesMax);
            
            JPanel transPanel = new JPanel(new GridLayout(0, 2, 10, 0));
            transPanel.setBorder(BorderFactory.createTitledBorder("Pathfinder Properties"));
            
            transPanel.add(m_transAutoStart);
            transPanel.add(m_transAutoStartMaxDelay);
            transPanel.add(m_transMaxGraphSize);
            transPanel.add(m_transMinDepth);
            transPanel.add(m_transCompressionThreshold);
            transPanel.add(m_transMaxObjectDepth);
            transPanel.add(m_transAutoExitPoints);
            // From here on, check boxes alternate with blanks, which keeps each of them in the
            // left column below the spinners.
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
            
            // The cast matches the JComboBox<Object> that m_vseStartupMode was constructed with.
            @SuppressWarnings("unchecked")
            JComboBox<Object> vseStartup = (JComboBox<Object>)m_vseStartupMode.getControl();
            // Item order fixes the index strings the wrapper reads and writes: Passthrough 0,
            // Recording 1, Playback 2, Validating 3.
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
            vsePanel.add(new JLabel());
            vsePanel.add(m_vseJDBCExceptsOnNoMatch);
            
            JPanel statsPanel = new JPanel(new GridLayout(0, 2, 10, 0));
            statsPanel.setBorder(BorderFactory.createTitledBorder("Stats Properties"));
            
            // A leading blank puts both stats spinners in the right column, in line with the
            // spinners of the groups above.
            statsPanel.add(new JLabel());
            statsPanel.add(m_statsSamplingInterval);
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
            
            // The superstack check box sits alone on the first row, and the blanks put the two
            // spinners in the left column below it.
            stackPanel.add(m_superStackEnabled);
            stackPanel.add(new JLabel());
            stackPanel.add(m_superStackSerializationDepth);
            stackPanel.add(new JLabel());
            stackPanel.add(m_superStackSerializationDecay);
            
            // Groups stack from top to bottom in the BoxLayout set on m_general.
            m_general.add(generalPanel);
            m_general.add(transPanel);
            m_general.add(vsePanel);
            m_general.add(statsPanel);
            m_general.add(profilingPanel);
            m_general.add(stackPanel);
            
            // Tabs fill the frame and the command row stays at the bottom, with 5 pixel gaps.
            JPanel root = new JPanel(new BorderLayout(5, 5));
            root.add(tabs, BorderLayout.CENTER);
            root.add(commandPanel, BorderLayout.PAGE_END);
            
            setContentPane(root);
            m_setup = true;
        }
    }

    public JButton getButton() {
        return m_viewSettings;
    }
    
    public void clear() {
    }
    
    /**
     * Reacts to a newly selected agent only after setup(). The form is enabled only for a non-null
     * info whose isAgent() is true; values are then loaded from that agent, otherwise the console
     * clears them. Revert is disabled because nothing has been edited yet, and a null info shows
     * "?" in the title.
     */
    public void onAgentOnline(IAgentInfo info) {
        if(m_setup) {
            boolean enabled = info != null && info.isAgent();
            recursiveEnable(m_general, enabled);
            m_apply.setEnabled(enabled);
            m_revert.setEnabled(false);
            setTitle("Setting for "+ (info != null ? info.getName() : "?" ));
            if(enabled) {
                console.getValues(info);
            }
            else {
                console.clearValues();
            }
        }
    }
    
    public void onAgentOffline(IAgentInfo info) {
    }

    /**
     * Shows, raises and selects the frame; if the selection is vetoed the exception is ignored,
     * and the frame stays visible and in front.
     */
    public void display() {
        try {
            setVisible(true);
            toFront();
            setSelected(true);
        }
        catch (PropertyVetoException e1) {
        }
    }
    
    /**
     * Enables or disables depth-first. Every Swing component is a Container, so the walk also
     * reaches the inner parts of the controls, such as a spinner's editor and arrow buttons, and
     * the blank labels.
     */
    private void recursiveEnable(Component c, boolean enable) {
        c.setEnabled(enable);
        if(c instanceof Container) {
            Container cc = (Container)c;
            for(int i = 0; i < cc.getComponentCount(); ++i) {
                recursiveEnable(cc.getComponent(i), enable);
            }
        }
    }
}
