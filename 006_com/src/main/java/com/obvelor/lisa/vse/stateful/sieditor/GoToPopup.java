/*
 * Shows a small popup below a component with a number spinner and a go button, letting the user
 * pick a 1-based item number. Pressing Enter in the spinner's text field or clicking the button
 * hides the popup. It then hands the chosen number, converted to a 0-based index, to the Jumper
 * passed to the last show call.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Popup window containing a spinner button for selecting an item number to jump to from the
 * Response Chooser.
 */

public class GoToPopup extends JPopupMenu implements ActionListener {
    private SpinnerNumberModel goToModel;
    private transient Jumper jumper = null;

    public GoToPopup() {
        JPanel goTo = new JPanel(new BorderLayout());
        // Starts at value 1 with range 1..1; show raises the maximum to the item count on each
        // call.
        goToModel = new SpinnerNumberModel(1, 1, 1, 1);
        JSpinner goToSpin = new JSpinner(goToModel);
        JButton goToButton = ButtonManager.makeIconButton(null, ModuleLegacy.resources.getIcon("vse.trafficeditor.transaction.goto.response.icon"), null, this);
        // The spinner's text field sits inside its editor, so the child containers are searched
        // recursively to hook Enter presses to actionPerformed.
        attachToTextField(goToSpin);
        goTo.add(goToSpin, BorderLayout.CENTER);
        goTo.add(goToButton, BorderLayout.EAST);

        setBorderPainted(false);
        add(goTo);
    }

    private void attachToTextField(Container c) {
        if (c instanceof JTextField) {
            ((JTextField) c).addActionListener(this);
        } else {
            for (Component com : c.getComponents()) {
                if (com instanceof Container)
                    attachToTextField((Container) com);
            }
        }
    }

    public void show(Component b, int item, int numItems, Jumper jumper) {
        this.jumper = jumper;
        goToModel.setMaximum(numItems);
        // The spinner holds the largest value while pack sizes the popup. Only after that does it
        // show the current item, moved from 0-based to 1-based (item 3 displays 4).
        goToModel.setValue(numItems);
        pack();
        goToModel.setValue(item + 1);
        // Right-aligns the popup with b and places it just below it. These coordinates are in b's
        // parent, which is why the popup is shown on the parent.
        int x = b.getX() + b.getWidth() - getPreferredSize().width;
        int y = b.getY() + b.getHeight();
        show(b.getParent(), x, y);
    }

    /** when number is entered in text field or button clicked */
    public void actionPerformed(ActionEvent e) {
        setVisible(false);
        if (jumper != null)
            jumper.jumpTo((goToModel.getNumber().intValue()) - 1);
    }

    /**
     * Callback that receives the chosen 0-based item index.
     */
    public static interface Jumper {
        public void jumpTo(int item);
    }
}
