package com.obvelor.lisa.editor;

import javax.swing.JDialog;

/**
 * The window that imports Selenium scripts into a test case and exports them from it.
 */
public abstract class AbstractSeleniumDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds the window's content.
	 */
	public abstract void setup();
}
