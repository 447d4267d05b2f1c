/*
 * Shows one connected process in a single internal frame: a toolbar of remote actions, a summary
 * table, lists of deployed extensions, live CPU, memory, IO and transaction graphs, and
 * collapsible panes with property tables, JMX and JNDI trees, listening ports and settings. The
 * constructor calls setup, which builds everything once. Remote data is fetched on background
 * threads, and the results are applied on the Swing thread through SwingUtilities.invokeLater.
 * After setup, onAgentStatusChanged, onStatsFrameReceived and onNotificationReceived update the
 * table row, buttons, graphs, extension lists and settings viewer that setup stored in fields, so
 * setup must run before these callbacks.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AbstractAgentConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.NavActions;
import com.obvelor.lisa.remote.devconsole.TroubleShooter;
import com.obvelor.lisa.remote.devconsole.graph.RollingTimeGraph;
import com.obvelor.lisa.remote.devconsole.ui.DetailsDialog;
import com.obvelor.lisa.remote.devconsole.ui.JActionableTabbedPane;
import com.obvelor.lisa.remote.devconsole.ui.JLinkLabel;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.stats.IStatsFrame;
import com.obvelor.lisa.remote.stats.InternalStatsFrame;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.AgentInfoUtils;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.management.openmbean.CompositeData;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

/**
 * m_info, m_client, m_mainConsole, m_view, m_setup, m_dimension and m_location are not declared
 * here and come from AbstractAgentConsole. Every remote call below goes through m_client or
 * AgentClient.getInstance(), and every failure is passed to m_mainConsole.onConsoleException.
 */
@SuppressWarnings({ "serial", "boxing", "unchecked" })
public class OverviewConsole extends AbstractAgentConsole {
    
    // Icons are loaded once, when the class is initialized, and every window shares them.
    // JMX_MBEAN_ICON and JNDI_CONTEXT_ICON load the same image, and so do JNDI_ICON and
    // JMX_MBEAN_OPERATION_ICON.
    private static final Icon NO_ICON                    = AgentConsole.getIcon("noicon.png");
    private static final Icon AGENT_ICON                 = AgentConsole.getIcon("server24.png");
    private static final Icon CONSOLE_ICON               = AgentConsole.getIcon("client24.png");
    private static final Icon EXTENSION_ICON             = AgentConsole.getIcon("extension.png");
    private static final Icon RELOAD_ICON                = AgentConsole.getIcon("reload.png");
    private static final Icon RELOAD_HOVER_ICON          = AgentConsole.getIcon("reload_hover.png");
    private static final Icon RELOAD_CLICK_ICON          = AgentConsole.getIcon("reload_click.png");
    private static final Icon JNDI_CONTEXT_ICON          = AgentConsole.getIcon("blue.png");
    private static final Icon JNDI_ICON                  = AgentConsole.getIcon("orange.png");
    private static final Icon JMX_MBEAN_ICON             = AgentConsole.getIcon("blue.png");
    private static final Icon JMX_MBEAN_ATTRIBUTE_ICON   = AgentConsole.getIcon("green.png");
    private static final Icon JMX_MBEAN_OPERATION_ICON   = AgentConsole.getIcon("orange.png");
    private static final Icon JMX_MBEAN_NOTIFICATION_ICON   = AgentConsole.getIcon("purple.png");
    private static final Icon LOCK_ICON                  = AgentConsole.getIcon("c_public.png");
    private static final Icon UNLOCK_ICON                = AgentConsole.getIcon("c_private.png");
    private static final Icon DECRYPT_ICON               = AgentConsole.getIcon("c_protected.png");
    private static final Icon PATCH_ICON                 = AgentConsole.getIcon("patch.png");
    private static final Icon DISCONNECT_ICON            = AgentConsole.getIcon("split.png");
    private static final Icon TROUBLE_ICON               = AgentConsole.getIcon("bow.png");
    private static final Icon SERVICE_ICON               = AgentConsole.getIcon("NewAgent_16.png");
    private static final Icon KILL_ICON                  = AgentConsole.getIcon("killProcess.png");
    private static final Icon HEAP_DUMP_ICON             = AgentConsole.getIcon("DumpHeap2_16.png");
    private static final Icon GC_ICON                    = AgentConsole.getIcon("gc.png");
    private static final Icon PF_ON_ICON                 = AgentConsole.getIcon("AgentCaptureOn_16.png");
    private static final Icon PF_OFF_ICON                = AgentConsole.getIcon("AgentCaptureOff_16.png");
    private static final Icon PROFILING_ON_ICON             = AgentConsole.getIcon("ClockGo_16.png");
    private static final Icon PROFILING_OFF_ICON            = AgentConsole.getIcon("ClockStop_16.png");
    private static final Icon VS_PASSTHRU_ICON           = AgentConsole.getIcon("VSEpassthru_16.png");
    private static final Icon VS_RECORDING_ICON          = AgentConsole.getIcon("VSErec_16.png");
    private static final Icon VS_PLAYBACK_ICON           = AgentConsole.getIcon("VSEplay_16.png");
    private static final Icon VS_VALIDATE_ICON           = AgentConsole.getIcon("VSEvalidate_16.png");
    private static final Icon WARNING_ICON               = AgentConsole.getIcon("warning.png");

    // Unit constants for the graphs. MEGA is 1024*1024 = 1048576, so 268435456 bytes plots as 256.
    // BITS and KILO turn a value in bytes into kilobits, e.g. 2048 gives 8*2048/1024 = 16.
    private static final long BITS = 8;
    private static final long KILO = 1024;
    private static final long MEGA = KILO * KILO;

    // Toggle and mode buttons, created by buildActionsPanel. onAgentStatusChanged resets their
    // icons and tooltips without a null check, so they must exist before that callback runs.
    private JButton m_pf;
    private JButton m_prof;
    private JButton m_vse;
    // Summary table. Its rows sit at fixed positions: 8 is the command line and 9 the flags. The
    // renderer and onAgentStatusChanged both address these rows by index, so inserting a row in
    // buildSummary shifts both.
    private JTable m_detailsTable;
    // Kept so that onNotificationReceived can reload weights or settings in the viewer that is
    // already shown.
    private SettingsViewer m_settingsViewer;
    private JTable m_vmPropsTable;
    private JTable m_sysPropsTable;
    private JTree m_jmxTree;
    private JTree m_jndiTree;
    private JTextPane m_portsPane;
    // Remote JMX and JNDI roots per agent info. The background loaders fill these maps, and the
    // Swing thread reads them back. Keys match by the IAgentInfo's equals and hashCode, as HashMap
    // requires.
    private final Map<IAgentInfo, ClassNode> m_jmxCache = new HashMap<>();
    private final Map<IAgentInfo, ClassNode> m_jndiCache = new HashMap<>();
    // Created in buildPerfPanel and fed by onStatsFrameReceived. m_txnGraph is created for every
    // process, even when it is not displayed, so updates never meet a null graph.
    private RollingTimeGraph m_cpuGraph;    
    private RollingTimeGraph m_memGraph;
    private RollingTimeGraph m_ioGraph;
    private RollingTimeGraph m_txnGraph;
    // Created together with the object, so buildExtensionsPanel can clear and refill the same
    // panel on each rebuild while it stays in place in the layout.
    private JPanel m_extPanel = new JPanel(new BorderLayout());
    
