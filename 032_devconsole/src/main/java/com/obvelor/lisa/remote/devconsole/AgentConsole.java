/*
 * Builds the Swing console panel for the remote agent tool. It has a navigation column (connection
 * panel, Pathfinder links, and lists of agents and consoles), a card-switched management area
 * beside it, and a collapsible notification history below. Construction records a static instance,
 * builds the UI once on the event dispatch thread, then registers the panel as agent, broker,
 * stats, invocation, config and logging listener on the shared AgentClient. Callbacks route work
 * by agent identity through NavEntry lookups to the matching nav entry and ManagementConsole.
 * Alarms, console errors and log messages all funnel into onLogReceived, which records them and
 * flashes the latest one.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.AgentVersion;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.management.ClassConsole;
import com.obvelor.lisa.remote.devconsole.management.CodeConsole;
import com.obvelor.lisa.remote.devconsole.management.LoggingConsole;
import com.obvelor.lisa.remote.devconsole.management.OverviewConsole;
import com.obvelor.lisa.remote.devconsole.management.ThreadsConsole;
import com.obvelor.lisa.remote.devconsole.management.VSEConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.DBConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.OperationsConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.TicketConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.TransactionConsole;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.FadingLabel;
import com.obvelor.lisa.remote.devconsole.ui.JLinkLabel;
import com.obvelor.lisa.remote.devconsole.ui.NotificationHistory;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.remote.plumbing.IBrokerEventListener;
import com.obvelor.lisa.remote.plumbing.IConfigListener;
import com.obvelor.lisa.remote.plumbing.IJMSInvocationListener;
import com.obvelor.lisa.remote.plumbing.ILoggingListener;
import com.obvelor.lisa.remote.plumbing.IStatsEventListener;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.stats.InternalStatsFrame;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.AgentInfoUtils;
import com.obvelor.lisa.remote.utils.BrowserUtils;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;
import org.sexydock.tabs.jhrome.JhromeTabbedPaneUI;

/**
 * Root panel of the console and the single listener that fans client events out to the UI. Callers
 * take its menu bar and title separately through getMenuBar and getTitle.
 */
public class AgentConsole extends JPanel implements IAgentEventListener, IBrokerEventListener, IStatsEventListener, IJMSInvocationListener, IConfigListener, ILoggingListener {

    public static final String copyrightNotice = "Copyright 2012-2013 Examplesoft.  All rights reserved";

    private static final String DOC_URL = "http://www.docs.example/download/release/lisa_remote/overview.html#console";

    /**
     * Absolute classpath prefix for every image that getIcon loads, so the class used for the
     * resource lookup does not change which package is searched.
     */
    private static final String RESURI = "/com/obvelor/lisa/remote/devconsole/resources/";

    /**
     * The cast holds because getIcon(String) always returns a new ImageIcon, falling back to the
     * missing image.
     */
    public static final ImageIcon LISA_ICON = (ImageIcon) getIcon("lisa.png");

    private static final Icon BROKER_ICON = getIcon("reg_24x24.png");

    private static final Icon PF_ICON = getIcon("Transactions_16.png");

    private static final Icon DB_ICON = getIcon("ndb16.png");

    private static final Icon TICKET_ICON = getIcon("ticket16.png");

    private static final Icon SMALL_AGENT__ICON = getIcon("server16.png");

    private static final Icon SMALL_CONSOLE_ICON = getIcon("client16.png");

    /**
     * Two icons drawn centred on one canvas. This initializer must stay below DB_ICON and PF_ICON,
     * because static fields initialize in textual order and both would still be null if it moved
     * above them.
     */
    private static final Icon DB_PF_ICON = getIcon(DB_ICON, PF_ICON);

    /**
     * Set by each constructor before the UI is built, so getInstance already returns this panel
     * while setup runs; a later construction replaces it.
     */
    private static AgentConsole s_this;

    /**
     * Shared client obtained in connect. Every listener registration and agent lookup in this
     * class goes through it.
     */
    private AgentClient m_client;

    private String m_title;

    private JMenuBar m_menuBar = new JMenuBar();

    /**
     * Card area that shows one ManagementConsole at a time; "default" is the local console, and
     * other consoles are added under caller-chosen names.
     */
    private JPanel m_managementPanel = new JPanel(new CardLayout());

