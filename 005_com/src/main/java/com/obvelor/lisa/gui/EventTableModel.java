package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The recent events of a run, received from its coordinator through the event filter set by the
 * event filter panel.
 */
public class EventTableModel extends AbstractTableModel implements TestEventListener {

    private static final long serialVersionUID = 1L;

    /** At most this many events are kept; older ones are dropped. */
    static final int MAX_EVENTS = 2000;

    private static final String[] COLUMNS = { "Time", "Event", "Step", "Short info", "Long info", "Simulator", "Instance" };

    private final Coordinator coordinator;
    private final List<TestEvent> events = new ArrayList<TestEvent>();
    private int[] filter = new int[0];
    private boolean listening;
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");

    public EventTableModel(Coordinator coordinator) {
        this.coordinator = coordinator;
    }

    public int[] getEventFilter() {
        return filter;
    }

    /** Listens to the coordinator again with the new filter. */
    public void setEventFilter(int[] filter) throws RemoteException {
        this.filter = filter;
        if (coordinator == null) {
            return;
        }
        if (listening) {
            coordinator.removeTestEventListener(this);
        }
        coordinator.addTestEventListener(this, filter);
        listening = true;
    }

    /** Stops listening to the coordinator. */
    public void done() {
        if (listening && coordinator != null) {
            listening = false;
            try {
                coordinator.removeTestEventListener(this);
            } catch (RemoteException e) {
                // the coordinator is gone, so it no longer sends events
            }
        }
    }

    public void testEvent(final TestEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                events.add(e);
                if (events.size() > MAX_EVENTS) {
                    events.remove(0);
                    fireTableRowsDeleted(0, 0);
                }
                fireTableRowsInserted(events.size() - 1, events.size() - 1);
            }
        });
    }

    public List<TestEvent> getEvents() {
        return events;
    }

    public void clear() {
        events.clear();
        fireTableDataChanged();
    }

    public int getRowCount() {
        return events.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    public Object getValueAt(int row, int col) {
        TestEvent e = events.get(row);
        switch (col) {
            case 0: return e.getTimestamp() == null ? "" : time.format(e.getTimestamp());
            case 1: return e.getEvent();
            case 2: return e.getStepName();
            case 3: return e.getShortDesc();
            case 4: return e.getLongDesc();
            case 5: return e.getSimulator();
            default: return Integer.valueOf(e.getInstance());
        }
    }
}
