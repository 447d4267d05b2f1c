/*
 * Shows a split button: the center button runs the selected action, and a narrow arrow button on
 * the east edge pops up a menu of all added actions. The menu is rebuilt from actionList on every
 * opening, so actions added later show up without extra work. Each menu item is built from its
 * action, so picking one runs that action and also, through the shared listener, makes it the
 * selected one. The center button has no action until addAction is first called.
 */
package com.obvelor.lisa.xml.xmldiff.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * This component is a drop-down button. You can add actions using the addAction() method.
 *
 */

public class DropDownButton extends JPanel {
    private JButton    selectedActionButton = new JButton();
    private JButton    chooseActionButton   = new JButton();

    private JPopupMenu chooseActionPopupMenu                   = new JPopupMenu();

    /**
     * Shared by every menu item; it finds the chosen item's Action in actionList and rebinds the
     * center button to it.
     */
    private ActionListener chooseActionPopupMenuActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            JMenuItem menuItem = (JMenuItem)actionEvent.getSource();
            Action action = menuItem.getAction();
            selectedActionIndex = actionList.indexOf(action);
            refreshSelectedActionButton();
        }
    };

    /**
     * Index into actionList of the action on the center button; it is meaningful only while
     * actionList is non-empty.
     */
    private int         selectedActionIndex  = 0;

    private List<Action> actionList         = new ArrayList<Action>();

    public DropDownButton() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        add(selectedActionButton, BorderLayout.CENTER);

        chooseActionButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                chooseActionPopupMenu.removeAll();
                for (Action action : actionList) {
                    JMenuItem menuItem = new JMenuItem(action);
                    menuItem.addActionListener(chooseActionPopupMenuActionListener);
                    chooseActionPopupMenu.add(menuItem);
                }
                // Anchored to the whole panel rather than the arrow button, so the menu opens at
                // the panel's left edge just below it.
                chooseActionPopupMenu.show(DropDownButton.this, 0, DropDownButton.this.getSize().height);
            }
        });
        chooseActionButton.setIcon(new DownArrowIcon());
        chooseActionButton.setMargin(new Insets(0, 0, 0, 0));
        add(chooseActionButton, BorderLayout.EAST);
    }

    private void refreshSelectedActionButton() {
        selectedActionButton.setAction(actionList.get(selectedActionIndex));
        selectedActionButton.setSize(selectedActionButton.getPreferredSize());
    }

    public void addAction(Action action) {
        actionList.add(action);
        refreshSelectedActionButton();
    }

    /**
     * Accepts 0 through size minus 1; with three actions only 0, 1 and 2 pass, and on an empty
     * list every value is rejected.
     */
    public void setSelectedActionIndex(int selectedActionIndex) {
        if (selectedActionIndex < 0 || selectedActionIndex > actionList.size() - 1) {
            throw new IllegalArgumentException("selectedActionIndex");
        }
        this.selectedActionIndex = selectedActionIndex;
        refreshSelectedActionButton();
    }

    private static final class DownArrowIcon implements Icon {
        private static final int ARROW_EXTENT = 10;
        /**
         * Vertices (1,2), (5,8) and (10,2) form a downward triangle inside the 10 by 10 icon box.
         */
        private static final int[] xs           = { 1, 5, 10 };
        private static final int[] ys           = { 2, 8, 2 };
        private Polygon          arrow          = new Polygon(xs, ys, xs.length);

        public DownArrowIcon() {
        }

        @Override
        public int getIconWidth() {
            return ARROW_EXTENT;
        }

        @Override
        public int getIconHeight() {
            return ARROW_EXTENT;
        }

        @Override
        public void paintIcon(Component component, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D)g;
            AffineTransform original = g2.getTransform();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.black);
            // Moving the origin to (x, y) lets the fixed polygon be drawn wherever the button
            // places the icon, and restoring the transform afterwards keeps this shift out of
            // later painting.
            g2.translate(x, y);
            g2.fill(arrow);
            g2.setTransform(original);
        }
    }
}
