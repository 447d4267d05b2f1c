package com.obvelor.lisa.gui;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.io.File;

/**
 * Hands the documents the desktop asks the workstation to open to their editors.
 */
public class UpdateHandler {

    public static void updateHandler() {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
            return;
        }
        Desktop.getDesktop().setOpenFileHandler(new OpenFilesHandler() {
            public void openFiles(OpenFilesEvent e) {
                for (File f : e.getFiles()) {
                    GuiMenuBar.loadDocIntoEditorByType(f.getAbsolutePath());
                }
            }
        });
    }
}
