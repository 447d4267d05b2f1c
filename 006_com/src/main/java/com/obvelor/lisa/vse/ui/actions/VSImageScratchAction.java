/*
 * Creates a new service image through CreateSIDialog and opens it. With no file set, the dialog
 * starts in the current project's VS images folder, or in "." when no project is open. With a file
 * set through setFile, it starts at that file's absolute path. A non-null name returned by the
 * dialog is loaded into the editor and the project panel is refreshed; a null name does nothing.
 */
package com.obvelor.lisa.vse.ui.actions;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.menu.action.FileActionable;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.utils.ui.UIUtils;
import com.obvelor.lisa.vse.stateful.sieditor.CreateSIDialog;

import java.awt.event.ActionEvent;
import java.io.File;

public class VSImageScratchAction implements FileActionable {
    private File selectedFile;
    public void actionPerformed(final ActionEvent e) {
        if (null == selectedFile) {
           Project proj = LisaFrame.getLisaMainPanel().getCurrentProject();
           String parent = proj == null ? "." : ProjectManager.getVSImagesPath(proj);
           String fname = CreateSIDialog.showDialog(parent);
           if (fname != null){
               UIUtils.loadVSImageIntoEditor(fname);
               LisaFrame.getLisaMainPanel().refreshProjectPanel();
           }
           
        }
        else {
            String fname = CreateSIDialog.showDialog(selectedFile.getAbsolutePath());
            if (fname != null) {
                UIUtils.loadVSImageIntoEditor(fname);
                LisaFrame.getLisaMainPanel().refreshProjectPanel();
            }
        }
    }
 
    public void setFile(File file){
        this.selectedFile = file;
    }
    
    public File getFile(){
        return this.selectedFile;
    }
}
