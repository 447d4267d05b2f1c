package com.obvelor.lisa.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Table editing a list of rows in place: each row is an array or a Collection holding one value per
 * column (any other value is a one-column row). The column buttons are hidden until shown by the owner.
 */
public class ListTable extends JPanel {

    private final ListTableModel model;
    private final JTable table;
    private final JButton addColButton = new JButton("Add Column");
    private final JButton delColButton = new JButton("Delete Column");
    private boolean autoNameWithNumbers;

    public ListTable(List<String> columnNames, List rows) {
        super(new BorderLayout());
        model = new ListTableModel(columnNames, rows);
        table = new JTable(model);
        JButton addRow = new JButton("Add Row");
        JButton delRow = new JButton("Delete Row");
        addRow.addActionListener(e -> model.addRow());
        delRow.addActionListener(e -> {
            stopEditing();
            int r = table.getSelectedRow();
            if (r >= 0)
                model.removeRow(r);
        });
        addColButton.addActionListener(e -> {
            stopEditing();
            String name = autoNameWithNumbers ? String.valueOf(model.getColumnCount())
                    : JOptionPane.showInputDialog(this, "Column name");
            if (name != null)
                model.addColumn(name);
        });
        delColButton.addActionListener(e -> {
            stopEditing();
            int c = table.getSelectedColumn();
            if (c < 0)
                c = table.getColumnCount() - 1;
            if (c >= 0 && model.getColumnCount() > 1)
                model.removeColumn(table.convertColumnIndexToModel(c));
        });
        addColButton.setVisible(false);
        delColButton.setVisible(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(addRow);
        buttons.add(delRow);
        buttons.add(addColButton);
        buttons.add(delColButton);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    private void stopEditing() {
        if (table.getCellEditor() != null)
            table.getCellEditor().stopCellEditing();
    }

    public JTable getTable() {
        return table;
    }

    public ListTableModel getTableModel() {
        return model;
    }

    public JButton getAddColButton() {
        return addColButton;
    }

    public JButton getDelColButton() {
        return delColButton;
    }

    public boolean isAutoNameWithNumbers() {
        return autoNameWithNumbers;
    }

    /** New columns are named by their number instead of asking the user for a name. */
    public void setAutoNameWithNumbers(boolean autoNameWithNumbers) {
        this.autoNameWithNumbers = autoNameWithNumbers;
        if (autoNameWithNumbers) {
            for (int i = 0; i < model.columns.size(); i++)
                model.columns.set(i, String.valueOf(i));
            model.fireTableStructureChanged();
        }
    }

    /** Model over the caller's list: edits, added rows and column changes are made in that list. */
    public class ListTableModel extends AbstractTableModel {
        private final List<String> columns;
        private final List rows;

        public ListTableModel(List<String> columnNames, List rows) {
            this.columns = new ArrayList<>(columnNames);
            this.rows = rows;
        }

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public String getColumnName(int c) {
            return columns.get(c);
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            return true;
        }

        public Object getValueAt(int r, int c) {
            List<Object> row = cells(rows.get(r));
            return c < row.size() ? row.get(c) : null;
        }

        @Override
        public void setValueAt(Object value, int r, int c) {
            List<Object> row = cells(rows.get(r));
            while (row.size() <= c)
                row.add(null);
            row.set(c, value);
            store(r, row);
            fireTableCellUpdated(r, c);
        }

        void addRow() {
            Object first = rows.isEmpty() ? null : rows.get(0);
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++)
                row.add(null);
            rows.add(first instanceof Collection ? row : new Object[columns.size()]);
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }

        void removeRow(int r) {
            rows.remove(r);
            fireTableRowsDeleted(r, r);
        }

        void addColumn(String name) {
            columns.add(name);
            for (int r = 0; r < rows.size(); r++) {
                List<Object> row = cells(rows.get(r));
                while (row.size() < columns.size())
                    row.add(null);
                store(r, row);
            }
            fireTableStructureChanged();
        }

        void removeColumn(int c) {
            columns.remove(c);
            if (autoNameWithNumbers)
                for (int i = c; i < columns.size(); i++)
                    columns.set(i, String.valueOf(i));
            for (int r = 0; r < rows.size(); r++) {
                List<Object> row = cells(rows.get(r));
                if (c < row.size()) {
                    row.remove(c);
                    store(r, row);
                }
            }
            fireTableStructureChanged();
        }

        /** The values of a row, as a copy. */
        private List<Object> cells(Object row) {
            List<Object> out = new ArrayList<>();
            if (row == null)
                return out;
            if (row.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(row); i++)
                    out.add(Array.get(row, i));
            } else if (row instanceof Collection) {
                out.addAll((Collection) row);
            } else {
                out.add(row);
            }
            return out;
        }

        /** Writes the values back in the row's own form; arrays are replaced when their length changes. */
        private void store(int r, List<Object> values) {
            Object row = rows.get(r);
            if (row instanceof Collection) {
                ((Collection) row).clear();
                ((Collection) row).addAll(values);
            } else if (row != null && row.getClass().isArray() && !row.getClass().getComponentType().isPrimitive()) {
                Class<?> type = row.getClass().getComponentType();
                Object a = Array.getLength(row) == values.size() ? row : Array.newInstance(type, values.size());
                for (int i = 0; i < values.size(); i++) {
                    Object v = values.get(i);
                    Array.set(a, i, v == null || type.isInstance(v) ? v : String.valueOf(v));
                }
                rows.set(r, a);
            } else if (row != null && !row.getClass().isArray() && values.size() == 1) {
                rows.set(r, values.get(0));
            } else {
                rows.set(r, values.toArray());
            }
        }

        /**
         * Keeps the list in the order shown: when the user drags a column, its values are moved in
         * every row and the table's columns are pointed at the new model order.
         */
        public class ColumnMovementListener implements TableColumnModelListener {
            private final JTable t;

            public ColumnMovementListener(JTable t) {
                this.t = t;
            }

            public void columnMoved(TableColumnModelEvent e) {
                int from = e.getFromIndex(), to = e.getToIndex();
                if (from == to)
                    return;
                columns.add(to, columns.remove(from));
                if (autoNameWithNumbers)
                    for (int i = 0; i < columns.size(); i++)
                        columns.set(i, String.valueOf(i));
                for (int r = 0; r < rows.size(); r++) {
                    List<Object> row = cells(rows.get(r));
                    if (from < row.size() || to < row.size()) {
                        while (row.size() <= from)
                            row.add(null);
                        Object v = row.remove(from);
                        while (row.size() < to)
                            row.add(null);
                        row.add(to, v);
                        store(r, row);
                    }
                }
                for (int i = 0; i < t.getColumnModel().getColumnCount(); i++) {
                    TableColumn col = t.getColumnModel().getColumn(i);
                    col.setModelIndex(i);
                    col.setHeaderValue(columns.get(i));
                }
                t.getTableHeader().repaint();
                fireTableDataChanged();
            }

            public void columnAdded(TableColumnModelEvent e) {
            }

            public void columnRemoved(TableColumnModelEvent e) {
            }

            public void columnMarginChanged(ChangeEvent e) {
            }

            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        }
    }
}
