/*
 * Shows an agent's log inside an internal frame of the agent console. The constructor only
 * prepares the toolbar button that brings the frame forward. setup builds the editor, toolbar,
 * spinner and level combo once. Reload reads the log locally for a console entry, or fetches it on
 * a background thread through AgentClient and posts the text back to the Swing thread. Picking a
 * level passes its numeric value to the LoggingConsole built in the constructor.
 */
package com.obvelor.lisa.remote.client.ui;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.dev.AgentConsole;
import com.obvelor.lisa.remote.client.dev.IConsole;
import com.obvelor.lisa.remote.client.dev.LoggingConsole;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.SourceCodeEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import novaworx.syntax.SyntaxFactory;
import novaworx.textpane.SyntaxDocument;
import novaworx.textpane.SyntaxGutter;
import novaworx.textpane.SyntaxGutterBase;

public class LoggingConsoleView extends JInternalFrame implements IConsole {

    /**
     * Sets the list's tooltip to the description of the row being rendered; index -1, the closed
     * combo's own display, and rows past the description array leave it unchanged.
     */
    public class ComboboxToolTipRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JComponent component = (JComponent)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (index > -1 && index < LOG_LEVEL_TOOLTIPS.length) {
                list.setToolTipText(LOG_LEVEL_TOOLTIPS[index]);
            }
            return component;
        }
    }
    
    /**
     * Icons are loaded once when the class initializes and shared by every view.
     */
    private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
    private static final Icon LOGGING_ICON = AgentConsole.getIcon("Logging2_24.png");
    private static final Icon REFRESH_ICON = AgentConsole.getIcon("refresh_24.png");
    private static final Icon CLEAR_ICON = AgentConsole.getIcon("clearDoc_24.png");

    /**
     * Indexed like LOG_LEVELS: entry i describes level i.
     */
    private static final String[] LOG_LEVEL_TOOLTIPS = 
        {"Capture Error, Warning and Info level messages", 
        "Capture Debug level and above messages",
        "Capture all messages - warning: very verbose"};
    
    private static final String[] LOG_LEVELS = { "Default", "Debug", "Dev" };
    /**
     * Parallel to LOG_LEVELS: "Default" sends 3, "Debug" 4 and "Dev" 5.
     */
    private static final int[] LOG_LEVEL_VALUES = { 3, 4, 5 }; 
    
    private boolean m_setup; // set once setup() has built the UI

    private AgentConsole m_mainConsole;
    private Dimension m_dimension;
    private Point m_location;

    private JButton m_viewLog = new JButton(LOGGING_ICON);
    private SourceCodeEditor m_logArea = new SourceCodeEditor();
    private LoggingConsole console;
    private JComboBox comboBox;
    private JSpinner logCountSpinner;

    public LoggingConsoleView(AgentConsole mainConsole, Dimension dimension, java.awt.Point location) {
        // Title "Logging"; resizable, closable and maximizable, but not iconifiable.
        super("Logging", true, true, true, false);

        // Closing only hides the frame, so the UI built by setup survives and the log button can
        // show it again.
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

        m_mainConsole = mainConsole;
        m_dimension = dimension;
        m_location = location;
        console = new LoggingConsole(m_mainConsole);

        m_viewLog.setToolTipText("Show Log Window");

        // In standalone mode the button also shows a "Log" caption centered below the icon.
        if (mainConsole.isStandalone()) {
            m_viewLog.setText("Log");
            m_viewLog.setVerticalTextPosition(SwingConstants.BOTTOM);
            m_viewLog.setHorizontalTextPosition(SwingConstants.CENTER);
        }
        
        m_viewLog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // setSelected may be vetoed; the veto is ignored and the frame stays visible and
                // in front.
                try {
                    setVisible(true);
                    toFront();
                    setSelected(true);
                } catch (PropertyVetoException e2) {
                }
            }
        });
    }

    /**
     * Safe to call more than once: the m_setup guard makes later calls return at once.
     * logCountSpinner and comboBox stay null until this runs.
     */
    public void setup() {
        if (m_setup) {
            return;
        }

        setFrameIcon(NO_ICON);
        
        // Size and location come from the values passed to the constructor.
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);

        SyntaxDocument doc1 = new SyntaxDocument();
        // The log text is colored with the Java syntax highlighter.
        doc1.setSyntax(SyntaxFactory.getSyntax("java"));
        m_logArea.setDocument(doc1);

        m_logArea.setEditable(false);

        JScrollPane logScrollPane = new JScrollPane(m_logArea);
        SyntaxGutter gutter1 = new SyntaxGutter(m_logArea);
        SyntaxGutterBase gutterBase1 = new SyntaxGutterBase(gutter1);
        // The gutter sits in the row header, and its base fills the lower-left corner beneath it.
        logScrollPane.setRowHeaderView(gutter1);
        logScrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, gutterBase1);
        
        JButton reloadButton = new JButton("Reload", REFRESH_ICON);
        reloadButton.setToolTipText("Reload the log");
        reloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// The line count and selected agent are read on the Swing thread before any worker
            	// starts.
            	final int lineCount = ((Integer) logCountSpinner.getValue()).intValue();
                final IAgentInfo info = m_mainConsole.getSelectedAgent();
                m_logArea.setText("Loading log for " + info.getName() + ". Please wait...");
                // For a console entry the log is read in-process, but only when it equals a
                // default AgentInfo2; any other console entry keeps the loading message.
                if (info.isConsole()) {
	                if (info.equals(new AgentInfo2())) {
	                    m_logArea.setText(Log.readLog(lineCount));
	                }
                } else {
                    // The remote fetch runs off the Swing thread so the UI stays responsive; a
                    // JMSInvocationException is shown as text in place of the log.
                    Thread t = new Thread() {
                        public void run() {
                            final StringBuffer ret = new StringBuffer();
                            try {
                                ret.append(AgentClient.getInstance().getAgentLog(info, lineCount));
                            } catch (JMSInvocationException e1) {
                                ret.append(e1.toString());
                            }   
                            // Swing components must be updated on the event thread, so the text is
                            // posted there.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    m_logArea.setText(ret.toString());
                                }
                            });
                        }
                    };
                    t.start();
                }
            }
        });

        JButton clearButton = new JButton("Clear", CLEAR_ICON);
        clearButton.setToolTipText("Clear the console");
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_logArea.setText("");
            }
        });
        
        final JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        JLabel lblLinesOfOutput = new JLabel(" Lines of Output to Display: ");
        toolBar.add(lblLinesOfOutput);

        logCountSpinner = new JSpinner();
        logCountSpinner.setToolTipText("Select or type the total number of lines to display");
        // Starts at 100 lines, allows 0 to 100000, and steps by 100.
        final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(100, 0, 100000, 100);
        logCountSpinner.setModel(spinnerModel);
        logCountSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The step follows the value's magnitude: 50 gives a step of 10 and 5000 gives
                // 1000; at 10000 and above the last step set is kept.
                int value = ((Integer) logCountSpinner.getValue()).intValue();
                if (value < 10) {
                    spinnerModel.setStepSize(new Integer(1));
                } else if (value < 100) {
                    spinnerModel.setStepSize(new Integer(10));
                } else if (value < 1000) {
                    spinnerModel.setStepSize(new Integer(100));
                } else if (value < 10000) {
                    spinnerModel.setStepSize(new Integer(1000));
                }
            }
        });
        // Capping the maximum at the preferred size keeps the toolbar from stretching the spinner.
        Dimension d = logCountSpinner.getPreferredSize();
        logCountSpinner.setMaximumSize(d);
        toolBar.add(logCountSpinner);

        toolBar.add(reloadButton);
        toolBar.add(clearButton);
        toolBar.addSeparator();
        // The glue pushes the log-level controls to the right end of the toolbar.
        toolBar.add(Box.createGlue());

        JLabel lblLogLevel = new JLabel("Log Level: ");
        toolBar.add(lblLogLevel);
        comboBox = new JComboBox();
        comboBox.setModel(new DefaultComboBoxModel(LOG_LEVELS));
        
        Dimension d2 = comboBox.getPreferredSize();
        comboBox.setMaximumSize(d2);
        comboBox.setToolTipText("Choose the log level");

        comboBox.setRenderer(new ComboboxToolTipRenderer());
        // A selection maps its index to a level value, e.g. "Debug" at index 1 sends 4.
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final int index = comboBox.getSelectedIndex();
                if (index > -1 && index < LOG_LEVEL_VALUES.length) {
                    console.updateLogLevel(LOG_LEVEL_VALUES[index]);
                }
            }
        });
        toolBar.add(comboBox);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(toolBar, BorderLayout.PAGE_START);
        mainPanel.add(logScrollPane, BorderLayout.CENTER);
        setContentPane(mainPanel);
        
        // Set last, so the guard only takes effect once the whole UI is built.
        m_setup = true;
    }

    /**
     * The button created in the constructor; clicking it shows and selects this frame.
     */
    public JButton getButton() {
        return m_viewLog;
    }

    /**
     * Required by IConsole but does nothing here; the Clear toolbar button empties the log area
     * itself.
     */
    public void clear() {
        
    }

    /**
     * Required by IConsole but does nothing here; the log is only refreshed by the Reload button.
     */
    public void update(IAgentInfo info) {
        
    }
}
