package com.obvelor.lisa.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Lets the user hide and show the columns of a table from a popup menu on its header. Hidden
 * columns are kept per column model so they can be shown again at their model position. Columns
 * whose model indexes are listed in the table client property "FixedColumns" (an int[]) cannot be
 * hidden.
 */
public final class TableColumnChooser {

    private static final Map<TableColumnModel, List<TableColumn>> hiddenColumns =
            Collections.synchronizedMap(new WeakHashMap<TableColumnModel, List<TableColumn>>());

    private static TableColumn lastColumn;

    private TableColumnChooser() {
    }

    /**
     * @return the column last hidden or shown by the chooser
     */
    public static TableColumn getLastColumn() {
        return lastColumn;
    }

    private static List<TableColumn> hidden(TableColumnModel model) {
        synchronized (hiddenColumns) {
            List<TableColumn> list = hiddenColumns.get(model);
            if (list == null) {
                list = new ArrayList<TableColumn>();
                hiddenColumns.put(model, list);
            }
            return list;
        }
    }

    private static TableColumn findVisible(TableColumnModel model, int modelIndex) {
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumn(i).getModelIndex() == modelIndex) {
                return model.getColumn(i);
            }
        }
        return null;
    }

    /**
     * @return true if the column with the model index is shown
     */
    public static boolean isVisibleColumn(TableColumnModel model, int modelIndex) {
        return findVisible(model, modelIndex) != null;
    }

    /**
     * Hides the columns with the given model indexes.
     */
    public static void hideColumns(TableColumnModel model, int[] modelIndexes) {
        for (int modelIndex : modelIndexes) {
            hideColumn(model, modelIndex);
        }
    }

    public static void hideColumn(TableColumnModel model, int modelIndex) {
        TableColumn column = findVisible(model, modelIndex);
        if (column != null) {
            lastColumn = column;
            hidden(model).add(column);
            model.removeColumn(column);
        }
    }

    /**
     * Shows the hidden column with the model index again, in front of the first shown column with
     * a larger model index.
     */
    public static void showColumn(TableColumnModel model, int modelIndex) {
        List<TableColumn> list = hidden(model);
        for (TableColumn column : new ArrayList<TableColumn>(list)) {
            if (column.getModelIndex() == modelIndex) {
                list.remove(column);
                lastColumn = column;
                model.addColumn(column);
                int to = model.getColumnCount() - 1;
                for (int i = 0; i < model.getColumnCount() - 1; i++) {
                    if (model.getColumn(i).getModelIndex() > modelIndex) {
                        to = i;
                        break;
                    }
                }
                model.moveColumn(model.getColumnCount() - 1, to);
                return;
            }
        }
    }

    /**
     * Installs the popup menu on the header of the table.
     */
    public static void install(final JTable table) {
        if (table.getTableHeader() == null) {
            return;
        }
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                maybeShow(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShow(e);
            }

            private void maybeShow(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    createPopup(table).show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    private static boolean isFixed(JTable table, int modelIndex) {
        Object fixed = table.getClientProperty("FixedColumns");
        if (fixed instanceof int[]) {
            for (int i : (int[]) fixed) {
                if (i == modelIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JPopupMenu createPopup(final JTable table) {
        final TableColumnModel model = table.getColumnModel();
        JPopupMenu menu = new JPopupMenu();
        for (int modelIndex = 0; modelIndex < table.getModel().getColumnCount(); modelIndex++) {
            final int index = modelIndex;
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(table.getModel().getColumnName(modelIndex), isVisibleColumn(model, modelIndex));
            item.setEnabled(!isFixed(table, modelIndex));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (item.isSelected()) {
                        showColumn(model, index);
                    } else {
                        hideColumn(model, index);
                    }
                }
            });
            menu.add(item);
        }
        return menu;
    }
}
