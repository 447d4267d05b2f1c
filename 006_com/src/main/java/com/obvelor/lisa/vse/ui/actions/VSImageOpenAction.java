/*
 * Menu action that turns the action command into a stream type, asks the user for a service image
 * through ServiceImageEditor.fileOpen, and returns if nothing is chosen. Otherwise it passes the
 * type and file to GuiMenuBar.handleWriteWarning and then loads the file into the editor.
 */
package com.obvelor.lisa.vse.ui.actions;

import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.utils.ui.UIUtils;
import com.obvelor.lisa.vse.stateful.sieditor.ServiceImageEditor;
import com.obvelor.util.StreamHelp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class VSImageOpenAction implements ActionListener {

    public void actionPerformed(ActionEvent e) {

        int fileStreamType = StreamHelp.convertStringToType(e.getActionCommand());
        String vsiFile = ServiceImageEditor.fileOpen(fileStreamType);
        if (vsiFile == null) {
            return;
        }
        GuiMenuBar.handleWriteWarning(fileStreamType, vsiFile);
        UIUtils.loadVSImageIntoEditor(vsiFile);
    }

}
