/*
 * Shows an agent's log in a read-only syntax text area with a toolbar to reload, roll over, filter
 * by level and open a logger-level editor. The constructor only labels the view button, and setup
 * builds the whole UI once. The Reload button runs loadLog, which fetches the last N lines on a
 * worker thread, keeps the raw text in m_lastFullLog and shows a filtered copy. Changing the level
 * combo re-filters that cached text without fetching again. The Advanced button moves the split
 * divider to show or hide a LoggingLevelsPane on the right.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AbstractAgentConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.Dialogs;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.vse.jdbc.VSEJDBCLinkHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class LoggingConsole extends AbstractAgentConsole
{
	private static final Icon LOGGING_ICON   = AgentConsole.getIcon("Logging2_24.png");
	private static final Icon REFRESH_ICON  = AgentConsole.getIcon("reload.png");
	private static final Icon ROLLOVER_ICON = AgentConsole.getIcon("logging24.png");
	private static final Icon LEVELS_ICON   = AgentConsole.getIcon("controller.png");
    private static final String[] LOG_LEVELS = {"ERROR", "WARNING", "INFO", "DEBUG", "DEV"};


	private JSplitPane m_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);	
	private RSyntaxTextArea m_logArea  = new RSyntaxTextArea();
	
	/**
	 * Its selected index is the filter threshold read by filter; the indices follow LOG_LEVELS,
	 * from 0 for ERROR to 4 for DEV.
	 */
	private JComboBox<String> m_comboBox;
	private JSpinner m_logCountSpinner;
	/**
	 * Holds the unfiltered text of the last fetch, so the combo can re-filter it. The worker
	 * thread in loadLog writes it and the Swing thread reads it; it is empty until the first load.
	 */
	private String m_lastFullLog = "";

    public LoggingConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location)
    {
        super(mainConsole, info, dimension, location);
        super.setTitle("Logging");
        m_view.setIcon(LOGGING_ICON);
        m_view.setText("Log");
        m_view.setToolTipText("Show Log Window");
    }

    /**
     * Guarded by m_setup, so repeat calls do nothing and the widgets and listeners are created
     * only once.
     */
    public void setup()
    {
    	if (!m_setup)
    	{
            super.setup();
            m_logArea.setEditable(false);
            m_logArea.setHyperlinksEnabled(true);
            m_logArea.addHyperlinkListener(new HyperlinkListener()
			{
				
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e)
				{
					String url = e.getURL().toString();
					if (url.startsWith("file://jdbc@"))
					{
						String code = VSEJDBCLinkHandler.decryptLink(url);
						CodeConsole.createNewExtension(m_mainConsole, null, m_dimension, m_location, code);					
					}
				}
			});
            RTextScrollPane logScrollPane = new RTextScrollPane(m_logArea);
            logScrollPane.setBorder(null);
            Dialogs.installDialogs(m_logArea);

            JButton reloadButton = new JButton("Reload", REFRESH_ICON);
            reloadButton.setToolTipText("Reload the log");
            reloadButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { loadLog(); }});
            
            JButton rolloverButton = new JButton("Roll Over", ROLLOVER_ICON);
            rolloverButton.setToolTipText("Roll over log file");
            // After a rollover succeeds, the area shows a notice instead of the log, and
            // m_lastFullLog keeps the old text. Changing the filter level brings that old text
            // back until the next Reload.
            rolloverButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            		try { 
            			m_client.getLoggingClient().rollover(m_info); 
            			m_logArea.setText("Log Rolled Over...");
            		} catch (JMSInvocationException e1) { m_mainConsole.onConsoleException(e1); }
            }});
            
            
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.setBorder(null);
            toolBar.setOpaque(false);
            toolBar.add(reloadButton);
            
            toolBar.add(new JLabel(" last "));
            
            m_logCountSpinner = new JSpinner();
            m_logCountSpinner.setToolTipText("Select or type the total number of lines to display");
            // Starts at 100 lines, ranges 0 to 100000, and first steps by 100.
            final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(100, 0, 100000, 100);
            m_logCountSpinner.setModel(spinnerModel);
            m_logCountSpinner.addChangeListener(new ChangeListener() {
            	public void stateChanged(ChangeEvent e) 
            	{
                    // Scales the step to the current order of magnitude. For example, typing 50
                    // sets the step to 10, so the next click gives 60. At 10000 or more, no branch
                    // matches and the step stays at its last value.
                    int value = ((Integer)m_logCountSpinner.getValue()).intValue();
                    if (value < 10) spinnerModel.setStepSize(new Integer(1));
                    else if (value < 100) spinnerModel.setStepSize(new Integer(10));
                    else if (value < 1000) spinnerModel.setStepSize(new Integer(100));
                    else if (value < 10000) spinnerModel.setStepSize(new Integer(1000));
                }
            });
            
            // force it to be really narrow
            Dimension d = m_logCountSpinner.getPreferredSize();
            m_logCountSpinner.setMaximumSize(d);
            toolBar.add(m_logCountSpinner);
            toolBar.add(new JLabel(" lines of Log"));
            toolBar.addSeparator();
            toolBar.add(rolloverButton);

            toolBar.add(Box.createGlue());
            
            JLabel lblLogLevel = new JLabel("Filter out below log level: ");
            toolBar.add(lblLogLevel);

            m_comboBox = new JComboBox<>();
            m_comboBox.setModel(new DefaultComboBoxModel<>(LOG_LEVELS));
            Dimension d2 = m_comboBox.getPreferredSize();
            m_comboBox.setMaximumSize(d2);
            m_comboBox.setToolTipText("Choose the log level");
            // Index 4 is DEV, which filter treats as "show everything", so the log starts
            // unfiltered.
            m_comboBox.setSelectedIndex(4);
            m_comboBox.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
            {
            	// Filters only the cached text, so picking a level before the first Reload yields
            	// an empty area.
            	m_logArea.setText(filter(m_lastFullLog));	
            }});
            toolBar.add(m_comboBox);
            
            JButton advanced = new JButton("Advanced", LEVELS_ICON);
            advanced.setToolTipText("Configure Log Levels");
            advanced.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            	// The left side is the divider's location plus its width. If that falls short of
            	// the pane's right edge, the levels pane is at least partly visible, and 4096
            	// pushes the divider past the edge to hide it. Otherwise the divider opens to
            	// leave 300 pixels for the pane.
            	if (m_splitPane.getDividerLocation() + m_splitPane.getDividerSize() < m_splitPane.getWidth()-1) m_splitPane.setDividerLocation(4096);
            	else m_splitPane.setDividerLocation(m_splitPane.getWidth()-300);
            }});
            toolBar.add(advanced);
            
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(toolBar, BorderLayout.PAGE_START);
            mainPanel.add(logScrollPane, BorderLayout.CENTER);
           
            LoggingLevelsPane loggingLevels = new LoggingLevelsPane(m_mainConsole, m_info);
            JScrollPane llp = new JScrollPane(loggingLevels);
            llp.setBorder(null);
            // A zero minimum size lets the divider close the levels pane completely.
            llp.setMinimumSize(new Dimension(0,0));
            m_splitPane.setLeftComponent(mainPanel);
            m_splitPane.setRightComponent(llp);
            m_splitPane.setDividerLocation(4096);
            // A resize weight of 1.0 gives all extra width to the log side, so the levels pane
            // stays collapsed when the window grows.
            m_splitPane.setResizeWeight(1.0);

            setContentPane(m_splitPane);

            if (AgentConsole.isApplet()) 
            {
            	setBackground(Color.white);
            	m_splitPane.setBackground(Color.white);
            	m_splitPane.setUI(new CustomSplitPaneUI(Color.white));
                mainPanel.setBackground(Color.white);
            }
            
            m_setup = true;
    	}
    }
    
    private void loadLog()
    {
    	// Read on the Swing thread before the worker starts, so the worker never touches the
    	// spinner.
    	final int lineCount = ((Integer)m_logCountSpinner.getValue());
    	m_logArea.setText("Loading log for " + m_info.getName() + ". Please wait...");
        m_waitScreen.start();
        new Thread()
        {
        	public void run()
        	{
            	// On failure the exception text replaces the log, and m_lastFullLog keeps its
            	// previous value.
            	final StringBuffer ret = new StringBuffer();
            	try
        		{
            		m_lastFullLog = AgentClient.getInstance().getLoggingClient().getAgentLog(m_info, lineCount);
            		String lines = LoggingConsole.this.filter(m_lastFullLog);
            		ret.append(lines);
        		} catch (JMSInvocationException e1) { ret.append(e1.toString()); } 
            	
            	// The text area and wait screen are updated back on the Swing thread once the
            	// fetch ends, whether it succeeded or failed.
            	SwingUtilities.invokeLater(new Runnable() { public void run() 
    			{
            		m_logArea.setText(ret.toString());
            		m_waitScreen.stop();
    			}});
        	}
        }.start();
    }    
    /**
     * Drops each line that carries a tag more verbose than the chosen level. At index 2 (INFO), a
     * line with "[DEBUG]" or "[DEV]" is dropped and "[INFO]" is kept. At index 0, lines with
     * "[WARN]" are also dropped. Lines without tags always pass. The lines are split on LF or CRLF
     * and rejoined with CRLF, and trailing empty lines are lost in the split.
     */
    private String filter(String lines)
    {
    	int level = m_comboBox.getSelectedIndex();
    	if (level > 3) return lines; // DEV
    	StringBuilder ret = new StringBuilder();
    	String[] tokens = lines.split("(\r)?\n");
    	for (String token : tokens)
    	{
    		if ((level == 3 && token.contains("[DEV]"))) continue;
    		if ((level == 2 && (token.contains("[DEV]") || token.contains("[DEBUG]")))) continue;
    		if ((level == 1 && (token.contains("[DEV]") || token.contains("[DEBUG]") || token.contains("[INFO]")))) continue;
    		if ((level == 0 && (token.contains("[DEV]") || token.contains("[DEBUG]") || token.contains("[INFO]") || token.contains("[WARN]")))) continue;
    		ret.append(token).append("\r\n");
    	}   	
    	return ret.toString();
    }

}
