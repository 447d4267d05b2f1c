package com.obvelor.lisa.gui;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvelor.util.ParameterList;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.Test;

class ParametersJTablePanelTest {

    /** Painting the encrypted column's header leaves no tooltip on the other column headers. */
    @Test
    void otherHeadersDoNotTakeTheEncryptedHeadersTooltip() {
        ParametersJTablePanel panel = new ParametersJTablePanel(new ParameterList(), false, false, true, true);
        JTable t = panel.getTable();
        int enc = panel.getTableModel().getEncryptedColId();
        TableColumn ec = t.getColumnModel().getColumn(enc);
        ec.getHeaderRenderer().getTableCellRendererComponent(t, ec.getHeaderValue(), false, false, -1, enc);

        int other = enc == 0 ? 1 : 0;
        Component c = t.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(t,
                t.getColumnModel().getColumn(other).getHeaderValue(), false, false, -1, other);
        assertNull(((JComponent) c).getToolTipText());
    }
}
