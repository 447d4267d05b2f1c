/*
 * Project-tree action that opens the VSE model editor with a null first argument and the file
 * given through setFile. If setFile was never called, that file argument is null.
 */
package com.obvelor.lisa.vse.ui.actions;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.menu.action.FileActionable;

import java.awt.event.ActionEvent;
import java.io.File;

public class VSModelProjectCreateAction implements FileActionable {
    File file;

    public void actionPerformed(ActionEvent e) {
        LisaFrame.getLisaMainPanel().setVSEModelEditorTTPanel(null, getFile());
    }
    
    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
