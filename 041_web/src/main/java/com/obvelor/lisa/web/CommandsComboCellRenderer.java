package com.obvelor.lisa.web;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * Shows each command of a combo box with the icon at the same position as the command.
 */
public class CommandsComboCellRenderer extends DefaultListCellRenderer {

    private final Icon[] icons;
    private final String[] entries;

    public CommandsComboCellRenderer(Icon[] icons, String[] entries) {
        this.icons = icons;
        this.entries = entries;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        for (int i = 0; i < entries.length && i < icons.length; i++) {
            if (entries[i].equals(value)) {
                setIcon(icons[i]);
                break;
            }
        }
        return this;
    }
}
