package com.obvelor.lisa.gui;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.util.patches.Patch;

import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the patches of the installation and the issues they fix.
 */
public class InstalledPatchesDialog {

    public static void showDialog() {
        DefaultTableModel model = new DefaultTableModel(new Object[] { "Patch", "Iteration", "Version", "Issue", "Description" }, 0);
        for (Patch p : LisaProductInfo.getPatches()) {
            if (p.getStatus() != Patch.Status.GOOD) {
                model.addRow(new Object[] { p.getName(), null, null, null, String.valueOf(p.getException()) });
            } else if (p.getIssues().isEmpty()) {
                model.addRow(new Object[] { p.getName(), p.getIteration(), p.getVersion(), null, null });
            } else {
                for (Map.Entry<String, String> issue : p.getIssues().entrySet()) {
                    model.addRow(new Object[] { p.getName(), p.getIteration(), p.getVersion(), issue.getKey(), issue.getValue() });
                }
            }
        }
        JTable table = new JTable(model);
        table.setEnabled(false);
        LisaGuiPanel.makeSimpleDialog(LisaFrame.getInstance(), "Installed patches", null, new JScrollPane(table), null, false);
    }
}