    /**
     * Preferred size of the whole panel in pixels, applied in setup.
     */
    private Dimension m_frameDimension = new Dimension(1480, 900);

    private JXTaskPane m_manageAgents = null;

    private JXTaskPane m_manageConsoles = null;

    private ConnectionPanel m_connectionPanel = null;

    private ManagementConsole m_defaultConsole = null;

    private boolean m_standalone;

    /**
     * Bottom strip that shows the most recent notification and toggles the history pane when
     * clicked.
     */
    private FadingLabel m_lastNotification = new FadingLabel();

    private NotificationHistory m_nHistory = new NotificationHistory(this);

    private File m_tokens = new File(System.getProperty("java.io.tmpdir", FileUtils.getAgentDir()) + File.separator
            + ".console_tokens");

    /**
     * Becomes true only at the end of setup. Event callbacks check it before touching nav panes,
     * so events that arrive before the UI exists are not applied to it.
     */
    private boolean m_setup;

    /**
     * Returns the most recently constructed console, or null if none has been built.
     */
    public static AgentConsole getInstance() {
        return s_this;
    }

    /**
     * Connects with whatever broker and persistence settings are already configured.
     */
    public AgentConsole(boolean standalone) throws InvocationTargetException, InterruptedException {
        super();
        s_this = this;
        connect(standalone);
    }

    /**
     * The broker URL and the runtime sink must be set before connect calls
     * AgentClient.getInstance, so that the client is created with them. A null URL keeps the
     * current broker setting, and dbinfo is used only when it has exactly four parts.
     */
    public AgentConsole(boolean standalone, String brokerUrl, String[] dbinfo) throws InvocationTargetException,
            InterruptedException, URISyntaxException {
        s_this = this;
        if (brokerUrl != null) {
            AgentClient.setBrokerUrl(brokerUrl);
        }
        if (dbinfo != null && dbinfo.length == 4) {
            // Joins the four parts with "::", so {"a","b","c","d"} becomes "a::b::c::d".
            PersistManager.setRuntimeDefinedSink(dbinfo[0] + "::" + dbinfo[1] + "::" + dbinfo[2] + "::" + dbinfo[3]);
        }
        connect(standalone);
    }

    /**
     * Builds the UI synchronously on the event dispatch thread, and only then registers listeners,
     * so callbacks find the nav panes and history already created. invokeAndWait blocks the caller
     * until setup finishes and rethrows its failures as InvocationTargetException.
     */
    private void connect(final boolean standalone) throws InterruptedException, InvocationTargetException {
        m_standalone = standalone;
        m_client = AgentClient.getInstance();
        // invokeAndWait cannot be called from the dispatch thread itself, so setup runs directly
        // in that case.
        if (EventQueue.isDispatchThread()) {
            setup();
        } else {
            SwingUtilities.invokeAndWait(new Runnable() {

                public void run() {
                    setup();
                }
            });
        }
        m_client.addListener(this);
        m_client.addBrokerListener(this);
        m_client.addStatsListener(this);
        m_client.addInvocationListener(this);
        m_client.addConfigListener(this);
        m_client.getLoggingClient().addNotificationListener(this);
    }

    public boolean isStandalone() {
        return m_standalone;
    }

    /**
     * Always returns true, so every white-background branch in setup and buildNavMenu runs.
     */
    public static boolean isApplet() {
        return true;
    }

