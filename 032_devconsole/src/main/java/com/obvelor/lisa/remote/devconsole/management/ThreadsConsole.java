/*
 * Shows a window listing the threads of one remote JVM, fetched through the discovery client,
 * together with a details tab, thread dumps and, for agents, a CPU profiling tab. reload()
 * refetches the list, counts deadlocks among blocked threads and calls refresh(), which sorts and
 * regroups that same list into the tree; selecting a tree node fills the details viewer. setup()
 * builds the UI only once, and reload(), clear() and onAgentStatusChanged() do nothing until it
 * has run. Profiling samples and agent status changes come in on other threads and are handed to
 * the Swing event thread with invokeLater.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AbstractAgentConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.CallTreeViewer;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.Dialogs;
import com.obvelor.lisa.remote.devconsole.ui.TreeUtils;
import com.obvelor.lisa.remote.plumbing.ISamplingListener;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.utils.ThreadInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.sexydock.tabs.jhrome.JhromeTabbedPaneUI;

public class ThreadsConsole extends AbstractAgentConsole implements ISamplingListener {
	private static final Icon THREADS_ICON = AgentConsole.getIcon("Threads_24.png");
	private static final Icon RUNNING_ICON = AgentConsole.getIcon("running.png");
	private static final Icon DEAD_ICON = AgentConsole.getIcon("garbage.png");
	private static final Icon SLEEPING_ICON = AgentConsole.getIcon("paused.png");
	private static final Icon WAITING_ICON = AgentConsole.getIcon("locked.png");
	private static final Icon BLOCKED_ICON = AgentConsole.getIcon("locked.png");
	private static final Icon SOCKET_ICON = AgentConsole.getIcon("socket.png");
	private static final Icon IO_ICON = AgentConsole.getIcon("io.png");
	private static final Icon DEADLOCKED_ICON = AgentConsole.getIcon("padlock.png");
	private static final Icon REFRESH_ICON = AgentConsole.getIcon("reload.png");
	private static final Icon DUMP_ICON = AgentConsole.getIcon("dump.png");
	private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
	private static final Icon PROFILING_ON = AgentConsole.getIcon("stopTimer.png");
	private static final Icon PROFILING_OFF = AgentConsole.getIcon("startTimer.png");
	private static final Icon GROUP_ON = AgentConsole.getIcon("groupByPackage.png");
	private static final Icon GROUP_OFF = AgentConsole.getIcon("groupByPrefix.png");
	private static final Icon SORT_BY_NAME = AgentConsole.getIcon("sortByName.png");
	private static final Icon SORT_BY_STATUS = AgentConsole.getIcon("sortByType.png");

	/**
	 * A single static formatter gives the time label for each new dump and snapshot tab.
	 */
	private static final SimpleDateFormat s_df = new SimpleDateFormat("HH:mm:ss");

	private JToolBar m_toolBar = new JToolBar();
	private JTree m_threadsTree = new JTree();
	private JTabbedPane m_tabs = new JTabbedPane();

	/**
	 * Holds the threads from the last reload(); refresh() sorts this list in place, so its order
	 * follows the current sort mode.
	 */
	private List<ThreadInfo> m_threadInfos = new ArrayList<ThreadInfo>();
	/**
	 * Holds every thread found on a deadlock cycle by countDeadlocks(); the renderer reads it to
	 * pick the padlock icon, and clear() empties it before each count.
	 */
	private Set<ThreadInfo> m_deadlocks = new HashSet<ThreadInfo>();
	/**
	 * The number of cycles found, not of threads: a two-thread cycle adds 1 here and 2 entries to
	 * m_deadlocks.
	 */
	private int m_deadlockCount = 0;
	/**
	 * Both flags start true, so the first tree is grouped and sorted by name.
	 */
	private boolean m_groupOn = true;
	private boolean m_sortByName = true;

	private ThreadInfoViewer m_detailsViewer;
	private CallTreeViewer m_callTreeViewer;

	private JPanel m_profileSwitcher = new JPanel();

	private JButton m_group = new JButton(GROUP_OFF);
	private JButton m_sort = new JButton(SORT_BY_STATUS);

	private JButton m_refresh = new JButton(REFRESH_ICON);
	private JButton m_export = new JButton(DUMP_ICON);
	private JButton m_profile = new JButton(PROFILING_OFF);

	public ThreadsConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
		super(mainConsole, info, dimension, location);

		setTitle("Threads");

		m_detailsViewer = new ThreadInfoViewer(mainConsole, info, this);

		// The call tree viewer and the sampling listener exist only for agents, so
		// m_callTreeViewer stays null otherwise and every use of it sits behind an isAgent() check
		// or a button shown only for agents.
		if (info.isAgent()) {
			m_callTreeViewer = new CallTreeViewer(mainConsole, info);

			m_client.getProfilingClient().addListener(this);
		}

		m_view.setIcon(THREADS_ICON);
		m_view.setToolTipText("Show Threads Window");
		m_view.setText("Threads");
	}

	@Override
	public void setup() {
		// The flag makes setup() safe to call repeatedly, for example from selectThread(), without
		// adding components or listeners twice.
		if (m_setup)
			return;
		m_setup = true;

		// Setup components
		setupToolBar();

		m_threadsTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_threadsTree.setRootVisible(false);
		m_threadsTree.setShowsRootHandles(true);
		m_threadsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_threadsTree.setCellRenderer(new ThreadTreeCellRenderer());
		m_threadsTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				reloadThreadDetails();
			}
		});

		JScrollPane treePane = new JScrollPane(m_threadsTree);
		treePane.setBorder(null);
		treePane.setOpaque(false);

		JPanel leftPane = new JPanel(new BorderLayout());
		leftPane.setBorder(null);
		leftPane.add(m_toolBar, BorderLayout.NORTH);
		leftPane.add(treePane, BorderLayout.CENTER);

		m_tabs.setOpaque(true);
		m_tabs.putClientProperty("sexydock.tabbedPane.tabCloseButtonsVisible", true);
		m_tabs.putClientProperty("sexydock.tabbedPane.useUniformWidth", false);
		m_tabs.addTab("Details ", m_detailsViewer);

		// The cast requires the tabbed pane to already carry this tab UI; tabs 0 and 1 have their
		// close buttons hidden so Details and Profile cannot be closed, while dump and snapshot
		// tabs keep theirs.
		JhromeTabbedPaneUI tabUI = (JhromeTabbedPaneUI) m_tabs.getUI();
		tabUI.getTabAt(0).putClientProperty("sexydock.closeButtonVisible", false);

		if (m_info.isAgent()) {
			JButton profile = new JButton(PROFILING_OFF);
			profile.setContentAreaFilled(false);
			profile.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					toggleProfiling();
				}
			});

			JPanel noProfiling = new JPanel(new GridBagLayout());
			noProfiling.setBackground(Color.white);
			noProfiling.setBorder(null);
			noProfiling.add(new JLabel("Profiling is currently off. To turn it on please click"));
			noProfiling.add(profile);

			// The card shown at open follows the agent's global profiling flag; toggleProfiling()
			// switches to "full" when profiling starts.
			CardLayout cl = new CardLayout();
			m_profileSwitcher.setLayout(cl);
			m_profileSwitcher.add(noProfiling, "empty");
			m_profileSwitcher.add(m_callTreeViewer, "full");

			cl.show(m_profileSwitcher, m_info.isCPUGlobalProfiling() ? "full" : "empty");

			m_tabs.addTab("Profile", m_profileSwitcher);

			tabUI.getTabAt(1).putClientProperty("sexydock.closeButtonVisible", false);

			// The call tree viewer fires this with the SamplingFrame as the event source, which
			// snapshot() turns into a text tab.
			m_callTreeViewer.addSnapshotListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					snapshot((SamplingFrame) e.getSource());
				}
			});
		}

		JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		jsp.setLeftComponent(leftPane);
		jsp.setRightComponent(m_tabs);
		jsp.setDividerLocation(300);
		jsp.setOpaque(false);

		setLayout(new BorderLayout());
		add(jsp, BorderLayout.CENTER);

		setFrameIcon(NO_ICON);
		setSize(m_dimension);
		setVisible(true);
		setLocation(m_location);

		// m_setup is already true here, so reload() fills the tree instead of returning early.
		reload();

		if (AgentConsole.isApplet()) {
			this.setBackground(Color.white);
			leftPane.setBackground(Color.white);
			m_tabs.setBackground(Color.white);
			m_detailsViewer.setBackground(Color.white);
			jsp.setUI(new CustomSplitPaneUI(Color.white));
		}
	}

	private void setupToolBar() {
		m_group.setToolTipText("Display Threads List");
		m_group.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The icon and tooltip are set from the old value before it is flipped, so they
				// describe the mode the next click switches to: while grouped, the button shows
				// the group-on icon and offers "Display Threads by Groups".
				m_group.setIcon(m_groupOn ? GROUP_ON : GROUP_OFF);
				m_group.setToolTipText(m_groupOn ? "Display Threads by Groups" : "Display Threads List");
				m_groupOn = !m_groupOn;
				refresh();
			}
		});

		m_sort.setToolTipText("Sort Threads by Status");
		m_sort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_sort.setIcon(m_sortByName ? SORT_BY_NAME : SORT_BY_STATUS);
				m_sort.setToolTipText(m_sortByName ? "Sort Threads by Name" : "Sort Threads by Status");
				m_sortByName = !m_sortByName;
				refresh();
			}
		});

		m_refresh.setToolTipText("Reload current threads in JVM");
		m_refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reload();
			}
		});

		m_export.setToolTipText("Generate thread dump as text");
		m_export.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dump();
			}
		});

		// The tooltip and icon show the action a click performs, based on the profiling state
		// known when the toolbar is built; onAgentStatusChanged() keeps them current.
		m_profile.setVisible(m_info.isAgent());
		m_profile.setToolTipText(m_info.isCPUGlobalProfiling() ? "Disable CPU Profiling for all threads"
				: "Enable CPU Profiling for all threads");
		m_profile.setIcon(m_info.isCPUGlobalProfiling() ? PROFILING_ON : PROFILING_OFF);
		m_profile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleProfiling();
			}
		});

		m_toolBar.setFloatable(false);
		m_toolBar.setBorder(null);
		m_toolBar.setOpaque(false);
		m_toolBar.add(m_group);
		m_toolBar.add(m_sort);
		m_toolBar.add(m_export);
		m_toolBar.add(m_profile);
		m_toolBar.add(m_refresh);
	}

	public void onAgentStatusChanged(final IAgentInfo info, long oldFlags, long newFlags) {
		if (!m_setup)
			return;

		// Status changes for other agents are ignored; only the agent this window shows updates
		// the profiling button.
		if (info == null || !info.equals(m_info))
			return;

		m_info = info;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_profile.setToolTipText(info.isCPUGlobalProfiling() ? "Disable CPU Profiling for all threads"
						: "Enable CPU Profiling for all threads");
				m_profile.setIcon(info.isCPUGlobalProfiling() ? PROFILING_ON : PROFILING_OFF);
			}
		});
	}

	public void clear() {
		if (!m_setup)
			return;

		DefaultTreeModel lmodel = (DefaultTreeModel) m_threadsTree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) lmodel.getRoot();
		root.removeAllChildren();
		// reload() on the model tells the tree its structure changed, so the removed rows
		// disappear.
		lmodel.reload();

		m_threadInfos.clear();
		m_deadlocks.clear();
		// m_deadlockCount is left as is here; reload() recomputes it right after clearing.
		m_detailsViewer.clear();
	}

	public void reload() {
		if (!m_setup)
			return;

		clear();
		try {
			// If the call fails, the error is reported and the code carries on with an empty list,
			// so the tree is rebuilt empty rather than keeping stale threads.
			m_threadInfos.addAll(Arrays.asList(AgentClient.getInstance().getDiscoveryClient().getThreadInfos(m_info)));
		} catch (JMSInvocationException e) {
			m_mainConsole.onConsoleException(e);
		}
		m_deadlockCount = countDeadlocks();
		refresh();
	}

	private void refresh() {
		// The tree gets a new root each time, so refresh() after a toggle rebuilds it from
		// m_threadInfos without refetching.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
		DefaultTreeModel lmodel = (DefaultTreeModel) m_threadsTree.getModel();
		lmodel.setRoot(rootNode);

		if (m_sortByName) {
			Collections.sort(m_threadInfos, new Comparator<ThreadInfo>() {
				public int compare(ThreadInfo info1, ThreadInfo info2) {
					return info1.getName().compareToIgnoreCase(info2.getName());
				}
			});
		} else {
			Collections.sort(m_threadInfos, new Comparator<ThreadInfo>() {
				public int compare(ThreadInfo info1, ThreadInfo info2) {
					// Sorting by status orders threads by ascending extended state code, so for
					// example code 0 comes before code 3; threads with equal codes keep their name
					// order only if the list was already in that order, since the sort is stable.
					return info1.getStateEx() - info2.getStateEx();
				}
			});
		}

		if (!m_groupOn) {
			for (ThreadInfo info : m_threadInfos) {
				rootNode.add(new DefaultMutableTreeNode(info));
			}
		} else {
			// Group nodes are made on first sight of each group name, so groups appear in the
			// order their first thread has in the sorted list, and threads keep their sorted order
			// inside each group.
			Map<String, DefaultMutableTreeNode> groupMap = new HashMap<String, DefaultMutableTreeNode>();
			for (ThreadInfo info : m_threadInfos) {
				DefaultMutableTreeNode groupNode = groupMap.get(info.getGroup());
				if (groupNode == null) {
					groupMap.put(info.getGroup(), groupNode = new DefaultMutableTreeNode(info.getGroup()));
					rootNode.add(groupNode);
				}

				DefaultMutableTreeNode threadNode = new DefaultMutableTreeNode(info);
				groupNode.add(threadNode);
			}
		}
		lmodel.reload();

		// Every row is expanded after each rebuild, so grouped mode always shows all threads.
		TreeUtils.expandNode(m_threadsTree, new TreePath(lmodel.getRoot()), true);
	}

	public void selectThread(String name) {
		// Calling setup() first lets this work on a window that has never been shown, because
		// setup() also runs the first reload().
		setup();

		ThreadInfo info = null;
		for (ThreadInfo m_threadInfo : m_threadInfos) {
			// The match is by exact name and the first thread with that name wins; an unknown name
			// leaves the selection unchanged.
			if (m_threadInfo.getName().equals(name)) {
				info = m_threadInfo;
				break;
			}
		}
		if (info != null) {
			TreePath treePath = findPath(info);
			m_threadsTree.setSelectionPath(treePath);
			m_threadsTree.scrollPathToVisible(treePath);
		}
	}

	private void reloadThreadDetails() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_threadsTree.getLastSelectedPathComponent();
		if (node == null)
			return;
		Object o = node.getUserObject();

		// Selecting a group node also clears the details, since only ThreadInfo nodes are reloaded
		// into the viewer.
		m_detailsViewer.clear();
		if (o instanceof ThreadInfo) {
			m_detailsViewer.reload((ThreadInfo) o);
		}
	}

	// Finds the thread owning the monitor a blocked thread (state 3) waits for
	public ThreadInfo findBlocker(ThreadInfo info) {
		if (info.getState() != 3) {
			return null;
		}
		String monitor = info.getContendedMonitor();
		// Returns the first thread, in the current list order, whose owned monitors include the
		// contended one; a blocked thread whose owner is not in the list yields null.
		for (ThreadInfo m_threadInfo : m_threadInfos) {
			String[] candidates = m_threadInfo.getOwnedMonitors();
			for (String candidate : candidates) {
				if (monitor.equals(candidate)) {
					return m_threadInfo;
				}
			}
		}
		return null;
	}

	// Follows blocker chains; a chain leading back to its start is a deadlock
	private int countDeadlocks() {
		// Called only from reload() right after clear(), so m_deadlocks starts empty and threads
		// from earlier cycles are skipped. Example: A waits on a monitor held by B and B on one
		// held by A; starting at A, cycle {A} gains B, findBlocker(B) returns A, the loop stops
		// with blocker == info, and the count becomes 1 with both A and B recorded, so B is not
		// walked again.
		int deadlocks = 0;
		for (ThreadInfo info : m_threadInfos) {
			if (info.getState() == 3 && !m_deadlocks.contains(info)) {
				Set<ThreadInfo> cycle = new HashSet<ThreadInfo>();
				cycle.add(info);
				ThreadInfo blocker = findBlocker(info);
				// The walk stops at an unblocked or missing owner, on returning to the start, or on
				// reaching a thread it has already visited.
				while (blocker != null && blocker.getState() == 3 && blocker != info && !cycle.contains(blocker)) {
					cycle.add(blocker);
					blocker = findBlocker(blocker);
				}
				// A chain that runs into a cycle it is not part of does not count: for A to B to C
				// to B, the walk from A stops on revisiting B with blocker != A, and the B-C cycle
				// is counted later when the outer loop starts from B.
				if (blocker == info) {
					deadlocks++;
					m_deadlocks.addAll(cycle);
				}
			}
		}
		return deadlocks;
	}

	public void dump() {
		// Each call builds a new viewer and loads it, so every dump stays in its own tab with the
		// time it was taken.
		StackTraceViewer stv = new StackTraceViewer(m_mainConsole, m_info);
		stv.reload();

		m_tabs.addTab("Dump (" + s_df.format(new Date()) + ") ", stv);
		m_tabs.setSelectedComponent(stv);
	}

	public void snapshot(SamplingFrame frame) {
		// The frame's debug text goes into a read-only syntax text area, and each snapshot gets
		// its own closable tab.
		RSyntaxTextArea callStacksPane = new RSyntaxTextArea();
		callStacksPane.setEditable(false);
		callStacksPane.setText(frame.toDebugString());
		Dialogs.installDialogs(callStacksPane);

		RTextScrollPane csp = new RTextScrollPane(callStacksPane);
		csp.setBorder(null);

		m_tabs.addTab("Snapshot (" + s_df.format(new Date()) + ") ", csp);
		m_tabs.setSelectedComponent(csp);
	}

	public void toggleProfiling() {
		try {
			// The branch follows the agent's flag as last stored in m_info: stopping returns the
			// final frame, which is shown and refreshed in the call tree, while starting first
			// switches the card to the call tree and then brings the Profile tab forward.
			if (m_info.isCPUGlobalProfiling()) {
				SamplingFrame frame = m_client.getProfilingClient().stopCPUGlobalProfiling(m_info);
				m_callTreeViewer.showGlobal(frame);
				m_callTreeViewer.refresh(true);
			} else {
				CardLayout cl = (CardLayout) m_profileSwitcher.getLayout();
				cl.show(m_profileSwitcher, "full");

				m_client.getProfilingClient().startCPUGlobalProfiling(m_info);
				m_tabs.setSelectedComponent(m_profileSwitcher);
			}
		} catch (JMSInvocationException e1) {
			m_mainConsole.onConsoleException(e1);
		}
	}

	public void onSampleReceived(long guid, final SamplingFrame frame) {
		// Samples for other agents are dropped; the frame is passed to the call tree on the Swing
		// event thread because this callback arrives from the profiling client.
		if (m_info.getGuid() == guid) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_callTreeViewer.showGlobal(frame);
				}
			});
		}
	}

	/**
	 * This looks at thread nodes directly under the root (flat mode) or one level below a group
	 * (grouped mode). When nothing matches, it returns the root path alone.
	 */
	private TreePath findPath(ThreadInfo info) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) m_threadsTree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode group = (DefaultMutableTreeNode) root.getChildAt(i);
			// In flat mode the thread nodes sit directly under the root, so this first check finds
			// them; in grouped mode the group node holds the group name and its children are
			// searched instead.
			if (info.equals(group.getUserObject())) {
				return new TreePath(new Object[] { root, group });
			}
			if (info.getGroup().equals(group.getUserObject())) {
				for (int j = 0; j < group.getChildCount(); j++) {
					DefaultMutableTreeNode thread = (DefaultMutableTreeNode) group.getChildAt(j);
					if (info.equals(thread.getUserObject())) {
						return new TreePath(new Object[] { root, group, thread });
					}
				}
			}
		}
		// With no match, the returned path holds only the hidden root, so the caller selects that
		// root.
		return new TreePath(new Object[] { root });
	}

	private class ThreadTreeCellRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			// The superclass sets the text, colours and default icon first; the code below only
			// replaces the icon and tooltip for thread leaves.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object o = node.getUserObject();

			// One renderer component is reused for every row, so the tooltip is reset here to keep
			// a blocked row's tooltip off the rows painted after it.
			setToolTipText(null);

			if (leaf && o instanceof ThreadInfo) {

				ThreadInfo info = (ThreadInfo) o;

				// Icon chosen by the extended thread state code
				if (info.getStateEx() == 0 || info.getStateEx() == 2) {
					setIcon(RUNNING_ICON);
				} else if (info.getStateEx() == 10) {
					setIcon(SOCKET_ICON);
				} else if (info.getStateEx() == 11) {
					setIcon(IO_ICON);
				} else if (info.getStateEx() == 1) {
					setIcon(DEAD_ICON);
				} else if (info.getStateEx() == 4) {
					setIcon(WAITING_ICON);
				} else if (info.getStateEx() == 6
						|| info.getStateEx() == 5) {
					setIcon(SLEEPING_ICON);
				} else if (info.getStateEx() == 3) {
					// Every blocked thread gets the total cycle count as its tooltip, whether or
					// not it is on a cycle itself, as long as at least one deadlock was found.
					setIcon(m_deadlocks.contains(info) ? DEADLOCKED_ICON : BLOCKED_ICON);
					if (m_deadlockCount > 0)
						setToolTipText(m_deadlockCount + " deadlock(s)");
				}
				setBackground(Color.WHITE);
			}
			return this;
		}
	}
}
