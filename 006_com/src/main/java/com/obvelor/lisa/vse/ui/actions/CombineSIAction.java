/*
 * Project-tree action that opens the dialog for combining service images into the selected file.
 * setFile must be called before the action fires. actionPerformed passes the current project's
 * path, the file's absolute path and all of the project's VS images to CombineSIDialog.
 */
package com.obvelor.lisa.vse.ui.actions;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.menu.action.FileActionable;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.vse.stateful.sieditor.CombineSIDialog;

import java.awt.event.ActionEvent;
import java.io.File;

public class CombineSIAction implements FileActionable {
    
    private File selFile;

    public void setFile(File file) {        
        selFile = file;
    }

    public File getFile() {        
        return selFile;
    }

    public void actionPerformed(ActionEvent e) {
        // File.canWrite is false both for a file that cannot be written and for one that does not
        // exist, so both cases get the error message instead of the dialog.
        if (selFile.canWrite()) 
            CombineSIDialog.showDialog(LisaFrame.getLisaMainPanel().getCurrentProject().getAbsoluteProjectPath(), 
                                            selFile.getAbsolutePath(),
                                            ProjectManager.getAllVSImages(LisaFrame.getLisaMainPanel().getCurrentProject()));
        else
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.tree.label"), ModuleLegacy.resources.get("lisa.file.not.writeable.error"));            
    }
}
