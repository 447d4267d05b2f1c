/*
 * Lets a JTable cell be edited through a single shared JButton. Each edit places it in a new panel
 * coloured by row. The value is kept unchanged and returned as the editor's result.
 */
package com.obvelor.util.swing.controls;

import com.obvelor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

class ButtonEditor extends AbstractCellEditor implements TableCellEditor
{
    private JButton editor;
    private Color listColor1;
    private Color listColor2;
    private Object value;

    public ButtonEditor(JButton b, Color listColor1, Color listColor2) {
        editor = b;
	    // On macOS the button's content area is left unfilled, so the panel's row colour shows
	    // through.
	    if (Utilities.isOSX()) {
		    editor.setContentAreaFilled(false);
	    } else {
		    editor.setContentAreaFilled(true);
	    }

        this.listColor1 = listColor1;
        this.listColor2 = listColor2;
    }

    public JButton editor() {
        return editor;
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean selected, int row, int column) {

        JPanel p = new JPanel(new BorderLayout(0, 0));
        // The value is kept so getCellEditorValue returns the edit's starting value; clicking the
        // button does not change it.
        this.value = value;
        editor.setText((value == null) ? "" : value.toString());
        editor.setForeground(table.getForeground());
        if (!selected) {
            if ((listColor1 != null) && (listColor2 != null)) {
                // Even rows take listColor1 and odd rows listColor2; if either colour is null, the
                // panel keeps its default background.
                if ((row & 1) == 0) {
                    p.setBackground(listColor1);
                } else {
                    p.setBackground(listColor2);
                }
            }
        } else {
            p.setBackground(table.getSelectionBackground());
        }
        p.add(editor, BorderLayout.CENTER);

        return p;
    }

    public Object getCellEditorValue() {
        return value;
    }
}
