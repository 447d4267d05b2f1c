package com.obvelor.lisa.gui;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

/**
 * The file dialogs of the workstation start in the directory of the last opened project.
 */
public class OpenDocumentDialog {

    public static void setupLastPath() {
        Object last = LisaPrefs.getPersistentPref(ProjectManager.LAST_PROJECT_PATH_KEY);
        if (last != null && StrUtil.isEmpty(BrowseForStreamButton.getLastPath(1))) {
            BrowseForStreamButton.setLastPath(1, last.toString());
        }
    }
}
