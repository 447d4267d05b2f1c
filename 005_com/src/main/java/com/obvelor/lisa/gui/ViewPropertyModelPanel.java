package com.obvelor.lisa.gui;

import com.obvelor.lisa.test.Environment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A gutter panel listing properties: those of the program for an editor, the system properties
 * otherwise. The open panels are refreshed when the active tab changes.
 */
public class ViewPropertyModelPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final List<ViewPropertyModelPanel> open = new ArrayList<ViewPropertyModelPanel>();

    private final Component owner;
    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Property", "Value" }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public ViewPropertyModelPanel() {
        this(null);
    }

    public ViewPropertyModelPanel(Component owner) {
        super(new BorderLayout());
        this.owner = owner;
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        refresh();
        synchronized (open) {
            open.add(this);
        }
    }

    /** Refreshes the open panels after the active tab changed. */
    public static void setPropWindowItemEnable() {
        List<ViewPropertyModelPanel> panels;
        synchronized (open) {
            panels = new ArrayList<ViewPropertyModelPanel>(open);
        }
        for (ViewPropertyModelPanel p : panels) {
            if (p.isShowing()) {
                p.refresh();
            }
        }
    }

    private void refresh() {
        Properties props = owner == null ? System.getProperties() : Environment.lisaProps;
        Map<String, String> sorted = new TreeMap<String, String>();
        for (String k : props.stringPropertyNames()) {
            sorted.put(k, props.getProperty(k));
        }
        model.setRowCount(0);
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            model.addRow(new Object[] { e.getKey(), e.getValue() });
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        synchronized (open) {
            open.remove(this);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        synchronized (open) {
            if (!open.contains(this)) {
                open.add(this);
            }
        }
    }
}
