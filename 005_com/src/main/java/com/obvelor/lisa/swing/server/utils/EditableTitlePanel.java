package com.obvelor.lisa.swing.server.utils;

import com.obvelor.lisa.gui.ClientUtils;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A title panel whose title can be changed after it is shown.
 */
public class EditableTitlePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public EditableTitlePanel(String title) {
        super(new BorderLayout());
        setTitle(title);
    }

    public void setTitle(String title) {
        removeAll();
        add(ClientUtils.getTitlePanel(title), BorderLayout.CENTER);
        revalidate();
        repaint();
    }
}
