/*
 * Provides an internal desktop window that queries persisted transaction frames through the agent
 * client and lists them in a sortable table, with a details viewer below. The UI is built lazily
 * by setup(). After that, update() runs getTransactions() on a background thread and swaps the
 * results into the list shared with the table model on the event thread. getTransactions() takes
 * one of two paths: free SQL from the editor when its pane has been dragged open, or a filtered
 * query built from the toolbar and filter tabs, optionally pared down by a regex search callback.
 * Table clicks and a context menu open other consoles, toggle pins, and import or export zip
 * files.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.devconsole.AbstractConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.DBActions;
import com.obvelor.lisa.remote.devconsole.GenerationConsole;
import com.obvelor.lisa.remote.devconsole.Memory;
import com.obvelor.lisa.remote.devconsole.MouseUtils;
import com.obvelor.lisa.remote.devconsole.management.CodeConsole;
import com.obvelor.lisa.remote.devconsole.management.UIFramesConsole;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.JDateTimePicker;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.persist.Sink;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.templates.ExtensionTemplates;
import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrameTemplate;
import com.obvelor.lisa.remote.utils.ImportExport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Window state lives in instance fields, but s_firstTimeFrames is static, so the automatic first
 * query happens once per process rather than once per window.
 */
public class DBConsole extends AbstractConsole {
    private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
    private static final Icon REFRESH_ICON = AgentConsole.getIcon("reload.png");
    private static final Icon DB_ICON = AgentConsole.getIcon("ndb24.png");
    private static final Icon INSPECT_ICON = AgentConsole.getIcon("bsearch.gif");
    private static final Icon EXP = AgentConsole.getIcon("ExportDB_16.png");
    private static final Icon WAIT_ICON = AgentConsole.getIcon("hourglass.png");
    private static final Icon INVOKE_ICON = AgentConsole.getIcon("arrow_green_one.png");
    private static final Icon IMP = AgentConsole.getIcon("ImportDB_16.png");
    private static final Icon FILTER_ICON = AgentConsole.getIcon("filter.png");
    private static final Icon CONTEXT = AgentConsole.getIcon("Transactions3_16.png");
    private static final Icon REEL_ICON = AgentConsole.getIcon("reel.png");
    private static final Icon TRANSACTIONS_ICON = AgentConsole.getIcon("Transactions_24.png");
    private static final Icon TRANSACTIONS_SMALL_ICON = AgentConsole.getIcon("Transactions_16.png");
    private static final Icon WIZARD_ICON = AgentConsole.getIcon("wizard.png");
    private static final Icon EXT_ICON = AgentConsole.getIcon("EditAgent_16.png");
    /**
     * Combined icon for the toolbar button returned by getButton(), built from the database icon
     * and the small transactions icon.
     */
    private static final Icon DB_PATH_ICON = AgentConsole.getIcon(DB_ICON, TRANSACTIONS_SMALL_ICON);

    /**
     * Shared by all instances; display() clears it after the first automatic update, so later
     * displays keep whatever the table already holds.
     */
    private static boolean s_firstTimeFrames = true;
    /**
     * Set by setup(); update() returns early while it is false because the table model, SQL editor
     * and viewer do not yet exist.
     */
    private boolean m_setup;
    private AgentClient m_client;
    private AgentConsole m_mainConsole;
    private Dimension m_dimension;
    private Point m_location;
    /**
     * Holds the start date and, when it lies in the past, the end date across sessions;
     * setupToolbar() reads both back and update() writes them after each query.
     */
    private Memory m_memory = Memory.getInstance(DBConsole.class.getName());
    private JButton m_viewDB = new JButton(DB_PATH_ICON);
    private JTable m_transactionsTable = new JTable();
    /**
     * Created in setup() and null until then, so anything that touches the viewer must run after
     * setup().
     */
    private TransactionDetailsViewer m_transactionFrameViewer = null;
    /**
     * setupToolbar() assigns a new toolbar to this field, and only that new instance is added to
     * the layout.
     */
    private JToolBar m_toolBar = new JToolBar();
    /**
     * Checked by default and mirrored with m_flagSearchGlobalRoot in both directions; this is the
     * box getTransactions() reads for the root flag bit.
     */
    private JCheckBox m_rootsOnly = new JCheckBox("root", true);
    /**
     * Holds the integer category constants; the selected one is passed unchanged to the filtered
     * query.
     */
    private JComboBox<Integer> m_categories = new JComboBox<>();
    /**
     * Row limit for filtered queries; any change to its value triggers update().
     */
    private JSpinner m_tcount = new JSpinner();
    /**
     * Created in setup(); the import callback also writes it, replacing its text with a query for
     * the imported frames.
     */
    private RSyntaxTextArea m_sql;
    /**
     * Its divider position doubles as a mode switch: getTransactions() runs the editor's SQL only
     * when the divider sits more than 3 pixels down, that is, when the user has dragged the SQL
     * editor open. setupControls() starts it at 0.
     */
    private JSplitPane m_sqlSplitterPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    /**
     * Top holds the toolbar, editor and table; bottom holds the details viewer. A divider location
     * of 4096 keeps the viewer collapsed until a row is selected.
     */
    private JSplitPane m_transactionSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    /**
     * Live list backing the table model; within this class it is only cleared and refilled inside
     * runnables posted to the event thread.
     */
    private List<TransactionFrame> m_transactions = new ArrayList<>();
    private JDateTimePicker m_startDate = new JDateTimePicker();
    private JDateTimePicker m_endDate = new JDateTimePicker();
    /**
     * Pressing Enter in this field runs update().
     */
    private JTextField m_substring = new JTextField(".*");
    /**
     * Created in setupControls(); supplies the agent ids for filtered queries.
     */
    private AgentFilterPanel m_agentFilter;
    private JPanel m_dataFilters = new JPanel();
    private JPanel m_flagFilters = new JPanel();
    private JPanel m_tagFilters = new JPanel();
    private JSplitPane m_advancedSplitter;
    /**
     * Search expression. The default .* means no paring down, and any other non-blank text makes
     * the filtered query check each frame through a callback.
     */
    private JTextArea m_dataSearch = new JTextArea(".*");
    /**
     * When selected, the search also loads each candidate's full transaction and matches its
     * state, request and response.
     */
    private JCheckBox m_dataSearchPayloads = new JCheckBox("Search in Payloads", true);
    private JCheckBox m_flagSearchGlobalRoot = new JCheckBox("Global Root", false);
    private JCheckBox m_flagSearchLocalRoot = new JCheckBox("Local Root", false);
    private JCheckBox m_flagSearchPinned = new JCheckBox("Pinned", false);
    private JCheckBox m_flagSearchIncoming = new JCheckBox("Incoming", false);
    private JCheckBox m_flagSearchOutgoing = new JCheckBox("Outgoing", false);
    private JCheckBox m_flagSearchAsynchronous = new JCheckBox("Asynchronous", false);
    private JCheckBox m_flagSearchHeavyWeight = new JCheckBox("Heavyweight", false);
    private JCheckBox m_flagSearchIncomplete = new JCheckBox("Incomplete", false);
    private JCheckBox m_flagSearchTruncated = new JCheckBox("Truncated", false);
    private JCheckBox m_flagSearchPlayback = new JCheckBox("VSE Playback", false);
    /**
     * Shows Prefetching... and then found/searched counts while a filtered query runs; clicking it
     * cancels the current query and raises m_abort.
     */
    private JButton m_runningQuery = new JButton(WAIT_ICON);
    /**
     * Written on the event thread by the running-query button, then read and reset by the search
     * callback on the query thread, hence volatile.
     */
    private volatile boolean m_abort = false;
    /**
     * Editable tag key pickers. Their blank first item means no tag filter, which matches
     * getTransactions() skipping blank keys.
     */
    private JComboBox m_tagKey1 = new JComboBox<>();
    private JComboBox m_tagKey2 = new JComboBox<>();
    private JTextField m_tagValue1 = new JTextField();
    private JTextField m_tagValue2 = new JTextField();
    
