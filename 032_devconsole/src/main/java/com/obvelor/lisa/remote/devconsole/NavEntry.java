/*
 * Builds one row of the navigation panel as a Swing panel: either a placeholder row (an icon and a
 * link label that shows the "default" console) or an agent row with a small CPU/heap graph,
 * Pathfinder, CPU profiling and VSE mode buttons, and a name label. Every constructed row
 * registers itself in a static weak-keyed map. The static methods scan that map to find an entry,
 * select it, or report the current selection. Selection is a per-entry flag plus a background
 * highlight, and every selection path clears the flag on all entries before setting it on one.
 * Per-agent management consoles are created on first use and registered with the main console
 * under the key guid::pid. Remote callbacks replace m_info and refresh the icons, tooltips and
 * graph from it.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.graph.DataLine;
import com.obvelor.lisa.remote.devconsole.graph.DataModel;
import com.obvelor.lisa.remote.devconsole.graph.RollingTimeGraph;
import com.obvelor.lisa.remote.devconsole.ui.JLinkLabel;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.stats.StatsFrame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Representation of an item in the navigation panel. Used for both the
 * placeholder items (default agent and manager), as well as individual agents
 */
public class NavEntry extends JPanel
{
    private static final Icon   PF_ON_ICON       = AgentConsole
                                                     .getIcon("AgentCaptureOn_16.png");
    private static final Icon   PF_OFF_ICON      = AgentConsole
                                                     .getIcon("AgentCaptureOff_16.png");
    private static final Icon   PROFILING_ON_ICON   = AgentConsole
                                                     .getIcon("ClockGo_16.png");
    private static final Icon   PROFILING_OFF_ICON  = AgentConsole
                                                     .getIcon("ClockStop_16.png");
    private static final Icon   VS_PASSTHRU_ICON  = AgentConsole
                                                     .getIcon("VSEpassthru_16.png");
    private static final Icon   VS_RECORDING_ICON = AgentConsole
                                                     .getIcon("VSErec_16.png");
    private static final Icon   VS_PLAYBACK_ICON  = AgentConsole
                                                     .getIcon("VSEplay_16.png");
    private static final Icon   VS_VALIDATE_ICON  = AgentConsole
                                                     .getIcon("VSEvalidate_16.png");

    /**
     * Binary multipliers: KILO is 1024, MEGA is 1,048,576 and GIGA is 1,073,741,824. getMaxMemory
     * uses them to scale Xmx suffixes, and its 256 * MEGA fallback is 268,435,456 bytes.
     */
    private static final long KILO = 1024, MEGA = KILO * KILO, GIGA = MEGA * KILO;
    
    /**
     * Label foreground used whenever the agent is not running, both at construction and in
     * setStatus and onAgentOffline.
     */
    private static final Color s_offline = new Color (140, 180, 255);

    /**
     * Shared console returned for placeholder entries and when nothing is selected; it is built
     * once at class load with a null agent info.
     */
    private static               ManagementConsole s_defaultMC = new ManagementConsole(AgentConsole.getInstance(), null);
    /**
     * Registry of every constructed NavEntry; values are unused (always null). Weak keys let an
     * entry be collected once nothing else references it. The synchronized wrapper guards single
     * calls, but iteration needs the map's own lock, which getSelectedAgent and getNavEntry take.
     */
    private static final Map<NavEntry, Boolean> s_entries    = Collections.synchronizedMap(new WeakHashMap<NavEntry, Boolean>());

    
    /**
     * Get the current selected agent in the navigation panel
     * @return  the interface to the remote agent or null if a default entry is selected (default agent or manager)
     */
    public static IAgentInfo getSelectedAgent()
    {
        // Holding the map lock keeps the keySet iteration consistent while other threads add
        // entries.
        synchronized (s_entries)
        {
            // Returns the first entry with its flag set; a selected placeholder has null info, so
            // the result is null in that case too.
            for (NavEntry nav : s_entries.keySet())
                if (nav.m_selected)
                    return nav.getInfo();
        }
        return null;
    }

