/*
 * Wraps another table cell renderer, or the table's default renderer for the column class, and
 * recolours the component it returns so that rows alternate between an even and an odd colour
 * pair, while selected or focused cells take selection colours. For each cell the colour comes
 * from the optional control when it returns non-null, else from the colour given here, else from
 * the table itself. The static installInTable methods walk the table's current columns and put a
 * striping renderer on each, sharing one instance among columns that have no renderer of their
 * own.
 */
package com.obvelor.util.swing;

import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class StripedTableCellRenderer implements TableCellRenderer {
    /**
     * Any of these may be null; a null colour falls back to the table's own background or
     * foreground.
     */
    protected Color evenBack, evenFore, oddBack, oddFore;
    /**
     * Null means the table's default renderer for the column's class is looked up on every call.
     */
    protected TableCellRenderer targetRenderer;
    /**
     * Optional per-cell override; null means only the fixed colours are used.
     */
    protected IStripedTableCellRendererControl control;

    public StripedTableCellRenderer(TableCellRenderer ren, Color evenBG,
        Color evenFG, Color oddBG, Color oddFG
    ) {
        targetRenderer = ren;
        evenBack = evenBG;
        evenFore = evenFG;
        oddBack = oddBG;
        oddFore = oddFG;
    }

    public StripedTableCellRenderer(TableCellRenderer ren, Color evenBG,
        Color evenFG, Color oddBG, Color oddFG,
        IStripedTableCellRendererControl control
    ) {
        targetRenderer = ren;
        this.control = control;
        evenBack = evenBG;
        evenFore = evenFG;
        oddBack = oddBG;
        oddFore = oddFG;
    }

    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column
    ) {
        // Copied to a local so the null fallback below never changes the field, which lets one
        // shared instance serve columns of different classes.
        TableCellRenderer ren = targetRenderer;
        Component comp;
        boolean hasControl = (control != null);
        Color c = null;

        if (ren == null) {
            ren = table.getDefaultRenderer(table.getColumnClass(column));
        }

        // The delegate renders first and its colours are then overwritten; both colours are set in
        // every branch because a renderer can hand back the same component for many cells, so an
        // unset colour would carry over from the last cell drawn.
        comp = ren.getTableCellRendererComponent(table, value, isSelected,
            hasFocus, row, column
        );

        // The control gets the model column, so it sees the same column after columns are dragged
        // around, but the row it gets stays a view index.
        int modelIx = table.convertColumnIndexToModel(column);

        /* start with the decision on whether the cell is selected.  then
         * fall through to the appropriate even/odd coloring scheme
         */
        if (isSelected || hasFocus) {
            // selected cell
            if (hasControl && ((c = control.getSelectedBackground(
                                row, modelIx)) != null)
            ) {
                comp.setBackground(c);
            } else {
                comp.setBackground(table.getSelectionBackground());
            }

            if (hasControl && ((c = control.getSelectedForeground(
                                row, modelIx)) != null)
            ) {
                comp.setForeground(c);
            } else {
                comp.setForeground(table.getSelectionForeground());
            }
        } else if ((row & 1) == 0) {
            // even row
            if (
                hasControl && ((c = control.getEvenBackground(
                        row, modelIx)) != null)
            ) {
                comp.setBackground(c);
            } else {
                // Parity uses the view row, so stripes stay in order after sorting: view rows 0,
                // 2, 4 take the even colours and 1, 3, 5 the odd ones.
                comp.setBackground(evenBack != null ? evenBack : table.getBackground());
            }

            if (hasControl && ((c = control.getEvenForeground(
                                row, modelIx)) != null)
            ) {
                comp.setForeground(c);
            } else {
                comp.setForeground(evenFore != null ? evenFore : table.getForeground());
            }
        } else {
            // odd row
            if (
                hasControl && ((c = control.getOddBackground(
                        row, modelIx)) != null)
            ) {
                comp.setBackground(c);
            } else {
                comp.setBackground(
                    oddBack != null ? oddBack : table.getBackground()
                );
            }

            if (hasControl && ((c = control.getOddForeground(row, modelIx)) != null)
            ) {
                comp.setForeground(c);
            } else {
                comp.setForeground(
                    oddFore != null ? oddFore : table.getForeground()
                );
            }
        }

        return comp;
    }

    /**
     * Helper, make sure the table is using a different color for alternate rows.
     */
    public static void installInTable(JTable table) {
        installInTable(table, null);
    }

    /**
     * Helper, make sure the table is using a different color for alternate rows.
     */
    public static void installInTable(
        JTable table, IStripedTableCellRendererControl ctrl
    ) {
        // Tables that are ITKOJTable instances are left untouched; other tables get even and odd
        // backgrounds from StripedListRenderer for "Table" with index 0 and 1, and the
        // look-and-feel table foreground for both.
        if (!(table instanceof ITKOJTable)) {
            installInTable(
                table, StripedListRenderer.getBackground(
                    "Table", 0
                ), UIManager.getColor(
                    "Table.foreground"
                ), StripedListRenderer.getBackground(
                    "Table", 1
                ), UIManager.getColor("Table.foreground"), ctrl
            );
        }
    }

    /**
     * Helper, make sure the table is using a different color for alternate rows.
     */
    public static void installInTable(
        JTable table, Color evenBack, Color evenFore, Color oddBack,
        Color oddFore
    ) {
        installInTable(table, evenBack, evenFore, oddBack, oddFore, null);
    }

    /**
     * Helper, make sure the table is using a different color for alternate rows.
     */
    public static void installInTable(
        JTable table, Color evenBack, Color evenFore, Color oddBack,
        Color oddFore, IStripedTableCellRendererControl ctrl
    ) {
        // Created lazily, at most once per call, and shared by every column without its own
        // renderer.
        StripedTableCellRenderer tcr = null;

        // Only columns in the column model at this moment are covered; columns added later keep
        // whatever renderer they get.
        for (int i = 0, cnt = table.getColumnCount(); i < cnt; i++) {
            TableColumn col = table.getColumnModel().getColumn(i);
            final TableCellRenderer targetRenderer = col.getCellRenderer();

            // A column's own renderer is kept as the delegate, so its content and formatting stay
            // and only the colours change.
            if (targetRenderer != null) {
                col.setCellRenderer(
                    new StripedTableCellRenderer(
                        targetRenderer, evenBack, evenFore, oddBack, oddFore,
                        ctrl
                    )
                );
            } else {
                if (tcr == null) {
                    tcr = new StripedTableCellRenderer(
                        null, evenBack, evenFore, oddBack, oddFore, ctrl
                    );
                }

                col.setCellRenderer(tcr);
            }
        }
    }
}
