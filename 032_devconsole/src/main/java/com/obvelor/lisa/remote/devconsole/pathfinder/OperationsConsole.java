/*
 * Shows database operation tickets in a sortable table inside an internal frame that hides rather
 * than closes, so the frame can be shown again later. setup builds the table and toolbar once, and
 * the m_setup flag stops later calls from adding duplicate listeners. The table reads the
 * m_operations list through the helper table model. A right-click, a double-click or a click in
 * column 5 opens a TransactionView for the ticket's session. display brings the main console's
 * operations console forward and, once across all instances, triggers onAgentOnline.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AbstractConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.MouseUtils;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.persist.Sink;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.RowSorter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Operations Console.
 */
public class OperationsConsole extends AbstractConsole {

    private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");

    private static final Icon REFRESH_ICON = AgentConsole.getIcon("refresh_24.png");

    private static final Icon DB_ICON = AgentConsole.getIcon("DBpanel_24.png");

    private static final Icon EXP = AgentConsole.getIcon("ExportDB_16.png");

    private static final Icon IMP = AgentConsole.getIcon("ImportDB_16.png");

    private static final Icon INSPECT_ICON = AgentConsole.getIcon("bsearch.gif");

    /**
     * Static, so every OperationsConsole shares it, and the first-time refresh in display happens
     * once per class rather than once per frame.
     */
    private static boolean s_firstTimeOperations = true;

    /**
     * Set by setup. onAgentOnline returns early until it is true.
     */
    private boolean m_setup;

    private AgentClient m_client;

    private AgentConsole m_mainConsole;

    private Dimension m_dimension;

    private Point m_location;

    private JButton m_viewOperations;

    private JTable m_operationsTable;

    private List /* Ticket */ m_operations;

    private JTextField m_url;

    /**
     * Instantiate.
     * 
     * @param mainConsole
     *            main console reference
     * @param dimension
     *            dimension to set
     * @param location
     *            location to set
     */
    public OperationsConsole(AgentConsole mainConsole, Dimension dimension, Point location) {
        super("Agent DB", true, true, true, true);
        m_viewOperations = new JButton(DB_ICON);
        m_operationsTable = new JTable();
        m_operations = new ArrayList(); // Ticket's
        m_url = new JTextField();

        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        Sink sink = PersistManager.getLocalSink();
        // Puts the local sink's URL and username in brackets, shows "?" for each when no sink
        // exists, and shows a fixed mask in the third bracket.
        setTitle(
            "Pathfinder DB Operations ["
                + (sink != null ? sink.getUrl() : "?")
                + "]["
                + (sink != null ? sink.getUsername() : "?")
                + "]["
                + "****"
                + "]");
        m_mainConsole = mainConsole;
        m_dimension = dimension;
        m_location = location;
        m_client = AgentClient.getInstance();
    }

