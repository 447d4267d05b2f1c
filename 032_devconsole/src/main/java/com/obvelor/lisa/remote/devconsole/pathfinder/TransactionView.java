/*
 * Shows a list of transaction frames as a sortable, filterable tree table, with a details pane
 * below and a filter pane to the side. Frames are loaded into m_rawTransactions from three places:
 * recent transactions (update), one transaction's root tree (showFrameTransaction), or a session's
 * trees (showSessionTransactions). From there applyFilters copies them through the filter into
 * m_filteredTransactions, and buildTransactionTree sorts that list and hangs it under a synthetic
 * root for the model. setup must run before the loading methods do anything; update and clear
 * return early until it has run. Toolbar buttons and the right-click menu act on the selected or
 * clicked frame, opening other consoles or calling the agent client.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AbstractConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.DBActions;
import com.obvelor.lisa.remote.devconsole.GenerationConsole;
import com.obvelor.lisa.remote.devconsole.MouseUtils;
import com.obvelor.lisa.remote.devconsole.management.CodeConsole;
import com.obvelor.lisa.remote.devconsole.management.SQLConsole;
import com.obvelor.lisa.remote.devconsole.management.UIFramesConsole;
import com.obvelor.lisa.remote.devconsole.ui.AgentBar;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.JTreeTable;
import com.obvelor.lisa.remote.devconsole.ui.TransactionFrameModel;
import com.obvelor.lisa.remote.devconsole.ui.TreeUtils;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.ITransactionEventListener;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.templates.ExtensionTemplates;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

/**
 * Displays set of transactions into given parent component
 */
public class TransactionView extends JPanel {

    /**
     * Icons are loaded once per class from the console's resources and shared by every view's
     * buttons and menu items.
     */
    private static final Icon REFRESH_ICON = AgentConsole.getIcon("reload.png");
    private static final Icon REFRESH_FORCE_ICON = AgentConsole.getIcon("reload_click.png");
    private static final Icon FILTER_ICON = AgentConsole.getIcon("filter.png");
    private static final Icon EXPAND_ICON = AgentConsole.getIcon("expand.png");
    private static final Icon COLLAPSE_ICON = AgentConsole.getIcon("collapse.png");
    private static final Icon EXPANDED_ICON = AgentConsole.getIcon("expanded.png");
    private static final Icon CLEAR_ICON = AgentConsole.getIcon("clear.png");
    private static final Icon EXECUTE_ICON = AgentConsole.getIcon("arrow_green_one.png");
    private static final Icon PROFILING_VIEW = AgentConsole.getIcon("ClockGo_16.png");
    private static final Icon SESSION = AgentConsole.getIcon("Transactions3_16.png");
    private static final Icon CPU_TREE_ICON = AgentConsole.getIcon("expanded.png");
    private static final Icon REEL_ICON = AgentConsole.getIcon("reel.png");
    private static final Icon WIZARD_ICON = AgentConsole.getIcon("wizard.png");
    private static final Icon EXT_ICON = AgentConsole.getIcon("EditAgent_16.png");
    private static final Icon DEBUG_ICON = AgentConsole.getIcon("arrow_green.png");
    private static final Icon DB_ICON = AgentConsole.getIcon("call_jdbc.png");

    // +============================================================
    // | CHILD UI ELEMENTS
    // +============================================================
    private boolean m_setup;

    /**
     * Chosen in the constructor and never changed. It decides whether the live listener is
     * registered, which toolbar buttons and menu items appear, and whether buildTransactionTree
     * caps the row count.
     */
    private boolean m_live;

    /**
     * The client obtained once from AgentClient.getInstance(). Every server call in this view goes
     * through it.
     */
    private final AgentClient m_client = AgentClient.getInstance();
    /**
     * The owning console. It receives every caught JMSInvocationException or SQLException and
     * hosts any new internal frames.
     */
    private final AgentConsole m_mainConsole;

    /**
     * A private copy of the shared options taken at construction. The filter and the filter pane
     * are built on this same map, so changes made in the pane are seen by the filter. applyFilters
     * writes the map back into the shared options.
     */
    private final Map<Integer, Integer> m_options = new HashMap<>(TransactionConsole.getSharedOptions());

    /**
     * Produces filtered copies of frames in applyFilters. Its agent excludes are set from the
     * filter pane's change events.
     */
    private final DynamicTransactionFrameFilter m_filter = new DynamicTransactionFrameFilter(m_options);
    /**
     * Frames exactly as loaded, before filtering. It is cleared and refilled by update,
     * showFrameTransaction and showSessionTransactions.
     */
    private final List<TransactionFrame> m_rawTransactions = new ArrayList<>();
    /**
     * Filtered copies currently displayed. buildTransactionTree sorts this list in place, so its
     * order follows the latest sort.
     */
    private final List<TransactionFrame> m_filteredTransactions = new ArrayList<>();

    /**
     * Set when a view is opened on a specific frame. It is handed to the cell renderers when
     * setupTreeTable runs, so those renderers get whatever the field held at that moment.
     */
    private TransactionFrame m_selectedFrame;
    /**
     * True only after showSessionTransactions. While true, selecting a row fetches the full frame
     * by id before showing its details. update and clear reset it to false.
     */
    private boolean m_needsReload = false;

    /**
     * Built empty here and filled by setupToolBar during setup.
     */
    private JToolBar m_toolBar = new JToolBar();

    /**
     * These buttons start disabled. The selection listener enables them according to the selected
     * frame, and clear and update disable them again.
     */
    private JButton m_refresh = new JButton(REFRESH_ICON);
    private JButton m_showSession = new JButton(SESSION);
    private JButton m_showCallTree = new JButton(PROFILING_VIEW);
    private JButton m_invoke = new JButton(EXECUTE_ICON);
    private JButton m_interceptCallees = new JButton(CPU_TREE_ICON);
    private JButton m_sqlExplore = new JButton(DB_ICON);

    /**
     * Starts with a null root. applyFilters, the sort handler and the clear and update paths
     * replace the root.
     */
    private TransactionFrameModel m_transactionsModel = new TransactionFrameModel(null);
    private JTreeTable m_transactionsTree = new JTreeTable(m_transactionsModel);
    /**
     * Holds the current sort column and direction. It is shared between the header renderer, which
     * draws the arrow, and the comparator in buildTransactionTree.
     */
    private TransactionConsoleHelpers.SortInfo m_sortInfo = new TransactionConsoleHelpers.SortInfo();

