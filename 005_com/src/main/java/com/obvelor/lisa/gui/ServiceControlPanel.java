package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.ServiceManagerSupport;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.ServiceManagerSupportClient;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * Stops, resets or shows the status of servers: those selected in a table of running servers, or
 * one named server.
 */
public class ServiceControlPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Kinds of server, as named in the messages. */
    private static final String[] KINDS = { "simulator", "coordinator server", "registry", "virtual service environment" };

    private final JTable table;
    private final int nameColumn;
    private final int kind;

    public ServiceControlPanel(JTable table, int nameColumn, int kind) {
        super(new FlowLayout(FlowLayout.RIGHT));
        this.table = table;
        this.nameColumn = nameColumn;
        this.kind = kind;
        addButton("Stop", 0);
        addButton("Reset", 1);
        addButton("Status", 2);
    }

    private void addButton(String label, final int action) {
        JButton b = new JButton(label);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int row : table.getSelectedRows()) {
                    Object name = table.getValueAt(row, nameColumn);
                    if (name != null) {
                        act(ServiceControlPanel.this, name.toString(), kind, action);
                    }
                }
            }
        });
        add(b);
    }

    public static void stopService(Component owner, String name, int kind) {
        act(owner, name, kind, 0);
    }

    public static void resetService(Component owner, String name, int kind) {
        act(owner, name, kind, 1);
    }

    public static void showServiceStatus(Component owner, String name, int kind) {
        act(owner, name, kind, 2);
    }

    private static void act(Component owner, String name, int kind, int action) {
        String title = name + " (" + KINDS[Math.max(0, Math.min(kind, KINDS.length - 1))] + ")";
        if (name == null) {
            return;
        }
        try {
            ServiceManagerSupport sm = new ServiceManagerSupportClient(new ServiceName(name));
            if (action == 0) {
                if (LisaGuiPanel.askYesNo(owner, title, "Stop " + name + "?")) {
                    sm.serviceStop();
                }
            } else if (action == 1) {
                if (LisaGuiPanel.askYesNo(owner, title, "Reset " + name + "?")) {
                    sm.serviceReset();
                }
            } else {
                JTextArea text = new JTextArea(sm.serviceStatus(), 20, 70);
                text.setEditable(false);
                LisaGuiPanel.makeSimpleDialog(owner, title, null, new JScrollPane(text), null, false);
            }
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(owner, title, e.getMessage(), e);
        }
    }
}
