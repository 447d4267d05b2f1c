package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.stats.TestRunInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.rmi.RemoteException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The figures of a run: users, cycles and step times.
 */
public class TestRunSimPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final TestCoordinator c;
    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "", "" }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public TestRunSimPanel(TestCoordinator c, Component owner) {
        super(new BorderLayout());
        this.c = c;
        JTable table = new JTable(model);
        table.setTableHeader(null);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public void fillSimsTable() throws RemoteException {
        TestRunInfo info = c.getTestStats();
        model.setRowCount(0);
        if (info == null) {
            return;
        }
        model.addRow(new Object[] { "Virtual users", Integer.valueOf(info.getInstances()) });
        model.addRow(new Object[] { "Cycles", Integer.valueOf(info.getTotalCycles()) });
        model.addRow(new Object[] { "Cycles ended normally", Integer.valueOf(info.getCyclesEndedNormal()) });
        model.addRow(new Object[] { "Cycles failed", Integer.valueOf(info.getCyclesEndedFailed()) });
        model.addRow(new Object[] { "Steps run", Integer.valueOf(info.getNodeExecs()) });
        model.addRow(new Object[] { "Steps failed", Integer.valueOf(info.getNodeFails()) });
        model.addRow(new Object[] { "Average cycle time (ms)", Integer.valueOf(info.getAvgTime()) });
        model.addRow(new Object[] { "Steps per second", String.format("%.2f", info.getStepsPerSecond()) });
    }
}
