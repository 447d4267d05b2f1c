package com.obvelor.lisa.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableColumnModelEvent;

import org.junit.jupiter.api.Test;

class ListTableTest {

    /** A row shorter than the dragged column's index moves its values like the full rows do. */
    @Test
    void columnDraggedFromPastAShortRowShiftsThatRowToo() {
        List<Object> rows = new ArrayList<>();
        rows.add(new ArrayList<Object>(Arrays.asList("a1", "b1", "c1")));
        rows.add(new ArrayList<Object>(Arrays.asList("a2")));
        ListTable lt = new ListTable(Arrays.asList("A", "B", "C"), rows);
        JTable t = lt.getTable();

        lt.getTableModel().new ColumnMovementListener(t)
                .columnMoved(new TableColumnModelEvent(t.getColumnModel(), 2, 0));

        ListTable.ListTableModel m = lt.getTableModel();
        assertEquals("C", m.getColumnName(0));
        assertEquals("A", m.getColumnName(1));
        assertEquals("c1", m.getValueAt(0, 0));
        assertEquals("a1", m.getValueAt(0, 1));
        assertNull(m.getValueAt(1, 0));
        assertEquals("a2", m.getValueAt(1, 1));
    }
}
