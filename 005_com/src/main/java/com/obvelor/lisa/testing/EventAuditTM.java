package com.obvelor.lisa.testing;

import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.test.TestEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The event table of the audit editor: event name, short description and must see / must not
 * see.
 */
class EventAuditTM extends AbstractTableModel implements BrandedTableHandler {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = { "Event", "Short description", "Must see" };

    List<EventAuditRow> all = new ArrayList<EventAuditRow>();
    private List<EventTerm> mustSee = new ArrayList<EventTerm>();
    private List<EventTerm> mustNotSee = new ArrayList<EventTerm>();

    void setRowData(List<EventTerm> mustSee, List<EventTerm> mustNotSee) {
        this.mustSee = mustSee;
        this.mustNotSee = mustNotSee;
        all.clear();
        for (EventTerm et : mustSee) {
            all.add(new EventAuditRow(et, true));
        }
        for (EventTerm et : mustNotSee) {
            all.add(new EventAuditRow(et, false));
        }
        fireTableDataChanged();
    }

    /** Puts the rows back into the must see and must not see lists of the audit. */
    void saveIntoLists() {
        mustSee.clear();
        mustNotSee.clear();
        for (EventAuditRow row : all) {
            (row.mustSee.booleanValue() ? mustSee : mustNotSee).add(row.et);
        }
    }

    @Override
    public int getRowCount() {
        return all.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return col == 2 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    @Override
    public Object getValueAt(int row, int col) {
        EventAuditRow r = all.get(row);
        switch (col) {
            case 0: return TestEvent.getNameFromID(r.et.getEventId());
            case 1: return r.et.getShortDesc();
            default: return r.mustSee;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        EventAuditRow r = all.get(row);
        switch (col) {
            case 0:
                int id = TestEvent.getIDFromName(String.valueOf(value));
                if (id >= 0) {
                    r.et.setEventId(id);
                }
                break;
            case 1:
                r.et.setShortDesc(value == null ? null : value.toString());
                break;
            default:
                r.mustSee = Boolean.TRUE.equals(value);
        }
        fireTableRowsUpdated(row, row);
    }

    public void addRow(JTable table) {
        all.add(new EventAuditRow(new EventTerm(13, null), false));
        fireTableRowsInserted(all.size() - 1, all.size() - 1);
    }

    public void delRow(JTable table) {
        int row = table.getSelectedRow();
        if (row >= 0 && row < all.size()) {
            all.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    public void moveRowUp(JTable table) {
        int row = table.getSelectedRow();
        if (row > 0) {
            all.add(row - 1, all.remove(row));
            fireTableDataChanged();
            table.setRowSelectionInterval(row - 1, row - 1);
        }
    }

    public void moveRowDown(JTable table) {
        int row = table.getSelectedRow();
        if (row >= 0 && row < all.size() - 1) {
            all.add(row + 1, all.remove(row));
            fireTableDataChanged();
            table.setRowSelectionInterval(row + 1, row + 1);
        }
    }

    public void dblClick(JTable table, int row, int col) {
    }
}
