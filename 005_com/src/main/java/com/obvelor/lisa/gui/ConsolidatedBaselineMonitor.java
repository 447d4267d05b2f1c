package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Follows the steps of a consolidated baseline test: how often each ran and failed.
 */
public class ConsolidatedBaselineMonitor extends JPanel implements TestEventListener {

    private static final long serialVersionUID = 1L;

    private static final int STEP_STARTED = 15;
    private static final int STEP_ERROR = 20;
    private static final int CYCLE_FAILED = 13;

    private final Coordinator c;
    private final Map<String, Integer> rows = new HashMap<String, Integer>();
    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Step", "Runs", "Failures" }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public ConsolidatedBaselineMonitor(Component owner, Coordinator c, TestCase testCase) throws RemoteException {
        super(new BorderLayout());
        if (!testCase.isConsolidatedBaseline()) {
            throw new IllegalArgumentException(testCase.getName() + " is not a consolidated baseline");
        }
        this.c = c;
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        c.addTestEventListener(this, TestEvent.makeFilterGetOnly(new int[] { STEP_STARTED, STEP_ERROR, CYCLE_FAILED }));
    }

    public void testEvent(final TestEvent e) {
        if (e.getStepName() == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Integer row = rows.get(e.getStepName());
                if (row == null) {
                    row = Integer.valueOf(model.getRowCount());
                    rows.put(e.getStepName(), row);
                    model.addRow(new Object[] { e.getStepName(), Integer.valueOf(0), Integer.valueOf(0) });
                }
                int col = e.getEventId() == STEP_STARTED ? 1 : 2;
                model.setValueAt(Integer.valueOf(((Integer) model.getValueAt(row, col)).intValue() + 1), row, col);
            }
        });
    }

    /** Stops following the run. */
    public void cleanup() {
        try {
            c.removeTestEventListener(this);
        } catch (RemoteException e) {
            // the coordinator is gone, so it no longer sends events
        }
    }
}
