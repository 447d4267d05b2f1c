package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The table of the recent events of a run.
 */
public class EventPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final EventTableModel model;
    private final Component owner;

    public EventPanel(Coordinator c, Component owner) {
        super(new BorderLayout());
        this.owner = owner;
        model = new EventTableModel(c);
        JTable table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public EventTableModel getEventModel() {
        return model;
    }

    public boolean areThereEventsToSave() {
        return model.getRowCount() > 0;
    }

    /** Asks for a file and writes the events into it as comma separated values. */
    public void writeEventsAsCSV() {
        String file = BrowseForStreamButton.doBrowserDialog(1, false, ModuleLegacy.resources.get("gui.eventpanel.save"), "",
            new SimpleFileFilter(new String[] { "csv" }, ModuleLegacy.resources.get("gui.eventpanel.filter.csv")), owner);
        if (file == null) {
            return;
        }
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (int col = 0; col < model.getColumnCount(); col++) {
                pw.print((col > 0 ? "," : "") + csv(model.getColumnName(col)));
            }
            pw.println();
            for (int row = 0; row < model.getRowCount(); row++) {
                for (int col = 0; col < model.getColumnCount(); col++) {
                    Object v = model.getValueAt(row, col);
                    pw.print((col > 0 ? "," : "") + csv(v == null ? "" : v.toString()));
                }
                pw.println();
            }
        } catch (IOException e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.eventpanel.title"), ModuleLegacy.resources.get("gui.eventpanel.write.error", file), e);
        }
    }

    private static String csv(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /** Stops receiving events. */
    public void done() {
        model.done();
    }
}