    /**
     * Field initializers run in declaration order, so m_transactionsTable is already constructed
     * when DBActions receives it here. The listener reads the imported frames from the event
     * source and the location from the action command, then writes a query for those frames into
     * the SQL editor. getTransactions() only runs that text while the SQL pane is dragged open.
     */
    private JButton m_doImport = DBActions.setupImport(m_transactionsTable, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            List<TransactionFrame> imported = (List<TransactionFrame>) e.getSource();
            m_sql.setText(DBActions.buildImportQuery(imported));
            JOptionPane.showConfirmDialog(AgentConsole.getInstance(), "Imported " + imported.size() + " transactions from "
                    + e.getActionCommand());
        }
    });
    
    /**
     * Export counterpart; the listener only reports the count and the destination taken from the
     * event.
     */
    private JButton m_doExport = DBActions.setupExport(m_transactionsTable, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            List<TransactionFrame> exported = (List<TransactionFrame>) e.getSource();
            JOptionPane.showConfirmDialog(AgentConsole.getInstance(), "Exported " + exported.size() + " transactions to "
                    + e.getActionCommand());
        }
    });

    /**
     * Only sets the title, stores the geometry and wires the toolbar button; the table, editor and
     * layout are built later by setup(). Closing hides the window instead of disposing it, so
     * display() can show the same instance again.
     */
    public DBConsole(AgentConsole mainConsole, Dimension dimension, Point location) {
        super("Agent DB", true, true, true, true);
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        // The title shows the sink URL and user name, or ? for each when there is no local sink.
        Sink sink = PersistManager.getLocalSink();
        // Stays 0 in the title when the schema version request fails with a JMS error.
        int version = 0;
        try {
            version = AgentClient.getInstance().getTransactionClient().getSchemaVersion();
        } catch (JMSInvocationException e) {
         }
        setTitle(new StringBuilder("Pathfinder DB Transaction Frames [").append(sink != null ? sink.getUrl() : "?")
                .append("][").append(sink != null ? sink.getUsername() : "?").append("][").append("****").append("][v")
                .append(version).append("]").toString());
        m_mainConsole = mainConsole;
        m_dimension = dimension;
        m_location = location;
        m_client = AgentClient.getInstance();

        m_viewDB.setToolTipText("Show Persisted Transactions");
        m_viewDB.setText("Saved Paths");
        m_viewDB.setVerticalTextPosition(SwingConstants.BOTTOM);
        m_viewDB.setHorizontalTextPosition(SwingConstants.CENTER);

        m_viewDB.setVerticalTextPosition(SwingConstants.BOTTOM);
        m_viewDB.setHorizontalTextPosition(SwingConstants.CENTER);
        JMenuItem operationsItem = new JMenuItem("Operations");
        operationsItem.setIcon(TRANSACTIONS_ICON);
        operationsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        // The button calls display(), which acts on the main console's DB console instance, not
        // necessarily on this one.
        m_viewDB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                display();
            }
        });
    }

    public AgentConsole getMainConsole() {
        return m_mainConsole;
    }

    /**
     * Builds the console UI the first time it is needed.
     */
    public void setup() {
        // Repeated calls do nothing. m_setup is set first, so update() starts working once setup()
        // has returned.
        if (m_setup)
          return;
        m_setup = true;
        // set up the SQL panel
        m_sql = new RSyntaxTextArea();
        // set up the transaction frame viewer panel
        m_transactionFrameViewer = new TransactionDetailsViewer();
        // Order matters: setupControls() lays out m_sql, the viewer, the toolbar and the table
        // created or configured before it, so it runs last.
        setupToolbar();
        // set up the transactions table model
        setupTransactionsTable();
        setupControls();
    }

    /**
     * Lays out the query controls in toolbar order and restores the saved date range. Several
     * controls call update() directly, so a change can start a query as soon as setup() has
     * finished.
     */
    void setupToolbar() {
        // set up the toolbar
        m_toolBar = new JToolBar();
        m_toolBar.setFloatable(false);
        m_toolBar.setOpaque(false);
        m_toolBar.setBorder(null);

        m_tcount.setToolTipText("Select or type the total number of transactions to display");
        m_tcount.setOpaque(false);
        m_tcount.setBorder(null);
        // Starts at 100, ranges from 0 to 10000, and steps by 100.
        final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(100, 0, 10000, 100);
        m_tcount.setModel(spinnerModel);
        // Adjusts the step to the size of the current value: 1 below 10, 10 below 100, 100 below
        // 1000, and 1000 below 10000; at 10000 the previous step stays. For example, typing 50
        // sets the step to 10, so the next up arrow gives 60.
        m_tcount.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int value = ((Integer) m_tcount.getValue()).intValue();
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
        m_tcount.setPreferredSize(new Dimension(70, 25));
        m_tcount.setMaximumSize(m_tcount.getPreferredSize());
        // This second listener runs a query on every change, so each spinner click starts its own
        // background update.
        m_tcount.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                update();
            }
        });
        // The combo items are the integer category constants drawn by IconCellRenderer; index 0,
        // CATEGORY_ALL, is the default.
        m_categories.setMaximumRowCount(30);
        m_categories.setRenderer(new DBConsoleHelpers.IconCellRenderer());
        m_categories.addItem(TransactionFrame.CATEGORY_ALL);
        m_categories.addItem(TransactionFrame.CATEGORY_DEFAULT);
        m_categories.addItem(TransactionFrame.CATEGORY_CLIENT);
        m_categories.addItem(TransactionFrame.CATEGORY_THREAD);
        m_categories.addItem(TransactionFrame.CATEGORY_THROWABLE);
        m_categories.addItem(TransactionFrame.CATEGORY_GUI);
        m_categories.addItem(TransactionFrame.CATEGORY_FRAMEWORK);
        m_categories.addItem(TransactionFrame.CATEGORY_LOGGING);
        m_categories.addItem(TransactionFrame.CATEGORY_WEB_HTTP);
        m_categories.addItem(TransactionFrame.CATEGORY_WS_HTTP);
        m_categories.addItem(TransactionFrame.CATEGORY_REST_HTTP);
        m_categories.addItem(TransactionFrame.CATEGORY_RMI);
        m_categories.addItem(TransactionFrame.CATEGORY_EJB);
        m_categories.addItem(TransactionFrame.CATEGORY_JMS);
        m_categories.addItem(TransactionFrame.CATEGORY_WM);
        m_categories.addItem(TransactionFrame.CATEGORY_MQ);
        m_categories.addItem(TransactionFrame.CATEGORY_CICS);
        m_categories.addItem(TransactionFrame.CATEGORY_WPS);
        m_categories.addItem(TransactionFrame.CATEGORY_AMX);
        m_categories.addItem(TransactionFrame.CATEGORY_TIBCO);
        m_categories.addItem(TransactionFrame.CATEGORY_JDBC);
        m_categories.addItem(TransactionFrame.CATEGORY_JCA);
        m_categories.addItem(TransactionFrame.CATEGORY_SAP);
        m_categories.addItem(TransactionFrame.CATEGORY_DN_DEFAULT);
        m_categories.setSelectedIndex(0);

        // The toolbar root box and the Global Root flag box mirror each other. Only m_rootsOnly is
        // read when flags are built, so Global Root takes effect through this link.
        m_rootsOnly.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_flagSearchGlobalRoot.setSelected(m_rootsOnly.isSelected());
            }

        });
        m_flagSearchGlobalRoot.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_rootsOnly.setSelected(m_flagSearchGlobalRoot.isSelected());
            }

        });

        // add components to the toolbar
        JButton refresh = new JButton("Refresh", REFRESH_ICON);
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update();
            }

        });
        m_toolBar.add(refresh);
        m_toolBar.add(new JLabel(" last "));
        m_toolBar.add(m_tcount);
        m_toolBar.add(Box.createRigidArea(new Dimension(8, 0)));
        m_toolBar.add(m_rootsOnly);
        m_toolBar.add(new JLabel(" frames of type "));
        m_toolBar.add(m_categories);
        m_toolBar.add(new JLabel(" between "));

        // Dates saved in m_memory by update() take precedence over the defaults below.
        Date startDate = (Date) m_memory.get("startDate");
        Date endDate = (Date) m_memory.get("endDate");

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        if (startDate == null) {
            // The default start is one month before now. Calendar is lenient by default, so in
            // January the month rolls to December of the previous year.
            c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 1);
        } else {
            c.setTime(startDate);
        }
        m_startDate.setDate(c.getTime());
        if (endDate == null) {
            // The default end is today at 23:59:59, which covers the whole current day.
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        } else {
            c.setTime(endDate);
        }
        m_endDate.setDate(c.getTime());
        m_toolBar.add(m_startDate);
        m_toolBar.add(new JLabel(" and "));
        m_toolBar.add(m_endDate);
        m_toolBar.add(new JLabel("  "));
        
        m_toolBar.add(m_doImport);
        m_toolBar.add(m_doExport);
        
        // Opens or closes the Agents, Data, Flags and Tags filter tabs beside the table.
        JButton advanced = new JButton("Advanced", FILTER_ICON);
        advanced.setToolTipText("Restrict search to selected agents and/or endpoints");
        advanced.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The tabs count as open when the divider location plus the divider width falls
                // short of the split pane width minus one; in that case the divider is pushed to
                // 2000 to close them.
                if (m_advancedSplitter.getDividerLocation() + m_advancedSplitter.getDividerSize() < m_advancedSplitter
                        .getWidth() - 1) {
                    m_advancedSplitter.setDividerLocation(2000);
                } else {
                    try {
                        // Previous selections survive the reload, and each list starts with a
                        // blank entry meaning no tag filter. Because the combos are editable, a
                        // previous key that is no longer offered stays selected.
                        String prev1 = (String) m_tagKey1.getSelectedItem();
                        String prev2 = (String) m_tagKey2.getSelectedItem();
                        m_tagKey1.removeAllItems();
                        m_tagKey2.removeAllItems();
                        m_tagKey1.addItem("");
                        m_tagKey2.addItem("");
                        for (String key : AgentClient.getInstance().getTransactionClient().getTagKeys()) {
                            m_tagKey1.addItem(key);
                            m_tagKey2.addItem(key);
                        }
                        if (prev1 != null) {
                            m_tagKey1.setSelectedItem(prev1);
                        } else {
                            m_tagKey1.setSelectedIndex(0);
                        }
                        if (prev2 != null) {
                            m_tagKey2.setSelectedItem(prev2);
                        } else {
                            m_tagKey2.setSelectedIndex(0);
                        }
                    } catch (SQLException e1) {
                        // A failure to read tag keys is reported, but the tabs still open with
                        // whatever entries were added before the failure.
                        m_mainConsole.onConsoleException(e1);
                    }
                    // Opens the tabs 300 pixels wide at the right edge.
                    m_advancedSplitter.setDividerLocation(m_advancedSplitter.getWidth() - 300);
                }
            }
        });
        m_toolBar.add(new JLabel("  "));
        m_toolBar.add(advanced);
        m_toolBar.add(new JLabel("  "));
        m_runningQuery.setVisible(false);
        m_runningQuery.setToolTipText("Found/Searched. Click to abort...");
        // Cancels the server query and sets m_abort, so the search callback also stops at its next
        // frame.
        m_runningQuery.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_client.getTransactionClient().cancelCurrentQuery();
                m_abort = true;
                m_runningQuery.setVisible(false);
            }
        });
        m_toolBar.add(m_runningQuery);
    }

    /**
     * Configures the table over m_transactions and wires drag, selection and mouse handling.
     * Column 1 holds the TransactionFrame itself and every handler reads it from there; column 0
     * is the narrow pin column.
     */
    void setupTransactionsTable() {
        m_transactionsTable.setModel(new DBConsoleHelpers.TransactionsTableModel(this, m_transactions));
        m_transactionsTable.getColumnModel().getColumn(0).setMaxWidth(30);
        m_transactionsTable.getColumnModel().getColumn(0).setMinWidth(30);
        m_transactionsTable.getColumnModel().getColumn(1).setPreferredWidth(400);
        m_transactionsTable.getColumnModel().getColumn(2).setPreferredWidth(180);
        m_transactionsTable.getColumnModel().getColumn(2).setMaxWidth(180);
        m_transactionsTable.setBackground(Color.WHITE);
        // One renderer class is registered for every cell type the model reports.
        m_transactionsTable.setDefaultRenderer(TransactionFrame.class, new DBConsoleHelpers.TransactionTableRenderer());
        m_transactionsTable.setDefaultRenderer(Date.class, new DBConsoleHelpers.TransactionTableRenderer());
        m_transactionsTable.setDefaultRenderer(Long.class, new DBConsoleHelpers.TransactionTableRenderer());
        m_transactionsTable.setDefaultRenderer(Boolean.class, new DBConsoleHelpers.TransactionTableRenderer());
        m_transactionsTable.setDefaultRenderer(DBConsole.class, new DBConsoleHelpers.TransactionTableRenderer());
        m_transactionsTable.setDefaultRenderer(UIFrame.class, new DBConsoleHelpers.TransactionTableRenderer());
        m_transactionsTable.getTableHeader().setDefaultRenderer(new DBConsoleHelpers.TransactionTableHeaderRenderer());
        m_transactionsTable.setDragEnabled(true);
        m_transactionsTable.setShowGrid(false);
        m_transactionsTable.setBorder(null);
        // With a row sorter, selected and clicked rows are view indices. JTable.getValueAt also
        // takes view indices, so the reads below stay consistent after sorting.
        m_transactionsTable.setRowSorter(new DBConsoleHelpers.TransactionRowSorter(m_transactionsTable.getModel()));

        // Drag-only handler: the table offers a copy of the selected frame and refuses all drops.
        m_transactionsTable.setTransferHandler(new TransferHandler() {
            protected Transferable createTransferable(JComponent c) {
                // Captures the selected row's frame when the drag starts; the full data is fetched
                // only when the drop target asks for it.
                final TransactionFrame f = (TransactionFrame) m_transactionsTable.getValueAt(m_transactionsTable
                        .getSelectedRow(), 1);
                Transferable ret = new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] { new DataFlavor(TransactionFrame.class, f.toString()) };
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return flavor.getRepresentationClass().equals(TransactionFrame.class);
                    }

                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                        // Reloads the tree for the frame id and returns the node with the same id.
                        // A database error is reported and rethrown as IOException, one of the two
                        // exceptions getTransferData may throw.
                        try {
                            // send back just this frame
                            TransactionFrame root = m_client.getTransactionClient().getTransactionTree2(
                                    f.getFrameId());
                            return root.selectOne(new ITransactionTraversal() {
                                public boolean traverse(TransactionFrame frame) {
                                    return frame.getFrameId().equals(f.getFrameId());
                                }
                            });
                        } catch (SQLException e) {
                            m_mainConsole.onConsoleException(e);
                            throw new IOException(e);
                        }
                    }
                };
                return ret;
            }

            public int getSourceActions(JComponent c) {
                return COPY;
            }

            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                return false;
            }

            public boolean importData(JComponent comp, Transferable t) {
                return false;
            }

        });

        m_transactionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events while the selection is still being dragged.
                if (e.getValueIsAdjusting())
                  return;
                if (m_transactionsTable.getSelectedRow() > -1) {
                    // If the details viewer is collapsed, meaning the divider is within 20 pixels
                    // of the bottom, it opens to 70 percent of the height.
                    if (m_transactionSplitter.getDividerLocation() > m_transactionSplitter.getHeight() - 20) {
                        m_transactionSplitter.setDividerLocation(.7);
                    }
                    TransactionFrame tframe = (TransactionFrame) m_transactionsTable.getValueAt(m_transactionsTable
                            .getSelectedRow(), 1);
                    try {
                        // The row holds a summary, so the full frame is loaded by id; on a
                        // database error the summary is shown instead.
                        tframe = m_client.getTransactionClient().getSingleTransaction(tframe.getFrameId());
                    } catch (SQLException e1) {
                        m_mainConsole.onConsoleException(e1);
                    }
                    m_transactionFrameViewer.rebuild(tframe);
                }

            }
        });
        m_transactionsTable.addMouseListener(new MouseAdapter() {
            // A right click opens a context menu for the row under the pointer, or an import-only
            // menu on empty space. A double click opens the transaction view, and a single click
            // in column 0 toggles the pin.
            public void mouseClicked(MouseEvent e) {
                // right click shows the context menu
                if (MouseUtils.isRightClick(e)) {
                    int row = m_transactionsTable.rowAtPoint(e.getPoint());
                    if (row > -1) {
                        // Adds the row to the selection rather than replacing it, so an existing
                        // multi-row selection survives and disables the single-frame items.
                        m_transactionsTable.getSelectionModel().addSelectionInterval(row, row);
                        TransactionFrame tframe = (TransactionFrame) m_transactionsTable.getValueAt(row, 1);
                        try {
                            final String fid = tframe.getFrameId();
                            // reload the transaction tree from the database
                            TransactionFrame root = m_client.getTransactionClient().getTransactionTree2(
                                    tframe.getFrameId());
                            // get frame directly from the root
                            tframe = root.selectOne(new ITransactionTraversal() {
                                public boolean traverse(TransactionFrame frame) {
                                    return frame.getFrameId().equals(fid);
                                }

                            });
                        } catch (SQLException e1) {
                            // On a database error, tframe remains the table's row object and the
                            // menu is built for it.
                            m_mainConsole.onConsoleException(e1);
                        }
                        // Agent info for the frame's agent is looked up once and captured by the
                        // Invoke and Generate actions.
                        IAgentInfo tinfo = m_client.getRemoteAgentInfo(tframe.getAgentGuid());
                        boolean multiSelected = m_transactionsTable.getSelectedRowCount() > 1;
                        final TransactionFrame frame = tframe;
                        // Taken from the root of the frame's tree; a null session id disables Show
                        // in Session and Show Movie Recording.
                        final String sessionId = frame.getRoot().getSessionId();
                        JPopupMenu ctxMenu = new JPopupMenu();
                        JMenuItem showInTransaction = new JMenuItem("Show in Transaction", INSPECT_ICON);
                        showInTransaction.setEnabled(!multiSelected);
                        showInTransaction.setToolTipText(multiSelected ? "Use single selection to enable"
                                : "Show this frame in its Transaction tree");
                        showInTransaction.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                                TransactionView trc = TransactionConsole.newTransactionView(frame, m_mainConsole);
                                trc.showFrameTransaction(frame);
                            }
                        });
                        JMenuItem showInSession = new JMenuItem("Show in Session", CONTEXT);
                        showInSession.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                                TransactionView trc = TransactionConsole.newTransactionView(frame, m_mainConsole);
                                trc.showSessionTransactions(sessionId, frame);
                            }
                        });
                        showInSession.setEnabled(!multiSelected && sessionId != null);
                        showInSession.setToolTipText(multiSelected ? "Use single selection to enable" : sessionId != null
                                ? "Show all transactions belonging to the same session"
                                : "No session identifier available");
                        // A recording is offered only for web HTTP or GUI frames that have a
                        // session id. UIFramesConsole.load() decides whether one exists, and a
                        // false result shows an information dialog.
                        boolean hasRecording = (frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP || frame.getCategory() == TransactionFrame.CATEGORY_GUI)
                                && sessionId != null;
                        JMenuItem showRecording = new JMenuItem("Show Movie Recording", REEL_ICON);
                        showRecording.setEnabled(!multiSelected && hasRecording);
                        showRecording.setToolTipText(multiSelected ? "Use single selection to enable" : hasRecording
                                ? "Show movie recording this frame belongs to"
                                : "No recording available");
                        showRecording.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                                UIFramesConsole uic = new UIFramesConsole(m_mainConsole);
                                if (uic.load(frame)) {
                                    getDesktopPane().add(uic);
                                    uic.reshow();
                                    uic.setVisible(true);
                                } else {
                                    JOptionPane.showMessageDialog(DBConsole.this, "No recording available for " + frame,
                                            "No Data", JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                        });
                        JMenuItem invoke = new JMenuItem("Invoke", INVOKE_ICON);
                        invoke.setEnabled(!multiSelected);
                        invoke.setToolTipText(multiSelected ? "Use single selection to enable"
                                : "Invoke this frame against the selected agent");
                        invoke.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                                InvocationConsole.newConsole(frame, m_mainConsole, tinfo, m_dimension, m_location);
                            }
                        });
                        JMenuItem generate = new JMenuItem("Generate Assets", WIZARD_ICON);
                        generate.setEnabled(!multiSelected);
                        generate.setToolTipText(multiSelected ? "Use single selection to enable"
                                : "Generate data, baselines or virtual services for this and associated transactions");
                        generate.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                GenerationConsole.launch(m_mainConsole, tinfo, frame);
                            }
                        });
                        // Export, Import and Extensions stay enabled for multiple selections;
                        // Export and Exclude work on all selected rows.
                        JMenuItem exportMenu = setupExport();
                        JMenuItem importMenu = setupImport();
                        JMenu extensions = new JMenu("Extensions");
                        JMenuItem exclude = new JMenuItem("Exclude", EXT_ICON);
                        exclude.setToolTipText("Generate an extension template to exclude the selected frames.");
                        extensions.add(exclude);

                        exclude.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // Builds an exclusion extension template from all selected frames
                                // and opens it in a code console for the agent of the first
                                // selected frame. That agent also becomes the main console's
                                // selected agent.
                                int[] selectedIndexes = m_transactionsTable.getSelectedRows();
                                if (selectedIndexes.length == 0) {
                                    JOptionPane.showMessageDialog(DBConsole.this, "At least one row must be selected");
                                    return;
                                }
                                List<TransactionFrame> selectedFrames = new ArrayList<>(selectedIndexes.length);
                                for (int i = 0; i < selectedIndexes.length; i++) {
                                    selectedFrames.add((TransactionFrame) m_transactionsTable.getValueAt(
                                            selectedIndexes[i], 1));
                                }

                                IAgentInfo info = m_client.getRemoteAgentInfo(selectedFrames.get(0).getAgentGuid());
                                m_mainConsole.setSelectedAgent(info);
                                String code = ExtensionTemplates.getPF_AGENT_EXCLUDE(selectedFrames);
                                CodeConsole.createNewExtension(m_mainConsole, info, m_dimension, m_location, code);
                            }
                        });
                        ctxMenu.add(showInTransaction);
                        ctxMenu.add(showInSession);
                        ctxMenu.add(showRecording);
                        ctxMenu.add(invoke);
                        ctxMenu.add(generate);
                        ctxMenu.add(exportMenu);
                        ctxMenu.add(importMenu);
                        ctxMenu.add(extensions);
                        ctxMenu.show(m_transactionsTable, e.getX(), e.getY());
                    }else{
                        // A right click on empty space offers only Import, which needs no selected
                        // row.
                        JPopupMenu ctxMenu = new JPopupMenu();
                        JMenuItem importMenu = setupImport();
                        ctxMenu.add(importMenu);
                        ctxMenu.show(m_transactionsTable, e.getX(), e.getY());
                    }
                } else {
                    // not a right click, check for double click and pin toggle
                    int column = -1;
                    int row = -1;
                    Point click = new Point(e.getX(), e.getY());
                    column = m_transactionsTable.columnAtPoint(click);
                    row = m_transactionsTable.rowAtPoint(click);
                    // A click on empty space gives row -1 and is ignored.
                    if (row < 0)
                        return;
                    // A double click on any column opens the transaction view for that row's
                    // frame.
                    if (e.getClickCount() > 1) {
                        TransactionFrame frame = (TransactionFrame) m_transactionsTable.getValueAt(row, 1);
                        TransactionView trc = TransactionConsole.newTransactionView(frame, m_mainConsole);
                        trc.showFrameTransaction(frame);
                    } else if (column == 0) {
                        final TransactionFrame frame = (TransactionFrame) m_transactionsTable.getValueAt(row, 1);
                        // The new state is the inverse of the clicked frame's state and is applied
                        // to every loaded row with the same transaction id, so rows that differed
                        // end up equal. For example, clicking an unpinned frame pins all three
                        // loaded frames of its transaction.
                        boolean isPinned = frame.isPinned();
                        // all frames of the same transaction get the same pinned state
                        for (int i = 0; i < m_transactionsTable.getRowCount(); i++) {
                            TransactionFrame cframe = (TransactionFrame) m_transactionsTable.getValueAt(i, 1);
                            if (cframe.getTransactionId().equals(frame.getTransactionId())) {
                                cframe.setPinned(!isPinned);
                            }
                        }
                        // update the constituent frames on the agent
                        new Thread() {
                            public void run() {
                                // Runs on its own thread with 8L, the same bit the Pinned filter
                                // sets in getTransactions(), plus the new state; the table
                                // repaints at once without waiting for it.
                                m_client.getTransactionClient().updateTransaction(frame.getTransactionId(),
                                        8L, !isPinned);
                            }
                        }.start();
                        m_transactionsTable.revalidate();
                        m_transactionsTable.repaint();
                    }
                }
            }
        });

    }

    /**
     * Builds the filter tabs and nests the panes. The window holds m_transactionSplitter, whose
     * top is the toolbar over m_sqlSplitterPane and whose bottom is the details viewer.
     * m_sqlSplitterPane puts the SQL editor above m_advancedSplitter, which splits the table from
     * the filter tabs. The method ends by sizing, placing and showing the window.
     */
    void setupControls() {

        JPanel tpTransactionsPane = new JPanel(new BorderLayout());
        m_sqlSplitterPane.setBorder(null);
        m_transactionFrameViewer.setBorder(null);
        tpTransactionsPane.setBorder(null);
        if (AgentConsole.isApplet()) {
            m_transactionFrameViewer.setBackground(Color.white);
            tpTransactionsPane.setBackground(Color.white);
        }

        m_substring.setPreferredSize(new Dimension(200, 27));
        m_substring.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    update();
                }
            }
        });
        
        m_agentFilter = new AgentFilterPanel(m_mainConsole, null);
        
        m_dataFilters.setLayout(new BoxLayout(m_dataFilters, BoxLayout.Y_AXIS));
        m_dataFilters.setBackground(Color.WHITE);
        JLabel searchLabel = new JLabel("Search for:");
        searchLabel.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
        m_dataFilters.add(searchLabel);
        m_dataSearch.setRows(4);
        m_dataSearch.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
                BorderFactory.createEtchedBorder()));
        m_dataSearch.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_dataFilters.add(m_dataSearch);
        m_dataSearchPayloads.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
        m_dataFilters.add(m_dataSearchPayloads);

        m_flagFilters.setLayout(new BoxLayout(m_flagFilters, BoxLayout.Y_AXIS));
        m_flagFilters.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        m_flagFilters.setBackground(Color.WHITE);
        m_flagFilters.add(m_flagSearchGlobalRoot);
        m_flagFilters.add(m_flagSearchLocalRoot);        
        m_flagFilters.add(m_flagSearchIncoming);
        m_flagFilters.add(m_flagSearchOutgoing);
        m_flagFilters.add(m_flagSearchAsynchronous);
        m_flagFilters.add(m_flagSearchHeavyWeight);
        m_flagFilters.add(m_flagSearchIncomplete);
        m_flagFilters.add(m_flagSearchPinned);
        m_flagFilters.add(m_flagSearchTruncated);
        m_flagFilters.add(m_flagSearchPlayback);

        m_tagFilters.setLayout(new BorderLayout());
        m_tagFilters.setBackground(Color.WHITE);
        m_tagKey1.setEditable(true);
        m_tagKey2.setEditable(true);
        // A 3 by 2 grid with a header row and two key/value rows; getTransactions() reads these
        // back as up to two tag filters.
        JPanel tagFilters = new JPanel(new GridLayout(3, 2, 10, 5));
        tagFilters.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tagFilters.setBackground(Color.WHITE);
        tagFilters.add(new JLabel("Key"));
        tagFilters.add(new JLabel("Value"));
        tagFilters.add(m_tagKey1);
        tagFilters.add(m_tagValue1);
        tagFilters.add(m_tagKey2);
        tagFilters.add(m_tagValue2);
        m_tagFilters.add(tagFilters, BorderLayout.NORTH);
        
        // Brings the Global Root box in line with the initial roots toggle, since the mirroring
        // listeners only react to clicks.
        m_flagSearchGlobalRoot.setSelected(m_rootsOnly.isSelected());
        //
        // layout
        //
        JScrollPane transactionListPane = new JScrollPane(m_transactionsTable);
        // hook up the sql syntax highlighting support
        m_sql.setSyntaxEditingStyle("text/sql");
        String sqlText = "";
        // Default text for the SQL editor; it only runs when the editor pane is dragged open.
        sqlText += "SELECT * FROM LISA_TRANSACTION_FRAME WHERE CATEGORY > -1";
        m_sql.setText(sqlText);
        JTabbedPane advancedTabs = new JTabbedPane();
        advancedTabs.add("Agents", new JScrollPane(m_agentFilter));
        advancedTabs.add("Data", new JScrollPane(m_dataFilters));
        advancedTabs.add("Flags", new JScrollPane(m_flagFilters));
        advancedTabs.add("Tags", new JScrollPane(m_tagFilters));
        // Zero minimum sizes let the dividers collapse the tabs and the SQL editor completely.
        advancedTabs.setMinimumSize(new Dimension(0, 0));
        m_advancedSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, transactionListPane, advancedTabs);
        // 2000 hides the filter tabs at start; a resize weight of 1.0 gives any added width to the
        // table, so the tabs keep their width.
        m_advancedSplitter.setDividerLocation(2000);
        m_advancedSplitter.setResizeWeight(1.0);
        RTextScrollPane sql = new RTextScrollPane(m_sql);
        sql.setMinimumSize(new Dimension(0, 0));
        m_sqlSplitterPane.setTopComponent(sql);
        m_sqlSplitterPane.setBottomComponent(m_advancedSplitter);
        m_sqlSplitterPane.setOneTouchExpandable(false);
        m_sqlSplitterPane.setResizeWeight(0.0);
        m_sqlSplitterPane.setDividerLocation(50);
        // The divider ends at 0, which hides the SQL editor and keeps getTransactions() on the
        // filtered path until the user drags the editor open beyond 3 pixels.
        m_sqlSplitterPane.setDividerLocation(0);
        tpTransactionsPane.add(m_sqlSplitterPane, BorderLayout.CENTER);
        tpTransactionsPane.add(m_toolBar, BorderLayout.PAGE_START);

        transactionListPane.getViewport().setBackground(Color.WHITE);
        transactionListPane.setBorder(null);
        m_transactionSplitter.setTopComponent(tpTransactionsPane);
        m_transactionSplitter.setBottomComponent(m_transactionFrameViewer);
        // 4096 keeps the details viewer collapsed until a row is selected; update() resets it to
        // this value after each query.
        m_transactionSplitter.setDividerLocation(4096);
        m_transactionSplitter.setResizeWeight(1.0);

        if (AgentConsole.isApplet()) {
            // use a white look when running as an applet
            m_advancedSplitter.setBackground(Color.white);
            m_sqlSplitterPane.setBackground(Color.white);
            m_transactionFrameViewer.setBackground(Color.white);
            m_transactionFrameViewer.setOpaque(true);
            m_advancedSplitter.setUI(new CustomSplitPaneUI(Color.white));
            m_sqlSplitterPane.setUI(new CustomSplitPaneUI(Color.white));
            m_transactionSplitter.setUI(new CustomSplitPaneUI(Color.white));
            m_transactionSplitter.setBackground(Color.white);

        }
        add(m_transactionSplitter, BorderLayout.CENTER);

        setFrameIcon(NO_ICON);
        // Size and location come from the constructor arguments.
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);
    }
    
    /**
     * Builds a new Export menu item for each context menu; it needs at least one selected row and
     * writes all selected frames to a zip file.
     */
    private JMenuItem setupExport(){
        JMenuItem doExport = new JMenuItem("Export from PF DB", EXP);

        doExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selectedIndexes = m_transactionsTable.getSelectedRows();
                if (selectedIndexes.length == 0) {
                    JOptionPane.showMessageDialog(DBConsole.this, "At least one row must be selected");
                    return;
                }
                
                final JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        // The filter shows only folders and .zip files, and the all-files option
                        // is turned off above.
                        return f.isDirectory() || f.getName().endsWith(".zip");
                    }
                    
                    public String getDescription() {
                        return "Zip files";
                    }
                });
                if (chooser.showSaveDialog(DBConsole.this) == JFileChooser.APPROVE_OPTION) {
                    // Frames are read from the table on the event thread before the worker starts,
                    // so the export works on the selection as it was when Save was confirmed.
                    final List selectedFrames = new ArrayList(selectedIndexes.length);
                    for (int i = 0; i < selectedIndexes.length; i++) {
                        selectedFrames.add(m_transactionsTable.getValueAt(selectedIndexes[i], 1));
                    }
                        
                    new Thread() {
                        public void run() {
                            // onBeginInvoke and onEndInvoke bracket the export, and the finally
                            // block makes the end call even if the export throws.
                            m_mainConsole.onBeginInvoke(null, null);
                            try {
                                File toFile = chooser.getSelectedFile();
                                // A name without .zip gets the extension appended; for example,
                                // frames becomes frames.zip.
                                if (!toFile.getName().endsWith(".zip")) {
                                    toFile = new File(toFile.getAbsolutePath() + ".zip");
                                }
                                ImportExport.doTransactionsExport(selectedFrames, toFile);
                            } finally {
                                m_mainConsole.onEndInvoke(null, null);
                            }
                        }
                    }.start();
                }
            }
            
        });
        return doExport;
    }
    
    /**
     * Builds an Import menu item that loads a chosen zip file on a worker thread, bracketed by
     * onBeginInvoke and onEndInvoke; no row selection is needed.
     */
    private JMenuItem setupImport(){
        JMenuItem doImport = new JMenuItem("Import to PF DB", IMP);
        
        doImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().endsWith(".zip");
                    }
                    
                    public String getDescription() {
                        return "Zip files";
                    }
                });
                if (chooser.showOpenDialog(DBConsole.this) == JFileChooser.APPROVE_OPTION) {
                    new Thread() {
                        public void run() {
                            m_mainConsole.onBeginInvoke(null, null);
                            try {
                                ImportExport.doTransactionsImport(chooser.getSelectedFile());
                            } finally {
                                m_mainConsole.onEndInvoke(null, null);
                            }
                        }
                    }.start();
                }
            }
        });
        return doImport;
    }

    /**
     * Toolbar button that brings this console up through display().
     */
    public JButton getButton() {
        return m_viewDB;
    }

    public void clear() {
    }

    /**
     * Does nothing before setup. The query runs off the event thread; the table list is refilled
     * and the table is notified later on the event thread.
     */
    public void update() {
        if (!m_setup)
            return;
        new Thread() {
            public void run() {
                setCursorWait(true);
                m_mainConsole.onBeginInvoke(null, null);
                try {
                    // getTransactions() runs here on the worker thread and returns an empty list
                    // when it catches a database or pattern error, so such a failure leaves the
                    // table empty.
                    final List<TransactionFrame> loaded = getTransactions();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            m_transactions.clear();
                            m_transactions.addAll(loaded);
                            // The start date is always remembered, but the end date only when it
                            // is already past. A future end such as tonight's 23:59:59 is
                            // therefore dropped, and the next session defaults to the end of that
                            // day again.
                            m_memory.put("startDate", m_startDate.getDate());
                            if (m_endDate.getDate().getTime() < System.currentTimeMillis()) {
                                m_memory.put("endDate", m_endDate.getDate());
                            } else {
                                m_memory.remove("endDate");
                            }
                            DBConsoleHelpers.TransactionsTableModel m = (DBConsoleHelpers.TransactionsTableModel) m_transactionsTable.getModel();
                            m.fireTableDataChanged();
                            m_transactionFrameViewer.clear();
                            // Each reload clears the details viewer and collapses it again.
                            m_transactionSplitter.setDividerLocation(4096);
                        }
                    });
                } finally {
                    // This finally block may run before the posted runnable has refilled the
                    // table, since invokeLater only queues the runnable.
                    m_mainConsole.onEndInvoke(null, null);
                    setCursorWait(false);
                }
            }
        }.start();
    }

    /**
     * Shows, raises, selects and deiconifies the main console's DB console, and the first call in
     * the process also starts a query. A veto while selecting or deiconifying skips the remaining
     * steps, including that first query.
     */
    public void display() {
        DBConsole dbc = m_mainConsole.getDBConsole();
        try {
            dbc.setVisible(true);
            dbc.toFront();
            dbc.setSelected(true);
            dbc.setIcon(false);
            if (s_firstTimeFrames) {
                dbc.update();
                s_firstTimeFrames = false;
            }
        } catch (PropertyVetoException e1) {
         }
    }

    /**
     * Rebuilds the title in the same way as the constructor, then reruns the query; update() does
     * nothing if setup() has not run.
     */
    public void reloadSink() {
        Sink sink = PersistManager.getLocalSink();
        int version = 0;
        try {
            version = AgentClient.getInstance().getTransactionClient().getSchemaVersion();
        } catch (JMSInvocationException e) {
         }
        setTitle(new StringBuilder("Pathfinder DB Transaction Frames [").append(sink != null ? sink.getUrl() : "?")
                .append("][").append(sink != null ? sink.getUsername() : "?").append("][").append("****").append("][v")
                .append(version).append("]").toString());
        update();
    }

    /**
     * Returns the live list shared with the table model, not a copy; its contents change whenever
     * a query completes.
     */
    public List<TransactionFrame> getLoadedTransactions() {
        return m_transactions;
    }

    /**
     * Runs on the worker thread started by update(). It picks the custom SQL path or the filtered
     * path from the SQL divider position and reports errors itself. It returns the frames found,
     * or the empty list it started with when an error was caught.
     */
    private List<TransactionFrame> getTransactions() {
        List transactions = new ArrayList<>();
        // refresh the template cache
        try {
            // Template refresh failures are reported but do not stop the query.
            TransactionFrameTemplate.fetchTemplates();
        } catch (JMSInvocationException e) {
            m_mainConsole.onConsoleException(e);
        }
        try {
            int category = (Integer) m_categories.getSelectedItem();
            int limit = (Integer) m_tcount.getValue();
            // m_transactions is cleared again here on the event thread, so the shared table list
            // stays empty while the query runs.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_transactions.clear();
                    ((DBConsoleHelpers.TransactionsTableModel) m_transactionsTable.getModel()).fireTableDataChanged();
                }
            });
            
            // More than 3 pixels of divider means the user opened the SQL editor, so its text runs
            // as written and the toolbar filters are ignored.
            if (m_sqlSplitterPane.getDividerLocation() > 3) {
                // get transactions for current custom sql
                try {
                    transactions = m_client.getTransactionClient().getCustomTransactions(m_sql.getText());
                } catch (SQLException e) {
                    // The SQL error is shown in a dialog on the event thread, and the empty list
                    // is returned.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane
                                    .showMessageDialog(DBConsole.this, e.toString(), "SQL Error", JOptionPane.ERROR_MESSAGE, DB_ICON);
                        }
                    });
                }
            } else {
                Date from = m_startDate.getDate();
                Date to = m_endDate.getDate();
                // pare down only when a search expression other than .* is given
                boolean pareDown = m_dataSearch.getText().trim().length() > 0 && ! ".*".equals(m_dataSearch.getText());
                
                // pareDown compares the untrimmed text with .*, so for example .* with a leading
                // space still counts as a search and enables the callback.
                TransactionsClient.QueryCallback callback = null;
                // Inside a broker process the regex is matched here through isSearchMatch();
                // elsewhere DBConsoleQueryCallback receives the trimmed text, the limit and the
                // payload flag.
                if (JMSConnectionConstants.isBrokerProcess()) {
                    // DOTALL lets "." match line breaks, so a pattern can span multi-line
                    // payloads. An invalid expression throws PatternSyntaxException, which is
                    // reported below as a search error.
                    final Pattern p = Pattern.compile(m_dataSearch.getText().trim(), Pattern.DOTALL);
                    boolean isContains = true;
                    char[] asChars = p.toString().toCharArray();
                    for (char asChar : asChars) {
                        if ((!Character.isLetterOrDigit(asChar))) {
                            isContains = false;
                            break;
                        }
                    }
                    // Called for each candidate frame, it first posts the found/searched counts to
                    // the indicator. It returns -1 after an abort (clearing m_abort) or once the
                    // collected list exceeds the limit, 1 when isSearchMatch() succeeds, and 0
                    // otherwise.
                    callback = new TransactionsClient.QueryCallback() {
                        public int execute(final List frames, TransactionFrame frame, final int index) {
                            SwingUtilities.invokeLater(new Runnable() {
                               public void run() {
                                   m_runningQuery.setText(frames.size() + "/" + index);
                               }
                            });
                            if (m_abort) {
                                m_abort = false;
                                return -1;
                            }
                            if (frames.size() > limit) {
                                return -1;
                            }
                            if (isSearchMatch(p, frame)) {
                                return 1;
                            }
                            return 0;
                        }
                    };
                } else {
                    callback = new DBConsoleQueryCallback(m_dataSearch.getText().trim(), limit, m_dataSearchPayloads.isSelected());
                }

                // Cleared before the query so a click left over from an earlier run does not stop
                // this one.
                m_abort = false;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_runningQuery.setText("Prefetching...");
                        m_runningQuery.setVisible(true);
                    }
                });
                // Each selected checkbox ORs its own bit into the mask; for example, Root plus
                // Pinned gives 4 | 8 = 12. Global Root has no bit of its own and acts through
                // m_rootsOnly.
                long flags = 0;

                if (m_rootsOnly.isSelected())
                  flags |= 4L;
                if (m_flagSearchAsynchronous.isSelected())
                  flags |= 0x200L;
                if (m_flagSearchIncoming.isSelected())
                  flags |= 0x20L;
                if (m_flagSearchOutgoing.isSelected())
                  flags |= 0x40L;
                if (m_flagSearchIncomplete.isSelected())
                  flags |= 0x1000L;
                if (m_flagSearchHeavyWeight.isSelected())
                  flags |= 1L;
                if (m_flagSearchLocalRoot.isSelected())
                  flags |= 2L;
                if (m_flagSearchPinned.isSelected())
                  flags |= 8L;
                if (m_flagSearchTruncated.isSelected())
                  flags |= 0x10000L;
                if (m_flagSearchPlayback.isSelected())
                  flags |= 0x800L;
                
                // Up to two tag filters: null or blank keys are skipped, a key chosen twice keeps
                // the second value, and an empty value is passed as given.
                Map tags = new HashMap();
                String tagKey1 = (String) m_tagKey1.getSelectedItem();
                String tagKey2 = (String) m_tagKey2.getSelectedItem();
                String tagValue1 = m_tagValue1.getText();
                String tagValue2 = m_tagValue2.getText();
                if (tagKey1 != null && tagKey1.trim().length() > 0) {
                    tags.put(tagKey1, tagValue1);
                }
                if (tagKey2 != null && tagKey2.trim().length() > 0) {
                    tags.put(tagKey2, tagValue2);
                }
                
                long[] agentIds = m_agentFilter.getSelectedAgents();
                // When paring down, the limit sent is 0 and the callback enforces the limit
                // instead; without a search, the limit goes to the server and no callback is
                // passed.
                transactions = m_client.getTransactionClient().getTransactions(0, pareDown ? 0 : limit, from, to,
                        agentIds, category, null, null, null, null, 0, null, 0, null, 0, false, flags, tags,
                        pareDown ? callback : null);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_runningQuery.setVisible(false);
                    }
                });
            }
        } catch (SQLException e1) {
            // Database errors go to the main console, and the method then returns the empty list
            // it started with.
            m_mainConsole.onConsoleException(e1);
        } catch (PatternSyntaxException e2) {
            // An invalid search regex is shown in a Search Error dialog on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(DBConsole.this, e2.getMessage(), "Search Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        }
        return transactions;
    }

    /**
     * Uses find(), so the pattern may match anywhere in a field and is case-sensitive unless the
     * pattern itself says otherwise; for example, Order matches placeOrder. Summary fields are
     * tried first, and the first hit returns true.
     */
    private boolean isSearchMatch(Pattern p, TransactionFrame frame) {
        // run through all the summary text fields of the transaction
        if (p.matcher(frame.toString()).find())
          return true;
        if (p.matcher(frame.getLocalAddress()).find())
          return true;
        if (p.matcher(frame.getRemoteAddress()).find())
          return true;
        if (frame.getThreadName() != null && p.matcher(frame.getThreadName()).find())
          return true;
        if (frame.getSessionId() != null && p.matcher(frame.getSessionId()).find())
          return true;
        
        // Payload search costs one extra database read per candidate: the full transaction is
        // loaded by id, and the state, request and response of its first entry are searched. An
        // empty result or a database error counts as no match.
        if (m_dataSearchPayloads.isSelected()) {
            List hframes = null;
            try {
                hframes = m_client.getTransactionClient().getTransaction(frame.getFrameId());
                if (hframes.isEmpty())
                    return false;
                frame = (TransactionFrame)hframes.get(0);
            } catch (SQLException e1) {
                m_mainConsole.onConsoleException(e1);
                return false;
            }
            if (frame.getState() != null && p.matcher(frame.getState()).find())
                return true;
            if (frame.getRequest() != null && p.matcher(frame.getRequest()).find())
                return true;
            if (frame.getResponse() != null && p.matcher(frame.getResponse()).find())
                return true;
        }
        
        return false;
    }

    /**
     * Called from worker threads, so the cursor change is posted to the event thread.
     */
    private void setCursorWait(final boolean enable) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setCursor(enable ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
            }
        });
    }
}
