package com.obvelor.lisa.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Tells the user that a step or editor is deprecated, until the user asks not to see the message
 * for it again.
 */
public class DeprecationDialog {

    private static final String PREF_PREFIX = "DeprecationDialog.hide.";

    /**
     * @param key identifies what is deprecated (usually the editor's class name); the "do not show
     *        again" choice is kept per key
     * @param helpUrl shown under the message when not empty
     */
    public static void displayDialog(Component owner, String title, String key, String message, String helpUrl) {
        if ("true".equals(LisaPrefs.getPersistentPref(PREF_PREFIX + key))) {
            return;
        }
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        if (helpUrl != null && helpUrl.length() > 0) {
            panel.add(new JLabel(helpUrl), BorderLayout.CENTER);
        }
        JCheckBox hide = new JCheckBox("Do not show this message again");
        panel.add(hide, BorderLayout.SOUTH);
        JOptionPane.showMessageDialog(owner, panel, title, JOptionPane.WARNING_MESSAGE);
        if (hide.isSelected()) {
            LisaPrefs.setPersistentPref(PREF_PREFIX + key, "true");
        }
    }
}