    /**
     * Change the selected agent in the navigation panel
     * @param info  the interface to the agent we want selected
     * @return  true if the selection process succeeded, false otherwise
     */
    public static boolean setSelectedAgent(IAgentInfo info)
    {
        // A null info passes this test, but getNavEntry(null) returns null, so the method still
        // returns false; an agent that is not running is rejected outright.
        if (info == null || info.isRunning())
        {
            NavEntry sel = getNavEntry(info);
            if (sel != null)
            {
                // Applets use white with a pale blue highlight; otherwise the default is read from
                // a fresh JLabel's background and the highlight is light grey.
                Color defaultColor = AgentConsole.isApplet() ? Color.white : new JLabel().getBackground();
                Color highlightColor = AgentConsole.isApplet() ? new Color(200, 220, 255) : Color.lightGray;
                // Clear every entry first so that only sel ends up highlighted and flagged.
                for (NavEntry nav : s_entries.keySet())
                {
                    nav.setBackground(defaultColor);
                    nav.m_selected = false;
                }
                sel.setBackground(highlightColor);
                sel.m_selected = true;
                // The console is created lazily and registered under "guid::pid"; for example, pid
                // 4242 gives a key ending in "::4242". The same key is then used to show it.
                if (sel.m_console == null)
                {
                    sel.m_console = new ManagementConsole(sel.m_mainConsole, sel.m_info);
                    sel.m_mainConsole.addManagementConsole(sel.m_info.getGuid() + "::" + sel.m_info.getPid(), sel.m_console);
                }
                sel.m_mainConsole.showManagementConsole(sel.m_info.getGuid() + "::" + sel.m_info.getPid());
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieve the navigation panel entry that represents the given agent
     * @param info  the interface to the agent we are looking for
     * @return  the nav panel entry that represents the agent, or null if none exists
     */
    public static NavEntry getNavEntry(IAgentInfo info)
    {
        // Entries with null info (placeholders) are skipped. A match needs an equal guid and
        // either an equal pid or a requested pid of 0, which acts as a wildcard and returns the
        // first entry with that guid.
        synchronized (s_entries)
        {
            if (info != null)
            {
                for (NavEntry nav : s_entries.keySet())
                {
                    IAgentInfo cinfo = nav.getInfo();
                    if (cinfo != null)
                        if (cinfo.getGuid() == info.getGuid() && (cinfo.getPid() == info.getPid() || info.getPid() == 0))
                            return nav;
                }
            }
        }
        return null;
    }

    /**
     * Get the default agent console
     */
    public static ManagementConsole getDefaultConsole()
    {
        return s_defaultMC;
    }

    /**
     * Get the currently displayed agent console
     */
    public static ManagementConsole getSelectedConsole()
    {
        // Unlike getSelectedAgent, this scan does not lock the map. A selected agent yields its
        // own console, which is null until one has been created or after onAgentOnline resets it.
        for (NavEntry nav : s_entries.keySet())
            if (nav.m_selected)
                return nav.getInfo() == null ? getDefaultConsole() : nav.getConsole();
        return getDefaultConsole();
    }

    /**
     * Used to generate the default agent and manager nav panel entries
     * @param mainConsole   reference to the main console window
     */
    public NavEntry(final AgentConsole mainConsole, JLinkLabel label, Icon icon)
    {
        m_mainConsole = mainConsole;
        m_name = label.getText();

        setLayout(new FlowLayout(FlowLayout.LEFT));
        // applets get a white background
        setOpaque(true);
        if (AgentConsole.isApplet())
            setBackground(Color.white);

        JLinkLabel iconLbl = new JLinkLabel(null, null);
        iconLbl.setIcon(icon);
        iconLbl.setOpaque(false);
        label.setOpaque(false);
        add(iconLbl);
        add(label);
        // setupListeners attaches its mouse listener only to children already added, so it must
        // run after both labels are added.
        setupListeners(label);
        label.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A placeholder's label always shows the "default" console.
                mainConsole.showManagementConsole("default");
            }
        });
        // Registration makes the entry visible to the static selection and lookup methods.
        s_entries.put(this, null);
    }

