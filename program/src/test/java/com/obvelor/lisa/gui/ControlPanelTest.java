package com.obvelor.lisa.gui;

import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * Closing a tab before the selected one keeps the shown tab selected.
 */
class ControlPanelTest {

    @Test
    void closingAnEarlierTabKeepsTheSelectedTab() {
        ControlPanel panel = new ControlPanel();
        JPanel[] tabs = { new JPanel(), new JPanel(), new JPanel(), new JPanel() };
        for (int i = 0; i < tabs.length; i++) {
            panel.addTab("tab" + i, null, tabs[i], null);
        }
        panel.setSelectedIndex(2);

        panel.removeTabAt(1);

        assertSame(tabs[2], panel.getSelectedComponent());
    }
}
