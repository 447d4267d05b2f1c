package com.obvelor.lisa.gui;

import java.awt.Desktop;
import java.io.File;

/**
 * Connects the workstation to the macOS application menu and Finder: files opened with the
 * application open in its editors, and Quit closes it as the window's own close does (it may be
 * cancelled).
 */
public class MacOSXAppEventHandler {

	public MacOSXAppEventHandler() {
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
			desktop.setOpenFileHandler(e -> {
				for (File f : e.getFiles()) {
					GuiMenuBar.loadDocIntoEditorByType(f.getAbsolutePath());
				}
			});
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			desktop.setQuitHandler((e, response) -> {
				LisaFrame frame = LisaFrame.getMe();
				if (frame == null || frame.closeApplication()) {
					response.performQuit();
				} else {
					response.cancelQuit();
				}
			});
		}
	}
}
