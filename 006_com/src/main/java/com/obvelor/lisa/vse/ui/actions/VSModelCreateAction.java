/*
 * Opens the VSE model editor with a null first argument and the current project's VS models
 * folder. When no project is open the action does nothing, so the path lookup is never reached
 * with a null project.
 */
package com.obvelor.lisa.vse.ui.actions;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.repo.ProjectManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class VSModelCreateAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
        
        if (LisaFrame.getLisaMainPanel().getCurrentProject() != null) {
            LisaFrame.getLisaMainPanel().setVSEModelEditorTTPanel(null, new File(ProjectManager.getVSModelsPath(LisaFrame.getLisaMainPanel().getCurrentProject())));
        }
    }
}
