/*
 * Builds a one-cell header panel that shows a title looked up by key, over a gradient from a
 * darker to a brighter shade of the panel background.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.resources.Strings;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.UIManager;

final class Header extends LisaGradientPanel
{
    /**
     * Read once when the class loads, so later look-and-feel changes don't alter these shades.
     */
    private static final Color     COLOR_1 = UIManager.getColor("Panel.background").darker();
    private static final Color     COLOR_2 = UIManager.getColor("Panel.background").brighter();
    private static final GridLayout LAYOUT = new GridLayout(1, 1);


    Header(String titleKey)
    {
        super(LAYOUT);
        add(new JLabel(Strings.get(titleKey)));
        setColor1(COLOR_1);
        setColor2(COLOR_2);
    }
}
