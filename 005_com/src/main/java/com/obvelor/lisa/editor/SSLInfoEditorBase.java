package com.obvelor.lisa.editor;

import com.obvelor.lisa.http.SSLInfo;

import javax.swing.JPanel;

/**
 * Editor of the client keystore settings of an SSL connection.
 */
public abstract class SSLInfoEditorBase extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @return null when the input is valid, else the problem
	 */
	public abstract String isEditorValid();

	/**
	 * @return the settings as entered
	 */
	public abstract SSLInfo getSSLInfo();
}
