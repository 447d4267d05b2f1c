package com.obvelor.lisa.gui;

import java.awt.Desktop;
import java.io.File;

/**
 * Connects the workstation to the Windows desktop where the platform supports it: files opened with
 * the application open in its editors.
 */
public class WindowsAppEventHandler {

	public WindowsAppEventHandler() {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
			Desktop.getDesktop().setOpenFileHandler(e -> {
				for (File f : e.getFiles()) {
					GuiMenuBar.loadDocIntoEditorByType(f.getAbsolutePath());
				}
			});
		}
	}
}