    /** {@inheritDoc} */
    @Override
    public void setup() {
        // Keeps repeated setup calls from adding a second toolbar, panel and set of listeners.
        if (m_setup) {
            return;
        }
        m_setup = true;

        setupOperations();
        setupControls();

        // Wires the launcher button returned by getButton, so pressing it runs display.
        m_viewOperations.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                display();
            }
        });
    }

    void setupOperations() {
        // The model gets this console and the m_operations list, so the table shows whatever
        // tickets that list holds.
        m_operationsTable.setModel(new DBConsoleHelpers.OperationsTableModel(this, m_operations));
        m_operationsTable.setBackground(Color.WHITE);
        // Columns 1, 3, 4 and 5 are sized here, so the model must expose at least six columns.
        // Column 5 also acts as the click target that opens the session view.
        m_operationsTable.getColumnModel().getColumn(1).setPreferredWidth(250);
        m_operationsTable.getColumnModel().getColumn(3).setPreferredWidth(150);
        m_operationsTable.getColumnModel().getColumn(4).setPreferredWidth(60);
        m_operationsTable.getColumnModel().getColumn(5).setPreferredWidth(60);
        m_operationsTable.getColumnModel().getColumn(4).setMaxWidth(60);
        m_operationsTable.getColumnModel().getColumn(5).setMaxWidth(60);

        m_operationsTable.setDefaultRenderer(Object.class, new DBConsoleHelpers.TicketTableRenderer());
        m_operationsTable.setRowHeight(25);
        try {
            // setRowSorter is looked up by reflection so the class still runs on a JRE whose
            // JTable lacks it. Any failure is swallowed and the table stays unsorted.
            Method setRowSorter = JTable.class.getMethod("setRowSorter", new Class[] { RowSorter.class });
            setRowSorter.invoke(m_operationsTable, new Object[] { new DBConsoleHelpers.TicketRowSorter(m_operationsTable.getModel()) });
        } catch (Throwable t) {
        }

        m_operationsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Ignores the intermediate events fired while the selection is still being
                // dragged.
                if (e.getValueIsAdjusting()) {
                    return;
                }

                if (m_operationsTable.getSelectedRow() > -1) {
                    Ticket ticket = (Ticket) m_operationsTable.getValueAt(m_operationsTable.getSelectedRow(), 0);
                }
            }
        });

        m_operationsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                Point click = new Point(e.getX(), e.getY());
                final int column = m_operationsTable.columnAtPoint(click);
                final int row = m_operationsTable.rowAtPoint(click);
                // Column 0 holds the Ticket object itself, and the other columns are views of it.
                final Ticket ticket = (Ticket) m_operationsTable.getValueAt(row, 0);

                if (ticket == null) {
                    return;
                }
                // Right-click only opens the context menu and returns, so it never also opens the
                // session view below.
                if (MouseUtils.isRightClick(e)) {
                    JPopupMenu ctxMenu = new JPopupMenu();
                    JMenuItem showInSession = new JMenuItem("Show in Session", INSPECT_ICON);

                    showInSession.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ae) {
                            TransactionView trc = TransactionConsole.newTransactionView(ticket, m_mainConsole);
                            trc.showSessionTransactions(ticket.getSessionId());
                        }
                    });
                    ctxMenu.add(showInSession);
                    ctxMenu.show(m_operationsTable, e.getX(), e.getY());
                    return;
                }

                // Only a click in column 5 or a multi-click opens the view. For example, a single
                // left click in column 2 does nothing.
                if (column == 5 || e.getClickCount() > 1) {
                    TransactionView trc = TransactionConsole.newTransactionView(ticket, m_mainConsole);
                    trc.showSessionTransactions(ticket.getSessionId());
                }
            }
        });

    }

    void setupControls() {
        JToolBar titb = new JToolBar();
        titb.setFloatable(false);

        JButton refresh2 = new JButton("Refresh", REFRESH_ICON);
        refresh2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Refresh goes through the same path as the first display, with no agent info.
                onAgentOnline((IAgentInfo) null);
            }
        });
        titb.add(refresh2);

        JScrollPane ticketsListPane = new JScrollPane(m_operationsTable);
        ticketsListPane.getViewport().setBackground(Color.WHITE);

        JPanel ticketsPane = new JPanel(new BorderLayout());
        ticketsPane.add(ticketsListPane, BorderLayout.CENTER);
        ticketsPane.add(titb, BorderLayout.PAGE_START);

        add(ticketsPane);

        setFrameIcon(NO_ICON);
        // Size and location come from the values given to the constructor, and setVisible(true)
        // means setup also shows the frame.
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);

    }

    /** {@inheritDoc} */
    @Override
    public JButton getButton() {
        return m_viewOperations;
    }

    /** {@inheritDoc} */
    public void onAgentOffline(IAgentInfo info) {
    }

    /** {@inheritDoc} */
    public void onAgentOnline(IAgentInfo info) {
        if (!m_setup) {
            return;
        }

    }

    /**
     * show this console on display
     */
    @Override
    public void display() {
        // Works on the console held by the main console, not necessarily this one. If setSelected
        // or setIcon vetoes, the remaining steps are skipped and s_firstTimeOperations stays true,
        // so the next display tries the first-time refresh again.
        OperationsConsole oc = m_mainConsole.getOperationsConsole();
        try {
            oc.setVisible(true);
            oc.toFront();
            oc.setSelected(true);
            oc.setIcon(false);
            if (s_firstTimeOperations) {
                oc.onAgentOnline((IAgentInfo) null);
                s_firstTimeOperations = false;
            }
        } catch (PropertyVetoException e1) {
        }
    }

    /**
     * Reloads the local sink and shows its URL.
     */
    public void reloadSink() {
        // Reads the sink at call time, so it can differ from the one shown in the title set by the
        // constructor.
        Sink sink = PersistManager.getLocalSink();
        // Like the constructor, this shows "?" when no local sink exists.
        m_url.setText(sink != null ? sink.getUrl() : "?");
    }
}
