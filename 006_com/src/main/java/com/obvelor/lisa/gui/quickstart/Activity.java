package com.obvelor.lisa.gui.quickstart;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * One entry of the quick start activity list.
 */
class Activity extends JLabel {

    private static final long serialVersionUID = 1L;

    static final Font TEXT_FONT = new Font("Dialog", Font.PLAIN, 12);

    private final OptionsPanel optionsPanel;

    Activity(String title, OptionsPanel optionsPanel) {
        super(title);
        this.optionsPanel = optionsPanel;
        setName(title);
        optionsPanel.setName(title);
        setFont(TEXT_FONT);
        setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
    }

    OptionsPanel getOptionsPanel() {
        return optionsPanel;
    }

    Component getDisplayComponent() {
        return optionsPanel.getDisplayComponent();
    }
}
