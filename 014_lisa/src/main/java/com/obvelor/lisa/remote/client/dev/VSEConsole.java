/*
 * Gives the user a Swing window for working with virtual services on one agent or several. It
 * lists an agent's classes whose names match a pattern and toggles their virtualization. It also
 * switches agents between recording, playback, validation and passthrough, and ranks classes from
 * a profiling run. setup() builds the widgets once, on first need, and the m_setup flag keeps the
 * public update and callback methods idle until it has run. When registered as a callback, the
 * console receives recorded and played-back frames, logs them, and answers playback from an
 * in-memory image or from handler code the user typed. Shared state is the m_matches list behind
 * the class list, the synchronized handler map, and counters that the callbacks bump and copy into
 * labels through tasks posted to the event thread.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.swing.JLinkLabel;
import com.obvelor.lisa.remote.devconsole.VSEQueryDialog;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SignatureUtils;
import com.obvelor.lisa.remote.utils.SourceCodeEditor;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEAnalyzer;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEScore;
import com.obvelor.lisa.remote.vse.vimages.CompactImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;

import novaworx.syntax.SyntaxFactory;
import novaworx.textpane.SyntaxDocument;
import novaworx.textpane.SyntaxGutter;
import novaworx.textpane.SyntaxGutterBase;

/**
 * Internal frame that also acts as the VSE callback passed to registerVSECallback, so the agent
 * side calls onFrameRecord and onFramePlayback on the same object whose widgets they update.
 */
public class VSEConsole extends JInternalFrame implements IConsole, IVSECallback {
    private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
    private static final Icon VSE_ICON = AgentConsole.getIcon("VSEplay_24.png");
    private static final Icon REFRESH_ICON = AgentConsole.getIcon("refresh_24.png");
    private static final Icon CLEAR_ICON = AgentConsole.getIcon("clearDoc_24.png");
    private static final Icon VSE_RECORD_ICON = AgentConsole.getIcon("VSErec_24.png");
    private static final Icon VSE_PLAYBACK_ICON = AgentConsole.getIcon("VSEplay_24.png");
    private static final Icon VSE_VALIDATE_ICON = AgentConsole.getIcon("VSEvalidate_24.png");
    private static final Icon VSE_PASSTHRU_ICON = AgentConsole.getIcon("VSEpassthru_24.png");
    private static final Icon VSE_PAUSE = AgentConsole.getIcon("VSEpause_24.png");
    private static final Icon VSE_RESUME = AgentConsole.getIcon("resume.png");
    private static final Icon VSE_ENABLED = AgentConsole.getIcon("vse_tiny.png");
    private static final Icon VSE_DISABLED = AgentConsole.getIcon("checkbox.png");
    private static final Icon VSE_RESET = AgentConsole.getIcon("Home_24.png");
    private static final Icon VSE_EDIT = AgentConsole.getIcon("Coding_24.png");
    private static final Icon VIEW_CLASS = AgentConsole.getIcon("JavaClass_24.png");
    private static final Icon PUBLIC_ICON = AgentConsole.getIcon("public.png");
    private static final Icon PROTECTED_ICON = AgentConsole.getIcon("protected.png");
    private static final Icon PRIVATE_ICON = AgentConsole.getIcon("private.png");
    private static final Icon ANALYZE_ICON = AgentConsole.getIcon("VSEanalyze_24.png");
    private static final Icon REGISTER_ICON = AgentConsole.getIcon("MT23_24x24_A.png");
    private static final Icon UNREGISTER_ICON = AgentConsole.getIcon("MT24_24x24_A.png");
    /**
     * Set once by setup(). clear, update, onVSEStatusChanged and both frame callbacks return at
     * once while it is false, because the console has not been built yet.
     */
    private boolean m_setup;
    private AgentConsole m_mainConsole;
    private Dimension m_dimension;
    private Point m_location;
    private AgentClient m_client;
    private JButton m_vseButton = new JButton(VSE_ICON);
    private SourceCodeEditor m_ed = new SourceCodeEditor();
    /**
     * True while frames are appended to the log pane; the Pause/Resume Logging button flips it.
     * Frames are still counted and stored in the image while it is false.
     */
    private boolean m_logging = true;
    /**
     * How many frames the log pane keeps before it is wiped. setup() seeds it with an Integer 10,
     * and the log tasks cast the value back to Integer, so it must stay one.
     */
    private JSpinner m_captureCount = new JSpinner();
    /**
     * Frames logged since the pane was last wiped. Callbacks increment it under this object's
     * lock, and the logging tasks compare it with the spinner value to decide when to start over.
     */
    private volatile int m_runningCount = 0;
    private JTextField m_matcher = new JTextField();
    private JList m_matchesList = new JList();
    /**
     * VClass entries behind the class list. VClassModel reads this list directly, and the mouse
     * handlers index into it with the list's row numbers.
     */
    private List m_matches = new LinkedList();
    private JButton m_refresh = new JButton("Refresh", REFRESH_ICON);
    private JButton m_reset = new JButton("Reset", VSE_RESET);
    private JButton m_record = new JButton("Record", VSE_RECORD_ICON);
    private JButton m_playback = new JButton("Playback", VSE_PLAYBACK_ICON);
    private JButton m_validate = new JButton("Validate", VSE_VALIDATE_ICON);
    private JButton m_passthru = new JButton("Passthrough", VSE_PASSTHRU_ICON);
    private JButton m_analyze = new JButton("Analyze", ANALYZE_ICON);
    private JButton m_register = new JButton("Register", REGISTER_ICON);
    /**
     * When checked, each fetch drops classes that the agent reports as not virtualized;
     * showClassMatch unchecks it.
     */
    private JCheckBox m_vonly = new JCheckBox("Show Only Virtualized Classes");
    /**
     * Hidden until the console registers as a callback. While checked (the default set in setup),
     * recorded frames go into m_image, and playback first asks m_image for a stored response.
     */
    private JCheckBox m_useInMemory = new JCheckBox("Use in-memory ");
    private JLinkLabel m_imageLabel = new JLinkLabel("image", "");
    private JLabel m_recordedCount = new JLabel("0");
    /**
     * Count of recorded frames added to m_image, shown in the Recorded label.
     */
    private volatile long m_imageRecorded = 0;
    private JLabel m_matchesCount = new JLabel("0");
    /**
     * Count shown in the Matches label: each image hit adds one, and each jitted frame adds its
     * own hit count.
     */
    private volatile long m_imageMatches = 0;
    /**
     * Handler code from the editor, keyed by agent id, class name and method name joined with no
     * separator. The map is synchronized because the editor writes it on the event thread while
     * onFramePlayback reads it from the callback path. Reset clears the entries of every agent.
     */
    private Map m_customHandlers = Collections.synchronizedMap(new HashMap());

