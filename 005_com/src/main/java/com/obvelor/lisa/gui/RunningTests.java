package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The tests running on the registry, refreshed every few seconds; a double click opens the
 * monitor of one.
 */
public class RunningTests extends JPanel implements PulseCallback {

    private static final long serialVersionUID = 1L;

    private final DefaultListModel<String> names = new DefaultListModel<String>();
    private final List<Coordinator> coordinators = new ArrayList<Coordinator>();

    public RunningTests() {
        super(new BorderLayout());
        final JList<String> list = new JList<String>(names);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int i = list.getSelectedIndex();
                if (e.getClickCount() == 2 && i >= 0 && i < coordinators.size()) {
                    LisaFrame.getLisaMainPanel().showCoordinator(coordinators.get(i), false);
                }
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        Pulse.addObject(this, 5);
    }

    public void pulse() {
        if (TestAdmin.getTestRegistry() == null) {
            return;
        }
        final List<Coordinator> found = new ArrayList<Coordinator>();
        final List<String> labels = new ArrayList<String>();
        try {
            Vector<Coordinator> running = TestAdmin.allRunningTests();
            for (Coordinator c : running) {
                found.add(c);
                labels.add(c.getRunName());
            }
        } catch (Exception e) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                coordinators.clear();
                coordinators.addAll(found);
                names.clear();
                for (String s : labels) {
                    names.addElement(s);
                }
            }
        });
    }
}
