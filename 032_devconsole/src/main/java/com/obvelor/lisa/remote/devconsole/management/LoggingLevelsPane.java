/*
 * Builds a grid of radio buttons for setting each logger's level on one agent, with a reload
 * action on its tab. reload clears the grid, fetches the logger-to-level map on a worker thread
 * and rebuilds the rows on the Swing thread. Each row has the logger's short name and five
 * buttons, columns 1 to 5, in a button group. Clicking a button sends that column number as the
 * new level right away. The constructor calls reload, so the data loads as soon as the pane is
 * created.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.LoggingClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.JActionableTabbedPane;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class LoggingLevelsPane extends JPanel
{
	private static final Icon RELOAD_ICON = AgentConsole.getIcon("reload.png");
	private static final Icon RELOAD_HOVER_ICON = AgentConsole.getIcon("reload_hover.png");
	private static final Icon RELOAD_CLICK_ICON = AgentConsole.getIcon("reload_click.png");

    private LoggingClient m_client = AgentClient.getInstance().getLoggingClient();
    private AgentConsole m_mainConsole;
    private IAgentInfo m_info;
    private JPanel m_basic = new JPanel(new GridBagLayout());
	
    public LoggingLevelsPane(AgentConsole mainConsole, IAgentInfo info)
	{
    	m_mainConsole = mainConsole;
    	m_info = info;
		m_basic.setBackground(Color.white);
        JScrollPane bsp = new JScrollPane(m_basic);
        bsp.setBorder(null);
        bsp.getViewport().setBackground(Color.white);
        
        JActionableTabbedPane tabs = new JActionableTabbedPane(RELOAD_ICON,
				RELOAD_HOVER_ICON, RELOAD_CLICK_ICON);
    	tabs.addReloadableTab("Log Levels", bsp, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reload();
			}
		});
        
        setLayout(new BorderLayout());
        add(tabs);
        
    	reload();
	}
	
    public void reload()
    {
    	// Clears the grid on the calling thread; the new rows are added later on the Swing thread.
    	m_basic.removeAll();
    	final Map<String, Integer> levels = new TreeMap<>(new Comparator<String>()
    	{
    		public int compare(String s1, String s2)
    		{
    			// Puts "root" first, then sorts by the part after the last dot and breaks ties
    			// with the full name. For example, "z.Bar" sorts before "a.Foo", and "a.b.Foo"
    			// sorts before "c.Foo".
    			if ("root".equals(s1)) return -1;
    			if ("root".equals(s2)) return 1;
    			String full1 = s1;
    			String full2 = s2;
    			// strip out to put the short names together
    			int idx1 = s1.lastIndexOf('.');
    			int idx2 = s2.lastIndexOf('.');
    			if (idx1 > -1) s1 = s1.substring(idx1+1);
    			if (idx2 > -1) s2 = s2.substring(idx2+1);
    			int result = s1.compareTo(s2);
    			// same short name in different packages must stay distinct keys
    			return result != 0 ? result : full1.compareTo(full2);
    		}
    	});
    	
    	new Thread()
		{
    		public void run()
    		{
		    	// If the fetch fails, the map stays empty and only the header row is drawn.
		    	try { levels.putAll(m_client.getLogLevels(m_info)); }
		    	catch (JMSInvocationException e) { m_mainConsole.onConsoleException(e); }
		    	
		    	SwingUtilities.invokeLater(new Runnable()
		        {
		        	public void run()
		        	{
		        		Font bold = new Font(getFont().getName(), Font.BOLD, getFont().getSize());
		                Color sel = new Color(234,237,243);
		                GridBagConstraints c = new GridBagConstraints();
		                c.fill = GridBagConstraints.BOTH;
		                c.anchor = GridBagConstraints.NORTH;
		                c.weightx = 1;
		                int xidx = 0;
		                int yidx = 0;

		                // These header labels match the five radio columns in order after the name
		                // column.
		                for (Object o : Arrays.asList(" ", "E", "W", "I", "D", "D"))
		                {
		                    c.gridx = xidx++;
		                    c.gridy = yidx;
		                    JLabel l = new JLabel((String)o);
		                    l.setFont(bold);
		                    m_basic.add(l, c);                
		                }
		                xidx=0; yidx++;
		                                
		                for (Map.Entry<String,Integer> e : levels.entrySet())
		                {
		                    final String name = e.getKey();
		                    final int level = e.getValue();

		                	int idx = name.lastIndexOf('.');
		                	// Only the short name is shown; the full name is still what
		                	// setLogLevel receives.
		                	String shortName = idx > -1 ? name.substring(idx+1) : name;
		                    ButtonGroup bg = new ButtonGroup();
		                    for (int j=0;j<6;j++)
		                    {
		                        c.gridx = xidx++;
		                        c.gridy = yidx;
		                        if (j == 0) 
		                        {
		                            JLabel l = new JLabel(shortName);
		                            l.setFont(bold);
		                            // Alternates row shading. The first logger row, yidx 1, is
		                            // white and the next one is tinted.
		                            l.setBackground(yidx %  2 == 1 ? Color.WHITE : sel);
		                            l.setOpaque(true);
		                            m_basic.add(l, c);
		                        }
		                        else
		                        {
		                            final int fj = j;
		                            JRadioButton rb = new JRadioButton();
		                            
		                            rb.setBackground(yidx %  2 == 1 ? Color.WHITE : sel);
		                            rb.setOpaque(true);
		                            bg.add(rb);
		                            
		                            m_basic.add(rb, c);
		                            // A button is selected when the fetched level equals its
		                            // column number, so a level outside 1 to 5 leaves the row with
		                            // nothing selected.
		                            rb.setSelected(level == j);
		                            rb.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
		                                // "root" is sent as a null logger name, and every other
		                                // logger as its full name.
		                                try { m_client.setLogLevel(m_info, "root".equals(name) ? null : name, fj); } 
			                        	catch (JMSInvocationException e1) { m_mainConsole.onConsoleException(e1); }
		                            }});
		                        }
		                    }
		                    xidx = 0;
		                    yidx++;
		                }
		                // Revalidate is needed because the components changed, not just their
		                // painting.
		                m_basic.repaint();
		                m_basic.revalidate();
		        	}
		        });
    		}
		}.start();
    }
}