    /**
     * Recorded frames held in memory; onFrameRecord adds to it, and onFramePlayback asks it for a
     * response when the in-memory box is checked.
     */
    private CompactImage m_image = new CompactImage();

    /**
     * Builds only the toolbar button that opens the console; the rest of the window waits for
     * setup().
     */
    public VSEConsole(AgentConsole mainConsole, Dimension dimension, Point location) {
        super("VSP", true, true, true, true);
        // Closing hides the frame instead of disposing it, so the button can show the same built
        // console again with its list, log and handlers intact.
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

        m_mainConsole = mainConsole;
        m_dimension = dimension;
        m_location = location;
        m_client = AgentClient.getInstance();

        m_vseButton.setToolTipText("Show Virtual Service Playground Console");

        // In standalone mode the button also carries a caption placed under its icon.
        if (mainConsole.isStandalone()) {
            m_vseButton.setText("VSE Play");
            m_vseButton.setVerticalTextPosition(JButton.BOTTOM);
            m_vseButton.setHorizontalTextPosition(JButton.CENTER);
        }

        // Shows, raises and selects the frame. A veto of the selection is ignored, which leaves
        // the frame shown and raised but not selected.
        m_vseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    setVisible(true);
                    toFront();
                    setSelected(true);
                } catch (PropertyVetoException pex) {

                }
            }
        });
    }

    /**
     * Builds the toolbars, class list, log pane and all listeners. Guarded by m_setup, so repeated
     * calls (for example from showClassMatch) do nothing. It ends by sizing, placing and showing
     * the frame with the dimension and location given to the constructor.
     */
    void setup() {
        if (m_setup) {
            return;
        }

        m_setup = true;

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        final JButton logging = new JButton("Pause Logging", VSE_PAUSE);

        m_matchesList.setModel(new VClassModel());

        // Pressing Enter in the pattern field refetches the class list, just like the Refresh
        // button.
        m_matcher.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    IAgentInfo info = m_mainConsole.getSelectedAgent();
                    // A console entry is not a live agent, and the query needs one, so the user is
                    // told and nothing is fetched.
                    if (info.isConsole()) {
                        JOptionPane.showMessageDialog(VSEConsole.this,
                            "A live agent must be selected to perform this operation", "User Action Required",
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    updateVSEGUIState(info);

                    try {
                        // The agent returns a map from class name to a Boolean virtualized flag
                        // for names matching the pattern. Old entries are cleared only after the
                        // call returns, so a failed call leaves the list as it was.
                        Map matches = m_client.getVSEClient().getMatchingClasses(info, m_matcher.getText(), true);
                        m_matches.clear();

                        Iterator i = matches.entrySet().iterator();
                        while (i.hasNext()) {
                            Map.Entry ve = (Map.Entry) i.next();
                            String name = (String) ve.getKey();
                            Boolean virt = (Boolean) ve.getValue();

                            if (!virt.booleanValue() && m_vonly.isSelected()) {
                                continue; // Skip non-virtualized stuff
                            }

                            m_matches.add(new VClass(name, virt));
                        }

                        // A fresh model is installed because VClassModel fires no change events;
                        // installing it is what makes the JList reread m_matches.
                        m_matchesList.setModel(new VClassModel());
                    } catch (JMSInvocationException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Refreshes the button states for the selected agent and then refetches the matching
        // classes.
        m_refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IAgentInfo info = m_mainConsole.getSelectedAgent();
                if (info.isConsole()) {
                    JOptionPane.showMessageDialog(VSEConsole.this,
                        "A live agent must be selected to perform this operation", "User Action Required",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                updateVSEGUIState(info);

                try {
                    Map matches = m_client.getVSEClient().getMatchingClasses(info, m_matcher.getText(), true);
                    m_matches.clear();

                    Iterator i = matches.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry ve = (Map.Entry) i.next();
                        String name = (String) ve.getKey();
                        Boolean virt = (Boolean) ve.getValue();

                        if (!virt.booleanValue() && m_vonly.isSelected()) {
                            continue; // Skip non-virtualized stuff
                        }

                        m_matches.add(new VClass(name, virt));
                    }

                    m_matchesList.setModel(new VClassModel());
                } catch (JMSInvocationException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Reset drops every stored custom handler for all agents, asks the agent to reset its VSE
        // state, and refetches the class list. Button states are left as they were.
        m_reset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IAgentInfo info = m_mainConsole.getSelectedAgent();
                if (info.isConsole()) {
                    JOptionPane.showMessageDialog(VSEConsole.this,
                        "A live agent must be selected to perform this operation", "User Action Required",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try {
                    m_customHandlers.clear();
                    m_client.getVSEClient().reset(info);
                    Map matches = m_client.getVSEClient().getMatchingClasses(info, m_matcher.getText(), true);
                    m_matches.clear();

                    Iterator i = matches.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry ve = (Map.Entry) i.next();
                        String name = (String) ve.getKey();
                        Boolean virt = (Boolean) ve.getValue();

                        if (!virt.booleanValue() && m_vonly.isSelected()) {
                            continue; // Skip non-virtualized stuff
                        }

                        m_matches.add(new VClass(name, virt));
                    }

                    m_matchesList.setModel(new VClassModel());
                } catch (JMSInvocationException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Toggling the virtualized-only filter refetches, because filtering happens while
        // m_matches is filled, not when rows are drawn.
        m_vonly.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IAgentInfo info = m_mainConsole.getSelectedAgent();
                if (info.isConsole()) {
                    JOptionPane.showMessageDialog(VSEConsole.this,
                        "A live agent must be selected to perform this operation", "User Action Required",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                updateVSEGUIState(info);

                try {
                    Map matches = m_client.getVSEClient().getMatchingClasses(info, m_matcher.getText(), true);
                    m_matches.clear();

                    Iterator i = matches.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry ve = (Map.Entry) i.next();
                        String name = (String) ve.getKey();
                        Boolean virt = (Boolean) ve.getValue();

                        if (!virt.booleanValue() && m_vonly.isSelected()) {
                            continue; // Skip non-virtualized stuff
                        }

                        m_matches.add(new VClass(name, virt));
                    }

                    m_matchesList.setModel(new VClassModel());
                } catch (JMSInvocationException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Sets the initial enabled state of every button for whichever agent is selected when the
        // console is first built.
        updateVSEGUIState(m_mainConsole.getSelectedAgent());

        m_record.setToolTipText("Put the target agent in VSE Recording mode");
        m_record.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Ctrl-click sends the command to each agent picked in the multi-agent dialog.
                    // A plain click targets the selected agent, which must be live. Playback,
                    // Validate and Passthrough follow the same pattern.
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                        Set infos = MultiAgentDialog.display(m_record);

                        for (Iterator i = infos.iterator(); i.hasNext();) {
                            IAgentInfo info = (IAgentInfo) i.next();
                            m_client.getVSEClient().startVSERecording(info);
                        }
                    } else {
                        IAgentInfo info = m_mainConsole.getSelectedAgent();
                        if (!info.isConsole()) {
                            m_client.getVSEClient().startVSERecording(info);
                        } else {
                            JOptionPane.showMessageDialog(VSEConsole.this,
                                "A live agent must be selected to perform this operation", "User Action Required",
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (JMSInvocationException ex) {
                    ex.printStackTrace();
                }
            }
        });

        m_playback.setToolTipText("Put the target agent in VSE Playback mode");
        // Switches to playback mode, with the same single-agent or ctrl-click multi-agent
        // targeting as Record.
        m_playback.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                        Set infos = MultiAgentDialog.display(m_record);

                        for (Iterator i = infos.iterator(); i.hasNext();) {
                            IAgentInfo info = (IAgentInfo) i.next();
                            m_client.getVSEClient().startVSEPlayback(info);
                        }
                    } else {
                        IAgentInfo info = m_mainConsole.getSelectedAgent();
                        if (!info.isConsole()) {
                            m_client.getVSEClient().startVSEPlayback(info);
                        } else {
                            JOptionPane.showMessageDialog(VSEConsole.this,
                                "A live agent must be selected to perform this operation", "User Action Required",
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (JMSInvocationException ex) {
                    ex.printStackTrace();
                }
            }
        });

        m_validate.setToolTipText("Put the target agent in VSE Validation mode");
        // Switches to validation mode, with the same targeting as Record.
        m_validate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                        Set infos = MultiAgentDialog.display(m_record);

                        for (Iterator i = infos.iterator(); i.hasNext();) {
                            IAgentInfo info = (IAgentInfo) i.next();
                            m_client.getVSEClient().startVSEValidation(info);
                        }
                    } else {
                        IAgentInfo info = m_mainConsole.getSelectedAgent();
                        if (!info.isConsole()) {
                            m_client.getVSEClient().startVSEValidation(info);
                        } else {
                            JOptionPane.showMessageDialog(VSEConsole.this,
                                "A live agent must be selected to perform this operation", "User Action Required",
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (JMSInvocationException ex) {
                    ex.printStackTrace();
                }
            }
        });

        m_passthru.setToolTipText("Put the target agent in VSE Passthrough mode (i.e. deactivate VSE)");
        // Passthrough is done with stopVSE, with the same single-agent or multi-agent targeting.
        m_passthru.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                        Set infos = MultiAgentDialog.display(m_record);

                        for (Iterator i = infos.iterator(); i.hasNext();) {
                            IAgentInfo info = (IAgentInfo) i.next();
                            m_client.getVSEClient().stopVSE(info);
                        }
                    } else {
                        IAgentInfo info = m_mainConsole.getSelectedAgent();
                        if (!info.isConsole()) {
                            m_client.getVSEClient().stopVSE(info);
                        } else {
                            JOptionPane.showMessageDialog(VSEConsole.this,
                                "A live agent must be selected to perform this operation", "User Action Required",
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (JMSInvocationException ex) {
                    ex.printStackTrace();
                }
            }
        });

        m_analyze.setToolTipText("Analyze calls to suggest classes to virtualize");
        // Profiles the selected agent while the user drives traffic, then ranks classes and shows
        // them in a new table frame. Nothing happens for a console entry.
        m_analyze.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IAgentInfo info = m_mainConsole.getSelectedAgent();
                if (!info.isConsole()) {
                    try {
                        // The button stays disabled for the run and is re-enabled in the finally
                        // block, whether or not the profiling calls fail.
                        m_analyze.setEnabled(false);

                        m_client.getProfilingClient().startCPUGlobalProfiling(info);

                        // showMessageDialog is modal, so this line holds the event thread until
                        // the user clicks OK. The profile therefore covers the time between start
                        // and that click.
                        JOptionPane.showMessageDialog(VSEConsole.this,
                            "Analyzer Started. Please generate transactions and click OK when done.",
                            "User Action Required", JOptionPane.ERROR_MESSAGE, ANALYZE_ICON);

                        // Stopping returns the root of the sampled call tree, which VSEAnalyzer
                        // turns into a list of VSEScore entries.
                        SamplingFrame root = m_client.getProfilingClient().stopCPUGlobalProfiling(info);

                        List scores = VSEAnalyzer.analyze(info, root);

                        JInternalFrame analyzeFrame = new JInternalFrame("VSE candidates", true, true, true, false);
                        analyzeFrame.setFrameIcon(VSE_ICON);
                        analyzeFrame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                        analyzeFrame.getContentPane().setLayout(new BorderLayout());

                        // Each score becomes a row of three strings: score, class and explanation.
                        Vector rows = new Vector(scores.size());
                        Vector columns = new Vector(3);

                        for (Iterator i = scores.iterator(); i.hasNext();) {
                            VSEScore score = (VSEScore) i.next();
                            Vector row = new Vector(3);

                            row.add(String.valueOf(score.getScore()));
                            row.add(score.getClazz());
                            row.add(score.getExplanation());

                            // Inserting at index 0 reverses the analyzer's order; scores A, B, C
                            // are shown as C, B, A.
                            rows.insertElementAt(row, 0);
                        }

                        columns.add("Score");
                        columns.add("Class");
                        columns.add("Explanation");

                        JTable ht = new JTable(rows, columns);

                        JScrollPane scrollPane = new JScrollPane(ht);
                        analyzeFrame.setContentPane(scrollPane);
                        getDesktopPane().add(analyzeFrame);

                        // The results frame takes this console's size. The score column is given a
                        // narrow preferred width and the class column a wider one.
                        analyzeFrame.setSize(getSize());
                        ht.getColumnModel().getColumn(0).setPreferredWidth(20);
                        ht.getColumnModel().getColumn(1).setPreferredWidth(150);

                        analyzeFrame.setVisible(true);
                    } catch (JMSInvocationException ex) {
                        ex.printStackTrace();
                    } finally {
                        m_analyze.setEnabled(true);
                    }
                }
            }
        });

        // The label names what the next click will do: it reads Pause while logging and Resume
        // while paused.
        logging.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!m_logging) {
                    logging.setIcon(VSE_PAUSE);
                    logging.setText("Pause Logging");
                } else {
                    logging.setIcon(VSE_RESUME);
                    logging.setText("Resume Logging");
                }

                m_logging = !m_logging;
            }
        });

        // Read-only, Java-highlighted editor used as the frame log. It replaces the editor from
        // the field initializer, so the log pane and the callbacks share this instance.
        m_ed = new SourceCodeEditor();
        SyntaxDocument doc = new SyntaxDocument();
        doc.setSyntax(SyntaxFactory.getSyntax("java"));
        m_ed.setDocument(doc);
        m_ed.setEditable(false);

        JScrollPane vseLogPane = new JScrollPane(m_ed);
        SyntaxGutter gutter = new SyntaxGutter(m_ed);
        SyntaxGutterBase gutterBase = new SyntaxGutterBase(gutter);
        vseLogPane.setRowHeaderView(gutter);
        vseLogPane.setCorner("LOWER_LEFT_CORNER", gutterBase);

        // The class list that is actually shown is this new JList. It starts with an empty model
        // and is filled when a fetch installs a VClassModel.
        m_matchesList = new JList(new DefaultListModel());
        m_matchesList.setCellRenderer(new ClassCellRenderer());
        // A left click on the icon toggles virtualization; a right click on a row opens a menu for
        // that row.
        m_matchesList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A left click on the icon area toggles virtualization of the selected class
                if (e.getButton() == MouseEvent.BUTTON1 && e.getX() < 20) {
                    // The row is taken from the selection, and the bound check keeps the index
                    // inside m_matches.
                    int sel = m_matchesList.getSelectedIndex();
                    if (sel > -1 && sel < m_matches.size()) {
                        VClass vc = (VClass) m_matches.get(sel);

                        try {
                            // With Ctrl held, every agent picked in the multi-agent dialog gets
                            // the same virtualize or unvirtualize call, chosen from this row's
                            // current flag.
                            if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                                Set infos = MultiAgentDialog.display(m_record);

                                if (!vc.getVirtualized().booleanValue()) {
                                    for (Iterator i = infos.iterator(); i.hasNext();) {
                                        IAgentInfo info = (IAgentInfo) i.next();
                                        m_client.getVSEClient().virtualize(info, vc.getClassName());
                                    }
                                    // The local flag flips only after every remote call returns.
                                    // If one throws, the flag keeps its old value even though
                                    // earlier agents may already have changed.
                                    vc.setVirtualized(Boolean.TRUE);
                                } else {
                                    for (Iterator i = infos.iterator(); i.hasNext();) {
                                        IAgentInfo info = (IAgentInfo) i.next();
                                        m_client.getVSEClient().unvirtualize(info, vc.getClassName());
                                    }
                                    vc.setVirtualized(Boolean.FALSE);
                                }
                            } else {
                                IAgentInfo info = m_mainConsole.getSelectedAgent();
                                if (!vc.getVirtualized().booleanValue()) {
                                    m_client.getVSEClient().virtualize(info, vc.getClassName());
                                    vc.setVirtualized(Boolean.TRUE);
                                } else {
                                    m_client.getVSEClient().unvirtualize(info, vc.getClassName());
                                    vc.setVirtualized(Boolean.FALSE);
                                }
                            }

                            // Repaint so the renderer picks up the new flag and swaps the icon.
                            m_matchesList.repaint();
                            m_matchesList.revalidate();
                        } catch (JMSInvocationException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (e.getButton() == MouseEvent.BUTTON3) {
                    final Point click = new Point(e.getX(), e.getY());
                    // The row comes from the click point, not from the selection, so a right click
                    // does not need to select first. The index is captured for the menu actions,
                    // which read m_matches when an item is chosen.
                    final int sel = m_matchesList.locationToIndex(click);
                    if (sel > -1) {
                        JPopupMenu ctxMenu = new JPopupMenu();

                        JMenuItem viewInClasses = new JMenuItem("View in Classes Console", VIEW_CLASS);
                        viewInClasses.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                VClass vc = (VClass) m_matches.get(sel);

                                // Switches the main console to the classes view and asks it to
                                // select the node for the class name with any interface suffix
                                // stripped.
                                m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
                                m_mainConsole.getClassesConsole().selectPackageNode(vc.getClassName());
                            }
                        });

                        JMenuItem editHandlers = new JMenuItem("Edit VSE handler", VSE_EDIT);
                        editHandlers.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                VClass vc = (VClass) m_matches.get(sel);

                                doCustomHandlers(vc);
                            }
                        });

                        ctxMenu.add(viewInClasses);
                        ctxMenu.add(editHandlers);

                        ctxMenu.show(m_matchesList, e.getX(), e.getY());
                    }
                }
            }
        });
        JScrollPane vseClassesListPane = new JScrollPane(m_matchesList);

        JToolBar ltb = new JToolBar();
        ltb.setFloatable(false);

        JToolBar btb = new JToolBar();
        btb.setFloatable(false);

        JPanel bottomPane = new JPanel(new BorderLayout());
        bottomPane.add(ltb, BorderLayout.PAGE_START);
        bottomPane.add(vseLogPane, BorderLayout.CENTER);
        bottomPane.add(btb, BorderLayout.PAGE_END);

        vseClassesListPane.getViewport().setBackground(Color.WHITE);

        // The split puts the class list above and the mode toolbar, log pane and log controls
        // below, with the class list 200 pixels tall at first.
        JSplitPane contentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, vseClassesListPane, bottomPane);
        contentPane.setDividerLocation(200);

        m_matcher.setPreferredSize(new Dimension(200, 27));
        m_matcher.setText(".*");
        tb.add(new JLabel(" Show matches for "));
        tb.add(m_matcher);
        tb.add(new JLabel(" "));
        tb.add(m_vonly);
        tb.add(new JLabel(" "));
        tb.add(m_refresh);

        ltb.add(m_register);
        ltb.add(m_passthru);
        ltb.add(m_record);
        ltb.add(m_playback);
        ltb.add(m_validate);
        ltb.add(m_analyze);
        ltb.add(Box.createHorizontalGlue());
        ltb.add(m_useInMemory);
        ltb.add(m_imageLabel);
        ltb.add(new JLabel("  "));
        m_imageLabel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        // In-memory use defaults to on, but the checkbox and the image label stay hidden until the
        // console registers.
        m_useInMemory.setSelected(true);
        m_useInMemory.setVisible(false);
        m_imageLabel.setVisible(false);

        m_register.setToolTipText("Register this Dev Console as a VSE Listener/Responder");
        // Toggles this console's registration as the agent's VSE callback, based on what the agent
        // reports. The in-memory controls are shown only while registered.
        m_register.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IAgentInfo info = m_mainConsole.getSelectedAgent();
                if (info.isConsole()) {
                    JOptionPane.showMessageDialog(VSEConsole.this,
                        "A live agent must be selected to perform this operation", "User Action Required",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (!m_client.getVSEClient().hasVSECallback(info, VSEConsole.this)) {
                    m_client.getVSEClient().registerVSECallback(info, VSEConsole.this);
                    m_register.setText("Unregister");
                    m_register.setToolTipText("Unregister this Dev Console as a VSE Listener/Responder");
                    m_register.setIcon(UNREGISTER_ICON);

                    m_useInMemory.setVisible(true);
                    m_imageLabel.setVisible(true);
                } else {
                    m_client.getVSEClient().unregisterVSECallback(info, VSEConsole.this);
                    m_register.setText("Register");
                    m_register.setToolTipText("Register this Dev Console as a VSE Listener/Responder");
                    m_register.setIcon(REGISTER_ICON);

                    m_useInMemory.setVisible(false);
                    m_imageLabel.setVisible(false);
                }
            }
        });

        JButton clear = new JButton("Clear", CLEAR_ICON);
        clear.setToolTipText("Clear output window");
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Zeroing the count under the lock lets the next frame start a full window of log
                // entries.
                synchronized (VSEConsole.this) { m_runningCount = 0; }
                m_ed.setText("");
            }
        });

        btb.add(logging);
        btb.add(clear);
        btb.add(new JLabel("  "));
        btb.add(new JToolBar.Separator());
        btb.add(new JLabel("  Recorded: "));
        btb.add(m_recordedCount);
        btb.add(new JLabel("  Matches: "));
        btb.add(m_matchesCount);
        btb.add(Box.createHorizontalGlue());
        btb.add(new JLabel("Show last "));
        m_captureCount.setValue(new Integer(10));
        btb.add(m_captureCount);
        btb.add(new JLabel(" frames  "));

        add(tb, BorderLayout.PAGE_START);
        add(contentPane, BorderLayout.CENTER);

        // Size and location come from the constructor. Showing the frame here means the first call
        // to setup also opens the console.
        setFrameIcon(NO_ICON);
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);
    }

    /**
     * Opens an editor frame for the handler code of one class, one method at a time. It asks the
     * agent for the class's methods and lists them in a combo box, with help text naming the
     * variables the code may use. When Apply is pressed, it stores the text under the agent id,
     * class name and method name, the same key that playback later looks up.
     */
    private void doCustomHandlers(final VClass vc) {
        // The agent is captured once, so the keys Apply writes use the agent selected when the
        // editor opened, even if the selection changes later.
        final IAgentInfo info = m_mainConsole.getSelectedAgent();
        if (vc == null) {
            return;
        }

        // The title uses the VClass text, which keeps any interface suffix.
        final JInternalFrame codeFrame = new JInternalFrame("Custom Handler for " + vc, true, true, true, false);
        codeFrame.setFrameIcon(VSE_EDIT);
        codeFrame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        codeFrame.getContentPane().setLayout(new BorderLayout());

        final SourceCodeEditor ed = new SourceCodeEditor();
        SyntaxDocument doc = new SyntaxDocument();
        doc.setSyntax(SyntaxFactory.getSyntax("java"));
        ed.setDocument(doc);
        ed.setEditable(true);

        JScrollPane scrollPane = new JScrollPane(ed);
        SyntaxGutter gutter = new SyntaxGutter(ed);
        SyntaxGutterBase gutterBase = new SyntaxGutterBase(gutter);
        scrollPane.setRowHeaderView(gutter);
        scrollPane.setCorner("LOWER_LEFT_CORNER", gutterBase);

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(new JScrollPane(scrollPane), BorderLayout.CENTER);

        JPanel ntb = new JPanel(new BorderLayout());
        Set methods = new HashSet();
        try {
            // If the lookup fails, the error is shown and the editor is not opened.
            methods = m_client.getDiscoveryClient().getClassInfo(m_mainConsole.getSelectedAgent(), vc.getClassName());
        } catch (JMSInvocationException e1) {
            e1.printStackTrace();
            JOptionPane.showMessageDialog(VSEConsole.this, "Unable to retrieve class information for "
                + vc.getClassName(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Only MethodInfo entries go into the combo box; anything else in the returned set, and
        // any method named class$, is left out.
        Vector methodNames = new Vector();
        for (Iterator i = methods.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof MethodInfo) {
                MethodInfo mi = (MethodInfo) o;
                if (!mi.getMethod().equals("class$")) {
                    methodNames.add(o);
                }
            }
        }

        final JLabel help = new JLabel();
        help.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
            BorderFactory.createEtchedBorder()));

        // The combo box is built from the Vector, so its model starts with the first method
        // already selected.
        final JComboBox methodsCombo = new JComboBox(methodNames);
        methodsCombo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // sig[1] is used as the return type and sig[0] as the comma-separated argument
                // list, giving text such as void run(int,String).
                MethodInfo mi = (MethodInfo) value;
                String[] sig = SignatureUtils.vmToJava(mi.getSignature());
                setText(sig[1] + " " + mi.getMethod() + "(" + sig[0] + ")");
                if (Modifier.isPublic(mi.getModifiers())) {
                    setIcon(PUBLIC_ICON);
                } else if (Modifier.isPrivate(mi.getModifiers())) {
                    setIcon(PRIVATE_ICON);
                } else if (Modifier.isProtected(mi.getModifiers())) {
                    setIcon(PROTECTED_ICON);
                } else {
                    // Package-private members also get the protected icon.
                    setIcon(PROTECTED_ICON);
                }

                return this;
            }
        });

        // Swing sends one event for the item being deselected and one for the newly selected item.
        // This handler ignores the state, so it runs for both, and the second run leaves the help
        // and editor showing the new method. Unapplied edits in the editor are replaced.
        methodsCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                MethodInfo mi = (MethodInfo) e.getItem();
                String[] sig = SignatureUtils.vmToJava(mi.getSignature());
                StringBuffer sb = new StringBuffer();
                sb.append("<html>");
                sb.append("The code below can reference the following variables:");
                sb.append("<ul>");
                // $0 is listed only for instance methods.
                if (!Modifier.isStatic(mi.getModifiers())) {
                    sb.append("<li>$0 as this ").append(mi.getClassName()).append("</li>");
                }
                // The Java-form argument list is split on commas, and each part becomes $1, $2 and
                // so on. Example: "int,String" lists $1 as int and $2 as String; an empty list
                // lists none.
                String argTypes[] = sig[0].length() == 0 ? new String[0] : sig[0].split(",");
                for (int i = 0; i < argTypes.length; i++) {
                    String th = "th";
                    if (i == 0) th = "st";
                    if (i == 1) th = "nd";
                    if (i == 2) th = "rd";
                    sb.append("<li>$").append(i + 1).append(" as the ").append(i + 1).append(th).append(
                        " method argument (of type ").append(argTypes[i]).append(")</li>");
                }
                sb.append("<li>$_ to mean passthrough</li>");
                sb.append("<li>And it must return a ").append(sig[1]).append("</li>");
                sb.append("</ul>");
                sb.append("</html>");

                help.setText(sb.toString());

                // Code applied earlier for this agent, class and method is reloaded. Otherwise the
                // editor starts with return $_;, which the help text describes as passthrough.
                String code = (String) m_customHandlers.get(info.getGuid() + vc.getClassName() + mi.getMethod());
                if (code == null) {
                    code = "return $_;";
                }

                ed.setText(code);
            }
        });

        // With no methods, the help stays blank and the editor stays empty.
        if (methodNames.size() > 0) {
            // The first item is already selected, so this call fires no item event. For that
            // reason the help text and editor for it are filled in by the code below rather than
            // by the listener.
            methodsCombo.setSelectedIndex(0);

            MethodInfo mi = (MethodInfo) methodNames.get(0);
            String[] sig = SignatureUtils.vmToJava(mi.getSignature());
            StringBuffer sb = new StringBuffer();
            sb.append("<html>");
            sb.append("The code below can reference the following variables:");
            sb.append("<ul>");
            if (!Modifier.isStatic(mi.getModifiers())) {
                sb.append("<li>$0 as this ").append(mi.getClassName()).append("</li>");
            }
            String argTypes[] = sig[0].length() == 0 ? new String[0] : sig[0].split(",");
            for (int i = 0; i < argTypes.length; i++) {
                String th = "th";
                if (i == 0) th = "st";
                if (i == 1) th = "nd";
                if (i == 2) th = "rd";
                sb.append("<li>$").append(i + 1).append(" as the ").append(i + 1).append(th).append(
                    " method argument (of type ").append(argTypes[i]).append(")</li>");
            }
            sb.append("<li>$_ to mean passthrough</li>");
            sb.append("<li>And it must return a ").append(sig[1]).append("</li>");
            sb.append("</ul>");
            sb.append("</html>");

            help.setText(sb.toString());

            String code = (String) m_customHandlers.get(info.getGuid() + vc.getClassName() + mi.getMethod());
            if (code == null) {
                code = "return $_;";
            }

            ed.setText(code);
        }

        ntb.add(new JLabel(" Handler for "), BorderLayout.WEST);
        ntb.add(methodsCombo, BorderLayout.CENTER);
        ntb.add(help, BorderLayout.SOUTH);

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        // Apply stores the whole editor text for the method selected in the combo box and
        // overwrites any earlier code under that key. The text is used only when onFramePlayback
        // looks the key up.
        final JButton apply = new JButton("Apply");
        apply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MethodInfo mi = (MethodInfo) methodsCombo.getSelectedItem();
                // Example key: agent id A1, class com.x.Svc and method get give A1com.x.Svcget.
                m_customHandlers.put(info.getGuid() + vc.getClassName() + mi.getMethod(), ed.getText());
            }
        });

        final JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Close goes through the default close action, which disposes the frame; text that
                // was not applied is discarded.
                codeFrame.doDefaultCloseAction();
            }
        });

        tb.add(Box.createHorizontalGlue());
        tb.add(apply);
        tb.add(close);

        contentPane.add(ntb, BorderLayout.NORTH);
        contentPane.add(tb, BorderLayout.SOUTH);

        codeFrame.setContentPane(contentPane);
        getDesktopPane().add(codeFrame);

        codeFrame.setSize(getSize());
        codeFrame.setVisible(true);
    }

    /**
     * Returns the opener button built in the constructor.
     */
    public JButton getButton() {
        return m_vseButton;
    }

    /**
     * Empties the visible class list once the console is built. m_matches itself keeps its entries
     * until the next fetch.
     */
    public void clear() {
        if (!m_setup) {
            return;
        }

        m_matchesList.setListData(new String[0]);
    }

    /**
     * On an agent change, empties the visible list and refreshes the button states; the list fills
     * again only when the user fetches.
     */
    public void update(IAgentInfo info) {
        if (!m_setup) {
            return;
        }

        m_matchesList.setListData(new String[0]);
        updateVSEGUIState(info);
    }

    /**
     * Opens the console on the package of a class. It builds the console if needed, clears the
     * virtualized-only filter, sets the pattern to the package followed by .*, fetches, and
     * selects the class's row.
     */
    public void showClassMatch(String match) {
        setup();
        m_vonly.setSelected(false);

        // Example: com.a.Foo gives com.a.*. A name already ending in * is kept, and a name with no
        // dot is used as it is.
        String pack = match;
        if (!pack.endsWith("*")) {
            int idx = pack.lastIndexOf(".");
            if (idx > -1) {
                pack = pack.substring(0, idx) + ".*";
            }
        }
        m_matcher.setText(pack);
        // Every returned class is added; the filter was just cleared, so none would be skipped
        // anyway.
        IAgentInfo info = m_mainConsole.getSelectedAgent();

        try {
            Map matches = m_client.getVSEClient().getMatchingClasses(info, m_matcher.getText(), true);
            m_matches.clear();

            Iterator i = matches.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry ve = (Map.Entry) i.next();
                m_matches.add(new VClass((String) ve.getKey(), (Boolean) ve.getValue()));
            }

            m_matchesList.setModel(new VClassModel());
            // JList compares the probe with each row by calling the probe's equals, which strips
            // the row's suffix. So com.a.Foo selects, and scrolls to, a row shown as com.a.Foo
            // [com.a.IFoo].
            m_matchesList.setSelectedValue(new VClass(match, Boolean.FALSE), true);
        } catch (JMSInvocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called when an agent's VSE state changes. It is ignored before setup and for any agent other
     * than the selected one; otherwise it is handed to the event thread, because it updates Swing
     * buttons.
     */
    public void onVSEStatusChanged(final IAgentInfo info) {
        if (!m_setup) {
            return;
        }

        if (info == null || !info.equals(m_mainConsole.getSelectedAgent())) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateVSEGUIState(info);
            }
        });
    }

    /**
     * Enables controls to match the agent. Everything is off for null or a console entry.
     * Otherwise the general controls are on, the button for the agent's current mode is off and
     * the other mode buttons are on, and Register is labeled from the agent's callback list.
     */
    private void updateVSEGUIState(IAgentInfo info) {
        if (info == null || info.isConsole()) {
            m_refresh.setEnabled(false);
            m_reset.setEnabled(false);
            m_vonly.setEnabled(false);
            m_record.setEnabled(false);
            m_playback.setEnabled(false);
            m_validate.setEnabled(false);
            m_passthru.setEnabled(false);
            m_analyze.setEnabled(false);
            m_register.setEnabled(false);
            m_useInMemory.setEnabled(false);
            m_imageLabel.setEnabled(false);
        } else {
            m_refresh.setEnabled(true);
            m_reset.setEnabled(true);
            m_vonly.setEnabled(true);
            m_validate.setEnabled(true);
            m_analyze.setEnabled(true);
            m_register.setEnabled(true);
            m_useInMemory.setEnabled(true);
            m_imageLabel.setEnabled(true);

            // The mode checks run in the order recording, playing back, validating, so if several
            // flags were set, the first one wins.
            if (info.isVSERecording()) {
                m_record.setEnabled(false);

                m_playback.setEnabled(true);
                m_validate.setEnabled(true);
                m_passthru.setEnabled(true);
            } else {
                if (info.isVSEPlayingBack()) {
                    m_record.setEnabled(true);

                    m_playback.setEnabled(false);
                    m_validate.setEnabled(true);
                    m_passthru.setEnabled(true);
                } else {
                    if (info.isVSEValidating()) {
                        m_record.setEnabled(true);
                        m_playback.setEnabled(true);

                        m_validate.setEnabled(false);
                        m_passthru.setEnabled(true);
                    } else {
                        // No active mode means passthrough, so only the Passthrough button is
                        // disabled.
                        m_record.setEnabled(true);
                        m_playback.setEnabled(true);
                        m_validate.setEnabled(true);
                        m_passthru.setEnabled(false);
                    }
                }
            }

            // The Register/Unregister label is synced here too, so it stays correct after the
            // agent selection changes.
            if (m_client.getVSEClient().hasVSECallback(info, this)) {
                m_register.setText("Unregister");
                m_register.setToolTipText("Unregister this Dev Console as a VSE Listener/Responder");
                m_register.setIcon(UNREGISTER_ICON);
            } else {
                m_register.setText("Register");
                m_register.setToolTipText("Register this Dev Console as a VSE Listener/Responder");
                m_register.setIcon(REGISTER_ICON);
            }
        }
    }

    /**
     * Called for each frame the agent records. It counts the frame for the log window, stores it
     * in the image when in-memory mode is on, and queues a log entry when logging.
     */
    public void onFrameRecord(final VSEFrame frame) {
        if (!m_setup) {
            return;
        }
        // The increment happens on the calling thread before the queued task reads the count. The
        // lock keeps the read-modify-write from racing with Clear and the log tasks.
        synchronized (this) { m_runningCount++; }

        // In-memory mode stores every recorded frame in the image, whether or not logging is on.
        if (m_useInMemory.isSelected()) {
            synchronized (this) { m_imageRecorded++; }
            m_image.addFrame(frame);

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The label shows the count at the moment the task runs, which may already
                    // include later frames.
                    m_recordedCount.setText("" + m_imageRecorded);
                }
            });
        }

        if (m_logging) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    int cc = ((Integer) m_captureCount.getValue()).intValue();
                    // Once the count passes the spinner value, the log is wiped and this frame
                    // counts as the first of the new window. With 10 in the spinner, the 11th
                    // frame clears the pane and is logged alone with the count at 1.
                    if (m_runningCount > cc) {
                        m_ed.setText("");
                        synchronized (VSEConsole.this) { m_runningCount = 1; }
                    }
                    int offset = m_ed.getDocument().getEndPosition().getOffset();

                    try {
                        m_ed.getDocument().insertString(offset, "Recorded: \r\n" + frame.toString() + "\r\n", null);
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called for each frame the agent plays back; the returned frame carries the answer, and
     * before setup the result is null. A jitted frame is only counted and logged. A manual-query
     * frame waits for the user to answer in a query window. Any other frame gets a response from
     * the image or from handler code.
     */
    public VSEFrame onFramePlayback(final VSEFrame frame) {
        if (!m_setup) {
            return null;
        }

        // A jitted frame adds its hit count to the Matches total and goes back unchanged; it does
        // not add to m_runningCount.
        if (frame.isJitted()) {
            synchronized (this) { m_imageMatches += frame.getJitHitCount(); }

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_matchesCount.setText("" + m_imageMatches);

                    if (m_logging) {
                        int cc = ((Integer) m_captureCount.getValue()).intValue();
                        if (m_runningCount > cc) {
                            m_ed.setText("");
                            synchronized (VSEConsole.this) { m_runningCount = 0; }
                        }
                        int offset = m_ed.getDocument().getEndPosition().getOffset();

                        try {
                            m_ed.getDocument().insertString(offset,
                                "Jitted (" + frame.getJitHitCount() + ") : \r\n" + frame.toString() + "\r\n", null);
                        } catch (BadLocationException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            return frame;
        }

        if (frame.isManualQuery()) {
            // One-element array so the anonymous frame can set the flag; it is read and written
            // only while holding the frame's monitor.
            final boolean[] done = new boolean[1];
            try {
                // invokeAndWait returns once the query window is built and shown on the event
                // thread. The wait for the answer happens below, on this thread.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        JInternalFrame vseQueryFrame = new JInternalFrame("User Input Required", true, true, true, false) {
                            // Disposing the query window is the signal that ends the wait
                            // below. Closing the window (DISPOSE_ON_CLOSE) and any dispose done by
                            // VSEQueryDialog both release the waiting agent thread.
                            public void dispose() {
                                super.dispose();
                                synchronized (frame) {
                                    done[0] = true;
                                    frame.notify();
                                }
                            }
                        };

                        vseQueryFrame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                        vseQueryFrame.setFrameIcon(NO_ICON);
                        vseQueryFrame.getContentPane().setLayout(new java.awt.BorderLayout());

                        JPanel rootPane = new JPanel(new java.awt.BorderLayout());

                        VSEQueryDialog dlg = new VSEQueryDialog(vseQueryFrame, frame);
                        rootPane.add(dlg, java.awt.BorderLayout.CENTER);

                        vseQueryFrame.setContentPane(rootPane);

                        // The window is added to the management console, not to this frame's
                        // desktop.
                        m_mainConsole.getManagementConsole().add(vseQueryFrame);

                        vseQueryFrame.setSize(getSize());
                        vseQueryFrame.setVisible(true);
                    }
                });
            } catch (Exception e) {
                // If the window cannot be shown, the frame is returned as it came, without
                // waiting.
                e.printStackTrace();
                return frame;
            }

            // Block until the query frame is disposed
            synchronized (frame) {
                // The loop rechecks the flag, so a wakeup before dispose keeps waiting. An
                // interrupt ends the wait, and the frame is returned as it stands.
                while (!done[0]) {
                    try {
                        frame.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            return frame;
        }

        // Frames answered here count toward the log window, like recorded ones.
        synchronized (this) { m_runningCount++; }

        // The argument XML is copied into the second argument slot before a response is chosen.
        frame.setArgumentsXML2(frame.getArgumentsXML());
        // The image is consulted only when in-memory mode is checked. A null result means there is
        // no stored response, so handler code is used.
        final String response = m_useInMemory.isSelected() ? m_image.getResponse(frame) : null;
        if (response == null) {
            frame.setUseCode(true);
            // Lookup order is code for this agent, class and method, then code for the agent and
            // class only, then return $_;. Example: agent A1, class com.x.Svc and method get try
            // A1com.x.Svcget and then A1com.x.Svc.
            String code = (String) m_customHandlers.get(frame.getAgentGuid() + frame.getClassName() + frame.getMethod());
            if (code == null) {
                code = (String) m_customHandlers.get(frame.getAgentGuid() + frame.getClassName());
                if (code == null) {
                    code = "return $_;";
                }
            }
            frame.setCode(code);
        } else {
            // An image hit counts one match and puts the stored response on the frame as result
            // XML.
            synchronized (this) { m_imageMatches++; }
            frame.setResultXML(response);

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_matchesCount.setText("" + m_imageMatches);
                }
            });
        }

        if (m_logging) {
            // The text is built now on this thread, so the queued task does not read the frame
            // later.
            final String vstring = frame.toString();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The Clear button resets m_runningCount to 0. Once the count passes the
                    // spinner value, the log is cleared and counting starts again. For example,
                    // with 10 in the spinner, frames 1 to 10 accumulate and frame 11 starts a
                    // new log.
                    int cc = ((Integer) m_captureCount.getValue()).intValue();
                    if (m_runningCount > cc) {
                        m_ed.setText("");
                        synchronized (VSEConsole.this) { m_runningCount = 1; }
                    }
                    int offset = m_ed.getDocument().getEndPosition().getOffset();

                    try {
                        m_ed.getDocument().insertString(offset, "Played Back: \r\n" + vstring + "\r\n", null);
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // The same frame object is returned, now carrying either result XML or code.
        return frame;
    }

    /**
     * Every VSEConsole equals every other, and hashCode is a constant to match, so any two
     * consoles count as the same object in equals checks and hashed collections.
     */
    public boolean equals(Object o) {
        return o instanceof VSEConsole;
    }

    public int hashCode() {
        return 0;
    }

    /**
     * Draws each class row with its full display name and an icon for its virtualized flag. Values
     * that are not VClass leave the label as it was last drawn.
     */
    private class ClassCellRenderer extends JLabel implements ListCellRenderer {
        private final Color s_lg = new Color(235, 235, 245);
        private final Border s_border = BorderFactory.createEmptyBorder(5, 5, 5, 5);

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
            if (value instanceof VClass) {
                VClass vc = (VClass) value;
                setBorder(s_border);
                setText(vc.getDisplayName());
                setEnabled(list.isEnabled());
                setFont(list.getFont());
                setOpaque(true);
                setIcon(vc.getVirtualized().booleanValue() ? VSE_ENABLED : VSE_DISABLED);

                if (!isSelected) {
                    // Unselected rows alternate by index: even rows white, odd rows a pale
                    // blue-grey.
                    setBackground(index % 2 == 0 ? Color.WHITE : s_lg);
                    setForeground(list.getForeground());
                } else {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                }
            }

            return this;
        }
    }

    /**
     * Live view over m_matches with no change notifications. Callers install a new instance after
     * changing the list so the JList rereads it.
     */
    private class VClassModel extends AbstractListModel {
        public int getSize() {
            return m_matches.size();
        }

        public Object getElementAt(int index) {
            return m_matches.get(index);
        }
    }

    /**
     * One row of the class list: the name as the agent sent it, possibly with an interface suffix
     * of the form " [name]", plus a mutable virtualized flag. Example: for a.B [c.I], getClassName
     * gives a.B and getInterfaceName gives c.I, while getDisplayName and toString keep the whole
     * text.
     */
    private class VClass {
        private String m_className;
        private Boolean m_virtualized;

        public VClass(String className, Boolean virtualized) {
            m_className = className;
            m_virtualized = virtualized;
        }

        /**
         * Drops everything from the first " [" on; a name without it is returned whole.
         */
        public String getClassName() {
            int idx = m_className.indexOf(" [");

            return idx == -1 ? m_className : m_className.substring(0, idx);
        }

        public void setClassName(String className) {
            m_className = className;
        }

        public Boolean getVirtualized() {
            return m_virtualized;
        }

        public void setVirtualized(Boolean virtualized) {
            m_virtualized = virtualized;
        }

        public String getDisplayName() {
            return m_className;
        }

        /**
         * Takes the text after " [" and drops the final character, which is expected to be the
         * closing bracket. With no suffix it returns the whole name.
         */
        public String getInterfaceName() {
            int idx = m_className.indexOf(" [");

            return idx == -1 ? m_className : m_className.substring(idx + 2, m_className.length() - 1);
        }

        public String toString() {
            return m_className;
        }

        public int hashCode() {
            return m_className.hashCode();
        }

        /**
         * Compares the other object's stripped class name with this one's full text, so a probe
         * built from a bare name equals a row that has a suffix; showClassMatch relies on this.
         */
        public boolean equals(Object o) {
            return (o instanceof VClass) && ((VClass) o).getClassName().equals(m_className);
        }
    }
}