    /**
     * Builds the whole component tree once; repeated calls return early. The connection panel and
     * default console must exist before buildNavMenu, which uses both.
     */
    private void setup() {
        if (m_setup) {
            // already setup
            return;
        }
        // Registered before any component is created, so tabbed panes built afterwards pick up the
        // Jhrome tab UI.
        UIManager.getDefaults().put("TabbedPaneUI", JhromeTabbedPaneUI.class.getName());
        setPreferredSize(m_frameDimension);
        setLayout(new BorderLayout());
        m_title = "Examplesoft Application Trace Kit";
        // The title reads product, agent version, local agent name and guid, and the broker
        // connection: the local connection when this process is the broker, otherwise the remote
        // broker connection.
        m_title += " (v." + AgentVersion.getAgentVersion() + " - i." + "5.3.1.2" + ")";
        m_title += " [" + new AgentInfo2().getName() + "][" + new AgentInfo2().getGuid() + "]";
        m_title += "[Broker: "
                + (JMSConnectionConstants.isBrokerProcess() ? JMSConnectionConstants.getLocalConnection() : JMSConnectionConstants
                        .getBrokerConnection()) + "]";
        m_manageAgents = new JXTaskPane("Manage Agents", SMALL_AGENT__ICON);
        m_manageConsoles = new JXTaskPane("Manage Consoles", SMALL_CONSOLE_ICON);
        m_connectionPanel = new ConnectionPanel(this, m_manageAgents, m_manageConsoles);
        // management consoles to manage their own agents
        // so, we need a null agent console for local calls
        m_defaultConsole = new ManagementConsole(this, null);
        m_managementPanel.add(m_defaultConsole, "default");
        JMenu fileMenu = new JMenu("File");
        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Exit ends the whole JVM, not just this panel.
                System.exit(0);
            }
        });
        fileMenu.addSeparator();
        fileMenu.add(exitItem);
        JMenu helpMenu = new JMenu("Help");
        JMenuItem docMenu = new JMenuItem("Documentation");
        docMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                BrowserUtils.launch(DOC_URL);
            }
        });
        helpMenu.add(docMenu);
        m_menuBar.add(fileMenu);
        m_menuBar.add(helpMenu);
        JPanel topPane = new JPanel(new BorderLayout());
        topPane.add(m_managementPanel, BorderLayout.CENTER);
        topPane.add(m_lastNotification, BorderLayout.SOUTH);
        JSplitPane navAndTop = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildNavMenu(), topPane);
        // Zero minimum and preferred heights let the history pane collapse completely when the
        // divider is moved to the bottom.
        m_nHistory.setMinimumSize(new Dimension((int) m_nHistory.getMinimumSize().getWidth(), 0));
        m_nHistory.setPreferredSize(new Dimension((int) m_nHistory.getMinimumSize().getWidth(), 0));
        final JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, navAndTop, m_nHistory);
        // Starts with the divider at the very bottom, so the notification history is hidden until
        // the label is clicked.
        jsp.setDividerLocation(1.0);
        jsp.setResizeWeight(1.0); // do not resize bottom first.
        add(jsp);
        if (isApplet()) {
            navAndTop.setBackground(Color.white);
            topPane.setBackground(Color.white);
            navAndTop.setUI(new CustomSplitPaneUI(Color.white));
            jsp.setUI(new CustomSplitPaneUI(Color.white));
            m_lastNotification.setBackground(Color.white);
        }
        m_lastNotification.setToolTipText("Click here to see Notification History");
        m_lastNotification.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        m_lastNotification.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A divider within 20 pixels of the bottom counts as collapsed. For example, with
                // a height of 900 and the divider at 895 (beyond 880), the click opens the history
                // to 70% of the height; otherwise the click hides it again.
                if (jsp.getDividerLocation() > jsp.getHeight() - 20) {
                    jsp.setDividerLocation(0.7);
                    m_lastNotification.setToolTipText("Click here to hide Notification History");
                } else {
                    jsp.setDividerLocation(1.0);
                    m_lastNotification.setToolTipText("Click here to see Notification History");
                }
            }
        });
        m_setup = true;
    }

    /**
     * Lays out the connection panel above a scrollable task-pane list holding the Pathfinder links
     * and one NavEntry per known agent or console. Each Pathfinder link opens a view of the
     * default console.
     */
    private JComponent buildNavMenu() {
        // ensure the list doesn't have unused space
        JPanel navAll = new JPanel(new BorderLayout());
        JXTaskPaneContainer navList = new JXTaskPaneContainer();
        m_connectionPanel.setOpaque(false);
        navAll.add(m_connectionPanel, BorderLayout.NORTH);
        JXTaskPane pf = new JXTaskPane("Pathfinder", PF_ICON);
        JLinkLabel lp = new JLinkLabel("Live Paths", null);
        pf.add(new NavEntry(this, lp, PF_ICON));
        lp.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                m_defaultConsole.getTransactionsConsole().display();
            }
        });
        JLinkLabel sp = new JLinkLabel("Saved Paths", null);
        pf.add(new NavEntry(this, sp, DB_PF_ICON));
        sp.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                m_defaultConsole.getDBConsole().display();
            }
        });
        JLinkLabel db = new JLinkLabel("Database", null);
        pf.add(new NavEntry(this, db, DB_ICON));
        db.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                m_defaultConsole.getSqlConsole().display();
            }
        });
        JLinkLabel tix = new JLinkLabel("Tickets", null);
        pf.add(new NavEntry(this, tix, TICKET_ICON));
        tix.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                m_defaultConsole.getTicketsConsole().display();
            }
        });
        navList.add(pf);
        if (isApplet()) {
            navAll.setBackground(Color.white);
            pf.setOpaque(true);
            pf.getContentPane().setBackground(Color.white);
            m_manageAgents.setOpaque(true);
            m_manageAgents.getContentPane().setBackground(Color.white);
            m_manageConsoles.setOpaque(true);
            m_manageConsoles.getContentPane().setBackground(Color.white);
        }
        // Starts as an empty set, so if the lookup throws, the loop adds nothing, the error is
        // reported as a console notification and the menu is still built.
        Set<IAgentInfo> all = new HashSet<IAgentInfo>();
        try {
            all = m_client.getAllAgentInfos(null);
        } catch (SQLException e) {
            onConsoleException(e);
        }
        for (IAgentInfo info : all) {
            // The two checks are independent, so an info that is both an agent and a console gets
            // an entry in each pane.
            if (info.isAgent()) {
                m_manageAgents.add(new NavEntry(this, info));
            }
            if (info.isConsole()) {
                m_manageConsoles.add(new NavEntry(this, info));
            }
        }
        navList.add(m_manageAgents);
        navList.add(m_manageConsoles);
        // Consoles start collapsed and agents start expanded.
        m_manageConsoles.setCollapsed(true);
        JScrollPane nsp = new JScrollPane(navList);
        nsp.setBorder(null);
        // Keeps the list's own preferred height and fixes its width at 275 pixels.
        nsp.setPreferredSize(new Dimension(275, (int) nsp.getPreferredSize().getHeight()));
        if (isApplet()) {
            navList.setBackground(Color.white);
            nsp.setBackground(Color.white);
            nsp.getViewport().setBackground(Color.white);
        }
        navAll.add(nsp, BorderLayout.CENTER);
        return navAll;
    }

    public String getTitle() {
        return m_title;
    }

    /**
     * Rebuilds the title in the same format as setup, but with only the agent version inside the
     * parentheses.
     */
    public void resetTitle() {
        m_title = "Examplesoft Application Trace Kit";
        m_title += " (v." + AgentVersion.getAgentVersion() + ")";
        m_title += " [" + new AgentInfo2().getName() + "][" + new AgentInfo2().getGuid() + "]";
        m_title += "[Broker: "
                + (JMSConnectionConstants.isBrokerProcess() ? JMSConnectionConstants.getLocalConnection() : JMSConnectionConstants
                        .getBrokerConnection()) + "]";
    }

    public JMenuBar getMenuBar() {
        return m_menuBar;
    }

    public ManagementConsole getManagementConsole() {
        return m_defaultConsole;
    }

    /**
     * Requires that a nav entry exists for info, since the lookup result is dereferenced without a
     * check.
     */
    public ManagementConsole getManagementConsole(IAgentInfo info) {
        return NavEntry.getNavEntry(info).getConsole();
    }

    public IAgentInfo getSelectedAgent() {
        return NavEntry.getSelectedAgent();
    }

    /**
     * Selects the entry for the guid with pid 0.
     */
    public boolean setSelectedAgent(long agentId) {
        return setSelectedAgent(agentId, 0);
    }

    /**
     * Builds a lookup key carrying only the guid and pid, and lets NavEntry select the entry that
     * matches it.
     */
    public boolean setSelectedAgent(long agentId, int pid) {
        AgentInfo2 info = new AgentInfo2();
        info.setGuid(agentId);
        info.setPid(pid);
        return setSelectedAgent(info);
    }

    public boolean setSelectedAgent(IAgentInfo info) {
        return NavEntry.setSelectedAgent(info);
    }

    /**
     * The name becomes the card key that showManagementConsole uses later.
     */
    public void addManagementConsole(String name, ManagementConsole console) {
        m_managementPanel.add(console, name);
    }

    public void removeManagementConsole(ManagementConsole console) {
        m_managementPanel.remove(console);
    }

    /**
     * The name must be "default" or a name passed to addManagementConsole.
     */
    public void showManagementConsole(String name) {
        CardLayout cl = (CardLayout) (m_managementPanel.getLayout());
        cl.show(m_managementPanel, name);
    }

    /**
     * These Pathfinder getters always use the default console, whichever agent is selected.
     */
    public TransactionConsole getTransactionsConsole() {
        return m_defaultConsole.getTransactionsConsole();
    }

    public DBConsole getDBConsole() {
        return m_defaultConsole.getDBConsole();
    }

    public TicketConsole getTicketsConsole() {
        return m_defaultConsole.getTicketsConsole();
    }

    public OperationsConsole getOperationsConsole() {
        return m_defaultConsole.getOperationsConsole();
    }

    /**
     * These getters ask NavEntry for the selected entry's console twice and return null when there
     * is none.
     */
    public VSEConsole getVSEConsole() {
        // The VSE, overview, threads, classes and logging getters use the selected agent's
        // console, or the default console when no agent is selected.
        return NavEntry.getSelectedConsole() != null ? NavEntry.getSelectedConsole().getVSEConsole() : null;
    }

    public OverviewConsole getOverviewConsole() {
        return NavEntry.getSelectedConsole() != null ? NavEntry.getSelectedConsole().getOverviewConsole() : null;
    }

    public ThreadsConsole getThreadsConsole() {
        return NavEntry.getSelectedConsole() != null ? NavEntry.getSelectedConsole().getThreadsConsole() : null;
    }

    public ClassConsole getClassesConsole() {
        return NavEntry.getSelectedConsole() != null ? NavEntry.getSelectedConsole().getClassesConsole() : null;
    }

    public LoggingConsole getLoggingConsole() {
        return NavEntry.getSelectedConsole() != null ? NavEntry.getSelectedConsole().getLoggingConsole() : null;
    }

    /**
     * A vetoed selection is swallowed, so the console is made visible but may remain unselected.
     */
    public void selectConsole(AbstractConsole console) {
        try {
            console.setVisible(true);
            console.setSelected(true);
        } catch (PropertyVetoException e) {
        }
    }

    /**
     * On the event thread, this finds the pane for the agent's kind and places the agent by name.
     * A same-name entry marked offline (pid -1) is revived in place; a same-name entry that is
     * still live gets the new instance inserted right after it; and an agent with no name match is
     * appended. The alarm check runs immediately, on the calling thread.
     */
    public void onAgentOnline(final IAgentInfo info) {
        if (m_setup) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    Container manage = info.isAgent() ? m_manageAgents.getContentPane() : m_manageConsoles
                            .getContentPane();
                    boolean added = false;
                    for (int i = 0; i < manage.getComponentCount(); i++) {
                        // Assumes every child of the pane is a NavEntry.
                        NavEntry navi = (NavEntry) manage.getComponent(i);
                        IAgentInfo infoi = navi.getInfo();
                        if (info.getName().equals(infoi.getName()) && infoi.getPid() == -1) {
                            navi.onAgentOnline(info);
                            added = true;
                            break;
                        } else if (info.getName().equals(infoi.getName()) && infoi.getPid() != -1) {
                            manage.add(new NavEntry(AgentConsole.this, info), i + 1);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        manage.add(new NavEntry(AgentConsole.this, info));
                    }
                    manage.revalidate();
                }
            });
        }
        notifyInAlarm(info);
    }

    /**
     * Entries are matched by guid, and the one whose pid also matches is handled. If the guid has
     * several entries, that one is removed. If it is the only one, it stays in place, marked
     * offline with pid -1, so that onAgentOnline can revive it later.
     */
    public void onAgentOffline(final IAgentInfo info) {
        if (m_setup) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    List<NavEntry> matches = new ArrayList<NavEntry>();
                    // step 1 - get all the nav entries with our id
                    Container manage = info.isAgent() ? m_manageAgents.getContentPane() : m_manageConsoles
                            .getContentPane();
                    for (int i = 0; i < manage.getComponentCount(); i++) {
                        NavEntry nav = (NavEntry) manage.getComponent(i);
                        IAgentInfo ninfo = nav.getInfo();
                        if (ninfo.getGuid() == info.getGuid()) {
                            matches.add(nav);
                        }
                    }
                    // step 2 - close the matching pid'd ones
                    for (NavEntry ne : matches) {
                        if (ne.getInfo().getPid() == info.getPid()) {
                            // The count is of entries sharing the guid, not of entries sharing the
                            // pid.
                            if (matches.size() > 1) {
                                // remove
                                manage.remove(ne);
                            } else {
                                // keep the last entry, marked as offline
                                ((AgentInfo2) info).setPid(-1);
                                ne.onAgentOffline(info);
                            }
                            continue;
                        }
                    }
                    manage.revalidate();
                    // tell the code consoles
                    NavEntry nav = NavEntry.getNavEntry(info);
                    if (nav != null) {
                        ManagementConsole mc = nav.getConsole();
                        if (mc != null) {
                            for (CodeConsole c : mc.getCodeConsoles()) {
                                c.onAgentOffline(info);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Refreshes the nav entry and relays the old and new flags to the agent's console on the event
     * thread, then raises an alarm notification straight away if the agent is in alarm.
     */
    public void onAgentStatusChanged(final IAgentInfo info, final long oldFlags, final long newFlags) {
        if (m_setup) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    NavEntry nav = NavEntry.getNavEntry(info);
                    if (nav != null) {
                        nav.onAgentStatusChanged(info);
                    }
                    Container manage = info.isAgent() ? m_manageAgents.getContentPane() : m_manageConsoles
                            .getContentPane();
                    manage.revalidate();
                    ManagementConsole console = nav != null ? nav.getConsole() : null;
                    if (console != null) {
                        console.onAgentStatusChanged(info, oldFlags, newFlags);
                    }
                }
            });
        }
        notifyInAlarm(info);
    }

    /**
     * Does nothing for null or non-alarm infos. Otherwise it builds a type 3 notification tagged
     * with the agent's guid and pid, so onLogReceived shows it as "Agent Error ..." on the red
     * background.
     */
    private void notifyInAlarm(IAgentInfo info) {
        if (info != null && info.isInAlarm()) {
            Notification n = new Notification(3, "Agent In Alarm: " + AgentInfoUtils.getFlagsDebug(info));
            n.setSource(info.getGuid());
            n.setPid(info.getPid());
            onLogReceived(n);
        }
    }

    /**
     * Builds a key from the frame's agent id and pid, then routes the frame on the event thread.
     */
    public void onStatFrameReceived(final StatsFrame frame) {
        final AgentInfo2 info = new AgentInfo2();
        info.setGuid(frame.getAgentId());
        info.setPid(frame.getPid());
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                NavEntry nav = NavEntry.getNavEntry(info);
                if (nav != null) {
                    // Queued as a further event, so the nav entry updates after the console has
                    // handled the frame.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            nav.onStatFrameReceived(frame);
                        }
                    });
                }
                ManagementConsole console = nav != null ? nav.getConsole() : null;
                if (console != null) {
                    console.onStatFrameReceived(frame);
                }
            }
        });
    }

    /**
     * Internal frames go only to the broker's console and are dropped when the topology knows no
     * broker.
     */
    public void onInternalStatFrameReceived(final InternalStatsFrame frame) {
        final IAgentInfo brokerInfo = AgentTopology.getBrokerInfo();
        if (brokerInfo != null) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    NavEntry nav = NavEntry.getNavEntry(brokerInfo);
                    ManagementConsole console = nav != null ? nav.getConsole() : null;
                    if (console != null) {
                        console.onInternalStatFrameReceived(frame);
                    }
                }
            });
        }
    }

    /**
     * The broker connection and invocation callbacks only forward to the connection panel on the
     * event thread.
     */
    public void onBrokerConnectionEstablished() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                m_connectionPanel.onBrokerConnectionEstablished();
            }
        });
    }

    public void onBrokerConnectionDropped() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                m_connectionPanel.onBrokerConnectionDropped();
            }
        });
    }

    public void onBeginInvoke(final IAgentInfo info, final JMSMethodInvocation jmi) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                m_connectionPanel.onBeginInvoke(info, jmi);
            }
        });
    }

    public void onEndInvoke(final IAgentInfo info, final JMSMethodInvocation jmi) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                m_connectionPanel.onEndInvoke(info, jmi);
            }
        });
    }

    /**
     * Shows a modal error dialog, which blocks the calling thread until it is dismissed.
     */
    public void onBrokerForceDisconnect(String reason) {
        JOptionPane.showMessageDialog(this, "Broker Disconnection: " + reason, "Disconnection Event",
                JOptionPane.ERROR_MESSAGE, BROKER_ICON);
    }

    /**
     * The agent and console lookup happens on the calling thread; only the console update is
     * deferred to the event thread. A notification from an unknown source, or from an agent
     * without a console, is ignored.
     */
    public void onConfigChange(final Notification notification) {
        IAgentInfo info = m_client.getRemoteAgentInfo(notification.getSource());
        NavEntry nav = NavEntry.getNavEntry(info);
        if (nav != null) {
            final ManagementConsole console = nav.getConsole();
            if (console != null) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        console.onNotificationReceived(notification);
                    }
                });
            }
        }
    }

    @Override
    public void onLogReceived(final Notification notification) {
        // Only notifications that the history accepts (addNotification returns true) are flashed
        // on the label.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (m_nHistory.addNotification(notification)) {
                    IAgentInfo info = m_client.getRemoteAgentInfo(notification.getSource());
                    // The type chooses the wording and colour. For example, type 2 from
                    // onConsoleException reads "Console Error from <name>: <short>" on the red
                    // background, type 1 reads "Server Error ...", and type 4 reads "Agent
                    // Notification ..." on the blue background.
                    boolean isNotification = notification.getType() == 4;
                    boolean fromServer = notification.getType() == 1;
                    boolean fromConsole = notification.getType() == 2;
                    boolean ourError = notification.getType() == 3
                            || notification.getType() == 2;
                    StringBuilder sb = new StringBuilder();
                    sb.append(fromConsole ? "Console" : (fromServer ? "Server" : "Agent")).append(" ");
                    sb.append(isNotification ? "Notification" : "Error").append(" ");
                    sb.append(
                            "from "
                                    + (info != null ? info.getName() : "Unknown (" + notification.getSource() + ")")
                                            + ": ").append(notification.getShort());
                    m_lastNotification.setBackground(ourError ? new Color(100, 0, 20) : new Color(20, 0, 100));
                    m_lastNotification.setText(sb.toString());
                    m_lastNotification.fade(10000);
                }
            }
        });
    }

    /**
     * Wraps a plain message as a type 5 notification with an empty detail.
     */
    public void onConsoleNotification(String msg) {
        onLogReceived(new Notification(5, msg, ""));
    }

    /**
     * The short text is the exception's toString, and the detail is the full text built by
     * StringUtils.
     */
    public void onConsoleException(Throwable t) {
        onLogReceived(new Notification(2, t.toString(), StringUtils.toString(t)));
    }

    /**
     * Falls back to missing.png when the file is not found, so callers never get a null URL passed
     * to ImageIcon.
     */
    public static Icon getIcon(String file) {
        URL iconUrl = AgentClient.class.getResource(RESURI + file);
        return new ImageIcon(iconUrl != null ? iconUrl : AgentClient.class.getResource(RESURI + "missing.png"));
    }

    /**
     * Centres all icons on a canvas as large as the widest and tallest of them. For example, 16x16
     * and 24x24 icons give a 24x24 canvas, with the small one drawn at (4,4). Every icon must be
     * an ImageIcon, and there must be at least one icon of positive size, because BufferedImage
     * rejects a zero width or height.
     */
    public static Icon getIcon(Icon... icons) {
        int w = 0, h = 0;
        for (Icon icon : icons) {
            w = Math.max(icon.getIconWidth(), w);
            h = Math.max(icon.getIconHeight(), h);
        }
        BufferedImage combined = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = combined.getGraphics();
        for (Icon icon : icons) {
            g.drawImage(((ImageIcon) icon).getImage(), (w - icon.getIconWidth()) / 2, (h - icon.getIconHeight()) / 2,
                    null);
        }
        return new ImageIcon(combined);
    }
}