    /**
     * The top half holds the list and filter splitter; the bottom half holds the details viewer.
     */
    private JSplitPane m_transactionSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    /**
     * The transaction list sits on the left and the filter pane on the right.
     */
    private JSplitPane m_transactionFilterSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    /**
     * Created in setup, so it stays null until setup has run.
     */
    private TransactionDetailsViewer m_transactionFrameViewer = null;
    /**
     * The export button is built against the tree table. Its listener is told the exported frames
     * through the event source and the destination through the action command.
     */
    private JButton m_doExport = DBActions.setupExport(m_transactionsTree,
        new ActionListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void actionPerformed(ActionEvent e) {
                // The source is cast unchecked to a list of frames. Its size becomes the count
                // shown in the dialog.
                List<TransactionFrame> exported = (List<TransactionFrame>) e.getSource();
                JOptionPane
                    .showConfirmDialog(AgentConsole.getInstance(), "Exported " + exported.size() + " transactions to " + e.getActionCommand());
            }
        });

    /**
     * The filter pane shares m_options with the filter. Any change it reports re-runs
     * applyFilters.
     */
    private TransactionFilterPane m_filterPane = new TransactionFilterPane(m_options,
        new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Only a long[] source carries agent exclusions. Any other source just triggers
                // the re-filter below with the current settings.
                if (e.getSource() instanceof long[]) {
                    m_filter.setAgentExcludes((long[]) e.getSource());
                }
                applyFilters();
            }
        });

    /**
     * Constructor.
     *
     * @param mainConsole - AgentConsole
     * @param live        - true if this view is for live transactions
     */
    public TransactionView(AgentConsole mainConsole, boolean live) {
        // Only fields are set here; no layout is built until setup. For a live view, a listener is
        // registered with the transaction client. Each received frame enables the refresh button,
        // and a change triggers update when the filter pane has auto-refresh on. Because update
        // returns early until setup has run, changes that arrive before setup only enable refresh.
        m_mainConsole = mainConsole;

        m_live = live;

        if (m_live) {
            m_client.getTransactionClient().addTransactionListener(
                new ITransactionEventListener() {
                    // A single new frame only marks the view as stale through the refresh button.
                    // Nothing is reloaded here.
                    public void onTransactionReceived(TransactionFrame frame) {
                        m_refresh.setEnabled(true);
                    }

                    public void onTransactionsChanged() {
                        m_refresh.setEnabled(true);
                        // With auto-refresh off, the user must press refresh to reload.
                        if (m_filterPane.isAutoRefresh()) {
                            update();
                        }
                    }
                });
        }
    }

    /**
     * Perform required setup for this transaction view dialog to be displayed
     */
    public void setup() {
        // Builds the layout once. The m_setup guard makes repeated calls harmless, which lets
        // showFrameTransaction and showSessionTransactions call setup themselves.
        if (m_setup) {
            return;
        }
        m_setup = true;

        // The toolbar goes at PAGE_START and the nested splitters in CENTER. The tree table is
        // scrolled inside the left side of the horizontal splitter.
        setLayout(new BorderLayout());

        m_transactionFrameViewer = new TransactionDetailsViewer();
        // A zero minimum size lets the splitters shrink these panes to nothing. Moving a divider
        // to 4096 relies on this to hide them.
        m_transactionFrameViewer.setMinimumSize(new Dimension(0, 0));

        m_filterPane.setMinimumSize(new Dimension(0, 0));

        this.setupToolBar();
        this.setupTreeTable();

        JScrollPane transactionListPane = new JScrollPane(m_transactionsTree);
        transactionListPane.getViewport().setBackground(Color.WHITE);
        transactionListPane.setBorder(null);

        m_transactionFilterSplitter.setLeftComponent(transactionListPane);
        m_transactionFilterSplitter.setRightComponent(m_filterPane);
        // A location far beyond any likely width pushes the divider to its far end, so the filter
        // pane starts hidden. The Filters button reopens it.
        m_transactionFilterSplitter.setDividerLocation(4096);
        // A resize weight of 1.0 gives all extra space to the list side, so the filter and details
        // panes keep their size as the window grows.
        m_transactionFilterSplitter.setResizeWeight(1.0);

        m_transactionSplitter.setTopComponent(m_transactionFilterSplitter);
        m_transactionSplitter.setBottomComponent(m_transactionFrameViewer);
        // The details pane also starts hidden. The selection listener opens it when a row is
        // picked.
        m_transactionSplitter.setDividerLocation(4096);
        m_transactionSplitter.setResizeWeight(1.0);

        add(m_toolBar, BorderLayout.PAGE_START);
        add(m_transactionSplitter, BorderLayout.CENTER);

        // APPLET OVERRIDES
        if (AgentConsole.isApplet()) {
            // In applet mode, the panel, toolbar, scroll pane and both splitters get white
            // backgrounds, and the splitters get a custom UI in the same colour.
            setBackground(Color.white);
            m_toolBar.setOpaque(true);
            m_toolBar.setBackground(Color.white);
            transactionListPane.setBackground(Color.white);
            m_transactionSplitter.setBackground(Color.white);
            m_transactionSplitter.setUI(new CustomSplitPaneUI(Color.white));
            m_transactionFilterSplitter.setBackground(Color.white);
            m_transactionFilterSplitter.setUI(new CustomSplitPaneUI(Color.white));
        }
    }

    // +============================================================
    // | SETUP HELPERS
    // +============================================================
    private void setupToolBar() {
        // Builds every toolbar button and its listener. The refresh, force-refresh and clear
        // buttons are added only in live mode, and so is intercept-callees. Export and Filters are
        // pushed to the right end by glue.
        m_toolBar.setFloatable(false);
        m_toolBar.setBorder(null);

        JButton expand = new JButton(EXPAND_ICON);
        expand.setToolTipText("Expand All");
        expand.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Expand All does nothing while the model has no root, for example after
                    // clear.
                    if (m_transactionsModel.getRoot() != null) {
                        TreeUtils.expandNode(
                            m_transactionsTree.getTree(),
                            new TreePath(m_transactionsModel.getRoot()),
                            true);
                    }
                }
            });

        JButton collapse = new JButton(COLLAPSE_ICON);
        collapse.setToolTipText("Collapse All");
        collapse.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_transactionsModel.getRoot() != null) {
                        TreeUtils.expandNode(
                            m_transactionsTree.getTree(),
                            new TreePath(m_transactionsModel.getRoot()),
                            false);
                        // Collapsing everything also folds the root. Re-expanding it keeps the
                        // top-level transactions visible.
                        m_transactionsTree.getTree().expandPath(new TreePath(m_transactionsModel.getRoot()));
                    }
                }
            });

        // Refresh starts disabled and is enabled by the live listener when new data arrives.
        // update disables it again after reloading.
        m_refresh.setEnabled(false);
        m_refresh.setToolTipText("Show transactions currently in memory");
        m_refresh.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    update();
                }
            });

        // The force refresh first asks the server to time out partial transactions and flush them.
        // It then waits 100 ms and reloads.
        JButton forceRefresh = new JButton(REFRESH_FORCE_ICON);
        forceRefresh.setToolTipText("Time out partial transactions, flush them to the database and show transactions currently in memory");

        forceRefresh.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // If either server call fails, the error goes to the console and the
                        // reload below still runs with whatever is in memory.
                        m_client.getTransactionClient().timeoutPartialTransactions();
                        m_client.getTransactionClient().flushServerTransactions();
                    } catch (JMSInvocationException e1) {
                        m_mainConsole.onConsoleException(e1);
                    }
                    // A fixed 100 ms pause sits between the flush request and the read of recent
                    // transactions.
                    ThreadUtils.sleep(100);
                    update();
                }
            });

        // Clear first drops the client's recent transactions, then empties this view. The tooltip
        // notes that stored transactions are not deleted.
        JButton clear = new JButton(CLEAR_ICON);
        clear.setToolTipText("Clears this view (does not delete any transactions)");
        clear.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    m_client.getTransactionClient().clearRecentTransactions();
                    // With Ctrl held, pending transactions are cleared on the server as well. A
                    // failure there is reported, and the view is still cleared.
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                        try {
                            m_client.getTransactionClient().clearPendingTransactions();
                        } catch (JMSInvocationException e1) {
                            m_mainConsole.onConsoleException(e1);
                        }
                    }
                    clear();
                }
            });

        m_toolBar.add(expand);
        m_toolBar.add(collapse);
        m_toolBar.add(new JToolBar.Separator());

        // Opens a new view, made by TransactionConsole, listing every transaction of the selected
        // frame's root session.
        m_showSession.setEnabled(false);
        m_showSession.setToolTipText("Show all transactions that belong to the same session as the selected transaction");
        m_showSession.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Like the other selection buttons, this one returns quietly when no row is
                    // selected.
                    TransactionFrame frame = getSelectedFrame();
                    if (frame == null) {
                        return;
                    }

                    String sessionId = frame.getRootSessionId();
                    TransactionView trc = TransactionConsole.newTransactionView(sessionId, m_mainConsole);
                    trc.showSessionTransactions(sessionId);
                }
            });

        m_showCallTree.setEnabled(false);
        m_showCallTree.setToolTipText("Show profiling tree");
        m_showCallTree.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransactionFrame frame = getSelectedFrame();
                    if (frame == null) {
                        return;
                    }

                    // The call tree is read from the frame's local root rather than the selected
                    // frame. Nothing opens when that root has no call tree.
                    TransactionFrame fcpu = frame.getLocalRoot();
                    IAgentInfo info = m_client.getRemoteAgentInfo(frame.getAgentGuid());

                    if (fcpu.getCallTree() != null) {
                        CallTreeViewer ctv = TransactionConsole.newCallTreeView(fcpu, m_mainConsole, info);
                        ctv.showLocal(fcpu);
                    }
                }
            });

        // Hands the selected frame to a new invocation view.
        m_invoke.setEnabled(false);
        m_invoke.setToolTipText("Invoke this transaction again");
        m_invoke.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransactionFrame frame = getSelectedFrame();
                    if (frame == null) {
                        return;
                    }
                    TransactionConsole.newInvocationView(m_mainConsole, frame);
                }
            });

        // Added to the toolbar only in live mode.
        m_interceptCallees.setEnabled(false);
        m_interceptCallees.setToolTipText("Intercept callees of the selected frame method");
        m_interceptCallees.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransactionFrame frame = getSelectedFrame();
                    if (frame == null) {
                        return;
                    }
                    IAgentInfo info = m_client.getRemoteAgentInfo(frame.getAgentGuid());
                    // The intercept request is sent only when the frame's agent is known and
                    // currently running.
                    if (info != null && info.isRunning()) {
                        try {
                            m_client.intercept(info, frame.getClassName(), frame.getMethod(), frame.getSignature(), 2);
                        } catch (JMSInvocationException e1) {
                            m_mainConsole.onConsoleException(e1);
                        }
                    }
                }
            });

        // Opens a SQL console for a JDBC frame. The connection details come from the frame's state
        // XML, and the script comes from its request XML.
        m_sqlExplore.setEnabled(false);
        m_sqlExplore.setToolTipText("Open in SQL Explorer");
        m_sqlExplore.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransactionFrame frame = getSelectedFrame();

                    // The button needs a selected frame of the JDBC category that has state. The
                    // selection listener enables it on the same test.
                    if (frame == null || frame.getCategory() != TransactionFrame.CATEGORY_JDBC || frame.getState() == null) return;

                    IAgentInfo info = m_client.getRemoteAgentInfo(frame.getAgentGuid());

                    if (info != null && info.isRunning()) {
                        // The console is created, set up, added to the management desktop and
                        // displayed before its script is set from the statement.
                        ConnectionInfo ci = new ConnectionInfo().fromXML(frame.getState());
                        SQLConsole sc = new SQLConsole(m_mainConsole, info, ci, AbstractConsole.consoleDimension, AbstractConsole.consoleLocation);
                        sc.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                        sc.setup();
                        m_mainConsole.getManagementConsole().getDesktop().add(sc);
                        sc.display();

                        StatementInfo si = new StatementInfo().fromXML(frame.getRequest());
                        sc.setScript(si.toString(true));
                    }
                }
            });

        // Separates the live-only reload and clear buttons from the frame actions that follow.
        if (m_live) {
            m_toolBar.add(m_refresh);
            m_toolBar.add(forceRefresh);
            m_toolBar.add(clear);
            m_toolBar.add(new JToolBar.Separator());
        }
        m_toolBar.add(m_showSession);
        m_toolBar.add(m_showCallTree);
        m_toolBar.add(m_invoke);
        m_toolBar.add(m_sqlExplore);
        if (m_live) m_toolBar.add(m_interceptCallees);

        // Toggles the filter pane. The divider counts as open when it lies more than 20 px left of
        // the splitter's right edge. Example: with width 1000, a divider at 730 is open, so it is
        // moved to 4096 and the pane is hidden. A divider at 990 is closed, so it is moved to 730,
        // showing about 270 px of filters.
        JButton view = new JButton("Filters", FILTER_ICON);
        view.setToolTipText("Configure the Transaction View");
        view.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_transactionFilterSplitter.getDividerLocation() < m_transactionFilterSplitter.getWidth() - 20) {
                        m_transactionFilterSplitter.setDividerLocation(4096);
                    } else {
                        m_transactionFilterSplitter.setDividerLocation(m_transactionFilterSplitter.getWidth() - 270);
                    }
                }
            });

        // Export stays disabled until a row is selected. clear and update disable it again.
        m_doExport.setEnabled(false);

        m_toolBar.add(Box.createGlue());
        m_toolBar.add(m_doExport);
        m_toolBar.add(view);
    }

    /**
     * Configures the tree table's model, column widths, renderers and selection behaviour. It
     * replaces this package's mouse and motion listeners with the hover, context-menu and
     * header-sort handlers defined here. It is called once from setup, after the toolbar buttons
     * exist that the handlers enable.
     */
    private void setupTreeTable() {

        // establish tree
        m_transactionsTree.setTreeTableModel(m_transactionsModel);
        // Single selection means getSelectedRow names exactly one frame for every button and menu
        // action.
        m_transactionsTree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_transactionsTree.getTree().setExpandsSelectedPaths(true);
        // Column 0 is held to at most 60 px. Column 1 asks for 400 px.
        m_transactionsTree.getColumnModel().getColumn(0).setPreferredWidth(60);
        m_transactionsTree.getColumnModel().getColumn(0).setMaxWidth(60);
        m_transactionsTree.getColumnModel().getColumn(1).setPreferredWidth(400);

        // Customize appearance
        m_transactionsTree.setBackground(Color.WHITE);

        // layout labels correctly
        m_transactionsTree.setCellRenderer(new TransactionConsoleHelpers.TransactionTreeCellRenderer(m_options, m_selectedFrame));

        // render graphically
        m_transactionsTree.setCellRenderer(Object.class, new TransactionConsoleHelpers.GraphicalTransactionTreeCellRenderer(m_selectedFrame));
        // All three renderers receive m_selectedFrame as it stands now. Later changes to the field
        // do not reach them.
        m_transactionsTree.setTableCellRenderer(new TransactionConsoleHelpers.TransactionTableCellRenderer(m_transactionsTree.getTree(), m_selectedFrame));

        // custom sort arrow for header
        m_transactionsTree.getTableHeader().setDefaultRenderer(new TransactionConsoleHelpers.TransactionTreeHeaderRenderer(m_sortInfo));

        // show details when selection changes
        m_transactionsTree.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Only rows above 0 are handled. Selecting row 0 or clearing the selection
                    // (row -1) leaves the details pane and buttons as they are.
                    if (m_transactionsTree.getSelectedRow() > 0) {
                        // If the details pane is collapsed to within 20 px of the bottom, it is
                        // opened to 70% of the height. Otherwise the user's divider position is
                        // kept.
                        if (m_transactionSplitter.getDividerLocation() > m_transactionSplitter.getHeight() - 20)
                            m_transactionSplitter.setDividerLocation(0.7);

                        // Column 0 of the tree table returns the frame object itself.
                        TransactionFrame tframe = (TransactionFrame) m_transactionsTree.getValueAt(m_transactionsTree.getSelectedRow(), 0);
                        if (tframe == null) return;

                        // get full frame if needed
                        if (m_needsReload) {
                            // In session views the tree rows may not hold complete frames, so the
                            // full frame is fetched by id. If the fetch fails, the error is
                            // reported and the row's own frame is shown.
                            try {
                                tframe = m_client.getTransactionClient().getSingleTransaction(tframe.getFrameId());
                            } catch (SQLException e1) {
                                m_mainConsole.onConsoleException(e1);
                            }
                        }

                        // The details are rebuilt first, then each button is enabled according to
                        // what this frame supports.
                        m_transactionFrameViewer.rebuild(tframe);
                        m_doExport.setEnabled(true);
                        m_showSession.setEnabled(true);
                        m_invoke.setEnabled(true);
                        // Matches the condition checked inside the SQL Explorer handler, so the
                        // button is enabled only when pressing it can open a console.
                        m_sqlExplore.setEnabled(tframe.getCategory() == TransactionFrame.CATEGORY_JDBC && tframe.getState() != null);

                        // This enabling test uses the same local root that the call-tree button
                        // reads.
                        m_showCallTree.setEnabled(tframe.getLocalRoot().getCallTree() != null);

                        IAgentInfo info = m_client.getRemoteAgentInfo(tframe.getAgentGuid());
                        // Intercepting needs a live agent. An unknown or stopped agent leaves the
                        // button disabled.
                        m_interceptCallees.setEnabled(info != null && info.isRunning());
                    }
                }
            });

        // remove other listeners
        MouseMotionListener[] mmls = m_transactionsTree.getMouseMotionListeners();
        // Removes motion listeners whose class lives under the com.obvelor. packages, so the
        // handler below is the only one of this codebase's listeners left. Listeners from Swing's
        // own packages stay.
        for (MouseMotionListener mml : mmls) {
            // The match is made on the listener's class-name prefix, not on its type.
            if (mml.getClass().getName().startsWith("com.obvelor.")) {
                m_transactionsTree.removeMouseMotionListener(mml);
            }
        }

        // Add in ours
        m_transactionsTree.addMouseMotionListener(
            new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // Column 5 holds the thread name, which is also sort column 5. The cursor
                    // becomes a hand only over a non-empty thread cell and returns to default
                    // everywhere else.
                    Point loc = new Point(e.getX(), e.getY());
                    int row = m_transactionsTree.rowAtPoint(loc);
                    int col = m_transactionsTree.columnAtPoint(loc);

                    Object thread = m_transactionsTree.getValueAt(row, col);
                    // A row of -1 from rowAtPoint goes straight into getValueAt here.
                    if (col == 5 && thread != null && !"".equals(thread)) {
                        m_transactionsTree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    } else {
                        m_transactionsTree.setCursor(Cursor.getDefaultCursor());
                    }

                    // Hovering column 0 asks AgentBar for a tooltip for the frame found in column
                    // 1 of the same row, at the mouse point.
                    if (col == 0) {
                        TransactionFrame frame = (TransactionFrame) m_transactionsTree.getValueAt(row, 1);
                        if (frame != null) {
                            AgentBar.computeTooltip(frame, loc);
                        }
                    }
                }
            }); // end mouse motion listener

        // remove other listeners
        MouseListener[] mls = m_transactionsTree.getMouseListeners();
        // Mouse listeners from the same package prefix are removed in the same way before the
        // context-menu handler is added.
        for (MouseListener ml : mls) {
            if (ml.getClass().getName().startsWith("com.obvelor.")) {
                m_transactionsTree.removeMouseListener(ml);
            }
        }

        // Add in ours
        m_transactionsTree.addMouseListener(
            new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // only right clicks open the context menu
                    if (!MouseUtils.isRightClick(e)) return;

                    // A right click builds a fresh popup menu for the frame under the pointer.
                    // That frame, its agent info and its root's session id are captured as finals
                    // by every item's listener.
                    Point click = new Point(e.getX(), e.getY());
                    int row = m_transactionsTree.rowAtPoint(click);
                    // Clicks below the last row give -1 and open no menu.
                    if (row > -1) {
                        // The menu acts on the row under the pointer, which may differ from the
                        // selected row.
                        final TransactionFrame frame = (TransactionFrame) m_transactionsTree.getValueAt(row, 0);
                        if (frame == null) return;

                        // agent info
                        final IAgentInfo info = m_client.getRemoteAgentInfo(frame.getAgentGuid());

                        // session id
                        final String sessionId = frame.getRoot().getSessionId();

                        // create context menu
                        JPopupMenu ctxMenu = new JPopupMenu();

                        // sub menu: show in session
                        JMenuItem session = new JMenuItem("Show in session", SESSION);
                        session.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    TransactionView trc = TransactionConsole.newTransactionView(sessionId, m_mainConsole);
                                    trc.showSessionTransactions(sessionId);
                                }
                            });

                        // sub menu: drill down
                        JMenuItem drill = new JMenuItem("Intercept Callees", EXPANDED_ICON);
                        drill.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    IAgentInfo info = null;
                                    // The drill-down looks up the agent by scanning all known
                                    // agent infos, passing null, for a guid equal to the frame's.
                                    // Unlike the toolbar button, it does not check whether the
                                    // agent is running.
                                    for (IAgentInfo cinfo : m_client.getRemoteAgentInfos(null)) {
                                        // The guid comparison uses ==, so the guid is compared as
                                        // a primitive number.
                                        if (cinfo.getGuid() == frame.getAgentGuid()) {
                                            info = cinfo;
                                            break;
                                        }
                                    }
                                    // If no agent has the frame's guid, the intercept request is
                                    // never sent.
                                    if (info != null) {
                                        try {
                                            m_client.intercept(info, frame.getClassName(), frame.getMethod(), frame.getSignature(),
                                                2);
                                        } catch (JMSInvocationException e1) {
                                            m_mainConsole.onConsoleException(e1);
                                        }
                                    }
                                }
                            });

                        // sub menu: invoke
                        JMenuItem invoke = new JMenuItem("Invoke", EXECUTE_ICON);
                        invoke.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    TransactionConsole.newInvocationView(m_mainConsole, frame);
                                }
                            });

                        // sub menu: show cpu profile
                        final TransactionFrame fcpu = frame.getLocalRoot();
                        // The item is added and given its enabled state only in live mode. In
                        // other views it is built but never shown.
                        JMenuItem cpuProfile = new JMenuItem("Show call tree", PROFILING_VIEW);
                        cpuProfile.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    if (fcpu.getCallTree() != null) {
                                        CallTreeViewer viewer = TransactionConsole.newCallTreeView(fcpu, m_mainConsole, info);
                                        viewer.showLocal(fcpu);
                                    }
                                }
                            });

                        JMenuItem showRecording = new JMenuItem("Show Movie Recording", REEL_ICON);
                        showRecording.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    UIFramesConsole uic = new UIFramesConsole(m_mainConsole);
                                    // load returns false when the frame has no recording. The user
                                    // then gets an information dialog instead of the console.
                                    if(!uic.load(frame)) {
                                        JOptionPane.showMessageDialog(TransactionView.this, "No recording available for "+frame, "No Data", JOptionPane.INFORMATION_MESSAGE);
                                    }

                                }
                            });

                        // add child menu items
                        ctxMenu.add(session);
                        // Live menus add the call-tree item. Its enabled state depends on whether
                        // the frame has a local root.
                        if (m_live) {
                            ctxMenu.add(cpuProfile);

                            // format cpu profiling tree
                            if (fcpu != null) {
                                cpuProfile.setToolTipText("Show full call tree obtained by CPU sampling");
                                cpuProfile.setEnabled(true);
                            } else {
                                cpuProfile.setToolTipText("Show full call tree obtained by CPU sampling. Available only when CPU Profiling is turned on.");
                                cpuProfile.setEnabled(false);
                            }
                        }

                        // properly handle session id
                        if (sessionId != null) {
                            session.setToolTipText("Show all transactions belonging to the same session");
                            session.setEnabled(true);
                        } else {
                            session.setToolTipText("No session identifier available");
                            session.setEnabled(false);
                        }

                        // A recording is offered only when the frame's root is a web HTTP or GUI
                        // transaction and the root carries a session id. Every other combination
                        // disables the item.
                        boolean hasRecording = (frame.getRoot().getCategory() == TransactionFrame.CATEGORY_WEB_HTTP ||
                                                frame.getRoot().getCategory() == TransactionFrame.CATEGORY_GUI) &&
                                               sessionId != null;

                        showRecording.setToolTipText(hasRecording ? "Show movie recording this frame belongs to" :
                                "No recording available");

                        // The menu items are added in a fixed order: session, call tree (live
                        // only), recording, invoke, generate (non-live only), SQL explorer,
                        // intercept callees (live only), then the Extensions submenu.
                        showRecording.setEnabled(hasRecording);

                        ctxMenu.add(showRecording);

                        ctxMenu.add(invoke);
                        invoke.setToolTipText("Invoke the specified method against the selected agent");

                        // Asset generation appears only in non-live views, such as session or
                        // single-frame views, and uses the clicked frame and its agent info.
                        if (!m_live) {
                            JMenuItem generate = new JMenuItem("Generate Assets", WIZARD_ICON);
                            generate.setToolTipText("Generate data, baselines or virtual services for this and associated transactions");
                            generate.addActionListener(
                                new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        GenerationConsole.launch(m_mainConsole, info, frame);
                                    }
                                });

                            ctxMenu.add(generate);
                        }


                        JMenuItem sqlExplore = new JMenuItem("Show SQL Explorer", DB_ICON);
                        sqlExplore.setToolTipText("Show SQL Explorer");
                        sqlExplore.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // This handler reads the table's selected row through
                                    // getSelectedFrame, not the frame captured when the menu was
                                    // built.
                                    TransactionFrame frame = getSelectedFrame();

                                    // The same JDBC and state test used by the toolbar button. It
                                    // returns quietly otherwise.
                                    if (frame == null || frame.getCategory() != TransactionFrame.CATEGORY_JDBC || frame.getState() == null) return;

                                    IAgentInfo info = m_client.getRemoteAgentInfo(frame.getAgentGuid());

                                    if (info != null && info.isRunning()) {
                                        ConnectionInfo ci = new ConnectionInfo().fromXML(frame.getState());
                                        SQLConsole sc = new SQLConsole(m_mainConsole, info, ci, AbstractConsole.consoleDimension, AbstractConsole.consoleLocation);
                                        sc.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                                        sc.setup();
                                        m_mainConsole.getManagementConsole().getDesktop().add(sc);
                                        sc.display();

                                        StatementInfo si = new StatementInfo().fromXML(frame.getRequest());
                                        sc.setScript(si.toString(true));
                                    }
                                }
                            });

                        // The enabled state, in contrast, is computed from the clicked frame.
                        sqlExplore.setEnabled(frame.getCategory() == TransactionFrame.CATEGORY_JDBC && frame.getState() != null);

                        ctxMenu.add(sqlExplore);

                        // Intercept Callees is added only in live views, placed after the SQL
                        // explorer item.
                        if (m_live) {
                            drill.setToolTipText("Intercept all method directly invoked by the selected method in the selected agent");
                            ctxMenu.add(drill);
                        }


                        // sub menu: extensions
                        JMenu extensions = new JMenu("Extensions");
                        JMenuItem exclude = new JMenuItem("Exclude", EXT_ICON);
                        exclude.setToolTipText("Generate an extension template to exclude the selected frames.");
                        extensions.add(exclude);

                        exclude.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // select frames
                                    List<TransactionFrame> selectedFrames = new ArrayList<>(1);
                                    selectedFrames.add(frame);

                                    // get template
                                    String code = ExtensionTemplates.getPF_AGENT_EXCLUDE(selectedFrames);

                                    // show editor
                                    CodeConsole.createNewExtension(m_mainConsole,
                                        info,
                                        AbstractConsole.consoleDimension,
                                        AbstractConsole.consoleLocation,
                                        code);
                                    // select our tab
                                    m_mainConsole.setSelectedAgent(info);
                                }
                            });

                        // Debug needs a live view. Exclude is offered in every view and turns the
                        // single clicked frame into an extension template opened in a new code
                        // console.
                        if (m_live) {
                            // sub menu item: debug
                            JMenuItem debug = new JMenuItem("Debug", DEBUG_ICON);
                            debug.setToolTipText("Debug this Frame");
                            extensions.add(debug);

                            debug.addActionListener(
                                new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        CodeConsole.runDebugPFExtension(m_mainConsole,
                                            info,
                                            AbstractConsole.consoleDimension,
                                            AbstractConsole.consoleLocation,
                                            frame);
                                        // force selection of the console in which this one was created.
                                        m_mainConsole.setSelectedAgent(info);
                                    }
                                });
                        }
                        ctxMenu.add(extensions);

                        // The popup opens at the click position inside the tree table.
                        ctxMenu.show(m_transactionsTree, e.getX(), e.getY());
                    }
                }
            }); // end mouse listener

        // enable sorting
        m_transactionsTree.getTableHeader()
            .addMouseListener(
                new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {

                        // get raw column index
                        TableColumnModel colModel = m_transactionsTree.getColumnModel();
                        // The clicked x position is turned into a view column and then into the
                        // model column, so sorting follows the data column even after the columns
                        // are reordered.
                        int columnModelIndex = colModel.getColumnIndexAtX(e.getX());

                        // get real column index
                        int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();

                        // sanity check
                        if (modelIndex > -1) {
                            // reverse sort direction
                            if (m_sortInfo.getSortColumn() == modelIndex) {
                                // Clicking the current sort column flips the direction. Clicking
                                // another column keeps the direction and changes only the column.
                                // Example: sorted by column 2 ascending, a click on 2 gives
                                // descending, then a click on 3 sorts column 3 descending.
                                m_sortInfo.setAscending(!m_sortInfo.isAscending());
                            } else {
                                // Re-sorting rebuilds the tree from the already filtered list. It
                                // does not re-run the filters or save the expansion state.
                                m_sortInfo.setSortColumn(modelIndex);
                            }

                            // re-render
                            m_transactionsModel.setRoot(buildTransactionTree(m_filteredTransactions));
                            // The header is repainted so its renderer redraws the arrow from the
                            // updated sort info.
                            m_transactionsTree.getTableHeader().repaint();
                            m_transactionsTree.repaint();
                        }
                    }

                    ////////////////////////////////////////////////
                    // SELECTION(SORTING) CURSOR HANDLING //
                    ////////////////////////////////////////////////
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        // Over the header, the hand cursor is set on the whole view panel rather
                        // than the table. It is reset on exit.
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        setCursor(Cursor.getDefaultCursor());
                    }
                });
    }

    /**
     * Clears the transaction list and the frame viewer.
     */
    public void clear() {
        // Empties the view without contacting the server. It does nothing before setup. The
        // details viewer is left as it is.
        if (!m_setup) {
            return;
        }

        // With no rows left, there is nothing to reload, so session mode is switched off.
        m_needsReload = false;

        m_rawTransactions.clear();
        m_filteredTransactions.clear();

        // A null root leaves the tree empty. The expand and collapse buttons check for this case.
        m_transactionsModel.setRoot(null);

        m_selectedFrame = null;

        // Export, session, call tree, intercept and invoke are disabled. SQL explorer keeps its
        // last state.
        m_doExport.setEnabled(false);
        m_showSession.setEnabled(false);
        m_showCallTree.setEnabled(false);
        m_interceptCallees.setEnabled(false);
        m_invoke.setEnabled(false);
    }

    // -------------------------------------------------------------
    // -- UPDATE UI
    // -------------------------------------------------------------

    /**
     * Updates the transaction list with the recent transactions from the server.
     */
    public void update() {
        // Reloads the recent transactions from the client and re-filters them. It does nothing
        // before setup. After reloading, refresh is disabled until the live listener enables it
        // again.
        if (!m_setup) {
            return;
        }

        // Recent transactions are treated as complete, so selection shows them without refetching.
        m_needsReload = false;

        // The root is cleared before applyFilters runs, so no expansion state is carried over from
        // the previous list.
        m_transactionsModel.setRoot(null);
        m_selectedFrame = null;

        // get recent transactions
        m_rawTransactions.clear();
        // The false argument is passed through to the client as given.
        List<TransactionFrame> recents = m_client.getTransactionClient().getRecentTransactions(false);

        m_rawTransactions.addAll(recents);
        // Filtering also rebuilds the tree and saves the options, so nothing else is needed to
        // display the reloaded list.
        applyFilters();

        // Reloading clears the selection, so the selection-based buttons are disabled again.
        m_doExport.setEnabled(false);
        m_refresh.setEnabled(false);
        m_showSession.setEnabled(false);
        m_showCallTree.setEnabled(false);
        m_interceptCallees.setEnabled(false);
        m_invoke.setEnabled(false);
    }

    /**
     * Applies filters to the existing set of transactions and updates the display.
     */
    public void applyFilters() {
        // build expansion map
        Map<TransactionFrame, Boolean> expansionMap = new HashMap<>();
        // Expansion is recorded from the old tree before it is replaced and applied to the new
        // one. Nodes are matched by frame as map keys.
        if (m_transactionsModel.getRoot() != null) {
            TreeUtils.buildExpansionMap(
                m_transactionsTree.getTree(),
                new TreePath(m_transactionsModel.getRoot()),
                expansionMap);
        }

        // build filtered tree
        m_filteredTransactions.clear();
        // Each raw frame is filtered into a fresh copy, so the raw list itself is never modified.
        for (TransactionFrame frame : m_rawTransactions) {
            // The filter may mark a copy with a "discard" attribute. In that case only the copy's
            // children are kept.
            TransactionFrame copy = m_filter.filterOnCopy(frame);
            // A discarded frame is replaced by its children at the top level. Example: a discarded
            // root with children A and B adds A and B as separate rows.
            if (copy.get("discard") == Boolean.TRUE) {
                m_filteredTransactions.addAll(copy.getChildren());
                // The flag is reset on the copy after its children have been taken.
                copy.set("discard", Boolean.FALSE);
            } else {
                m_filteredTransactions.add(copy);
            }
        }

        // build root transaction and add into model
        TransactionFrame root = buildTransactionTree(m_filteredTransactions);
        // Setting a new root replaces the whole tree, so the previous selection no longer applies.
        // The details viewer is cleared below to match.
        m_transactionsModel.setRoot(root);

        // reapply expansion map
        TreeUtils.applyExpansionMap(
            m_transactionsTree.getTree(),
            new TreePath(m_transactionsModel.getRoot()),
            expansionMap);

        // clear details viewer
        m_transactionFrameViewer.clear();
        // The details pane is collapsed again until the next selection.
        m_transactionSplitter.setDividerLocation(4096);

        // store our options in the memory
        TransactionConsole.getSharedOptions().putAll(m_options);
        // The shared options are updated from this view's map, and that shared map is stored in
        // the console memory under "view".
        TransactionConsole.getMemory().put("view", TransactionConsole.getSharedOptions());
    }

    // -------------------------------------------------------------
    // -- SHOW A SPECIFIC FRAME/TRANSACTION
    // -------------------------------------------------------------

    /**
     * Displays the root of the specified frame and selects its child within the tree.
     *
     * @param frame - selected TransactionFrame
     */
    public void showFrameTransaction(TransactionFrame frame) {
        // Loads the full tree for the frame's transaction, shows it and scrolls to the frame. The
        // frame is stored before setup, so setup's renderers receive it.
        m_selectedFrame = frame;
        // setup is a no-op if the view is already built. Calling it here lets this method run on a
        // fresh view.
        setup();

        // load all transactions from database
        m_rawTransactions.clear();
        m_filteredTransactions.clear();
        try {
            // The root with its children comes from the client by transaction id and becomes the
            // only raw entry. On a SQLException the list stays empty and the view shows only the
            // synthetic root.
            TransactionFrame root = m_client.getTransactionClient().getRootFrameWithChildren(frame.getTransactionId());
            m_rawTransactions.add(root);

            // check the length of a transaction
            if (root.getCategory() == TransactionFrame.CATEGORY_CLIENT) {
                // For a client-category root whose first child started earlier, the root's time is
                // moved back to that child's time. Example: root 1000 and first child 990 give the
                // root 990. A later child leaves the root as it is.
                if (root.hasChildren()) {
                    TransactionFrame child = (TransactionFrame) root.getChildren().get(0);
                    if (root.getTime() > child.getTime()) {
                        root.setTime(child.getTime());
                    }
                }
            }
        } catch (SQLException e) {
            m_mainConsole.onConsoleException(e);
        }
        // m_needsReload is not changed here, so it keeps the value from the view's previous load.
        applyFilters();

        // TreeUtils returns -1 when the frame is not found. In that case the view is not scrolled.
        int sel = TreeUtils.selectedNode(
            m_transactionsTree.getTree(),
            new TreePath(m_transactionsModel.getRoot()),
            frame);

        if (sel > -1) {
            m_transactionsTree.scrollRectToVisible(m_transactionsTree.getCellRect(sel, 0, true));
        }
        // For a root frame the whole tree is expanded. A child frame is revealed only through
        // selection, which expands selected paths.
        if (frame.getParent() == null) {
            TreeUtils.expandNode(
                m_transactionsTree.getTree(),
                new TreePath(m_transactionsModel.getRoot()),
                true);
        }
    }

    /**
     * Shows all trees for the given session
     *
     * @param sessionId - session identifier
     */
    public void showSessionTransactions(String sessionId) {
        // Shows the session's transactions without highlighting any frame.
        showSessionTransactions(sessionId, null);
    }

    /**
     * Shows all transactions for a given session identifier, highlights the transaction represented in the input frame (if any).
     *
     * @param sessionId session identifier - if null, then the root set of transactions will be emptied.
     * @param frame     - the TransactionFrame to hightlight
     */
    public void showSessionTransactions(String sessionId, TransactionFrame frame) {
        // Loads every conversation tree for the session. The session flag makes selections fetch
        // full frames. A null session id leaves the list empty, so only the synthetic root is
        // shown.
        m_needsReload = true;
        m_selectedFrame = frame != null ? frame : null;
        // The highlight frame is stored before setup, so new renderers receive it.
        setup();

        // load all transactions from database
        m_rawTransactions.clear();
        m_filteredTransactions.clear();
        try {
            // Without a session id, no lookup is made. Filters are still applied to the empty
            // list.
            if (sessionId != null) {
                List<TransactionFrame> txns = m_client.getTransactionClient().getConversationTrees(sessionId);
                m_rawTransactions.addAll(txns);
            }
        } catch (SQLException e) {
            m_mainConsole.onConsoleException(e);
        }
        // applyFilters rebuilds the tree and collapses the details pane.
        applyFilters();
        // When a frame is given, its row is selected and scrolled into view.
        if (frame != null) {
            int sel = TreeUtils.selectedNode(
                m_transactionsTree.getTree(),
                new TreePath(m_transactionsModel.getRoot()),
                frame);
            // The scroll uses the row index returned by the selection, without checking for -1.
            m_transactionsTree.scrollRectToVisible(m_transactionsTree.getCellRect(sel, 0, true));
        }
    }

    /**
     * Given a list of transactions, builds a tree for display
     *
     * @param transactions - list of TransactionFrame roots.
     * @return the new TransactionFrame root
     */
    @SuppressWarnings("boxing")
    private TransactionFrame buildTransactionTree(List<TransactionFrame> transactions) {
        // Builds a fresh root on every call. Its category is -1 and its names, thread, agent guid,
        // time and duration are blank or zero, so it carries no transaction data of its own.
        TransactionFrame root = new TransactionFrame();
        root.setCategory(-1);
        root.setClassName("");
        root.setMethod("");
        root.setAgentGuid(0);
        root.setTime(0);
        root.setClockDuration(0);
        root.setThreadName("");

        // A null list gives a root with no children.
        if (transactions != null) {
            // The given list is sorted in place. Because callers pass m_filteredTransactions, that
            // field's order changes to match.
            Collections.sort(transactions, new Comparator<TransactionFrame>() {
                public int compare(TransactionFrame f1, TransactionFrame f2) {
                    int ret = 0;
                    // Columns map to sort keys as follows: 0 is the frame's string form, 1 is time
                    // with ordinal breaking ties, 2 is clock duration, 3 is CPU duration, 4 is
                    // agent guid and 5 is thread name, with null names made safe. Any other column
                    // sorts by time.
                    if (m_sortInfo.getSortColumn() == 0) {
                        ret = f1.toString().compareTo(f2.toString());
                    } else if (m_sortInfo.getSortColumn() == 1) {
                        // frames with the same time are ordered by ordinal
                        ret = f1.getTime() != f2.getTime() ? Long.compare(f1.getTime(), f2.getTime()) : Long.compare(f1.getOrdinal(), f2.getOrdinal());
                    } else if (m_sortInfo.getSortColumn() == 2) {
                        ret = Long.compare(f1.getClockDuration(), f2.getClockDuration());
                    } else if (m_sortInfo.getSortColumn() == 3) {
                        ret = Long.compare(f1.getCpuDuration(), f2.getCpuDuration());
                    } else if (m_sortInfo.getSortColumn() == 4) {
                        ret = Long.compare(f1.getAgentGuid(), f2.getAgentGuid());
                    } else if (m_sortInfo.getSortColumn() == 5) {
                        ret = StringUtils.safeString(f1.getThreadName()).compareTo(StringUtils.safeString(f2.getThreadName()));
                    } else {
                        ret = Long.compare(f1.getTime(), f2.getTime());
                    }
                    // Descending order negates the result, so ties stay ties in both directions.
                    return (m_sortInfo.isAscending() ? ret : -ret);
                }
            });

            // Live views keep only the last max entries of the sorted list. Other views keep
            // everything. Example: with 500 frames and a cap of 200, indexes 300 through 499 are
            // added. In descending order those are the lowest-ranked entries.
            int max = m_live ? Rules.maxLiveTransactions.get() : Integer.MAX_VALUE;
            int size = transactions.size();
            // Math.max keeps the start at 0 when the list is shorter than the cap.
            for (int i = Math.max(0, size - max); i < size; i++) {
                root.addChild(transactions.get(i));
            }
        }

        return root;
    }

    /**
     * Returns the frame in column 0 of the selected row, or null when nothing is selected. The
     * toolbar buttons and the SQL explorer menu item read their frame from here.
     */
    private TransactionFrame getSelectedFrame() {
        int row = m_transactionsTree.getSelectedRow();
        if (row < 0) {
            return null;
        }

        // The value is cast directly to TransactionFrame. Column 0 holds the frame object for each
        // row.
        return (TransactionFrame) m_transactionsTree.getValueAt(row, 0);
    }
}