    /**
     * Creates the overview window for the given agent.
     * @param mainConsole the main console
     * @param info the agent shown
     * @param dimension the window size
     * @param location the window location
     */
    public OverviewConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
        // The superclass call must come first. m_view's icon depends on whether the process is an
        // agent. setup then builds all content from m_info, m_dimension and m_location, so the
        // window is complete when the constructor returns.
        super(mainConsole, info, dimension, location);               
        setTitle("Overview");
        m_view.setIcon(m_info.isAgent() ? AGENT_ICON : CONSOLE_ICON);
        m_view.setToolTipText("Show Summary View");
        m_view.setText("Overview");
        setup();
    }
    
    /**
     * setup() - Builds the window content, only once.
     */    
    public void setup() {
        // m_setup makes setup run once: a second call returns at once instead of adding a second
        // copy of every panel. The same flag lets onStatsFrameReceived ignore frames until the
        // graphs exist.
        if(m_setup) return;
        m_setup = true;

        // Set the Icon
        this.setFrameIcon(NO_ICON);
        
        // Set Size and Visibility
        this.setSize(m_dimension);
        this.setVisible(true);
        this.setLocation(m_location);

        // Build Task List
        JXTaskPaneContainer navList = new JXTaskPaneContainer();
        navList.setBackground(Color.white);
        JXTaskPane overview = new JXTaskPane("Overview");
        // Each builder creates the components it stores in fields, and the callbacks later depend
        // on them: m_pf, m_prof and m_vse here, and the graphs in buildPerfPanel.
        // buildExtensionsPanel starts background fetches, so the extension lists fill in after
        // setup returns.
        JComponent actions = buildActionsPanel();
        JComponent summary = buildSummary();
        JScrollPane epp = new JScrollPane(buildExtensionsPanel());
        epp.setBorder(null);
        JScrollPane spp = new JScrollPane(buildPerfPanel());
        spp.setBorder(null);
        
        // Blank labels act as vertical spacers between the sections of the task pane.
        overview.add(actions);
        overview.add(new JLabel(" "));
        overview.add(summary);
        overview.add(epp);
        overview.add(new JLabel(" "));
        overview.add(spp);
        navList.add(overview);
        
        JXTaskPane advanced = new JXTaskPane("Details");
        // buildAdvancedDetails starts its property, JMX, JNDI and ports fetches now, even though
        // the pane starts collapsed, so loading does not wait for the user to expand it.
        advanced.add(buildAdvancedDetails());
        advanced.setCollapsed(true);
        if(AgentConsole.isApplet()) advanced.getContentPane().setBackground(Color.white);
        navList.add(advanced);
        
        JXTaskPane settings = new JXTaskPane("Settings");
        // The viewer is assigned to m_settingsViewer as it is added, because notifications refresh
        // it later.
        settings.add(m_settingsViewer = new SettingsViewer(m_mainConsole, m_info));
        settings.setCollapsed(true);
        if(AgentConsole.isApplet()) settings.getContentPane().setBackground(Color.white);
        navList.add(settings);
        
        // The whole task list scrolls as one borderless unit inside the frame.
        JScrollPane nlsp = new JScrollPane(navList);
        nlsp.setBorder(null);
        add(nlsp);
        if(AgentConsole.isApplet()) overview.getContentPane().setBackground(Color.white);
    }

    /**
     * buildSummary() - Builds the Summary Section of the Overview Console 
     * @return JComponent
     * 
     */    
    private JComponent buildSummary() {
        // Three columns with blank headers: the label, the value, and a narrow column in which a
        // non-null cell marks a row that has a details button.
        Vector<String> columns = new Vector<>();
        columns.add("");
        columns.add("");
        columns.add("");
        Vector<Vector<String>> rows = new Vector<>();
        
        // Every row is [label, value, details text]. The third entry stays null unless the row
        // needs a details dialog.
        Vector<String> row1 = new Vector<>();
        row1.add("Agent Name:");
        row1.add(m_info.getName() + " (ID: " + m_info.getGuid() + ") (PID: " + m_info.getPid() + ")");
        row1.add(null); // column 2 is for "details" button
        rows.add(row1);

        Vector<String> row2 = new Vector<>();
        row2.add("Agent Version:");
        row2.add(m_info.getVersion());
        row2.add(null); // column 2 is for "details" button
        rows.add(row2);

        Vector<String> row25 = new Vector<>();
        row25.add("Agent Directory:");
        row25.add(m_info.getAgentDir());
        row25.add(null); // column 2 is for "details" button
        rows.add(row25);
        
        Vector<String> row3 = new Vector<>();
        row3.add("OS:");
        row3.add(m_info.getOS());
        row3.add(null); // column 2 is for "details" button
        rows.add(row3);

        Vector<String> row4 = new Vector<>();
        row4.add("Machine:");
        row4.add(m_info.getMachine() + " (" + m_info.getIp() + ")");
        row4.add(null); // column 2 is for "details" button
        rows.add(row4);

        Vector<String> row5 = new Vector<>();
        row5.add("VM Name:");
        row5.add(m_info.getJVMName());
        row5.add(null); // column 2 is for "details" button
        rows.add(row5);

        Vector<String> row6 = new Vector<>();
        row6.add("VM Version:");
        row6.add(m_info.getJVMVersion());
        row6.add(null); // column 2 is for "details" button
        rows.add(row6);

        Vector<String> row65 = new Vector<>();
        row65.add("Working Directory:");
        row65.add(m_info.getWorkingDir());
        row65.add(null); // column 2 is for "details" button
        rows.add(row65);

        Vector<String> row7 = new Vector<>();
        row7.add("Cmd Line:");
        row7.add(m_info.getCommandLine());
        // Only the command line puts text in column 2. That text is drawn as the "..." button, and
        // a click opens the same text split at spaces.
        row7.add(m_info.getCommandLine());
        rows.add(row7);

        Vector<String> row8 = new Vector<>();
        row8.add("Flags:");
        row8.add(AgentInfoUtils.getFlagsDebug(m_info));
        row8.add(null); // column 2 is for "details" button
        rows.add(row8);

        // JTable(Vector, Vector) backs the rows with a DefaultTableModel. onAgentStatusChanged
        // later writes the flags cell through getModel().
        m_detailsTable = new JTable(rows, columns);
        m_detailsTable.setBackground(this.getBackground());
        m_detailsTable.setRowSelectionAllowed(false);
        // The label column is fixed at 200 px and the button column is capped at 20 px, so the
        // value column takes the remaining width.
        m_detailsTable.getColumnModel().getColumn(0).setMinWidth(200);
        m_detailsTable.getColumnModel().getColumn(0).setMaxWidth(200);
        m_detailsTable.getColumnModel().getColumn(2).setMaxWidth(20);
        m_detailsTable.setRowHeight(23);
        m_detailsTable.setShowGrid(false);
        Font defaultFont = m_detailsTable.getFont();
        // Every cell uses a bold 10-point font in the table's default font family.
        Font boldFont = new Font(defaultFont.getName(), Font.BOLD, 10);
        m_detailsTable.setFont(boldFont);
        // A single renderer serves every cell, since all columns hold Objects. Columns 0 and 1
        // render as labels; column 2 renders as a button or as an empty cell.
        m_detailsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
           
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                
                // Every cell value here is a String or null, so the cast holds.
                String text = (String)value;
                if (column == 0 || column == 1) {
                    JComponent lbl = (JComponent)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    if(row == 8 && column == 1) {
                    // command line: one space-separated part per tooltip line
                        text = "<html>" + StringUtils.concat(DetailsDialog.split(text, ' ').toArray(), "<br/>") + "</html>";
                    }
                    // Tooltips appear only on the value column, so values that the cell cuts off
                    // can still be read in full. Labels get no tooltip.
                    lbl.setToolTipText(column == 1 ? text : null);                
                    return lbl;
                }
                // A new JButton built for each paint only draws the button. It never receives
                // clicks; the table's mouse listener below handles them. The button copies the
                // default renderer's background, so the row looks uniform.
                if(text != null) {
                    JButton b = new JButton("...");
                    b.setContentAreaFilled(true);
                    b.setBackground(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).getBackground());
                    return b;
                } else {
                    return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
            }
            
        });
        // mouse listener for the "details" buttons so we can popup
        m_detailsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // The click point is mapped to a cell. rowAtPoint returns -1 for a point below the
                // last row, and the check below rejects that.
                int row = m_detailsTable.rowAtPoint(e.getPoint());
                int column = m_detailsTable.columnAtPoint(e.getPoint());
                if(row > -1 && column == 2) {
                    String text = (String)m_detailsTable.getValueAt(row, column);
                    if(text != null) {
                        // The dialog shows the parts that DetailsDialog.split cuts at spaces,
                        // joined by newlines, so each command-line argument gets its own line.
                        DetailsDialog dd = new DetailsDialog(StringUtils.concat(DetailsDialog.split(text, ' ').toArray(), "\n"));
                        dd.setVisible(true);
                    }
                }
            }
            
        });        
        return m_detailsTable;
    }
    
    /**
     * buildPerfPanel() - Builds the Perf Panel of the Overview Console 
     * @return JComponent
     * 
     */    
    private JComponent buildPerfPanel() {
        JPanel perfPanel = new JPanel();
        // The last argument equals the number of values each later add call passes: one for CPU
        // and transactions, and two for memory (non-heap, heap) and IO (in, out). Legend indexes 0
        // and 1 refer to those two values.
        m_cpuGraph = new RollingTimeGraph("CPU Usage", 60, 6, 1);
        m_memGraph  = new RollingTimeGraph("Memory Usage", 60, 6, 2);
        m_ioGraph = new RollingTimeGraph("IO Usage", 60, 6, 2);
        m_txnGraph  = new RollingTimeGraph("PF Transactions/s", 60, 6, 1);
        m_memGraph.setLegendText(0, "Non Heap Memory");
        m_memGraph.setLegendText(1, "Heap Memory");
        m_ioGraph.setLegendText(0, "Bytes In");
        m_ioGraph.setLegendText(1, "Bytes Out");
        perfPanel.add(m_cpuGraph);
        perfPanel.add(m_memGraph);
        perfPanel.add(m_ioGraph);
        // The transactions graph is placed only for a broker. It still exists for every other
        // process, so onStatsFrameReceived can feed it unconditionally.
        if(m_info.isBroker()) perfPanel.add(m_txnGraph);
        if(AgentConsole.isApplet()) {
            perfPanel.setBackground(Color.white);
            m_cpuGraph.setBackground(Color.white);
            m_memGraph.setBackground(Color.white);
            m_ioGraph.setBackground(Color.white);
            m_txnGraph.setBackground(Color.white);
        }
        return perfPanel;
    }
    
    /**
     * buildActionsPanel() - Builds the Actions Panel in the Overview Console 
     * @return JComponent
     * 
     */    
    private JComponent buildActionsPanel() {
        JToolBar actions = new JToolBar();
        actions.setFloatable(false);
        actions.setBorder(null);
        actions.setOpaque(true);
        JLabel legend = new JLabel("General Actions: ");
        legend.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        final JButton unlockMenu = new JButton();
        // An unprotected process gets a disabled lock button. A protected one gets an active
        // unlock button, whose tooltip depends on whether a token is present and NavActions
        // reports the agent as unlocked.
        if(!m_info.isProtected()) {
            unlockMenu.setEnabled(false);
            unlockMenu.setIcon(LOCK_ICON);
            unlockMenu.setToolTipText(m_info.getName() + " is not protected");
            
        } else {
            if(m_info.getToken() != null && NavActions.isUnlocked(m_client, m_info)) {
                unlockMenu.setIcon(UNLOCK_ICON);
                unlockMenu.setToolTipText("Unlock Agent with a different token");
            } else {
                unlockMenu.setIcon(UNLOCK_ICON);
                unlockMenu.setToolTipText("Unlock Agent");
            }
        }
        unlockMenu.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                // After the unlock dialog the agent is checked again. If it is still locked, the
                // token input is reported as failed in a warning dialog.
                NavActions.unlock(m_mainConsole, m_info);
                if(NavActions.isUnlocked(m_client, m_info)) {
                    unlockMenu.setIcon(UNLOCK_ICON);
                    unlockMenu.setToolTipText("Unlock Agent with a different token");
                } else {
                    unlockMenu.setIcon(UNLOCK_ICON);
                    unlockMenu.setToolTipText("Unlock Agent");
                    JOptionPane.showMessageDialog(OverviewConsole.this, "Token input failed", "Warning", JOptionPane.WARNING_MESSAGE, WARNING_ICON);
                }
            }
            
        });
        JButton decryptMenu = new JButton(DECRYPT_ICON);
        decryptMenu.setToolTipText("Enter Decryption Key");
        decryptMenu.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                NavActions.decrypt(m_mainConsole, m_info);
            }
            
        });
        JButton disconnectMenu = new JButton(DISCONNECT_ICON);
        disconnectMenu.setToolTipText("Force Disconnect");
        disconnectMenu.setIcon(DISCONNECT_ICON);
        disconnectMenu.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                // Disconnect, terminate and heap dump each ask for confirmation first and act only
                // when the answer is YES.
                if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(OverviewConsole.this, 
                        "Are you sure you want to disconnect this process (" + m_info.getPid() + ")?", "Confirmation Required", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, WARNING_ICON)) {
                    NavActions.disconnect(m_mainConsole, m_info);
                }
            }
            
        });
        
        JButton patchMenu = new JButton(PATCH_ICON);
        patchMenu.setToolTipText("Patch Agent");
        patchMenu.addActionListener(new ActionListener() {
            
          public void actionPerformed(ActionEvent e) {
            NavActions.patch(e, m_mainConsole, m_info);
          }
          
        });
        
        JButton agentServiceMenu = new JButton(SERVICE_ICON);
        agentServiceMenu.setToolTipText("Start Remote Service");
        agentServiceMenu.addActionListener(new ActionListener() {
            
          public void actionPerformed(ActionEvent e) {
              try {
                  // The service name is the agent name followed by "Service". A start is requested
                  // only when no remote agent info with that name is found; if one exists, the
                  // click shows nothing. The boolean from startService picks the success or the
                  // warning message.
                  String service = m_info.getName() + "Service";
                  if(AgentClient.getInstance().getRemoteAgentInfo(service) == null) {
                      if(AgentClient.getInstance().getDiscoveryClient().startService(m_info)) {
                          JOptionPane.showMessageDialog(m_mainConsole, service + " starting on " + m_info.getIp() + "...");
                      } else {
                          JOptionPane.showMessageDialog(m_mainConsole, service + " could not be started. Check the logs...", "Warning", JOptionPane.WARNING_MESSAGE, WARNING_ICON);
                      }
                  }
              } catch (JMSInvocationException e1) {
                  m_mainConsole.onConsoleException(e1);
              }
          }
          
        });
        
        JButton killMenu = new JButton(KILL_ICON);
        killMenu.setToolTipText("Terminate Process");
        killMenu.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(OverviewConsole.this, 
                        "Are you sure you want to terminate this process (" + m_info.getPid() + ")?", "Confirmation Required", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, WARNING_ICON)) {
                    try {
                        // Terminates the remote process by having it evaluate System.exit(0). A
                        // failed remote call goes to the main console's exception handler.
                        m_client.eval(m_info, "System.exit(0);");
                    } catch (JMSInvocationException e1) {
                        m_mainConsole.onConsoleException(e1);
                    }
                }
            }
            
        });
        
        JButton troubleMenu = new JButton(TROUBLE_ICON);
        troubleMenu.setToolTipText("Troubleshoot Agent");
        troubleMenu.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                // Each click starts a new TroubleShooter for this agent.
                new TroubleShooter(m_mainConsole, m_info).start();
            }
            
        });
        
        JButton gcMenu = new JButton(GC_ICON);
        gcMenu.setToolTipText("Trigger Garbage Collection");
        gcMenu.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                try {
                    m_client.gc(m_info);
                } catch (JMSInvocationException e1) {
                    m_mainConsole.onConsoleException(e1);
                }
            }
            
        });
        
        JButton heapDumpMenu = new JButton(HEAP_DUMP_ICON);
        heapDumpMenu.setToolTipText("Trigger Heap Dump");
        heapDumpMenu.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(OverviewConsole.this, 
                    "Are you sure you want to trigger a heap dump on (" + m_info.getPid() + ")?", "Confirmation Required", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, WARNING_ICON)) {
                    NavActions.heapDump(m_mainConsole, m_info);
                }
            }
            
        });
        
        // Pathfinder button
        m_pf = new JButton(m_info.isDispatching() ? PF_ON_ICON : PF_OFF_ICON);
        m_pf.setToolTipText(m_info.isDispatching() ? "Turn off Pathfinder" : "Turn on Pathfinder");
        m_pf.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                try {
                    // Start or stop follows the state last recorded in m_info. The icon is not
                    // changed here; onAgentStatusChanged updates it once the agent reports the new
                    // flags.
                    if(m_info.isDispatching()) m_client.getTransactionClient().stopXRecording(m_info);
                    else m_client.getTransactionClient().startXRecording(m_info);
                } catch(JMSInvocationException e1) {
                    m_mainConsole.onConsoleException(e1);
                }
            }
            
        });
        
        // Local Profiling button
        m_prof = new JButton(m_info.isCPULocalProfiling() ? PROFILING_ON_ICON : PROFILING_OFF_ICON);
        m_prof.setToolTipText(m_info.isCPULocalProfiling() ? "Turn off Local CPU Profiling" : "Turn on Local CPU Profiling");
        m_prof.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                try {
                    // Same pattern as the Pathfinder button: the current profiling flag chooses
                    // stop or start, and the icon follows later through onAgentStatusChanged.
                    if(m_info.isCPULocalProfiling()) m_client.getProfilingClient().stopCPULocalProfiling(m_info);
                    else m_client.getProfilingClient().startCPULocalProfiling(m_info);
                } catch(JMSInvocationException ex) {
                    m_mainConsole.onConsoleException(ex);
                }
            }
            
        });        
        
        // VSE button
        m_vse = new JButton(VS_PASSTHRU_ICON);
        m_vse.setToolTipText(m_info.getName() + " currently in VSE Passthrough mode");
        m_vse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new mode menu is built from NavActions on every click and shown at the
                // button's top-left corner.
                JPopupMenu menu = NavActions.buildVSEMenu(m_mainConsole, m_info);
                menu.show(m_vse, 0, 0);
            }
        });
        // The three checks below have no else, so when several flags are set the last match
        // decides: validation, then playback, then recording. With none set, the button stays in
        // passthrough.
        if(m_info.isVSERecording()) {
            m_vse.setIcon(VS_RECORDING_ICON);
            m_vse.setToolTipText(m_info.getName() + " currently in VSE Recording mode");
        }
        if(m_info.isVSEPlayingBack()) {
            m_vse.setIcon(VS_PLAYBACK_ICON);
            m_vse.setToolTipText(m_info.getName() + " currently in VSE Playback mode");
        }
        if(m_info.isVSEValidating()) {
            m_vse.setIcon(VS_VALIDATE_ICON);
            m_vse.setToolTipText(m_info.getName() + " currently in VSE Validation mode");
        }

        actions.add(legend);
        actions.add(unlockMenu);
        actions.addSeparator();
        actions.add(decryptMenu);
        actions.addSeparator();
        actions.add(disconnectMenu);
        actions.addSeparator();
        actions.add(killMenu);
        actions.addSeparator();
        // Patch, remote service, Pathfinder, profiling and VSE buttons appear only for agents.
        // Unlock, decrypt, disconnect, kill, GC and heap dump appear for every process.
        if(m_info.isAgent()) {
          actions.add(patchMenu);
          actions.addSeparator();
          actions.add(agentServiceMenu);
          actions.addSeparator();          
        }
        actions.add(gcMenu);
        actions.addSeparator();
        actions.add(heapDumpMenu);
        actions.addSeparator();
        if(m_info.isAgent()) {
            actions.add(m_pf);
            actions.addSeparator();        
            actions.add(m_prof);
            actions.addSeparator();        
            actions.add(m_vse);
        }
        if(AgentConsole.isApplet()) actions.setBackground(Color.white);
        return actions;
    }
    
    /**
     * buildExtensionsPanel() - Builds the Deployed Extensions Panel of the Overview Console 
     * @return JComponent
     * 
     */    
    @SuppressWarnings("synthetic-access")
    private JComponent buildExtensionsPanel() {
        // Runs at setup and again from onNotificationReceived. removeAll drops the previous lists
        // so a rebuild does not duplicate them, and two new one-column grids are created for the
        // PF and VSE lists.
        m_extPanel.removeAll();        
        final JPanel pfPanel = new JPanel(new GridLayout(0, 1, 5, 5));
        final JPanel vsPanel = new JPanel(new GridLayout(0, 1, 5, 5));        
        m_extPanel.add(pfPanel, BorderLayout.NORTH);
        m_extPanel.add(new JLabel(" "));
        m_extPanel.add(vsPanel, BorderLayout.CENTER);
        if(AgentConsole.isApplet()) {
            m_extPanel.setBackground(Color.white);
            pfPanel.setBackground(Color.white);
            vsPanel.setBackground(Color.white);
        }
        pfPanel.setBorder(null);
        vsPanel.setBorder(null);

        // Only agents are asked for extensions; for any other process the panel stays empty. The
        // two lists are fetched on separate threads, so neither blocks the Swing thread or waits
        // for the other.
        if(m_info.isAgent()) {
            // Build the Extensions List Panel
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Blocking remote call. Its result is handed to the Swing thread because
                        // only that thread may change components. An empty list adds neither the
                        // header nor any links.
                        final List<String> dpfes = AgentClient.getInstance().getTransactionClient().getExtensions(m_info);
                        SwingUtilities.invokeLater(new Runnable() {
                           
                            public void run() {
                                if(!dpfes.isEmpty()) {
                                    JLabel sep = new JLabel(" ");
                                    sep.setOpaque(false);
                                    pfPanel.add(sep);
                                    JLabel header = new JLabel("Deployed PF Extensions");
                                    header.setOpaque(false);
                                    header.setFont(new Font(getFont().getName(), Font.BOLD, 12));
                                    pfPanel.add(header);
                                } 
                                for(final String pfe : dpfes) {
                                    // Each extension name becomes a clickable link that opens that
                                    // extension's jar.
                                    final JLinkLabel el = new JLinkLabel(pfe, null);
                                    el.setIcon(EXTENSION_ICON);
                                    el.setOpaque(false);
                                    pfPanel.add(el);
                                    el.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            try {
                                                // The jar name is the part after the last dot plus
                                                // ".jar", e.g. "a.b.MyExt" gives "MyExt.jar". A name
                                                // with no dot gives lastIndexOf -1, so the whole
                                                // name is used.
                                                String pfeName = pfe.substring(pfe.lastIndexOf('.')+1) + ".jar";
                                                // The jar is copied from the agent's directory to a
                                                // local File, opened in a new code console, then
                                                // deleted in the finally block. openExtension must
                                                // therefore finish reading the file before it
                                                // returns.
                                                File ext = m_client.getDiscoveryClient().getFile(m_info, m_info.getAgentDir() + "/" + pfeName, null);
                                                try {
                                                    CodeConsole cc = CodeConsole.newConsole(m_mainConsole, m_info, m_dimension, m_location);
                                                    cc.openExtension(ext);
                                                    cc.setVisible(true);
                                                    cc.toFront();
                                                    // A PropertyVetoException from setSelected or
                                                    // setIcon is caught below, and the console stays as
                                                    // far as it got.
                                                    cc.setSelected(true);
                                                    cc.setIcon(false);                                
                                                } catch(PropertyVetoException e1) {
                                                } finally {
                                                    ext.delete();
                                                }
                                            } catch(Exception e1) {
                                                m_mainConsole.onConsoleException(e1);
                                            }
                                        }
                                    });
                                }
                                // revalidate and repaint are needed because rows were added to a
                                // panel that is already displayed.
                                pfPanel.revalidate();
                                pfPanel.repaint();
                            }
                           
                        });
                    } catch(JMSInvocationException e) {
                        // A failed fetch is reported to the main console and leaves that list
                        // empty.
                        m_mainConsole.onConsoleException(e);
                    }
                }
            }.start();
            
            new Thread() {
               
                @Override
                public void run() {
                    try {
                        // Same as the PF loader, for VSE extensions. Links open their jar through
                        // the same name rule and temporary-file steps.
                        final List<String> dvses = AgentClient.getInstance().getVSEClient().getExtensions(m_info);
                        SwingUtilities.invokeLater(new Runnable() {
                           
                            public void run() {
                                if(!dvses.isEmpty()) {
                                    JLabel sep = new JLabel(" ");
                                    sep.setOpaque(false);
                                    vsPanel.add(sep);
                                    JLabel header = new JLabel("Deployed VSE Extensions");
                                    header.setOpaque(false);
                                    header.setFont(new Font(getFont().getName(), Font.BOLD, 12));
                                    vsPanel.add(header);
                                }
                                for(final String vse : dvses) {
                                    JLinkLabel el = new JLinkLabel(vse, null);
                                    el.setIcon(EXTENSION_ICON);
                                    el.setOpaque(false);
                                    vsPanel.add(el);
                                    el.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            try {
                                                String pfeName = vse.substring(vse.lastIndexOf('.')+1) + ".jar";
                                                File ext = m_client.getDiscoveryClient().getFile(m_info, m_info.getAgentDir() + "/" + pfeName, null);
                                                try {
                                                    CodeConsole cc = CodeConsole.newConsole(m_mainConsole, m_info, m_dimension, m_location);
                                                    cc.openExtension(ext);
                                                    cc.setVisible(true);
                                                    cc.toFront();
                                                    cc.setSelected(true);
                                                    cc.setIcon(false);                                
                                                } catch(PropertyVetoException e1) {
                                                } finally {
                                                    ext.delete();
                                                }
                                            } catch(Exception e1) {
                                                m_mainConsole.onConsoleException(e1);
                                            }
                                        }
                                    });
                                }
                                vsPanel.revalidate();
                                vsPanel.repaint();
                            }
                           
                        });
                    } catch(JMSInvocationException e) {
                        m_mainConsole.onConsoleException(e);
                    }
                }
            }.start();
        }
        
        return m_extPanel;
    }

    /**
     * buildAdvancedDetails() - Builds the Advanced Details Panel in the Overview Console 
     * @return JComponent
     * 
     */    
    private JComponent buildAdvancedDetails() {
        // The four builders also start the first background loads. The tabs below wrap the
        // components those builders stored in fields. Each reload action calls the same builder
        // again, which then reuses the existing component.
        buildVMandSysPropsPanels();
        buildJMXTree();
        buildJNDITree();
        buildPortsPane();
        JActionableTabbedPane tabs = new JActionableTabbedPane(RELOAD_ICON, RELOAD_HOVER_ICON, RELOAD_CLICK_ICON);
        // Both property tabs reload through the same method, so reloading either tab refreshes
        // both tables.
        tabs.addReloadableTab("VM Properties", new JScrollPane(m_vmPropsTable), new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               buildVMandSysPropsPanels();
           }
        });
        tabs.addReloadableTab("Env Variables", new JScrollPane(m_sysPropsTable), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buildVMandSysPropsPanels();
            }
        });
        tabs.addReloadableTab("JMX Tree", new JScrollPane(m_jmxTree), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buildJMXTree();
            }
        });
        // The JNDI and ports tabs exist only for agents. For any other process their builders do
        // nothing, so m_jndiTree and m_portsPane stay null.
        if(m_info.isAgent()) {
            tabs.addReloadableTab("JNDI Tree", new JScrollPane(m_jndiTree), new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   buildJNDITree();
               }
            });
            tabs.addReloadableTab("Server Ports", new JScrollPane(m_portsPane), new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   buildPortsPane();
               }
            });            
        }
        return tabs;
    }
    
    /**
     * buildVMandSysPropsPanels() - Builds or reloads the VM Properties and Env Variables tables in the Overview Console 
     * 
     */    
    private void buildVMandSysPropsPanels() {
        Font defaultFont = m_mainConsole.getFont();
        Font boldFont = new Font(defaultFont.getName(), Font.BOLD, 10);
        Vector<String> columns = new Vector<>();
        columns.add("");
        columns.add("");
        // The first call creates each table with an empty model. Later calls keep the table, which
        // is already inside a tab, and only clear its rows, firing a change so the view empties
        // before new data arrives.
        if(m_vmPropsTable == null) {
            m_vmPropsTable = new JTable(new Vector(), columns);
            m_vmPropsTable.setBackground(this.getBackground());
            m_vmPropsTable.getColumnModel().getColumn(0).setMinWidth(250);
            m_vmPropsTable.getColumnModel().getColumn(0).setMaxWidth(250);
            m_vmPropsTable.setRowHeight(23);
            m_vmPropsTable.setFont(boldFont);
            m_vmPropsTable.setFillsViewportHeight(true);
            m_vmPropsTable.setShowGrid(false);    
        } else {
            DefaultTableModel dm = (DefaultTableModel)m_vmPropsTable.getModel();
            dm.getDataVector().removeAllElements();
            dm.fireTableDataChanged();
        }
            
        if(m_sysPropsTable == null) {
            m_sysPropsTable = new JTable(new Vector(), columns);
            m_sysPropsTable.setBackground(this.getBackground());
            m_sysPropsTable.getColumnModel().getColumn(0).setMinWidth(250);
            m_sysPropsTable.getColumnModel().getColumn(0).setMaxWidth(250);
            m_sysPropsTable.setRowHeight(23);
            m_sysPropsTable.setFont(boldFont);
            m_sysPropsTable.setFillsViewportHeight(true);
            m_sysPropsTable.setShowGrid(false);    
        } else {
            DefaultTableModel dm = (DefaultTableModel)m_sysPropsTable.getModel();
            dm.getDataVector().removeAllElements();
            dm.fireTableDataChanged();
        }
        
        // The property fetch runs off the Swing thread. The returned array holds VM properties at
        // index 0 and environment variables at index 1, matching the two tabs.
        new Thread() {
           
            public void run() {
                try {
                    final Map<String, String> props[] = AgentClient.getInstance().getDiscoveryClient().getSystemProperties(m_info);
                    SwingUtilities.invokeLater(new Runnable() {
                       
                        public void run() {
                            DefaultTableModel vmdm = (DefaultTableModel)m_vmPropsTable.getModel();
                            // Each entry is appended as a [key, value] row directly to the model's
                            // data vector, in the map's iteration order. The revalidate and
                            // repaint calls below then show the rows.
                            Vector vmrows = vmdm.getDataVector();
                            Vector<String> row;
                            for(Iterator i=props[0].entrySet().iterator(); i.hasNext(); ) {
                                Map.Entry<String, String> e = (Map.Entry)i.next();
                                row = new Vector<>();
                                row.add(e.getKey());
                                row.add(e.getValue());
                                vmrows.add(row);
                            }                            
                            DefaultTableModel sysdm = (DefaultTableModel)m_sysPropsTable.getModel();
                            Vector sysrows = sysdm.getDataVector();
                            for(Iterator i=props[1].entrySet().iterator(); i.hasNext(); ) {
                                Map.Entry<String, String> e = (Map.Entry)i.next();
                                row = new Vector<>();
                                row.add(e.getKey());
                                row.add(e.getValue());
                                sysrows.add(row);
                            }                            
                            m_vmPropsTable.revalidate();
                            m_vmPropsTable.repaint();
                            m_sysPropsTable.revalidate();
                            m_sysPropsTable.repaint();
                        }
                       
                    });
                } catch(JMSInvocationException e) {
                    m_mainConsole.onConsoleException(e);
                }
            }
           
        }.start();
    }
    
    /**
     * buildJMXTree() - Builds or reloads the JMX Tree in the Advanced Details Panel of the Overview Console
     * 
     */    
    @SuppressWarnings("synthetic-access")
    private void buildJMXTree() {
        // reload is true on every call after the first one, i.e. when the tab's reload action
        // calls this method. Only the first call may show a cached root.
        boolean reload = false;
        if(m_jmxTree == null) {
            m_jmxTree = new JTree(new DefaultMutableTreeNode());
            
            m_jmxTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
            m_jmxTree.setRootVisible(false);
            m_jmxTree.setShowsRootHandles(true);
            m_jmxTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            m_jmxTree.setCellRenderer(new JMXTreeCellRenderer());
            // Expanding or selecting a node loads its live value through refreshJMXAttributeNode,
            // which ignores everything except attribute nodes. The expandRow calls in this method
            // also fire treeExpanded for each non-leaf node they open.
            m_jmxTree.addTreeExpansionListener(new TreeExpansionListener() {
            
                public void treeExpanded(TreeExpansionEvent event) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
                    refreshJMXAttributeNode(node);
                }
                
                public void treeCollapsed(TreeExpansionEvent event) {
                }
                
            });
            m_jmxTree.addTreeSelectionListener(new TreeSelectionListener() {
                
                public void valueChanged(TreeSelectionEvent e) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_jmxTree.getLastSelectedPathComponent();
                    refreshJMXAttributeNode(node);
                }
                
            });
                
        } else {
           reload = true; 
        }
        // On the first call, a cached root with children is shown at once without a remote call. A
        // missing or childless root, or any reload, goes to the fetch below.
        final ClassNode jmxRoot = m_jmxCache.get(m_info);
        final DefaultTreeModel model = (DefaultTreeModel)m_jmxTree.getModel();
        if(jmxRoot != null && !jmxRoot.isLeaf() && !reload) {
            model.setRoot(jmxToNode(jmxRoot));
            model.reload();
            int rowCnt = m_jmxTree.getRowCount();
            // Rows are expanded from the bottom up, so rows inserted by an expansion fall below
            // the current index and never shift the rows still to visit. With 3 rows visible,
            // exactly those 3 are expanded, and the children they reveal stay collapsed.
            for(int i = rowCnt-1; i>-1; i--) {
                m_jmxTree.expandRow(i);
            }
        } else {
            // Until the fetch completes, the hidden root holds a single "Loading..." child, and
            // that is all the user sees. If the fetch fails, the placeholder stays.
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("", true);
            root.add(new DefaultMutableTreeNode("Loading...", true));
            model.setRoot(root);
            new Thread() {
               
                public void run() {
                    try {
                        // The remote root is stored in the cache from this thread and read back on
                        // the Swing thread. A null result leaves the placeholder in place.
                        m_jmxCache.put(m_info, AgentClient.getInstance().getDiscoveryClient().getJMXRoot(m_info));
                        SwingUtilities.invokeLater(new Runnable() {
                           
                            public void run() {
                                ClassNode jmxRoot = m_jmxCache.get(m_info);
                                if(jmxRoot != null) {
                                    model.setRoot(jmxToNode(jmxRoot));
                                    model.reload();
                                    int rowCnt = m_jmxTree.getRowCount();
                                    for(int i = rowCnt-1; i>-1; i--) {
                                        m_jmxTree.expandRow(i);
                                    }
                                }
                            }
                           
                        });
                    } catch(JMSInvocationException e) {
                        m_mainConsole.onConsoleException(e);
                    }
                }
               
            }.start();
        }        
    }
    
    /**
     * buildJNDITree() - Builds or reloads the JNDI Tree of the Advanced Details Panel in the Overview Console 
     * 
     */    
    @SuppressWarnings("synthetic-access")
    private void buildJNDITree() {
        // Processes that are not agents get no JNDI tree at all.
        if(m_info.isAgent()) {
            boolean reload = false;
            if(m_jndiTree == null) {
                m_jndiTree = new JTree(new DefaultMutableTreeNode());
                
                m_jndiTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
                m_jndiTree.setRootVisible(false);
                m_jndiTree.setShowsRootHandles(true);
                m_jndiTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
                m_jndiTree.setCellRenderer(new JNDITreeCellRenderer());
                    
            } else {
               reload = true; 
            }
            final ClassNode jndiRoot = m_jndiCache.get(m_info);
            // Fetches when nothing is cached for this agent info, or when the reload action calls
            // this method.
            if(jndiRoot == null || reload) {
                new Thread() {
                   
                    public void run() {
                        try {
                            m_jndiCache.put(m_info, AgentClient.getInstance().getDiscoveryClient().getJNDIRoot(m_info));
                            SwingUtilities.invokeLater(new Runnable() {
                               
                                public void run() {
                                    ClassNode jndiRoot = m_jndiCache.get(m_info);
                                    DefaultTreeModel model2 = (DefaultTreeModel)m_jndiTree.getModel();
                                    model2.setRoot(jndiToNode(jndiRoot));
                                    model2.reload();
                                    // getRowCount is read again on every pass and rows are visited
                                    // top-down, so the children an expansion reveals are visited
                                    // too, and the whole tree ends up expanded. The bottom-up loop
                                    // in buildJMXTree opens only one level.
                                    for(int i=0; i<m_jndiTree.getRowCount(); i++) {
                                        m_jndiTree.expandRow(i);
                                    }
                                }
                               
                            });
                        } catch(JMSInvocationException e) {
                            m_mainConsole.onConsoleException(e);
                        }                
                    }
                   
                }.start();
            }
        }
    }

    /**
     * buildPortsPane() - Builds or reloads the Ports Pane of the Advanced Details Panel in the Overview Console 
     * 
     */    
    @SuppressWarnings("synthetic-access")
    private void buildPortsPane() {
        // Only agents have a ports pane. Every call, including the reload action, fetches again
        // and replaces the whole text.
        if(m_info.isAgent()) {
            if(m_portsPane == null) {
                m_portsPane = new JTextPane();
                m_portsPane.setEditorKit(new HTMLEditorKit());
                m_portsPane.setEditable(false);
                m_portsPane.setText("");                
            }
            new Thread() {
                
                public void run() {
                    try {
                        // A map from port number to a description, fetched off the Swing thread.
                        final Map<Integer, String> props = AgentClient.getInstance().getDiscoveryClient().getListeningPorts(m_info);
                        SwingUtilities.invokeLater(new Runnable() {
                            
                            public void run() {
                                StringBuilder sb = new StringBuilder();
                                sb.append("<html><body><table border=0 width=100% cellpadding=5>");
                                int i=0;
                                for(Map.Entry<Integer, String> e : props.entrySet()) {
                                    // Rows alternate white and light grey. i++ yields 0, 1, 2, and
                                    // so on, so the first entry is white, the second grey and the
                                    // third white again.
                                    sb.append("<tr bgcolor=").append(((i++ % 2) == 0) ? "#ffffff" : "#eeeeee").append("><td><font size=-1>");
                                    sb.append("<strong>").append(e.getKey()).append("</strong>").append("\r\n<br>");
                                    // Newlines in a description become HTML line breaks, so
                                    // multi-line values keep their layout in the pane.
                                    sb.append(e.getValue().replaceAll("\n", "\r\n<br>"));
                                    sb.append("</font></td></tr>\r\n");
                                }
                                sb.append("</table></body></html>");
                                // setText replaces the whole document, so a reload does not append
                                // to the earlier table.
                                m_portsPane.setText(sb.toString());
                            }
                           
                        });
                    } catch(JMSInvocationException e) {
                        m_mainConsole.onConsoleException(e);
                    }
                }
                
            }.start();
        }
    }
    
    /**
     * onAgentStatusChanged() - Updates the flags row and the action buttons to the new agent state 
     * 
     */    
    public void onAgentStatusChanged(IAgentInfo info, long oldFlags, long newFlags) {
        // Replaces the stored agent info, so the button listeners and later callbacks read the new
        // flags.
        m_info = info;
        if(m_detailsTable != null) {
            // Row 9, column 1 is the Flags value in the summary table. Writing through the model
            // makes the table show the new text.
            m_detailsTable.getModel().setValueAt(AgentInfoUtils.getFlagsDebug(m_info), 9, 1);
            m_detailsTable.revalidate();
        }
        // The Pathfinder and profiling buttons show the state now reported, and their tooltips
        // offer the opposite action.
        if(m_info.isDispatching()) {
            m_pf.setIcon(PF_ON_ICON);
            m_pf.setToolTipText("Turn off Pathfinder");
        } else {
            m_pf.setIcon(PF_OFF_ICON);
            m_pf.setToolTipText("Turn on Pathfinder");
        }
        if(m_info.isCPULocalProfiling()) {
            m_prof.setIcon(PROFILING_ON_ICON);
            m_prof.setToolTipText("Turn off Local CPU Profiling");
        } else {
            m_prof.setIcon(PROFILING_OFF_ICON);
            m_prof.setToolTipText("Turn on Local CPU Profiling");
        }
        // The VSE mode is chosen in priority order: recording, then playback, then validation,
        // falling back to passthrough when none is set.
        if(m_info.isVSERecording()) {
            m_vse.setIcon(VS_RECORDING_ICON);
            m_vse.setToolTipText(m_info.getName() + " currently in VSE Recording mode");            
        } else if(m_info.isVSEPlayingBack()) {
            m_vse.setIcon(VS_PLAYBACK_ICON);
            m_vse.setToolTipText(m_info.getName() + " currently in VSE Playback mode");            
        } else if(m_info.isVSEValidating()) {
            m_vse.setIcon(VS_VALIDATE_ICON);
            m_vse.setToolTipText(m_info.getName() + " currently in VSE Validation mode");            
        } else {
            m_vse.setIcon(VS_PASSTHRU_ICON);
            m_vse.setToolTipText(m_info.getName() + " currently in VSE Passthrough mode");            
        }
    }
    
    /**
     * onStatsFrameReceived() - In order to update summary graphs 
     * @param frame the received stats frame
     * 
     */    
    public void onStatsFrameReceived(final IStatsFrame frame) {
        // Frames that arrive before setup has built the graphs are dropped.
        if(!m_setup) return;
        SwingUtilities.invokeLater(new Runnable() {
           
            public void run() {
                if(frame instanceof StatsFrame) {
                    StatsFrame sf = (StatsFrame)frame;
                    // Agent frames are matched to this window by comparing their agent id with the
                    // guid. Frames from other agents are ignored.
                    if(m_info.getGuid() == sf.getAgentId()) {
                        m_cpuGraph.add(new long[]{sf.getCpuUsage()});
                        // Memory values are divided by MEGA using integer division, e.g. 268435456
                        // bytes plots as 256 and 1048575 as 0. The legends repeat the current
                        // values in MB.
                        m_memGraph.add(new long[]{sf.getNonHeapUsage()/MEGA, sf.getHeapUsage()/MEGA});
                        // Multiplying by BITS before dividing by KILO keeps small values, e.g. 200
                        // gives 1600/1024 = 1 instead of 0.
                        m_ioGraph.add(new long[]{BITS * sf.getIoIn()/KILO, BITS * sf.getIoOut()/KILO});
                        m_memGraph.setLegendText(0, "Non Heap Memory (" + sf.getNonHeapUsage()/MEGA + "MB)");
                        m_memGraph.setLegendText(1, "Heap Memory (" + sf.getHeapUsage()/MEGA + "MB)");
                    }
                } 
                // Internal frames pass no agent-id check here. They feed the transactions graph,
                // which is visible only for brokers.
                if(frame instanceof InternalStatsFrame) {
                    InternalStatsFrame isf = (InternalStatsFrame)frame;
                    m_txnGraph.add(new long[]{isf.getFragmentsReceivedPerSec()});
                } 
            }
           
        });
    }

    /**
     * onNotificationReceived() - Rebuilds the extensions list and refreshes settings on change notifications 
     * @param notification the received notification
     * 
     */    
    public void onNotificationReceived(Notification notification) {
        // An extension change rebuilds the extension lists for agents, reusing m_extPanel in
        // place.
        if(notification.isExtensionChange() && m_info.isAgent()) {
            buildExtensionsPanel();
        }
        if(notification.isConfigurationChange()) {
            // Only two configuration notification types are handled here; all other types are
            // ignored.
            if(notification.getType() == 20) {
                m_settingsViewer.reloadWeights(); 
            }
            // settings modified by a requestor other than this process: refresh the settings viewer
            if(notification.getType() == 25 &&
               (notification.getRequestor() != new AgentInfo2().getGuid() || notification.getRequestorPid() != new AgentInfo2().getPid())) {
                m_settingsViewer.onSettingsChanged();
            }
        }
    }
    
    /**
     * jmxToNode() - Builds the JMX Tree
     * @param classNode the JMX node to convert
     * @return DefaultMutableTreeNode
     * 
     */    
    @SuppressWarnings("boxing")
    private DefaultMutableTreeNode jmxToNode(ClassNode classNode) {
        // Recursively mirrors a ClassNode tree into Swing tree nodes. Each node keeps its
        // ClassNode as the user object, so the renderer and refreshJMXAttributeNode can read name,
        // value and modifiers from it.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(classNode, true);
        Set children = classNode.getChildren();
        for(Object child : children) {
            ClassNode childClassNode = (ClassNode)child;
            DefaultMutableTreeNode childNode = jmxToNode(childClassNode);
            node.add(childNode);
        }
        return node;
    }    

    /**
     * jndiToNode() - Builds the JNDI Tree
     * @param classNode the JNDI node to convert
     * @return DefaultMutableTreeNode
     * 
     */    
    @SuppressWarnings("boxing")
    private DefaultMutableTreeNode jndiToNode(ClassNode classNode) {
        // The same recursive conversion as jmxToNode, applied to the JNDI tree.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(classNode, true);
        Set children = classNode.getChildren();
        for(Object child : children) {
            ClassNode childClassNode = (ClassNode)child;
            DefaultMutableTreeNode childNode = jndiToNode(childClassNode);
            node.add(childNode);
        }
        return node;
    }    
    
    /**
     * refreshJMXAttributeNode() - Loads the current value of a JMX attribute node
     * @param node the tree node to refresh
     * 
     */    
    @SuppressWarnings("boxing")
    private void refreshJMXAttributeNode(DefaultMutableTreeNode node) {
        // Null covers an empty selection. A user object that is not a ClassNode is a plain
        // placeholder such as "Loading...".
        if(node == null || !(node.getUserObject() instanceof ClassNode)) return;
        ClassNode cn = (ClassNode) node.getUserObject();
        // Modifiers value 1 marks an attribute node, the same value the renderer gives the
        // attribute icon. The code reads such a node's parent, grandparent and great-grandparent.
        if(cn.getModifiers() == 1) {
            // The great-grandparent's name is the MBean server id. "Default" is passed as null.
            String mbeanServerId = cn.getParent().getParent().getParent().getName();
            if("Default".equals(mbeanServerId)) mbeanServerId = null;
            // The object name joins the grandparent and parent names with ':' and is cut at the
            // first '(' and trimmed, e.g. "d" and "type=T (5)" give "d:type=T".
            String mbean = cn.getParent().getParent().getName();
            mbean += (":" + cn.getParent().getName());
            mbean = mbean.substring(0, mbean.indexOf("("));
            mbean = mbean.trim();
            String attribute = cn.getName();
            // The attribute name is whatever follows the first ')', trimmed, e.g. "(int) Count"
            // gives "Count". With no ')', indexOf gives -1, so the whole name is kept.
            attribute = attribute.substring(attribute.indexOf(")")+1);
            attribute = attribute.trim();
            Object val;
            try {
                val = AgentClient.getInstance().getDiscoveryClient().getJMXAttributeValue(m_info, mbeanServerId, mbean, attribute);
                // A null value is shown as "?".
                if(val == null) cn.setValue("?");
                else if(val instanceof CompositeData) {
                    // Composite values replace the node's children with one "key: value" child per
                    // key, each built with modifiers 0. Refreshing again therefore rebuilds the
                    // children instead of adding duplicates.
                    node.removeAllChildren();
                    CompositeData cData = (CompositeData)val;
                    Set<String> keys = cData.getCompositeType().keySet();
                    for(String key : keys) {
                        node.add(new DefaultMutableTreeNode(new ClassNode(key + ": " + cData.get(key), 0)));
                    }
                } else if(val.getClass().isArray()) {
                    // Array.get reads primitive arrays too, boxing each element into vals,
                    // e.g. int[]{1,2} becomes "1,2" after concat.
                    Object vals[] = new Object[Array.getLength(val)];
                    for(int i = 0; i < vals.length; i++) vals[i] = Array.get(val, i);
                    cn.setValue(StringUtils.concat(vals, ","));
                } else {
                    cn.setValue(val.toString());
                }
                // reload(node) redraws only this subtree, so the new value or children appear
                // without collapsing the rest of the tree.
                DefaultTreeModel tm = (DefaultTreeModel) m_jmxTree.getModel();
                tm.reload(node);
            } catch (JMSInvocationException e1) {
                m_mainConsole.onConsoleException(e1);
            }
        }
    }

    // Labels a JMX node with its name, followed by ": value" once a value has been loaded.
    @SuppressWarnings("boxing")
    private class JMXTreeCellRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            
            Object classNode = node.getUserObject();
            if (classNode instanceof ClassNode) {
                ClassNode cn = (ClassNode) classNode;
                setText(cn.getName() + (cn.getValue() != null ? ": " + cn.getValue() : ""));
                // Icons by modifiers: 0 is an MBean, 1 an attribute, 2 an operation, 3 a
                // notification. Any other value gets no icon.
                if(cn.getModifiers() == 0) {
                    setIcon(JMX_MBEAN_ICON);
                } else if(cn.getModifiers() == 1) {
                    setIcon(JMX_MBEAN_ATTRIBUTE_ICON);
                } else if(cn.getModifiers() == 2) {
                    setIcon(JMX_MBEAN_OPERATION_ICON);
                } else if(cn.getModifiers() == 3) {
                    setIcon(JMX_MBEAN_NOTIFICATION_ICON);
                } else {
                    setIcon(null);
                }
            }
            return this;
        }
    }
  
  
    // Shows a JNDI node's name with its value in parentheses when the value is non-empty. The icon
    // depends only on whether the node is a leaf, not on the kind of node.
    @SuppressWarnings("boxing")
    private class JNDITreeCellRenderer extends DefaultTreeCellRenderer {
        
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
               int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object classNode = node.getUserObject();
            if (classNode instanceof ClassNode) {
                ClassNode cn = (ClassNode) classNode;
                setText(cn.getName() + (cn.getValue() != null && cn.getValue().length() > 0 ? " (" + cn.getValue() + ")" : ""));
                setIcon(leaf ? JNDI_ICON : JNDI_CONTEXT_ICON);
            }
            return this;
        }
        
    }
    
}
