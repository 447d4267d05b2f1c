/*
 * Shows the threads of the agent selected in the main console as a tree grouped by thread group,
 * with a details table and current and creation stack traces for the selected thread. The
 * constructor only prepares the toolbar button returned by getButton; setup() builds the rest of
 * the window once, and clear, update and onProfilingStatusChanged do nothing until it has run.
 * update pulls a ThreadInfo snapshot from the discovery client into m_threadInfos, counts
 * blocked-on-monitor cycles into m_deadlocks and rebuilds the tree. The selection listener,
 * findBlocker, findPath and the cell renderer all read that shared snapshot and deadlock set. The
 * toolbar also opens a thread dump in its own frame and starts or stops global CPU profiling on
 * the selected agent.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.swing.HyperTable;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ThreadsConsole extends JInternalFrame implements IConsole
{
    /**
     * Icons are loaded once per class through AgentConsole.getIcon; the waiting, blocked and
     * non-running icons load the same image file, so the tree only tells apart the running,
     * deadlocked and default state groups by image.
     */
    private static final Icon m_ThreadsIcon = AgentConsole.getIcon("Threads_24.png");
    private static final Icon m_RunningThreadIcon = AgentConsole.getIcon("green.png");
    private static final Icon m_NonRunningThreadIcon = AgentConsole.getIcon("blue.png");
    private static final Icon m_WaitingThreadIcon = AgentConsole.getIcon("blue.png");
    private static final Icon m_BlockedThreadIcon = AgentConsole.getIcon("blue.png");
    private static final Icon m_DeadlockedThreadIcon = AgentConsole.getIcon("purple.png");
    private static final Icon m_RefreshIcon = AgentConsole.getIcon("refresh_24.png");
    private static final Icon m_ExportIcon = AgentConsole.getIcon("Threads_24.png");
    private static final Icon m_NoIcon = AgentConsole.getIcon("noicon.png");
    private static final Icon m_Profiliing_On = AgentConsole.getIcon("ClockStop_24.png");
    private static final Icon m_Profiliing_Off = AgentConsole.getIcon("ClockGo_24.png");

    /**
     * Set by the first setup() call; guards against building the window twice and makes the public
     * refresh methods no-ops until the window exists.
     */
    private boolean m_setup;
    private AgentConsole m_mainConsole;
    private Dimension m_dimension;
    private Point m_location;
    private AgentClient m_client;

    private JTree m_threadsTree = new JTree();
    private JLabel m_threadLabel = new JLabel(" ");
    private JTextPane m_threadStack = new JTextPane();
    private JTextPane m_threadCreationStack = new JTextPane();
    /**
     * Each named row is cleared and refilled when a thread is selected; the "State" row can get
     * extra cells appended after its value.
     */
    private HyperTable m_threadDetails = new HyperTable(new String[] { "Name", "Group", "Parent", "Priority",
            "Daemon", "State", "Elapsed", "Owned Monitors", "Contended Monitor", "Blocked", "Waited" });

    /**
     * Exists from construction, unlike the rest of the window, so the main console can place it
     * before setup() has run.
     */
    private JButton m_viewThreads = new JButton(m_ThreadsIcon);

    /**
     * Last snapshot fetched by update; kept as an empty array rather than null so findBlocker,
     * countDeadlocks and selectThread can loop over it before any fetch or after a failed one.
     */
    private ThreadInfo[] m_threadInfos = new ThreadInfo[0];
    /**
     * ThreadInfo objects that lie on a detected cycle; filled by countDeadlocks, emptied by clear,
     * and read by the renderer to pick the deadlocked icon, so membership relies on ThreadInfo
     * equals and hashCode.
     */
    private Set m_deadlocks = new HashSet();

    private JButton m_refresh = new JButton("Refresh", m_RefreshIcon);
    private JButton m_export = new JButton("Export", m_ExportIcon);
    private JButton m_profile = new JButton("Start Global Profiling", m_Profiliing_Off);

    /**
     * Only stores the frame geometry and client for setup() to use later; the window content is
     * not built here.
     */
    public ThreadsConsole(AgentConsole mainConsole, Dimension dimension,
            Point location)
    {
        // Title "Threads", resizable, closable and maximizable, but not iconifiable.
        super("Threads", true, true, true, false);

        m_mainConsole = mainConsole;
        m_dimension = dimension;
        m_location = location;
        m_client = AgentClient.getInstance();

        // Closing hides the frame instead of disposing it, so the built window and its snapshot
        // survive and the view button can show it again.
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

        m_viewThreads.setToolTipText("Show Threads Window");
        // In standalone mode the button also gets a text caption below its icon.
        if (mainConsole.isStandalone())
        {
            m_viewThreads.setText("Threads");
            m_viewThreads.setVerticalTextPosition(SwingConstants.BOTTOM);
            m_viewThreads.setHorizontalTextPosition(SwingConstants.CENTER);
        }

        m_viewThreads.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // If selection is vetoed the exception is swallowed, leaving the frame shown and
                // in front but not selected.
                try
                {
                    setVisible(true);
                    toFront();
                    setSelected(true);
                }
                catch (PropertyVetoException e1)
                {
                }
            }
        });
    }

    /**
     * Builds the whole window on first call and returns at once afterwards; selectThread calls it
     * so a thread can be selected even if the window was never set up.
     */
    void setup() {
        if (m_setup)
            return;
        m_setup = true;

        // Starts with an empty hidden root so the group nodes added later by update look like
        // top-level entries.
        m_threadsTree.setModel(new DefaultTreeModel(
                new DefaultMutableTreeNode()));
        m_threadsTree.setRootVisible(false);
        m_threadsTree.setShowsRootHandles(true);
        m_threadsTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_threadsTree.setCellRenderer(new ThreadTreeCellRenderer());
        m_threadsTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e)
            {
                // The selection is null when it is cleared, for example after clear() reloads the
                // tree, and the panes are then left as they are.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_threadsTree.getLastSelectedPathComponent();
                if (node == null)
                    return;
                Object o = node.getUserObject();

                // Everything is emptied first so that selecting a group node, whose user object is
                // just the group name, leaves blank panes instead of the previous thread's data.
                m_threadDetails.clear();
                m_threadStack.setText(null);
                m_threadCreationStack.setText(null);

                if (o instanceof ThreadInfo)
                {
                    ThreadInfo info = (ThreadInfo) o;
                    // Each row is reset before its value is added so a value replaces the old one
                    // rather than being appended to it.
                    m_threadDetails.clear("Name");
                    m_threadDetails.add("Name", info.getName());

                    m_threadDetails.clear("Group");
                    m_threadDetails.add("Group", info.getGroup());

                    m_threadDetails.clear("Parent");
                    m_threadDetails.add("Parent", info.getParentName());

                    m_threadDetails.clear("Priority");
                    m_threadDetails.add("Priority", String.valueOf(info.getPriority()));

                    m_threadDetails.clear("Daemon");
                    m_threadDetails.add("Daemon", String.valueOf(info.isDaemon()));

                    m_threadDetails.clear("State");
                    m_threadDetails.add("State", info.getStateString());

                    // state 3 = blocked; findBlocker returns null for any other state and when
                    // no listed thread owns the contended monitor, and the "by" link is then left
                    // out.
                    final ThreadInfo blocker = findBlocker(info);
                    if (blocker != null)
                    {
                        // Appends "by" and the blocker's name as a clickable cell whose listener
                        // selects and scrolls to the blocker's node in the tree.
                        m_threadDetails.add("State", "by");
                        m_threadDetails
                                .add(
                                        "State",
                                        blocker.getName(),
                                        blocker.getName(),
                                        new ActionListener()
                                        {
                                            public void actionPerformed(
                                                    ActionEvent e)
                                            {
                                                // findPath returns a root-only path when the blocker
                                                // is not in the tree, which selects the hidden root.
                                                TreePath treePath = findPath(blocker);
                                                m_threadsTree
                                                        .setSelectionPath(treePath);
                                                m_threadsTree
                                                        .scrollPathToVisible(treePath);
                                            }
                                        });
                    }

                    m_threadDetails.clear("Elapsed");
                    // The raw elapsed value is divided by 1,000,000 with integer division and
                    // shown as ms, so 2,500,000,000 becomes "2500 ms" and 1,999,999 becomes "1
                    // ms".
                    m_threadDetails.add("Elapsed", info.getElapsed() / 1000000L
                            + " ms");

                    m_threadDetails.clear("Owned Monitors");
                    // Owned monitor names are joined with ", " into a single cell.
                    m_threadDetails.add("Owned Monitors", StringUtils.toString(
                            info.getOwnedMonitors(), ", "));

                    m_threadDetails.clear("Contended Monitor");
                    m_threadDetails.add("Contended Monitor", info
                            .getContendedMonitor());

                    m_threadDetails.clear("Blocked");
                    // Shows the count followed by the time, for example "4 (120ms)".
                    m_threadDetails.add("Blocked", info.getBlockedCount()
                            + " (" + info.getBlockedTime() + "ms)");

                    m_threadDetails.clear("Waited");
                    m_threadDetails.add("Waited", info.getWaitedCount() + " ("
                            + info.getWaitedTime() + "ms)");

                    StringBuffer sb = new StringBuffer();
                    sb.append("<html><body><font size=-1>");
                    // Newlines become <br> because the pane renders HTML and would otherwise run
                    // the frames together on one line; &, < and > are escaped so that frames such
                    // as <init> show as text.
                    sb.append(StringUtils.toEscapedXMLString(info.getStack()).replaceAll("\n", "<br>"));
                    sb.append("</font></body></html>");
                    m_threadStack.setText(sb.toString());

                    // The creation stack is built the same way as the current stack so both tabs
                    // render alike.
                    sb = new StringBuffer();
                    sb.append("<html><body><font size=-1>");
                    sb.append(StringUtils.toEscapedXMLString(info.getCreationStack()).replaceAll("\n", "<br>"));
                    sb.append("</font></body></html>");
                    m_threadCreationStack.setText(sb.toString());
                }
            }
        });

        // The HTML editor kit is what makes the markup built in the listener render as formatted
        // text; both panes are read-only.
        m_threadStack.setEditorKit(new HTMLEditorKit());
        m_threadStack.setEditable(false);

        m_threadCreationStack.setEditorKit(new HTMLEditorKit());
        m_threadCreationStack.setEditable(false);

        // Details table at the top and stack tabs below, placed to the right of the tree in a
        // split pane.
        JPanel dp = new JPanel(new BorderLayout());
        dp.add(new JScrollPane(m_threadDetails), BorderLayout.NORTH);
        JTabbedPane tp = new JTabbedPane();
        tp.addTab("Current Stack Trace", new JScrollPane(m_threadStack));
        tp.addTab("Creation Stack Trace", new JScrollPane(
                m_threadCreationStack));
        dp.add(tp, BorderLayout.CENTER);

        JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(
                m_threadsTree), dp);
        // Gives the tree pane an initial width of 300 pixels.
        jsp.setDividerLocation(300);

        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        labelPanel.add(m_threadLabel);

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(jsp, BorderLayout.CENTER);
        contentPane.add(labelPanel, BorderLayout.SOUTH);

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        // Refresh reruns update for whatever agent is selected now, which clears the window before
        // refetching.
        m_refresh.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                update(m_mainConsole.getSelectedAgent());
            }
        });

        // Export fetches a fresh dump from the agent instead of reusing m_threadInfos, and shows
        // it in a new internal frame added to this frame's desktop pane, so this frame must
        // already sit in a desktop pane.
        m_export.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                final JInternalFrame exportFrame = new JInternalFrame(
                        "Threads Snapshot", true, true, true, false);
                exportFrame.setFrameIcon(m_ThreadsIcon);
                exportFrame
                        .setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
                exportFrame.getContentPane().setLayout(new BorderLayout());

                // Stays an empty array if the remote call fails, so the snapshot frame then opens
                // with an empty table.
                String[] stacks = new String[0];
                try
                {
                    stacks = m_client.getDiscoveryClient().dumpThreads(
                            m_mainConsole.getSelectedAgent());
                }
                catch (JMSInvocationException e1)
                {
                    e1.printStackTrace();
                }

                StringBuffer sb = new StringBuffer();
                sb.append("<html><body><table border=0 width=100% cellpadding=5>");
                for (int i = 0; i < stacks.length; i++)
                {
                    // Rows alternate background by index: rows 0 and 2 white, rows 1 and 3 light
                    // grey.
                    sb.append("<tr bgcolor=").append((i % 2 == 0 ? "#ffffff" : "#eeeeee")).append("><td><font size=-1>");
                    sb.append(stacks[i].replaceAll("\n", "\r\n<br>"));
                    sb.append("</font></td></tr>\r\n");
                }
                sb.append("</table></body></html>");

                JTextPane threadsPane = new JTextPane();
                threadsPane.setEditorKit(new HTMLEditorKit());
                threadsPane.setEditable(false);
                threadsPane.setText(sb.toString());

                // The snapshot frame takes this frame's size and is disposed when closed, so each
                // export opens a separate frame.
                exportFrame.setContentPane(new JScrollPane(threadsPane));

                getDesktopPane().add(exportFrame);
                exportFrame.setSize(getSize());
                exportFrame.setVisible(true);
            }
        });

        // Toggles global CPU profiling based on the agent's current flag; stopping returns the
        // root SamplingFrame, which is shown in a new CallTreeViewer sized like this frame.
        m_profile.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // updateThreadGUIState disables this button when the selected agent is null or a
                // console, which keeps this path from running without an agent while the button
                // state matches the selection.
                IAgentInfo info = m_mainConsole.getSelectedAgent();
                try
                {
                    if (info.isCPUGlobalProfiling())
                    {
                        SamplingFrame globalRoot = m_client
                                .getProfilingClient().stopCPUGlobalProfiling(
                                        info);

                        CallTreeViewer viewer = new CallTreeViewer(
                                m_mainConsole, "Global Call Tree");
                        getDesktopPane().add(viewer);
                        viewer.setSize(getSize());
                        viewer.setVisible(true);
                        viewer.show(globalRoot, info);
                    }
                    else
                    {
                        // The button text is not changed here; it follows the agent's flag when
                        // onProfilingStatusChanged or clear calls updateThreadGUIState.
                        m_client.getProfilingClient().startCPUGlobalProfiling(
                                info);
                    }
                }
                catch (JMSInvocationException e1)
                {
                    e1.printStackTrace();
                }
            }
        });
        
        // Sets the initial button state for the agent selected when the window is first built.
        IAgentInfo info = m_mainConsole.getSelectedAgent();
        updateThreadGUIState(info);

        tb.add(m_refresh);
        tb.add(m_export);
        tb.add(m_profile);

        // The toolbar goes at the top and the tree, details and label below it, in the frame's
        // BorderLayout content pane.
        add(tb, BorderLayout.PAGE_START);
        add(contentPane, BorderLayout.CENTER);

        setFrameIcon(m_NoIcon);

        // Size and location come from the values handed to the constructor.
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);

    }
    
    /**
     * Ignored before setup and for any agent other than the selected one; the update is queued
     * with invokeLater so the buttons are changed on the event dispatch thread whichever thread
     * delivers the notification.
     */
    public void onProfilingStatusChanged(final IAgentInfo info)
    {
        if(!m_setup)
            return;
        
        if(info != null && info.equals(m_mainConsole.getSelectedAgent()))
        {
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run()
                {
                    updateThreadGUIState(info);
                }
            });
        }
    }
    
    /**
     * Refresh and export stay enabled in every case; only the profile button changes, disabled for
     * a null or console agent and otherwise labelled Stop or Start according to
     * isCPUGlobalProfiling.
     */
    private void updateThreadGUIState(final IAgentInfo info)
    {
        if(info == null || info.isConsole())
        {
            m_refresh.setEnabled(true);
            m_export.setEnabled(true);
            m_profile.setEnabled(false);
            m_profile.setText("Start Global Profiling");
            m_profile.setToolTipText("Enable CPU Profiling for all threads");
            m_profile.setIcon(m_Profiliing_Off);
        }
        else if(info.isCPUGlobalProfiling())
        {
            m_refresh.setEnabled(true);
            m_export.setEnabled(true);
            m_profile.setEnabled(true);
            m_profile.setText("Stop Global Profiling");
            m_profile.setToolTipText("Disable CPU Profiling for all threads");
            m_profile.setIcon(m_Profiliing_On);
        }
        else 
        {
            m_refresh.setEnabled(true);
            m_export.setEnabled(true);
            m_profile.setEnabled(true);
            m_profile.setText("Start Global Profiling");
            m_profile.setToolTipText("Enable CPU Profiling for all threads");
            m_profile.setIcon(m_Profiliing_Off);
        }
        
    }

    public JButton getButton()
    {
        return m_viewThreads;
    }

    /**
     * Resets the tree, snapshot, deadlock set, detail panes and label together so no pane refers
     * to threads from an older snapshot, then reapplies the button state for the current
     * selection.
     */
    public void clear()
    {
        if (!m_setup)
            return;

        // clear tree
        DefaultTreeModel treeModel = (DefaultTreeModel) m_threadsTree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel
                .getRoot();
        root.removeAllChildren();
        // reload tells the tree that the structure under the root changed so the removed nodes
        // disappear from view.
        treeModel.reload();

        m_threadInfos = new ThreadInfo[0];
        m_deadlocks.clear();

        m_threadDetails.clear();
        m_threadStack.setText(null);
        m_threadCreationStack.setText(null);
        
        m_threadLabel.setText(" ");
        
        IAgentInfo info = m_mainConsole.getSelectedAgent();
        updateThreadGUIState(info);
    }

    /**
     * Clears first, so a null agent or a failed fetch leaves an empty window; deadlocks are
     * counted before the tree is built so the renderer already sees m_deadlocks when the new nodes
     * are painted.
     */
    public void update(IAgentInfo selectedAgent)
    {
        if (!m_setup)
            return;

        clear();

        if (selectedAgent != null)
        {
            try
            {
                // On failure m_threadInfos keeps the empty array set by clear(), so the label then
                // reports 0 deadlocks and the tree is empty.
                m_threadInfos = AgentClient.getInstance()
                        .getDiscoveryClient().getThreadInfos(selectedAgent);
            }
            catch (JMSInvocationException e)
            {
                e.printStackTrace();
            }

            int deadlocks = countDeadlocks();
            // One deadlock reads "Found 1 deadlock"; zero or two read "Found 0 deadlocks" and
            // "Found 2 deadlocks".
            m_threadLabel.setText("Found " + deadlocks + " deadlock" + (deadlocks != 1 ? "s" : ""));

            // Recreate the tree for the new list.
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
            DefaultTreeModel treeModel = (DefaultTreeModel) m_threadsTree
                    .getModel();
            treeModel.setRoot(rootNode);

            // One node per distinct group name, created in order of first appearance; threads in
            // groups A, B, A give A with the first and third thread, then B with the second.
            Map groupMap = new HashMap();
            for (int i = 0; i < m_threadInfos.length; i++)
            {
                ThreadInfo info = m_threadInfos[i];

                DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode) groupMap
                        .get(info.getGroup());
                if (groupNode == null)
                {
                    groupMap.put(info.getGroup(), groupNode = new DefaultMutableTreeNode(
                            info.getGroup()));
                    rootNode.add(groupNode);
                }

                DefaultMutableTreeNode threadNode = new DefaultMutableTreeNode(
                        m_threadInfos[i]);
                groupNode.add(threadNode);
            }

            treeModel.reload();
            // Every group is expanded after the reload, using paths built from the new root, so
            // all threads are visible at once.
            for (int i = 0; i < rootNode.getChildCount(); i++)
            {
                m_threadsTree.expandPath(new TreePath(new Object[] { rootNode,
                        rootNode.getChildAt(i) }));
            }
        }
    }

    /**
     * Matches only the first thread whose name equals the argument exactly; with no match, or
     * before any update, the tree selection is left unchanged.
     */
    public void selectThread(String name)
    {
        setup();

        ThreadInfo info = null;
        for (int i = 0; i < m_threadInfos.length; i++)
        {
            if (m_threadInfos[i].getName().equals(name))
            {
                info = m_threadInfos[i];
                break;
            }
        }

        if (info != null)
        {
            TreePath treePath = findPath(info);
            m_threadsTree.setSelectionPath(treePath);
            m_threadsTree.scrollPathToVisible(treePath);
        }
    }

    /**
     * Returns the first thread in snapshot order that lists the contended monitor among its owned
     * monitors, checking every owned monitor of every thread.
     */
    private ThreadInfo findBlocker(ThreadInfo info)
    {
        if (info.getState() != 3)
            return null;

        String monitor = info.getContendedMonitor();
        for (int i = 0; i < m_threadInfos.length; i++)
        {
            String[] candidates = m_threadInfos[i].getOwnedMonitors();
            for (int j = 0; j < candidates.length; j++)
            {
                if (monitor.equals(candidates[j]))
                {
                    return m_threadInfos[i];
                }
            }
        }

        return null;
    }

    /**
     * For each blocked thread not already in a known cycle, follows blocker links and counts a
     * deadlock only when the chain returns to the starting thread. Example: T1 waits on a monitor
     * held by T2 and T2 on one held by T1; starting at T1 the walk reaches T2, then T1, so one
     * deadlock is counted and both threads enter m_deadlocks, so T2 is skipped later. A thread T3
     * waiting on T1 walks T1, T2, then meets T1 again, which stops the loop without returning to
     * T3, so T3 is not counted and keeps the blocked icon.
     */
    private int countDeadlocks()
    {
        int deadlocks = 0;
        for (int i = 0; i < m_threadInfos.length; i++)
        {
            ThreadInfo info = m_threadInfos[i];

            if (info.getState() != 3)
                continue;

            if (m_deadlocks.contains(info))
                continue;

            // The visited set keeps a chain that runs into a cycle not containing the start from
            // looping forever.
            Set cycle = new HashSet();
            cycle.add(info);

            // follow the chain of blocked owners until it leaves the blocked state or returns to the start
            ThreadInfo blocker = findBlocker(info);
            // The walk stops when the chain reaches an unblocked thread, an unresolvable monitor,
            // loops back to the start, or reaches a thread it has already visited.
            while (blocker != null && blocker.getState() == 3
                    && blocker != info && !cycle.contains(blocker))
            {
                cycle.add(blocker);
                blocker = findBlocker(blocker);
            }

            if (blocker == info)
            {
                deadlocks++;
                m_deadlocks.addAll(cycle);
            }
        }

        return deadlocks;
    }

    /**
     * Finds the group node whose name equals the thread's group, then the child whose ThreadInfo
     * equals the given one; when nothing matches it returns a path holding only the root.
     */
    private TreePath findPath(ThreadInfo info)
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) m_threadsTree
                .getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
        {
            DefaultMutableTreeNode group = (DefaultMutableTreeNode) root
                    .getChildAt(i);
            if (info.getGroup().equals(group.getUserObject()))
            {
                for (int j = 0; j < group.getChildCount(); j++)
                {
                    DefaultMutableTreeNode thread = (DefaultMutableTreeNode) group
                            .getChildAt(j);
                    if (info.equals(thread.getUserObject()))
                    {
                        return new TreePath(new Object[] { root, group, thread });
                    }
                }
            }
        }
        return new TreePath(new Object[] { root });
    }

    /**
     * Lets the default renderer set text and selection look first, then swaps the icon for thread
     * leaves by state code; group nodes and states not listed keep the default icon. Swing reuses
     * this one component for every row, which is why it returns this.
     */
    private class ThreadTreeCellRenderer extends DefaultTreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, sel, expanded,
                    leaf, row, hasFocus);

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object o = node.getUserObject();
            if (leaf && o instanceof ThreadInfo)
            {
                ThreadInfo info = (ThreadInfo) o;
                if (info.getState() == 0
                        || info.getState() == 2)
                {
                    setIcon(m_RunningThreadIcon);
                }
                else if (info.getState() == 1
                        || info.getState() == 6)
                {
                    setIcon(m_NonRunningThreadIcon);
                }
                else if (info.getState() == 4
                        || info.getState() == 5)
                {
                    setIcon(m_WaitingThreadIcon);
                }
                else if (info.getState() == 3)
                {
                    // A blocked thread gets the deadlocked icon only if countDeadlocks placed it
                    // on a cycle during the last update.
                    setIcon(m_deadlocks.contains(info) ? m_DeadlockedThreadIcon
                            : m_BlockedThreadIcon);
                }
                setBackground(Color.WHITE);
            }

            return this;
        }
    }

}
