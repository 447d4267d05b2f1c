package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.persist.TransactionRetrieval;
import com.obvelor.lisa.remote.persist.TransactionSearch;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyVetoException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the transactions stored in the broker's database: one row per root frame of the selected
 * agent (all agents when none is selected).
 */
public class DBConsole extends JInternalFrame implements IConsole {

    private static final long serialVersionUID = 1L;

    private final JButton m_viewDB = new JButton();
    private final DefaultTableModel m_model = new DefaultTableModel(new Object[] { "Time", "Agent", "Class", "Method", "Frame" }, 0);
    private boolean m_setup;

    public DBConsole(AgentConsole mainConsole, Dimension dimension, Point location) {
        super("Database", true, true, true, false);
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        setSize(dimension);
        setLocation(location);
        m_viewDB.setToolTipText("Show Database Window");
        if (mainConsole.isStandalone()) {
            m_viewDB.setText("Database");
            m_viewDB.setVerticalTextPosition(SwingConstants.BOTTOM);
            m_viewDB.setHorizontalTextPosition(SwingConstants.CENTER);
        }
        m_viewDB.addActionListener(e -> {
            try {
                setVisible(true);
                toFront();
                setSelected(true);
            } catch (PropertyVetoException e1) {
            }
        });
    }

    void setup() {
        if (m_setup)
            return;
        m_setup = true;
        getContentPane().add(new JScrollPane(new JTable(m_model)), BorderLayout.CENTER);
        update((IAgentInfo) null);
    }

    public JButton getButton() {
        return m_viewDB;
    }

    public void clear() {
        m_model.setRowCount(0);
    }

    public void update(IAgentInfo agent) {
        if (!m_setup)
            return;
        clear();
        TransactionSearch search = new TransactionSearch();
        if (agent != null) {
            search.setAgentName(agent.getName());
        }
        try {
            for (TransactionFrame f : AgentClient.getInstance().getTransactionClient().getFrames(search,
                    new TransactionRetrieval(TransactionRetrieval.Scope.ROOT_FRAMES, false))) {
                m_model.addRow(new Object[] { new Date(f.getTime()), f.getAgentGuid(), f.getClassName(), f.getMethod(), f.getFrameId() });
            }
        } catch (Exception e) {
            m_model.addRow(new Object[] { null, null, e.toString(), null, null });
        }
    }
}
