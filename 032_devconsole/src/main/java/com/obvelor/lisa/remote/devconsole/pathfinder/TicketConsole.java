package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.devconsole.AbstractConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Tickets Console: the tickets stored in the Pathfinder DB, newest first as the DB gives them.
 * A click on the context column (or a double click on a row) shows the transactions of the
 * ticket's session.
 */
@SuppressWarnings("serial")
public class TicketConsole extends AbstractConsole {

    private static final Icon TICKETS_ICON = AgentConsole.getIcon("ticket16.png");

    private static final Icon REFRESH_ICON = AgentConsole.getIcon("refresh_24.png");

    /**
     * Most tickets loaded at once
     */
    private static final int MAX_TICKETS = 1000;

    private List m_tickets = new ArrayList();

    private JTable m_ticketsTable = new JTable();

    private DBConsoleHelpers.TicketsTableModel m_model = new DBConsoleHelpers.TicketsTableModel(this, m_tickets);

    private boolean m_loaded;

    public TicketConsole(AgentConsole mainConsole, Dimension dimension, Point location) {
        super(mainConsole, null, dimension, location);
        setTitle("Tickets");
        m_view.setIcon(TICKETS_ICON);
        m_view.setToolTipText("Show Tickets");
        m_view.setText("Tickets");
    }

    @Override
    public void setup() {
        if (m_setup) {
            return;
        }
        m_ticketsTable.setModel(m_model);
        m_ticketsTable.setBackground(Color.WHITE);
        m_ticketsTable.getColumnModel().getColumn(1).setPreferredWidth(250);
        m_ticketsTable.getColumnModel().getColumn(3).setPreferredWidth(150);
        m_ticketsTable.getColumnModel().getColumn(4).setMaxWidth(60);
        m_ticketsTable.getColumnModel().getColumn(5).setMaxWidth(60);
        m_ticketsTable.setDefaultRenderer(Object.class, new DBConsoleHelpers.TicketTableRenderer());
        m_ticketsTable.setRowHeight(25);
        m_ticketsTable.setRowSorter(new DBConsoleHelpers.TicketRowSorter(m_model));
        m_ticketsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = m_ticketsTable.rowAtPoint(e.getPoint());
                int column = m_ticketsTable.columnAtPoint(e.getPoint());
                if (row < 0 || !(column == 5 || e.getClickCount() > 1)) {
                    return;
                }
                Ticket ticket = (Ticket) m_ticketsTable.getValueAt(row, 0);
                if (ticket != null) {
                    TransactionView trc = TransactionConsole.newTransactionView(ticket, m_mainConsole);
                    trc.showSessionTransactions(ticket.getSessionId());
                }
            }
        });

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        JButton refresh = new JButton("Refresh", REFRESH_ICON);
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        toolBar.add(refresh);

        JScrollPane ticketsPane = new JScrollPane(m_ticketsTable);
        ticketsPane.getViewport().setBackground(Color.WHITE);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(toolBar, BorderLayout.PAGE_START);
        panel.add(ticketsPane, BorderLayout.CENTER);
        add(panel);
        super.setup();
    }

    @Override
    public void display() {
        super.display();
        if (!m_loaded) {
            m_loaded = true;
            refresh();
        }
    }

    /**
     * Loads the tickets again from the DB.
     */
    public void refresh() {
        m_waitScreen.start();
        new Thread("Tickets") {
            public void run() {
                List tickets = null;
                try {
                    tickets = m_client.getTicketClient().getTickets(0, MAX_TICKETS, null, null, 0, null, null, null, null, null, null);
                } catch (Exception e) {
                    m_mainConsole.onConsoleException(e);
                }
                final List loaded = tickets;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (loaded != null) {
                            m_tickets.clear();
                            m_tickets.addAll(loaded);
                            m_model.fireTableDataChanged();
                        }
                        m_waitScreen.stop();
                    }
                });
            }
        }.start();
    }
}
