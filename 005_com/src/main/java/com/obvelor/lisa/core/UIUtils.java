package com.obvelor.lisa.core;

import com.obvelor.lisa.repo.ProjectManager;

/**
 * Opens the documents of the virtual service module (service images and virtual service models) in
 * their editors.
 */
public final class UIUtils {

    private UIUtils() {
    }

    /**
     * Opens a service image (.vsi) in the service image editor, any other file (a .vsm model) in the
     * model editor.
     */
    public static void loadEditor(String fileName) {
        if (fileName != null && fileName.toLowerCase().endsWith(ProjectManager.VSI_FILE_EXTENSION)) {
            com.obvelor.lisa.utils.ui.UIUtils.loadVSImageIntoEditor(fileName);
        } else {
            com.obvelor.lisa.utils.ui.UIUtils.loadVSEModelIntoEditor(fileName);
        }
    }
}
