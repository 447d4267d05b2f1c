/*
 * Shows a live network view of agents, consoles and external systems as a JGraph diagram, with a
 * tabbed inspector for the agent that is selected. Nothing is built until setup() runs once, and
 * clear, update and the agent callbacks return early before that. update() asks AgentClient for
 * the topology, filters the nodes by the toolbar regex and checkboxes, places them on a circle
 * around a central console vertex, and inserts the vertices and merged edges into the graph.
 * Selecting a vertex or switching inspector tab calls updateDetails, which fetches VM properties,
 * server info, web apps, JNDI or JMX data for the visible tab and caches it per agent until
 * onAgentOffline drops it. Stats frames and status changes arrive through callbacks that hand
 * their Swing work to the event thread.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.jgraph.JGraph;
import com.obvelor.jgraph.event.GraphSelectionEvent;
import com.obvelor.jgraph.event.GraphSelectionListener;
import com.obvelor.jgraph.graph.DefaultEdge;
import com.obvelor.jgraph.graph.DefaultGraphCell;
import com.obvelor.jgraph.graph.DefaultGraphModel;
import com.obvelor.jgraph.graph.DefaultPort;
import com.obvelor.jgraph.graph.GraphConstants;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.application.WebApplication;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.swing.HyperTable;
import com.obvelor.lisa.remote.client.swing.XMLTree;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.AgentInfoUtils;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.FormattedNode;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import net.sourceforge.chart2d.Chart2DProperties;
import net.sourceforge.chart2d.Dataset;
import net.sourceforge.chart2d.GraphChart2DProperties;
import net.sourceforge.chart2d.GraphProperties;
import net.sourceforge.chart2d.LBChart2D;
import net.sourceforge.chart2d.LegendProperties;
import net.sourceforge.chart2d.MultiColorsProperties;
import net.sourceforge.chart2d.Object2DProperties;

/**
 * Console showing the network topology of agents, consoles and external systems
 */
