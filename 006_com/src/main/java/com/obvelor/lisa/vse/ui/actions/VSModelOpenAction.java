/*
 * Menu action that turns the action command into a stream type and asks the user for a VS model
 * through TestCaseEditor.fileOpen with the VS_MODEL type. A null choice returns at once. Otherwise
 * the file goes to GuiMenuBar.handleWriteWarning and is then loaded into the model editor.
 */
package com.obvelor.lisa.vse.ui.actions;

import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.utils.ui.UIUtils;
import com.obvelor.util.StreamHelp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class VSModelOpenAction implements ActionListener {

    public void actionPerformed(ActionEvent e) {

        final int fileStreamType = StreamHelp.convertStringToType(e.getActionCommand());
        String vsmFile = TestCaseEditor.fileOpen(fileStreamType, TestCaseTypeData.Type.VS_MODEL);
        // The user has cancelled out of the dialog.
        if (vsmFile == null) { return; }
        GuiMenuBar.handleWriteWarning(fileStreamType, vsmFile);
        UIUtils.loadVSEModelIntoEditor(vsmFile);
    }

}