    /**
     * Used to generate a nav entry for individual agents
     */
    public NavEntry(final AgentConsole mainConsole, IAgentInfo info)
    {
        m_mainConsole = mainConsole;
        m_info = info;
        m_name = info.toString();
        
        setLayout(new FlowLayout(FlowLayout.LEFT));
        // applets get a white background
        setOpaque(true);
        if (AgentConsole.isApplet())
            setBackground(Color.white);

        // Sets the label colour and the health tooltip on both the panel and the label before the
        // controls are configured.
        setStatus(info);
        
        m_graph.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Handlers read the m_info field at click time, not the constructor argument, so they
        // follow later replacements made by the online, offline and status callbacks.
        m_graph.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                JPopupMenu menu = NavActions.buildGraphMenu(mainConsole, m_info);
                menu.show(m_graph, 0, 0);
            }
        });

        m_pf.setOpaque(false);
        // Icon and tooltip reflect the dispatching flag at construction; onAgentStatusChanged
        // refreshes them later.
        m_pf.setIcon(info.isDispatching() ? PF_ON_ICON : PF_OFF_ICON);
        m_pf.setToolTipText(info.getName() + " Pathfinder currently " + (info.isDispatching() ? "ON" : "OFF"));
        m_pf.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = NavActions.buildPFMenu(mainConsole, m_info);
                menu.show(m_pf, 0, 0);
            }
        });

        m_prof.setOpaque(false);
        m_prof.setIcon(info.isCPULocalProfiling() ? PROFILING_ON_ICON : PROFILING_OFF_ICON);
        m_prof.setToolTipText(info.getName() + " CPU Profiling currently " + (info.isCPULocalProfiling() ? "ON" : "OFF"));
        // The toggle asks the profiling client to stop if the agent reports profiling on, and to
        // start otherwise. This handler does not change the icon; onAgentStatusChanged sets it
        // from the new info. JMS failures are handed to the main console.
        m_prof.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
	    		try
	    		{
	    			if (m_info.isCPULocalProfiling())
	    				m_client.getProfilingClient().stopCPULocalProfiling(m_info);
	    			else
	    				m_client.getProfilingClient().startCPULocalProfiling(m_info);
	    		}
	    		catch (JMSInvocationException ex)
	    		{
	                mainConsole.onConsoleException(ex);
				}
            }
        });
        
        m_vse.setOpaque(false);
        // Passthrough is the default; the checks below override it in order, so validating beats
        // playback, which beats recording, if several flags are set.
        m_vse.setIcon(VS_PASSTHRU_ICON);
        m_vse.setToolTipText(info.getName() + " currently in VSE Passthrough mode");
        m_vse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = NavActions.buildVSEMenu(mainConsole, m_info);
                menu.show(m_vse, 0, 0);
            }
        });
        
        if (info.isVSERecording())
        {
        	m_vse.setIcon(VS_RECORDING_ICON);
        	m_vse.setToolTipText(info.getName() + " currently in VSE Recording mode");
        }
        if (info.isVSEPlayingBack())
        {
        	m_vse.setIcon(VS_PLAYBACK_ICON);
        	m_vse.setToolTipText(info.getName() + " currently in VSE Playback mode");
        }
        if (info.isVSEValidating())
        {
        	m_vse.setIcon(VS_VALIDATE_ICON);
        	m_vse.setToolTipText(info.getName() + " currently in VSE Validation mode");
        }
        
        m_lbl.setText(info.getName());
        m_lbl.setOpaque(false);
        // bold when the info equals a fresh AgentInfo2
        Font defaultFont = m_lbl.getFont();
        if (info.equals(new AgentInfo2()))
            m_lbl.setFont(new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize()));
        
        // This listener only creates and shows the console; the highlight and selection flag come
        // from the second action listener added in setupListeners.
        m_lbl.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (m_console == null)
                {
                    m_console = new ManagementConsole(m_mainConsole, m_info);
                    m_mainConsole.addManagementConsole(m_info.getGuid() + "::" + m_info.getPid(), m_console);
                }
                m_mainConsole.showManagementConsole(m_info.getGuid() + "::" + m_info.getPid());
            }
        });

        // An offline agent gets the offline colour, disabled controls and no pid suffix. A running
        // one gets red or blue and its pid appended, for example "web (4242)".
        if (!info.isRunning())
        {
            m_lbl.setForeground(s_offline);
            m_graph.setEnabled(false);
            m_pf.setEnabled(false);
            m_prof.setEnabled(false);
            m_vse.setEnabled(false);
        }
        else
        {
            m_lbl.setForeground(info.isInAlarm() ? Color.red : Color.blue);
            m_lbl.setText(m_lbl.getText() + " (" + info.getPid() + ")");
        }

        // The graph is always shown; the three mode buttons are added only when the info reports
        // an agent.
        add(m_graph);
        if (info.isAgent())
        {
            add(m_pf);
            add(m_prof);
            add(m_vse);
        }
        add(m_lbl);
        // Called after all children are added so that each of them receives the shared mouse
        // listener.
        setupListeners(m_lbl);
        s_entries.put(this, null);
    }

    /**
     * Get the backing agent interface
     */
    public IAgentInfo getInfo() {return m_info;}

    /**
     * Retrieve the management console associated with this item, if one exists
     */
    public ManagementConsole getConsole() {return m_console;}

    /**
     * Callback from a remote agent when the agent is removed
     */
    public void onAgentOffline(IAgentInfo info)
    {
        // setStatus dereferences info, so a null argument fails there, before the later null check
        // is reached.
        m_info = info;
        setStatus(info);
        m_lbl.setForeground(s_offline);
        // Clears the rolling graph so stale samples are not shown while the agent is down.
        m_graph.clear();
        m_graph.setEnabled(false);
        m_pf.setEnabled(false);
        m_prof.setEnabled(false);
        m_vse.setEnabled(false);
        // Resets the label to the bare name, dropping the pid suffix that onAgentOnline appends
        // again.
        if (m_info != null)
            m_lbl.setText(m_info.getName());
        revalidate();
    }

    /**
     * Callback from a remote agent when the agent is added back
     */
    public void onAgentOnline(IAgentInfo info)
    {
        // Expects the label to hold the bare name left by onAgentOffline, since the pid is
        // appended to the current text.
        m_info = info;
        setStatus(info);
        m_graph.setEnabled(true);
        m_pf.setEnabled(true);
        m_prof.setEnabled(true);
        m_vse.setEnabled(true);
        if (m_info != null)
            m_lbl.setText(m_lbl.getText() + " (" + m_info.getPid() + ")");
        // Dropping the console makes the next selection build a new one under the new guid::pid
        // key.
        m_console = null;
        revalidate();
    }
    
    /**
     * Callback from a remote agent when the agent's status changes
     */
    public void onAgentStatusChanged(IAgentInfo info)
    {
        m_info = info;
        setStatus(info);
        
        // Refreshes every mode icon and tooltip from the new info, using the same precedence as
        // the constructor.
        m_pf.setIcon(m_info.isDispatching() ? PF_ON_ICON : PF_OFF_ICON);
        m_pf.setToolTipText(m_info.getName() + " Pathfinder currently " + (m_info.isDispatching() ? "On" : "Off"));
        
        m_prof.setIcon(m_info.isCPULocalProfiling() ? PROFILING_ON_ICON : PROFILING_OFF_ICON);
        m_prof.setToolTipText(m_info.getName() + " CPU Profiling currently " + (m_info.isCPULocalProfiling() ? "On" : "Off"));
        
        // Reset to passthrough first so that a mode which has ended does not leave its icon
        // behind.
        m_vse.setIcon(VS_PASSTHRU_ICON);
    	m_vse.setToolTipText(m_info.getName() + " currently in VSE Passthrough mode");
        if (m_info.isVSERecording())
        {
        	m_vse.setIcon(VS_RECORDING_ICON);
        	m_vse.setToolTipText(m_info.getName() + " currently in VSE Recording mode");
        }
        if (m_info.isVSEPlayingBack())
        {
        	m_vse.setIcon(VS_PLAYBACK_ICON);
        	m_vse.setToolTipText(m_info.getName() + " currently in VSE Playback mode");
        }
        if (m_info.isVSEValidating())
        {
        	m_vse.setIcon(VS_VALIDATE_ICON);
        	m_vse.setToolTipText(m_info.getName() + " currently in VSE Validation mode");
        }
        
        revalidate();
    }

    /**
     * Callback from an agent when a stat frame has been received
     */
    public void onStatFrameReceived(StatsFrame frame)
    {
        // Heap is stored as an integer percentage of the max heap; for example, 134,217,728 used
        // of 268,435,456 gives 100 * 134,217,728 / 268,435,456 = 50.
        long cpu = frame.getCpuUsage();
        long mem = 100 * frame.getHeapUsage() / getMaxMemory(frame);
        // Each sample is a two-series point [cpu, mem]. The tooltip below draws colour swatches
        // from DataLine.COLORS[0] and [1], so its legend matches the graph lines.
        m_graph.add(new long[]{cpu, mem});
        StringBuilder builder = new StringBuilder();
        builder.append("<html><body><table>");
        builder.append("<tr><td bgcolor=\"");
        builder.append(DataModel.toHTMLString(DataLine.COLORS[0]));
        builder.append("\">&nbsp;&nbsp;&nbsp;</td><td>");
        builder.append("CPU Usage: ").append(cpu).append("%").append("</td></tr>");
        builder.append("<tr><td bgcolor=\"");
        builder.append(DataModel.toHTMLString(DataLine.COLORS[1]));
        builder.append("\">&nbsp;&nbsp;&nbsp;</td><td>");
        builder.append("Heap Usage: ").append(mem).append("%").append("</td></tr>");
        builder.append("</table></body></html>");
        m_graph.setToolTipText(builder.toString());
    }

    /**
     * Get the max memory setting for the JVM, as specified by the Xmx flag
     * @return plain old bytes in a long
     */
    private long getMaxMemory(StatsFrame frame)
    {
        // A non-zero result is cached for the entry's lifetime; a result of 0 is never cached, so
        // the lookup repeats on the next frame.
        if (m_maxMemory != 0)
            return m_maxMemory;
        // Without remote info or an Xmx argument, the method falls back to 256 MB.
        IAgentInfo info = m_client.getRemoteAgentInfo(frame.getAgentId());
        if (info == null)
            return 256 * MEGA;
        String xmxArg = info.getVMArg("Xmx");
        if (xmxArg == null)
            return 256 * MEGA;
        // Lowercasing lets "2G" match the "g" branch. A value such as "512m" gives 512 * 1,048,576
        // = 536,870,912. "kb" ends in "b", so it skips the "k" test and reaches its own branch. A
        // non-numeric prefix makes Long.parseLong throw NumberFormatException.
        String xmx = xmxArg.toLowerCase();
        long multiplier = 1;
        long value = 0;
        if (xmx.endsWith("k"))
        {
            multiplier = KILO;
            value = Long.parseLong(xmx.substring(0, xmx.length() - 1));
        }
        else if (xmx.endsWith("kb"))
        {
            multiplier = KILO;
            value = Long.parseLong(xmx.substring(0, xmx.length() - 2));
        }
        else if (xmx.endsWith("m"))
        {
            multiplier = MEGA;
            value = Long.parseLong(xmx.substring(0, xmx.length() - 1));
        }
        else if (xmx.endsWith("mb"))
        {
            multiplier = MEGA;
            value = Long.parseLong(xmx.substring(0, xmx.length() - 2));
        }
        else if (xmx.endsWith("g"))
        {
            multiplier = GIGA;
            value = Long.parseLong(xmx.substring(0, xmx.length() - 1));
        }
        else if (xmx.endsWith("gb"))
        {
            multiplier = GIGA;
            value = Long.parseLong(xmx.substring(0, xmx.length() - 2));
        }
        else if (!xmx.isEmpty())
        {
            // no suffix: the value is already in bytes
            value = Long.parseLong(xmx);
        }
        // An empty argument leaves value at 0, so 0 is returned.
        return m_maxMemory = multiplier * value;
    }

    /**
     * Update the JVM status
     */
    private void setStatus(IAgentInfo info)
    {
        // The label is red when the agent is in alarm, blue when it is running, and the offline
        // colour otherwise.
        m_lbl.setForeground(info.isRunning() ? (info.isInAlarm() ? Color.red : Color.blue) : s_offline);
        String tooltip = "";
        // The first matching condition wins, in the order listed; an agent in alarm that matches
        // none of the listed conditions gets an empty tooltip.
        if (!info.isRunning())
            tooltip = info.getName() + " JVM is currently offline";
        else if (info.isCPUThrashing())
            tooltip = info.getName() + " JVM using excessive CPU";
        else if (info.isDeadlocked())
            tooltip = info.getName() + " JVM has a deadlock";
        else if (info.isExceptionThrashing())
            tooltip = info.getName() + " JVM throwing excessive Exceptions";
        else if (info.isFlooding())
            tooltip = info.getName() + " Agent sending excessive messages";
        else if (info.isGCThrashing())
            tooltip = info.getName() + " JVM has excessive GC usage";
        else if (info.isOOMHeap())
            tooltip = info.getName() + " JVM running low on memory";
        else if (info.isOOMPermGen())
            tooltip = info.getName() + " JVM running low on permgen memory";
        else if (!info.isInAlarm())
            tooltip = info.getName() + " JVM currently appears healthy";
        setToolTipText(tooltip);
        m_lbl.setToolTipText(tooltip);
    }

    /**
     * We need to setup a hierarchy of mouse and action listeners to make sure
     * we process events appropriately, and not errantly swallow / process
     * events dedicated to specific components of the navigation panel entry
     */
    private void setupListeners(JLinkLabel label)
    {
        // The default colour is captured at call time (white for applets, otherwise the panel's
        // own background). This entry's handlers use it to reset every entry in the registry.
        final Color defaultColor = getBackground();
        final Color highlightColor = AgentConsole.isApplet() ? new Color(200, 220, 255) : Color.lightGray;
        MouseListener ml = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // The listener is shared by the panel and each child, so x is relative to
                // whichever component fired the event; clicks in its first 88 pixels are ignored.
                if (e.getX() < 88)
                    return;
                for (NavEntry nav : s_entries.keySet())
                {
                    nav.setBackground(defaultColor);
                    nav.m_selected = false;
                }
                setBackground(highlightColor);
                m_selected = true;
                // Unlike the hover and action handlers, a click selects even an agent that is not
                // running. Placeholders show the default console; agents get a console created on
                // first use under guid::pid.
                if (m_info == null)
                    m_mainConsole.showManagementConsole("default");
                else
                {
                    if (m_console == null)
                    {
                        m_console = new ManagementConsole(m_mainConsole, m_info);
                        m_mainConsole.addManagementConsole(m_info.getGuid() + "::" + m_info.getPid(), m_console);
                    }
                    m_mainConsole.showManagementConsole(m_info.getGuid() + "::" + m_info.getPid());
                }
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                // Hover highlighting applies only to placeholders and running agents.
                if (m_info == null || m_info.isRunning())
                    setBackground(highlightColor);
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                // A selected entry keeps its highlight when the pointer leaves.
                if ((m_info == null || m_info.isRunning()) && !m_selected)
                    setBackground(defaultColor);
            }
        };
        addMouseListener(ml);
        // Only children present at this moment receive the listener; components added afterwards
        // do not.
        for (int i = 0; i < getComponentCount(); i++)
            getComponent(i).addMouseListener(ml);
        // The keyboard or link action highlights and flags the entry, but only for placeholders
        // and running agents.
        label.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (m_info == null || m_info.isRunning())
                {
                    for (NavEntry nav : s_entries.keySet())
                    {
                        nav.setBackground(defaultColor);
                        nav.m_selected = false;
                    }
                    setBackground(highlightColor);
                    m_selected = true;
                }
            }
        });
    }

    @Override
    public String toString()
    {
        // The name is fixed at construction (label text or info.toString()) and is not updated by
        // the callbacks.
        return m_name;
    }
    
    private AgentClient      m_client   = AgentClient.getInstance();
    private AgentConsole     m_mainConsole;
    private IAgentInfo       m_info;
    private ManagementConsole      m_console;
    private boolean          m_selected;
    private String           m_name;
    /**
     * 0 means the max heap has not been computed yet; see getMaxMemory.
     */
    private long             m_maxMemory = 0;
    private JLinkLabel           m_lbl      = new JLinkLabel(null, null);
    private JLinkLabel           m_pf       = new JLinkLabel(null, null);
    private JLinkLabel           m_prof     = new JLinkLabel(null, null);
    private JLinkLabel           m_vse       = new JLinkLabel(null, null);

    /**
     * The graph is fixed at a 20 by 20 preferred size so it fits inline in the row.
     */
    private RollingTimeGraph m_graph    = new RollingTimeGraph(null, 10, 6, 2, true) {
        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(20, 20);
        }};
}
