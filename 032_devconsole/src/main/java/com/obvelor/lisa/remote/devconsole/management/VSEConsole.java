/*
 * Builds a Swing internal frame that switches an agent between VSE modes and receives that agent's
 * recorded and played-back frames as an IVSECallback. The constructor only creates components and
 * wires the launcher button to display(); setup() builds the layout once, and every callback
 * returns early until it has run. Callbacks arrive off the event thread: they change counters
 * under the console's lock and push label and log updates through SwingUtilities.invokeLater. A
 * playback frame is answered from the in-memory CompactImage when it has a response, otherwise
 * with custom handler code from the Java viewer or a fixed default, while manual-query frames
 * block their caller until a dialog closes.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AbstractAgentConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.MultiAgentDialog;
import com.obvelor.lisa.remote.devconsole.VSEQueryDialog;
import com.obvelor.lisa.remote.devconsole.ui.JLinkLabel;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEAnalyzer;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEScore;
import com.obvelor.lisa.remote.vse.vimages.CompactImage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public class VSEConsole extends AbstractAgentConsole implements IVSECallback {
    private static final Icon NO_ICON =AgentConsole.getIcon("noicon.png");
    private static final Icon VSE_ICON =AgentConsole.getIcon("VSEplay_24.png");
    private static final Icon CLEAR_ICON =AgentConsole.getIcon("clearDoc_24.png");
    private static final Icon VSE_RECORD_ICON =AgentConsole.getIcon("VSErec_24.png");
    private static final Icon VSE_PLAYBACK_ICON =AgentConsole.getIcon("VSEplay_24.png");
    private static final Icon VSE_VALIDATE_ICON =AgentConsole.getIcon("VSEvalidate_24.png");
    private static final Icon VSE_PASSTHRU_ICON =AgentConsole.getIcon("VSEpassthru_24.png");
    private static final Icon VSE_PAUSE =AgentConsole.getIcon("VSEpause_24.png");
    private static final Icon VSE_RESUME =AgentConsole.getIcon("resume.png");
    private static final Icon ANALYZE_ICON =AgentConsole.getIcon("VSEanalyze_24.png");
    private static final Icon REGISTER_ICON =AgentConsole.getIcon("MT23_24x24_A.png");
    private static final Icon UNREGISTER_ICON =AgentConsole.getIcon("MT24_24x24_A.png");

    /**
     * Set once by setup(); the callbacks check it so they never touch m_javaViewer or the layout
     * before those exist.
     */
    private boolean m_setup;

    // Model / interface
    private AgentConsole m_mainConsole;
    private IAgentInfo m_info;
    private Dimension m_dimension;
    private Point m_location;
    private AgentClient m_client;

    // Components
    private VSEJavaViewer m_javaViewer;
    private JButton m_vseButton;
    private RSyntaxTextArea m_ed;
    /**
     * Toggled by the pause button; while false, frames are still counted and stored in the image
     * but are not printed to the log.
     */
    private boolean m_logging;
    /**
     * Holds the number of frames the log keeps before it is cleared; setup() starts it at 10.
     */
    private JSpinner m_captureCount;
    /**
     * Frames logged since the last clear. Callback threads increment it and the event thread
     * resets it, so writes take the instance lock, and volatile makes the value visible inside the
     * invokeLater tasks.
     */
    private volatile int m_runningCount;
    private JButton m_record;
    private JButton m_playback;
    private JButton m_validate;
    private JButton m_passthru;
    private JButton m_analyze;
    private JButton m_register;
    private JCheckBox m_useInMemory;
    private JLinkLabel m_imageLabel;
    private JLabel m_recordedCount;
    /**
     * Frames added to m_image since construction; shown in m_recordedCount.
     */
    private volatile long m_imageRecorded;
    private JLabel m_matchesCount;
    /**
     * Playback frames answered from m_image plus the JIT hit counts the agent reports; shown in
     * m_matchesCount.
     */
    private volatile long m_imageMatches;
    /**
     * In-memory store of recorded frames: onFrameRecord adds to it and onFramePlayback asks it for
     * a stored response.
     */
    private CompactImage m_image;

    /**
     * Only creates components and the launcher button; layout, listeners for the mode bar and the
     * window itself are deferred to setup().
     */
    public VSEConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
        super("VSP", true, true, true, true);
        m_vseButton = new JButton(VSE_ICON);
        // setup() replaces this editor with the one placed in the log pane, so text written to
        // this instance is never shown.
        m_ed = new RSyntaxTextArea();
        m_logging = true;
        m_captureCount = new JSpinner();
        m_runningCount = 0;
        m_record = new JButton("Record", VSE_RECORD_ICON);
        m_playback = new JButton("Playback", VSE_PLAYBACK_ICON);
        m_validate = new JButton("Validate", VSE_VALIDATE_ICON);
        m_passthru = new JButton("Passthrough", VSE_PASSTHRU_ICON);
        m_analyze = new JButton("Analyze", ANALYZE_ICON);
        m_register = new JButton("Register", REGISTER_ICON);
        m_useInMemory = new JCheckBox("Use in-memory ");
        m_imageLabel = new JLinkLabel("image", "");
        m_recordedCount = new JLabel("0");
        m_imageRecorded = 0;
        m_matchesCount = new JLabel("0");
        m_imageMatches = 0;
        m_image = new CompactImage();

        // Setup the base window
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        m_mainConsole = mainConsole;
        m_info = info;
        m_dimension = dimension;
        m_location = location;
        // Shared client; the VSE and profiling clients used by the buttons are reached through it.
        m_client = AgentClient.getInstance();

        m_vseButton.setToolTipText("Show Virtual Service Playground Console");

        // If we're standalone then label the button!
        if (mainConsole.isStandalone()) {
            m_vseButton.setText("VS Play");
            m_vseButton.setVerticalTextPosition(SwingConstants.BOTTOM);
            m_vseButton.setHorizontalTextPosition(SwingConstants.CENTER);
        }

        m_vseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                display();
            }
        });
    }

    /**
     * Idempotent: a second call returns at once, so components are never added twice.
     */
    public void setup() {
        if (m_setup) {
            return;
        }

        // Set before building so the updateInternal call at the end of this method passes its
        // m_setup check.
        m_setup = true;

        // Add our debug viewer
        m_javaViewer = new VSEJavaViewer(m_mainConsole, m_info);

        // Create a toolbar
        final JButton logging = new JButton("Pause Logging", VSE_PAUSE);
        // The mode buttons already exist from the constructor, so their enabled state can be
        // applied before the mode bar is assembled.
        updateVSEGUIState(m_info);

        // Make pause button work
        logging.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // If logging is currently paused, the label goes back to "Pause"; otherwise it
                // offers "Resume". The flag flips after the label change. Frames that arrive while
                // paused are not queued, so they never appear after resuming.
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

        // Read-only log area with Java highlighting, placed in the lower half of the split pane.
        m_ed = new RSyntaxTextArea();
        m_ed.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVA);
        m_ed.setEditable(false);
        RTextScrollPane vseLogPane = new RTextScrollPane(m_ed);

        // Create a bottom toolbar
        JToolBar btb = new JToolBar();
        btb.setFloatable(false);

        // Mode toolbar
        JPanel bottomPane = new JPanel(new BorderLayout());
        bottomPane.add(setupModeBar(), BorderLayout.PAGE_START);
        bottomPane.add(vseLogPane, BorderLayout.CENTER);
        bottomPane.add(btb, BorderLayout.PAGE_END);

        // Attach it all together
        JSplitPane contentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_javaViewer, bottomPane);
        // Gives the Java viewer the top 200 pixels; the mode bar, log and bottom toolbar share the
        // rest.
        contentPane.setDividerLocation(200);

        // Add a clear option
        JButton clear = new JButton("Clear", CLEAR_ICON);
        clear.setToolTipText("Clear output window");
        clear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Taken under the lock because callback threads increment the same counter.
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
        // With 10, the log is cleared when the running count passes 10, before the next entry is
        // written.
        m_captureCount.setValue(new Integer(10));
        btb.add(m_captureCount);
        btb.add(new JLabel(" frames  "));

        // Show it all
        add(contentPane, BorderLayout.CENTER);
        setFrameIcon(NO_ICON);
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);
        // m_setup is now true, so this refreshes the button states and the Java viewer.
        updateInternal(m_info);
    }

    /**
     * Each mode button acts on m_info; with Ctrl held it acts on every agent chosen in
     * MultiAgentDialog instead. Register, Analyze and the image controls only work with a live
     * agent.
     */
    private JToolBar setupModeBar() {
        JToolBar ltb = new JToolBar();
        ltb.setFloatable(false);

        // Setup registration button
        m_register.setToolTipText("Register this Dev Console as a VSE Listener/Responder");
        m_register.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Check we have a target
                if (m_info.isConsole()) {
                    // A console entry in m_info cannot take a VSE callback, so registration is
                    // refused with an error dialog.
                    JOptionPane.showMessageDialog(VSEConsole.this, "A live agent must be selected to perform this operation", "User Action Required",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Check we aren't registered yet
                if (!m_client.getVSEClient().hasVSECallback(m_info, VSEConsole.this)) {

                    // Register the console
                    m_client.getVSEClient().registerVSECallback(m_info, VSEConsole.this);
                    m_register.setText("Unregister");
                    m_register.setToolTipText("Unregister this Dev Console as a VSE Listener/Responder");
                    m_register.setIcon(UNREGISTER_ICON);
                    m_useInMemory.setVisible(true);
                    m_imageLabel.setVisible(true);
                } else {

                    // De-register the console
                    m_client.getVSEClient().unregisterVSECallback(m_info, VSEConsole.this);
                    m_register.setText("Register");
                    m_register.setToolTipText("Register this Dev Console as a VSE Listener/Responder");
                    m_register.setIcon(REGISTER_ICON);
                    m_useInMemory.setVisible(false);
                    m_imageLabel.setVisible(false);
                }
            }
        });

        // Setup mode buttons
        m_record.setToolTipText("Put the target agent in VSE Recording mode");
        m_record.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // With Ctrl, one startVSERecording call is made per chosen agent. A
                    // JMSInvocationException ends the loop at that agent and is reported, and the
                    // agents after it are not called.
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                        Set infos = MultiAgentDialog.display(m_record);
                        Iterator i = infos.iterator();
                        while (i.hasNext()) {
                            IAgentInfo info = (IAgentInfo) i.next();
                            m_client.getVSEClient().startVSERecording(info);
                        }
                    } else {
                        m_client.getVSEClient().startVSERecording(m_info);
                    }
                } catch (JMSInvocationException e1) {
                    m_mainConsole.onConsoleException(e1);
                }
            }
        });
        // Same single or multi-agent pattern as Record, calling startVSEPlayback.
        m_playback.setToolTipText("Put the target agent in VSE Playback mode");
        m_playback.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {

                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                        Set infos = MultiAgentDialog.display(m_record);
                        Iterator i = infos.iterator();
                        while (i.hasNext()) {
                            IAgentInfo info = (IAgentInfo) i.next();
                            m_client.getVSEClient().startVSEPlayback(info);
                        }
                    } else {
                        m_client.getVSEClient().startVSEPlayback(m_info);
                    }
                } catch (JMSInvocationException e1) {
                    m_mainConsole.onConsoleException(e1);
                }

            }
        });
        // Same pattern, calling startVSEValidation.
        m_validate.setToolTipText("Put the target agent in VSE Validation mode");
        m_validate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                        Set infos = MultiAgentDialog.display(m_record);
                        Iterator i = infos.iterator();
                        while (i.hasNext()) {
                            IAgentInfo info = (IAgentInfo) i.next();
                            m_client.getVSEClient().startVSEValidation(info);
                        }
                    } else {
                        m_client.getVSEClient().startVSEValidation(m_info);
                    }
                } catch (JMSInvocationException e1) {
                    m_mainConsole.onConsoleException(e1);
                }
            }
        });
        // Same pattern; stopVSE returns the agents to passthrough.
        m_passthru.setToolTipText("Put the target agent in VSE Passthrough mode (i.e. deactivate VSE)");
        m_passthru.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                        Set infos = MultiAgentDialog.display(m_record);
                        Iterator i = infos.iterator();
                        while (i.hasNext()) {
                            IAgentInfo info = (IAgentInfo) i.next();
                            m_client.getVSEClient().stopVSE(info);
                        }
                    } else {
                        m_client.getVSEClient().stopVSE(m_info);
                    }
                } catch (JMSInvocationException e1) {
                    m_mainConsole.onConsoleException(e1);
                }
            }

        });

        m_analyze.setToolTipText("Analyze calls to suggest classes to virtualize");
        m_analyze.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing for a non-agent target. The button is disabled for the run, and the
                // finally block re-enables it even when profiling fails.
                if (m_info.isAgent()) {
                    try {
                        m_analyze.setEnabled(false);

                        m_client.getProfilingClient().startCPUGlobalProfiling(m_info);
                        // The modal dialog blocks here until OK, so profiling covers the
                        // transactions the user makes while it is open.
                        JOptionPane.showMessageDialog(VSEConsole.this, "Analyzer Started. Please generate transactions and click OK when done.",
                                "User Action Required", JOptionPane.ERROR_MESSAGE, ANALYZE_ICON);
                        // Stopping returns the sampled call tree that VSEAnalyzer scores.
                        SamplingFrame root = m_client.getProfilingClient().stopCPUGlobalProfiling(m_info);

                        List scores = VSEAnalyzer.analyze(m_info, root);

                        JInternalFrame analyzeFrame = new JInternalFrame("VSE candidates", true, true, true, false);
                        analyzeFrame.setFrameIcon(VSE_ICON);
                        analyzeFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
                        analyzeFrame.getContentPane().setLayout(new BorderLayout());

                        // Create the columns
                        Vector rows = new Vector(scores.size());
                        Vector columns = new Vector(3);

                        // Insert the data
                        Iterator i = scores.iterator();
                        while (i.hasNext()) {
                            VSEScore score = (VSEScore) i.next();
                            Vector row = new Vector(3);
                            row.add(String.valueOf(score.getScore()));
                            row.add(score.getClazz());
                            row.add(score.getExplanation());

                            // Add it to the table
                            rows.insertElementAt(row, 0);
                        }

                        // Insert the columns
                        columns.add("Score");
                        columns.add("Class");
                        columns.add("Explanation");

                        // Create the table
                        JTable ht = new JTable(rows, columns);
                        JScrollPane scrollPane = new JScrollPane(ht);
                        analyzeFrame.setContentPane(scrollPane);
                        getDesktopPane().add(analyzeFrame);
                        // The results frame opens at this console's size on the same desktop and
                        // disposes when closed.
                        analyzeFrame.setSize(getSize());

                        // Set the column widths
                        ht.getColumnModel().getColumn(0).setPreferredWidth(20);
                        ht.getColumnModel().getColumn(1).setPreferredWidth(150);

                        analyzeFrame.setVisible(true);

                    } catch (JMSInvocationException e1) {
                        m_mainConsole.onConsoleException(e1);
                    } finally {
                        m_analyze.setEnabled(true);
                    }

                }

            }
        });

        m_imageLabel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // TODO Write Me
            }
        });

        // Make sure image is on
        m_useInMemory.setSelected(true);
        m_useInMemory.setVisible(false);
        m_imageLabel.setVisible(false);

        // Add all options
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

        // Return it
        return ltb;
    }

    @Override
    public JButton getButton() {
        return m_vseButton;
    }

    /**
     * Ignored until setup() has built the buttons it updates.
     */
    public void onAgentOnline(IAgentInfo info) {
        if (!m_setup) {
            return;
        }
        updateVSEGUIState(info);
    }

    /**
     * Refreshes the buttons for info and reloads the Java viewer; called at the end of setup() and
     * ignored before it.
     */
    public void updateInternal(IAgentInfo info) {
        if (!m_setup) {
            return;
        }
        updateVSEGUIState(info);
        m_javaViewer.refresh();
    }

    /**
     * Has no m_setup check, so setup() must have run first: m_javaViewer is created there.
     */
    public void showClassMatch(String match) {
        m_javaViewer.refresh(match);
    }

    /**
     * Only status changes for this console's agent are applied; invokeLater moves the Swing
     * updates onto the event thread.
     */
    public void onVSEStatusChanged(final IAgentInfo info) {
        if (!m_setup) {
            return;
        }

        // Update the screen on the event thread
        if (info != null && info.equals(m_info)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateVSEGUIState(info);
                }
            });
        }
    }

    /**
     * For a live agent the button of the current mode is disabled and the others are enabled. For
     * example, while recording only Record is disabled, and in passthrough only Passthrough is. A
     * null or non-agent info disables every control.
     */
    private void updateVSEGUIState(IAgentInfo info) {

        if (info != null && info.isAgent()) {

            // Enable all by default
            m_validate.setEnabled(true);
            m_analyze.setEnabled(true);
            m_register.setEnabled(true);
            m_useInMemory.setEnabled(true);
            m_imageLabel.setEnabled(true);

            // Interrelated states are:
            // - If recording, playback or validating, disable that mode's button only
            // - If normal (passthrough), disable passthrough only
            if (info.isVSERecording()) {
                m_record.setEnabled(false);
                m_playback.setEnabled(true);
                m_validate.setEnabled(true);
                m_passthru.setEnabled(true);
            } else if (info.isVSEPlayingBack()) {
                m_record.setEnabled(true);
                m_playback.setEnabled(false);
                m_validate.setEnabled(true);
                m_passthru.setEnabled(true);
            } else if (info.isVSEValidating()) {
                m_record.setEnabled(true);
                m_playback.setEnabled(true);
                m_validate.setEnabled(false);
                m_passthru.setEnabled(true);
            } else {
                m_record.setEnabled(true);
                m_playback.setEnabled(true);
                m_validate.setEnabled(true);
                m_passthru.setEnabled(false);
            }

            // Make sure the register selection is correct
            if (m_client.getVSEClient().hasVSECallback(info, this)) {
                m_register.setText("Unregister");
                m_register.setToolTipText("Unregister this Dev Console as a VSE Listener/Responder");
                m_register.setIcon(UNREGISTER_ICON);
            } else {
                m_register.setText("Register");
                m_register.setToolTipText("Register this Dev Console as a VSE Listener/Responder");
                m_register.setIcon(REGISTER_ICON);
            }
        } else {
            m_record.setEnabled(false);
            m_playback.setEnabled(false);
            m_validate.setEnabled(false);
            m_passthru.setEnabled(false);
            m_analyze.setEnabled(false);
            m_register.setEnabled(false);
            m_useInMemory.setEnabled(false);
            m_imageLabel.setEnabled(false);
        }
    }

    /**
     * Counts every recorded frame, adds it to the image when in-memory is on, and logs it when
     * logging is active; it does nothing before setup().
     */
    public void onFrameRecord(final VSEFrame frame) {
        if (!m_setup) {
            return;
        }

        // Counted even while logging is paused, so the first entry after resuming can trigger a
        // clear.
        synchronized (this) { m_runningCount++; }

        if (m_useInMemory.isSelected()) {
            synchronized (this) { m_imageRecorded++; }
            m_image.addFrame(frame);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Reads the counter when the task runs, so it can already include frames that
                    // arrived later.
                    m_recordedCount.setText("" + m_imageRecorded);
                }
            });
        }

        // Add results
        if (m_logging) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Clamp the caption
                    int cc = ((Integer) m_captureCount.getValue()).intValue();
                    if (m_runningCount > cc) {
                        m_ed.setText("");
                        synchronized (VSEConsole.this) { m_runningCount = 1; }
                    }

                    // Print out results
                    int offset = m_ed.getDocument().getEndPosition().getOffset();
                    try {
                        // Appends at the document end; a BadLocationException goes to the main
                        // console's error handling.
                        m_ed.getDocument().insertString(offset, "Recorded: \r\n" + frame.toString() + "\r\n", null);
                    } catch (BadLocationException e) {
                        m_mainConsole.onConsoleException(e);
                    }
                }
            });
        }
    }

    /**
     * Returns null before setup(); otherwise it returns the same frame, either unchanged or filled
     * in with a response or code. Jitted and manual-query frames are handled first and return
     * early.
     */
    public VSEFrame onFramePlayback(final VSEFrame frame) {
        if (!m_setup) {
            return null;
        }

        // If jitted then say so
        if (frame.isJitted()) {
            synchronized (this) { m_imageMatches += frame.getJitHitCount(); }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_matchesCount.setText("" + m_imageMatches);

                    // Add results
                    if (m_logging) {

                        // Clamp the caption
                        int cc = ((Integer) m_captureCount.getValue()).intValue();
                        // Clears the log once the count passes the limit; jitted frames do not
                        // increment m_runningCount themselves.
                        if (m_runningCount > cc) {
                            m_ed.setText("");
                            synchronized (VSEConsole.this) { m_runningCount = 0; }
                        }

                        // Print out results
                        int offset = m_ed.getDocument().getEndPosition().getOffset();
                        try {
                            m_ed.getDocument().insertString(offset, "Jitted (" + frame.getJitHitCount() + ") : \r\n" + frame.toString() + "\r\n",
                                    null);
                        } catch (BadLocationException e) {
                            m_mainConsole.onConsoleException(e);
                        }
                    }
                }
            });

            // Don't handle it
            return frame;
        }

        // Handle a query
        if (frame.isManualQuery()) {
            // A one-element array lets the anonymous dispose() set the flag, and the frame's
            // monitor guards it.
            final boolean[] done = new boolean[1];
            try {
                // Builds the query dialog on the event thread and blocks until it is shown. If
                // that fails, the error is reported and the frame is returned without waiting.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        JInternalFrame vseQueryFrame = new JInternalFrame("User Input Required", true, true, true, false) {
                            // dispose() is the only place that sets done and wakes the waiting
                            // thread; DISPOSE_ON_CLOSE makes closing the window go through it too.
                            public void dispose() {
                                super.dispose();
                                synchronized (frame) {
                                    done[0] = true;
                                    frame.notify();
                                }
                            }
                        };

                        // Create the dialog
                        vseQueryFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
                        vseQueryFrame.setFrameIcon(NO_ICON);
                        vseQueryFrame.getContentPane().setLayout(new BorderLayout());
                        JPanel rootPane = new JPanel(new BorderLayout());
                        VSEQueryDialog dlg = new VSEQueryDialog(vseQueryFrame, frame);
                        rootPane.add(dlg, BorderLayout.CENTER);
                        vseQueryFrame.setContentPane(rootPane);
                        // Selects this agent in the main console and places the dialog on that
                        // agent's management desktop.
                        m_mainConsole.setSelectedAgent(m_info);
                        m_mainConsole.getManagementConsole(m_info).getDesktop().add(vseQueryFrame);
                        vseQueryFrame.setSize(getSize());
                        vseQueryFrame.setVisible(true);
                    }
                });
            } catch (Exception e) {
                m_mainConsole.onConsoleException(e);
                return frame;
            }

            // Wait for response
            synchronized (frame) {
                // The loop guards against spurious wakeups. An interrupt stops the wait, and the
                // frame is returned with whatever the dialog had set so far.
                while (!done[0]) {
                    try {
                        frame.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            // Don't handle it
            return frame;
        }

        // Add in context sensitive information
        synchronized (this) { m_runningCount++; }
        frame.setArgumentsXML2(frame.getArgumentsXML());

        // See if we are using the image
        String response = (m_useInMemory.isSelected()) ? m_image.getResponse(frame) : null;

        if (response == null) {

            // Don't jit!
            frame.setUseCode(true);

            // Look up a custom handler for the method, then for the class
            String code = m_javaViewer.getCustomHandlers().get(frame.getAgentGuid() + frame.getClassName() + frame.getMethod());
            if (code == null) {
                code = m_javaViewer.getCustomHandlers().get(frame.getAgentGuid() + frame.getClassName());
            }
            if (code == null) {
                // Used when neither a method-level nor a class-level handler exists.
                code = "return $_;";
            }

            // Set it
            frame.setCode(code);
        } else {
            // An image hit counts as a match, and the stored response becomes the frame's result
            // XML.
            synchronized (this) { m_imageMatches++; }
            frame.setResultXML(response);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_matchesCount.setText("" + m_imageMatches);
                }
            });
        }

        // Add results
        if (m_logging) {

            // print out the results (worker thread)
            final String vstring = frame.toString();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    // Clamp the caption
                    int cc = ((Integer) m_captureCount.getValue()).intValue();
                    // Same limit rule as for recorded frames: passing the limit clears the log and
                    // this entry counts as 1.
                    if (m_runningCount > cc) {
                        m_ed.setText("");
                        synchronized (VSEConsole.this) { m_runningCount = 1; }
                    }

                    // Print out results
                    int offset = m_ed.getDocument().getEndPosition().getOffset();
                    try {
                        m_ed.getDocument().insertString(offset, "Played Back: \r\n" + vstring + "\r\n", null);
                    } catch (BadLocationException e) {
                        m_mainConsole.onConsoleException(e);
                    }
                }
            });
        }

        // The returned frame carries either code to run (useCode set) or a result XML taken from
        // the image.
        return frame;
    }
}
