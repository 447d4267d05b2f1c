/*
 * Recent-files action: the clicked menu item's text is used as the service image file spec, and
 * its stream type is worked out from that spec before handleWriteWarning and loading. Any
 * Throwable, including a ClassCastException when the event source is not a JMenuItem, is printed
 * and swallowed.
 */
package com.obvelor.lisa.vse.ui.actions;

import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.utils.ui.UIUtils;
import com.obvelor.util.StreamHelp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class VSImageOpenRecentAction implements ActionListener {

    public VSImageOpenRecentAction() {
    }

    public void actionPerformed(final ActionEvent e) {

        try {
            JMenuItem mi = (JMenuItem) e.getSource();

            String vsi = mi.getText();
            GuiMenuBar.handleWriteWarning(StreamHelp.figureOutTypeOfFileSpec(vsi), vsi);
            UIUtils.loadVSImageIntoEditor(vsi);
        } catch (Throwable tw) {
            tw.printStackTrace();
        }
    }
}
