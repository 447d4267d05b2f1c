package com.obvelor.lisa.remote.client.dev;

import javax.swing.Icon;
import javax.swing.JInternalFrame;

/**
 * This is the Console base class used by plugin console extensions.
 * 
 * 
 */
public abstract class Console extends JInternalFrame implements IConsole {

	/**
	 * Always returns null; callers need to handle a missing icon.
	 */
	public static Icon getIcon(String path, boolean standalone) {
		return null;
	}
}
