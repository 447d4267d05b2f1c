package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.test.TestEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The error events of a run.
 */
public class FailuresListPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Event", "Step", "Short info", "Long info" }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public FailuresListPanel(Coordinator c, Component owner) throws RemoteException {
        super(new BorderLayout());
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        updateFailureEvents(c);
    }

    public void clearAll() {
        model.setRowCount(0);
    }

    /** Shows the error events of the coordinator that are not shown yet. */
    public void updateFailureEvents(Coordinator c) throws RemoteException {
        if (c == null) {
            return;
        }
        List<TestEvent> errors = c.getErrorEvents();
        if (errors == null) {
            return;
        }
        for (int i = model.getRowCount(); i < errors.size(); i++) {
            TestEvent e = errors.get(i);
            model.addRow(new Object[] { e.getEvent(), e.getStepName(), e.getShortDesc(), e.getLongDesc() });
        }
    }
}
