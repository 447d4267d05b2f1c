package com.obvelor.lisa.web20.gui;

import com.obvelor.lisa.web20.types.EventBucket;
import com.obvelor.lisa.web20.types.IEventAssertion;
import com.obvelor.lisa.web20.types.IEventFilter;
import com.obvelor.lisa.web20.types.IWebEvent;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows a Web 2.0 step's events: its logical event, then the physical events, filters and
 * assertions of its bucket. Steps are edited in the recorder, so the panel only shows them.
 */
public class Web20EventPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel logical = new JLabel();
    private final DefaultListModel model = new DefaultListModel();

    public Web20EventPanel() {
        super(new BorderLayout());
        add(logical, BorderLayout.NORTH);
        add(new JScrollPane(new JList(model)), BorderLayout.CENTER);
    }

    public void display(EventBucket bucket) {
        model.clear();
        if (bucket == null) {
            logical.setText("");
            return;
        }
        logical.setText(bucket.getShortDesc());
        for (IWebEvent evt : bucket.getPhysicalEvents())
            model.addElement(evt.getShortDesc());
        for (IEventFilter f : bucket.getFilters())
            model.addElement(String.valueOf(f));
        for (IEventAssertion a : bucket.getAssertions())
            model.addElement(String.valueOf(a));
    }
}