public class SummaryConsole extends JInternalFrame implements IConsole, GraphSelectionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Icons are loaded once per class through AgentConsole.getIcon. Each *_MANY_ICON variant
     * replaces its plain icon when more than eight vertices are shown, as decided through
     * m_cellCount.
     */
    private static final Icon SUMMARY_ICON = AgentConsole.getIcon("network_24.png");
    private static final Icon CLIENT_ICON = AgentConsole.getIcon("client.png");
    private static final Icon CLIENT_MANY_ICON = AgentConsole.getIcon("client24.png");
    private static final Icon SERVER_ICON = AgentConsole.getIcon("server.png");
    private static final Icon SERVER_MANY_ICON = AgentConsole.getIcon("server24.png");
    private static final Icon COMPUTER_ICON = AgentConsole.getIcon("computer.png");
    private static final Icon COMPUTER_MANY_ICON = AgentConsole.getIcon("computer24.png");
    private static final Icon WINDOWS_ICON = AgentConsole.getIcon("windows.png");
    private static final Icon WINDOWS_MANY_ICON = AgentConsole.getIcon("windows24.png");
    private static final Icon DATABASE_ICON = AgentConsole.getIcon("database.png");
    private static final Icon DATABASE_MANY_ICON = AgentConsole.getIcon("db24.png");
    private static final Icon WEBSERVER_ICON = AgentConsole.getIcon("webserver.png");
    private static final Icon WEBSERVER_MANY_ICON = AgentConsole.getIcon("webserver24.png");
    private static final Icon LOCK_ICON = AgentConsole.getIcon("lock.gif");
    private static final Icon JNDI_CONTEXT_ICON = AgentConsole.getIcon("blue.png");
    private static final Icon JNDI_ICON = AgentConsole.getIcon("orange.png");
    private static final Icon JMX_MBEAN_ICON = AgentConsole.getIcon("blue.png");
    private static final Icon JMX_MBEAN_ATTRIBUTE_ICON = AgentConsole.getIcon("green.png");
    private static final Icon JMX_MBEAN_OPERATION_ICON = AgentConsole.getIcon("orange.png");
    private static final Icon JMX_MBEAN_NOTIFICATION_ICON = AgentConsole.getIcon("purple.png");
    private static final Icon REFRESH_ICON = AgentConsole.getIcon("refresh_24.png");
    private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");

    private static final Icon VSE_RECORDING_ICON = AgentConsole.getIcon("vse_recording.png");
    private static final Icon VSE_RECORDING_MANY_ICON = AgentConsole.getIcon("vse_record.png");
    private static final Icon VSE_PLAYING_BACK_ICON = AgentConsole.getIcon("vse_playingback.png");
    private static final Icon VSE_PLAYING_BACK_MANY_ICON = AgentConsole.getIcon("vse_playback.png");
    private static final Icon VSE_VALIDATING_ICON = AgentConsole.getIcon("vse_validating.png");
    private static final Icon VSE_VALIDATING_MANY_ICON = AgentConsole.getIcon("vse_validate.png");

    /**
     * CLOUD_ICON has no many-vertex variant, so client-only external nodes keep it at any graph
     * size.
     */
    private static final Icon CLOUD_ICON = AgentConsole.getIcon("cloud.png");

    /**
     * Set by the first setup() call. clear, update and the three agent callbacks test it, so
     * before setup the frame ignores them.
     */
    private boolean m_setup;
    private AgentConsole m_mainConsole;
    /**
     * Size and location passed to the constructor, applied only at the end of setup().
     */
    private Dimension m_dimension;
    private Point m_location;

    private JButton m_viewSummary = new JButton(SUMMARY_ICON);
    /**
     * Per-agent caches keyed by IAgentInfo, filled lazily by updateDetails and emptied for one
     * agent by onAgentOffline; clear() leaves them alone, so a rebuild of the graph reuses earlier
     * fetches.
     */
    private Map m_vmPropsCache = new HashMap();
    private Map m_siCache = new HashMap();
    private Map m_j2eeCache = new HashMap();
    private Map m_jndiCache = new HashMap();
    private Map m_jmxCache = new HashMap();
    /**
     * Number of vertices kept by the filter in the latest update(), not counting the central
     * console vertex; getFormattedNodeIcon and onAgentStatusChanged compare it with 8 to pick the
     * larger icon set.
     */
    private int m_cellCount = 0;

    private JTabbedPane m_inspectorPane = new JTabbedPane();
    private JPanel m_perfPanel = new JPanel();
    private JPanel m_j2eePanel = new JPanel();
    private JComboBox m_j2eeApps = new JComboBox();
    private XMLTree m_j2eeConfigTree = new XMLTree();
    private JTree m_jndiTree = new JTree(new DefaultMutableTreeNode());
    private JTree m_jmxTree = new JTree(new DefaultMutableTreeNode());
    private JTextPane m_instrumentPane = new JTextPane();
    private JTextField m_agentMatches = new JTextField(".*");
    private JCheckBox m_showAgents = new JCheckBox("agents", true);
    private JCheckBox m_showConsoles = new JCheckBox("consoles", true);
    private JCheckBox m_showExternals = new JCheckBox("external systems", true);
    private JGraph m_graph = new JGraph(new DefaultGraphModel()) {
        // Agent and console vertices show their info's toString plus the flag dump; external
        // vertices, edges (whose user object is a String) and empty space return null, which shows
        // no tooltip. The override is only consulted because setup() registers the graph with
        // ToolTipManager.
        public String getToolTipText(MouseEvent e) {
            if (e != null) {
                Object c = getFirstCellForLocation(e.getX(), e.getY());
                if (c != null && c instanceof DefaultGraphCell) {
                    DefaultGraphCell dgc = (DefaultGraphCell) c;
                    if (dgc.getUserObject() instanceof FormattedNode) {
                        FormattedNode fn = (FormattedNode) dgc.getUserObject();
                        IAgentInfo info = fn.getInfo();
                        if (info != null) {
                            return info + "[FLAGS: " + AgentInfoUtils.getFlagsDebug(info) + "]";
                        }
                    }
                }
            }
            return null;
        }
    };
    /**
     * Maps each drawn agent's IAgentInfo to its current vertex so onAgentStatusChanged can restyle
     * it without a rebuild. Weak keys let entries disappear once nothing else holds the info, and
     * each update() overwrites the entry of every agent it draws again.
     */
    private Map m_cellCache = new WeakHashMap();

    /**
     * The column titles double as keys: updateDetails clears and adds by these exact strings, so
     * renaming one here means renaming it there too.
     */
    private HyperTable m_agentTable = new HyperTable(new String[] { "Agent ID", "Agent Name", "Agent Version",
            "Machine", "Main Class", "PID", "FLAGS" });
    private HyperTable m_vmTable = new HyperTable(new String[0]);

    /**
     * Each chart reads its own dataset of 60 categories with one item each; the CPU dataset has
     * one set, memory and IO two each, matching the legend labels in the add*Graph methods and the
     * float arrays in onStatsFrameReceived.
     */
    private LBChart2D m_cpuChart = new LBChart2D();
    private Dataset m_cpuDataset = new Dataset(1, 60, 1);

    private LBChart2D m_memChart = new LBChart2D();
    private Dataset m_memDataset = new Dataset(2, 60, 1);

    private LBChart2D m_ioChart = new LBChart2D();
    private Dataset m_ioDataset = new Dataset(2, 60, 1);

    public SummaryConsole(AgentConsole mainConsole, Dimension dimension, Point location) {
        // Only stores the arguments and wires the toolbar button; the contents come later from
        // setup(). HIDE_ON_CLOSE keeps the frame, its widgets and its caches when the user closes
        // it, so the button can show it again.
        super("Network", true, true, true, false);
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        m_mainConsole = mainConsole;
        m_dimension = dimension;
        m_location = location;

        m_viewSummary.setToolTipText("Show Network Topology Console");
        if (mainConsole.isStandalone()) {
            m_viewSummary.setText("Network");
            m_viewSummary.setVerticalTextPosition(SwingConstants.BOTTOM);
            m_viewSummary.setHorizontalTextPosition(SwingConstants.CENTER);
        }
        // Showing the frame also rebuilds the graph for the main console's current agent. If
        // setSelected is vetoed, the exception skips the update call and is swallowed.
        m_viewSummary.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    setVisible(true);
                    toFront();
                    setSelected(true);
                    update(m_mainConsole.getSelectedAgent());
                } catch (PropertyVetoException e1) {
                }
            }
        });
    }

    /**
     * Builds the UI; only the first call has an effect.
     */
    void setup() {
        // The flag makes setup idempotent, so callers may invoke it every time without building a
        // second set of widgets.
        if (m_setup) return;
        m_setup = true;

        // Without this registration Swing never asks the graph for tooltips and the getToolTipText
        // override above has no effect.
        ToolTipManager.sharedInstance().registerComponent(m_graph);

        JPanel vmInfoPanel = new JPanel(new BorderLayout());
        JScrollPane agentScroll = new JScrollPane(m_agentTable);
        agentScroll.setBorder(BorderFactory.createTitledBorder("Agent Properties"));
        JScrollPane vmScroll = new JScrollPane(m_vmTable);
        vmScroll.setBorder(BorderFactory.createTitledBorder("VM Properties"));
        vmInfoPanel.add(agentScroll, BorderLayout.NORTH);
        vmInfoPanel.add(vmScroll, BorderLayout.CENTER);

        // add data
        for (int i = 0; i < 60; i++) {
            // Seeds all 60 slots of every set with zero so the charts draw a flat window before
            // the first stats frame arrives; clear() repeats the same loop.
            m_cpuDataset.set(0, i, 0, 0F);
            m_memDataset.set(0, i, 0, 0F);
            m_memDataset.set(1, i, 0, 0F);
            m_ioDataset.set(0, i, 0, 0F);
            m_ioDataset.set(1, i, 0, 0F);
        }

        // add the 3 summary graphs
        m_perfPanel.setBackground(Color.WHITE);
        m_perfPanel.add(addCPUGraph());
        m_perfPanel.add(addMemoryGraph());
        m_perfPanel.add(addIOGraph());
        // All three charts are pinned to 300x145 as both size and preferred size, so the perf
        // panel's default flow layout sets them side by side as far as its width allows.
        Dimension maxSize = new Dimension(300, 145);
        m_cpuChart.setSize(maxSize);
        m_cpuChart.setPreferredSize(maxSize);
        m_memChart.setSize(maxSize);
        m_memChart.setPreferredSize(maxSize);
        m_ioChart.setSize(maxSize);
        m_ioChart.setPreferredSize(maxSize);

        m_j2eePanel.setLayout(new BorderLayout());
        m_j2eePanel.add(m_j2eeApps, BorderLayout.NORTH);
        m_j2eePanel.add(new JScrollPane(m_j2eeConfigTree), BorderLayout.CENTER);
        m_j2eeConfigTree.setShowsRootHandles(true);
        // The configuration tree keeps the default text rendering but drops every folder and leaf
        // icon.
        m_j2eeConfigTree.setCellRenderer(new DefaultTreeCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                          boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                setIcon(null);
                return this;
            }
        });
        // Index 0 holds the server info string that updateDetails adds first, so only items from
        // index 1 on are cast to WebApplication; selecting index 0, or nothing (-1), just leaves
        // the tree cleared. Because getRowCount is reread on every pass, rows revealed by each
        // expansion are expanded too, so the whole configuration ends up open.
        m_j2eeApps.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_j2eeConfigTree.clear();
                int selected = m_j2eeApps.getSelectedIndex();
                if (selected > 0) {
                    WebApplication webApp = (WebApplication) m_j2eeApps.getSelectedItem();
                    m_j2eeConfigTree.load(webApp.getConfig());
                    for (int i = 0; i < m_j2eeConfigTree.getRowCount(); i++) {
                        m_j2eeConfigTree.expandRow(i);
                    }
                }
            }
        });
        // JNDI and JMX trees start from an empty hidden root with root handles, so the first real
        // level looks like the top of the tree, and only one node can be selected at a time.
        m_jndiTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        m_jndiTree.setRootVisible(false);
        m_jndiTree.setShowsRootHandles(true);
        m_jndiTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_jndiTree.setCellRenderer(new JNDITreeCellRenderer());
        m_jmxTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        m_jmxTree.setRootVisible(false);
        m_jmxTree.setShowsRootHandles(true);
        m_jmxTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_jmxTree.setCellRenderer(new JMXTreeCellRenderer());
        m_jmxTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Only nodes carrying a ClassNode are handled; the Loading placeholder and the
                // empty root carry strings and are ignored.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_jmxTree.getLastSelectedPathComponent();
                if (node == null || !(node.getUserObject() instanceof ClassNode)) {
                    return;
                }
                ClassNode cn = (ClassNode) node.getUserObject();
                // Modifiers 1 marks an attribute in JMXTreeCellRenderer, so selecting an attribute
                // is what triggers a live value fetch; MBean, operation and notification nodes do
                // nothing.
                if (cn.getModifiers() == 1) {
                    // The attribute node sits three levels below the node naming its MBean server,
                    // and a server named Default is passed on as null.
                    String mbeanServerId = cn.getParent().getParent().getParent().getName();
                    if ("Default".equals(mbeanServerId)) {
                        mbeanServerId = null;
                    }
                    // The MBean name joins the names two and one levels up with a colon and cuts
                    // at the first '(', so it must contain one; names d and type=T (x) give
                    // d:type=T. The attribute name keeps what follows the first ')', so (int)
                    // Count gives Count.
                    String mbean = cn.getParent().getParent().getName();
                    mbean += ":" + cn.getParent().getName();
                    mbean = mbean.substring(0, mbean.indexOf("("));
                    mbean = mbean.trim();
                    String attribute = cn.getName();
                    attribute = attribute.substring(attribute.indexOf(")") + 1);
                    attribute = attribute.trim();
                    // The fetch runs on the event thread, so the UI waits for the discovery client
                    // to reply; a JMS failure only prints its stack trace and leaves the shown
                    // value as it was.
                    try {
                        Object val = AgentClient.getInstance().getDiscoveryClient()
                            .getJMXAttributeValue(m_mainConsole.getSelectedAgent(), mbeanServerId, mbean, attribute);
                        if (val == null) {
                            // A null value is shown as a question mark rather than left blank.
                            cn.setValue("?");
                        } else if (val.getClass().isArray()) {
                            // Array values are copied into an Object[] and joined with commas.
                            // Array.get boxes the elements of a primitive array.
                            Object[] vals = new Object[Array.getLength(val)];
                            for (int i = 0; i < vals.length; i++) vals[i] = Array.get(val, i);
                            cn.setValue(StringUtils.concat(vals, ","));
                        } else {
                            cn.setValue(val.toString());
                        }
                        // reload(node) redraws just this node's subtree, which JMXTreeCellRenderer
                        // renders as name: value with the new value.
                        DefaultTreeModel tm = (DefaultTreeModel) m_jmxTree.getModel();
                        tm.reload(node);
                    } catch (JMSInvocationException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        // Vertices cannot be edited in place, and every selection change is routed to valueChanged
        // in this class.
        m_graph.setCloneable(true);
        m_graph.setEditable(false);
        m_graph.setAntiAliased(true);
        m_graph.getSelectionModel().addGraphSelectionListener(this);

        m_instrumentPane.setEditorKit(new HTMLEditorKit());

        m_inspectorPane.setOpaque(true);
        m_inspectorPane.addTab("VM Info", vmInfoPanel);
        m_inspectorPane.addTab("Perf", m_perfPanel);
        m_inspectorPane.addTab("J2EE", m_j2eePanel);
        m_inspectorPane.addTab("JNDI", new JScrollPane(m_jndiTree));
        m_inspectorPane.addTab("JMX", new JScrollPane(m_jmxTree));
        // Switching tab reruns updateDetails for the main console's selected agent, because each
        // tab's data is fetched only while that tab is the one selected.
        m_inspectorPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateDetails(m_mainConsole.getSelectedAgent());
            }
        });

        m_agentMatches.setPreferredSize(new Dimension(200, 27));
        // Only Enter applies the filter text; typing alone does not rebuild the graph.
        m_agentMatches.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    update(m_mainConsole.getSelectedAgent());
                }
            }
        });
        // Each checkbox change rebuilds the whole graph with the new type filter.
        m_showAgents.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update(m_mainConsole.getSelectedAgent());
            }
        });
        m_showConsoles.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update(m_mainConsole.getSelectedAgent());
            }
        });
        m_showExternals.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update(m_mainConsole.getSelectedAgent());
            }
        });

        JPanel leftPane = new JPanel(new BorderLayout());
        leftPane.add(new JScrollPane(m_graph), BorderLayout.CENTER);
        // The graph gets the left 500 pixels and the inspector tabs the rest.
        JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, m_inspectorPane);
        jsp.setDividerLocation(500);
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(new JLabel(" Show "));
        tb.add(m_showAgents);
        tb.add(new JLabel(", "));
        tb.add(m_showConsoles);
        tb.add(new JLabel(" and "));
        tb.add(m_showExternals);
        tb.add(new JLabel(" matching: "));
        tb.add(m_agentMatches);
        // Refresh reruns the full rebuild, fetching a new topology from AgentClient.
        JButton refresh = new JButton("Refresh", REFRESH_ICON);
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update(m_mainConsole.getSelectedAgent());
            }
        });
        tb.add(refresh);

        add(tb, BorderLayout.PAGE_START);
        add(jsp, BorderLayout.CENTER);

        // A blank icon replaces the default frame icon.
        setFrameIcon(NO_ICON);

        // Size, visibility and location are applied last, once every child component is in place.
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);
    }

    public JButton getButton() {
        return m_viewSummary;
    }

    public void clear() {
        // Empties the graph, both tables, the combo box and both trees and zeroes the charts; the
        // per-agent caches and m_cellCache are kept.
        if (!m_setup) return;

        // remove all objects
        Object[] cells = m_graph.getGraphLayoutCache().getCells(true, true, true, true);
        // With all four flags true the cache returns every kind of cell, ports and edges included,
        // so nothing stays behind in the layout cache.
        m_graph.getGraphLayoutCache().remove(cells);
        m_agentTable.clear();
        m_vmTable.clear();

        // reset the perf graphs
        for (int i = 0; i < 60; i++) {
            // Same zero seeding as in setup(), so the charts restart from a flat 60-slot window.
            m_cpuDataset.set(0, i, 0, 0F);
            m_memDataset.set(0, i, 0, 0F);
            m_memDataset.set(1, i, 0, 0F);
            m_ioDataset.set(0, i, 0, 0F);
            m_ioDataset.set(1, i, 0, 0F);
        }

        m_j2eeApps.removeAllItems();
        m_j2eeConfigTree.clear();

        DefaultTreeModel model = (DefaultTreeModel) m_jndiTree.getModel();
        // A fresh empty root replaces the tree contents, and reload makes the JTree redraw from
        // it.
        model.setRoot(new DefaultMutableTreeNode());
        model.reload();

        DefaultTreeModel model2 = (DefaultTreeModel) m_jmxTree.getModel();
        model2.setRoot(new DefaultMutableTreeNode());
        model2.reload();
    }

    public void update(IAgentInfo selectedAgent) {
        // Rebuilds the graph from scratch; the selectedAgent argument is not read here, callers
        // pass it in any case.
        if (!m_setup) return;

        // attempt to clear out the current state
        try {
            // A failure while clearing is printed and the rebuild still goes ahead.
            clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // rebuild the model
        List cells = new ArrayList();
        Set uvertices = new HashSet();
        Set edges = new HashSet();

        try {
            // A JMS failure is printed and the rebuild continues with whatever the two sets hold.
            AgentClient.getInstance().buildTopology(uvertices, edges);
        } catch (JMSInvocationException e) {
            e.printStackTrace();
        }
        // filter the vertices now

        Pattern pattern = Pattern.compile(m_agentMatches.getText());
        Set vertices = new HashSet();

        Iterator uvertexIt = uvertices.iterator();
        vertex_loop: while (uvertexIt.hasNext()) {
            FormattedNode node = (FormattedNode) uvertexIt.next();
            IAgentInfo info = node.getInfo();
            // With non-blank filter text, an agent or console is kept when find() matches anywhere
            // in its name, its GUID in decimal or its IP, so the default .* keeps everything and
            // 10\.0\. keeps nodes whose name, GUID or IP contains 10.0. Blank text skips this
            // test.
            if (info != null && m_agentMatches.getText().trim().length() > 0) {
                boolean add = false;

                if (pattern.matcher(info.getName()).find()) add = true;

                if (!add && pattern.matcher(String.valueOf(info.getGuid())).find()) add = true;

                if (!add && pattern.matcher(info.getIp()).find()) add = true;

                // skip it if no match
                if (!add) continue vertex_loop;
            }

            // External nodes have no info and are matched on their address alone.
            if (info == null && m_agentMatches.getText().trim().length() > 0) {
                boolean add = false;

                if (pattern.matcher(node.getAddress()).find()) add = true;

                if (!add) continue vertex_loop;
            }

            // The checkboxes then drop whole kinds of node: agents are nodes with non-console
            // info, consoles have console info, and external systems have none.
            if (((info != null && !info.isConsole()) && !m_showAgents.isSelected())
                || ((info != null && info.isConsole()) && !m_showConsoles.isSelected())
                || (info == null && !m_showExternals.isSelected())) continue vertex_loop;

            // it matched! => add it...
            vertices.add(node);
        }

        // Must be set before any createVertex call below, since getFormattedNodeIcon reads it to
        // choose icon sizes.
        m_cellCount = vertices.size();

        // space the cells about the graph

        int cx = 200;
        int cy = 200;
        int r = 200;
        // n is always odd: an even count adds one empty slot, an odd count is used as is, and an
        // empty set gives n = 1. For 4 vertices n = 5, so theta is 72 degrees and one slot of the
        // circle stays free.
        int n = vertices.size() + 1 - vertices.size() % 2;
        double theta = 2 * Math.PI / n;
        int w = 100;
        int h = 70;
        int cnt = 0;

        // build the GUI nodes: user console node
        FormattedNode cnode = new FormattedNode(new AgentInfo2());
        DefaultGraphCell console = createVertex(cnode, getFormattedNodeIcon(cnode), cx, cy, w, h);
        cells.add(console);

        // build the NODE to CELL map

        Map nodeToCell = new HashMap();
        Iterator vertexIt = vertices.iterator();

        while (vertexIt.hasNext()) {
            // Bounds corners lie on a circle of radius 200 around (200,200). With theta 72
            // degrees, cnt 0 gives (400,200) and cnt 1 gives (261,390) after truncation to int.
            int x = (int) (cx + r * Math.cos(cnt * theta));
            int y = (int) (cx + r * Math.sin(cnt * theta));

            FormattedNode node = (FormattedNode) vertexIt.next();
            DefaultGraphCell cell = createVertex(node, getFormattedNodeIcon(node), x, y, w, h);

            // Maps each kept node to its cell so the edge pass can resolve endpoints; an edge
            // whose endpoint was filtered out finds no cell and is dropped.
            nodeToCell.put(node, cell);
            cells.add(cell); // add to real model

            // Only agent and console vertices are linked to the central console vertex and entered
            // in m_cellCache; external systems are joined only by topology edges.
            if (node.getInfo() != null) {
                m_cellCache.put(node.getInfo(), cell);

                // add a user console link
                DefaultEdge edge = createEdge(console, cell, 0);
                // Type 0 gives an unlabelled edge, and the filled style 1 set at the start as well
                // as the end decorates the link at both ends.
                GraphConstants.setLineBegin(edge.getAttributes(), 1);
                GraphConstants.setBeginFill(edge.getAttributes(), true);
                GraphConstants.setLineWidth(edge.getAttributes(), 1.0F);

                // add to real model
                cells.add(edge);
            }

            cnt++;
        }

        // build the remaining edges
        Map vedges = new HashMap();

        Iterator edgeIt = edges.iterator();
        while (edgeIt.hasNext()) {
            // Each edge entry is an Object[] of source node, target node and Integer type. Entries
            // with a missing endpoint cell, or with equal user objects at both ends, are skipped.
            Object[] con = (Object[]) edgeIt.next();
            DefaultGraphCell source = (DefaultGraphCell) nodeToCell.get(con[0]);
            DefaultGraphCell target = (DefaultGraphCell) nodeToCell.get(con[1]);
            int type = ((Integer) con[2]).intValue();
            if (source != null && target != null && !source.getUserObject().equals(target.getUserObject())) {
                // The key is the decimal hash of the source cell's toString followed by the
                // target's, so the two directions between a pair get different keys and stay
                // separate edges.
                DefaultEdge edge = (DefaultEdge) vedges.get(source.toString().hashCode() + ""
                    + target.toString().hashCode());
                if (edge == null) {
                    edge = createEdge(source, target, type);
                    cells.add(edge); // add to real model
                    vedges.put(source.toString().hashCode() + "" + target.toString().hashCode(), edge);
                } else {
                    // merge edges with the same source and target
                    if (edge.getUserObject().toString().indexOf(String.valueOf(type)) == -1) {
                        edge.setUserObject(edge.getUserObject().toString() + "," + type);
                    }
                }
            }
        }

        // add all the cells
        m_graph.getGraphLayoutCache().insert(cells.toArray());

    }

    private Icon getFormattedNodeIcon(FormattedNode node) {
        // Consoles are checked first, then agent states in priority order: deadlocked, VSE
        // recording, playing back, validating, then .NET, with the server icon as the agent
        // default. Every branch except the lock and cloud icons switches to its larger variant
        // above eight vertices.
        if (node.getInfo() != null && node.getInfo().isConsole()) {
            return (m_cellCount > 8) ? CLIENT_MANY_ICON : CLIENT_ICON;
        } else if (node.getInfo() != null) {
            if (node.getInfo().isDeadlocked()) {
                return LOCK_ICON;
            } else if (node.getInfo().isVSERecording()) {
                return (m_cellCount > 8) ? VSE_RECORDING_MANY_ICON : VSE_RECORDING_ICON;
            } else if (node.getInfo().isVSEPlayingBack()) {
                return (m_cellCount > 8) ? VSE_PLAYING_BACK_MANY_ICON : VSE_PLAYING_BACK_ICON;
            } else if (node.getInfo().isVSEValidating()) {
                return (m_cellCount > 8) ? VSE_VALIDATING_MANY_ICON : VSE_VALIDATING_ICON;
            } else if (node.getInfo().isDotNet()) {
                return (m_cellCount > 8) ? WINDOWS_MANY_ICON : WINDOWS_ICON;
            } else {
                return (m_cellCount > 8) ? SERVER_MANY_ICON : SERVER_ICON;
            }
        } else if (node.getType() == 50) {
            return (m_cellCount > 8) ? DATABASE_MANY_ICON : DATABASE_ICON;
        } else if (node.getType() == 20) {
            return (m_cellCount > 8) ? WEBSERVER_MANY_ICON : WEBSERVER_ICON;
        } else if (node.getType() == 21) {
            return (m_cellCount > 8) ? WEBSERVER_MANY_ICON : WEBSERVER_ICON;
        } else if (node.getType() == 22) {
            return (m_cellCount > 8) ? WEBSERVER_MANY_ICON : WEBSERVER_ICON;
        } else if (node.getType() == 23) {
            return (m_cellCount > 8) ? WEBSERVER_MANY_ICON : WEBSERVER_ICON;
        } else if (node.getPort() == 80 || node.getPort() == 8080 || node.getPort() == 443) {
            return (m_cellCount > 8) ? WEBSERVER_MANY_ICON : WEBSERVER_ICON;
        } else if (node.isClient()) {
            return CLOUD_ICON;
        } else {
            return (m_cellCount > 8) ? COMPUTER_MANY_ICON : COMPUTER_ICON;
        }
    }

    public void onAgentOffline(IAgentInfo info) {
        // Drops every cached fetch for the agent so its next selection fetches fresh data; the
        // graph and m_cellCache are left until the next update().
        if (!m_setup) return;
        m_vmPropsCache.remove(info);
        m_siCache.remove(info);
        m_j2eeCache.remove(info);
        m_jndiCache.remove(info);
        m_jmxCache.remove(info);
    }

    public void onAgentStatusChanged(final IAgentInfo info) {
        if (!m_setup) return;
        // Agents not drawn in the latest update() have no cell and are ignored.
        final DefaultGraphCell cell = (DefaultGraphCell) m_cellCache.get(info);
        if (cell != null) {
            FormattedNode fn = (FormattedNode) cell.getUserObject();
            // The cast requires the vertex's info to be an AgentInfo2. Copying the new runtime
            // flags into it keeps the tooltip's flag dump current without a rebuild.
            AgentInfo2 info2 = (AgentInfo2) fn.getInfo();
            info2.setRuntimeFlags(info.getRuntimeFlags());
            // Icon, detail and graph updates run later on the event thread, while the flag copy
            // above happens on the calling thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Starts from the server icon and overrides it by priority: alarm gives the
                    // lock, then VSE recording, playing back, validating, then .NET; there is no
                    // console branch here.
                    Icon icon = (m_cellCount > 8) ? SERVER_MANY_ICON : SERVER_ICON;
                    if (info.isInAlarm()) {
                        icon = LOCK_ICON;
                    } else if (info.isVSERecording()) {
                        icon = (m_cellCount > 8) ? VSE_RECORDING_MANY_ICON : VSE_RECORDING_ICON;
                    } else if (info.isVSEPlayingBack()) {
                        icon = (m_cellCount > 8) ? VSE_PLAYING_BACK_MANY_ICON : VSE_PLAYING_BACK_ICON;
                    } else if (info.isVSEValidating()) {
                        icon = (m_cellCount > 8) ? VSE_VALIDATING_MANY_ICON : VSE_VALIDATING_ICON;
                    } else if (info.isDotNet()) {
                        icon = (m_cellCount > 8) ? WINDOWS_MANY_ICON : WINDOWS_ICON;
                    }
                    // The inspector is refreshed only when the changed agent is the one the main
                    // console has selected.
                    if (info.equals(m_mainConsole.getSelectedAgent())) {
                        updateDetails(info);
                    }
                    // The icon lives in the cell's attribute map, so the layout cache must be
                    // reloaded and the graph refreshed before the new icon appears.
                    GraphConstants.setIcon(cell.getAttributes(), icon);
                    m_graph.getGraphLayoutCache().reload();
                    m_graph.refresh();
                }
            });
        }
    }

    public void onStatsFrameReceived(final StatsFrame frame) {
        // Stats frames may arrive off the event thread, so all dataset and chart work is posted to
        // it.
        if (!m_setup) return;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                IAgentInfo info = m_mainConsole.getSelectedAgent();
                // Frames from other agents are dropped, so the charts only follow the selected
                // agent; switching agents does not reset them, but clear() does.
                if (info != null && info.getGuid() == frame.getAgentId()) {
                    // update the summary graphs
                    m_cpuDataset.doShiftLower(new float[] { frame.getCpuUsage() });
                    // Memory readings are divided by 1,000,000 to fit the MB legend, so a heap
                    // reading of 256,000,000 plots as 256.
                    m_memDataset.doShiftLower(new float[] { (frame.getNonHeapUsage() / 1000000L), (frame.getHeapUsage() /
                        1000000L) });
                    // IO readings are multiplied by 8 and divided by 1000 for the Kb/s legend, so
                    // an input of 2500 plots as 20.
                    m_ioDataset.doShiftLower(new float[] { (((frame.getIoIn()) * 8L) / 1000L),
                        (((frame.getIoOut()) * 8L) / 1000L) });
                }
                // trigger repaint of data
                if (m_perfPanel.isShowing()) {
                    m_cpuChart.repaint();
                    m_memChart.repaint();
                    m_ioChart.repaint();
                }
            }
        });
    }

    private void updateDetails(final IAgentInfo info) {
        // Fetches data only for the inspector tab now selected (0 VM Info, 2 J2EE, 3 JNDI, 4 JMX)
        // and always refills the agent table; the Perf tab needs nothing here since stats frames
        // feed it. info must be non-null, as its getters are called without a check.
        if (m_inspectorPane.getSelectedIndex() == 0) {
            Map props = (Map) m_vmPropsCache.get(info);
            // Properties are fetched once per agent and then served from m_vmPropsCache; a failed
            // fetch returns at once, leaving the agent table untouched too.
            if (props == null) {
                try {
                    m_vmPropsCache.put(info, props = AgentClient.getInstance().getDiscoveryClient()
                        .getVMProperties(info));
                } catch (JMSInvocationException e) {
                    e.printStackTrace();
                    return;
                }
            }

            m_vmTable.reset(props.keySet());
            Iterator propIt = props.entrySet().iterator();
            while (propIt.hasNext()) {
                Map.Entry e = (Map.Entry) propIt.next();
                // Property values that are not Strings are shown as a question mark.
                m_vmTable.add((String) e.getKey(), (e.getValue() instanceof String) ? (String) e.getValue() : "?");
            }
        }

        // update the agent details.
        m_agentTable.clear("Agent ID");
        m_agentTable.add("Agent ID", String.valueOf(info.getGuid()));
        m_agentTable.clear("Agent Name");
        m_agentTable.add("Agent Name", (info.isConsole() ? "Console " : " ") + info.getName());
        m_agentTable.clear("Agent Version");
        m_agentTable.add("Agent Version", info.getVersion());
        m_agentTable.clear("Machine");
        m_agentTable.add("Machine", info.getMachine() + " [" + info.getIp() + "]");
        m_agentTable.clear("Main Class");
        // An agent that reports no main class is shown with the Bootstrap class name instead.
        m_agentTable.add("Main Class", (info.getMainClass() != null ? info.getMainClass()
                                                                   : "com.obvelor.lisa.remote.Bootstrap"));
        m_agentTable.clear("PID");
        m_agentTable.add("PID", "" + info.getPid());
        m_agentTable.clear("FLAGS");
        m_agentTable.add("FLAGS", AgentInfoUtils.getFlagsDebug(info));

        if (m_inspectorPane.getSelectedIndex() == 2) {
            // Server info is fetched once per agent into m_siCache; a failed fetch is only
            // printed.
            String serverInfo = (String) m_siCache.get(info);
            if (serverInfo == null) {
                try {
                    m_siCache.put(info, serverInfo = AgentClient.getInstance().getDiscoveryClient().getServerInfo(info));
                } catch (JMSInvocationException e) {
                    e.printStackTrace();
                }
            }
            // Server info goes in as the combo's first item, which the combo listener skips when
            // loading configuration trees.
            m_j2eeApps.addItem(serverInfo);

            // Web applications are cached per agent like the server info; a failed fetch is
            // printed and falls back to the empty array below, so the combo then holds only the
            // server info.
            WebApplication[] webApps = (WebApplication[]) m_j2eeCache.get(info);
            if (webApps == null) {
                try {
                    m_j2eeCache.put(info, webApps = AgentClient.getInstance().getDiscoveryClient().getWebApps(info));
                } catch (JMSInvocationException e) {
                    e.printStackTrace();
                }
            }
            if (webApps == null) webApps = new WebApplication[0];
            for (int i = 0; i < webApps.length; i++) {
                m_j2eeApps.addItem(webApps[i]);
            }
        }

        if (m_inspectorPane.getSelectedIndex() == 3) {
            // The JNDI root is fetched from the agent every time this tab is shown, and stored in
            // m_jndiCache.
            ClassNode jndiRoot = null;
            if (jndiRoot == null) {
                try {
                    m_jndiCache.put(info, jndiRoot = AgentClient.getInstance().getDiscoveryClient().getJNDIRoot(info));
                } catch (JMSInvocationException e) {
                    e.printStackTrace();
                }
            }

            // The forward loop rereads getRowCount, so rows revealed by each expansion are
            // expanded too and the whole JNDI tree ends up open.
            DefaultTreeModel model = (DefaultTreeModel) m_jndiTree.getModel();
            model.setRoot(jndiToNode(jndiRoot));
            model.reload();
            for (int i = 0; i < m_jndiTree.getRowCount(); i++) {
                m_jndiTree.expandRow(i);
            }
        }

        if (m_inspectorPane.getSelectedIndex() == 4) {
            // A cached JMX tree is shown at once; otherwise a placeholder is shown while a
            // background thread fetches it, keeping the event thread free during the call.
            ClassNode jmxRoot = (ClassNode) m_jmxCache.get(info);
            final DefaultTreeModel model = (DefaultTreeModel) m_jmxTree.getModel();
            if (jmxRoot == null) {
                // The placeholder row sits under a hidden root, so the user sees a single
                // Loading... entry.
                DefaultMutableTreeNode root = new DefaultMutableTreeNode("", true);
                root.add(new DefaultMutableTreeNode("Loading...", true));
                model.setRoot(root);
                new Thread() {
                    public void run() {
                        try {
                            m_jmxCache.put(info, AgentClient.getInstance().getDiscoveryClient().getJMXRoot(info));
                        } catch (JMSInvocationException e) {
                            e.printStackTrace();
                        }
                        // The tree model is only touched back on the event thread. If the fetch
                        // failed the cache holds nothing and the Loading... placeholder stays.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ClassNode jmxRoot = (ClassNode) m_jmxCache.get(info);
                                if (jmxRoot != null) {
                                    model.setRoot(jmxToNode(jmxRoot));
                                    model.reload();
                                    int rowCnt = m_jmxTree.getRowCount();
                                    // Counting down from a row count read once expands only the
                                    // rows visible right after reload, one level deep; opening
                                    // from the bottom keeps the indices of rows not yet visited
                                    // valid.
                                    for (int i = rowCnt - 1; i > -1; i--) {
                                        m_jmxTree.expandRow(i);
                                    }
                                }
                            }
                        });
                    }
                }.start();
            } else {
                // The cached branch rebuilds the tree nodes from the cached ClassNode on every
                // visit and expands them the same way.
                model.setRoot(jmxToNode(jmxRoot));
                model.reload();
                int rowCnt = m_jmxTree.getRowCount();
                for (int i = rowCnt - 1; i > -1; i--) {
                    m_jmxTree.expandRow(i);
                }
            }
        }
    }

    /**
     * The CPU Graph.
     */
    private JComponent addCPUGraph() {
        // create the chart properties
        Object2DProperties object2DProps = new Object2DProperties();
        // Sets up m_cpuChart once with its title, a single CPU % legend entry, fixed axis labels
        // and a filled line graph, then returns it for the perf panel.
        object2DProps.setObjectTitleText("CPU Usage (Last 60 seconds)");
        object2DProps.setObjectBorderThicknessModel(1);
        Chart2DProperties chart2DProps = new Chart2DProperties();
        LegendProperties legendProps = new LegendProperties();
        String[] legendLabels = new String[] { "CPU %" };
        legendProps.setLegendLabelsTexts(legendLabels);
        GraphChart2DProperties graphChart2DProps = new GraphChart2DProperties();
        // These axis labels are fixed text and do not follow the dataset, so they must change
        // together with the 60-slot size of the datasets.
        String[] labelsAxisLabels = new String[] { "0", "10", "20", "30", "40", "50", "60" };
        graphChart2DProps.setLabelsAxisLabelsTexts(labelsAxisLabels);
        graphChart2DProps.setLabelsAxisTicksAlignment(0);
        GraphProperties graphProps = new GraphProperties();
        graphProps.setGraphBarsExistence(false);
        graphProps.setGraphLinesExistence(true);
        graphProps.setGraphLinesFillInterior(true);
        graphProps.setGraphLinesThicknessModel(1);
        graphProps.setGraphAllowComponentAlignment(true);
        graphProps.setGraphComponentsAlphaComposite(GraphProperties.ALPHA_COMPOSITE_MEDIUM);

        MultiColorsProperties multiColorsProps = new MultiColorsProperties();

        m_cpuChart.setObject2DProperties(object2DProps);
        m_cpuChart.setChart2DProperties(chart2DProps);
        m_cpuChart.setLegendProperties(legendProps);
        m_cpuChart.setGraphChart2DProperties(graphChart2DProps);
        m_cpuChart.addGraphProperties(graphProps);
        // The chart keeps m_cpuDataset, so later set and doShiftLower calls on the dataset show on
        // the next repaint without touching the chart.
        m_cpuChart.addDataset(m_cpuDataset);
        m_cpuChart.addMultiColorsProperties(multiColorsProps);

        return m_cpuChart;

    }

    /**
     * The memory graph.
     */
    private JComponent addMemoryGraph() {
        // create the chart properties
        Object2DProperties object2DProps = new Object2DProperties();
        // Same layout as the CPU chart but with two unfilled, thicker lines; the legend order,
        // native first and heap second, matches the float array in onStatsFrameReceived.
        object2DProps.setObjectTitleText("Memory Usage (Last 60 seconds)");
        object2DProps.setObjectBorderThicknessModel(1);
        Chart2DProperties chart2DProps = new Chart2DProperties();
        LegendProperties legendProps = new LegendProperties();
        String[] legendLabels = new String[] { "Native (MB)", "Heap (MB)" };
        legendProps.setLegendLabelsTexts(legendLabels);
        GraphChart2DProperties graphChart2DProps = new GraphChart2DProperties();
        String[] labelsAxisLabels = new String[] { "0", "10", "20", "30", "40", "50", "60" };
        graphChart2DProps.setLabelsAxisLabelsTexts(labelsAxisLabels);
        graphChart2DProps.setLabelsAxisTicksAlignment(0);
        GraphProperties graphProps = new GraphProperties();
        graphProps.setGraphBarsExistence(false);
        graphProps.setGraphLinesExistence(true);
        graphProps.setGraphLinesFillInterior(false);
        graphProps.setGraphLinesThicknessModel(2);
        graphProps.setGraphAllowComponentAlignment(true);
        graphProps.setGraphComponentsAlphaComposite(GraphProperties.ALPHA_COMPOSITE_MEDIUM);
        MultiColorsProperties multiColorsProps = new MultiColorsProperties();

        m_memChart.setObject2DProperties(object2DProps);
        m_memChart.setChart2DProperties(chart2DProps);
        m_memChart.setLegendProperties(legendProps);
        m_memChart.setGraphChart2DProperties(graphChart2DProps);
        m_memChart.addGraphProperties(graphProps);
        m_memChart.addDataset(m_memDataset);
        m_memChart.addMultiColorsProperties(multiColorsProps);

        return m_memChart;

    }

    private JComponent addIOGraph() {
        // create the chart properties
        Object2DProperties object2DProps = new Object2DProperties();
        // Same layout as the memory chart, with IO in as the first set and IO out as the second,
        // matching the order in onStatsFrameReceived.
        object2DProps.setObjectTitleText("IO Throughput (Last 60 seconds)");
        object2DProps.setObjectBorderThicknessModel(1);
        Chart2DProperties chart2DProps = new Chart2DProperties();
        LegendProperties legendProps = new LegendProperties();
        String[] legendLabels = new String[] { "IO In (Kb/s)", "IO Out (Kb/s)" };
        legendProps.setLegendLabelsTexts(legendLabels);
        GraphChart2DProperties graphChart2DProps = new GraphChart2DProperties();
        String[] labelsAxisLabels = new String[] { "0", "10", "20", "30", "40", "50", "60" };
        graphChart2DProps.setLabelsAxisLabelsTexts(labelsAxisLabels);
        graphChart2DProps.setLabelsAxisTicksAlignment(0);
        GraphProperties graphProps = new GraphProperties();
        graphProps.setGraphBarsExistence(false);
        graphProps.setGraphLinesExistence(true);
        graphProps.setGraphLinesFillInterior(false);
        graphProps.setGraphLinesThicknessModel(2);
        graphProps.setGraphAllowComponentAlignment(true);
        graphProps.setGraphComponentsAlphaComposite(GraphProperties.ALPHA_COMPOSITE_MEDIUM);
        MultiColorsProperties multiColorsProps = new MultiColorsProperties();

        m_ioChart.setObject2DProperties(object2DProps);
        m_ioChart.setChart2DProperties(chart2DProps);
        m_ioChart.setLegendProperties(legendProps);
        m_ioChart.setGraphChart2DProperties(graphChart2DProps);
        m_ioChart.addGraphProperties(graphProps);
        m_ioChart.addDataset(m_ioDataset);
        m_ioChart.addMultiColorsProperties(multiColorsProps);

        return m_ioChart;

    }

    /**
     * Create vertex on specified location with specified label and size
     * 
     * @param userObject
     *            user object to associate for the vertex
     * @param icon
     *            icon of the vertex
     * @param x
     *            x-vert pos
     * @param y
     *            y-vert pos
     * @param w
     *            width
     * @param h
     *            height
     * @return cell
     */
    private static DefaultGraphCell createVertex(Object userObject, Icon icon, double x, double y, double w, double h) {
        // Create vertex with the given label
        DefaultGraphCell cell = new DefaultGraphCell();
        // Set the label
        cell.setUserObject(userObject);
        // Set bounds
        GraphConstants.setBounds(cell.getAttributes(), new Rectangle2D.Double(x, y, w, h));
        // Not editable
        GraphConstants.setEditable(cell.getAttributes(), false);
        // Set icon
        GraphConstants.setIcon(cell.getAttributes(), icon);
        // Add a port
        DefaultPort port = new DefaultPort();
        // The port becomes child 0 of the cell, which createEdge reads back with getChildAt(0) to
        // attach edges.
        cell.add(port);
        port.setParent(cell);
        return cell;
    }

    /**
     * Create an edge between source and target vertex
     * 
     * @param s
     *            source cell
     * @param t
     *            target cell
     * @param type
     *            type of edge
     * @return Edge
     */
    private static DefaultEdge createEdge(DefaultGraphCell s, DefaultGraphCell t, int type) {
        // Create Edge
        DefaultEdge edge = new DefaultEdge();

        // Known type codes get a text label and 0 gives an empty one; any other code is shown as
        // its decimal number. update later appends further codes when it merges edges between the
        // same cells.
        switch (type) {
            case 0:
                edge.setUserObject("");
                break;
            case 20:
                edge.setUserObject("HTTP");
                break;
            case 21:
                edge.setUserObject("HTTPS");
                break;
            case 30:
                edge.setUserObject("RMI");
                break;
            case 40:
                edge.setUserObject("EJB");
                break;
            case 50:
                edge.setUserObject("JDBC");
                break;
            case 60:
                edge.setUserObject("JMS");
                break;
            default:
                edge.setUserObject(String.valueOf(type));
        }

        // Set Source
        edge.setSource(s.getChildAt(0));
        // Set Target
        edge.setTarget(t.getChildAt(0));
        // Set Line to End Arrow
        GraphConstants.setLineEnd(edge.getAttributes(), 1);
        GraphConstants.setEndFill(edge.getAttributes(), true);
        // The label runs along the edge, and the edge cannot be edited in place.
        GraphConstants.setLabelAlongEdge(edge.getAttributes(), true);
        GraphConstants.setEditable(edge.getAttributes(), false);
        return edge;
    }

    /**
     * GraphSelectionListener
     */
    public void valueChanged(GraphSelectionEvent event) {
        // clear the last state
        m_agentTable.clear();
        m_vmTable.clear();
        m_j2eeApps.removeAllItems();
        m_j2eeConfigTree.clear();

        // After the inspector is cleared, only a vertex carrying a FormattedNode fills it again;
        // selecting an edge or nothing leaves it empty.
        DefaultGraphCell cell = (DefaultGraphCell) m_graph.getSelectionCell();
        if (cell != null) {
            Object uo = cell.getUserObject();
            if (uo instanceof FormattedNode) {
                FormattedNode fn = (FormattedNode) uo;
                IAgentInfo info = fn.getInfo();
                if (info != null) {
                    updateDetails(info);
                    // The main console's selection follows the graph; if it does not know the
                    // agent yet, its agent list is refreshed and the selection tried once more.
                    if (!m_mainConsole.setSelectedAgent(info.getGuid())) {
                        m_mainConsole.updateAgents();
                        m_mainConsole.setSelectedAgent(info.getGuid());
                    }
                } else {
                    // For external systems the VM table lists the node's clients, each with an
                    // empty value.
                    m_vmTable.reset(new ArrayList());
                    Iterator clientIt = fn.getClientList().iterator();
                    while (clientIt.hasNext()) {
                        String client = (String) clientIt.next();
                        m_vmTable.add(client, "");
                    }
                }
            }
        }
    }

    private DefaultMutableTreeNode jndiToNode(ClassNode classNode) {
        // Mirrors a ClassNode tree depth for depth as DefaultMutableTreeNodes whose user objects
        // are the ClassNodes; child order follows the iteration order of getChildren.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(classNode, true);
        Set children = classNode.getChildren();
        Iterator childIt = children.iterator();
        while (childIt.hasNext()) {
            ClassNode childClassNode = (ClassNode) childIt.next();
            DefaultMutableTreeNode childNode = jndiToNode(childClassNode);
            node.add(childNode);
        }

        return node;
    }

    private DefaultMutableTreeNode jmxToNode(ClassNode classNode) {
        // Wraps the root ClassNode and builds its subtree with jndiToNode, giving the same mirror
        // shape that JMXTreeCellRenderer and the JMX selection listener read back.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(classNode, true);
        Set children = classNode.getChildren();
        Iterator childIt = children.iterator();
        while (childIt.hasNext()) {
            ClassNode childClassNode = (ClassNode) childIt.next();
            DefaultMutableTreeNode childNode = jndiToNode(childClassNode);
            node.add(childNode);
        }

        return node;
    }

    /**
     * A tree cell renderer for JNDI
     */
    private class JNDITreeCellRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {

            // Default rendering runs first for colours and selection state; for ClassNode rows the
            // text becomes the name plus the value in parentheses only when the value is
            // non-empty, and leaves get a different icon from contexts.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object classNode = node.getUserObject();
            if (classNode instanceof ClassNode) {
                ClassNode cn = (ClassNode) classNode;
                setText(cn.getName() + ((cn.getValue() != null && cn.getValue().length() > 0) ? " (" + cn.getValue() +
                ")" : ""));
                setIcon((leaf) ? JNDI_ICON : JNDI_CONTEXT_ICON);

            }

            return this;
        }
    }

    /**
     * A tree cell renderer for JMX
     */
    private class JMXTreeCellRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {

            // Default rendering runs first; for ClassNode rows the text shows name: value whenever
            // the value is non-null, even when it is empty, and the icon follows the modifiers
            // code.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object classNode = node.getUserObject();
            if (classNode instanceof ClassNode) {
                ClassNode cn = (ClassNode) classNode;
                setText(cn.getName() + ((cn.getValue() != null) ? ": " + cn.getValue() : ""));
                // modifiers: 0 = MBean, 1 = attribute, 2 = operation, 3 = notification
                if (cn.getModifiers() == 0) {
                    setIcon(JMX_MBEAN_ICON);
                } else if (cn.getModifiers() == 1) {
                    setIcon(JMX_MBEAN_ATTRIBUTE_ICON);
                } else if (cn.getModifiers() == 2) {
                    setIcon(JMX_MBEAN_OPERATION_ICON);
                } else if (cn.getModifiers() == 3) {
                    setIcon(JMX_MBEAN_NOTIFICATION_ICON);
                } else {
                    setIcon(null);
                }
            }

            return this;
        }
    }
}
