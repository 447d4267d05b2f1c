package com.obvelor.lisa.dynexec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.Test;

/**
 * Deleting several selected rows of a table sorted so that view and model order differ
 * removes exactly the selected rows.
 */
class ListListTableModelTest {

    @Test
    void deletesTheSelectedRowsOfADescendingSortedTable() {
        List rows = new LinkedList();
        for (String s : new String[] { "a", "b", "c", "d" })
            rows.add(new ArrayList<>(List.of(s)));
        ListListTableModel model = new ListListTableModel(new ArrayList<>(List.of("name")), rows);
        JTable table = new JTable(model);
        TableRowSorter<ListListTableModel> sorter = new TableRowSorter<>(model);
        sorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
        table.setRowSorter(sorter);
        // view order is d, c, b, a: select b and a
        table.setRowSelectionInterval(2, 3);

        model.delRow(table);

        assertEquals(Arrays.asList(List.of("c"), List.of("d")), model.getRowData());
    }
}
